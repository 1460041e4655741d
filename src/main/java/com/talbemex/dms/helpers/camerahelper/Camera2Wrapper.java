/*
 * Drives an Android Camera2 camera through one shared instance, producing a stream of YUV frames
 * alongside a preview surface. startPreview builds an ImageReader and connects to the media
 * scanner, and that connection's callback runs connectToCamera. connectToCamera has the static
 * CacheCameraInfo query and cache per-camera characteristics and pick a back-facing camera, then
 * openCamera opens it on a dedicated handler thread, creates a capture session and starts a
 * repeating preview request. Each completed capture updates the autofocus state and the sensor
 * sensitivity, and applies at most one queued option (torch, focus mode) from mCameraOps. Reader
 * frames reach an ImageReceiver only while it has spare capacity and the latest sensitivity is
 * below a cutoff derived from a percentage, and stopPreview tears everything down and clears the
 * cache.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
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
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import com.talbemex.dms.internal.SdkInitProvider;

import com.talbemex.dms.helpers.camerahelper.CameraHelper.CameraError;
import com.talbemex.dms.helpers.camerahelper.blacklist.Camera2Blacklist;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Singleton wrapper: create() makes the one instance kept in the base class field mThis, and the
 * static CacheCameraInfo and image surface belong to it.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Wrapper extends CameraWrapperBase {
    public static final String TAG = Camera2Wrapper.class.getName();

    /**
     * Percentage cut from each camera's maximum sensor sensitivity to form the frame-drop cutoff;
     * 0 or below disables dropping. loadSensitivityThreshold overwrites it, but cutoffs already
     * computed by quickCameraQuery keep the percentage that was in force when they were computed.
     */
    public static int mSensitivityThresholdPercent = 70;
    public static final int No_Camera_Chosen = -1;
    /**
     * Default for mMaxImageBuffers, the maxImages count passed to ImageReader.newInstance.
     */
    public static final int NUM_IMAGE_BUFFERS = 4;

    public static final boolean mLogFocusMessages = false;
    /**
     * Consumer of reader frames; while it is null the listener acquires nothing and frames stay in
     * the reader.
     */
    public ImageReceiver mImageReceiver;
    /**
     * Last torch state asked for through setTorch; the matching flash mode reaches the camera only
     * when the capture callback drains it from the queue, so this can run ahead of the hardware.
     */
    public boolean mTorchEnabled = false;
    /**
     * Raw CONTROL_AF_STATE of the latest capture result that carried one, -1 until then.
     */
    public int mLastFocusState = -1;
    /**
     * Surface of the current ImageReader; static, and replaced by each startPreview.
     */
    public static Surface mImageSurface;
    public int mMaxImageBuffers = NUM_IMAGE_BUFFERS;
    /**
     * Direct buffer reused by getConversionBuffer and grown only when a larger frame is asked for.
     */
    public ByteBuffer mImageBufferPackedBB = null;
    /**
     * Sensitivity of the latest completed capture; the reader listener compares it with the cutoff
     * to decide whether a frame is passed on.
     */
    public Integer mSensitivity = 0;
    /**
     * Display target added to each preview request and to the session's surface list; set from
     * outside through setSurface.
     */
    public Surface mSurface;
    /**
     * Builder of the repeating request; queued options are set on it and rebuilt into a new
     * repeating request, so their values stay in later frames until configurePreviewRequest
     * replaces the builder.
     */
    public CaptureRequest.Builder mBuilder;
    /**
     * Static cache of camera queries, filled lazily and emptied by flush in stopPreview.
     */
    public static CacheCameraInfo mCameraInfo = new CacheCameraInfo();
    public boolean mNoiseReduction;
    public ImageReader mImageReader;
    /**
     * Its connection callback is what starts opening the camera.
     */
    public MediaScannerConnection mMediaConn;
    /**
     * Pending request changes, added by setTorch and triggerCenterFocus and removed one per
     * completed capture in process; a concurrent queue, since adding and removing need not happen
     * on the same thread.
     */
    public ConcurrentLinkedQueue<CameraOp> mCameraOps = new ConcurrentLinkedQueue<>();
    /**
     * Runs on the camera handler passed with each repeating request.
     */
    public CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                CaptureRequest request,
                TotalCaptureResult result) {
            // Stored first so the reader listener sees the newest sensitivity; the chosen camera's
            // cutoff may then be raised towards it.
            mSensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
            mCameraInfo.updateSensitivityUpper(mSensitivity);
            process(result);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session,
                CaptureRequest request,
                CaptureResult partialResult) {
        }

        // Maps the seven autofocus states onto the coarser FocusState: both scans become Focusing,
        // both focused states Focused, both unfocused states Unfocused. Then one queued option is
        // applied. A null result or one without an AF state changes nothing and leaves the queue
        // untouched.
        private void process(CaptureResult result) {
            int afState;
            if (result == null) {
                return;
            } else {
                Integer afObject    = result.get(CaptureResult.CONTROL_AF_STATE);
                if (null == afObject) {
                    return;
                }
                afState = afObject;
            }
            switch(afState) {
                case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                    mFocusState = FocusState.Inactive;
                    break;
                case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                    mFocusState = FocusState.Focused;
                    break;
                case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                    mFocusState = FocusState.Unfocused;
                    break;
                case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                    mFocusState = FocusState.Focusing;
                    break;
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                    mFocusState = FocusState.Focusing;
                    break;
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                    mFocusState = FocusState.Focused;
                    break;
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                    mFocusState = FocusState.Unfocused;
                    break;
            }

            mLastFocusState = afState;

            // Apply the next queued camera option with the repeating request.
            if (!mCameraOps.isEmpty()) {
                // Only one option per result, so triggerCenterFocus's two ops land on successive
                // results: AF_MODE_AUTO first, CONTINUOUS_PICTURE on the next. If reissuing fails
                // the error is logged and the op is gone from the queue, though its value stays
                // set in the builder.
                CameraOp op = mCameraOps.remove();
                mBuilder.set(op.mCameraKey, op.mCameraValue);
                try {
                    mCaptureSession.setRepeatingRequest(mBuilder.build(),
                            mCaptureCallback, mCamHandler);
                } catch (CameraAccessException | IllegalStateException | NullPointerException e) {
                    Log.v(TAG, "Caught exception while setting camera option", e);
                }
            }
        }
    };

    /**
     * Per-device camera facts cached across calls. Most arrays are sized by the number of camera
     * ids and filled by position in quickCameraQuery, while mChosenCam holds a camera id and
     * selects the entry the getters read.
     */
    public static class CacheCameraInfo {
        public int[] mCameraIds = null;
        public int mChosenCam = No_Camera_Chosen;
        public boolean[] mTorchSupportedFlag = null;
        public CameraManager mCamMgr = null;
        public boolean[] mCameraIdsFullSupportFlag;
        public CameraCharacteristics[] mCameraCharacteristics = null;
        public int mSensorOrientation = 0;
        public Range<Integer>[] mSensorSensitivyRange = null;
        public Integer[] mSensitivityUpper = null;
        public int mCurrentCameraOrientation = 0;
        public Surface mSurface;
        public Rect [] mSensorArea = null;
        public boolean [] mEdgeModeSupportedFlag;
        public List<Size>[] mResolutionsSupported;
        /**
         * Maps Surface.ROTATION_* constants to degrees; SparseIntArray.get returns 0 for any key
         * not in the table.
         */
        public final SparseIntArray ORIENTATIONS = new SparseIntArray();

        /**
         * Private, so the static mCameraInfo field holds the only instance.
         */
        private CacheCameraInfo() {
            ORIENTATIONS.append(Surface.ROTATION_0, 0);
            ORIENTATIONS.append(Surface.ROTATION_90, 90);
            ORIENTATIONS.append(Surface.ROTATION_180, 180);
            ORIENTATIONS.append(Surface.ROTATION_270, 270);
        }

        /**
         * For a camera whose level passes isLevelAcceptable, records torch availability, whether
         * EDGE_MODE_OFF is offered, the active sensor array and the output sizes for
         * mPreviewFormat. It chooses that camera if none is chosen yet, it faces back and its
         * stream map can output to mSurface, the reader surface given to fullCameraQuery. Other
         * cameras are only logged. LENS_FACING defaults to front, so a camera that doesn't report
         * it is never chosen.
         */
        private void examineCameraInformation(int idx, final StreamConfigurationMap map) {
            int level = getCharacteristic(idx, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
            boolean levelAcceptable = isLevelAcceptable(level);
                if (levelAcceptable) {
                    Log.e(TAG, "Camera2 Id: " + idx + ", Level: " + Integer.toString(level)+" is an unsupported camera");
                    mTorchSupportedFlag[idx] = getCharacteristic(idx, CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
                    mEdgeModeSupportedFlag[idx] = getCharacteristicFlagValueSupported(idx, CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES, CameraMetadata.EDGE_MODE_OFF);
                    mSensorArea[idx] = getCharacteristic(idx, CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    mResolutionsSupported[idx] = Arrays.asList(map.getOutputSizes(mPreviewFormat));
                    int wantedFacing = getCharacteristic(idx, CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT);
                    if (mChosenCam == No_Camera_Chosen && wantedFacing == CameraMetadata.LENS_FACING_BACK) {
                       if (map.isOutputSupportedFor(mSurface)) {
                           mChosenCam = idx;
                       }
                    }
                } else {
                    Log.i(TAG, "Camera2 Id: " + idx + ", Level: " + Integer.toString(level)+" is acceptable camera");
                }
        }


        /**
         * Clears the query results, so the next quickCameraQuery reloads ids and characteristics
         * and no camera is chosen. mSensorArea, mEdgeModeSupportedFlag, mResolutionsSupported and
         * mSurface keep their values until the next query replaces them.
         */
        private void flush() {
            mCameraIds = null;
            mChosenCam = No_Camera_Chosen;
            mTorchSupportedFlag = null;
            mCamMgr = null;
            mCameraIdsFullSupportFlag = null;
            mCameraCharacteristics = null;
            mSensorOrientation = 0;
            mSensorSensitivyRange = null;
            mSensitivityUpper = null;
            mCurrentCameraOrientation = 0;
        }

        /**
         * Runs quickCameraQuery and, only when some camera is supported, the detailed pass that
         * chooses a camera. A failure in that pass is reported through the singleton's onError,
         * not through the return value.
         */
        private boolean fullCameraQuery(Surface surface) {
            mSurface = surface;
            boolean supported = quickCameraQuery();

            if (supported) {
                CameraError error = getMoreCapabilities();
                if (CameraError.None != error) {
                    Camera2Wrapper.get().onError(null, error);
                }
            }
            return supported;
        }

        /**
         * Reads an integer characteristic of the entry at idx; a missing array, a null value or
         * any exception (such as an index out of range) yields defaultValue.
         */
        private int getCharacteristic(int idx, CameraCharacteristics.Key<Integer> forKey, int defaultValue) {
            int ret;
            try {
                if (null != mCameraCharacteristics) {
                    Integer value = mCameraCharacteristics[idx].get(forKey);
                    ret = (null != value) ? value : defaultValue;
                } else {
                    ret  = defaultValue;
                }
            } catch (Exception ex) {
                ret = defaultValue;
            }
            return ret;
        }

        /**
         * Same as the integer variant, but yields null wherever that one yields its default.
         */
        private Rect getCharacteristic(int idx, CameraCharacteristics.Key<Rect> forKey) {
            Rect ret = null;
            try {
                if (null != mCameraCharacteristics) {
                    ret = mCameraCharacteristics[idx].get(forKey);
                } else {
                    ret = null;
                }
            } catch (Exception ex) {
                ret = null;
            }
            return ret;
        }

        /**
         * Boolean variant; defaultValue covers a missing array, a null value and any exception.
         */
        private boolean getCharacteristic(int idx,
                CameraCharacteristics.Key<Boolean> forKey,
                boolean defaultValue) {

            boolean ret;
            try {
                if (null != mCameraCharacteristics) {
                    Boolean value = mCameraCharacteristics[idx].get(forKey);
                    ret = (null != value) ? value : defaultValue;
                } else {
                    ret = defaultValue;
                }
            } catch (Exception ex) {
                ret = defaultValue;
            }
            return ret;
        }

        /**
         * True only when the int[] characteristic contains valueSearch; missing data or an
         * exception gives false.
         */
        private boolean  getCharacteristicFlagValueSupported(int idx, CameraCharacteristics.Key<int[]> forKey, int valueSearch) {
            boolean ret = false;
            try {
                if (null != mCameraCharacteristics) {
                    int[] values = mCameraCharacteristics[idx].get(forKey);
                    if (null != values) {
                        for (Integer value : values) {
                            if (null != value && value.intValue() == valueSearch) {
                               ret =  true;
                               break;
                            }
                        }
                    }
                }
            } catch (Exception ex) { }
            return ret;
        }

        /**
         * Allocates the torch and edge flags, then for each camera id fetches its stream
         * configuration map and records its details and support flag. Any exception stops the pass
         * and maps to Error_Camera_Access_Exception, and cameras handled before it keep what was
         * recorded.
         */
        private CameraError getMoreCapabilities() {
            try {
                mTorchSupportedFlag = new boolean[mCameraIds.length];
                mEdgeModeSupportedFlag = new boolean[mCameraIds.length];
                for (int id: mCameraIds) {
                    final StreamConfigurationMap map =
                            mCameraCharacteristics[id].get(
                                                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    examineCameraInformation(id, map);
                    setSupport(id, mCameraCharacteristics[id]);
                }
            } catch (Exception ep) {
                return CameraError.Error_Camera_Access_Exception;
            }
            return CameraError.None;
        }

        private int getSensorOrientation(int idx) {
            return getCharacteristic(idx, CameraCharacteristics.SENSOR_ORIENTATION, 0);
        }

        /**
         * True when the level is FULL or, on Android N and later, not below LEVEL_3. Example:
         * LEGACY or LIMITED give false on any version; LEVEL_3 gives true only from N on.
         */
        private boolean isLevelAcceptable(int level) {
            boolean unacceptable;
            unacceptable = (level != CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                unacceptable &= (level < CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3);
            }
            return !unacceptable;
        }

        /**
         * Stores the support flag at every position whose camera id equals idx.
         */
        private void setSupport(int idx, final CameraCharacteristics camChars) {
            int level = getCharacteristic(idx, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
            boolean levelAcceptable = isLevelAcceptable(level);
            int x = 0;
            for (int camId: mCameraIds) {
                if (camId == idx) {
                    mCameraIdsFullSupportFlag[x] = levelAcceptable;
                }
                x++;
            }
        }

        /**
         * Turns the display rotation into degrees and adjusts it by the lens facing of the camera
         * at position 0: front adds 360, back subtracts from 360, then the result is taken modulo
         * 360. Example: ROTATION_90 gives 90 for a front camera and 270 for a back one.
         */
        public int getAdjustedRotation() {
            WindowManager windowManager =
                              (WindowManager) SdkInitProvider.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int rotation = display.getRotation();
            int lensFacing = mCameraCharacteristics[0].get(CameraCharacteristics.LENS_FACING);
            rotation = (lensFacing
                    == CameraMetadata.LENS_FACING_FRONT) ? (ORIENTATIONS.get(rotation) + 360)
                    : (360 - ORIENTATIONS.get(rotation));
            return rotation % 360;
        }

        /**
         * Chosen camera id as the decimal string CameraManager uses, or null while none is chosen.
         */
        public String getCameraId() {
            return (No_Camera_Chosen != mChosenCam) ? Integer.toString(mChosenCam) : null;
        }

        /**
         * Refreshes the cached sensor and device orientations from the camera at position 0 and
         * returns the latter. The sensor orientation is passed as the offset; degree values other
         * than 0 are not ORIENTATIONS keys, so a sensor at 90 gives 90 + 0 + 360, which is 90
         * modulo 360.
         */
        public int getCameraOrientation() {
            mSensorOrientation = getSensorOrientation(0);
            mCurrentCameraOrientation = sensorToDeviceRotation(mSensorOrientation);
            return mCurrentCameraOrientation;
        }

        /**
         * Active sensor array of the chosen camera, or null when none is chosen or it was not
         * recorded.
         */
        public Rect getCameraSensorArea() {
            return (No_Camera_Chosen != mChosenCam && null != mSensorArea
                           && mChosenCam >= 0 && mChosenCam < mSensorArea.length)
                           ? mSensorArea[mChosenCam] : null;
        }

        /**
         * Upper end of the chosen camera's sensitivity range, or 0 when the ranges or the choice
         * are missing.
         */
        public Integer getSensitivityMax() {
            return (null != mSensorSensitivyRange && No_Camera_Chosen != mChosenCam && mSensorSensitivyRange.length > mChosenCam)
                 ? mSensorSensitivyRange[mChosenCam].getUpper()
                 : 0;
        }

        /**
         * Current frame-drop cutoff of the chosen camera, or 0 when unavailable.
         */
        public int getTrueUpperLimit() {
            return (null != mSensitivityUpper && No_Camera_Chosen != mChosenCam
                    && mSensitivityUpper.length > mChosenCam
                    && null != mSensitivityUpper[mChosenCam]) ? mSensitivityUpper[mChosenCam]
                    : 0;
        }

        /**
         * Whether the chosen camera offers EDGE_MODE_OFF; false with no choice or no data.
         */
        public boolean isEdgeModeSupported() {
            return (No_Camera_Chosen != mChosenCam && null != mEdgeModeSupportedFlag
                           && mChosenCam >= 0 && mChosenCam < mEdgeModeSupportedFlag.length)
                           ? mEdgeModeSupportedFlag[mChosenCam] : false;
        }

        /**
         * Loads camera ids and characteristics once per cache lifetime and reports whether any
         * camera passes isLevelAcceptable. Ids are parsed as integers and kept by position with
         * each camera's characteristics, support flag, sensitivity range and precomputed cutoff. A
         * CameraAccessException gives false, and with no camera service the error goes to the
         * singleton's onError.
         */
        public boolean quickCameraQuery() {
            boolean supported = false;
            if (null == mCamMgr) {
                    mCamMgr = (CameraManager) SdkInitProvider.getAppContext().getSystemService(Context
                            .CAMERA_SERVICE);
            }
            if (null != mCamMgr) {
                try {
                    if (null == mCameraIds) {
                        // Runs only while mCameraIds is null, so later calls reuse the cache until
                        // flush; an empty id list leaves it null and the next call tries again.
                        final String[]  deviceIdList = mCamMgr.getCameraIdList();
                        if (null != deviceIdList && 0 != deviceIdList.length) {
                            mCameraIdsFullSupportFlag = new boolean[deviceIdList.length];
                            mCameraCharacteristics = new CameraCharacteristics[deviceIdList.length];
                            mCameraIds = new int[deviceIdList.length];
                            mSensorSensitivyRange = (Range<Integer>[]) Array.newInstance(Range.class, deviceIdList.length);
                            mSensitivityUpper = new Integer[deviceIdList.length];
                            mSensorArea = new Rect[deviceIdList.length];
                            mResolutionsSupported = new List[deviceIdList.length];
                            for (int x = 0; x < deviceIdList.length; x++) {
                                int camId = Integer.parseInt(deviceIdList[x]);
                                mCameraIds[x] = camId;
                                mCameraCharacteristics[x] = mCamMgr.getCameraCharacteristics(Integer.toString(camId));
                                int level = getCharacteristic(camId,
                                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                                        CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
                                mCameraIdsFullSupportFlag[x] = isLevelAcceptable(level);
                                mSensorSensitivyRange[x] = mCameraCharacteristics[x].get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                                if (null != mSensorSensitivyRange[x]) {
                                    //  Ok... pre-calc our sensitivity value.
                                    if (mSensitivityThresholdPercent > 0) {
                                        // The cutoff is the maximum minus the percentage of it.
                                        // Example: an upper end of 1600 at 70 percent gives 1600 −
                                        // 1120 = 480, so frames at sensitivity 480 or above are
                                        // later dropped.
                                        float sensorValue = mSensorSensitivyRange[x].getUpper().floatValue();
                                        sensorValue = sensorValue - ((mSensitivityThresholdPercent / 100.0f) * sensorValue);
                                        mSensitivityUpper[x] = (int) sensorValue;
                                    } else {
                                        mSensitivityUpper[x] = mSensorSensitivyRange[x].getUpper();
                                    }
                                }
                            }
                        }
                    }
                    // The answer turns true as soon as any camera's flag is set.
                    supported = false;
                    if (null != mCameraIdsFullSupportFlag) {
                        for (int idx = 0; idx < mCameraIdsFullSupportFlag.length; idx++) {
                            supported = mCameraIdsFullSupportFlag[idx];
                            if (true == supported) {
                                break;
                            }
                        }
                    }
                    // The cached orientations are refreshed on every run of the query, cached ids
                    // or not.
                    getCameraOrientation();
               } catch (CameraAccessException cax) {
                    supported = false;
               }
            } else {
                Camera2Wrapper.get().onError(null, CameraError.Error_Camera_Not_Available);
            }
            return supported;
        }

        /**
         * Adds the sensor orientation of the camera at position 0 to the offset's degrees from
         * ORIENTATIONS, negated for a front lens, then reduces modulo 360. Example: sensor 270
         * with ROTATION_90 gives 270 + 90 + 360 = 720, so 0, for a back lens, and 270 − 90 + 360 =
         * 540, so 180, for a front one. Without characteristics the raw offset is used, modulo
         * 360.
         */
        public int sensorToDeviceRotation(int offset) {
            int sensorOrientation = 0;
            int myOrientation = offset;
            int ret = 0;
            if (null != mCameraCharacteristics && null != mCameraCharacteristics[0]) {
                Integer sensorValue = mCameraCharacteristics[0].get(CameraCharacteristics.SENSOR_ORIENTATION);
                if (null != sensorValue) {
                    sensorOrientation = sensorValue.intValue();
                }
                myOrientation = ORIENTATIONS.get(offset);
                Integer lensFacing = mCameraCharacteristics[0].get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing.intValue() == CameraMetadata.LENS_FACING_FRONT) {
                    myOrientation = -myOrientation;
                }
            }
            ret = sensorOrientation + myOrientation + 360;
            return ret % 360;
        }

        /**
         * Decides whether a frame taken at this sensitivity is passed on. With a positive
         * percentage it is dropped when no cutoffs exist or when it reaches the chosen camera's
         * cutoff; with no camera chosen it is kept and a message is logged. A percentage of 0 or
         * less keeps every frame. Example: cutoff 480 drops a frame at 480 and keeps one at 479.
         */
        public boolean shouldProcess(int sensitivity) {
            boolean process = true;
            if (mSensitivityThresholdPercent > 0) {
                if (null != mSensitivityUpper) {
                    if (No_Camera_Chosen != mChosenCam) {
                        int  cutoff = mSensitivityUpper[mChosenCam];
                        if (sensitivity >= cutoff) {
                            process = false;
                        }
                    } else {
                        Log.i(TAG, "shouldProcess called while camera not chosen.");
                    }
                } else {
                    process = false;
                }
            }
            return process;
        }


        /**
         * Raises the chosen camera's cutoff to an observed sensitivity more than 200 above it.
         * Example: cutoff 480 becomes 700 after a result at 700 (480 + 200 = 680 < 700), but stays
         * 480 after one at 650.
         */
        public void updateSensitivityUpper(int sensitivity) {
            if (null != mSensitivityUpper && No_Camera_Chosen != mChosenCam && mSensitivityUpper.length > mChosenCam)  {
                if  (mSensitivityUpper[mChosenCam] + 200 < sensitivity) {
                    mSensitivityUpper[mChosenCam] = sensitivity;
                }
            }
        }
    }

    /**
     * Formats the preview size and the given sizes as
     * "preview-size=WxH;preview-size-values=W1xH1,W2xH2", cutting the final character to drop the
     * trailing comma. Example: preview 1280x720 with 1920x1080 and 640x480 gives
     * "preview-size=1280x720;preview-size-values=1920x1080,640x480". An empty list loses the '='
     * instead, and null input gives null.
     */
    private String flattenCameraPreviewSizes(List<Size> input) {
        if (null != input) {
            StringBuilder builder = new StringBuilder();
            builder.append(String.format(Locale.US, "preview-size=%dx%d;", mPreviewSize.x,
                    mPreviewSize.y));

            builder.append("preview-size-values=");
            for (Size size : input) {
                builder.append(String.format(Locale.US, "%dx%d,", size.getWidth(), size.getHeight()));
            }
            String ret = builder.toString();
            return ret.substring(0, ret.length() - 1);
        }
        return null;
    }

    /**
     * Thread and handler on which device, session and capture callbacks and posted error handling
     * run; created by openCamera and cleared by close.
     */
    public HandlerThread mCamThread = null;
    public Handler mCamHandler = null;
    /**
     * Open device and its session; both are set from callbacks and nulled by close or onClosed,
     * and isPreviewing tests both.
     */
    public CameraDevice mCamera = null;
    public CameraCaptureSession mCaptureSession = null;

    /**
     * Makes the singleton on the first call and returns it afterwards; the context is not kept.
     */
    public static Camera2Wrapper create(Context context) {
        if (null == mThis) {
            mThis = new Camera2Wrapper();
        }
        return (Camera2Wrapper) mThis;
    }

    /**
     * Returns the singleton, or null before create has run.
     */
    public static Camera2Wrapper get() {
        return (Camera2Wrapper) mThis;
    }

    /**
     * Camera2 is used only when the device model and SDK pass the blacklist and at least one
     * camera reports an acceptable hardware level; that check also fills the camera cache.
     */
    public static boolean canUseCamera2(String cameraIdToUse) {
        return Camera2Blacklist.isSupported(Build.MODEL, Build.VERSION.SDK_INT)
                && Camera2Wrapper.isCamera2Acceptable(cameraIdToUse);
    }


    public static boolean isCamera2Acceptable(String cameraIdToUse) {
        return mCameraInfo.quickCameraQuery();
    }

    @Override
    public boolean isTorchOn() {
        return mTorchEnabled;
    }

    /**
     * Reads the torch flag stored at index 0; false until the detailed camera pass has allocated
     * the flags.
     */
    @Override
    public boolean isTorchSupported() {
        boolean ret = false;
        if (null != mCameraInfo && null != mCameraInfo.mTorchSupportedFlag) {
            ret = mCameraInfo.mTorchSupportedFlag[0];
        }
        return ret;
    }

    @Override
    public int getOrientation() {
        return mCameraInfo.getCameraOrientation();
    }

    @Override
    public boolean isCamera2WrapperObject() {
        return true;
    }

    @Override
    public int getAdjustedRotation() {
        return mCameraInfo.getAdjustedRotation();
    }

    @Override
    public void onCameraClosed() {
    }

    @Override
    public int getSensorToDeviceRotation(int offset) {
        return mCameraInfo.sensorToDeviceRotation(offset);
    }

    /**
     * Logs the throwable when one is given and forwards only the error code to the helper object,
     * if one is set.
     */
    @Override
    public void onError(Throwable ex, CameraError error) {
        if (null != ex) {
            Log.e(TAG, "Camera Error", ex);
        }
        if (null != mCameraHelperObject) {
            mCameraHelperObject.onError(error);
        }
    }

    /**
     * Closes the session before the device, empties the option queue and stops the handler thread
     * with quitSafely, which still runs messages already due. Any exception, including one from a
     * missing thread, is swallowed.
     */
    @Override
    public void close(String reason) {
        Log.d(TAG, "Closing the camera");
        if (null != mCamHandler) {
            mCamHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mCamHandler.removeCallbacks(this);
                    } catch (Exception ex) {
                    }
                }
            });
        }
        try {
            if (null != mCaptureSession) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (null != mCamera) {
                mCamera.close();
                mCamera = null;
            }
            if (null != mCameraOps) {
                mCameraOps.clear();
            }
            mCamThread.quitSafely();

            // Nulled so the next openCamera starts a fresh thread.
            mCamHandler = null;
            mCamThread = null;
        } catch (Exception ex) {
            // If there's an exception closing, silently swallow it.
        }
    }

    /**
     * Starts the camera thread if needed and does all opening work on it: device open, then
     * session creation with the given surfaces, then onCameraReady once the session is configured.
     * Each failure path reports a CameraError through onError and, where a device exists, closes
     * it, which in turn clears the fields in onClosed.
     */
    public void openCamera(final String idToUse, final List<Surface> surfaces) {
        if (null == mCamThread) {
            mCamThread = new HandlerThread(TAG);
            mCamThread.start();
            mCamHandler = new Handler(mCamThread.getLooper());
        }

        mCamHandler.post(new Runnable() {
            @Override
            public void run() {

                // An already open device is reported, but the open still goes ahead.
                if (null != mCamera) {
                    onError(null, CameraError.Error_Camera_Already_Open);
                }
                CameraManager manager =
                        (CameraManager) SdkInitProvider.getAppContext().getSystemService(
                                Context.CAMERA_SERVICE);
                if (null == manager) {
                    onError(null, CameraError.Error_Camera_Not_Available);
                    return;
                }

                // Built before the device opens so onOpened can pass it to createCaptureSession.
                final CameraCaptureSession.StateCallback sessioncb =
                        new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigureFailed(CameraCaptureSession session) {
                                // The error handling is posted to the camera handler rather than
                                // run inline, and is skipped when close has already cleared the
                                // handler.
                                if (null != mCamHandler) {
                                    mCamHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onError(null,
                                                    CameraError.Error_Camera_Capture_Session_Configuration_Failed);
                                            if (null != mCamera) {
                                                mCamera.close();
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onConfigured(CameraCaptureSession session) {
                                mCaptureSession = session;
                                onCameraReady();
                            }
                        };

                final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
                    @Override
                    public void onClosed(CameraDevice camera) {
                        mCamera = null;
                        mCaptureSession = null;
                        Camera2Wrapper.this.onCameraClosed();
                    }

                    @Override
                    public void onDisconnected(CameraDevice camera) {
                        if (null != mCamHandler) {
                            mCamHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Camera2Wrapper.this.onError(null, CameraError.Error_Camera_Disconnected);
                                    if (null != mCamera) {
                                        mCamera.close();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(CameraDevice camera, int error) {
                        if (null != mCamHandler) {
                            mCamHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Camera2Wrapper.this.onError(null, CameraError.Error_IO_Exception);
                                    if (null != mCamera) {
                                        mCamera.close();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onOpened(CameraDevice camera) {
                        mCamera = camera;
                        // Sizes the texture buffers to the preview size before the session is
                        // built on them.
                        if (null != mSurfaceTexture) {
                            mSurfaceTexture.setDefaultBufferSize(mPreviewSize.x, mPreviewSize.y);
                        }
                        try {
                            camera.createCaptureSession(surfaces, sessioncb,
                                    mCamHandler);
                        } catch (final CameraAccessException | IllegalStateException | NullPointerException | UnsupportedOperationException cax) {
                            if (null != mCamHandler) {
                                mCamHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Camera2Wrapper.this.onError(cax, CameraError.Error_Camera_Access_Exception);
                                        if (null != mCamera) {
                                            mCamera.close();
                                        }
                                    }
                                });
                            }
                        }
                    }
                };

                try {
                    manager.openCamera(idToUse, stateCallback, mCamHandler);
                } catch (CameraAccessException | SecurityException cax) {
                    // Could not attach camera.
                    onError(cax, CameraError.Error_Camera_Access_Exception);
                }
            }
        });
    }

    private Handler getCameraThreadHandler() {
        return mCamHandler;
    }

    private CameraDevice getCameraDevice() {
        return mCamera;
    }

    private CameraCaptureSession getCaptureSession() {
        return mCaptureSession;
    }

    /**
     * Builds a fresh preview request on both the display and reader surfaces, sets noise
     * reduction, edge enhancement, exposure and focus, and makes it the repeating request. Noise
     * reduction is high quality or off, edge mode is off when offered, auto-exposure is on and
     * autofocus is continuous-picture. Because the builder is replaced, options applied earlier
     * from the queue (torch, focus mode) are not in the new request. It does nothing without a
     * device and session, and on failure it reports the error and closes the camera.
     */
    private void configurePreviewRequest(CameraDevice camera, CameraCaptureSession captureSession) {
        if (camera != null && captureSession != null) {
            try {
                mBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                mBuilder.addTarget(mSurface);
                mBuilder.addTarget(mImageSurface);
                mBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE,
                        (mNoiseReduction)
                        ? CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY
                        : CaptureRequest.NOISE_REDUCTION_MODE_OFF);
                if (mCameraInfo.isEdgeModeSupported()) {
                    mBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);
                }
                mBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                mBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                captureSession.setRepeatingRequest(mBuilder.build(), mCaptureCallback,
                        getCameraThreadHandler());
            } catch (CameraAccessException | IllegalStateException cax) {
                onError(cax, CameraError.Error_Camera_Access_Exception);
                close(null);
            }
        }
    }

    /**
     * Listeners hear of the camera first, with their exceptions swallowed, and only then does the
     * repeating request start frames flowing.
     */
    private void onCameraReady() {
        for (CameraNotify cn : mCameraListeners) {
            try {
                cn.onCameraAvailable();
            } catch (Exception ex) {
                // Swallow any exception
            }
        }
        configurePreviewRequest(getCameraDevice(), getCaptureSession());
    }


    /**
     * Closes session, device and thread, then the reader, then clears the camera cache so the next
     * start queries and chooses again, and finally drops the media scanner connection.
     */
    @Override
    public void stopPreview() {
        close(null);
        if (null != mImageReader) {
           mImageReader.close();
           mImageReader = null;
        }

        if (mCameraInfo != null) {
            mCameraInfo.flush();
        }
        if (null != mMediaConn) {
            mMediaConn.disconnect();
            mMediaConn = null;
        }
    }


    public static Point getPreviewSize() {
        return mPreviewSize;
    }


    /**
     * Queues the flash mode change and records the state at once; the change reaches the camera
     * with a later capture result.
     */
    @Override
    public void setTorch(boolean on) {
        mCameraOps.add(new CameraOp(CaptureRequest.FLASH_MODE,
                on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF));
        mTorchEnabled = on;
    }


    @Override
    public void triggerAutoFocus() {
        triggerCenterFocus();
    }

    /**
     * Queues a switch to AUTO focus mode followed by a switch back to CONTINUOUS_PICTURE, which
     * the capture callback applies on two successive results.
     */
    @Override
    public void triggerCenterFocus() {
        Log.v(TAG, "AF: Triggering center focus");
        mCameraOps.add(new CameraOp(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_AUTO));
        mCameraOps.add(new CameraOp(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE));
    }

    /**
     * One integer request key and value waiting to be set on the builder.
     */
    public class CameraOp {
        public CaptureRequest.Key<Integer> mCameraKey;
        public int mCameraValue;

        public CameraOp(CaptureRequest.Key<Integer> key, int value) {
            mCameraKey = key;
            mCameraValue = value;
        }
    }

    /**
     * True only while both a device and a session are held.
     */
    public boolean isPreviewing() {
        return (null != getCameraDevice() && null != getCaptureSession());
    }

    /**
     * Works only when the camera helper is a CameraHelperAdaptive. It asks that helper for a
     * resolution, creates a YUV_420_888 reader with mMaxImageBuffers slots and a listener, then
     * connects to the media scanner, whose callback opens the camera. Returns true once this is
     * set up, before the camera is actually open; with any other helper nothing happens and it
     * returns false.
     */
    @Override
    public boolean startPreview() {
        boolean started = false;

        CameraHelper camHelper = get().getCameraObject();
        if (null != camHelper && camHelper instanceof CameraHelperAdaptive) {
            mPreviewSize = ((CameraHelperAdaptive) camHelper).onConfigureResolution(0);
            mPreviewFormat = ImageFormat.YUV_420_888;
            mImageReader = ImageReader
                    .newInstance(mPreviewSize.x, mPreviewSize.y, mPreviewFormat, mMaxImageBuffers);
            mImageSurface = mImageReader.getSurface();
            mNoiseReduction = false;

            // Before openCamera has made a camera thread, or after close, getCameraThreadHandler
            // returns null and the ImageReader delivers on the calling thread's looper.
            mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // Frames are acquired only while a receiver is set and reports spare capacity;
                    // otherwise they stay queued in the reader.
                    if (null != mImageReceiver) {
                        if (mImageReceiver.canAcquireImage()) {
                            // Use Try / Catch, in case the image was closed by the time we get to acquire it.
                            try {
                                // acquireLatestImage discards older queued frames, so only the
                                // newest is handed on.
                                Image image = reader.acquireLatestImage();

                                if (null != image) {
                                    if (0 < image.getHeight() && 0 < image.getWidth()) {
                                        if (null == mImageReceiver) {
                                            return;
                                        }
                                        // A passed frame belongs to the receiver and is not closed
                                        // here, while empty or dropped frames are closed to free
                                        // the reader's slots. The listener never changes the
                                        // receiver's in-progress count.
                                        if (null != mCameraInfo
                                                && mCameraInfo.shouldProcess(mSensitivity)) {
                                            mImageReceiver.receiveImage(image);
                                            return;
                                        }
                                        Log.v(TAG, "CAM: Frame being dropped due to iso");
                                    }
                                    image.close();
                                }
                            } catch (IllegalStateException isx) {
                                // Swallow exception
                            }
                        } else {
                            Log.v(TAG, "IMG: ****** More than 2 image buffers in progress - skipping frame");
                        }
                    }
                }
            }, getCameraThreadHandler());

            // The camera is opened once the media scanner connection is established.
            mMediaConn =
                    new MediaScannerConnection(SdkInitProvider.getAppContext(),
                            new MediaScannerConnection.MediaScannerConnectionClient() {
                        @Override
                        public void onMediaScannerConnected() {
                            connectToCamera();
                        }

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // Not used.
                        }
                    });
            if (null != mMediaConn) {
                mMediaConn.connect();
            }

            started = true;
        }
        return started;
    }

    /**
     * Runs the full camera query against the reader surface, so only a camera able to feed it can
     * be chosen. Then it loads the sensitivity percentage from the adaptive helper and opens the
     * chosen camera with the display and reader surfaces. With no chosen camera it reports
     * Error_Camera_Not_Have_Full_Support instead.
     */
    private void connectToCamera() {
        if (null != mCameraInfo) {
            mCameraInfo.fullCameraQuery(mImageSurface);
            CameraHelperAdaptive adaptive = (CameraHelperAdaptive)get().getCameraObject();
            loadSensitivityThreshold(adaptive);
            String idToUse = mCameraInfo.getCameraId();
            List<Surface> surfaces = Arrays.asList(mSurface, mImageSurface);

            if (null != idToUse) {
                openCamera(idToUse, surfaces);
            } else {
                onError(null, CameraError.Error_Camera_Not_Have_Full_Support);
            }
        }
    }

    public void setImageReceiver(ImageReceiver rx) {
        mImageReceiver = rx;
    }

    public int getMaxImageBuffers() {
        return mMaxImageBuffers;
    }

    /**
     * Takes effect at the next startPreview, where it sizes the ImageReader.
     */
    public void setMaxImageBuffers(int maxImageBuffers) {
        mMaxImageBuffers = maxImageBuffers;
    }

    public boolean getNoiseReduction() {
        return mNoiseReduction;
    }

    /**
     * Rebuilds the repeating request only when the value changes and a device and session exist;
     * otherwise the flag is picked up when the next session is configured. startPreview resets it
     * to false.
     */
    public void setNoiseReduction(boolean value) {
        if (value != mNoiseReduction) {
            mNoiseReduction = value;
            configurePreviewRequest(getCameraDevice(), getCaptureSession());
        }
    }

    /**
     * Returns a shared direct buffer of at least width*height*3/2 bytes, the size of a packed
     * 4:2:0 YUV frame. Example: 640x480 needs 460800 bytes, and a later 320x240 call reuses that
     * buffer while a larger one allocates a new buffer in its place. Its position and limit are
     * not reset here.
     */
    public ByteBuffer getConversionBuffer(int width, int height) {
        int bufferSize = ((width * height) * 3) / 2;

        if (null == mImageBufferPackedBB ||
                mImageBufferPackedBB.capacity() < bufferSize) {
            mImageBufferPackedBB = ByteBuffer.allocateDirect(bufferSize);
        }
        return mImageBufferPackedBB;
    }

    @Override
    public void setPreviewSize(Point p) {
        super.setPreviewSize(p);
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    public String getCameraId() {
        return (null != mCameraInfo) ? mCameraInfo.getCameraId() : null;
    }

    public Rect getCameraSensorArea() {
        return (null != mCameraInfo) ? mCameraInfo.getCameraSensorArea() : null;
    }


    /**
     * Sends the output sizes recorded at position 0 of the cache, flattened, to the adaptive
     * helper and takes the sensitivityThreshold value from its reply; without a usable value the
     * percentage stays as it was.
     */
    private void loadSensitivityThreshold(CameraHelperAdaptive adaptive) {
        String data = adaptive.onConfigureCamera2(0, flattenCameraPreviewSizes(mCameraInfo.mResolutionsSupported[0]));
        mSensitivityThresholdPercent = parseKBSensitivityThreshold(data);
    }

    /**
     * Splits the reply on ';' into entries and each entry on '='; the first entry named exactly
     * sensitivityThreshold whose value parses as an int is returned. Example:
     * "mode=1;sensitivityThreshold=55" gives 55, while "sensitivityThreshold=x" logs a parse
     * failure, keeps scanning and ends with the current percentage.
     */
    private int parseKBSensitivityThreshold(String result) {
        if (result != null) {
            String[] ret = result.split(";");
            if (ret != null) {
                String[] params;
                for(int x = 0; x < ret.length; x++) {
                    params = ret[x].split("=");
                    if (params.length > 1
                            && params[0].contentEquals("sensitivityThreshold")) {
                        Log.d(TAG, "camera2settings: " + params[0] + ":" + params[1]);
                        try {
                            return Integer.parseInt(params[1]);
                         } catch (Exception ex2) {
                            Log.e(TAG, "Failed to parse camera2 settings");
                        }
                    }
                }
            }
        }
        return mSensitivityThresholdPercent;
    }

    /**
     * Capacity gate for frames from the reader listener. The count changes only through
     * addInProgress and releaseInProgress, so the receiver must call them around the frames it
     * holds.
     */
    public abstract static class ImageReceiver {
        public int mMaxBuffers;
        public int mActiveCount;

        public ImageReceiver(int maxBuffers) {
            mMaxBuffers = maxBuffers;
            mActiveCount = 0;
        }

        public void addInProgress() {
            mActiveCount++;
        }

        /**
         * Keeps one slot spare below mMaxBuffers. Example: with 4, frames are accepted at 0, 1 or
         * 2 in progress and refused at 3.
         */
        public boolean canAcquireImage() {
            return mActiveCount < mMaxBuffers - 1;
        }

        public abstract void receiveImage(Image image);

        public void releaseInProgress() {
            mActiveCount--;
        }
    }
}
