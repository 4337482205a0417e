/*
 * Runs the phone-remote web server and maps each request to an action on the TV. ensure() starts a
 * single MiniHttp server whose handler is route() and whose upload decider chooses where uploaded
 * bodies are spooled. Static assets are open, and every /api/ path must pass the lockout check and
 * then codeOk(). Past that point, requests type text, inject keys and pointer moves, launch apps,
 * install uploads, or are forwarded to the IPTV player's local server by iptv(). The server
 * handle, the application context, the failure table and the pointer position are static and
 * shared by all requests.
 */
package com.velleto.tvhome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Phone remote: a LAN web page on :8765 driving this launcher and proxying
 * IPTV requests to 127.0.0.1:8766 (see MiniHttp).
 *  - the page and its scripts are served from assets;
 *  - every /api/ request must carry the random token (?k=), compared in
 *    constant time;
 *  - repeated wrong tokens from one address lock that address out for a while.
 */
class Remote {
    /**
     * Listening port; info() builds the phone URL and the "ip:port" hint from it.
     */
    static final int PORT = 8765;

    private static MiniHttp http;
    private static Context app;

    // remote address -> {fails, lockedUntil}
    private static final HashMap<String, long[]> FAILS = new HashMap<>();
    /**
     * After 8 consecutive wrong codes from one address, that address is refused for 10 minutes
     * (600000 ms).
     */
    private static final int MAX_FAILS = 8;
    private static final long LOCK_MS = 10 * 60 * 1000;
    /**
     * Starts at the centre of a 1920x1080 screen and persists between requests, so /api/mouse
     * dx/dy values are applied relative to the last position.
     */
    private static int mx = 960, my = 540;           // remote mouse position

    /**
     * Can be called repeatedly: it only builds a new server when none is running, and a failed
     * start leaves http null so the next call tries again.
     */
    static synchronized void ensure(Context c) {
        // Refreshed on every call, even when the server is already up, because route(), codeOk()
        // and the upload targets all read it.
        app = c.getApplicationContext();
        if (http != null && http.isRunning()) return;
        try {
            // Passing null as the first argument is left to MiniHttp; every request goes to
            // route().
            http = new MiniHttp(null, PORT, new MiniHttp.Handler() {
                @Override public MiniHttp.Res handle(MiniHttp.Req r) throws Exception { return route(r); }
            });
            // Decides before the body is read: a File means the body is spooled there and exposed
            // as r.bodyFile, while null means nothing is spooled.
            http.setUploads(new MiniHttp.UploadDecider() {
                @Override public File target(MiniHttp.Req r) {
                    if (!codeOk(r)) return null;                 // never spool for bad tokens
                    if (r.path.equals("/api/wallpaper"))
                        return new File(app.getFilesDir(), "wall_up.part");
                    if (r.path.equals("/api/upload"))
                        return new File(Updater.dir(app), "upload.apk");
                    return null;
                }
            });
            // Any failure while building or starting the server is logged and swallowed, so
            // callers never see an exception.
            http.start();
        } catch (Exception e) { Log.w("TVHOME", "remote server", e); http = null; }
    }

    /** is this remote address currently locked out for too many wrong codes? */
    static synchronized boolean blocked(String ip) {
        // A null address is looked up as "", the same key codeOk() records failures under. An
        // expired lock still leaves its entry in the map, but the time test returns false.
        long[] f = FAILS.get(ip != null ? ip : "");
        return f != null && f[1] > System.currentTimeMillis();
    }

    /**
     * Results: false if the address is locked; true on a match, which also clears the address's
     * failure record; otherwise one failure is counted and false is returned.
     */
    static boolean codeOk(MiniHttp.Req r) {
        String ip = r.remote != null ? r.remote : "";
        if (blocked(ip)) return false;
        String k = r.param("k");
        // MessageDigest.isEqual compares in constant time and returns false when the lengths
        // differ, so a short guess fails without revealing how many characters matched.
        boolean ok = k != null && MessageDigest.isEqual(
                token(app).getBytes(), k.getBytes());
        long now = System.currentTimeMillis();
        synchronized (Remote.class) {
            // The map is updated under the class lock because requests can arrive on several
            // threads and blocked() reads the same map.
            if (ok) { FAILS.remove(ip); return true; }
            long[] f = FAILS.get(ip);
            if (f == null) FAILS.put(ip, f = new long[2]);
            // Example: the 8th wrong code sets lockedUntil = now + 600000 and resets the counter
            // to 0, so once the lock expires another 8 failures are needed to lock again.
            if (++f[0] >= MAX_FAILS) { f[0] = 0; f[1] = now + LOCK_MS;
                Log.w("TVHOME", "remote: too many wrong codes from " + ip);
            }
        }
        return false;
    }

    /**
     * Creates and stores a token on first use, so the page URL and the server always agree on the
     * same value.
     */
    static String token(Context c) {
        String t = St.p(c).getString("rtoken", "");
        if (t.length() == 0) t = newToken(c);
        return t;
    }

    /**
     * Builds 6 characters, each drawn with SecureRandom from a 31-character alphabet, and saves
     * them under "rtoken". Calling this replaces the token, so links already shared stop working.
     */
    static String newToken(Context c) {
        SecureRandom rnd = new SecureRandom();
        String alphabet = "abcdefghjkmnpqrstuvwxyz23456789";   // typing-friendly
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 6; i++) b.append(alphabet.charAt(rnd.nextInt(alphabet.length())));
        St.p(c).edit().putString("rtoken", b.toString()).apply();
        return b.toString();
    }

    /**
     * Returns "" when no IPv4 address is found or when enumerating interfaces throws; info() then
     * leaves the url and short fields empty.
     */
    static String ip() {
        try {
            // prefer an IPv4 address on an active Wi-Fi / Ethernet interface
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                String name = ni.getName();
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!(a instanceof Inet4Address) || a.isLoopbackAddress()) continue;
                    // On the first pass, only interfaces whose names start with wlan or eth are
                    // accepted.
                    if (name.startsWith("wlan") || name.startsWith("eth")) return a.getHostAddress();
                }
            }
            // otherwise any non-loopback IPv4 address on any interface
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    /** URL + "ip:port" hint + status for the settings UI. */
    static JSONObject info(Context c) {
        // Fields added before an exception are kept, because the partially filled object is still
        // returned.
        JSONObject o = new JSONObject();
        try {
            String ip = ip();
            o.put("ip", ip);
            o.put("port", PORT);
            o.put("token", token(c));
            // The token is embedded in the URL so that opening it, for example from a QR code,
            // passes the ?k= check with no typing.
            o.put("url", ip.length() > 0 ? "http://" + ip + ":" + PORT + "/?k=" + token(c) : "");
            o.put("short", ip.length() > 0 ? ip + ":" + PORT : "");
            o.put("running", http != null && http.isRunning());
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * Matches path strings in order. Assets need no token. Paths outside /api/ get null, which
     * leaves the reply to MiniHttp. API paths with no match also return null.
     */
    private static MiniHttp.Res route(MiniHttp.Req r) throws Exception {
        String p = r.path;
        if (p.equals("/") || p.equals("/index.html"))
            return asset("remote.html", "text/html; charset=utf-8");
        if (p.equals("/qrcode.js"))
            return asset("qrcode.js", "application/javascript; charset=utf-8");
        if (p.equals("/font.woff2"))
            return asset("font.woff2", "font/woff2");
        // Anything past this line is an API call that is only handled once the lockout and code
        // checks below succeed.
        if (!p.startsWith("/api/")) return null;

        // a locked-out address gets 429 before the code is even checked
        if (blocked(r.remote)) return MiniHttp.Res.json(429, "{\"error\":\"wait\"}");
        // everything below needs the secret
        if (!codeOk(r)) return MiniHttp.Res.json(403, "{\"error\":\"code\"}");

        if (p.equals("/api/info")) {
            JSONObject o = new JSONObject();
            o.put("launcher", Updater.ver(app, "com.velleto.tvhome"));
            o.put("iptv", Updater.ver(app, "com.velleto.play"));
            o.put("typing", LockService.instance != null);
            o.put("name", St.p(app).getString("userName", ""));
            o.put("update", Updater.versions(app));
            return MiniHttp.Res.json(o.toString());
        }
        if (p.equals("/api/settings")) {
            // POST replaces the settings with a backup; any other method returns the current
            // backup as text.
            if ("POST".equals(r.method)) {
                String b = r.text();
                // This is only a shape check: at least 2 characters beginning with '{'.
                // Backup.queue receives the body unparsed.
                if (b == null || b.length() < 2 || b.charAt(0) != '{')   // must look like a JSON object
                    return MiniHttp.Res.json(400, "{\"error\":\"bad\"}");
                Backup.queue(app, b);
                MainActivity.reloadForRestore();
                return MiniHttp.Res.json("{\"ok\":true}");
            }
            return MiniHttp.Res.text(200, Backup.current(app));
        }
        if (p.equals("/api/report")) return MiniHttp.Res.text(200, Crash.report());
        if (p.equals("/api/type")) {
            // The body must be JSON, or the constructor throws and the exception goes up to
            // MiniHttp.
            JSONObject o = new JSONObject(r.text());
            String res = LockService.typeText(o.optString("text"), o.optBoolean("enter"));
            return MiniHttp.Res.json(new JSONObject().put("result", res).toString());
        }
        if (p.equals("/api/key")) {
            JSONObject o = new JSONObject(r.text());
            String res = remoteKey(o.optString("key"));
            return MiniHttp.Res.json(new JSONObject().put("result", res)
                    .put("inject", Inject.get(app).status).toString());
        }
        if (p.equals("/api/mouse")) {
            // relative pointer + optional tap / scroll
            JSONObject o = new JSONObject(r.text());
            DisplayMetrics dm = app.getResources().getDisplayMetrics();
            // The long side is used as the width in both orientations, so clamping matches a
            // landscape TV.
            int screenW = Math.max(dm.widthPixels, dm.heightPixels);   // long side as width
            int screenH = Math.min(dm.widthPixels, dm.heightPixels);
            if (o.has("dx") || o.has("dy")) synchronized (Remote.class) {
                int nx = mx + (int) Math.round(o.optDouble("dx", 0));
                int ny = my + (int) Math.round(o.optDouble("dy", 0));
                // Example on 1920x1080: mx=1900 with dx=50 clamps to 1916. The 4-pixel margin
                // keeps the tap point (mx+4) on screen.
                mx = Math.max(0, Math.min(screenW - 4, nx));
                my = Math.max(0, Math.min(screenH - 4, ny));
                LockService.pointer(mx, my);
            }
            // The tap is sent 4 pixels right of and below the stored position.
            if (o.optBoolean("tap")) Inject.get(app).cmd("input tap " + (mx + 4) + " " + (my + 4));
            if (o.has("scroll")) {       // vertical swipe from the pointer by the scroll amount
                int d = (int) Math.round(o.optDouble("scroll", 0));
                // Example: my=540 with scroll=100 swipes from y=540 to y=440. The end point is
                // held between 10 and screenH-10.
                int ny = Math.max(10, Math.min(screenH - 10, my - d));
                Inject.get(app).cmd("input swipe " + mx + " " + my + " " + mx + " " + ny + " 180");
            }
            return MiniHttp.Res.json(new JSONObject().put("x", mx).put("y", my)
                    .put("w", screenW).put("h", screenH).toString());
        }
        if (p.equals("/api/apps")) return MiniHttp.Res.json(apps(app).toString());
        if (p.equals("/api/icon")) {
            // app icon re-rendered as a small 96x96 PNG
            MiniHttp.Res res = new MiniHttp.Res();
            res.type = "image/png";
            // An unknown or missing pkg makes this call throw, so no image is produced.
            Drawable d =
                    app.getPackageManager().getApplicationIcon(r.param("pkg"));
            Bitmap bm = Bitmap.createBitmap(96, 96,
                    Bitmap.Config.ARGB_8888);
            // Bounds have to be set before draw; whatever the icon's size, it is scaled into the
            // 96x96 bitmap.
            d.setBounds(0, 0, 96, 96);
            d.draw(new Canvas(bm));
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, bo);
            res.body = bo.toByteArray();
            // The phone may cache each icon for a day (86400 s).
            res.h.put("Cache-Control", "max-age=86400");
            return res;
        }
        if (p.equals("/api/launch")) {
            String pkg = new JSONObject(r.text()).optString("pkg");
            PackageManager pm = app.getPackageManager();
            // The Leanback entry is tried first, then the normal launcher entry; 404 only when
            // neither exists.
            Intent li = pm.getLeanbackLaunchIntentForPackage(pkg);
            if (li == null) li = pm.getLaunchIntentForPackage(pkg);
            if (li == null) return MiniHttp.Res.json(404, "{\"error\":\"noapp\"}");
            // Required because the activity is started from the application context rather than
            // from an activity.
            li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(li);
            return MiniHttp.Res.json("{\"ok\":true}");
        }
        if (p.equals("/api/open")) {                            // open an IPTV section / a search
            JSONObject o = new JSONObject(r.text());
            openIptv(app, o.optString("open"), o.optString("q"));
            return MiniHttp.Res.json("{\"ok\":true}");
        }
        if (p.equals("/api/upload")) {                   // uploaded .apk → installer
            // bodyFile exists only when the upload decider returned a target for this path.
            if (r.bodyFile == null) return MiniHttp.Res.json(400, "{\"error\":\"nofile\"}");
            // A null result counts as success and produces a fixed message for the user; any other
            // value is sent back as msg.
            String err = Updater.install(app, r.bodyFile);
            return MiniHttp.Res.json(new JSONObject()
                    .put("ok", err == null)
                    .put("msg", err == null
                            ? "التلفزيون هيسألك «تثبيت؟» ← اختار تثبيت"
                            : err).toString());
        }
        if (p.equals("/api/wallpaper")) {                // uploaded image → user wallpaper
            // Bodies under 1000 bytes are rejected without being moved.
            if (r.bodyFile == null || r.bodyFile.length() < 1000)
                return MiniHttp.Res.json(400, "{\"error\":\"nofile\"}");
            File to = MainActivity.userWall(app);
            // The old wallpaper is deleted before the spooled file is renamed over it; then the
            // page is notified via onUserWall if it defines that function.
            to.delete();
            if (!r.bodyFile.renameTo(to)) return MiniHttp.Res.json(500, "{\"error\":\"save\"}");
            MainActivity.callJs("window.onUserWall && onUserWall()");
            return MiniHttp.Res.json("{\"ok\":true}");
        }
        // Stores the update URL and returns the new version info in one round trip.
        if (p.equals("/api/update/url")) {
            Updater.setUrl(app, new JSONObject(r.text()).optString("url"));
            return MiniHttp.Res.json(Updater.versions(app).toString());
        }
        if (p.equals("/api/update/check")) {
            JSONObject o = new JSONObject();
            // A failed check is reported in the JSON body, still with status 200.
            try { o.put("avail", Updater.check(app)); }
            catch (Exception e) { o.put("error", e.getMessage()); }
            return MiniHttp.Res.json(o.toString());
        }
        if (p.equals("/api/update/install")) {
            // Passing null as the second argument is left to Updater; the reply does not wait for
            // the install.
            Updater.installAvailable(app, null);
            return MiniHttp.Res.json("{\"ok\":true}");
        }
        // The proxied path keeps its leading slash: /api/iptv/live becomes /live on the player's
        // server.
        if (p.startsWith("/api/iptv/")) return iptv(r, p.substring("/api/iptv".length()));
        return null;
    }

    /** everything with a (Leanback) launcher icon except ourselves (the phone's and the home page's
     *  app list). */
    static JSONArray apps(Context app) throws Exception {
        JSONArray arr = new JSONArray();
        PackageManager pm = app.getPackageManager();
        Set<String> seen = new HashSet<>();
        // Leanback is queried first, so for a package listed in both categories the Leanback
        // label is the one kept.
        for (String cat : new String[]{"android.intent.category.LEANBACK_LAUNCHER",
                                       "android.intent.category.LAUNCHER"}) {
            for (ResolveInfo ri : pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(cat), 0)) {
                String pkg = ri.activityInfo.packageName;
                // seen.add returns false for a package already listed, which skips duplicates;
                // the launcher's own package is always left out.
                if (pkg.equals(app.getPackageName()) || !seen.add(pkg)) continue;
                arr.put(new JSONObject().put("pkg", pkg)
                        .put("name", String.valueOf(ri.loadLabel(pm))));
            }
        }
        return arr;
    }

    /** one named remote button. */
    static String remoteKey(String k) {
        // back/home/playpause first try the accessibility service's global actions
        boolean focusDependent = "back".equals(k) || "home".equals(k) || "playpause".equals(k);
        // For these three keys a global action is tried first; anything other than "ok" falls
        // through to the key-code path below.
        if (focusDependent) {
            String res = LockService.globalKey(app, k);
            if ("ok".equals(res)) return res;
        }
        // volume goes straight to the music stream
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume keys return before the key-code lookup, so they never reach the foreground app as
        // key events.
        if (am != null && ("volup".equals(k) || "voldown".equals(k) || "mute".equals(k))) {
            int dir = "volup".equals(k) ? AudioManager.ADJUST_RAISE
                    : "voldown".equals(k) ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_TOGGLE_MUTE;
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir, AudioManager.FLAG_SHOW_UI);
            return "ok";
        }
        Integer code = KEYS.get(k);
        // Digits map onto consecutive key codes starting at KEYCODE_0 (7), so "3" becomes 10. Any
        // other unknown name returns "bad".
        if (code == null && k.matches("[0-9]")) code = KeyEvent.KEYCODE_0 + Integer.parseInt(k);
        if (code == null) return "bad";
        // The launcher gets the key first, if its own activity accepts it.
        if (MainActivity.pressKey(code)) return "ok";
        // IPTV player in front: hand the key to it by broadcast
        String front = LockService.instance != null ? LockService.instance.front() : "";
        if ("com.velleto.play".equals(front)) {
            try {
                app.sendBroadcast(new Intent("com.velleto.play.KEY")
                        .setPackage("com.velleto.play").putExtra("code", code));
                return "ok";
            } catch (Exception ignored) {}
        }
        // Always reports "ok"; whether the key was really injected is shown only by the inject
        // status that /api/key returns.
        Inject.get(app).key(code);                       // otherwise best-effort
        return "ok";
    }

    /**
     * Reads the whole asset into memory with a 16 KB buffer. An asset that is missing throws, and
     * the exception goes up to MiniHttp.
     */
    private static MiniHttp.Res asset(String name, String type) throws Exception {
        MiniHttp.Res r = new MiniHttp.Res();
        r.type = type;
        InputStream in = app.getAssets().open(name);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[16 * 1024];
        int n;
        while ((n = in.read(b)) > 0) o.write(b, 0, n);
        in.close();
        r.body = o.toByteArray();
        return r;
    }

    /** open the IPTV app on a section, optionally with a search query. */
    static void openIptv(Context c, String section, String query) {
        // Failures are only logged, so /api/open answers ok even when the player could not be
        // started.
        try {
            Intent li = new Intent();
            li.setComponent(new ComponentName("com.velleto.play", "com.velleto.play.MainActivity"));
            li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            li.putExtra("open", section);
            // remember when the IPTV app was launched
            St.p(c).edit().putLong("launchAt", System.currentTimeMillis()).apply();
            if (query != null && query.length() > 0) li.putExtra("q", query);
            c.startActivity(li);
        } catch (Exception e) { Log.w("TVHOME", "open iptv", e); }
    }

    /**
     * Maps button names from the page to Android key codes.
     */
    private static final Map<String, Integer> KEYS = new HashMap<>();
    static {
        String[] names = {"up", "down", "left", "right", "ok", "back", "home", "menu",
                "chup", "chdown", "play", "pause", "playpause", "next", "prev", "ff",
                "rew", "stop", "sleep", "wake", "power", "settings", "search", "info",
                "guide", "del", "enter", "tab"};
        int[] codes = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME,
                KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN,
                KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
                KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_SLEEP,
                KeyEvent.KEYCODE_WAKEUP, KeyEvent.KEYCODE_POWER, KeyEvent.KEYCODE_SETTINGS,
                KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_GUIDE,
                KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_TAB};
        // names and codes are parallel arrays, so adding a button means adding an entry at the
        // same index in both.
        for (int i = 0; i < names.length; i++) KEYS.put(names[i], codes[i]);
    }

    /** proxy to the IPTV player's local remote server, starting it if it isn't listening. */
    private static MiniHttp.Res iptv(MiniHttp.Req r, String sub) throws Exception {
        // The remote's token is stripped before forwarding. Example: "k=abc&page=2" becomes
        // "&page=2", and the leading & is then removed to give "page=2".
        String q = r.rawQuery.replaceAll("(^|&)k=[^&]*", "");
        String u = "http://127.0.0.1:8766" + sub + (q.length() > 0 ? "?" + q.replaceAll("^&", "") : "");
        // Up to 14 tries 500 ms apart when the connection is refused, which allows the player's
        // server several seconds to start. Other exceptions go straight to the caller.
        for (int i = 0; i < 14; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection)
                        new URL(u).openConnection();
                // Start TV's remote only once it proves absent; normal requests fail fast.
                c.setConnectTimeout(1500);
                // Two minutes, so that slow replies from the player still get through the proxy.
                c.setReadTimeout(120000);
                c.setRequestMethod(r.method.equals("POST") ? "POST" : "GET");
                if (r.method.equals("POST")) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream o = c.getOutputStream();
                    o.write(r.body);
                    o.close();
                }
                int code = c.getResponseCode();
                // Error bodies come from the error stream, so the player's status code and message
                // reach the phone unchanged.
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                if (in != null) { byte[] b = new byte[16 * 1024]; int n;
                    while ((n = in.read(b)) > 0) bo.write(b, 0, n); in.close(); }
                MiniHttp.Res res = new MiniHttp.Res();
                res.code = code;
                res.body = bo.toByteArray();
                return res;
            } catch (ConnectException e) {
                // The player's server is started only after the first refused connection; later
                // retries just wait.
                if (i == 0) startIptvRemote();
                Thread.sleep(500);
            }
        }
        // Reached only when all 14 attempts were refused.
        return MiniHttp.Res.json(503, "{\"error\":\"iptv\"}");
    }

    /**
     * Android 8 (API 26) and later requires startForegroundService to start a service from the
     * background; failures are logged only.
     */
    private static void startIptvRemote() {
        try {
            Intent i = new Intent();
            i.setComponent(new ComponentName(
                    "com.velleto.play", "com.velleto.play.RemoteService"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.startForegroundService(i);
            else app.startService(i);
        } catch (Exception e) { Log.w("TVHOME", "start iptv remote", e); }
    }
}
