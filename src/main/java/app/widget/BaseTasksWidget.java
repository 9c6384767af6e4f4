/*
 * Builds the rows shown by the tasks widgets and handles the broadcasts those widgets send back.
 * buildItems gathers tasks due today, repeating tasks whose stored occurrence falls today, and
 * task and device calendar items for today and the coming agenda days. It lays them out as heading
 * rows, each followed by its items, and then attaches list data and per-occurrence completion
 * flags. setupButtons binds each action string to a broadcast PendingIntent on the widget's views.
 * handleIntent dispatches on such an intent's action to open activities, toggle completion or move
 * the stored calendar month, and calls the subclass's refreshWidget after state changes; the
 * settings preferences hold the shared state read and written along the way.
 */
package app.widget;

import app.tasks.db.TaskDao;
import app.tasks.db.RecurrenceRule;
import app.tasks.db.Task2;
import app.tasks.db.TaskList2;

import app.schedule.TaskUtils;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.taltano.tasks.R;
import com.taltano.tasks.service.TasksWebService;

import calendar.CalendarEvents;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import app.notify.ReminderScheduler;

/**
 * Base widget class for the tasks widgets
 */

public abstract class BaseTasksWidget extends AppWidgetProvider {

    /**
     * Implemented by each concrete widget to redraw itself; handleIntent calls it after a refresh
     * request, a completion toggle and each month change.
     */
    abstract protected void refreshWidget(Context context);

    /**
     * Each action string is set on the broadcast intents built in setupButtons and matched with
     * equals in handleIntent; both sides read these same fields, so the values only need to stay
     * distinct from one another.
     */
    public static String refreshAction = "RefreshAction";
    public static String addAction = "AddAction";
    public static String todayAction = "TodayAction";
    public static String agendaAction = "AgendaAction";
    public static String voiceAction = "VoiceAction";
    public static String backAction = "com.taltano.tasks.BACK_ACTION";
    public static String forwardAction = "com.taltano.tasks.FORWARD_ACTION";
    public static String viewDayAction = "com.taltano.tasks.VIEW_DAY";

    /**
     * Activity actions; every intent carrying one is limited to this app with setPackage before it
     * is started.
     */
    protected static String drawerListsAction = "com.taltano.tasks.DRAWER_LISTS";
    protected static String taskDueAction = "com.taltano.tasks.TASK_DUE";

    /**
     * Returns a raw List of Task2 rows in display order: an overdue heading with the due tasks, a
     * today heading with today's sorted items, then future items grouped under one heading per
     * day. A null context gives an empty list. Heading rows are plain Task2 objects with category
     * id and sequence -1, which keeps them out of the final pass.
     */
    public static List buildItems(Context context) {
        List<Task2> items = new ArrayList<Task2>();

        if (context == null)
            return items;

        //get tasks to show today
        TaskDao taskDao = TaskDao.getInstance(context);
        SharedPreferences settingsPreferences = TaskUtils.getSettingsPreferences(context);

        //get the current signed in account from shared preferences
        int currentAccountId = settingsPreferences.getInt("CURRENT_ACCOUNT_ID", -1);

        List<Task2> tasksDueToday;
        List<RecurrenceRule> repeatingTasks;
        // Only a positive stored account id restricts the queries to one account; the -1 default
        // (no account stored) and zero both fall back to all accounts.
        if (currentAccountId > 0) {
            tasksDueToday = taskDao.getDueTasks(false, currentAccountId);
            repeatingTasks = taskDao.getRepeatingTasksForAccount(currentAccountId);
        } else {
            //get tasks for all accounts
            tasksDueToday = taskDao.getTasksDueToday(false);
            repeatingTasks = taskDao.getAllTasks();
        }

        //get repeating tasks and check their due day
        for (RecurrenceRule t : repeatingTasks) {

            //get parent task
            Task2 task = taskDao.getTask(t.getCount());

            // The rule's getCount value is used as the parent task id, and the parent's reminder
            // supplies only the hour and minute of the occurrence.
            Calendar taskTime = Calendar.getInstance();
            taskTime.setTimeInMillis(task.getReminderTime()); //original reminder for this task

            //build the due date from the stored year and day of year, then the reminder's hour and min
            Calendar taskDue = Calendar.getInstance();
            // The year comes from getDayOfMonth and the day of year from getWeekOfMonth; seconds
            // and milliseconds keep the current clock's values. For example, a rule holding day of
            // year 45 and a parent reminder at 09:30 gives day 45 at 09:30.
            taskDue.set(Calendar.YEAR, t.getDayOfMonth());
            taskDue.set(Calendar.DAY_OF_YEAR, t.getWeekOfMonth());
            taskDue.set(Calendar.HOUR_OF_DAY, taskTime.get(Calendar.HOUR_OF_DAY));
            taskDue.set(Calendar.MINUTE, taskTime.get(Calendar.MINUTE));

            Date dueDate = taskDue.getTime();

            // Occurrences not on today are dropped. A match gets the occurrence time as its
            // reminder, so the completion check at the end reads this day's year and day of year,
            // and it is appended after the due tasks without re-sorting.
            if (TaskUtils.isToday(dueDate)) {
                //need to set the due date as the reminder time for this task
                // e.g. only some tasks from this repeating task might be completed/deleted
                task.setReminderTime(taskDue.getTimeInMillis());

                tasksDueToday.add(task);
            }
        }

        //get calendar events for today and the agenda for the widget
        final boolean showCompletedTasks = settingsPreferences.getBoolean("SHOW_COMPLETES_WIDGETS", false);

        // Device calendar events are read only when this setting is on, which it is by default,
        // and READ_CALENDAR has been granted.
        final boolean isSevenDays = settingsPreferences.getBoolean("SEVEN_DAYS_IMPORT_CALENDAR_EVENTS", true);

        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(TaskUtils.getStartOfTodayMillis());

        // With the default of 14, future is the start of tomorrow plus 13 days, and it is the end
        // bound of the agenda task query below.
        final int agendaLength = settingsPreferences.getInt("AGENDA_WIDGET_LENGTH", 14);
        Calendar future = Calendar.getInstance();
        future.setTimeInMillis(TaskUtils.getStartOfTomorrowMillis());
        future.add(Calendar.DAY_OF_MONTH, agendaLength -1);

        // Task items for today only, filtered by the same account id and the completed-tasks
        // setting.
        List<Task2> todayCalendarItems = CalendarEvents.getAgendaItems(context,
                TaskUtils.getStartOfTodayMillis(), TaskUtils.getEndOfTodayMillis(), currentAccountId,
                showCompletedTasks);

        List<Task2> calendarEventsToday = new ArrayList<Task2>();
        List<Task2> calendarEventsFuture = new ArrayList<Task2>();
        // Both event lists stay empty unless the setting and the permission allow reading, so the
        // merges below add nothing in that case.
        if (isSevenDays && ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {

            // Contact access is only passed as a flag to the event readers; lacking it does not
            // stop events being read.
            boolean contactAccess = false;
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                contactAccess = true;
            }

            //get today's calendar events from the device
            calendarEventsToday = CalendarEvents.getTodayEvents(context, contactAccess);

            TaskUtils.logDebug("Got todays calendar events: " + calendarEventsToday.size());

            //get calendar events from the device for the agenda length
            calendarEventsFuture = CalendarEvents.getEventsForDays(context, agendaLength, contactAccess);

            TaskUtils.logDebug("Got future agenda events: " + calendarEventsFuture.size());
        }
        // Future task items span from the start of tomorrow up to the agenda bound computed above.
        List<Task2> agendaItems = CalendarEvents.getAgendaItems(context,
                TaskUtils.getStartOfTomorrowMillis(), future.getTimeInMillis(),
                currentAccountId, showCompletedTasks);

        TaskUtils.logDebug("Got later tasks: " + agendaItems.size());

        Calendar previousDate = Calendar.getInstance();

        //show tasks due today first
        if (tasksDueToday.size() > 0) {

            //create heading
            Task2 taskData = new Task2();
            // The overdue heading is added only when something is due, and the due tasks follow in
            // the order they were collected.
            taskData.setTitle(context.getString(R.string.widget_overdue));
            taskData.setCategoryId(-1);
            taskData.setSequence(-1);
            items.add(taskData);

            List<Task2> sorted = tasksDueToday;
            items.addAll(sorted);
        }

        //show calendar and agenda events
        if (todayCalendarItems.size() > 0 || calendarEventsToday.size() > 0) {

            //add item with todays date and calendar events
            Task2 agenda = new Task2();

            // The today heading shows the localized word for today, a bullet and today's date
            // formatted by formatDateSmart.
            String dateStr = TaskUtils.formatDateSmart(System.currentTimeMillis());
            agenda.setTitle(context.getString(R.string.today) + " \u2022 " + dateStr);
            agenda.setCategoryId(-1);
            agenda.setSequence(-1);
            items.add(agenda);

            // Device events are merged into today's task items and sorted with the same sortTasks
            // arguments used for the future list.
            todayCalendarItems.addAll(calendarEventsToday);
            List<Task2> sortedList = TaskUtils.sortTasks(todayCalendarItems,
                    "d", false);

            items.addAll(sortedList);
        }

        //add future agenda
        agendaItems.addAll(calendarEventsFuture);
        // The future tasks and device events are merged and sorted once, then walked in that
        // order.
        String sortBy = "d";
        List<Task2> sorted = TaskUtils.sortTasks(agendaItems, sortBy, false);

        // Starting at 0 makes the first future item get a heading, since its midnight key differs
        // from 0.
        long previousDateMillis = 0;
        for (Task2 task : sorted) {

            // Truncating the reminder to local midnight gives a per-day key. A heading is inserted
            // whenever the key differs from the previous item's, so same-day items share one
            // heading only when they sit next to each other in the sorted list.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(task.getReminderTime());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            long timeMillis = cal.getTimeInMillis();

            if (timeMillis != previousDateMillis) {

                //create heading
                Task2 taskData = new Task2();

                String dateStr = TaskUtils.formatDateSmart(task.getReminderTime());

                Date taskDate = new Date();
                taskDate.setTime(task.getReminderTime());

                // Tomorrow gets its own word. Other days show "in N days", where N is
                // getInclusiveDayCount from the start of today to the reminder, minus one.
                if (TaskUtils.isTomorrow(taskDate)) {
                    dateStr = context.getString(R.string.tomorrow) + " \u2022 " + dateStr;
                } else {
                    int numDaysAhead = TaskUtils.getInclusiveDayCount(TaskUtils.getStartOfTodayMillis(), task.getReminderTime());
                    dateStr += " \u2022 " + context.getString(R.string.widget_in) + " "
                            + Integer.toString(numDaysAhead - 1) + " " + context.getString(R.string.widget_days);
                }

                taskData.setTitle(dateStr);
                taskData.setCategoryId(-1);
                taskData.setSequence(-1);
                items.add(taskData);

                // Remembering the key stops a second heading for the next item on the same day.
                previousDateMillis = timeMillis;
            }

            items.add(task);
        }

        //show repeating and completed for each item
        Iterator<Task2> iterator = items.iterator();
        // The final pass runs over every row, headings included, but only rows with sequence 0 or
        // 2 are changed. Rows whose list is not found are removed through the iterator, because
        // removing from the list inside a for-each loop would throw
        // ConcurrentModificationException.
        while (iterator.hasNext()) {
            Task2 task = iterator.next();

            if (task.getSequence() == 0 || task.getSequence() == 2) {

                TaskList2 list = taskDao.getListById(task.getGroupId());
                if (list == null) {
                    iterator.remove();
                    continue;
                }

                TaskUtils.logDebug( task.getTitle() + " - " + list.getName());

                // The row carries its list and takes the list's author, for use when the row is
                // drawn.
                task.setTaskList(list);
                task.setAuthor(list.getAuthor());

                //check if the repeating task is completed for task due this day
                if (task.getRepeatType() > 0) {

                    // The reminder gives the occurrence's year and day of year; for repeating
                    // tasks added above it has already been set to today's occurrence time.
                    Calendar due = Calendar.getInstance();
                    due.setTimeInMillis(task.getReminderTime());

                    boolean pinned = false;
                    boolean starred = false;

                    // The second check runs only when the first is true. Otherwise both flags are
                    // set to false, replacing whatever the task already carried.
                    boolean dueCompleted = taskDao.isRepeatingTaskCompleted(task, due.get(Calendar.YEAR), due.get(Calendar.DAY_OF_YEAR));
                    if (dueCompleted) {
                        starred = taskDao.isRepeatingTaskComplete(task, due.get(Calendar.YEAR), due.get(Calendar.DAY_OF_YEAR));
                        pinned = true;
                    }
                    task.setStarred(starred); //completed
                    task.setPinned(pinned); //in completed table
                }
            }
        }

        return items;
    }

    /**
     * Runs a separate if block per action. Only the completion branch needs the DAO, so it is
     * fetched there. Each started activity gets FLAG_ACTIVITY_NEW_TASK, which Android requires
     * when starting an activity from a non-activity context.
     */
    protected void handleIntent(Context context, Intent intent) {
        TaskDao taskDao;
        SharedPreferences settingsPreferences = TaskUtils.getSettingsPreferences(context);

        TaskUtils.logDebug("Widget handleIntent: " + intent.getAction());

        if (intent.getAction().equals(refreshAction)){
            refreshWidget(context);
        }

        // Add and voice both open the drawer-lists activity; only the boolean extra differs,
        // choosing quick add or voice input.
        if (intent.getAction().equals(addAction)){
            //start the main activity
            Intent mainIntent = new Intent(BaseTasksWidget.drawerListsAction);
            mainIntent.putExtra("QUICK_ADD", true);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.setPackage(context.getPackageName());
            context.startActivity(mainIntent);
        }

        if (intent.getAction().equals(voiceAction)){
            //start the main activity
            Intent mainIntent = new Intent(BaseTasksWidget.drawerListsAction);
            mainIntent.putExtra("VOICE_INPUT", true);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.setPackage(context.getPackageName());
            context.startActivity(mainIntent);
        }

        // The list rows share the todayAction template. A positive COMPLETE_TASK_ID means the
        // completion toggle was tapped; otherwise the tap opens the task or the calendar event.
        if (intent.getAction().equals(todayAction)) {

            int taskId = intent.getIntExtra("COMPLETE_TASK_ID", 0);

            if (taskId > 0) { //toggle completion of the task
                taskDao = TaskDao.getInstance(context);
                Task2 task = taskDao.getTask(taskId);

                if (task != null) {

                    // Repeating tasks toggle a single occurrence, identified by the year and day
                    // extras, each -1 when absent. A recorded and complete occurrence is
                    // uncompleted; a recorded but incomplete one, or one with no record, is
                    // completed.
                    if (task.getRepeatType() > 0) {

                        int year = intent.getIntExtra("COMPLETE_TASK_YEAR", -1);
                        int day = intent.getIntExtra("COMPLETE_TASK_DAY", -1);

                        if (taskDao.isRepeatingTaskCompleted(task, year, day)) {
                            if (taskDao.isRepeatingTaskComplete(task, year, day)) {
                                taskDao.uncompleteRepeatingTask(task, year, day);
                            } else {
                                taskDao.completeRepeatingTask(task, year, day);
                            }
                        } else {
                            taskDao.completeRepeatingTask(task, year, day);
                        }

                    } else {

                        // For single tasks the starred flag means completed. Uncompleting also
                        // schedules the reminder again. Only this branch starts a web sync, with
                        // the task id and type 1.
                        if (task.isStarred()) { //complete
                            taskDao.uncompleteTask(taskId);
                            ReminderScheduler.scheduleReminder(context, taskDao, task);
                        } else {
                            taskDao.completeTask(taskId);
                        }

                        //sync the change with the web service
                        Intent webIntent = new Intent(context, TasksWebService.class);
                        webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        webIntent.putExtra("ENTITY_ID", taskId);
                        webIntent.putExtra("TYPE", 1);
                        TasksWebService.startSync(context, webIntent);
                    }

                    //since task states could have now changed need to cancel notification on mobile
                    NotificationManager notificationManager = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The notification id is the task's category id, so that notification is
                    // removed whichever way the state moved.
                    notificationManager.cancel(task.getCategoryId());
                }

                // The refresh runs even when no task was found for the id.
                refreshWidget(context);

            } else {

                //when widget clicked and should view the task
                taskId = intent.getIntExtra("TASK_ID", 0);
                int year = intent.getIntExtra("TASK_YEAR", -1);
                int day = intent.getIntExtra("TASK_DAY", -1);

                if (taskId > 0) {
                    // The flags clear any existing task stack, so the due-task screen starts fresh
                    // on top.
                    Intent dueIntent = new Intent(taskDueAction);
                    dueIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    dueIntent.putExtra("TASK_ID", taskId);
                    // The occurrence's year and day are passed on only when both are positive, so
                    // the screen can open one occurrence of a repeating task.
                    if (year > 0 && day > 0) {
                        dueIntent.putExtra("TASK_YEAR", year);
                        dueIntent.putExtra("TASK_DAY", day);
                    }
                    dueIntent.putExtra("FROM_AGENDA", true);
                    dueIntent.setPackage(context.getPackageName());
                    context.startActivity(dueIntent);
                } else {
                    //possibly a calendar event
                    long eventId = intent.getLongExtra("EVENT_ID", -1);
                    // The event is opened through the calendar provider URI formed by appending
                    // the event id to Events.CONTENT_URI. The begin and end extras tell the viewer
                    // which instance to show, and they default to 0 when missing.
                    if (eventId > 0) {
                        long startMillis = intent.getLongExtra("EVENT_START", 0);
                        long endMillis = intent.getLongExtra("EVENT_END", 0);

                        //view the event
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
                        builder.appendPath(Long.toString(eventId));
                        viewIntent.setData(builder.build());
                        viewIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis);
                        viewIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis);
                        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        context.startActivity(viewIntent);
                    }
                }
            }

        }

        // The widget title opens the main activity with LOAD_AGENDA set.
        if (intent.getAction().equals(agendaAction)) {
            Intent mainIntent = new Intent(BaseTasksWidget.drawerListsAction);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.putExtra("LOAD_AGENDA", true);
            mainIntent.setPackage(context.getPackageName());
            context.startActivity(mainIntent);
        }

        // YEAR and DAY_OF_YEAR are forwarded to the main activity; Bundle.getInt gives 0 for a
        // missing key. Nothing is started when the intent has no extras.
        if (intent.getAction().equals(viewDayAction)) {

            Intent mainIntent = new Intent(BaseTasksWidget.drawerListsAction);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.putExtra("VIEW_DAY", true);

            Bundle extras = intent.getExtras();

            if (extras != null) {
                int year = intent.getExtras().getInt("YEAR");
                int day = intent.getExtras().getInt("DAY_OF_YEAR");

                TaskUtils.logDebug("View day: " + year + ", " + day);

                mainIntent.putExtra("YEAR", year);
                mainIntent.putExtra("DAY_OF_YEAR", day);
                mainIntent.setPackage(context.getPackageName());
                context.startActivity(mainIntent);
            } else {
                TaskUtils.logError("View day intent extras are null");
            }
        }

        if (intent.getAction().equals(backAction)) {
            TaskUtils.logDebug("Widget back button pressed");

            //remember the day milliseconds when scrolling the widget
            long position = settingsPreferences.getLong("CALENDAR_WIDGET_TIMESTAMP", -1);

            // With no stored timestamp (-1) the current time is used. One month is subtracted and
            // the day set to 1, keeping the time of day; a mid-March timestamp, for example,
            // becomes the first of February.
            Calendar calendar1 = Calendar.getInstance();
            if (position != -1) {
                calendar1.setTimeInMillis(position);
            }
            calendar1.add(Calendar.MONTH, -1);
            calendar1.set(Calendar.DAY_OF_MONTH, 1);

            SharedPreferences.Editor editor = settingsPreferences.edit();
            editor.putLong("CALENDAR_WIDGET_TIMESTAMP", calendar1.getTimeInMillis());
            // commit writes the new month synchronously, so refreshWidget reads it rather than the
            // old value.
            editor.commit();
            refreshWidget(context);
        }

        if (intent.getAction().equals(forwardAction)) {
            TaskUtils.logDebug("Widget forward button pressed");

            //the day milliseconds when scrolling the calendar widget
            long position = settingsPreferences.getLong("CALENDAR_WIDGET_TIMESTAMP", -1);

            // Adding a month before setting day 1 is safe at month ends. Calendar clamps January
            // 31 plus one month to the last day of February, and the day then becomes 1.
            Calendar calendar1 = Calendar.getInstance();
            if (position != -1) {
                calendar1.setTimeInMillis(position);
            }
            calendar1.add(Calendar.MONTH, 1);
            calendar1.set(Calendar.DAY_OF_MONTH, 1);

            SharedPreferences.Editor editor = settingsPreferences.edit();
            editor.putLong("CALENDAR_WIDGET_TIMESTAMP", calendar1.getTimeInMillis());
            // The synchronous commit again comes before the redraw, for the same reason as the
            // back button.
            editor.commit();
            refreshWidget(context);
        }
    }

    /**
     * Binds the widget's tap targets, and does so only when isShowAll is false; otherwise the
     * views are left unchanged. Most PendingIntents use request code 0 and are told apart by
     * action, while back and forward use the caller's requestCode. FLAG_MUTABLE lets the list and
     * calendar templates receive each row's fill-in extras.
     */
    protected void setupButtons(RemoteViews remoteViews, Context context, boolean isShowAll,
                                Class provider, int requestCode) {

        if (!isShowAll) {
            Intent todayIntent = new Intent(context, provider);
            todayIntent.setAction(todayAction);
            PendingIntent todayPendingIntent = PendingIntent.getBroadcast(context, 0, todayIntent,
                    PendingIntent.FLAG_MUTABLE);

            Intent agendaIntent = new Intent(context, provider);
            agendaIntent.setAction(agendaAction);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, agendaIntent,
                    PendingIntent.FLAG_MUTABLE);

            // The title opens the agenda, while list rows and calendar cells use templates that
            // each item fills with its own extras.
            remoteViews.setOnClickPendingIntent(R.id.widget_title, pendingIntent);
            remoteViews.setPendingIntentTemplate(R.id.listAgenda, todayPendingIntent);

            Intent intent3 = new Intent(context, provider);
            intent3.setAction(viewDayAction);
            PendingIntent pendingIntent3 = PendingIntent.getBroadcast(context, 0, intent3,
                    PendingIntent.FLAG_MUTABLE);
            remoteViews.setPendingIntentTemplate(R.id.calendarViewWidget, pendingIntent3);

            Intent addIntent = new Intent(context, provider);
            addIntent.setAction(addAction);
            PendingIntent pendingIntentAdd = PendingIntent.getBroadcast(context, 0, addIntent,
                    PendingIntent.FLAG_MUTABLE);
            // The add and voice buttons each send their own action, which handleIntent turns into
            // the matching main-activity extra.
            remoteViews.setOnClickPendingIntent(R.id.widgetAddButton, pendingIntentAdd);

            Intent voiceIntent = new Intent(context, provider);
            voiceIntent.setAction(voiceAction);
            PendingIntent voicePendingIntent = PendingIntent.getBroadcast(context, 0, voiceIntent,
                    PendingIntent.FLAG_MUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.widgetVoiceButton, voicePendingIntent);

            TaskUtils.logDebug("Setting up back and forward buttons");
            Intent backIntent = new Intent(context, provider);
            backIntent.setAction(backAction);
            PendingIntent backPendingIntent = PendingIntent.getBroadcast(context, requestCode, backIntent,
                    PendingIntent.FLAG_MUTABLE);
            // Back and forward both end in handleIntent shifting the stored month by one and
            // redrawing.
            remoteViews.setOnClickPendingIntent(R.id.widgetCalendarBack, backPendingIntent);

            Intent forwardIntent = new Intent(context, provider);
            forwardIntent.setAction(forwardAction);
            PendingIntent forwardPendingIntent = PendingIntent.getBroadcast(context, requestCode, forwardIntent,
                    PendingIntent.FLAG_MUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.widgetCalendarForward, forwardPendingIntent);
        }
    }
}
