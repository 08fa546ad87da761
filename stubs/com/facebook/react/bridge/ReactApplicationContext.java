package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for React Native's ReactApplicationContext (React Native does not run on a desktop JVM):
 * the one context the host makes over the Application. It holds the modules by name for the
 * JavaScript side, the current activity, the listeners, and each call made to a JavaScript module,
 * kept in order for the JavaScript side to read. No JS engine or bridge threads.
 */
public class ReactApplicationContext extends ContextWrapper {
    private final Map<String, NativeModule> nativeModules = new HashMap<>();
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private final List<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArrayList<>();
    private final List<List<Object>> jsCalls = new CopyOnWriteArrayList<>();
    private boolean catalystInstanceActive;
    /**
     * Held by a strong reference in this stub, whereas React Native's context keeps only a weak
     * reference to the activity.
     */
    private Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void initializeWithModules(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            nativeModules.put(module.getName(), module);
        }
        // Stays true from here on, since nothing in this stub clears it, whereas React Native
        // reports whether a catalyst instance exists and has not been destroyed.
        catalystInstanceActive = true;
    }

    public NativeModule getNativeModule(String moduleName) {
        return nativeModules.get(moduleName);
    }

    public boolean hasActiveCatalystInstance() {
        return catalystInstanceActive;
    }

    /** Each call to the returned module is kept as [module, method, arguments...]. */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
                (proxy, method, args) -> {
                    List<Object> call = new ArrayList<>(Arrays.asList(jsInterface.getSimpleName(), method.getName()));
                    call.addAll(Arrays.asList(args));
                    jsCalls.add(call);
                    return null;
                }));
    }

    public List<List<Object>> getJSCalls() {
        return jsCalls;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void removeActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.remove(listener);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        // Only adds the listener; React Native also calls onHostResume on it at once if the host
        // is already resumed, which this stub never does.
        lifecycleEventListeners.add(listener);
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleEventListeners.remove(listener);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostDestroy();
        }
        currentActivity = null;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onNewIntent(intent);
        }
    }
}
