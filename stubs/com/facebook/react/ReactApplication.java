package com.facebook.react;

/**
 * Stand-in for React Native's ReactApplication (React Native does not run on a desktop JVM): the
 * Application that owns the host.
 */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
