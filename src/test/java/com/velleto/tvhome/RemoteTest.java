package com.velleto.tvhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.media.AudioManager;
import android.view.accessibility.AccessibilityNodeInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone remote's server (Remote, MiniHttp) with the updater and the crash log behind it. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    Application app;
    String k;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.installApps(app);
        LockService.instance = null;
        Remote.ensure(app);
        k = "?k=" + Remote.token(app);
    }

    byte[] asset(String name) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        app.getAssets().open(name).transferTo(o);
        return o.toByteArray();
    }

    @Test public void pageAndItsFilesAreServed() throws Exception {
        Phone p = Phone.call("GET", "/", null);
        assertTrue(p.head.contains("Content-Type: text/html"));
        assertEquals(asset("remote.html").length, p.body.length);
        Phone qr = Phone.call("GET", "/qrcode.js", null);
        assertTrue(qr.head.contains("Content-Type: application/javascript"));
        assertEquals(asset("qrcode.js").length, qr.body.length);
        Phone font = Phone.call("GET", "/font.woff2", null);
        assertTrue(font.head.contains("Content-Type: font/woff2"));
        assertEquals(asset("font.woff2").length, font.body.length);
        assertEquals(404, Phone.call("GET", "/nothing", null).code);
    }

    @Test public void wrongCodesAreRefusedAndTheEighthLocksTheAddressOut() throws Exception {
        String from = "127.0.0.3";
        for (int i = 0; i < 8; i++) assertEquals(403, Phone.call(from, "GET", "/api/info?k=wrong", new byte[0]).code);
        assertEquals(429, Phone.call(from, "GET", "/api/info" + k, new byte[0]).code);
        assertEquals(200, Phone.call("GET", "/api/info" + k, null).code);          // other addresses go on
    }

    @Test public void iptvCallsReachThePlayersServerAndStartItWhenAway() throws Exception {
        HttpServer player = HttpServer.create(new InetSocketAddress("127.0.0.1", 8766), 4);
        player.createContext("/", x -> {
            byte[] b = (x.getRequestURI().toString() + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(201, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        player.start();
        try {
            Phone p = Phone.call("GET", "/api/iptv/live" + k + "&page=2", null);
            assertEquals(201, p.code);
            assertEquals("/live?page=2 ", p.text());
            assertEquals("/search {\"q\":\"x\"}", Phone.call("POST", "/api/iptv/search" + k, "{\"q\":\"x\"}").text());
        } finally { player.stop(0); }
        Phone away = Phone.call("GET", "/api/iptv/live" + k, null);
        assertEquals(503, away.code);
        assertEquals("{\"error\":\"iptv\"}", away.text());
        assertEquals(new ComponentName("com.velleto.play", "com.velleto.play.RemoteService"),
                shadowOf(app).getNextStartedService().getComponent());
    }

    String key(String name) throws Exception {
        return new JSONObject(Phone.call("POST", "/api/key" + k, "{\"key\":\"" + name + "\"}").text()).getString("result");
    }

    @Test public void keysGoToVolumeGlobalActionsOrThePlayerInFront() throws Exception {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        assertEquals("ok", key("volup"));
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("bad", key("nosuchkey"));
        LockService svc = Robolectric.setupService(LockService.class);
        svc.onServiceConnected();
        assertEquals("ok", key("back"));
        assertEquals("ok", key("home"));
        assertTrue(shadowOf(svc).getGlobalActionsPerformed().containsAll(java.util.List.of(
                AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME)));
        Host.windowEvent(svc, new ComponentName("com.velleto.play", "com.velleto.play.MainActivity"));
        assertEquals("ok", key("3"));
        Intent b = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.velleto.play.KEY", b.getAction());
        assertEquals(10, b.getIntExtra("code", 0));
    }

    String type() throws Exception {
        return new JSONObject(Phone.call("POST", "/api/type" + k, "{\"text\":\"hello\"}").text()).getString("result");
    }

    @Test public void typingReachesTheFocusedFieldOnly() throws Exception {
        assertEquals("noservice", type());
        LockService svc = Robolectric.setupService(LockService.class);
        svc.onServiceConnected();
        assertEquals("nofield", type());
        AccessibilityNodeInfo field = new AccessibilityNodeInfo();
        field.setEditable(true);
        shadowOf(svc).setRootInActiveWindow(new AccessibilityNodeInfo() {
            @Override public AccessibilityNodeInfo findFocus(int focus) { return field; }
        });
        assertEquals("ok", type());
        assertEquals("hello", shadowOf(field).getPerformedActionsWithArgs().get(0).second
                .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
    }

    @Test public void appsAreListedDrawnAndLaunched() throws Exception {
        String apps = Phone.call("GET", "/api/apps" + k, null).text();
        assertTrue(apps.contains("\"org.standin.tube\""));
        assertFalse(apps.contains("\"com.velleto.tvhome\""));
        Phone icon = Phone.call("GET", "/api/icon" + k + "&pkg=org.standin.tube", null);
        assertTrue(icon.head.contains("image/png"));
        assertEquals("PNG", new String(icon.body, 1, 3, StandardCharsets.US_ASCII));
        assertEquals(200, Phone.call("POST", "/api/launch" + k, "{\"pkg\":\"org.standin.games\"}").code);
        assertEquals("org.standin.games", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        Phone none = Phone.call("POST", "/api/launch" + k, "{\"pkg\":\"no.such.app\"}");
        assertEquals(404, none.code);
        assertEquals("{\"error\":\"noapp\"}", none.text());
    }

    @Test public void uploadsThatAreNotWhatTheySayAreRefused() throws Exception {
        JSONObject r = new JSONObject(Phone.call("127.0.0.1", "POST", "/api/upload" + k, new byte[5000]).text());
        assertFalse(r.getBoolean("ok"));
        assertEquals("الملف ده مش تطبيق أندرويد سليم", r.getString("msg"));
        assertEquals(400, Phone.call("127.0.0.1", "POST", "/api/wallpaper" + k, new byte[999]).code);
        File part = new File(app.getFilesDir(), "wall_up.part");
        try (Socket s = new Socket("127.0.0.1", Remote.PORT)) {      // the phone's connection resets mid-upload
            s.getOutputStream().write(("POST /api/wallpaper" + k + " HTTP/1.0\r\nContent-Length: 9999\r\n\r\nabc").getBytes(StandardCharsets.UTF_8));
            Phone.idleUntil(part::exists);
            s.setSoLinger(true, 0);
        }
        Phone.idleUntil(() -> !part.exists());
        assertFalse(part.exists());
    }

    @Test public void updatesAreFoundDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = Files.readAllBytes(new File("target/res.apk").toPath());     // package com.velleto.tvhome
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        site.createContext("/u/", x -> {
            byte[] b = x.getRequestURI().getPath().endsWith(".apk") ? apk
                    : "{\"launcher\":{\"code\":2,\"name\":\"1.0.1\",\"url\":\"home.apk\"}}".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        site.start();
        try {
            String base = "http://127.0.0.1:" + site.getAddress().getPort() + "/u/";
            Phone.call("POST", "/api/update/url" + k, "{\"url\":\"" + base + "versions.json\"}");
            JSONArray avail = new JSONObject(Phone.call("GET", "/api/update/check" + k, null).text()).getJSONArray("avail");
            assertEquals(1, avail.length());
            assertEquals("com.velleto.tvhome", avail.getJSONObject(0).getString("pkg"));
            assertEquals(base + "home.apk", avail.getJSONObject(0).getString("url"));
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            PackageInstaller pi = app.getPackageManager().getPackageInstaller();
            assertEquals(200, Phone.call("POST", "/api/update/install" + k, "{}").code);
            Phone.idleUntil(() -> !pi.getAllSessions().isEmpty());
            assertEquals("com.velleto.tvhome", pi.getAllSessions().get(0).getAppPackageName());
        } finally { site.stop(0); }
        new Updater.InstallReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS).putExtra("label", "Madar Home"));
        assertEquals(0, Updater.versions(app).getJSONArray("avail").length());
    }

    @Test public void crashesAreLoggedMaskedAndReported() throws Exception {
        Field f = Crash.class.getDeclaredField("app");            // install afresh, over a handler that keeps the JVM up
        f.setAccessible(true);
        f.set(null, null);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {});
        Crash.install(app);
        Thread t = new Thread(() -> { throw new IllegalStateException("GET http://x/get?username=bob&password=hunter2"); });
        t.start();
        t.join();
        String log = Crash.read();
        assertTrue(log.contains("password=***") && log.contains("username=***"));
        assertFalse(log.contains("hunter2"));
        assertEquals(1, Crash.count());
        String report = Phone.call("GET", "/api/report" + k, null).text();
        assertTrue(report.contains("Madar Play: 1.0\n"));
        assertTrue(report.indexOf("password=***") > report.indexOf("---- السجل ----"));
    }
}
