/*
 * Shows contacts in a RecyclerView with a checkbox per row and a trailing "load more" row, and
 * filters them by name. The constructor and setItems fill items, allItems and storedItems. The
 * filter searches storedItems and hands its result back through setItems without replacing
 * storedItems, so the master list survives repeated queries. Checkbox state is kept on each
 * TaskContact as its synced flag and in checkedStates by position, which isChecked reads. A
 * contact whose id is "MORE_FLAG" is drawn as the load-more row, and its click goes to the
 * ItemClickListener.
 */
package app.ui;

import app.tasks.db.TaskContact;
import app.tasks.db.TaskLog;

import app.listeners.ItemClickListener;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.taltano.tasks.R;

public class ContactListAdapter extends RecyclerView.Adapter implements Filterable {

    private Context context;

    /**
     * items is what is shown, allItems is the last list set, and storedItems is the master list
     * that a non-empty filter searches and that is restored when the query is empty.
     */
    private ArrayList items;
    private ArrayList allItems;
    private ArrayList storedItems;

    /**
     * One boxed Boolean per adapter position, read by isChecked. It is filled with false for each
     * item on construction and in setItems, then overwritten from each contact's synced flag as
     * rows are bound.
     */
    private ArrayList checkedStates = new ArrayList();

    private ItemClickListener listener;
    protected DisplayImageOptions imageOptions;

    public ContactListAdapter(Context context, ItemClickListener listener, List items) {
        this.context = context;
        this.listener = listener;
        this.items = new ArrayList();
        this.allItems = new ArrayList();
        this.storedItems = new ArrayList();
        this.items.addAll(items);
        this.allItems.addAll(items);
        this.storedItems.addAll(items);

        for(int i=0;i<getItemCount();i++){
            checkedStates.add(i, false);
        }

        // 50dp converted to pixels for the current screen density, e.g. 100 px at density 2.0,
        // used as the corner radius of the rounded avatar.
        float dp = (float) 50;
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources()
                .getDisplayMetrics());
        // The contact drawable is shown while an image loads and when it fails; loaded images are
        // cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.contact).showImageOnFail(R.drawable.contact).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(pixels)).build();
    }

    /**
     * Casts the stored Boolean, so position must be within the entries already added to
     * checkedStates.
     */
    public boolean isChecked(int position){
        return (Boolean) checkedStates.get(position);
    }

    /**
     * Replaces the shown list with a copy of items, and a null list gives an empty one. With
     * retainMaster true the copy also becomes the master list the filter searches. The filter
     * passes false, so a filtered result never narrows the master list.
     */
    public void setItems(List items, boolean retainMaster) {
        this.items = new ArrayList();
        this.allItems = new ArrayList();
        if(items!=null) {
            this.items.addAll(items);
            this.allItems.addAll(items);
        }

        if(retainMaster){
            this.storedItems = new ArrayList();
            if(items!=null) {
                this.storedItems.addAll(items);
            }
        }

        for(int i=0;i<getItemCount();i++){
            checkedStates.add(i,false);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Contact id "MORE_FLAG" marks the load-more row as type 1, and every other contact uses type
     * 0. onCreateViewHolder maps the same values to MoreHolder and ContactHolder.
     */
    @Override
    public int getItemViewType(final int position) {
        TaskContact contact = (TaskContact) items.get(position);

        if(contact.getContactId().equals("MORE_FLAG")) {
            return 1;
        }else{
            return 0;
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                ArrayList objects = new ArrayList();
                List mutableAllItems = new ArrayList();

                // An empty query returns storedItems itself, and setItems copies it. A non-empty
                // query matches names as a case-insensitive substring, always searching
                // storedItems, so a broader query finds every contact that matches it.
                if (constraint == null || constraint.length() == 0) {
                    TaskLog.debug("filter query empty, reverting to stored list: "+storedItems.size());
                    mutableAllItems = storedItems;
                } else {
                    // The query is lowercased here and each name is lowercased below, so "ann"
                    // matches "Joanna".
                    constraint = constraint.toString().toLowerCase();
                    for(TaskContact contact:(ArrayList<TaskContact>) storedItems) {
                        if(contact.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            mutableAllItems.add(contact);
                        }
                    }
                }

                results.count = mutableAllItems.size();
                results.values = mutableAllItems;

                return results;
            }

            // Takes the list built in performFiltering; passing false to setItems keeps
            // storedItems unchanged.
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                List filteredList = (List) results.values;
                setItems(filteredList, false);

            }
         };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final TaskContact contact = (TaskContact) items.get(position);

        // The load-more row needs no binding beyond the click handler its holder sets up.
        if(!contact.getContactId().equals("MORE_FLAG")) {

            final ContactHolder b = (ContactHolder) holder;
            b.titleView.setText(contact.getName());
            if (contact.getEmail() != null && !contact.getEmail().equals("")) {
                ImageLoader.getInstance().displayImage(contact.getEmail(), b.avatarView, imageOptions);
            } else if (contact.getPhotoUri() != null) {
                ImageLoader.getInstance().displayImage(contact.getPhotoUri().toString(), b.avatarView, imageOptions);
            } else {
                ImageLoader.getInstance().displayImage("drawable://" + R.drawable.contact, b.avatarView, imageOptions);
            }

            // The listener is replaced before setChecked below, so on a recycled holder a
            // programmatic check updates this row's contact and position, not the ones bound
            // before.
            b.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    contact.setSynced(b.checkBox.isChecked());
                    if (isChecked) {
                        checkedStates.set(position, true);
                    } else {
                        checkedStates.set(position, false);
                    }

                }
            });

            // Restores the box from the contact's synced flag. When this changes the box state,
            // the listener attached above writes the same value back to the contact and to
            // checkedStates.
            if (contact.isSynced()) {
                b.checkBox.setChecked(true);
                checkedStates.set(position, true);
            } else {
                b.checkBox.setChecked(false);
                checkedStates.set(position, false);
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 0 from getItemViewType gets the contact row layout, and any other type gets the
        // load-more layout.
        if(viewType==0) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false);
            return new ContactHolder(view);
        }
            else{
            View view = LayoutInflater.from(context).inflate(R.layout.item_load_more, parent, false);
            return new MoreHolder(view);
        }
    }

    class ContactHolder extends RecyclerView.ViewHolder{

        private TextView titleView;
        private AppCompatImageView avatarView;
        private AppCompatCheckBox checkBox;

        public ContactHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.txtTitle);
            avatarView = itemView.findViewById(R.id.imgAvatar);
            checkBox = itemView.findViewById(R.id.selected);
        }
    }

    class MoreHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private View rowView;
        private TextView moreLabel;

        public MoreHolder(View itemView) {
            super(itemView);
            this.rowView = itemView;
            moreLabel = itemView.findViewById(R.id.load_more_label);
            itemView.setOnClickListener(this);
        }

        /**
         * Delegates to the listener passed to the adapter; the row passes on no position or data.
         */
        @Override
        public void onClick(View rowView) {
            listener.onItemClick();
        }
    }
}
