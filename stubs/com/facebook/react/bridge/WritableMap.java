package com.facebook.react.bridge;

/**
 * Stand-in for React Native's WritableMap: a map a native method fills for JavaScript.
 */
public interface WritableMap extends ReadableMap {
    void putBoolean(String key, boolean value);

    void putString(String key, String value);

    void putDouble(String key, double value);

    void putInt(String key, int value);
}
