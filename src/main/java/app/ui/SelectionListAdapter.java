/*
 * Binds SyncRecord rows to a ListView, each with a label, a title, a checkbox and a background
 * tinted by the record's priority. Checking a box sets the record's enabled flag and adds its
 * timestamp to selectedIds, and unchecking removes it. Callers read the selection through
 * getSelectedIds. Each row view is built once and then reused through a RowHolder stored as the
 * view's tag.
 */
package app.ui;

import app.tasks.db.SyncRecord;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltano.tasks.R;

import java.util.ArrayList;
import java.util.List;

public class SelectionListAdapter extends BaseAdapter {

    private Context context;
    private List items;
    private List allItems;
    private List originalItems;
    private List selectedIds;
    private boolean selectable;

    public SelectionListAdapter(Context context, List items, boolean selectable) {
        this.context = context;
        this.items = new ArrayList();
        this.allItems = new ArrayList();
        this.originalItems = new ArrayList();
        this.items.addAll(items);
        this.allItems.addAll(items);
        this.originalItems.addAll(items);
        this.selectedIds = new ArrayList();
        this.selectable = selectable;
    }

    /**
     * Returns the live list, so later checkbox changes show through a reference already handed
     * out.
     */
    public List getSelectedIds(){
        return selectedIds;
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

    /**
     * Every row reports itself disabled, so the list does not select or click rows; only the
     * checkbox inside a row reacts.
     */
    @Override
    public boolean isEnabled(int position){
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LinearLayout rowView = null;

        // Views are inflated and looked up only when no recycled view is given; otherwise the
        // holder saved in the tag is reused.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = (LinearLayout) inflater.inflate(R.layout.item_selection, parent, false);
            final RowHolder holder = new RowHolder();
            holder.titleView = rowView.findViewById(R.id.title);
            holder.subtitleView = rowView.findViewById(R.id.subtitle);
            holder.rowLayout = rowView.findViewById(R.id.rowLayout);

            holder.checkBox = rowView.findViewById(R.id.selected);

            rowView.setTag(holder);
        } else {
            rowView = (LinearLayout) convertView;
        }

        final SyncRecord record = (SyncRecord) items.get(position);
        final RowHolder holder = (RowHolder) rowView.getTag();

        holder.titleView.setText(record.getLabel());
        holder.subtitleView.setText(record.getTitle());

        // Set before setChecked below, so a recycled checkbox reports to this row's record. When
        // setChecked then changes the box state, the listener runs and keeps selectedIds in step
        // with the record's enabled flag as rows are bound.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                record.setEnabled(holder.checkBox.isChecked());
                if(isChecked){
                    // The contains checks keep each timestamp in the list at most once.
                    if(!selectedIds.contains(record.getTimestamp())){
                        selectedIds.add(record.getTimestamp());
                    }
                }else{
                    if(selectedIds.contains(record.getTimestamp())){
                        selectedIds.remove(record.getTimestamp());
                    }
                }

            }
        });

        if(record.isEnabled()){
            holder.checkBox.setChecked(true);
        }else{
            holder.checkBox.setChecked(false);
        }

        // The selector is loaded on every bind and tinted with the priority value used as a color.
        // SRC_ATOP colors only the drawable's opaque pixels.
        final Drawable backgroundDrawable = parent.getResources().getDrawable(R.drawable.extra_small_rounded_corner_selector);
        backgroundDrawable.setColorFilter(new PorterDuffColorFilter(record.getPriority(), PorterDuff.Mode.SRC_ATOP));
        holder.rowLayout.setBackground(backgroundDrawable);

        return rowView;
    }

    static class RowHolder {
        TextView titleView;
        TextView subtitleView;
        LinearLayout rowLayout;
        CheckBox checkBox;
    }

}
