package com.velleto.tvhome;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/** شاشة قفل التطبيقات: لوحة PIN معروضة في WebView (lock.html). */
public class LockActivity extends Activity {
    private WebView web;
    private String pkg = "";
    private String reason = "lock";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        readIntent(getIntent());

        web = new WebView(this);
        web.setBackgroundColor(0xFF06140F);
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setTextZoom(100);
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(new Bridge(), "Lock");
        setContentView(web);
        web.loadUrl("file:///android_asset/lock.html");
        web.requestFocus();
    }

    private void readIntent(Intent i) {
        if (i == null) return;
        if (i.getStringExtra("pkg") != null) pkg = i.getStringExtra("pkg");
        if (i.getStringExtra("reason") != null) reason = i.getStringExtra("reason");
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        readIntent(i);
        // الصفحة محملة قبل كده — نحدّث المحتوى بدون ما نعيد تحميلها.
        if (web != null) web.evaluateJavascript("window.reload && window.reload()", null);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) { if (e.getAction() == KeyEvent.ACTION_UP) goHome(); return true; }
        return super.dispatchKeyEvent(e);
    }
    @Override public void onBackPressed() { goHome(); }

    private void goHome() {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /** أيقونة التطبيق كصورة PNG جوّه data: URI (الصفحة الرئيسية بتستعملها كمان). */
    static String icon(PackageManager pm, String pkg) throws Exception {
        Drawable d = pm.getApplicationIcon(pkg);
        Bitmap bmp = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 160, 160);
        d.draw(new Canvas(bmp));
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bo);
        return "data:image/png;base64," + Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
    }

    class Bridge {
        @JavascriptInterface public String info() {
            JSONObject o = new JSONObject();
            try {
                PackageManager pm = getPackageManager();
                String label = pkg, icon = "";
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                    label = pm.getApplicationLabel(ai).toString();
                    icon = icon(pm, pkg);
                } catch (Exception ignored) {}
                o.put("pkg", pkg);
                o.put("label", label);
                o.put("icon", icon);
                o.put("reason", reason);
                o.put("hash", St.p(LockActivity.this).getString("pinHash", ""));
                o.put("theme", St.p(LockActivity.this).getString("theme", "emerald"));
                o.put("usedMin", St.usedSec(LockActivity.this) / 60);
            } catch (Exception ignored) {}
            return o.toString();
        }
        @JavascriptInterface public void ok() {
            runOnUiThread(new Runnable() { public void run() {
                St.setUnlocked(LockActivity.this, pkg);
                finish();
            }});
        }
        @JavascriptInterface public void cancel() {
            runOnUiThread(new Runnable() { public void run() { goHome(); }});
        }
    }
}
