/*
 * Stand-in for the native library ghl2-lib (the maker's ITSO library, which is not to be had): not the library.
 * Robolectric runs these in place of HL2's natives that the module's methods reach; HL2's other natives answer 0 or
 * null. It works from its input: a session keeps the ITSOReader that HL2 hands in and reads the card through its
 * DF_SendNativeCMD (BD read data, chained in AF frames), and decodes what it reads by this layout, its own:
 *
 * Shell, file 0F on DESFire cards, sector 0 on ISO cards:
 *   [0] bit 7 full ITSO shell, bits 0-3 format revision; [1..3] IIN; [4..5] OID; [6..9] ISSN; [10] CHD;
 *   [11] FVC; [12] KSC; [13] KVC; [14] RFU; [16] B; [17] S; [18] E; [19] SCTL; [20..21] expiry (ITSO date);
 *   [22..23] SECRC; [24..31] MCRN.
 * Directory, file 0 on DESFire cards, sector S-1 on ISO cards:
 *   [0] KID; [1] INS (bits 4-7) and revision (bits 0-3); [2..5] ISAMID; [6] entry count; [7] last used entry;
 *   [8..9] passback; [10..13] last transaction (DTS); from [14] 8 bytes an entry: OID (2), TYP, PTYP,
 *   flags (bit 0 IIN, bit 1 VG), state, expiry (ITSO date, 2).
 * Purse of entry n (1-based), file or sector n+1:
 *   [0] KID; [1] INS; [2..5] ISAMID; [6..9] ISAMS; [10..11] value.
 * Numbers are big-endian. ITSO dates count days from 1 January 1997, DTS seconds from its midnight.
 *
 * A purse reads as <IPE ENTRY TYP OID><KID/><INS/><ISAMID/><ISAMS/><VR><Value/></VR></IPE>; IPE_LoadFromXML
 * parses such XML into a handle, IPE_GetDecValue and VR_GetDecValue look its values up by name (a dotted
 * name walks down: "VR.Value"), IPE_GetLatestVRCopy gives the handle of its last VR. Errors are the non-zero
 * codes below, which HL2 turns into HL2Exception.
 */
package standin.ghl2;

import com.drabero.com.HL2;
import com.drabero.com.HL2Exception;
import com.drabero.com.cardreaders.ITSOReader;
import com.drabero.com.samreaders.ISAMReader;
import com.drabero.com.tlv.Tag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@Implements(HL2.class)
public class ShadowHL2 {
    public static final int ERR_SETTINGS = 2, ERR_HANDLE = 3, ERR_NO_CARD = 4, ERR_CARD_READ = 5,
            ERR_NO_TRANSACTION = 6, ERR_NO_ENTRY = 7, ERR_XML = 8, ERR_NO_VALUE = 9;
    private static final LocalDateTime ITSO_START = LocalDateTime.of(1997, 1, 1, 0, 0);
    private static final Map<Long, Session> SESSIONS = new HashMap<>();
    private static final Map<Long, Element> LOADED = new HashMap<>();
    private static long lastHandle;

    private static class Session {
        ITSOReader reader;
        String[] xml;
        byte[] shell, dir;
    }

    // region session and transaction
    @Implementation
    protected static long TL2_InitTerminalTxt(ISAMReader reader, ITSOReader card, String TTRXmlFileName, String shellXmlFileName,
                                              String msgsXmlFileName, String exceptionsFileName, String iParams) throws HL2Exception {
        Session s = new Session();
        s.reader = card;
        s.xml = new String[]{TTRXmlFileName, shellXmlFileName, msgsXmlFileName, exceptionsFileName};
        for (String xml : s.xml) {
            if (xml == null || xml.trim().isEmpty()) throw new HL2Exception(ERR_SETTINGS);
        }
        SESSIONS.put(++lastHandle, s);
        return lastHandle;
    }

    @Implementation
    protected static int TL_CheckForCard(long handle) {
        Session s = SESSIONS.get(handle);
        if (s == null) return ERR_HANDLE;
        return s.reader.checkForCard() == null ? ERR_NO_CARD : 0;
    }

    @Implementation
    protected static int TL_StartTransaction(long handle, long strShellXML, long strDirXML) {
        Session s = SESSIONS.get(handle);
        if (s == null) return ERR_HANDLE;
        byte[] atq = s.reader.checkForCard();
        if (atq == null) return ERR_NO_CARD;
        boolean desfire = atq[atq.length - 3] == 0x44;
        byte[] shell = read(s.reader, desfire ? 0x0f : 0);
        byte[] dir = shell == null ? null : read(s.reader, desfire ? 0 : shell[17] - 1);
        if (dir == null) return ERR_CARD_READ;
        s.shell = shell;
        s.dir = dir;
        ShadowStrDataHandle.STRDATA_Set(strShellXML, "<SHELL IIN=\"" + num(shell, 1, 3) + "\" OID=\"" + num(shell, 4, 2)
                + "\" ISSN=\"" + num(shell, 6, 4) + "\"/>");
        ShadowStrDataHandle.STRDATA_Set(strDirXML, "<DIR KID=\"" + num(dir, 0, 1) + "\" ISAMID=\"" + num(dir, 2, 4)
                + "\" ENTRIES=\"" + num(dir, 6, 1) + "\"/>");
        return 0;
    }

    @Implementation
    protected static int TL_CancelTransaction(long handle, long xml) {
        Session s = SESSIONS.get(handle);
        if (noTransaction(s) != 0) return noTransaction(s);
        if (xml != 0)
            ShadowStrDataHandle.STRDATA_Set(xml, "<CANCELLED ISSN=\"" + num(s.shell, 6, 4) + "\"/>");
        s.shell = s.dir = null;
        return 0;
    }

    @Implementation
    protected static byte[] GetShellData(long hHandle, long[] outData) {
        Session s = SESSIONS.get(hHandle);
        if (s == null || s.shell == null) return null;
        byte[] sh = s.shell;
        long[] values = {(sh[0] & 0x80) >> 7, sh[0] & 0x0f, num(sh, 1, 3), num(sh, 4, 2), num(sh, 6, 4), num(sh, 10, 1),
                num(sh, 11, 1), num(sh, 12, 1), num(sh, 13, 1), num(sh, 14, 1), num(sh, 16, 1), num(sh, 17, 1),
                num(sh, 18, 1), num(sh, 19, 1), num(sh, 22, 2), num(sh, 20, 2)};
        System.arraycopy(values, 0, outData, 0, values.length);
        return Arrays.copyOfRange(sh, 24, 32);
    }

    @Implementation
    protected static int TL_GetIPEEntriesCount(long handle_API) {
        Session s = SESSIONS.get(handle_API);
        return s == null || s.dir == null ? -1 : s.dir[6];
    }

    @Implementation
    protected static int TL_GetIPEState(long handle_API, byte index_of_IPE, byte[] o) {
        int at = entry(handle_API, index_of_IPE);
        if (at < 0) return -at;
        o[0] = SESSIONS.get(handle_API).dir[at + 5];
        return 0;
    }

    @Implementation
    protected static int TL_GetDirEntry(long handle, byte dir_entry_no, short[] dir_entry_data) {
        int at = entry(handle, dir_entry_no);
        if (at < 0) return -at;
        byte[] d = SESSIONS.get(handle).dir;
        dir_entry_data[0] = (short) num(d, at, 2);
        dir_entry_data[1] = (short) num(d, at + 2, 2);
        dir_entry_data[2] = (short) (((d[at + 4] & 2) << 7) | (d[at + 4] & 1));
        dir_entry_data[3] = (short) num(d, at + 6, 2);
        return 0;
    }

    @Implementation
    protected static int TL_GetDirIntsanceID(long hHandle, long[] instID) {
        Session s = SESSIONS.get(hHandle);
        if (noTransaction(s) != 0) return noTransaction(s);
        instID[0] = num(s.dir, 0, 1);
        instID[1] = (s.dir[1] & 0xf0) >> 4;
        instID[2] = num(s.dir, 2, 4);
        return 0;
    }

    @Implementation
    protected static int TL2_GetLastUsedIpe(long hHandle, int[] out) {
        Session s = SESSIONS.get(hHandle);
        if (noTransaction(s) != 0) return noTransaction(s);
        out[0] = (int) num(s.dir, 7, 1);
        out[1] = (int) num(s.dir, 8, 2);
        out[2] = (int) num(s.dir, 10, 4);
        return 0;
    }

    @Implementation
    protected static int TL_ReadIPEEx(long handle, byte directory_entry_number, long strXML) {
        return TL2_FastReadIPE(handle, directory_entry_number, new short[4], strXML);
    }

    @Implementation
    protected static int TL2_FastReadIPE(long handle, byte dir_entry_no, short[] dir_entry_data, long xmlIpe) {
        int res = TL_GetDirEntry(handle, dir_entry_no, dir_entry_data);
        if (res != 0) return res;
        byte[] p = read(SESSIONS.get(handle).reader, dir_entry_no + 1);
        if (p == null) return ERR_CARD_READ;
        ShadowStrDataHandle.STRDATA_Set(xmlIpe, "<IPE ENTRY=\"" + dir_entry_no + "\" TYP=\"" + (dir_entry_data[1] >> 8)
                + "\" OID=\"" + (dir_entry_data[0] & 0xffff) + "\"><KID>" + num(p, 0, 1) + "</KID><INS>" + num(p, 1, 1)
                + "</INS><ISAMID>" + num(p, 2, 4) + "</ISAMID><ISAMS>" + num(p, 6, 4) + "</ISAMS><VR><Value>"
                + num(p, 10, 2) + "</Value></VR></IPE>");
        return 0;
    }

    /** Offset of a 1-based entry in the directory, or minus an error code. */
    private static int entry(long handle, byte number) {
        Session s = SESSIONS.get(handle);
        if (noTransaction(s) != 0) return -noTransaction(s);
        if (number < 1 || number > s.dir[6]) return -ERR_NO_ENTRY;
        return 14 + (number - 1) * 8;
    }

    /** The error of a missing session or of one with no transaction started, else 0. */
    private static int noTransaction(Session s) {
        return s == null ? ERR_HANDLE : s.dir == null ? ERR_NO_TRANSACTION : 0;
    }

    private static byte[] read(ITSOReader reader, int file) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] resp = reader.DF_SendNativeCMD(new byte[]{(byte) 0xbd, (byte) file, 0, 0, 0, 0, 0, 0});
        while (resp != null && resp.length > 0 && (resp[0] & 0xff) == 0xaf) {
            out.write(resp, 1, resp.length - 1);
            resp = reader.DF_SendNativeCMD(new byte[]{(byte) 0xaf});
        }
        if (resp == null || resp.length == 0 || resp[0] != 0) return null;
        out.write(resp, 1, resp.length - 1);
        return out.toByteArray();
    }

    private static long num(byte[] b, int at, int length) {
        return Tag.toLong(Arrays.copyOfRange(b, at, at + length));
    }
    // endregion

    // region loaded purses
    @Implementation
    protected static int IPE_LoadFromXML(long[] outIpeHandle, String ipeXML, short[] dirEntry, boolean bGenerateIpeInstanceID) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(ipeXML.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            LOADED.put(++lastHandle, root);
            outIpeHandle[0] = lastHandle;
            return 0;
        } catch (Exception e) {
            return ERR_XML;
        }
    }

    @Implementation
    protected static int IPE_IPEInstID(long ipeHandle, long[] outInstanceID) {
        String[] names = {"KID", "INS", "ISAMID", "ISAMS"};
        for (int i = 0; i < names.length; i++) {
            int[] err = new int[1];
            outInstanceID[i] = IPE_GetDecValue(ipeHandle, names[i], err);
            if (err[0] != 0) return err[0];
        }
        return 0;
    }

    @Implementation
    protected static int IPE_GetDecValue(long ipeHandle, String query, int[] out_err) {
        Element e = LOADED.get(ipeHandle);
        if (e == null) {
            out_err[0] = ERR_HANDLE;
            return 0;
        }
        for (String name : query.split("\\.")) {
            e = e == null ? null : child(e, name, false);
        }
        try {
            return Integer.parseInt(e.getTextContent().trim());
        } catch (RuntimeException noValue) {
            out_err[0] = ERR_NO_VALUE;
            return 0;
        }
    }

    @Implementation
    protected static int VR_GetDecValue(long vrHandle, String query, int[] out_err) {
        return IPE_GetDecValue(vrHandle, query, out_err);
    }

    @Implementation
    protected static int IPE_GetLatestVRCopy(long ipeHandle, long[] out_vrHandle) {
        Element ipe = LOADED.get(ipeHandle);
        if (ipe == null) return ERR_HANDLE;
        Element vr = child(ipe, "VR", true);
        if (vr == null) return ERR_NO_VALUE;
        LOADED.put(++lastHandle, vr);
        out_vrHandle[0] = lastHandle;
        return 0;
    }

    /** The first, or the last, child element of that name. */
    private static Element child(Element parent, String name, boolean last) {
        Element found = null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                found = (Element) n;
                if (!last) break;
            }
        }
        return found;
    }
    // endregion

    // region ITSO dates: {dd, mm, yyyy, HH, MM, SS}
    @Implementation
    protected static short[] ITSO_DateToBFTimeN(int dtsTime) {
        return fields(ITSO_START.plusDays(dtsTime));
    }

    @Implementation
    protected static int ITSO_BFTimeToDateN(short[] dateTime) {
        return (int) ChronoUnit.DAYS.between(ITSO_START.toLocalDate(), LocalDate.of(dateTime[2], dateTime[1], dateTime[0]));
    }

    @Implementation
    protected static short[] ITSO_DTSToBFTimeN(int dtsTime) {
        return fields(ITSO_START.plusSeconds(dtsTime & 0xffffffffL));
    }

    @Implementation
    protected static int ITSO_BFTimeToDTSN(short[] t) {
        return (int) ChronoUnit.SECONDS.between(ITSO_START, LocalDateTime.of(t[2], t[1], t[0], t[3], t[4], t[5]));
    }

    private static short[] fields(LocalDateTime t) {
        return new short[]{(short) t.getDayOfMonth(), (short) t.getMonthValue(), (short) t.getYear(),
                (short) t.getHour(), (short) t.getMinute(), (short) t.getSecond()};
    }
    // endregion
}
