package app.host;

import androidx.fragment.app.Fragment;

import app.listeners.DateSelectedListener;
import app.tasks.db.TaskList2;
import billing.BillingManager;

/**
 * Host activity of the list, agenda and task screens: pane layout, billing, and list choice.
 * The row-click interface of the same simple name is app.listeners.ItemClickListener.
 */
public interface ItemClickListener {

    boolean isTwoPane();

    BillingManager getPurchaseManager();

    void showList(TaskList2 list);

    void onThemeChanged();

    /**
     * Keeps the edit fragment shown in the detail pane of a two-pane layout.
     */
    default void setEditFragment(Fragment fragment) {
    }

    /**
     * The listener for dates picked in a two-pane layout; by default the activity itself, as in
     * a single-pane layout.
     */
    default DateSelectedListener getDateSelectedListener() {
        return (DateSelectedListener) this;
    }
}
