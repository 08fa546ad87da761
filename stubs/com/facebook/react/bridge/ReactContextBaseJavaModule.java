package com.facebook.react.bridge;

import android.app.Activity;

/**
 * Stand-in for React Native's ReactContextBaseJavaModule: a native module bound to the host's
 * context, through which it sees the current activity.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        reactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    protected final Activity getCurrentActivity() {
        return reactApplicationContext.getCurrentActivity();
    }

    @Override
    public void invalidate() {
    }
}
