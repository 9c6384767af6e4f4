package com.taltano.tasks.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import app.notify.ReminderScheduler;
import app.notify.TaskNotifications;
import app.schedule.RepeatCalculator;
import app.tasks.db.Alarm;
import app.tasks.db.RepeatingTask;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

/**
 * Receives the alarm of a task reminder (set by ReminderScheduler with the extras TASK_ID,
 * ALARM_ID and START_REMINDER) and shows the due notification. The reminder of a repeating task
 * then moves on to the next occurrence, at the same time of day.
 */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int taskId = intent.getIntExtra("TASK_ID", -1);
        int alarmId = intent.getIntExtra("ALARM_ID", -1);
        boolean startReminder = intent.getBooleanExtra("START_REMINDER", false);

        TaskDao dao = TaskDao.getInstance(context);
        Task2 task = dao.getTask(taskId);

        if (task != null) {
            Alarm alarm = new Alarm();
            alarm.setHour(alarmId);
            alarm.setMinute(taskId);
            alarm.setRepeating(startReminder);

            for (Alarm stored : dao.getRemindersForTask(taskId)) {
                if (stored.getHour() == alarmId) {
                    alarm = stored;
                }
            }

            TaskNotifications.showDueNotification(context, task, alarm);

            if (task.getRepeatType() > 0 && alarm.getTimestampMillis() > 0) {
                scheduleNextOccurrence(context, dao, task, alarm);
            }
        }

        dao.release();
    }

    /**
     * Moves the fired reminder to the task's next occurrence after it; nothing is set once the
     * repeat has ended.
     */
    private static void scheduleNextOccurrence(Context context, TaskDao dao, Task2 task, Alarm alarm) {
        RepeatingTask repeatingTask = dao.getRepeatingDetails(task.getCategoryId());
        long next = RepeatCalculator.getNextTriggerTime(context, task, repeatingTask, alarm.getTimestampMillis());

        if (next <= 0) {
            return;
        }

        Calendar fired = Calendar.getInstance();
        fired.setTimeInMillis(alarm.getTimestampMillis());
        Calendar nextTime = Calendar.getInstance();
        nextTime.setTimeInMillis(next);
        nextTime.set(Calendar.HOUR_OF_DAY, fired.get(Calendar.HOUR_OF_DAY));
        nextTime.set(Calendar.MINUTE, fired.get(Calendar.MINUTE));
        nextTime.set(Calendar.SECOND, 0);
        nextTime.set(Calendar.MILLISECOND, 0);

        if (nextTime.getTimeInMillis() > System.currentTimeMillis()) {
            alarm.setTimestampMillis(nextTime.getTimeInMillis());
            ReminderScheduler.scheduleAlarm(context, dao, task, alarm, alarm.isRepeating());
        }
    }
}
