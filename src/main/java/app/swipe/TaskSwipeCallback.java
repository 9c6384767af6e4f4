package app.swipe;

import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.fragments.detail.InboxFragment;
import app.ui.TaskListAdapter3;

/**
 * Swipes of the inbox review rows: to the right the email is selected to become a task when the
 * snackbar closes, to the left the create-task dialog opens for it. The "load more" row stays.
 */
public class TaskSwipeCallback extends ItemTouchHelper.SimpleCallback {

    private static final int SELECT_COLOR = 0xFF43A047;
    private static final int DIALOG_COLOR = 0xFF1E88E5;

    private final TaskListAdapter3 adapter;
    private final InboxFragment fragment;
    private final Paint paint = new Paint();

    public TaskSwipeCallback(TaskListAdapter3 adapter, InboxFragment fragment) {
        super(0, ItemTouchHelper.START | ItemTouchHelper.END);
        this.adapter = adapter;
        this.fragment = fragment;
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // View type 0 is an email row, 1 the "load more" row.
        if (viewHolder.getItemViewType() != 0 || !fragment.isAdded()) {
            return 0;
        }
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (direction == ItemTouchHelper.END) {
            // selectItem redraws the row.
            adapter.selectItem(position);
        } else {
            adapter.notifyItemChanged(position);
            adapter.showTaskDialog(position);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            CompleteScheduleSwipeCallback.paintUncovered(c, paint, viewHolder.itemView, dX, SELECT_COLOR, DIALOG_COLOR);
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
