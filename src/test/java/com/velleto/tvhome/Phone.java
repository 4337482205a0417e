package com.velleto.tvhome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

/** Test helper: the phone's HTTP calls to the remote on :8765, with the main looper kept running meanwhile. */
final class Phone {
    final int code;
    final String head;
    final byte[] body;

    private Phone(int code, String head, byte[] body) { this.code = code; this.head = head; this.body = body; }

    String text() { return new String(body, StandardCharsets.UTF_8); }

    static Phone call(String method, String path, String body) throws Exception {
        return call("127.0.0.1", method, path, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
    }

    /** from: the phone's own address (any 127.x.x.x), so lockouts of one test stay with it. */
    static Phone call(String from, String method, String path, byte[] body) throws Exception {
        FutureTask<Phone> f = new FutureTask<>(() -> {
            try (Socket s = new Socket()) {
                s.bind(new InetSocketAddress(from, 0));
                s.connect(new InetSocketAddress("127.0.0.1", Remote.PORT));
                OutputStream o = s.getOutputStream();
                o.write((method + " " + path + " HTTP/1.0\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                o.write(body);
                InputStream in = s.getInputStream();
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                in.transferTo(all);
                byte[] b = all.toByteArray();
                int end = new String(b, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n");
                String head = new String(b, 0, end, StandardCharsets.ISO_8859_1);
                byte[] rest = java.util.Arrays.copyOfRange(b, end + 4, b.length);
                return new Phone(Integer.parseInt(head.split(" ")[1]), head, rest);
            }
        });
        new Thread(f).start();
        idleUntil(f::isDone);
        return f.get();
    }

    interface Cond { boolean ok() throws Exception; }

    /** Runs the main looper (as the TV's would run) until cond holds, for at most 20 s. */
    static void idleUntil(Cond cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.ok() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** The WebView an activity shows its page in. */
    static WebView web(Activity a) { return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

    /** The JavascriptInterface object an activity handed its page. */
    static Object bridge(Activity a, String name) { return shadowOf(web(a)).getJavascriptInterface(name); }
}
