package app.listeners;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row actions a task list adapter reports to the screen that shows it: clicks, drag start, the
 * drag-enabled flag, the end of a multi-select, and changed tasks (onTasksChanged).
 */
public interface ListActionCallbacks extends RefreshListener {

    boolean onItemClick(int position);

    boolean onItemLongClick(int position);

    void onStartDrag(RecyclerView.ViewHolder viewHolder);

    void setReorderable(boolean reorderable);

    void finishActionMode();
}
