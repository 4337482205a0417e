package com.velleto.tvhome;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

/**
 * حفظ نسخة احتياطية من الإعدادات كملف JSON في ملفات التطبيق،
 * وطابور استعادة في ملف منفصل.
 */
final class Backup {
    private static File file(Context c) { return new File(c.getFilesDir(), "backup.json"); }

    /** يحفظ النسخة لو فيها محتوى. */
    static void save(Context c, String json) {
        if (json == null || json.length() < 2) return;
        write(file(c), json);
    }

    /** النسخة الحالية (لزر النسخ). يرجّع {} لو مفيش حفظ. */
    static String current(Context c) {
        String s = read(file(c));
        return s.length() > 0 ? s : "{}";
    }

    /** نحفظ طلب الاستعادة لحد ما يتسحب. */
    static void queue(Context c, String json) {
        write(new File(c.getFilesDir(), "restore.json"), json == null ? "" : json);
    }

    /** نسحبه مرة ونمسحه — عشان ميستعدش تاني. */
    static String take(Context c) {
        File f = new File(c.getFilesDir(), "restore.json");
        String s = read(f);
        if (s.length() > 0) f.delete();
        return s;
    }

    private static String read(File f) {
        try {
            if (!f.exists()) return "";
            byte[] buf = new byte[(int) f.length()];
            RandomAccessFile ra = new RandomAccessFile(f, "r");
            ra.readFully(buf);
            ra.close();
            return new String(buf, "UTF-8");
        } catch (Throwable ignored) { return ""; }
    }

    private static void write(File f, String s) {
        try {
            FileOutputStream out = new FileOutputStream(f, false);
            try { out.write(s.getBytes("UTF-8")); } finally { out.close(); }
        } catch (Throwable ignored) {}
    }
}
