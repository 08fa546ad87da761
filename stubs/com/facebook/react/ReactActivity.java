package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Stand-in for React Native's ReactActivity: it starts the host if needed and hands its resume,
 * pause, destroy, activity results and new intents to the React context. No root view.
 */
public abstract class ReactActivity extends Activity {
    private ReactApplicationContext reactContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReactInstanceManager manager =
                ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
        manager.createReactContextInBackground();
        // Non-null here only because this stub builds the context before returning; in React
        // Native the context is made on a background thread, and getCurrentReactContext is null
        // until then.
        reactContext = manager.getCurrentReactContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        reactContext.onHostResume(this);
    }

    @Override
    protected void onPause() {
        reactContext.onHostPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        reactContext.onHostDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reactContext.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        reactContext.onNewIntent(intent);
    }
}
