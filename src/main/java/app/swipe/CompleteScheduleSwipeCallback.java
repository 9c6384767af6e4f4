package app.swipe;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.tasks.ui.AbstractTaskListFragment;
import app.ui.TaskListAdapter4;

/**
 * Swipes and drags of the task rows: a swipe to the right completes the task, a swipe to the
 * left opens the date picker to schedule it, and, when enabled, a drag started by the list moves
 * the task; the move is stored once, when the row is dropped.
 */
public class CompleteScheduleSwipeCallback extends ItemTouchHelper.Callback {

    private static final int COMPLETE_COLOR = 0xFF43A047;
    private static final int SCHEDULE_COLOR = 0xFF1E88E5;

    private final TaskListAdapter4 adapter;
    private final AbstractTaskListFragment fragment;
    private final Paint paint = new Paint();
    private boolean dragEnabled;
    private int dragFrom = -1;
    private int dragTo = -1;

    public CompleteScheduleSwipeCallback(TaskListAdapter4 adapter, AbstractTaskListFragment fragment) {
        this.adapter = adapter;
        this.fragment = fragment;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    /**
     * Drags start only from the list's long click (ItemTouchHelper.startDrag).
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only task rows move; headers, footers and event rows stay.
        if (!(viewHolder instanceof SwipeViewHolder) || !fragment.isAdded()) {
            return 0;
        }
        int dragFlags = dragEnabled ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        return makeMovementFlags(dragFlags, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        if (!(target instanceof SwipeViewHolder)) {
            return false;
        }
        if (dragFrom == -1) {
            dragFrom = viewHolder.getAdapterPosition();
        }
        dragTo = target.getAdapterPosition();
        adapter.notifyItemMoved(viewHolder.getAdapterPosition(), dragTo);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        if (direction == ItemTouchHelper.END) {
            adapter.completeTaskAt(position);
        } else {
            // The row comes back while the picker is open.
            adapter.notifyItemChanged(position);
            adapter.showDatePicker(position);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof SwipeViewHolder) {
            ((SwipeViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof SwipeViewHolder) {
            ((SwipeViewHolder) viewHolder).onItemClear();
        }
        if (dragFrom != -1 && dragTo != -1) {
            int from = dragFrom;
            int to = dragTo;
            dragFrom = -1;
            dragTo = -1;
            adapter.moveItem(from, to);
        }
    }

    /**
     * Paints the uncovered part of a swiped row green (complete) or blue (schedule).
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            paintUncovered(c, paint, viewHolder.itemView, dX, COMPLETE_COLOR, SCHEDULE_COLOR);
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Paints the part of a row that a swipe uncovers: endColor for a swipe towards the end,
     * startColor towards the start.
     */
    static void paintUncovered(Canvas c, Paint paint, View itemView, float dX, int endColor, int startColor) {
        int layoutDirectionSign = itemView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? -1 : 1;
        paint.setColor(dX * layoutDirectionSign > 0 ? endColor : startColor);
        if (dX > 0) {
            c.drawRect(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + dX, itemView.getBottom(), paint);
        } else {
            c.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), paint);
        }
    }
}
