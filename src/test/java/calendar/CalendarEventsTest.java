/*
 * Checks how CalendarEvents.getScheduleItems turns events from TestCalendarProvider into one row
 * per day within a window. setUp grants READ_CALENDAR and registers a fresh provider for each
 * test. day builds local times relative to today: day(2, 9) is two days from today at
 * 09:00:00.000. These times serve both as event bounds and as the window from today 00:00 to seven
 * days later.
 */
package calendar;

import android.Manifest;
import android.app.Application;

import app.tasks.db.Task2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarEventsTest {

    private Application app;
    private TestCalendarProvider provider;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        provider = TestCalendarProvider.register();
    }

    private static Calendar day(int offset, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    @Test
    public void scheduleItemsGiveOneRowPerDayOfAMultiDayEventInTheWindow() {
        long cal = provider.addCalendar("me@example.com", "Work", 0xff3366cc);
        provider.addEvent(cal, "Conference", day(1, 9).getTimeInMillis(), day(3, 17).getTimeInMillis());
        provider.addEvent(cal, "Later", day(20, 9).getTimeInMillis(), day(20, 10).getTimeInMillis());

        // The window runs from today 00:00 to day 7 00:00, so Later, on day 20, falls outside it
        // and only Conference's three days remain.
        List items = CalendarEvents.getScheduleItems(app, day(0, 0), day(7, 0), false);

        assertEquals(3, items.size());
        for (int i = 0; i < 3; i++) {
            Task2 item = (Task2) items.get(i);
            // Each row carries the event's title as its subject and the calendar colour as its
            // count.
            assertEquals(1, item.getSequence());
            assertEquals("Conference", item.getDetails().getSubject());
            assertEquals(0xff3366cc, item.getDetails().getCount());
            Calendar shown = Calendar.getInstance();
            shown.setTimeInMillis(item.getReminderTime());
            assertEquals(day(1 + i, 0).get(Calendar.DAY_OF_YEAR), shown.get(Calendar.DAY_OF_YEAR));
        }
    }

    @Test
    public void anEventOfLessThanTwoFullDaysStillShowsOnItsThirdDay() {
        long cal = provider.addCalendar("me@example.com", "Work", 0xff3366cc);
        // Trip runs 40 hours, from day 1 17:00 to day 3 09:00. That is less than two full days,
        // yet it touches three dates, so three rows are expected.
        provider.addEvent(cal, "Trip", day(1, 17).getTimeInMillis(), day(3, 9).getTimeInMillis());

        List items = CalendarEvents.getScheduleItems(app, day(0, 0), day(7, 0), false);

        assertEquals(3, items.size());
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(((Task2) items.get(2)).getReminderTime());
        assertEquals(day(3, 0).get(Calendar.DAY_OF_YEAR), shown.get(Calendar.DAY_OF_YEAR));
    }
}
