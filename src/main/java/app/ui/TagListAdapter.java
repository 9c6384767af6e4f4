/*
 * Supplies AdapterView rows from a list of TaskList2 tags. Each row shows the tag name, on a
 * tinted rounded background when the tag has a colour. getItem returns the TaskList2 itself, and
 * the item id is the position. Each getView call inflates a fresh row and hides its delete area.
 */
package app.ui;

import app.tasks.db.TaskList2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltano.tasks.R;

import java.util.List;

public class TagListAdapter extends BaseAdapter {

    private Context context;
    private List items;

    public TagListAdapter(Context context, List tagList) {

        this.context = context;
        this.items = tagList;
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

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout itemLayout;

        TaskList2 item = (TaskList2)items.get(position);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        itemLayout = (LinearLayout) inflater.inflate(R.layout.simple_list_item, parent, false);

        LinearLayout listContainer = itemLayout.findViewById(R.id.list_container);

        TextView titleView = itemLayout.findViewById(R.id.list_title);
        LinearLayout countContainer = itemLayout.findViewById(R.id.list_count_container);

        // A colour of 0 hides the count container and keeps the layout's default background. Any
        // other value shows the container and tints the rounded drawable with SRC_ATOP, which
        // keeps its shape.
        if (item.getColor() != 0) {

            countContainer.setVisibility(View.VISIBLE);

            Resources res = parent.getResources();

            Drawable countBackground = res.getDrawable(R.drawable.rounded_background);

            countBackground.setColorFilter(new PorterDuffColorFilter(item.getColor(), PorterDuff.Mode.SRC_ATOP));
            listContainer.setBackground(countBackground);
        }
        else {
            countContainer.setVisibility(View.GONE);
        }

        titleView.setText(item.getName());

        LinearLayout deleteContainer = itemLayout.findViewById(R.id.delete_container);
        // Hidden on every row, so this adapter offers no delete action.
        deleteContainer.setVisibility(View.GONE);

        return itemLayout;
    }

}
