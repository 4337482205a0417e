/*
 * Shows the launcher page in dream mode as the system screensaver, and records whether it is on
 * screen in a static flag that other code can read. Setup happens when the view is attached and
 * teardown when it is detached. Key presses and a JavaScript call both end the dream through
 * finish().
 */
package com.velleto.tvhome;

import android.service.dreams.DreamService;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Android DreamService = system screensaver. Shows the launcher page in
 * "#dream" mode in a full-screen, interactive, bright dream; any key release
 * or the page's Dream.wake() call ends it.
 */
public class SaverDream extends DreamService {
    /** true while the system dream is on screen. */
    static volatile boolean active;
    private WebView web;

    @Override public void onDreamingStarted() { super.onDreamingStarted(); active = true; }
    @Override public void onDreamingStopped() { active = false; super.onDreamingStopped(); }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Without interactive mode the system would end the dream by itself on input, and
        // dispatchKeyEvent below would never run.
        setInteractive(true);           // receive key events ourselves
        setFullscreen(true);
        setScreenBright(true);

        web = page(this);
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface public void wake() {
                // WebView calls interface methods off the UI thread, so finish() is posted back to
                // the view's thread.
                web.post(new Runnable() { @Override public void run() { finish(); } });
            }
        }, "Dream");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html#dream");
    }

    /** The launcher page's WebView, set up the same way for the dream and for MainActivity. */
    static WebView page(android.content.Context c) {
        WebView web = new WebView(c);
        web.setBackgroundColor(0xFF06140F);
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        s.setTextZoom(100);
        web.setWebViewClient(new WebViewClient());
        return web;
    }

    // every key is consumed; releasing any key ends the dream
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Returning true for every event consumes both the press and the release, so the key never
        // reaches the app behind the dream.
        if (e.getAction() == KeyEvent.ACTION_UP) finish();
        return true;
    }

    @Override public void onDetachedFromWindow() {
        // Destroying the WebView frees its resources; the null check guards against a detach
        // without an attach.
        if (web != null) { web.destroy(); web = null; }
        super.onDetachedFromWindow();
    }
}
