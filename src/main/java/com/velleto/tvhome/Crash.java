package com.velleto.tvhome;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * سجل اﻷعطال: ملف crash.log في ملفات التطبيق. بنكتب الأعطال مع التوقيت
 * والإصدار، وبنقدر نقرأه، ننسخه كتقرير، أو نمسحه.
 */
public final class Crash {
    private static Context app;
    private static final long MAX = 96 * 1024;     // ٩٦ كيلو
    private static final long KEEP = 48 * 1024;    // نحتفظ بآخر ٤٨ كيلو لما نقص

    /** يسجّل معالج الأعطال مرة واحدة. */
    public static void install(Context c) {
        if (app != null) return;                   // مرة واحدة
        app = c.getApplicationContext();
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                try {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String s = sw.toString();
                    // نقص الـ stack لأول ٦٠٠٠ حرف.
                    if (s.length() > 6000) s = s.substring(0, 6000);
                    write("CRASH", "thread " + t.getName() + "\n" + s);
                } catch (Throwable ignored) {}
                if (prev != null) prev.uncaughtException(t, e);
                else System.exit(2);
            }
        });
    }

    /** مكان الملف. */
    static File file() { return new File(app.getFilesDir(), "crash.log"); }

    /** اﻹصدار الحالي للتطبيق، أو "?" لو مقدرناش نعرفه. */
    private static String version() {
        try { return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName; }
        catch (Throwable ignored) { return "?"; }
    }

    /** يكتب سطر جديد في الملف: التوقيت + الإصدار + طابع. صامت عند الفشل. */
    public static synchronized void write(String tag, String msg) {
        if (app == null) return;
        try {
            File f = file();
            // نخفي اليوزر والباسورد من الروابط.
            String safe = msg
                .replaceAll("(?i)(username|password)=[^&\\s\"']*", "$1=***")
                .replaceAll("/(live|movie|series|timeshift)/[^/\\s]+/[^/\\s]+/", "/$1/***/***/");
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                + " | v" + version() + " | " + tag + "\n" + safe + "\n----\n";
            FileOutputStream out = new FileOutputStream(f, true);
            out.write(line.getBytes("UTF-8"));
            out.close();
            // لو كبر، نقصه لآخر KEEP.
            if (f.length() > MAX) trim(f);
        } catch (Throwable ignored) {}
    }

    /** قص الملف للآخر KEEP كيلو. */
    private static void trim(File f) throws Exception {
        RandomAccessFile ra = new RandomAccessFile(f, "r");
        int n = (int) KEEP;
        byte[] buf = new byte[n];
        long from = f.length() - n;
        ra.seek(from);
        ra.readFully(buf);
        ra.close();
        // ندوّر على أول فاصل ولا نبدأ بمنتصف سجل.
        String s = new String(buf, "UTF-8");
        int cut = s.indexOf("\n----\n");
        if (cut >= 0) s = s.substring(cut + 6);
        FileOutputStream out = new FileOutputStream(f, false);
        out.write(s.getBytes("UTF-8"));
        out.close();
    }

    /** بيرجّع كل اﻷعطال اللي اتجمعت أو نص فارغ. */
    public static synchronized String read() {
        if (app == null) return "";
        try {
            File f = file();
            if (!f.exists()) return "";
            byte[] b = new byte[(int) f.length()];
            RandomAccessFile ra = new RandomAccessFile(f, "r");
            ra.readFully(b);
            ra.close();
            return new String(b, "UTF-8");
        } catch (Throwable t) { return ""; }
    }

    /** يمسح كل اﻷعطال. */
    public static synchronized void clear() {
        if (app == null) return;
        file().delete();
    }

    /**
     * تقرير كامل جاهز للنسخ: ترويسة (إصدار، جهاز، نظام، مساحة، شبكة) + السجل.
     */
    public static synchronized String report() {
        StringBuilder sb = new StringBuilder();
        sb.append("تقرير Madar Home\n");
        sb.append("الوقت: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date())).append("\n");
        if (app != null) {
            sb.append("Madar Home: ").append(version()).append("\n");
            try {
                PackageInfo pi = app.getPackageManager().getPackageInfo(Updater.IPTV, 0);
                sb.append("Madar Play: ").append(pi.versionName).append("\n");
            } catch (Throwable ignored) { sb.append("Madar Play: مش متسطّب\n"); }
            sb.append("الجهاز: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
              .append(" · أندرويد ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
            try {
                StatFs sf = new StatFs(app.getFilesDir().getAbsolutePath());
                long avail = sf.getAvailableBlocksLong() * sf.getBlockSizeLong();
                sb.append("مساحة فاضية: ").append(avail / (1024 * 1024)).append(" ميجا\n");
            } catch (Throwable ignored) {}
            try {
                ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = (cm == null) ? null : cm.getActiveNetworkInfo();
                sb.append("الشبكة: ").append(ni != null && ni.isConnected() ? ni.getTypeName() : "مفصولة").append("\n");
            } catch (Throwable ignored) {}
            sb.append("مدّة التشغيل: ").append(SystemClock.elapsedRealtime() / 60000).append(" دقيقة\n");
        }
        sb.append("\n---- السجل ----\n\n");
        String log = read();
        sb.append(log.length() > 0 ? log : "مفيش أعطال متسجلة.\n");
        return sb.toString();
    }

    /** عدد اﻷعطال المسجلة. */
    public static int count() {
        String all = read();
        int n = 0;
        int i = 0;
        while ((i = all.indexOf("\n----\n", i)) >= 0) { n++; i += 6; }
        return n;
    }
}
