/*
 * Checks that opening the snooze screen for a stored task and pressing its dialog's positive
 * button does three things: it schedules an alarm about twenty minutes after the click, stores
 * that same time as the task's reminder, and closes the screen. The task is inserted through
 * TaskDao first because the activity is given it by the TASK_ID extra. The main looper is idled
 * after the click so that work the click posts has run before the alarm manager and database are
 * read.
 */
package com.taltano.tasks.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.schedule.TaskUtils;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

/**
 * The snooze dialog's first choice re-arms the task's reminder twenty minutes from now.
 */
@RunWith(RobolectricTestRunner.class)
public class SnoozeActivityTest {

    @Test
    public void snoozeReArmsTheReminderTwentyMinutesLater() {
        Application app = RuntimeEnvironment.getApplication();
        TaskDao dao = TaskDao.getInstance(app);
        Task2 task = new Task2();
        task.setTitle("Stretch");
        task.setGroupId(-50);
        task.setReminderTime(TaskUtils.getStartOfTodayMillis());
        // The id returned by insertTask is kept in the task's category id, and that value is what
        // the intent carries as TASK_ID and what the reminder lookup below uses.
        task.setCategoryId(dao.insertTask(task));

        Intent intent = new Intent(app, SnoozeActivity.class).putExtra("TASK_ID", task.getCategoryId());
        SnoozeActivity activity = Robolectric.buildActivity(SnoozeActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Taken just before the click, so the trigger should lie about 20 × 60000 = 1,200,000 ms
        // after it. The check below allows under 5000 ms either way for the time spent in between.
        long clicked = System.currentTimeMillis();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        long trigger = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().get(0).getTriggerAtMs();
        assertTrue(Math.abs(trigger - clicked - 20 * 60000L) < 5000);
        // The scheduled alarm and the first stored reminder must carry exactly the same
        // millisecond value.
        assertEquals(trigger, TaskDao.getInstance(app).getRemindersForTask(task.getCategoryId()).get(0).getTimestampMillis());
        assertTrue(activity.isFinishing());
    }
}
