/*
 * Collects the user's gender and age bracket, saves them to preferences and moves on to the guide
 * or main screen. onCreate wires six age buttons found by generated resource names, plus two
 * gender buttons and the OK button, and all of them write to the shared gender and age fields. It
 * then pre-selects any answers stored earlier. proceedToMain and the back-key handling both depend
 * on privacyCheck from the launching intent: when it is "Y", the screen just finishes back to its
 * caller and back keeps its default behaviour.
 */
package com.eldazo.scanner.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.util.CommonUtils;
import app.scan.util.CommonUtil;
import common.text.util.helper.StrBuilder;

import com.eldazo.recipe.R;

import java.util.Timer;
import java.util.TimerTask;

public class SurveyActivity extends Activity {

	public Activity activity;
	public Context context;
	public ImageButton womanButton, manButton, skipButton;
	public Button okButton;
	public String gender, age, privacyCheck;
	public ImageButton[] ageButtons;
	/**
	 * Set by the first back press and cleared two seconds later by a timer; a second press while
	 * it is set exits the app.
	 */
	public boolean exitPending;
	public TextView headMessage;

	public SurveyActivity() {
		this.activity = this;
		this.context = this;
		this.womanButton = null;
		this.manButton = null;
		this.okButton = null;
		this.skipButton = null;
		this.gender = null;
		this.age = null;
		this.exitPending = false;
		this.privacyCheck = null;
		// Index i holds the button for age (i + 1) + "0", so index 0 is "10" and index 5 is "60".
		this.ageButtons = new ImageButton[6];
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recp_info_check);

		//set bold text for each language
		headMessage = findViewById(R.id.surveyHeadMsg);
		Spannable spannable = (Spannable) headMessage.getText();
		//set korean bold text
		if(CommonUtil.getCurrentLanguage(context).toLowerCase().contains("ko")) {
			// Bold ranges are fixed character offsets into the localized text, 0 to 11 for Korean
			// and 2 to 10 for Chinese; other languages stay plain.
			spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, 11, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		//set chinese bold text
		else if(CommonUtil.getCurrentLanguage(context).toLowerCase().contains("zh")) {
			spannable.setSpan(new StyleSpan(Typeface.BOLD), 2, 10, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}

		TextView skip_btn = findViewById(R.id.skip_btn);
		SpannableString content = new SpannableString(skip_btn.getText().toString());
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		skip_btn.setText(content);

		// The extra "isPrivicyCheck" is read once here; later checks compare it with "Y".
		privacyCheck = CommonUtils.trimSafe(getIntent().getStringExtra("isPrivicyCheck"));
		womanButton = this.findViewById(R.id.btnGenderWoman);
		manButton = this.findViewById(R.id.btnGenderMan);
		for(int i=0; i<ageButtons.length; i++) {
			final int position = i;
			// For example, i = 2 gives "30", so the id "btnAge30" and the drawables "off_30" and
			// "on_30" are looked up by name.
			final String age = (i + 1) + "0";
			ageButtons[i] = this.findViewById(getResources().
					getIdentifier(StrBuilder.concat("btnAge", age), "id", this.context.getPackageName()));
			ageButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// All six buttons are reset to their off image before the clicked one is
					// switched on, so only one bracket looks selected; position and age are the
					// values captured for this button.
					for(int i=0; i<ageButtons.length; i++) {
						String age = (i + 1) + "0";
						ageButtons[i].setImageResource(getResources().
								getIdentifier(StrBuilder.concat("off_", age), "drawable", context.getPackageName()));
					}
					ageButtons[position].setImageResource(getResources().
							getIdentifier(StrBuilder.builder("on_").append(age).toString(), "drawable", context.getPackageName()));
					SurveyActivity.this.age = age;
				}
			});
		}
		okButton = this.findViewById(R.id.btnSurveyOk);

		womanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				womanButton.setImageResource(R.drawable.woman_on);
				manButton.setImageResource(R.drawable.man_off);
				gender = "F";
			}
		});
		manButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				womanButton.setImageResource(R.drawable.woman_off);
				manButton.setImageResource(R.drawable.man_on);
				gender = "M";
			}
		});
		if(this.okButton != null) {
			this.okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String genderValue = gender;
					// Both answers are required, and otherwise a dialog explains the error and the
					// user stays here. On success, the answers and a "firstInputUserInfo" flag are
					// stored before moving on.
					if(genderValue != null && age != null) {
						CommonUtil.putStringPref(context, "userGender", genderValue);
						CommonUtil.putStringPref(context, "userAge", String.valueOf(age));
						CommonUtil.putBooleanPref(context, "firstInputUserInfo", true);
						proceedToMain(SurveyActivity.this);
					} else {
						AlertDialog.Builder ad = new AlertDialog.Builder(context);
						ad.setTitle(context.getString(R.string.recp_survey_pop_tit));
						ad.setMessage(context.getString(R.string.recp_survey_pop_info_err));

						ad.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								if(dialogInterface != null) {
									dialogInterface.dismiss();
								}
							}
						});

						AlertDialog d = ad.create();
						d.show();
					}
				}
			});
		}
		if(this.skipButton != null) {
			this.skipButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder ad = new AlertDialog.Builder(context);
					ad.setTitle(context.getString(R.string.recp_survey_pop_tit));
					ad.setMessage(context.getString(R.string.recp_survey_pop_skip));
					ad.setNegativeButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							proceedToMain(SurveyActivity.this);
						}
					});
					AlertDialog d = ad.create();
					d.show();
				}
			});
		}

		// Restores answers saved earlier, so pressing OK without new taps reuses them. Only the
		// matching button image is switched on.
		gender = CommonUtil.getStringPref(this.context, "userGender", null);
		age = CommonUtil.getStringPref(this.context, "userAge", null);
		if(gender != null) {
			switch(gender) {
				case "F":
					this.womanButton.setImageResource(R.drawable.woman_on);
					break;
				case "M":
					this.manButton.setImageResource(R.drawable.man_on);
					break;
			}
		}
		if(age != null) {
			for(int i=0; i<ageButtons.length; i++) {
				String age = (i + 1) + "0";
				// Compares the stored value with "10" to "60" and stops at the first match; a
				// value outside that set highlights nothing.
				if(this.age.equals(age)) {
					ageButtons[i].setImageResource(getResources().
							getIdentifier(StrBuilder.concat("on_", age), "drawable", context.getPackageName()));
					break;
				}
			}
		}
	}

	public static void proceedToMain(SurveyActivity survey){
		// With privacyCheck "Y", no activity is started and finishing returns to the caller.
		// Otherwise "FirstAppUser", which defaults to true, chooses AppGuideActivity over
		// CustomMainActivity.
		if (!survey.privacyCheck.equals("Y"))
		{
			Intent it;
			if(CommonUtil.getBooleanPref(survey.context, "FirstAppUser", true)){
				it = new Intent(survey.context, AppGuideActivity.class);

			} else
				it = new Intent(survey.context, CustomMainActivity.class);
			survey.startActivity(it);
		}


		survey.activity.finish();

	}

	public boolean handleExit()
	{
		if (this.privacyCheck.equals("Y"))
			return true;

		// The first press shows a toast and opens a 2000 ms window. A second press inside that
		// window sends the task back and kills the process.
		if(!this.exitPending) {
			Toast.makeText(this, R.string.finishApp, Toast.LENGTH_SHORT).show();
			this.exitPending = true;
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					exitPending = false;
				}
			};
			Timer timer = new Timer();
			timer.schedule(timerTask, 2000);
			return false;
		}

		overridePendingTransition(0,  android.R.anim.fade_out);
		moveTaskToBack(true);
		android.os.Process.killProcess(android.os.Process.myPid());

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here unless privacyCheck is "Y", so on the normal path the
		// default back handling never runs.
		if(keyCode == KeyEvent.KEYCODE_BACK && !this.privacyCheck.equals("Y")) {
			handleExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void skipOnClick(View v)
	{

		// "FirstAppUserSurvey" defaults to true and is cleared on the first skip. Only that first
		// skip can open AppGuideActivity, and only while "FirstAppUser" is still true; later skips
		// fall back to onBackPressed.
		if(CommonUtil.getBooleanPref(this.context, "FirstAppUserSurvey", true)) {
			CommonUtil.putBooleanPref(SurveyActivity.this.context, "FirstAppUserSurvey", false);
			if(CommonUtil.getBooleanPref(SurveyActivity.this.context, "FirstAppUser", true)) {
				Intent it;
				it = new Intent(this, AppGuideActivity.class);
				startActivity(it);
				finish();
			} else
				onBackPressed();
		} else
			onBackPressed();

	}

}
