/*
 * Drives the manager's trace scan end to end under Robolectric. Each test signs in through the
 * login screen and follows the intents each screen starts, from the main screen to the admin
 * camera screen. It then hands synthetic frames to that screen's camera controller while idling
 * the main looper. The ServerStandIn rule answers the app's requests and logs them, so a test can
 * check both the request sent and the page opened. Other tests cover rejected traces, the rotating
 * hint text and popup, and the one-time permission request with the hint timer stopping when the
 * screen goes away.
 */
package com.eldazo.scanner.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.eldazo.scanner.scan.ScanFrames.H;
import static com.eldazo.scanner.scan.ScanFrames.W;
import static com.eldazo.scanner.scan.ScanFrames.dot;
import static com.eldazo.scanner.scan.ScanFrames.qr;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.scan2.HintCycleTask;

import com.eldazo.recipe.R;
import com.eldazo.scanner.controller.AdminModeActivity;
import com.eldazo.scanner.controller.CustomMainActivity;
import com.eldazo.scanner.controller.PermissionActivity;
import com.eldazo.scanner.controller.ScanCameraActivityAdm;
import com.eldazo.scanner.controller.WebViewActivity;
import com.talbemex.dms.internal.SdkInitProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import stub.server.ServerStandIn;

/** J2: the manager's trace scan, dot and QR together, to the trace page. */
@RunWith(RobolectricTestRunner.class)
public class ManagerTraceTest {
    /**
     * Tests wait until the screen's dotInfo.id equals this value, which shows the dot frame was
     * read before the QR frame is fed.
     */
    private static final String DOT = "GC41.KE.WOM1.v5.00A10001";
    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Before
    public void start() throws Exception {
        // Registers SdkInitProvider before any activity is built, so it already exists when the
        // screens start.
        Robolectric.setupContentProvider(SdkInitProvider.class);
        // Camera and location are granted up front so the scan screen opens without starting the
        // permission screen; the permission test denies them again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Signs in as the manager and opens the trace scan with the main screen's track button. */
    private ScanCameraActivityAdm openFromMain() {
        // Follows the user's path: each screen is built from the intent the previous click
        // started, so every click in the chain must start an activity for the next step to be the
        // right screen.
        AdminModeActivity login = Robolectric.buildActivity(AdminModeActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtID)).setText("manager");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("manager123");
        login.findViewById(R.id.btnAdminOk).performClick();
        CustomMainActivity main = Robolectric.buildActivity(CustomMainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.trackBtn).performClick();
        return Robolectric.buildActivity(ScanCameraActivityAdm.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Hands a frame to the screen's camera controller, as the camera does, until done holds. */
    private static void feed(ScanCameraActivityAdm a, byte[] frame, BooleanSupplier done) throws Exception {
        // Runs up to 100 rounds of about 20 ms, roughly 2 s in all, but passes the frame only
        // every tenth round, at most 10 times, so earlier work can settle between frames; it stops
        // as soon as done is true and never fails on its own, leaving a timeout to the assertions
        // that follow.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            if (i % 10 == 0) a.cameraController.onFrame(frame, W, H);
            // Idling the main looper runs callbacks posted to it, so results produced elsewhere
            // reach the activity's fields before done is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void dotAndBoxQrOpenTheTracePage() throws Exception {
        ScanCameraActivityAdm a = openFromMain();

        // The dot has to be read first; only once its id is stored does the QR feed run, and that
        // feed waits for the screen to start an activity.
        feed(a, dot(DOT), () -> DOT.equals(a.dotInfo.id));
        // The key in the QR's query string is what the test expects to see in the trace request
        // path and in the page url.
        feed(a, qr("https://recipe.example/qr?key=BX-G1001-0001"), () -> shadowOf(a).peekNextStartedActivity() != null);

        assertTrue(server.log.contains("POST /mobileapi/v1/manager/inqr/trace/BX-G1001-0001"));
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("recipe/recp_track.html?qr=BX-G1001-0001&goodsNm=비타민C 1000&goodsNmE=Vitamin C 1000"
                + "&goodsPath=/images/goods/vitc.png&parntsQrCd=PL-G1001-01&outFmtDt=2026.12.01&cstmrNm=Seoul Central Pharmacy",
                page.getStringExtra("url"));
        assertEquals("N", page.getStringExtra("isHeaderView"));
        // scannedCode is static, so it holds the last accepted code after the screen finishes.
        assertEquals("BX-G1001-0001", ScanCameraActivityAdm.scannedCode);
        assertTrue(a.isFinishing());
    }

    /** Each rejection shows its message, opens nothing and resets, so the same code is read again. */
    @Test
    public void rejectedTracesShowTheirMessageAndCanBeScannedAgain() throws Exception {
        // Two rounds with the same unknown box: the second can only raise its toast if the first
        // rejection reset the screen, since the same payload is fed again.
        ScanCameraActivityAdm a = openFromMain();
        byte[] unknownBox = qr("https://recipe.example/qr?key=BX-G9999-0001");
        for (int i = 0; i < 2; i++) {
            feed(a, dot(DOT), () -> DOT.equals(a.dotInfo.id));
            // Clearing toasts before the feed means its wait condition sees only a toast raised by
            // this frame.
            ShadowToast.reset();
            feed(a, unknownBox, () -> ShadowToast.getLatestToast() != null);
            assertEquals(a.getString(R.string.no_rcg_prodcut), ShadowToast.getTextOfLatestToast());
        }

        feed(a, dot(DOT), () -> DOT.equals(a.dotInfo.id));
        // With no active network the connectivity check fails, so a box that succeeds in the first
        // test is refused here with the internet message.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowToast.reset();
        feed(a, qr("https://recipe.example/qr?key=BX-G1001-0001"), () -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.check_internet), ShadowToast.getTextOfLatestToast());

        // After the rejections nothing was opened, resultPending is cleared and lastPayload is the
        // empty string, which is the state the docstring credits with letting the same code be
        // read again.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.resultPending);
        assertEquals("", a.lastPayload);
    }

    @Test
    public void hintsCycleThroughTheThreeMessagesAndThePopupCloses() throws Exception {
        ScanCameraActivityAdm a = openFromMain();
        TextView hint = a.findViewById(R.id.tvInfoMsg);
        // Stopping the screen's own timer leaves the explicit runs below as the only thing that
        // changes the hint; setting guideIndex to 0 fixes where the cycle starts.
        a.infoTimer.cancel();
        a.guideIndex = 0;
        // Four runs give messages 3, 4, 5 and then 3 again, showing the cycle wraps after three.
        int[] expected = {R.string.userScanGuide_scanMsg3, R.string.userScanGuide_scanMsg4, R.string.userScanGuide_scanMsg5, R.string.userScanGuide_scanMsg3};
        for (int text : expected) {
            // The task runs on the test thread; idling afterwards applies any text update it posts
            // to the main thread.
            new HintCycleTask(a).run();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(a.getString(text), hint.getText().toString());
        }

        // The close button of the time-over popup hides its container.
        a.findViewById(R.id.btnTimePopClose).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.cameraTimeoverContainer).getVisibility());
    }

    /** Without the permissions the screen asks once, not again on each return; leaving it stops the hints. */
    @Test
    public void asksForPermissionsOnceAndStopsTheHintsWhenLeft() {
        // Denying here overrides the grant made in start(), so the screen must ask.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<ScanCameraActivityAdm> c = Robolectric.buildActivity(ScanCameraActivityAdm.class).setup();
        // Two more pause and resume cycles; a screen that asked on every resume would give 3
        // instead of 1.
        c.pause().resume().pause().resume();
        assertEquals(1, permissionScreensOpened(c.get()));

        // The timer is captured before destroy; a cancelled java.util.Timer throws
        // IllegalStateException on schedule, so the assertion shows destroying the screen
        // cancelled it.
        Timer hints = c.get().infoTimer;
        c.pause().stop().destroy();
        assertThrows(IllegalStateException.class, () -> hints.schedule(new TimerTask() { public void run() { } }, 1000));
    }

    /** How many times the screen has opened the permission screen. */
    static int permissionScreensOpened(Activity a) {
        // Drains every started intent and counts only those for PermissionActivity; this empties
        // the queue, so a later getNextStartedActivity on the same activity returns null.
        int asked = 0;
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (PermissionActivity.class.getName().equals(i.getComponent().getClassName())) asked++;
        return asked;
    }
}
