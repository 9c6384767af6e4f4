/*
 * Drives a RecyclerView of mixed rows built from one list of Task2 objects, where each item's
 * getSequence() value picks the row type: task rows, calendar events, multi-day tasks, headers,
 * sections, a loading row, an action row and a footer. Both constructors read display settings
 * from the "SETTINGS" preferences and the theme, then binding fills each row from its Task2 and
 * from those settings. Ticking a checkbox either removes a finished task, with the rows that
 * follow it in its group, or marks a repeating instance done, then refreshes notifications and
 * widgets. Row clicks open a calendar app, a subtask list, a detail screen or an edit sheet.
 * Reordering and refreshes go through TaskDao and the sync service.
 */
package app.ui;

import app.host.ItemClickListener;
import app.listeners.ListActionCallbacks;
import app.listeners.AttachSource;
import app.listeners.ListOptions;
import app.listeners.ListDataSource;
import app.listeners.SyncListener;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.notify.TaskNotifications;
import app.recurrence.DueDatePickerSheet;
import app.recurrence.EditTaskBottomSheet;
import app.schedule.RepeatCalculator;
import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;
import app.swipe.SwipeViewHolder;
import app.tasks.db.Range;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskDetails;
import app.tasks.ui.TaskListFragment2;
import app.tasks.ui2.TaskDetailFragment;

import com.taltano.tasks.R;
import com.taltano.tasks.TasksApplication;
import com.taltano.tasks.service.TasksWebService;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Adds per-row binding, completion handling and navigation on top of TaskListAdapter. Names such
 * as tasks, checkedStates, context, completedTasks, selectionMode and displayMode are not declared
 * here, so they are inherited state that this class and the base class share; tasks and
 * checkedStates are index-aligned, one entry per adapter position.
 */
public class TaskListAdapter4 extends TaskListAdapter {

    /**
     * Left margin in pixels for one nesting level, converted from 30dp in the constructor;
     * onBindViewHolder multiplies it by a task's getRevision().
     */
    private int indentWidth;

    /**
     * When true, bindCompletion is skipped and the strike-through is drawn straight from
     * isStarred(), so rows cannot be ticked.
     */
    private boolean readOnly;
    /**
     * Makes rows show start dates instead of due dates, enables divider updates, and counts as a
     * reminder-date view in bindCompletion.
     */
    private boolean reorderable;

    /**
     * Set from TaskUtils.is24HourFormat at construction and passed unchanged to bindStartDate and
     * bindDueDate.
     */
    private boolean showNotes;
    /**
     * From the SHOW_NOTES_IN_LIST preference; gates note text on task rows and on calendar event
     * rows.
     */
    private boolean showNoteText;
    /**
     * From SHOW_TODAY_DONE_NOTIFICATION; checkSyncPrompt runs only when this is true and every
     * task is complete.
     */
    private boolean showTodayDoneNotification;
    /**
     * Resolved from the theme's colorPrimaryDark attribute; used as the badge color for special
     * lists.
     */
    private int accentColor;
    /**
     * Cached READ_CONTACTS grant; the update methods re-check it while it is false, so a later
     * grant is picked up but a revoke is not.
     */
    private boolean hasContactsPermission;

    /**
     * Creates the adapter for a list of tasks.
     * @param activity
     * @param taskList
     * @param viewMode
     * @param isTablet
     * @param readOnly
     * @param reorderable
     */
    public TaskListAdapter4(AppCompatActivity activity, List<Task2> taskList,
                            int viewMode, boolean isTablet, boolean readOnly, boolean reorderable,
                            boolean subtasksCollapsed,
                            ListActionCallbacks taskActivity,
                            ListOptions optionsView,
                            AttachSource attachDelegate,
                            SyncListener dataDelegate,
                            ListDataSource endDelegate) {

        // The base adapter receives the activity and its WindowManager before any field here is
        // set, so context-dependent calls below rely on state the base constructor sets up.
        super(activity, activity.getWindowManager());

        this.viewMode = viewMode;

        TaskUtils.logDebug("ListRecylerAdapter.create(" + taskList.size() + ")");

        this.tasks = taskList;
        this.isTablet = isTablet;
        // Any value the helper returns is kept as-is and is only forwarded to the date binders.
        this.showNotes = TaskUtils.is24HourFormat(context);
        this.readOnly = readOnly;
        this.reorderable = reorderable;
        this.subtasksCollapsed = subtasksCollapsed;

        this.activity = activity;
        this.adapterCallback = taskActivity;
        this.delegateHelper = attachDelegate;
        this.dataSource = dataDelegate;
        this.delegateSource = endDelegate;

        // Reset selections.
        for (int x = 0; x < getItemCount(); x++) {
            // Appends one false per task so that the later checkedStates.set(position, ...) calls
            // in bindCompletion stay within range for every position in tasks.
            this.checkedStates.add(x, false);
        }

        this.selector = optionsView;

        this.activity = activity;
        this.inflater = activity.getLayoutInflater();

        // All settings come from the private "SETTINGS" file and are read once, so changing them
        // later needs a new adapter.
        SharedPreferences sp = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        showNoteText = sp.getBoolean("SHOW_NOTES_IN_LIST", true);
        // Default -1 keeps displayMode non-positive, so moveItem skips the server sync unless a
        // positive value is stored.
        displayMode = sp.getInt("CURRENT_ACCOUNT_ID", -1);
        showTodayDoneNotification = sp.getBoolean("SHOW_TODAY_DONE_NOTIFICATION", true);
        flagged = sp.getBoolean("DISPLAY_DETAIL_SCREEN", false);
        selectionMode = sp.getBoolean("SHOW_COMPLETES", false);
        showDetails = sp.getBoolean("GTASKS_EXPORT", true);

        String theme = sp.getString("CURRENT_THEME", "LIGHT");

        // Only an exact "DARK" sets hasMore; any other stored theme, or the "LIGHT" default,
        // leaves it unchanged.
        if (theme.equals("DARK")) {
            hasMore = true;
        }

        // Checked once here; bindContacts is called only while this grant is held.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            hasContactsPermission = true;
        }

        TypedValue typedValue = new TypedValue();
        // The final argument true resolves references, so typedValue.data holds the color value
        // itself rather than a resource id.
        context.getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        accentColor = typedValue.data;

        // Example: on a screen with density 2.0, 30dp becomes 60 pixels, so a task with revision 2
        // is indented by 120 pixels.
        indentWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  30,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Same setup as the first constructor, but it also takes the caller's list of selected tasks,
     * which isSelected consults when rows are bound.
     */
    public TaskListAdapter4(AppCompatActivity activity, List<Task2> taskList, List<Task2> selectedTasks,
                            int viewMode, boolean isTablet, boolean readOnly, boolean reorderable,
                            boolean subtasksCollapsed,
                            ListActionCallbacks taskActivity,
                            ListOptions optionsView,
                            AttachSource attachDelegate,
                            SyncListener dataDelegate,
                            ListDataSource endDelegate) {

        super(activity, activity.getWindowManager());

        this.viewMode = viewMode;

        TaskUtils.logDebug("ListRecylerAdapter.create(" + taskList.size() + ")");

        this.tasks = taskList;
        // The list reference is stored, not copied, so later changes the caller makes to it show
        // up in the highlighting.
        this.selectedItems = selectedTasks;
        this.isTablet = isTablet;
        this.showNotes = TaskUtils.is24HourFormat(context);
        this.readOnly = readOnly;
        this.reorderable = reorderable;
        this.subtasksCollapsed = subtasksCollapsed;

        this.activity = activity;
        this.adapterCallback = taskActivity;
        this.delegateHelper = attachDelegate;
        this.dataSource = dataDelegate;
        this.delegateSource = endDelegate;

        // Reset selections.
        for (int x = 0; x < getItemCount(); x++) {
            this.checkedStates.add(x, false);
        }

        this.selector = optionsView;

        this.activity = activity;
        this.inflater = activity.getLayoutInflater();

        SharedPreferences sp = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        showNoteText = sp.getBoolean("SHOW_NOTES_IN_LIST", true);
        displayMode = sp.getInt("CURRENT_ACCOUNT_ID", -1);
        showTodayDoneNotification = sp.getBoolean("SHOW_TODAY_DONE_NOTIFICATION", true);
        flagged = sp.getBoolean("DISPLAY_DETAIL_SCREEN", false);
        selectionMode = sp.getBoolean("SHOW_COMPLETES", false);
        showDetails = sp.getBoolean("GTASKS_EXPORT", true);

        String theme = sp.getString("CURRENT_THEME", "LIGHT");

        if (theme.equals("DARK")) {
            hasMore = true;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            hasContactsPermission = true;
        }

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        accentColor = typedValue.data;

        indentWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  30,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Hands the task and its old position to stage together with completedTasks, then drops it
     * from tasks. Because later rows shift up by one, the caller can keep reading the same index
     * to reach the next row.
     */
    private void stashItem(int textViewPosition) {
        stage(completedTasks, textViewPosition, tasks.get(textViewPosition));
        // Remove completed items from the list for now.
        this.tasks.remove(textViewPosition);
        // Tells the RecyclerView about the single removal so it can animate it; the following
        // positions renumber automatically.
        notifyItemRemoved(textViewPosition);
    }

    /**
     * Wires the checkbox and paints the title for one task row. It works out the instance date for
     * repeating tasks, installs a click listener that completes or reopens the task, then sets the
     * checkbox state, strike-through, text color and tint from the stored completion. It writes
     * checkedStates at the given position, so that index must exist.
     */
    private void bindCompletion(final TaskViewHolder holder, final Task2 task, final int textViewPosition) {

        Calendar start = Calendar.getInstance();
        // Views -14 and -15, and reorderable lists, key a repeating task to its stored reminder
        // time; every other view uses the next computed instance.
        boolean isReminderDate = (reorderable || viewMode == -14
                || viewMode == -15);
        if (task.getRepeatType() > 0) {
            if (isReminderDate) {
                start.setTimeInMillis(task.getReminderTime());
            }
            else {
                // Replaces the "now" calendar with the next instance, which is the date checked
                // against TaskDao further down.
                start = getNextInstanceCalendar(task);
            }
        }

        if (!readOnly) {
            holder.completeCheckBox.setVisibility(View.VISIBLE);

            // The listener runs long after binding, so it reads the holder's live position instead
            // of trusting the captured argument.
            final View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A row being removed or not yet laid out reports NO_POSITION, and indexing
                    // tasks with it would fail.
                    int textViewPosition = holder.getAdapterPosition();
                    if (textViewPosition == RecyclerView.NO_POSITION) {
                        return;
                    }

                    // The checkbox has already toggled when onClick fires, so isChecked() gives
                    // the state the user just chose.
                    if (holder.completeCheckBox.isChecked()) {
                        task.setStarred(true);
                        // Only a one-off task in a view where selectionMode is false leaves the
                        // list; repeating tasks, or any task while selectionMode is true, stay and
                        // are just marked complete.
                        if (task.getRepeatType() == 0 && !selectionMode) {
                            stashItem(textViewPosition);

                            // The completed task's getCategoryId() is the key; following rows
                            // whose getProgress() equals it are treated as its children and
                            // stashed with it.
                            int groupId = task.getCategoryId();
                            // Now process subtasks and adjust views
                            Task2 nextTask = null;
                            // After the stash the next row, if one exists, now sits at the same
                            // index. Example: ticking position 3 of 6 leaves 5 rows, 5 >= 4 holds,
                            // and the old position 4 is read from index 3.
                            if (tasks.size() >= textViewPosition + 1) {
                                nextTask = tasks.get(textViewPosition);
                                TaskUtils.logDebug("Next Task: " + nextTask.getTitle());

                            }
                            // A matching first row is stashed here, and the loop below keeps
                            // stashing at the same index until a row with another getProgress()
                            // value or the end of the list is reached.
                            if (nextTask != null && nextTask.getProgress() == groupId) {

                                TaskUtils.logDebug("Adding child to Completed: " + tasks.get(textViewPosition).getTitle());
                                stashItem(textViewPosition);
                            }
                            while (tasks.size() >= textViewPosition + 1) {
                                nextTask = tasks.get(textViewPosition);
                                TaskUtils.logDebug("Next Task: " + nextTask.getTitle());
                                if (nextTask == null || nextTask.getProgress() != groupId) {
                                    break;
                                }
                                TaskUtils.logDebug("Adding child to Completed: " + tasks.get(textViewPosition).getTitle());
                                stashItem(textViewPosition);
                            }

                            // Called once after the whole group is gone, not once per stashed row.
                            showCompletedSnackbar();
                            // Reordering is switched off on the host once a task has been removed
                            // this way.
                            adapterCallback.setReorderable(false);
                        }
                        else {

                            TaskUtils.logDebug("Repeating Date: " + TaskUtils.formatDateMonthDay(task.getReminderTime()));
                            // Repeating or kept rows are updated in place: the instance is marked
                            // done and the cached state is set before the row is rebound.
                            markComplete(task);
                            if (textViewPosition >= 0) {
                                // The size check guards against checkedStates being shorter than
                                // tasks, for example right after the list was swapped.
                                if (textViewPosition + 1 <= checkedStates.size()) {
                                    checkedStates.set(textViewPosition, true);
                                }
                                notifyItemChanged(textViewPosition);
                            }
                        }
                    }
                    else {
                        // Unticking reverses completion for any task type; the row stays in the
                        // list and is rebound with the cleared state.
                        markIncomplete(task);
                        task.setStarred(false);
                        if (textViewPosition >= 0) {
                            if (textViewPosition + 1 <= checkedStates.size()) {
                                checkedStates.set(textViewPosition, false);
                            }
                            notifyItemChanged(textViewPosition);
                        }
                    }

                    // These refreshes run after every tick or untick, whichever branch above was
                    // taken.
                    TaskNotifications.showTodayNotification(context);
                    TaskUtils.refreshWidgets(context);
                    WidgetRefresher.broadcastRefreshContent(context);

                    // selector may be null; reorderable lists skip the progress refresh, while
                    // one-off tasks with a positive group id also ask it to sync by category id.
                    if (selector != null) {
                        if (!reorderable) {
                            selector.refreshProgress();
                        }
                        if (task.getRepeatType() == 0 && task.getGroupId() > 0) {
                            selector.syncTask(task.getCategoryId());
                        }
                    }

                    // When selectionMode is on, the list is not reorderable and every task is
                    // done, the sync prompt is offered if the preference allows it.
                    if (selectionMode && !reorderable && allTasksComplete()) {
                        if (showTodayDoneNotification) {
                            checkSyncPrompt();
                        }
                    }
                }
            };
            holder.completeCheckBox.setOnClickListener(null);
            // Each bind installs a fresh listener so its closure captures this row's current task
            // and not one from an earlier, recycled bind.
            holder.completeCheckBox.setOnClickListener(clickListener);
        }

        if (task.getRepeatType() > 0) {

            TaskUtils.logDebug(task.getTitle() + " - repeating task");
            TaskUtils.logDebug("Next instance: " + TaskUtils.formatDateMonthDay(start.getTimeInMillis()));

            boolean isComplete = false;
            // A recurrence rule, when present, decides completion by its isEnabled() flag;
            // otherwise TaskDao is asked about the instance's year and day of year (for example
            // day 64), so each occurrence is tracked separately.
            if (task.getRecurrenceRule() != null) {
                isComplete = task.getRecurrenceRule().isEnabled();
            } else {
                isComplete = TaskDao.getInstance(context).isRepeatingTaskComplete(task,
                        start.get(Calendar.YEAR),
                        start.get(Calendar.DAY_OF_YEAR));
            }

            // Completed instances get strike-through and the done color; the else branch clears
            // only the strike-through bit and keeps the other paint flags.
            if (isComplete) {
                TaskUtils.logDebug("Complete");
                checkedStates.set(textViewPosition, true);
                holder.titleText.setPaintFlags(holder.titleText.getPaintFlags() |
                        Paint.STRIKE_THRU_TEXT_FLAG);
                holder.titleText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.task2_done)));
            } else {
                TaskUtils.logDebug("Not Complete");
                checkedStates.set(textViewPosition, false);
                holder.titleText.setPaintFlags(holder.titleText.getPaintFlags() &
                        (~Paint.STRIKE_THRU_TEXT_FLAG));
                holder.titleText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.dark)));
            }
            // Tint priority is: red when a reminder is due and the view uses reminder dates, then
            // the all-day color, then the accent color when complete, otherwise the plain icon
            // color.
            if (task.isReminderDue() && isReminderDate) {
                holder.completeCheckBox.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.red)));
            }
            else if (task.isAllDay()) {
                holder.completeCheckBox.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.checkbox_unchecked_all_day_color)));
            }
            else if (isComplete) {
                holder.completeCheckBox.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)));
            }
            else {
                holder.completeCheckBox.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.icons)));
            }
        }
        /*
         * Single instance task: strike through and tint by completion state.
         */
        else {

            // One-off tasks use isStarred() as their completion flag, matching the setStarred
            // calls in the click listener above.
            if (task.isStarred()) {
                checkedStates.set(textViewPosition, true);
                holder.titleText.setPaintFlags(holder.titleText.getPaintFlags() |
                        Paint.STRIKE_THRU_TEXT_FLAG);
                holder.titleText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.task2_done)));
            } else {
                checkedStates.set(textViewPosition, false);
                holder.titleText.setPaintFlags(holder.titleText.getPaintFlags() &
                        (~Paint.STRIKE_THRU_TEXT_FLAG));
                holder.titleText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.dark)));
            }
            // Red is used only while getCompletedAt() is not positive, so a finished task with a
            // due reminder falls through to the other tints.
            if (task.isReminderDue() && task.getCompletedAt() <= 0) {
                holder.completeCheckBox.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.red)));
            }
            else if (task.isAllDay()) {
                holder.completeCheckBox.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.checkbox_unchecked_all_day_color)));
            }
            else if (task.isStarred()) {
                holder.completeCheckBox.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)));
            }
            else {
                holder.completeCheckBox.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.icons)));
            }
        }
        // The checkbox mirrors the entry just written above, which keeps recycled views from
        // showing the previous row's state.
        holder.completeCheckBox.setChecked((Boolean) checkedStates.get(textViewPosition));
    }

    /**
     * Chooses where a tapped row leads. Event rows (sequence 1) open in the device calendar; other
     * rows open a subtask list when they have subtasks and subtasksCollapsed is false, a detail
     * screen for repeating tasks, or an edit bottom sheet otherwise. Nothing happens when activity
     * is null.
     */
    private void openTask(Task2 task) {

        if (activity != null) {

            TasksApplication application = (TasksApplication) activity.getApplication();

            // The event URI is CalendarContract.Events.CONTENT_URI with the event id appended, and
            // the begin and end extras come from the event's details.
            if (task.getSequence() == 1) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Content URI of Calendar Event
                Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
                builder.appendPath(Long.toString(task.getDetails().getId()));
                intent.setData(builder.build());
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, task.getDetails().getStartDate().getMillis());
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, task.getDetails().getEndDate().getMillis());
                // NEW_TASK together with CLEAR_TOP and SINGLE_TOP reuses any existing calendar
                // screen, and NO_HISTORY keeps it off the back stack once the user leaves it.
                int flags = Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
                intent.setFlags(flags);
                // Calendar Intent
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException err) {
                    Toast t = Toast.makeText(context, "No calendar app installed",
                            Toast.LENGTH_LONG);
                    t.show();
                }
            } else {
                // The count of subtasks under this category id decides the first branch below;
                // zero falls through to the detail or edit screens.
                int groupId = TaskDao.getInstance(context).countSubtasks(task.getCategoryId());

                boolean isTwoPane = false;
                // Activities that do not implement ItemClickListener are treated as single-pane.
                try {
                    isTwoPane = ((ItemClickListener) activity).isTwoPane();
                } catch (ClassCastException ex) {

                }
                // The subtask list replaces the main container and is added to the back stack, so
                // Back returns to this list.
                if (!subtasksCollapsed && (groupId > 0)) {
                    Fragment taskFragment = new TaskListFragment2();
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    Bundle args = new Bundle();
                    args.putBoolean("IS_TABLET", isTablet);
                    args.putInt("TASK_ID", task.getCategoryId());
                    taskFragment.setArguments(args);
                    transaction.replace(R.id.container, taskFragment, "parentFragment");
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else if (task.getRepeatType() > 0) {
                    int detailViewId = R.id.container;
                    if (isTwoPane) {
                        detailViewId = R.id.detail_container;
                    }
                    Fragment detailFragment = new TaskDetailFragment();
                    Bundle args = new Bundle();
                    // IS_TABLET here carries the two-pane result, whereas the subtask branch above
                    // passes the adapter's isTablet flag.
                    args.putBoolean("IS_TABLET", isTwoPane);
                    args.putInt("TASK_ID", task.getCategoryId());
                    detailFragment.setArguments(args);
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.replace(detailViewId, detailFragment, "viewRepeatingTask");
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    EditTaskBottomSheet editFragment = EditTaskBottomSheet.newTaskInstance(task.getCategoryId(),
                    delegateHelper, isTablet);

                    editFragment.show(activity.getSupportFragmentManager(), "editTaskBottomSheet");
                    // The sheet is handed to delegateHelper after show() so the delegate can reach
                    // it later.
                    delegateHelper.setBottomSheet(editFragment);
                }
            }
        }
    }

    /**
     * Returns the task at an adapter position; an index outside tasks throws.
     */
    public Task2 getItem(int pos) {
        return tasks.get(pos);
    }

    /**
     * Moves a task in storage and, when displayMode is positive, queues every task TaskDao reports
     * as changed for a server sync. The adapter's own list is not reordered here; the host is told
     * that tasks changed and rebinding follows from that.
     */
    public void moveItem(int from, int to) {

        if (from != to) {
            TaskUtils.logDebug("Move " + from + " to " + to);

            TaskDao dao = TaskDao.getInstance(context);
            // The target row's category id is passed as the sibling, so `to` must be a valid index
            // in tasks.
            int siblingId = tasks.get(to).getCategoryId();

            List<Task2> modified = dao.moveTask(tasks.get(from).getCategoryId(), siblingId,
                    from, to);
            if (displayMode > 0) {
                if (modified.size() > 0) {
                    // Example: if moveTask returns three tasks with category ids 12, 15 and 20,
                    // syncArray becomes {12, 15, 20}, which is sent with TYPE 6.
                    int[] syncArray = new int[modified.size()];
                    int x = 0;
                    for (Task2 modifiedTask : modified) {
                        syncArray[x] = modifiedTask.getCategoryId();
                        TaskUtils.logDebug("Syncing reordered Task: " + modifiedTask.getTitle());
                        x++;
                    }
                    Intent intent = new Intent(context, TasksWebService.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("TASK_IDS", syncArray);
                    intent.putExtra("TYPE", 6);
                    TasksWebService.startSync(context, intent);
                }
            }

            // Ends any action mode before reporting the change, for both synced and local-only
            // moves.
            adapterCallback.finishActionMode();
            adapterCallback.onTasksChanged();
        }
    }

    /**
     * Opens the due-date sheet for one task, starting at its reminder time when it has one and at
     * this time tomorrow when it does not.
     */
    public void showDatePicker(int position) {

        Task2 task = tasks.get(position);

        Calendar calendar = Calendar.getInstance();
        // Tomorrow is only the fallback; the check below overwrites it whenever getReminderTime()
        // is positive.
        calendar.add(Calendar.DATE, 1);
        if (task.getReminderTime() > 0) {
            calendar.setTimeInMillis(task.getReminderTime());
        }

        DialogFragment fragment = DueDatePickerSheet.newRefreshSheet(calendar.getTimeInMillis(),
                5, task.getCategoryId(), adapterCallback);
        // Showing a dialog fragment after the activity has saved its state would throw, so in that
        // case the sheet is silently not shown.
        if (!activity.getSupportFragmentManager().isStateSaved()) {
            fragment.show(activity.getSupportFragmentManager(), "dateAndTieBottomSheet");
        }
    }

    /**
     * Swaps in new data only when no deleted, removed or completed tasks are waiting; otherwise it
     * sets refreshPending and keeps the current list so removals still in progress stay in step.
     */
    public void updateItems(List<Task2> tasks, List<Task2> selectedTasks,
                            boolean selectionEnabled,
                            boolean isSubtask) {

        TaskUtils.logDebug("ListRecylerAdapter.update(" + tasks.size() + ")");

        if (deletedTasks.size() <= 0 && removedTasks.size() <= 0 && completedTasks.size() <= 0) {
            this.tasks = tasks;
            this.selectedItems = selectedTasks;
            this.subtasksCollapsed = isSubtask;

            // Reset selections
            this.checkedStates = new ArrayList<>();
            for (int x = 0; x < getItemCount(); x++) {
                this.checkedStates.add(x, false);
            }

            this.selectionMode = selectionEnabled;

            /*
             * The permission may have been granted since the adapter was created.
             */
            if (!hasContactsPermission) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    hasContactsPermission = true;
                }
            }

            // A full rebind is used because the new list may share no positions with the old one.
            notifyDataSetChanged();
        }
        else {
            // The incoming lists are dropped in this case; only the flag records that a refresh
            // was requested.
            refreshPending = true;
        }
    }

    /**
     * Same gating and reset as updateItems, but selectedItems and subtasksCollapsed keep their
     * current values.
     */
    public void updateItemsOnly(List<Task2> tasks, boolean selectionEnabled) {
        TaskUtils.logDebug("ListRecylerAdapter.update(" + tasks.size() + ")");

        if (deletedTasks.size() <= 0 && removedTasks.size() <= 0 && completedTasks.size() <= 0) {

            this.tasks = tasks;

            // Reset selections
            this.checkedStates = new ArrayList<>();
            for (int x = 0; x < getItemCount(); x++) {
                this.checkedStates.add(x, false);
            }

            this.selectionMode = selectionEnabled;

            /*
             * The permission may have been granted since the adapter was created.
             */
            if (!hasContactsPermission) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    hasContactsPermission = true;
                }
            }
            notifyDataSetChanged();
        }
        else {
            refreshPending = true;
        }
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    /**
     * The row type is the task's sequence value, which onCreateViewHolder maps to a layout and
     * holder class.
     */
    @Override
    public int getItemViewType(int position) {
        return tasks.get(position).getSequence();
    }

    /**
     * Fills one row according to its sequence: 0 is a task, 1 a calendar event, 2 a multi-day
     * task, 4 a header, 5 a section, 6 loading, 8 an action and 9 a footer. Each branch casts the
     * holder to the class onCreateViewHolder made for that type.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rowHolder, int position) {

        Task2 task = tasks.get(position);

        if (task.getSequence() == 0) {
            TaskViewHolder holder = (TaskViewHolder) rowHolder;

            holder.task = task;

            // Selection highlight comes from isSelected on every bind, so a recycled view never
            // keeps an old highlight.
            if (isSelected(position)) {
                holder.rowView.setSelected(true);
            } else {
                holder.rowView.setSelected(false);
            }

            if (subtasksCollapsed) {
                // Indentation is applied only when subtasksCollapsed is true and is not reset in
                // the other case.
                int leftMargin = (task.getRevision() * indentWidth);
                ViewGroup.MarginLayoutParams marginParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                marginParams.leftMargin = leftMargin;
                holder.itemView.setLayoutParams(marginParams);
            }

            if (!readOnly) {
                holder.completeCheckBox.setVisibility(View.VISIBLE);
            }
            if (task.getWatchers() != null && task.getWatchers().size() > 0 && TaskUtils.isLegacyAndroid()) {
                holder.watchersIcon.setVisibility(View.VISIBLE);
            }
            else {
                holder.watchersIcon.setVisibility(View.GONE);
            }
            if (hasContactsPermission) {
                bindContacts(holder.contactsRow, holder.contactsText, task);
            }
            else {
                holder.contactsRow.setVisibility(View.GONE);
                holder.contactsText.setVisibility(View.GONE);
            }

            bindAttachmentImages(holder.attachmentImages, holder.attachmentCount, task);
            bindSubtaskToggle(holder.subtaskContainer, holder.subtaskToggle, holder.subtaskCountText, task);

            // Set Title first
            String title = task.getTitle();

            holder.titleText.setText(title);

            if (!readOnly) {
                // The checkbox id is set to the row position on each bind.
                holder.completeCheckBox.setId(position);
            }

            /*
             Negative view modes show the list each task belongs to.
             */
            if (viewMode < 0) {
                if (viewMode == -50) {
                    holder.headerRow.setVisibility(View.GONE);
                }
                else {
                    String listName;
                    int color;
                    boolean isSpecial = false;
                    if (task.getTaskList() != null) {
                        listName = task.getTaskList().getName();
                        isSpecial = task.getTaskList().isSpecial();
                        // Special lists use the theme color
                        if (isSpecial) {
                            color = accentColor;

                        } else {
                            // A non-special list with color 0 falls back to a light gray, so only
                            // rows without a task list and with sortOrder 0 reach the zero-color
                            // branch below.
                            color = task.getTaskList().getColor() != 0 ? task.getTaskList().getColor() : Color.parseColor("#cccccc");
                        }
                    }
                    else {
                        // Without a task list, the author text serves as the list name and the
                        // sort order as the badge color.
                        listName = task.getAuthor();
                        color = task.getSortOrder();
                    }
                    holder.listNameText.setText(listName);
                    // Rows with group id -50 or from special lists show the placeholder instead of
                    // a colored badge.
                    if (task.getGroupId() != -50 && !isSpecial) {
                        holder.listColorPlaceholder.setVisibility(View.GONE);
                        holder.listColorBadge.setVisibility(View.VISIBLE);
                        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_circle);

                        // A nonzero color tints the circle with SRC_ATOP, which keeps the circle's
                        // shape and replaces its color.
                        if (color != 0) {
                            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
                        }
                        else {
                            if (task.getGroupId() == -50 || isSpecial) {
                                drawable.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP));
                            }
                            else {
                                drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.colorAccentLight),
                                        PorterDuff.Mode.SRC_ATOP));
                            }
                        }
                        holder.listColorBadge.setBackground(drawable);
                    }
                    else {
                        holder.listColorPlaceholder.setVisibility(View.VISIBLE);
                        holder.listColorBadge.setVisibility(View.GONE);
                    }
                }
            }
            else {
                // In non-negative view modes the header is hidden only for editable lists.
                if (!readOnly) {
                    holder.headerRow.setVisibility(View.GONE);
                }
            }

            /*
             If this list is read only, checkbox completion is not enabled.
            */
            if (!readOnly) {
                bindCompletion(holder, holder.task, position);
            }
            else {
                // Read-only rows get the same done styling from isStarred(), but no listener and
                // no checkedStates update.
                if (task.isStarred()) {
                    holder.titleText.setPaintFlags(holder.titleText.getPaintFlags() |
                            Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.titleText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.task2_done)));
                }
                else {
                    holder.titleText.setPaintFlags(holder.titleText.getPaintFlags() &
                            (~Paint.STRIKE_THRU_TEXT_FLAG));
                    holder.titleText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.dark)));
                }
            }

            bindFlagButton(holder.flagButton, task, position);
            bindDescription(holder.descriptionText, task, showNoteText);

            /*
             Reorderable lists show the start date, others the due date.
             */
            if (reorderable) {
                // Both date binders receive the stored showNotes and isTablet values.
                bindStartDate(holder.dateText, holder.dateContainer, holder.repeatIcon,
                        task, showNotes, isTablet);
            }
            else {
                bindDueDate(holder.dateText, holder.dateContainer, holder.dueContainer, task, showNotes,
                        isTablet, readOnly);
            }

            if (task.getRepeatType() > 0) {
                holder.repeatIcon.setVisibility(View.VISIBLE);

                // View -53 shows how many occurrences of a repeating task are covered, computed
                // from its subtasks.
                if (viewMode == -53) {
                    if (task.getSubtasks() != null && task.getSubtasks().size() > 0) {
                        // The range's end and start are passed in that order to createProgressBar.
                        Range range = RepeatCalculator.countOccurrences(task, task.getSubtasks());
                        ImageView rangeIndicator = createProgressBar(range.end, range.start);
                        holder.dateContainer.setVisibility(View.VISIBLE);
                        // Drops the indicator of an earlier bind but keeps the date text.
                        for (int i = holder.dateContainer.getChildCount() - 1; i >= 0; i--) {
                            if (holder.dateContainer.getChildAt(i) != holder.dateText) {
                                holder.dateContainer.removeViewAt(i);
                            }
                        }
                        // Added after the cleanup loop above, so the container holds the date text
                        // plus exactly one indicator.
                        holder.dateContainer.addView(rangeIndicator);
                    }
                    else {
                        holder.dateContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
            else {
                holder.repeatIcon.setVisibility(View.GONE);
            }

            bindMessage(holder.messageRow, holder.messageIcon, holder.messageText, holder.messageTitle,
                    holder.messageSubtitle, holder.messageBadge, task);
            // With the contacts permission, the contact row is shown only when the task has at
            // least one reminder, which overrides what bindContacts set earlier in this bind.
            if (hasContactsPermission) {
                if (task.getReminders() != null && task.getReminders().size() > 0) {
                    holder.contactsRow.setVisibility(View.VISIBLE);
                    holder.contactsText.setVisibility(View.VISIBLE);
                } else {
                    holder.contactsRow.setVisibility(View.GONE);
                    holder.contactsText.setVisibility(View.GONE);
                }
            }
            bindAttachments(task, holder.attachmentChips);
            if (reorderable) {
                // Dividers are recalculated only in reorderable lists, where they depend on the
                // row's position.
                updateDividerVisibility(holder.dividerView, position);
            }
        }
        /*
         Calendar Event View
         */
        else if (task.getSequence() == 1) {
            // Event rows keep the Task2 in the holder so the click handler can open the same
            // event.
            EventViewHolder holder = (EventViewHolder) rowHolder;

            holder.setEvent(task);
            TaskDetails details = task.getDetails();
            holder.subjectText.setText(details.getSubject());
            // The calendar color is taken from details.getCount() and tints the circle badge.
            int calendarColor = details.getCount();
            // This method is deprecated
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_circle);
            drawable.setColorFilter(new PorterDuffColorFilter(calendarColor, PorterDuff.Mode.SRC_ATOP));
            holder.colorBadge.setBackground(drawable);
            String formatDate2 = TaskUtils.formatTaskTime(context, task.getDetails());
            holder.timeText.setText(formatDate2);
            // Notes appear only when the text is non-null, non-empty and note display is enabled.
            if (details.getCategory() != null && !details.getCategory().equals("") && showNoteText) {
                holder.notesText.setVisibility(View.VISIBLE);
                // From API level 24 (N) the flag-taking fromHtml overload is used; older devices
                // call the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.notesText.setText(Html.fromHtml(details.getCategory(), Html.FROM_HTML_MODE_COMPACT));
                }
                else {
                    holder.notesText.setText(Html.fromHtml(details.getCategory()));
                }
            } else {
                holder.notesText.setVisibility(View.GONE);
            }
            holder.attachmentRow.setVisibility(View.VISIBLE);
            // The row is tagged with the event id as a string before the contact list is bound
            // into it.
            holder.attachmentRow.setTag(Long.toString(details.getId()));
            bindContactList(holder.attachmentRow, details.getAttachments());
            if (reorderable) {
                updateDividerVisibility(holder.dividerView, position);
            }
        }
        else if (task.getSequence() == 2) {
            // Multi-day rows reuse the task layout but always hide the repeat icon and show a date
            // range built from the reminder and completion times.
            TaskViewHolder holder = (TaskViewHolder) rowHolder;
            holder.setTask(task);
            String name;
            int color;
            boolean isSpecial = false;
            // Same name and color choice as the task header above, except that a non-special
            // list's color 0 is kept, so the zero-color branch below can apply here.
            if (task.getTaskList() != null) {
                isSpecial = task.getTaskList().isSpecial();
                name = task.getTaskList().getName();
                if (isSpecial) {
                    color = accentColor;

                } else {
                    color = task.getTaskList().getColor();
                }
            }
            else {
                name = task.getAuthor();
                color = task.getSortOrder();
            }
            holder.titleText.setText(task.getTitle());
            holder.listNameText.setText(name);
            if (task.getGroupId() != -50 && !isSpecial) {
                holder.listColorPlaceholder.setVisibility(View.GONE);
                holder.listColorBadge.setVisibility(View.VISIBLE);
                Drawable drawable = context.getResources().getDrawable(R.drawable.ic_circle);

                if (color != 0) {
                    drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
                }
                else {
                    if (task.getGroupId() == -50 || isSpecial) {
                        drawable.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP));
                    }
                    else {
                        drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.colorAccentLight),
                                PorterDuff.Mode.SRC_ATOP));
                    }
                }
                holder.listColorBadge.setBackground(drawable);
            }
            else {
                holder.listColorPlaceholder.setVisibility(View.VISIBLE);
                holder.listColorBadge.setVisibility(View.GONE);
            }
            if (task.getWatchers() != null && task.getWatchers().size() > 0 && TaskUtils.isLegacyAndroid()) {
                holder.watchersIcon.setVisibility(View.VISIBLE);
            }
            else {
                holder.watchersIcon.setVisibility(View.GONE);
            }
            // Unlike task rows, the checkbox id is set even in read-only lists, where the checkbox
            // is hidden.
            holder.completeCheckBox.setId(position);
            if (!readOnly) {
                holder.completeCheckBox.setVisibility(View.VISIBLE);
                bindCompletion(holder, task, position);
            }
            else {
                holder.completeCheckBox.setVisibility(View.GONE);
            }
            holder.repeatIcon.setVisibility(View.GONE);
            bindDescription(holder.descriptionText, task, showNoteText);

            // getCompletedAt() supplies the range's end; without a positive value no date line is
            // shown.
            Date dueDate = null;
            if (task.getCompletedAt() > 0) {
                dueDate = new Date(task.getCompletedAt());
            }
            if (dueDate != null) {
                holder.dateText.setVisibility(View.VISIBLE);
                // totalDays counts both end days; progressDay is how far into that span the task
                // is.
                int totalDays = TaskUtils.getInclusiveDayCount(task.getReminderTime(),
                        task.getCompletedAt());
                int progressDay = TaskUtils.getTaskProgress(task.getReminderTime(),
                        task.getCompletedAt(), totalDays);
                // Show task completion progress
                if (task.getCompletedAt() > 0) {
                    ImageView repeatBar = createRepeatIndicator(task.getReminderTime(), totalDays,
                            progressDay, isTablet);
                    holder.dateContainer.setVisibility(View.VISIBLE);
                    holder.dateContainer.removeAllViews();
                    holder.dateContainer.addView(repeatBar);
                }
                else {
                    holder.dateContainer.setVisibility(View.GONE);
                }
                Calendar startCal = Calendar.getInstance();
                startCal.setTimeInMillis(task.getReminderTime());
                Calendar endCal = Calendar.getInstance();
                endCal.setTimeInMillis(task.getCompletedAt());
                String dateText = "";
                boolean sameDay = false;
                // Example: a five-day task that started on an earlier day with progressDay 3 gives
                // "Task continues for 2 more days", and one day left gives "1 more day"; a task
                // starting today gives "Task starts today for 5 days".
                if (TaskUtils.isSameDay(System.currentTimeMillis(), startCal.getTimeInMillis())) {
                    dateText = "Task starts today";
                    sameDay = true;
                } else {
                    dateText = "Task continues";
                }
                if (sameDay) {
                    dateText += " for " + totalDays;
                    dateText += totalDays > 1 ? " days" : " day";
                } else {
                    int daysLeft = totalDays - progressDay;
                    dateText += " for " + daysLeft;
                    dateText += daysLeft > 1 ? " more days" : " more day";
                }
                holder.dateText.setText(dateText);
                holder.dateText.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
            } else {
                holder.dateText.setVisibility(View.GONE);
            }
            bindFlagButton(holder.flagButton, task, position);
            bindMessage(holder.messageRow, holder.messageIcon, holder.messageText, holder.messageTitle,
                    holder.messageSubtitle, holder.messageBadge, task);
            // getReminders() is dereferenced without a null check here, and the permission branch
            // below then sets the final visibility of the contact views.
            if (task.getReminders().size() > 0) {
                holder.contactsRow.setVisibility(View.VISIBLE);
                holder.contactsText.setVisibility(View.VISIBLE);
            }
            else {
                holder.contactsRow.setVisibility(View.GONE);
                holder.contactsText.setVisibility(View.GONE);
            }
            if (hasContactsPermission) {
                bindContacts(holder.contactsRow, holder.contactsText, task);
            }
            else {
                holder.contactsRow.setVisibility(View.GONE);
                holder.contactsText.setVisibility(View.GONE);
            }
            bindAttachmentImages(holder.attachmentImages, holder.attachmentCount, task);
            bindSubtaskToggle(holder.subtaskContainer, holder.subtaskToggle, holder.subtaskCountText, task);
            bindAttachments(task, holder.attachmentChips);
            if (reorderable) {
                updateDividerVisibility(holder.dividerView, position);
            }
        }
        else if (task.getSequence() == 4) {
            HeaderViewHolder holder = (HeaderViewHolder) rowHolder;
            holder.titleText.setText(task.getTitle());
            // A null remote id clears the subtitle so a recycled header does not keep older text.
            if (task.getRemoteId() != null) {
                holder.subtitleText.setText(task.getRemoteId());
            }
            else {
                holder.subtitleText.setText("");
            }
        }
        else if (task.getSequence() == 5) {
            SectionViewHolder holder = (SectionViewHolder) rowHolder;
            holder.setSection(task);
        }
        else if (task.getSequence() == 6) {
            // The loading row needs no binding; its click handler is set when the holder is
            // created.
            LoadingViewHolder holder = (LoadingViewHolder) rowHolder;
        }
        else if (task.getSequence() == 8) {
            ActionViewHolder holder = (ActionViewHolder) rowHolder;
            holder.bindAction(task);
        }
        else if (task.getSequence() == 9) {
            FooterViewHolder holder = (FooterViewHolder) rowHolder;
            // The footer shows the current date formatted at bind time, not the time the data was
            // loaded.
            String timestamp = TaskUtils.formatCurrentDate();
            holder.footerText.setText(timestamp);
        }
    }

    /**
     * Inflates the layout for a view type; types 0 and 2 share the task layout and holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types match Task2.getSequence()
        switch (viewType) {
            case 0:
                View itemView = LayoutInflater.from(activity)
                        .inflate(R.layout.row_list_task2, parent, false);
                return new TaskViewHolder(itemView);
            case 1:
                itemView = LayoutInflater.from(activity)
                        .inflate(R.layout.row_task_event, parent, false);
                return new EventViewHolder(itemView);
            case 2:
                itemView = LayoutInflater.from(activity)
                        .inflate(R.layout.row_list_task2, parent, false);
                return new TaskViewHolder(itemView);
            case 4:
                itemView = LayoutInflater.from(context)
                        .inflate(R.layout.row_section_header2, parent, false);
                return new HeaderViewHolder(itemView);
            case 5:
                itemView = LayoutInflater.from(context)
                        .inflate(R.layout.row_section3, parent, false);
                return new SectionViewHolder(itemView);
            case 6:
                itemView = LayoutInflater.from(context)
                        .inflate(R.layout.row_loading, parent, false);
                return new LoadingViewHolder(itemView);
            case 8:
                itemView = LayoutInflater.from(context)
                        .inflate(R.layout.row_section_action, parent, false);
                return new ActionViewHolder(itemView);
            case 9:
                itemView = LayoutInflater.from(context)
                        .inflate(R.layout.row_news_footer, parent, false);
                return new FooterViewHolder(itemView);
        }
        // Any view type outside the listed cases returns null.
        return null;
    }

    /**
     * Holds the views of one task row. A click toggles selection while a selection is active and
     * otherwise opens the task; a long click toggles selection and starts a drag.
     */
    class TaskViewHolder extends RecyclerView.ViewHolder implements SwipeViewHolder {

        private View rowView;

        private LinearLayout rowContainer;
        private AppCompatCheckBox completeCheckBox;
        private TextView titleText;
        private TextView descriptionText;
        private LinearLayout listColorPlaceholder;
        private TextView listNameText;
        private LinearLayout headerRow;
        private LinearLayout listColorBadge;
        private TextView dateText;
        private LinearLayout dateContainer;
        private LinearLayout messageRow;
        private ImageView messageIcon;
        private TextView messageText;
        private LinearLayout contactsRow;
        private LinearLayout attachmentsRow;
        private TextView messageTitle;
        private TextView messageSubtitle;
        private ImageView messageBadge;
        private TextView contactsText;
        private AppCompatImageView repeatIcon;
        private AppCompatImageView watchersIcon;
        private AppCompatImageButton flagButton;
        private LinearLayout attachmentImages;
        private TextView attachmentCount;
        private LinearLayout subtaskContainer;
        private AppCompatImageButton subtaskToggle;
        private TextView subtaskCountText;
        private ChipGroup attachmentChips;
        private LinearLayout dueContainer;
        private View dividerView;

        /**
         * Set on each bind by onBindViewHolder; the click handler opens whatever task the row
         * shows at that moment.
         */
        public Task2 task;

        public TaskViewHolder(View itemView) {

            super(itemView);

            this.rowView = itemView;
            rowContainer = itemView.findViewById(R.id.row_container);
            completeCheckBox = itemView.findViewById(R.id.row_complete_checkbox);
            repeatIcon = itemView.findViewById(R.id.repeat_icon);
            watchersIcon =  itemView.findViewById(R.id.list_indicator_icon);
            flagButton = itemView.findViewById(R.id.flag_button);
            subtaskContainer = itemView.findViewById(R.id.expand_box);
            subtaskToggle = itemView.findViewById(R.id.expand_subtasks_button);
            subtaskCountText = itemView.findViewById(R.id.subtasks_label);
            titleText = itemView.findViewById(R.id.swipable_title_text);
            dateText = itemView.findViewById(R.id.date_text_bar);
            dateContainer = itemView.findViewById(R.id.date_container);
            descriptionText = itemView.findViewById(R.id.body_text);
            listColorPlaceholder = itemView.findViewById(R.id.list_color_placeholder);
            listNameText = itemView.findViewById(R.id.list_name_text);
            headerRow = itemView.findViewById(R.id.header_row);
            listColorBadge = itemView.findViewById(R.id.list_color_badge);
            messageRow = itemView.findViewById(R.id.message_row);
            messageIcon = itemView.findViewById(R.id.message_button);
            messageText = itemView.findViewById(R.id.message_title);
            attachmentsRow = itemView.findViewById(R.id.attachment_row);
            messageTitle = itemView.findViewById(R.id.title_text);
            messageSubtitle = itemView.findViewById(R.id.subtitle_text);
            messageBadge = itemView.findViewById(R.id.badge_button);
            contactsRow = itemView.findViewById(R.id.contact_row);
            contactsText = itemView.findViewById(R.id.contact_button);
            attachmentCount = itemView.findViewById(R.id.attachment_count);
            attachmentImages = itemView.findViewById(R.id.attachment_indicator);
            attachmentChips =  itemView.findViewById(R.id.chip_container);
            // dueContainer is looked up with the same id as rowContainer, so both fields refer to
            // one view.
            dueContainer = itemView.findViewById(R.id.row_container);
            dividerView =  itemView.findViewById(R.id.divider_view);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int adapterPosition = getAdapterPosition();
                    // While anything is selected, taps only flip this row's highlight and report
                    // the position to the host.
                    if (getSelectedCount() > 0) {
                        if (isSelected(adapterPosition)) {
                            view.setSelected(false);
                        }
                        else {
                            view.setSelected(true);
                        }
                        adapterCallback.onItemClick(adapterPosition);
                    }
                    else {
                        openTask(task);
                    }
                }
            });
            final TaskViewHolder holder = this;
            // The holder is captured as a final local so the anonymous listener can pass it to
            // onStartDrag.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    TaskUtils.logDebug("Task Contents: onLongClick()");

                    int adapterPosition = getAdapterPosition();
                    if (isSelected(adapterPosition)) {
                        view.setSelected(false);
                    }
                    else {
                        view.setSelected(true);
                    }
                    // The drag request follows whatever the host returns, and that return value is
                    // what the long-click listener reports.
                    boolean consumed = adapterCallback.onItemLongClick(adapterPosition);

                    // Start a drag from this row
                    adapterCallback.onStartDrag(holder);

                    return consumed;
                }
            });
        }

        /**
         * Called through the SwipeViewHolder interface; it only sets the row's selected state.
         */
        @Override
        public void onItemSelected() {
            itemView.setSelected(true);
        }

        @Override
        public void onItemClear() {
            itemView.setSelected(false);
        }
        /**
         * Used by multi-day rows; task rows set the public field directly.
         */
        public void setTask(Task2 task2) {
            this.task = task2;
        }
    }

    /**
     * Used for a Calendar Event Row
     */
    class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView subjectText;
        private LinearLayout colorBadge;
        private TextView timeText;
        private TextView notesText;
        private LinearLayout attachmentRow;
        private LinearLayout dateRow;
        private View dividerView;

        /**
         * Set on each bind so that a tap on a recycled row opens the event it currently shows.
         */
        private Task2 event;

        public EventViewHolder(View itemView) {
            super(itemView);

            subjectText = itemView.findViewById(R.id.row_subject_text);
            colorBadge = itemView.findViewById(R.id.event_color_badge);
            timeText = itemView.findViewById(R.id.row_time_range);
            notesText = itemView.findViewById(R.id.row_detail_text);
            attachmentRow = itemView.findViewById(R.id.row_attachments);
            dateRow = itemView.findViewById(R.id.date_container);
            dividerView = itemView.findViewById(R.id.divider_view);

            itemView.setOnClickListener(this);
        }

        public void setEvent(Task2 event) {
            this.event = event;
        }

        @Override
        public void onClick(View view) {
            openTask(event);
        }
    }

    /**
     * Header rows show a title and an optional subtitle and have no click handling.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView titleText;
        private TextView subtitleText;

        private View rowView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            rowView = itemView;
            titleText = itemView.findViewById(R.id.folder_title);
            subtitleText = itemView.findViewById(R.id.folder_button);
        }
    }

    /**
     * Section rows store their Task2 but only the view references are filled in here.
     */
    class SectionViewHolder extends RecyclerView.ViewHolder {

        private TextView titleText;
        private LinearLayout contentRow;

        private Task2 section;

        private View rowView;


        public SectionViewHolder(View itemView) {
            super(itemView);
            rowView = itemView;
            titleText = itemView.findViewById(R.id.folder_title);
            contentRow = itemView.findViewById(R.id.content_row);
        }

        public void setSection(Task2 section) {
            this.section = section;
        }
    }

    /**
     * A tap turns the row into a spinner and asks the data source for sync type 7; the label is
     * not restored here.
     */
    class LoadingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ProgressBar progressBar;
        private TextView labelText;

        private View rowView;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            rowView = itemView;
            progressBar = itemView.findViewById(R.id.progressBar);
            labelText = itemView.findViewById(R.id.loading_text);
            rowView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            progressBar.setVisibility(View.VISIBLE);
            labelText.setVisibility(View.GONE);
            dataSource.requestSync(7);
        }
    }

    /**
     * Action rows ask the list data source for more items when tapped, whatever task they show.
     */
    class ActionViewHolder extends RecyclerView.ViewHolder {

        private Task2 action;
        private TextView titleText;
        private AppCompatImageView iconView;

        public ActionViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.folder_title);
            iconView = itemView.findViewById(R.id.action_image);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delegateSource.loadMore();
                }
            });
        }

        /*
         Show a clock or an add (+) icon
         */
        public void bindAction(Task2 action) {
            this.action = action;
            // A positive estimate picks the clock icon; zero or negative picks the plus icon.
            if (action.getEstimate() > 0) {
                Drawable icon = context.getResources().getDrawable(R.drawable.ic_schedule);
                iconView.setImageDrawable(icon);
            }
            else {
                Drawable icon = context.getResources().getDrawable(R.drawable.ic_plus);
                iconView.setImageDrawable(icon);
            }
        }
    }

    /**
     * Footer rows hold one text view for the time shown at the bottom of the list.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {

        private TextView footerText;

        public FooterViewHolder(View itemView) {
            super(itemView);
            footerText = itemView.findViewById(R.id.last_update_time);
        }
    }
}
