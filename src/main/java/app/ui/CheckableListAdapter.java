/*
 * Shows Location2 entries as rows with a label and a checkbox. Each row's checked flag is kept in
 * a list that runs parallel to items and is indexed by position, so the state outlives view
 * recycling. A checkbox tap only updates that list, and callers read it back through isChecked. A
 * tap elsewhere on the row is passed to the ItemClickListener2 along with the position.
 */
package app.ui;

import app.listeners.ItemClickListener2;
import app.tasks.db.Location2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.taltano.tasks.R;

import java.util.ArrayList;
import java.util.List;

public class CheckableListAdapter extends RecyclerView.Adapter {

    private Context context;
    private List items;

    /**
     * Holds one Boolean per item, filled with false in the constructor. Nothing here resizes it,
     * so only positions that existed at construction can be read or set.
     */
    private ArrayList checkStates = new ArrayList();
    private ItemClickListener2 listener;

    private boolean multiSelect;

    public class CheckableHolder extends RecyclerView.ViewHolder {

        private final TextView labelView;
        private final AppCompatCheckBox checkBox;

        public CheckableHolder(View view) {
            super(view);

            checkBox = view.findViewById(R.id.checkleable_check);
            labelView = view.findViewById(R.id.checkleable_label);
        }
    }

    public CheckableListAdapter(Context context, List items, ItemClickListener2 listener, boolean multiSelect) {

        this.items = items;
        this.context = context;
        this.listener = listener;

        // getItemCount reads items, so items must be assigned before this loop. A null list throws
        // here.
        for (int i = 0; i < getItemCount(); i++) {

            checkStates.add(i, false);
        }

        this.multiSelect = multiSelect;
    }

    public boolean isChecked(int position) {

        // Unboxes the stored Boolean. A position outside the list built in the constructor throws
        // IndexOutOfBoundsException.
        return (boolean)checkStates.get(position);
    }

    public void bindItem(CheckableHolder holder, int position) {

        Location2 location = (Location2)items.get(position);
        holder.labelView.setText(location.getName());
        // Restores the saved flag instead of keeping the recycled checkbox's previous state, so a
        // reused row does not show another item's tick.
        holder.checkBox.setChecked((boolean)checkStates.get(position));

        holder.checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The checkbox has already toggled itself when onClick runs, so isChecked is the
                // new state to record.
                if (holder.checkBox.isChecked()) {

                    checkStates.set(position, true);
                }
                else {

                    checkStates.set(position, false);
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The position is the one captured when this row was bound.
                listener.onItemClick(holder.itemView, position);
            }
        });
    }

    @Override
    public CheckableHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_locations, parent, false);

        return new CheckableHolder(view);
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder only creates CheckableHolder.
        CheckableHolder checkHolder = (CheckableHolder)holder;
        bindItem(checkHolder, position);
    }

}
