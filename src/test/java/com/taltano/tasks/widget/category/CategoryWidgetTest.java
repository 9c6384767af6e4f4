/*
 * Robolectric tests of CategoryWidget and DarkCategoryWidget, driven through the WidgetHost
 * helpers. Each test stores tasks in the home list through TaskDao and places a widget. It then
 * reads the header, fills the rows from CategoryWidgetService and clicks controls. It checks which
 * list the widget then shows, what the DAO holds and whether a sync was queued. setUp opens the
 * DAO for each test and tearDown releases it, so the helper methods rely on that order.
 */
package com.taltano.tasks.widget.category;

import android.appwidget.AppWidgetManager;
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

import app.schedule.TaskUtils;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The smart-list widget: pages through the smart lists and shows their stored tasks. */
@RunWith(RobolectricTestRunner.class)
public class CategoryWidgetTest {

    private TaskDao dao;
    private int listId;

    @Before
    public void setUp() {
        dao = TaskDao.getInstance(WidgetHost.context());
        // Every task the helper inserts goes into this list, so all rows the tests look for come
        // from it.
        listId = WidgetHost.homeList(dao);
    }

    @After
    public void tearDown() {
        dao.release();
    }

    private int task(String title, boolean starred) {
        Task2 task = new Task2();
        task.setTitle(title);
        task.setGroupId(listId);
        // The starred argument is passed to setAllDay. Milk, inserted with true, is the task that
        // shows up in the first list, "Starred", while Bread does not.
        task.setAllDay(starred);
        return dao.insertTask(task);
    }

    private static String title(int id) {
        // The widget view is fetched anew on each call, so the header text reflects any rebuild
        // caused by an earlier click.
        return ((TextView) WidgetHost.view(id).findViewById(R.id.widget_title)).getText().toString();
    }

    @Test
    public void startsOnStarredAndNextShowsAllTasks() {
        int milk = task("Milk", true);
        task("Bread", false);
        int id = WidgetHost.place(CategoryWidget.class, R.layout.category_widget);
        assertEquals("Starred", title(id));
        ListView rows = WidgetHost.showRows(WidgetHost.view(id), R.id.list, CategoryWidgetService.class, id);
        String text = WidgetHost.text(rows);
        assertTrue(text, text.contains("Milk") && !text.contains("Bread"));

        // Clicking the done box on a row leaves that task with isStarred true and a sync queued.
        WidgetHost.click(WidgetHost.row(rows, "Milk").findViewById(R.id.taskdoneBox));
        assertTrue(dao.getTask(milk).isStarred());
        assertTrue(WidgetHost.syncQueued());

        // One forward press from the first list lands on "All tasks", where the unstarred task now
        // appears.
        WidgetHost.click(WidgetHost.view(id).findViewById(R.id.widget_forward_button));
        assertEquals("All tasks", title(id));
        text = WidgetHost.text(WidgetHost.showRows(WidgetHost.view(id), R.id.list, CategoryWidgetService.class, id));
        assertTrue(text, text.contains("Bread"));
    }

    @Test
    public void overdueListNeedsTheUpgrade() {
        // The stored current list is set to -13 before the widget is placed. With no purchase
        // flags, one forward press from it gives "Completed".
        TaskUtils.getSettingsPreferences(WidgetHost.context()).edit().putInt("CURRENT_CATEGORY_WIDGET_LIST", -13).commit();
        int id = WidgetHost.place(DarkCategoryWidget.class, R.layout.dark_category_widget);
        WidgetHost.click(WidgetHost.view(id).findViewById(R.id.widget_forward_button));
        assertEquals("Completed", title(id));

        // With the same start but IN_APP_PURCHASED and OVERDUE_ENABLED both true, the same press
        // gives "Overdue" instead. So these flags decide whether that list is in the cycle.
        TaskUtils.getSettingsPreferences(WidgetHost.context()).edit().putInt("CURRENT_CATEGORY_WIDGET_LIST", -13)
                .putBoolean("IN_APP_PURCHASED", true).putBoolean("OVERDUE_ENABLED", true).commit();
        WidgetHost.click(WidgetHost.view(id).findViewById(R.id.widget_forward_button));
        assertEquals("Overdue", title(id));
    }

    @Test
    public void buttonsStillWorkWhenTheHomeScreenRebuildsTheWidget() {
        int id = WidgetHost.place(CategoryWidget.class, R.layout.category_widget);
        WidgetHost.click(WidgetHost.view(id).findViewById(R.id.widget_forward_button));
        // Robolectric rebuilds the widget view as on a rotation, and the second forward press must
        // still act on it. Two presses from the start list end on "Later".
        shadowOf(AppWidgetManager.getInstance(WidgetHost.context())).reconstructWidgetViewAsIfPhoneWasRotated(id);
        WidgetHost.click(WidgetHost.view(id).findViewById(R.id.widget_forward_button));
        assertEquals("Later", title(id));
    }
}
