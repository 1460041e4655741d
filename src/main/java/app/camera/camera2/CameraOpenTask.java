/*
 * Opens the Camera2 device with the stored id through the system CameraManager, with every state
 * callback bound to the fields of the shared Camera2Wrapper. When the device opens, the wrapper's
 * surface texture is sized to CameraBase.defaultPreviewSize and a capture session is created over
 * outputSurfaces. When that session is configured, the listeners are notified and a repeating
 * preview request is started on driver.surface and Camera2Wrapper.previewSurface. Open,
 * disconnect, device and configuration failures go through driver.reportError and close the
 * device, and onClosed clears the device and session and resets the wrapper's state.
 */
package app.camera.camera2;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import com.talbemex.dms.internal.SdkInitProvider;

import java.util.Iterator;
import java.util.List;


public class CameraOpenTask implements Runnable {

    public final String cameraId;
    public final Camera2Wrapper driver;
    public final List outputSurfaces;

    public CameraOpenTask(Camera2Wrapper driver, List outputSurfaces, String cameraId) {
        this.driver = driver;
        this.outputSurfaces = outputSurfaces;
        this.cameraId = cameraId;
    }

    @Override
    public void run() {
        // An already open device is reported as Error_Camera_Already_Open.
        if (driver.cameraDevice != null) {
            driver.reportError(null, CameraController.CameraError.Error_Camera_Already_Open);
        }
        Context context = SdkInitProvider.getAppContext();
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // getSystemService can return null, and nothing after this point works without the
        // manager, so the task ends here.
        if (cameraManager == null) {
            driver.reportError(null, CameraController.CameraError.Error_Camera_Not_Available);
            return;
        }
        CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured( CameraCaptureSession cameraCaptureSession) {
                // The session is stored before the listeners run, so their onOpened calls can
                // already reach it.
                driver.captureSession = cameraCaptureSession;
                // Each registered callback is told the camera is available; a failing callback is
                // ignored, so one bad callback does not stop the rest.
                Iterator<CameraCallback> iterator = driver.listeners.iterator();
                while (iterator.hasNext()) {
                    CameraCallback callback = iterator.next();
                    try {
                        callback.onOpened();
                    } catch (Exception ignored) {
                    }
                }
                // Both fields are re-read because onClosed may already have cleared them; a
                // preview request is built only while the device and session are both live.
                if (driver.cameraDevice != null && driver.captureSession != null) {
                    try {
                        driver.previewRequestBuilder = driver.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        // previewStarted picks the noise reduction: true gives
                        // NOISE_REDUCTION_MODE_HIGH_QUALITY, and false switches it off.
                        boolean started = driver.previewStarted;
                        driver.previewRequestBuilder.addTarget(driver.surface);
                        driver.previewRequestBuilder.addTarget(Camera2Wrapper.previewSurface);
                        Integer noiseReduction = CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY;
                        if (!started) {
                            noiseReduction = CaptureRequest.NOISE_REDUCTION_MODE_OFF;
                        }
                        driver.previewRequestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, noiseReduction);
                        // Edge enhancement is switched off only when the selected camera reports support for it
                        Camera2Wrapper.CameraState cameraState = Camera2Wrapper.state;
                        int index = cameraState.backCameraIndex;
                        boolean[] edgeModeSupported;
                        boolean hasEdgeMode;
                        // An index of -1 means no camera was selected, and the bounds check keeps
                        // the read inside the array; for example, index 2 with a two-element array
                        // falls back to false, so EDGE_MODE is left unset.
                        if (index != -1 && (edgeModeSupported = cameraState.edgeAvailable) != null && index >= 0 && index < edgeModeSupported.length) {
                            hasEdgeMode = edgeModeSupported[index];
                        } else {
                            hasEdgeMode = false;
                        }
                        if (hasEdgeMode) {
                            driver.previewRequestBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);
                        }
                        // Auto-exposure stays on and autofocus runs continuously, so the repeating
                        // preview needs no explicit focus trigger.
                        driver.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        driver.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        // Each frame result of the repeating request goes to
                        // driver.captureCallback on the background handler.
                        driver.captureSession.setRepeatingRequest(driver.previewRequestBuilder.build(), driver.captureCallback, driver.backgroundHandler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        // A failure while building or submitting the request is reported, and the
                        // camera is then closed through the wrapper's closeCamera.
                        driver.reportError(e, CameraController.CameraError.Error_Camera_Access_Exception);
                        driver.closeCamera(null);
                    }
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession captureSession) {
                Handler handler = driver.backgroundHandler;
                if (handler != null) {
                    // The report and close run as a posted task on the background handler, the
                    // same thread the other callbacks use.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            driver.reportError(null, CameraController.CameraError.Error_Camera_Capture_Session_Configuration_Failed);
                            if (driver.cameraDevice != null) {
                                driver.cameraDevice.close();
                            }
                        }
                    });
                }
            }
        };
        CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                // The device is stored first, so the error paths below and the session callback
                // can close it.
                driver.cameraDevice = camera;
                SurfaceTexture surfaceTexture = driver.surfaceTexture;
                // The buffer size is set before the session is created, so the texture's surface
                // delivers frames at the default preview size.
                if (surfaceTexture != null) {
                    Point previewSize = CameraBase.defaultPreviewSize;
                    surfaceTexture.setDefaultBufferSize(previewSize.x, previewSize.y);
                }
                try {
                    camera.createCaptureSession(outputSurfaces, sessionStateCallback, driver.backgroundHandler);
                } catch (CameraAccessException | IllegalStateException | NullPointerException e) {
                    if (driver.backgroundHandler != null) {
                        // The exception is effectively final, so the posted task can capture it
                        // and pass it on with the access error.
                        driver.backgroundHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                driver.reportError(e, CameraController.CameraError.Error_Camera_Access_Exception);
                                if (driver.cameraDevice != null) {
                                    driver.cameraDevice.close();
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onDisconnected( CameraDevice camera) {
                Handler handler = driver.backgroundHandler;
                if (handler != null) {
                    // Disconnection is reported as Error_Camera_Disconnected, and the device is
                    // then closed on the background handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            driver.reportError(null, CameraController.CameraError.Error_Camera_Disconnected);
                            if (driver.cameraDevice != null) {
                                driver.cameraDevice.close();
                            }
                        }
                    });
                }
            }

            @Override
            public void onError( CameraDevice camera, final int error) {
                Handler handler = driver.backgroundHandler;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The int error code from the framework is not passed on; every device
                            // error is mapped to Error_IO_Exception.
                            driver.reportError(null, CameraController.CameraError.Error_IO_Exception);
                            if (driver.cameraDevice != null) {
                                driver.cameraDevice.close();
                            }
                        }
                    });
                }
            }

            @Override
            public void onClosed( CameraDevice camera) {
                // Clearing both fields and resetting the wrapper means a later run of this task
                // does not find the old device at its already-open check.
                driver.cameraDevice = null;
                driver.captureSession = null;
                driver.resetState();
            }
        };
        try {
            // All device and session callbacks run on driver.backgroundHandler. A failed open is
            // reported to the listener.
            cameraManager.openCamera(cameraId, stateCallback, driver.backgroundHandler);
        } catch (CameraAccessException | SecurityException e) {
            // openCamera throws SecurityException when the app lacks camera permission; this and
            // access errors are reported with the exception attached.
            driver.reportError(e, CameraController.CameraError.Error_Camera_Access_Exception);
        }
    }
}
