package app.scan2;

import com.eldazo.scanner.controller.MenuItemClickListener;

public class ListRefreshRunnable implements Runnable {

    public final MenuItemClickListener owner;

    public ListRefreshRunnable(MenuItemClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.itemListAdapter.notifyDataSetChanged();
        owner.owner.recipeList.setSelection(owner.owner.selectedIndex);
        owner.owner.boxCountView.setText(owner.owner.scanCount.toString());
    }

}
