package com.velleto.tvhome;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Accessibility service that tracks the front app, charges its time and opens LockActivity over
 * apps that must be blocked. The static entry points reach the running instance and return early
 * ("noservice", false or nothing) when it is not connected.
 */
public class LockService extends AccessibilityService {

    /**
     * Set on connect and cleared in onDestroy. Every static entry point checks it for null first.
     */
    static LockService instance;

    /**
     * An empty string means no app has been seen yet, so tick and accumulate skip their work.
     */
    private String fg = "";
    private long fgSince = 0;          // when the current app came to front
    /**
     * Together with lastBlockedAt, this stops the same package being blocked again within 1500 ms,
     * because one launch can fire several window events.
     */
    private String lastBlocked = "";
    private long lastBlockedAt = 0;
    /**
     * Limits redirects away from a listed launcher to one per 700 ms of uptime.
     */
    private long lastHomeAt = 0;
    private static final Set<String> STOCK_HOMES = new HashSet<>(Arrays.asList(
            "com.google.android.tvlauncher", "com.google.android.apps.tv.launcherx",
            "com.google.android.leanbacklauncher", "com.mitv.tvhome", "com.android.launcher3"));
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Every 30 s, charges time in slices so a budget runs out without any window event, then
     * re-checks the front app. It reposts itself, and only onDestroy stops it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            accumulate();
            if (fg.length() > 0) check(fg);
            h.postDelayed(this, 30000);
        }
    };

    String front() { return fg; }

    @Override protected void onServiceConnected() {
        instance = this;
        h.postDelayed(tick, 30000);
        Remote.ensure(this);
        // Waits 1500 ms so the active window exists after connect. Errors are ignored, because
        // window events still reach bootGuard later.
        h.postDelayed(new Runnable() {                            // first look at what's running
            @Override public void run() {
                try {
                    AccessibilityNodeInfo r = getRootInActiveWindow();
                    if (r != null && r.getPackageName() != null)
                        bootGuard(r.getPackageName().toString());
                } catch (Exception ignored) {}
            }
        }, 1500);
    }

    /**
     * Static, so it lasts for the whole process rather than one connection.
     */
    private static boolean bootDone = false;
    /** Once after every boot: if an app other than ours, a stock home or the system
     *  is on top right away, send it back home. */
    private void bootGuard(String pkg) {
        if (bootDone) return;
        // 240000 ms is 4 minutes of uptime. Past that the device no longer counts as just booted,
        // and the guard closes for good.
        if (SystemClock.elapsedRealtime() > 240000) { bootDone = true; return; }
        // Our app, listed launchers and system windows give no verdict. The guard keeps waiting
        // for the first other app.
        if (pkg.equals(getPackageName()) || STOCK_HOMES.contains(pkg)
                || pkg.equals("com.android.systemui") || pkg.equals("android")) return;
        bootDone = true;                       // judged once; never again
        // Checked after bootDone is set, so a disabled guard still ends the judgement.
        if (!St.p(this).getBoolean("bootGuard", true)) return;
        // don't undo an app the user actually opened from the home screen
        if (System.currentTimeMillis() - St.p(this).getLong("launchAt", 0) < 20000) return;
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        android.util.Log.w("TVHOME", "boot guard: sent " + pkg + " back to home");
    }

    /** Type text into the focused text field, and optionally press "enter"
     *  (uses the system IME action on API 30+, falling back to clicking an OK/search button). */
    static String typeText(final String text, final boolean enter) {
        // Blocks the caller up to 3 s while the node work runs on the main looper. Called from the
        // main thread, it waits the full 3 s before the posted work can run. Results are
        // "noservice", "nofield", "ok" or "fail".
        final LockService s = instance;
        if (s == null) return "noservice";
        // An array, so the runnable can write to it. It stays "nofield" with no root, no editable
        // focused field, or on timeout.
        final String[] res = {"nofield"};
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        s.h.post(new Runnable() { @Override public void run() {
            try {
                AccessibilityNodeInfo root = s.getRootInActiveWindow();
                if (root == null) return;                                   // nofield
                AccessibilityNodeInfo f = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
                if (f == null || !f.isEditable()) return;                   // nofield
                Bundle a = new Bundle();
                a.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
                boolean ok = f.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, a);
                res[0] = ok ? "ok" : "fail";
                if (ok && enter) {
                    boolean done = false;
                    // ACTION_IME_ENTER exists only from API 30.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        done = f.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.getId());
                    // Labels are tried in list order. The first clickable node whose whole trimmed
                    // text matches one of them is clicked.
                    if (!done) clickByText(root, new String[]{"تم","حفظ","بحث","دخول","OK","Done","Search","Go","Save"});
                }
            } catch (Exception e) {
                res[0] = "fail";
            } finally { latch.countDown(); }
        }});
        try { latch.await(3, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        return res[0];
    }

    private static AccessibilityNodeInfo findEditable(AccessibilityNodeInfo n, int depth) {
        if (n == null || depth > 30) return null;
        if (n.isEditable() && n.isVisibleToUser()) return n;
        for (int i = 0; i < n.getChildCount(); i++) {
            AccessibilityNodeInfo r = findEditable(n.getChild(i), depth + 1);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * The text search also matches parts of labels, so each hit must equal the label once trimmed,
     * ignoring case. Returns true at the first successful click.
     */
    private static boolean clickByText(AccessibilityNodeInfo root, String[] labels) {
        for (String l : labels) {
            java.util.List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByText(l);
            if (nodes == null) continue;
            for (AccessibilityNodeInfo nd : nodes) {
                CharSequence t = nd.getText();
                if (t != null && t.toString().trim().equalsIgnoreCase(l) && nd.isClickable()
                        && nd.performAction(AccessibilityNodeInfo.ACTION_CLICK)) return true;
            }
        }
        return false;
    }

    /** Play/pause media, or perform back/home globally. Returns "ok" / "noservice" / "fail" / "bad". */
    static String globalKey(Context ctx, String key) {
        LockService s = instance;
        // Needs no accessibility service, so it sits before the null check and works without one.
        if ("playpause".equals(key)) {                 // play/pause the current media player
            try {
                AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                return "ok";
            } catch (Exception e) { return "fail"; }
        }
        if (s == null) return "noservice";
        if ("back".equals(key)) return s.performGlobalAction(GLOBAL_ACTION_BACK) ? "ok" : "fail";
        if ("home".equals(key)) return s.performGlobalAction(GLOBAL_ACTION_HOME) ? "ok" : "fail";
        // Only reached while the service runs. Without it, every key except "playpause" gives
        // "noservice".
        return "bad";
    }

    @Override public void onDestroy() { instance = null; h.removeCallbacks(tick); h.removeCallbacks(hidePointer);
        if (pointer != null && pointer.isAttachedToWindow())
            ((android.view.WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(pointer);
        super.onDestroy(); }
    @Override public void onInterrupt() {}

    @Override
    public void onAccessibilityEvent(AccessibilityEvent e) {
        // Only window-state changes mark an app coming to the front.
        if (e.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        if (e.getPackageName() == null || e.getClassName() == null) return;
        String pkg = e.getPackageName().toString();
        String cls = e.getClassName().toString();
        if (pkg.equals("android") || pkg.equals("com.android.systemui")) return; // ignore dialogs/overlays
        // Only accept events whose class is a real activity of that package.
        try { getPackageManager().getActivityInfo(new android.content.ComponentName(pkg, cls), 0); }
        catch (Exception x) { return; }                                  // not a real component → phantom window
        if (cls.equals(LockActivity.class.getName())) return;            // our own lock screen
        // Listed launchers are replaced by MainActivity when St.homeGuard(this) is true. They skip
        // time accounting and blocking either way.
        if (STOCK_HOMES.contains(pkg) && St.homeGuard(this)) {          // stock TV home / launcher
            long now = SystemClock.elapsedRealtime();
            if (now - lastHomeAt > 700) {
                lastHomeAt = now;
                Intent home = new Intent(this, MainActivity.class);
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(home);
            }
            return;
        }
        bootGuard(pkg);                       // note whatever is on top at boot
        if (!pkg.equals(fg)) {
            // Must run before fg and fgSince change, so the seconds go to the app that was in
            // front.
            accumulate();                         // charge the previous app's time
            fg = pkg; fgSince = SystemClock.elapsedRealtime();
            if (!pkg.equals(St.unlocked(this))) St.clearUnlocked(this);   // changing app re-locks
        }
        // Runs on every window event, not only on app changes, so a blocked app that shows a new
        // window is caught again.
        check(pkg);
    }

    /** Credit elapsed time to whatever is foreground, if it's a counted (kids) app. */
    private void accumulate() {
        // Whole seconds only: 45800 ms credits 45 s, and the 800 ms is dropped because fgSince
        // resets.
        if (fg.length() == 0 || fgSince == 0) return;
        long now = SystemClock.elapsedRealtime();
        if (St.kidsOn(this) && St.isKidsApp(this, fg)) St.addUsed(this, (now - fgSince) / 1000);
        // Resets for apps that are not counted too, so their time is never charged later.
        fgSince = now;
    }

    private void check(String pkg) {
        if (pkg.equals(getPackageName())) return;                 // never block ourselves
        if (pkg.equals(St.unlocked(this))) return;                // granted temporarily
        // Reasons are tried in order: "kids", then "time", then "lock". Only the first one found
        // goes to LockActivity.
        String reason = null;
        if (St.kidsOn(this)) {
            if (!St.isKidsApp(this, pkg)) reason = "kids";        // not on the allow-list
            else {
                int limit = St.kidsLimitMin(this);
                // A limit of 0 or less means no cap. Otherwise it is compared in seconds: 30 gives
                // 1800, and 60L keeps the product in long.
                if (limit > 0 && St.usedSec(this) >= limit * 60L) reason = "time"; // budget gone
            }
        }
        if (reason == null && St.isLocked(this, pkg)) reason = "lock";
        if (reason == null) return;
        long now = SystemClock.elapsedRealtime();
        if (pkg.equals(lastBlocked) && now - lastBlockedAt < 1500) return;
        lastBlocked = pkg; lastBlockedAt = now;
        // Pauses first, so audio does not keep playing behind the lock screen.
        pauseMedia(this);
        Intent i = new Intent(this, LockActivity.class);
        i.putExtra("pkg", pkg); i.putExtra("reason", reason);
        // CLEAR_TOP keeps repeated blocks from stacking LockActivity copies.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
    }

    /** Stop whatever media is playing. */
    static void pauseMedia(Context ctx) {
        // Sends a full press (down, then up). It is best effort, and failures are swallowed.
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
        } catch (Exception ignored) {}
    }

    // ----- pointer overlay ---------------------------------------------------
    // An accessibility overlay window showing an arrow cursor at the given position.
    // It hides after a few seconds without updates.
    private android.view.View pointer;
    /**
     * Only hides the view. The window stays added and is reused by showPointer.
     */
    private final Runnable hidePointer = new Runnable() {
        @Override public void run() { if (pointer != null) pointer.setVisibility(android.view.View.GONE); }
    };

    /**
     * Callable from any thread. The view work is posted to the main looper.
     */
    static void pointer(final int x, final int y) {
        final LockService s = instance;
        if (s == null) return;
        s.h.post(new Runnable() { @Override public void run() { s.showPointer(x, y); } });
    }

    private void showPointer(int x, int y) {
        try {
            android.view.WindowManager wm =
                    (android.view.WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // The window is added only once. Later calls move it and make it visible again.
            if (pointer == null) {
                pointer = new android.view.View(this) {
                    final android.graphics.Paint p =
                            new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                    @Override protected void onDraw(android.graphics.Canvas c) {
                        // classic arrow; the tip sits at the view's top-left so it aims at (x,y)
                        android.graphics.Path a = new android.graphics.Path();
                        // The tip is at (4,4), so it lands 4 px right of and below (x,y). The path
                        // stays inside the 44x52 window, reaching at most (35,46).
                        a.moveTo(4, 4); a.lineTo(4, 40); a.lineTo(14, 30); a.lineTo(22, 46);
                        a.lineTo(29, 43); a.lineTo(21, 27); a.lineTo(35, 27); a.close();
                        p.setStyle(android.graphics.Paint.Style.FILL);
                        p.setColor(0xFFFFFFFF); c.drawPath(a, p);
                        p.setStyle(android.graphics.Paint.Style.STROKE);
                        p.setStrokeWidth(3f); p.setColor(0xFF0B1530); c.drawPath(a, p);
                    }
                };
                // An accessibility overlay needs no separate overlay permission. NOT_FOCUSABLE and
                // NOT_TOUCHABLE leave keys and touches to the app underneath.
                android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams(
                        44, 52, android.view.WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                        android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT);
                // With TOP|LEFT gravity, x and y are pixel offsets from the screen's top-left
                // corner.
                lp.gravity = Gravity.TOP | Gravity.LEFT; lp.x = x; lp.y = y;
                wm.addView(pointer, lp);
            } else {
                android.view.WindowManager.LayoutParams lp =
                        (android.view.WindowManager.LayoutParams) pointer.getLayoutParams();
                lp.x = x; lp.y = y; pointer.setVisibility(android.view.View.VISIBLE);
                wm.updateViewLayout(pointer, lp);
            }
            // Each update restarts the 6 s hide timer.
            h.removeCallbacks(hidePointer);
            h.postDelayed(hidePointer, 6000);
        } catch (Exception ignored) {}
    }

    /** Lock the screen itself (API 28+). */
    static boolean sleepScreen() {
        LockService s = instance;
        // GLOBAL_ACTION_LOCK_SCREEN exists only from API 28.
        if (s == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        return s.performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
    }
}
