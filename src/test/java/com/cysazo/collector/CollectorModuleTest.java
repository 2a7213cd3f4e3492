/*
 * Checks the module's setup and its phone-facing calls on a new non-printing Host for each test.
 * The tests cover registration, reader mode across resume and pause, the card-detection event,
 * adapter-state broadcasts, NFC availability, the settings intent, the language and the product
 * asset. Availability calls answer 0 for yes and -1 for no.
 */
package com.cysazo.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;

import com.cysazo.collector.example.Host;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Registration, card detection, NFC state, availability, language and the product map. */
@RunWith(RobolectricTestRunner.class)
public class CollectorModuleTest {
    private final Host host = new Host(false);

    @Test
    public void packageRegistersOneModuleThatTurnsReaderModeOnAtResume() {
        assertEquals("RNCollector", host.module.getName());
        assertEquals(Collections.emptyList(), new RNReactNativeCollectorPackage().createViewManagers(host.context));
        // The Host constructor resumes the host, and that is what turns reader mode on.
        assertTrue(shadowOf(host.adapter).isInReaderMode());
        host.context.onHostPause();
        assertFalse(shadowOf(host.adapter).isInReaderMode());
    }

    @Test
    public void cardDetectedOnceWithinThePresenceWindow() {
        host.present(Host.card(true));
        // Two presentations in a row fall within one presence window, so only one event is
        // emitted.
        host.present(Host.card(true));
        assertEquals(Collections.singletonList("NfcOnCardDetected"), host.events);
    }

    @Test
    public void adapterStateChangeReachesJavaScriptOnceAfterEachResume() {
        // After pause, resume and pause, the broadcast still reaches JavaScript only once, so the
        // extra resume leaves no second receiver.
        host.context.onHostPause();
        host.context.onHostResume(host.activity);
        host.context.onHostPause();
        host.context.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_TURNING_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("NfcOnStateChanged"), host.events);
        assertEquals(NfcAdapter.STATE_TURNING_OFF, host.lastEventData);
    }

    @Test
    public void nfcAvailability() {
        assertEquals(0, host.call("hasNFC", host.module::hasNFC));
        assertEquals(0, host.call("isNfcActive", host.module::isNfcActive));
        // Disabling the adapter affects only isNfcActive; hasNFC follows the system feature flag.
        shadowOf(host.adapter).setEnabled(false);
        assertEquals(-1, host.call("isNfcActive", host.module::isNfcActive));
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        assertEquals(-1, host.call("hasNFC", host.module::hasNFC));
    }

    @Test
    public void goToNfcSettingsNeedsAnActivity() {
        assertEquals(0, host.call("goToNfcSettings", host.module::goToNfcSettings));
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
        host.context.onHostDestroy();
        // Once the host is destroyed, the call answers -1 and starts no activity.
        assertEquals(-1, host.call("goToNfcSettings", host.module::goToNfcSettings));
    }

    @Test
    @Config(qualifiers = "pl")
    public void languageIsTheUsersFirstChoice() {
        assertEquals("pl", host.call("getLanguage", host.module::getLanguage));
    }

    @Test
    public void productMapFromAssets() {
        String map = (String) host.call("getProductsMap", cb -> host.module.getProductsMap("products", cb));
        // The asset keeps its line breaks; each entry is a key=value line.
        assertTrue(map, map.startsWith("2=Stored travel rights\n14="));
        assertNull(host.call("getProductsMap", cb -> host.module.getProductsMap("missing", cb)));
    }
}
