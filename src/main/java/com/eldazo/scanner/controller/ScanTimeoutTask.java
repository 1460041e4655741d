/*
 * Runs on a Timer thread and hands the time-over work to the UI thread as a TimeOverRunnable
 * holding this task.
 */
package com.eldazo.scanner.controller;

import java.util.TimerTask;

public class ScanTimeoutTask extends TimerTask {
    public final ScanCameraActivity activity;

    public ScanTimeoutTask(final ScanCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new TimeOverRunnable(this));
    }
}
