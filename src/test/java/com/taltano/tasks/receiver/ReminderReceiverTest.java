/*
 * Each test builds the same task in setUp, schedules one alarm for it through
 * ReminderScheduler.scheduleAlarm, and fires the scheduled PendingIntent as AlarmManager would. It
 * then inspects the notifications and the remaining alarms. The first test clicks the
 * notification's first action and checks that the stored task is starred and its notification
 * gone. The second gives the task a repeat rule with interval 1. It checks that the single
 * remaining alarm falls one calendar day after the fired time and that the stored reminder matches
 * it.
 */
package com.taltano.tasks.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import app.notify.ReminderScheduler;
import app.schedule.TaskUtils;
import app.tasks.db.Alarm;
import app.tasks.db.RepeatingTask;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

/**
 * A reminder's alarm, delivered as AlarmManager would, posts the task's notification; its done
 * action completes the task; a repeating task's reminder moves on to the next occurrence.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {

    private Context context;
    private TaskDao dao;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    /**
     * Built in setUp but stored only when remindInAnHour runs; that call writes the new id back
     * through setCategoryId.
     */
    private Task2 task;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        context = app;
        dao = TaskDao.getInstance(context);
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        task = new Task2();
        task.setTitle("Water the plants");
        task.setGroupId(-50);
        // The task's own reminder time is the start of today, separate from the alarm scheduled an
        // hour ahead.
        task.setReminderTime(TaskUtils.getStartOfTodayMillis());
    }

    @After
    public void tearDown() {
        dao.release();
    }

    /**
     * Inserts the task, then schedules an alarm 3600000 ms, one hour, from now. The Alarm is
     * returned so a test can change and re-save its time.
     */
    private Alarm remindInAnHour() {
        task.setCategoryId(dao.insertTask(task));
        Alarm alarm = new Alarm();
        alarm.setTimestampMillis(System.currentTimeMillis() + 3600000L);
        ReminderScheduler.scheduleAlarm(context, dao, task, alarm, false);
        return alarm;
    }

    private void fireAlarm() throws Exception {
        // Sends the first scheduled alarm's PendingIntent at once instead of waiting for its
        // trigger time; idle then runs what that send queued.
        alarms.getScheduledAlarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmPostsTheReminderWhoseDoneActionCompletesTheTask() throws Exception {
        remindInAnHour();
        fireAlarm();

        Notification note = notifications.getNotification(task.getCategoryId());
        assertNotNull(note);
        assertEquals("Water the plants", shadowOf(note).getContentText().toString());
        // Action order matters: index 0 is Done and index 1 is Postpone.
        assertEquals("Done", note.actions[0].title.toString());
        assertEquals("Postpone", note.actions[1].title.toString());

        note.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        // isStarred is how the stored task reports that it is complete.
        assertTrue(dao.getTask(task.getCategoryId()).isStarred());
        // Completing the task also cancels the notification posted under its id.
        assertNull(notifications.getNotification(task.getCategoryId()));
    }

    @Test
    public void repeatingReminderMovesOnToTheNextOccurrence() throws Exception {
        task.setRepeatType(1);
        Alarm alarm = remindInAnHour();
        RepeatingTask daily = new RepeatingTask();
        // The rule row is keyed to the task through setDayIndex with the task's id.
        daily.setDayIndex(task.getCategoryId());
        daily.setRepeatInterval(1);
        dao.insertRepeatingTaskDetails(daily);
        // Rounds the alarm time down to a whole minute, so 10:15:42.500 becomes 10:15:00.000. The
        // rounded value is saved and the next occurrence is compared against it.
        long fired = alarm.getTimestampMillis() - alarm.getTimestampMillis() % 60000L;
        alarm.setTimestampMillis(fired);
        dao.updateReminder(alarm);

        fireAlarm();

        assertNotNull(notifications.getNotification(task.getCategoryId()));
        // Exactly one alarm remains: the one for the next occurrence.
        assertEquals(1, alarms.getScheduledAlarms().size());
        long next = alarms.getScheduledAlarms().get(0).getTriggerAtMs();
        Calendar dayAfter = Calendar.getInstance();
        dayAfter.setTimeInMillis(fired);
        // Calendar.add on DATE keeps the wall-clock time across a daylight-saving change, which
        // adding 86400000 ms would not.
        dayAfter.add(Calendar.DATE, 1);
        assertEquals(dayAfter.getTimeInMillis(), next);
        // The stored reminder is moved as well, so database and alarm agree.
        assertEquals(next, dao.getRemindersForTask(task.getCategoryId()).get(0).getTimestampMillis());
    }
}
