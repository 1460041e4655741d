/*
 * Shows the splash screen, then sends the user onward after a fixed delay. onCreate starts a
 * background request for a splash image URL, posts the result back to the UI thread and loads it
 * into splashImage. When the admin-mode preference is set, it also checks and refreshes the stored
 * tokens. It then creates the local tables once per install and starts a version check. onResume
 * shows any image URL saved by an earlier launch, then schedules either the permission screen or
 * openNextActivity on the shared timer field, which onPause cancels.
 */
package com.eldazo.scanner.controller;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import app.scanner.ScannerApi;
import app.scan.util.CommonUtil;
import app.scan.util.ScanDbSchema;
import app.scanner.db.ScannerDbHelper;
import app.scanner.response.ApiResponse;
import app.login.LoginTypes;
import app.update.VersionChecker;
import common.text.util.helper.StrBuilder;

import com.eldazo.recipe.R;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.manager.RequestManagerRetriever;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
	public Context context;
	public Activity activity;
	/**
	 * Delay in milliseconds before either scheduled navigation runs; 3000 gives a three-second
	 * splash.
	 */
	public int splashDelayMillis = 3000;
	public ScannerDbHelper databaseHelper;
	public SQLiteDatabase database = null;
	public ImageView splashImage;
	public Timer timer;

	/**
	 * onResume checks each entry, and one missing grant is enough to send the user to
	 * PermissionInfoActivity instead of onward.
	 */
	public String[] requiredPermissions = new String[]{
			Manifest.permission.CAMERA,
			Manifest.permission.ACCESS_FINE_LOCATION,
	};

	public SplashActivity() {
		this.context = this;
		this.activity = this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//세로 화면 고정
		try {
			// If the platform refuses the orientation request with IllegalStateException, the
			// exception is swallowed and the splash carries on in its current orientation.
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} catch(IllegalStateException e) {

		}
		//get splash url, off the UI thread; the image is shown once the URL arrives
		final ScannerApi splashApi = new ScannerApi(this.activity, this.context);
		// The posted UI runnable can only run after onCreate returns, because onCreate itself runs
		// on the UI thread, so splashImage is assigned by then even though this thread starts
		// before setContentView.
		new Thread(new Runnable() {
			@Override
			public void run() {
		try {
			if(CommonUtil.isActivityOnline(activity)){
				HashMap<String, Object> request = new HashMap<String, Object>();
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("accessToken", CommonUtil.getStringPref(context, "accessToken", ""));
				headers.put("refreshToken", CommonUtil.getStringPref(context, "refreshToken", ""));
				String url = "https://api.example/mobileapi/v1/app/splash";
				ApiResponse apiResponse = splashApi.requestFromServer(url, request, headers);
				if(apiResponse!=null){
					String status = apiResponse.info.status;
					Log.e("splash status >>>", ""+status);
					if(status.equals("S")){
						// The URL is read from the first dataset item's "appSplashUrl" and saved
						// as "IMAGE_URL", so the next launch can show it from onResume without
						// waiting for the request.
						final String splashUrl = splashApi.toRecord(apiResponse.dataset.items.get(0)).get("appSplashUrl").toString();
						Log.e("spalshUrl : >>>", ""+splashUrl);
						CommonUtil.putStringPref(SplashActivity.this, "IMAGE_URL", splashUrl);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The request may finish after navigation has already finished the
								// activity; the isDestroyed check skips the image load in that
								// case.
								if(!isDestroyed()) RequestManagerRetriever.get().get(SplashActivity.this).load(splashUrl).into(splashImage);
							}
						});
					} else {
						//request error
						Log.e("Error : " , ""+apiResponse.error);
					}
				} else{
					//request error
					Log.e("Request Error  : " , "That information doesn't exist");
				}
			}
		} catch (Exception e) {
			// Any failure in the request, the parsing or the image step ends here and is only
			// logged, so navigation still goes ahead.
			Log.e("", StrBuilder.builder("").append(e.getMessage()).toString());
		}
			}
		}).start();
		setContentView(R.layout.recp_splash);
		splashImage = findViewById(R.id.splash_img);
		// Runs only when admin mode was enabled earlier. A check status other than "E" leads to a
		// token refresh whose first item replaces the four stored credentials. Status "E" turns
		// admin mode off and marks the user as not logged in.
		if(CommonUtil.getBooleanPref(context, "adminModeVisible", false)){
			final Activity activity = this.activity;
			final Context context = this.context;
			try {
				ScannerApi api = new ScannerApi(activity, context);
				if(CommonUtil.isNetworkAvailable((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))){
					HashMap<String, Object> request = new HashMap<String, Object>();
					request.put("userCd", CommonUtil.getStringPref(context, "userCd", ""));
					request.put("cmpnyCd", CommonUtil.getStringPref(context, "cmpnyCd", ""));
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("accessToken", CommonUtil.getStringPref(context, "accessToken", ""));
					String url = "https://api.example/mobileapi/v1/auth/check";
					ApiResponse apiResponse = api.requestFromServer(url, request, headers);
					if(apiResponse!=null){
						if(!apiResponse.info.status.equals("E")){
							HashMap<String, Object> request1 = new HashMap<String, Object>();
							request1.put("userCd", CommonUtil.getStringPref(context, "userCd", ""));
							request1.put("cmpnyCd", CommonUtil.getStringPref(context, "cmpnyCd", ""));
							HashMap<String, String> headers1 = new HashMap<String, String>();
							headers1.put("accessToken", CommonUtil.getStringPref(context, "accessToken", ""));
							headers1.put("refreshToken", CommonUtil.getStringPref(context, "refreshToken", ""));
							String url1 = "https://api.example/mobileapi/v1/auth/refresh";
							ApiResponse apiResponse1 = api.requestFromServer(url1, request1, headers1);
							if(apiResponse1!=null){
								if(apiResponse1.info.status.equals("S")){
									//save access token info
									CommonUtil.putStringPref(context, "userCd", apiResponse1.dataset.items.get(0).get("userCd").toString());
									CommonUtil.putStringPref(context, "cmpnyCd", apiResponse1.dataset.items.get(0).get("cmpnyCd").toString());
									CommonUtil.putStringPref(context, "accessToken", apiResponse1.dataset.items.get(0).get("accessToken").toString());
									CommonUtil.putStringPref(context, "refreshToken", apiResponse1.dataset.items.get(0).get("refreshToken").toString());
								}
							} else{
								Log.e("Error. ", "Failed to load results.");
							}
						} else {
							CommonUtil.putBooleanPref(context, "adminModeVisible", false);
							CommonUtil.putStringPref(context, "recipeUserType", LoginTypes.LoginType.NO_LOGIN.code);
						}
					} else{
						Log.e("Error. " , "Failed to load results.");
					}
				} else {
					//network error
					Log.e("Error. ", "Please check your internet connection.");
				}
			} catch (Exception e) {
				Log.e("Error. ", "Please contact the administrator.");
			}
		}
		
		// The "isDatabaseCreate" flag defaults to "N", so on first launch the create statements
		// run in array order. The flag becomes "Y" only after the loop finishes with a non-null
		// database.
		if(CommonUtil.getStringPref(this.context, "isDatabaseCreate", "N").equals("N")){
		    this.databaseHelper = new ScannerDbHelper(this.context);
		    this.database = this.databaseHelper.getReadableDatabase();
			if(this.database != null){
			    for(int i=0; i<ScanDbSchema.createStatements.length; i++){
			    	this.database.execSQL(ScanDbSchema.createStatements[i]);
			    }
			    CommonUtil.putStringPref(this.context, "isDatabaseCreate", "Y");
			}
	    }
		    
		VersionChecker versionChecker = new VersionChecker(this.activity);
		versionChecker.execute();

	}

	@Override
	public void onResume() {
		super.onResume();
		// A URL stored by an earlier launch is shown here; this launch's is shown when it arrives.
		if(!CommonUtil.getStringPref(this, "IMAGE_URL", "").equals("")){
			String imageUrl = CommonUtil.getStringPref(this, "IMAGE_URL", "");
			Log.e("SplashActivity", "resume img" + imageUrl);
			RequestManagerRetriever.get().get(this).load(imageUrl).into(splashImage);
		}
		try {
			String[] permissions = requiredPermissions;
			boolean result = true;
			// Every permission is checked without stopping early; result ends false if any one of
			// them is not granted.
			for(int i=0; i<permissions.length; i++){
				if(ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED){
					result = false;
				}
			}
			if(!result){
				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						// Runs after splashDelayMillis unless onPause cancels it first; CLEAR_TOP
						// plus finish keeps the splash out of the back stack.
						Intent it = new Intent(context, PermissionInfoActivity.class);
						it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(it);
						finish();
					}
				};
				// The timer is kept in the field so onPause can cancel it. Each onResume creates a
				// fresh Timer because a cancelled Timer cannot schedule again.
				timer = new Timer();
				timer.schedule(timerTask, splashDelayMillis);
			} else {
				scheduleNavigation();
			}
		} catch (Exception e) {
			Log.e("SplashActivity", e.toString());
		}
	}

	public void scheduleNavigation() {
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				SplashActivity.goToNext(SplashActivity.this);
			}
		};
		timer = new Timer();
		timer.schedule(timerTask, splashDelayMillis);
	}

	/**
	 * Leaving the splash cancels the pending navigation; onResume schedules it again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(timer != null) timer.cancel();
	}

	public static void goToNext(SplashActivity splash) {
		splash.openNextActivity();
	}

	/**
	 * Back presses are ignored, so the splash cannot be left before the scheduled navigation runs.
	 */
	@Override
	public void onBackPressed() {

	}

	public final void openNextActivity() {
		try {
			Intent it = null;
			// "FirstAppUser" defaults to true, so a fresh install takes this branch. With no
			// stored survey answers it goes to SurveyActivity; with both "userGender" and
			// "userAge" stored it goes to AppGuideActivity. Once the flag is false, it goes to
			// CustomMainActivity.
			if(CommonUtil.getBooleanPref(this.context, "FirstAppUser", true)) {
				String userGender = CommonUtil.getStringPref(this.context, "userGender", null);
				String userAge = CommonUtil.getStringPref(this.context, "userAge", null);
				if(userGender != null && userAge != null) {
					it = new Intent(this.context, AppGuideActivity.class);
					it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				} else {
					it = new Intent(this.context, SurveyActivity.class);
					it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
			} else {
				it = new Intent(this.context, CustomMainActivity.class);
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			startActivity(it);
			finish();

		} catch (Exception ex) {
			// If starting the next screen fails, the error is only printed and the splash stays
			// open.
			ex.printStackTrace();
		}
		
	}
	
}
