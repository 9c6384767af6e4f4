/*
 * Base RecyclerView adapter that tracks selected positions in a SparseBooleanArray for subclasses
 * to query and toggle. Only clearSelection notifies the view. toggleSelection changes state alone,
 * so callers must refresh the affected row themselves.
 */
package app.ui;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter extends RecyclerView.Adapter {

    private SparseBooleanArray selectedKeys;

    public SelectableAdapter() {

        selectedKeys = new SparseBooleanArray();
    }

    /**
     * The keys are copied before clearing so each formerly selected key can still be passed to
     * notifyItemChanged afterwards.
     */
    public void clearSelection() {

        List<Integer> selectedKeys = this.getSelectedPositions();
        this.selectedKeys.clear();

        for (Integer key : selectedKeys) {

            this.notifyItemChanged(key);
        }
    }

    public int getSelectedCount() {

        return selectedKeys.size();
    }

    public List<Integer> getSelectedPositions() {

        List<Integer> selectedKeysList = new ArrayList<>(selectedKeys.size());

        for (int i = 0; i < this.selectedKeys.size(); i++) {

            // keyAt walks keys in ascending order, so the returned list is sorted.
            selectedKeysList.add(this.selectedKeys.keyAt(i));
        }

        return selectedKeysList;
    }

    public boolean isSelected(int key) {

        return getSelectedPositions().contains(key);
    }

    public void toggleSelection(int key) {

        // Deleting instead of storing false keeps the array's size equal to the number of selected
        // keys, which getSelectedCount returns.
        if (selectedKeys.get(key, false)) {

            selectedKeys.delete(key);
        }
        else {

            selectedKeys.put(key, true);
        }
    }

}
