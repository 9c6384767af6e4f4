/*
 * Fills a Home list through the WidgetHost helpers, places the agenda widget and feeds its list
 * from AgendaWidgetService the way a launcher would, then reads the rows' shown text. Tasks are
 * due at noon, today and three days ahead. The check box on a row sets isStarred on the task and
 * queues the TasksWebService job; the dark variant's title opens the agenda screen.
 */
package com.taltano.tasks.widget.agenda;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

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
import static org.junit.Assert.assertTrue;

/** The agenda widget: today's and the coming days' stored tasks under day headers. */
@RunWith(RobolectricTestRunner.class)
public class AgendaWidgetTest {

    private TaskDao dao;
    private int listId;

    @Before
    public void setUp() {
        dao = TaskDao.getInstance(WidgetHost.context());
        // Each test gets a new account with one list; all tasks go into it.
        listId = WidgetHost.homeList(dao);
    }

    @After
    public void tearDown() {
        // Releases the DAO so the next test starts with its own.
        dao.release();
    }

    private int task(String title, int daysAhead) {
        return WidgetHost.dueTask(dao, listId, title, daysAhead);
    }

    @Test
    public void rowsAreTheComingTasksAndTheCheckBoxCompletesAndQueuesTheSync() {
        int call = task("Call mom", 0);
        task("Dentist", 3);
        int id = WidgetHost.place(AgendaWidget.class, R.layout.agenda_widget);
        // The widget id goes to the factory in the same extra the launcher uses; showRows lays the
        // list out so its rows exist as children.
        ListView rows = WidgetHost.showRows(WidgetHost.view(id), R.id.listAgenda, AgendaWidgetService.class, id);
        String text = WidgetHost.text(rows);
        // The failing message is the whole row text, which shows what the widget drew.
        assertTrue(text, text.contains("Today") && text.contains("Call mom") && text.contains("Dentist"));

        // The click goes through the check box's fill-in intent on the row, not the row itself.
        WidgetHost.click(WidgetHost.row(rows, "Call mom").findViewById(R.id.checkEmpty));
        assertTrue(dao.getTask(call).isStarred());
        // syncQueued looks for the pending TasksWebService job.
        assertTrue(WidgetHost.syncQueued());
    }

    @Test
    public void darkWidgetTitleOpensTheAgenda() {
        int id = WidgetHost.place(DarkAgendaWidget.class, R.layout.dark_agenda_widget_scrollable);
        WidgetHost.click(WidgetHost.view(id).findViewById(R.id.widget_title));
        Intent open = WidgetHost.startedActivity();
        assertEquals("com.taltano.tasks.DRAWER_LISTS", open.getAction());
        // LOAD_AGENDA tells the main screen to open on the agenda.
        assertTrue(open.getBooleanExtra("LOAD_AGENDA", false));
    }
}
