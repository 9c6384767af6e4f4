/*
 * Robolectric tests of ListWidget and DarkListWidget over two lists, Home with Milk and Work with
 * Report, under one account. They check that the widget opens on Home, that next pages to Work,
 * and that the title opens the shown list. They check that a row's check box completes its task
 * and queues a sync. They check that completing cancels the task's reminder alarm and that undoing
 * it schedules the alarm again. The last test checks that a configuration-change broadcast aimed
 * at ListWidget rebuilds that widget with a renamed list while a daily widget keeps its view.
 */
package com.taltano.tasks.widget.list;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.taltano.tasks.R;
import com.taltano.tasks.widget.WidgetHost;
import com.taltano.tasks.widget.daily.Widget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.notify.ReminderScheduler;
import app.schedule.TaskUtils;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskList2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The one-list widget: shows one stored list and pages to the next. */
@RunWith(RobolectricTestRunner.class)
public class ListWidgetTest {

    private TaskDao dao;
    private int homeId;
    private int workId;

    @Before
    public void setUp() {
        dao = TaskDao.getInstance(WidgetHost.context());
        // Both test lists are created under this one account.
        int account = dao.insertAccount("me@example.com", 0, false);
        // Home is inserted first and is the list the widget opens on.
        homeId = list("Home", account, "Milk");
        workId = list("Work", account, "Report");
    }

    @After
    public void tearDown() {
        dao.release();
    }

    /**
     * Inserts a list and one task in it, returning the list id. Each list therefore has exactly
     * one row.
     */
    private int list(String name, int account, String taskTitle) {
        TaskList2 list = new TaskList2();
        list.setTitle(name);
        list.setAccountId(account);
        int id = dao.insertList(list);
        Task2 task = new Task2();
        task.setTitle(taskTitle);
        task.setGroupId(id);
        dao.insertTask(task);
        return id;
    }

    @Test
    public void showsTheFirstListAndNextPagesToTheOther() {
        int id = WidgetHost.place(ListWidget.class, R.layout.widget_task_item);
        assertEquals("Home", ((TextView) WidgetHost.view(id).findViewById(R.id.widget_header)).getText().toString());
        ListView rows = WidgetHost.showRows(WidgetHost.view(id), R.id.taskList, ListWidgetService.class, id);
        assertTrue(WidgetHost.text(rows).contains("Milk"));

        WidgetHost.click(WidgetHost.view(id).findViewById(R.id.nextButton));
        assertEquals("Work", ((TextView) WidgetHost.view(id).findViewById(R.id.widget_header)).getText().toString());
        rows = WidgetHost.showRows(WidgetHost.view(id), R.id.taskList, ListWidgetService.class, id);
        assertTrue(WidgetHost.text(rows).contains("Report"));

        // After paging, the title opens the list now shown, so LIST_ID must be workId rather than
        // homeId.
        WidgetHost.click(WidgetHost.view(id).findViewById(R.id.titleText));
        Intent open = WidgetHost.startedActivity();
        assertEquals("com.taltano.tasks.DRAWER_LISTS", open.getAction());
        assertEquals(workId, open.getIntExtra("LIST_ID", 0));
    }

    @Test
    public void darkWidgetCheckBoxCompletesTheTask() {
        int id = WidgetHost.place(DarkListWidget.class, R.layout.dark_list_widget);
        ListView rows = WidgetHost.showRows(WidgetHost.view(id), R.id.taskList, DarkListWidgetService.class, id);
        WidgetHost.click(WidgetHost.row(rows, "Milk").findViewById(R.id.completeTaskEmpty));
        // Home holds only Milk, so get(0) is the task just clicked.
        assertTrue(dao.getTasksForList(homeId, true).get(0).isStarred());
        assertTrue(WidgetHost.syncQueued());
    }

    @Test
    public void completingFromTheWidgetCancelsTheReminder() {
        Task2 milk = dao.getTasksForList(homeId, true).get(0);
        // The reminder is set 9 × 3,600,000 ms (32,400,000 ms) after the start of tomorrow, that
        // is at 09:00 tomorrow, so it is in the future and an alarm exists to cancel.
        dao.insertReminder(milk, TaskUtils.getStartOfTomorrowMillis() + 9 * 3600000L, false, false);
        ReminderScheduler.scheduleReminder(WidgetHost.context(), dao, milk);
        // With completed tasks shown in widgets, Milk stays in the list after completion. That is
        // why the rows can be reloaded and Milk found again for the second click.
        TaskUtils.getSettingsPreferences(WidgetHost.context()).edit().putBoolean("SHOW_COMPLETES_WIDGETS", true).commit();
        AlarmManager alarms = (AlarmManager) WidgetHost.context().getSystemService(android.content.Context.ALARM_SERVICE);
        int id = WidgetHost.place(DarkListWidget.class, R.layout.dark_list_widget);
        ListView rows = WidgetHost.showRows(WidgetHost.view(id), R.id.taskList, DarkListWidgetService.class, id);
        WidgetHost.click(WidgetHost.row(rows, "Milk").findViewById(R.id.completeTaskEmpty));
        // Completing through the empty check box leaves no scheduled alarm.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        rows = WidgetHost.showRows(WidgetHost.view(id), R.id.taskList, DarkListWidgetService.class, id);
        // Clicking the filled check box on the completed row makes the alarm appear again, so
        // undoing the completion reschedules the reminder.
        WidgetHost.click(WidgetHost.row(rows, "Milk").findViewById(R.id.completeTask));
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void configurationChangeRebuildsTheListWidgetsOnly() {
        // A daily widget is placed beside the list widget, so the test can see that the broadcast
        // leaves it alone.
        int day = WidgetHost.place(Widget.class, R.layout.daily_widget);
        int id = WidgetHost.place(ListWidget.class, R.layout.widget_task_item);
        TaskList2 home = dao.getListById(homeId);
        home.setTitle("Errands");
        dao.updateList(home);
        // The broadcast is aimed at the ListWidget component only.
        WidgetHost.context().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED)
                .setComponent(new ComponentName(WidgetHost.context(), ListWidget.class)));
        // Idling the main looper runs the receiver before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(WidgetHost.view(day).findViewById(R.id.tvDate));
        // The header shows the renamed list, so the rebuild re-read the stored list.
        assertEquals("Errands", ((TextView) WidgetHost.view(id).findViewById(R.id.widget_header)).getText().toString());
    }
}
