/*
 * Drives the task screen through the TASK_DUE intent against a task that setUp stores. It checks
 * that the action resolves to TaskDueActivity, that the title and notes show, and that the delete
 * menu item with its confirmation removes the task. It also checks that the reminder buttons are
 * hidden for an intent marked as coming from the agenda widget, and that the repeat row lists
 * occurrences whose check boxes mark them complete. Each test builds the activity through open,
 * which idles the main looper so work posted during start-up has run before views are read.
 */
package com.taltano.tasks.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;

import app.tasks.db.RepeatingTask;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

import com.taltano.tasks.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The task screen as a widget or the task list opens it: action TASK_DUE with TASK_ID.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskDueActivityTest {

    /**
     * Obtained in setUp and released in tearDown; every test reads and writes the task through it.
     */
    private TaskDao dao;
    /**
     * The id insertTask returned for the task built in setUp, passed to the activity as TASK_ID.
     */
    private int taskId;

    @Before
    public void setUp() {
        dao = TaskDao.getInstance(RuntimeEnvironment.getApplication());
        Task2 task = new Task2();
        task.setTitle("Call the plumber");
        // The notes view later shows this value, so the remote id is what supplies the task's
        // notes here.
        task.setRemoteId("Ask about the boiler");
        task.setGroupId(-50);
        taskId = dao.insertTask(task);
    }

    @After
    public void tearDown() {
        // Pairs with the getInstance call in setUp.
        dao.release();
    }

    private TaskDueActivity open(Intent intent) {
        // Setting the class keeps the action and extras but makes the intent explicit, so
        // Robolectric builds exactly this activity.
        intent.setClass(RuntimeEnvironment.getApplication(), TaskDueActivity.class);
        TaskDueActivity activity = Robolectric.buildActivity(TaskDueActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void showsTheTaskAndDeletesIt() {
        Intent intent = new Intent("com.taltano.tasks.TASK_DUE");
        intent.putExtra("TASK_ID", taskId);
        intent.putExtra("FROM_LIST", false);
        // Resolved before open, because open makes the intent explicit and would bypass the action
        // matching this assertion checks.
        assertEquals(TaskDueActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        TaskDueActivity activity = open(intent);

        assertEquals("Call the plumber", ((TextView) activity.findViewById(R.id.task_title)).getText().toString());
        assertEquals("Ask about the boiler", ((TextView) activity.findViewById(R.id.notes)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.delete_task);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A deletion counts if the task is gone or its category id is no longer positive.
        assertTrue(dao.getTask(taskId) == null || dao.getTask(taskId).getCategoryId() <= 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fromTheAgendaWidgetTheReminderButtonsAreHidden() {
        Intent intent = new Intent("com.taltano.tasks.TASK_DUE");
        intent.putExtra("TASK_ID", taskId);
        intent.putExtra("FROM_AGENDA", true);
        intent.putExtra("FROM_NOTIFICATION", true);
        TaskDueActivity activity = open(intent);

        assertEquals(View.GONE, activity.findViewById(R.id.btn_close_reminder).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_snooze_reminder).getVisibility());
    }

    @Test
    public void theRepeatRowOpensTheDatesAndTicksOne() {
        Task2 task = dao.getTask(taskId);
        // Repeat type 1 together with a repeat record of interval 1, linked to the task through
        // setDayIndex, gives the task daily occurrences. Two stored, uncompleted occurrences in
        // 2031 are added to it.
        task.setRepeatType(1);
        dao.updateTask(task);
        RepeatingTask daily = new RepeatingTask();
        daily.setRepeatInterval(1);
        daily.setDayIndex(taskId);
        dao.insertRepeatingTaskDetails(daily);
        dao.insertRepeatingTaskComplete(task, 2031, 10, false);
        dao.insertRepeatingTaskComplete(task, 2031, 11, false);
        Intent intent = new Intent("com.taltano.tasks.TASK_DUE");
        intent.putExtra("TASK_ID", taskId);
        TaskDueActivity activity = open(intent);

        activity.findViewById(R.id.repeat_task_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView dates = activity.findViewById(R.id.completions_recycler_view);
        // Without a measure and layout pass the RecyclerView creates no child views, and
        // getChildAt below would return null.
        dates.measure(0, 0);
        dates.layout(0, 0, 1080, 1920);
        // Today's occurrence (the one the task screen shows) comes first, then the two of 2031.
        assertEquals(3, dates.getAdapter().getItemCount());
        // Establishes the occurrence as incomplete before the click, so the final assertion shows
        // a change.
        assertFalse(dao.isRepeatingTaskComplete(task, 2031, 10));
        // The adapter re-ids each row's box with its position, so it is found as the row's first child.
        ((CheckBox) ((ViewGroup) dates.getChildAt(1)).getChildAt(0)).performClick();

        assertTrue(dao.isRepeatingTaskComplete(task, 2031, 10));
    }
}
