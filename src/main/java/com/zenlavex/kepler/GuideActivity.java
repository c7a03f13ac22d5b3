/*
 * Shows a screen whose only content is a WebView loading the address from KUrl.getGuideUrl for
 * this Context, under the more_help title, with swipe-back from BaseActivity.
 */
package com.zenlavex.kepler;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlavex.lib.kepler.constant.KUrl;

/**
 * Shows the user guide page (Chinese or English by locale) in a WebView.
 */
public class GuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initSwipBackLayout();
        setCustomTitle(R.string.more_help);
        WebView wv = (WebView) findViewById(R.id.wv);
        // Links open inside this page rather than in a browser.
        wv.setWebViewClient(new WebViewClient());
        wv.loadUrl(KUrl.getGuideUrl(this));
    }
}
