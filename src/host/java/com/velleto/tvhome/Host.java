/*
 * HOST RUNNER (stands in for the TV's Android system; it is not a test and the test command does
 * not run it). Start: see README. In Robolectric it does only the host's part: the Application from
 * the manifest, a few stand-in apps in the package manager, MainActivity as the home screen,
 * LockService connected as the system connects it, every activity the app starts (another app's
 * reaches LockService as a window-state event, ours are started with their extras), the TV's voice
 * screen, the screensaver started and ended as the dream manager does, and the main looper kept
 * running on real time until stopped.
 * Robolectric has no web renderer, so the open pages are also served on 127.0.0.1:8767 for a
 * browser, their bridges (Home, Lock, Dream) answered by the app's own objects over HTTP.
 */
package com.velleto.tvhome;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.dreams.DreamService;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.TextView;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.android.internal.policy.PhoneWindow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Page.class, Host.Install.class}, qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public class Host {
    /** The stand-in apps (package, activity, label, icon colour): the IPTV player, a stock TV launcher
     *  (LockService's list) and two others. */
    static final String[][] APPS = {
        {"com.velleto.play", "com.velleto.play.MainActivity", "Madar Play", "#C49A45"},
        {"com.google.android.tvlauncher", "com.google.android.tvlauncher.MainActivity", "TV Launcher", "#5F6368"},
        {"org.standin.tube", "org.standin.tube.MainActivity", "Tube", "#D93025"},
        {"org.standin.games", "org.standin.games.MainActivity", "Games", "#1E8E3E"}};
    /** The TV's voice screen: the browser asks for the words a person would say. */
    static final ComponentName VOICE = new ComponentName("org.standin.voice", "org.standin.voice.VoiceActivity");

    static void installApps(Context c) {
        for (String[] a : APPS) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = a[0]; pi.versionName = "1.0"; pi.versionCode = 1;
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = a[0]; pi.applicationInfo.nonLocalizedLabel = a[2];
            shadowOf(c.getPackageManager()).installPackage(pi);
            ActivityInfo ai = shadowOf(c.getPackageManager()).addActivityIfNotPresent(new ComponentName(a[0], a[1]));
            ai.nonLocalizedLabel = a[2]; ai.exported = true;
            shadowOf(c.getPackageManager()).setApplicationIcon(a[0], new ColorDrawable(Color.parseColor(a[3])));
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER); f.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
            if (a[0].contains("launcher")) f.addCategory(Intent.CATEGORY_HOME);
            shadowOf(c.getPackageManager()).addIntentFilterForActivity(new ComponentName(a[0], a[1]), f);
        }
        shadowOf(c.getPackageManager()).addActivityIfNotPresent(VOICE).exported = true;
        IntentFilter v = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        v.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(c.getPackageManager()).addIntentFilterForActivity(VOICE, v);
    }

    /** What a foreign app or our own activity coming to the front tells LockService. */
    static void windowEvent(LockService svc, ComponentName cn) {
        AccessibilityEvent e = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(cn.getPackageName());
        e.setClassName(cn.getClassName());
        svc.onAccessibilityEvent(e);
    }

    private Application app;
    private LockService svc;
    private ActivityController<MainActivity> home;
    private ActivityController<LockActivity> lock;
    private ServiceController<SaverDream> dream;  // the screensaver while it shows
    private Intent voice;                         // the voice screen the app waits on
    private ComponentName top;                    // what is in front, under the lock screen
    private Dialog dialog;                        // the NiceUi card the browser was shown
    private Toast toast;
    private int actions;                          // LockService's global actions carried out

    @Test public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();           // App from the manifest: Crash installed
        installApps(app);
        home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        top = new ComponentName(app, MainActivity.class);
        svc = Robolectric.setupService(LockService.class);
        svc.onServiceConnected();                            // starts the phone remote on :8765
        pages();
        System.out.println("host: Remote.info " + Remote.info(app));
        System.out.println("host: pages for a browser at http://127.0.0.1:8767/index.html");
        long last = System.currentTimeMillis();
        while (true) {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) start(i);
            Intent s = shadowOf(app).getNextStartedService();
            if (s != null) System.out.println("host: service started " + s);
            if (lock != null && lock.get().isFinishing()) {
                lock.pause().stop().destroy();
                lock = null;
                System.out.println("host: lock screen closed");
                front(top);
            }
            if (dream != null && shadowOf(dream.get()).isStoppedBySelf()) {     // SaverDream finished: the system ends the dream
                dream.get().onDreamingStopped();
                dream.get().onDetachedFromWindow();
                dream.get().getWindow().getWindowManager().removeViewImmediate(dream.get().getWindow().getDecorView());
                dream.destroy();
                dream = null;
                System.out.println("host: screensaver ended; SaverDream.active " + SaverDream.active);
            }
            if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("host: toast " + ShadowToast.getTextOfLatestToast());
            }
            IntentSender done;
            while ((done = Install.COMMITTED.poll()) != null) {         // the system installs it, and says so
                System.out.println("host: install committed; it succeeds");
                done.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
            }
            java.util.List<Integer> acts = shadowOf(svc).getGlobalActionsPerformed();
            for (; actions < acts.size(); actions++) global(acts.get(actions));
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d != dialog && d.isShowing()) {           // a NiceUi card: the browser shows it
                dialog = d;
                StringBuilder t = new StringBuilder();
                EditText ed = texts(d.getWindow().getDecorView(), t);
                Page.push(web("Home"), "hostDialog(" + JSONObject.quote(t.toString().trim()) + "," + (ed != null) + ")");
                shadowOf(svc).setRootInActiveWindow(ed == null ? null : field(ed));
            }
            if (dialog != null && !dialog.isShowing()) { dialog = null; shadowOf(svc).setRootInActiveWindow(null); }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));   // the clock follows real time
            last = now;
            Thread.sleep(20);
        }
    }

    /** LockService's global actions, as the system carries them out. */
    private void global(int action) {
        System.out.println("host: global action " + action);
        if (action == AccessibilityService.GLOBAL_ACTION_HOME)
            app.startActivity(new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        if (action != AccessibilityService.GLOBAL_ACTION_BACK) return;
        Activity top = lock != null ? lock.get() : home.get().isResumed() ? home.get() : null;
        if (top == null) return;                        // a stand-in app: it has nothing to go back to
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The words of a dialog, and its text field if it has one. */
    private static EditText texts(View v, StringBuilder t) {
        EditText ed = v instanceof EditText ? (EditText) v : null;
        if (v instanceof TextView && ed == null && v.getVisibility() == View.VISIBLE) t.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = texts(((ViewGroup) v).getChildAt(i), t);
            if (ed == null) ed = e;
        }
        return ed;
    }

    /** The dialog's text field as LockService finds it in the active window (the phone's typing reaches it). */
    private static AccessibilityNodeInfo field(EditText ed) {
        AccessibilityNodeInfo f = new AccessibilityNodeInfo();
        f.setEditable(true);
        shadowOf(f).setOnPerformActionListener((action, args) -> {
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT)
                ed.setText(args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
            else ed.onEditorAction(EditorInfo.IME_ACTION_DONE);        // the keyboard's enter
            return true;
        });
        return new AccessibilityNodeInfo() {
            @Override public AccessibilityNodeInfo findFocus(int focus) { return f; }
        };
    }

    /** The browser's answer to the voice screen (the words said, or cancelled) or to a dialog (typed text
     *  and Done, or dismissed; dropped once it has closed). */
    private void answer(final String v) {
        final Dialog d = dialog;
        final Intent asked = voice;
        voice = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (asked != null) {
                boolean said = v != null && !v.isEmpty();
                shadowOf(home.get()).receiveResult(asked, said ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        said ? new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(v))) : null);
                return;
            }
            if (d == null || !d.isShowing()) return;
            EditText ed = texts(d.getWindow().getDecorView(), new StringBuilder());
            if (ed != null && v != null) { ed.setText(v); ed.onEditorAction(EditorInfo.IME_ACTION_DONE); }
            else d.dismiss();
        });
    }

    private void start(Intent i) {
        ComponentName cn = i.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(i, 0);
            if (ri != null) cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {   // the person allows
            ShadowActivity.PermissionsRequest r = shadowOf(home.get()).getLastRequestedPermission();
            shadowOf(app).grantPermissions(r.requestedPermissions);
            home.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[r.requestedPermissions.length]);
            System.out.println("host: allowed " + String.join(", ", r.requestedPermissions) + "; wallpapers go in " + Walls.folderHint(app));
            return;
        }
        if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(i.getAction())) {       // the person allows
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            System.out.println("host: installs from this app allowed; try the update again");
            return;
        }
        if (cn == null) { System.out.println("host: nothing here opens " + i); return; }
        System.out.println("host: start " + cn.flattenToShortString() + " " + i.getExtras());
        if (cn.equals(VOICE)) {
            voice = i;
            Page.push(web("Home"), "hostDialog(" + JSONObject.quote(i.getStringExtra(RecognizerIntent.EXTRA_PROMPT)) + ",true)");
            return;
        }
        if (cn.getClassName().equals(LockActivity.class.getName())) {
            if (lock != null) { lock.newIntent(i); return; }
            cover();
            lock = Robolectric.buildActivity(LockActivity.class, i).setup();
            windowEvent(svc, cn);
            return;
        }
        top = cn;
        front(cn);
    }

    private void cover() {
        if (home.get().isResumed()) home.pause().stop();
    }

    /** cn comes to the front: home is resumed (onNewIntent, single task) or covered. */
    private void front(ComponentName cn) {
        if (cn.getClassName().equals(MainActivity.class.getName())) {
            if (!home.get().isResumed()) home.restart().start().resume();
            home.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        } else cover();
        windowEvent(svc, cn);
    }

    /** The browser opened the screensaver: SaverDream is started in a window of its own, as the dream manager does. */
    private void dream() {
        if (dream != null) return;
        dream = Robolectric.buildService(SaverDream.class).create();
        PhoneWindow w = new PhoneWindow(dream.get());
        WindowManager wm = (WindowManager) dream.get().getSystemService(Context.WINDOW_SERVICE);
        w.setWindowManager(wm, null, null);
        wm.addView(w.getDecorView(), w.getAttributes());
        ReflectionHelpers.setField(DreamService.class, dream.get(), "mWindow", w);
        dream.get().onAttachedToWindow();
        dream.get().onDreamingStarted();
        System.out.println("host: screensaver started; SaverDream.active " + SaverDream.active);
    }

    // ----- the open pages for a browser --------------------------------------------------------

    static final Map<WebView, StringBuilder> JS = new ConcurrentHashMap<>();

    /** Keeps what the app runs in its pages, so the browser can run it too. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @RealObject WebView real;
        static void push(WebView w, String js) { JS.computeIfAbsent(w, k -> new StringBuilder()).append(js).append(";\n"); }
        @Implementation protected void evaluateJavascript(String js, ValueCallback<String> cb) { push(real, js); super.evaluateJavascript(js, cb); }
        @Implementation protected void reload() { push(real, "location.reload()"); super.reload(); }
        @Implementation protected boolean dispatchKeyEvent(KeyEvent e) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) push(real, "hostKey(" + e.getKeyCode() + ")");
            return true;
        }
    }

    /** A committed install waits for the host to answer it with a status, as the system does. */
    @Implements(PackageInstaller.Session.class)
    public static class Install extends ShadowPackageInstaller.ShadowSession {
        static final java.util.Queue<IntentSender> COMMITTED = new java.util.concurrent.ConcurrentLinkedQueue<>();
        @Override @Implementation protected void commit(IntentSender statusReceiver) { COMMITTED.add(statusReceiver); }
    }

    static final String SHIM = "function mk(n){return new Proxy({},{get:(t,m)=>(...a)=>{var x=new XMLHttpRequest();"
        + "x.open('POST','/call/'+n+'/'+m,false);x.send(JSON.stringify(a));return JSON.parse(x.responseText).v}})}\n"
        + "var W=location.hash=='#dream'?'Dream':location.pathname.indexOf('lock')>=0?'Lock':'Home';window[W]=mk(W);window.FILE_BASE='/file?p=';\n"
        + "if(W=='Dream'){var x=new XMLHttpRequest();x.open('POST','/dream',false);x.send()}\n"
        + "var K={19:'ArrowUp',20:'ArrowDown',21:'ArrowLeft',22:'ArrowRight',23:'Enter',66:'Enter',4:'Escape'};\n"
        + "function hostKey(c){var k=K[c]||(c>=7&&c<=16?''+(c-7):'');if(k)(document.activeElement||document.body)"
        + ".dispatchEvent(new KeyboardEvent('keydown',{key:k,bubbles:true}))}\n"
        + "function hostDialog(t,input){setTimeout(function(){var v=input?prompt(t):(alert(t),null);var x=new XMLHttpRequest();"
        + "x.open('POST','/dialog',false);x.send(JSON.stringify({v:v}))},0)}\n"
        + "setInterval(function(){var x=new XMLHttpRequest();x.open('GET','/js?w='+W,false);x.send();if(x.responseText)eval(x.responseText)},300);\n";

    private WebView web(String name) {
        Window w = "Lock".equals(name) ? (lock == null ? null : lock.get().getWindow()) : "Home".equals(name) ? home.get().getWindow()
                : "Dream".equals(name) && dream != null ? dream.get().getWindow() : null;
        return w == null ? null : (WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void pages() throws Exception {
        MiniHttp h = new MiniHttp("127.0.0.1", 8767, r -> {
            MiniHttp.Res res = new MiniHttp.Res();
            String p = r.path.equals("/") ? "/index.html" : r.path;
            if (p.equals("/shim.js")) { res.type = "application/javascript"; res.body = MiniHttp.Res.utf8(SHIM); }
            else if (p.equals("/js")) {
                WebView w = web(r.param("w"));
                StringBuilder b = w == null ? null : JS.remove(w);
                res.type = "application/javascript"; res.body = MiniHttp.Res.utf8(b == null ? "" : b.toString());
            }
            else if (p.equals("/file")) { res.type = "image/jpeg"; res.body = Files.readAllBytes(new File(r.param("p").replaceAll("\\?.*", "")).toPath()); }
            else if (p.startsWith("/call/")) return call(p.split("/")[2], p.split("/")[3], new JSONArray(r.text()));
            else if (p.equals("/dream")) new Handler(Looper.getMainLooper()).post(this::dream);
            else if (p.equals("/dialog")) { JSONObject o = new JSONObject(r.text()); answer(o.isNull("v") ? null : o.getString("v")); }
            else {
                InputStream in = app.getAssets().open(p.substring(1));
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                in.transferTo(bo);
                res.body = bo.toByteArray();
                res.type = p.endsWith(".html") ? "text/html; charset=utf-8" : p.endsWith(".js") ? "application/javascript" : "font/ttf";
                if (p.endsWith(".html"))
                    res.body = MiniHttp.Res.utf8(new String(res.body, "UTF-8").replaceFirst("<head>", "<head><script src=\"/shim.js\"></script>"));
            }
            return res;
        });
        h.start();
    }

    /** A bridge call from the browser, run by the object the page was handed (off the UI thread, as a WebView does). */
    private MiniHttp.Res call(String name, String method, JSONArray args) throws Exception {
        WebView w = web(name);
        if (w == null) return MiniHttp.Res.json(404, "{\"error\":\"no page\"}");
        Object bridge = shadowOf(w).getJavascriptInterface(name);
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != args.length()) continue;
            Object[] a = new Object[args.length()];
            for (int i = 0; i < a.length; i++) {
                Class<?> t = m.getParameterTypes()[i];
                a[i] = t == int.class ? args.optInt(i) : t == boolean.class ? args.optBoolean(i) : args.isNull(i) ? null : args.optString(i);
            }
            m.setAccessible(true);
            return MiniHttp.Res.json(new JSONObject().put("v", m.invoke(bridge, a)).toString());
        }
        return MiniHttp.Res.json(404, "{\"error\":\"no method\"}");
    }
}
