/*
 * Places each of the three add widgets, clicks its add_task_button and checks the activity intent
 * the click starts: ADD_TASK for the plain and today widgets, the latter with today's date as
 * yyyy-MM-dd in NEW_TASK_DATE, and DRAWER_LISTS with QUICK_ADD for the quick-add widget.
 */
package com.taltano.tasks.widget;

import android.content.Intent;

import com.taltano.tasks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The quick-add buttons open the add-task screen. */
@RunWith(RobolectricTestRunner.class)
public class QuickAddWidgetTest {

    /**
     * Each press places a new widget id and clicks only that widget, then takes the next started
     * intent, which belongs to this click.
     */
    private static Intent press(Class provider, int layout) {
        int id = WidgetHost.place(provider, layout);
        WidgetHost.click(WidgetHost.view(id).findViewById(R.id.add_task_button));
        return WidgetHost.startedActivity();
    }

    @Test
    public void eachButtonOpensTheAddScreen() {
        assertEquals("com.taltano.tasks.ADD_TASK", press(AddWidget.class, R.layout.add_widget).getAction());

        Intent today = press(AddTodayWidget.class, R.layout.add_widget_today);
        assertEquals("com.taltano.tasks.ADD_TASK", today.getAction());
        // The expected date is formatted here with the same pattern, yyyy-MM-dd.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), today.getStringExtra("NEW_TASK_DATE"));

        Intent quick = press(QuickAddWidget.class, R.layout.quick_add_widget);
        assertEquals("com.taltano.tasks.DRAWER_LISTS", quick.getAction());
        assertTrue(quick.getBooleanExtra("QUICK_ADD", false));
    }
}
