package com.velleto.tvhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Key injection: Inject through SelfAdb (dadb) against the adbd stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class InjectTest {
    Process adbd;
    final List<String> got = new CopyOnWriteArrayList<>();

    void startAdbd() throws Exception {
        adbd = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/Adbd.java")
                .redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(adbd.getInputStream()));
        new Thread(() -> { try { for (String l; (l = r.readLine()) != null; ) got.add(l); } catch (Exception ignored) {} }).start();
        Phone.idleUntil(() -> got.stream().anyMatch(l -> l.contains("listening")));
    }

    @After public void stopAdbd() throws Exception {
        if (adbd != null) { adbd.destroy(); adbd.waitFor(); }
    }

    List<String> shells() { return got.stream().filter(l -> l.startsWith("shell: ")).map(l -> l.substring(7)).toList(); }

    @Test public void keysPressedTogetherGoAsOneCommandInOrderWithRawOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startAdbd();
        Inject in = Inject.get(app);
        in.key(22); in.key(22); in.key(22);
        Phone.idleUntil(() -> shells().size() >= 1);
        in.key(21); in.cmd("input tap 5 5"); in.key(19);
        Phone.idleUntil(() -> shells().size() >= 4);
        assertEquals(List.of("input keyevent 22 22 22", "input keyevent 21", "input tap 5 5", "input keyevent 19"), shells());
        assertEquals("ok", in.status);
        assertTrue(got.contains("allowed"));
    }

    @Test public void mousePointerStaysOnScreenAndQueuesTapAndSwipe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Remote.ensure(app);
        startAdbd();
        String k = "?k=" + Remote.token(app);
        JSONObject at = new JSONObject(Phone.call("POST", "/api/mouse" + k, "{\"dx\":99999,\"dy\":-99999}").text());
        assertEquals(at.getInt("w") - 4, at.getInt("x"));
        assertEquals(0, at.getInt("y"));
        Phone.call("POST", "/api/mouse" + k, "{\"dx\":-100,\"dy\":300,\"tap\":true,\"scroll\":100}");
        Phone.idleUntil(() -> shells().size() >= 2);
        int x = at.getInt("x") - 100;
        assertEquals(List.of("input tap " + (x + 4) + " 304", "input swipe " + x + " 300 " + x + " 200 180"), shells());
    }

    @Test public void nothingListeningOnTheAdbPortIsReported() throws Exception {
        Inject in = Inject.get(RuntimeEnvironment.getApplication());
        in.key(22);
        Phone.idleUntil(() -> "noadb".equals(in.status));
        assertEquals("noadb", in.status);
    }
}
