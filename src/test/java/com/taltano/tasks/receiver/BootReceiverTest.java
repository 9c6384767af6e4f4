/*
 * Stores one task with two reminders, one a day in the past and one a day ahead, then broadcasts
 * BOOT_COMPLETED. It expects the shadow AlarmManager to hold exactly one alarm, at the future
 * time, whose PendingIntent targets ReminderScheduler.RECEIVER.
 */
package com.taltano.tasks.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.notify.ReminderScheduler;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

/**
 * After a restart, the stored reminders still ahead get their alarms again; past ones do not.
 */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootReArmsTheRemindersStillAhead() {
        Application app = RuntimeEnvironment.getApplication();
        TaskDao dao = TaskDao.getInstance(app);
        Task2 task = new Task2();
        task.setTitle("Renew the insurance");
        task.setGroupId(-50);
        task.setCategoryId(dao.insertTask(task));
        // 86400000 ms is 24 hours, so this reminder is one day after the current time.
        long ahead = System.currentTimeMillis() + 86400000L;
        dao.insertReminder(task, System.currentTimeMillis() - 86400000L, false, false);
        dao.insertReminder(task, ahead, false, false);

        // sendBroadcast only queues delivery, and idle runs the receivers on the main looper.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A count of 1 shows that the past reminder was skipped rather than armed as well.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The trigger time must equal the stored timestamp exactly, to the millisecond.
        assertEquals(ahead, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
        assertEquals(ReminderScheduler.RECEIVER,
                shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getComponent().getClassName());
        dao.release();
    }
}
