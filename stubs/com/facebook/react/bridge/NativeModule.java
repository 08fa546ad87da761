package com.facebook.react.bridge;

/**
 * Stand-in for React Native's NativeModule: what a package hands to the host.
 */
public interface NativeModule {
    String getName();

    void invalidate();
}
