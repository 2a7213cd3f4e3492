/*
 * Wraps one native housekeeping session: init imports a SAM session handle using the app's
 * house_keeping folder and stores the resulting handle in mHKSession. Every instance method then
 * passes that handle to HouseKeeping or to the natives declared here. Call init before anything
 * else and closeSession when done. The static methods take the handle directly, so they work
 * without an HK2 instance. Results come back through small out-arrays that are unpacked into plain
 * data objects, and most non-zero native codes become HL2Exception.
 */
package com.drabero.com.houskeeping;

import com.drabero.com.FilesUtils;
import com.drabero.com.HL2Exception;
import com.drabero.com.HouseKeeping;
import com.drabero.com.dataobjects.DirInstanceID;
import com.drabero.com.dataobjects.NodeIDSettings;
import com.drabero.com.dataobjects.ShellData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class HK2 {

	/**
	 * Zero until an init call stores the imported handle.
	 */
	long mHKSession;

	public HK2(){
	}

	public void closeSession(){
		HouseKeeping.CloseSession(mHKSession);
	}
	/**
	 * saves the housekeeping config and imports an existing SAM session handle
	 * @param samInitStr
	 * @param sessionHandle
	 * @throws IOException
	 */
	public void init(String samInitStr, long sessionHandle) throws IOException{
		// The config is written unconditionally, overwriting any earlier file, before the handle
		// is imported; the folder path is given for both path arguments.
		File f = FilesUtils.getAppFolder("house_keeping");
		File hkconfig = new File(f, "HousekeepingConfig.xml");

		FilesUtils.saveToFile(samInitStr, hkconfig);
		mHKSession = HouseKeeping.fastImportSAMHandle(sessionHandle, f.getAbsolutePath(), f.getAbsolutePath());
	}

	/**
	 * Unlike the other init, this writes no config file before importing.
	 */
	public void init(long session) throws IOException{
		File f = FilesUtils.getAppFolder("house_keeping");
		mHKSession = HouseKeeping.fastImportSAMHandle(session, f.getAbsolutePath(), f.getAbsolutePath());
	}

	public static long getSoftSession(String samInitStr) throws IOException {
		File f = FilesUtils.getAppFolder("house_keeping");
		File hkconfig = new File(f, "HousekeepingConfig.xml");
		// An existing config is kept, so samInitStr only matters on first use; the folder path,
		// not the init string, goes to OpenSoftSessionEx.
		if (!hkconfig.exists()) {
			FilesUtils.saveToFile(samInitStr, hkconfig);
		}
		return OpenSoftSessionEx(f.getAbsolutePath());
	}

	public static ActionlistItem[] searchForActionItems(long session, ShellData shell, DirInstanceID li) throws HL2Exception {

		// The native search for list type 2 returns a match count; li.INS, the constant 1 and the
		// shell fields are narrowed to the native widths.
		int count = HouseKeeping.searchHotactionListsGivenShell(session, ListType.eActionlistItem.getValue(),
				(byte) li.INS, (byte) 1, (short) shell.OID, (int) shell.ISSN, (byte) shell.CHD);

		ActionlistItem[] res = new ActionlistItem[count];
		try {
			// Items are fetched by index 0 to count-1, and the finally releases the found lists
			// even if a fetch throws or count is zero.
			for (int i = 0; i < count; i++) {
				res[i] = getActionlistItem(session, i);
			}
		} finally {
			HouseKeeping.releaseFoundHotactionLists(session, ListType.eActionlistItem.getValue());
		}
		return res;
	}

	public static HotlistItem[] searchForHotItems(long session, ShellData shell, DirInstanceID li) throws HL2Exception {
		int count = HouseKeeping.searchHotactionListsGivenShell(session, ListType.eHotlistItem.getValue(),
				(byte) li.INS, (byte) 1, (short) shell.OID, (int) shell.ISSN, (byte) shell.CHD);
		HotlistItem[] res = new HotlistItem[count];
		try {
			for (int i = 0; i < count; i++) {
				res[i] = getHotlistItem(session, i);
			}
		} finally {
			HouseKeeping.releaseFoundHotactionLists(session, ListType.eHotlistItem.getValue());
		}
		return res;
	}

	public static HotlistItem getHotlistItem(long session, int iLocation) throws HL2Exception{
		// Twelve slots: six hot-list fields followed by an IpeListID.
		long[] res = HotlistItem.getLongs();
		int errCode = HouseKeeping.getHotlistItem(session, iLocation, res);
		if(errCode != 0){
			throw new HL2Exception(errCode);
		}
		return new HotlistItem(res);
	}

	public static ActionlistItem getActionlistItem(long session, int iLocation) throws HL2Exception{
		// Status comes back through a one-element array; ActionToTake is not set here and stays 0.
		long[] res = IpeListID.getLongs();
		int[] status = new int[1];
		byte[] actData = HouseKeeping.getActionlistItem(session, iLocation, status, res);
		if (status[0] != 0) {
			throw new HL2Exception(status[0]);
		}
		ActionlistItem item = new ActionlistItem();
		item.mActionData = actData;
		item.ipeID = new IpeListID(res, 0);
		return item;
	}

	public SamInfo getSamInfo(){
		int[] oid = new int[1];
		// GetSamInfo returns the node string and writes the OID into oid[0].
		String nodeIRN = GetSamInfo(mHKSession, oid);
		SamInfo samInfo = new SamInfo();
		samInfo.mNodeID = nodeIRN;
		samInfo.mOID = oid[0];
		return samInfo;
	}

	public ActionlistItem[] searchForActionItems(ShellData shell, DirInstanceID li) throws HL2Exception{
		return searchForActionItems(mHKSession, shell, li);
	}
	public HotlistItem[] searchForHotItems(ShellData shell, DirInstanceID li) throws HL2Exception{
		return searchForHotItems(mHKSession, shell, li);
	}

	public Class2Result processCls2Message(String cls2Msg) throws HL2Exception{
		int[] cls2Res = Class2Result.getNativeArray();
		// processCls2 fills the six slots in the order the Class2Result constructor reads them.
		String cls2ResXML = processCls2(mHKSession, cls2Msg, cls2Res);
		return new Class2Result(cls2Res, cls2ResXML);
	}

	/**
	 * processes class3 message;
	 * @param cls3msg
	 * @return
	 */
	public Class3Result processCls3Message(String cls3msg){
		int[] res = new int[1];
		// No exception is thrown here; the caller checks mResult.
		String resXML = processCls3(mHKSession, cls3msg, res);
		return new Class3Result(res[0], resXML);
	}

	/**
	 * processes class0 messages
	 * returns arrays of ack items;
	 *
	 * @param cls0Msg
	 * @throws HL2Exception
	 */
	public Ack1Item[] processCls0Msg(String cls0Msg)throws HL2Exception{
		int[] res = new int[4];

		int errorCode = HouseKeeping.processClass0Msg(mHKSession, cls0Msg, res);
		if(errorCode != 0) throw new HL2Exception(errorCode);
		// res[0] is the ack count, and getAck1Item fills each new item in place.
		Ack1Item[] ret = new Ack1Item[res[0]];

		for (int i = 0; i < ret.length; i++) {
			ret[i] = new Ack1Item();
			HouseKeeping.getAck1Item(mHKSession, i, ret[i]);
		}
		return ret;
	}

	/**
	 * creates a batch header from the given ack items
	 * @param acks
	 * @throws IOException
	 */
	public int createBatchHeader(Ack1Item [] acks) throws IOException{
		byte[] batAry = null;
		if(acks != null){
			// Each ack serialises to 11 bytes, so 16 acks give 176 bytes and 2 acks give 22.
			if(acks.length>16) {
				throw new IOException("up to 16 delete paramters at a time");
			}
			ByteArrayOutputStream bo = new ByteArrayOutputStream();

			for (int i = 0; i < acks.length; i++) {
				bo.write(acks[i].toBytes());
			}
			batAry = bo.toByteArray();
		}
		// A null acks array passes null to the native call; an empty one passes a zero-length
		// array.
		return HouseKeeping.SAMCreateBatchHeader(mHKSession, batAry);
	}

	public String make803Msg(String msg, NodeIDSettings nid){
		// The hop IIN, OID and serial come from the node settings.
		return make803Msg(mHKSession, msg, nid.mHopsIIN, nid.mHopsOID, nid.mHopsSerial);
	}

	public byte[] getIrn() throws HL2Exception{
		// getSAMIRN fills this nine-byte buffer, which is returned only when the code is zero.
		byte[] res = new byte[9];
		int errCode = HouseKeeping.getSAMIRN (mHKSession, res);
		if(errCode != 0) throw new HL2Exception(errCode);
		return res;
	}

	public int markActionItemAsApplied(int inx){
		return HouseKeeping.markActionItemAsApplied(mHKSession, inx);
	}

	public Cls0Result processCls0MsgEx(String cls0Msg)throws HL2Exception{
		int[] res = new int[4];

		int errorCode = HouseKeeping.processClass0Msg(mHKSession, cls0Msg, res);
		if(errorCode != 0) throw new HL2Exception(errorCode);

		Cls0Result ret = new Cls0Result();
		ret.mAcks = new Ack1Item[res[0]];
		// res[1] gives the nack count, which follows the ack count in res[0].
		ret.mNacks = new Nack1Item[res[1]];
		for (int i = 0; i < ret.mAcks.length; i++) {
			ret.mAcks[i] = new Ack1Item();
			HouseKeeping.getAck1Item(mHKSession, i, ret.mAcks[i]);
		}

		// These single-slot out-buffers are reused for every nack; values are copied out before
		// the next call, and the sequence number is narrowed to int.
		long[] seqn = new long[1];
		byte[] rn = new byte[1];

		for (int i = 0; i < ret.mNacks.length; i++) {
			ret.mNacks[i] = new Nack1Item();
			HouseKeeping.getNack1Item(mHKSession, i, seqn, rn);
			ret.mNacks[i].mReason = rn[0];
			ret.mNacks[i].mSeqNum = (int) seqn[0];
		}

		return ret;
	}

	public static native String GetSamInfo(long samHandle, int[] oid);

	public static native long  OpenSoftSessionEx(String saminitString);

	/*
	 * res: 0 - acks 1 - nacks 2 - return 3 - 400counter 4- errcode 5 - errgroup
	 */
	public static native String processCls2(long samHnadle, String msg, int[] res);

	/*
	 * outputs - [0] - retcode
	 */
	public static native String processCls3(long samHandle, String msg,int[] res);

	public static native String make803Msg(long samHandle, String msg, long hopsIIN, int hopsOID, int hopsISN);

}
