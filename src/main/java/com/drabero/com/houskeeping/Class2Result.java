/*
 * Captures the outcome of processing a class-2 message: the result XML plus six counters and codes
 * copied from a native int array. The enums give the numeric error codes and groups that hasError
 * and hasWarning compare those numbers against.
 */
package com.drabero.com.houskeeping;

import com.drabero.com.HL2Exception;

public class Class2Result {

	public String mResultXML;
	public int mACKs;
	public int mNacks;
	public int mResult;
	public int m400Counter;
	public int mErrCode;
	public int mErrGroup;

	/**
	 * Codes are matched against mErrCode through getValue, and the values run 0 to 45 in
	 * declaration order.
	 */
	public enum HKErrorCodes{
		eNoError (0),
		eBadVersion (1),
		eInvalidParameters (2),
		eInvalidSAMHandle (3),
		eInvalidCRC (4),

		eInvalidDestinations (5),

		eInvalidRecipient (6),

		eBadSeals (7),

		eInvalidHash (8),

		eBadMsgClass (9),

		eClass3WrongCRC (10),
		eBadRecipientFormat (11),

		eDifferentRecipientIIN (12),

		eDifferentRecipientOID (13),
		eDifferentRecipientISN (14),
		eAcknowledgeConstructionFailed (15),
		eAcknowledgeSetOriginatorFailed (16),
		eAcknowledgeSetrecipientFailed (17),
		eSAMFileNotFoundInMap (18),
		eItsoSam_ReadBinaryReadsDifferentLengthData (19),
		epSAMCallbackisNull (20),
		ePointerToITSOSamIsNull (21),
		eACKsCreatorIsNull (22),
		eCreateBatchHeaderHasThrownException (23),
		eIndexOutOfBoundaries (24),
		eNotEnoughDataRoom (25),
		eBadMessageStructure (26),
		eUnknownProcessingException (27),
		eUnknownReaderInterface (28),
		eUnknownReaderProtocol (29),
		eCannotStartCardPollingThread (30),
		eCannotCreateStopCardPollingEvent (31),
		eCannotSetStopCardPollingEvent (32),
		eTimeOutWaitingForPollingForCardThreadToStop (33),
		eDTSCaseConditionsMissmatch (34),
		eFaildAddRecords (35),
		eBadRecipientType (36),
		eSecureDataFramesAreNotAcked (37),
		eLastSuccSecDataFramesArePreparedToReturn (38),
		eSQLiteError (39),
		eNoFreeSAMs (40),
		eUnproperRecipientType (41),
		eDumpISAM_LOG1Pass1Failure (42),
		eNoSecAcksToRewrite (43),
		eThisSuccSecDataFramesAreFoundAndPreparedToReturn (44),
		eSAMDumpFileNotOpened (45);

		private final int mValue;
		private HKErrorCodes(int val){ mValue = val;}

		public int getValue(){ return mValue;}
	}

	/**
	 * Group values are not contiguous (28 is absent), so compare through getValue rather than
	 * ordinal().
	 */
	public enum HKErrorGroups{
		eNoError (0),
		eHouseKeeping (1),
		eGetSCardReader (2),
		eConnectSCReader (3),
		ePostSAM_Create (4),
		ePostSAM_CreateBatchHeader (5),
		ePostSAM_SealTansactData (6),
		eSAM_GetID (7),
		eItsoSam_ReadRecord2 (8),
		eSAM_VerifyPass (9),
		eSAM_VerifyPass_SW (10),
		eSAM_SelfTest (11),
		eSAM_SelfTest_SW (12),
		etinyxml2 (13),
		eItsoSam_SelectFile (14),
		eItsoSam_ReadBinary (15),
		eSAM_UpdateBinary (16),
		eSAM_AppendRecord (17),
		eSAM_UpdateRecord (18),
		eItsoSam_UpdateFrame (19),
		eConnectCardReaderEx (20),
		eConnectSAMReaderEx (21),
		eGetFWVersion (22),
		eRfReset (23),
		eRegisterLogMethods (24),
		eRegisterCallbacks (25),
		eItsoSam_ReadRecord (26),
		eSAM_DumpITSOProfileBin (27),
		eTerminalCallbacks (29),
		eSQLite (30);


		private final int mValue;
		private HKErrorGroups(int val){ mValue = val;}

		public int getValue(){ return mValue;}
	}

	/**
	 * res must hold at least six entries in the getNativeArray layout: acks, nacks, result, 400
	 * counter, error code, error group.
	 */
	public Class2Result(int[] res, String xml) throws HL2Exception{
		mResultXML = xml;
		mACKs = res[0];
		mNacks = res[1];
		mResult = res[2];
		m400Counter = res[3];
		mErrCode = res[4];
		mErrGroup = res[5];
	}

	/**
	 * returns true if had error
	 * @return
	 */
	public boolean hasError(){
		// Any non-zero result, code or group counts as an error, so a warning case also reports an
		// error.
		if(mResult != 0) return true;
		if(mErrCode != HKErrorCodes.eNoError.getValue()) return true;
		if(mErrGroup != HKErrorGroups.eNoError.getValue()) return true;
		return false;
	}

	/**
	 * return true if there's a warrning
	 * @return
	 */
	public boolean hasWarning(){
		// A warning is only group eHouseKeeping with code eFaildAddRecords (1 and 35), and
		// hasError is also true then.
		if(mErrGroup == HKErrorGroups.eHouseKeeping.getValue()){
			if(mErrCode == HKErrorCodes.eFaildAddRecords.getValue()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Six slots, one per field the constructor reads; processCls2 fills them.
	 */
	public static int[] getNativeArray(){
		return new int[6];
	}
}
