// Stand-in for Capacitor's BridgeActivity: the framework that hosts the web app is served only
// as Gradle source needing AppCompat and androidx.webkit, which nothing here builds. It just
// creates the WebView that MainActivity tunes; no page, plugins or config are loaded.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(webView);
    }
}
