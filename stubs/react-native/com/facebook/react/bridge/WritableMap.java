// Stand-in for React Native's WritableMap (the host program): keeps what is put, in order.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class WritableMap {
    private final LinkedHashMap<String, Object> mValues = new LinkedHashMap<>();

    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    public void putDouble(String key, double value) {
        mValues.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public void putMap(String key, WritableMap value) {
        mValues.put(key, value);
    }

    public void putArray(String key, WritableArray value) {
        mValues.put(key, value);
    }

    public HashMap<String, Object> toHashMap() {
        // This stub fills a LinkedHashMap, so keys come back in the order they were put; React
        // Native's own toHashMap promises no key order.
        HashMap<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : mValues.entrySet()) {
            map.put(entry.getKey(), toJava(entry.getValue()));
        }
        return map;
    }

    static Object toJava(Object value) {
        if (value instanceof WritableMap) return ((WritableMap) value).toHashMap();
        if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
        return value;
    }

    @Override
    public String toString() {
        return new JSONObject(toHashMap()).toString();
    }
}
