/*
 * Runs a portrait camera screen that scans dot and QR codes, looks up the scanned key on a server
 * and opens a web view with the returned product fields. onCreate checks permissions, wires the
 * buttons and starts a hint timer. onResume starts the camera, restores the torch, sizes the zoom
 * seek bar and may start the auto-zoom loop. Pinch zoom, auto-zoom and resets all change zoom
 * through zoomSeekBar.setProgress, whose change listener is an AdmZoomListener. The base class
 * reports each decoded code to onResultDisplayed, and onDestroy cancels every timer still held in
 * a field.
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
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.eldazo.recipe.R;

import app.scan.ScanBaseActivity;
import app.scan.util.CommonUtil;
import app.scan.util.ScanDbSchema;
import app.scanner.response.ApiResponse;
import app.scanner.response.DotInfo;
import app.scanner.ScannerApi;
import app.login.LoginTypes;
import app.scan2.HintCycleTask;
import app.scan2.AdmZoomListener;
import app.scan2.AdmAutoZoomTask;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScanCameraActivityAdm extends ScanBaseActivity implements View.OnClickListener {
	/**
	 * Cleared at the start of every result and set to the extracted key once a delimiter matches;
	 * being static, the value outlives this activity instance.
	 */
	public static String scannedCode = "";

	public ImageButton flashButton;
	public ImageButton autoZoomButton;
	public TextView timeGuideText;
	public ImageButton settingButton;
	public ImageButton listButton;
	public ImageButton timePopCloseButton;
	public FrameLayout timePopupLayout;

	// Check Permissions
	public String[] requiredPermissions = { Manifest.permission.CAMERA,
			Manifest.permission.ACCESS_FINE_LOCATION,};

	/**
	 * Starts true, so the first onResume turns the torch on unless toggleFlash has switched it
	 * off.
	 */
	public boolean flashOn = true;
	/**
	 * Stops onResume from launching PermissionActivity a second time after onCreate or an earlier
	 * resume has already done so.
	 */
	public boolean permissionAsked = false;

	public TextView infoMessageView = null;
	public	Timer infoTimer;
	public Timer flashTimer;
	public Timer pollTimer;
	public Timer resultTimer;

	public int retries = 0;

	//-- for ZOOM features
	public boolean autoZoomOn = false;
	public Handler zoomHandler = null;
	public Runnable zoomRunnable = null;
	public boolean zoomingIn = true;
	public SeekBar zoomSeekBar = null;
	public ScaleGestureDetector scaleDetector = null;

	/**
	 * Static and filled in onCreate with three guide strings; it is shared across instances of
	 * this activity.
	 */
	public static String[] scanGuideMessages = new String[3];
	public int guideIndex = 0;
	public String adminMode = "N";
	public Timer autoZoomTimer;
	/**
	 * Compared with DotInfo.id in onResultDisplayed; when adminMode is anything other than "Y",
	 * onCreate also assigns this array to pendingIds.
	 */
	public String[] adminDotCodes = { "GC41.KE.WOM1.v5.0003B496", "GC41.KE.WOM1.v5.0003B497" };

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			super.onCreate(savedInstanceState);
			hostActivity = this;
			hostContext = this;

			setContentView(R.layout.recp_camera_track);
			timePopupLayout = findViewById(R.id.cameraTimeoverContainer);

			// When any permission is missing, PermissionActivity is started with request code 1,
			// and onActivityResult initializes the camera when it returns; otherwise the camera
			// starts right away.
			if (!checkPermissions()) {
				permissionAsked = true;
				startActivityForResult(new Intent(this, PermissionActivity.class), 1);
			}
			else {
				initializeCamera();
			}

			Intent intent = getIntent();
			// A missing extra falls back to "N", and only the exact string "Y" counts as admin
			// mode below.
			adminMode = intent.getStringExtra("isAdminMode") != null ? intent.getStringExtra("isAdminMode") : "N";
			setDotMode(ScanDbSchema.DotMode.DotAndQR);

			if (!adminMode.equals("Y"))
				pendingIds = adminDotCodes;

			scanGuideMessages[0] = getString(R.string.userScanGuide_scanMsg3);
			scanGuideMessages[1] = getString(R.string.userScanGuide_scanMsg4);
			scanGuideMessages[2] = getString(R.string.userScanGuide_scanMsg5);

			// In a fresh instance infoTimer is null, so cancelling here only keeps a single hint
			// timer; the next block then always creates it.
			if (infoTimer != null) {
				infoTimer.cancel();
				infoTimer = null;
			}
			if ( infoTimer == null) {
				infoMessageView = findViewById(R.id.tvInfoMsg);
				TimerTask hintTask = new HintCycleTask(this);
				infoTimer = new Timer();
				// HintCycleTask runs at once and then every 6000 ms on the Timer's own thread
				// until onDestroy cancels the timer.
				infoTimer.schedule(hintTask, 0, 6000);
			}

		flashButton = findViewById(R.id.btnFlash);
		if (flashButton != null) {
			flashButton.setOnClickListener(this);
		}

		settingButton = findViewById(R.id.setting_btn);
		if (settingButton != null) {
			settingButton.setOnClickListener(this);
		}
		listButton = findViewById(R.id.list_btn);
		if (listButton != null) {
			listButton.setOnClickListener(this);
		}

		View surfaceView = findViewById(R.id.surfaceView);
		if (surfaceView != null) {
			surfaceView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cameraController.triggerAutoFocus();
				}
			});
		}
		timePopCloseButton = findViewById(R.id.btnTimePopClose);
		if (timePopCloseButton != null) {
			timePopCloseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					timePopupLayout.setVisibility(View.GONE);
					resetResult();
					resetTimePopup();
				}
			});
		}

		Button checkUsage = findViewById(R.id.checkUsageBtn);

		checkUsage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ScanCameraActivityAdm.this, AppGuideActivity.class);

				startActivity(intent);

				finish();
			}
		});


			autoZoomButton = findViewById(R.id.btnAutoZoom);
			if (autoZoomButton != null) {
				autoZoomButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The toggle does nothing when the camera reports a maximum zoom of 0.
						// Turning auto-zoom off resets zoom to 0 and schedules AdmAutoZoomTask to
						// run after 15000 ms and every 15000 ms after that. Turning it on starts
						// the zoom loop and cancels that timer.
						if( cameraController.getMaxZoomLevel() > 0) {
							if (autoZoomOn) {
								runAutoZoom(false);
								autoZoomButton.setImageResource(R.drawable.btn_auto);
								autoZoomOn = false;

								TimerTask autoZoomTask = new AdmAutoZoomTask(ScanCameraActivityAdm.this);
								autoZoomTimer = new Timer();
								autoZoomTimer.schedule(autoZoomTask, 15000, 15000);

							} else {
								runAutoZoom(true);

								autoZoomButton.setImageResource(R.drawable.btn_auto_on);
								autoZoomOn = true;

								if (autoZoomTimer != null) {
									autoZoomTimer.cancel();
									autoZoomTimer.purge();
								}
							}
						}
					}
				});
			}

			timeGuideText = findViewById(R.id.btnTimeGuide);
			timeGuideText.setText(Html.fromHtml(getString(R.string.scan_time_over_desc2)));
			if (timeGuideText != null) {
				timeGuideText.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(hostContext, AppGuideActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				});
			}

			ImageButton backButton = findViewById(R.id.btnScanCamearaBack);
			backButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			// The same detector receives events from both dispatchTouchEvent and onTouchEvent, and
			// ZoomScaleListener passes each scale factor to applyZoom.
			scaleDetector = new ScaleGestureDetector(this, new ZoomScaleListener());
	}
	
	
	public class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			applyZoom(detector.getScaleFactor());

			return true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On the first resume after onCreate, permissionAsked is already true when permissions
		// were missing, so PermissionActivity is not launched twice. Once permissions are granted,
		// every resume calls initializeCamera.
		if (!checkPermissions()) {
			if (!permissionAsked)
				startActivityForResult(new Intent(this, PermissionActivity.class), 1);
			permissionAsked = true;
		}
		else {
			initializeCamera();
		}
		
		Log.e("ScanCameraActivity", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> RECIPE");
		
		// Everything below needs cameraController, which the base class provides; when it is null,
		// torch, zoom and auto-zoom setup are skipped for this resume.
		if (cameraController != null) {
			if (flashOn) {
				cameraController.setTorch(true);
				flashButton.setImageResource(R.drawable.btn_flash_on);
			} else {
				cameraController.setTorch(false);
				flashButton.setImageResource(R.drawable.btn_flash);
			}

			if (scaleDetector == null)
				scaleDetector = new ScaleGestureDetector(this, new ZoomScaleListener());

			// The seek bar is found and set up only once. With Camera2, its maximum comes from
			// cameraController. Otherwise the legacy Camera is opened briefly to read getMaxZoom
			// and is then released. A failure is only logged and leaves the seek bar maximum
			// unchanged.
			if (zoomSeekBar == null) {
				zoomSeekBar = findViewById(R.id.cameraZoomSeekbar);

				try {

					if (cameraController.usesCamera2()) {
						zoomSeekBar.setMax(cameraController.getMaxZoomLevel());
						Log.e("zoomSeekBarInit", ">>>> : " + cameraController.getMaxZoomLevel());

					} else {
						Camera camera = Camera.open();
						Camera.Parameters parameters = camera.getParameters();

						//Zoom
						zoomSeekBar.setMax(parameters.getMaxZoom());

						camera.release();
					}
				} catch (Exception e) {
					Log.e("ScanCameraActivity", ">>>>>>>>>>>>>CAMERA MAX ZOOM Setting ERROR: " + e.toString());
				}

				zoomSeekBar.setOnSeekBarChangeListener(new AdmZoomListener(this));
			}

			// Read from the "AutoZoom" preference, default false. When it is on, the zoom loop
			// starts 1000 ms later on a main-thread Handler; when it is off, zoom goes back to 0.
			autoZoomOn = CommonUtil.getBooleanPref(hostContext, "AutoZoom", false);
			if (autoZoomOn) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						autoZoomButton.setImageResource(R.drawable.btn_auto_on);
						runAutoZoom(autoZoomOn);
					}
				}, 1000);
			}
			else {
				zoomSeekBar.setProgress(0);
				autoZoomButton.setImageResource(R.drawable.btn_auto);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Only the torch is switched off, and flashOn keeps its value, so the next onResume turns
		// the torch back on. Removing the pending zoom tick stops the auto-zoom loop while the
		// screen is paused.
		if (flashOn && cameraController != null) {
			cameraController.setTorch(false);
			flashButton.setImageResource(R.drawable.btn_flash);
		}

		if (zoomHandler != null)
			zoomHandler.removeCallbacks(zoomRunnable);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);

		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent motionEvent) {
		// Feeding the detector here, before views handle the event, lets pinch gestures register
		// even where a child view consumes the touch.
		scaleDetector.onTouchEvent(motionEvent);

		return super.dispatchTouchEvent(motionEvent);
	}

	@Override
	public void initializeCamera() {
		super.initializeCamera();
	}

	//-- For Seekbar
	public void applyZoom(float factor) {
		// Returns with no change when camera permission is not granted. getSupportedZoomLevels
		// gives ratios in hundredths, so 150 means 1.5x; the method picks the list index nearest
		// the current ratio times the pinch factor.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		
		int zoomLevel = cameraController.getZoomLevel();
		List<Integer> availableFactors = cameraController.getSupportedZoomLevels();
		int progress = zoomLevel;
		int maxProgress = cameraController.getMaxZoomLevel();
		
		if (cameraController.isZoomSupported()) {
			// Example with levels [100,150,200,300,400] at index 1 and factor 1.2: target 1.8; the
			// search goes upward and stops at 200, giving progress 2. From index 2 with factor
			// 0.9: target 1.8; the search goes downward, skips 200 and stops at 150, giving
			// progress 1.
			float targetFactor = (availableFactors.get(zoomLevel).intValue() / 100.0f) * factor;
			
			// Targets at or below 1x snap to index 0, and targets at or above the ratio stored at
			// maxProgress snap to maxProgress. maxProgress is therefore used as an index into
			// availableFactors.
			if (targetFactor <= 1.0f)
				progress = 0;
			else if (targetFactor >= ((availableFactors.get(maxProgress)).intValue() / 100.0f))
				progress = maxProgress;
			else if (factor > 1.0f) {
				// If no index meets the target, progress keeps the current zoomLevel, so the zoom
				// stays where it is.
				for (int progressIndex = zoomLevel; progressIndex < availableFactors.size(); progressIndex++) {
					if ((availableFactors.get(progressIndex)).intValue() / 100.0f >= targetFactor) {
						progress = progressIndex;
						break;
					}
				}
			}
			else {
				for (int progressIndex = zoomLevel; progressIndex >= 0; progressIndex--) {
					if ((availableFactors.get(progressIndex)).intValue() / 100.0f <= targetFactor) {
						progress = progressIndex;
						break;
					}
				}
			}

			// Keeps the final value between 0 and maxProgress before it goes to the seek bar.
			if (progress < 0)
				progress = 0;
			else if (progress > maxProgress)
				progress = maxProgress;

			zoomSeekBar.setProgress(progress);
			Log.e("ScanCameraActivity", ">>>>>>>>>>>>>>>>>>>>>ZOOM: " + progress + "/" + maxProgress);
		}
	}

	/**
	 * Each call with true creates a new Handler and Runnable and posts a tick 100 ms later; the
	 * tick reposts itself by calling this method with the current autoZoomOn field. The parameter
	 * hides that field. When the field is false, the next call just resets zoom to 0 and posts
	 * nothing.
	 */
	public final void runAutoZoom(boolean autoZoomOn) {
		if (autoZoomOn) {
			zoomHandler = new Handler();
			zoomRunnable = new Runnable() {
				@Override
				public void run() {
					try {
						if( cameraController.getMaxZoomLevel() > 0) {
							int zoomLevel = cameraController.getZoomLevel();

							// Bounces between 0 and the maximum one step per tick. With maximum 3:
							// 0 is bumped before adding, so it goes to 2, then 3, then 2, 1, 0 and
							// back to 2.
							if (zoomLevel == cameraController.getMaxZoomLevel()) {
								zoomingIn = false;
							} else if (zoomLevel == 0) {
								zoomingIn = true;
								zoomLevel++;
							}

							if (zoomingIn) {
								zoomSeekBar.setProgress(zoomLevel + 1);
							} else {
								zoomSeekBar.setProgress(zoomLevel - 1);
							}

							// No repost happens when the maximum zoom is 0 or when an exception is
							// caught below, so either case ends the loop.
							runAutoZoom(ScanCameraActivityAdm.this.autoZoomOn);
						}
					}
					catch (Exception e) {
						Log.e("ScanCameraActivity", ">>>>>>>>>>>>>>>>>>>>> zoomInOutHandler : " + e.getMessage());
					}
				}
			};
			zoomHandler.postDelayed(zoomRunnable, 100);
		}
		else {
			zoomSeekBar.setProgress(0);
		}
	}

	
	/**
	 * Process Scan Result ... 
	 */
	@Override
	public void onResultDisplayed(DotInfo code) {
		Log.e("ScanCameraActivity", code.symbology + "/ " + code.qrCode);
		Log.e("ScanCameraActivity", code.toString());
		Log.e("ScanCameraActivity", code.id);
		Log.e("ScanCameraActivity", code.title);
		Log.e("ScanCameraActivity",  ">>>>>>>>>>>>>>>>>ADMIN DOT CNT: " + adminDotCodes.length);

		String goodsNm = null;
		String goodsNmE = null;
		String goodsPath = null;
		String parntsQrCd = null;
		String outFmtDt = null;
		String cstmrNm = null;
		scannedCode = "";

		String text = code.qrCode;
		String keyStr = "";
		Log.e("ScanCameraActivity", "" +code.qrCode);
		Log.e("ScanCameraActivity", ">>>>>>>>>>>>" + code.qrCode);

		boolean isConfirmUrl = false;
		// Every delimiter is checked; a match on any one of them marks the text as a lookup code.
		for(String delimiter : LoginTypes.delimiters){
			Log.e("ScanCameraActivity", "" +delimiter);

			if ( text.indexOf(delimiter) > -1 ){
				Log.e("ScanCameraActivity", "isConfirmUrl  >>>   " + true);
				isConfirmUrl = true;
			} 
		}

		if( isConfirmUrl ){
			// The key is everything after the first '#', or otherwise everything after "key=".
			// Example: text ending "#AB12" gives "AB12", and text ending "?key=XY9" gives "XY9".
			int idx = text.contains("#") ? text.indexOf("#") + 1 : text.indexOf("key=") + 4;

			keyStr = text.substring(idx, text.length());
			scannedCode = keyStr;

			try {

				ScannerApi scannerApi = new ScannerApi(hostActivity, hostContext);

				Log.e("ScanCameraActivity", "qr Number  >>> " + keyStr);

				// When offline, the code shows a toast and returns. When online, the key goes
				// URI-encoded into the path and also as the "qrcode" parameter. The user and
				// company codes come from preferences, and the stored access token is sent as a
				// header.
				if( CommonUtil.isActivityOnline(hostActivity)) {

					//get http request
					String url = "https://api.example/mobileapi/v1/manager/inqr/trace/" + Uri.encode(keyStr);
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("qrcode", keyStr);
					params.put("userCd", CommonUtil.getStringPref(hostContext, "userCd", ""));
					params.put("cmpnyCd", CommonUtil.getStringPref(hostContext, "cmpnyCd", ""));

					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("accessToken", CommonUtil.getStringPref(hostContext, "accessToken", ""));

					ApiResponse response = scannerApi.requestFromServer(url, params, headers);


					// Each failure shows a toast, calls resetResult and returns before feedback or
					// navigation: a null response, a status other than "S", no connection, or any
					// exception.
					if (response != null) {
						String statusCode = response.info.status;
						Log.e("verify status >>>", statusCode + "");

						// An empty item list or a record field that is missing throws inside the
						// try. The catch below handles it by showing the confirm_no_info toast.
						if (statusCode.equals("S") && response.dataset.items.get(0) != null) {
							HashMap<String, Object> record = scannerApi.toRecord(response.dataset.items.get(0));
							goodsNm = record.get("goodsNm").toString();
							goodsNmE = record.get("goodsNmE").toString();
							goodsPath = record.get("goodsPath").toString();
							parntsQrCd = record.get("parntsQrCd").toString();
							outFmtDt = record.get("outFmtDt").toString();
							cstmrNm = record.get("cstmrNm").toString();


							Log.e("goodsNm : >> ", goodsNm + "");
							Log.e("getGoodsNmE : >> ", goodsNmE + "");
							Log.e("getGoodsPath : >> ", goodsPath + "");
							Log.e("getParntsQrCd : >> ", parntsQrCd + "");
							Log.e("getOutFmtDt : >> ", outFmtDt + "");
							Log.e("getCstmrNm : >> ", cstmrNm + "");
						}
						else {
							Toast.makeText(this,R.string.no_rcg_prodcut,Toast.LENGTH_SHORT).show();
							resetResult();
							return;
						}

					}
					else {
						Toast.makeText(hostContext, R.string.confirm_no_info, Toast.LENGTH_SHORT).show();
						resetResult();
						return;
					}
				}
				else {
					Toast.makeText(hostContext, R.string.check_internet, Toast.LENGTH_SHORT).show();
					resetResult();
					return;
				}

			} catch (Exception e) {
				Toast.makeText(hostContext, R.string.confirm_no_info, Toast.LENGTH_SHORT).show();
				Log.e("Request ERROR : " , e.getMessage() + "");
				resetResult();
				return;
			}
		}
		else {
			Toast.makeText(this, getText(R.string.not_recipe_product), Toast.LENGTH_SHORT).show();
			resetResult();
			return;
		}

		boolean isAdminDot = false;
		if (adminDotCodes.length > 0) {
			for (int i = 0; i < adminDotCodes.length; i++) {
				if (code.id.equals(adminDotCodes[i])) {
					isAdminDot = true;
					break;
				}
			}
		}

		Log.e("ScanCameraActivity", ">>>>>>>>>>>>>>>>>ADMIN DOT? " + isAdminDot);
		//-- play alarm
		CommonUtil.playFeedback(hostContext, CommonUtil.getBooleanPref(hostContext, "SoundAlarm", true), CommonUtil.getBooleanPref(hostContext, "VibrateAlarm", true));

		// Only the success branch reaches this point, so every product field passed to the web
		// page is non-null. Calling finish after startActivity removes the camera screen from the
		// back stack.
		cameraController.stopPreview();
		Intent intent = new Intent(hostContext, WebViewActivity.class);
		intent.putExtra("isHeaderView", "N");
		intent.putExtra("url", "recipe/recp_track.html?qr=" + keyStr + "&goodsNm=" + goodsNm + "&goodsNmE=" + goodsNmE + "&goodsPath=" + goodsPath + "&parntsQrCd=" + parntsQrCd + "&outFmtDt=" + outFmtDt + "&cstmrNm="+cstmrNm);


		startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
		resetResult();

	}

	/*********************************************************************************
	 * Activity Callback<br/>
	 * ----------------------------------------------------------------------------
	 * Re-initializes the camera when a screen started with request code 1 returns.
	 *********************************************************************************/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is used both for PermissionActivity and for ScanSettingActivity, so
		// returning from either one initializes the camera again.
		switch (requestCode) {
			case 1:
				initializeCamera();
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setCameraActive(boolean active) {
	}

	@Override
	public void onCameraClosed() {
		Log.e("ScanCameraActivity", "unknown");
		// Handled like an unrecognised product: a toast is shown, then the result is reset.
		Toast.makeText(this,R.string.no_rcg_prodcut,Toast.LENGTH_SHORT).show();
		resetResult();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Each Timer is cancelled, which also stops its background thread, so no task keeps
		// running after the activity is gone.
		if (infoTimer != null) {
			infoTimer.cancel();
			infoTimer.purge();
		}
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer.purge();
		}
		if (flashTimer != null) {
			flashTimer.cancel();
			flashTimer.purge();
		}
		if (resultTimer != null) {
			resultTimer.cancel();
			resultTimer.purge();
		}
		
		if (autoZoomTimer != null) {
			autoZoomTimer.cancel();
			autoZoomTimer.purge();
		}
	}

	public final void resetTimePopup() {
	}

	/**
	 * Returns true only when a torch exists and it was toggled. The new state is saved to the
	 * "isDotCameraFlash" preference, and turning the torch off also cancels flashTimer.
	 */
	public final boolean toggleFlash() {
		boolean result = false;
		
		try {
			if ( cameraController.isTorchAvailable() ) {
				if (flashOn) {
					cameraController.setTorch(false);
					flashButton.setImageResource(R.drawable.btn_flash);
					flashOn = false;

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
				result = true;
			}
			else {
				CommonUtil.showMessage(hostContext, getString(R.string.app_name), getString(R.string.flash_not_supported));
			}

		} catch (Exception e) {
			Log.e("cameraFlashHandler Err", e.toString());
		}
		
		return result;
	}

	/*********************************************************************************
	 * Private Features<br/>
	 * ----------------------------------------------------------------------------
	 * Check If We Have All Required Permissions
	 *********************************************************************************/
	public final boolean checkPermissions() {
		// Every permission in requiredPermissions must be granted; a single missing one makes the
		// result false.
		boolean permissionGranted = true;
		
		for (String permission : requiredPermissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
				permissionGranted = false;
		}
		
		return permissionGranted;
	}

	/*********************************************************************************
	 * Event Listeners<br/>
	 * ----------------------------------------------------------------------------
	 * User Touch Handler
	 *********************************************************************************/
	@Override
	public void onClick(View v) {
		// The settings screen opens with request code 1 so the camera starts again on return, and
		// history opens with FLAG_ACTIVITY_NEW_TASK. Any exception here is logged and the click is
		// dropped.
		if (v != null) {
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
					Intent historyIntent = new Intent(hostContext, ScanHistoryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(historyIntent);
					break;
				}
			} catch (Exception e) {
				Log.e("ScanCameraActivity", "onClick", e);
			}
		}
	}

}
