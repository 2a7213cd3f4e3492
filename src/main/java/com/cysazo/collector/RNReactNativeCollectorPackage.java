/*
 * Registers the collector module with React Native: each createNativeModules call builds one new
 * RNReactNativeCollectorModule for the given context, and no view managers are supplied.
 */
package com.cysazo.collector;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNReactNativeCollectorPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A fresh module per call; the list from Arrays.asList is fixed-size.
        return Arrays.<NativeModule>asList(new RNReactNativeCollectorModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

}
