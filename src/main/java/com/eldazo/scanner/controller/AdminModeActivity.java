/*
 * Runs the login screen. The Done key or the OK button calls checkLoginInfo, which hashes the
 * password with SHA-256 into lowercase hex and saves the checkbox state. When the device is
 * online, it then sends the ID, the hash and a fixed company code to a login endpoint through
 * ScannerApi. A success with user type "M" or "L" stores the role, IDs, name and tokens in
 * preferences and opens CustomMainActivity. Any other type resets the admin flag and role to
 * no-login. The back, menu and cancel controls close the screen, while the logo jumps to the main
 * activity. onResume wires the show and hide buttons of a find-ID/password popup.
 */
package com.eldazo.scanner.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.scan.util.CommonUtil;
import app.scanner.response.ApiResponse;
import app.scanner.ScannerApi;
import app.login.LoginTypes;

import com.eldazo.recipe.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class AdminModeActivity extends Activity  {
	
	/**
	 * Filled in onCreate; checkLoginInfo reads them, and any failure it hits is caught and logged
	 * by its outer catch.
	 */
	public Activity activity = null;
	public Context context = null;
	public EditText idInput = null;
	public EditText passwordInput = null;

	public final void checkLoginInfo() {
		try {
			String id = idInput.getText().toString();
			String password = passwordInput.getText().toString();
			// Stays null if SHA-256 is unavailable, and that null is then put in the request as
			// userPwd.
			String passwordHash = null;
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				// getBytes() encodes with the platform default charset.
				md.update(password.getBytes());
				byte byteData[] = md.digest();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < byteData.length; i++) {
					// Adding 0x100 forces three hex digits so that substring(1) keeps a two-digit,
					// zero-padded pair. For example, byte -1 gives 255+256=511, "1ff", then "ff",
					// and byte 10 gives 266, "10a", then "0a". The 32 digest bytes give 64
					// characters.
					sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
				}
				passwordHash = sb.toString();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
				
			CheckBox checkBox = findViewById(R.id.checkBox);
			
			// The login still goes ahead when the layout has no checkbox; only the preference is
			// skipped.
			if(checkBox != null) {
				
				if(checkBox.isChecked()) { 
					CommonUtil.putBooleanPref(context, "checkBoxCheck", true);
				} else {
					CommonUtil.putBooleanPref(context, "checkBoxCheck", false);
				}
			}
			
			try {
				String url = "https://login.app.example/mobileapi/v1/auth/login";
				ScannerApi api = new ScannerApi(activity,  context);
				// Offline, nothing is sent and no message is shown; the method simply returns.
				if(CommonUtil.isActivityOnline(activity)) {
					HashMap<String, Object> params = new HashMap<>();
					params.put("userId", id);
					params.put("userPwd", passwordHash);
					params.put("cmpnyCd", "RECIPE");
					// The request runs on the calling thread, which here is the UI listener, and
					// its result is used straight away.
					ApiResponse response = api.requestAll(url, params);
					
					if(response != null) {
						// "S" marks success. A missing field anywhere in this chain throws, and
						// the inner catch only logs it.
						if(response.info.status.equals("S")) {
							// Only the first item is read. If the item list is empty, the
							// exception is logged and no message is shown. "M" maps to ADMIN and
							// "L" maps to LOGISTICS, and both branches store the same keys.
							if(response.dataset.items.get(0).get("userTy").toString().equals("M")) {
								CommonUtil.putBooleanPref(context, "adminModeVisible" , true);
								CommonUtil.putStringPref(context, "recipeUserType" , LoginTypes.LoginType.ADMIN.code);
								CommonUtil.putStringPref(context, "userId" , id);
								// If one of these fields is missing, toString throws partway
								// through, and the preferences already written stay saved.
								CommonUtil.putStringPref(context, "userCd" , response.dataset.items.get(0).get("userCd").toString());
								CommonUtil.putStringPref(context, "cmpnyCd" , response.dataset.items.get(0).get("cmpnyCd").toString());
								CommonUtil.putStringPref(context, "getUserNm" , response.dataset.items.get(0).get("userNm").toString());
								CommonUtil.putStringPref(context, "accessToken" , response.dataset.items.get(0).get("accessToken").toString());
								CommonUtil.putStringPref(context, "refreshToken" , response.dataset.items.get(0).get("refreshToken").toString());
							
								Intent intent = new Intent(AdminModeActivity.this, CustomMainActivity.class);
								// CLEAR_TOP together with finish() keeps this login screen off the
								// back stack.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);							
								startActivity(intent);
								finish();
								
							} else if(response.dataset.items.get(0).get("userTy").toString().equals("L")) {
								CommonUtil.putBooleanPref(context, "adminModeVisible", true);	
								CommonUtil.putStringPref(context, "recipeUserType", LoginTypes.LoginType.LOGISTICS.code);
								CommonUtil.putStringPref(context, "userId" , id);
								CommonUtil.putStringPref(context, "userCd" , response.dataset.items.get(0).get("userCd").toString());
								CommonUtil.putStringPref(context, "cmpnyCd" , response.dataset.items.get(0).get("cmpnyCd").toString());
								CommonUtil.putStringPref(context, "getUserNm" , response.dataset.items.get(0).get("userNm").toString());
								CommonUtil.putStringPref(context, "accessToken" , response.dataset.items.get(0).get("accessToken").toString());
								CommonUtil.putStringPref(context, "refreshToken" , response.dataset.items.get(0).get("refreshToken").toString());
								
								Intent intent = new Intent(AdminModeActivity.this, CustomMainActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								
								startActivity(intent);
								finish();
							
							} else {
								// Clears both preferences, so a user type from an earlier login no
								// longer keeps admin mode visible.
								CommonUtil.putBooleanPref(context, "adminModeVisible" , false);
								CommonUtil.putStringPref(context, "recipeUserType" , LoginTypes.LoginType.NO_LOGIN.code);
								Toast.makeText(AdminModeActivity.this, getText(R.string.login_code_error), Toast.LENGTH_SHORT).show();
							}					
						} else {
							// A status other than "S" shows the same message as an unknown
							// user type.
							Toast.makeText(AdminModeActivity.this, getText(R.string.login_code_error), Toast.LENGTH_SHORT).show();
							Log.e("Error. ", ""+response.error);
						}
					} else {
						// A null response is only logged; the user sees no message.
						Log.e("Error.  : ", "ERROR" );
					}
				}
			} catch (Exception e) { 
				// Network or parsing errors end here with an empty log tag and no message to the
				// user.
				Log.e("",  ""+e.getMessage());
			}

		} catch (Exception e) {
			Log.e("AppAdminModeActivity", "checkLoginInfo() : " + e.toString());
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = AdminModeActivity.this;
		context = AdminModeActivity.this;
		
		setContentView(R.layout.recp_login);
		
		ImageButton menuBackButton = findViewById(R.id.btnMenuBack);		
		menuBackButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ImageView mainLogo = findViewById(R.id.login_main_logo);
		mainLogo.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Opens the main activity without logging in.
				Intent intent = new Intent(AdminModeActivity.this, CustomMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);							
				startActivity(intent);
				finish();
			}
		});
		
		ImageButton menuButton = findViewById(R.id.btnMenu);	
		menuButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		idInput = findViewById(R.id.txtID);
		passwordInput = findViewById(R.id.txtPassword);
		// Sets the keyboard action to Done so that it matches the check in the listener below.
		passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes Done; other actions get the default handling.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					checkLoginInfo();
					return true;
				} else {
					return false;
				}
			}
		});
		
		Button adminCancel = findViewById(R.id.btnAdminCancel);	
		adminCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button btnAdminOk = findViewById(R.id.btnAdminOk);
		btnAdminOk.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				checkLoginInfo();
			}
		});		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch(keyCode) {    	

	    	case KeyEvent.KEYCODE_BACK :
	    		// The back key is consumed here and closes the screen.
	    		finish();	    	
	    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		TextView  findIdPw = findViewById(R.id.findIdPw);
		// These listeners are set again on each resume; setOnClickListener replaces the old ones,
		// so they do not pile up.
		findIdPw.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				FrameLayout findAlert = findViewById(R.id.findAlert);
				findAlert.setVisibility(FrameLayout.VISIBLE);
			}
		});

		Button btnCheck = findViewById(R.id.btnCheck);
		btnCheck.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				FrameLayout findAlert = findViewById(R.id.findAlert);
				findAlert.setVisibility(FrameLayout.GONE);
			}
		});
	}
    
}
