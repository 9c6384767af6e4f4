/*
 * A RecyclerView adapter over Task2 rows, where each bind fills a holder with the check state, the
 * title and the formatted due date. A check-box tap goes through toggleCompleted, which writes the
 * change with TaskDao and then asks the TaskUpdateListener to reload. The rows shown change only
 * when setTasks is called. Tasks linked to an inbox item also update that item and start
 * SharingPushService with TYPE 9 and the item's id.
 */
package com.taltano.tasks.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.taltano.tasks.R;
import com.taltano.tasks.aws.SharingPushService;
import com.taltano.tasks.data.InboxItem;
import com.taltano.tasks.task.TaskUpdateListener;

import java.util.List;

import app.schedule.TaskUtils;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

/**
 * Rows of the shared inbox: a check box that completes the task, its title and due date. A task
 * that came from a friend (inbox item) sends its new state back to them.
 */
public class TaskListAdapter extends RecyclerView.Adapter<TaskListAdapter.TaskHolder> {

    private final Activity mActivity;
    private final TaskUpdateListener mListener;
    private List<Task2> mTasks;

    public TaskListAdapter(Activity activity, List<Task2> tasks, int listId, boolean isTablet, boolean reorderable,
            TaskUpdateListener listener, Fragment fragment) {
        mActivity = activity;
        mTasks = tasks;
        mListener = listener;
    }

    public void setTasks(List<Task2> tasks) {
        mTasks = tasks;
        notifyDataSetChanged();
    }

    /**
     * Completes the task of the row, or reopens it when it was completed, then reloads the list.
     */
    public void toggleCompleted(int position) {
        Task2 task = mTasks.get(position);
        Context context = mActivity.getApplicationContext();
        // The new state is the opposite of isStarred(), the same flag that onBindViewHolder shows
        // in the check box.
        boolean completed = !task.isStarred();
        TaskDao db = TaskDao.getInstance(context);
        if (completed) {
            db.completeTask(task.getCategoryId());
        } else {
            db.uncompleteTask(task.getCategoryId());
        }
        // An id of zero or below means the task has no inbox item.
        if (task.getInboxItemId() > 0) {
            InboxItem inboxItem = db.getInboxItem(task.getInboxItemId());
            inboxItem.setCompleted(completed);
            // Reopening clears the completed time back to 0.
            inboxItem.setCompletedTime(completed ? System.currentTimeMillis() : 0);
            db.updateInboxItem(inboxItem);

            Intent pushIntent = new Intent(context, SharingPushService.class);
            // The inbox item id is narrowed to int for the push extra.
            pushIntent.putExtra("ENTITY_ID", (int) inboxItem.getId());
            pushIntent.putExtra("TYPE", 9);
            context.startService(pushIntent);
        }
        db.close();
        // Reloading is left to the listener, and this adapter keeps showing its old list until
        // setTasks is called.
        mListener.updateTasks();
    }

    @Override
    public int getItemCount() {
        return mTasks.size();
    }

    @Override
    public TaskHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TaskHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_inbox_task, parent, false));
    }

    @Override
    public void onBindViewHolder(final TaskHolder holder, int position) {
        Task2 task = mTasks.get(position);
        // The old listener is removed before the recycled check box gets this row's state, and a
        // new one is attached after.
        holder.check.setOnClickListener(null);
        holder.check.setChecked(task.isStarred());
        holder.title.setText(task.getTitle());
        // With no reminder time (0 or below), the due text is emptied so a recycled row shows no
        // stale date.
        holder.due.setText(task.getReminderTime() > 0 ? TaskUtils.formatDate(task.getReminderTime()) : "");
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than captured at bind, so a row that
                // has moved still toggles its own task; NO_POSITION, meaning the row is being
                // removed, is ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    toggleCompleted(position);
                }
            }
        });
    }

    /**
     * Holds the three row views, looked up once for each inflated row.
     */
    static class TaskHolder extends RecyclerView.ViewHolder {

        final CheckBox check;
        final TextView title;
        final TextView due;

        TaskHolder(View itemView) {
            super(itemView);
            check = itemView.findViewById(R.id.inbox_task_check);
            title = itemView.findViewById(R.id.inbox_task_title);
            due = itemView.findViewById(R.id.inbox_task_due);
        }
    }
}
