/*
 * Launches PrivacyActivity under Robolectric and checks the consent gate end to end: the dialog
 * shown on a first launch, what agreeing and disagreeing store and start, and the skip when
 * consent was already stored.
 */
package com.midelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The launcher's privacy gate, each case started from PrivacyActivity inside MainApplication. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {
    /**
     * Robolectric gives each test a new application with empty preferences, so every case starts
     * without consent.
     */
    private final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void firstLaunchShowsTheDialogThatBackCannotClose() {
        PrivacyActivity gate = Robolectric.setupActivity(PrivacyActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("用户协议与隐私政策", text(dialog, R.id.tv_title));
        assertTrue(text(dialog, R.id.tv_content).contains("隐私政策"));
        assertEquals("同意", text(dialog, R.id.btn_agree));
        assertEquals("不同意", text(dialog, R.id.btn_disagree));

        // Back reaches the dialog itself; it stays showing and the gate is not finished, so the
        // only ways out are the two buttons.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(gate.isFinishing());
    }

    @Test
    public void agreeStoresConsentStartsReactNativeAndOpensMainActivity() {
        PrivacyActivity gate = Robolectric.setupActivity(PrivacyActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();

        assertTrue(application.getPrivacySetting());
        // Finding both modules by name shows React Native built its context right after the agree
        // click.
        assertNotNull(JsSide.module("FileDownloadModule"));
        assertNotNull(JsSide.module("MXRecordModule"));
        assertEquals(MainActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void disagreeClosesTheGateAndTheNextLaunchAsksAgain() {
        PrivacyActivity gate = Robolectric.setupActivity(PrivacyActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree).performClick();

        assertTrue(gate.isFinishing());
        assertFalse(application.getPrivacySetting());
        // A null context means React Native was never started.
        assertNull(JsSide.reactContext());
        assertNull(shadowOf(gate).getNextStartedActivity());

        // A second launch in the same test still finds no stored consent, so the dialog comes
        // back.
        Robolectric.setupActivity(PrivacyActivity.class);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void storedConsentStartsReactNativeOnCreateAndSkipsTheDialog() {
        application.setPrivacySetting(true);
        // onCreate is called again by hand because the application was already created before the
        // flag was set.
        application.onCreate();
        assertNotNull(JsSide.module("FileDownloadModule"));

        PrivacyActivity gate = Robolectric.setupActivity(PrivacyActivity.class);
        // No dialog has been shown in this test, so the latest one is null.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }
}
