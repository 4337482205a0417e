package com.velleto.tvhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** App lock, kids time and the home and boot guards: LockService, St and LockActivity as the system drives them. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    static final ComponentName TUBE = new ComponentName("org.standin.tube", "org.standin.tube.MainActivity");
    static final ComponentName GAMES = new ComponentName("org.standin.games", "org.standin.games.MainActivity");
    static final ComponentName STOCK = new ComponentName("com.google.android.tvlauncher", "com.google.android.tvlauncher.MainActivity");

    Application app;
    LockService svc;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installApps(app);
        svc = Robolectric.setupService(LockService.class);
        svc.onServiceConnected();
        boot(true);                       // the boot guard has judged already, unless a test says otherwise
        later(2);
    }

    static void boot(boolean done) throws Exception {
        Field f = LockService.class.getDeclaredField("bootDone");
        f.setAccessible(true);
        f.set(null, done);
    }

    static void later(int sec) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec)); }

    void front(ComponentName cn) { Host.windowEvent(svc, cn); }

    /** The next activity the service started, or null. */
    Intent started() { return shadowOf(app).getNextStartedActivity(); }

    Intent assertBlocked(String reason) {
        Intent i = started();
        assertEquals(LockActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(reason, i.getStringExtra("reason"));
        return i;
    }

    @Test public void pinOpensLockedAppUntilAnotherComesToFront() throws Exception {
        St.restore(app, new JSONObject("{\"locked\":[\"org.standin.tube\"]}"));
        front(TUBE);
        Intent i = assertBlocked("lock");
        ActivityController<LockActivity> lock = Robolectric.buildActivity(LockActivity.class, i).setup();
        JSONObject info = new JSONObject(((LockActivity.Bridge) Phone.bridge(lock.get(), "Lock")).info());
        assertEquals("org.standin.tube", info.getString("pkg"));
        assertEquals("Tube", info.getString("label"));
        assertTrue(info.getString("icon").startsWith("data:image/png;base64,"));
        ((LockActivity.Bridge) Phone.bridge(lock.get(), "Lock")).ok();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lock.get().isFinishing());
        front(TUBE);
        assertNull(started());
        later(2);
        front(GAMES);
        assertNull(started());
        front(TUBE);
        assertBlocked("lock");
    }

    @Test public void lockScreenGoesHomeOnBackAndRefreshesOnSecondBlock() throws Exception {
        ActivityController<LockActivity> lock = Robolectric.buildActivity(LockActivity.class,
                new Intent().putExtra("pkg", "org.standin.tube").putExtra("reason", "lock")).setup();
        lock.newIntent(new Intent().putExtra("pkg", "org.standin.games").putExtra("reason", "kids"));
        assertEquals("window.reload && window.reload()", shadowOf(Phone.web(lock.get())).getLastEvaluatedJavascript());
        assertEquals("kids", new JSONObject(((LockActivity.Bridge) Phone.bridge(lock.get(), "Lock")).info()).getString("reason"));
        lock.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(lock.get().isFinishing());
    }

    @Test public void kidsModeBlocksOtherAppsAndAllowedOnesPastTheLimit() throws Exception {
        St.restore(app, new JSONObject("{\"kidsOn\":true,\"kidsApps\":[\"org.standin.games\"],\"kidsLimit\":1}"));
        front(TUBE);
        assertBlocked("kids");
        front(GAMES);
        assertNull(started());
        later(90);                        // no window event: the 30 s slices use the minute up
        assertTrue(St.usedSec(app) >= 60);
        assertBlocked("time");
    }

    @Test public void usedTimeStartsAgainOnANewDay() {
        St.addUsed(app, 90);
        St.addUsed(app, 30);
        assertEquals(120, St.usedSec(app));
        St.p(app).edit().putString("usedDay", "2000-01-01").apply();
        assertEquals(0, St.usedSec(app));
        St.addUsed(app, 5);
        assertEquals(5, St.usedSec(app));
    }

    @Test public void homeGuardReplacesStockLauncherOnlyWhileOn() throws Exception {
        front(STOCK);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        St.restore(app, new JSONObject("{\"homeGuard\":false}"));
        later(1);
        front(STOCK);
        assertNull(started());
    }

    @Test public void bootGuardSendsFirstForeignAppHomeUnlessJustLaunched() throws Exception {
        boot(false);
        St.p(app).edit().putLong("launchAt", System.currentTimeMillis()).apply();
        front(TUBE);
        assertNull(started());            // opened from the home screen a moment ago
        boot(false);
        St.p(app).edit().putLong("launchAt", 0).apply();
        front(GAMES);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        later(2);
        front(TUBE);                      // judged once only
        assertNull(started());
    }

    @Test public void backupRestoresTheSameSettings() throws Exception {
        JSONObject b = new JSONObject("{\"userName\":\"Sara\",\"lang\":\"en\",\"theme\":\"ocean\",\"pinHash\":\"ab\","
                + "\"locked\":[\"org.standin.tube\"],\"kidsOn\":true,\"kidsApps\":[\"org.standin.games\"],\"kidsLimit\":45,"
                + "\"homeGuard\":false,\"bootGuard\":false,\"wall\":\"uw1\"}");
        St.restore(app, b);
        assertEquals(b.toString(), St.backup(app).toString());
        assertTrue(St.isLocked(app, "org.standin.tube"));
        assertTrue(St.isKidsApp(app, "org.standin.games"));
        assertEquals(45, St.kidsLimitMin(app));
        assertTrue(St.kidsOn(app));
        assertTrue(!St.homeGuard(app));
        St.p(app).edit().putString("rtoken", "secret").apply();
        assertTrue(!St.backup(app).has("rtoken"));
    }
}
