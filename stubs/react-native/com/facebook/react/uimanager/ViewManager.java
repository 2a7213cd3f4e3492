// Stand-in for React Native's ViewManager (the host program): this package provides no views.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
