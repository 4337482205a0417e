package com.velleto.tvhome;

import android.content.Context;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import dadb.AdbKeyPair;
import dadb.Dadb;

/**
 * وصلة adb لـ adbd بتاع التلفزيون نفسه (127.0.0.1:5555) عن طريق مكتبة dadb.
 * مفتاح RSA بيتعمل مرة واحدة ويتحفظ في ملفات التطبيق، فالتلفزيون يسأل «تسمح؟» أول مرة بس.
 */
class SelfAdb {
    static final String HOST = "127.0.0.1";
    static final int PORT = 5555;

    private final File priv, pub;
    private Dadb dadb;

    SelfAdb(Context c) {
        priv = new File(c.getFilesDir(), "adbkey");
        pub = new File(c.getFilesDir(), "adbkey.pub");
    }

    /**
     * null لو اتوصلنا. غير كده كلمة الغلط: "noadb" مفيش حد سامع على البورت (تصحيح الشبكة مقفول)،
     * "noauth" التلفزيون موافقش على المفتاح في الوقت، "error" أي حاجة تانية.
     */
    String connect(int ms) {
        try {
            if (!priv.exists() || !pub.exists()) AdbKeyPair.generate(priv, pub);
            dadb = Dadb.create(HOST, PORT, AdbKeyPair.read(priv, pub), ms, ms);
            dadb.supportsFeature("shell_v2");        // dadb بيوصل أول ما نطلب منه حاجة
            return null;
        } catch (Throwable e) {
            close();
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof ConnectException) return "noadb";
                if (t instanceof SocketTimeoutException) return "noauth";
            }
            return "error";
        }
    }

    /** ينفّذ الأمر على التلفزيون؛ بيرمي لو الوصلة وقعت. */
    void shell(String cmd) throws Exception {
        if (dadb == null) throw new IllegalStateException("not connected");
        dadb.shell(cmd);
    }

    void close() {
        try { if (dadb != null) dadb.close(); } catch (Exception ignored) {}
        dadb = null;
    }
}
