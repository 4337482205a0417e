package com.velleto.tvhome;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * الإعدادات والحالة: ملف SharedPreferences واحد للتطبيق كله.
 * إعدادات المستخدم بتتحول لـ JSON النسخة الاحتياطية وبترجع منه؛
 * الأكواد والعدّادات (rtoken, launchAt, usedSec, updAvail ...) برّه النسخة.
 */
final class St {
    private static final Set<String> NONE = Collections.emptySet();

    /** إعدادات المستخدم اللي في النسخة، كل واحد بقيمته الافتراضية (ونوعه). القوايم Set في الإعدادات وJSONArray في النسخة. */
    private static final Object[][] USER = {
        {"userName", ""}, {"lang", "ar"}, {"theme", "emerald"}, {"pinHash", ""},
        {"locked", NONE}, {"kidsOn", false}, {"kidsApps", NONE}, {"kidsLimit", 0},
        {"homeGuard", true}, {"bootGuard", true}, {"wall", ""}};

    static SharedPreferences p(Context c) {
        return c.getApplicationContext().getSharedPreferences("tvhome", Context.MODE_PRIVATE);
    }

    /** إعدادات المستخدم كـ JSON النسخة الاحتياطية. */
    static JSONObject backup(Context c) {
        SharedPreferences sp = p(c);
        JSONObject o = new JSONObject();
        try {
            for (Object[] k : USER) {
                String key = (String) k[0];
                if (k[1] instanceof Set) o.put(key, new JSONArray(sp.getStringSet(key, NONE)));
                else if (k[1] instanceof Boolean) o.put(key, sp.getBoolean(key, (Boolean) k[1]));
                else if (k[1] instanceof Integer) o.put(key, sp.getInt(key, (Integer) k[1]));
                else o.put(key, sp.getString(key, (String) k[1]));
            }
        } catch (Exception ignored) {}
        return o;
    }

    /** يطبّق اللي في o (نسخة كاملة أو إعداد واحد)؛ اللي مش فيه يفضل زي ما هو. */
    static void restore(Context c, JSONObject o) {
        SharedPreferences.Editor e = p(c).edit();
        for (Object[] k : USER) {
            String key = (String) k[0];
            if (!o.has(key)) continue;
            if (k[1] instanceof Set) {
                Set<String> s = new HashSet<>();
                JSONArray a = o.optJSONArray(key);
                for (int i = 0; a != null && i < a.length(); i++) s.add(a.optString(i));
                e.putStringSet(key, s);
            } else if (k[1] instanceof Boolean) e.putBoolean(key, o.optBoolean(key, (Boolean) k[1]));
            else if (k[1] instanceof Integer) e.putInt(key, o.optInt(key, (Integer) k[1]));
            else e.putString(key, o.optString(key, (String) k[1]));
        }
        e.apply();
    }

    // ----- وقت الأطفال: ثواني النهارده، واليوم الجديد يبدأ من صفر -----
    private static String today() { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()); }

    static long usedSec(Context c) {
        SharedPreferences sp = p(c);
        return today().equals(sp.getString("usedDay", "")) ? sp.getLong("usedSec", 0) : 0;
    }

    static void addUsed(Context c, long sec) {
        p(c).edit().putString("usedDay", today()).putLong("usedSec", usedSec(c) + sec).apply();
    }

    // ----- التطبيق اللي الـ PIN فتحه، لحد ما تطبيق تاني ييجي قدّام -----
    static void setUnlocked(Context c, String pkg) { p(c).edit().putString("unlocked", pkg == null ? "" : pkg).apply(); }
    static String unlocked(Context c) { return p(c).getString("unlocked", ""); }
    static void clearUnlocked(Context c) { setUnlocked(c, ""); }

    static boolean homeGuard(Context c) { return p(c).getBoolean("homeGuard", true); }
    static boolean kidsOn(Context c) { return p(c).getBoolean("kidsOn", false); }
    static boolean isKidsApp(Context c, String pkg) { return p(c).getStringSet("kidsApps", NONE).contains(pkg); }
    /** دقايق في اليوم، 0 = مفيش حد. */
    static int kidsLimitMin(Context c) { return p(c).getInt("kidsLimit", 0); }
    static boolean isLocked(Context c, String pkg) { return p(c).getStringSet("locked", NONE).contains(pkg); }
}
