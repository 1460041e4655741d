/*
 * Drives the splash screen under Robolectric against the ServerStandIn rule and checks where it
 * routes, what it writes to shared preferences and the database, and which requests it makes. Most
 * tests go through launch, which zeroes the splash delay, resumes a fresh SplashActivity and polls
 * the application's started-activity queue until the next screen appears. Preferences and tables
 * persist across launches within one test, so each test builds its preconditions step by step and
 * later launches see what earlier ones left behind. Background requests finish on other threads,
 * so checks on stored values first wait in short sleep loops.
 */
package com.eldazo.scanner.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.eldazo.scanner.controller.AppGuideActivity;
import com.eldazo.scanner.controller.CustomMainActivity;
import com.eldazo.scanner.controller.PermissionInfoActivity;
import com.eldazo.scanner.controller.SplashActivity;
import com.eldazo.scanner.controller.SurveyActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.scan.util.CommonUtil;
import app.scanner.db.ScannerDbHelper;
import stub.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * A JUnit rule field, so every test gets a fresh instance; tests register handlers with on,
     * build URLs from base and read the received request lines from log.
     */
    @Rule
    public final ServerStandIn server = new ServerStandIn();
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    /** Launches the splash with no delay and returns the screen it routes to. */
    Class<?> launch() throws Exception {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).create();
        // The delay is zeroed between create and start, so the steps after create see 0 rather
        // than the screen's default.
        c.get().splashDelayMillis = 0;
        c.start().resume();
        // Up to 100 rounds of 50 ms, about five seconds; each round runs pending main-looper tasks
        // and then looks for a started intent. Null means the splash did not route in that time.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            // getNextStartedActivity removes the intent from the queue, so the next launch in the
            // same test starts from an empty queue.
            if (next != null) return Class.forName(next.getComponent().getClassName());
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void routesOnPermissionsAndFirstRunPrefs() throws Exception {
        // With no permissions the splash routes to the permission explanation; each later step
        // adds one condition and moves the expected target one screen further.
        assertEquals(PermissionInfoActivity.class, launch());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(SurveyActivity.class, launch());
        // Stored gender and age move routing past the survey to the guide.
        CommonUtil.putStringPref(app, "userGender", "F");
        CommonUtil.putStringPref(app, "userAge", "30");
        assertEquals(AppGuideActivity.class, launch());
        // Clearing FirstAppUser is what takes routing from the guide to the main screen.
        CommonUtil.putBooleanPref(app, "FirstAppUser", false);
        assertEquals(CustomMainActivity.class, launch());
    }

    @Test
    public void storesSplashUrlAndShowsTheImage() throws Exception {
        launch();
        // The splash request runs in the background, so this waits up to about five seconds for
        // IMAGE_URL; the empty-string default means not stored yet.
        for (int i = 0; i < 100 && CommonUtil.getStringPref(app, "IMAGE_URL", "").isEmpty(); i++) Thread.sleep(50);
        assertEquals(server.base + "/images/splash.png", CommonUtil.getStringPref(app, "IMAGE_URL", ""));
        // A second, fully set-up splash reads the stored URL; the loop runs the looper until the
        // image drawable arrives.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 100 && splash.splashImage.getDrawable() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNotNull(splash.splashImage.getDrawable());
        // The request line shows the image was fetched from the URL the first launch stored.
        assertTrue(server.log.contains("GET /images/splash.png"));
    }

    /** A slow splash reply holds neither the screen's start nor the first launch's image. */
    @Test
    public void slowSplashReplyDoesNotHoldTheScreen() throws Exception {
        // The latch blocks the splash endpoint's handler, for at most 60 seconds, until the test
        // releases it, so the reply is held back.
        CountDownLatch replied = new CountDownLatch(1);
        server.on("/mobileapi/v1/app/splash", r -> {
            replied.await(60, TimeUnit.SECONDS);
            return ServerStandIn.Reply.ok(Collections.singletonList(Collections.singletonMap("appSplashUrl", server.base + "/images/splash.png")));
        });
        // setup returns while the reply is still held, which shows create through resume do not
        // wait on the request; IMAGE_URL is still empty.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("", CommonUtil.getStringPref(app, "IMAGE_URL", ""));
        // Releasing the reply lets the same instance's request complete; the loop then waits up to
        // 200 rounds, about ten seconds, for that instance to show the image without a relaunch.
        replied.countDown();
        for (int i = 0; i < 200 && splash.splashImage.getDrawable() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNotNull(splash.splashImage.getDrawable());
    }

    /** Leaving during the delay holds the next screen back; coming back routes once. */
    @Test
    public void leavingDuringTheDelayRoutesOnceOnReturn() throws Exception {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).create();
        c.get().splashDelayMillis = 300;
        // Pausing right after resume leaves the screen inside the 300 ms delay; 800 ms is well
        // past it, so any start the paused screen made would be queued by now.
        c.start().resume().pause();
        Thread.sleep(800);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Coming back must route, here to the permission screen since nothing is granted.
        c.resume();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++, Thread.sleep(50)) next = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionInfoActivity.class.getName(), next.getComponent().getClassName());
        // A second wait past the delay checks that no earlier timer fires as well and starts the
        // screen a second time.
        Thread.sleep(800);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void createsTablesOnceAndReadsStoreVersion() throws Exception {
        launch();
        // The first launch creates the tables and sets isDatabaseCreate to Y.
        assertEquals("Y", CommonUtil.getStringPref(app, "isDatabaseCreate", "N"));
        SQLiteDatabase db = new ScannerDbHelper(app).getWritableDatabase();
        assertEquals(4, tables(db));
        // With the flag still Y the next launch does not recreate the dropped table, so the count
        // stays 3; the flag, not the schema, decides whether tables are created.
        db.execSQL("DROP TABLE DOT_METADATA");
        launch();
        assertEquals(3, tables(db));
        // Resetting the flag to N makes the next launch create the missing table, and the same
        // open handle then counts 4.
        CommonUtil.putStringPref(app, "isDatabaseCreate", "N");
        launch();
        assertEquals(4, tables(db));
        // MarketVersion is null until the store-page request finishes; the server's default page
        // yields version 1.2.0 and flag Y.
        for (int i = 0; i < 100 && CommonUtil.getStringPref(app, "MarketVersion", null) == null; i++) Thread.sleep(50);
        assertEquals("1.2.0", CommonUtil.getStringPref(app, "MarketVersionInfo", ""));
        assertEquals("Y", CommonUtil.getStringPref(app, "MarketVersion", ""));
    }

    @Test
    public void storeVersionIsEmptyWhenNoFieldMatches() throws Exception {
        // A page whose fields hold only 1.2.0 followed by a suffix and a non-version label; with
        // no field matching, the version is stored as empty and the flag as N.
        server.on("/store/apps/details", r -> ServerStandIn.Reply.bytes("text/html",
                "<div class=\"htlgb\">1.2.0 beta</div><div class=\"htlgb\">Everyone</div>".getBytes()));
        launch();
        for (int i = 0; i < 100 && CommonUtil.getStringPref(app, "MarketVersion", null) == null; i++) Thread.sleep(50);
        assertEquals("", CommonUtil.getStringPref(app, "MarketVersionInfo", null));
        assertEquals("N", CommonUtil.getStringPref(app, "MarketVersion", ""));
    }

    @Test
    public void adminModeRefreshesTokensOrSignsOut() throws Exception {
        // issueTokens registers a token pair for the user on the server; index 0 is the access
        // token and 1 the refresh token, stored under those keys below.
        String[] tokens = server.issueTokens("manager");
        CommonUtil.putBooleanPref(app, "adminModeVisible", true);
        CommonUtil.putStringPref(app, "userCd", "U1001");
        CommonUtil.putStringPref(app, "cmpnyCd", "RECIPE");
        CommonUtil.putStringPref(app, "accessToken", tokens[0]);
        CommonUtil.putStringPref(app, "refreshToken", tokens[1]);
        // With admin mode on, the launch refreshes: the stored access token becomes one the server
        // knows, the old refresh token is gone from the server, and admin mode stays on.
        launch();
        String access = CommonUtil.getStringPref(app, "accessToken", "");
        assertNotEquals(tokens[0], access);
        assertTrue(server.accessTokens.containsKey(access));
        assertFalse(server.refreshTokens.containsKey(tokens[1]));
        assertTrue(CommonUtil.getBooleanPref(app, "adminModeVisible", false));

        // With no access token known to the server, the next launch ends admin mode and sets
        // recipeUserType to no_login.
        server.accessTokens.clear();
        launch();
        assertFalse(CommonUtil.getBooleanPref(app, "adminModeVisible", true));
        assertEquals("no_login", CommonUtil.getStringPref(app, "recipeUserType", ""));
    }

    static int tables(SQLiteDatabase db) {
        // LIKE treats the underscore as any one character, so names starting with DOT plus any
        // character count; count(*) always yields one row, so moveToFirst succeeds, and
        // try-with-resources closes the cursor.
        try (Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name LIKE 'DOT_%'", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
