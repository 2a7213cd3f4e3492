// Stand-in for React Native's NativeModule (the host program): not React Native's code.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
