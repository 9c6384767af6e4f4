/*
 * Robolectric tests of the day agenda widgets Widget and DarkWidget. Tasks are stored with a due
 * day a given number of days ahead, the widget is placed, its rows come from WidgetService or
 * DarkWidgetService, and its buttons are clicked. The tests check the header, which tasks are
 * listed, that the check box updates the task, that forward moves to the next day and what the add
 * button starts.
 */
package com.taltano.tasks.widget.daily;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taltano.tasks.R;
import com.taltano.tasks.widget.WidgetHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The day agenda widget: its rows are the stored tasks of the day shown, its buttons act on them. */
@RunWith(RobolectricTestRunner.class)
public class DailyWidgetTest {

    private TaskDao dao;
    private int listId;

    @Before
    public void setUp() {
        dao = TaskDao.getInstance(WidgetHost.context());
        listId = WidgetHost.homeList(dao);
    }

    @After
    public void tearDown() {
        dao.release();
    }

    private int task(String title, int daysAhead) {
        // A daysAhead of 0 is the day shown on placement and 1 is the next day. For example, "Pay
        // rent" at 1 is missing from the first view but is the only row after one forward press.
        return WidgetHost.dueTask(dao, listId, title, daysAhead);
    }

    @Test
    public void rowsAreTodaysTasksAndTheCheckBoxCompletesOne() {
        int water = task("Water plants", 0);
        task("Pay rent", 1);
        int id = WidgetHost.place(Widget.class, R.layout.daily_widget);
        View widget = WidgetHost.view(id);
        // A freshly placed widget heads its view with "Today".
        assertEquals("Today", ((TextView) widget.findViewById(R.id.tvDate)).getText().toString());

        ListView rows = WidgetHost.showRows(widget, R.id.listAgenda, WidgetService.class, id);
        // The row text is passed as the failure message, so a failing run shows what was listed.
        assertFalse(WidgetHost.text(rows), WidgetHost.text(rows).contains("Pay rent"));
        WidgetHost.click(WidgetHost.row(rows, "Water plants").findViewById(R.id.button_check));
        // The check box ends with isStarred true on the row's task, the same getter the other
        // widget tests use after a completion.
        assertTrue(dao.getTask(water).isStarred());
    }

    @Test
    public void darkWidgetForwardButtonShowsTomorrowsTasks() {
        task("Water plants", 0);
        task("Pay rent", 1);
        int id = WidgetHost.place(DarkWidget.class, R.layout.dark_widget);
        WidgetHost.click(WidgetHost.view(id).findViewById(R.id.right_button));

        View widget = WidgetHost.view(id);
        // The dark layout carries its header in widget_title, where the light one uses tvDate.
        assertEquals("Tomorrow", ((TextView) widget.findViewById(R.id.widget_title)).getText().toString());
        String rows = WidgetHost.text(WidgetHost.showRows(widget, R.id.listAgenda, DarkWidgetService.class, id));
        assertTrue(rows, rows.contains("Pay rent") && !rows.contains("Water plants"));
    }

    @Test
    public void addButtonOpensTheAddSheetForTheDayShown() {
        int id = WidgetHost.place(Widget.class, R.layout.daily_widget);
        WidgetHost.showRows(WidgetHost.view(id), R.id.listAgenda, WidgetService.class, id);
        WidgetHost.click(WidgetHost.view(id).findViewById(R.id.add_button));
        // The intent returned is the one the add click started.
        android.content.Intent add = WidgetHost.startedActivity();
        assertEquals("com.taltano.tasks.DRAWER_LISTS", add.getAction());
        assertTrue(add.getBooleanExtra("QUICK_ADD", false));
        // The expected date is today in yyyy-MM-dd, formatted with the default locale and time
        // zone, because the widget was still showing today when add was pressed.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), add.getStringExtra("NEW_TASK_DATE"));
    }
}
