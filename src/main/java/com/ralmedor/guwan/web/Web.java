/*
 * Opens the URL from the "href" extra in a JavaScript-enabled WebView. A progress bar shows
 * between each page's start and finish callbacks. When no "title" extra is given, a
 * WebChromeClient renames the bar to each title the page reports. The request carries
 * Config.WenWan in a "WenWan" header.
 */
package com.ralmedor.guwan.web;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralmedor.guwan.R;
import com.ralmedor.guwan.base.ActivityBase;
import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.tool.Title;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the page of the "href" extra, titled by the "title" extra or else by the page's own title,
 * sending the WenWan header.
 */
public class Web extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);
        String title = getIntent().getStringExtra("title");
        // Final because the chrome client below renames this same bar; a missing title starts it
        // as an empty string.
        final Title bar = new Title().init(this).name(title == null ? "" : title);

        final ProgressBar loading = (ProgressBar) findViewById(R.id.loading);
        WebView webView = (WebView) findViewById(R.id.wv_web);
        webView.getSettings().setJavaScriptEnabled(true);
        // These callbacks fire for every page this view loads, including links followed inside it,
        // so the bar shows for each load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loading.setVisibility(View.GONE);
            }
        });
        if (title == null) {
            // No title given: the page's own title shows.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String name) {
                    bar.name(name);
                }
            });
        }
        // The headers go with this initial load only; pages reached later inside the WebView are
        // requested without them.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("WenWan", Config.WenWan);
        webView.loadUrl(getIntent().getStringExtra("href"), headers);
    }
}
