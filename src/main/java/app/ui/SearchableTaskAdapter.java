/*
 * Suggests TaskList2 entries as "@" tags while text is typed. TaskFilter finds the word that
 * starts with "@" and keeps the lists whose "@"-prefixed name contains it, ignoring case. The
 * results become filteredItems. getCount, getItem and getView read that list because
 * showingFiltered is set true in the constructor and nowhere else in the class. Once the text
 * already holds a complete tag, the suggestion list is empty.
 */
package app.ui;

import app.schedule.TaskUtils;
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
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltano.tasks.R;

import java.util.ArrayList;
import java.util.List;

public class SearchableTaskAdapter extends BaseAdapter implements Filterable {

    private Context context;

    private List filteredItems = new ArrayList();
    private List items;

    private Filter filter = new TaskFilter();

    /**
     * Holds the last non-null constraint the filter saw. It is written on the filter's worker
     * thread and returned by getQuery.
     */
    private String query = null;

    private boolean showingFiltered;

    public SearchableTaskAdapter(Context context, List taskList) {

        this.context = context;
        this.items = taskList;

        showingFiltered = true;
    }

    public String getQuery() {

        return query;
    }

    @Override
    public int getCount() {

        if (showingFiltered) {
            return filteredItems.size();
        }

        return items.size();
    }

    @Override
    public Filter getFilter() {

        return filter;
    }

    @Override
    public Object getItem(int position) {

        if (showingFiltered) {

          // Returns the list name as a String, not the TaskList2 itself.
          return ((TaskList2) filteredItems.get(position)).getName();
        }

        return ((TaskList2)items.get(position)).getName();
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout itemLayout;

        TaskList2 item = null;

        if (showingFiltered) {
            item = (TaskList2) filteredItems.get(position);
        }
        else {
            item = (TaskList2)items.get(position);
        }

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        itemLayout = (LinearLayout) inflater.inflate(R.layout.simple_list_item, parent, false);

        LinearLayout listContainer = itemLayout.findViewById(R.id.list_container);

        TextView titleView = itemLayout.findViewById(R.id.list_title);

        // A colour of 0 leaves the layout's own background. Any other value tints the rounded
        // drawable with SRC_ATOP, which keeps the drawable's shape and replaces its colour.
        if (item.getColor() != 0) {

            Resources res = parent.getResources();

            Drawable countBackground = res.getDrawable(R.drawable.rounded_background);

            countBackground.setColorFilter(new PorterDuffColorFilter(item.getColor(), PorterDuff.Mode.SRC_ATOP));
            listContainer.setBackground(countBackground);
        }

        titleView.setText(item.getName());

        return itemLayout;
    }

    private class TaskFilter extends Filter {

        /**
         * Runs on Filter's background thread. A null constraint skips all matching and publishes
         * an empty list.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Matches are collected in a new list, which publishResults installs as filteredItems.
            List newItems = new ArrayList();

            TaskUtils.logDebug("checking constraint: " + constraint);

            if (constraint != null) {

                query = constraint.toString();

                String[] constraintParts = constraint.toString().split(" ");

                String filter = "";
                boolean foundTag = false;

                // NOTE: First check if the query simply contains a tag

                for (TaskList2 item : (List<TaskList2>) items) {

                    String listName = "@" + item.getName();

                    if (constraint.toString().toUpperCase().contains(listName.toUpperCase())) {

                        foundTag = true;
                    }
                }

                if (!foundTag) {

                    // When several words start with "@", the last one becomes the filter.
                    for (String part : constraintParts) {

                        if (part.startsWith("@")) {

                            filter = part;
                        }

                        for (TaskList2 item : (List<TaskList2>) items) {

                            String listName = "@" + item.getName();

                            if (part.toUpperCase().equals(listName.toUpperCase())) {

                                foundTag = true;
                            }
                        }
                    }
                }

                // Suggestions are built only when an "@" word was found and no complete tag
                // matched. With lists Work and Home and the text "call @wo", the filter is "@wo"
                // and only Work is kept. The text "call" alone yields no filter and no results.
                if (!filter.equals("") && (foundTag == false)) {

                    if (items != null) {

                        for (int k = 0; k < items.size(); k ++) {

                            if (("@" + ((TaskList2)items.get(k)).getName()).toUpperCase().contains(filter.toUpperCase())) {

                                newItems.add(items.get(k));
                            }
                        }
                    }
                }
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = newItems;
            filterResults.count = newItems.size();

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // publishResults runs on the UI thread and always replaces the list, even with an
            // empty one, so old suggestions disappear. Zero results call notifyDataSetInvalidated
            // instead of notifyDataSetChanged.
            filteredItems = (List) results.values;

            if (results.count > 0) {

                notifyDataSetChanged();
            }
            else {

                notifyDataSetInvalidated();
            }
        }
    }

}
