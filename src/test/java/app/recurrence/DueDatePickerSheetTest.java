/*
 * Checks the date sheet made by DueDatePickerSheet.newRefreshSheet, which is given a day, a
 * request code and a task id, writes the task's dates and reminders to the DAO on save and then
 * calls the refresh callback. Each test stores a task with one value through setModifiedAt and one
 * through setReminderTime, plus optional reminders, opens the sheet on a chosen day, presses save
 * and reads the rows back. They cover a new due day that moves the due reminder and keeps its
 * clock time, a new start day that rebuilds the start and due reminders and keeps the start-to-due
 * span, and a reminder day with no reminder that takes the settings time.
 */
package app.recurrence;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import app.tasks.db.Alarm;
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

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The date sheet's request codes that write a task's dates and reminders themselves (the task
 * view's reschedule actions).
 */
@RunWith(RobolectricTestRunner.class)
public class DueDatePickerSheetTest {

    private TaskDao dao;
    private AppCompatActivity activity;
    /**
     * Counts refresh callback runs; one save should give exactly one.
     */
    private int refreshes;

    @Before
    public void setUp() {
        dao = TaskDao.getInstance(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        dao.release();
    }

    /**
     * Today plus the given days at the given hour and minute, with seconds and milliseconds
     * zeroed, so equal arguments give equal instants within a test.
     */
    private static Calendar day(int daysFromNow, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysFromNow);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * The id from insertTask is kept through setCategoryId, which the sheet and the DAO lookups
     * use.
     */
    private Task2 storeTask(long start, long due) {
        Task2 task = new Task2();
        task.setTitle("Pay rent");
        task.setGroupId(-50);
        task.setModifiedAt(start);
        task.setReminderTime(due);
        task.setCategoryId(dao.insertTask(task));
        return task;
    }

    /** Opens the sheet on the given day, as the task view does, and saves it. */
    private void pickAndSave(int code, Task2 task, Calendar day) {
        DueDatePickerSheet sheet = DueDatePickerSheet.newRefreshSheet(day.getTimeInMillis(), code,
                task.getCategoryId(), () -> refreshes++);
        sheet.show(activity.getSupportFragmentManager(), "dateAndTimeBottomSheet");
        // The first idle runs the show transaction so the dialog exists; the second runs the work
        // the save click posts.
        shadowOf(Looper.getMainLooper()).idle();
        sheet.getDialog().findViewById(R.id.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compares year, day of year, hour and minute only, so seconds and milliseconds do not matter.
     */
    private static boolean sameTime(long millis, Calendar day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.YEAR) == day.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)
                && c.get(Calendar.HOUR_OF_DAY) == hour && c.get(Calendar.MINUTE) == minute;
    }

    @Test
    public void newDueDayMovesTheDueReminderAndKeepsItsTime() {
        // Due is midnight two days on, with one reminder at 18:30 that day.
        Task2 task = storeTask(0, day(2, 0, 0).getTimeInMillis());
        dao.insertReminder(task, day(2, 18, 30).getTimeInMillis(), false, false);

        Calendar newDay = day(9, 0, 0);
        // After saving with code 6, the due value moves to day 9 at midnight and the single
        // reminder moves from day 2 at 18:30 to day 9 at 18:30.
        pickAndSave(6, task, newDay);

        assertTrue(sameTime(dao.getTask(task.getCategoryId()).getReminderTime(), newDay, 0, 0));
        List<Alarm> reminders = dao.getRemindersForTask(task.getCategoryId());
        assertEquals(1, reminders.size());
        assertTrue(sameTime(reminders.get(0).getTimestampMillis(), newDay, 18, 30));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The armed alarm's trigger time matches the moved reminder row.
        assertEquals(reminders.get(0).getTimestampMillis(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        // Exactly one refresh from the single save.
        assertEquals(1, refreshes);
    }

    @Test
    public void newStartDayRebuildsTheStartAndDueReminders() {
        // Values one and three days on, with a 7:15 reminder on each of those days.
        Task2 task = storeTask(day(1, 0, 0).getTimeInMillis(), day(3, 0, 0).getTimeInMillis());
        dao.insertReminder(task, day(3, 7, 15).getTimeInMillis(), false, false);
        // This insert passes true as its last flag, the same flag later given to getActiveReminder
        // to fetch the start reminder.
        dao.insertReminder(task, day(1, 7, 15).getTimeInMillis(), false, true);

        Calendar newStart = day(10, 0, 0);
        pickAndSave(11, task, newStart);

        Task2 stored = dao.getTask(task.getCategoryId());
        assertTrue(sameTime(stored.getModifiedAt(), newStart, 0, 0));
        // The value stored through setReminderTime must still come after the new start.
        assertTrue(stored.getReminderTime() > stored.getModifiedAt());
        Alarm start = dao.getActiveReminder(stored, true);
        Alarm due = dao.getActiveReminder(stored, false);
        // Two rows remain, so the old reminders were replaced rather than added to.
        assertEquals(2, dao.getRemindersForTask(task.getCategoryId()).size());
        assertTrue(sameTime(start.getTimestampMillis(), newStart, 7, 15));
        Calendar dueDay = Calendar.getInstance();
        dueDay.setTimeInMillis(stored.getReminderTime());
        // The due reminder keeps 7:15 on whatever day the due value now falls on.
        assertTrue(sameTime(due.getTimestampMillis(), dueDay, 7, 15));
    }

    @Test
    public void newStartDayKeepsTheStartToDueSpan() {
        // Start on day 1 and due on day 3, a span of two days.
        Task2 task = storeTask(day(1, 0, 0).getTimeInMillis(), day(3, 0, 0).getTimeInMillis());

        pickAndSave(11, task, day(10, 0, 0));

        // Moving the start to day 10 keeps the two-day span, so due lands on day 12 at midnight.
        assertTrue(sameTime(dao.getTask(task.getCategoryId()).getReminderTime(), day(12, 0, 0), 0, 0));
    }

    @Test
    public void reminderDayWithoutReminderGetsTheSettingsTime() {
        Task2 task = storeTask(0, day(1, 0, 0).getTimeInMillis());
        // No reminder is stored, so the save has to create one at the time read from
        // REMINDERS_TIME in the "SETTINGS" preferences.
        activity.getSharedPreferences("SETTINGS", 0).edit().putString("REMINDERS_TIME", "06:45").commit();

        Calendar reminderDay = day(4, 0, 0);
        pickAndSave(8, task, reminderDay);

        List<Alarm> reminders = dao.getRemindersForTask(task.getCategoryId());
        assertEquals(1, reminders.size());
        // One reminder at 6:45 on the picked day.
        assertTrue(sameTime(reminders.get(0).getTimestampMillis(), reminderDay, 6, 45));
    }
}
