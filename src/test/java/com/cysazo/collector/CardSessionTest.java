/*
 * Checks the module's card calls against a DESFire card image from Host, using Host.call so each
 * result is what the JavaScript callback would receive. Most tests start with startSession, which
 * presents the card and opens the terminal session; transaction reads also need
 * TL_StartTransaction. The events recorded by Host show which failures reach JavaScript: in these
 * checks each -1 answer comes with an NFCOnAndroidError event. The remote-session and
 * failed-commit tests build their own cards and check what commitChanges writes to the card image,
 * or leaves untouched.
 */
package com.cysazo.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cysazo.collector.example.Host;
import com.facebook.react.bridge.WritableMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import com.drabero.com.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.card.CardImage;

/** Terminal session, transaction, purse reads and values, remote session and error reports. */
@RunWith(RobolectricTestRunner.class)
public class CardSessionTest {
    /**
     * The second VR copy has Value 65386; the tests expect VR_GetDecValue to give -150 for it,
     * which is 65386 - 65536, the same 16 bits read as signed, while Count stays 65386.
     */
    private static final String PURSE = "<IPE><KID>1</KID><INS>6</INS><ISAMID>123456</ISAMID><ISAMS>101</ISAMS>"
            + "<VR><Value>1</Value></VR><VR><Value>65386</Value><Count>65386</Count></VR></IPE>";
    /**
     * JUnit creates a new instance for each test, so every test starts with its own Host and an
     * empty event list.
     */
    private final Host host = new Host(false);
    private final RNReactNativeCollectorModule m = host.module;
    /**
     * This is the same object that gets presented, so tests can remove it or inspect its sectors.
     */
    private final CardImage card = Host.card(true);

    private void startSession() {
        host.present(card);
        // The init answer is a double, 0.0, unlike the int answers of the TL_ calls.
        assertEquals(0.0, host.call("init", m::TL2_InitTerminalTxt));
    }

    private Map<String, Object> map(Object writableMap) {
        return ((WritableMap) writableMap).toHashMap();
    }

    @Test
    public void terminalSessionNeedsADetectedCard() {
        // With no card presented, the terminal session fails with -1 and exactly one error event.
        assertEquals(-1.0, host.call("init", m::TL2_InitTerminalTxt));
        assertEquals(Collections.singletonList("NFCOnAndroidError"), host.events);
        startSession();
        assertEquals(0.0, host.call("check", cb -> m.TL_CheckForCard(0, cb)));
    }

    @Test
    public void transactionReadsShellAndDirectory() {
        startSession();
        assertEquals(0, host.call("start", cb -> m.TL_StartTransaction(0, cb)));
        Map<String, Object> shell = map(host.call("shell", cb -> m.GetShellData(0, cb)));
        // IIN, ISSN and S come back as doubles and E as an int, which is why the expected list
        // mixes the two types.
        assertEquals(Arrays.asList(true, 633597.0, 12345678.0, 8.0, 4),
                Arrays.asList(shell.get("isFullITSOShell"), shell.get("IIN"), shell.get("ISSN"), shell.get("S"), shell.get("E")));
        assertEquals(2030.0, ((Map<?, ?>) shell.get("EXP")).get("yyyy"));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8), shell.get("MCRN"));
        assertEquals(2, host.call("count", cb -> m.TL_GetIPEEntriesCount(0, cb)));
        assertEquals(2, host.call("state", cb -> m.TL_GetIPEState(0, 2, cb)));
        Map<String, Object> entry = map(host.call("entry", cb -> m.TL_GetDirEntry(0, 2, cb)));
        assertEquals(Arrays.asList(23, 1234, false, true), Arrays.asList(entry.get("mType"), entry.get("mOID"),
                entry.get("mIINFlag"), entry.get("mHasVG")));
        // mExpDate is Date.toString text, so only the part before the time zone is compared.
        assertTrue((String) entry.get("mExpDate"), ((String) entry.get("mExpDate")).startsWith("Tue Jan 01 00:00:00"));
        assertEquals("{INS=5, ISAMID=123456.0, KID=1}", map(host.call("dir", cb -> m.TL_GetDirInstanceID(0, cb))).toString());
        Map<String, Object> last = map(host.call("last", cb -> m.TL2_GetLastUsedIpe(0, cb)));
        assertEquals(Arrays.asList(1, 10), Arrays.asList(last.get("DirEntryNumber"), last.get("PassBackValue")));
        assertTrue(((String) last.get("mLastTransDTS")).startsWith("Tue Dec 01 08:30:00"));
        // Cancel answers with an XML element that carries the shell's ISSN instead of a number.
        assertEquals("<CANCELLED ISSN=\"12345678\"/>", host.call("cancel", cb -> m.TL_CancelTransaction(0, cb)));
        // There is only the detection event, because none of these calls failed.
        assertEquals(Collections.singletonList("NfcOnCardDetected"), host.events);
    }

    @Test
    public void readsBeforeTheTransactionOrPastTheDirectoryFail() {
        startSession();
        // All three calls come before TL_StartTransaction, so each fails with -1.
        assertEquals(-1, host.call("entry", cb -> m.TL_GetDirEntry(0, 1, cb)));
        assertEquals(-1, host.call("cancel", cb -> m.TL_CancelTransaction(0, cb)));
        assertEquals(-1, host.call("dir", cb -> m.TL_GetDirInstanceID(0, cb)));
        host.call("start", cb -> m.TL_StartTransaction(0, cb));
        // Entry 3 is past the card's two directory entries.
        assertEquals(-1, host.call("state", cb -> m.TL_GetIPEState(0, 3, cb)));
        // One detection event, then one error event for each of the four failed calls.
        assertEquals(Arrays.asList("NfcOnCardDetected", "NFCOnAndroidError", "NFCOnAndroidError", "NFCOnAndroidError",
                "NFCOnAndroidError"), host.events);
    }

    @Test
    public void purseReads() {
        startSession();
        host.call("start", cb -> m.TL_StartTransaction(0, cb));
        String xml = (String) host.call("read", cb -> m.TL_ReadIPEEx(0, 2, "", 0, 0, 0, 0, false, false, 0, cb));
        // TL_ReadIPEEx gives the VR Value as the unsigned 65386.
        assertTrue(xml, xml.contains("<ISAMS>101</ISAMS><VR><Value>65386</Value></VR>"));
        Map<String, Object> fast = map(host.call("fast", cb -> m.TL2_FastReadIPE(0, 1, "", cb)));
        assertEquals(Arrays.asList(0, 2, true), Arrays.asList(fast.get("responseCode"), fast.get("mType"), fast.get("mIINFlag")));
        assertTrue(((String) fast.get("pszXML")).contains("<Value>1500</Value>"));
        // Purse 3 does not exist; the fast read answers responseCode 7 with empty XML instead of
        // -1.
        assertEquals("{pszXML=, responseCode=7}", map(host.call("fast", cb -> m.TL2_FastReadIPE(0, 3, "", cb))).toString());
    }

    @Test
    public void purseValuesFromLoadedXml() {
        // No card is presented in this test; loading and reading the XML works without a card
        // session.
        Map<String, Object> loaded = map(host.call("load", cb -> m.IPE_LoadFromXML(PURSE, false, 23, 2, 1234, false,
                "Tue Jan 01 00:00:00 GMT 2030", cb)));
        String ipe = (String) loaded.get("responseCode");
        assertEquals("{KID=1, INS=6, ISAMID=123456.0, ISAMS=101.0}", map(host.call("id", cb -> m.IPE_IPEInstID(ipe, cb))).toString());
        assertEquals(101, host.call("dec", cb -> m.IPE_GetDecValue(ipe, "ISAMS", cb)));
        String vr = (String) host.call("vr", cb -> m.IPE_GetLatestVRCopy(ipe, cb));
        assertEquals(-150, host.call("value", cb -> m.VR_GetDecValue(vr, "Value", cb)));
        assertEquals(65386, host.call("count", cb -> m.VR_GetDecValue(vr, "Count", cb)));
        // The absent tag answers -1 and emits the single error event checked next.
        assertEquals(-1, host.call("none", cb -> m.IPE_GetDecValue(ipe, "Missing", cb)));
        assertEquals(Collections.singletonList("NFCOnAndroidError"), host.events);
        // Handle strings "0" and "-1" give back -1, as an int or as a string to match each
        // method's answer type.
        assertEquals(-1, host.call("sentinel", cb -> m.VR_GetDecValue("0", "Value", cb)));
        assertEquals("-1", host.call("sentinel", cb -> m.IPE_GetLatestVRCopy("-1", cb)));
        // An expiry that is not in Date.toString form makes the load answer "-1".
        assertEquals("-1", host.call("bad date", cb -> m.IPE_LoadFromXML(PURSE, false, 23, 2, 1234, false, "2030-01-01", cb)));
    }

    @Test
    public void remoteSessionReadsAndWritesBothCardTypes() throws Exception {
        // Runs once with a DESFire card and once with an ISO card, each with a new Host.
        for (boolean desfire : new boolean[]{true, false}) {
            Host host = new Host(false);
            RNReactNativeCollectorModule m = host.module;
            // The log sector is enlarged to 320 bytes; on DESFire, getCardData reports that size
            // under an empty key.
            CardImage card = Host.card(desfire).sector(1, new byte[320]);
            host.present(card);
            host.call("init", m::TL2_InitTerminalTxt);
            JSONObject data = new JSONObject((String) host.call("card", m::getCardData));
            assertEquals("8109AAFD04D200BC614E", data.getString("hShellData").substring(0, 20));
            assertEquals(8, data.getInt("MaxSectors"));
            if (desfire) assertEquals(320, data.getInt(""));
            JSONObject handshake = new JSONObject((String) host.call("handshake", cb -> m.doHandshake2("00112233445566778899AABBCCDDEEFF", cb)));
            // The directory is read from sector 0 on DESFire and from sector 7 on ISO.
            assertEquals(desfire ? 0 : 7, handshake.getInt("hDirSectorRead"));
            assertTrue(handshake.getString("hDirData").startsWith("01510001E240"));
            String purse = "01060001E24000000065006400000000", dir = "01510001E2400202";
            // On DESFire, sixteen hex digits are appended to the sector data; ISO data has nothing
            // appended.
            String mac = desfire ? "0000000000000000" : "";
            Object commit = host.call("commit", cb -> m.commitChanges(true, desfire ? "0" : "7",
                    Host.sector(desfire ? "0" : "7", dir + mac, "0011223344556677").toString(),
                    Host.array(Host.sector("3", purse + mac, "0011223344556677")), "0102", cb));
            assertEquals("{responseCode=0, error=}", map(commit).toString());
            String sectors = new JSONObject((String) host.call("read", cb -> m.readSectors(Host.array(3), cb))).getString("SectorsData");
            assertTrue(sectors, sectors.startsWith(purse));
            // Only the first 8 bytes are compared, the length of the dir payload that was
            // committed.
            assertEquals(dir, Utils.toHexString(card.sector(desfire ? 0 : 7), 0, 8));
            assertTrue(((String) host.call("dump", m::getDump)).contains("CommitChanges:"));
        }
    }

    @Test
    public void failedCommitsWriteNothing() {
        CardImage iso = Host.card(false).param(0xc6, null);
        host.present(iso);
        host.call("init", m::TL2_InitTerminalTxt);
        host.call("card", m::getCardData);
        host.call("handshake", cb -> m.doHandshake2("00112233445566778899AABBCCDDEEFF", cb));
        // The directory is copied before the commits so the test can show both failures left it
        // unchanged.
        byte[] dir = iso.sector(7).clone();
        // The two commits send purse data to sector 5, and a directory numbered "8000"; each must
        // answer responseCode -1.
        for (String[] sectorAndDir : new String[][]{{"5", "7"}, {"3", "8000"}}) {
            Object commit = host.call("commit", cb -> m.commitChanges(true, sectorAndDir[1], Host.sector(sectorAndDir[1],
                    "01510001E2400202", "0011223344556677").toString(), Host.array(Host.sector(sectorAndDir[0],
                    "01060001E240000000650064", "0011223344556677")), "0102", cb));
            assertEquals(-1, map(commit).get("responseCode"));
        }
        assertEquals(Utils.toHexString(dir), Utils.toHexString(iso.sector(7)));
    }

    @Test
    public void readerErrorAnswersMinusOneAndTellsJavaScript() {
        startSession();
        String ipe = (String) map(host.call("load", cb -> m.IPE_LoadFromXML(PURSE, false, 23, 2, 1234, false,
                "Tue Jan 01 00:00:00 GMT 2030", cb))).get("responseCode");
        // Once the card is removed, the next card exchange throws TagLostException; the module
        // answers -1 and emits an error event whose data starts with that exception.
        card.remove();
        assertEquals(-1, host.call("start", cb -> m.TL_StartTransaction(0, cb)));
        assertTrue(String.valueOf(host.lastEventData).startsWith("android.nfc.TagLostException: Tag was lost."));
        // The handle loaded before the card was lost no longer gives a value: the call answers -1
        // and another error event follows.
        assertEquals(-1, host.call("value", cb -> m.IPE_GetDecValue(ipe, "KID", cb)));
        assertEquals(-1, host.call("card", m::getCardData));
        assertEquals(Arrays.asList("NfcOnCardDetected", "NFCOnAndroidError", "NFCOnAndroidError", "NFCOnAndroidError"), host.events);
    }
}
