package com.velleto.tvhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** The home screen: MainActivity, its bridge to index.html and the hooks the phone remote calls. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    Application app;
    ActivityController<MainActivity> home;
    MainActivity.Bridge bridge;
    String k;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.installApps(app);
        home = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = (MainActivity.Bridge) Phone.bridge(home.get(), "Home");
        k = "?k=" + Remote.token(app);
    }

    @After public void tearDown() { home.close(); }

    WebView web() { return Phone.web(home.get()); }

    @Test public void appStartsAsTheHostStartsIt() throws Exception {
        assertTrue(app instanceof App);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(Crash.class.getName()));
        assertEquals("file:///android_asset/index.html", shadowOf(web()).getLastLoadedUrl());
        Field f = Remote.class.getDeclaredField("http");          // the remote down, as before LockService connects
        f.setAccessible(true);
        ((MiniHttp) f.get(null)).stop();
        f.set(null, null);
        Robolectric.setupService(LockService.class).onServiceConnected();
        Phone page = Phone.call("GET", "/", null);
        assertEquals(200, page.code);
        ByteArrayOutputStream asset = new ByteArrayOutputStream();
        app.getAssets().open("remote.html").transferTo(asset);
        assertEquals(asset.toString("UTF-8"), page.text());
    }

    @Test public void keysReachThePageOnlyWhileHomeIsInFront() {
        assertTrue(MainActivity.pressKey(22));
        SaverDream.active = true;
        assertFalse(MainActivity.pressKey(22));
        SaverDream.active = false;
        home.pause();                                   // another activity covers it
        assertFalse(MainActivity.pressKey(22));
        home.resume();
        assertTrue(MainActivity.pressKey(22));
    }

    @Test public void restoreFromThePhoneIsAppliedOnceByTheNextPageLoad() throws Exception {
        Phone r = Phone.call("POST", "/api/settings" + k, "{\"userName\":\"Omar\",\"kidsOn\":true,\"kidsLimit\":30}");
        assertEquals(200, r.code);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        assertTrue(bridge.restore().contains("Omar"));       // what index.html does on load
        assertEquals("Omar", St.p(app).getString("userName", ""));
        assertEquals(30, St.kidsLimitMin(app));
        assertEquals("", bridge.restore());                   // taken once
        assertEquals("Omar", new JSONObject(Backup.current(app)).getString("userName"));
        assertEquals(400, Phone.call("POST", "/api/settings" + k, "[1]").code);
    }

    @Test public void settingsChangedOnThePageAreSavedAndTyped() throws Exception {
        bridge.input("name", "Name", "", 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText ed = find(d.getWindow().getDecorView(), EditText.class);
        ed.setText("Lina");
        ed.onEditorAction(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onInput && onInput(\"name\",\"Lina\")", shadowOf(web()).getLastEvaluatedJavascript());
        bridge.save("{\"userName\":\"Lina\",\"lang\":\"en\"}");
        assertTrue(NiceUi.en);
        assertEquals("Lina", new JSONObject(bridge.settings()).getString("userName"));
        assertEquals("en", new JSONObject(Backup.current(app)).getString("lang"));
        bridge.save("{\"lang\":\"ar\"}");
        assertFalse(NiceUi.en);
    }

    @Test public void voiceSearchListensInTheUiLanguageAndSearchesThePlayerForWhatWasSaid() {
        bridge.save("{\"lang\":\"en\"}");
        ComponentName rs = new ComponentName("org.standin.voice", "org.standin.voice.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(rs);
        shadowOf(app.getPackageManager()).addIntentFilterForService(rs, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        bridge.voice();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("en-US", sr.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle said = new Bundle();
        said.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("news")));
        sr.triggerOnResults(said);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("com.velleto.play", i.getComponent().getPackageName());
        assertEquals("news", i.getStringExtra("q"));
    }

    static <T> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    @Test public void appsAreListedWithIconsAndLaunchedFromHome() throws Exception {
        JSONArray a = new JSONArray(bridge.apps());
        String all = a.toString();
        assertTrue(all.contains("org.standin.tube") && all.contains("com.velleto.play"));
        assertFalse(all.contains("\"com.velleto.tvhome\""));
        assertTrue(a.getJSONObject(0).getString("icon").startsWith("data:image/png;base64,"));
        bridge.launch("org.standin.tube");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("org.standin.tube", i.getComponent().getPackageName());
        assertTrue(System.currentTimeMillis() - St.p(app).getLong("launchAt", 0) < 5000);
    }

    @Test public void wallpaperFromThePhoneLandsAtUserWallAndTellsThePage() throws Exception {
        Phone r = Phone.call("127.0.0.1", "POST", "/api/wallpaper" + k, new byte[3000]);
        assertEquals(200, r.code);
        assertEquals(3000, MainActivity.userWall(app).length());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onUserWall && onUserWall()", shadowOf(web()).getLastEvaluatedJavascript());
        assertTrue(bridge.userWall().startsWith(MainActivity.userWall(app).getAbsolutePath()));
    }

    @Test public void updateNowTellsThePageWhenItIsDone() throws Exception {
        Updater.setUrl(app, "http://127.0.0.1:9/versions.json");      // nothing there: a failed check ends too
        bridge.update();
        Phone.idleUntil(() -> "window.onUpdateDone && onUpdateDone()".equals(shadowOf(web()).getLastEvaluatedJavascript()));
        assertEquals("window.onUpdateDone && onUpdateDone()", shadowOf(web()).getLastEvaluatedJavascript());
    }
}
