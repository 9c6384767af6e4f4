package com.taltano.tasks.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.notify.TaskNotifications;
import app.schedule.TaskUtils;
import app.tasks.db.TaskDao;

/**
 * The daily alarm at REMINDERS_TIME that ReminderSettingsFragment sets while the overdue
 * notification is on: posts the number of open tasks and repeating occurrences due before today
 * (of the current account when one is set), and renews the today notification for the new day.
 */
public class OverdueReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = TaskUtils.getSettingsPreferences(context);
        int account = prefs.getInt("CURRENT_ACCOUNT_ID", -1);

        TaskDao dao = TaskDao.getInstance(context);
        int overdue;

        if (account > 0) {
            overdue = dao.getDueTasks(false, account).size()
                    + dao.getRepeatingTasksForAccountWithin(account, 0).size();
        } else {
            overdue = dao.getTasksDueToday(false).size() + dao.getOverdueRepeatingTasks(0).size();
        }

        dao.release();

        TaskNotifications.showOverdueNotification(context, overdue);
        TaskNotifications.showTodayNotification(context);
    }
}
