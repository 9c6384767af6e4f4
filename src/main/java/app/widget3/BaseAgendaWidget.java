/*
 * Shared base for agenda widget providers: it loads one day of tasks and calendar events, routes
 * widget clicks to actions, and wires the buttons of the widget layout. The shown day is stored as
 * the WIDGET_TIMESTAMP setting; loadAgenda reads it, the back and forward actions shift it by a
 * day, and add and voice actions pass it on as the new task's date. setClickIntents sends every
 * button click as a broadcast back to the subclass, whose receiver is expected to call
 * handleAction. Actions that change data or the date end by calling the subclass's refreshWidget,
 * which leads the list factory to reload through loadAgenda.
 */
package app.widget3;

import app.tasks.db.TaskDao;
import app.tasks.db.Task2;
import app.tasks.db.TaskTimeComparator;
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
import android.provider.CalendarContract;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.taltano.tasks.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.notify.ReminderScheduler;

import calendar.CalendarEvents;

public abstract class BaseAgendaWidget extends AppWidgetProvider {

    /**
     * Action strings for broadcasts set up in setClickIntents and matched in handleAction;
     * todayAction also serves list-row taps, told apart by their extras.
     */
    public static String todayAction = "TodayAction";

    public static String refreshAction = "RefreshAction";

    public static String addAction = "AddAction";

    public static String backAction = "BackAction";

    public static String forwardAction = "ForwardAction";

    public static String viewList = "ViewList";

    public static String voiceAction = "VoiceAction";

    /**
     * Activity actions started inside this app's package to open the lists screen or a single
     * task.
     */
    protected static String drawerListsAction = "com.taltano.tasks.DRAWER_LISTS";
    protected static String taskDueAction = "com.taltano.tasks.TASK_DUE";

    /**
     * Returns the sorted items for the stored day: task items from CalendarEvents.getAgendaItems
     * plus, when allowed, device calendar events, with list data attached to every kept task.
     */
    public static List loadAgenda(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        // Missing timestamp means no day was chosen yet; the current moment is stored so later
        // loads and the back and forward actions share the same reference day.
        long timestamp = prefs.getLong("WIDGET_TIMESTAMP", -1);
        boolean sevenDays = prefs.getBoolean("SEVEN_DAYS_IMPORT_CALENDAR_EVENTS", true);
        boolean completes = prefs.getBoolean("SHOW_COMPLETES_WIDGETS", false);
        Calendar calValue = Calendar.getInstance();
        if (timestamp != -1) {
            calValue.setTimeInMillis(timestamp);
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("WIDGET_TIMESTAMP", calValue.getTimeInMillis());
            editor.commit();
        }
        // Start of range is midnight of the stored day, with all smaller fields zeroed.
        Calendar startDate = Calendar.getInstance();
        // start at current date
        startDate.setTimeInMillis(calValue.getTimeInMillis());
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);

        // End of range is 23:59:59 on the same day, so the query covers one calendar day.
        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(calValue.getTimeInMillis());
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);
        List<Task2> completeList = new ArrayList<>();

        TaskDao sqLiteHelper = TaskDao.getInstance(context);
        // -1 when no account was saved; it is passed unchanged to the agenda query.
        int accountId = prefs.getInt("CURRENT_ACCOUNT_ID", -1);

        // completes comes from SHOW_COMPLETES_WIDGETS, off by default, and decides whether
        // completed tasks are included.
        List<Task2> multipleList = CalendarEvents.getAgendaItems(context, startDate.getTimeInMillis(), endDate.getTimeInMillis(), accountId, completes);

        // Calendar events are merged only when the SEVEN_DAYS_IMPORT_CALENDAR_EVENTS setting is on
        // and READ_CALENDAR is granted; READ_CONTACTS only sets a flag for the events query.
        if (sevenDays && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            boolean accessContacts = false;
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                // we have permission
                accessContacts = true;
            }
            List<Task2> multipleList2 = CalendarEvents.getEventsForRange(context, startDate.getTimeInMillis(), endDate.getTimeInMillis(), accessContacts);
            multipleList.addAll(multipleList2);
        }

        // attach the list to each task and drop tasks whose list is missing
        Iterator<Task2> itemIterator = multipleList.iterator();
        while (itemIterator.hasNext()) {
            Task2 item = itemIterator.next();

            // Only task kinds 0 and 2 need a list; headers and calendar events pass through
            // untouched.
            if (item.getSequence() == 0 || item.getSequence() == 2) {
                TaskList2 list = sqLiteHelper.getListById(item.getGroupId());
                if (list != null)  {
                    TaskUtils.logDebug(item.getTitle() + " - " + list.getColor());
                    item.setTaskList(list);
                    item.setAuthor(list.getName());
                    // For repeating tasks the stored starred and pinned flags are overwritten for
                    // this day's occurrence: pinned when isRepeatingTaskCompleted is true for that
                    // year and day, starred when isRepeatingTaskComplete is also true, both false
                    // otherwise.
                    if (item.getRepeatType() > 0) {
                        boolean starred = false;
                        boolean pinned = false;
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(item.getReminderTime());
                        if (sqLiteHelper.isRepeatingTaskCompleted(item, cal.get(Calendar.YEAR), cal.get(Calendar.DAY_OF_YEAR))) {
                            pinned = true;
                            starred = sqLiteHelper.isRepeatingTaskComplete(item, cal.get(Calendar.YEAR), cal.get(Calendar.DAY_OF_YEAR));
                        }
                        item.setStarred(starred);
                        item.setPinned(pinned);
                    }
                } else {
                    // Removing through the iterator is needed to drop items while looping without
                    // a ConcurrentModificationException.
                    itemIterator.remove();
                }
            }
        }

        // Order comes from TaskTimeComparator; the factory shows rows in this order.
        Collections.sort(multipleList, new TaskTimeComparator());

        return multipleList;
    }
    /**
     * Each if compares the intent action to one constant; since the constants differ, at most one
     * block runs per intent.
     */
    protected void handleAction(Context context, Intent intent) {
        SharedPreferences prefs = TaskUtils.getSettingsPreferences(context);
        if (intent.getAction().equals(BaseAgendaWidget.todayAction)) {
            int taskId = intent.getIntExtra("COMPLETE_TASK_ID", 0);
            // A positive COMPLETE_TASK_ID means a checkbox tap; otherwise the todayAction came
            // from a row body and is routed by TASK_ID, then EVENT_ID.
            if (taskId > 0) {
                TaskDao sqLiteHelper = TaskDao.getInstance(context);
                Task2 task = sqLiteHelper.getTask(taskId);
                if (task != null) {
                    // For repeating tasks the year and day default to -1 when absent, and the
                    // toggle happens only when isRepeatingTaskCompleted is true for that day;
                    // otherwise nothing changes.
                    if (task.getRepeatType() > 0) {
                        int year = intent.getIntExtra("COMPLETE_TASK_YEAR", -1);
                        int day = intent.getIntExtra("COMPLETE_TASK_DAY", -1);
                        if (sqLiteHelper.isRepeatingTaskCompleted(task, year, day)) {
                            if (sqLiteHelper.isRepeatingTaskComplete(task, year, day)) {
                                sqLiteHelper.uncompleteRepeatingTask(task, year, day);
                            } else {
                                sqLiteHelper.completeRepeatingTask(task, year, day);
                            }
                        }
                    } else {
                        // Non-repeating tasks flip on the stored starred flag; reopening a task
                        // also reschedules its reminder.
                        if (task.isStarred()) {
                            sqLiteHelper.uncompleteTask(taskId);
                            ReminderScheduler.scheduleReminder(context, sqLiteHelper, task);
                        } else {
                            sqLiteHelper.completeTask(taskId);
                        }
                    }
                    // Cancels any notification whose id equals the task's category id, the same id
                    // the widget rows send.
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(task.getCategoryId());
                }
                // Refreshes even when the task was not found, so a stale row disappears after
                // reload.
                this.refreshWidget(context);
            } else {
                int newid = intent.getIntExtra("TASK_ID", 0);
                int year = intent.getIntExtra("TASK_YEAR", -1);
                int day = intent.getIntExtra("TASK_DAY", -1);
                if (newid > 0) {
                    Intent newIntent = new Intent(taskDueAction);
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    newIntent.putExtra("TASK_ID", newid);
                    // Year and day are added to the task screen intent only when both are
                    // positive.
                    if (year > 0 && day > 0) {
                        newIntent.putExtra("TASK_YEAR", year);
                        newIntent.putExtra("TASK_DAY", day);
                    }
                    newIntent.putExtra("FROM_AGENDA", true);
                    newIntent.setPackage(context.getPackageName());
                    context.startActivity(newIntent);
                } else {
                    // Calendar event rows send EVENT_ID; a missing or non-positive id leaves the
                    // tap without effect.
                    long eventId = intent.getLongExtra("EVENT_ID", -1);
                    if (eventId > 0) {
                        long start = intent.getLongExtra("EVENT_START", 0);
                        long end = intent.getLongExtra("EVENT_END", 0);
                        Intent hintent = new Intent(Intent.ACTION_VIEW);
                        // Builds the event's content URI by appending its id to the calendar
                        // Events URI.
                        Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
                        builder.appendPath(Long.toString(eventId));
                        hintent.setData(builder.build());
                        hintent.putExtra("beginTime", start);
                        hintent.putExtra("endTime", end);
                        hintent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        context.startActivity(hintent);
                    }
                }
            }
        }
        if (intent.getAction().equals(BaseAgendaWidget.viewList)) {
            Intent newIntent = new Intent(drawerListsAction);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.putExtra("LOAD_AGENDA", true);
            newIntent.setPackage(context.getPackageName());
            context.startActivity(newIntent);
        }

        if (intent.getAction().equals(BaseAgendaWidget.refreshAction)) {
            this.refreshWidget(context);
        }
        if (intent.getAction().equals(BaseAgendaWidget.addAction)) {
            // The stored day, if any, goes to the new task as a zero-padded year-month-day string;
            // without it no date extra is sent.
            long stamp = prefs.getLong("WIDGET_TIMESTAMP", -1);
            Intent addIntent = new Intent(drawerListsAction);
            if (stamp != -1) {

                Calendar next = Calendar.getInstance();
                next.setTimeInMillis(stamp);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String currentDate = sdf.format(next.getTime());
                addIntent.putExtra("NEW_TASK_DATE", currentDate);
            }
            addIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            addIntent.putExtra("QUICK_ADD", true);
            addIntent.setPackage(context.getPackageName());
            context.startActivity(addIntent);
        }

        if (intent.getAction().equals(BaseAgendaWidget.voiceAction)) {
            long stamp = prefs.getLong("WIDGET_TIMESTAMP", -1);
            Intent voiceIntent = new Intent(drawerListsAction);
            if (stamp != -1) {
                Calendar next = Calendar.getInstance();
                next.setTimeInMillis(stamp);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String currentDate = sdf.format(next.getTime());
                voiceIntent.putExtra("NEW_TASK_DATE", currentDate);
            }
            voiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            voiceIntent.putExtra("VOICE_INPUT", true);
            voiceIntent.setPackage(context.getPackageName());
            context.startActivity(voiceIntent);
        }

        // Steps the stored day back one; Calendar.add rolls across month and year ends, so the
        // first day of a year goes to the last day of the previous year. With no stored day it
        // starts from now.
        if (intent.getAction().equals(BaseAgendaWidget.backAction)) {
            long stamp = prefs.getLong("WIDGET_TIMESTAMP", -1);
            Calendar next = Calendar.getInstance();
            if (stamp != -1) {
                next.setTimeInMillis(stamp);
            }
            next.add(Calendar.DATE, -1);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("WIDGET_TIMESTAMP", next.getTimeInMillis());
            editor.commit();
            this.refreshWidget(context);
        }

        // Same as the back action but one day forward; commit writes synchronously so the
        // refresh's loadAgenda reads the new day.
        if (intent.getAction().equals(BaseAgendaWidget.forwardAction)) {
            long stamp = prefs.getLong("WIDGET_TIMESTAMP", -1);
            Calendar next = Calendar.getInstance();
            if (stamp != -1) {
                next.setTimeInMillis(stamp);
            }
            next.add(Calendar.DATE, 1);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("WIDGET_TIMESTAMP", next.getTimeInMillis());
            editor.commit();
            this.refreshWidget(context);
        }

    }
    /**
     * Subclasses rebuild and push their widget views here; called after any change to task data or
     * the shown day.
     */
    protected abstract void refreshWidget(Context context);
    /**
     * All PendingIntents use request code 0 but different actions, so Android keeps them distinct
     * instead of reusing one.
     */
    protected void setClickIntents(RemoteViews views, Context context, Class widgetClass) {

        Intent intent = new Intent(context, widgetClass);
        intent.setAction(BaseAgendaWidget.todayAction);
        // FLAG_MUTABLE is needed because this intent is also the list template, and row fill-in
        // intents must be able to add their extras to it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0 | PendingIntent.FLAG_MUTABLE);
        views.setOnClickPendingIntent(R.id.list_layout, pendingIntent);

        Intent intent2 = new Intent(context, widgetClass);
        intent2.setAction(BaseAgendaWidget.viewList);
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0, intent2, 0 | PendingIntent.FLAG_MUTABLE);
        views.setOnClickPendingIntent(R.id.empty_view, pendingIntent2);

        Intent addIntent = new Intent(context, widgetClass);
        addIntent.setAction(BaseAgendaWidget.addAction);
        PendingIntent pendingAdd = PendingIntent.getBroadcast(context, 0, addIntent, 0 | PendingIntent.FLAG_MUTABLE);
        views.setOnClickPendingIntent(R.id.add_button, pendingAdd);

        Intent backIntent = new Intent(context, widgetClass);
        backIntent.setAction(BaseAgendaWidget.backAction);
        PendingIntent pendingBack = PendingIntent.getBroadcast(context, 0, backIntent, 0 | PendingIntent.FLAG_MUTABLE);
        views.setOnClickPendingIntent(R.id.left_button, pendingBack);

        Intent forwardIntent = new Intent(context, widgetClass);
        forwardIntent.setAction(BaseAgendaWidget.forwardAction);
        PendingIntent pendingForward = PendingIntent.getBroadcast(context, 0, forwardIntent, 0 | PendingIntent.FLAG_MUTABLE);
        views.setOnClickPendingIntent(R.id.right_button, pendingForward);

        Intent voiceIntent = new Intent(context, widgetClass);
        voiceIntent.setAction(BaseAgendaWidget.voiceAction);
        PendingIntent pendingVoice = PendingIntent.getBroadcast(context, 0, voiceIntent, 0 | PendingIntent.FLAG_MUTABLE);
        views.setOnClickPendingIntent(R.id.voice2_button, pendingVoice);

        // Row clicks merge the factory's fill-in extras into this todayAction broadcast, the same
        // one used for list_layout.
        views.setPendingIntentTemplate(R.id.listAgenda, pendingIntent);

    }
}
