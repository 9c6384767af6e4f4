/*
 * Builds and posts the app's notifications: location and due-time task reminders, an overdue
 * count, an ongoing summary of today's tasks and calendar events, and sharing notices. Each show
 * path returns early on Android 13+ when POST_NOTIFICATIONS is not granted. It then makes sure its
 * channel exists, reads sound, vibration and color choices from the settings preferences, builds a
 * NotificationCompat and posts it. Two channels are used, a high-importance reminders channel and
 * a low-importance persistent one. A task's reminder, due and completed notices share the task's
 * category id, while today uses -1, overdue -2 and the inbox -3, so posting again under the same
 * id replaces the earlier notification.
 */
package app.notify;

import app.tasks.db.Alarm;
import app.tasks.db.Location2;
import app.tasks.db.RecurrenceRule;
import app.tasks.db.RepeatingTask;
import app.tasks.db.Task2;
import app.tasks.db.TaskContact;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskTimeComparator;

import app.schedule.RepeatCalculator;
import app.schedule.TaskUtils;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import calendar.CalendarEvents;

import com.taltano.tasks.R;
import com.taltano.tasks.activities.DrawerActivity;
import com.taltano.tasks.activities.PostponeActivity;
import com.taltano.tasks.activities.TaskDueActivity;
import com.taltano.tasks.aws.ShowInviteActivity;
import com.taltano.tasks.data.Assignee;
import com.taltano.tasks.data.InboxItem;
import com.taltano.tasks.receiver.CompleteReceiver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public abstract class TaskNotifications {

    /**
     * Registers the high-importance reminders channel on Android 8+. Its id string must match the
     * one each reminder builder passes, and it is called before every post so the channel exists
     * by then. Earlier versions have no channels and skip this.
     */
    public static void createRemindersChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "TASKARY_REMINDERS";
            CharSequence name = "Reminders";

            NotificationChannel mChannel = NotificationChannelFactory.create(id, name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("Reminders from Taskary");
            NotificationManager notificationManager = getNotificationManager(context);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    // Show reminder for arriving at or leaving a location
    public static void showReminder(Context context, Task2 task, Location2 location, boolean arriving) {
        // On Android 13+ notifications are not shown without this runtime permission, so the
        // method stops before building anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        createRemindersChannel(context);

        Intent dismissIntent;

        // Tapping opens the due-task screen with the task and location ids. CLEAR_TOP closes
        // activities above an existing instance of that screen in its task.
        Intent intent = new Intent(context, TaskDueActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TASK_ID", task.getCategoryId());
        intent.putExtra("LOCATION_ID", location.getId());
        intent.putExtra("FROM_NOTIFICATION", true);
        // The task's category id doubles as the request code, so each task gets its own
        // PendingIntent, and UPDATE_CURRENT refreshes its extras when it is posted again.
        PendingIntent pendingIntent = PendingIntent
                .getActivity(context, task.getCategoryId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String remText = task.getTitle();
        // The title reads as the leaving text plus the location name, swapped for the arriving
        // text when arriving is true; the task title becomes the body.
        String locationText = context.getString(R.string.leaving) + " " + location.getName();

        if(arriving) {
            locationText = context.getString(R.string.arriving) + " " + location.getName();
        }

        String title = "" + remText;

        // action buttons
        dismissIntent = new Intent(context, CompleteReceiver.class);
        // The complete receiver gets TASK_ID as a long, while the activity intent above carries it
        // as an int, so each reader must use the matching getter type.
        dismissIntent.putExtra("TASK_ID", (long) task.getCategoryId());

        PendingIntent piDismiss = PendingIntent.getBroadcast(context, task.getCategoryId(), dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        SharedPreferences preferences = TaskUtils.getSettingsPreferences(context);
        Uri sound = null;

        // A stored NOTIFICATION_SOUND URI replaces the default sound; when it is absent, the
        // defaults flags are applied instead.
        String soundString = preferences.getString("NOTIFICATION_SOUND", null);

        if (soundString != null) {
            sound = Uri.parse(soundString);
        }

        // The default sound is always included, plus default vibration unless ENABLE_VIBRATE is
        // off; that setting defaults to true.
        int defaults = Notification.DEFAULT_SOUND;

        if (preferences.getBoolean("ENABLE_VIBRATE", true)) {
            defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        }

        // Posted on the reminders channel, and auto-cancel removes it on tap. The lights blink
        // blue, 1200 ms on and 1000 ms off. On Android 8+ the channel's settings take precedence
        // over sound, vibration and lights set here.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context, "TASKARY_REMINDERS")
                .setSmallIcon(R.drawable.ic_stat_notifications)  // notification icon
                .setWhen(System.currentTimeMillis())
                .setContentTitle(locationText)  // title for notification
                .setContentText(title)  // message for notification
                .setContentIntent(pendingIntent)
                .setCategory("reminder")
                .addAction(R.drawable.ic_check_white_24dp, context.getString(R.string.cd_confirm_title), piDismiss)
                .setAutoCancel(true)
                .setLights(Color.BLUE, 1200, 1000);

        // The color comes from the saved theme color, falling back to the app's accent color
        // resource.
        mBuilder.setColor(preferences.getInt("THEME_PRIMARY_COLOR", ContextCompat.getColor(context, R.color.md_accent_color)));

        if (sound != null) {
            mBuilder.setSound(sound);

            if (preferences.getBoolean("ENABLE_VIBRATE", true)) {
                // The pattern alternates off and on times in milliseconds: wait 200, vibrate 600,
                // pause 400, vibrate 600.
                mBuilder.setVibrate(new long[]{200, 600, 400, 600});
            }
        } else {
            mBuilder.setDefaults(defaults);
        }

        Notification note = mBuilder.build();
        NotificationManager notificationManager = getNotificationManager(context);

        // For a starred task the notification is built but never posted.
        if (!task.isStarred()) {
            notificationManager.notify(task.getCategoryId(), note);
        }
    }

    // Show standard due task notification
    public static void showDueNotification(Context context, Task2 task, Alarm location) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        createRemindersChannel(context);

        // NO_HISTORY keeps the due screen out of the back stack once the user leaves it.
        // START_REMINDER tells that screen whether the alarm repeats.
        Intent intent = new Intent(context, TaskDueActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TASK_ID", task.getCategoryId());
        intent.putExtra("START_REMINDER", location.isRepeating());
        intent.putExtra("FROM_NOTIFICATION", true);
        // Created mutable, unlike the location reminder's intent. It shares the task's request
        // code with the postpone intent below, but the two target different activities and so stay
        // distinct PendingIntents.
        PendingIntent pendingIntent = PendingIntent
                .getActivity(context, task.getCategoryId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        String remText = context.getString(R.string.scheduled_reminder);

        // Repeating alarms switch both the title and the subtext from the scheduled reminder
        // string to the uh_oh string.
        if (location.isRepeating()) {
            remText = context.getString(R.string.uh_oh);
        }

        // Create notification to display
        String taskText = task.getTitle();

        // Titles over 30 characters are cut, so a 45-character title becomes its first 30
        // characters plus "..", 32 in all. A null title shows as the text null through the
        // concatenation below.
        if (taskText != null && taskText.length() > 30) {
            taskText = taskText.substring(0, 30) + "..";
        }

        final String notContent = "" + taskText;
        String eventText = context.getString(R.string.scheduled_reminder);

        if (location.isRepeating()) {
            eventText = context.getString(R.string.uh_oh);
        }

        // action buttons
        Intent dismissIntent = new Intent(context, CompleteReceiver.class);
        dismissIntent.putExtra("TASK_ID", (long) task.getCategoryId());

        PendingIntent piDismiss = PendingIntent.getBroadcast(context, task.getCategoryId(), dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Create postpone intent
        Intent rmReminder = new Intent(context, PostponeActivity.class);
        // The postpone action opens its own screen and carries the task id as a long and the
        // repeating flag.
        rmReminder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        rmReminder.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        rmReminder.putExtra("TASK_ID", (long) task.getCategoryId());
        rmReminder.putExtra("START_REMINDER", location.isRepeating());
        PendingIntent removeIntent = PendingIntent.getActivity(
                context, task.getCategoryId(), rmReminder, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        TaskDao db = TaskDao.getInstance(context);

        List<TaskContact> contacts = db.getTaskContacts(task);
        Bitmap b = null;

        // Only the first linked contact is used, and only to supply the large icon.
        if(contacts.size() > 0) {
            TaskContact contact = contacts.get(0);

            TaskUtils.log("Task contact Id: " + task.getContactName());

            // Selects visible contacts whose lookup key equals the stored contact id as a string;
            // the value is bound through selectionArgs.
            final String selectionOne = ContactsContract.Contacts.IN_VISIBLE_GROUP
                    + " = '" + "1" + "' AND " + ContactsContract.Contacts.LOOKUP_KEY + " = ?";
            final String[] selectionArgs = {String.valueOf(contact.getContactId())};
            ContentResolver cr = context.getContentResolver();
            final String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
            Cursor allContacts = cr.query(ContactsContract.Contacts.CONTENT_URI, null, selectionOne, selectionArgs, sortOrder);

            // The first matching row's _ID builds the contact's photo sub-directory URI, and the
            // photo stream is decoded to a bitmap. If the photo cannot be opened, the bitmap stays
            // null and no large icon is set.
            if (allContacts != null && allContacts.moveToFirst()) {
                int id = allContacts.getColumnIndex(ContactsContract.Contacts._ID);
                Long idLong = allContacts.getLong(id);

                Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, idLong);
                Uri photoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

                InputStream iStream = null;

                try {
                    iStream = context.getContentResolver().openInputStream(photoUri);
                } catch (FileNotFoundException e) {
                    Log.e("TASKARY", e.toString(), e);
                }

                if (iStream != null) {
                    b = BitmapFactory.decodeStream(iStream);

                    try {
                        iStream.close();
                    } catch (IOException e) {
                        Log.e("TASKARY", e.toString(), e);
                    }
                }

            }

            // The cursor is closed whether or not a row matched.
            if (allContacts != null) {
                allContacts.close();
            }
        }

        SharedPreferences preferences = TaskUtils.getSettingsPreferences(context);
        // Persistent mode makes the notification ongoing and keeps it after a tap; otherwise a tap
        // clears it.
        boolean persistentNotifications = preferences.getBoolean("PERSISTENT_NOTIFICATIONS", false);
        Uri sound = null;

        String soundString = preferences.getString("NOTIFICATION_SOUND", null);

        if (soundString != null) {
            sound = Uri.parse(soundString);
        }

        // The defaults here are lights plus optional vibration, not sound.
        int defaults = Notification.DEFAULT_LIGHTS;

        if (preferences.getBoolean("ENABLE_VIBRATE", true)) {
            defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
        }

        // Build message for notification
        int sdk = Build.VERSION.SDK_INT;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context, "TASKARY_REMINDERS")
                .setSmallIcon(R.drawable.ic_stat_notifications)  // notification icon
                .setSubText(eventText)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(remText)  // title for notification
                .setContentText(notContent)  // message for notification
                .setContentIntent(pendingIntent)
                .setCategory("reminder")
                .addAction(R.drawable.ic_check_white_24dp, context.getString(R.string.cd_confirm_title), piDismiss)
                .addAction(R.drawable.ic_alarm_on_white_24dp, context.getString(R.string.cd_postpone), removeIntent)
                .setLights(Color.BLUE, 1200, 1000);

        if(persistentNotifications) {
            mBuilder.setAutoCancel(false).setOngoing(true);
        }
        else {
            mBuilder.setAutoCancel(true);
        }

        // Set notification color, if supported
        mBuilder.setColor(preferences.getInt("THEME_PRIMARY_COLOR", ContextCompat.getColor(context, R.color.md_accent_color)));

        if (sound != null) {
            // On Android 8+ the channel governs sound, so the chosen URI is set on the builder
            // only for older versions.
            if (sdk < Build.VERSION_CODES.O) {
                TaskUtils.log("Setting notification sound " + sound.toString());
                mBuilder.setSound(sound);
            }

            if (preferences.getBoolean("ENABLE_VIBRATE", true)) {
                mBuilder.setVibrate(new long[]{200, 600, 400, 600});
            }
        }
        else {
            mBuilder.setDefaults(defaults);
        }

        if (b != null) {
            mBuilder.setLargeIcon(b);
        }

        Notification note = mBuilder.build();
        NotificationManager notificationManager = getNotificationManager(context);
        Calendar now = Calendar.getInstance();

        // For a repeating task, this takes the last occurrence and, if it was not today, moves to
        // the next trigger time after it. The notification is posted only when that day is not
        // excluded for the task; starred state is not checked on this path.
        if (task.getRepeatType() > 0) {
            RepeatingTask rp = db.getRepeatingDetails(task.getCategoryId());
            long lastDue = RepeatCalculator
                    .getLastOccurrence(context, task, rp);

            if (!TaskUtils.isToday(new Date(lastDue))) {
                lastDue = RepeatCalculator.getNextTriggerTime(context, task, rp, lastDue);
            }

            now.setTimeInMillis(lastDue);

            if (!RepeatCalculator.isExcludedOn(context, task, lastDue)) {
                notificationManager.notify(task.getCategoryId(), note);
            }
        } else {

            // A one-off task's notification is posted unless the task is starred, replacing any
            // earlier notification with the same task id.
            if (!task.isStarred()) {
                notificationManager.notify(task.getCategoryId(), note);
            }
        }
    }

    // Show notification with the number of overdue tasks
    public static void showOverdueNotification(Context context, int overdue) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Uses the low-importance persistent channel, not the reminders channel.
        createPersistentChannel(context);

        String description = "";

        // A count of 0 or less leaves the body empty, and 1 uses the singular string. For example,
        // 3 gives "3 " plus the plural string.
        if(overdue > 0) {
            if(overdue == 1) {
                description = "1 " + context.getString(R.string.single_overdue_task);
            }
            else {
                description = overdue + " " + context.getString(R.string.multiple_overdue_task);
            }
        }

        SharedPreferences preferences = TaskUtils.getSettingsPreferences(context);
        int defaults = Notification.DEFAULT_SOUND;

        if (preferences.getBoolean("ENABLE_VIBRATE", true)) {
            defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        }

        // SHOW_OVERDUE_NOTIFICATION, false by default, decides at the end whether the built
        // notification is posted under id -2.
        boolean nag = preferences.getBoolean("SHOW_OVERDUE_NOTIFICATION", false);
        Uri sound = null;

        String soundString = preferences.getString("NOTIFICATION_SOUND", null);

        if (soundString != null) {
            sound = Uri.parse(soundString);
        }

        // Tapping opens the drawer screen with LOAD_OVERDUE set, through a PendingIntent whose
        // request code matches the -2 notification id.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context, "TASKARY_PERSISTENT")
                .setSmallIcon(R.drawable.ic_stat_notifications)  // notification icon
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getText(R.string.app_name))  // title for notification
                .setContentText(description)  // message for notification
                .setContentIntent(createOverdueIntent(context, -2))
                .setCategory("reminder")
                .setAutoCancel(true)
                .setLights(Color.BLUE, 1200, 1000);

        mBuilder.setColor(preferences.getInt("THEME_PRIMARY_COLOR", ContextCompat.getColor(context, R.color.md_accent_color)));

        if (sound != null) {
            mBuilder.setSound(sound);

            if (preferences.getBoolean("ENABLE_VIBRATE", true)) {
                mBuilder.setVibrate(new long[]{200, 600, 400, 600});

            }
        }
        else {
            mBuilder.setDefaults(defaults);
        }

        Notification note = mBuilder.build();

        if(nag) {
            NotificationManager notificationManager = getNotificationManager(context);
            notificationManager.notify(-2, note);
        }
    }

    /**
     * Low importance keeps these always-on notifications quiet. The channel id must match the one
     * the overdue and today builders pass.
     */
    public static void createPersistentChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "TASKARY_PERSISTENT";
            CharSequence name = "Persistent";

            NotificationChannel mChannel = NotificationChannelFactory.create(id, name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setDescription("Always on Notifications");
            NotificationManager notificationManager = getNotificationManager(context);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    // Show notification of tasks due to user today
    public static void showTodayNotification(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The channel is created even when the feature is off, because the preference check below
        // returns only after this call.
        createPersistentChannel(context);

        final SharedPreferences prefs = TaskUtils.getSettingsPreferences(context);
        boolean todayReminder = prefs.getBoolean("SHOW_TODAY_NOTIFICATION", false);
        // A CURRENT_ACCOUNT_ID above 0 restricts every task query to that account; -1 or 0 reads
        // all accounts.
        int account = prefs.getInt("CURRENT_ACCOUNT_ID", -1);
        boolean sevenDays = TaskUtils.isSevenDaysEnabled(prefs);
        boolean sevenDaysEvents = prefs.getBoolean("SHOW_TODAY_NOTIFICATION_EVENTS", true);
        // Whether today's list includes overdue tasks
        boolean todayEnabled = prefs.getBoolean("INCLUDE_TODAY_OVERDUE", false);

        boolean pro = TaskUtils.isProUser(context);

        if (!todayReminder) {
            return;
        }

        TaskDao db = TaskDao.getInstance(context);
        List<Task2> notes;

        // Get list of tasks for today
        if (account > 0) {
            notes = db.getTasksForAccountInWindow(account, false);
        } else {
            notes = db.getTasksInWindow(false);
        }

        // Includes overdue if enabled and user is pro
        if(pro && todayEnabled) {
            List<Task2> overdue;

            if (account > 0) {
                overdue = db.getDueTasks(false, account);
            } else {
                overdue = db.getTasksDueToday(false);
            }

            notes.addAll(overdue);
        }

        List<Task2> repeating = new ArrayList<>();

        // Get repeating tasks
        if (account > 0) {
            repeating = db.getRecurringTasksForAccount(account);
        } else {
            repeating = db.getAllRecurringTasks();
        }

        List<Task2> events = new ArrayList<>();
        // The calendar window runs from the start to the end of today; the same long variable
        // holds each bound in turn before it is copied into its Calendar.
        long now = TaskUtils.getStartOfTodayMillis();

        Calendar minCal = Calendar.getInstance();
        minCal.setTimeInMillis(now);

        now = TaskUtils.getEndOfTodayMillis();

        Calendar maxCal = Calendar.getInstance();
        maxCal.setTimeInMillis(now);

        // Get events on calendar for today
        if (sevenDays && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED) {
            boolean canReadContacts = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

            events = CalendarEvents.getScheduleItems(context, minCal, maxCal, canReadContacts);
        }

        // Add repeating to the notification if due today
        for (Task2 t : repeating) {
            // For each recurring task, today's completion record is looked up by year and day of
            // year. When one exists and is not enabled, its count value is used as a task id, and
            // that task is added to the list.
            Calendar now2 = Calendar.getInstance();
            RecurrenceRule rptComplete = db.getRepeatingTaskComplete(t.getCategoryId(),
                    now2.get(Calendar.YEAR), now2.get(Calendar.DAY_OF_YEAR));

            if (rptComplete != null && !rptComplete.isEnabled()) {
                int taskId = rptComplete.getCount();
                Task2 task = db.getTask(taskId);

                notes.add(task);
            }
        }

        String contentText;
        // The task count is taken before events are merged, so the two totals stay separate in the
        // summary.
        int count = notes.size();
        int eventCount = events.size();

        // summary with tasks and events
        if (sevenDays && sevenDaysEvents) {
            contentText = context.getString(R.string.quick_add_today);

            if (count > 0 && eventCount > 0) {
                String tasksSummary;

                if (count == 1) {
                    tasksSummary = count + " " + context.getString(R.string.task);
                } else {
                    tasksSummary = count + " " + context.getString(R.string.tasks);
                }

                if (eventCount == 1) {
                    contentText = tasksSummary + ", " + eventCount + " " + context.getString(R.string.event)
                            + " " + context.getString(R.string.today);
                } else {
                    contentText = tasksSummary + ", " + eventCount + " " + context.getString(R.string.events)
                            + " " + context.getString(R.string.today);
                }

            } else if (count > 0) {
                String tasksSummary;

                if (count == 1) {
                    tasksSummary = count + " " + context.getString(R.string.task);
                } else {
                    tasksSummary = count + " " + context.getString(R.string.tasks);
                }

                contentText = tasksSummary + ", " + context.getString(R.string.due);
            } else if (eventCount > 0) {
                String tasksSummary = 0 + " " + context.getString(R.string.tasks);

                if (eventCount == 1) {
                    contentText = tasksSummary + ", " + eventCount + " " + context.getString(R.string.event)
                            + " " + context.getString(R.string.today);
                } else {
                    contentText = tasksSummary + ", " + eventCount + " " + context.getString(R.string.events) +
                            " " + context.getString(R.string.today);
                }
            }
        } else { // summary with tasks only
            // Without events, the text is no_tasks_due, or the count plus the singular or plural
            // due string followed by a line break.
            contentText = context.getString(R.string.no_tasks_due);

            // if tasks due
            if (count > 0) {
                if (count == 1) {
                    contentText = count + " " + context.getString(R.string.task_due) + "\n\r";
                } else {
                    contentText = count + " " + context.getString(R.string.tasks_due) + "\n\r";
                }
            }
        }

        // Events join the list only in events mode; everything is then ordered by
        // TaskTimeComparator before the inbox lines are built.
        if (sevenDays && sevenDaysEvents) {
            notes.addAll(events);
        }

        Collections.sort(notes, new TaskTimeComparator());

        NotificationCompat.InboxStyle contentStyle = new NotificationCompat.InboxStyle();
        boolean is24Hour = TaskUtils.is24HourFormat(context);

        for (Task2 t : notes) {
            String text = "";

            // The line prefix is the overdue label for due reminders and a formatted time for
            // timed items today or later. Earlier items, timed or date-only, get the pop_overdue
            // label, and date-only items today or later get no prefix.
            if (t.isReminderDue()) {
                text = context.getString(R.string.overdue) + " ";
            } else {
                if (TaskUtils.hasTimeOfDay(t.getReminderTime())) {
                    if (TaskUtils.isToday(t.getReminderTime()) || t.getReminderTime() > TaskUtils.getStartOfTodayMillis()) {
                        text = TaskUtils.formatTime(t.getReminderTime(), is24Hour) + ": ";
                    } else {
                        text = context.getString(R.string.pop_overdue) + " ";
                    }
                } else {
                    if (!TaskUtils.isToday(t.getReminderTime()) && t.getReminderTime() <= TaskUtils.getStartOfTodayMillis()) {
                        text = context.getString(R.string.pop_overdue) + " ";
                    }
                }
            }

            // Items with sequence 1 show their details' subject instead of the title.
            if (t.getSequence() == 1) {
                text += t.getDetails().getSubject();
            } else {
                text += t.getTitle();
            }

            contentStyle.addLine(text);
        }

        // Ongoing, so it stays until cancelled. Tapping opens today's list through request code 1,
        // and the add action opens quick add through request code 2. It is posted under id -1,
        // which cancelTodayNotification removes.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context, "TASKARY_PERSISTENT")
                .setSmallIcon(R.drawable.ic_stat_notifications)  // notification icon
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getText(R.string.app_name))  // title for notification
                .setContentText(contentText)  // message for notification
                .setStyle(contentStyle
                        .setBigContentTitle(context.getText(R.string.app_name))
                        .setSummaryText(contentText))
                .setContentIntent(createTodayIntent(context, 1))
                .addAction(R.drawable.ic_add_accent_24dp, context.getString(R.string.menu_add), createQuickAddIntent(context, 2))
                .setOngoing(true);

        mBuilder.setColor(prefs.getInt("THEME_PRIMARY_COLOR", ContextCompat.getColor(context, R.color.md_accent_color)));

        Notification note = mBuilder.build();

        if (todayReminder) {
            NotificationManager notificationManager = getNotificationManager(context);
            notificationManager.notify(-1, note);
        }
    }

    // Show a friend's invitation to share tasks; it opens the invitation (INVITE_ID = the assignee id)
    public static void showInviteNotification(Context context, Assignee assignee) {
        Intent intent = new Intent(context, ShowInviteActivity.class);
        // The cast id also supplies the request code and the notification id, so a second invite
        // from the same assignee replaces the first.
        intent.putExtra("INVITE_ID", (int) assignee.getId());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) assignee.getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        showSharingNotification(context, (int) assignee.getId(), context.getString(R.string.sharing_invitation_title),
                context.getString(R.string.sharing_invitation_text, assignee.getName()), pendingIntent);
    }

    // Show the tasks friends sent to the inbox; it opens the shared inbox. The inbox always uses ID -3.
    public static void showInboxNotification(Context context, List<InboxItem> items) {
        Intent intent = new Intent(context, DrawerActivity.class);
        intent.putExtra("LOAD_INBOX", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A single item shows its own description; several show the count through the formatted
        // inbox string.
        String text = items.size() == 1 ? items.get(0).getDescription()
                : context.getString(R.string.sharing_inbox_count, items.size());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, -3, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        showSharingNotification(context, -3, context.getString(R.string.sharing_inbox_title), text, pendingIntent);
    }

    // Show that everyone a task was assigned to has completed it
    public static void showTaskCompletedNotification(Context context, Task2 task) {
        Intent intent = new Intent(context, DrawerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The task's category id is also the notification id, so this replaces any reminder still
        // shown for the same task.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, task.getCategoryId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        showSharingNotification(context, task.getCategoryId(), context.getString(R.string.sharing_completed_title),
                task.getTitle(), pendingIntent);
    }

    /**
     * Shared posting path for all sharing notices. It performs the permission check itself, so the
     * callers above create their PendingIntents first but nothing is posted without permission. It
     * posts on the reminders channel with auto-cancel and the theme color.
     */
    private static void showSharingNotification(Context context, int id, String title, String text, PendingIntent pendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        createRemindersChannel(context);

        SharedPreferences preferences = TaskUtils.getSettingsPreferences(context);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context, "TASKARY_REMINDERS")
                .setSmallIcon(R.drawable.ic_stat_notifications)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        mBuilder.setColor(preferences.getInt("THEME_PRIMARY_COLOR", ContextCompat.getColor(context, R.color.md_accent_color)));

        getNotificationManager(context).notify(id, mBuilder.build());
    }

    public static void cancelTodayNotification(Context context) {
        // Removes the ongoing summary posted under id -1; other ids are untouched.
        getNotificationManager(context).cancel(-1);
    }

    private static PendingIntent createQuickAddIntent(Context context, int code) {
        Intent intent = new Intent(context, DrawerActivity.class);
        intent.putExtra("QUICK_ADD", true);
        // Mutable and without UPDATE_CURRENT, so an existing PendingIntent for the same request
        // code is reused with its original extras.
        return PendingIntent.getActivity(context, code, intent, PendingIntent.FLAG_MUTABLE);
    }

    private static NotificationManager getNotificationManager(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Opens the drawer screen with a flag that selects the overdue list. Its only shown caller
     * passes -2 as the request code.
     */
    private static PendingIntent createOverdueIntent(Context context, int code) {
        Intent intent = new Intent(context, DrawerActivity.class);
        intent.putExtra("LOAD_OVERDUE", true);
        return PendingIntent.getActivity(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Opens the drawer screen with the today list selected. Its only shown caller passes request
     * code 1, which keeps it apart from the quick add intent's code 2.
     */
    private static PendingIntent createTodayIntent(Context context, int code) {
        Intent intent = new Intent(context, DrawerActivity.class);
        intent.putExtra("LOAD_TODAY", true);
        return PendingIntent.getActivity(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
