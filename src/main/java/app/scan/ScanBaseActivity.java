/*
 * Runs a camera scan screen that reads image watermarks ("dots") and, depending on the dot mode,
 * QR codes. initializeCamera installs a PreviewFrameHandler as the camera controller and builds
 * the video reader that frames are fed into. Resolved dots come back through notifyDotResolved
 * into onDotResolved, which fills dotInfo, saves the frame, optionally writes history and hands
 * the result to onResultDisplayed. New QR payloads reach publishResult instead. Both paths
 * dereference dotInfo, so startScanning (run from onResume) or initializeCamera must create it
 * first. The public fields (lastPayload, dotInfo, the mode flags, zoom settings) are the state
 * shared with PreviewFrameHandler.
 */
package app.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.eldazo.recipe.R;
import app.common.sensor.level.LocationResult;
import app.common.sensor.level.OrientationSensor;
import app.common.sensor.level.SensorDefaults;
import app.common.sensor.level.SensorType;
import app.scan.util.CommonUtil;
import app.scan.util.FileUtil;
import app.scan.util.SaveDotTask;
import app.scan.util.ScanDbSchema;
import app.scan.util.YuvBitmapConverter;
import app.scanner.response.DotInfo;
import app.scanner.response.KeyConvertingMap;
import app.scanner.ScannerApi;
import app.camera.camera2.CameraBase;
import app.camera.camera2.CameraController;
import app.download.location.LocationResultListener;
import app.util.CommonUtils;

import com.talbemex.dms.helpers.audiohelper.AudioHelper;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ImageFrame;
import com.talbemex.dms.readers.ImageFrameStorage;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.StatusListenerInterface;
import com.talbemex.dms.readers.audio.AudioCaptureReader;
import com.talbemex.dms.readers.image.CaptureFormat;
import com.talbemex.dms.readers.image.ImageReader;
import com.talbemex.dms.readers.image.VideoCaptureReader;
import com.talbemex.dms.resolver.Resolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Implements LocationResultListener so the orientation sensor registered in startScanning can
 * report its axis back to onLocationUpdate.
 */
public class ScanBaseActivity extends Activity implements LocationResultListener {

    // Class statics
    public static final String LOG_TAG = "ScanMBaseActivity";

    /**
     * Both are set to this in onCreate and passed to SaveDotTask, ScannerApi and message dialogs.
     * Until onCreate runs they are null, and onPause skips stopping audio and the resolver.
     */
    public Activity hostActivity = null;
    public Context hostContext = null;

    /**
     * Frames are stored here by payload string in onDotResolved, and createScanHistory removes
     * them again to build the thumbnail.
     */
    public ImageFrameStorage frameStorage = new ImageFrameStorage();


    public Resolver resolver = null;
    public AudioHelper audioHelper = null;

    /**
     * Maps a dot sequence to how many times a TOGGLE dot has been resolved. For a key not yet
     * present, get returns null, and String.valueOf turns that into the text "null" before
     * parsing.
     */
    public HashMap<Integer, Integer> toggleCounts = new HashMap<Integer, Integer>();

    public AudioCaptureReader audioReader  = null;
    public VideoCaptureReader videoReader  = null;
    public ImageReader        imageReader  = null;

    /**
     * Assigned a PreviewFrameHandler in initializeCamera and set to null in releaseResources after
     * its preview is stopped. The handler's zoom block, onDotResolved and createScanHistory all
     * check it for null first.
     */
    public CameraController cameraController = null;

    public boolean      frameCaptureOn = false;
    public boolean      resultPending = false;
    /**
     * When true, onDotResolved rewrites serviceTarget for TOGGLE and LANG_BRANCH dots before
     * writing history. When false, history gets the target exactly as received.
     */
    public boolean      dotModeEnabled = true;
    public StatusListenerInterface statusListener = null;
    /**
     * onCreate checks every entry of one of these arrays, the second one only when
     * useFallbackPermissions is true. Both hold only the camera permission.
     */
    public String[]     permissions = { Manifest.permission.CAMERA };
    public String[]     fallbackPermissions = { Manifest.permission.CAMERA };

    public boolean      historyEnabled = false;
    /**
     * Set only by setDotMode. Because dotOnly starts true, PreviewFrameHandler skips QR decoding
     * until a QR mode is chosen.
     */
    public boolean      dotOnly = true;
    public boolean      dotAndQr = false;
    /**
     * Holds the last QR text taken by PreviewFrameHandler; an empty string means none yet. The
     * handler compares trimmed values, so a repeat of the same code is not published twice.
     * startScanning, initializeCamera and resetResult set it back to empty.
     */
    public String       lastPayload = "";
    public ReadResult   lastReadResult = null;
    public DotInfo      dotInfo = null;
    public String[]     pendingIds = {};

    /**
     * Created again on each startScanning. lastSensorAxis stays null until the first
     * onLocationUpdate and is handed to SaveDotTask as it stands.
     */
    public OrientationSensor orientationSensor;
    public LocationResult lastSensorAxis;
    /**
     * Acquired in startScanning and released in onPause only if held.
     */
    public PowerManager.WakeLock wakeLock;


    public boolean useFallbackPermissions = false;

    /**
     * While true, PreviewFrameHandler logs zoom values and tries applyZoom on every frame.
     * initializeCamera sets it back to true so a new controller gets the zoom once more.
     */
    public boolean zoomLogPending = true;
    /**
     * A value of 0 turns zoom off. It is read as a percent in mode "R" and as an absolute level in
     * mode "S".
     */
    public int zoomPercent = 0;
    public String zoomMode = "R";



    public void onScanStopped() {

    }

    /**
     * dotOnly false makes PreviewFrameHandler run its own QR decode on each frame before the
     * watermark reader. dotAndQr true means a result is shown only once both a dot and a QR
     * payload are present. Any other mode sends frames to the video reader only.
     */
    public void setDotMode (ScanDbSchema.DotMode mode) {
        switch(mode) {
            case DotAndQR:
                dotOnly = false;
                dotAndQr = true;
                break;
            case DotOrQR:
                dotOnly = false;
                dotAndQr = false;
                break;
            default:
                dotOnly = true;
                dotAndQr = false;
                break;
        }
    }

    @Override
    public void onLocationUpdate(LocationResult axis, float pitch, float roll) {
        // Only the axis is kept; pitch and roll are dropped.
        this.lastSensorAxis = axis;
    }

    @Override
    public void onAvailabilityChanged(boolean available) {

    }

    /**
     * Runs on the UI thread after PreviewFrameHandler accepts a new QR payload. It reads
     * activity.dotInfo without a null check, so startScanning or initializeCamera must have run
     * first.
     */
    public static void publishResult(ScanBaseActivity activity) {

        DotInfo result = activity.dotInfo;

        // In DotAndQR mode the QR only completes a dot. dotInfo.id is filled by onDotResolved, so
        // a QR that arrives before any dot is dropped. lastPayload still keeps that QR, though, so
        // a dot resolved later is shown together with it.
        if(activity.dotAndQr) {

            boolean isNoContentScan = CommonUtils.trimSafe(activity.dotInfo.id).equals("");

            // The camera is switched off in this mode whether or not a dot is waiting.
            activity.setCameraActive(false);

            if(isNoContentScan) {
                // 인식 시도된 content가 없을 경우는 결과를 전송하하지 않는다
                activity.resultPending = false;
                activity.lastReadResult = null;
                return;
            } else {
                // result is the same object as dotInfo, so onResultDisplayed receives the resolved
                // dot with the QR text attached.
                activity.dotInfo.qrCode = activity.lastPayload;
            }
        } else {

            // In DotOrQR mode a QR alone is the result, so the dot fields below are blanked and
            // only the trimmed payload is kept.
            result.setSymbology("QR Code");
            result.setSubtitle("");
            result.setSequence(-1);
            result.setTitle("");
            result.setDesc ("");
            result.setDotType("");
            result.setContentType("");
            result.setActionType("");
            result.setFileConnectUri("");
            result.setDisplayOrientation("");
            result.setOdroidSignalYn("");

            result.qrCode = CommonUtils.trimSafe(activity.lastPayload);

            // 사용자 항목 필드
            result.setUsePasswd("");
            result.setProjectName("");
            result.setSampleImgPath("");

        }

        // DotInfo를 반환한다
        activity.onResultDisplayed(result);
    }

    /**
     * Static entry point that forwards to the instance method, for callers that only hold the
     * activity.
     */
    public static void notifyDotResolved(ScanBaseActivity activity, ReadResult result, KeyConvertingMap info) {
        activity.onDotResolved(result, info);
    }

    /**
     * Each text field is read from info, and a missing or null value becomes "". Values are
     * trimmed, so a dotTitle of " Menu " becomes "Menu". The camera is switched off before any
     * parsing.
     */
    public final void onDotResolved(ReadResult result, KeyConvertingMap info) {
        setCameraActive(false);

        Object idValue = info.get("dotId");
        String dotId = idValue != null ? idValue.toString().trim() : "";
        int dotSeq = info.getInt("dotSeq");
        Object titleValue = info.get("dotTitle");
        String title = titleValue != null ? titleValue.toString().trim() : "";
        Object descValue = info.get("dotDesc");
        String desc = descValue != null ? descValue.toString().trim() : "";
        Object targetValue = info.get("serviceTarget");
        String serviceTarget = targetValue != null ? targetValue.toString().trim() : "";
        Object signalValue = info.get("odroidSignalYn");
        String odroidSignalYn = signalValue != null ? signalValue.toString().trim() : "";
        Object orientationValue = info.get("displayOrientation");
        String displayOrientation = orientationValue != null ? orientationValue.toString().trim() : "";
        Object passwdValue = info.get("usePasswdYn");
        String usePasswd = passwdValue != null ? passwdValue.toString().trim() : "";
        Object projectValue = info.get("projectNm");
        String projectName = projectValue != null ? projectValue.toString().trim() : "";
        Object sampleValue = info.get("sampleImgPath");
        String sampleImgPath = sampleValue != null ? sampleValue.toString().trim() : "";

        // Expects a List whose entries are HashMaps, and only the first entry is used. A missing
        // or empty list leaves action, content type and URI as "". Entries of another type make
        // the casts throw.
        List<?> fileInfo = (List<?>) info.get("offlineFileInfo");
        String fileConnectUri;
        String actionType;
        String contentType;
        if (fileInfo != null && fileInfo.size() > 0) {
            HashMap<?, ?> firstFile = (HashMap<?, ?>) fileInfo.get(0);
            actionType = (String) firstFile.get("actionTy");
            contentType = (String) firstFile.get("contentTy");
            fileConnectUri = (String) firstFile.get("fileConnectUri");
        } else {
            actionType = "";
            fileConnectUri = "";
            contentType = "";
        }
        // Generated name that is stored with the history row.
        String fileName = FileUtil.makeFileName("DOT", "tag");

        // The frame is stored under its payload string and read back, so createScanHistory can
        // take the same frame out later. When there is no image frame, frame stays null and
        // rotation stays 0.
        ImageFrame imageFrame = result.getImageFrame();
        ImageFrame frame = null;
        int rotation = 0;
        if (imageFrame != null) {
            frameStorage.storeFrame(result.getDecodedPayload().getPayloadString(), imageFrame);
            frame = frameStorage.getFrame(result.getDecodedPayload().getPayloadString());
            if (cameraController != null) {
                CameraBase camera = CameraBase.instance;
                // With no CameraBase instance, 90 is assumed. Example: 90 with display rotation
                // ROTATION_90 (value 1) gives (90 - 90) % 360 = 0, and with ROTATION_0 it gives
                // 90.
                rotation = ((camera != null ? camera.getDisplayOrientation() : 90)
                        - getWindowManager().getDefaultDisplay().getRotation() * 90) % 360;
            }
        }

        if (dotModeEnabled) {
            // StringTokenizer treats '|' and '%' each as a delimiter character, so "a|%|b|%|c"
            // yields a, b, c. The stored count picks the token, and the count then goes up by one
            // for this dotSeq. Each new scan of the dot therefore picks with a higher count.
            if (CommonUtils.trimSafe(actionType).equals("TOGGLE")) {
                // Each scan of the same dot moves on to the next of the listed targets.
                StringTokenizer tokenizer = new StringTokenizer(fileConnectUri, "|%|");
                int count = CommonUtils.parseIntSafe(String.valueOf(toggleCounts.get(dotSeq)));
                serviceTarget = CommonUtil.pickToken(count, tokenizer);
                toggleCounts.put(dotSeq, count + 1);
            } else if (CommonUtils.trimSafe(actionType).equals("LANG_BRANCH")) {
                // The default language code in serviceTarget is replaced by the current one, for
                // example "/x/ko/a.html" with default "ko" and current "en" gives "/x/en/a.html".
                // replaceAll reads the code as a regex. The localized path is used only when the
                // original path is not an existing file.
                Object langValue = info.get("defaultLangCd");
                String localizedTarget = serviceTarget.replaceAll(langValue != null ? langValue.toString().trim() : "",
                        CommonUtil.getCurrentLanguage(hostContext));
                if (!new File(serviceTarget).exists()) {
                    serviceTarget = localizedTarget;
                }
            }
            // readYn is always "Y". The two branches differ only in whether serviceTarget was
            // rewritten first.
            if (historyEnabled) {
                createScanHistory(result.getDecodedPayload(), dotSeq, title, desc, serviceTarget, "Y", contentType,
                        actionType, fileConnectUri, displayOrientation, odroidSignalYn, fileName);
            }
        } else if (historyEnabled) {
            createScanHistory(result.getDecodedPayload(), dotSeq, title, desc, serviceTarget, "Y", contentType,
                    actionType, fileConnectUri, displayOrientation, odroidSignalYn, fileName);
        }

        String symbology;
        // The reader's two watermark symbology names are mapped to display labels. Any other name
        // is passed on trimmed.
        if (result.getSymbology().getName().equals("Image Talbemex")) {
            symbology = "D.O.T Image";
        } else if (result.getSymbology().getName().equals("Audio Talbemex")) {
            symbology = "D.O.T Audio";
        } else {
            symbology = CommonUtils.trimSafe(result.getSymbology().getName());
        }
        // dotInfo must already exist; startScanning or initializeCamera creates it.
        dotInfo.setSymbology(symbology);
        dotInfo.id = dotId;
        dotInfo.seq = dotSeq;
        dotInfo.setTitle(title);
        dotInfo.setDesc(desc);
        dotInfo.serviceTarget = serviceTarget;
        dotInfo.setContentType(contentType);
        dotInfo.setActionType(actionType);
        dotInfo.setFileConnectUri(fileConnectUri);
        dotInfo.setDisplayOrientation(displayOrientation);
        dotInfo.setOdroidSignalYn(odroidSignalYn);
        dotInfo.setUsePasswd(usePasswd);
        dotInfo.setProjectName(projectName);
        dotInfo.setSampleImgPath(sampleImgPath);

        // The save runs asynchronously with the dot id, a frame that may be null, the rotation
        // computed above and the latest sensor axis.
        Object savedIdValue = info.get("dotId");
        AsyncTask<Void, Void, Void> task = new SaveDotTask(hostActivity, hostContext,
                savedIdValue != null ? savedIdValue.toString().trim() : "", "Y", frame, rotation, lastSensorAxis);
        task.execute();

        // In DotAndQR mode with no QR yet, the dot is left in dotInfo and nothing is shown.
        // publishResult completes it once a new QR payload arrives.
        if (dotAndQr && CommonUtils.trimSafe(lastPayload).equals("")) {
            return;
        }
        // In the other modes the result is shown right away, and qrCode may be empty.
        dotInfo.qrCode = CommonUtils.trimSafe(lastPayload);
        onResultDisplayed(dotInfo);
    }

    /**
     * Posts the work from a new thread to the main looper with no delay, so the thumbnail and
     * insert run on the main thread after the messages already queued. Any exception is logged and
     * no row is written.
     */
    public final void createScanHistory(final Payload payload, final int dotSeq, final String title,
            final String desc, final String serviceTarget, final String readYn, final String contentType,
            final String actionType, final String fileConnectUri, final String displayOrientation,
            final String odroidSignalYn, final String fileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ScannerApi api = new ScannerApi(hostActivity, hostContext);
                            // Takes the frame stored by onDotResolved. If there is no frame, or no
                            // camera controller, the stream stays empty and the thumbnail field is
                            // "".
                            ImageFrame frame = frameStorage.removeFrame(payload.getPayloadString());
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            if (title != null && frame != null && cameraController != null) {
                                // Uses the controller's display orientation, while onDotResolved
                                // uses CameraBase.instance, for the same rotation formula.
                                int rotation = (cameraController.getDisplayOrientation()
                                        - getWindowManager().getDefaultDisplay().getRotation() * 90) % 360;
                                Bitmap bitmap = new YuvBitmapConverter(hostContext)
                                        .yuvFrameToBitmap(frame.getImageBuffer(), frame.getImageDimensions(), ImageFormat.NV21, rotation);
                                if (bitmap != null) {
                                    // Center-crop to a square thumbnail.
                                    int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
                                    int top = 0;
                                    int left;
                                    // Crops a centered square. A 960x1280 bitmap at rotation 0
                                    // gives size 960, top 160, left 0. A 1280x960 bitmap at
                                    // rotation 90 gives left 160, top 0.
                                    if (rotation != 90 && rotation != 270) {
                                        top = (bitmap.getHeight() - size) / 2;
                                        left = 0;
                                    } else {
                                        left = (bitmap.getWidth() - size) / 2;
                                    }
                                    // The square is scaled to 128x128 and written to the stream as
                                    // PNG.
                                    Bitmap.createScaledBitmap(Bitmap.createBitmap(bitmap, left, top, size, size), 128, 128,
                                            true).compress(Bitmap.CompressFormat.PNG, 100, stream);
                                }
                            }
                            HashMap<String, String> map = new HashMap<>();
                            map.put("dotSeq", String.valueOf(dotSeq));
                            map.put("dotTy", "");
                            map.put("dotId", payload.getPayloadString());
                            map.put("dotTitle", title);
                            map.put("dotSubtitle", "");
                            map.put("dotDesc", desc);
                            map.put("serviceTarget", serviceTarget);
                            map.put("readYn", readYn);
                            map.put("contentTy", contentType);
                            map.put("actionTy", actionType);
                            map.put("fileConnectUri", fileConnectUri);
                            map.put("displayOrientation", displayOrientation);
                            map.put("odroidSignalYn", odroidSignalYn);
                            map.put("fileName", fileName);
                            // Local timestamp as 14 digits, year through seconds.
                            map.put("scanDate", CommonUtils.currentDateTime("yyyyMMddHHmmss"));
                            // NO_WRAP keeps the Base64 text on a single line, with no newline
                            // characters.
                            map.put("thumbnail", Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP));
                            api.insert("DOT_SCAN_HISTORY", map);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "createScanHistory", e);
                        }
                    }
                }, 0L);
            }
        }).start();
    }



    /**
     * Receives the finished DotInfo from both publishResult and onDotResolved; it does nothing
     * here.
     */
    public void onResultDisplayed(DotInfo info) { }

    /**
     * Does nothing unless zoomPercent > 0 and the mode is "R" or "S". In "R" the percent is
     * applied to getMaxZoomLevel(). The integer division runs before Math.round, so 10 * 55 / 100
     * gives 5. In "S" zoomPercent is an absolute level capped at getMaxZoomLevel(), and the capped
     * value goes through CameraBase.instance.
     */
    public void applyZoom() {
        if(zoomPercent > 0) {
            if(zoomMode.equals("R")) {
                int targetSize = Math.round( cameraController.getMaxZoomLevel() * zoomPercent / 100);
                cameraController.setZoom(targetSize);
            } else if(zoomMode.equals("S")) {
                if(cameraController.getMaxZoomLevel() <= zoomPercent) {
                    int targetSize = cameraController.getMaxZoomLevel();
                    CameraBase.instance.setZoom(targetSize);
                } else {
                    cameraController.setZoom(zoomPercent);
                }
            }
        }
    }

    /**
     * Runs on every onResume. It clears the last payload, restarts the resolver and audio helper,
     * stops the background sound listener, clears the reader caches, sets up the orientation
     * sensor, takes a wake lock and starts a fresh DotInfo. A dot waiting for its QR is therefore
     * discarded on resume.
     */
    public final void startScanning() {

        lastPayload = "";

        if (resolver != null) {
            resolver.start();
        }

        if (audioHelper != null) {
            audioHelper.start();
        }

        resultPending = false;

        // 배경음 감지 중지
        Intent intentBGSound = new Intent("com.eldazo.scanner.BGSoundScanListener");
        // Service intents must be explicit on current Android, so the package is set before
        // stopService.
        intentBGSound.setPackage("com.eldazo.scanner");
        stopService(intentBGSound);


        if (videoReader != null) {
            videoReader.clearCache();
        }
        if (imageReader != null) {
            imageReader.clearCache();
        }

        // The sensor type comes from the "preference_sensor" setting. valueOf throws if the stored
        // name matches no SensorType.
        final SensorType sensorType = SensorType.valueOf(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("preference_sensor", SensorDefaults.DEFAULT_SENSOR));
        this.orientationSensor = sensorType.createSensor(hostActivity);
        OrientationSensor sensor = this.orientationSensor;

        // Supported when every required sensor is present, or at least the accelerometer.
        boolean sensorSupported = false;
        // Support is worked out only while supported is still null. Example: if the sensors
        // required are the accelerometer and a magnetometer and the device has no magnetometer,
        // the loop gives false. The accelerometer check then sets it to true.
        if (sensor.supported == null && sensor.activity != null) {
            sensor.sensorManager = (SensorManager) sensor.activity.getSystemService(Context.SENSOR_SERVICE);
            sensorSupported = true;
            // Any required sensor type with no device sensor turns the result false.
            for (Integer type : sensor.getRequiredSensors()) {
                sensorSupported = sensor.sensorManager.getSensorList(type).size() > 0 && sensorSupported;
            }
            if (!sensorSupported) {
                sensorSupported = sensor.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0;
            }
            sensor.supported = sensorSupported;
        }

        if (sensorSupported) {
            // Reload the stored calibration and listen to the required sensors.
            sensor.calibrating = false;
            Arrays.fill(sensor.calibratedPitch, 0.0F);
            Arrays.fill(sensor.calibratedRoll, 0.0F);
            // Calibration per axis is read from the activity's private preferences, and 0 is used
            // where nothing was stored.
            SharedPreferences preferences = sensor.activity.getPreferences(Context.MODE_PRIVATE);
            for (LocationResult axis : LocationResult.values()) {
                sensor.calibratedPitch[axis.ordinal()] =
                        preferences.getFloat("net.androgames.level.pitch." + axis.toString(), 0.0F);
                sensor.calibratedRoll[axis.ordinal()] =
                        preferences.getFloat("net.androgames.level.roll." + axis.toString(), 0.0F);
            }
            sensor.sensorManager = (SensorManager) sensor.activity.getSystemService(Context.SENSOR_SERVICE);
            sensor.registered = true;
            // registered ends true only if every registerListener call succeeded. Setting the
            // listener to this routes updates to onLocationUpdate.
            for (Integer type : sensor.getRequiredSensors()) {
                List<Sensor> sensorList = sensor.sensorManager.getSensorList(type);
                if (sensorList.size() > 0) {
                    Sensor first = sensorList.get(0);
                    sensor.registered = sensor.sensorManager.registerListener(sensor, first,
                            SensorManager.SENSOR_DELAY_NORMAL) && sensor.registered;
                    sensor.listener = this;
                }
            }
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on and bright while scanning. The lock is acquired with no timeout and
        // held until onPause releases it.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                ScanBaseActivity.class.getName());
        wakeLock.acquire();

        dotInfo = new DotInfo();

    }

    /**
     * With the camera permission granted, this resets the result state, installs the frame handler
     * and builds the video reader. Otherwise the code is 401. onCameraReady is called in both
     * cases.
     */
    public void initializeCamera() {

        int resultCode = 200;

        if( ContextCompat.checkSelfPermission(this,  Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            lastPayload = "";
            resultPending = false;
            lastReadResult = null;
            dotInfo = new DotInfo();

            // If the camera permissions are granted, turn on frame capture.
            if (ContextCompat.checkSelfPermission(this,  Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                cameraController = new PreviewFrameHandler(this);

                // The video reader looks for Image_Talbemex and Image_SmartLabel in YUV420 frames.
                // If construction throws, the error is printed and videoReader is left as it was.
                int symbologyMask = BaseReader.buildSymbologyMask(BaseReader.ImageSymbology.Image_Talbemex,BaseReader.ImageSymbology.Image_SmartLabel);

                try {
                    // The status listener set up in onCreate is reused. A ScanStatusListener is
                    // made only when onCreate left it null.
                    videoReader  = new ScanReader(this,symbologyMask,null,CaptureFormat.YUV420);
                    if (statusListener == null) {
                        statusListener = new ScanStatusListener(this);
                    }
                    videoReader.addStatusListener(statusListener);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A new controller needs its zoom applied again on its first usable frame.
            zoomLogPending = true;

        } else {
            resultCode = 401;
        }

        CommonUtil.resultCodeName(resultCode);
        onCameraReady();

    }

    public void onCameraReady() { }

    public void onCameraClosed() { }

    /**
     * Called with false by publishResult and onDotResolved; it does nothing here.
     */
    public void setCameraActive(boolean active) {

    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        hostActivity = this;
        hostContext = this;

        boolean permissionsGranted = true;
        String[] perms = permissions;

        if(useFallbackPermissions) {
            perms = fallbackPermissions;
        }

        // Every permission in the chosen array must be granted. If any is missing, statusListener
        // stays null and initializeCamera later uses ScanStatusListener.
        for(String perm : perms) {
            if(ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = false;
            }
        }

        if(permissionsGranted == true) {
            // A message about a temporary network failure is shown whenever ImageRec_Status is
            // present, whatever its value.
            statusListener =  new StatusListenerInterface() {

                @Override
                public void onImageOperationComplete(DataDictionary imageResultInfo) {
                    String imgRecStatus = (String)imageResultInfo.getValue("ImageRec_Status");
                    if(imgRecStatus != null) {
                        CommonUtil.showMessage(hostContext, getString(R.string.title_network), getString(R.string.temporary_failure));
                    }

                }

                @Override
                public void onAudioOperationComplete(DataDictionary audioResultInfo) {

                }
            };
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes 1 and 2 skip the super call inside the switch.
        switch (requestCode) {

            case 1:
            case 2:
                break;
            default:
                    super.onActivityResult(requestCode, resultCode, data);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy()
    {
        // Readers and the camera are released before the framework tears the activity down.
        releaseResources();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The audio helper and resolver are stopped only after onCreate has set hostContext.
        if(hostContext != null) {
            if(this.audioHelper != null) {
                this.audioHelper.stop();
            }
            if (resolver != null) {
                resolver.stop();
            }
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Unregistering stops sensor updates while paused; startScanning registers again on
        // resume.
        if (orientationSensor != null && orientationSensor.sensorManager != null) {
            orientationSensor.sensorManager.unregisterListener(orientationSensor);
        }
        super.onPause();
    }

    @Override
    public void onResume() {

        // Scanning is restarted before super.onResume.
        startScanning();

        super.onResume();
    }

    /**
     * Does the same result reset as initializeCamera but leaves the camera and readers alone.
     */
    public void resetResult() {
        lastPayload = "";
        resultPending = false;
        lastReadResult = null;
        dotInfo = new DotInfo();
    }

    /**
     * Each component is released and its field set to null, so a second call finds nothing to
     * release. The camera preview is stopped after the readers are released. Once cameraController
     * is null, the frame handler's zoom block and the rotation step in onDotResolved are skipped.
     */
    public final void releaseResources() {
        if (audioHelper != null) {
            audioHelper.release();
            audioHelper = null;
        }

        if (audioReader != null) {
            audioReader.release();
            audioReader = null;
        }
        if (resolver != null) {
            resolver.release();
            resolver = null;
        }

        if( imageReader != null ) {
            imageReader.release();
            imageReader = null;
        }

        if (videoReader != null) {
            videoReader.release();
            videoReader = null;
        }

        if ( cameraController != null ) {
            cameraController.stopPreview();
            cameraController = null;
        }

        if (resolver != null) {
            resolver.release();
        }


    }

}
