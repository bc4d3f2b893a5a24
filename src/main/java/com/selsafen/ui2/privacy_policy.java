/*
 * Shows the privacy policy page from policyUrl in a WebView under an action bar whose Up button
 * closes the screen. onCreate sets up the view and installs LoadingWebViewClient. That client
 * shows the progress bar when a page starts and hides it one second after the page finishes. It
 * skips the hide if another load has started in that time.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.dialer.saharavoicetelecom.R;

public class privacy_policy extends Activity {

    private String policyUrl = "http://203.0.113.10/PRIVACYPOLICY/policy?policyName=Mass%20Dialer";

    private WebView webView;

    /**
     * Shared with both inner client classes, which show and hide it as pages load.
     */
    ProgressBar progressBar;

    // Up navigation closes the screen
    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The action bar is tinted with the call_button colour resource.
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.call_button)));
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new LoadingWebViewClient());
        webView.loadUrl(policyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
    }

    /**
     * Returning true after loading the link in the same WebView keeps every followed link inside
     * this screen.
     */
    public class PolicyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }
    }

    final class LoadingWebViewClient extends PolicyWebViewClient {

        /**
         * Set on each page start and cleared on each finish; hideProgressTask reads it to tell
         * whether a newer load is under way.
         */
        boolean loading = false;

        // Hides the progress bar unless a new page load started in the meantime
        Runnable hideProgressTask = new Runnable() {
            @Override
            public void run() {
                if (!loading) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        };

        @Override
        public void onPageFinished(WebView view, String url) {
            // The parent's immediate hide is skipped; the delayed task hides the bar.
            loading = false;
            // If a redirect or link starts a new load within the second, loading is true again
            // when the task runs, and the bar stays visible.
            progressBar.postDelayed(hideProgressTask, 1000);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The parent adds nothing here beyond the base WebViewClient call.
            super.onPageStarted(view, url, favicon);
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
        }
    }

}
