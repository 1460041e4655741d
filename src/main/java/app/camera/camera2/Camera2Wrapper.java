/*
 * Runs a camera2 preview that feeds YUV frames to a frame listener, with zoom, torch and autofocus
 * control. startPreview creates an ImageReader and connects a MediaScannerConnection; when that
 * connection comes up, onMediaScanned calls openCamera, which probes the cameras through the
 * static CameraState, picks a back-facing camera, starts a background HandlerThread and posts a
 * CameraOpenTask. Torch and autofocus changes are queued in pendingRequests, and the capture
 * callback applies one queued change per completed frame; the callback also records ISO and maps
 * the autofocus state to focusState. The image listener drops frames whose ISO reaches the chosen
 * camera's limit. stopPreview closes the camera, reader and scanner and clears the shared state.
 */
package app.camera.camera2;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;

import com.talbemex.dms.readers.Manager;
import com.talbemex.dms.internal.SdkInitProvider;

import camera.preview.devices.DeviceEntry;
import camera.preview.devices.DeviceList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Camera wrapper for camera 2 API.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Wrapper extends CameraBase {
    private static final String LOG_TAG = getLogTag();

    /**
     * Percent by which the ISO limit is lowered below the sensor maximum; frames taken with
     * an ISO at or above that limit are not processed. Setting to 0 eliminates this protection.
     */
    public static int isoPercent = 70;

    /**
     * Static, so every instance shares it. initCameras only enumerates cameras while cameraIds is
     * null, so cached values persist until stopPreview clears them.
     */
    public static CameraState state = new CameraState();
    public boolean previewStarted;
    /**
     * Set from the ImageReader in startPreview and copied into state.previewSurface by openCamera.
     * There it serves both as a capture target and as the surface tested with
     * isOutputSupportedFor.
     */
    public static Surface previewSurface;
    public CaptureRequest.Builder previewRequestBuilder;
    /**
     * Last raw CONTROL_AF_STATE value seen in a capture result.
     */
    public int afState;
    /**
     * Frames reach onImage only while this is non-null. An image handed to it is not closed by
     * this class.
     */
    public FrameListener frameListener;
    public MediaScannerConnection mediaScanner;
    /**
     * Buffer count for the ImageReader, which bounds how many images can be held at once.
     */
    public int maxImages = 4;
    public ImageReader imageReader;
    /**
     * Passed to CameraOpenTask as the first entry of the surface list, ahead of previewSurface.
     */
    public Surface surface;
    /**
     * Cached direct buffer reused by getFrameBuffer. It only grows and never shrinks.
     */
    public ByteBuffer frameBuffer = null;
    /**
     * Latest SENSOR_SENSITIVITY from a completed capture. The image listener reads it to decide
     * whether a frame is kept.
     */
    public Integer iso = 0;
    /**
     * Setting changes waiting to be applied to the repeating request. Callers add entries on their
     * own thread and the capture callback removes them on the background handler, hence the
     * concurrent queue.
     */
    public ConcurrentLinkedQueue<PendingRequest> pendingRequests = new ConcurrentLinkedQueue<>();
    /**
     * One queued change: an integer-valued request key and the value to set on
     * previewRequestBuilder.
     */
    public class PendingRequest {
        public CaptureRequest.Key<Integer> key;
        public int value;
        public PendingRequest(CaptureRequest.Key<Integer> key, int value){
            this.key = key;
            this.value = value;
        }
    }
    /**
     * Callback for the repeating preview request. It is passed again whenever the request is
     * re-issued, so every later frame keeps reporting here.
     */
    public CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            //ignore
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // Stored so the image listener can filter frames by the ISO of the most recent
            // capture.
            iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
            int isoValue = iso;
            Integer isoLimits[] = state.isoLimits;
            if (isoLimits != null) {
                int index = state.backCameraIndex;
                // raise the limit of the chosen camera when the measured ISO is well above it
                if (index != -1 && isoLimits.length > index && isoLimits[index] + 200 < isoValue) {
                    // Example: limit 960 and measured 1200 gives 960 + 200 = 1160, which is below
                    // 1200, so the limit becomes 1200. A measured 1100 leaves the limit at 960.
                    state.isoLimits[state.backCameraIndex] = isoValue;
                }
            }
            final Integer currentAfState = result.get(CaptureResult.CONTROL_AF_STATE);
            if (currentAfState != null) {
                // Collapses the seven AF states into four focus states. The two scan states count
                // as Focusing, and locked-unfocused and passive-unfocused both count as Unfocused.
                switch (currentAfState) {
                    case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                        Camera2Wrapper.this.focusState = CameraBase.FocusState.Inactive;
                        break;
                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                    case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                        Camera2Wrapper.this.focusState = CameraBase.FocusState.Focusing;
                        break;
                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                    case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                        Camera2Wrapper.this.focusState = CameraBase.FocusState.Focused;
                        break;
                    case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                        Camera2Wrapper.this.focusState = CameraBase.FocusState.Unfocused;
                        break;
                }
                afState = currentAfState;
                // Only one queued change is applied per completed frame. Changes queued together
                // therefore take effect on successive frames, in queue order.
                if (!pendingRequests.isEmpty()) {
                    // The capture callback is the only consumer, so the queue cannot empty between
                    // the isEmpty check and this remove.
                    PendingRequest pendingRequest = pendingRequests.remove();
                    previewRequestBuilder.set(pendingRequest.key, pendingRequest.value);

                    try {
                        // Re-issues the repeating request with the updated builder, so the change
                        // persists for later frames. The entry is already dequeued, so if this
                        // fails the change is lost. captureSession is null after closeCamera,
                        // which is why NullPointerException is caught too.
                        captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
                    } catch (CameraAccessException | IllegalStateException | NullPointerException ex) {
                        Log.v(LOG_TAG, "Caught exception while setting camera option", ex);
                    }
                }

            }
        }
    };
    /**
     * Created by openCamera on first use, quit and cleared by closeCamera. The handler runs camera
     * callbacks, image callbacks and CameraOpenTask.
     */
    public HandlerThread backgroundThread = null;
    public Handler backgroundHandler = null;
    /**
     * Closed and cleared by closeCamera. setZoom sends its crop only while this is non-null.
     */
    public CameraDevice cameraDevice = null;
    public CameraCaptureSession captureSession = null;

    public static String getLogTag() {
        return "com.eldazo.scanm.service.wrapper.camera.Camera2Wrapper";
    }

    /**
     * Casts the base class's shared instance, so it throws ClassCastException if that instance is
     * another CameraBase subclass.
     */
    public static Camera2Wrapper getInstance() {
        return (Camera2Wrapper) instance;
    }

    public ByteBuffer getFrameBuffer(int width, int height) {

        // YUV 4:2:0 uses 1.5 bytes per pixel; 640x480 needs 640*480*3/2 = 460800 bytes. A smaller
        // request reuses a larger buffer, so capacity can exceed size.
        int size = width * height * 3 / 2;
        if (frameBuffer == null || frameBuffer.capacity() < size) {
            frameBuffer = ByteBuffer.allocateDirect(size);
        }
        return frameBuffer;
    }

    /**
     * Returns false when the device model is listed; otherwise returns whether a camera
     * with a supported hardware level is present.
     */
    public static boolean canUseCamera2(String cameraId) {

        int version = Build.VERSION.SDK_INT;
        String deviceModel = Build.MODEL;
        // Blocklist scan over DeviceList.devices; the first matching entry rules out camera2.
        Iterator<DeviceEntry> iter = DeviceList.devices.iterator();
        while (iter.hasNext()) {
            DeviceEntry device = iter.next();
            // Build.MODEL is matched by substring. An entry with sdkLevel -1 matches every SDK level;
            // otherwise only that exact SDK_INT matches.
            if (deviceModel.contains(device.model) && (device.sdkLevel == -1 || device.sdkLevel == version)) {
                return false;
            }
        }
        // Not blocklisted: true only if at least one camera reports an accepted hardware level. As
        // a side effect this enumerates the cameras into the shared state.
        return state.initCameras();
    }

    @Override
    public void setZoom(int zoom) {
        // backCameraIndex is set by inspectCamera during openCamera, so zoom cannot be applied
        // before a camera is chosen.
        if (state.backCameraIndex == -1) {
            Log.e(LOG_TAG, "camera no loading");
            return;
        }
        if (state.zoomSteps == null) {
            Log.e(LOG_TAG, "zoom not supported");
            return;
        }
        // Unlike the guards above, which only log and return, an out-of-range step logs and then
        // throws.
        if (zoom < 0 || zoom >= state.zoomSteps.size()) {
            Log.e(LOG_TAG, "invalid zoom value" + zoom);
            throw new RuntimeException();
        }

        // Steps are stored in percent, so a step of 150 becomes a crop ratio of 1.5.
        float requestedRatio = state.zoomSteps.get(zoom)/100.0f;
        if (state.characteristics == null) {
            return;
        }
        Rect canvasRect = state.characteristics[state.backCameraIndex].get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int centerX = canvasRect.width()/2;
        int centerY = canvasRect.height()/2;
        // Half-size of the crop. Example: a 4000x3000 active array at ratio 2.0 gives center
        // (2000,1500) and deltas (1000,750), so the crop is (1000,750)-(3000,2250), half the width
        // and height.
        int deltaX = (int)(canvasRect.width() / (requestedRatio * 2.0));
        int deltaY = (int)(canvasRect.height() / (requestedRatio * 2.0));
        Rect zoomRect = new Rect(centerX - deltaX, centerY - deltaY, centerX + deltaX, centerY + deltaY);
        // Recorded before the request is sent, so getZoom reports this step even if no device is
        // open or the update fails.
        state.zoomLevel = zoom;

        try {
            if (cameraDevice != null) {
                previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
                captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "failed to set zoom");
            Log.e(LOG_TAG, "message: " + e.getMessage());
            Log.e(LOG_TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public int getMaxZoom() {
        // After initCameras, maxZoom holds the index of the last zoom step rather than the
        // sensor's ratio. It therefore equals the largest argument setZoom accepts.
        return state==null? 0 : (int)state.maxZoom;
    }

    @Override
    public int getZoom() {
        return state==null? 0 : state.zoomLevel;
    }

    @Override
    public List<Integer> getZoomRatios() {
        // Ratios are in percent, ascending from 100. Null when zoom is unsupported or state is
        // unset.
        return state!=null && state.zoomSteps!=null ? state.zoomSteps : null;
    }

    @Override
    public boolean isSmoothZoomSupported() {
        return true;
    }

    @Override
    public boolean isZoomSupported() {
        return state!=null? state.zoomSupported : false;
    }

    @Override
    public boolean isTorchAvailable() {
        // Reports only the entry at index 0 of flashAvailable. Returns false until openCamera
        // allocates that array.
        return state!=null&&state.flashAvailable!=null? state.flashAvailable[0]:false;
    }

    @Override
    public void setTorch(boolean light) {
        // Not applied at once: the capture callback sends it with the next completed frame that
        // carries an AF state.
        pendingRequests.add(new PendingRequest(CaptureRequest.FLASH_MODE, light ? CameraCharacteristics.FLASH_MODE_TORCH : CameraCharacteristics.FLASH_MODE_OFF));
    }

    @Override
    public int getDisplayOrientation() {
        return state.computeOrientation();
    }

    @Override
    public void triggerAutoFocus() {
        Log.v(LOG_TAG, "AF: Triggering center focus");
        // Two queue entries: one frame switches AF to AUTO, and a later frame switches it back to
        // CONTINUOUS_PICTURE.
        pendingRequests.add(new PendingRequest(CaptureRequest.CONTROL_AF_MODE, CameraCharacteristics.CONTROL_AF_MODE_AUTO));
        pendingRequests.add(new PendingRequest(CaptureRequest.CONTROL_AF_MODE, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE));
    }

    @Override
    public boolean startPreview() {
        boolean bStarted = false;
        // Reads the listener from the shared instance, not from this object. Setup runs only for a
        // DefaultCameraController; any other listener gets false and nothing is created.
        CameraController listener = ((Camera2Wrapper)instance).listener;
        if (null != listener && listener instanceof DefaultCameraController) {
            // Resolution comes from Manager, and the format is fixed to YUV_420_888. inspectCamera
            // later uses this format to list preview sizes.
            defaultPreviewSize = Manager.getInstance().getRecommendedResolution(0);
            previewFormat = ImageFormat.YUV_420_888;

            imageReader = ImageReader.newInstance(defaultPreviewSize.x, defaultPreviewSize.y, previewFormat, maxImages);
            previewSurface = imageReader.getSurface();
            previewStarted = false;
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    FrameListener listener = frameListener;
                    if (listener != null) {
                        // Example with maxFrames 4: frames are accepted while frameCount is 0, 1
                        // or 2. frameCount itself is maintained by the listener, not here.
                        if (listener.frameCount < listener.maxFrames - 1) {
                            try {
                                // acquireLatestImage drops older queued images and returns null
                                // when none is ready.
                                Image image = reader.acquireLatestImage();
                                if (image != null) {
                                    if (image.getHeight() > 0 && image.getWidth() > 0) {
                                        if (frameListener == null) {
                                            return;
                                        }
                                        // A frame that passes the ISO check is handed over without
                                        // being closed, so onImage must close it to free a reader
                                        // buffer.
                                        if (state != null && state.shouldProcess(iso)) {
                                            frameListener.onImage(image);
                                            return;
                                        }
                                        Log.v(LOG_TAG, "CAM: Frame being dropped due to iso");
                                    }
                                    // Images with zero size or rejected for ISO are closed here,
                                    // so they do not use up the reader's maxImages buffers.
                                    image.close();
                                }
                            } catch (IllegalStateException e) {
                            }
                        }
                        else {
                            Log.v(LOG_TAG, "IMG: ****** More than 2 image buffers in progress - skipping frame");
                        }
                    }
                }
            }, backgroundHandler);

            // The camera is opened from the connected callback, so opening waits for this
            // connection. Scan results are ignored.
            mediaScanner = new MediaScannerConnection(SdkInitProvider.getAppContext(), new MediaScannerConnection.MediaScannerConnectionClient() {

                @Override
                public void onMediaScannerConnected() {
                    onMediaScanned(Camera2Wrapper.this);
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {

                }
            });
            // Connecting is asynchronous. A true return therefore means setup has begun, not that
            // the camera is open.
            mediaScanner.connect();
            bStarted = true;
        }
        return bStarted;
    }

    @Override
    public void stopPreview() {
        // The session and device are closed before the reader, so the reader's surface is not
        // released while still a capture target.
        closeCamera(null);
        if(imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        // Clearing cameraIds forces the next initCameras to enumerate and measure the cameras
        // again.
        if (state != null){
            state.cameraIds = null;
            state.backCameraIndex = -1;
            state.flashAvailable = null;
            state.cameraManager = null;
            state.levelSupported = null;
            state.characteristics = null;
            state.sensitivityRanges = null;
            state.isoLimits = null;
            state.zoomSupported = false;
            state.maxZoom = 0;
            state.zoomLevel = 0;
            state.zoomSteps = null;
        }

        if(mediaScanner != null) {
            mediaScanner.disconnect();
            mediaScanner = null;
        }
        state.cameraLevel = 0;
    }

    /**
     * Callback used by MediaScannerConnection
     */
    public static void onMediaScanned(Camera2Wrapper camera) {
        // Runs on the scanner's callback thread and starts camera discovery and opening.
        camera.openCamera();
    }
    /**
     * Camera data cached for the whole process, built by initCameras and inspectCamera and cleared
     * by stopPreview. Its arrays have one slot per camera reported by CameraManager.
     */
    public static class CameraState {
        private static final int FACING_FRONT = CameraCharacteristics.LENS_FACING_FRONT;
        /**
         * Numeric camera ids. Null means the cameras have not been enumerated yet.
         */
        public int[] cameraIds = null;
        /**
         * -1 until inspectCamera picks a back camera. It then holds that camera's numeric id.
         */
        public int backCameraIndex = -1;
        public boolean[] flashAvailable = null;
        public boolean[] edgeAvailable;
        public CameraManager cameraManager = null;
        public boolean[] levelSupported;
        public Rect[] activeArraySizes = null;
        public CameraCharacteristics[] characteristics = null;
        public Range<Integer>[] sensitivityRanges = null;
        /**
         * Per-camera ISO ceiling used by shouldProcess. The capture callback may raise it.
         */
        public Integer[] isoLimits = null;
        public Surface previewSurface;
        public List<Size>[] previewSizes;
        public boolean zoomSupported = false;
        /**
         * Holds the sensor's maximum digital zoom ratio until zoomSteps is built, then the index
         * of the last step.
         */
        public float maxZoom = 0;
        public int zoomLevel = 0;
        public int cameraLevel;
        public ArrayList<Integer> zoomSteps = null;

        /**
         * Maps Surface rotation constants to degrees; filled in the constructor.
         */
        public final SparseIntArray orientationMap = new SparseIntArray();

        /**
         * Initialize camera ID values.
         *
         * @return true if the camera subsystem is sufficiently supported for use
         */
        public boolean initCameras() {

            // The manager is fetched once and kept until stopPreview clears it.
            if (cameraManager == null) {
                cameraManager = (CameraManager) SdkInitProvider.getAppContext().getSystemService(Context.CAMERA_SERVICE);
            }
            boolean fullySupported = false;
            if (cameraManager != null) {
                try {
                    if (cameraIds == null) {
                        String[] cameras = cameraManager.getCameraIdList();
                        if (cameras != null && cameras.length != 0) {
                            levelSupported = new boolean[cameras.length];
                            characteristics = new CameraCharacteristics[cameras.length];
                            cameraIds = new int[cameras.length];
                            sensitivityRanges = new Range[cameras.length];
                            isoLimits = new Integer[cameras.length];
                            activeArraySizes = new Rect[cameras.length];
                            previewSizes = new List[cameras.length];
                            for (int i = 0; i < cameras.length; i++) {
                                // Camera ids must be numeric strings. Only CameraAccessException
                                // is caught below.
                                int id = Integer.parseInt(cameras[i]);
                                cameraIds[i] = id;
                                characteristics[i] = cameraManager.getCameraCharacteristics(Integer.toString(id));
                                boolean levelAcceptable = isSupportedLevel(getIntOr(id, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY));
                                levelSupported[i] = levelAcceptable;
                                sensitivityRanges[i] = characteristics[i].get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                                if (sensitivityRanges[i] != null) {
                                    if (isoPercent > 0) {
                                        float maxIso = sensitivityRanges[i].getUpper();
                                        // Example: an upper ISO of 3200 with isoPercent 70 gives
                                        // 3200 - 0.7 * 3200 = 960, so frames need ISO below 960.
                                        isoLimits[i] = (int) (maxIso - isoPercent / 100f * maxIso);
                                    } else
                                        isoLimits[i] = sensitivityRanges[i].getUpper();
                                }
                                // Zoom data comes from the first camera in the list only.
                                if (i == 0){
                                    maxZoom = characteristics==null? 0 : characteristics[id].get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)==null? 0:characteristics[id].get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                                    zoomSupported = maxZoom>0;
                                    if (zoomSupported){
                                        zoomSteps = new ArrayList<>();
                                        zoomSteps.add(100);
                                        // About 20 steps per doubling of zoom. The tiny epsilon
                                        // keeps an exact power of two from truncating one step
                                        // short. Example: maxZoom 4.0 gives count 40 and step
                                        // 4^(1/40) ≈ 1.035; the loop adds 39 steps between 100 and
                                        // 400, for 41 entries, and maxZoom becomes 40.
                                        int count = (int) (Math.log(maxZoom + 1e-11) * 20.0 / Math.log(2.0));
                                        double ratio = 1;
                                        double step = Math.pow(maxZoom, 1.0/count);
                                        for (int j = 0; j < count-1; j++) {
                                            zoomSteps.add((int)(100*(ratio *= step)));
                                        }
                                        zoomSteps.add((int)(100*maxZoom));
                                        maxZoom = zoomSteps.size()-1;
                                    } else {
                                        zoomSteps = null;
                                    }
                                }
                            }
                        }
                    }

                    // True as soon as any camera has an accepted hardware level; the loop stops at
                    // the first one.
                    if (levelSupported != null) {
                        for (int i = 0; i < levelSupported.length; i++) {
                            fullySupported = levelSupported[i];
                            if (true == fullySupported)
                                break;
                        }
                    }
                    computeOrientation();
                } catch (CameraAccessException e) {
                }
            } else {
                // Without a CameraManager, the error goes to the listener through the singleton
                // and the result stays false.
                Camera2Wrapper.getInstance().reportError(null, CameraController.CameraError.Error_Camera_Not_Available);
            }
            return fullySupported;
        }

        public CameraState() {
            orientationMap.append(Surface.ROTATION_0, 0);
            orientationMap.append(Surface.ROTATION_90, 90);
            orientationMap.append(Surface.ROTATION_180, 180);
            orientationMap.append(Surface.ROTATION_270, 270);
        }

        /**
         * Uses the camera at index 0 only. Returns 0 before characteristics are loaded.
         */
        public int computeOrientation() {
            if (characteristics == null) return 0;
            int sensorDegrees = getIntOr(0, CameraCharacteristics.SENSOR_ORIENTATION, 0);
            int sensorOrientation = characteristics[0].get(CameraCharacteristics.SENSOR_ORIENTATION);
            int deviceRotation = orientationMap.get(sensorDegrees);
            int facingFactor = (characteristics[0].get(CameraCharacteristics.LENS_FACING) == FACING_FRONT) ? -1 : 1;
            // Front cameras subtract the rotation, and the +360 keeps the result non-negative.
            // Example: sensor 270, front, rotation 90 gives (270 - 90 + 360) % 360 = 180.
            return (sensorOrientation + (facingFactor * deviceRotation) + 360) % 360;
        }

        /**
         * The check is strict. Example: limit 960 passes ISO 800 but drops 960. isoPercent 0 or
         * below accepts every frame, no limits means every frame is dropped, and no chosen camera
         * means every frame is accepted.
         */
        public boolean shouldProcess(int iso) {
            if (isoPercent > 0) {
                if (isoLimits == null) {
                    return false;
                }
                if (backCameraIndex == -1) {
                    //camera not chosen yet
                    Log.i(LOG_TAG, "shouldProcess called while camera not chosen.");
                    return true;
                }
                return iso < isoLimits[backCameraIndex];
            }
            return true;
        }

        /**
         * Read camera characteristic value (int) with fallback to default if the value is either
         * not specified or immaterial
         *
         * @param camera ID of camera to interrogate
         * @param key    Characteristic to obtain
         * @param fallback Value if characteristic undefined
         * @return Characteristic value
         */
        public final int getIntOr(int camera, CameraCharacteristics.Key<Integer> key, int fallback) {
            int val = fallback;
            if (characteristics != null) {
                Integer value = characteristics[camera].get(key);
                if (value != null) {
                    val = value;
                }
            }
            return val;
        }

        /**
         * Dig into the given camera, verifying it against baseline requirements
         * and populating the CameraState fields
         *
         * @param camera ID of camera to inspect
         * @param configurationMap Map of the camera characteristics
         */
        public final void inspectCamera(final int camera, StreamConfigurationMap configurationMap) {
            // Only cameras with an accepted hardware level get flash, edge, array-size and
            // preview-size data and can become the back camera. Other cameras are only logged.
            int supportedLevel = getIntOr(camera, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
            boolean levelAcceptable = isSupportedLevel(supportedLevel);
            String logTag = Camera2Wrapper.getLogTag();

            if (levelAcceptable) {
                Log.e(logTag, "Camera2 Id: " + camera + ", Level: " + Integer.toString(supportedLevel) + " is an unsupported camera");
                // flashAvailable and edgeAvailable must already be allocated; openCamera does this
                // before calling here.
                flashAvailable[camera] = characteristics != null && characteristics[camera].get(CameraCharacteristics.FLASH_INFO_AVAILABLE) != null ? characteristics[camera].get(CameraCharacteristics.FLASH_INFO_AVAILABLE) : false;

                // True only when the camera offers EDGE_MODE_OFF. A missing key or any exception
                // leaves it false.
                boolean edgeOff = false;
                if (characteristics != null) {
                    try {
                        int[] edgeModes = characteristics[camera].get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);
                        if (edgeModes != null) {
                            for (int mode : edgeModes) {
                                if (mode == CameraCharacteristics.EDGE_MODE_OFF) {
                                    edgeOff = true;
                                    break;
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
                edgeAvailable[camera] = edgeOff;
                activeArraySizes[camera] = characteristics != null && characteristics[camera].get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) != null ? characteristics[camera].get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) : null;

                // Lists output sizes for previewFormat, the format startPreview sets.
                previewSizes[camera] = Arrays.asList(configurationMap.getOutputSizes(previewFormat));

                // A camera that does not report LENS_FACING is treated as front-facing, so it is
                // never chosen.
                int lensFacing = getIntOr(camera, CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
                if (backCameraIndex == -1) {
                    // The first acceptable back camera that can output to the preview surface
                    // wins; later ones do not replace it. openCamera copies the preview surface
                    // into state before calling here.
                    if ((lensFacing == CameraCharacteristics.LENS_FACING_BACK) && configurationMap.isOutputSupportedFor(previewSurface)) {
                        backCameraIndex = camera;
                    }
                }
            } else {
                Log.i(logTag, "Camera2 Id: " + camera + ", Level: " + Integer.toString(supportedLevel) + " is acceptable camera");
            }
        }

        public final boolean isSupportedLevel(int supportedLevel) {
            // Only FULL is accepted on older releases. From Android N, LEVEL_3 and any numerically
            // higher level are accepted too, while LIMITED and LEGACY are always rejected.
            boolean retval = supportedLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                retval |= supportedLevel >= CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3;
            }
            return retval;
        }
    }

    public void closeCamera(String imageLabel) {
        Log.d(LOG_TAG, "Closing the camera");

        if (backgroundHandler != null) {
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        backgroundHandler.removeCallbacks(this);
                    } catch (Exception e) {
                    }

                }
            });
        }
        try {

            // The session is closed before the device that owns it.
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }

            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }

            if (pendingRequests != null) {
                // Queued settings are dropped so they are not applied to a later session.
                pendingRequests.clear();
            }

            // quitSafely lets already-queued messages finish. Any exception in this block,
            // including a missing thread, is swallowed, so closeCamera never throws.
            backgroundThread.quitSafely();
            backgroundHandler = null;
            backgroundThread = null;
        } catch (Exception e) {
        }

    }

    /**
     * Logs the throwable when given one and forwards the error code to the listener. Does nothing
     * else when no listener is set.
     */
    public void reportError(Throwable error, CameraController.CameraError cameraError) {
        if (error != null) {
            Log.e(LOG_TAG, "Camera Error", error);
        }
        CameraController cameraListener = listener;
        if (cameraListener != null) {
            cameraListener.onError(cameraError);
        }
    }

    public void release() {
    }

    public void resetState() {
    }

    /**
     * The image listener delivers frames only while frameCount is below maxFrames - 1. Subclasses
     * keep frameCount up to date.
     */
    public abstract static class FrameListener {
        public int frameCount = 0;
        public int maxFrames = 4;

        public FrameListener(int limit) {
            maxFrames = limit;
            frameCount = 0;
        }

        public abstract void onImage(Image image);
    }

    public final void openCamera() {
        if (state != null) {
            // Must come before inspectCamera, which tests this surface against each camera's
            // stream configuration.
            state.previewSurface = previewSurface;

            // Cameras are inspected only when at least one has an accepted level. Otherwise the
            // method continues with whatever the shared state already holds.
            if (state.initCameras()) {
                CameraController.CameraError error = CameraController.CameraError.None;
                try {
                    state.edgeAvailable = new boolean[state.cameraIds.length];
                    state.flashAvailable = new boolean[state.cameraIds.length];
                    for (int i = 0; i < state.cameraIds.length; i++) {
                        int camera = state.cameraIds[i];
                        // Characteristics and per-camera arrays are indexed here by the camera's
                        // numeric id.
                        state.inspectCamera(camera, state.characteristics[camera].get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));

                        int supportedLevel = state.getIntOr(camera, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
                        boolean levelAcceptable = state.isSupportedLevel(supportedLevel);
                        // Re-evaluates the hardware level and writes it into levelSupported at the
                        // position whose id matches this camera.
                        for (int k = 0, u = 0; k < state.cameraIds.length; k++) {
                            if (state.cameraIds[k] == camera)
                                state.levelSupported[u] = levelAcceptable;
                            u++;
                        }
                    }
                } catch (Exception e) {
                    // Any failure while inspecting is reported as an access error, and opening
                    // still continues below.
                    error = CameraController.CameraError.Error_Camera_Access_Exception;
                }
                if (CameraController.CameraError.None != error) {
                    Camera2Wrapper.getInstance().reportError(null, error);
                }
            }
            // The cast holds when reached through startPreview, which only proceeds for a
            // DefaultCameraController.
            DefaultCameraController controller = (DefaultCameraController) ((Camera2Wrapper)instance).listener;
            int defaultCamera = 0;

            List<android.util.Size> previewSizes = state.previewSizes[defaultCamera];

            if (previewSizes != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(String.format(Locale.US, "preview-size=%dx%d;", defaultPreviewSize.x, defaultPreviewSize.y));
                sb.append("preview-size-values=");
                for (android.util.Size ps : previewSizes) {
                    sb.append(String.format(Locale.US, "%dx%d,", ps.getWidth(), ps.getHeight()));
                }
                String listString = sb.toString();
                listString.substring(0, listString.length() - 1);
            }

            controller.getDefaultCameraId();

            // The id picked by inspectCamera, as a string. Null when no acceptable back camera
            // could output to the preview surface.
            String useCamera = state.backCameraIndex!=-1?Integer.toString(state.backCameraIndex):null;
            if (useCamera != null) {
				List<Surface> surfaceList = Arrays.asList(surface, previewSurface);

                // The background thread is created lazily and reused until closeCamera quits it.
                if(backgroundThread == null)
                {
                    backgroundThread = new HandlerThread(LOG_TAG);
                    backgroundThread.start();
                    backgroundHandler = new Handler(backgroundThread.getLooper());
                }
                // The device is opened off the caller's thread, on the background handler, by
                // CameraOpenTask.
                backgroundHandler.post(new CameraOpenTask(this, surfaceList, useCamera));
			} else {
				// No acceptable back camera was found, so the listener gets
				// Error_Camera_Not_Have_Full_Support.
				reportError(null, CameraController.CameraError.Error_Camera_Not_Have_Full_Support);
			}
        }
    }


    }
