/*
 * Builds the home screen: it wires the scan, menu, homepage, shop, Instagram and WeChat buttons,
 * picks regional web addresses from the device language and starts ForcedTerminationService. Each
 * onResume shows the admin tracking button or the logistics agency button only when the
 * "adminModeVisible" pref is true and the stored user type matches. The agency button posts a
 * query and keeps the returned items in the static orderData before opening a web page. State
 * shared with other screens passes through CommonUtil prefs such as "adminModeVisible",
 * "recipeUserType" and "setGuide".
 */
package com.eldazo.scanner.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import app.util.CommonUtils;
import app.scan.util.CommonUtil;
import app.login.LoginTypes;
import app.scan2.ResetFlagTask;
import app.scanner.ScannerApi;
import app.scanner.response.ApiResponse;

import com.eldazo.recipe.R;
import com.eldazo.scanner.service.ForcedTerminationService;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class CustomMainActivity extends Activity{

	/**
	 * Both are set to this instance in onCreate and used by the listeners and CommonUtil calls, so
	 * they are null before then.
	 */
	public Activity activity = null;
	public Context context = null;
	/**
	 * Static, holding the JSON of the items from the last accepted logistics query; written only
	 * by the agency button handler and left unchanged when a query fails.
	 */
	public static String orderData;
	public boolean pressedBackButton = false;

	public String homeUrl;
	public String shopUrl;
	public String instagramUrl;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back must be pressed twice to exit. The first press shows a toast, sets
		// pressedBackButton and hands this activity to ResetFlagTask after 2000 ms. A press while
		// the flag is still set ends the app.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if(!pressedBackButton){
				Toast.makeText(this, R.string.finishApp,Toast.LENGTH_SHORT).show();
				pressedBackButton = true;

				TimerTask resetTask = new ResetFlagTask(this);  
				Timer timer = new Timer();
				timer.schedule(resetTask, 2000);
			} else {
				// Unless "checkBoxCheck" is true, leaving clears "adminModeVisible", so on the
				// next start the admin buttons stay hidden and MenuActivity offers admin login
				// again.
				if(!CommonUtil.getBooleanPref(context, "checkBoxCheck",false)){
					CommonUtil.putBooleanPref(context, "adminModeVisible", false);
				}
				overridePendingTransition(0, android.R.anim.fade_out);
				// The task goes to the background before the process is killed, so nothing running
				// in this process outlives the second press.
				moveTaskToBack(true);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume(){
		super.onResume();

		// Round-trips the stored code through LoginTypes, defaulting to NO_LOGIN when the pref is
		// missing; both button checks below compare against this value.
		String userType = LoginTypes.fromCode(CommonUtil.getStringPref(context, "recipeUserType", LoginTypes.LoginType.NO_LOGIN.code)).code;
		Button btnTrack = findViewById(R.id.trackBtn);

		// Checked on every resume so the button follows logins and logouts made on other screens;
		// the listener is replaced each time.
		if(CommonUtil.getBooleanPref(context, "adminModeVisible", false) && userType.equals(LoginTypes.LoginType.ADMIN.code)) {
			btnTrack.setVisibility(View.VISIBLE);

			btnTrack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context, ScanCameraActivityAdm.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("isAdminMode", "Y");
					startActivity(intent);
				}
			});

		} else {
			btnTrack.setVisibility(View.GONE);
		}

		Button btnMngAgency = findViewById(R.id.trackMng);
		if(CommonUtil.getBooleanPref(context, "adminModeVisible", false) && userType.equals(LoginTypes.LoginType.LOGISTICS.code)){
			btnMngAgency.setVisibility(View.VISIBLE);
			btnMngAgency.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						ScannerApi mapi = new ScannerApi(activity, context);
						// When offline, or when the response is null, no result is checked and the
						// web page below still opens with orderData unchanged.
						if (CommonUtil.isActivityOnline(activity)) {
							HashMap<String, Object> params = new HashMap<>();
							params.put("userCd", CommonUtil.getStringPref(context, "userCd", ""));
							params.put("cmpnyCd", "ACME");

							HashMap<String, String> header = new HashMap<>();
							header.put("accessToken", CommonUtil.getStringPref(context, "accessToken", ""));

							String reqUrl = "https://api.example/mobileapi/v1/logistics/inqr/order";
							ApiResponse orderResponse = CommonUtils.fetchVerified(params, header, reqUrl, activity, context);
							if(orderResponse != null){
								// A status other than "S" or a null first item shows a toast and
								// returns without opening the page.
								if(!orderResponse.info.status.equals("S") || orderResponse.dataset.items.get(0) == null){
									Toast.makeText(context, "ERROR", Toast.LENGTH_SHORT).show();
									return;
								} else {
									orderData = CommonUtils.toJsonString(orderResponse.dataset.items);
								}
							}
						}

					} catch (Exception e) {
						// Any exception while sending the request or reading the response is
						// logged, and the click ends without opening the page.
						e.printStackTrace();
						Log.e("ERROR. ", "" + e.getMessage());
						return;
					}

					Intent intent = new Intent(context, WebViewActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("url", "recipe/recp_agency.html");
					intent.putExtra("isHeaderView", "N");
					startActivity(intent);
				}
			});
		} else {
			btnMngAgency.setVisibility(View.GONE);
		}



	}

	public CustomMainActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recp_main);

		activity = this;
		context = this;

		Button btnScanC = findViewById(R.id.btnScanCamera);
		final FrameLayout wechatLayout = findViewById(R.id.wechatLayout);

		//스캔 시 가이드
		CommonUtil.putBooleanPref(context, "setGuide", true);
		// onCreate has just written "setGuide" as true, so the click opens scanGuideActivity
		// unless that pref is set false before it; only the else branch opens the camera screen
		// directly.
		btnScanC.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				boolean isSetGuide = CommonUtil.getBooleanPref(context, "setGuide", true);
				Intent intent;
				if(isSetGuide){
					intent = new Intent(CustomMainActivity.this, scanGuideActivity.class);
				}
				else{
					//스캔셋을 설정하지 않는 경우(스캔가이드를 보지 않는)
					CommonUtil.putBooleanPref(context, "setGuide", false);
					intent = new Intent(context, ScanCameraActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("scanUIType", "P");
				}
				startActivity(intent);
			}
		});

		//메뉴 버튼 클릭 시
		ImageButton btnMenuBack = findViewById(R.id.btnMenuBack);
		btnMenuBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MenuActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});

		final ImageButton btnHomepage = findViewById(R.id.btnHomepage);
		final ImageButton btnIgram = findViewById(R.id.btnInstagram);
		final ImageButton btnWechat = findViewById(R.id.btnWeChat);
		final ImageButton btnShop = findViewById(R.id.btnShop);

		//국가별 홈페이지/샵 url 분기처리(ko: 한국/zh: 중국/기타: 글로벌)
		String currentLang = CommonUtil.getCurrentLanguage(context);

		// contains() matches anywhere in the lower-cased value, so "ko" or "ko_KR" both pick the
		// Korean addresses; "ko" is tested first, and anything matching neither gets the global
		// ones.
		if(currentLang.toLowerCase().contains("ko")){
			homeUrl = "https://ko.brand.example/";
			shopUrl = "https://ko-shop.brand.example/";
		} else if(currentLang.toLowerCase().contains("zh")){
			homeUrl = "https://zh.brand.example/";
			shopUrl = "https://zh-shop.brand.example/";
		} else {
			homeUrl = "https://www.brand.example/";
			shopUrl = "https://shop.brand.example/";
		}
		instagramUrl = "https://www.instagram.com/brand_example/";

		//홈페이지 클릭 시
		btnHomepage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("title", "ACME");
				intent.putExtra("url", homeUrl);
				startActivity(intent);

			}
		});

		//온라인샵 클릭시
		btnShop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("title", "ACME");
				intent.putExtra("url", shopUrl);
				startActivity(intent);
			}
		});

		//wechat 계정 카드 띄우기
		btnWechat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				wechatLayout.setVisibility(View.VISIBLE);
			}
		});
		wechatLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				wechatLayout.setVisibility(View.GONE);
			}
		});

		//인스타그램 클릭시
		btnIgram.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("title", "ACME");
				intent.putExtra("url", instagramUrl);
				startActivity(intent);
			}
		});

		//언어별 특정 버튼 생성/생성X
		Configuration config = getResources().getConfiguration();
		// Unlike the address choice above, this uses the resource configuration's locale with an
		// exact "en" match: English hides the WeChat button and every other language shows it.
		String language = config.locale.getLanguage();
		Log.e("Language : >>>" , ""+language);

		if(language.equals("en")){
			btnWechat.setVisibility(View.GONE);
		} else {
			btnWechat.setVisibility(View.VISIBLE);
		}

		// Runs on each creation of this activity; starting a service that is already running just
		// delivers another start request to it.
		startService(new Intent(this, ForcedTerminationService.class));
	}

}
