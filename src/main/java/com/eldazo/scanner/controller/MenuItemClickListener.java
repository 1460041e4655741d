package com.eldazo.scanner.controller;

import com.baoyz.swipemenulistview.SwipeMenuListView;

public class MenuItemClickListener implements SwipeMenuListView.b_2 {

	public final ScanCameraActivityMng owner;

	public MenuItemClickListener(ScanCameraActivityMng parent) {

		owner = parent;
	}

}
