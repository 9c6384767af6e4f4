/*
 * Exercises NewTaskFragment inside DrawerActivity through the same callbacks its date, note,
 * recurrence and time pickers call. Each test saves through the activity's action_save menu item
 * and checks what TaskDao stored. open, save and stored share the activity and DAO built in setUp.
 * open must run before the callbacks, because it idles the main looper so the fragment's views
 * exist. save idles again so the save and the editor's removal finish before the assertions run.
 */
package app.tasks.ui2;

import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.tasks.db.RepeatingTask;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

import com.taltano.tasks.R;
import com.taltano.tasks.activities.DrawerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The full-screen editor in the main screen, opened the way the calendar opens it for a day.
 */
@RunWith(RobolectricTestRunner.class)
public class NewTaskFragmentTest {

    private TaskDao dao;
    private FragmentActivity activity;

    @Before
    public void setUp() {
        dao = TaskDao.getInstance(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        dao.release();
    }

    /**
     * Replaces content_frame with the editor under the tag addFragment; the arguments decide
     * whether it creates a task or edits one.
     */
    private NewTaskFragment open(Bundle args) {
        NewTaskFragment fragment = new NewTaskFragment();
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, "addFragment").addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /**
     * Triggers the activity's save menu item, then idles so the save and any fragment pop
     * complete.
     */
    private void save() {
        shadowOf(activity).clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Task2 stored(String title) {
        // Scans ids 1 to 19 for the first task with this title, so it needs the test database to
        // hold fewer than 20 rows. Returns null when none match, which assertNotNull in the first
        // test catches.
        for (int id = 1; id < 20; id++) {
            Task2 task = dao.getTask(id);
            if (task != null && title.equals(task.getTitle())) {
                return task;
            }
        }
        return null;
    }

    @Test
    public void storesANewTaskWithItsDayAndNote() {
        Bundle args = new Bundle();
        args.putBoolean("IS_TABLET", true);
        args.putInt("PARENT_TASK_ID", -1);
        NewTaskFragment fragment = open(args);
        // Picks 14 May 2031 as the task's day; the assertions below read year, month and day back
        // from the stored reminder time in local time.
        fragment.onDateSelected(2031, Calendar.MAY, 14, 19);
        ((TextView) fragment.getView().findViewById(R.id.item_title)).setText("Book the dentist");
        fragment.onNoteSaved("Morning if possible");
        save();

        Task2 task = stored("Book the dentist");
        assertNotNull(task);
        // The note is read back through getRemoteId.
        assertEquals("Morning if possible", task.getRemoteId());
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(task.getReminderTime());
        assertEquals(2031, due.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, due.get(Calendar.MONTH));
        assertEquals(14, due.get(Calendar.DAY_OF_MONTH));
        // Saving pops the editor, so the addFragment tag no longer resolves.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("addFragment") == null);
    }

    @Test
    public void editingMakesATaskRepeatWeekly() {
        Task2 task = new Task2();
        task.setTitle("Take out the bins");
        task.setGroupId(-50);
        Calendar due = Calendar.getInstance();
        // Due three days ahead, so the existing task has a future date when it is edited.
        due.add(Calendar.DATE, 3);
        task.setReminderTime(due.getTimeInMillis());
        int id = dao.insertTask(task);

        Bundle args = new Bundle();
        // Only TASK_ID is given, so the editor loads the existing task instead of starting a new
        // one.
        args.putInt("TASK_ID", id);
        NewTaskFragment fragment = open(args);
        assertEquals("Take out the bins", ((TextView) fragment.getView().findViewById(R.id.item_title)).getText().toString());
        RepeatingTask weekly = new RepeatingTask();
        weekly.setTuesday(true);
        weekly.setRepeatInterval(1);
        // The rule repeats every 1 week on Tuesday; 3 goes with it, and the test expects the same
        // 3 as the stored repeat type.
        fragment.onRecurrenceSet(weekly, 3);
        save();

        assertEquals(3, dao.getTask(id).getRepeatType());
        RepeatingTask storedRule = dao.getRepeatingDetails(id);
        assertNotNull(storedRule);
        assertTrue(storedRule.isTuesday());
    }

    @Test
    public void editingANewAlarmMovesItToThePickedTime() {
        Bundle args = new Bundle();
        args.putInt("PARENT_TASK_ID", -1);
        NewTaskFragment fragment = open(args);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        int y = day.get(Calendar.YEAR), m = day.get(Calendar.MONTH), d = day.get(Calendar.DAY_OF_MONTH);
        // Adds the first alarm, tomorrow at 9:00.
        fragment.onDateTimeSelected(y, m, d, 9, 0, 14, 0);
        ((android.view.View) fragment.getView().findViewById(R.id.alarmDate).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fragment.onDateTimeSelected(y, m, d, 10, 30, 15, -99);

        Calendar alarm = Calendar.getInstance();
        // Index 0 is the alarm made above, and after the edit it should hold 10:30.
        alarm.setTimeInMillis(fragment.dueDateEntries.get(0).getTimestampMillis());
        assertEquals(10, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, alarm.get(Calendar.MINUTE));
    }
}
