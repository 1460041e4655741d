/*
 * Builds the settings menu: two switches store the sound and vibration choices as the "SoundAlarm"
 * and "VibrateAlarm" prefs, and a version line shows the app version plus update info. Rows open
 * the guide, the survey, the store page, admin login or logout. Admin state is read from the
 * "adminModeVisible" pref in onCreate, which decides whether the admin login row or the logout row
 * is shown. Logout clears that pref and the stored user type, then returns to CustomMainActivity.
 * The back key, the back button and the logo all just finish this screen.
 */
package com.eldazo.scanner.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.scan.util.CommonUtil;
import app.login.LoginTypes;

import com.eldazo.recipe.R;

/**
 * 
 * MenuActivity.java - 메뉴화면(앱)
 * 
 *  * 주요기능은 아래와 같다.
 * 1. 앱 사용자 설정(음향/진동)
 * 2. 앱 설명 (가이드)
 * 3. 앱 버전관리(최신 여부)
 * 4. 설문조사
 * 5. 관리자 로그인
 * 
 */

public class MenuActivity extends Activity {

	public Activity activity = null;
	public Context context = null;

	public LinearLayout updateLayout = null;
	public LinearLayout guideLayout = null;
	public LinearLayout userInfoLayout = null;
	public LinearLayout logoutLayout = null;

	public ImageButton backButton = null;
	public LinearLayout adminLoginLayout = null;
	public ImageView logoImage = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		context = this;

		setContentView(R.layout.recp_menu);

		Switch swtSound = findViewById(R.id.swtSound);  
		// Listeners are set before the switches are restored below, so restoring a true value also
		// runs the listener, which writes true again; only a change to off shows a toast.
		swtSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					CommonUtil.putBooleanPref(context, "SoundAlarm", true);	
				} else {
					CommonUtil.putBooleanPref(context, "SoundAlarm", false);
					Toast.makeText(activity, getText(R.string.recp_nosound_text),
							Toast.LENGTH_SHORT).show();	
				}
			}
		});

		Switch swtVibration = findViewById(R.id.swtVibration);  	
		swtVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					CommonUtil.putBooleanPref(context, "VibrateAlarm", true);					
				} else {
					CommonUtil.putBooleanPref(context, "VibrateAlarm", false);
					Toast.makeText(activity, getText(R.string.recp_novib_text),
							Toast.LENGTH_SHORT).show();	
				}
			}
		});

		// Both prefs default to true; when a pref is false the switch is not touched and keeps
		// whatever state the layout gives it.
		if(CommonUtil.getBooleanPref(context, "SoundAlarm", true)) {
			swtSound.setChecked(true);
		}

		if(CommonUtil.getBooleanPref(context, "VibrateAlarm", true)) {

			swtVibration.setChecked(true);

		}

		/***************************************
		* 앱 Version 표기 기능
		***************************************/
		TextView versionText=findViewById(R.id.txtAppVersion);
		// E.g. app version "2.1" with "MarketVersion" = "Y" and "MarketVersionInfo" = "new" gives
		// "Ver 2.1 (new)"; any other "MarketVersion" value shows "Ver 2.1" alone.
		String curVersion = "Ver "+CommonUtil.getAppVersion(context);
		boolean updateAvailable = CommonUtil.getStringPref(context, "MarketVersion", "N").equals("Y");

		if(updateAvailable) {
			String verDesc = CommonUtil.getStringPref(context, "MarketVersionInfo", "");
			curVersion += " ("+verDesc+")";

		}

		Log.e("curVersion",""+curVersion);

		versionText.setText(curVersion);
		/***************************************
		* 앱 Version 표기 기능
		***************************************/
		
		updateLayout = findViewById(R.id.menuAppUpdate);

		if (updateLayout != null) {			
			updateLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean updateAvailable = CommonUtil.getStringPref(context,"MarketVersion", "N").equals("Y");

					if(updateAvailable) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
						activity.startActivity(intent);
					} else {
						Toast.makeText(activity, getText(R.string.menu_set_version_desc2),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		
		guideLayout = findViewById(R.id.menuAppGuide);
		
		if(guideLayout != null) {

			guideLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, AppGuideActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
			
		}

		userInfoLayout = findViewById(R.id.menuUserInfo);
		if(userInfoLayout != null) {
			userInfoLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, SurveyActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("isPrivicyCheck", "Y");
					startActivity(intent);
				}
			});
		}

		backButton = findViewById(R.id.btnMenuBack);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		logoImage = findViewById(R.id.main_logo);
		logoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		adminLoginLayout = findViewById(R.id.btnAdminLogin);
		// Hidden when already logged in as admin; the click handler checks the pref again and
		// shows a warning toast instead of opening AdminModeActivity if login is set.
		if(CommonUtil.getBooleanPref(context, "adminModeVisible", false)) {
			adminLoginLayout.setVisibility(View.GONE);
		}
		
		adminLoginLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				boolean loginCheck = CommonUtil.getBooleanPref(context,"adminModeVisible", false);
				
				if(!loginCheck) {
					Intent intent = new Intent(context, AdminModeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					//this toast message is meaning warn alert
					Toast.makeText(activity, R.string.logout_try, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		logoutLayout = findViewById(R.id.menuLogout);
		// The login state is read once here, so the logout row and its listener exist only if
		// admin mode was on when the menu was created.
		boolean isloginCheck = CommonUtil.getBooleanPref(context,"adminModeVisible", false);
		
		if(isloginCheck) {
			logoutLayout.setVisibility(View.VISIBLE);
			logoutLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clears admin mode and resets the user type to NO_LOGIN, the two values
					// CustomMainActivity.onResume checks, so the main screen hides its admin
					// buttons when shown again.
					CommonUtil.putBooleanPref(context, "adminModeVisible", false);
					CommonUtil.putStringPref(context, "recipeUserType", LoginTypes.LoginType.NO_LOGIN.code);
					Toast.makeText(activity, R.string.logout_admin, Toast.LENGTH_SHORT).show();
					
					logoutLayout.setVisibility(View.GONE);
					adminLoginLayout.setVisibility(View.VISIBLE);

					Intent intent = new Intent(context, CustomMainActivity.class);
					// CLEAR_TOP removes activities above an existing CustomMainActivity in the
					// task before it is shown, and finish() drops this menu as well.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			});
		} else {
			logoutLayout.setVisibility(View.GONE);
		}
		
		 
	 }

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back only finishes this screen, unlike the double press needed on the main screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();	
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
