/*
 * Exercises the consumer scan screen: reading a dot and a product QR from synthetic camera frames,
 * rejections, the time-over panel, frames from the camera's own preview, and what the screen holds
 * while in front. Frames come from ScanFrames and reach the screen either through its camera
 * controller or through Robolectric's camera shadow. Results are checked through started intents,
 * toasts, the local scan history and the scan logs the server collected. The camera layer keeps
 * static instances, so the test that uses the real preview path clears them first.
 */
package com.eldazo.scanner.scan;

import static com.eldazo.scanner.scan.ScanFrames.await;
import static com.eldazo.scanner.scan.ScanFrames.dot;
import static com.eldazo.scanner.scan.ScanFrames.feed;
import static com.eldazo.scanner.scan.ScanFrames.openScan;
import static com.eldazo.scanner.scan.ScanFrames.qr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import com.eldazo.recipe.R;
import com.eldazo.scanner.controller.ScanCameraActivity;
import com.eldazo.scanner.controller.ScanTimeoutTask;
import com.eldazo.scanner.controller.WebViewActivity;
import com.talbemex.dms.internal.SdkInitProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import app.camera.camera2.CameraBase;
import app.camera.camera2.CameraHolder;
import app.camera.camera2.CameraWrapper;
import app.camera.camera2.FrameQueue;
import app.common.sensor.level.LocationResult;
import app.scan.util.CommonUtil;
import app.scanner.ScannerApi;
import app.scanner.response.KeyConvertingMap;
import stub.server.ScanEndpoints;
import stub.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScanCameraTest {
    /**
     * DOT is a dot the server knows; PRODUCT_QR carries key RCP-2024-0001, which becomes the path
     * of the verify request.
     */
    static final String DOT = "GC41.KE.WOM1.v5.00A10001";
    static final String PRODUCT_QR = "https://recipe.example/qr?key=RCP-2024-0001";

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(SdkInitProvider.class);
        // scanLogs is static, so entries from earlier tests would otherwise remain.
        ScanEndpoints.scanLogs.clear();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private List<KeyConvertingMap> history() {
        // All rows of the local scan history, queried with an empty condition map.
        return new ScannerApi(null, app).query("DOT_SCAN_HISTORY", new HashMap<>());
    }

    @Test
    public void dotAndProductQrOpenTheResultWithHistoryAndScanLog() throws Exception {
        ScanCameraActivity a = openScan();

        // The dot is read first, which sets dotInfo.id; the QR then completes the pair and starts
        // the result.
        feed(a, dot(DOT), () -> DOT.equals(a.dotInfo.id));
        feed(a, qr(PRODUCT_QR), () -> shadowOf(a).peekNextStartedActivity() != null);

        assertTrue(server.log.contains("POST /mobileapi/v1/cnsmr/goods/verify/RCP-2024-0001"));
        Intent result = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), result.getComponent().getClassName());
        // The result URL carries the verified goods fields as pairs joined by &, each written with
        // ^= between key and value.
        assertEquals("recipe/recp_result.html?authNumber^=RCP-2024-0001&goodsNm^=김치찌개 키트&goodsNmE^=Kimchi stew kit"
                + "&goodsPath^=/images/goods/kimchi.png&linkUrl^=https://recipe.example/goods/1", result.getStringExtra("url"));
        // The scan screen finishes itself once the result opens.
        assertTrue(a.isFinishing());

        // History and scan log are written in the background, so the looper runs until both exist.
        await(() -> history() != null && !ScanEndpoints.scanLogs.isEmpty());
        assertEquals(DOT, history().get(0).get("dotId"));
        Map<String, String> log = ScanEndpoints.scanLogs.get(0);
        assertEquals(DOT, log.get("dotId"));
        assertEquals("IMAGE", log.get("dotTy"));
        assertEquals("RECIPE", log.get("companyNm"));
        assertNotNull(CommonUtil.getStringPref(app, "DeviceUniqueId", null));
    }

    /** Each rejection shows its message and resets, so the next scan is read again. */
    @Test
    public void rejectedScansShowTheirMessageAndCanBeScannedAgain() throws Exception {
        ScanCameraActivity a = openScan();

        // An unknown dot is rejected with no_rcg_prodcut.
        expectToast(a, R.string.no_rcg_prodcut, dot("GC41.KE.WOM1.v5.00A1FFFF"));

        // Each QR rejection needs a good dot read first, so the dot is fed again before each one.
        feed(a, dot(DOT), () -> DOT.equals(a.dotInfo.id));
        // An unknown key gets the same message as an unknown dot, a QR without a key gets
        // not_recipe_product, and a good QR without a network gets check_internet.
        expectToast(a, R.string.no_rcg_prodcut, qr("https://recipe.example/qr?key=RCP-0000-0000"));

        feed(a, dot(DOT), () -> DOT.equals(a.dotInfo.id));
        expectToast(a, R.string.not_recipe_product, qr("https://recipe.example/about"));

        feed(a, dot(DOT), () -> DOT.equals(a.dotInfo.id));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        expectToast(a, R.string.check_internet, qr(PRODUCT_QR));

        // After all rejections nothing was started and no result is pending, so the screen stays
        // ready for the next scan.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.resultPending);
    }

    private void expectToast(ScanCameraActivity a, int text, byte[] frame) throws Exception {
        // Reset first so a toast from the previous step cannot end the wait early.
        ShadowToast.reset();
        feed(a, frame, () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeOverPopupStopsScanningAndOkRestarts() throws Exception {
        ScanCameraActivity a = openScan();
        View popup = a.findViewById(R.id.cameraTimeoverContainer);
        assertEquals(View.GONE, popup.getVisibility());

        // The timeout task runs directly instead of waiting for its timer; the looper then runs
        // until the panel shows.
        new ScanTimeoutTask(a).run();
        await(() -> popup.getVisibility() == View.VISIBLE);
        // While the panel is up the time-over flag is stored, the flash button disabled and the
        // info message hidden.
        assertTrue(CommonUtil.getBooleanPref(app, "timeOverMsg", false));
        assertFalse(a.findViewById(R.id.btnFlash).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.tvInfoMsg).getVisibility());

        // OK hides the panel, enables flash again and shows the scan guide.
        a.findViewById(R.id.btnTimeOk).performClick();
        assertEquals(View.GONE, popup.getVisibility());
        assertTrue(a.findViewById(R.id.btnFlash).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.scanGuide).getVisibility());
    }

    /** After the time-over panel's OK, the frames of the camera itself are read again. */
    @Test
    public void afterTimeOverOkTheCameraFramesAreReadAgain() throws Exception {
        // a back camera; the camera layer keeps its camera in statics, which outlive a test
        CameraBase.instance = null;
        CameraHolder.instance = null;
        FrameQueue.instance = null;
        // Reports a camera feature and one camera with default info, then sets the preview size to
        // the frame size through a probe camera that is released before the screen opens it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera probe = Camera.open(0);
        probe.getParameters().setPreviewSize(ScanFrames.W, ScanFrames.H);
        probe.release();
        ScanCameraActivity a = openScan();
        TextureView view = a.findViewById(R.id.surfaceView);
        // Robolectric never creates the surface, so the test calls the listener itself; the
        // preview then starts and the loop waits for previewRunning.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), ScanFrames.W, ScanFrames.H);
        await(() -> CameraWrapper.getExistingInstance().previewRunning);

        new ScanTimeoutTask(a).run();
        await(() -> a.findViewById(R.id.cameraTimeoverContainer).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.btnTimeOk).performClick();

        // Frames now go through the camera's own preview callback, so the test shows that OK
        // restarted delivery from the camera, not only the controller.
        Camera camera = CameraWrapper.getExistingInstance().camera;
        shoot(camera, dot(DOT), () -> DOT.equals(a.dotInfo.id));
        assertEquals(DOT, a.dotInfo.id);
        shoot(camera, qr(PRODUCT_QR), () -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(WebViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Shows a frame to the camera, as its preview delivers them, until done holds. */
    private static void shoot(Camera camera, byte[] frame, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            // Every tenth round, about every 200 ms, a fresh copy of the frame is delivered so
            // each starts from the original bytes; up to 300 rounds, about six seconds.
            if (i % 10 == 0) shadowOf(camera).invokePreviewCallback(frame.clone());
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void screenWakeLockAndSensorAreHeldOnlyWhileScanning() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added so the screen has a sensor to register its orientation
        // listener with.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<ScanCameraActivity> scan = Robolectric.buildActivity(ScanCameraActivity.class).setup();
        // The latest wake lock is held while resumed and released on pause, and the orientation
        // listener is removed and added back along with it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        scan.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(shadowOf(sensors).hasListener(scan.get().orientationSensor));
        scan.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(sensors).hasListener(scan.get().orientationSensor));
    }

    @Test
    public void leavingTheScreenStopsTheHintTimer() throws Exception {
        ActivityController<ScanCameraActivity> scan = Robolectric.buildActivity(ScanCameraActivity.class).setup();
        // The timer is kept before destroy; Timer.schedule throws IllegalStateException once the
        // timer is cancelled, which is how the test sees it stopped.
        Timer hints = scan.get().infoTimer;
        scan.pause().stop().destroy();
        assertThrows(IllegalStateException.class, () -> hints.schedule(new TimerTask() {
            @Override
            public void run() { }
        }, 0));
    }

    @Test
    public void orientationSensorReportsTheSideFacingUp() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ScanCameraActivity a = openScan();

        // With most of gravity, 9.8, on the y axis and little on x and z, the screen reports
        // LocationResult.TOP.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 9.8f, 0.5f}).build());
        assertEquals(LocationResult.TOP, a.lastSensorAxis);
    }
}
