/*
 * Hooks the React Native host lifecycle to switch NFC reader mode on while the activity is resumed
 * and off on pause. Each resume builds a fresh NfcBridge for the current activity, hands it to the
 * module and registers a new adapter-state receiver. Detected tags pass through a debounce, then
 * are stored on the bridge before the module hears of a card.
 */
package com.cysazo.collector.nfc;

import android.app.Activity;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.cysazo.collector.RNReactNativeCollectorModule;
import com.cysazo.collector.nfc.nfcManager.NfcBridge;
import com.cysazo.collector.nfc.nfcManager.NfcState;
import com.cysazo.collector.utils.Constants;

import java.util.Calendar;

public class CollectorLifeCycle  implements LifecycleEventListener {
    private ReactApplicationContext reactContext;

    private RNReactNativeCollectorModule context;

    private NfcAdapter nfcAdapter;

    private NfcState nfcState;

    /**
     * Wall-clock milliseconds of the last detection; it is 0 at first, so the first tag passes the
     * debounce.
     */
    long startNfcReadTime;

    private NfcBridge nfcBridge;

    public CollectorLifeCycle(ReactApplicationContext reactContext, RNReactNativeCollectorModule context){
        this.reactContext = reactContext;
        this.context = context;

        // This registration is what makes React Native call the onHost methods below.
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public void onHostResume() {
        Activity a = this.reactContext.getCurrentActivity();
        // The new bridge starts with no tag and no hl2, whatever the previous one held.
        nfcBridge = new NfcBridge(a,this.context);
        context.onNfcBridgeContext(nfcBridge);
        // The previous resume's receiver is swapped for a new one, so one stays registered, also
        // while paused.
        if (nfcState != null)
            this.reactContext.unregisterReceiver(nfcState.nfcReceiver);
        nfcState = new NfcState(this.reactContext);
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        this.reactContext.registerReceiver(nfcState.nfcReceiver,filter);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this.reactContext);
        // getDefaultAdapter gives null on a device without NFC hardware, and reader mode then
        // stays off.
        if (nfcAdapter != null) {
            Bundle options = new Bundle();
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, Constants.EXTRA_READER_PRESENCE_CHECK_DELAY);
            nfcAdapter.enableReaderMode(a, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    connectToNFC(tag);
                }
            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, options);
        }
    }

    @Override
    public void onHostPause() {
        if (nfcAdapter != null)
            nfcAdapter.disableReaderMode(this.reactContext.getCurrentActivity());
    }

    @Override
    public void onHostDestroy() {
    }

    /**
     * Przekazuje wykryty tag karty, pomijając ponowne wykrycia w ciągu 3500 ms
     * @param tag tag karty
     */
    private void connectToNFC(Tag tag) {
        if (tag != null && tag.getId() != null) {
            long msTimeNow = Calendar.getInstance().getTime().getTime();
            long delay = msTimeNow - startNfcReadTime;
            // Example: with a 1000 ms window and tags at 0, 600 and 1700 ms, the second is skipped
            // and the third passes, since 1700 - 600 > 1000.
            if(delay > Constants.EXTRA_READER_PRESENCE_CHECK_DELAY){
                nfcBridge.setTag(tag);
                context.onCardDetected();
            }
            // Skipped detections also move the timestamp, so a tag seen again and again within the
            // window stays skipped.
            startNfcReadTime = Calendar.getInstance().getTime().getTime();
        }
    }
}
