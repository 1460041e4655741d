/*
 * Shows the scanner guide screen, whose three controls are wired in onResume and so are set again
 * on every resume. The confirm button and the underlined "don't show again" text both open
 * ScanCameraActivity and finish this screen; the latter first stores false under the "setGuide"
 * preference. The back icon opens MenuActivity without finishing, so the guide stays on the back
 * stack.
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
import android.widget.ImageButton;
import android.widget.TextView;

import app.scan.util.CommonUtil;

import com.eldazo.recipe.R;

/**
 * 스캐너 길라잡이 화면 구문
 *
 */

public class scanGuideActivity extends Activity {

    public Context context = this;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recp_main_exp);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Go To Camera
        final Button expOkBtn = findViewById(R.id.expOkBtn);
        expOkBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                //Camera on
                final Intent intent = new Intent(scanGuideActivity.this, ScanCameraActivity.class);
                startActivity(intent);
                // Finishing here keeps the guide from reappearing when the user backs out of the
                // camera.
                finish();
            }
        });

        // 다시보지않기
        final TextView stopGuide = findViewById(R.id.stopMainGuide);
        // The span covers the whole text, from 0 to its length.
        final SpannableString spanString = new SpannableString(stopGuide.getText().toString());
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        stopGuide.setText(spanString);
        stopGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Stored before the camera starts, so the preference is saved even if the camera
                // screen fails to open.
                CommonUtil.putBooleanPref(context, "setGuide", false);

                //Camera on
                final Intent intent = new Intent(scanGuideActivity.this, ScanCameraActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // 뒤로가기
        final ImageButton btnBack = findViewById(R.id.btnMenuBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 메뉴로 돌아가기
                final Intent intent = new Intent(scanGuideActivity.this, MenuActivity.class);
                // finish() is not called, so the guide remains under the menu on the back stack.
                startActivity(intent);
            }
        });
    }

}
