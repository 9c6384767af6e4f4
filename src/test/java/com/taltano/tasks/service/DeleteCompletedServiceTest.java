/*
 * Stores tasks through TaskDao, then calls DeleteCompletedService's onHandleWork with a LIST_ID
 * extra on the test thread and reads back what is left. task() inserts one task and keeps its new
 * id; titles() reduces results to titles so the assertions compare names. One test passes list -15
 * while the tasks and a repeating task's completion row for today sit in list -50. The other uses
 * a list created in the test.
 */
package com.taltano.tasks.service;

import android.content.Intent;

import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskList2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * "Delete completed" of a list, as the task list's menu hands it to the service: only completed
 * tasks (and completed occurrences) of that list go.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteCompletedServiceTest {

    private TaskDao dao;

    @Before
    public void setUp() {
        dao = TaskDao.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        dao.release();
    }

    /**
     * setStarred sets completion here, and the id returned by insertTask is stored through
     * setCategoryId so later updates find the row.
     */
    private Task2 task(String title, int listId, long due, boolean completed) {
        Task2 task = new Task2();
        task.setTitle(title);
        task.setGroupId(listId);
        task.setReminderTime(due);
        task.setStarred(completed);
        task.setCategoryId(dao.insertTask(task));
        return task;
    }

    private static List<String> titles(List<Task2> tasks) {
        List<String> titles = new ArrayList<String>();
        for (Task2 task : tasks) {
            titles.add(task.getTitle());
        }
        return titles;
    }

    /**
     * The service is created and its work runs on the test thread, so deletion has finished when
     * this returns.
     */
    private void deleteCompleted(int listId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeleteCompletedService.class);
        intent.putExtra("LIST_ID", listId);
        Robolectric.buildService(DeleteCompletedService.class).create().get().onHandleWork(intent);
    }

    @Test
    public void todayLosesItsCompletedTasksAndOccurrences() {
        Calendar today = Calendar.getInstance();
        long now = today.getTimeInMillis();
        task("Buy milk", -50, now, true);
        task("Fix the door", -50, now, false);
        // now + 2 × 24 × 60 × 60 × 1000 is now + 172800000 ms, two days ahead. Although this task
        // is completed, the test expects it to stay.
        task("Pay rent", -50, now + 2 * 24 * 60 * 60 * 1000L, true);
        // "Stretch" itself stays open; only its occurrence for today's year and day of year is
        // marked complete below.
        Task2 daily = task("Stretch", -50, now, false);
        daily.setRepeatType(1);
        dao.updateTask(daily);
        int year = today.get(Calendar.YEAR);
        int day = today.get(Calendar.DAY_OF_YEAR);
        dao.insertRepeatingTaskComplete(daily, year, day, true);

        deleteCompleted(-15);

        List<String> left = titles(dao.getTasksForList(-50, true));
        assertFalse(left.contains("Buy milk"));
        assertTrue(left.containsAll(Arrays.asList("Fix the door", "Pay rent", "Stretch")));
        // No completion rows remain for today, while the "Stretch" task itself survives.
        assertEquals(0, dao.getRepeatingCompletes(year, day).size());
    }

    @Test
    public void aStoredListKeepsItsOpenTasks() {
        TaskList2 home = new TaskList2();
        home.setTitle("Home");
        int homeId = dao.insertList(home);
        task("Water plants", homeId, 0, true);
        task("Paint the fence", homeId, 0, false);

        deleteCompleted(homeId);

        // Only the open task remains in the stored list.
        assertEquals(Arrays.asList("Paint the fence"), titles(dao.getTasksForList(homeId, true)));
    }
}
