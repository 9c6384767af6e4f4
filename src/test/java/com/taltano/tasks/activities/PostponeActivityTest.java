/*
 * Builds a real due notification with TaskNotifications and takes the PendingIntents out of it, so
 * the tests use the intents the notification actually carries. The first test opens
 * PostponeActivity from the second action, picks the second duration and confirms, then expects
 * one alarm about an hour after the click, that time stored as the active reminder, the
 * notification gone and the activity finishing. The second posts a repeating reminder and then a
 * plain one and checks that both the action and the tap intent follow the later one.
 */
package com.taltano.tasks.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.notify.TaskNotifications;
import app.schedule.TaskUtils;
import app.tasks.db.Alarm;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

import com.taltano.tasks.R;

/**
 * The reminder's postpone action opens PostponeActivity, whose chosen duration re-arms the
 * reminder alarm and clears the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class PostponeActivityTest {

    @Test
    public void postponeActionReArmsTheReminderAnHourLater() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TaskDao dao = TaskDao.getInstance(app);
        Task2 task = new Task2();
        task.setTitle("Book the flights");
        task.setGroupId(-50);
        task.setReminderTime(TaskUtils.getStartOfTodayMillis());
        // The id from insertTask is stored through setCategoryId and serves below as the
        // notification id for lookups.
        task.setCategoryId(dao.insertTask(task));
        TaskNotifications.showDueNotification(app, task, new Alarm());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = shadowOf(manager).getNotification(task.getCategoryId());
        // Index 1 is the postpone action; getSavedIntent returns the intent wrapped in that
        // PendingIntent.
        Intent postpone = shadowOf(note.actions[1].actionIntent).getSavedIntent();

        PostponeActivity activity = Robolectric.buildActivity(PostponeActivity.class, postpone).setup().get();
        ListView durations = activity.findViewById(R.id.duration);
        // Position 1 and id 1 pick the second duration, which the assertions expect to be one
        // hour.
        durations.performItemClick(null, 1, 1);
        // Taken after the choice but before OK, as the base the trigger time is compared with.
        long clicked = System.currentTimeMillis();
        activity.findViewById(R.id.ok_button).performClick();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        long trigger = alarms.getScheduledAlarms().get(0).getTriggerAtMs();
        // 3600000 ms is one hour, and the gap is allowed to miss it by under 5000 ms: with clicked
        // 1,000,000 and trigger 4,601,200, the gap minus an hour is 1,200, so the test passes.
        assertTrue(Math.abs(trigger - clicked - 3600000L) < 5000);
        assertEquals(trigger, dao.getActiveReminder(task, false).getTimestampMillis());
        assertNull(shadowOf(manager).getNotification(task.getCategoryId()));
        assertTrue(activity.isFinishing());
        // Reached only when every assertion has passed.
        dao.release();
    }

    @Test
    public void postponeActionCarriesTheLatestReminderKind() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TaskDao dao = TaskDao.getInstance(app);
        Task2 task = new Task2();
        task.setTitle("Call the bank");
        task.setGroupId(-50);
        task.setCategoryId(dao.insertTask(task));
        Alarm repeating = new Alarm();
        repeating.setRepeating(true);
        TaskNotifications.showDueNotification(app, task, repeating);
        // Both calls post under the same notification id, so the second one replaces the first and
        // its intents must reflect the plain alarm.
        TaskNotifications.showDueNotification(app, task, new Alarm());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = shadowOf(manager).getNotification(task.getCategoryId());
        // The default is true, so false can only come from an extra that was set to false.
        assertFalse(shadowOf(note.actions[1].actionIntent).getSavedIntent().getBooleanExtra("START_REMINDER", true));
        assertFalse(shadowOf(note.contentIntent).getSavedIntent().getBooleanExtra("START_REMINDER", true));
        dao.release();
    }
}
