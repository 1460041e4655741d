/*
 * Stand-in for com.baoyz.swipemenulistview.SwipeMenuCreator of the SwipeMenuListView library
 * (baoyz, MIT), which no registry reachable here serves. Only the members the app uses.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    /** Fills the menu shown behind a list row. */
    void create(SwipeMenu menu);
}
