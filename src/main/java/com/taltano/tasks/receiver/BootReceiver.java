package com.taltano.tasks.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.notify.ReminderScheduler;
import app.tasks.db.Alarm;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

/**
 * AlarmManager forgets its alarms when the device restarts: after boot the stored reminders that
 * are still ahead get their alarms again.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TaskDao dao = TaskDao.getInstance(context);
        long now = System.currentTimeMillis();

        for (Alarm alarm : dao.getAllReminders()) {
            Task2 task = dao.getTask(alarm.getMinute());

            if (task != null && alarm.getTimestampMillis() > now) {
                ReminderScheduler.scheduleAlarm(context, task, alarm);
            }
        }

        dao.release();
    }
}
