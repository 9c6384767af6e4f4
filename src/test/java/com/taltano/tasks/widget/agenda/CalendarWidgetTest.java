/*
 * Places the month calendar widget after storing a task due at noon today, and reads the day
 * cells' text to find it. WorkManager is swapped for an instance that runs each job inline, so the
 * widget's worker has redrawn the views by the time place or click returns. The tests also check
 * the back button, the intent a day click sends, and where the first of a stored month sits in the
 * grid.
 */
package com.taltano.tasks.widget.agenda;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.taltano.tasks.R;
import com.taltano.tasks.widget.WidgetHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskList2;
import app.schedule.TaskUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The month calendar widget: its worker draws stored tasks on their days; month and day clicks. */
@RunWith(RobolectricTestRunner.class)
public class CalendarWidgetTest {

    private TaskDao dao;

    @Before
    public void setUp() {
        // WorkManager runs the worker at once, on the test's thread, with an in-memory queue.
        Configuration configuration = new Configuration.Builder()
                .setDefaultProcessName(WidgetHost.context().getPackageName())
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // setDelegate replaces the WorkManager singleton, so the widget's work requests go to this
        // inline instance.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(WidgetHost.context(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        dao = TaskDao.getInstance(WidgetHost.context());
        TaskList2 list = new TaskList2();
        list.setTitle("Home");
        list.setAccountId(dao.insertAccount("me@example.com", 0, false));
        Task2 task = new Task2();
        task.setTitle("Dentist");
        task.setGroupId(dao.insertList(list));
        Calendar due = Calendar.getInstance();
        // Noon today, so the task falls on the current day in any time zone offset.
        due.set(Calendar.HOUR_OF_DAY, 12);
        task.setReminderTime(due.getTimeInMillis());
        dao.insertTask(task);
    }

    @After
    public void tearDown() {
        dao.release();
        // Clears the delegate so later tests don't reach this instance.
        WorkManagerImpl.setDelegate(null);
    }

    /** The day cell whose number is the given day. */
    private static View cell(View widget, int dayOfMonth) {
        // The grid has 42 cells, six weeks of seven. Matching the start with "|" keeps day 1 from
        // matching "12|" or "1" inside other text.
        for (int n = 1; n <= 42; n++) {
            // Cell ids are built from their names, so they are looked up with getIdentifier.
            View cell = widget.findViewById(widget.getResources().getIdentifier("dow_cell_" + n, "id", widget.getContext().getPackageName()));
            if (WidgetHost.text(cell).startsWith(dayOfMonth + "|")) {
                return cell;
            }
        }
        throw new AssertionError("no day " + dayOfMonth);
    }

    private static String month(View widget) {
        return ((TextView) widget.findViewById(R.id.month_year)).getText().toString();
    }

    @Test
    public void monthShowsTheTaskOnItsDayAndBackAndDayClicksWork() {
        Calendar now = Calendar.getInstance();
        int id = WidgetHost.place(CalendarWidgetProvider.class, R.layout.widget_month_view);
        View widget = WidgetHost.view(id);
        // The header shows the full month name and the year, as "%tB %tY" formats them.
        assertEquals(String.format("%tB %tY", now, now), month(widget));
        assertTrue(WidgetHost.text(cell(widget, now.get(Calendar.DAY_OF_MONTH))).contains("Dentist"));

        // The back button reruns the worker, which redraws the widget, so the view is fetched
        // again.
        WidgetHost.click(widget.findViewById(R.id.backBtn));
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        widget = WidgetHost.view(id);
        assertEquals(String.format("%tB %tY", last, last), month(widget));

        // The first cell starting with "1|" is the first of the month now shown.
        WidgetHost.click(cell(widget, 1));
        // Day 1 of the previous month gives the year and day of year the intent must carry.
        last.set(Calendar.DAY_OF_MONTH, 1);
        Intent day = WidgetHost.startedActivity();
        assertEquals("com.taltano.tasks.DRAWER_LISTS", day.getAction());
        assertTrue(day.getBooleanExtra("VIEW_DAY", false));
        assertEquals(last.get(Calendar.YEAR), day.getIntExtra("YEAR", 0));
        assertEquals(last.get(Calendar.DAY_OF_YEAR), day.getIntExtra("DAY_OF_YEAR", 0));
    }

    @Test
    @Config(qualifiers = "en-rEG")
    public void inASaturdayFirstLocaleTheFirstOfTheMonthSitsUnderItsWeekday() {
        // March 2026 begins on a Sunday, the last column of the Monday-first header.
        Calendar march = Calendar.getInstance();
        // The set keeps the current time's milliseconds, but noon keeps the timestamp inside the
        // first of the month.
        march.set(2026, Calendar.MARCH, 1, 12, 0, 0);
        // The stored timestamp makes the widget draw that month, not the current one.
        TaskUtils.getSettingsPreferences(WidgetHost.context()).edit()
                .putLong("CALENDAR_WIDGET_TIMESTAMP", march.getTimeInMillis()).commit();
        View widget = WidgetHost.view(WidgetHost.place(CalendarWidgetProvider.class, R.layout.widget_month_view));
        // The header starts with M in this locale.
        assertEquals("M", ((TextView) widget.findViewById(R.id.dow_1)).getText().toString());
        // The first of the month has to be the seventh cell, the last column of the first row.
        assertEquals(R.id.dow_cell_7, cell(widget, 1).getId());
    }
}
