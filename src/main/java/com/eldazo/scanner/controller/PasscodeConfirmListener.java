/*
 * Callback for the passcode confirm dialog. On success it sets the adminModeVisible preference to
 * false and removes the admin category from the screen. Failure does nothing.
 */
package com.eldazo.scanner.controller;

import app.download.location.DownloadListener;
import app.scan.util.CommonUtil;

public class PasscodeConfirmListener implements DownloadListener {
	
	public final PasscodeClickListener clickListener;
	
	public PasscodeConfirmListener(PasscodeClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onSuccess() {
		CommonUtil.putBooleanPref(clickListener.activity.context,"adminModeVisible",false);
		clickListener.screen.removePreference(clickListener.category);
	}

	@Override
	public void onFailure() {}
}
