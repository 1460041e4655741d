/*
 * Sets up the emulated device the camera tests run on and supplies helpers to wait on the camera's
 * threads. device and addCamera2 write into Robolectric's camera, package manager and camera
 * manager shadows, so they must run before a helper is created. qrFrame builds input frames at the
 * rig's size. drain and await block the test thread until work on other threads and then the main
 * looper has run, failing after five seconds.
 */
package com.eldazo.scanner.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talbemex.dms.internal.SdkInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** The device for the camera tests: Robolectric's cameras, frames made by the test. */
final class CameraRig {
    /**
     * Preview size shared by Helper's resolution choice and qrFrame, so delivered frames match the
     * configured preview.
     */
    static final int W = 640;
    static final int H = 480;

    /** Camera permission, the app context provider and, when asked, a Camera1 back camera. */
    static Application device(boolean camera1) {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SdkInitProvider.class);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // The camera feature is declared only when camera1 is true, so device(false) leaves only
        // camera2 cameras added later.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, camera1);
        if (camera1) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(0, info);
            // ShadowCamera hands every open of camera 0 this one parameter set
            Camera probe = Camera.open(0);
            Camera.Parameters p = probe.getParameters();
            // Listing torch among the flash modes is what lets the helper report torch support.
            p.set("flash-mode-values", "off,torch");
            p.set("zoom-supported", "true");
            p.set("max-zoom", "3");
            p.set("zoom", "0");
            // Four ratios, one for each zoom index from 0 to max-zoom 3, as Camera.Parameters
            // expects.
            p.set("zoom-ratios", "100,150,200,300");
            // Released at once so the camera is free for the helper to open.
            probe.release();
        }
        return app;
    }

    /** A camera2 camera with the given hardware level, facing and digital zoom. */
    static void addCamera2(String id, int level, int facing, float maxZoom) {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(chars).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, facing);
        // Orientation is fixed at 90, the same as the Camera1 camera that device adds.
        shadowOf(chars).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(chars).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxZoom);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, chars);
    }

    /** An NV21 frame showing a QR code of text on white. */
    static byte[] qrFrame(String text) throws Exception {
        // A 300x300 code is centred in the 640x480 frame: its top-left corner sits at (640 - 300)
        // / 2 = 170, (480 - 300) / 2 = 90.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 size: 640 * 480 luma bytes, then half as many chroma bytes, 460800 in all.
        byte[] frame = new byte[W * H * 3 / 2];
        // 128 leaves the chroma plane neutral, so the image is grey-scale; the loop below
        // overwrites only the luma plane.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int qx = x - (W - 300) / 2;
                int qy = y - (H - 300) / 2;
                // Pixels outside the code count as light, giving a white border around it.
                boolean dark = qx >= 0 && qy >= 0 && qx < 300 && qy < 300 && qr.get(qx, qy);
                frame[y * W + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    /** Waits until a camera worker has run all it was sent (lock: its queue mutex), then the main looper. */
    static void drain(Supplier<Handler> handler, Semaphore lock) throws Exception {
        // Waits up to five seconds for the worker to create its handler.
        long end = System.currentTimeMillis() + 5000;
        while (handler.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        CountDownLatch done = new CountDownLatch(1);
        // The post is made while holding the worker's queue lock. A handler runs messages in
        // order, so done counts down only after everything posted before it.
        lock.acquire();
        handler.get().post(done::countDown);
        lock.release();
        assertTrue("camera worker stalled", done.await(5, TimeUnit.SECONDS));
        // Replies the worker posted to the main looper run last, before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 10 ms for up to five seconds, then idles the main looper and asserts once more,
     * so a timeout fails the test instead of passing silently.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
    }
}
