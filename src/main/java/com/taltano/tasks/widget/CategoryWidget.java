/*
 * Shows one task category at a time as a scrolling list in an app widget and handles the
 * broadcasts sent by its own buttons and rows. onUpdate binds each widget's list to
 * CategoryWidgetService, sets the title from the stored category, and points the buttons at
 * explicit broadcasts back to this class. onReceive dispatches those broadcasts by their action
 * string. The selected category is shared through the SETTINGS preference
 * CURRENT_CATEGORY_WIDGET_LIST: next and previous rewrite it, and applyCategoryTitle reads it.
 * refreshWidgets then retitles every instance and asks each list adapter to reload.
 */
package com.taltano.tasks.widget;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.taltano.common.AdConsent;
import com.taltano.tasks.AlarmScheduler;
import com.taltano.tasks.R;
import com.taltano.tasks.data.TaskDatabase;
import com.taltano.tasks.data.Task2;
import com.taltano.tasks.util.CalendarUtils;
import com.taltano.tasks.util.DateUtils;
import com.taltano.tasks.service.TasksWebService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Each broadcast can reach a fresh receiver instance, so nothing here relies on field values
 * surviving between calls; currentCategory is reloaded from preferences before each use.
 */
public class CategoryWidget extends AppWidgetProvider {

    /*
     * Some actions used by the buttons.
     */
    public static String refreshAction = "RefreshAction";
    /**
     * onUpdate sets these strings on explicit broadcast intents, and onReceive matches them with
     * equals, so a value changed here must still match in both places.
     */
    public static String addAction = "AddAction";
    public static String todayAction = "TodayAction";
    public static String starredAction = "StarredAction";
    public static String nextAction = "NextAction";
    public static String previousAction = "PreviousAction";
    public static String viewListAction = "ViewList";
    public static String voiceAction = "VoiceAction";

    /**
     * Stored category code. Per applyCategoryTitle, -12 is Starred, -10 All tasks, -13 Later, -14
     * Overdue and -16 Completed; -12 is also the default when no preference exists.
     */
    private int currentCategory;

    /**
     * Rebuilds the complete RemoteViews for every given widget id. Only next and previous are
     * wired on a lockscreen host; the title, add and voice buttons and the row template are wired
     * only on other hosts.
     */
    @Override
    @SuppressLint("NewApi")
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++) {

            int appWidgetId = appWidgetIds[i];

            RemoteViews updateViews;

            boolean isLockscreen = false;

            // Determine whether the widget is being displayed on the lockscreen or not.
            if (Build.VERSION.SDK_INT >= 17) {

                // Host options exist only from API 17; on older devices isLockscreen stays false.
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);

                // The -1 default means a host that reports no category is treated as not being the
                // lockscreen.
                int category = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);

                isLockscreen = category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
            }

            if (isLockscreen) {

                updateViews = new RemoteViews(context.getPackageName(), R.layout.category_widget);

            } else {

                updateViews = new RemoteViews(context.getPackageName(), R.layout.category_widget);
            }

            // Set up the intent that starts the CategoryWidgetService, which will
            // provide the views for this collection.
            Intent intent = new Intent(context, CategoryWidgetService.class);

            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);

            // When intents are compared, the extras are ignored, so we need to embed the extras
            // into the data so that the extras will not be ignored.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            // The rows come from the factory that CategoryWidgetService returns for this intent.
            updateViews.setRemoteAdapter(appWidgetId, R.id.list, intent);

            // The title is read from preferences on each update, so a new or re-laid-out widget
            // shows the stored category rather than a default.
            applyCategoryTitle(context, updateViews);

            // The empty view is displayed when the collection has no items.
            updateViews.setEmptyView(R.id.list, R.id.empty_agenda);

            if (!isLockscreen) {

                Intent todayIntent = new Intent(context, CategoryWidget.class);

                // Row taps fill in this template, and the todayAction branch of onReceive expects
                // either a COMPLETE_TASK_ID or a TASK_ID extra in it.
                todayIntent.setAction(todayAction);

                // The pending intent template triggers a broadcast when it is filled in.
                PendingIntent todayTemplate = PendingIntent.getBroadcast(context, 0, todayIntent, 0);

                Intent viewListIntent = new Intent(context, CategoryWidget.class);

                viewListIntent.setAction(viewListAction);

                // Tapping the title sends viewListAction, which opens the app's list screen for
                // the current category.
                updateViews.setOnClickPendingIntent(R.id.widget_title,
                        PendingIntent.getBroadcast(context, 0, viewListIntent, 0));

                // This ensures that when a user clicks on an item, the click will be broadcast.
                updateViews.setPendingIntentTemplate(R.id.list, todayTemplate);

                Intent addIntent = new Intent(context, CategoryWidget.class);
                addIntent.setAction(addAction);
                PendingIntent backPendingIntent = PendingIntent.getBroadcast(context, 0, addIntent, 0);
                // The add button sends addAction, which starts the add-task screen.
                updateViews.setOnClickPendingIntent(R.id.widget_add_button, backPendingIntent);

                Intent voiceIntent = new Intent(context, DarkAgendaWidget.class);
                voiceIntent.setAction(voiceAction);
                PendingIntent voicePendingIntent = PendingIntent.getBroadcast(context, 0, voiceIntent, 0);
                // The voice button starts the same add screen with ADD_FROM_VOICE set.
                updateViews.setOnClickPendingIntent(R.id.widget_voice_button, voicePendingIntent);
            }

            // Next and previous are wired outside the lockscreen check, so categories can be
            // cycled from every host.
            Intent nextIntent = new Intent(context, CategoryWidget.class);
            nextIntent.setAction(nextAction);
            PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, 0);
            updateViews.setOnClickPendingIntent(R.id.widget_forward_button, nextPendingIntent);

            Intent previousIntent = new Intent(context, CategoryWidget.class);
            previousIntent.setAction(previousAction);
            PendingIntent previousPendingIntent = PendingIntent.getBroadcast(context, 0, previousIntent, 0);
            updateViews.setOnClickPendingIntent(R.id.widget_back_button, previousPendingIntent);

            // This replaces the whole view, unlike the partial, title-only update in
            // refreshWidgets.
            appWidgetManager.updateAppWidget(appWidgetId, updateViews);
        }
    }

    /**
     * Runs for every broadcast, including the system widget broadcasts that super routes to
     * onUpdate. The list of enabled categories is rebuilt before dispatching because next and
     * previous move within it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        super.onReceive(context, intent);

        SharedPreferences prefs = context.getSharedPreferences("SETTINGS", 0);

        currentCategory = prefs.getInt("CURRENT_CATEGORY_WIDGET_LIST", -12);

        boolean showStarred = prefs.getBoolean("STARRED_ENABLED", true);
        boolean showAll = prefs.getBoolean("ALL_TASKS_ENABLED", true);
        boolean showLater = prefs.getBoolean("LATER_ENABLED", true);
        boolean showOverdue = prefs.getBoolean("OVERDUE_ENABLED", true);
        boolean showCompleted = prefs.getBoolean("COMPLETED_ENABLED", true);

        // The insertion order sets the cycle order: Starred, All, Later, then Overdue, then
        // Completed. Each entry is added only if its preference is set, and every preference
        // defaults to true.
        List<Integer> categories = new ArrayList<Integer>();

        if (showStarred) categories.add(-12);
        if (showAll) categories.add(-10);
        if (showLater) categories.add(-13);

        // Overdue joins the cycle only when AdConsent.isEnabled returns true or, failing that,
        // DateUtils.isOverdueAvailable returns true.
        boolean hasProduct = AdConsent.isEnabled(context);

        boolean premium = hasProduct;

        if (!hasProduct) {

            premium = DateUtils.isOverdueAvailable(context);
        }

        if (premium == true) {

            if (showOverdue) categories.add(-14);
        }

        if (showCompleted) categories.add(-16);

        // This keeps the list non-empty, so get(0) and get(size - 1) below cannot go out of range;
        // Starred is the fallback.
        if (categories.size() == 0) {

            categories.add(-12);
        }

        // Each action is tested in its own if block; because the action strings all differ, at
        // most one block runs.
        if (intent.getAction().equals(refreshAction)) {

            refreshWidgets(context);
        }

        if (intent.getAction().equals(CategoryWidget.addAction)) {

            // This is an implicit activity start from a receiver, so FLAG_ACTIVITY_NEW_TASK is
            // required.
            Intent addTaskIntent = new Intent("com.taltano.tasks.ADD_TASK");

            addTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(addTaskIntent);
        }

        if (intent.getAction().equals(voiceAction)) {

            Intent addTaskIntent = new Intent("com.taltano.tasks.ADD_TASK");

            addTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            addTaskIntent.putExtra("ADD_FROM_VOICE", true);

            context.startActivity(addTaskIntent);
        }

        if (intent.getAction().equals(CategoryWidget.todayAction)) {

            // A row tap carries either COMPLETE_TASK_ID, which toggles completion, or TASK_ID,
            // which opens the task; 0 means the extra is absent.
            int completeId = intent.getIntExtra("COMPLETE_TASK_ID", 0);

            if (completeId > 0) {

                // If the task that this widget should be marked as completed, do this.
                TaskDatabase taskDatabase = TaskDatabase.getInstance(context);

                Task2 task = taskDatabase.getTask(completeId);

                if (task != null) {

                    // For a task with a positive repeat type, only one occurrence is toggled.
                    // CalendarUtils supplies the next occurrence, which is reduced to a year and
                    // day of year, and the per-day state flips only if isDueOnDay accepts that
                    // day. No sync is queued on this path.
                    if (task.getRepeatType() > 0) {

                        Calendar completeCal = CalendarUtils.getNextOccurrence(context, task);

                        if (completeCal != null) {

                            int year = completeCal.get(Calendar.YEAR);
                            int day = completeCal.get(Calendar.DAY_OF_YEAR);

                            boolean canChange = taskDatabase.isDueOnDay(task, year, day);

                            if (canChange) {

                                boolean completedForDay = taskDatabase.isCompletedOnDay(task, year, day);

                                if (completedForDay) {

                                    taskDatabase.uncompleteOnDay(task, year, day);

                                } else {


                                    taskDatabase.completeOnDay(task, year, day);
                                }
                            }
                        }
                    } else {

                        // Any other task is completed as a whole. A repeating task goes through
                        // completeRepeatingTask and then has its next alarm scheduled from the
                        // same database.
                        if (task.isRepeating()) {

                            taskDatabase.completeRepeatingTask(completeId);

                            AlarmScheduler.scheduleNext(context, taskDatabase, task);
                        } else {

                            taskDatabase.completeTask(completeId);
                        }

                        // Queues a web-service call with this task's ENTITY_ID and TYPE 1 after a
                        // whole-task completion.
                        Intent service = new Intent(context, TasksWebService.class);

                        service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        service.putExtra("ENTITY_ID", completeId);
                        service.putExtra("TYPE", 1);

                        TasksWebService.start(context, service);
                    }

                    // On both paths, any notification posted under the task's id is dismissed.
                    NotificationManager notManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    notManager.cancel(task.getId());
                }

                // The database is closed and the widgets are refreshed even when getTask found no
                // task.
                taskDatabase.close();

                refreshWidgets(context);

            } else {

                // With no completion id, a positive TASK_ID opens the task-due screen for that
                // task; otherwise nothing happens.
                int taskId = intent.getIntExtra("TASK_ID", 0);

                if (taskId > 0) {

                    Intent alarmIntent = new Intent("com.taltano.tasks.TASK_DUE");

                    alarmIntent.setFlags(872972288);

                    alarmIntent.putExtra("TASK_ID", taskId);

                    context.startActivity(alarmIntent);
                }
            }
        }

        if (intent.getAction().equals(CategoryWidget.viewListAction)) {

            // Each known category code adds one LOAD_* extra. Any other stored code opens the
            // screen with none.
            Intent drawerListsIntent = new Intent("com.taltano.tasks.DRAWER_LISTS");

            drawerListsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (currentCategory == -12) {

                drawerListsIntent.putExtra("LOAD_STARRED", true);

            } else if (currentCategory == -10) {

                drawerListsIntent.putExtra("LOAD_ALL", true);

            } else if (currentCategory == -13) {

                drawerListsIntent.putExtra("LOAD_LATER", true);

            } else if (currentCategory == -14) {

                drawerListsIntent.putExtra("LOAD_OVERDUE", true);

            } else if (currentCategory == -16) {

                drawerListsIntent.putExtra("LOAD_COMPLETED", true);
            }

            context.startActivity(drawerListsIntent);
        }

        if (intent.getAction().equals(CategoryWidget.nextAction)) {

            /*
             * If the next button was clicked then check to see where the current
             * category is in the list. If not at the end then increment. If at
             * the end then set it back to the first item.
             */

            int currentPos = 0;

            // Finds the index of the current code. If that code is no longer enabled, for example
            // because Overdue was switched off, currentPos stays 0.
            int index = 0;

            for (int category : categories) {

                if (currentCategory == category) {

                    currentPos = index;
                }

                index = index + 1;
            }

            int nextPos = currentPos + 1;

            // With five categories and the current one at index 4, nextPos is 5; 6 <= 5 fails, so
            // the selection wraps to index 0. At index 2, 4 <= 5 holds, so index 3 is chosen.
            if ((nextPos + 1) <= categories.size()) {

                currentCategory = categories.get(currentPos + 1);

            } else {

                currentCategory = categories.get(0);
            }

            SharedPreferences.Editor editor = prefs.edit();

            editor.putInt("CURRENT_CATEGORY_WIDGET_LIST", currentCategory);

            // commit writes synchronously, so applyCategoryTitle, which rereads the preference
            // during refreshWidgets, sees the new value.
            editor.commit();

            refreshWidgets(context);
        }

        if (intent.getAction().equals(CategoryWidget.previousAction)) {

            /*
             * If the previous button was clicked then check to see where the current
             * category is in the list. If not at the start then decrement. If at
             * the start then set it back to the last item.
             */

            int currentPos = 0;

            // Same search as for next. A code missing from the list counts as index 0, so previous
            // then selects the last entry.
            int index = 0;

            for (int category : categories) {

                if (currentCategory == category) {

                    currentPos = index;
                }

                index = index + 1;
            }

            int prevPos = currentPos - 1;

            // With three categories, index 0 wraps to index 2, and index 1 moves to index 0.
            if (prevPos < 0) {

                currentCategory = categories.get(categories.size() - 1);

            } else {

                currentCategory = categories.get(currentPos - 1);
            }

            SharedPreferences.Editor editor = prefs.edit();

            editor.putInt("CURRENT_CATEGORY_WIDGET_LIST", currentCategory);

            editor.commit();

            refreshWidgets(context);
        }
    }

    /**
     * Sends each instance a partial update that changes only the title, then tells every list
     * adapter to reload its rows. One RemoteViews object is reused for all ids.
     */
    protected void refreshWidgets(Context context) {

        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.category_widget);

        ComponentName thisWidget = new ComponentName(context, CategoryWidget.class);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);

        for (int i = 0; i < appWidgetIds.length; ++i) {

            int appWidgetId = appWidgetIds[i];

            applyCategoryTitle(context, updateViews);

            manager.partiallyUpdateAppWidget(appWidgetId, updateViews);
        }

        // This makes each instance's list factory fetch its data again, so the rows follow the new
        // category or the changed task state.
        manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list);
    }

    /**
     * Rereads the stored code into currentCategory and sets the matching title. An unrecognised
     * code leaves the title text unchanged.
     */
    protected void applyCategoryTitle(Context context, RemoteViews updateViews) {

        SharedPreferences prefs = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        currentCategory = prefs.getInt("CURRENT_CATEGORY_WIDGET_LIST", -12);

        if (currentCategory == -12) {

            updateViews.setTextViewText(R.id.widget_title, "Starred");

        } else if (currentCategory == -10) {

            updateViews.setTextViewText(R.id.widget_title, "All tasks");

        } else if (currentCategory == -13) {

            updateViews.setTextViewText(R.id.widget_title, "Later");

        } else if (currentCategory == -14) {

            updateViews.setTextViewText(R.id.widget_title, "Overdue");

        } else if (currentCategory == -16) {

            updateViews.setTextViewText(R.id.widget_title, "Completed");
        }
    }
}
