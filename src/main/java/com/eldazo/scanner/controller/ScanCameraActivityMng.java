/*
 * Scans barcodes continuously for one outgoing order and checks each code against a remote verify
 * endpoint, using the order and goods codes from the launching intent. Each verified code becomes
 * a row in a swipe-deletable list, raises the box count and is appended to a comma-joined code
 * string. The scan callback, addItem and MenuItemClickListener all change the same fields: items,
 * scanCount, scannedCodes and selectedIndex. The Complete button sends the joined codes to a
 * confirm endpoint, keeps the reply as JSON in cmptData and opens a web view. The camera is paused
 * in onPause and on Complete, and resumed in onResume and on every failed completion.
 */
package com.eldazo.scanner.controller;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.zxing.ResultPoint;
import app.login.LoginTypes;
import app.recipe.list.RecipeAdapter;
import app.recipe.list.RecipeItem;
import app.scan.util.CommonUtil;
import app.scanner.ScannerApi;
import app.scanner.response.ApiResponse;
import app.util.CommonUtils;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.eldazo.recipe.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

public class ScanCameraActivityMng extends Activity implements View.OnClickListener {
	
	public Context context=null;
	public Activity activity=null;
	
	public BarcodeView barcodeView;
	public String[] permissions = new String[] { Manifest.permission.CAMERA ,Manifest.permission.ACCESS_FINE_LOCATION };

	/**
	 * Static, so it is shared by all instances of the class. It is written only when a confirm
	 * request succeeds, and then holds the response items as JSON.
	 */
	public static String cmptData;
	/**
	 * Reset to empty at the start of every decode callback, then set to the code taken from the
	 * scanned text.
	 */
	public static String scannedCode = "";
	public ImageButton settingBtn;
	public ImageButton listBtn;        
	public TextView timeGuideView;


	//스캐너 가이드
	public Timer alarmTimer;
	public Timer refreshTimer;
	/**
	 * Has four slots, but onCreate fills only the first three.
	 */
	public static String[] scanGuideMsgs = new String[4];

	public Timer guideTimer;
	public Timer scanTimer;
	public Timer pollTimer;

	public String goodsName=null;
	public String customerName = null;
	public String orderCode = null;
	public String goodsCode = null;
	public TextView boxCountView=null;
	/**
	 * Raised once for each verified scan. It is lowered again by addItem when the code is a
	 * duplicate and by the swipe delete. The value is shown in boxCountView.
	 */
	public Integer scanCount = 0;

	/**
	 * The rows shown by itemListAdapter. Any change to this list must be followed by
	 * notifyDataSetChanged on the UI thread.
	 */
	public ArrayList<RecipeItem> items = new ArrayList<RecipeItem>();
	public int selectedIndex=0;

	public Handler handler = null;

	public List<HashMap<String, Object>> scanResult = null;
	public static Toast notRecipeToast;
	/**
	 * Codes joined with commas, such as "A1,B2", and sent as the qrcode parameter of the confirm
	 * request.
	 */
	public String scannedCodes = "";

	public TextView managerView=null;
	/**
	 * Ensures PermissionActivity is launched at most once per activity instance. It is never reset
	 * to false.
	 */
	public boolean permissionAsked = false;
	
	@Override
	@SuppressLint("SourceLockedOrientationActivity") 
	public void onCreate(Bundle savedInstanceState) {
		
		// Swipe menu creator
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(menu.getContext());
				deleteItem.setBackground(new ColorDrawable(Color.RED));
				deleteItem.setWidth((int) (90 * getResources().getDisplayMetrics().density));
				deleteItem.setTitle(R.string.trace_delete);
				deleteItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(deleteItem);
			}
		};
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		this.activity = this;
		this.context = this;
		

		setContentView(R.layout.recp_outmng_camera);

		barcodeView = findViewById(R.id.dbvBarcode);

		// The callback runs for every decode. lastScanTime is a field of the anonymous callback,
		// so it keeps its value from one call to the next.
		barcodeView.decodeContinuous(new BarcodeCallback() {

			long lastScanTime = 0; //QRcode Delay

			@Override
			public void barcodeResult(BarcodeResult result) {

				if (result.getText() != null) {
					// Drops any result that arrives within 2050 ms of the last accepted one. With
					// the last accepted scan at 10000 ms, a scan at 11500 ms is dropped, while one
					// at 12100 ms is accepted and becomes the new baseline. Dropped scans never
					// move the baseline.
					if( System.currentTimeMillis() - lastScanTime < 2050 ) {
						Log.e("CurrentTimesMillis : >>", System.currentTimeMillis()+ "" );
						return; // 2초 안에 들어 온 QR Code 사용자는 받아들일  수 없도록
					}

					lastScanTime = System.currentTimeMillis();

				}
				scannedCode = "";
				String scannedStr = result.getText();
				boolean isRecipeCode = false;

				// The text counts as a recipe code if it contains any of the delimiters in
				// LoginTypes.delimiters.
				for (String delimiter : LoginTypes.delimiters) {
					if (scannedStr.indexOf(delimiter) > -1) {
						isRecipeCode = true;
					}
				}

				if( isRecipeCode) {

					// If the text contains '#', the code is everything after the first '#', so
					// "x#B12" gives "B12". Otherwise the code is everything after "key=", so
					// "a?key=77" gives "77".
					int delimiterFirstIndex = scannedStr.contains("#") == false? scannedStr.indexOf("key=") + 4 : scannedStr.indexOf("#") + 1;
					scannedCode = scannedStr.substring(delimiterFirstIndex, scannedStr.length());

					// Play a beep sound to the user
					boolean isSoundAlarmChecked = false;
					boolean isVibrateAlarmChecked = false;

					// Both feedback preferences default to true when they have never been set.
					isSoundAlarmChecked = CommonUtil.getBooleanPref(
							context, "SoundAlarm", true);
					isVibrateAlarmChecked = CommonUtil.getBooleanPref(
							context, "VibrateAlarm", true);

					CommonUtil.playFeedback(context, isSoundAlarmChecked,
							isVibrateAlarmChecked);

					try {

						new ScannerApi(activity, context);

						if (CommonUtil.isActivityOnline(activity)) {


							// The code is URL-encoded into the path and also sent as the qrcode
							// parameter, together with the stored user and company codes and the
							// order and goods codes from the intent.
							String url = "https://api.example/mobileapi/v1/logistics/goods/out/verify/"
									+ Uri.encode(scannedCode);

							HashMap<String, Object> parameterMap = new HashMap<String, Object>();
							parameterMap.put("qrcode", scannedCode);
							parameterMap.put("userCd",CommonUtil.getStringPref(context, "userCd", ""));
							parameterMap.put("cmpnyCd",CommonUtil.getStringPref(context, "cmpnyCd", ""));
							parameterMap.put("orderCd", orderCode);
							parameterMap.put("goodsCd", goodsCode);
							HashMap<String, String> headerMap = new HashMap<String, String>();
							headerMap.put("accessToken",CommonUtil.getStringPref(context, "accessToken", ""));


							// A null response is reported as no_info. Any exception in this block
							// is only logged and no toast is shown.
							ApiResponse responseObj = CommonUtils.fetchVerified(parameterMap,headerMap, url, activity, context);
							
							if( responseObj != null ) {

								String status = responseObj.info.status;
								Log.e("verify status >>>", "" + status);

								
								// Only the status "S" counts as verified. Any other status shows
								// the not-recognised toast.
								if (status.equals("S")) {

									if (responseObj.dataset.items.get(0) != null) {

										scanResult = responseObj.dataset.items;
										
										// The count is raised before addItem because addItem
										// lowers it again when the code is already listed. This
										// keeps the count equal to the number of distinct rows.
										scanCount +=1;

										// The row uses the server's qrCd and goodsQty from the
										// first result, not the raw scanned text.
										addItem(scanResult.get(0).get("qrCd").toString(), scanResult.get(0).get("goodsQty").toString());

										// The list, the selection and the count label are updated
										// on the UI thread after the list has changed.
										runOnUiThread(new Runnable() {
											public void run() {
												itemListAdapter.notifyDataSetChanged(); 
												recipeList.setSelection(selectedIndex);
												boxCountView.setText(scanCount.toString());
											}
										});



									} else {
										Toast.makeText(context, R.string.no_rcg_prodcut, Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(context, R.string.no_rcg_prodcut, Toast.LENGTH_SHORT).show();
								}

							} else  {
								Toast.makeText(context, R.string.no_info, Toast.LENGTH_SHORT).show();
							}


						} else {
							Toast.makeText(context, R.string.check_internet, Toast.LENGTH_SHORT).show();
						}

					} catch (Exception e) {
						Log.e("ERROR!! ", "" + e.getMessage());
					}

				} else {
					if( scannedStr == null  ) {
						if (notRecipeToast == null) {
							notRecipeToast = Toast.makeText(context,
									getText(R.string.not_recipe_product),
									Toast.LENGTH_SHORT);
							notRecipeToast.setGravity(Gravity.CENTER, 0, 50);
						} else {
							notRecipeToast.setText(R.string.not_recipe_product);
						}
						notRecipeToast.show();

						return;
					}

					// A code with no recipe delimiter is used as scanned, with nothing cut from
					// it. From here the same verify flow as the recipe branch runs, with extra
					// logging.
					scannedCode = result.getText();
					Log.e("Barcode Scan", ">>>>>>>" + scannedCode);

					// Play a beep sound to the user
					boolean isSoundAlarmChecked = false;
					boolean isVibrateAlarmChecked = false;

					isSoundAlarmChecked = CommonUtil.getBooleanPref(
							context, "SoundAlarm", true);
					isVibrateAlarmChecked = CommonUtil.getBooleanPref(
							context, "VibrateAlarm", true);

					CommonUtil.playFeedback(context, isSoundAlarmChecked,
							isVibrateAlarmChecked);

					try {

						new ScannerApi(activity, context);

						if (CommonUtil.isActivityOnline(activity)) {

							String url = "https://api.example/mobileapi/v1/logistics/goods/out/verify/"
									+ Uri.encode(scannedCode);
							Log.e("ScanCameraActivityMng", "" + url);
							HashMap<String, Object> parameterMap = new HashMap<String, Object>();
							parameterMap.put("qrcode", scannedCode);
							parameterMap.put("userCd",CommonUtil.getStringPref(context, "userCd", ""));
							parameterMap.put("cmpnyCd",CommonUtil.getStringPref(context, "cmpnyCd", ""));
							parameterMap.put("orderCd", orderCode);
							parameterMap.put("goodsCd", goodsCode);

							Log.e("ScanCameraActivityMng", "" + parameterMap);
							HashMap<String, String> headerMap = new HashMap<String, String>();
							headerMap.put("accessToken",CommonUtil.getStringPref(context, "accessToken", ""));


							ApiResponse responseObj = CommonUtils.fetchVerified(parameterMap,headerMap, url, activity, context);
							Log.e(">>>>>>>>", "" + responseObj);

							if( responseObj != null ) {
								String status = responseObj.info.status;
								Log.e("verify status >>>", "" + status);
								Log.e("verify status Key >>>", "" + responseObj.info.statusKey);
								// The rules match the recipe branch: only status "S" with a first
								// result row adds an item. The count is raised before addItem so
								// that a duplicate can undo it.
								if (status.equals("S")) {

									if (responseObj.dataset.items.get(0) != null) {

										scanResult = responseObj.dataset.items;

										Log.e("verify Scan Item : >>",
												"" + scanResult);
										
										scanCount +=1;
										
										addItem(scanResult.get(0).get("qrCd").toString(), scanResult.get(0).get("goodsQty").toString());
										
										runOnUiThread(new Runnable() {
											public void run() {
												
												itemListAdapter.notifyDataSetChanged(); 
												recipeList.setSelection(selectedIndex);
												boxCountView.setText(scanCount.toString());
												
											}
										});
									

									} else {
										Toast.makeText(context, R.string.no_rcg_prodcut, Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(context, R.string.no_rcg_prodcut, Toast.LENGTH_SHORT).show();
								}

							} else  {
								Toast.makeText(context, R.string.no_info, Toast.LENGTH_SHORT).show();
							}


						} else {
							Toast.makeText(context, R.string.check_internet, Toast.LENGTH_SHORT).show();
						}

					} catch (Exception e) {
						Log.e("Request ERROR", "" + e.getMessage());
					}


				}

			}

			@Override
			public void possibleResultPoints(List<ResultPoint> resultPoints) {

				handler = new Handler();
				handler.postDelayed(new Runnable() {

					public void run() {
					}
				}, 5000);

			}

		});

		// Parameter settings
		Intent intent = getIntent();

		if (intent.getStringExtra("isAdminMode") != null) {
			intent.getStringExtra("isAdminMode");
		}

		if (intent.getStringExtra("scanUIType") != null) {
			intent.getStringExtra("scanUIType");
		}

		// These values may be null if the extra is missing. orderCode and goodsCode go into every
		// verify request, and orderCode also forms the confirm URL.
		goodsName = intent.getStringExtra("goodsNm");
		customerName = intent.getStringExtra("cstmrNm");
		orderCode = intent.getStringExtra("orderCd");
		goodsCode = intent.getStringExtra("goodsCd");

		intent.getBooleanExtra("resultBack", false);

		scanGuideMsgs[0] = getString(R.string.userScanGuide_scanMsg3);
		scanGuideMsgs[1] = getString(R.string.userScanGuide_scanMsg4);
		scanGuideMsgs[2] = getString(R.string.userScanGuide_scanMsg5);

		//stop timer
		if (scanTimer != null) {
			scanTimer.cancel();
			scanTimer = null;
		}

		// setting UI
		if (scanTimer == null) {
			settingBtn = findViewById(R.id.setting_btn);
		}

		if (settingBtn != null) {
			settingBtn.setOnClickListener(this);
		}
		
		
		listBtn=findViewById(R.id.list_btn);
		if (listBtn != null) {
			listBtn.setOnClickListener(this);
		}

		// Opens the app guide and finishes this screen, so the scanning session ends.
		Button btnUseGuideClose = findViewById(R.id.checkUsageBtn);
		btnUseGuideClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(ScanCameraActivityMng.this,
						AppGuideActivity.class);
				startActivity(intent);

				finish();

			}
		});

		timeGuideView = findViewById(R.id.btnTimeGuide);
		if (timeGuideView != null) {
			timeGuideView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(context, AppGuideActivity.class);
					// CLEAR_TOP removes any activities above an existing AppGuideActivity in the
					// task before this one finishes.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

					finish();

				}
			});
		}
		
		ImageButton btnBack = findViewById(R.id.btnScanCamearaBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView prodNm=findViewById(R.id.prodNm);
		TextView agencyInfo=findViewById(R.id.agencyInfo);
		prodNm.setText(goodsName);
		agencyInfo.setText(customerName);
		
		managerView = findViewById(R.id.manager);
		// Shows the user name stored under the "getUserNm" preference, or an empty string if none
		// is stored.
		managerView.setText(CommonUtil.getStringPref(context, "getUserNm", ""));
		
		// Every later change to items is followed by notifyDataSetChanged on this adapter.
		itemListAdapter = new RecipeAdapter(items);
		recipeList = findViewById(R.id.recp_list);
		recipeList.setAdapter(itemListAdapter);
		recipeList.requestFocusFromTouch();
		
		boxCountView = findViewById(R.id.boxCount);
		
		Button cmptBtn=findViewById(R.id.cmptBtn);
		
		cmptBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The camera stays paused while completing. Every failure path below resumes it,
				// while success leaves it paused and opens the web view.
				barcodeView.pause();

				int listSize = itemListAdapter.getCount();
				// An empty list shows a dialog instead of a request, and pressing OK resumes the
				// camera.
				if( listSize < 1 ) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("Message").setMessage(R.string.please_scan);
					 
			        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			               
			               activity.runOnUiThread(new Runnable() {    
			                   public void run() {
			                	   
			                	   barcodeView.resume();
			                	   
			                   }                                
			               });          
			   
			            
			            }
			        });
					AlertDialog alert = builder.create();
					alert.show();
				
					
					
				} else {
					
					String accessToken = CommonUtil.getStringPref(context, "accessToken", "");
					
					// Only tells whether a token is stored, never the token itself
					Log.e("access Token : >>>" , accessToken.isEmpty() ? "empty" : "present");

					try {
						new ScannerApi(activity, context);
						
						if (CommonUtil.isActivityOnline(activity)) {

							// The confirm request is keyed by the order code in the path and
							// carries all joined codes in qrcode. It has no orderCd parameter.
							String url = "https://api.example/mobileapi/v1/logistics/goods/out/confirm/"
									+ Uri.encode(orderCode);

							HashMap<String, Object> parameterMap = new HashMap<String, Object>();
							parameterMap.put("qrcode", scannedCodes);
							parameterMap.put("userCd",CommonUtil.getStringPref(context, "userCd", ""));
							parameterMap.put("cmpnyCd",CommonUtil.getStringPref(context, "cmpnyCd", ""));
							parameterMap.put("goodsCd", goodsCode);
							HashMap<String, String> headerMap = new HashMap<String, String>();
							headerMap.put("accessToken",CommonUtil.getStringPref(context, "accessToken", ""));


							ApiResponse responseObj = CommonUtils.fetchVerified(parameterMap,headerMap, url, activity, context);

							if( responseObj != null ) {
								String status = responseObj.info.status;
								Log.e("verify status >>>", "" + status);

								// On success with a first result row, the whole result list is
								// kept as JSON in cmptData before the web view page is opened.
								if( status.equals("S") ) {
									if (responseObj.dataset.items.get(0) != null) {

										List<HashMap<String, Object>> qrcodeList = responseObj.dataset.items;


										cmptData = CommonUtils.toJsonString(qrcodeList);
										Log.e("cmptDataInfo >> ", "" + cmptData);

										String userNm = CommonUtil.getStringPref(context, "getUserNm", "");
										Intent intents = new Intent(context, WebViewActivity.class);
										// The user name is added to the page URL as a query value
										// without encoding.
										intents.putExtra("url", "recipe/recp_out.html?userNm=" + userNm);
										intents.putExtra("isHeaderView", "N");
										startActivity(intents.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

									} else {
										Toast.makeText(ScanCameraActivityMng.this, R.string.no_rcg_prodcut, Toast.LENGTH_SHORT).show();
										barcodeView.resume();
									}

								}else {
									// statusKey "11" shows the av_qnty message, and any other
									// failure shows the generic not-recognised toast.
									if( "11".equals(responseObj.info.statusKey)) {
										Toast.makeText(ScanCameraActivityMng.this, R.string.av_qnty, Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(ScanCameraActivityMng.this, R.string.no_rcg_prodcut, Toast.LENGTH_SHORT).show();
									}
									barcodeView.resume();
								}

							} else  {
								Toast.makeText(ScanCameraActivityMng.this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
								barcodeView.resume();
							}


						} else {
							Toast.makeText(context, R.string.check_internet, Toast.LENGTH_SHORT).show();
							barcodeView.resume();
						}

					}catch (Exception e) {
						Toast.makeText(ScanCameraActivityMng.this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
						Log.e("Request ERROR", "" + e.getMessage());
						barcodeView.resume();
					}
					
				}
				
				
				
			}
		});
		
		
		// Rows slide left to show the delete item made by creator. Taps on it go to
		// MenuItemClickListener, which changes this activity's list and counters.
		recipeList.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
		// Set Menu ListView To Slide
		
		recipeList.setMenuCreator(creator); // Set Menu Creator
		recipeList.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {});

		// Set Reacting The Menu Events
		recipeList.setOnMenuItemClickListener(new MenuItemClickListener(this));

		Date todayDate = Calendar.getInstance().getTime();
		// Formats today's date as a four-digit year, two-digit month and two-digit day joined by
		// dots, using the device's default locale.
		SimpleDateFormat curDateFormat = new SimpleDateFormat("yyyy.MM.dd",
				Locale.getDefault());
		String todayStr = curDateFormat.format(todayDate);
		
		TextView todayTxt=findViewById(R.id.today);
		todayTxt.setText(todayStr);
		
	}

	/**
	 * Appends a row and then undoes the append if the same name is already listed. The caller has
	 * already raised scanCount and relies on this method to lower it again for a duplicate.
	 */
	public void addItem(String name, String quantity) {
		RecipeItem item = new RecipeItem();
		item.title = name;
		item.count = quantity;
		
		items.add(item);
		
		selectedIndex = itemListAdapter.getCount();
		
		
		// The first code is stored with no comma. Later codes are appended after a comma only when
		// contains returns false, so a repeated scan is not joined twice.
		if (!scannedCodes.equals("")) {
			if( scannedCodes.contains(name) == false ) {
				scannedCodes = scannedCodes + "," + name;
			}
		} else {
			scannedCodes = scannedCodes + name;
		}
		
		// A code that is already listed is dropped again and the earlier row selected
		for ( int i = 1; i < items.size(); i++) {
			if(name.equals(items.get(i-1).title)){
				selectedIndex = i-1 ;
				
				items.remove(item); 
				Log.e("mItems", ""+ items.size());
				scanCount -= 1;
			}
			
		}

	}
	
	
	
	/** Called when an activity returns some kind of result. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public void onClick(View v) {
		try {
			if (v != null) {
				switch (v.getId()) {
				// Opens the scan history as a new task and leaves this activity running.
				case R.id.list_btn:
					Intent intents = new Intent(context, ScanHistoryActivity.class);
					startActivity(intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					
					break;

				case R.id.setting_btn:
					// Uses request code 1, the same code as the permission request.
					// onActivityResult only passes both results to the superclass.
					startActivityForResult(new Intent(context, ScanSettingActivity.class), 1);
					break;
				}
			}
		}catch (Exception ex) {
			Log.e("ScanCameraActivityMng", "onClick", ex);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back finishes this activity directly and consumes the event.
		case KeyEvent.KEYCODE_BACK:
			finish();
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Both are assigned in onCreate and used later by the scan callback, addItem and the Complete
	 * button.
	 */
	public RecipeAdapter itemListAdapter;
	public SwipeMenuListView recipeList;
	
	@Override
	public void onResume() {
		super.onResume();
		// Resumes the camera on every resume, to match the pause in onPause.
		barcodeView.resume();
		
		
		boolean isPermitted = true;
		for (String permission : permissions) {
			// Every entry in permissions must be granted, both camera and fine location. A single
			// denied permission clears isPermitted.
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				isPermitted = false;
			}
			
		}

		// Launches PermissionActivity only on the first resume with a missing permission. Later
		// resumes skip it because permissionAsked stays true.
		if (!isPermitted && !permissionAsked) {
			permissionAsked = true;
			Intent intent = new Intent(this, PermissionActivity.class);
			startActivityForResult(intent, 1);
		}
		
		Log.e(ScanCameraActivityMng.class.getSimpleName(), ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> RECIPE");
		
	}
	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pausing here releases the camera whenever the activity leaves the foreground, including
		// while a launched activity is in front.
		barcodeView.pause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Each timer is cancelled and purged only if it has been assigned.
		if (guideTimer != null) {

			guideTimer.cancel();
			guideTimer.purge();
		}
		
		if (alarmTimer != null) {
			alarmTimer.cancel();
			alarmTimer.purge();
		}

		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer.purge();
		}
		
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
		}
	}
	
}
