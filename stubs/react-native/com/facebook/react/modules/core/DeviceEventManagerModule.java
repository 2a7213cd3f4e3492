// Stand-in for React Native's DeviceEventManagerModule (the host program): events go to what the host set up.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    /** JavaScript's event emitter; the host stand-in hands each event to the listener it was given. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
