// Stand-in for React Native's ReadableArray (the host program): an array that JavaScript hands in.
package com.facebook.react.bridge;

import java.util.ArrayList;

import org.json.JSONArray;

public class ReadableArray {
    final ArrayList<Object> mValues = new ArrayList<>();

    public int size() {
        return mValues.size();
    }

    public int getInt(int index) {
        return ((Number) mValues.get(index)).intValue();
    }

    /** Plain Java values, with maps as HashMaps, as React Native gives them. */
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : mValues) {
            list.add(WritableMap.toJava(value));
        }
        return list;
    }

    @Override
    public String toString() {
        return new JSONArray(toArrayList()).toString();
    }
}
