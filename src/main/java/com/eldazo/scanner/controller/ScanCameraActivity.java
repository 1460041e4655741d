/*
 * Runs a portrait camera screen that scans dot and QR codes, checks a scanned recipe product with
 * a server and opens the result page in a WebViewActivity. onCreate wires the buttons, starts the
 * rotating guide messages and a repeating 30-second timeout. When the timeout fires,
 * ScanTimeoutTask posts a TimeOverRunnable, which stops the preview and shows the time-over popup;
 * the popup's buttons later restart the timeout. onResume restores the torch and auto-zoom state
 * and sizes the zoom seek bar. Pinch gestures, the auto-zoom cycle and toggleAutoZoom all change
 * zoom through zoomSeekBar's progress, which a ScanZoomListener observes.
 */
package com.eldazo.scanner.controller;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.SimpleOnScaleGestureListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.scan.ScanBaseActivity;
import app.scan.util.CommonUtil;
import app.scan.util.ScanDbSchema;
import app.scanner.ScannerApi;
import app.scanner.response.ApiResponse;
import app.scanner.response.DotInfo;
import app.camera.camera2.CameraController;
import app.scan2.AutoZoomTask;
import app.scan2.ScanZoomListener;
import app.login.LoginTypes;
import com.eldazo.recipe.R;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScanCameraActivity extends ScanBaseActivity implements OnClickListener {
    /**
     * Both permissions must be granted for hasPermissions to return true; otherwise onCreate opens
     * PermissionActivity before the camera is initialised.
     */
    public String[] requiredPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Starts true, so the torch comes on at the first resume. onPause turns the torch off but
     * leaves this flag set, so the next onResume turns it back on; only toggleFlash flips it.
     */
    public boolean flashOn = true;
    public ImageButton settingButton;
    public ImageButton flashButton;
    public ImageButton historyButton;
    public ImageButton timePopCloseButton;
    public Button timeOkButton;
    public FrameLayout timeOverContainer;
    public ImageView flashMsgBox;


    public TextView infoMsgText = null;
    public TextView guideText = null;
    public TextView timeGuideText;
    public TextView scanGuideText = null;
    /**
     * Index of the guide message the next info-timer tick shows; it wraps to 0 after the last
     * entry.
     */
    public int guideIndex = 0;
    /**
     * Each Timer runs its own background thread, and onDestroy cancels every one of them.
     * infoTimer drives the guide messages, timeoutTimer the time-over popup, and autoZoomTimer the
     * AutoZoomTask scheduled after auto-zoom is switched off.
     */
    public Timer infoTimer;
    public Timer timeoutTimer;
    public Timer flashTimer;
    public Timer autoZoomTimer;
    public Timer extraTimer;
    /**
     * Loaded from the "AutoZoom" preference on each resume. The running zoom step reads it each
     * time to decide whether to schedule another step, so setting it false stops the cycle within
     * one step.
     */
    public boolean autoZoomOn = false;

    /**
     * Holds the handler and step of the latest zoom cycle, so that onPause can remove the pending
     * step.
     */
    public Handler zoomHandler = null;
    public Runnable zoomRunnable = null;

    /**
     * Direction of the auto-zoom cycle; it turns false at the maximum level and true again at
     * level 0.
     */
    public boolean zoomUp = true;

    public SeekBar zoomSeekBar = null;
    public ImageButton autoZoomButton;
    public ScaleGestureDetector scaleDetector = null;

    /**
     * Static and shared by every instance; onCreate fills all three slots from string resources
     * before the info timer first reads them.
     */
    public static String[] guideMessages = new String[3];

    /**
     * Cleared at the start of each result and then set to the extracted authentication number,
     * which becomes the authNumber value in the result page path.
     */
    public static String scannedCode = "";

    /**
     * "Y" or "N", taken from the "isAdminMode" intent extra and defaulting to "N" when the extra
     * is absent.
     */
    public String adminMode = "N";
    /**
     * A scanned item's id is compared for exact equality against these entries in
     * onResultDisplayed. When adminMode isn't "Y", onCreate also hands this array to pendingIds.
     */
    public String[] adminDotIds = {
            "GC41.KE.WOM1.v5.0003B496",
            "GC41.KE.WOM1.v5.0003B497"
    };


    /**
     * Used by the time-over popup buttons. TimeOverRunnable has already cancelled the previous
     * timeoutTimer before the popup appears, so only one timeout runs afterwards.
     */
    public static void restartTimeout(ScanCameraActivity activity) {
        activity.startTimeoutTimer();
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        // The base class fields must be set before anything below reads preferences or builds
        // intents with hostContext.
        hostActivity = this;
        hostContext = this;
        setContentView(R.layout.recp_camera_main);

        Log.e(getClass().getSimpleName(), "" + this.hasPermissions());
        // With a permission missing, PermissionActivity is started with request code 1, and
        // onActivityResult initialises the camera when it returns, whatever its result. Otherwise
        // the camera is initialised here and again in onResume.
        if (!this.hasPermissions()) {
            Intent intent = new Intent(this, PermissionActivity.class);
            startActivityForResult(intent, 1);
        } else {
            this.initializeCamera();
        }

        Intent intent = getIntent();
        adminMode = intent.getStringExtra("isAdminMode") != null ? intent.getStringExtra("isAdminMode") : "N";
        if (intent.getStringExtra("scanUIType") != null) {
            intent.getStringExtra("scanUIType");
        }

        setDotMode(ScanDbSchema.DotMode.DotAndQR);
        historyEnabled = true;

        if (!adminMode.equals("Y")) {
            pendingIds = adminDotIds;
        }

        guideMessages[0] = getString(R.string.userScanGuide_scanMsg3);
        guideMessages[1] = getString(R.string.userScanGuide_scanMsg4);
        guideMessages[2] = getString(R.string.userScanGuide_scanMsg5);


        if (infoTimer != null) {
            infoTimer.cancel();
            infoTimer = null;
        }
        // Starts the guide-message cycle, whose first message shows immediately.
        if (infoTimer == null) {
            this.startInfoTimer();
        }

        flashButton = findViewById(R.id.btnFlash);
        if (flashButton != null) {
            flashButton.setOnClickListener(this);
        }

        settingButton = findViewById(R.id.setting_btn);
        if (settingButton != null) {
            settingButton.setOnClickListener(this);
        }

        historyButton = findViewById(R.id.list_btn);
        if (historyButton != null) {
            historyButton.setOnClickListener(this);
        }


        // Tapping the preview asks the controller for an autofocus pass.
        View surfaceView = findViewById(R.id.surfaceView);
        if (surfaceView != null) {
            surfaceView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    cameraController.triggerAutoFocus();

                }
            });
        }

        timeOverContainer = findViewById(R.id.cameraTimeoverContainer);

        // The OK button on the time-over popup undoes TimeOverRunnable. It restarts the guide
        // cycle, the preview and the torch, re-enables the flash and auto-zoom buttons, shows the
        // guide texts, hides the popup, clears the last result and schedules a fresh timeout.
        timeOkButton = findViewById(R.id.btnTimeOk);
        timeOkButton.bringToFront();
        if (timeOkButton != null) {
            timeOkButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    infoMsgText = findViewById(R.id.tvInfoMsg);
                    scanGuideText = findViewById(R.id.scanGuide);
                    guideText = findViewById(R.id.scanGuideTxt);
                    // Cancelling first matters: two live info timers would both advance guideIndex
                    // and show messages twice as often. Cancelling a timer that is already
                    // cancelled has no effect.
                    if (infoTimer != null) {
                        infoTimer.cancel();
                    }
                    startInfoTimer();
                    cameraController.startPreview();
                    cameraController.setTorch(true);
                    flashButton.setImageResource(R.drawable.btn_flash_on);
                    flashButton.setEnabled(true);
                    autoZoomButton.setEnabled(true);

                    infoMsgText.setVisibility(View.VISIBLE);
                    scanGuideText.setVisibility(View.VISIBLE);
                    guideText.setVisibility(View.VISIBLE);
                    timeOverContainer.setVisibility(View.GONE);

                    resetResult();
                    restartTimeout(ScanCameraActivity.this);
                }
            });
        }

        // The close button only hides the popup and restarts the timeout. The preview stays
        // stopped and the flash and auto-zoom buttons stay disabled, as TimeOverRunnable left
        // them.
        timePopCloseButton = findViewById(R.id.btnTimePopClose);
        if (timePopCloseButton != null) {
            timePopCloseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    timeOverContainer.setVisibility(View.GONE);
                    resetResult();
                    restartTimeout(ScanCameraActivity.this);
                }
            });
        }

        // Sets the "ToScanCamera" preference before opening the app guide, then finishes this
        // screen.
        Button checkUsageBtn = findViewById(R.id.checkUsageBtn);
        checkUsageBtn.bringToFront();
        checkUsageBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.putBooleanPref(hostContext, "ToScanCamera", true);

                Intent intent = new Intent(ScanCameraActivity.this, AppGuideActivity.class);
                startActivity(intent);
                ScanCameraActivity.this.finish();
            }
        });

        autoZoomButton = findViewById(R.id.btnAutoZoom);
        if (autoZoomButton != null) {
            autoZoomButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleAutoZoom(ScanCameraActivity.this);

                }
            });
        }

        // Opens the app guide with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
        timeGuideText = findViewById(R.id.btnTimeGuide);
        if (timeGuideText != null) {
            timeGuideText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(hostContext, AppGuideActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    ScanCameraActivity.this.finish();
                }
            });
        }


        ImageButton backButton = findViewById(R.id.btnScanCamearaBack);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // dispatchTouchEvent and onTouchEvent feed touches to this detector; ZoomScaleListener
        // then turns each scale step into a zoom level.
        scaleDetector = new ScaleGestureDetector(this, new ZoomScaleListener());

        // The first timeout fires 30 s after creation and then repeats every 30 s until
        // TimeOverRunnable cancels the timer. This is the same schedule that startTimeoutTimer
        // sets up.
        TimerTask timeoutTask = new ScanTimeoutTask(this);
        int millisecond = 30000;
        timeoutTimer = new Timer();
        timeoutTimer.schedule(timeoutTask, millisecond, millisecond);

        flashMsgBox = findViewById(R.id.imgFlashMsgBox);
    }

    @Override
    public void onResume() {

        super.onResume();

        this.initializeCamera();
        Log.e(ScanCameraActivity.class.getSimpleName(), ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> RECIPE");

        // The preference defaults to true and TimeOverRunnable writes true, so while it reads
        // true, resuming hides the popup and re-enables the flash and auto-zoom buttons.
        if (CommonUtil.getBooleanPref(hostContext, "timeOverMsg", true)) {

            timeOverContainer.setVisibility(View.GONE);
            flashButton.setEnabled(true);
            autoZoomButton.setEnabled(true);

        }

        // Torch, zoom bar and auto-zoom setup all need a controller; with none, they stay as they
        // were.
        if (cameraController != null) {
            if (flashOn) {
                cameraController.setTorch(true);
                flashButton.setImageResource(R.drawable.btn_flash_on);

            } else {
                cameraController.setTorch(false);
                flashButton.setImageResource(R.drawable.btn_flash);
            }



            if (scaleDetector == null) {
                scaleDetector = new ScaleGestureDetector(this, new ZoomScaleListener());
            }

            // The seek bar is set up once per instance. Its maximum comes from the controller when
            // Camera2 is in use, otherwise from the legacy Camera API by opening and then
            // releasing the camera. If that fails, the error is logged, the layout's maximum
            // stays, and the listener is still attached.
            if (zoomSeekBar == null) {
                zoomSeekBar = findViewById(R.id.cameraZoomSeekbar);
                try {

                    if (cameraController.usesCamera2()) {
                        zoomSeekBar.setMax(cameraController.getMaxZoomLevel());
                        Log.e("zoomSeekBarInit", ">>>> : " + cameraController.getMaxZoomLevel());
                    } else {
                        Camera camera = Camera.open();
                        zoomSeekBar.setMax(camera.getParameters().getMaxZoom());
                        camera.release();
                    }

                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), ">>>>>>>>>>>>>CAMERA MAX ZOOM Setting ERROR: " + e.toString());
                }
                zoomSeekBar.setOnSeekBarChangeListener(new ScanZoomListener(this));
            }

            autoZoomOn = CommonUtil.getBooleanPref(hostContext, "AutoZoom", false);
            if (autoZoomOn) {
                // Auto-zoom starts 1 s after resume; when it is off, zoom is reset to level 0 and
                // the button shows its off image.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        autoZoomButton.setImageResource(R.drawable.btn_auto_on);
                        startZoomCycle(autoZoomOn);

                    }
                }, 1000);

            } else {
                zoomSeekBar.setProgress(0);
                autoZoomButton.setImageResource(R.drawable.btn_auto);
            }
        }
    }


    /**
     * Returns false, after showing a message, when the device has no torch, and also on any
     * exception. It returns true after a successful toggle. Switching off shows flashMsgBox and
     * cancels flashTimer if one exists. The new state is stored in the "isDotCameraFlash"
     * preference.
     */
    public final boolean toggleFlash() {
        try {
            if (cameraController.isTorchAvailable()) {

                if (flashOn) {
                    cameraController.setTorch(false);
                    flashButton.setImageResource(R.drawable.btn_flash);
                    flashOn = false;
                    flashMsgBox.setVisibility(View.VISIBLE);
                    if (flashTimer != null) {
                        flashTimer.cancel();
                        flashTimer.purge();
                    }
                } else {
                    cameraController.setTorch(true);
                    flashButton.setImageResource(R.drawable.btn_flash_on);
                    flashOn = true;
                }
                CommonUtil.putBooleanPref(hostContext, "isDotCameraFlash", flashOn);
            } else {
                CommonUtil.showMessage(hostContext, getString(R.string.app_name), getString(R.string.flash_not_supported));
                return false;
            }

        } catch (Exception e) {
            Log.e("cameraFlashHandler Err", e.toString());
            return false;
        }
        return true;
    }

    /**
     * Checks every entry without stopping early; an empty array would give true.
     */
    public final boolean hasPermissions() {
        boolean result = true;
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public void initializeCamera() {
        super.initializeCamera();
    }



    /**
     * Shows the "no recognised product" toast and clears the current result with resetResult.
     */
    @Override
    public void onCameraClosed() {
        Log.e(getClass().getSimpleName(), "unknown");

        Toast.makeText(this, R.string.no_rcg_prodcut, Toast.LENGTH_SHORT).show();

        resetResult();
    }


    /**
     * Handles a decoded item in this order: check the QR text, extract the authentication number,
     * verify it with the server, play feedback, then open the result page and finish. Every
     * failure shows a toast, calls resetResult and returns, so the user stays on the camera
     * screen.
     */
    @Override
    public void onResultDisplayed(DotInfo item) {
        Log.e(ScanCameraActivity.class.getSimpleName(), ">>>>>>>>>>>>>>>>> ADMIN DOT CNT : " + adminDotIds.length);
        Log.e(ScanCameraActivity.class.getSimpleName(), ">>>>>>>>>>>>>>>>> DotId : " + item.id);
        Log.e(ScanCameraActivity.class.getSimpleName(), ">>>>>>>>>>>>>>>>> QR : " + item.qrCode);

        scannedCode = "";
        String qr = item.qrCode;

        // Only codes containing one of the known delimiters belong to a recipe product
        boolean valid = false;
        // The loop doesn't stop at the first match, and an empty delimiter list rejects every
        // code.
        for (String delimiter : LoginTypes.delimiters) {
            if (qr.indexOf(delimiter) > -1) {
                valid = true;
            }
        }

        String regId;

        if (valid) {

            // The authentication number follows '#', otherwise "key="
            if (qr.contains("#")) {
                // For example, "P01#12345" gives "12345", the text after the first '#'.
                regId = qr.substring(qr.indexOf("#") + 1, qr.length());
            } else {
                // For example, "...?key=777" gives "777"; the +4 skips the four characters of
                // "key=".
                regId = qr.substring(qr.indexOf("key=") + 4, qr.length());
            }


            scannedCode = regId;
        } else {
            Toast.makeText(this, getText(R.string.not_recipe_product), Toast.LENGTH_SHORT).show();
            resetResult();
            return;
        }


        String goodsNm = null;
        String goodsNmE = null;
        String goodsPath = null;
        String linkUrl = null;

        // A single catch covers the request and the parsing. A missing field, whose get returns
        // null before toString, or an empty item list also ends in the confirm_no_info toast.
        try {
            ScannerApi apiManager = new ScannerApi(hostActivity, hostContext);
            // When offline, no request is made and the check_internet toast is shown.
            if (CommonUtil.isActivityOnline(hostActivity)) {
                // The verify path ends with the authentication number. Uri.encode escapes it, so
                // characters such as '/' or '#' stay inside one path segment.
                final String url = "https://api.vendor.example" + "/mobileapi/v1/cnsmr/goods/verify/" + Uri.encode(regId);
                HashMap<String, Object> params = new HashMap<>();
                // The request sends both the extracted number and the full QR text.
                params.put("qrcode", regId);
                params.put("fullqrcode", qr);

                HashMap<String, String> header = new HashMap<>();
                // Both tokens come from preferences and default to empty strings when nothing is
                // stored.
                header.put("accessToken", CommonUtil.getStringPref(hostContext, "accessToken", ""));
                header.put("refreshToken", CommonUtil.getStringPref(hostContext, "refreshToken", ""));

                ApiResponse response = apiManager.requestFromServer(url, params, header);
                if (response != null) {
                    String status = response.info.status;
                    Log.e("verify status >>>", "" + status);

                    // Only status "S" counts as a recognised product; any other status shows
                    // no_rcg_prodcut. Only the first returned item is read.
                    if (status.equals("S")) {
                        if (response.dataset.items.get(0) != null) {
                            // toRecord turns the first item into a map, and the four result fields
                            // are read from it by key.
                            HashMap result = apiManager.toRecord(response.dataset.items.get(0));
                            goodsNm = result.get("goodsNm").toString();
                            goodsNmE = result.get("goodsNmE").toString();
                            goodsPath = result.get("goodsPath").toString();
                            linkUrl = result.get("linkUrl").toString();

                            Log.e("goodsNm : >> ", "" + goodsNm);
                            Log.e("getGoodsNmE : >> ", "" + goodsNmE);
                            Log.e("getGoodsPath : >> ", "" + goodsPath);
                            Log.e("getLinkUrl : >> ", "" + linkUrl);
                        } else {
                            Toast.makeText(this, R.string.no_rcg_prodcut, Toast.LENGTH_SHORT).show();
                            resetResult();
                            return;
                        }
                    } else {
                        Toast.makeText(this, R.string.no_rcg_prodcut, Toast.LENGTH_SHORT).show();
                        resetResult();
                        return;
                    }
                } else {
                    Toast.makeText(hostContext, R.string.confirm_no_info, Toast.LENGTH_SHORT).show();
                    resetResult();
                    return;
                }
            } else {
                Toast.makeText(hostContext, R.string.check_internet, Toast.LENGTH_SHORT).show();
                resetResult();
                return;
            }
        } catch (Exception e) {
            Toast.makeText(hostContext, R.string.confirm_no_info, Toast.LENGTH_SHORT).show();
            Log.e("Request ERROR : ", "" + e.getMessage());
            resetResult();
            return;
        }


        // Exact match of the scanned dot id against adminDotIds; the outcome is logged.
        boolean isAdmin = false;

        if (adminDotIds.length > 0) {
            for (int i = 0; i < adminDotIds.length; i++) {
                if (item.id.equals(adminDotIds[i])) {
                    isAdmin = true;
                    break;
                }
            }
        }
        Log.e(ScanCameraActivity.class.getSimpleName(), ">>>>>>>>>>>>>>>>>ADMIN DOT? " + isAdmin);
        // Sound and vibration follow the "SoundAlarm" and "VibrateAlarm" preferences, both
        // defaulting to true.
        CommonUtil.playFeedback(hostContext, CommonUtil.getBooleanPref(hostContext, "SoundAlarm", true), CommonUtil.getBooleanPref(hostContext, "VibrateAlarm", true));


        // The preview is stopped before leaving. The values are joined into a relative page path,
        // for example "recipe/recp_result.html?authNumber^=12345&goodsNm^=…", using the "^="
        // separators exactly as written.
        cameraController.stopPreview();
        Intent intent = new Intent(hostContext, WebViewActivity.class);
        String connectToDicQR = "recipe/recp_result.html?authNumber^=" + scannedCode + "&goodsNm^=" + goodsNm + "&goodsNmE^=" + goodsNmE + "&goodsPath^=" + goodsPath + "&linkUrl^=" + linkUrl;
        intent.putExtra("url", connectToDicQR);
        intent.putExtra("isHeaderView", "N");
        // FLAG_ACTIVITY_CLEAR_TOP plus finish() removes this camera screen from the back stack.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();

    }

    /**
     * The overlay change is posted with runOnUiThread so the method can be called from any thread;
     * the view lookup itself runs on the caller's thread. true shows the loading layout with a
     * rotating image, and false hides it.
     */
    @Override
    public void setCameraActive(boolean state) {
        final FrameLayout layout = findViewById(R.id.loading_bar_layout);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state) {
                    layout.setVisibility(View.VISIBLE);
                    ImageView imageDView = findViewById(R.id.circleDView);
                    imageDView.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate));
                } else {
                    layout.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Request code 1 is used both for PermissionActivity and for ScanSettingActivity, so returning
     * from either re-runs initializeCamera, whatever resultCode is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                initializeCamera();
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the flash, setting and history buttons registered in onCreate. Any exception is
     * logged instead of reaching the framework.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        try {
            switch (v.getId()) {
                case R.id.btnFlash:
                    toggleFlash();
                    break;
                case R.id.setting_btn:
                    Intent settingIntent = new Intent(hostContext, ScanSettingActivity.class);
                    startActivityForResult(settingIntent, 1);
                    break;
                case R.id.list_btn:
                    startActivity(new Intent(hostContext, ScanHistoryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "onClick", e);
        }
    }

    /**
     * The torch is switched off without clearing flashOn, so onResume restores it. The pending
     * auto-zoom step is removed so the cycle doesn't run while paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            if (flashOn) {
                cameraController.setTorch(false);
                flashButton.setImageResource(R.drawable.btn_flash);
            }


            if (zoomHandler != null) {
                zoomHandler.removeCallbacks(zoomRunnable);
            }

        } catch (Exception e) {
            Log.e("aaa", e.getMessage());
        }

    }

    /**
     * Cancels each timer that exists; purge then drops its cancelled tasks from the queue.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (infoTimer != null) {
            infoTimer.cancel();
            infoTimer.purge();
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }

        if (flashTimer != null) {
            flashTimer.cancel();
            flashTimer.purge();
        }

        if (extraTimer != null) {
            extraTimer.cancel();
            extraTimer.purge();
        }

        if (autoZoomTimer != null) {
            autoZoomTimer.cancel();
            autoZoomTimer.purge();
        }
    }

    // Cycles through the guide messages every 6 seconds, hiding each after 4 seconds
    public final void startInfoTimer() {
        // The view is looked up once here; the timer tasks below all use this reference.
        infoMsgText = findViewById(R.id.tvInfoMsg);
        // TimerTask.run executes on the timer's thread, so every view change is posted to the UI
        // thread.
        TimerTask guideTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Shows the current message fully opaque and restarts the fade_out_4
                        // animation on it.
                        infoMsgText.setText(guideMessages[guideIndex]);

                        infoMsgText.setVisibility(View.VISIBLE);
                        infoMsgText.setAlpha(1);
                        Animation fadeOutAnimation = AnimationUtils.loadAnimation(hostContext, R.anim.fade_out_4);
                        fadeOutAnimation.reset();

                        infoMsgText.clearAnimation();
                        infoMsgText.startAnimation(fadeOutAnimation);

                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        infoMsgText.setVisibility(View.GONE);
                                    }
                                });
                            }
                        };

                        // Each tick creates a separate one-shot Timer that hides the message 4 s
                        // later, 2 s before the next tick.
                        Timer t = new Timer();
                        t.schedule(timerTask, 4000);

                        // With three messages the index runs 0, 1, 2, 0.
                        guideIndex++;
                        if (guideIndex == guideMessages.length) {
                            guideIndex = 0;
                        }
                    }
                });
            }

        };

        // This overwrites infoTimer, so callers cancel the previous timer first.
        infoTimer = new Timer();
        final int millisecond = 6000;

        // A delay of 0 shows the first message at once; after that a message appears every 6000
        // ms.
        infoTimer.schedule(guideTask, 0, millisecond);
    }

    /**
     * This replaces timeoutTimer without cancelling the old one. The first run comes after 30 s,
     * then every 30 s.
     */
    public final void startTimeoutTimer() {
        TimerTask timeoutTask = new ScanTimeoutTask(this);
        int millisecond = 30000;
        timeoutTimer = new Timer();
        timeoutTimer.schedule(timeoutTask, millisecond, millisecond);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.scaleDetector.onTouchEvent(event);
        return super.onTouchEvent(event);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every touch reaches the scale detector before normal dispatch, so pinching works even over
     * child views that consume the touch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ev.getAction();
        this.scaleDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Passes each incremental scale factor to scaleZoom; returning true makes the detector measure
     * the next factor from this step.
     */
    public class ZoomScaleListener extends SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleZoom(detector.getScaleFactor());
            return true;
        }
    }

    // Maps a pinch scale factor to the nearest supported zoom level
    public void scaleZoom(float scaleFactor) {

        // Without camera permission, a pinch does nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
        } else {

            // The supported levels are divided by 100 to give ratios. For example, the list [100,
            // 150, 200, 300] means 1.0x, 1.5x, 2.0x and 3.0x, and the index into it is the zoom
            // level.
            int currentZoom = cameraController.getZoomLevel();
            List<Integer> list = cameraController.getSupportedZoomLevels();

            int maxZoom = cameraController.getMaxZoomLevel();

            float zoom = 0;
            if (cameraController.isZoomSupported()) {
                // The target ratio is the current ratio times the pinch factor. For example, index
                // 1 (1.5) × 1.2 = 1.8.
                zoom = (list.get(currentZoom) / 100f) * scaleFactor;

                // At 1.0 or below, zoom snaps to level 0; at or above the ratio of the maximum
                // level, it snaps to that level.
                if (zoom <= 1) {
                    currentZoom = 0;
                } else if (zoom >= (list.get(maxZoom) / 100f)) {
                    currentZoom = maxZoom;
                } else {
                    // Zooming in searches upward for the first ratio at or above the target; with
                    // the example, 1.8 gives index 2 (2.0). Zooming out searches downward for the
                    // first ratio at or below the target; from index 2 with a factor of 0.9, 1.8
                    // gives index 1.
                    if (scaleFactor > 1) {
                        for (int i = currentZoom; i < list.size(); i++) {
                            if ((list.get(i) / 100f) >= zoom) {
                                currentZoom = i;
                                break;
                            }
                        }
                    } else {
                        for (int i = currentZoom; i >= 0; i--) {
                            if ((list.get(i) / 100f) <= zoom) {
                                currentZoom = i;
                                break;
                            }
                        }
                    }
                }

                // Clamps the level to the range 0 to maxZoom.
                if (currentZoom < 0) {
                    currentZoom = 0;
                } else if (currentZoom > maxZoom) {
                    currentZoom = maxZoom;
                }

                // The level is applied through the seek bar's progress, whose listener is a
                // ScanZoomListener, not by setting the camera directly.
                zoomSeekBar.setProgress(currentZoom);
                Log.e(getClass().getSimpleName(), ">>>>>>>>>>>>>>>>>>>>>ZOOM: " + currentZoom + "/" + maxZoom);
            }
        }
    }

    // While enabled, steps the zoom up and down every 100 ms
    public final void startZoomCycle(boolean enabled) {
        // Each step reads the camera's current level, moves it one level and schedules the next
        // step 100 ms later.
        if (enabled) {
            zoomHandler = new Handler();
            zoomRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // With no zoom range, no step is taken and the cycle ends.
                        if (cameraController.getMaxZoomLevel() > 0) {
                            int progress = cameraController.getZoomLevel();

                            // Bounces between the limits. At level 0 the step sets 1 and then
                            // increments, so with a maximum of 4 the sequence is 3, 4, 3, 2, 1, 0,
                            // 2.
                            if (progress == cameraController.getMaxZoomLevel()) {
                                zoomUp = false;
                            } else if (progress == 0) {
                                zoomUp = true;
                                progress = 1;
                            }
                            if (zoomUp) {
                                progress++;
                            } else {
                                progress--;
                            }

                            zoomSeekBar.setProgress(progress);
                            // The next step is rescheduled with the current autoZoomOn value. Once
                            // that value is false, this call resets zoom to 0 and the cycle ends.
                            // An exception also ends the cycle, because nothing is rescheduled.
                            startZoomCycle(autoZoomOn);
                        }

                    } catch (Exception e) {
                        Log.e(ScanCameraActivity.class.getSimpleName(), ">>>>>>>>>>>>>>>>>>>>> zoomInOutHandler : " + e.getMessage());
                    }
                }
            };

            zoomHandler.postDelayed(zoomRunnable, 100);
        } else {
            // Stopping resets zoom to level 0 through the seek bar.
            zoomSeekBar.setProgress(0);
        }
    }

    /**
     * Does nothing when the camera has no zoom range. Switching off starts an AutoZoomTask after
     * 15 s, repeating every 15 s. Switching on starts the cycle and cancels that timer. The first
     * step runs 100 ms after autoZoomOn is updated below, so it sees the new value.
     */
    public static void toggleAutoZoom(ScanCameraActivity activity) {
        if (activity.cameraController.getMaxZoomLevel() > 0) {
            if (activity.autoZoomOn) {
                activity.startZoomCycle(false);
                activity.autoZoomButton.setImageResource(R.drawable.btn_auto);
                activity.autoZoomOn = false;

                TimerTask repeatTask = new AutoZoomTask(activity);
                activity.autoZoomTimer = new Timer();
                activity.autoZoomTimer.schedule(repeatTask, 15000, 15000);

            } else {
                activity.startZoomCycle(true);
                activity.autoZoomButton.setImageResource(R.drawable.btn_auto_on);
                activity.autoZoomOn = true;

                if (activity.autoZoomTimer != null) {
                    activity.autoZoomTimer.cancel();
                    activity.autoZoomTimer.purge();
                }
            }
        }
    }


}
