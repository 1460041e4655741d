/*
 * Runs the scan settings screen built from preferences_v4. It links menu entries to other
 * activities, shows or hides the admin passcode category, and reports whether the sound or vibrate
 * alarm settings changed. A shared-preference listener sets two change flags; it is registered in
 * onResume and removed in onPause. onBackPressed and onActivityResult copy those flags into the
 * result intent. The admin category stays only while the adminModeVisible preference is true, and
 * tapping the header title repeatedly opens AdminModeActivity.
 */
package com.eldazo.scanner.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.scan.util.CommonUtil;

import com.talbemex.dms.readers.Manager;
import com.eldazo.recipe.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 스캔 설정 화면.
 * <p/>
 * 소리·진동 알림 설정의 변경 여부를 결과로 돌려주고, 앱 가이드·사용자 정보·앱 버전 메뉴와
 * 관리자 모드 진입을 제공한다.
 */
@SuppressLint("SourceLockedOrientationActivity")
public class ScanSettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public ProgressDialog progressDialog;
    public Context context = null;

    /**
     * Set to true by onSharedPreferenceChanged and never reset here. Once its key changes during
     * this activity's life, the flag stays true in every result it returns.
     */
    public boolean soundAlarmChanged = false;
    public boolean vibrateAlarmChanged = false;
    /**
     * Counts header title taps. A timer started on the first tap resets it to 0 after five
     * seconds.
     */
    public int adminTapCount = 0;

    public ScanSettingActivity() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                Bundle bundle = msg.getData();
                String title = bundle.getString("title");

                progressDialog.setMessage(title);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both result paths put the same two extras with RESULT_OK, so the caller sees the flags
        // whichever way this screen returns.
        data.putExtra("SoundAlarmChanged", soundAlarmChanged);
        data.putExtra("VibrateAlarmChanged", vibrateAlarmChanged);
        setResult(Activity.RESULT_OK, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {

        // A fresh intent carries the flags. setResult has to run before super.onBackPressed
        // finishes the activity, or the flags would not reach the caller.
        Intent intent = new Intent();
        intent.putExtra("SoundAlarmChanged", soundAlarmChanged);
        intent.putExtra("VibrateAlarmChanged", vibrateAlarmChanged);
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        context = this;

        // The preference hierarchy has to be loaded before findPreference and getPreferenceScreen
        // are used below.
        addPreferencesFromResource(R.xml.preferences_v4);
        setContentView(R.layout.preferences_main);
        try {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException e) {
            // 방향 고정이 허용되지 않는 경우 무시
        }

        Manager dmsManager = Manager.getInstance();
        Log.e("ScanPreferenceActivity", new StringBuilder("SDK version: ").append(dmsManager.getSdkVersion()).append(", KB version: ").append(dmsManager.getCameraSettingsKBVersion()).toString());
        Log.e("ScanPreferenceActivity", "KB version: " + dmsManager.getCameraSettingsKBVersion());
        Log.e("ScanPreferenceActivity", "KB rule name selected: " + dmsManager.getCameraSettingsKBCurrentRuleName());

        // back 버튼이 눌렸을 때에 처리할 동작을 지정한다.
        ImageButton backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanSettingActivity.this.onBackPressed();
            }
        });

        PreferenceCategory adminCateg = (PreferenceCategory) findPreference("AdminPasscode");
        PreferenceScreen prefScreen = getPreferenceScreen();

        // With no stored value the default false applies, so the admin category is removed.
        // Otherwise the Passcode entry gets a listener that can remove the same category after the
        // user confirms.
        if (!CommonUtil.getBooleanPref(context, "adminModeVisible", false)) {
            prefScreen.removePreference(adminCateg);
        } else {
            final Preference passcodePref = findPreference("Passcode");
            passcodePref.setOnPreferenceClickListener(new PasscodeClickListener(this, prefScreen, adminCateg));
        }

        // 타이틀을 5초 안에 여러 번 누르면 관리자 모드 화면으로 진입한다.
        TextView title = findViewById(R.id.txtHeaderTitle);

        title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps count only while admin mode is hidden.
                if (!CommonUtil.getBooleanPref(ScanSettingActivity.this.context, "adminModeVisible", false)) {
                    // Taps one to five raise the count to 5, so the sixth tap within five seconds
                    // of the first opens AdminModeActivity. The count stays at 5 until the timer
                    // clears it, so further taps in that window open it again.
                    if (adminTapCount == 5) {
                        Intent adminIntent = new Intent(context, AdminModeActivity.class);
                        // CLEAR_TOP brings an existing instance of the target forward and clears
                        // the activities above it instead of stacking another copy.
                        adminIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(adminIntent);
                    } else {
                        adminTapCount++;

                        // Only the first tap of a run schedules the reset, so the five-second
                        // window is measured from that tap, not from the latest one.
                        if (adminTapCount == 1) {
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    adminTapCount = 0;
                                }
                            };

                            Timer timer = new Timer();
                            timer.schedule(task, 5000);
                        }
                    }
                }
            }
        });

        Preference appGuidePref = findPreference("AppGuide");
        appGuidePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference pref) {
                Intent intentGuide = new Intent(context, AppGuideActivity.class);
                intentGuide.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentGuide);
                return true;
            }
        });

        Preference userInfoPref = findPreference("UserInfo");
        userInfoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference pref) {
                Intent intentSurvey = new Intent(context, SurveyActivity.class);
                intentSurvey.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentSurvey.putExtra("isPrivicyCheck", "Y");
                startActivity(intentSurvey);
                return true;
            }
        });

        Preference appVerPref = findPreference("AppVersion");
        String appVersionTitle = "Ver " + CommonUtil.getAppVersion(context);
        if (appVerPref != null) {
            // The title is "Ver " plus the app version. When the MarketVersion preference is "Y"
            // (default "N"), the MarketVersionInfo preference is added in parentheses.
            if (CommonUtil.getStringPref(context, "MarketVersion", "N").equals("Y")) {
                appVersionTitle += " (" + CommonUtil.getStringPref(context, "MarketVersionInfo", "") + ")";
            }
            appVerPref.setTitle(appVersionTitle);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so the change flags record only edits made while
        // this screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every changed key is logged, but only SoundAlarm and VibrateAlarm set a flag. Changing a
        // setting back to its old value still leaves the flag true.
        Log.e("ScanPreferenceActivity", key + ": " + sharedPreferences.getBoolean(key, false));
        if (key.equals("SoundAlarm")) {
            soundAlarmChanged = true;
        } else if (key.equals("VibrateAlarm")) {
            vibrateAlarmChanged = true;
        }
    }

}
