/*
 * Asks for confirmation when the passcode preference is clicked, keeping the activity, screen and
 * category that PasscodeConfirmListener needs on success.
 */
package com.eldazo.scanner.controller;

import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import app.scan.util.CommonUtil;

import com.eldazo.recipe.R;

public class PasscodeClickListener implements Preference.OnPreferenceClickListener{

		public final ScanSettingActivity activity;
		public final PreferenceScreen screen;
		public final PreferenceCategory category;

		public PasscodeClickListener(ScanSettingActivity activity , PreferenceScreen screen,PreferenceCategory category ){
			this.activity = activity;
			this.screen = screen;
			this.category = category;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) { 
			// The dialog texts come from the activity's string resources. The callback gets this
			// listener so it can reach the screen and the category.
			CommonUtil.showConfirmDialog(activity.context, 
					activity.getString(R.string.menu_set_logout),
					activity.getString(R.string.menu_set_passcode_question),
					new PasscodeConfirmListener(this)
			);
			return true;
		}		
	}
