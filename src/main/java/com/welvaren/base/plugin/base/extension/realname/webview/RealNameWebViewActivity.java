/*
 * Shows the real-name web page full screen and reports at most one outcome to a listener. The
 * outcome is finish from the page's JavaScript bridge, cancel by back or the Skip button, a load
 * error, or a timeout when the page has not finished within 15 seconds. start parks the listener
 * in a static field that onCreate moves into the instance, so this screen must be created before
 * another start call. Every outcome goes through end, which clears the listener, stops the timeout
 * and closes the screen.
 */
package com.welvaren.base.plugin.base.extension.realname.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * 实名制网页：页面通过 JavaScript 桥 window.RealNameBridge.finish() 告知提交完成
 */
public class RealNameWebViewActivity extends Activity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_CANCELABLE = "cancelable";
    public static final String EXTRA_SHOW_SKIP_BUTTON = "showSkipButton";
    /** name of the JavaScript object the page calls */
    public static final String JS_BRIDGE = "RealNameBridge";
    /**
     * onPageFinished must arrive within fifteen seconds of loadUrl, or the timeout runs.
     */
    private static final long LOAD_TIMEOUT_MS = 15000;

    public interface IRealNameWebViewListener {
        void onRealNameFinish();

        void onRealNameCancel();

        void onRealNameLoadError();

        void onRealNameTimeOut();
    }

    /** handed from start to the new screen, which takes it in onCreate */
    private static IRealNameWebViewListener pendingListener;

    private IRealNameWebViewListener listener;
    private boolean cancelable;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted with the delay in onCreate, and removed when the page finishes, on any outcome, or on
     * destroy.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            IRealNameWebViewListener l = end();
            if (l != null) {
                l.onRealNameTimeOut();
            }
        }
    };

    public static void start(Activity activity, String url, String type, boolean cancelable,
                             boolean showSkipButton, IRealNameWebViewListener listener) {
        pendingListener = listener;
        Intent intent = new Intent(activity, RealNameWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_CANCELABLE, cancelable);
        intent.putExtra(EXTRA_SHOW_SKIP_BUTTON, showSkipButton);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taking and clearing the static field hands the listener to this instance only. A screen
        // recreated later finds null and reports nothing.
        listener = pendingListener;
        pendingListener = null;
        // Defaults to false, so back is ignored unless the caller asked for a cancelable screen.
        cancelable = getIntent().getBooleanExtra(EXTRA_CANCELABLE, false);

        FrameLayout root = new FrameLayout(this);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void finish() {
                // Bridge calls arrive on a WebView background thread, so the result is posted to
                // the main looper before the screen closes.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        IRealNameWebViewListener l = end();
                        if (l != null) {
                            l.onRealNameFinish();
                        }
                    }
                });
            }
        }, JS_BRIDGE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A finished load only stops the timeout. The screen stays open until the page
                // calls the bridge or the user leaves.
                handler.removeCallbacks(timeout);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                IRealNameWebViewListener l = end();
                if (l != null) {
                    l.onRealNameLoadError();
                }
            }
        });
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Skip reports the same onRealNameCancel as back, whether or not the screen is cancelable.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_SKIP_BUTTON, false)) {
            Button skip = new Button(this);
            skip.setText("Skip");
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IRealNameWebViewListener l = end();
                    if (l != null) {
                        l.onRealNameCancel();
                    }
                }
            });
            root.addView(skip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        setContentView(root);

        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
        handler.postDelayed(timeout, LOAD_TIMEOUT_MS);
    }

    @Override
    public void onBackPressed() {
        // Back does nothing on a screen that may not be cancelled.
        if (cancelable) {
            IRealNameWebViewListener l = end();
            if (l != null) {
                l.onRealNameCancel();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the timeout so it cannot run end after the screen is gone, for example when the
        // system finishes it.
        handler.removeCallbacks(timeout);
        super.onDestroy();
    }

    /**
     * Closes the screen and hands back its listener the first time only, so one screen reports
     * one outcome.
     */
    private IRealNameWebViewListener end() {
        IRealNameWebViewListener l = listener;
        listener = null;
        handler.removeCallbacks(timeout);
        // finish is called every time, but a second outcome finds the listener null, so callers
        // report nothing.
        finish();
        return l;
    }
}
