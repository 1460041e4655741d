/*
 * Drives the logistics out-scan screen from sign-in through the agency web page to the shipped-out
 * page. openFromAgencyPage signs in, builds each screen from the intent the previous one started
 * and calls the page's JavaScript bridge as its script would, while scan injects decoded codes
 * into BarcodeView's result handler instead of using a camera. Tests then check the listed boxes,
 * the verify and confirm requests the ServerStandIn rule logged, deletion by swipe, and the
 * branches for an unknown code, an empty list, a lost network and missing permissions.
 */
package com.eldazo.scanner.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import app.bridge.JsBridge;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.eldazo.recipe.R;
import com.eldazo.scanner.controller.AdminModeActivity;
import com.eldazo.scanner.controller.CustomMainActivity;
import com.eldazo.scanner.controller.ScanCameraActivityMng;
import com.eldazo.scanner.controller.WebViewActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stub.server.ServerStandIn;

/** J3: the logistics shipping-out scan, from the agency page to the shipped-out page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LogisticsOutScanTest {
    /**
     * Prefix of each box verification request; the rest of the path follows it.
     */
    private static final String VERIFY = "POST /mobileapi/v1/logistics/goods/out/verify/";
    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Before
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // One camera with default info, so BarcodeView has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    /** Signs in as the logistics user, opens the agency page from the main screen; the page starts the scan for an order. */
    private ScanCameraActivityMng openFromAgencyPage() {
        AdminModeActivity login = Robolectric.buildActivity(AdminModeActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtID)).setText("logis");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("logis123");
        // These are the logistics account's credentials on the server; OK starts the main screen,
        // which is built from that intent.
        login.findViewById(R.id.btnAdminOk).performClick();
        CustomMainActivity main = Robolectric.buildActivity(CustomMainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.trackMng).performClick();
        WebViewActivity agency = Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The object registered as htmlEventHandler; calling showScanCameraMng with the product,
        // agency, order and goods code does what the page's script would, and the agency screen
        // starts the scan screen.
        JsBridge page = (JsBridge) shadowOf((WebView) agency.findViewById(R.id.mainWebView)).getJavascriptInterface("htmlEventHandler");
        page.showScanCameraMng("Vitamin C 1000", "Seoul Central Pharmacy", "OR20261201", "G1001");
        return Robolectric.buildActivity(ScanCameraActivityMng.class, shadowOf(agency).getNextStartedActivity()).setup().get();
    }

    /** Hands a decoded code to the screen the way BarcodeView does: a decode-succeeded message to its result handler. */
    private static void scan(ScanCameraActivityMng a, String text) throws Exception {
        // resultHandler is private, so reflection reads it; the message carries
        // zxing_decode_succeeded and a BarcodeResult as the decoder sends them, and the idle
        // delivers it before scan returns.
        Field f = BarcodeView.class.getDeclaredField("resultHandler");
        f.setAccessible(true);
        ((Handler) f.get(a.barcodeView)).obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
        ShadowLooper.idleMainLooper();
    }

    private static View withText(View v, String text) {
        // Depth-first search for a shown TextView with exactly this text; null if none is found.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = withText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void swipeLeft(SwipeMenuListView list, int row) {
        View v = list.getChildAt(row);
        // Touch at 80% of the list width on the row's vertical centre, moved to 40% and then 20%
        // over 100 ms: a leftward swipe that opens the row's menu.
        float y = v.getTop() + v.getHeight() / 2f, x = list.getWidth() * 0.8f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x / 4, y, 0));
    }

    private static String row(SwipeMenuListView list, int i) {
        View v = list.getChildAt(i);
        // A row as title, space, x and count, for example BX-G1001-0001 x10.
        return ((TextView) v.findViewById(R.id.txtTitle)).getText() + " x" + ((TextView) v.findViewById(R.id.txtCount)).getText();
    }

    @Test
    public void scannedBoxesAreListedDeletedBySwipeAndShippedOut() throws Exception {
        ScanCameraActivityMng a = openFromAgencyPage();
        assertEquals("Vitamin C 1000", ((TextView) a.findViewById(R.id.prodNm)).getText().toString());
        assertEquals("Seoul Central Pharmacy", ((TextView) a.findViewById(R.id.agencyInfo)).getText().toString());
        // The header shows the product and agency from the bridge call and the signed-in manager's
        // name.
        assertEquals("Lee Logistics", ((TextView) a.findViewById(R.id.manager)).getText().toString());

        // A code after # in a URL is cut down to the box code, so the row reads BX-G1001-0001.
        scan(a, "https://recipe.example/box#BX-G1001-0001");
        Thread.sleep(2100);   // the screen takes one code per 2050 ms
        scan(a, "BX-G1001-0002");
        Thread.sleep(2100);
        // A third scan of a listed code is still sent to the server, so there are three verify
        // lines, but no new row appears.
        scan(a, "BX-G1001-0001");   // already listed: only selected again
        SwipeMenuListView list = a.findViewById(R.id.recp_list);
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getCount());
        assertEquals("BX-G1001-0001 x10", row(list, 0));
        assertEquals("BX-G1001-0002 x10", row(list, 1));
        // boxCount follows the number of rows.
        assertEquals("2", ((TextView) a.findViewById(R.id.boxCount)).getText().toString());
        assertEquals(3, server.log.stream().filter(l -> l.startsWith(VERIFY)).count());

        // Swiping row 1 shows its delete button; clicking it drops BX-G1001-0002 and boxCount
        // falls to 1.
        swipeLeft(list, 1);
        withText(list.getChildAt(1), a.getString(R.string.trace_delete)).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getCount());
        assertEquals("BX-G1001-0001 x10", row(list, 0));
        assertEquals("1", ((TextView) a.findViewById(R.id.boxCount)).getText().toString());

        // Complete confirms the order with the server, opens the shipped-out page with the user's
        // name, and the static cmptData holds only the boxes still listed.
        a.findViewById(R.id.cmptBtn).performClick();
        assertTrue(server.log.contains("POST /mobileapi/v1/logistics/goods/out/confirm/OR20261201"));
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("recipe/recp_out.html?userNm=Lee Logistics", page.getStringExtra("url"));
        assertTrue(ScanCameraActivityMng.cmptData, ScanCameraActivityMng.cmptData.contains("\"qrCd\":\"BX-G1001-0001\""));
        assertTrue(!ScanCameraActivityMng.cmptData.contains("BX-G1001-0002"));
    }

    @Test
    public void unknownCodeAndEmptyCompleteTakeTheirBranches() throws Exception {
        ScanCameraActivityMng a = openFromAgencyPage();
        // Goods code G1003 differs from the order's G1001, so the server returns no info and
        // nothing is listed.
        scan(a, "BX-G1003-0001");   // a box of other goods
        assertEquals(a.getString(R.string.no_info), ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.itemListAdapter.getCount());

        // Complete with an empty list asks for a scan; the camera is released while the dialog is
        // up, reopened on OK, and no page starts.
        a.findViewById(R.id.cmptBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.please_scan), shadowOf(dialog).getMessage().toString());
        assertNull(a.barcodeView.getCameraInstance());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(a.barcodeView.getCameraInstance());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void failedCompleteResumesTheScanner() throws Exception {
        ScanCameraActivityMng a = openFromAgencyPage();
        scan(a, "BX-G1001-0001");
        assertEquals(1, a.itemListAdapter.getCount());
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a network complete fails with check_internet; the camera stays open and no page
        // starts.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.cmptBtn).performClick();
        assertEquals(a.getString(R.string.check_internet), ShadowToast.getTextOfLatestToast());
        assertNotNull(a.barcodeView.getCameraInstance());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Without the permissions the screen asks once, not again each time it comes back to the front. */
    @Test
    public void asksForPermissionsOnce() {
        // With location denied, two pause and resume cycles must open the permission screen only
        // once, as counted by ManagerTraceTest.permissionScreensOpened.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<ScanCameraActivityMng> c = Robolectric.buildActivity(ScanCameraActivityMng.class).setup();
        c.pause().resume().pause().resume();
        assertEquals(1, ManagerTraceTest.permissionScreensOpened(c.get()));
    }
}
