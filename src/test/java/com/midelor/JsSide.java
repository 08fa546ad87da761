/*
 * Stands in for the JavaScript caller: an instance is the promise handed to a module call and
 * records how it settled. The static helpers build option maps, launch the app to MainActivity,
 * look up modules in the live React context and idle the main looper until a condition holds. A
 * module may settle from a worker thread or from posted work, so waiting means idling and polling.
 */
package com.midelor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Plays the JavaScript side in tests: the promise handed in with each call, the option maps, and
 * the running app's modules, found by name.
 */
public class JsSide implements Promise {
    private final AtomicInteger settleCount = new AtomicInteger();
    /**
     * Volatile because a worker thread may settle while the test thread polls; each field is
     * written before the count rises, so a nonzero count means the value or error is visible.
     */
    private volatile Object value;
    private volatile String error;

    @Override
    public void resolve(Object value) {
        this.value = value;
        settleCount.incrementAndGet();
    }

    @Override
    public void reject(String code, String message) {
        error = code + " " + message;
        settleCount.incrementAndGet();
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        // The throwable is dropped, so tests compare only the code and message.
        reject(code, message);
    }

    /** Runs the main looper until the call is settled. */
    public JsSide await() {
        return awaitFound(() -> settleCount.get() > 0 ? this : null);
    }

    public int settleCount() {
        return settleCount.get();
    }

    public Object value() {
        return value;
    }

    public Map<String, Object> result() {
        return ((ReadableMap) value).toHashMap();
    }

    public String error() {
        return error;
    }

    public static ReadableMap options(Object... keysAndValues) {
        WritableMap map = Arguments.createMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Keys sit at even indexes with their values right after; Integer values go in as ints
            // and every other value is cast to String.
            if (keysAndValues[i + 1] instanceof Integer) {
                map.putInt((String) keysAndValues[i], (Integer) keysAndValues[i + 1]);
            } else {
                map.putString((String) keysAndValues[i], (String) keysAndValues[i + 1]);
            }
        }
        return map;
    }

    /** A launch from the launcher with consent stored, up to the resumed MainActivity it opens. */
    public static ActivityController<MainActivity> launchWithConsent() {
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        // Stored before onCreate runs again, because onCreate reads the flag to decide whether to
        // start React Native.
        application.setPrivacySetting(true);
        application.onCreate();
        // With consent stored, PrivacyActivity starts MainActivity; that intent is taken from the
        // shadow and used to build and resume MainActivity.
        Intent main = shadowOf(Robolectric.setupActivity(PrivacyActivity.class)).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    public static ReactApplicationContext reactContext() {
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        return application.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    @SuppressWarnings("unchecked")
    public static <T> T module(String name) {
        return (T) reactContext().getNativeModule(name);
    }

    /** Runs the main looper until found gives a value, for at most ten seconds. */
    public static <T> T awaitFound(Supplier<T> found) {
        // 1000 rounds with a 10 ms sleep give about ten seconds of sleeping; idling comes first so
        // posted work runs before each check.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
