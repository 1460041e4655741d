/*
 * Shows a three-page guide. onCreate underlines the skip label. onResume wires the next and
 * previous buttons, each of which hides one page's frame, next-button container, step marker and
 * image and shows the neighbouring page's. skipOnClick and finalNext route the user the same way
 * from two preferences, FirstAppUser (default true) and ToScanCamera (default false). A returning
 * user goes to the scan camera when ToScanCamera is set and otherwise goes back. A first-time user
 * goes to CustomMainActivity and has FirstAppUser cleared, unless ToScanCamera is set, which sends
 * them to the camera and leaves FirstAppUser true.
 */
package com.eldazo.scanner.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.scan.util.CommonUtil;

import com.eldazo.recipe.R;

public class AppGuideActivity extends Activity {
	
	/**
	 * The initializer runs during construction, so this is the activity itself; it is used only
	 * for preference reads and writes.
	 */
	public Context context = AppGuideActivity.this;

	public AppGuideActivity() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recp_guide1);
		
		TextView skipGuide = findViewById(R.id.skipGuide);
		// Rebuilds the label as a SpannableString so the underline can span the whole text, from 0
		// to its length.
		SpannableString content = new SpannableString(skipGuide.getText().toString());
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		skipGuide.setText(content);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Looked up on every resume; the views keep their visibility, so the current page survives
		// a pause.
		final Button nextBtn1 = findViewById(R.id.nextBtn_1);	
		final Button nextBtn2 = findViewById(R.id.nextBtn_2);
		final Button nextBtn3 = findViewById(R.id.nextBtn_3);
		final Button preBtn1 = findViewById(R.id.preBtn_1);
		final Button preBtn2 = findViewById(R.id.preBtn_2);
		final FrameLayout guideFrame1 = findViewById(R.id.guide_frame_1);
		final FrameLayout guideFrame2 = findViewById(R.id.guide_frame_2);
		final FrameLayout guideFrame3 = findViewById(R.id.guide_frame_3);
		final FrameLayout frameLayoutNext = findViewById(R.id.frameLayout_next);
		final FrameLayout frameLayoutNext2 = findViewById(R.id.frameLayout_next2);
		final FrameLayout frameLayoutNext3 = findViewById(R.id.frameLayout_next3);
		final ImageView  step1 = findViewById(R.id.step1);
		final ImageView step2 = findViewById(R.id.step2);
		final ImageView step3 = findViewById(R.id.step3);
		final ImageView guideImg1 = findViewById(R.id.guide_img_1);
		final ImageView guideImg2 = findViewById(R.id.guide_img_2);
		final ImageView guideImg3 = findViewById(R.id.guide_img_3);
		FrameLayout skipFrame = findViewById(R.id.skip_frame);		
				
		// Page 1 to page 2: hides the four page-1 views and shows their page-2 counterparts.
		nextBtn1.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				guideFrame1.setVisibility(FrameLayout.INVISIBLE);
				guideFrame2.setVisibility(FrameLayout.VISIBLE);
				frameLayoutNext.setVisibility(FrameLayout.INVISIBLE);
				frameLayoutNext2.setVisibility(FrameLayout.VISIBLE);
				step1.setVisibility(ImageView.INVISIBLE);
				step2.setVisibility(ImageView.VISIBLE);
				guideImg1.setVisibility(ImageView.INVISIBLE);
				guideImg2.setVisibility(ImageView.VISIBLE);
			}
		});
		
		// Page 2 to page 3, the same swap one page further on.
		nextBtn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				guideFrame2.setVisibility(FrameLayout.INVISIBLE);
				guideFrame3.setVisibility(FrameLayout.VISIBLE);
				frameLayoutNext2.setVisibility(FrameLayout.INVISIBLE);
				frameLayoutNext3.setVisibility(FrameLayout.VISIBLE);
				step2.setVisibility(ImageView.INVISIBLE);
				step3.setVisibility(ImageView.VISIBLE);
				guideImg2.setVisibility(ImageView.INVISIBLE);
				guideImg3.setVisibility(ImageView.VISIBLE);
			}
		});
		
		// Undoes nextBtn1, going back from page 2 to page 1.
		preBtn1.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				guideFrame2.setVisibility(FrameLayout.INVISIBLE);
				guideFrame1.setVisibility(FrameLayout.VISIBLE);
				frameLayoutNext2.setVisibility(FrameLayout.INVISIBLE);
				frameLayoutNext.setVisibility(FrameLayout.VISIBLE);
				step2.setVisibility(ImageView.INVISIBLE);
				step1.setVisibility(ImageView.VISIBLE);
				guideImg2.setVisibility(ImageView.INVISIBLE);
				guideImg1.setVisibility(ImageView.VISIBLE);
			}
		});
		
		// Undoes nextBtn2, going back from page 3 to page 2.
		preBtn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				guideFrame3.setVisibility(FrameLayout.INVISIBLE);
				guideFrame2.setVisibility(FrameLayout.VISIBLE);
				frameLayoutNext3.setVisibility(FrameLayout.INVISIBLE);
				frameLayoutNext2.setVisibility(FrameLayout.VISIBLE);
				step3.setVisibility(ImageView.INVISIBLE);
				step2.setVisibility(ImageView.VISIBLE);
				guideImg3.setVisibility(ImageView.INVISIBLE);
				guideImg2.setVisibility(ImageView.VISIBLE);
			}
		});
		
	}
	
	public void skipOnClick(View view) {
		
		// For example, a returning user (FirstAppUser false) with ToScanCamera true goes to the
		// camera, but with ToScanCamera false just goes back.
		if (!CommonUtil.getBooleanPref(context, "FirstAppUser", true)) {
			if(CommonUtil.getBooleanPref(context, "ToScanCamera", false)) {
				Intent intent = new Intent(AppGuideActivity.this, ScanCameraActivity.class);
				// ToScanCamera works as a one-shot flag: it is cleared before the camera starts,
				// so the next visit to the guide follows the default route.
				CommonUtil.putBooleanPref(context, "ToScanCamera", false);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else {
				// With no camera request, the default back handling leaves the guide.
				onBackPressed();
			}			
		} else if (!CommonUtil.getBooleanPref(context, "ToScanCamera", false)) {
			// FirstAppUser is cleared only on this route, so later visits count as returning.
			CommonUtil.putBooleanPref(context, "FirstAppUser", false);
			// Unlike the camera routes, this intent sets no CLEAR_TOP flag.
			Intent intent = new Intent(AppGuideActivity.this,CustomMainActivity.class);
			startActivity(intent);
			finish();
		} else {
			// A first-time user sent to the camera keeps FirstAppUser true, so the next guide
			// visit is still treated as first-time.
			Intent intent = new Intent(AppGuideActivity.this, ScanCameraActivity.class);
			CommonUtil.putBooleanPref(context, "ToScanCamera", false);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
	
	public void finalNext(View view) {

		// Repeats skipOnClick's routing exactly, so a change to either method has to be mirrored
		// in the other.
		if(!CommonUtil.getBooleanPref(context, "FirstAppUser",true)) {
			if(CommonUtil.getBooleanPref(context, "ToScanCamera", false)) {
				Intent intent = new Intent(AppGuideActivity.this, ScanCameraActivity.class);
				CommonUtil.putBooleanPref(context, "ToScanCamera", false);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else {
				onBackPressed();
			}
			
		} else if(!CommonUtil.getBooleanPref(context, "ToScanCamera", false)) {			
			CommonUtil.putBooleanPref(context, "FirstAppUser", false);
			Intent intent = new Intent(AppGuideActivity.this, CustomMainActivity.class);
			startActivity(intent);
			finish();
			
		} else {
			Intent intent = new Intent(AppGuideActivity.this, ScanCameraActivity.class);
			CommonUtil.putBooleanPref(context, "ToScanCamera", false);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

}
