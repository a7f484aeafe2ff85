/*
 * Runs the Alexa sign-in in a WebView. onCreate loads the URL from the "authorize_url" extra, and
 * the WebViewClient sends every navigation through handleRedirect, which reads the code or error
 * from the redirect and finishes the activity. Every outcome passes through report, whose reported
 * flag lets only the first one reach the account's AmazonAlexaRequestListener. So the report(null,
 * null) in onDestroy becomes onCancel only when nothing was reported earlier. Listener calls run
 * on a pooled thread, never on the UI thread.
 */
package com.zentalia.lpvr.avslib.avsauthorize.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAlexaAccount;
import com.zentalia.lpvr.lpvrlistener.AmazonAlexaRequestListener;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

/**
 * The Login with Amazon page in a WebView. The redirect to LPAlexaAccount.DEFAULT_URL ends it: its
 * code goes to the account's request listener, an error to onFailure. Leaving the page any other
 * way is a cancel.
 */
public class AlexaLoginActivity extends Activity {

    private WebView webView;
    /**
     * Set by the first report; later calls return without calling the listener, including the one
     * from onDestroy after a success or an error.
     */
    private boolean reported;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // The WebResourceRequest form hands on to this one.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleRedirect(url);
            }
        });
        setContentView(webView);

        String authorizeUrl = getIntent().getStringExtra("authorize_url");
        if (TextUtils.isEmpty(authorizeUrl)) {
            // A missing or empty extra is reported as a failure, so the later report from
            // onDestroy is dropped and no cancel follows.
            report(null, new Exception("The authorize url is empty"));
            finish();
            return;
        }
        webView.loadUrl(authorizeUrl);
    }

    /**
     * @return true when url is the redirect, which the page then does not load
     */
    private boolean handleRedirect(String url) {
        // This is a prefix match, so DEFAULT_URL followed by "?code=abc" is handled, while any
        // other page returns false and loads normally.
        if (url == null || !url.startsWith(LPAlexaAccount.DEFAULT_URL)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String code = uri.getQueryParameter("code");
        // A redirect with neither a code nor error parameters still counts as a failure;
        // getQueryParameter gives null, so the message reads "Login failed: null null".
        if (!TextUtils.isEmpty(code)) {
            report(code, null);
        } else {
            report(null, new Exception("Login failed: " + uri.getQueryParameter("error")
                    + " " + uri.getQueryParameter("error_description")));
        }
        finish();
        return true;
    }

    /**
     * Reported once, from a worker thread, since the code exchange runs on the caller's thread.
     */
    private void report(final String code, final Exception error) {
        if (reported) {
            return;
        }
        reported = true;
        // The listener is looked up on the calling thread, before the task is queued.
        final AmazonAlexaRequestListener listener = LPAVSManager.getInstance(this).getAccount().getAmazonAlexaRequestListener();
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                if (code != null) {
                    listener.onSuccess(code);
                } else if (error != null) {
                    Log.i("AVS_TAG", "AlexaLoginActivity : " + error.getMessage());
                    listener.onFailure(error);
                } else {
                    // Reached only from the report(null, null) in onDestroy, when no earlier
                    // outcome was reported.
                    listener.onCancel();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        report(null, null);
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }
}
