/*
 * Turns on SHOW_OVERDUE_NOTIFICATION and stores three tasks due two days before the start of
 * today, one of them starred. It sends an explicit broadcast to OverdueReceiver and reads the
 * notification posted under id -2.
 */
package com.taltano.tasks.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.schedule.TaskUtils;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

/**
 * The daily overdue alarm posts the number of open tasks due before today.
 */
@RunWith(RobolectricTestRunner.class)
public class OverdueReceiverTest {

    @Test
    public void dailyAlarmCountsTheOverdueTasks() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TaskUtils.getSettingsPreferences(app).edit().putBoolean("SHOW_OVERDUE_NOTIFICATION", true).commit();
        TaskDao dao = TaskDao.getInstance(app);
        for (String title : new String[] {"Pay rent", "Renew passport", "Done already"}) {
            Task2 task = new Task2();
            task.setTitle(title);
            task.setGroupId(-50);
            // Start of today minus 2 × 86400000 ms is two days earlier, so each task is due before
            // today whatever the current time of day.
            task.setReminderTime(TaskUtils.getStartOfTodayMillis() - 2 * 86400000L);
            // Only "Done already" is starred, so 3 tasks minus 1 gives the expected count of 2.
            task.setStarred(title.startsWith("Done"));
            dao.insertTask(task);
        }
        dao.release();

        // An intent naming OverdueReceiver's class reaches it directly, without any action filter.
        app.sendBroadcast(new Intent(app, OverdueReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        Notification note = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotification(-2);
        assertNotNull(note);
        // The text uses the plural form for a count of 2.
        assertEquals("2 overdue tasks", shadowOf(note).getContentText().toString());
    }
}
