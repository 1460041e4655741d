package app.scan2;

import com.eldazo.scanner.controller.ScanCameraActivityMng;

public class ListRefreshRunnable implements Runnable {

    public final ScanCameraActivityMng.MenuItemClickListener owner;

    public ListRefreshRunnable(ScanCameraActivityMng.MenuItemClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.outer.adapter.notifyDataSetChanged();
        owner.outer.recipeList.setSelection(owner.outer.selectedIndex);
        owner.outer.boxCountView.setText(owner.outer.scanCount.toString());
    }

}
