/*
 * Only resets the stored admin flag when the task is removed, then stops itself.
 */
package com.eldazo.scanner.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.scan.util.CommonUtil;

/**
 * Started by CustomMainActivity. When the user removes the app's task (forced termination), it
 * does what the main screen's double-back exit does: admin mode is dropped unless "checkBoxCheck"
 * is stored as true. Then it stops.
 */
public class ForcedTerminationService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// A missing key reads as false, so admin mode is dropped unless the box was stored as
		// checked.
		if(!CommonUtil.getBooleanPref(this, "checkBoxCheck", false)){
			CommonUtil.putBooleanPref(this, "adminModeVisible", false);
		}
		stopSelf();
	}
}
