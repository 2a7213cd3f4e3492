// Stand-in for React Native's Callback (the host program): JavaScript's answer function.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
