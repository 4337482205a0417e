/*
 * Checks a JSON manifest for newer builds of two fixed packages, downloads their apks into a cache
 * folder and installs them through PackageInstaller, reporting progress with toasts.
 * installAvailable runs on a background thread. There check fetches the manifest through get,
 * compares each entry's code with the installed versionCode from ver, and caches the list in
 * preferences. Each listed apk is then fetched by download and handed to install. install commits
 * a session whose result arrives later as a broadcast to InstallReceiver, which opens the confirm
 * screen or toasts the outcome. The preference keys updUrl, updLast and updAvail are shared by
 * url, check, versions and the receiver.
 */
package com.velleto.tvhome;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Update checker and installer. A JSON manifest (versions.json) lists
 * each package's latest version code and apk url. We compare installed vs
 * latest; newer apks are downloaded to our cache and handed to PackageInstaller.
 *
 * Manifest format:
 * {
 *   "iptv":     { "code": 5, "name": "1.0.4", "url": "https://.../iptv-v5.apk", "notes": "..." },
 *   "launcher": { "code": 3, "name": "1.0.2", "url": "https://.../home-v3.apk" }
 * }
 */
class Updater {
    static final String TAG = "TVHOME";
    static final String DEFAULT_URL = "https://updates.example/updates/versions.json";
    static final String LAUNCHER = "com.velleto.tvhome";
    static final String IPTV = "com.velleto.play";

    /**
     * Single accessor for the preferences holding the updater keys; it delegates to St.p.
     */
    static SharedPreferences p(Context c) { return St.p(c); }
    /**
     * An unset or empty stored value falls back to DEFAULT_URL.
     */
    static String url(Context c) {
        String u = p(c).getString("updUrl", "");
        return u.length() > 0 ? u : DEFAULT_URL;
    }
    /**
     * Null stores an empty string, which sends url() back to the default; other values are trimmed
     * before saving.
     */
    static void setUrl(Context c, String u) { p(c).edit().putString("updUrl", u == null ? "" : u.trim()).apply(); }

    /** Current installed versions plus the cached "available" result, for the UI. */
    static JSONObject versions(Context c) {
        // Fields are added in order, and any exception stops the rest while the partial object is
        // still returned; e.g. a corrupt updAvail string leaves avail missing but keeps launcher,
        // iptv, url and lastCheck.
        JSONObject out = new JSONObject();
        try {
            out.put("launcher", ver(c, LAUNCHER));
            out.put("iptv", ver(c, IPTV));
            out.put("url", url(c));
            // Zero means check has never saved a time.
            out.put("lastCheck", p(c).getLong("updLast", 0));
            String avail = p(c).getString("updAvail", "");
            out.put("avail", avail.length() > 0 ? new JSONArray(avail) : new JSONArray());
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * A package that is not installed makes getPackageInfo throw, giving {"installed":false} with
     * no code; check reads that as code 0, so any manifest code above 0 counts as newer.
     */
    static JSONObject ver(Context c, String pkg) {
        JSONObject o = new JSONObject();
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(pkg, 0);
            o.put("installed", true);
            o.put("code", pi.versionCode);
            o.put("name", pi.versionName);
        } catch (Exception e) {
            try { o.put("installed", false); } catch (Exception ignored) {}
        }
        return o;
    }

    /** Fetch the manifest and return the packages with a newer version code. Caches the result. */
    static JSONArray check(Context c) throws Exception {
        // Throws "nourl" for an empty url, which installAvailable turns into its own toast.
        String u = url(c);
        if (u.length() == 0) throw new Exception("nourl");
        String body = new String(get(u), "UTF-8");
        JSONObject m = new JSONObject(body.trim());
        JSONArray avail = new JSONArray();
        // Only these two keys are read and each maps to one fixed package name; other manifest
        // keys are ignored.
        String[] keys = {"iptv", "launcher"};
        for (String key : keys) {
            JSONObject entry = m.optJSONObject(key);
            if (entry == null) continue;
            String pkg = key.equals("iptv") ? IPTV : LAUNCHER;
            JSONObject cur = ver(c, pkg);
            // Example: manifest code 5 for iptv with 4 installed gives 5 > 4, so it is listed if
            // its url is non-empty; with 5 installed it is skipped; a missing code defaults to 0
            // and never qualifies.
            int latest = entry.optInt("code", 0);
            int have = cur.optInt("code", 0);
            if (latest > have && entry.optString("url").length() > 0) {
                JSONObject a = new JSONObject();
                a.put("pkg", pkg);
                a.put("key", key);
                a.put("code", latest);
                a.put("name", entry.optString("name"));
                // A bare name such as iptv-v5.apk ends up beside versions.json, while an absolute
                // url replaces the base entirely.
                a.put("url", new URL(new URL(u), entry.optString("url")).toString()); // resolve relative urls against the manifest
                a.put("notes", entry.optString("notes"));
                avail.put(a);
            }
        }
        // The time and list are saved even when the list is empty, so each successful check
        // replaces the UI's cache; a failed fetch or parse throws first and leaves the previous
        // cache.
        p(c).edit().putLong("updLast", System.currentTimeMillis()).putString("updAvail", avail.toString()).apply();
        return avail;
    }

    /** Update check, then download and install of each available update in turn. */
    static void installAvailable(final Context c, final Runnable done) {
        // Network and file work run on a thread named "updater", and updates are installed in key
        // order, iptv before launcher. The finally block posts done to the main looper on every
        // path, including early returns and errors.
        new Thread(new Runnable() { @Override public void run() {
            try {
                JSONArray avail = check(c);
                if (avail.length() == 0) { toast(c, "مفيش تحديث جديد. كله آخر إصدار ✓"); return; }
                for (int i = 0; i < avail.length(); i++) {
                    JSONObject a = avail.getJSONObject(i);
                    toast(c, "بيحمّل تحديث " + (a.optString("key").equals("iptv") ? "IPTV" : "Madar Home") + " ...");
                    // Each apk is named after its manifest key, so a later download overwrites the
                    // earlier file for that key.
                    File dst = new File(dir(c), a.optString("key") + ".apk");
                    download(a.optString("url"), dst);
                    // install returns once the session is committed, not when installation ends;
                    // the first error string stops the loop and later updates are not attempted.
                    String err = install(c, dst);
                    if (err != null) { toast(c, err); return; }
                }
            } catch (Exception e) {
                Log.w(TAG, "update", e);
                toast(c, "nourl".equals(e.getMessage()) ? "مفيش رابط تحديث متسجّل. ضيفه من صفحة الموبايل ← تحديث"
                        : "مقدرناش نجيب التحديث: " + e.getMessage());
            } finally { if (done != null) new Handler(Looper.getMainLooper()).post(done); }
        }}, "updater").start();
    }

    /**
     * Creates cache/upd on first use; all downloads share it.
     */
    static File dir(Context c) { File d = new File(c.getCacheDir(), "upd"); if (!d.exists()) d.mkdirs(); return d; }

    /**
     * Follows at most 8 redirects by hand, resolving each Location against the current url, then
     * throws "redirects"; a 3xx without Location falls through to reading the body.
     */
    static byte[] get(String u) throws Exception {
        for (int hop = 0; hop < 8; hop++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(u).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15000); conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", "TvHome");
            int code = conn.getResponseCode();
            if (code >= 300 && code < 400 && conn.getHeaderField("Location") != null) {
                u = new URL(new URL(u), conn.getHeaderField("Location")).toString(); conn.disconnect(); continue;
            }
            // Any 4xx or 5xx throws "HTTP <code>", and installAvailable shows that message in its
            // toast.
            if (code >= 400) throw new Exception("HTTP " + code);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bb = new ByteArrayOutputStream();
            byte[] tmp = new byte[16384]; int n;
            // Reading stops once more than 1048576 bytes are buffered, so a larger body is cut
            // after the chunk that crosses that size.
            try { while ((n = in.read(tmp)) > 0) { bb.write(tmp, 0, n); if (bb.size() > 1048576) break; } }
            finally { in.close(); conn.disconnect(); }
            return bb.toByteArray();
        }
        throw new Exception("redirects");
    }

    /**
     * Same redirect loop as get but with a 60 s read timeout, streaming straight into dst and
     * replacing any earlier file there.
     */
    static void download(String u, File dst) throws Exception {
        for (int hop = 0; hop < 8; hop++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(u).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15000); conn.setReadTimeout(60000);
            conn.setRequestProperty("User-Agent", "TvHome");
            int code = conn.getResponseCode();
            if (code >= 300 && code < 400 && conn.getHeaderField("Location") != null) {
                u = new URL(new URL(u), conn.getHeaderField("Location")).toString(); conn.disconnect(); continue;
            }
            if (code >= 400) throw new Exception("HTTP " + code);
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(dst);
            byte[] tmp = new byte[65536]; int n;
            // An IO error mid-stream leaves a partial file; the streams are still closed and the
            // exception reaches installAvailable.
            try { while ((n = in.read(tmp)) > 0) out.write(tmp, 0, n); }
            finally { out.close(); in.close(); conn.disconnect(); }
            return;
        }
        throw new Exception("redirects");
    }

    /** Hand the apk to PackageInstaller. Null on success, else an error message. */
    static String install(Context c, File apk) {
        try {
            PackageManager pm = c.getPackageManager();
            // Parsing the archive first rejects a file that is not a valid apk before any session
            // is created.
            PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            if (info == null) return "الملف ده مش تطبيق أندرويد سليم";
            // Only the two known package names are accepted, whatever the manifest url pointed to.
            if (!LAUNCHER.equals(info.packageName) && !IPTV.equals(info.packageName))
                return "الملف ده مش Madar Home ولا Madar Play، فمش هيتسطّب من هنا";
            // From Android 8 the app needs the per-app unknown-sources permission; without it the
            // settings page for this package is opened and an error is returned, so the user has
            // to retry after granting it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !pm.canRequestPackageInstalls()) {
                Intent ps = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + c.getPackageName()));
                ps.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { c.startActivity(ps); } catch (Exception ignored) {}
                return "لازم تسمح لـ Madar Home يسطّب تحديثات مرة واحدة: فعّل الاختيار اللي ظهر، وبعدين جرّب تاني";
            }
            PackageInstaller pi = pm.getPackageInstaller();
            PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            sp.setAppPackageName(info.packageName);
            sp.setSize(apk.length());
            // The session id doubles as the PendingIntent request code, so sessions get separate
            // PendingIntents instead of FLAG_UPDATE_CURRENT overwriting one another's extras.
            int sid = pi.createSession(sp);
            PackageInstaller.Session s = pi.openSession(sid);
            OutputStream out = s.openWrite("app.apk", 0, apk.length());
            InputStream in = new FileInputStream(apk);
            byte[] tmp = new byte[65536]; int n;
            try { while ((n = in.read(tmp)) > 0) out.write(tmp, 0, n);
                // fsync flushes the written bytes before commit; on any failure the streams close,
                // the session is abandoned and the outer catch turns the exception into an error
                // string.
                s.fsync(out);
            } catch (Exception e) { in.close(); out.close(); s.abandon(); throw e; }
            in.close(); out.close();
            Intent cb = new Intent(c, InstallReceiver.class);
            // Label and version ride in the callback intent so the receiver can name the app
            // without reading the apk again.
            cb.putExtra("label", LAUNCHER.equals(info.packageName) ? "Madar Home" : "IPTV");
            cb.putExtra("ver", info.versionName);
            // Android 12+ needs an explicit mutability flag; the installer fills in the status extras.
            int mut = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            PendingIntent pend = PendingIntent.getBroadcast(c, sid, cb, mut | PendingIntent.FLAG_UPDATE_CURRENT);
            // commit returns at once; the outcome is delivered to InstallReceiver through this
            // sender.
            s.commit(pend.getIntentSender());
            s.close();
            return null;
        } catch (Exception e) { Log.w(TAG, "install", e); return "التسطيب وقف: " + e.getMessage(); }
    }

    /**
     * Posted to the main looper because callers run on the updater thread; the application context
     * is used for the toast.
     */
    static void toast(final Context c, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
            Toast.makeText(c.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }});
    }

    public static class InstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            // A missing status reads as -999, which falls into the generic failure branch.
            int st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
            String label = i.getStringExtra("label");
            String ver = i.getStringExtra("ver");
            // The installer supplies a confirm activity in EXTRA_INTENT, and starting it from a
            // receiver needs FLAG_ACTIVITY_NEW_TASK; the final status comes in a later broadcast.
            if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent conf = i.getParcelableExtra(Intent.EXTRA_INTENT);
                if (conf != null) { conf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // let the user confirm the install
                    try { c.startActivity(conf); } catch (Exception e) { Log.w(TAG, "confirm", e); } }
                return;
            }
            if (st == PackageInstaller.STATUS_SUCCESS) {
                // Success also empties updAvail, so versions() stops reporting the pending update.
                Toast.makeText(c, label + " اتحدّث لـ " + ver + " ✓", Toast.LENGTH_LONG).show();
                // clear the cached "new version" notice
                try { St.p(c).edit().putString("updAvail", "").apply(); } catch (Exception ignored) {}
            } else if (st == PackageInstaller.STATUS_FAILURE_ABORTED) {
                return; // user backed out of the confirm dialog, no toast
            } else {
                String msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                // The different-key explanation is appended only when the system message mentions
                // signatures.
                Toast.makeText(c, "تحديث " + label + " ما اتسطّبش" + (msg != null && (msg.contains("SIGNATURE") || msg.contains("signatures")) ? ": النسخة دي متوقّعة بمفتاح مختلف" : ""), Toast.LENGTH_LONG).show();
            }
        }
    }
}
