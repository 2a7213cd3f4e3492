/*
 * Forwards each NFC adapter state broadcast to JavaScript as an int, using the context given at
 * construction; the receiver is public so its owner can register it.
 */
package com.cysazo.collector.nfc.nfcManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Tells JavaScript the new NFC adapter state (NfcAdapter.STATE_OFF, STATE_TURNING_ON, STATE_ON or
 * STATE_TURNING_OFF) by the "NfcOnStateChanged" event.
 */
public class NfcState {

    private ReactApplicationContext reactContext;

    public final BroadcastReceiver nfcReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with any other action are ignored.
            if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(intent.getAction())) {
                // A broadcast that lacks the extra is reported as STATE_OFF.
                int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("NfcOnStateChanged", state);
            }
        }
    };

    public NfcState(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }
}
