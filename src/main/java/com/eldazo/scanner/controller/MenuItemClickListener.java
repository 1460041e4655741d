/*
 * Deletes a row when its swipe-menu item is tapped. It changes state held by the activity: the
 * shared item list, the scan count and the comma-joined code string. It then posts a list refresh
 * to the UI thread.
 */
package com.eldazo.scanner.controller;

import android.text.TextUtils;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.recipe.list.RecipeItem;
import app.scan2.ListRefreshRunnable;

public class MenuItemClickListener implements SwipeMenuListView.OnMenuItemClickListener {

	public final ScanCameraActivityMng activity;

	public MenuItemClickListener(ScanCameraActivityMng activity) {

		this.activity = activity;
	}

	/** The delete item: drops the row, counts it down and takes its code off the list sent on Complete. */
	@Override
	public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
		RecipeItem item = activity.items.remove(position);
		activity.scanCount -= 1;
		// Splits the joined codes into a mutable list, removes the first entry equal to the row's
		// title and joins the rest back. An empty string splits to a single empty entry, which
		// joins back to an empty string.
		List<String> codes = new ArrayList<String>(Arrays.asList(activity.scannedCodes.split(",")));
		codes.remove(item.title);
		activity.scannedCodes = TextUtils.join(",", codes);
		activity.runOnUiThread(new ListRefreshRunnable(this));
		return false;
	}

}
