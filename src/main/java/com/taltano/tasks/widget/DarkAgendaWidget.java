/*
 * Agenda widget that lists tasks and calendar events and turns taps on them into actions. onUpdate
 * picks a lockscreen or a scrollable layout for each widget, binds its list to
 * DarkAgendaWidgetService, and on other hosts points the buttons and the row template at explicit
 * broadcasts back to this class. onReceive dispatches on the action string: it opens the add
 * screen, toggles task completion, opens a task or a calendar event, or opens the agenda list.
 * refreshWidgets asks every instance's list to reload.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.widget.RemoteViews;

import com.taltano.tasks.AlarmScheduler;
import com.taltano.tasks.R;
import com.taltano.tasks.data.TaskDatabase;
import com.taltano.tasks.data.Task2;
import com.taltano.tasks.service.TasksWebService;

@SuppressLint("NewApi")
public class DarkAgendaWidget extends AppWidgetProvider {

    /*
     * Some actions used by the buttons.
     */
    public static String refreshAction = "RefreshAction";
    /**
     * These values match CategoryWidget's strings, but each broadcast built in onUpdate names this
     * class explicitly.
     */
    public static String addAction = "AddAction";
    public static String todayAction = "TodayAction";
    public static String agendaAction = "AgendaAction";
    public static String voiceAction = "VoiceAction";

    /**
     * A lockscreen instance gets its own layout and only the list binding and empty view; no click
     * handling is attached there.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++) {

            int appWidgetId = appWidgetIds[i];

            RemoteViews updateViews;

            boolean isLockscreen = false;

            // Determine whether the widget is being displayed on the lockscreen or not.
            if (Build.VERSION.SDK_INT >= 17) {

                // Host options exist only from API 17; on older devices every host is treated as a
                // home screen.
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);

                int category = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);

                isLockscreen = category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
            }

            if (isLockscreen) {

                updateViews = new RemoteViews(context.getPackageName(), R.layout.dark_agenda_widget_lockscreen);

            } else {

                updateViews = new RemoteViews(context.getPackageName(), R.layout.dark_agenda_widget_scrollable);
            }

            // Set up the intent that starts the DarkAgendaWidgetService, which will
            // provide the views for this collection.
            Intent intent = new Intent(context, DarkAgendaWidgetService.class);

            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);

            // When intents are compared, the extras are ignored, so we need to embed the extras
            // into the data so that the extras will not be ignored.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            // The rows come from the AgendaViewFactory that DarkAgendaWidgetService returns for
            // this intent.
            updateViews.setRemoteAdapter(appWidgetId, R.id.list, intent);

            // The empty view is displayed when the collection has no items.
            updateViews.setEmptyView(R.id.list, R.id.empty_agenda);

            if (!isLockscreen) {

                Intent todayIntent = new Intent(context, DarkAgendaWidget.class);

                todayIntent.setAction(todayAction);

                // The pending intent template triggers a broadcast when it is filled in.
                PendingIntent todayTemplate = PendingIntent.getBroadcast(context, 0, todayIntent, 0);

                // The task-list area reuses the row template as a plain click, so it sends
                // todayAction without any row extras.
                updateViews.setOnClickPendingIntent(R.id.widget_task_list,
                        todayTemplate);

                Intent agendaIntent = new Intent(context, DarkAgendaWidget.class);
                agendaIntent.setAction(agendaAction);
                PendingIntent agendaPendingIntent = PendingIntent.getBroadcast(context, 0, agendaIntent, 0);
                // The agenda button sends agendaAction, which opens the list screen with
                // LOAD_AGENDA.
                updateViews.setOnClickPendingIntent(R.id.widget_agenda_button, agendaPendingIntent);

                // This ensures that when a user clicks on an item, the click will be broadcast.
                updateViews.setPendingIntentTemplate(R.id.list, todayTemplate);

                Intent addIntent = new Intent(context, DarkAgendaWidget.class);
                addIntent.setAction(addAction);
                PendingIntent backPendingIntent = PendingIntent.getBroadcast(context, 0, addIntent, 0);
                updateViews.setOnClickPendingIntent(R.id.widget_add_button, backPendingIntent);

                Intent voiceIntent = new Intent(context, DarkAgendaWidget.class);
                voiceIntent.setAction(voiceAction);
                PendingIntent voicePendingIntent = PendingIntent.getBroadcast(context, 0, voiceIntent, 0);
                updateViews.setOnClickPendingIntent(R.id.widget_voice_button, voicePendingIntent);
            }

            appWidgetManager.updateAppWidget(appWidgetId, updateViews);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // super routes the standard widget broadcasts, such as updates, to onUpdate.
        super.onReceive(context, intent);

        // Each action is tested in its own if block; because the strings differ, at most one block
        // runs.
        if (intent.getAction().equals(refreshAction)) {

            refreshWidgets(context);
        }

        if (intent.getAction().equals(DarkAgendaWidget.addAction)) {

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

        if (intent.getAction().equals(DarkAgendaWidget.todayAction)) {

            // On API 14 and above, a row tap is resolved from its extras. Older devices open the
            // agenda list instead.
            if (android.os.Build.VERSION.SDK_INT >= 14) {

                int completeId = intent.getIntExtra("COMPLETE_TASK_ID", 0);

                if (completeId > 0) {

                    // If the task that this widget should be marked as completed, do this.
                    TaskDatabase taskDatabase = TaskDatabase.getInstance(context);

                    Task2 task = taskDatabase.getTask(completeId);

                    if (task != null) {

                        // For a task with a repeat type, the occurrence comes from the row's
                        // COMPLETE_TASK_YEAR and COMPLETE_TASK_DAY extras, both defaulting to -1,
                        // not from CalendarUtils. The state flips only when isDueOnDay accepts
                        // that day.
                        if (task.getRepeatType() > 0) {

                            int year = intent.getIntExtra("COMPLETE_TASK_YEAR", -1);
                            int day = intent.getIntExtra("COMPLETE_TASK_DAY", -1);

                            boolean canChange = taskDatabase.isDueOnDay(task, year, day);

                            if (canChange) {

                                boolean completedForDay = taskDatabase.isCompletedOnDay(task, year, day);

                                if (completedForDay) {

                                    taskDatabase.uncompleteOnDay(task, year, day);

                                } else {

                                    taskDatabase.completeOnDay(task, year, day);
                                }
                            }
                        } else {


                            // Whole-task completion. A repeating task also gets its next alarm,
                            // and either kind then queues a web-service call with TYPE 1.
                            if (task.isRepeating()) {

                                taskDatabase.completeRepeatingTask(completeId);

                                AlarmScheduler.scheduleNext(context, taskDatabase, task);
                            } else {

                                taskDatabase.completeTask(completeId);
                            }

                            Intent service = new Intent(context, TasksWebService.class);

                            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            service.putExtra("ENTITY_ID", completeId);
                            service.putExtra("TYPE", 1);

                            TasksWebService.start(context, service);
                        }

                        NotificationManager notManager =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        // On both paths, any notification posted under the task's id is dismissed.
                        notManager.cancel(task.getId());
                    }

                    // The database is closed and the lists are reloaded even when no task was
                    // found.
                    taskDatabase.close();

                    refreshWidgets(context);

                } else {

                    // The open branch tries a task first and then a calendar event.
                    int taskId = intent.getIntExtra("TASK_ID", 0);

                    int year = intent.getIntExtra("TASK_YEAR", -1);
                    int day = intent.getIntExtra("TASK_DAY", -1);

                    if (taskId > 0) {

                        Intent alarmIntent = new Intent("com.taltano.tasks.TASK_DUE");

                        alarmIntent.setFlags(872972288);

                        alarmIntent.putExtra("TASK_ID", taskId);

                        // Year and day are forwarded only when both are positive. A row that sent
                        // neither leaves both at -1, so the due screen gets only TASK_ID and
                        // FROM_AGENDA.
                        if (year > 0 && day > 0) {

                            alarmIntent.putExtra("TASK_YEAR", year);
                            alarmIntent.putExtra("TASK_DAY", day);
                        }

                        alarmIntent.putExtra("FROM_AGENDA", true);

                        context.startActivity(alarmIntent);

                    } else {

                        // With no task id, a positive EVENT_ID opens that event through an
                        // ACTION_VIEW intent on its Events content URI, with begin and end times
                        // that default to 0.
                        long eventId = intent.getLongExtra("EVENT_ID", -1);

                        if (eventId > 0) {

                            long eventStart = intent.getLongExtra("EVENT_START", 0);
                            long eventEnd = intent.getLongExtra("EVENT_END", 0);

                            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                            Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
                            builder.appendPath(Long.toString(eventId));
                            viewIntent.setData(builder.build());
                            viewIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eventStart);
                            viewIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eventEnd);
                            viewIntent.setFlags(1946681344);

                            context.startActivity(viewIntent);
                        }
                    }
                }
            } else {

                Intent drawerListIntent = new Intent("com.taltano.tasks.DRAWER_LISTS");

                drawerListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                drawerListIntent.putExtra("LOAD_AGENDA", true);

                context.startActivity(drawerListIntent);
            }
        }

        // Opens the app's list screen with LOAD_AGENDA, the same screen the pre-API-14 row tap
        // opens.
        if (intent.getAction().equals(DarkAgendaWidget.agendaAction)) {

            Intent drawerListIntent = new Intent("com.taltano.tasks.DRAWER_LISTS");

            drawerListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            drawerListIntent.putExtra("LOAD_AGENDA", true);

            context.startActivity(drawerListIntent);
        }
    }

    /**
     * Only reloads list data for every instance; unlike CategoryWidget, it sends no RemoteViews
     * update.
     */
    protected void refreshWidgets(Context context) {

        ComponentName thisWidget = new ComponentName(context, DarkAgendaWidget.class);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);

        manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list);
    }
}
