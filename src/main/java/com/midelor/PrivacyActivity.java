/*
 * Opens the main screen right away once MainApplication reports privacy consent. Otherwise it
 * shows a consent dialog first. Accepting records consent, initialises third-party code and opens
 * the main screen, and refusing closes this screen.
 */
package com.midelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.midelor.dialog.PrivacyDialog;

public class PrivacyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainApplication application = (MainApplication) getApplication();
        if (application.getPrivacySetting()) {
            goToMainActivity();
        } else {
            showPrivacyDialog();
        }
    }

    private void showPrivacyDialog() {
        PrivacyDialog privacyDialog = new PrivacyDialog(this);
        // Back presses and outside taps cannot close the dialog, so the user has to choose one of
        // its two buttons.
        privacyDialog.setCancelable(false);
        privacyDialog.setClickListener(new PrivacyDialog.ClickInterface() {
            @Override
            public void doCofirm() {
                privacyDialog.dismiss();
                MainApplication application = (MainApplication) getApplication();
                application.setPrivacySetting(true);
                application.initThirdParty();
                goToMainActivity();
            }

            @Override
            public void doCancel() {
                privacyDialog.dismiss();
                finish();
            }
        });
        privacyDialog.show();
    }

    private void goToMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing after the start keeps this screen out of the back stack, so Back from the main
        // screen does not come back here.
        finish();
    }
}
