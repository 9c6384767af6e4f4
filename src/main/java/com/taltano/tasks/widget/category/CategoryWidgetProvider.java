/*
 * Every widget broadcast goes through handleReceive. It first reads the stored smart list and
 * builds the ring of enabled lists from settings, then acts on the one action that matches. The
 * actions are: redraw, open quick add or voice input, toggle or open a task, open the shown list,
 * or page to the next or previous list and store it. currentCategory is reloaded from preferences
 * on each call, so nothing carries between broadcasts except what CURRENT_CATEGORY_WIDGET_LIST
 * holds. setupClickHandlers points the buttons of the given widget class back to these action
 * strings.
 */
package com.taltano.tasks.widget.category;

import app.tasks.db.TaskDao;
import app.tasks.db.Task2;

import app.schedule.RepeatCalculator;
import app.schedule.TaskUtils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.taltano.tasks.R;
import com.taltano.tasks.service.TasksWebService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.notify.ReminderScheduler;

import billing.BillingUtils;

/**
 * Base of the smart-list widgets. It wires the buttons and turns their broadcasts into paging
 * through the smart lists, task toggles and activity launches. Subclasses redraw in updateWidgets.
 */
public abstract class CategoryWidgetProvider extends AppWidgetProvider {

    /**
     * These are the action names of the widget's own broadcasts, and handleReceive matches them
     * with equals.
     */
    public static String refreshAction = "RefreshAction";
    public static String addAction = "AddAction";
    public static String todayAction = "TodayAction";
    public static String nextAction = "NextAction";
    public static String previousAction = "PreviousAction";
    public static String viewListAction = "ViewList";
    public static String voiceAction = "VoiceAction";

    /**
     * These are the activity actions the widget starts, each kept inside this package by
     * setPackage.
     */
    protected static String drawerListsAction = "com.taltano.tasks.DRAWER_LISTS";
    protected static String taskDueAction = "com.taltano.tasks.TASK_DUE";

    /**
     * The smart list shown, stored as CURRENT_CATEGORY_WIDGET_LIST: -12 starred, -10 all tasks,
     * -13 later, -14 overdue, -16 completed.
     */
    protected int currentCategory;

    protected abstract void updateWidgets(Context context);

    protected void handleReceive(Context context, Intent intent) {
        SharedPreferences prefs = TaskUtils.getSettingsPreferences(context);
        // Starred (-12) is the default until a paging choice has been stored.
        currentCategory = prefs.getInt("CURRENT_CATEGORY_WIDGET_LIST", -12);

        // The smart lists switched on in the list filter settings, in paging order. Overdue
        // needs the premium upgrade.
        List<Integer> categories = new ArrayList<>();
        if (prefs.getBoolean("STARRED_ENABLED", true)) categories.add(-12);
        if (prefs.getBoolean("ALL_TASKS_ENABLED", true)) categories.add(-10);
        if (prefs.getBoolean("LATER_ENABLED", true)) categories.add(-13);
        if (BillingUtils.isPremiumPurchased(context)
                && prefs.getBoolean("OVERDUE_ENABLED", !prefs.getBoolean("SHOW_OVERDUE_IN_TODAY", true))) {
            categories.add(-14);
        }
        if (prefs.getBoolean("COMPLETED_ENABLED", true)) categories.add(-16);
        // Keeps the ring non-empty, so the modulo arithmetic of the paging below never divides by
        // zero.
        if (categories.size() == 0) categories.add(-12);

        // The action strings all differ, so at most one of the branches below runs for a
        // broadcast.
        if (intent.getAction().equals(refreshAction)) {
            updateWidgets(context);
        }

        if (intent.getAction().equals(addAction)) {
            Intent addIntent = new Intent(drawerListsAction);
            addIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            addIntent.putExtra("QUICK_ADD", true);
            addIntent.setPackage(context.getPackageName());
            context.startActivity(addIntent);
        }

        if (intent.getAction().equals(voiceAction)) {
            Intent voiceIntent = new Intent(drawerListsAction);
            voiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            voiceIntent.putExtra("VOICE_INPUT", true);
            voiceIntent.setPackage(context.getPackageName());
            context.startActivity(voiceIntent);
        }

        // Row and checkbox fill-ins share this action; only the checkbox carries COMPLETE_TASK_ID.
        if (intent.getAction().equals(todayAction)) {
            // Reads 0 when the row itself was tapped, which leads to the open-task branch.
            int completeId = intent.getIntExtra("COMPLETE_TASK_ID", 0);
            if (completeId > 0) {
                TaskDao dao = TaskDao.getInstance(context);
                Task2 task = dao.getTask(completeId);
                if (task != null) {
                    // A repeating task is toggled for its next occurrence.
                    if (task.getRepeatType() > 0) {
                        Calendar next = RepeatCalculator.findNextOccurrenceDate(context, task);
                        if (next != null) {
                            int year = next.get(Calendar.YEAR);
                            int day = next.get(Calendar.DAY_OF_YEAR);
                            // The year and day-of-year identify one occurrence; for example, a
                            // next date of 3 February gives day 31 + 3 = 34.
                            if (dao.isRepeatingTaskComplete(task, year, day)) {
                                dao.uncompleteRepeatingTask(task, year, day);
                            } else {
                                dao.completeRepeatingTask(task, year, day);
                            }
                        }
                    } else {
                        if (task.isStarred()) {
                            dao.uncompleteTask(completeId);
                            // Reopening re-arms the task's reminder; the completing branch changes
                            // no reminders here.
                            ReminderScheduler.scheduleReminder(context, dao, task);
                        } else {
                            dao.completeTask(completeId);
                        }

                        // Queue the change for the sync service.
                        Intent webIntent = new Intent(context, TasksWebService.class);
                        webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        webIntent.putExtra("ENTITY_ID", completeId);
                        webIntent.putExtra("TYPE", 1);
                        TasksWebService.startSync(context, webIntent);
                    }

                    NotificationManager notificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    // Clears any notification posted under the task id, for repeating tasks and
                    // plain tasks alike.
                    notificationManager.cancel(completeId);
                }
                // Runs even when the task no longer loads, so the widget drops a stale row.
                updateWidgets(context);
            } else {
                int taskId = intent.getIntExtra("TASK_ID", 0);
                if (taskId > 0) {
                    Intent dueIntent = new Intent(taskDueAction);
                    // Together with NEW_TASK, CLEAR_TASK starts the due screen on a fresh task
                    // stack.
                    dueIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    dueIntent.putExtra("TASK_ID", taskId);
                    dueIntent.setPackage(context.getPackageName());
                    context.startActivity(dueIntent);
                }
            }
        }

        // The smart lists are opened in the app by their list id.
        if (intent.getAction().equals(viewListAction)) {
            Intent listIntent = new Intent(drawerListsAction);
            listIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            listIntent.putExtra("LIST_ID", currentCategory);
            listIntent.setPackage(context.getPackageName());
            context.startActivity(listIntent);
        }

        // Next and previous wrap around. A stored list that is switched off counts as the first.
        if (intent.getAction().equals(nextAction) || intent.getAction().equals(previousAction)) {
            // With the ring [-12, -10, -16] and -10 shown, next gives index 2 (-16) and previous
            // gives index 0 (-12); a stored -14 that is not in the ring gives indexOf -1, which is
            // raised to 0.
            int position = Math.max(categories.indexOf(currentCategory), 0);
            if (intent.getAction().equals(nextAction)) {
                position = (position + 1) % categories.size();
            } else {
                // Adding the size keeps the left side from going negative: from index 0 with 3
                // lists, (0 + 3 - 1) % 3 = 2, the last list.
                position = (position + categories.size() - 1) % categories.size();
            }
            currentCategory = categories.get(position);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("CURRENT_CATEGORY_WIDGET_LIST", currentCategory);
            // commit writes synchronously, so the new list is already stored when updateWidgets
            // reads it to redraw.
            editor.commit();

            updateWidgets(context);
        }
    }

    /**
     * On the lock screen only the paging buttons are wired.
     */
    protected void setupClickHandlers(RemoteViews rv, Context context, boolean lockScreen, Class clazz) {
        if (!lockScreen) {
            // The list rows merge their fill-in extras into this todayAction template.
            rv.setPendingIntentTemplate(R.id.list, broadcast(context, clazz, todayAction));
            rv.setOnClickPendingIntent(R.id.widget_title, broadcast(context, clazz, viewListAction));
            rv.setOnClickPendingIntent(R.id.widget_add_button, broadcast(context, clazz, addAction));
            rv.setOnClickPendingIntent(R.id.widget_voice_button, broadcast(context, clazz, voiceAction));
        }
        // The paging buttons are wired on the lock screen as well.
        rv.setOnClickPendingIntent(R.id.widget_forward_button, broadcast(context, clazz, nextAction));
        rv.setOnClickPendingIntent(R.id.widget_back_button, broadcast(context, clazz, previousAction));
    }

    /** A broadcast of the action to the widget; mutable, so each row's fill-in extras can be merged into it. */
    private static PendingIntent broadcast(Context context, Class clazz, String action) {
        Intent intent = new Intent(context, clazz);
        intent.setAction(action);
        // Every PendingIntent here uses request code 0, yet they stay distinct because the action
        // takes part in intent matching.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
    }
}
