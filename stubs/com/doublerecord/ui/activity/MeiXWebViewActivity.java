package com.doublerecord.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.doublerecord.entity.GoOriginalActivityInterface;
import com.doublerecord.entity.WebPageViewEntity;

/**
 * Stand-in for the MeiX record SDK (served by no registry): shows the record page in a WebView. The
 * page calls window.MeiX.goOriginalView(params); the kept callback gets the params and the activity
 * finishes with RESULT_OK. Back leaves it with RESULT_CANCELED.
 */
public class MeiXWebViewActivity extends Activity {
    public static final String JS_INTERFACE_NAME = "MeiX";
    private static GoOriginalActivityInterface goOriginalActivityInterface;

    public static void startActivityWithObject(Activity activity, int requestCode, Bundle extras,
            GoOriginalActivityInterface goOriginal) {
        goOriginalActivityInterface = goOriginal;
        activity.startActivityForResult(new Intent(activity, MeiXWebViewActivity.class).putExtras(extras), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebPageViewEntity entity = getIntent().getParcelableExtra("url_web_page_entity_key");
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new GoOriginalActivityInterface() {
            @JavascriptInterface
            @Override
            public void goOriginalView(String params) {
                runOnUiThread(() -> {
                    goOriginalActivityInterface.goOriginalView(params);
                    setResult(RESULT_OK);
                    finish();
                });
            }
        }, JS_INTERFACE_NAME);
        setContentView(webView);
        webView.loadUrl(Uri.parse(entity.getBaseUrl()).buildUpon()
                .appendQueryParameter("client_id", entity.getClient_id()).toString());
    }
}
