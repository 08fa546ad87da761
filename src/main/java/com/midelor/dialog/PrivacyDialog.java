/*
 * Inflates the privacy layout and forwards the agree and disagree clicks to a listener the caller
 * sets.
 */
package com.midelor.dialog;

import android.app.Dialog;
import android.content.Context;

import com.midelor.R;

/**
 * Shows the privacy policy with agree and disagree buttons; the listener decides what each does.
 */
public class PrivacyDialog extends Dialog {
    private ClickInterface clickListener;

    public PrivacyDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_privacy);
        // The listener is read at click time, so it may be set any time before the first click.
        findViewById(R.id.btn_agree).setOnClickListener(v -> clickListener.doCofirm());
        findViewById(R.id.btn_disagree).setOnClickListener(v -> clickListener.doCancel());
    }

    public void setClickListener(ClickInterface clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickInterface {
        void doCofirm();

        void doCancel();
    }
}
