/*
 * Binds a list of RecipeItem objects to list rows, showing each item's title and count in a
 * recycled or newly inflated row layout.
 */
package app.recipe.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldazo.recipe.R;

import java.util.ArrayList;

public class RecipeAdapter extends BaseAdapter {
    private ArrayList<RecipeItem> items = new ArrayList<RecipeItem>();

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
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();

        View view = convertView;

        // Inflates only when no recycled row is passed in; otherwise the old row's text is
        // overwritten.
        if (view == null) {
            // 레이아웃을 inflate하여 convertView 참조 획득.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.recp_listview_item, parent, false);
        }

        // 화면에 표시될 View(Layout이 inflate된)로부터 위젯에 대한 참조 획득
        TextView titleTextView = view.findViewById(R.id.txtTitle);
        TextView countTextView = view.findViewById(R.id.txtCount);

        // Data Set(items)에서 position에 위치한 데이터 참조 획득
        RecipeItem item = items.get(position);

        // 아이템 내 각 위젯에 데이터 반영
        titleTextView.setText(item.title);
        countTextView.setText(item.count);

        return view;
    }

    public RecipeAdapter(ArrayList<RecipeItem> items) {
        // Keeps the caller's list itself, so later changes to it are seen by getCount and getView.
        this.items = items;
    }
}
