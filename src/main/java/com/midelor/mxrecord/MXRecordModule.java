/*
 * Bridges React Native JavaScript to a web view activity that takes a client id and base URL, and
 * settles one JavaScript promise per presentation. openRecord checks the input, stores the
 * caller's promise in pendingPromise and starts the activity on the UI thread with a callback. The
 * callback emits an event and resolves the promise, while onActivityResult settles it from the
 * activity's result code. A non-null pendingPromise blocks a second presentation, and isResolved
 * makes a result that arrives after the callback has resolved do nothing.
 */
package com.midelor.mxrecord;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.doublerecord.entity.GoOriginalActivityInterface;
import com.doublerecord.entity.WebPageViewEntity;
import com.doublerecord.ui.activity.MeiXWebViewActivity;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class MXRecordModule extends ReactContextBaseJavaModule implements ActivityEventListener {
  private static final String MODULE_NAME = "MXRecordModule";
  private static final String EVENT_GO_ORIGINAL = "MXRecordGoOriginal";
  /**
   * Used to start the activity and to pick out its result in onActivityResult.
   */
  private static final int REQUEST_CODE = 59905;
  /**
   * Non-null only while a presentation is open; it is cleared whenever the promise is resolved or
   * rejected.
   */
  private Promise pendingPromise;
  private boolean isResolved = false;

  public MXRecordModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Registration is needed for onActivityResult to receive the activity's result.
    reactContext.addActivityEventListener(this);
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  @ReactMethod
  public void openRecord(ReadableMap params, Promise promise) {
    // A second call while one is pending is rejected and leaves the first promise untouched.
    if (pendingPromise != null) {
      promise.reject("MX_RECORD_IN_PROGRESS", "MXRecord is already presented.");
      return;
    }

    Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.reject("MX_RECORD_NO_ACTIVITY", "Unable to find the current Activity.");
      return;
    }

    String clientId = getOptionalString(params, "clientId");
    String baseUrl = getOptionalString(params, "baseUrl");
    // Missing, null and empty values are all rejected, since getOptionalString returns null for
    // the first two.
    if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(baseUrl)) {
      promise.reject("MX_RECORD_INVALID_PARAMS", "Both clientId and baseUrl are required.");
      return;
    }

    WebPageViewEntity webPageViewEntity = new WebPageViewEntity();
    webPageViewEntity.setBaseUrl(baseUrl);
    webPageViewEntity.setClient_id(clientId);

    Bundle extras = new Bundle();
    extras.putParcelable("url_web_page_entity_key", webPageViewEntity);

    // Stored before the launch so the callback and onActivityResult can settle it; isResolved is
    // reset because an earlier resolve leaves it true.
    pendingPromise = promise;
    isResolved = false;
    GoOriginalActivityInterface goOriginalActivityInterface = new GoOriginalActivityInterface() {
      @Override
      public void goOriginalView(final String params) {
        UiThreadUtil.runOnUiThread(() -> {
          // A null value from the callback becomes an empty string in both the event and the
          // result.
          String actualParams = params == null ? "" : params;
          WritableMap resolvedParams = Arguments.createMap();
          resolvedParams.putString("params", actualParams);
          // The event is sent on every callback, but only the first one resolves the promise,
          // because resolvePromise clears it.
          sendGoOriginalEvent(resolvedParams);

          WritableMap result = Arguments.createMap();
          result.putString("params", actualParams);
          resolvePromise(result);
        });
      }
    };

    UiThreadUtil.runOnUiThread(() -> {
      try {
        MeiXWebViewActivity.startActivityWithObject(activity, REQUEST_CODE, extras, goOriginalActivityInterface);
      } catch (Exception exception) {
        // Rejecting clears pendingPromise, so a failed launch does not block later openRecord
        // calls.
        rejectActivePromise("MX_RECORD_START_FAILED", "Failed to start MXRecord activity.", exception);
      }
    });
  }

  /**
   * Left empty so that JavaScript event-emitter subscriptions have a native method to call.
   */
  @ReactMethod
  public void addListener(String eventName) {
  }

  @ReactMethod
  public void removeListeners(double count) {
  }

  /**
   * Does nothing when no promise is pending, so a late or repeated settle is ignored.
   */
  private void resolvePromise(WritableMap result) {
    if (pendingPromise != null) {
      pendingPromise.resolve(result);
      pendingPromise = null;
      isResolved = true;
    }
  }

  private void rejectActivePromise(String code, String message) {
    rejectActivePromise(code, message, null);
  }

  private void rejectActivePromise(String code, String message, Throwable throwable) {
    if (pendingPromise != null) {
      pendingPromise.reject(code, message, throwable);
      pendingPromise = null;
      isResolved = false;
    }
  }

  private void sendGoOriginalEvent(WritableMap params) {
    ReactApplicationContext reactContext = getReactApplicationContext();
    // Without an active JavaScript instance the event is dropped rather than emitted.
    if (!reactContext.hasActiveCatalystInstance()) {
      return;
    }
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(EVENT_GO_ORIGINAL, params);
  }

  private String getOptionalString(ReadableMap params, String key) {
    // Returns null for a null map, a missing key or an explicit null value.
    if (params == null || !params.hasKey(key) || params.isNull(key)) {
      return null;
    }
    return params.getString(key);
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (requestCode != REQUEST_CODE) {
      return;
    }
    // After the callback has resolved, the activity's closing result is ignored.
    if (isResolved) {
      return;
    }
    // RESULT_CANCELED rejects as cancelled, RESULT_OK resolves with params set to "", and any
    // other code rejects as finished.
    if (resultCode == Activity.RESULT_CANCELED) {
      rejectActivePromise("MX_RECORD_CANCELLED", "MXRecord activity cancelled.");
    } else if (resultCode == Activity.RESULT_OK) {
      WritableMap result = Arguments.createMap();
      result.putString("params", "");
      resolvePromise(result);
    } else {
      rejectActivePromise("MX_RECORD_FINISHED", "MXRecord activity finished.");
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
  }

}
