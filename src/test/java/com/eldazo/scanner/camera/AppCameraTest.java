/*
 * Drives the scan screens' camera layer end to end on Robolectric's shadow camera: each test sets
 * up the device with CameraRig, opens the camera as a scan screen does and checks the shadow
 * camera or the layer that was chosen. Work the layer posts is flushed by idling the main looper
 * and draining the camera thread, so assertions run only after queued camera calls. Because the
 * layer keeps its objects in statics, resetCameraLayer runs before each test and again inside
 * tests that switch devices.
 */
package com.eldazo.scanner.camera;

import static com.eldazo.scanner.camera.CameraRig.await;
import static com.eldazo.scanner.camera.CameraRig.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.eldazo.scanm.service.wrapper.camera.CameraSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

import app.camera.camera2.Camera2Wrapper;
import app.camera.camera2.CameraBase;
import app.camera.camera2.CameraController;
import app.camera.camera2.CameraHolder;
import app.camera.camera2.CameraSurfaceView2;
import app.camera.camera2.CameraWrapper;
import app.camera.camera2.FrameQueue;
import app.camera.camera2.FrameWorker;
import app.scan.PreviewFrameHandler;
import app.scan.ScanBaseActivity;

/** The scan screens' camera layer (app.camera.camera2) on Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
public class AppCameraTest {
    /**
     * Kept in fields so the tests can reach the host's controller and the view's listener after
     * openScanCamera.
     */
    private ScanBaseActivity host;
    private CameraSurfaceView view;
    private SurfaceTexture texture;

    @Before
    public void resetCameraLayer() {
        // the layer keeps its camera in statics, which outlive a test
        CameraBase.instance = null;
        CameraHolder.instance = null;
        FrameQueue.instance = null;
        // Also called inside tests before they set up a second device.
        Camera2Wrapper.state = new Camera2Wrapper.CameraState();
        CameraWrapper.displayOrientation = -1;
    }

    /** As a scan screen does it: the layout's surfaceView, initializeCamera, then the view's texture. */
    private CameraWrapper openScanCamera() throws Exception {
        host = Robolectric.buildActivity(ScanBaseActivity.class).create().get();
        // Made with an attribute set, as layout inflation would, and placed in the layout before
        // initializeCamera runs.
        view = new CameraSurfaceView(host, Robolectric.buildAttributeSet().build());
        FrameLayout parent = new FrameLayout(host);
        parent.addView(view);
        host.setContentView(parent);
        host.initializeCamera();
        texture = new SurfaceTexture(0);
        // Announcing the texture is what starts the open; idling the main looper then runs what it
        // posted.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, CameraRig.W, CameraRig.H);
        shadowOf(Looper.getMainLooper()).idle();
        CameraWrapper camera = CameraWrapper.getExistingInstance();
        // Drains the camera thread so the queued open has been handled before any assertion.
        drain(() -> camera.cameraThread.handler, camera.cameraThread.lock);
        return camera;
    }

    @Test
    public void scanCameraOpensPreviewsHandsFramesToTheHandlerAndReleasesOnPause() throws Exception {
        CameraRig.device(true);
        CameraWrapper camera = openScanCamera();

        assertTrue(host.cameraController instanceof PreviewFrameHandler);
        ShadowCamera device = shadowOf(camera.camera);
        assertTrue(device.isPreviewing());
        assertEquals(90, device.getDisplayOrientation());

        host.dotOnly = false; // the handler then decodes QR codes in each frame itself
        // The frame goes in through the preview callback, as a camera would deliver it, and the
        // payload is awaited rather than asserted at once.
        device.invokePreviewCallback(CameraRig.qrFrame("DOT-1234"));
        await(() -> "DOT-1234".equals(host.lastPayload));

        // Held in a local so the thread can still be joined after the texture is gone.
        FrameWorker reader = view.readerThread;
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(device.isReleased());
        assertNull(camera.camera);
        // The 1 s bound makes a thread that never ends fail the assert instead of hanging the
        // test.
        reader.join(1000);
        assertFalse(reader.isAlive()); // the frame reader ends with the preview
    }

    @Test
    public void zoomTorchAndTapToFocusChangeTheCamera() throws Exception {
        CameraRig.device(true);
        CameraWrapper camera = openScanCamera();
        CameraController controller = host.cameraController;

        // getMaxZoomLevel is the seek bar's max, getZoomLevel the current level
        assertEquals(3, controller.getMaxZoomLevel());
        // Zoom levels are percentages, and the max of 3 returned above is the index of the last of
        // these four.
        assertEquals(Arrays.asList(100, 150, 200, 300), controller.getSupportedZoomLevels());
        // setZoom takes an index: 2 selects 200 percent, and the Camera1 zoom parameter holds that
        // same index 2.
        controller.setZoom(2);
        assertEquals(2, camera.camera.getParameters().getZoom());
        assertTrue(CameraSurfaceView2.mainHandler.hasMessages(100)); // told to the handler given to open
        assertEquals(2, controller.getZoomLevel());

        assertTrue(controller.isTorchAvailable());
        controller.setTorch(true);
        // Torch changes go through the camera thread, so it is drained before the flash mode is
        // read.
        drain(() -> camera.cameraThread.handler, camera.cameraThread.lock);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.camera.getParameters().getFlashMode());
        controller.setTorch(false);
        drain(() -> camera.cameraThread.handler, camera.cameraThread.lock);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.camera.getParameters().getFlashMode());

        controller.triggerAutoFocus(); // a tap on the preview
        drain(() -> camera.cameraThread.handler, camera.cameraThread.lock);
        // hasRequestedAutoFocus turns true once autoFocus has been called on the device.
        assertTrue(shadowOf(camera.camera).hasRequestedAutoFocus());
    }

    @Test
    public void camera2IsChosenOnlyForAFullCameraAndItsZoomStepsReachTheSensorMax() {
        CameraRig.device(false);
        host = Robolectric.buildActivity(ScanBaseActivity.class).get();

        // Constructing the handler is what picks the layer and stores it in CameraBase.instance.
        new PreviewFrameHandler(host); // no camera2 camera at all
        assertTrue(CameraBase.instance instanceof CameraWrapper);

        // Clears the Camera1 choice so the next constructor chooses afresh.
        resetCameraLayer();
        // One back-facing camera with full hardware level and a 4f maximum zoom.
        CameraRig.addCamera2("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                CameraCharacteristics.LENS_FACING_BACK, 4f);
        CameraController controller = new PreviewFrameHandler(host);
        assertTrue(CameraBase.instance instanceof Camera2Wrapper);
        // 20 steps per doubling: 1x..4x in 41 percent steps, the last index is the seek bar's max
        assertEquals(40, controller.getMaxZoomLevel());
        assertEquals(100, (int) controller.getSupportedZoomLevels().get(0));
        // Index 0 is 100 percent and the max index, 40, reaches 400, the 4f maximum zoom given to
        // addCamera2.
        assertEquals(400, (int) controller.getSupportedZoomLevels().get(40));
    }

    @Test
    public void blacklistedModelsLoseTheTorchAndCamera2() throws Exception {
        CameraRig.device(true);
        // Set before openScanCamera, so the model is already in place when the camera opens.
        ShadowBuild.setModel("Nexus One"); // ModelBlacklist: a torch mode, but no torch
        openScanCamera();
        assertFalse(host.cameraController.isTorchAvailable());

        resetCameraLayer();
        CameraRig.addCamera2("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                CameraCharacteristics.LENS_FACING_BACK, 4f);
        ShadowBuild.setModel("LG-H950"); // DeviceList: a full camera, but Camera1
        // Only the choice of layer matters here, so the handler is constructed without opening a
        // camera.
        new PreviewFrameHandler(host);
        assertTrue(CameraBase.instance instanceof CameraWrapper);
    }

    @Test
    public void withoutACameraTheOpenFailsAndTheCameraWorkerCarriesOn() throws Exception {
        CameraRig.device(false);
        CameraWrapper camera = openScanCamera(); // drains the worker: it survived the failed open

        assertNull(camera.camera);
        // With no camera there is no torch to report.
        assertFalse(host.cameraController.isTorchAvailable());
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
        // No assertion follows: returning from idle is itself the check.
        shadowOf(Looper.getMainLooper()).idle(); // the close does not wait for ever
    }

    @Test
    public void aViewMadeInCodeOnAThemedContextStartsThePreview() throws Exception {
        CameraRig.device(true);
        host = Robolectric.buildActivity(ScanBaseActivity.class).create().get();
        host.initializeCamera(); // before the view, which looks for the camera when it is made
        // The one-argument constructor, as code would call it, with a themed wrapper instead of
        // the activity itself as its context.
        view = new CameraSurfaceView(new ContextThemeWrapper(host, android.R.style.Theme_Black));
        FrameLayout parent = new FrameLayout(host);
        parent.addView(view);
        host.setContentView(parent);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), CameraRig.W, CameraRig.H);
        shadowOf(Looper.getMainLooper()).idle();
        CameraWrapper camera = CameraWrapper.getExistingInstance();
        drain(() -> camera.cameraThread.handler, camera.cameraThread.lock);
        assertTrue(shadowOf(camera.camera).isPreviewing());
    }

    @Test
    public void closingWhileThePreviewRunsReleasesTheCamera() throws Exception {
        CameraRig.device(true);
        CameraWrapper camera = openScanCamera();
        // Kept in a local because closeAndWait clears camera.camera, as asserted below.
        Camera device = camera.camera;

        camera.closeAndWait("");
        assertTrue(shadowOf(device).isReleased());
        assertNull(camera.camera);
    }

    @Test
    public void aListenerThatReleasesTheTextureItselfKeepsTheViewFromReleasingIt() throws Exception {
        CameraRig.device(false);
        host = Robolectric.buildActivity(ScanBaseActivity.class).create().get();
        view = new CameraSurfaceView(host, Robolectric.buildAttributeSet().build());
        // No camera is involved; only the view's handling of the destroy callback is tested.
        view.setExternalListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) { }
            public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) { }
            public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return false; }
            public void onSurfaceTextureUpdated(SurfaceTexture s) { }
        });
        // Under the TextureView contract, false from onSurfaceTextureDestroyed means the listener
        // releases the texture itself, so the view has to pass the external listener's false on.
        assertFalse(view.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0)));
    }
}
