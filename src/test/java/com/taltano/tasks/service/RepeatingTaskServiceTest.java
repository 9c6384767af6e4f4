/*
 * setUp stores a task with repeat type 3 whose reminder falls on a Monday at 9 in a coming week.
 * It adds a rule for Mondays and Thursdays with interval 1 and creates one RepeatingTaskService,
 * whose onHandleWork each step calls directly. work() builds the TASK_ID and TYPE intent, and
 * day() turns an occurrence row back into a Calendar. The single test covers the first fill, a
 * repeat run, a top-up from a later reference day, and removal.
 */
package com.taltano.tasks.service;

import android.content.Intent;

import app.tasks.db.RecurrenceRule;
import app.tasks.db.RepeatingTask;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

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

/**
 * A weekly task repeating on Mondays and Thursdays: the service keeps a year of dated occurrence
 * rows ahead (52 × 2) and tops them up from the last row when the reference day moves on.
 */
@RunWith(RobolectricTestRunner.class)
public class RepeatingTaskServiceTest {

    private TaskDao dao;
    private Task2 task;
    private RepeatingTaskService service;

    @Before
    public void setUp() {
        dao = TaskDao.getInstance(RuntimeEnvironment.getApplication());
        Calendar monday = Calendar.getInstance();
        monday.add(Calendar.DATE, 7);
        // Setting DAY_OF_WEEK stays within the week reached by adding 7 days. With a Sunday-first
        // week, a Wednesday today gives the Monday 5 days ahead and a Sunday gives 8 days ahead,
        // so the reminder is always in the future. Minutes and seconds keep their current values.
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        monday.set(Calendar.HOUR_OF_DAY, 9);
        task = new Task2();
        task.setTitle("Water the plants");
        task.setGroupId(-50);
        task.setRepeatType(3);
        task.setReminderTime(monday.getTimeInMillis());
        task.setCategoryId(dao.insertTask(task));
        RepeatingTask rule = new RepeatingTask();
        rule.setMonday(true);
        rule.setThursday(true);
        rule.setRepeatInterval(1);
        // setDayIndex keys the rule to the task's id.
        rule.setDayIndex(task.getCategoryId());
        dao.insertRepeatingTaskDetails(rule);
        service = Robolectric.buildService(RepeatingTaskService.class).create().get();
    }

    @After
    public void tearDown() {
        dao.release();
    }

    private Intent work(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RepeatingTaskService.class);
        intent.putExtra("TASK_ID", task.getCategoryId());
        intent.putExtra("TYPE", type);
        return intent;
    }

    /**
     * Reads a row as a date: getDayOfMonth is used as the year and getWeekOfMonth as the day of
     * year, matching the YEAR and DAY_IN_YEAR extras below. Time-of-day fields keep their current
     * values.
     */
    private static Calendar day(RecurrenceRule row) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, row.getDayOfMonth());
        cal.set(Calendar.DAY_OF_YEAR, row.getWeekOfMonth());
        return cal;
    }

    @Test
    public void topsUpAYearOfMondaysAndThursdays() {
        service.onHandleWork(work(0));
        List<RecurrenceRule> rows = dao.getRepeatingCompletes(task);
        // 52 weeks × 2 weekdays gives 104 rows.
        assertEquals(104, rows.size());
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(task.getReminderTime());
        // The first row is the reminder's own Monday.
        assertEquals(first.get(Calendar.DAY_OF_YEAR), rows.get(0).getWeekOfMonth());
        for (RecurrenceRule row : rows) {
            int weekday = day(row).get(Calendar.DAY_OF_WEEK);
            assertTrue(weekday == Calendar.MONDAY || weekday == Calendar.THURSDAY);
        }

        // Ticking one occurrence keeps its row; a second run adds nothing while a year is ahead.
        dao.completeRepeatingTask(task, rows.get(0).getDayOfMonth(), rows.get(0).getWeekOfMonth());
        service.onHandleWork(work(0));
        assertEquals(104, dao.getRepeatingCompletes(task).size());

        // Seen from the day of the 11th occurrence, 10 rows are past: 10 more follow the last one.
        Intent later = work(0);
        // rows.get(10) is the 11th occurrence; its year and day of year become the reference day.
        later.putExtra("YEAR", rows.get(10).getDayOfMonth());
        later.putExtra("DAY_IN_YEAR", rows.get(10).getWeekOfMonth());
        service.onHandleWork(later);
        List<RecurrenceRule> toppedUp = dao.getRepeatingCompletes(task);
        // 104 rows plus the 10 now in the past gives 114.
        assertEquals(114, toppedUp.size());
        // The last new row comes after the previous last row, so the top-up continued from the
        // end.
        assertTrue(day(toppedUp.get(113)).after(day(rows.get(103))));
        // The ticked first row keeps its completion through the top-up.
        assertTrue(dao.isRepeatingTaskComplete(task, rows.get(0).getDayOfMonth(), rows.get(0).getWeekOfMonth()));

        // TYPE 1 deletes every occurrence row of the task.
        service.onHandleWork(work(1));
        assertEquals(0, dao.getRepeatingCompletes(task).size());
    }
}
