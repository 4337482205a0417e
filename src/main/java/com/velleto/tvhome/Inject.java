package com.velleto.tvhome;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * طابور حقن المفاتيح. الدوسات اللي بتوصل ورا بعض بنجمعها في أمر
 * واحد: "input keyevent 22 22 22 22"، وأوامر الـ shell الخام بتتنفذ بالترتيب.
 */
class Inject {
    private static Inject inst;
    static synchronized Inject get(Context c) { if (inst == null) inst = new Inject(c.getApplicationContext()); return inst; }

    private final Context ctx;
    private final LinkedBlockingQueue<String> q = new LinkedBlockingQueue<>();
    private SelfAdb adb;

    // آخر حالة اتصال
    volatile String status = "idle";

    private Inject(Context c) {
        ctx = c;
        Thread t = new Thread(new Runnable() { public void run() { loop(); } }, "inject");
        t.setDaemon(true); t.start();
    }

    /** دوسة مفتاح (رقم من KeyEvent). تتجمع مع اللي قبلها. */
    void key(int code) { q.offer("k:" + code); }
    /** أمر shell خام. مش بيتجمع. */
    void cmd(String s) { q.offer(s); }

    private void loop() {
        while (true) {
            try {
                String first = q.take();
                List<String> batch = new ArrayList<>();
                batch.add(first);
                // نجمع اللي وصل خلال ١٥ ميلي — ده اللي هيخلي الدوسات تبقى رسالة واحدة
                String more;
                while (batch.size() < 12 && (more = q.poll(15, TimeUnit.MILLISECONDS)) != null) batch.add(more);

                StringBuilder keys = new StringBuilder();
                for (String item : batch) {
                    if (item.startsWith("k:")) {
                        keys.append(' ').append(item.substring(2));
                    } else {
                        // أمر خام: نفرّغ الدوسات قبله عشان يفضلوا بالترتيب
                        if (keys.length() > 0) { run("input keyevent" + keys); keys.setLength(0); }
                        run(item);
                    }
                }
                if (keys.length() > 0) run("input keyevent" + keys);
            } catch (InterruptedException e) { return; }
            catch (Exception e) { Log.w("TVHOME", "inject", e); }
        }
    }

    private void run(String cmd) {
        // لو الوصلة اتقطعت بنعيد الاتصال مرة واحدة
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                if (adb == null) {
                    SelfAdb a = new SelfAdb(ctx);
                    // مهلة الاتصال ٢٠ ثانية؛ لو فشل بنفضّي الطابور.
                    String err = a.connect(20000);
                    if (err != null) { status = err; q.clear(); return; }
                    adb = a;
                }
                adb.shell(cmd);
                status = "ok";
                return;
            } catch (Exception e) {
                if (adb != null) adb.close();
                adb = null;
            }
        }
        status = "fail";
    }
}
