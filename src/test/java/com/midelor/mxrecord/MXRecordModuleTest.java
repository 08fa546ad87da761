/*
 * Plays JavaScript calling MXRecordModule.openRecord and then the record page answering it.
 * openRecord starts MeiXWebViewActivity for a result from MainActivity; runPage builds that
 * activity from the captured intent, calls its MeiX interface or presses back, and hands its
 * result back to MainActivity so the module can settle the pending promise.
 */
package com.midelor.mxrecord;

import static com.midelor.JsSide.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.doublerecord.entity.GoOriginalActivityInterface;
import com.doublerecord.ui.activity.MeiXWebViewActivity;
import com.facebook.react.bridge.ReadableMap;
import com.midelor.JsSide;
import com.midelor.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** MXRecordModule, found by name in the running app; the test plays JavaScript, then the page. */
@RunWith(RobolectricTestRunner.class)
public class MXRecordModuleTest {
    private static final String BASE_URL = "https://record.example/page";

    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private MXRecordModule module;

    @Before
    public void setUp() {
        main = JsSide.launchWithConsent();
        activity = main.get();
        module = JsSide.module("MXRecordModule");
    }

    private IntentForResult openRecord(JsSide promise) {
        module.openRecord(options("clientId", "c1", "baseUrl", BASE_URL), promise);
        return JsSide.awaitFound(() -> shadowOf(activity).getNextStartedActivityForResult());
    }

    /** Runs the record page from the intent MainActivity started, and hands its result back. */
    private void runPage(IntentForResult started, boolean pageCalls) {
        // Building from the captured intent carries the record page's extras into its onCreate.
        ActivityController<MeiXWebViewActivity> page = Robolectric.buildActivity(MeiXWebViewActivity.class, started.intent).setup();
        if (pageCalls) {
            WebView webView = (WebView) shadowOf(page.get()).getContentView();
            assertEquals(BASE_URL + "?client_id=c1", shadowOf(webView).getLastLoadedUrl());
            ((GoOriginalActivityInterface) shadowOf(webView).getJavascriptInterface("MeiX")).goOriginalView("a=1");
            JsSide.awaitFound(() -> page.get().isFinishing() ? page : null);
        } else {
            // Back with no result set leaves the page with RESULT_CANCELED.
            page.get().onBackPressed();
        }
        ShadowActivity shadowPage = shadowOf(page.get());
        shadowOf(activity).receiveResult(started.intent, shadowPage.getResultCode(), shadowPage.getResultIntent());
    }

    @Test
    public void openRecordSendsThePageCallToJavaScriptAndResolvesWithIt() {
        JsSide promise = new JsSide();
        IntentForResult started = openRecord(promise);
        // The module starts the page with this fixed request code.
        assertEquals(59905, started.requestCode);
        runPage(started, true);

        assertEquals(Collections.singletonMap("params", "a=1"), promise.await().result());
        // The first recorded JS call is the MXRecordGoOriginal device event, with the params as
        // its map argument.
        List<Object> event = JsSide.reactContext().getJSCalls().get(0);
        assertEquals(Arrays.asList("RCTDeviceEventEmitter", "emit", "MXRecordGoOriginal"), event.subList(0, 3));
        assertEquals("a=1", ((ReadableMap) event.get(3)).getString("params"));
        // The promise settles once although both the page callback and the activity result reach
        // the module.
        assertEquals(1, promise.settleCount());
    }

    @Test
    public void backFromThePageRejectsCancelled() {
        JsSide promise = new JsSide();
        runPage(openRecord(promise), false);
        assertEquals("MX_RECORD_CANCELLED MXRecord activity cancelled.", promise.await().error());
    }

    @Test
    public void openRecordRejectsASecondCallBadParamsAndNoActivity() {
        JsSide first = new JsSide();
        IntentForResult started = openRecord(first);
        JsSide second = new JsSide();
        module.openRecord(options("clientId", "c1", "baseUrl", BASE_URL), second);
        // A second call while one is pending is rejected at once, without awaiting, and the first
        // stays unsettled.
        assertEquals("MX_RECORD_IN_PROGRESS MXRecord is already presented.", second.error());
        assertEquals(0, first.settleCount());
        // Closing the first page clears the pending call, so the next calls are checked for their
        // params instead.
        runPage(started, false);

        for (Object[] params : new Object[][] {{"clientId", "c1"}, {"baseUrl", BASE_URL}}) {
            JsSide invalid = new JsSide();
            // Each row is passed as the varargs array itself, giving a map with one of the two
            // keys missing.
            module.openRecord(options(params), invalid);
            assertEquals("MX_RECORD_INVALID_PARAMS Both clientId and baseUrl are required.", invalid.error());
        }

        main.pause().stop().destroy();
        JsSide noActivity = new JsSide();
        module.openRecord(options("clientId", "c1", "baseUrl", BASE_URL), noActivity);
        // With MainActivity destroyed there is no activity to start from; only the code part of
        // the message is fixed.
        assertTrue(noActivity.error().startsWith("MX_RECORD_NO_ACTIVITY"));
    }
}
