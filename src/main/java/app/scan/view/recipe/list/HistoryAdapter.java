/*
 * Adapts the activity's list of DotItem objects to list rows. It keeps the caller's list itself,
 * not a copy, so edits to that list show after the list view refreshes.
 */
package app.scan.view.recipe.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldazo.recipe.R;
import com.eldazo.scanner.controller.ScanHistoryActivity;

import java.util.List;

import app.scan.util.DotItem;

/** Rows of the scan history list: thumbnail, title, subtitle, unread mark and, in edit mode, a check box. */
public class HistoryAdapter extends BaseAdapter {
    public Context context;
    public ScanHistoryActivity activity;
    public List<DotItem> items;

    public HistoryAdapter(Context context, ScanHistoryActivity activity, List<DotItem> items) {
        this.context = context;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes when rows above it are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view below is set each time. A recycled row would otherwise
        // keep the previous item's text, marks and check state.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.scan_history_item, parent, false);
        }
        DotItem item = items.get(position);

        ((ImageView) view.findViewById(R.id.historyThumbnail)).setImageBitmap(item.thumbnail);
        ((TextView) view.findViewById(R.id.historyTitle)).setText(item.title);
        ((TextView) view.findViewById(R.id.historySubtitle)).setText(item.subtitle);
        // The unread mark shows unless readYn is exactly "Y", so null or "N" both show it.
        // INVISIBLE keeps the row layout steady.
        view.findViewById(R.id.historyUnread).setVisibility("Y".equals(item.readYn) ? View.INVISIBLE : View.VISIBLE);

        ImageView checkBox = (ImageView) view.findViewById(R.id.historyCheckBox);
        // GONE frees the check box's space outside edit mode. The image reflects selected whenever
        // the box is shown.
        checkBox.setVisibility(item.checkBoxShown ? View.VISIBLE : View.GONE);
        checkBox.setImageResource(item.selected ? R.drawable.check_box_on : R.drawable.check_box_off);
        return view;
    }
}
