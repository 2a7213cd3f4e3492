package com.cysazo.collector;

import com.cysazo.collector.nfc.nfcManager.NfcBridge;

/**
 * Callback contracts through which the lifecycle hands objects to the React Native module.
 */
public interface ContextEvent {

    interface NfcBridgeContext {
        /**
         * Receives the bridge built for the current host resume.
         */
        void onNfcBridgeContext(NfcBridge nfcBridge);
    }
}
