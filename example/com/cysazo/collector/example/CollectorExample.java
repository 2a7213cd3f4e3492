/*
 * Drives the collector module the way a React Native app and its JavaScript would, under
 * Robolectric, and prints each callback's answer and each event through a printing Host. One Host
 * lasts for the whole run, so reader mode, the detected card and the open transaction carry from
 * call to call. The calls run in JavaScript's order: availability checks, an NFC-off broadcast,
 * then a DESFire session with a transaction, purse reads and XML purse values. Two remote sessions
 * follow, each reading, committing and dumping. remoteSession holds the remote steps, which differ
 * between card types only in the directory sector and the data payloads.
 */
package com.cysazo.collector.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.cysazo.collector.RNReactNativeCollectorModule;
import com.cysazo.collector.RNReactNativeCollectorPackage;
import com.facebook.react.bridge.WritableMap;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the React Native app and JavaScript: the package, the host, a DESFire card and then an ISO
 * card presented to reader mode, and the module's methods in the order JavaScript calls them.
 * Run: mvn -q test -Dtest=CollectorExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CollectorExample {
    /**
     * Passed unchanged to doHandshake2 in each remote session, the same value the tests use.
     */
    private static final String HANDSHAKE = "00112233445566778899AABBCCDDEEFF";
    /**
     * Directory data committed by remoteSession; for the DESFire session sixteen zero hex digits
     * are appended to it and to NEW_PURSE, which the ISO session leaves off.
     */
    private static final String NEW_DIR = "01510001E2400202000A3844DC8804D2020101022B8104D2170002022F150000";
    private static final String NEW_PURSE = "01060001E24000000065006400000000";

    @Test
    public void run() throws Exception {
        // true makes Host print every callback answer and event, which is nearly all the output of
        // this run.
        Host host = new Host(true);
        RNReactNativeCollectorModule m = host.module;
        // CollectorModuleTest expects createViewManagers to give an empty list, so this prints 0.
        System.out.println("package: module " + m.getName() + ", view managers "
                + new RNReactNativeCollectorPackage().createViewManagers(host.context).size());
        host.call("hasNFC", m::hasNFC);
        host.call("isNfcActive", m::isNfcActive);
        host.call("goToNfcSettings", m::goToNfcSettings);
        host.call("getLanguage", m::getLanguage);
        host.call("getProductsMap(products)", cb -> m.getProductsMap("products", cb));
        // No asset has this name; CollectorModuleTest expects the answer to be null.
        host.call("getProductsMap(missing)", cb -> m.getProductsMap("missing", cb));
        System.out.println("-- NFC is switched off");
        host.context.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF));
        // Running the main looper delivers the broadcast, so the NfcOnStateChanged event prints
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("-- a DESFire card is presented");
        // The card must be presented before TL2_InitTerminalTxt, which otherwise answers -1 and
        // emits NFCOnAndroidError, as terminalSessionNeedsADetectedCard shows.
        host.present(Host.card(true));
        host.call("TL2_InitTerminalTxt", m::TL2_InitTerminalTxt);
        host.call("TL_CheckForCard", cb -> m.TL_CheckForCard(0, cb));
        // Directory and purse reads need an open transaction; before it they answer -1.
        host.call("TL_StartTransaction", cb -> m.TL_StartTransaction(0, cb));
        host.call("GetShellData", cb -> m.GetShellData(0, cb));
        host.call("TL_GetIPEEntriesCount", cb -> m.TL_GetIPEEntriesCount(0, cb));
        String xml = null, expDate = null;
        // Entries are numbered from 1 and the card from Host.card has two, so i is 1 and then 2;
        // after the loop xml and expDate hold purse 2's values.
        for (int i = 1; i <= 2; i++) {
            int entry = i;
            host.call("TL_GetIPEState(" + i + ")", cb -> m.TL_GetIPEState(0, entry, cb));
            // mExpDate is kept as the Date text that IPE_LoadFromXML takes as its expiry argument
            // below.
            Map<String, Object> dir = ((WritableMap) host.call("TL_GetDirEntry(" + i + ")", cb -> m.TL_GetDirEntry(0, entry, cb))).toHashMap();
            expDate = (String) dir.get("mExpDate");
            xml = (String) host.call("TL_ReadIPEEx(" + i + ")", cb -> m.TL_ReadIPEEx(0, entry, "", 0, 0, 0, 0, false, false, 0, cb));
        }
        host.call("TL_GetDirInstanceID", cb -> m.TL_GetDirInstanceID(0, cb));
        host.call("TL2_GetLastUsedIpe", cb -> m.TL2_GetLastUsedIpe(0, cb));
        host.call("TL2_FastReadIPE(1)", cb -> m.TL2_FastReadIPE(0, 1, "", cb));
        String purse = xml, exp = expDate;
        // The responseCode field of this answer is a string, and the IPE_ calls take it as their
        // purse argument.
        WritableMap loaded = (WritableMap) host.call("IPE_LoadFromXML", cb -> m.IPE_LoadFromXML(purse, false, 23, 2, 1234, false, exp, cb));
        String ipe = (String) loaded.toHashMap().get("responseCode");
        host.call("IPE_IPEInstID", cb -> m.IPE_IPEInstID(ipe, cb));
        host.call("IPE_GetDecValue(ISAMS)", cb -> m.IPE_GetDecValue(ipe, "ISAMS", cb));
        // The returned string is the argument VR_GetDecValue works on.
        String vr = (String) host.call("IPE_GetLatestVRCopy", cb -> m.IPE_GetLatestVRCopy(ipe, cb));
        host.call("VR_GetDecValue(Value)", cb -> m.VR_GetDecValue(vr, "Value", cb));
        System.out.println("-- a mistake: purse 9 is past the directory");
        // Entry 9 is past the two directory entries, so the answer is -1 along with an
        // NFCOnAndroidError event.
        host.call("TL_GetIPEState(9)", cb -> m.TL_GetIPEState(0, 9, cb));
        host.call("TL_CancelTransaction", cb -> m.TL_CancelTransaction(0, cb));

        // DESFire: the directory is sector 0 and the data carries sixteen appended zero hex
        // digits.
        remoteSession(host, "0", NEW_DIR + "0000000000000000", NEW_PURSE + "0000000000000000");
        System.out.println("-- a mistake: a commit with an empty sector");
        // Empty sector data is rejected before anything is written, as PluginReaderTest checks
        // with PluginReader2.
        host.call("commitChanges", cb -> m.commitChanges(false, "0",
                Host.sector("0", "", "").toString(), Host.array(Host.sector("3", "", "")), "", cb));

        // Waits until well after the first card's detection, so the ISO card is reported as a new
        // detection with a fresh NfcOnCardDetected.
        Thread.sleep(3600);
        System.out.println("-- 3.5 s later, an ISO card is presented");
        host.present(Host.card(false));
        // ISO: the directory is sector 7 and the data has nothing appended.
        remoteSession(host, "7", NEW_DIR, NEW_PURSE);
        // Pausing the host turns reader mode off, as CollectorModuleTest checks.
        host.context.onHostPause();
    }

    /** The remote card session: the server's handshake, then a changed purse and directory. */
    private static void remoteSession(Host host, String dirSector, String dirHex, String purseHex) {
        RNReactNativeCollectorModule m = host.module;
        // Each remote session opens its own terminal session on the card that is present at the
        // time.
        host.call("TL2_InitTerminalTxt", m::TL2_InitTerminalTxt);
        host.call("getCardData", m::getCardData);
        host.call("doHandshake2", cb -> m.doHandshake2(HANDSHAKE, cb));
        // Sectors 2 and 3 are read before and after the commit, so the change to purse sector 3
        // shows in the output.
        host.call("readSectors(2, 3)", cb -> m.readSectors(Host.array(2, 3), cb));
        String dir = Host.sector(dirSector, dirHex, "0011223344556677").toString();
        host.call("commitChanges", cb -> m.commitChanges(true, dirSector, dir,
                Host.array(Host.sector("3", purseHex, "0011223344556677")), "0102", cb));
        host.call("readSectors(2, 3)", cb -> m.readSectors(Host.array(2, 3), cb));
        // After a commit the dump text contains a CommitChanges: record, as
        // remoteSessionReadsAndWritesBothCardTypes checks.
        host.call("getDump", m::getDump);
    }
}
