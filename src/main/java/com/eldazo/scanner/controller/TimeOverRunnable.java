/*
 * Runs on the UI thread, posted by ScanTimeoutTask, and reaches the activity through the task's
 * field, changing its public views, timers and flags directly. The popup's OK button in
 * ScanCameraActivity reverses these steps. An exception stops the remaining steps and is only
 * logged.
 */
package com.eldazo.scanner.controller;

import android.util.Log;
import android.view.View;

import app.scan.util.CommonUtil;

import com.eldazo.recipe.R;

// Shows the scan time-over popup and stops the camera, timers and auto zoom
public class TimeOverRunnable implements Runnable {
    final private ScanTimeoutTask task;

    public TimeOverRunnable(ScanTimeoutTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {

            // onResume reads this preference and, while it is true, hides the popup on resume.
            CommonUtil.putBooleanPref(task.activity.hostContext, "timeOverMsg", true);

            task.activity.infoMsgText = task.activity.findViewById(R.id.tvInfoMsg);
            task.activity.scanGuideText = task.activity.findViewById(R.id.scanGuide);
            task.activity.guideText = task.activity.findViewById(R.id.scanGuideTxt);

            task.activity.timeOverContainer.setVisibility(View.VISIBLE);
            // Cancelling stops the 30-second repeats until restartTimeout schedules a new timer.
            task.activity.timeoutTimer.cancel();
            task.activity.timeoutTimer.purge();

            task.activity.cameraController.stopPreview();

            task.activity.infoTimer.cancel();
            task.activity.infoTimer.purge();
            task.activity.infoMsgText.setVisibility(View.GONE);
            task.activity.infoMsgText.clearAnimation();
            task.activity.scanGuideText.setVisibility(View.GONE);
            task.activity.guideText.setVisibility(View.GONE);

            task.activity.cameraController.setTorch(false);
            task.activity.flashButton.setImageResource(R.drawable.btn_flash);

            // startZoomCycle(false) resets zoom to 0, and clearing autoZoomOn makes any pending
            // cycle step stop.
            task.activity.startZoomCycle(false);
            task.activity.autoZoomButton.setImageResource(R.drawable.btn_auto);
            task.activity.autoZoomOn = false;

            task.activity.flashButton.setEnabled(false);
            task.activity.autoZoomButton.setEnabled(false);

        } catch (Exception e) {
            Log.e(ScanCameraActivity.class.getSimpleName(),
                    ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> startScanTimeOverMessage : " + e.getMessage());
        }
    }
}
