/*
 * Exposes a client key string that comes from the loaded native library.
 */
package com.cysazo.collector.utils;

public class NativeConstants {
    static {
        System.loadLibrary("native-lib");
    }
    public static native String getRpostClientKey();
}
