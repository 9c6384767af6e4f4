/*
 * Supplies the rows of a task widget's collection view. onDataSetChanged reloads the tasks of the
 * list chosen in preferences, using the same account-based fallback as the widget's action
 * handler, and sorts them. For a repeating task whose next occurrence has a completion record, it
 * swaps in that occurrence's due time and completion flag. getViewAt turns each task into a themed
 * row, sized by the text-size preference, with fill-in intents that the collection's template
 * turns into open or complete broadcasts. getCount and getViewAt read whatever list
 * onDataSetChanged last stored.
 */
package app.widget4;

import app.tasks.db.TaskDao;
import app.tasks.db.Alarm;
import app.tasks.db.RecurrenceRule;
import app.tasks.db.Task2;
import app.tasks.db.TaskList2;

import app.schedule.RepeatCalculator;
import app.schedule.TaskUtils;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.taltano.tasks.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TaskListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context = null;
    private int appWidgetId;
    /**
     * Raw list of Task2 objects, starting as the constructor argument and replaced on every
     * onDataSetChanged call.
     */
    private List tasks;
    private boolean darkTheme = false;

    /**
     * Due-date text colours: primary marks reminders that are due and secondary the rest, with
     * secondary chosen by theme in the constructor.
     */
    private int primaryTextColor;
    private int secondaryTextColor;
    /**
     * Text size in sp; besides the font size, it selects the row padding in getViewAt.
     */
    private float textSize = 16;

    public TaskListRemoteViewsFactory(Context context, Intent intent, List tasks, boolean isDarkTheme) {

        this.context = context;

        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        this.tasks = tasks;

        darkTheme = isDarkTheme;

        // Reads the SETTINGS preferences directly, while onDataSetChanged reloads the size through
        // TaskUtils.getSettingsPreferences, so a size changed later takes effect at the next
        // reload.
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        textSize = preferences.getFloat("WIDGET_TEXT_SIZE", 16);

        primaryTextColor = context.getResources().getColor(R.color.primary_text, null);

        if (isDarkTheme) {
            secondaryTextColor = Color.parseColor("#eeeeee");
        } else {
            secondaryTextColor = Color.parseColor("#777777");
        }

    }


    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {

        SharedPreferences preferences = TaskUtils.getSettingsPreferences(context);

        textSize = preferences.getFloat("WIDGET_TEXT_SIZE", 16);

        TaskDao dao = TaskDao.getInstance(context);

        // Same resolution as the action handler: a stored list from another account falls back to
        // -1, and -1 falls back to the first list, so the rows match the list the buttons act on.
        int listId = preferences.getInt("CURRENT_WIDGET_LIST", -1);
        TaskUtils.logDebug("Category: current list id: " + listId);

        int currentWidgetAccount = preferences.getInt("CURRENT_ACCOUNT_ID", -1);

        boolean showCompleted = preferences.getBoolean("SHOW_COMPLETES_WIDGETS", false);

        List<TaskList2> lists;
        if (currentWidgetAccount > 0) {
            lists = dao.getLists(currentWidgetAccount);
        } else {
            lists = dao.getAllLists();
        }

        TaskList2 currentList = dao.getListById(listId);
        if (currentList != null && currentWidgetAccount > 0) {

            if (currentList.getAccountId() != currentWidgetAccount) {
                listId = -1;
            }
            TaskUtils.logDebug("Loading list: " + currentList.getName());
        }

        if (listId == -1 && lists.size() > 0) {
            listId = lists.get(0).getId();
        }

        // The order is set here and is not recomputed after the repeating-task adjustments below.
        tasks = dao.getTasksForList(listId, showCompleted);

        String sortOrder = preferences.getString("SORT_ORDER", "p");
        tasks = TaskUtils.sortTasks(tasks, sortOrder, true);

        for (Object obj : tasks) {
            Task2 task = (Task2)obj;

            // A repeating task whose next occurrence already has a completion record shows that
            // occurrence as its due date and the record's enabled flag as its check state. Without
            // a record the task stays as loaded, and a task with no next occurrence is skipped.
            if (task.getRepeatType() > 0) {

                // Find due date
                Calendar calendar = RepeatCalculator.findNextOccurrenceDate(context, task);
                if (calendar == null) {
                    continue;
                }

                TaskUtils.logDebug(task.getTitle() + " Next Occurrence: " + TaskUtils.formatTime(calendar.getTimeInMillis(), true));

                int year = calendar.get(Calendar.YEAR);
                int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

                RecurrenceRule complete = dao.getRepeatingTaskComplete(task.getCategoryId(), year, dayOfYear);
                if (complete != null) {

                    // Get reminder time from task
                    List<Alarm> reminders = dao.getRemindersForTask(task.getCategoryId());
                    // Copies each reminder's hour and minute onto the occurrence date, so with
                    // several reminders the last one returned wins; with none, the time from
                    // findNextOccurrenceDate is kept.
                    for (Alarm reminder: reminders) {
                        Calendar reminderTime = Calendar.getInstance();
                        reminderTime.setTimeInMillis(reminder.getTimestampMillis());
                        calendar.set(Calendar.HOUR_OF_DAY, reminderTime.get(Calendar.HOUR_OF_DAY));
                        calendar.set(Calendar.MINUTE, reminderTime.get(Calendar.MINUTE));
                    }

                    // Set complete task's due date
                    task.setReminderTime(calendar.getTimeInMillis());
                    task.setStarred(complete.isEnabled());
                }
            }
        }

        TaskUtils.logDebug("No. Tasks: " + tasks.size());

    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        // Counts the list stored by the last onDataSetChanged call.
        return tasks.size();
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, and they shift when the list changes, which matches hasStableIds
        // returning false.
        return position;
    }

    /**
     * This allows for the use of a custom loading view which appears between
     * the time that {@link #getViewAt(int)} is called and returns. If null is
     * returned, a default loading view will be used.
     *
     * @return The RemoteViews representing the desired loading view.
     */
    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // An out-of-range position yields the null loading view.
        if (position >= getCount()) {
            return getLoadingView();
        }

        RemoteViews rv = null;
        if (position+1 <= tasks.size()) {
            Task2 task = (Task2) tasks.get(position);

            Date date = new Date(task.getReminderTime());

            // The theme is fixed per factory, so every row uses the same layout, which keeps
            // getViewTypeCount at 1.
            if (darkTheme) {
                rv = new RemoteViews(context.getPackageName(), R.layout.list_item_dark);
            } else {
                rv = new RemoteViews(context.getPackageName(), R.layout.list_item_light);
            }

            if (task.getRepeatType() > 0) {
                rv.setViewVisibility(R.id.repeatIndicator, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.repeatIndicator, View.GONE);
            }

            rv.setTextViewText(R.id.taskTitle, task.getTitle());
            rv.setTextViewTextSize(R.id.taskTitle, TypedValue.COMPLEX_UNIT_SP, textSize);

            // Only sizes 14, 16, 18 and 20 change the padding; any other size keeps the layout's
            // own. Size 20 also moves the checkbox container down by 6.
            if (textSize == 14) {
                rv.setViewPadding(R.id.widgetItemContent, 0, 4, 6, 4);
            } else if (textSize == 16) {
                rv.setViewPadding(R.id.widgetItemContent, 0, 6, 6, 6);
            } else if (textSize == 18) {
                rv.setViewPadding(R.id.widgetItemContent, 0, 8, 6, 8);
            } else if (textSize == 20) {
                rv.setViewPadding(R.id.widgetItemContent, 0, 8, 6, 8);
                rv.setViewPadding(R.id.completeContainer, 0, 6, 0, 0);
            }

            if (task.getReminderTime() > 0) {

                rv.setViewVisibility(R.id.taskDate, View.VISIBLE);
                String dueDate = TaskUtils.formatWeekdayShort(date.getTime());
                // The time is appended only when the hour is above 0, so a due time of 00:00 or
                // 00:45 shows the weekday alone.
                if (date.getHours() > 0) {

                    boolean is24HourFormat = TaskUtils.is24HourFormat(context);

                    dueDate += " at " + TaskUtils.formatTime(date.getTime(), is24HourFormat);
                }

                rv.setTextViewText(R.id.taskDate, dueDate);

                if (task.isReminderDue()) {
                    rv.setTextColor(R.id.taskDate, primaryTextColor);
                } else {
                    rv.setTextColor(R.id.taskDate, secondaryTextColor);
                }

            } else {
                rv.setViewVisibility(R.id.taskDate, View.GONE);
            }

            rv.setTextViewTextSize(R.id.taskDate, TypedValue.COMPLEX_UNIT_SP, textSize);


            rv.setViewVisibility(R.id.widgetNoteIndicator, View.GONE);

            // Checkboxes appear for plain tasks and for repeating tasks with a due time. The
            // starred flag, which onDataSetChanged may have replaced, gives the checked state and
            // strikes the title through.
            boolean showChecks = false;
            boolean isComplete = false;
            if (task.getRepeatType() > 0) {
                if (task.getReminderTime() == 0) {

                    // Never show check boxes on repeating tasks without due date
                    showChecks = false;

                } else {
                    showChecks = true;
                    isComplete = task.isStarred();
                }
            } else {
                showChecks = true;
                isComplete = task.isStarred();
            }

            if (showChecks) {
                if (isComplete) {
                    rv.setViewVisibility(R.id.completeTask, View.VISIBLE);
                    rv.setViewVisibility(R.id.completeTaskEmpty, View.GONE);
                    rv.setInt(R.id.taskTitle, "setPaintFlags", Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    rv.setViewVisibility(R.id.completeTask, View.GONE);
                    rv.setViewVisibility(R.id.completeTaskEmpty, View.VISIBLE);
                    rv.setInt(R.id.taskTitle, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
                }
            } else {
                rv.setViewVisibility(R.id.completeTask, View.GONE);
                rv.setViewVisibility(R.id.completeTaskEmpty, View.GONE);
                rv.setInt(R.id.taskTitle, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            }

            // Next, set a fill-in intent that opens the task
            Intent openIntent = new Intent();

            Bundle extras = new Bundle();
            extras.putInt("TASK_ID", task.getCategoryId());
            openIntent.putExtras(extras);
            rv.setOnClickFillInIntent(R.id.widgetListItem, openIntent);

            // Only the checkbox currently visible receives the complete intent, since the other
            // one is hidden.
            if (showChecks) {
                // Now for the completion pending intent
                Intent completeIntent = new Intent();

                Bundle completeExtras = new Bundle();
                completeExtras.putInt("COMPLETE_TASK_ID", task.getCategoryId());
                completeIntent.putExtras(completeExtras);
                if (isComplete) {
                    rv.setOnClickFillInIntent(R.id.completeTask, completeIntent);
                } else {
                    rv.setOnClickFillInIntent(R.id.completeTaskEmpty, completeIntent);
                }
            }
        }

        return rv;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so the host cannot match rows across reloads by id.
        return false;
    }

}
