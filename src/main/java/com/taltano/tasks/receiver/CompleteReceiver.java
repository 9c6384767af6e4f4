/*
 * Handles the done action of a reminder notification by loading the task and completing either the
 * task itself or the occurrence on its next repeat date. It then clears the notification posted
 * under the task id and asks the widgets to redraw. A plain task also has its reminders cancelled
 * and a TYPE 1 update queued for the web service. The DAO taken at the start is released after the
 * work, whether or not the task was found.
 */
package com.taltano.tasks.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import java.util.Calendar;

import app.notify.ReminderScheduler;
import app.schedule.RepeatCalculator;
import app.schedule.WidgetRefresher;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

/**
 * The "done" action of a reminder notification (TASK_ID is a long): completes the task, or for a
 * repeating task its next open occurrence, clears its notification and refreshes the screens.
 */
public class CompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra is read as a long and narrowed to int; a missing extra gives -1, which is
        // passed on to getTask unchanged.
        int taskId = (int) intent.getLongExtra("TASK_ID", -1);

        TaskDao dao = TaskDao.getInstance(context);
        Task2 task = dao.getTask(taskId);

        if (task != null) {
            if (task.getRepeatType() > 0) {
                // When no next occurrence date is found, nothing is completed, but the
                // notification is still cleared below.
                Calendar calendar = RepeatCalculator.findNextOccurrenceDate(context, task);

                if (calendar != null) {
                    dao.completeRepeatingTask(task, calendar.get(Calendar.YEAR), calendar.get(Calendar.DAY_OF_YEAR));
                }
            } else {
                dao.completeTask(taskId);
                ReminderScheduler.cancelReminders(context, dao, task);

                // Update cloud (TasksWebService, job 4008)
                Intent updateIntent = new Intent();
                // The entity id together with TYPE 1 tells the web service which task changed.
                updateIntent.putExtra("ENTITY_ID", taskId);
                updateIntent.putExtra("TYPE", 1);
                // JobIntentService needs one fixed job id per service, so 4008 has to match every
                // other enqueue to TasksWebService.
                JobIntentService.enqueueWork(context,
                        new ComponentName(context, "com.taltano.tasks.service.TasksWebService"), 4008, updateIntent);
            }

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification ids are task ids, so this removes the notification whose action was
            // just tapped.
            notificationManager.cancel(taskId);

            WidgetRefresher.broadcastRefreshContent(context);
        }

        dao.release();
    }
}
