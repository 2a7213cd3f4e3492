// Stand-in for React Native's LifecycleEventListener (the host program): not React Native's code.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
