package com.facebook.react.bridge;

/**
 * Stand-in for React Native's LifecycleEventListener: gets the React activity's resume, pause and
 * destroy.
 */
public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
