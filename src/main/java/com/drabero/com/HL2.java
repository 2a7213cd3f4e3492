/*
 * Exposes a native terminal library to Java through one object per terminal session, created from
 * a card reader, a SAM reader and four file names. Nearly every instance method follows the same
 * path. It copies any XML string into a native string handle with StrDataHandle and calls the
 * matching native function with the session handle. It then copies results out of output handles
 * or single-element arrays, frees every handle, and either returns the native code or throws
 * HL2Exception when it is nonzero. A card transaction runs in order: a start call caches shell and
 * directory XML, operations on numbered directory entries follow, and a finish method optionally
 * commits, ends the SAM and reads the transaction messages with their batch header. Static methods
 * work on handles the caller passes in, such as loaded IPE, VR and parsed-message handles, and
 * each of these has a matching free method.
 */
package com.drabero.com;

import com.drabero.com.cardreaders.ITSOReader;
import com.drabero.com.dataobjects.BF_TIMESTAMP;
import com.drabero.com.dataobjects.BatchHeader;
import com.drabero.com.dataobjects.BhData;
import com.drabero.com.dataobjects.DirEntryData;
import com.drabero.com.dataobjects.DirInstanceID;
import com.drabero.com.dataobjects.ExportedBatchHeaderData;
import com.drabero.com.dataobjects.IpeInstanceID;
import com.drabero.com.dataobjects.IsamExpData;
import com.drabero.com.dataobjects.LastUsedIPE;
import com.drabero.com.dataobjects.NodeIDSettings;
import com.drabero.com.dataobjects.ParsedMessageData;
import com.drabero.com.dataobjects.RevertVGResult;
import com.drabero.com.dataobjects.ShellData;
import com.drabero.com.dataobjects.TL2TransParams;
import com.drabero.com.dataobjects.TransResult;
import com.drabero.com.dataobjects.TransType;
import com.drabero.com.houskeeping.Action15AddData;
import com.drabero.com.houskeeping.Action15Data;
import com.drabero.com.samreaders.ISAMReader;

import java.util.ArrayList;
import java.util.Date;

/**
 * Instances own one native terminal session. The static methods either take a handle from the
 * caller or need no session at all.
 */
public class HL2 {

    static {

        // Runs once, when the class is first initialized and before any native method can bind. If
        // the library cannot be found, initialization fails with UnsatisfiedLinkError and no HL2
        // can be created.
        System.loadLibrary("ghl2-lib");
    }


    /**
     * Session handle returned by TL2_InitTerminalTxt and passed as the first argument to nearly
     * every instance call. The shown code assigns it only in the constructor, so each HL2 object
     * maps to one native session.
     */
    long hTermSession;

    /**
     * The same reader and SAM objects are handed to the native session at construction and kept
     * here for the object's lifetime.
     */
    ITSOReader mReader;
    ISAMReader mSam;
    /**
     * Results cached by the start calls and by GetTransactionMessages. Each start call resets all
     * three to null before calling native code, so after a failed start the getters return null
     * rather than text left over from an earlier transaction.
     */
    String mDirXML, mShellXML, mTransMessages;


    /**
     * Opens the native session. The SAM object is passed before the card reader to match the
     * native parameter order, and an empty string fills the final init-parameter slot. If the
     * native call throws HL2Exception, construction fails and no object is returned.
     */
    public HL2(ITSOReader reader, ISAMReader sam, String TTRXmlFileName, String shellXmlFileName, String msgsXmlFileName, String exceptionsFileName)
            throws HL2Exception
    {
        mReader = reader;
        mSam = sam;
        hTermSession = TL2_InitTerminalTxt(sam, reader, TTRXmlFileName, shellXmlFileName, msgsXmlFileName, exceptionsFileName, "");
    }

    /**
     * @brief Test terminal and call functions from native lib.
     * @details just for test
     * @retval  Error code
     */
    public int testTrans() throws HL2Exception
    {
        return TL2_TestIt(hTermSession);
    }

    public int createCard(boolean force) throws HL2Exception
    {
        // The boolean is turned into byte 1 or 0 for the native parameter named keyIndex.
        return TL2_CreateCard(hTermSession, force ? (byte) 1 : (byte) 0);
    }

    public int formatSmallCard() throws HL2Exception
    {
        return TL2_FormatSmallCard(hTermSession);
    }

    /**
     * Gives callers the raw session handle for methods that take a handle explicitly, such as the
     * static TL2_TrnasParams or Typ23SetJournes_List and Typ23SetJournes_Man.
     */
    public long getHandle()
    {
        return hTermSession;
    }


    /**
     * Creates two empty native string handles as output buffers. The cached shell and directory
     * XML are filled only when the result is 0, and both handles are freed on every path. After a
     * nonzero result, getShellXML and getDirXML therefore return null.
     */
    public int TL_StartTransaction() {
        long shellXML = StrDataHandle.STRDATA_Create(null);
        long dirXML = StrDataHandle.STRDATA_Create(null);
        mShellXML = null;
        mDirXML = null;
        mTransMessages = null;

        int res = TL_StartTransaction(hTermSession, shellXML, dirXML);
        if (res == 0) {
            mShellXML = StrDataHandle.STRDATA_GetDataPtr(shellXML);
            mDirXML = StrDataHandle.STRDATA_GetDataPtr(dirXML);
        }
        StrDataHandle.STRDATA_Free(shellXML);
        StrDataHandle.STRDATA_Free(dirXML);
        return res;
    }

    /**
     * Same flow as TL_StartTransaction, but through the TL2 entry point, with the security recheck
     * flag passed as byte 1 or 0.
     */
    public int TL2_StartTransaction(boolean bReCheckSecurity) {
        long shellXML = StrDataHandle.STRDATA_Create(null);
        long dirXML = StrDataHandle.STRDATA_Create(null);
        mShellXML = null;
        mDirXML = null;
        mTransMessages = null;

        int res = TL2_StartTransaction(hTermSession, shellXML, dirXML, (byte) (bReCheckSecurity ? 1 : 0));
        if (res == 0) {
            mShellXML = StrDataHandle.STRDATA_GetDataPtr(shellXML);
            mDirXML = StrDataHandle.STRDATA_GetDataPtr(dirXML);
        }
        StrDataHandle.STRDATA_Free(shellXML);
        StrDataHandle.STRDATA_Free(dirXML);
        return res;
    }


    public int TL_CheckForCard() {
        return TL_CheckForCard(hTermSession);
    }

    public int TL_DebitStr(byte code, int amount, byte trantype) {
        // Passes 0 as the XML handle and false as the final flag. The trantype argument lands in
        // the native slot named validation_code.
        return TL_DebitStr(hTermSession, code, amount, trantype, 0, false);
    }

    public int TL_CreditStr(byte code, int amount) {
        // Zero is passed both as the validation code and as the security-features handle, so no
        // string handle has to be created or freed.
        return TL_CreditStr(hTermSession, code, amount, (byte) 0, 0);
    }

    public String getDirXML() {
        return mDirXML;
    }

    public String getShellXML() {
        return mShellXML;
    }

    /**
     * Makes the same native commit as commitCardTransaction, and as the finish methods when their
     * commit flag is true.
     */
    public int CommitTransaction(boolean forceTimestampUpdate) {
        return TL2_CommitCardTransaction(hTermSession, forceTimestampUpdate);
    }

    /**
     * The native text is copied and its handle freed before the code is examined. The builder and
     * mTransMessages are therefore updated even when res is nonzero, and only the returned code
     * tells the caller whether the text is usable.
     */
    public int GetTransactionMessages(StringBuilder transactionMessages) {
        long messages = StrDataHandle.STRDATA_Create(null);
        int res = TL2_GetTransactionMessages(hTermSession, messages);
        mTransMessages = StrDataHandle.STRDATA_GetDataPtr(messages);
        StrDataHandle.STRDATA_Free(messages);
        transactionMessages.append(mTransMessages);
        return res;
    }

    /**
     * The IPE XML for the entry is appended to the caller's builder whatever the result code, so
     * check the returned code before trusting what was appended.
     */
    public int TL_ReadIPEEx(byte dir_entry_number, StringBuilder m_ReadIpeXML) {
        long ipeXml = StrDataHandle.STRDATA_Create(null);
        int res = TL_ReadIPEEx(hTermSession, dir_entry_number, ipeXml);
        m_ReadIpeXML.append(StrDataHandle.STRDATA_GetDataPtr(ipeXml));
        StrDataHandle.STRDATA_Free(ipeXml);
        return res;
    }

    /**
     * The IPE XML lives in a native handle only for the duration of the call. proportionalPasses
     * is passed through unchanged in the native slot named oxy.
     */
    public int TL_Typ23Transaction(byte dir_entry_number, String ipeXml, boolean proportionalPasses) {
        long xml = StrDataHandle.STRDATA_Create(ipeXml);
        int res = TL_Typ23Transaction2(hTermSession, dir_entry_number, xml, proportionalPasses);
        StrDataHandle.STRDATA_Free(xml);
        return res;
    }


    /**
     * The message XML handle exists only for this call; code and extParam are forwarded unchanged.
     */
    public int TL_AddExceptionMsg(byte code, byte extParam, String xmlMsg) {
        long msg = StrDataHandle.STRDATA_Create(xmlMsg);
        int res = TL_AddExceptionMsg(hTermSession, code, extParam, msg);
        StrDataHandle.STRDATA_Free(msg);
        return res;
    }


    /**
     * The directory entry is serialized with toNative, and the native side writes the chosen slot
     * into a one-element array. Both string handles are freed before a nonzero code is thrown, so
     * no handle is left behind on failure. On success the slot byte is returned.
     */
    public byte AddIPE(DirEntryData dirEntryData, String ipeXML, String priceSchemesXml) throws HL2Exception
    {
        byte[] slot = new byte[1];
        long ipeXml = StrDataHandle.STRDATA_Create(ipeXML);
        long price = StrDataHandle.STRDATA_Create(priceSchemesXml);
        short[] d = dirEntryData.toNative();
        int res = TL_AddIPE(hTermSession, d, ipeXml, price, slot);
        StrDataHandle.STRDATA_Free(ipeXml);
        StrDataHandle.STRDATA_Free(price);
        if (res != 0) throw new HL2Exception(res);
        return slot[0];
    }

    /**
     * Returns the SAM reader handle held by the session. SAM_ListHeaders uses this handle, not the
     * session handle.
     */
    public long TL_GetSAMHandle() {
        return TL_GetSAMReader(hTermSession);
    }


    /**
     * Called by both finishTransaction overloads, by finishCardTransaction and by getTransMessages
     * before messages are collected.
     */
    public int TL_EndSAM()
    {
        return HL2.TL_EndSAM(hTermSession);
    }

    /**
     * Makes the same native call as TL_EndSAM.
     */
    public int TL_EndISAM()
    {
        return HL2.TL_EndSAM(hTermSession);
    }

    public int TL_DisableWarnings()
    {
        return HL2.TL_DisableWarning(hTermSession);
    }

    /**
     * The TTR XML is handed to native code as a Java string, while the IPE XML goes as a native
     * string handle. The result code is returned rather than thrown, despite the throws clause.
     */
    public int AddTTRFromXML(String xml_ttr, byte ipe_no, byte validition_code, byte todays_code, short passback, String xml_ipe) throws HL2Exception {
        long xmlTTR = StrDataHandle.STRDATA_Create(xml_ttr);
        long xmlIpe = StrDataHandle.STRDATA_Create(xml_ipe);

        int res = TL2_AddTTRFromXML(hTermSession, xml_ttr, ipe_no, validition_code, todays_code, passback, xmlIpe);
        StrDataHandle.STRDATA_Free(xmlTTR);
        StrDataHandle.STRDATA_Free(xmlIpe);
        return res;
    }

    /**
     * The TTR text is copied out only on a zero result, and the handle is freed on every path
     * before a nonzero code is thrown. The flag becomes byte 1 or 0 in the native parameter named
     * mandatory.
     */
    public String ReadTTREx(boolean forceTerminalRead) throws HL2Exception
    {
        long xml = StrDataHandle.STRDATA_Create(null);
        String xml_ttr = null;
        int res = TL_ReadTTREx(hTermSession, xml, (byte) (forceTerminalRead ? 1 : 0));
        if (res == 0)
            xml_ttr = StrDataHandle.STRDATA_GetDataPtr(xml);
        StrDataHandle.STRDATA_Free(xml);
        if (res != 0) throw new HL2Exception(res);
        return xml_ttr;
    }

    /**
     * The four ints and the short are forwarded in order to the native reserved, another_ref,
     * cd_flags, cd_reveal_flags and passback parameters. The IPE XML travels as a handle freed
     * after the call.
     */
    public int BlockShell(int param1, int param2, int param3, int param4, short param5, String xml_ipe)
    {
        long ipe = StrDataHandle.STRDATA_Create(xml_ipe);
        int res = TL_BlockShell(hTermSession, param1, param2, param3, param4, param5, ipe);
        StrDataHandle.STRDATA_Free(ipe);
        return res;
    }

    /**
     * Forwards the arguments in order to the native directory-entry, reserved, passback, flag,
     * reveal-flag and access-flag parameters.
     */
    public int BlockIPE(byte param1, int param2, short param3, int param4, int param5, byte param6, String xml_ipe)
    {
        long ipe = StrDataHandle.STRDATA_Create(xml_ipe);
        int res = TL_BlockIPE(hTermSession, param1, param2, param3, param4, param5, param6, ipe);
        StrDataHandle.STRDATA_Free(ipe);
        return res;
    }


    /**
     * The action XML is wrapped in a native handle for the call, and dir_en is passed as the raw
     * array of directory entries.
     */
    public int ApplyAction(String a15_xml, byte shell_id, byte[] dir_en)
    {
        long a15 = StrDataHandle.STRDATA_Create(a15_xml);
        int res = TL_ApplyAction(hTermSession, a15, shell_id, dir_en);
        StrDataHandle.STRDATA_Free(a15);
        return res;
    }

    /**
     * The native side writes two pass counts into a two-element array. Index 0 is copied to
     * mPassesBefore and index 1 to mPassesAfter, but only when res is 0, so on failure the
     * caller's result object keeps its previous values. flags fills the native parameter
     * voidOfflineVG.
     */
    public int RevertVG(byte code, String xmlVG, RevertVGResult out, long new_exp, long new_mxp, byte flags)
    {
        byte[] passes = new byte[2];

        long xml = StrDataHandle.STRDATA_Create(xmlVG);
        int res = TL_RevertVG(hTermSession, code, xml, passes, new_exp, new_mxp, flags);
        StrDataHandle.STRDATA_Free(xml);
        if (res == 0) {
            out.mPassesBefore = passes[0];
            out.mPassesAfter = passes[1];
        }
        return res;
    }


    /**
     * Forwards the binary data to TL_ApplyUpdate, the one native method declared without static.
     * It therefore binds as an instance method and needs this object.
     */
    public int applyClass3(byte[] binaryA15)
    {
        return TL_ApplyUpdate(hTermSession, binaryA15);
    }

    /**
     * Same flow as AddIPE, with a third handle for extra parameters. All three handles are freed
     * before a nonzero code is thrown.
     */
    public byte AddIPEWithExtraParams(DirEntryData dirEntryData, String ipeXML, String priceSchemesXML, String extraParamsXML) throws HL2Exception
    {
        byte[] slot = new byte[1];
        long ipeXml = StrDataHandle.STRDATA_Create(ipeXML);
        long priceSchemesXml = StrDataHandle.STRDATA_Create(priceSchemesXML);
        long extraParamsXml = StrDataHandle.STRDATA_Create(extraParamsXML);
        short[] d = dirEntryData.toNative();
        int res = TL_AddIPEWithExtraParams(hTermSession, d, ipeXml, priceSchemesXml, extraParamsXml, slot);
        StrDataHandle.STRDATA_Free(priceSchemesXml);
        StrDataHandle.STRDATA_Free(ipeXml);
        StrDataHandle.STRDATA_Free(extraParamsXml);
        if (res != 0) throw new HL2Exception(res);
        return slot[0];
    }

    /**
     * paswas fills the native short parameter named notes; the XML handle is freed after the call.
     */
    public int TL_Typ23_AddPasses(byte dir_entry_number, String xmlIpe, short paswas)
    {
        long xml = StrDataHandle.STRDATA_Create(xmlIpe);
        int res = TL_Typ23AddPasses(hTermSession, dir_entry_number, xml, paswas);
        StrDataHandle.STRDATA_Free(xml);
        return res;
    }

    public int TL_Typ22Transaction(byte dir_entry_number, String ipeXml)
    {
        long xml = StrDataHandle.STRDATA_Create(ipeXml);
        int res = TL_Typ22Transaction(hTermSession, dir_entry_number, xml);
        StrDataHandle.STRDATA_Free(xml);
        return res;
    }

    /**
     * The native side writes its value into a one-element long array and receives an empty string
     * handle, which is freed without being read. A nonzero code is thrown after the free.
     */
    public long DebitStrTT() throws HL2Exception
    {
        long[] tt = new long[1];
        long xml = StrDataHandle.STRDATA_Create(null);
        int ret = TL_DebitStrTT(hTermSession, tt, xml);
        StrDataHandle.STRDATA_Free(xml);
        if (ret != 0) throw new HL2Exception(ret);
        return tt[0];
    }

    /**
     * The status comes back as one signed byte. Masking with 0xff widens it to 0..255, so byte -2
     * is returned as 254. A nonzero call result, unlike the status byte, is thrown.
     */
    public short TL2_ValidateTyp14Ex(byte dir_entry_number, String ipeXml) throws HL2Exception
    {
        long xml = StrDataHandle.STRDATA_Create(ipeXml);
        byte[] retval = new byte[1];
        int err = TL2_ValidateTyp14Ex(hTermSession, dir_entry_number, retval, xml);
        StrDataHandle.STRDATA_Free(xml);
        if (err != 0) {
            throw new HL2Exception(err);
        }
        return (short) (retval[0] & 0xff);
    }


    /**
     * Same masking as TL2_ValidateTyp14Ex: a status byte of -1 is returned as 255.
     */
    public short TL2_ValidateTyp16Ex(byte dir_entry_number, String ipeXml) throws HL2Exception
    {
        long xml = StrDataHandle.STRDATA_Create(ipeXml);
        byte[] retval = new byte[1];
        int err = TL2_ValidateTyp16Ex(hTermSession, dir_entry_number, retval, xml);
        StrDataHandle.STRDATA_Free(xml);
        if (err != 0) {
            throw new HL2Exception(err);
        }
        return (short) (retval[0] & 0xff);
    }


    /**
     * IPE XML is wrapped for the call and freed afterwards; the code is returned, not thrown.
     */
    public int TL_Typ16Transaction(byte dir_entry_number, String ipeXml)
    {
        long xml = StrDataHandle.STRDATA_Create(ipeXml);
        int res = TL_Typ16Transaction(hTermSession, dir_entry_number, xml);
        StrDataHandle.STRDATA_Free(xml);
        return res;
    }

    public int TL_Typ14Transaction(byte dir_entry_number, String ipeXml)
    {
        long xml = StrDataHandle.STRDATA_Create(ipeXml);
        int res = TL_Typ14Transaction(hTermSession, dir_entry_number, xml);
        StrDataHandle.STRDATA_Free(xml);
        return res;
    }

    public int TL_EngageTyp14(byte dir_entry_number)
    {
        return TL_EngageTyp14(hTermSession, dir_entry_number);
    }

    public int TL_EngageTyp16(byte dir_entry_number)
    {
        return TL_EngageTyp16(hTermSession, dir_entry_number);
    }

    /**
     *
     * Get specific directory entity.
     *
     * @param dir_entry_number 1-based index of the dir_entry
     * @return dir entry data
     */
    public DirEntryData TL_GetDirEntry(byte dir_entry_number) throws HL2Exception
    {
        // A default DirEntryData serialized with toNative supplies a buffer of the right length.
        // The native call fills it in place, and it is parsed back into a new object unless a
        // nonzero code is thrown.
        short[] data = new DirEntryData().toNative();
        int res = TL_GetDirEntry(hTermSession, dir_entry_number, data);
        if (res != 0) {
            throw new HL2Exception(res);
        }
        return new DirEntryData(data);
    }

    public int TL_GetDirEntriesCount()
    {
        return TL_GetDirEntriesCount(hTermSession);
    }

    public int TL_GetLogEntriesCount()
    {
        return TL_GetLogEntriesCount(hTermSession);
    }

    public int FixISAMDate()
    {
        return HL2.FixISAMDate(hTermSession);
    }

    /**
     * The native side fills three ints. Index 0 is masked to 8 bits for the entry number, and
     * index 1 is masked to 16 bits for the passback value, so 0x12345 becomes 0x2345. Index 2 is a
     * DTS value converted to a date.
     */
    public LastUsedIPE GetLastUsedIpe() throws HL2Exception {
        int[] out = new int[3];
        int res = TL2_GetLastUsedIpe(hTermSession, out);
        if (res != 0) throw new HL2Exception(res);

        LastUsedIPE lastIPE = new LastUsedIPE();
        lastIPE.DirEntryNumber = (byte) (out[0] & 0xFF);
        lastIPE.PassBackValue = (short) (out[1] & 0xFFFF);
        lastIPE.mLastTransDTS = BF_TIMESTAMP.ITSO_DTSToBFTime(out[2]);

        return lastIPE;
    }


    /**
     * Takes the first three ints of the native array as OID, serial and IIN, in that order. An
     * array shorter than three would throw ArrayIndexOutOfBoundsException.
     */
    public NodeIDSettings getNodeIDSettings()
    {
        NodeIDSettings ret = new NodeIDSettings();
        int[] out = TL2_GetMsgsNodeIDSettings(hTermSession);
        ret.mHopsOID = out[0];
        ret.mHopsSerial = out[1];
        ret.mHopsIIN = out[2];

        return ret;
    }

    /**
     * Same native call as CommitTransaction.
     */
    public int commitCardTransaction(boolean updateTimestamp)
    {
        return TL2_CommitCardTransaction(hTermSession, updateTimestamp);
    }



    /**
     * Commits only when asked, then always ends the SAM, even after a failed commit, before
     * throwing the commit error. Messages and the batch header are then read with 0 in place of a
     * UUID handle and wrapped in a TransResult. The string handle is freed before a read error is
     * thrown.
     */
    public TransResult finishTransaction(boolean commit, boolean updateTimestamp) throws HL2Exception{
        int err = 0;
        if (commit)
            err = TL2_CommitCardTransaction(hTermSession, updateTimestamp);
        TL_EndSAM();

        if (err != 0) {
            throw new HL2Exception(err);
        }

        TransResult ret = null;
        long xml = StrDataHandle.STRDATA_Create(null);
        long[] bh = BatchHeader.getLongs();
        err = TL2_GetTransactionMessagesBH(hTermSession, xml, bh, 0);

        if (err == 0) {
            ret = new TransResult(StrDataHandle.STRDATA_GetDataPtr(xml), bh);
        }
        StrDataHandle.STRDATA_Free(xml);

        if (err != 0) throw new HL2Exception(err);

        return ret;
    }

    /**
     * The buffer size comes from DirInstanceID.getLongs. The native name TL_GetDirIntsanceID must
     * match the library symbol exactly for JNI to bind it.
     */
    public DirInstanceID TL_GetDirInstanceID() throws HL2Exception
    {
        long[] out = DirInstanceID.getLongs();
        int res = TL_GetDirIntsanceID(hTermSession, out);
        if (res != 0) {
            throw new HL2Exception(res);
        }
        return new DirInstanceID(out);
    }

    /**
     * The native call fills the long array in place and returns the shell UID bytes separately. No
     * error code is checked here.
     */
    public ShellData GetShellData()
    {
        long[] outData = ShellData.getLongs();
        byte[] outShellUID = GetShellData(hTermSession, outData);
        return new ShellData(outData, outShellUID);
    }


    /**
     * Get a list of all directory entries
     * @return array of the directory entries
     */
    public DirEntryData[] getAllDirEntries() throws HL2Exception
    {
        // The number of fetches is the directory total minus the log entries. For example, 9
        // entries and 3 log entries give 6 fetches, numbered 1 through 6. A negative difference
        // makes the allocation throw NegativeArraySizeException.
        int count = TL_GetDirEntriesCount();
        count -= TL_GetLogEntriesCount();

        DirEntryData[] ret = new DirEntryData[count];

        // Entry numbers are 1-based and cast to byte, so an index above 127 would wrap to a
        // negative value. Any failing fetch throws and the partly filled array is discarded.
        for (int i = 0; i < count; i++) {
            ret[i] = TL_GetDirEntry((byte) (i + 1));
        }
        return ret;
    }

    public int doFakeTrans()
    {
        return DoFakeTrans(hTermSession);
    }

    /**
     * Unpacks a TL2TransParams into the native call against a caller-supplied handle.
     * SetTrnasParams does the same with separate arguments and this object's session.
     */
    public static int TL2_TrnasParams(long handle, TL2TransParams params)
    {
        return TL2_TrnasParams(handle, params.bValidyCode, params.bTodayCode, params.bRouteCode, params.m_NowFlags);
    }

    /**
     * The UUID XML is wrapped in a handle for the call; tapnum fills the native parameter tap_on.
     */
    public int SetTransMsgParams(String uuidXML, byte tapnum)
    {
        long uuid = StrDataHandle.STRDATA_Create(uuidXML);
        int res = TL2_SetTransMsgParams(hTermSession, uuid, tapnum);
        StrDataHandle.STRDATA_Free(uuid);
        return res;
    }

    /**
     * msg travels as a handle freed after the call; bmp and num fill the native bit_map and
     * validation_code slots.
     */
    public int RefundStr(byte dir_no, int bmp, byte num, String msg)
    {
        long message = StrDataHandle.STRDATA_Create(msg);
        int res = TL_RefundStr(hTermSession, dir_no, bmp, num, message);
        StrDataHandle.STRDATA_Free(message);
        return res;
    }


    /**
     * After the XML, the arguments go in order to the native devalue_pass, clearBD, expDate,
     * clear_allowances, clearJA and clear_mandatory parameters.
     */
    public int Typ22RefundPasses(byte dir_entry_number, String ipeXml, byte from, byte[] counters, int newExp, short flags, byte blk2, byte blk1)
    {
        long xml = StrDataHandle.STRDATA_Create(ipeXml);
        int res = TL_Typ22RefundPasses(hTermSession, dir_entry_number, xml, from, counters, newExp, flags, blk2, blk1);
        StrDataHandle.STRDATA_Free(xml);
        return res;
    }

    /**
     * Same argument mapping as Typ22RefundPasses, through the typ23 native entry point.
     */
    public int Typ23RefundPasses(byte dir_entry_number, String ipeXml, byte from, byte[] counters, int newExp, short flags, byte blk2, byte blk1)
    {
        long xml = StrDataHandle.STRDATA_Create(ipeXml);
        int res = TL_Typ23RefundPasses(hTermSession, dir_entry_number, xml, from, counters, newExp, flags, blk2, blk1);
        StrDataHandle.STRDATA_Free(xml);
        return res;
    }

    /**
     * Has no from argument; counters fills clear_tickets, and the trailing bytes fill
     * SchemePassesClear and clear_mandatory.
     */
    public int Typ23FullRefund(byte dir_entry_number, String ipeXml, byte[] counters, int newExp, short flags, byte blk2, byte blk1)
    {
        long xml = StrDataHandle.STRDATA_Create(ipeXml);
        int res = TL_Typ23FullRefund(hTermSession, dir_entry_number, xml, counters, newExp, flags, blk2, blk1);
        StrDataHandle.STRDATA_Free(xml);
        return res;
    }

    /**
     * Closes the native session by handle. The field is not cleared, so later calls on this object
     * still pass the same handle.
     */
    public int CloseTerminal()
    {
        return TL2_CloseTerminal(hTermSession);
    }

    public int SetTrnasParams(byte bValidyCode, byte bTodayCode, byte[] bRouteCode, short m_NowFlags)
    {
        // Forwards the separate values with this object's session handle, in the same order
        // TL2_TrnasParams uses.
        return TL2_TrnasParams(hTermSession, bValidyCode, bTodayCode, bRouteCode, m_NowFlags);
    }

    public int Typ22SetExpDate(byte dir_entry_number, String ipeXml)
    {
        long xml = StrDataHandle.STRDATA_Create(ipeXml);
        int res = TL_Typ22SetExpDate(hTermSession, dir_entry_number, xml);
        StrDataHandle.STRDATA_Free(xml);
        return res;
    }

    public int Typ22SetExpDate2(byte dir_entry_number, String ipeXml)
    {
        long xml = StrDataHandle.STRDATA_Create(ipeXml);
        int res = TL_Typ22SetExpDate2(hTermSession, dir_entry_number, xml);
        StrDataHandle.STRDATA_Free(xml);
        return res;
    }


    /**
     * intsDate fills the native parameter named dateYear; the XML handle is freed after the call.
     */
    public int Typ22SetExpDateDirect(byte dir_entry_number, int intsDate, String ipeXml)
    {
        long xml = StrDataHandle.STRDATA_Create(ipeXml);
        int res = TL_Typ22SetExpDateDirect(hTermSession, dir_entry_number, intsDate, xml);
        StrDataHandle.STRDATA_Free(xml);
        return res;
    }

    /**
     * Arguments after the XML fill the native initialCounters, expDate, Allowances, invisible1 and
     * clearMand parameters in order.
     */
    public int Typ22FullRefund(byte dir_entry_number, String ipeXml, byte[] pass, int flags, short c, byte d, byte e)
    {
        long xml = StrDataHandle.STRDATA_Create(ipeXml);
        int res = TL_Typ22FullRefund(hTermSession, dir_entry_number, xml, pass, flags, c, d, e);
        StrDataHandle.STRDATA_Free(xml);
        return res;
    }

    public int Typ22_AddPasses(byte dir_entry_number, String ipeXml, byte param)
    {
        long xml = StrDataHandle.STRDATA_Create(ipeXml);
        int res = TL_Typ22_AddPasses(hTermSession, dir_entry_number, xml, param);
        StrDataHandle.STRDATA_Free(xml);
        return res;
    }

    /**
     * Takes the handle explicitly instead of using hTermSession, so the caller picks the session,
     * for example through getHandle.
     */
    public int Typ23SetJournes_List(long lhandle, byte dir_number, byte journeys_count, String jourArg)
    {
        long fromArg = StrDataHandle.STRDATA_Create(jourArg);
        int res = TL_Typ23SetJournes_List(lhandle, dir_number, journeys_count, fromArg);
        StrDataHandle.STRDATA_Free(fromArg);
        return res;
    }

    /**
     * Same handling as Typ23SetJournes_List, but journeys_count fills the native parameter
     * DoubleJJ.
     */
    public int Typ23SetJournes_Man(long lhandle, byte dir_number, byte journeys_count, String jourArg)
    {
        long fromArg = StrDataHandle.STRDATA_Create(jourArg);
        int res = TL_Typ23SetJournes_Man(lhandle, dir_number, journeys_count, fromArg);
        StrDataHandle.STRDATA_Free(fromArg);
        return res;
    }

    /**
     * palsSession and palsPerm fill the native numDouble and numSingle parameters, in that order.
     */
    public int Typ22SetAutoRenew(byte dir_entry_number, byte palsSession, byte palsPerm, String ipeXml)
    {
        long xml = StrDataHandle.STRDATA_Create(ipeXml);
        int res = TL_Typ22SetAutoRenew(hTermSession, dir_entry_number, palsSession, palsPerm, xml);
        StrDataHandle.STRDATA_Free(xml);
        return res;
    }

    public int Typ23SetAutoRenew(byte dir_entry_number, byte flags, String ipeXml)
    {
        long xml = StrDataHandle.STRDATA_Create(ipeXml);
        int res = TL_Typ23SetAutoRenew(hTermSession, dir_entry_number, flags, xml);
        StrDataHandle.STRDATA_Free(xml);
        return res;
    }

    /**
     * A, a, m and c are forwarded unchanged after the XML handle.
     */
    public int TL_Typ14_16_CancelTransaction(byte dir_entry_number, String ipeXml, byte[] A, int a, int m, byte c)
    {
        long xml = StrDataHandle.STRDATA_Create(ipeXml);
        int res = TL_Typ14_16_CancelTransaction(hTermSession, dir_entry_number, xml, A, a, m, c);
        StrDataHandle.STRDATA_Free(xml);
        return res;
    }



    public IsamExpData GetISAMDates()
    {
        // The native result packs two values into one int. A value of -1 means no dates, and the
        // method returns null. Otherwise the low 16 bits are an ITSO date converted to the expiry,
        // and bits 16 to 23 give the max date. For example, 0x0003ABCD yields an expiry from
        // 0xABCD and an mMaxDate of 3.
        int res = TL2_GetISAMDates(hTermSession);
        if (res == -1) {
            return null;
        }
        IsamExpData data = new IsamExpData();
        data.mExpDate = BF_TIMESTAMP.ITSO_DateToBFTime(res & 0xFFFF);
        data.mMaxDate = (short) ((res >> 16) & 0xFF);

        return data;
    }

    /**
     * Loads an IPE from XML without any card session and returns the native IPE handle written
     * into a one-element array. FreeLoadedIPE releases it. update fills the native parameter
     * bGenerateIpeInstanceID.
     */
    public static long LoadFromXML(String xmlIPE, DirEntryData dirEntryData, boolean update) throws HL2Exception
    {
        long[] handle = new long[1];
        int res = IPE_LoadFromXML(handle, xmlIPE, dirEntryData.toNative(), update);
        if (res != 0)
            throw new HL2Exception(res);
        return handle[0];
    }

    /**
     * Reads the instance ID of a handle from LoadFromXML into a buffer sized by
     * IpeInstanceID.getLongs.
     */
    public static IpeInstanceID getIpeInstID(long handle) throws HL2Exception {
        long[] data = IpeInstanceID.getLongs();
        int res = IPE_IPEInstID(handle, data);
        if (res != 0) {
            throw new HL2Exception(res);
        }
        return new IpeInstanceID(data);
    }

    /**
     * One call fills both the DirEntryData buffer and the XML handle. The XML is appended to the
     * caller's builder before the result is checked, so the builder can hold text even when an
     * exception follows.
     */
    public DirEntryData FastReadIPE(byte dir_entry_no, StringBuilder ipeXML) throws HL2Exception {
        long xml = StrDataHandle.STRDATA_Create(null);
        short[] d = DirEntryData.getShorts();

        int res = TL2_FastReadIPE(hTermSession, dir_entry_no, d, xml);

        ipeXML.append(StrDataHandle.STRDATA_GetDataPtr(xml));
        StrDataHandle.STRDATA_Free(xml);

        if (res != 0) {
            throw new HL2Exception(res);
        }
        return new DirEntryData(d);
    }

    /**
     * Releases a handle from LoadFromXML; the native return code is dropped.
     */
    public static void FreeLoadedIPE(long handle)
    {
        IPE_Free(handle);
    }

    /**
     * Releases a VR handle, such as one from IPE_GetLatestVRCopy; the native return code is
     * dropped.
     */
    public static void FreeLoadedVR(long handle)
    {
        VR_Free(handle);
    }

    /**
     * The native call returns the queried value and reports failure through out[0]. The error
     * slot, not the return value, decides whether to throw, so a returned value of 0 is an
     * ordinary result.
     */
    public static int IPE_GetDecValue(long handle, String query) throws HL2Exception
    {
        int[] out = new int[1];
        int res = IPE_GetDecValue(handle, query, out);
        if (out[0] != 0) {
            throw new HL2Exception(out[0]);
        }
        return res;
    }

    /**
     * Same convention as IPE_GetDecValue, applied to a VR handle.
     */
    public static int VR_GetDecValue(long handle, String query) throws HL2Exception
    {
        int[] out = new int[1];
        int res = VR_GetDecValue(handle, query, out);
        if (out[0] != 0) {
            throw new HL2Exception(out[0]);
        }
        return res;
    }

    /**
     * Returns the VR handle written into a one-element array; FreeLoadedVR releases it.
     */
    public static long IPE_GetLatestVRCopy(long handle) throws HL2Exception
    {
        long[] res = new long[1];
        int err = IPE_GetLatestVRCopy(handle, res);
        if (err != 0)
            throw new HL2Exception(err);
        return res[0];
    }




    /**
     * The XML is read before the code is checked, and the handle is freed on every path. A nonzero
     * code is thrown, so the text is returned only on success.
     */
    public String TL_CancelTransaction() throws HL2Exception {
        long xml = StrDataHandle.STRDATA_Create(null);
        int res = TL_CancelTransaction(hTermSession, xml);
        String retval = StrDataHandle.STRDATA_GetDataPtr(xml);
        StrDataHandle.STRDATA_Free(xml);
        if (res != 0) throw new HL2Exception(res);
        return retval;
    }

    /**
     * Passes 0 as the XML handle, so no text is collected. The native result is dropped and the
     * method always returns null.
     */
    public String CancelTransactionKeepMsg()
    {
        TL_CancelTransaction(hTermSession, 0);
        return null;
    }


    public int TL_GetIPEEntriesCount()
    {
        return TL_GetIPEEntriesCount(hTermSession);
    }


    /**
     * The state arrives as a single byte through a one-element array and is returned unmasked.
     */
    public byte TL_GetIPEState(byte dir_entry_number) throws HL2Exception
    {
        byte[] out = new byte[1];
        int res = TL_GetIPEState(hTermSession, dir_entry_number, out);
        if (res != 0) throw new HL2Exception(res);
        return out[0];
    }

    /**
     * Both booleans become bytes 1 or 0 in native argument order. The instance ID buffer is sized
     * by IpeInstanceID.getLongs.
     */
    public IpeInstanceID TL2_GetIpeInstID(byte dir_en, boolean checkDateAndUpdate, boolean updateVG) throws HL2Exception {
        long[] out = IpeInstanceID.getLongs();
        int res = TL2_GetIpeInstID(hTermSession, dir_en, out, (byte) (checkDateAndUpdate ? 1 : 0), (byte) (updateVG ? 1 : 0));
        if (res != 0)
            throw new HL2Exception(res);
        return new IpeInstanceID(out);
    }

    /**
     * xml_a15 is the action-data handle from TL2_GetA15Data, and idx selects one added entry
     * within it.
     */
    public Action15AddData GetA15AddDataEx(long xml_a15, int idx) throws HL2Exception {
        long[] out = Action15AddData.getNativeArray();
        int res = TL2_GetA15AddDataEx(hTermSession, xml_a15, idx, out);
        if (res != 0) throw new HL2Exception(res);
        return Action15AddData.fromNativeArray(out);
    }

    public int TL2_GetActionCode(byte[] buffer) throws HL2Exception {
        int[] code = new int[1];
        int err = HL2.TL2_GetActionCode(hTermSession, buffer, code);
        if (err != 0)
            throw new HL2Exception(err);

        return code[0];
    }

    /**
     * h15[0] receives the action-data handle, and h15[1] and h15[2] receive DTS values for the
     * window start and end, cast to int. Once the handle exists, it is freed on every path: after
     * a failed count and after the loop.
     */
    public Action15Data getA15Data(byte[] buffer) throws HL2Exception {
        long[] h15 = new long[3];
        int err = HL2.TL2_GetA15Data(hTermSession, buffer, h15);
        if (err != 0)
            throw new HL2Exception(err);

        int[] count = new int[1];
        err = HL2.TL2_GetA15AddsCount(hTermSession, h15[0], count);
        if (err != 0) {
            HL2.TL2_A15DataFree(hTermSession, h15[0]);
            throw new HL2Exception(err);
        }
        Action15Data retval = new Action15Data();
        retval.mWindowStart = BF_TIMESTAMP.ITSO_DTSToBFTime((int) h15[1]);
        retval.mWindowEnd = BF_TIMESTAMP.ITSO_DTSToBFTime((int) h15[2]);

        // The array length is the native count. A count of zero gives an empty array and skips the
        // loop.
        retval.mAdds = new Action15AddData[count[0]];

        // Stops at the first entry that fails and keeps its code. That code is thrown after the
        // free, so no partial result reaches the caller.
        for (int a = 0; a < count[0]; a++) {
            try {
                retval.mAdds[a] = GetA15AddDataEx(h15[0], a);
            } catch (HL2Exception e) {
                err = e.mCode;
                break;
            }
        }
        HL2.TL2_A15DataFree(hTermSession, h15[0]);

        if (err != 0) throw new HL2Exception(err);

        return retval;
    }

    /**
     * The TransType enum goes to native code as its int value, in the parameter named size.
     */
    public int TL2_AddFrame0209(byte dir_entry_number, int trantype, byte seconds_to_wait, String XmlIn, TransType transType)
    {
        long messages = StrDataHandle.STRDATA_Create(XmlIn);
        int res = TL2_AddFrame0209(hTermSession, dir_entry_number, trantype, seconds_to_wait, messages, transType.getValue());
        StrDataHandle.STRDATA_Free(messages);
        return res;
    }

    /**
     * Same sequence as the other finishTransaction, except the UUID XML is wrapped in a handle and
     * passed to the message read. Both handles are freed before a read error is thrown.
     */
    public TransResult finishTransaction(boolean commit, String updateUUID, boolean updateTimestamp) throws HL2Exception {
        int err = 0;
        if (commit)
            err = TL2_CommitCardTransaction(hTermSession, updateTimestamp);
        TL_EndSAM();

        if (err != 0) {
            throw new HL2Exception(err);
        }

        TransResult ret = null;
        long xml = StrDataHandle.STRDATA_Create(null);
        long[] bh = BatchHeader.getLongs();
        long uuid = StrDataHandle.STRDATA_Create(updateUUID);
        err = TL2_GetTransactionMessagesBH(hTermSession, xml, bh, uuid);

        if (err == 0) {
            ret = new TransResult(StrDataHandle.STRDATA_GetDataPtr(xml), bh);
        }
        StrDataHandle.STRDATA_Free(uuid);
        StrDataHandle.STRDATA_Free(xml);
        if (err != 0) throw new HL2Exception(err);

        return ret;
    }


    /**
     * Overload with a security-parameters XML handle; typ23 fills the native slot named oxy.
     */
    public int TL_DebitStr(byte dir_entry_number, int bmp, byte trantype, String secParams, boolean typ23)
    {
        long xmlSchemes = StrDataHandle.STRDATA_Create(secParams);
        int res = TL_DebitStr(hTermSession, dir_entry_number, bmp, trantype, xmlSchemes, typ23);
        StrDataHandle.STRDATA_Free(xmlSchemes);
        return res;
    }

    public ArrayList<BhData> SAM_ListHeaders() throws HL2Exception {
        // Allocates room for 64 records of BhData.getLongs().length longs each. The SAM is queried
        // through its own handle from TL_GetSAMHandle.
        long[] out = new long[BhData.getLongs().length * 64];
        int err = SAM_ListHeaders(TL_GetSAMHandle(), out);
        if (err != 0) {
            throw new HL2Exception(err);
        }

        ArrayList<BhData> ret = new ArrayList<>();
        // Records are read at a stride of six longs, so record 2 starts at index 12. The first
        // record with IsamID 0 ends the list, so at most 64 headers come back and an empty result
        // yields an empty list.
        for (int i = 0; i < 64; i++) {
            BhData bh = new BhData(out, i * 6);
            if (bh.IsamID == 0) break;
            ret.add(bh);
        }

        return ret;
    }


    /**
     * bForce is passed through as a boolean; the message XML handle is freed after the call.
     */
    public int TL_DeleteIPE(byte dir_en, boolean bForce, String msg)
    {
        long message = StrDataHandle.STRDATA_Create(msg);
        int res = TL_DeleteIPE(hTermSession, dir_en, bForce, message);
        StrDataHandle.STRDATA_Free(message);
        return res;
    }


    /**
     * The original expiry Date is converted to an ITSO date int before the call. The native
     * argument order places the XML handle before the journey count.
     */
    public int TL_Typ22Extend(byte dir_entry_number, byte numberOfJourneys, Date orgExpDate, String xmlIpe)
    {
        long xml = StrDataHandle.STRDATA_Create(xmlIpe);
        int date = BF_TIMESTAMP.ITSO_BFTimeToDate(orgExpDate);
        int res = TL_Typ22Extend(hTermSession, dir_entry_number, xml, numberOfJourneys, date);
        StrDataHandle.STRDATA_Free(xml);
        return res;
    }

    /**
     * Forwards the frame fields unchanged, without a UUID; TL_AddFrame0300Ex is the variant that
     * takes one.
     */
    public int TL_AddFrame0300(byte uNumOfFrames, byte FrameNum,
                               byte[] Application, int TrantType, int UserMem, byte UserMemLen) {

        return TL_AddFrame0300(hTermSession,
                uNumOfFrames, FrameNum,
                Application, TrantType,
                UserMem, UserMemLen
        );

    }

    public int TL_AddFrame0300Ex(byte uNumOfFrames, byte FrameNum,
                                 byte[] Application, int TrantType,
                                 int UserMem, byte UserMemLen,
                                 String uuidXML
    ) {

        // The UUID handle goes second in the native argument list, ahead of the frame count,
        // unlike the Java parameter order. It is freed after the call.
        long uuid = StrDataHandle.STRDATA_Create(uuidXML);
        int res = TL_AddFrame0300Ex(hTermSession,
                uuid, uNumOfFrames,
                FrameNum, Application,
                TrantType, UserMem,
                UserMemLen
        );
        StrDataHandle.STRDATA_Free(uuid);
        return res;
    }

    /**
     * Parses frame XML without a session and returns a message-data handle.
     * TL_MsgDataGetFramesCount and TL_MsgDataGetFrameDetails read it, and TL_MsgDataFree releases
     * it.
     */
    public static long TL_ParseMsgFrames(String xmlFrames) throws HL2Exception {
        long[] outData = new long[1];
        int res = TL2_ParseMsgFrames(xmlFrames, outData);
        if (res != 0) throw new HL2Exception(res);
        return outData[0];
    }

    public static int TL_MsgDataFree(long handle)
    {
        return TL2_MsgDataFree(handle);
    }

    public static int TL_MsgDataGetFramesCount(long handle) throws HL2Exception {
        int[] outCount = new int[1];
        int res = TL2_MsgDataGetFramesCount(handle, outCount);
        if (res != 0) throw new HL2Exception(res);
        return outCount[0];
    }

    /**
     * Frame details fill a buffer sized by ParsedMessageData.getLongs.
     */
    public static ParsedMessageData TL_MsgDataGetFrameDetails(long handle, int idx) throws HL2Exception
    {
        long[] outData = ParsedMessageData.getLongs();
        int res = TL2_MsgDataGetFrameDetails(handle, idx, outData);
        if (res != 0) throw new HL2Exception(res);
        return new ParsedMessageData(outData);
    }

    /**
     * extraParams travels as a handle; bitmap and validationCode are forwarded unchanged.
     */
    public int CancelStrTrans(byte directory_entry_number, int bitmap, byte validationCode, String extraParams)
    {
        long params = StrDataHandle.STRDATA_Create(extraParams);
        int res = TL_CancelTransStr(hTermSession, directory_entry_number, bitmap, validationCode, params);
        StrDataHandle.STRDATA_Free(params);
        return res;
    }

    /**
     * Reads one int at iDataPos from the frame data of the given handle. A nonzero native code is
     * thrown instead of returned.
     */
    public static int TL_FrameDataInt(int iDataPos, long handle, String moduleString) throws HL2Exception {
        int[] out = new int[1];
        int err = TL2_FrameDataInt(iDataPos, handle, moduleString, out);
        if (err != 0) {
            throw new HL2Exception(err);
        }
        return out[0];
    }

    /**
     * Reads one bit of a frame bitmap into a one-element byte array and returns it unmasked.
     */
    public static byte TL2_FrameDataGetBitMapBit(int iBitMap, long handle, String moduleString, int bitNumber) throws HL2Exception
    {
        byte[] out = new byte[1];
        int err = TL2_FrameDataGetBitMapBit(iBitMap, handle, moduleString, bitNumber, out);
        if (err != 0) throw new HL2Exception(err);

        return out[0];
    }

    public ExportedBatchHeaderData exportBatch(long handle, int bdNumber, String configXml, String privateKey) throws HL2Exception {
        // The native side reports through a three-int array: index 0 is the error code, index 1
        // the processed count and index 2 the total. The returned bytes are kept only when index 0
        // is zero.
        int[] err = new int[3];
        byte[] res = exportBatch(handle, bdNumber, configXml, privateKey, err);
        if (err[0] != 0) {
            throw new HL2Exception(err[0]);
        }
        ExportedBatchHeaderData retval = new ExportedBatchHeaderData();
        retval.mData = res;
        retval.mProcssed = err[1];
        retval.mTotal = err[2];

        return retval;
    }

    public int CommitBackCardTransaction()
    {
        return TL2_CommitBackCardTransaction(hTermSession);
    }

    public ExportedBatchHeaderData exportBatchEx(long handle, int bdNumber) throws HL2Exception {
        // Same result layout as exportBatch, without config XML or key.
        int[] err = new int[3];
        byte[] res = exportBatchEx(handle, bdNumber, err);
        if (err[0] != 0) {
            throw new HL2Exception(err[0]);
        }
        ExportedBatchHeaderData retval = new ExportedBatchHeaderData();
        retval.mData = res;
        retval.mProcssed = err[1];
        retval.mTotal = err[2];

        return retval;
    }

    public int TL2_Discard()
    {
        return TL2_Discard(hTermSession);
    }

    public TransResult getTransMessages() throws HL2Exception
    {
        // Collects messages and the batch header without committing. The SAM is ended first, as in
        // the finish methods, and 0 takes the place of a UUID handle.
        TL_EndSAM();
        TransResult ret = null;

        long xml = StrDataHandle.STRDATA_Create(null);
        long[] bh = BatchHeader.getLongs();
        int err = TL2_GetTransactionMessagesBH(hTermSession, xml, bh, 0);

        if (err == 0) {
            ret = new TransResult(StrDataHandle.STRDATA_GetDataPtr(xml), bh);
        }
        StrDataHandle.STRDATA_Free(xml);
        if (err != 0) throw new HL2Exception(err);

        return ret;
    }

    public int DiscardBut(int[] validCodes)
    {
        // The code array is passed to native code as is.
        return TL2_DiscardBut(hTermSession, validCodes);
    }


    public int DiscardByCode(int[] validCodes)
    {
        return TL2_DiscardByCode(hTermSession, validCodes);
    }

    public int DiscardButFirst()
    {
        return TL2_DiscardButFirst(hTermSession);
    }

    public int SetLogType(byte type)
    {
        return TL_SetLogType(hTermSession, type);
    }

    /**
     * @param dir_entry_number  Directory entity number, 1-based
     * @param dayOfWeek         Day of the week
     * @param fromJurney        Day and time of the first journey
     * @return Error code
     */
    public int Typ22TransactionExpDateCur(byte dir_entry_number, int dayOfWeek, String fromJurney)
    {
        // fromJurney is wrapped in a handle, and dayOfWeek fills the native parameter named
        // intsDate.
        long xml = StrDataHandle.STRDATA_Create(fromJurney);
        int res = TL2_Typ22TransactionExpDateCur(hTermSession, dir_entry_number, dayOfWeek, xml);
        StrDataHandle.STRDATA_Free(xml);
        return res;
    }

    /**
     * Stops after ending the SAM and returns the commit code instead of throwing or reading
     * messages. When commit is false, it returns 0.
     */
    public int finishCardTransaction(boolean commit, boolean updateTimestamp) throws HL2Exception {
        int err = 0;
        if (commit)
            err = TL2_CommitCardTransaction(hTermSession, updateTimestamp);
        TL_EndSAM();
        return err;
    }

    public int AddDest(short passback, int minRide, int maxRide, int maxJurney)
    {
        return TL_AddDest(hTermSession, passback, minRide, maxRide, maxJurney);
    }

    public int TL_PartialUpdateIPE(byte tapNumber, String ipeOriginalXmlString, String ipePartialUpdateXmlString)
    {
        // Each XML string gets its own handle, and both are freed after the call.
        long orig = StrDataHandle.STRDATA_Create(ipeOriginalXmlString);
        long partial = StrDataHandle.STRDATA_Create(ipePartialUpdateXmlString);
        int res = TL_PartialUpdateIPE(hTermSession, tapNumber, orig, partial);
        StrDataHandle.STRDATA_Free(orig);
        StrDataHandle.STRDATA_Free(partial);
        return res;
    }

    public boolean TL_WasVGUpdated(byte dir_entry, int voyageNumber, Date start) throws HL2Exception {
        // The native side fills two ints. out[0] is a DTS time copied into the caller's Date with
        // setTime, and out[1] is the flag, where any nonzero value means true. The caller's Date
        // is changed only on success.
        int[] out = new int[2];

        int err = TL_WasVGUpdated(hTermSession, dir_entry, voyageNumber, out);
        if (err != 0)
            throw new HL2Exception(err);
        start.setTime(BF_TIMESTAMP.ITSO_DTSToBFTime(out[0]).getTime());
        return out[1] != 0;
    }

    public int TL_CancelTransStrVGX(byte directory_entry_number, int bitmap, byte validationCode, String extraParams, String paramsA15)
    {
        // extraParams travels as a handle, and paramsA15 as a plain Java string.
        long params = StrDataHandle.STRDATA_Create(extraParams);
        int res = TL_CancelTransStrVGX(hTermSession, directory_entry_number, bitmap, validationCode, params, paramsA15);
        StrDataHandle.STRDATA_Free(params);
        return res;
    }

    /**
     * The dump text is read before the code is checked. A nonzero code is thrown after the free,
     * so text is returned only on success. key is passed through unchanged.
     */
    public String DumpCard(byte key) throws HL2Exception {
        long xml = StrDataHandle.STRDATA_Create(null);
        int res = TL2_DumpCard(hTermSession, xml, key);

        String dump = StrDataHandle.STRDATA_GetDataPtr(xml);

        StrDataHandle.STRDATA_Free(xml);
        if (res != 0) throw new HL2Exception(res);

        return dump;
    }

    public int DuplicateFrameEx(short frame06AppType, String xml)
    {
        long messages = StrDataHandle.STRDATA_Create(xml);
        int res = TL_DuplicateFrameEx(hTermSession, frame06AppType, messages);
        StrDataHandle.STRDATA_Free(messages);
        return res;
    }

    /**
     * The error comes back in a one-element array rather than as the return value. The UUID handle
     * is freed before the error is checked.
     */
    public byte[] GetRawTransactionMessages(String uuidXML) throws HL2Exception
    {
        int[] error = new int[1];

        long uuid = StrDataHandle.STRDATA_Create(uuidXML);
        byte[] res = HL2.GetRawTransactionMessages(hTermSession, error, uuid);
        StrDataHandle.STRDATA_Free(uuid);

        if (error[0] != 0) throw new HL2Exception(error[0]);

        return res;
    }

    /**
     * Sealing reports its error through a one-element array; the sealed bytes are returned only
     * when it is zero.
     */
    public byte[] SealTransactionFrames(byte[] inMessages) throws HL2Exception
    {
        int[] error = new int[1];
        byte[] ret = HL2.SealTransactionFrames(hTermSession, error, inMessages);
        if (error[0] != 0) {
            throw new HL2Exception(error[0]);
        }
        return ret;
    }

    /**
     * Works without a session handle; the error comes back through a one-element array.
     */
    public static byte[] DiscardFrames(byte[] messages) throws HL2Exception
    {
        int[] err = new int[1];
        byte[] ret =  HL2.DiscardFrames(err, messages);
        if (err[0] != 0) throw new  HL2Exception(err[0]);
        return ret;
    }

    /**
     * Converts raw frames to XML without a session. The text is copied only on success, and the
     * handle is freed before an error is thrown.
     */
    public static String MsgFromFrames2(byte[] frames) throws HL2Exception {
        String retval = null;
        long xml = StrDataHandle.STRDATA_Create(null);
        int err = MsgFromFrames2(xml, frames);
        if (err == 0) {
            retval = StrDataHandle.STRDATA_GetDataPtr(xml);
        }
        StrDataHandle.STRDATA_Free(xml);
        if (err != 0) throw new HL2Exception(err);
        return retval;
    }

    public int GetErr153Reason() throws HL2Exception
    {
        // The reason code is returned only when the native call itself succeeds.
        int[] out = new int[1];
        int res = TL2_GetErr153Reason(hTermSession, out);
        if (res != 0) throw new HL2Exception(res);
        return out[0];
    }



    /**
     * JNI binds each native declaration below by its exact name and signature, so renaming one
     * breaks the link with UnsatisfiedLinkError at its first call. This one returns the session
     * handle and, unlike most, can throw HL2Exception.
     */
    public static native long TL2_InitTerminalTxt(ISAMReader reader, ITSOReader card, String TTRXmlFileName, String shellXmlFileName, String msgsXmlFileName, String exceptionsFileName, String iParams) throws HL2Exception;

    public static native int TL2_TestIt(long handle) throws HL2Exception;

    public static native int TL2_CreateCard(long handle, byte keyIndex) throws HL2Exception;

    public static native int TL2_FormatSmallCard(long handle) throws HL2Exception;

    public static native int TL_StartTransaction(long handle, long strShellXML, long strDirXML);

    public static native int TL2_StartTransaction(long handle, long strShellXML, long strDirXML, byte bReCheckSecurity);

    public static native int TL_CheckForCard(long handle);

    public static native long TL_GetSAMReader(long handle);

    /**
     * oxy receives the typ23 flag from the wrapper overload, or false from the short overload.
     */
    public static native int TL_DebitStr(long handle, byte directory_entry_number, int BitMap, byte validation_code, long strXML, boolean oxy);

    public static native int TL_DebitStrVGX(long handle, byte directory_entry_number, int BitMap, byte validation_code, long strXML, String extraData, boolean oxy);

    public static native int TL_CreditStr(long handle, byte directory_entry_number, int xmlIpe, byte validation_code, long secFeat);

    public static native int TL2_CommitCardTransaction(long handle, boolean forceUpdateTimestamp);

    public static native int TL_CommitTransaction(long handle, long strXML);

    public static native int TL2_GetTransactionMessages(long handle, long strXML);

    public static native int TL_ReadIPEEx(long handle, byte directory_entry_number, long strXML);

    public static native int TL_Typ23Transaction2(long handle, byte directory_entry_number, long strXML, boolean oxy);

    public static native int TL_EndSAM(long handle);

    public static native int TL_DisableWarning(long handle);

    public static native int TL_AddExceptionMsg(long handle, byte directory_entry_number, byte transaction_type, long strXML);

    public static native int TL_AddIPE(long handle, short[] dir_entry_data, long ipe_xml, long prices_sec_xml, byte[] outIpeslot);

    public native static int TL2_AddTTRFromXML(long handle, String ipe_xml, byte ipeslot_no, byte passback_code, byte valid_from_to_code, short passback_total, long msgs_xml);

    public static native int TL_ReadTTREx(long handle, long result_msg, byte mandatory);

    public static native int TL_BlockShell(long handle, int reserved, int another_ref, int cd_flags, int cd_reveal_flags, short passback, long msgs_xml);

    public static native int TL_BlockIPE(long handle, byte directory_entry_number, int reserved, short passback, int cd_flags, int cd_reveal_flags, byte cd_access_flags, long msgs_xml);

    public static native int TL_ApplyAction(long handle, long a15, byte cd_direntry, byte[] direntries);

    public static native int TL_RevertVG(long handle, byte cd_direntry, long msgs_xml, byte[] passes, long expdate, long mxp, byte voidOfflineVG);

    /**
     * Declared without static, so the native side receives the HL2 instance rather than the class.
     */
    public native int TL_ApplyUpdate(long handle, byte[] a3_data);

    public static native int TL_AddIPEWithExtraParams(long handle, short[] dir_entry_data, long ipe_xml, long prices_sec_xml, long extra_params_xml, byte[] outIPESlot);

    public static native int TL_Typ23AddPasses(long handle, byte dir_entry_number, long xmlExtraInfo, short notes);

    public static native int TL_Typ22Transaction(long handle, byte dir_entry_number, long xmlExtraInfo);

    public static native int TL_DebitStrTT(long handle, long[] outTT, long secParams);

    public static native int TL2_ValidateTyp14Ex(long handle, byte directory_entry_number, byte[] outError, long xmlExtraInfo);

    public static native int TL2_ValidateTyp16Ex(long handle, byte directory_entry_number, byte[] outError, long xmlExtraInfo);

    public static native int TL_Typ16Transaction(long handle, byte directory_entry_number, long xmlExtraInfo);

    public static native int TL_Typ14Transaction(long handle, byte directory_entry_number, long xmlExtraInfo);

    public static native int TL_EngageTyp14(long handle, byte directory_entry_number);

    public static native int TL_EngageTyp16(long handle, byte directory_entry_number);

    public native static int TL_Typ14_16_CancelTransaction(long handle, byte directory_entry_number, long xmlExtraInfo, byte[] A, int a, int m, byte c);

    public static native int TL_GetDirEntry(long handle, byte dir_entry_no, short[] dir_entry_data);

    public static native int TL2_FastReadIPE(long handle, byte dir_entry_no, short[] dir_entry_data, long xmlIpe);

    public static native int TL_GetDirEntriesCount(long handle);

    public static native int TL_GetLogEntriesCount(long handle);

    public static native int TL2_ClearLogEntry(long handle);

    public native static int FixISAMDate(long handle);

    public native static int TL2_GetISAMDates(long handle);

    public native static int IPE_LoadFromXML(long[] outIpeHandle, String ipeXML, short[] dirEntry, boolean bGenerateIpeInstanceID);

    public native static int IPE_IPEInstID(long ipeHandle, long[] outInstanceID);

    public native static int IPE_GetDecValue(long ipeHandle, String query, int[] out_err);

    public native static int VR_GetDecValue(long vrHandle, String query, int[] out_err);

    public native static int IPE_GetLatestVRCopy(long ipeHandle, long[] out_vrHandle);

    public native static int VR_Free(long vrHandle);

    public native static int IPE_Free(long ipeHandle);

    /**
     * getNodeIDSettings reads indexes 0 to 2 of the returned array.
     */
    public native static int[] TL2_GetMsgsNodeIDSettings(long handle);

    public native static byte[] SAM_DumpITSOProfile(long handle, short iin, short authorityNumber, short encryption);

    public native static int SAM_ListHeaders(long samHandle, long[] outHeaders);

    public native static byte[] GetRawTransactionMessages(long handle, int[] err, long uuidXML);

    public native static byte[] SealTransactionFrames(long handle, int[] err, byte[] inMessages);

    public native static byte[] DiscardFrames(int[] err, byte[] messages);

    public native static int MsgFromFrames2(long xml, byte[] messages);

    public static native int TL_CancelTransaction(long handle, long xml);

    public native static int TL2_GetIpeInstID(long hHandle, byte direntry, long[] out, byte checkDateUpdate, byte updateVG);

    public native static int TL2_GetA15AddDataEx(long hHandle, long a15DataXML, int index, long[] out);

    public native static int TL2_GetA15AddsCount(long hHandle, long ha15Data, int[] out);

    public native static int TL2_GetA15Data(long handle, byte[] buffer, long[] out);

    public native static int TL2_A15DataFree(long hHandle, long a15handle);

    public native static int TL2_GetActionCode(long hHandle, byte[] buffer, int[] code);

    public native static int TL2_AddFrame0209(long hHandle, byte directory_entry_no, int TransactionType, byte maxSecondsForOfflineTransactions, long xmlMessage, int size);

    public native static int TL2_GetLastUsedIpe(long hHandle, int[] out);

    /**
     * upd_ttr_from_uuid is a string handle, or 0 when the caller supplies no UUID.
     */
    public native static int TL2_GetTransactionMessagesBH(long hHandle, long xmlDest, long[] bh, long upd_ttr_from_uuid);

    public native static int TL_GetDirIntsanceID(long hHandle, long[] instID);

    public native static byte[] GetShellData(long hHandle, long[] outData);

    public native static int DoFakeTrans(long hHandle);

    public native static int TL2_TrnasParams(long hHandle, byte validations, byte validLinking, byte[] bdValidation, short route);

    public native static int TL2_SetTransMsgParams(long hHandle, long uuidXML, byte tap_on);

    public native static int TL_RefundStr(long hHandle, byte dir_entry_number, int bit_map, byte validation_code, long secParams);

    public native static int TL_Typ22RefundPasses(long handle, byte directory_entry_number, long secParams, byte devalue_pass, byte[] clearBD, int expDate, short clear_allowances, byte clearJA, byte clear_mandatory);

    public native static int TL_Typ23RefundPasses(long handle, byte directory_entry_number, long secParams, byte devalue_pass, byte[] clearBD, int expDate, short clear_allowances, byte clearJA, byte clear_mandatory);

    public native static int TL_Typ23FullRefund(long handle, byte directory_entry_number, long secParams, byte[] clear_tickets, int expDate, short clear_allowances, byte SchemePassesClear, byte clear_mandatory);

    public native static int TL2_FrameDataInt(int iDataPos, long handle, String moduleString, int[] out);

    public native static int TL2_FrameDataGetBitMapBit(int iBitMap, long handle, String moduleString, int bitNumber, byte[] out);

    public native static int TL2_CloseTerminal(long hHandle);

    public native static int TL_Typ22SetExpDate(long hHandle, byte directory_entry_number, long params);

    public native static int TL_Typ22SetExpDate2(long hHandle, byte directory_entry_number, long params);

    public native static int TL_Typ22SetExpDateDirect(long hHandle, byte directory_entry_number, int dateYear, long params);

    public native static int TL_Typ22Extend(long hHandle, byte directory_entry_number, long params, byte numberOfJourneys, int orgExpDate);

    public native static byte[] exportBatch(long hHandle, int bdNumber, String configXml, String privateKey, int[] code);

    public native static int TL_Typ22FullRefund(long hHandle, byte directory_entry_number, long params, byte[] initialCounters, int expDate, short Allowances, byte invisible1, byte clearMand);

    public native static int TL_Typ22_AddPasses(long hHandle, byte directory_entry_number, long extParams, byte scheme);

    public native static int TL_Typ23SetJournes_List(long hHandle, byte directory_entry_number, byte SingleJJ, long secParams);

    public native static int TL_Typ23SetJournes_Man(long hHandle, byte directory_entry_number, byte DoubleJJ, long secParams);

    public native static int TL_Typ22SetAutoRenew(long hHandle, byte directory_entry_number, byte numDouble, byte numSingle, long secParams);

    public native static int TL_Typ23SetAutoRenew(long hHandle, byte directory_entry_number, byte numSingle, long secParams);

    public native static byte[] exportBatchEx(long hHandle, int bdNumber, int[] code);

    public native static int TL2_CommitBackCardTransaction(long hHandle);

    public native static int TL2_Discard(long hHandle);

    public native static int TL2_DiscardBut(long hHandle, int[] processedCodes);

    public native static int TL2_DiscardByCode(long hHandle, int[] processedCodes);

    public native static int TL2_DiscardButFirst(long hHandle);

    public native static int TL_SetLogType(long hHandle, byte includePartialPP);

    public native static int TL2_Typ22TransactionExpDateCur(long hHandle, byte directory_entry_number, int intsDate, long params);

    public native static int TL_PartialUpdateIPE(long hHandle, byte e, long oper, long oper2);

    public native static int TL_AddDest(long hHandle, short passback, int min, int max, int jj);

    public native static int TL_WasVGUpdated(long hHandle, byte dir_entry_sectionID, int voyageNumber, int[] outData);

    public native static int TL_CancelTransStrVGX(long hHandle, byte directory_entry_number, int bit_map, byte validation_code, long secParams, String extraData);

    public native static int TL_DeleteIPE(long hHandle, byte directory_entry_number, boolean bForce, long secParams);

    public native static int TL2_DumpCard(long hHandle, long xmlDump, byte key);

    public native static int TL_DuplicateFrameEx(long hHandle, short frame06AppType, long messages);

    public native static int TL_SetExtraInfo(long handle_API, byte key, byte term, int loc_id);

    public native static int TL2_GetErr153Reason(long handle, int[] code);

    /**
     * The four date converters trade between an int on the native side and a short array on the
     * Java side.
     */
    public native static short[] ITSO_DateToBFTimeN(int dtsTime);

    public native static int ITSO_BFTimeToDateN(short[] dateTime);

    public native static int ITSO_BFTimeToDTSN(short[] dateTime);

    public native static short[] ITSO_DTSToBFTimeN(int dtsTime);

    public native static int TL_AddFrame0300(long handle,
                                              byte uNumOfFrames, byte FrameNum,
                                              byte[] Application, int TrantType,
                                              int UserMem, byte UserMemLen
    );


    public native static int TL_AddFrame0300Ex(long handle,
                                                long uuid,
                                                byte uNumOfFrames, byte FrameNum,
                                                byte[] Application, int TrantType,
                                                int UserMem, byte UserMemLen
    );

    /**
     * Writes the parsed message-data handle into outData[0].
     */
    public native static int TL2_ParseMsgFrames(String xmlFrames, long[] outData);

    public native static int TL2_MsgDataFree(long handle);

    public native static int TL2_MsgDataGetFramesCount(long handle, int[] frames);

    public native static int TL2_MsgDataGetFrameDetails(long handle, int idx, long[] outData);

    public native static int TL_CancelTransStr(long handle_API, byte directory_entry_number, int BitMap, byte validation_code, long secParams);

    public native static int TL_GetIPEEntriesCount(long handle_API);

    public native static int TL_GetIPEState(long handle_API, byte index_of_IPE, byte[] o);

}
