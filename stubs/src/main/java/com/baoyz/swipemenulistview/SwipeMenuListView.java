/*
 * Stand-in for com.baoyz.swipemenulistview.SwipeMenuListView of the SwipeMenuListView library
 * (baoyz, MIT), which no registry reachable here serves. Only the members the app uses: a ListView
 * whose rows show the creator's menu when swiped in the set direction; a tap on a menu item goes
 * to the item-click listener, and the menu closes unless the listener returns true.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class SwipeMenuListView extends ListView {
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = -1;

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        default void onSwipeStart(int position) { }

        default void onSwipeEnd(int position) { }
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnSwipeListener swipeListener;
    private int direction = DIRECTION_LEFT;
    private int openPosition = INVALID_POSITION;
    private int touchPosition = INVALID_POSITION;
    private float downX, downY;

    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    public void setSwipeDirection(int direction) {
        this.direction = direction;
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        // Each row is a plain horizontal LinearLayout holding the adapter's view and a GONE menu
        // strip, not the library's SwipeMenuLayout. Row views returned by getChildAt therefore
        // have this shape.
        super.setAdapter(new ListAdapter() {
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = (LinearLayout) convertView;
                if (row == null) {
                    row = newRow();
                }
                View old = row.getChildCount() > 1 ? row.getChildAt(0) : null;
                View content = adapter.getView(position, old, parent);
                if (content != old) {
                    if (old != null) row.removeViewAt(0);
                    row.addView(content, 0, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                }
                row.setTag(position);
                row.getChildAt(1).setVisibility(position == openPosition ? VISIBLE : GONE);
                return row;
            }

            public int getCount() { return adapter.getCount(); }
            public Object getItem(int position) { return adapter.getItem(position); }
            public long getItemId(int position) { return adapter.getItemId(position); }
            public boolean hasStableIds() { return adapter.hasStableIds(); }
            public int getItemViewType(int position) { return adapter.getItemViewType(position); }
            public int getViewTypeCount() { return adapter.getViewTypeCount(); }
            public boolean isEmpty() { return adapter.isEmpty(); }
            public boolean areAllItemsEnabled() { return adapter.areAllItemsEnabled(); }
            public boolean isEnabled(int position) { return adapter.isEnabled(position); }
            public void registerDataSetObserver(DataSetObserver observer) { adapter.registerDataSetObserver(observer); }
            public void unregisterDataSetObserver(DataSetObserver observer) { adapter.unregisterDataSetObserver(observer); }
        });
    }

    /** A row: the adapter's view, then the menu's items as buttons, hidden until swiped. */
    private LinearLayout newRow() {
        final LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        final SwipeMenu menu = new SwipeMenu(getContext());
        if (menuCreator != null) menuCreator.create(menu);
        LinearLayout menuView = new LinearLayout(getContext());
        for (int i = 0; i < menu.getMenuItems().size(); i++) {
            SwipeMenuItem item = menu.getMenuItems().get(i);
            TextView button = new TextView(getContext());
            button.setText(item.title);
            button.setTextColor(item.titleColor);
            button.setBackground(item.background);
            button.setGravity(Gravity.CENTER);
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    int position = (Integer) row.getTag();
                    if (menuItemClickListener == null || !menuItemClickListener.onMenuItemClick(position, menu, index)) {
                        setMenuOpen(position, false);
                    }
                }
            });
            menuView.addView(button, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        row.addView(menuView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return row;
    }

    private void setMenuOpen(int position, boolean open) {
        if (openPosition != INVALID_POSITION && openPosition != position) setMenuOpen(openPosition, false);
        openPosition = open ? position : INVALID_POSITION;
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row instanceof LinearLayout && Integer.valueOf(position).equals(row.getTag())) {
            ((LinearLayout) row).getChildAt(1).setVisibility(open ? VISIBLE : GONE);
        }
    }

    /**
     * The menu is shown or hidden in one step when the finger lifts after a mostly sideways move
     * past the touch slop. In the library, the menu follows the finger during the move and then
     * animates open or shut.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            touchPosition = pointToPosition((int) downX, (int) downY);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && touchPosition != INVALID_POSITION) {
            float dx = ev.getX() - downX;
            if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                // A sideways swipe: open the row's menu when it goes the set way, close it otherwise.
                if (swipeListener != null) swipeListener.onSwipeStart(touchPosition);
                setMenuOpen(touchPosition, direction == DIRECTION_LEFT ? dx < 0 : dx > 0);
                if (swipeListener != null) swipeListener.onSwipeEnd(touchPosition);
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }
}
