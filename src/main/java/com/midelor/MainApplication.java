/*
 * Holds the React Native host and starts it only when a consent flag, kept as a boolean in private
 * shared preferences, is true. onCreate reads the flag once at process start, so a later agreement
 * must store the flag and call initThirdParty itself. The host takes its packages from
 * MidelorPackage, so the app's native modules exist only after the React context is built.
 */
package com.midelor;

import android.app.Application;
import android.content.SharedPreferences;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The app's Application. Third-party parts, React Native among them, start only once the privacy
 * setting is stored as true.
 */
public class MainApplication extends Application implements ReactApplication {
    private static final String PREFS_NAME = "privacy";
    private static final String KEY_PRIVACY_AGREED = "privacy_agreed";

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new MidelorPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (getPrivacySetting()) {
            initThirdParty();
        }
    }

    public boolean getPrivacySetting() {
        // A missing key reads as false, so a fresh install counts as not agreed.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(KEY_PRIVACY_AGREED, false);
    }

    public void setPrivacySetting(boolean agreed) {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.putBoolean(KEY_PRIVACY_AGREED, agreed).apply();
    }

    public void initThirdParty() {
        mReactNativeHost.getReactInstanceManager().createReactContextInBackground();
    }
}
