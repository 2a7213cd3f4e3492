/*
 * Drives a contactless card through one of two command sets chosen by mCMD: native frames for
 * CMD7_DesFire and ISO 7816 APDUs for CMD2_APDUCard. CMD8_Calypso is special-cased in the
 * card-presence checks but rejected by connectCard and the other dispatchers. A caller binds an
 * NFCCard with setIsoDep and calls connectCard to select the application. It then calls getCard to
 * read the shell and a card random, DoHandshake2 to authenticate and read directory data, and
 * commitChanges or readSector for later sector work. The shell bytes, parsed CMD2 TLV parameters,
 * the open-transaction flag and the security level live in fields that later calls depend on;
 * transport failures are mostly caught, stored in mLastErr and signalled by a null result, while
 * protocol checks throw IOException.
 */
package com.drabero.com.cardreaders;

import com.drabero.com.DirsData;
import com.drabero.com.NFCCard;
import com.drabero.com.RemoteChanges;
import com.drabero.com.SectorDataEx2;
import com.drabero.com.Utils;
import com.drabero.com.tlv.TLVStruct;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ITSOReader methods here catch transport failures and report them through a null or
 * placeholder result plus getLastError rather than by throwing.
 */
public class NFCCardReader implements ITSOReader {

    public static final int ERR_CMD_NOTSUPPORTED = 13;

    /**
     * Accumulates free-form debug text from sendAPDUEx failures, CMD2_ReadDir, CMD2_WriteSector
     * and addLog; nothing in this class clears it.
     */
    public StringBuilder mDbg = new StringBuilder();
    NFCCard mIsoDep;

    int mCMD; // command set of the card: NFCCard.CMD2_APDUCard, CMD7_DesFire or CMD8_Calypso
    byte mUID[];
    /**
     * Last caught exception; set by the transport helpers, reset only by checkForCard and
     * clearError, and tested by commitChanges to stop writing.
     */
    Exception mLastErr;

    /**
     * Size returned by GetLogsFileSize, filled by ReadShell on the DesFire path and reported by
     * getCard.
     */
    int mCMD7LogFileSize;
    /**
     * Set to 0 by CMD7Connect and to 1 by CMD7_ExternalAuth; while it is non-zero, CMD7_ReadSector
     * drops the last 4 bytes of each read.
     */
    byte mSecurityLevel;
    byte[] mCmd8CardChalange;

    public NFCCardReader() {

    }

    /**
     * Stores only the card; mUID and mCMD keep their defaults until setIsoDep runs, so connectCard
     * needs setIsoDep first to pick a command set.
     */
    public NFCCardReader(NFCCard dep) {
        mIsoDep = dep;
    }

    /**
     * Caches the card ID and command-set type; every dispatcher below switches on this cached mCMD
     * rather than asking the card again.
     */
    public void setIsoDep(NFCCard dep) {
        mIsoDep = dep;
        mUID = mIsoDep.getID();
        mCMD = mIsoDep.mCMDType;
    }

    //region connect
    public void connectCard() throws IOException {

        // The APDU path sets the transceive timeout to 5600 before selecting; any other type,
        // including Calypso, throws ERR_CMD_NOTSUPPORTED.
        switch (mCMD) {

            case NFCCard.CMD7_DesFire: {
                CMD7Connect();
                break;
            }

            case NFCCard.CMD2_APDUCard: {
                mIsoDep.setIsoTimeout(5600);
                CMD2SelectApp();
                break;
            }

            default:
                throw new IOException("ERR_CMD_NOTSUPPORTED");
        }
    }

    /**
     * Returns the response without its two status bytes, or null on any failure, with the cause
     * stored in mLastErr and a dump appended to mDbg.
     */
    byte[] sendAPDUEx(byte params[]) {

        byte resp[];

        try {

            resp = mIsoDep.transceive(params);

            // simple error handling
            if (resp == null)
                if (mIsoDep.mApduErr != null)
                    throw mIsoDep.mApduErr;


            // The status word is the last two bytes, big-endian, so a trailing 0x90 0x00 gives
            // 0x9000, the only value accepted; a response of exactly those two bytes yields an
            // empty data array.
            int sw = ((resp[resp.length - 2] & 0xFF) << 8) | (resp[resp.length - 1] & 0xFF);
            if (sw != 0x9000) {
                throw new IOException(SWErrPrefix + Integer.toHexString(sw));
            }

            byte data[] = new byte[resp.length - 2];
            System.arraycopy(resp, 0, data, 0, data.length);

            return data;

        } catch (Exception e) {
            mDbg.append(SWErrPrefix);
            mDbg.append(getErrorInfo(e));
            mLastErr = e;
            resp = null;
        }

        return resp;
    }

    //endregion

    //region ITSOReader
    @Override
    public byte[] sendAPDU(byte params[]) {

        // Unlike sendAPDUEx, returns the raw response including the status bytes and checks no
        // status word; failures give null and set mLastErr.
        byte resp[] = null;

        try {

            resp = mIsoDep.transceive(params);

            // simple error handling
            if (resp == null)
                if (mIsoDep.mApduErr != null)
                    throw mIsoDep.mApduErr;

        } catch (Exception e) {
            mLastErr = e;
            resp = null;
        }

        return resp;
    }

    @Override
    public int open() throws IOException {
        return 0;
    }

    @Override
    public int close() throws IOException {
        return 0;
    }

    @Override
    public byte[] checkForCard() {

        byte resp[] = null;

        try
        {

            // Cleared first so that a later getLastError reflects only this check.
            mLastErr = null;

            // Calypso cards get null here; checkForCardB is their presence path and returns an
            // empty array for them.
            if(mCMD == NFCCard.CMD8_Calypso)
                return resp;

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            // Response layout is a UID length byte, the UID bytes, then the ATQ; a 7-byte UID
            // gives 0x07, seven UID bytes, then the ATQ, and a missing UID gives a single 0 before
            // the ATQ.
            if (mUID != null) {
                os.write(mUID.length);
                os.write(mUID);
            } else {
                os.write(0);
            }
            os.write(mIsoDep.getATQ());

            resp = os.toByteArray();

        }
        catch (Exception e)
        {

            mLastErr = e;
            resp = null;
        }

        return resp;
    }

    @Override
    public byte[] checkForCardB() {

        // Only the Calypso type gets a non-null, empty result; every other type gets null.
        if(mCMD == NFCCard.CMD8_Calypso)
            return new byte[0];

        return null;
    }

    @Override
    public byte[] checkForCardInternal() throws IOException {
        return null;
    }

    @Override
    public int haltCard() {
        return -1;
    }

    /**
     * On failure this returns four zero bytes instead of null, so a failed read is told apart from
     * an all-zero page only through getLastError.
     */
    @Override
    public byte[] readULPage(int page) {

        byte resp[] = null;

        try
        {
            resp = mIsoDep.readPage(page);
        }
        catch (Exception e)
        {
            mLastErr = e;
            resp = new byte[4];
        }

        return resp;
    }

    @Override
    public byte[] writeULPage(int page, byte[] data) {

        byte resp[] = null;

        try
        {
            mIsoDep.writePage(page, data);
            // A failed write returns null instead, with the cause in mLastErr.
            resp = new byte[1]; // non-empty result signals success
        }
        catch (Exception e)
        {
            mLastErr = e;
            resp = null;
        }

        return resp;
    }

    @Override
    public Exception getLastError(){
        return mLastErr;
    }

    /**
     * Decides from the last error's message alone: false with no error or no message, otherwise
     * whether it begins with SWErrPrefix, the prefix the status-word failures in this class build
     * their messages with.
     */
    @Override
    public boolean isCardRemovedError() {

        if(mLastErr == null)
            return false;

        String msg = mLastErr.getMessage();

        if(msg == null)
            return false;

        return msg.startsWith(SWErrPrefix);
    }

    @Override
    public int getReaderType() {
        return ANDROID_NFC;
    }

    public void clearError(){

        mLastErr = null;
    }
    //endregion

    static public String getErrorInfo(Throwable aThrowable)
    {
        //add the class name and any message passed to constructor
        StringBuffer result = new StringBuffer();

        // A null throwable yields an empty string; otherwise the text is newline, message,
        // newline, class name, then one line per stack frame written as class.method.file.line.
        if(aThrowable == null)
            return "";

        result.append("\n");
        result.append(aThrowable.getMessage());
        result.append("\n");

        result.append(aThrowable.getClass().getName());

        StackTraceElement[] stackTrace = aThrowable.getStackTrace();

        if(stackTrace != null)
        {
            for (int i=0; i < stackTrace.length; i++)
            {
                result.append("\n");
                result.append(stackTrace[i].getClassName());
                result.append(".");
                result.append(stackTrace[i].getMethodName());
                result.append(".");
                result.append(stackTrace[i].getFileName());
                result.append(".");
                result.append(stackTrace[i].getLineNumber());
            }
        }
        return result.toString();
    }

//region CMD7

    void CMD7SelectApp(byte[] dfname) throws IOException {

        // Native frame of opcode 0x5a followed by the first three bytes of dfname; a failed
        // exchange is rethrown as an IOException that wraps the stored error.
        byte appCmd[] = {(byte) 0x5a, dfname[0], dfname[1], dfname[2]};


        if (DF_SendNativeCMDEx(appCmd) == null)
            throw new IOException(mLastErr.getMessage(), mLastErr);

    }

    byte[] DF_ReadDataAll(byte FileNumber, int offset) {

        int len = 0;

        // Offset and length each go out as 3 little-endian bytes, so offset 0x000123 becomes 0x23
        // 0x01 0x00; the length is fixed at 0 and DF_SendNativeCMDEx joins any extra frames.
        byte appCmd[] = {(byte) 0xbd, FileNumber, (byte) offset, (byte) (offset >> 8), (byte) (offset >> 16), (byte) len, (byte) (len >> 8), (byte) (len >> 16)};

        return DF_SendNativeCMDEx(appCmd);
    }

    byte[] CMD7_ReadSector(int pSectorNumber) {
        // Narrows the sector number to a byte and always reads from offset 0.
        return CMD7_ReadSector((byte) pSectorNumber, 0);
    }

    byte[] CMD7_ReadSector(byte pSectorNumber, int pOffset) {
        byte data[] = DF_ReadDataAll(pSectorNumber, pOffset);

        byte r[];

        // After CMD7_ExternalAuth the last 4 bytes are dropped, so a 36-byte read returns 32
        // bytes; before it the data is returned whole.
        if (mSecurityLevel == 0)
            r = new byte[data.length];
        else
            r = new byte[data.length - 4];

        System.arraycopy(data, 0, r, 0, r.length);

        return r;
    }

    byte[] DF_GetCardChalange(byte keyId) throws IOException {

        // A single native frame with no chaining, so the challenge must arrive in this one reply.
        byte[] resp = DF_SendNativeCMD(new byte[]{(byte) 0x0a, keyId});

        // The reply must be status 0xAF followed by exactly 8 bytes, which are returned; any other
        // status or length throws.
        if ((resp[0] & 0xff) != DF_MORE_FRAMES)
            throw new IOException(SWErrPrefix + Integer.toHexString(resp[0] & 0xff));

        // status byte + 8 bytes challenge
        if (resp.length != 9)
            throw new IOException("RD_RESP_TRUNCATED");

        byte[] chalange = new byte[8];
        System.arraycopy(resp, 1, chalange, 0, 8);

        return chalange;
    }

    byte[] CMD7_GetChalange() throws IOException {

        // Uses key number 1.
        return CMD7_GetChalange((byte) 0x01);
    }

    byte[] CMD7_GetChalange(byte keyId) throws IOException {
        return DF_GetCardChalange(keyId);
    }

    int GetLogsFileSize(byte fid) throws IOException {

        byte[] appCmd = new byte[]{(byte) 0xf5, fid};

        byte[] fileInfo = DF_SendNativeCMDEx(appCmd);

        // Byte 0 of the file information must equal 1.
        if (fileInfo[0] != 0x1)
            throw new IOException("Log file wrong type");

        // Bytes 4 to 6 form a little-endian 24-bit size, so 0x40 0x01 0x00 gives 0x140 = 320.
        int low = (fileInfo[4] & 0xff) | ((fileInfo[5] & 0xff) << 8);
        int high = (fileInfo[6] & 0xff) << 16;

        return high | low;

    }

    //endregion

    // region CMD2
    public static final int DF_MORE_FRAMES = 0xAF;
    /**
     * Size of the 8-byte blocks exchanged by the CMD2 authenticate APDUs, also added to the
     * directory length in CMD2_ReadDir under secure messaging.
     */
    public static final byte CMD2_MAC_LEN = 8;


    /**
     * Values matched against the first byte of tag C1; of these three, hasSecureMsg tests only
     * DES3_COMM.
     */
    public static final byte PLAIN_COMM = 0;
    public static final byte MAC_COMM = 1;
    public static final byte DES3_COMM = 3;

    /**
     * Multiplier for ShellE in both directory size estimates, and subtracted when CMD2_ReadDir
     * locates the version byte.
     */
    public static final byte DIR_INSTANCE_ID_LEN = 5;

    /**
     * Single-frame native exchange that returns the raw reply with its leading status byte; it
     * returns null on failure, and mLastErr is set unless transceive returned null with no
     * mApduErr.
     */
    @Override
    public byte[] DF_SendNativeCMD(byte params[]) {

        byte resp[] = null;

        try {

            resp = mIsoDep.transceive(params);

            // simple error handling
            if (resp == null)
                if (mIsoDep.mApduErr != null)
                    throw mIsoDep.mApduErr;

        } catch (Exception e) {
            mLastErr = e;
        }

        return resp;
    }

    /**
     * Runs a native command to completion: each 0xAF reply has its payload after the status byte
     * appended and is answered with the single byte 0xAF, status 0 ends the loop, and any other
     * status throws. Replies [AF a b] then [00 c] give [a b c]; any failure gives null with
     * mLastErr set.
     */
    byte[] DF_SendNativeCMDEx(byte[] params) {

        byte resp[] = null;
        int sw;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte secondPkt[] = new byte[1];
        secondPkt[0] = (byte) DF_MORE_FRAMES;

        try {

            do {
                resp = DF_SendNativeCMD(params);

                // more packets?
                sw = resp[0] & 0xff;

                if (sw == 0)
                    break;

                if (sw != DF_MORE_FRAMES)
                    throw new IOException(
                            SWErrPrefix + "DF Err:" + Integer.toHexString(resp[0] & 0xff));

                // write the bytes
                os.write(resp, 1, resp.length - 1);

                params = secondPkt;

            }
            while (true);

            // The final status-0 reply may carry data too; a reply holding only the status byte
            // adds nothing.
            if (resp.length > 1)
                os.write(resp, 1, resp.length - 1);

            resp = os.toByteArray();

        } catch (Exception e) {
            resp = null;
            mLastErr = e;
        }

        return resp;
    }

    /**
     * Looks for A5 and then BF0C inside the FCI, returning false if either is missing; otherwise
     * it copies C7 into mUID and a non-empty tag 53 into mSessionMaxUpdates, each only when
     * present.
     */
    boolean ParseCalypsoParams(byte[] fci) throws IOException {


        TLVStruct xtlv = TLVStruct.fromBER(fci);
        TLVStruct fcp = xtlv.findChildTag(0xa5);

        if (fcp == null)
            return false;

        fcp = fcp.findChildTag(0xbf0c);

        if (fcp == null)
            return false;

        TLVStruct serial1 = fcp.findChildTag(0xc7);
        TLVStruct ml = fcp.findChildTag(0x53);

        if (serial1 != null)
            mUID = serial1.getValue();

        if (ml != null && ml.getValue().length >= 1)
            mSessionMaxUpdates = ml.getValue();

        return true;
    }

    /**
     * Parsed CMD2 parameter TLV in which tags C1 to C7 are looked up; it stays null until
     * CMD2_ParseFCI or readCmd2Params fills it, and several getters dereference it without a
     * check.
     */
    TLVStruct mCMD2Params;
    /**
     * Raw bytes of the parameter data, reported as hFFFileData by getCard.
     */
    byte[] mFFFileData;

    /**
     * Any parse exception is caught and stored in mLastErr, and the method then returns false.
     */
    boolean CMD2_ParseFCI(byte[] fci) {

        try {

            TLVStruct xtlv = TLVStruct.fromBER(fci);

            if (xtlv == null)
                return false;


            TLVStruct fcp = xtlv.findChildTag(0xa5);

            if (fcp == null)
                return false;


            TLVStruct appidtag = fcp.findChildTag(0xc0);

            if (appidtag != null) {
                // When present, the C0 value is cached as the shell so that ReadShell can skip
                // reading sector 0.
                mCMD2ReadShell = appidtag.getValue();
            }

            TLVStruct p1 = fcp.findChildTag(0xe0);

            // Only the E0 tag decides success; without it, CMD2SelectApp falls back to reading the
            // parameters from SFI 15.
            mCMD2Params = p1;

            if (p1 != null)
                mFFFileData = p1.getValue();

            return mCMD2Params != null;

        } catch (Exception e) {

            mLastErr = e;

            return false;

        }

    }

    void CMD2SelectApp() throws IOException {

        // SELECT by name (P1 0x04) with an 11-byte identifier and Le 0; the FCI that comes back is
        // parsed for the parameters.
        byte[] select = new byte[] {0x00, (byte) 0xa4, 0x04, 0x00, 0x0b, (byte) 0xa0, 0x00, 0x00, 0x02, 0x16, 0x49, 0x54, 0x53, 0x4f, 0x2d, 0x31, 0x00};

        byte[] resp = sendAPDUEx(select);

        if (!CMD2_ParseFCI(resp))
            readCmd2Params();

    }

    void readCmd2Params() throws IOException {

        // Reads the file with short identifier 15, keeps its raw bytes, and parses them as BER-TLV
        // into mCMD2Params.
        byte[] fcpTLV = CMD2_ReadBinary((short) 15);

        mFFFileData = fcpTLV;

        mCMD2Params = TLVStruct.fromBER(fcpTLV);


    }

    boolean hasSecureMsg() {

        // DesFire always counts as secure; a CMD2 card counts as secure only when the first byte
        // of C1 equals DES3_COMM, and any other type does not.
        switch (mCMD) {

            case NFCCard.CMD7_DesFire:
                return true;
            case NFCCard.CMD2_APDUCard:
                return DES3_COMM == getAuthObjectAlgType();
        }
        return false;
    }

    byte[] CMD2_ReadBinary(short sfi) throws IOException {
        byte[] readBinary = new byte[]{0x00, (byte) 0xb0, (byte) 0x80, 0x00, 0x00};

        // P1 is 0x80 plus the low five bits of sfi, so sfi 15 gives 0x8F and sfi 35 gives 0x83.
        sfi = (short) (sfi & 0x1f);

        readBinary[2] |= sfi;

        // The 0x04 class byte is used only after CMD2_DoHandshake has set mHasOpentrans and
        // hasSecureMsg holds.
        if (mHasOpentrans && hasSecureMsg()) {
            readBinary[0] = 0x04; //secure
        }

        return sendAPDUEx(readBinary);
    }

    byte[] CMD2_ReadBinary() throws IOException {
        // No SFI is given, so whatever the previous select chose is read from offset 0.
        byte[] readBinary = new byte[]{0x00, (byte) 0xb0, 0x00, 0x00, 0x00};
        if (mHasOpentrans && hasSecureMsg()) {
            readBinary[0] = 0x04; //secure
        }

        return sendAPDUEx(readBinary);
    }

    int getAuthObjectAlgType()
    {
        // Returns -1 when the parameters or the C1 tag are missing; hasSecureMsg compares the
        // result with DES3_COMM.
        if (mCMD2Params == null)
            return -1;

        TLVStruct p8_comp_params = mCMD2Params.findChildTag(0xc1);

        if (p8_comp_params == null)
            return -1;

        return p8_comp_params.getValue()[0];
    }

    byte[] CMD2_ReadSectorByPath(short pSectorNumber)
            throws IOException {
        // Sector n is addressed as file 0x100 + n, so sector 3 becomes 0x0103.
        CMD2_SelectDFByPath((short) (0x100 + pSectorNumber));
        return CMD2_ReadBinary();
    }

    byte[] CMD2_SelectDFByPath(short pathOffset)
            throws IOException {

        // Select by path (P1 0x08) with P2 0x0C, which asks for no response data; the 4-byte path
        // is the directory ID from C7 followed by pathOffset, each big-endian.
        byte select[] = new byte[]{0x00, (byte) 0xa4, 0x08, 0x0c, 0x04, 0x00, 0x00, 0x00, 0x00};

        short dfDirID = getITSODfDirID();

        if (dfDirID == -1)
            throw new IOException("ERR_DIR_ID_MIS");

        select[5] = (byte) (dfDirID >> 8); // ITSO DF dir ID
        select[6] = (byte) dfDirID;
        select[7] = (byte) (pathOffset >> 8);
        select[8] = (byte) pathOffset;

        byte[] resp = sendAPDUEx(select);
        if (resp == null)
            throw new IOException(mLastErr.getMessage(), mLastErr);
        return resp;

    }

    short getITSODfDirID() {

        // Returns the first two bytes of C7 read big-endian, or -1 when the tag is missing.
        TLVStruct tagC7 = mCMD2Params.findChildTag(0xc7);

        if (tagC7 == null)
            return -1;

        byte da[] = tagC7.getValue();

        return (short) (((da[0] & 0xff) << 8) | (da[1] & 0xff));
    }

    short getITSODfFileID() {

        // Returns the first two bytes of C6 read big-endian, used by CMD2_SelectITSODF, or -1 when
        // the tag is missing.
        TLVStruct p9_offset = mCMD2Params.findChildTag(0xc6);

        if (p9_offset == null)
            return -1;

        byte offsets[] = p9_offset.getValue();

        return (short) (((offsets[0] & 0xff) << 8) | (offsets[1] & 0xff));
    }

    public static final String SWErrPrefix = "";

    boolean readByPathNeeded() throws IOException {

        TLVStruct p9_offset = mCMD2Params.findChildTag(0xc6);

        // Path addressing is chosen exactly when tag C6 is absent, because without C6 no file ID
        // exists for CMD2_SelectITSODF.
        return p9_offset == null;
    }

    void CMD2_SelectDF(short offset) throws IOException {

        // Select by file identifier with P2 0x0C; the ID goes out big-endian, so 0x0105 becomes
        // 0x01 0x05, and a failed select throws with the stored error.
        byte[] appCmd = new byte[] {0x00, (byte) 0xa4, 0x00, 0x0c, 0x02, 0x00, 0x00};

        appCmd[5] = (byte) ((offset >> 8) & 0xff); // remote ITSO DFfile ID
        appCmd[6] = (byte) (offset & 0xff);

        if (sendAPDUEx(appCmd) == null)
            throw new IOException(mLastErr.getMessage(), mLastErr);


    }

    void CMD2_SelectITSODF() throws IOException {
        CMD2_SelectDF(getITSODfFileID());
    }

    short getEFID() {

        // Returns the first byte of C3, used as the SFI for UPDATE BINARY after a sector select,
        // or -1 if the tag is missing.
        TLVStruct p11 = mCMD2Params.findChildTag(0xc3);

        if (p11 == null)
            return -1;

        byte[] r = p11.getValue();

        return (short) (r[0] & 0xff);
    }

    /**
     * Shell data taken from tag C0 of the FCI; when it is non-empty, ReadShell returns it instead
     * of reading sector 0.
     */
    byte[] mCMD2ReadShell;


    byte[] CMD2_ReadSector(short pSectorNumber) throws IOException {

        addLog("Reading sector : " + pSectorNumber);

        // Loads the parameters on first use, because the path-or-ID decision below dereferences
        // mCMD2Params.
        if (mCMD2Params == null)
            readCmd2Params();

        byte[] data = null;

        if (readByPathNeeded()) {
            data = CMD2_ReadSectorByPath(pSectorNumber);
        } else {
            data = CMD2_ReadSectorByID(pSectorNumber);
        }

        addLog("read : " + Utils.toHexString(data));

        return data;
    }

    byte[] CMD2_ReadSectorByID(short pSectorNumber)
            throws IOException {

        // Selects the ITSO DF from C6, then sector file 0x100 + n, then reads with SFI n; only
        // sector numbers below 32 keep a distinct SFI after masking.
        CMD2_SelectITSODF(); // first step
        CMD2_SelectDF((short) (0x100 + pSectorNumber));

        return CMD2_ReadBinary(pSectorNumber);
    }

    short getDirLenParam() {

        // Returns the first byte of C4 as an unsigned directory length, or -1 when the tag is
        // missing.
        TLVStruct p10_comp_params = mCMD2Params.findChildTag(0xc4);

        if (p10_comp_params == null)
            return -1;

        return (short) (p10_comp_params.getValue()[0] & 0xff);
    }

    short CMD2_EstimatedDirSize() {

        // Sums ShellE * 5 + 2 + ShellSCTL + 1 and adds 13, without the 4-byte padding that
        // CMD7_EstimatedDirSize applies; ShellE 2 and ShellSCTL 1 give 10 + 2 + 1 + 1 + 13 = 27.
        short dlen = (short) ((ShellE * DIR_INSTANCE_ID_LEN)
                + 2 + ShellSCTL + 1);

        dlen += 13;

        return dlen;
    }

    boolean hasAntiTear() {

        // DesFire always counts as anti-tear; a CMD2 card counts only when the C5 value is 0, and
        // a missing C5 means no anti-tear.
        switch (mCMD) {

            case NFCCard.CMD7_DesFire:
                return true;

            case NFCCard.CMD2_APDUCard:
                short ta = getAntiParam();
                if (-1 == ta)
                    return false;

                return 0 == ta;
        }

        return false;
    }

    short getAntiParam() {

        TLVStruct p8 = mCMD2Params.findChildTag(0xc5);

        if (p8 == null)
            return -1;

        return (short) (p8.getValue()[0] & 0xff);
    }

    /**
     * Bytes 16 to 19 of the shell, set by ReadShell; the directory code reads the two sectors just
     * below ShellS, and the size estimates use ShellE and ShellSCTL.
     */
    byte ShellB;
    byte ShellS;
    byte ShellE;
    byte ShellSCTL;

    // if a dir sector does not read the cmd throws an exception
    // without anti tear both dir sectors are read and one of them is returned

    byte[] CMD2_ReadDir(boolean pickNewest) throws IOException {

        // The length comes from tag C4 and grows by 8 under secure messaging; it bounds the copy
        // of the chosen backup sector below.
        short dlen = getDirLenParam();

        if (dlen == -1)
            throw new IOException("ERR_DIR_LEN_PARAM_M");

        // room for the MAC
        if (mHasOpentrans && hasSecureMsg()) {
            dlen += CMD2_MAC_LEN;
        }

        // offset of the dir version byte
        int versionOf = CMD2_EstimatedDirSize() - DIR_INSTANCE_ID_LEN - CMD2_MAC_LEN - 1;

        // read last dir sector it should be the right one

        byte[] dataA = CMD2_ReadSector((short) (ShellS - 1));

        if (!hasAntiTear()) {

            // read back up sector, the one just before
            byte[] dataB = CMD2_ReadSector((short) (ShellS - 2));

            // The revision is the low nibble of byte 1 and only revision 1 is valid; the method
            // throws only when both copies are invalid.
            int revisionB = (dataB[1] & 0xf);
            int revisionA = (dataA[1] & 0xf);

            mDbg.append(SWErrPrefix + revisionB + " / " + revisionA);

            if ((revisionB != 1) && (revisionA != 1) // bot dirs  bad revision
            ) {

                throw new IOException(
                        SWErrPrefix + "bot dirs, bad revision");
            }

            // versionOf is the estimated directory size minus 5, 8 and 1, so an estimate of 27
            // puts the version at byte 13 of each sector.
            byte versionB = dataB[versionOf];
            byte versionA = dataA[versionOf];

            // An invalid copy gets version -1, so the valid copy normally wins the comparison
            // below.
            if (revisionB != 1) {
                mDbg.append(SWErrPrefix + revisionB);
                versionB = -1;
            }

            if (revisionA != 1) {
                mDbg.append(SWErrPrefix + revisionA);
                versionA = -1;
            }

            byte sectorUsed;

            // Versions are compared by their signed byte difference, so wrapping counters still
            // order correctly: B = 0x00 and A = 0xFF give (byte)(0 - -1) = 1, picking B as newest.
            // A tie picks B when pickNewest is set and A otherwise.
            if (pickNewest) {
                if ((byte) (versionB - versionA) >= 0)
                    sectorUsed = (byte) (ShellS - 2);
                else
                    sectorUsed = (byte) (ShellS - 1);

            } else {
                if ((byte) (versionB - versionA) < 0)
                    sectorUsed = (byte) (ShellS - 2);
                else
                    sectorUsed = (byte) (ShellS - 1);
            }

            // The chosen copy's first dlen bytes are written into dataA, so the returned array is
            // always sector A's; with anti-tear, dataA is returned as read.
            if (sectorUsed == ShellS - 2)
                System.arraycopy(dataB, 0, dataA, 0, dlen);
        }

        return dataA;
    }

    void CMD7_WriteSector(SectorDataEx2 pS) throws IOException {

        // SectorData of 64 bytes gives 60 bytes to send and 56 as the declared write length.
        int totalLen = pS.SectorData.length - 4;
        int dlen = pS.SectorData.length - 8;
        DF_WriteDataDirect(pS.mSectorNumber, pS.SectorData, (short) totalLen,
                (short) dlen, pS.mDataOffset);
    }

    void DF_WriteDataDirect(final short SectorNumber, byte par[],
                            final short totallen, final short dataLen, final short offset) throws IOException {

        int srcOff = 0;
        // first frame has 8 header bytes, at most 52 data bytes follow
        int pkLen = totallen <= 52 ? totallen : 52;
        byte pk[] = new byte[pkLen + 8];

        // The header is the opcode, the file number, a 3-byte little-endian offset and a 3-byte
        // little-endian length.
        pk[0] = (byte) 0x3d;
        pk[1] = (byte) SectorNumber;
        pk[2] = (byte) offset;
        pk[3] = (byte) (offset >> 8);
        pk[4] = (byte) (offset >> 16);
        pk[5] = (byte) dataLen;
        pk[6] = (byte) (dataLen >> 8);
        pk[7] = (byte) (dataLen >> 16);

        System.arraycopy(par, srcOff, pk, 8, pkLen);
        srcOff += pkLen;

        byte resp[] = DF_SendNativeCMD(pk);
        for (;;) {
            // more packets?
            if ((resp[0] & 0xff) != DF_MORE_FRAMES)
                break;

            // Follow-up frames carry the 0xAF byte plus up to 59 bytes, and each 0xAF reply asks
            // for the next one; totallen 100 sends 52 bytes, then 48.
            pkLen = totallen - srcOff;
            pkLen = pkLen > 59 ? 59 : pkLen;
            pk = new byte[pkLen + 1];
            // copy remaining data in
            pk[0] = (byte) DF_MORE_FRAMES;
            System.arraycopy(par, srcOff, pk, 1, pkLen);

            resp = DF_SendNativeCMD(pk);

            srcOff += pkLen;
        }
        // Any final status other than 0 throws, with that status in hex.
        if (resp[0] != 0) {
            throw new IOException("DF error " + Integer.toHexString(resp[0]));
        }
    }

    void DF_Commit() throws IOException {
        // A single 0xc7 frame; a failed exchange is rethrown with the stored error.
        if (DF_SendNativeCMDEx(new byte[]{(byte) 0xc7}) == null)
            throw new IOException(mLastErr.getMessage(), mLastErr);
    }

    boolean IsBackupFile(short sector) {
        // Sector numbers below 8 count as backup files, and writing one makes commitChanges send
        // DF_Commit on DesFire.
        return sector < 8;
    }

    public void CMD7Connect() throws IOException {

        // Reset before selecting, so reads on a fresh connection are not trimmed.
        mSecurityLevel = 0;

        CMD7SelectApp(new byte[]{(byte) 0xa0, 0x02, 0x16});
    }

//endregion

    //region communication new

    public JSONObject getCard() throws Exception {

        // ReadShell must run first, because it fills the Shell fields and clears mHasOpentrans
        // before GetCardRand; a missing FF file or UID is written as the text "null".
        byte[] shellData = ReadShell();

        byte[] cardRand = GetCardRand();


        JSONObject result = new JSONObject();

        if(mFFFileData != null){
            result.put("hFFFileData", Utils.toHexString(mFFFileData));
        }else{
            result.put("hFFFileData", "null");
        }

        result.put("hCardRand", Utils.toHexString(cardRand));

        if( mUID != null && mUID.length > 0){
            result.put("hCardSerial", Utils.toHexString(mUID));
        }else{
            result.put("hCardSerial", "null");
        }

        result.put("hShellData", Utils.toHexString(shellData));
        result.put("", mCMD7LogFileSize);
        // Reports ShellS as a signed byte.
        result.put("MaxSectors", getMaxSectors());

        return result;
    }

    byte[] ReadShell() throws IOException {

        // Caches bytes 16 to 19 of the shell into the Shell fields, so whichever source is used
        // must supply at least 20 bytes.
        byte[] result = null;
        switch (mCMD) {

            case NFCCard.CMD7_DesFire:
                // On DesFire the size of log file 1 is read first, then file 0xF supplies the
                // shell.
                mCMD7LogFileSize = GetLogsFileSize((byte) 0x01);
                result = CMD7_ReadSector(0xf);
                break;
            case NFCCard.CMD2_APDUCard:

                // A fresh shell read closes the implicit transaction, so reads use the plain class
                // byte until the next handshake.
                mHasOpentrans = false;

                if (mCMD2ReadShell != null && mCMD2ReadShell.length > 0)
                    result = mCMD2ReadShell;
                else
                    result = CMD2_ReadSector((short) 0);

                break;
            default:
                throw new IOException("ERR_CMD_NOTSUPPORTED");
        }

        ShellB = result[16];
        ShellS = result[17];
        ShellE = result[18];
        ShellSCTL = result[19];

        return result;

    }

    int CMD7_EstimatedDirSize() {

        // Uses the same entry sum as the CMD2 estimate but pads it to a multiple of 4 before
        // adding 13: ShellE 2 and ShellSCTL 1 give 14, padded to 16, then 29.
        int len = (ShellE * DIR_INSTANCE_ID_LEN) + // ID max len 5
                2 + // 2 bytes for len
                ShellSCTL + // sector that close the transaction
                1; // the checksum byte

        int padding = (4 - len % 4) % 4;
        len +=padding;

        len += 13;
        return len;
    }

    byte[] CMD7_ReadDir() throws IOException {
        // On DesFire the directory is file 0, with no second copy to compare.
        return CMD7_ReadSector(0);
    }

    byte[] ReadDir() throws IOException {

        byte[] result = null;

        switch (mCMD) {
            case NFCCard.CMD7_DesFire:
                result = CMD7_ReadDir();
                break;
            case NFCCard.CMD2_APDUCard:
                // CMD2 cards return the newer of the two directory copies.
                result = CMD2_ReadDir(true);
                break;
            default:
                throw new IOException("ERR_CMD_NOT_SUPPORTED");
        }

        return result;
    }

    byte[] GetCardRand() throws IOException {

        byte[] result = null;

        // GET CHALLENGE with Le 8; sendAPDUEx returns only the data without the status word, or
        // null on failure.
        byte[] params =  {0x00, (byte) 0x84, 0x00, 0x00, 0x08};

        switch (mCMD) {

            case NFCCard.CMD7_DesFire:
                result = CMD7_GetChalange();
                break;
            case NFCCard.CMD2_APDUCard:
                result = sendAPDUEx(params);
                break;
            default:
                throw new IOException("ERR_CMD_NOTSUPPORTED");
        }

        return result;
    }

    byte[] DoHandshake(byte[] cardResponse) throws IOException {

        // DesFire sends cardResponse as the frame that follows the challenge; CMD2 sends it as
        // external then internal authenticate.
        switch (mCMD) {

            case NFCCard.CMD7_DesFire:
                return CMD7_ExternalAuth(cardResponse);

            case NFCCard.CMD2_APDUCard:
                return CMD2_DoHandshake(cardResponse);

            default:
                throw new IOException("ERR_CMD_NOTSUPPORTED");

        }
    }

    public JSONObject DoHandshake2(byte[] cardResponse) throws IOException, JSONException {

        JSONObject result = new JSONObject();

        // Authentication comes first, so on CMD2 the directory reads that follow use the secure
        // class byte whenever hasSecureMsg holds.
        byte[] resp = DoHandshake(cardResponse);
        DirsData dDirs = ReadDirEx();

        result.put("hDirData", Utils.toHexString(dDirs.dirDataA));
        result.put("hDirSectorRead", dDirs.dirSecotrA);

        // The B fields are added only when a second copy was read and has a real sector number.
        if( dDirs.dirDataB != null &&  dDirs.dirSecotrB != -1){
            result.put("hBDirData", Utils.toHexString(dDirs.dirDataB));
            result.put("hBDirSectorRead", dDirs.dirSecotrB);
        }

        result.put("hCardResp", Utils.toHexString(resp));

        return result;
    }

    public void commitChanges(RemoteChanges rc) throws IOException {

        boolean needCommit = false;

        // Sectors are written in array order, with a 120 ms pause after each successful write.
        for (int i = 0; i < rc.pUpdatedSectors.length; i++) {
            WriteSector(rc.pUpdatedSectors[i]);

            // A recorded error stops the loop, and the method returns before both the directory
            // write and the commit.
            if (mLastErr != null)
                break;

            try {
                Thread.sleep(120);
            }
            catch (Exception e){}

            if (!needCommit) {

                // On DesFire, writing any sector numbered below 8 sets the commit flag, and
                // nothing later clears it.
                needCommit |= mCMD == NFCCard.CMD7_DesFire && IsBackupFile(rc.pUpdatedSectors[i].mSectorNumber); // backup sectors

            }

        }

        if (mLastErr != null)
            return;

        try {
            Thread.sleep(150);
        }
        catch (Exception e){}


        // The directory is written only when pDirChanges carries data, and it goes to the sector
        // named by UpdateDirSector.
        if (rc.pDirChanges.SectorData.length > 0) {
            rc.pDirChanges.mSectorNumber = rc.UpdateDirSector;
            WriteSector(rc.pDirChanges);

            // On DesFire a directory write always requires the final commit.
            needCommit |= mCMD == NFCCard.CMD7_DesFire;
        }

        if (mLastErr != null)
            return;

        if (mCMD == NFCCard.CMD7_DesFire && needCommit)
            DF_Commit();

    }

    void WriteSector(SectorDataEx2 pS) throws IOException {

        // The CMD2 write uses the sector's SectorKey for the verify step before updating.
        switch (mCMD) {

            case NFCCard.CMD7_DesFire:
                CMD7_WriteSector(pS);
                break;
            case NFCCard.CMD2_APDUCard:
                CMD2_WriteSector(pS);
                break;
            default:
                throw new IOException("ERR_CMD_NOTSUPPORTED");
        }

    }

    public byte[] readSector(short index) throws IOException {

        byte[] result = null;

        switch (mCMD) {

            // On DesFire the index is narrowed to a byte, and the trimming that depends on the
            // security level applies.
            case NFCCard.CMD7_DesFire:
                result = CMD7_ReadSector(index);
                break;
            case NFCCard.CMD2_APDUCard:
                result = CMD2_ReadSector(index);
                break;
            default:
                throw new IOException("ERR_CMD_NOTSUPPORTED");
        }

        return result;
    }
    //endregion

    //region DirEx

    DirsData ReadDirEx() throws IOException {

        DirsData result = new DirsData();

        switch (mCMD) {
            // DesFire reports file 0 as sector A and -1 as sector B, which DoHandshake2 treats as
            // having no second copy.
            case NFCCard.CMD7_DesFire:
                result.dirDataA = CMD7_ReadDir();
                result.dirSecotrA = 0;
                result.dirSecotrB = -1;
                break;
            case NFCCard.CMD2_APDUCard:
                result = CMD2_ReadDirs();
                break;
            default:
                throw new IOException("ERR_CMD_NOT_SUPPORTED");
        }

        return result;
    }

    DirsData CMD2_ReadDirs() throws IOException {

        DirsData dDirs = new DirsData();

        // Both copies are returned raw, and unlike CMD2_ReadDir the choice of version is left to
        // the caller.
        dDirs.dirSecotrA = (short) (ShellS - 1);
        dDirs.dirDataA = CMD2_ReadSector(dDirs.dirSecotrA);

        if (!hasAntiTear()) {
            dDirs.dirSecotrB = (short) (ShellS - 2);
            dDirs.dirDataB = CMD2_ReadSector(dDirs.dirSecotrB);
        }

        return dDirs;
    }

    //endregion

    //region handshake etc

    byte[] CMD7_ExternalAuth(byte[] cardResponse) throws IOException {

        // Only a completed DF_Auth raises mSecurityLevel to 1, which makes later DesFire reads
        // drop 4 bytes.
        byte[] resp = DF_Auth(cardResponse);
        mSecurityLevel = 1;
        return resp;

    }

    byte[] DF_Auth(byte[] cardResponse1) throws IOException {

        byte cmdExtAuth[] = new byte[17]; // 1 cmd + 8 data + 8 mac

        cmdExtAuth[0] = (byte) DF_MORE_FRAMES; // additional frame
        // The frame holds 0xAF plus at most 16 bytes of cardResponse1: a longer array makes
        // arraycopy throw, and a shorter one leaves zeros.
        System.arraycopy(cardResponse1, 0, cmdExtAuth, 1, cardResponse1.length);

        byte[] resp = DF_SendNativeCMDEx(cmdExtAuth);

        if (resp == null)
            throw new IOException("DF_SendNativeCMDEx response is null.");

        // The joined reply must be exactly 8 bytes.
        if (resp.length != 8)
            throw new IOException("RD_RESP_TRUNCATED");

        return resp;
    }

    byte[] CMD2_DoInternalAuth(byte[] cardResponse2) throws IOException {

        // INTERNAL AUTHENTICATE with Lc 8, 8 data bytes and Le 8.
        byte[] appCmd = new byte[]{0x00, (byte) 0x88, 0x00, 0x00, CMD2_MAC_LEN, 0, 0, 0, 0, 0, 0, 0, 0, 0x00};

        if (mCMD2Params == null)
            throw new IOException("No CMD2 parmas");

        TLVStruct p8_comp_params = mCMD2Params.findChildTag(0xc1);

        if (p8_comp_params == null)
            throw new IOException("No C1 parma");

        byte extAuthObj = p8_comp_params.getValue()[0];
        byte algoType = p8_comp_params.getValue()[1]; // des/int
        byte sk = p8_comp_params.getValue()[2];
        byte comm = p8_comp_params.getValue()[3]; // mac/3des

        // P1 comes from the second byte of C1 and P2 from the fourth.
        appCmd[2] = algoType;
        appCmd[3] = comm;

        // Takes bytes 8 to 15 of cardResponse2, so it needs at least 16 bytes.
        System.arraycopy(cardResponse2, 8, appCmd, 5,
                CMD2_MAC_LEN);

        // len
        appCmd[5 + CMD2_MAC_LEN] = CMD2_MAC_LEN;

        return sendAPDUEx(appCmd);
    }

    void CMD2_DoExternalAuth(byte[] cardResponse1) throws IOException {

        // EXTERNAL AUTHENTICATE with Lc 8 and no Le.
        byte appCmd[] = new byte[]{0x00, (byte) 0x82, 0x00, 0x00, CMD2_MAC_LEN, 0, 0, 0, 0, 0, 0, 0, 0};

        if (mCMD2Params == null)
            throw new IOException("No CMD2 parmas");

        TLVStruct p8_comp_params = mCMD2Params.findChildTag(0xc1);

        if (p8_comp_params == null)
            throw new IOException("No C1 parma");

        byte extAuthObj = p8_comp_params.getValue()[0];
        byte algoType = p8_comp_params.getValue()[1]; // des/int
        byte sk = p8_comp_params.getValue()[2];
        byte comm = p8_comp_params.getValue()[3]; // mac/3des

        // P1 comes from the second byte of C1 and P2 from the third, and the data is the first 8
        // bytes of cardResponse1.
        appCmd[2] = algoType;
        appCmd[3] = sk;

        // data
        System.arraycopy(cardResponse1, 0, appCmd, 5,
                CMD2_MAC_LEN);


        if (sendAPDUEx(appCmd) == null)
            throw new IOException(mLastErr.getMessage(), mLastErr);

    }

    /**
     * True from CMD2_DoHandshake until the next ReadShell; together with hasSecureMsg it switches
     * reads and directory lengths to the secure form.
     */
    boolean mHasOpentrans;

    byte[] CMD2_DoHandshake(byte[] cardResponse) throws IOException {

        // Order matters: external auth uses bytes 0 to 7 of the same cardResponse, internal auth
        // uses bytes 8 to 15, and the flag is set only after both succeed.
        CMD2_DoExternalAuth(cardResponse);

        byte[] resp = CMD2_DoInternalAuth(cardResponse);

        // implicit open the transaction
        mHasOpentrans = true;

        return resp;
    }

    void CMD2_AuthCurDir(byte cardRand[]) throws IOException {

        if (mCMD2Params == null)
            throw new IOException("No CMD2 parmas");

        TLVStruct p8_comp_params = mCMD2Params.findChildTag(0xc2);

        if (p8_comp_params == null)
            throw new IOException("No C2 param");

        byte dfa[] = p8_comp_params.getValue();

        // Algorithm ID and key number are the first two bytes of C2, placed in P1 and P2.
        byte dfAlgoID = dfa[0];
        byte dfMacKeyNum = dfa[1];

        // Only the first half of cardRand is sent, so a 16-byte cardRand goes out as 8 bytes with
        // Lc 8.
        int macLen = cardRand.length / 2;

        byte authDFCmd[] = new byte[5 + macLen];


        authDFCmd[0] = 0x00; // plain
        authDFCmd[1] = 0x20; // verify
        authDFCmd[2] = dfAlgoID; // algorithm id
        authDFCmd[3] = dfMacKeyNum;
        authDFCmd[4] = (byte) macLen;

        System.arraycopy(cardRand, 0, authDFCmd, 5, macLen);

        if (sendAPDUEx(authDFCmd) == null)
            throw new IOException(mLastErr.getMessage(), mLastErr);

    }

    void CMD2_UpdateBinaryEF(short FType, byte nrec[], byte offset) throws IOException {

        byte cmd[] = {0x00, (byte) 0xd6, (byte) 0x80, 0x00, 0x00};

        // P1 is 0x80 plus the SFI's low five bits, so EF 2 gives 0x82; P2 carries the offset.
        cmd[2] |= (byte) (0x1f & FType);

        cmd[3] = offset;

        // The secure class byte depends only on hasSecureMsg here, not on mHasOpentrans as it does
        // for reads.
        if (hasSecureMsg())
            cmd[0] = 0x04;

        // Lc holds nrec.length in a single byte.
        cmd[4] = (byte) nrec.length;

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        os.write(cmd);
        os.write(nrec);

        if (sendAPDUEx(os.toByteArray()) == null)
            throw new IOException(mLastErr.getMessage(), mLastErr);
    }

    void CMD2_WriteSectorByPath(short pSectorOffset, byte cardRand[], byte src[]) throws IOException
    {
        /*auth and update*/
        CMD2_SelectDFByPath( (short) (0x100 + pSectorOffset) );
        // Each step throws on failure, so a failed select or verify skips the update.
        CMD2_AuthCurDir(cardRand);
        CMD2_UpdateBinaryEF(getEFID(), src, (byte)  0 );

    }

    void CMD2_WriteSectorByID(short pSectorOffset, byte cardRand[], byte src[]) throws IOException
    {
        /*auth and update*/

        CMD2_SelectITSODF(); // zero level
        // The ITSO DF is selected first, then sector file 0x100 + n, mirroring
        // CMD2_ReadSectorByID.
        CMD2_SelectDF((short)  (0x100 + pSectorOffset));
        CMD2_AuthCurDir(cardRand);
        CMD2_UpdateBinaryEF(getEFID(), src, (byte)  0 );

    }

    void CMD2_WriteSector(short pSectorOffset, byte cardRand[], byte src[]) throws IOException {

        addLog("\nCMD2_WriteSector : " + pSectorOffset + " data : " + Utils.toHexString(src));

        boolean emptyData = true;

        // Rejects data whose first five bytes, or all of them if src is shorter, are zero; an
        // empty src also counts as zero and throws.
        for(int i = 0; (i < 5) & i < src.length; i++){

            if(src[i] != 0){
                emptyData = false;
                break;
            }
        }

        if(emptyData){
            mDbg.append("\nbad data detected!");
            throw new IOException("BAD data detected");
        }


        // Writes follow the same path-or-ID choice, based on tag C6, as reads.
        if (readByPathNeeded()) {
            CMD2_WriteSectorByPath(pSectorOffset, cardRand, src);
        } else {
            CMD2_WriteSectorByID(pSectorOffset, cardRand, src);
        }

    }

    void CMD2_WriteSector(SectorDataEx2 pS)
            throws IOException {
        CMD2_WriteSector(pS.mSectorNumber, pS.SectorKey, pS.SectorData);
    }

    /**
     * Filled by ParseCalypsoParams from tag 53.
     */
    byte mSessionMaxUpdates[];

    /**
     * Returns ShellS, so the value is only meaningful after ReadShell.
     */
    byte getMaxSectors() {
        return ShellS;
    }

    //endregion

    //region dfuviz/lab

    public JSONObject dumpCard() throws IOException, JSONException {

        // ReadShell must run first to set ShellS, which bounds the sector loop below.
        byte data[] = ReadShell();

        JSONObject obj = new JSONObject();

        obj.put("CMD", String.format("",mCMD));
        obj.put("",String.format("",ShellE));
        obj.put("",String.format("",ShellS));

        if( mUID != null){
            obj.put("MID", Utils.toHexString(mUID));
        }else{
            obj.put("MID", "null");
        }

        JSONArray array = new JSONArray();

        // Reads sectors 0 up to ShellS - 1 through readSector; a ShellS of 0x80 or more is
        // negative as a byte, so no sectors are read.
        for (int i = 0; i < ShellS; i++) {
            data = readSector((short) i);
            array.put(Utils.toHexString(data));
        }

        obj.put("Sectors",array);

        return obj;
    }

    //endregion

    //region logg / dbg
    SimpleDateFormat sdf = new SimpleDateFormat("");

    /**
     * Appends a newline, a timestamp from sdf, a tab, the text and a newline to mDbg; any
     * exception while formatting is swallowed, so logging never interrupts card I/O.
     */
    void addLog(String text) {

        try {
            mDbg.append("\n");
            mDbg.append(sdf.format(new Date()));
            mDbg.append("\t");
            mDbg.append(text);
            mDbg.append("\n");
        }
        catch (Exception e){}
    }

    //endregion

}
