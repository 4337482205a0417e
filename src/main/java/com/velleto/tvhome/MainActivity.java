/*
 * Shows index.html full-screen in a WebView as the home screen and hands the page a bridge named
 * Home for apps, launching, input dialogs, settings, wallpapers, the phone remote and updates. Two
 * static volatile fields hold the instance whose page was built last (open) and the one now
 * resumed (front). The static helpers callJs, reloadForRestore and pressKey read those fields from
 * any thread and post the work to that instance's UI thread. Settings the page changes are written
 * through St, then saved as a backup and the dialog language is reapplied.
 */
package com.velleto.tvhome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/** الشاشة الرئيسية: صفحة index.html في WebView، والجسر (Home) اللي بيوصلها بباقي التطبيق. */
public class MainActivity extends Activity {
    /**
     * Request code for the image permission. A result carrying it triggers a rescan, but only when
     * NiceUi does not claim the result first.
     */
    private static final int REQ_FILES = 79;
    /** الشاشة المفتوحة (لـ callJs)، واللي قدّام دلوقتي (لـ pressKey). */
    private static volatile MainActivity open, front;
    private WebView web;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The window feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Runs before the page loads so that NiceUi cards follow the saved "lang" setting, which
        // defaults to "ar" (Arabic).
        language();
        web = SaverDream.page(this);
        web.addJavascriptInterface(new Bridge(), "Home");
        setContentView(web);
        // Set before loadUrl and scan, so that callJs from the scan callback finds this instance.
        open = this;
        web.loadUrl("file:///android_asset/index.html");
        web.requestFocus();
        // ريموت الموبايل لازم يرد حتى قبل ما خدمة القفل تتفعّل
        Remote.ensure(this);
        // صلاحية الصور بنطلبها مرة واحدة، بس على الأنظمة اللي بتطلبها
        String perm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "android.permission.READ_MEDIA_IMAGES"
                : "android.permission.READ_EXTERNAL_STORAGE";
        // The askedFiles flag is written before asking, so after a denial the request is never
        // repeated, even across restarts. Below M there is no runtime request at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED
                && !St.p(this).getBoolean("askedFiles", false)) {
            St.p(this).edit().putBoolean("askedFiles", true).apply();
            requestPermissions(new String[]{perm}, REQ_FILES);
        }
        // Runs whether or not the permission is held; after a grant, onRequestPermissionsResult
        // scans again.
        scan();
    }

    @Override protected void onResume() { super.onResume(); front = this; }
    /**
     * Checks identity so that a newer home instance that has already resumed keeps its place in
     * front.
     */
    @Override protected void onPause() { if (front == this) front = null; super.onPause(); }
    @Override protected void onDestroy() {
        // Clears the statics only if they still point here, so a newer instance's registration
        // survives this one's teardown.
        if (open == this) open = null;
        if (front == this) front = null;
        web.destroy();
        super.onDestroy();
    }

    // الشاشة الرئيسية متقفلش بـ Back: الصفحة هي اللي بتقفل اللي مفتوح فيها
    @Override public void onBackPressed() { callJs("window.onBack && onBack()"); }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // NiceUi gets first claim on results (such as the voice screen's); only unclaimed results
        // go to the default handling.
        if (!NiceUi.onResult(req, res, data)) super.onActivityResult(req, res, data);
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        // A true from NiceUi means it handled the permission, so the wallpaper rescan is skipped.
        if (!NiceUi.onPermission(this, req, grants) && req == REQ_FILES) scan();
    }

    private void scan() {
        Walls.scan(this, new Runnable() { public void run() { callJs("window.onWalls && onWalls()"); } });
    }

    /** يدّي الصفحة دوسة مفتاح، بس لو الشاشة الرئيسية قدّام ومفيش شاشة توقف شغالة. */
    static boolean pressKey(final int code) {
        final MainActivity a = front;
        // Returns false when no home screen is resumed or the screensaver is active, so the caller
        // knows the key was not delivered.
        if (a == null || SaverDream.active) return false;
        a.runOnUiThread(new Runnable() { public void run() {
            // Sends a full press, down and then up, because the page reacts to key-down.
            a.web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            a.web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }});
        return true;
    }

    /** يشغّل سكربت في الصفحة المفتوحة؛ مفيش صفحة = مفيش حاجة. */
    static void callJs(final String js) {
        final MainActivity a = open;
        if (a == null) return;
        // Re-checks open when the task runs: the activity may have been replaced or destroyed
        // after the post, and its WebView already destroyed.
        a.runOnUiThread(new Runnable() { public void run() { if (open == a) a.web.evaluateJavascript(js, null); } });
    }

    /** الخلفية اللي اترفعت من الموبايل. */
    static File userWall(Context c) { return new File(c.getFilesDir(), "wall_user.jpg"); }

    /** يعيد تحميل الصفحة عشان تطبّق الاستعادة اللي في الطابور؛ من غير صفحة، الاستعادة تستنى أول فتح. */
    static void reloadForRestore() {
        final MainActivity a = open;
        if (a == null) return;
        a.runOnUiThread(new Runnable() { public void run() { if (open == a) a.web.reload(); } });
    }

    /**
     * Null becomes an empty JavaScript string literal, so q(null) yields "" and the generated call
     * stays valid.
     */
    private static String q(String s) { return JSONObject.quote(s == null ? "" : s); }

    /** النوافذ (NiceUi) بلغة الإعدادات. */
    private void language() { NiceUi.en = "en".equals(St.p(this).getString("lang", "ar")); }

    /** يحفظ الإعدادات في النسخة الاحتياطية ويطبّق اللغة. */
    private void saved() {
        Backup.save(this, St.backup(this).toString());
        language();
    }

    class Bridge {
        private final Activity act = MainActivity.this;
        private void ui(Runnable r) { runOnUiThread(r); }

        @JavascriptInterface public String apps() {
            try {
                JSONArray a = Remote.apps(act);
                // Adds an icon to each app. If one lookup fails, that app gets "" and the rest of
                // the list is kept; any other failure returns "[]".
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    try { o.put("icon", LockActivity.icon(getPackageManager(), o.getString("pkg"))); }
                    catch (Exception ignored) { o.put("icon", ""); }
                }
                return a.toString();
            } catch (Exception e) { return "[]"; }
        }
        @JavascriptInterface public void launch(String pkg) {
            PackageManager pm = getPackageManager();
            // The TV launch intent is preferred, with the ordinary one as fallback. With neither,
            // nothing happens and the page is not told.
            Intent li = pm.getLeanbackLaunchIntentForPackage(pkg);
            if (li == null) li = pm.getLaunchIntentForPackage(pkg);
            if (li == null) return;
            // حارس الإقلاع ميرجّعش تطبيق لسه فاتحينه من هنا
            St.p(act).edit().putLong("launchAt", System.currentTimeMillis()).apply();
            // Needed because the result is started outside this task's own stack.
            li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(li);
        }
        @JavascriptInterface public void iptv(String section, String query) { Remote.openIptv(act, section, query); }
        @JavascriptInterface public void input(final String id, final String title, final String initial,
                                               final int type, final boolean mic) {
            // JavascriptInterface methods run off the UI thread, so the dialog is built on it.
            ui(new Runnable() { public void run() {
                NiceUi.input(act, title, initial, type, null,
                        v -> callJs("window.onInput && onInput(" + q(id) + "," + q(v) + ")"), null, mic);
            }});
        }
        @JavascriptInterface public void voice() {
            ui(new Runnable() { public void run() {
                NiceUi.voice(act, t -> Remote.openIptv(act, "search", t), null);
            }});
        }
        @JavascriptInterface public void message(final String title, final String body) {
            ui(new Runnable() { public void run() { NiceUi.message(act, title, body, null); } });
        }
        @JavascriptInterface public void colors(String accent, String panel, String text) { NiceUi.colors(accent, panel, text); }

        @JavascriptInterface public String settings() { return St.backup(act).toString(); }
        /** إعداد أو أكتر اتغيّروا من الصفحة: نكتبهم ونحفظ النسخة. */
        @JavascriptInterface public void save(String json) {
            // Malformed JSON is dropped silently: nothing is written and no backup is saved.
            try { St.restore(act, new JSONObject(json)); saved(); } catch (Exception ignored) {}
        }
        /** استعادة في الطابور (من الموبايل): بتتسحب مرة وتتطبّق؛ "" لو مفيش. */
        @JavascriptInterface public String restore() {
            // The queued value is taken before it is parsed, so a malformed one returns "" and is
            // not offered again.
            String s = Backup.take(act);
            if (s.length() == 0) return "";
            try { St.restore(act, new JSONObject(s)); saved(); return s; } catch (Exception e) { return ""; }
        }

        @JavascriptInterface public String walls() { return Walls.cached(act).toString(); }
        @JavascriptInterface public void scan() { MainActivity.this.scan(); }
        @JavascriptInterface public String folder() { return Walls.folderHint(act); }
        @JavascriptInterface public String userWall() {
            File f = MainActivity.userWall(act);
            // The modification time after "?" changes the string whenever a new wallpaper
            // overwrites the file.
            return f.exists() ? f.getAbsolutePath() + "?" + f.lastModified() : "";
        }

        @JavascriptInterface public String remote() { return Remote.info(act).toString(); }
        /**
         * Replaces the pairing token and then returns the remote info with the new code in it.
         */
        @JavascriptInterface public String newCode() { Remote.newToken(act); return remote(); }

        @JavascriptInterface public int crashes() { return Crash.count(); }
        @JavascriptInterface public void clearCrashes() { Crash.clear(); }
        @JavascriptInterface public void update() {
            Updater.installAvailable(act, new Runnable() { public void run() { callJs("window.onUpdateDone && onUpdateDone()"); } });
        }
        @JavascriptInterface public boolean sleep() { return LockService.sleepScreen(); }
    }
}
