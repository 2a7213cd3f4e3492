// Stand-in for React Native's WritableArray (the host program): keeps what is pushed.
package com.facebook.react.bridge;

public class WritableArray extends ReadableArray {

    public void pushInt(int value) {
        mValues.add(value);
    }

    public void pushMap(WritableMap map) {
        mValues.add(map);
    }
}
