// Stand-in for React Native's ReactApplicationContext (the host program): the application's context, the
// current Activity, the lifecycle listeners and JavaScript's event emitter. The host drives it through
// onHostResume, onHostPause and onHostDestroy, and receives events through setEventEmitter.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    private final CopyOnWriteArrayList<LifecycleEventListener> mListeners = new CopyOnWriteArrayList<>();
    private DeviceEventManagerModule.RCTDeviceEventEmitter mEmitter = (name, data) -> { };
    private Activity mCurrentActivity;

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        mListeners.add(listener);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(mEmitter);
    }

    public void setEventEmitter(DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
        mEmitter = emitter;
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        for (LifecycleEventListener listener : mListeners) listener.onHostResume();
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : mListeners) listener.onHostPause();
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : mListeners) listener.onHostDestroy();
        mCurrentActivity = null;
    }
}
