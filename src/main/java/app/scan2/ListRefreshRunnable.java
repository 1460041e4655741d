/*
 * Refreshes the list screen of the listener's activity: redraws the adapter data, scrolls to
 * selectedIndex and shows scanCount in the box counter. It touches views, so it must run on the UI
 * thread.
 */
package app.scan2;

import com.eldazo.scanner.controller.MenuItemClickListener;

public class ListRefreshRunnable implements Runnable {

    public final MenuItemClickListener listener;

    public ListRefreshRunnable(MenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.itemListAdapter.notifyDataSetChanged();
        listener.activity.recipeList.setSelection(listener.activity.selectedIndex);
        listener.activity.boxCountView.setText(listener.activity.scanCount.toString());
    }

}
