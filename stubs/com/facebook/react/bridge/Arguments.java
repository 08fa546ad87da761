package com.facebook.react.bridge;

/**
 * Stand-in for React Native's Arguments: makes the maps that native methods hand to JavaScript.
 */
public class Arguments {
    public static WritableMap createMap() {
        // React Native returns a WritableNativeMap here; this stub gives a JavaOnlyMap.
        return new JavaOnlyMap();
    }
}
