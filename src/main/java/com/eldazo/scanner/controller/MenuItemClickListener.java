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

	public final ScanCameraActivityMng owner;

	public MenuItemClickListener(ScanCameraActivityMng parent) {

		owner = parent;
	}

	/** The delete item: drops the row, counts it down and takes its code off the list sent on Complete. */
	@Override
	public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
		RecipeItem item = owner.items.remove(position);
		owner.scanCount -= 1;
		List<String> codes = new ArrayList<String>(Arrays.asList(owner.scannedCodes.split(",")));
		codes.remove(item.title);
		owner.scannedCodes = TextUtils.join(",", codes);
		owner.runOnUiThread(new ListRefreshRunnable(this));
		return false;
	}

}
