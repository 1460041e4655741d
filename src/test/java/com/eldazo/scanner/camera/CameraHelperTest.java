/*
 * Drives the camera helper end to end on Robolectric's cameras. Each test first resets the
 * helper's static camera state and lets CameraRig describe the device. It then builds a Helper and
 * a CameraSurfaceView whose texture becomes available, and asserts on the shadow camera. Camera1
 * work runs on the wrapper's own worker thread, so every call that reaches the camera is followed
 * by drainCamera1 before its effect is checked. Frames and errors come back through the Helper
 * overrides, which record them in fields the test reads. The last test calls the NV21 packing
 * routine directly with hand-built planes.
 */
package com.eldazo.scanner.camera;

import static com.eldazo.scanner.camera.CameraRig.await;
import static com.eldazo.scanner.camera.CameraRig.drain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import com.talbemex.dms.helpers.camerahelper.Camera2Wrapper;
import com.talbemex.dms.helpers.camerahelper.CameraHelper;
import com.talbemex.dms.helpers.camerahelper.CameraHelperAdaptive;
import com.talbemex.dms.helpers.camerahelper.CameraInstanceData;
import com.talbemex.dms.helpers.camerahelper.CameraSurfaceView;
import com.talbemex.dms.helpers.camerahelper.CameraWrapper;
import com.talbemex.dms.helpers.camerahelper.CameraWrapperBase;
import com.talbemex.dms.helpers.camerahelper.FrameQueue;
import com.talbemex.dms.helpers.camerahelper.Planar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** The SDK's camera helper (com.talbemex.dms.helpers.camerahelper) on Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {

    /** A helper as an SDK user writes one. */
    static class Helper extends CameraHelperAdaptive {
        /**
         * Written by the frame callback and polled from the test thread through CameraRig.await,
         * hence volatile so the poll sees the write.
         */
        volatile byte[] frame;
        volatile Point size;
        /**
         * Keeps the text of each reported error, so tests assert on the wording
         * getDescriptionForErrorCode gives rather than on the enum value.
         */
        final List<String> errors = new ArrayList<>();

        @Override
        public void onPreviewFrame(byte[] data, int width, int height) {
            size = new Point(width, height);
            frame = data;
        }

        @Override
        public void onError(CameraError errorType) {
            errors.add(getDescriptionForErrorCode(errorType));
        }

        @Override
        public Camera.Parameters onConfigureCamera(int cameraIndex, Camera.Parameters oldParams) {
            // Returns the parameters unchanged, so the preview runs on whatever CameraRig.device
            // put into the shared parameter set.
            return oldParams;
        }

        @Override
        public Point onConfigureResolution(int initialResolution) {
            // Always asks for the rig's 640x480, the size that CameraRig.qrFrame builds its frames
            // for.
            return new Point(CameraRig.W, CameraRig.H);
        }

        /**
         * The returned settings string must set the sensitivity threshold to 50, which
         * errorsReachTheHelperWithTheirText checks, while the blank denoise value must not stop it
         * being read.
         */
        @Override
        public String onConfigureCamera2(int initType, String previewSizes) {
            return "denoise=;sensitivityThreshold=50"; // settings with an empty value
        }
    }

    /** A camera whose preview texture cannot be set. */
    @Implements(Camera.class)
    public static class ShadowTextureLostCamera extends ShadowCamera {
        /**
         * Set from inside the failing call, so the test can later ask that same shadow whether its
         * camera was released.
         */
        static ShadowCamera failed;

        @Implementation
        protected void setPreviewTexture(SurfaceTexture texture) throws IOException {
            failed = this;
            throw new IOException("texture lost");
        }
    }

    /**
     * Replaced by startHelper in each test that needs it; null until then.
     */
    private Helper helper;

    @Before
    public void resetHelper() throws Exception {
        // the helper keeps its camera in statics, which outlive a test
        CameraWrapperBase.mThis = null;
        CameraInstanceData.mInstance = null;
        FrameQueue.gQueue = null;
        // CacheCameraInfo is rebuilt through its declared no-argument constructor, made accessible
        // by reflection, so camera info cached for an earlier test's device is dropped.
        Constructor<Camera2Wrapper.CacheCameraInfo> fresh = Camera2Wrapper.CacheCameraInfo.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        Camera2Wrapper.mCameraInfo = fresh.newInstance();
        // A value other than the 50 that Helper's camera2 settings ask for, so asserting 50 later
        // proves those settings were applied.
        Camera2Wrapper.mSensitivityThresholdPercent = 70;
    }

    /** The helper, then its preview view (as inflated, in a themed context) getting its texture. */
    private void startHelper() {
        helper = new Helper();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextThemeWrapper themed = new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault);
        CameraSurfaceView view = new CameraSurfaceView(themed, Robolectric.buildAttributeSet().build());
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(view);
        activity.setContentView(parent);
        // Robolectric creates no real surface, so the listener is invoked directly with a texture
        // of name 0 sized 640x480.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), CameraRig.W, CameraRig.H);
        // The main looper does not run posted work on its own here; idling it runs what the view
        // and helper posted during setup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drainCamera1() throws Exception {
        // The handler is read through a supplier inside drain because it may still be null while
        // the worker thread is starting.
        CameraWrapper.CameraWorkerThread worker = CameraWrapper.get().mCameraThread;
        drain(() -> worker.mHandler, worker.mHandlerSemaphore);
    }

    @Test
    public void helperOpensPreviewsDeliversFramesAndDrivesTorchAndFocus() throws Exception {
        CameraRig.device(true);
        startHelper();
        // Opening and starting the preview happen on the Camera1 worker, so its queue is drained
        // before the camera is read.
        drainCamera1();
        Camera camera = CameraWrapper.get().mCamera;
        assertTrue(shadowOf(camera).isPreviewing());

        byte[] frame = CameraRig.qrFrame("frame");
        // Feeds the frame through the preview callback the wrapper registered; it may arrive on
        // another thread, hence the await instead of an immediate check.
        shadowOf(camera).invokePreviewCallback(frame);
        await(() -> helper.frame != null);
        assertArrayEquals(frame, helper.frame);
        assertEquals(new Point(CameraRig.W, CameraRig.H), helper.size);
        // deviceHasCamera is true because CameraRig.device(true) declared the camera feature.
        // Below, 720 is raised to 1280 * 3 / 4 = 960, keeping the width and taking the preview's
        // 640x480 ratio.
        assertTrue(CameraHelperAdaptive.deviceHasCamera());
        // a landscape view wider than the landscape preview keeps the preview's 4:3
        assertEquals(new Point(1280, 960), CameraWrapper.calculateAR(1280, 720));

        assertTrue(helper.isTorchSupported());
        // setTorch does not take effect at once; isTorchOn and the flash mode are checked only
        // after a drain.
        helper.setTorch(true);
        drainCamera1();
        assertTrue(helper.isTorchOn());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        // Asks for focus at the centre; the shadow records the autoFocus request once the worker
        // has run it.
        helper.triggerCenterFocus();
        drainCamera1();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void closingWhilePreviewingReleasesTheCameraAndAReopenReportsToItsHandler() throws Exception {
        CameraRig.device(true);
        startHelper();
        drainCamera1();
        CameraWrapper wrapper = CameraWrapper.get();
        Camera camera = wrapper.mCamera;
        wrapper.close(""); // the preview still runs
        // Checked with no drain, so the release has already happened by the time close returns.
        assertTrue(shadowOf(camera).isReleased());

        List<Integer> ui = new ArrayList<>();
        // Collects the what code of each message sent to this main-looper handler; drain idles the
        // looper before the checks.
        Handler handler = new Handler(Looper.getMainLooper(), m -> ui.add(m.what));
        // Reuses the wrapper closed above. A single drain follows open, startPreview and setTorch,
        // after which the new camera previews and the torch result has reached the handler.
        wrapper.open(null, new SurfaceTexture(0), CameraRig.W, CameraRig.H, null, 0, handler);
        wrapper.startPreview();
        wrapper.setTorch(true);
        drainCamera1();
        assertTrue(shadowOf(wrapper.mCamera).isPreviewing());
        assertTrue(ui.contains(CameraWrapper.UI_MSG_TORCH_SUCCESS));
    }

    @Test
    @Config(shadows = ShadowTextureLostCamera.class)
    public void aPreviewTextureThatFailsReleasesTheCamera() throws Exception {
        CameraRig.device(true);
        startHelper();
        drainCamera1();
        // A failed preview texture reaches the helper as the unknown-error text, and the camera
        // opened for it must be released, as the shadow kept in failed shows.
        assertTrue(helper.errors.contains("An unknown camera error occurred."));
        assertTrue(ShadowTextureLostCamera.failed.isReleased());
    }

    @Test
    public void errorsReachTheHelperWithTheirText() throws Exception {
        // The camera feature is not declared and no Camera1 camera is added, so only the camera2
        // camera below exists.
        CameraRig.device(false);
        // a full camera2 camera, but no back camera the preview can use
        CameraRig.addCamera2("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                CameraCharacteristics.LENS_FACING_FRONT, 4f);
        startHelper();

        // No drain here: choosing the wrapper and reporting the error both finish within
        // startHelper.
        assertTrue(CameraWrapperBase.get() instanceof Camera2Wrapper);
        assertTrue(helper.errors.contains("This device's camera does not fully support scanning."));
        // The 50 comes from Helper.onConfigureCamera2's settings string and replaces the 70 set in
        // resetHelper.
        assertEquals(50, Camera2Wrapper.mSensitivityThresholdPercent);
        assertEquals("No camera is available on this device.",
                CameraHelper.getDescriptionForErrorCode(CameraHelper.CameraError.Error_Camera_Not_Available));
    }

    @Test
    public void blacklistedModelsLoseTheTorchAndCamera2() throws Exception {
        CameraRig.device(true);
        ShadowBuild.setModel("Ally"); // TorchBlacklist: a torch mode, but no torch
        startHelper();
        drainCamera1();
        // The rig's parameters do offer a torch flash mode, so false here comes from the model
        // alone.
        assertFalse(helper.isTorchSupported());

        // Clears the statics so the second helper chooses its wrapper afresh instead of keeping
        // the Camera1 one.
        resetHelper();
        CameraRig.addCamera2("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                CameraCharacteristics.LENS_FACING_BACK, 4f);
        ShadowBuild.setModel("HTC Desire 10 pro"); // Camera2Blacklist: a full camera, but Camera1
        // Constructing a helper is enough to choose the wrapper; no view or drain is needed for
        // this check.
        new Helper();
        assertTrue(CameraWrapperBase.get() instanceof CameraWrapper);
    }

    @Test
    public void camera2PlanesArePackedIntoNv21() {
        // a 4x4 YUV_420_888 image as most devices give it: Y rows padded to 6 bytes, U and V
        // interleaved in one memory block (pixel stride 2, row stride 6), the last V sample at its end
        ByteBuffer y = ByteBuffer.allocate(6 * 3 + 4);
        // Y holds three rows padded to 6 bytes plus a final row of only 4, 22 bytes in all. Sample
        // i goes to row i / 4, column i % 4, so sample 5 lands at 1 * 6 + 1 = 7.
        for (int i = 0; i < 16; i++) {
            y.put(i / 4 * 6 + i % 4, (byte) i);
        }
        // U starts at offset 0 and V at offset 1 of the same array, each 9 bytes long. With stride
        // 2 and row stride 6, U reads 20, 21 then 22, 23 at offset 6, and V reads 30, 31 then 32,
        // 33. V's last sample is its final byte, with nothing after it.
        byte[] chroma = {20, 30, 21, 31, 0, 0, 22, 32, 23, 33};
        ByteBuffer u = ByteBuffer.wrap(chroma, 0, 9).slice();
        ByteBuffer v = ByteBuffer.wrap(chroma, 1, 9).slice();
        // NV21 for 4x4 needs 4 * 4 * 3 / 2 = 24 bytes: 16 of Y, then 8 of chroma.
        ByteBuffer frame = ByteBuffer.allocate(24);

        Planar.packYvuInterleaved(frame.flip(), y, u, v, 4, 4, 4, 1, 2, 6);

        // Y comes out with the padding removed, then each chroma pair is V before U: 30, 20 from
        // the first samples, 33, 23 from the last.
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
                30, 20, 31, 21, 32, 22, 33, 23}, frame.array());
    }
}
