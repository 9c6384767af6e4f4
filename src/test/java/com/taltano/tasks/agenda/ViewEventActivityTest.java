/*
 * Registers a test calendar provider and stores an event that starts today at 14:00 and lasts an
 * hour, with a 15-minute e-mail reminder and one attendee. It then opens the event through the
 * ACTION_VIEW intent of its content URI. It checks that the intent resolves to ViewEventActivity
 * and that the screen shows the title, a reminder line built from method and minutes, and the
 * attendee's name. READ_CALENDAR is granted before anything is read.
 */
package com.taltano.tasks.agenda;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltano.tasks.R;

import calendar.TestCalendarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewEventActivityTest {

    @Test
    public void showsTheEventWithItsRemindersAndAttendees() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        TestCalendarProvider provider = TestCalendarProvider.register();
        Calendar start = Calendar.getInstance();
        // Only hour and minute are set, so seconds and milliseconds stay those of the current
        // time; begin is today at 14:00 plus those.
        start.set(Calendar.HOUR_OF_DAY, 14);
        start.set(Calendar.MINUTE, 0);
        long begin = start.getTimeInMillis();
        // 3,600,000 ms is one hour, so the event runs from 14:00 to 15:00.
        long end = begin + 3600000L;
        // The calendar is created first and its id passed to addEvent, whose returned id links the
        // reminder and attendee rows below.
        long eventId = provider.addEvent(provider.addCalendar("me@example.com", "Work", 0xff3366cc), "Dentist", begin, end);
        ContentValues reminder = new ContentValues();
        reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
        reminder.put(CalendarContract.Reminders.MINUTES, 15);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_EMAIL);
        app.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);
        ContentValues attendee = new ContentValues();
        attendee.put(CalendarContract.Attendees.EVENT_ID, eventId);
        attendee.put(CalendarContract.Attendees.ATTENDEE_NAME, "Ann Lee");
        attendee.put(CalendarContract.Attendees.ATTENDEE_EMAIL, "ann@example.com");
        app.getContentResolver().insert(CalendarContract.Attendees.CONTENT_URI, attendee);

        // The view intent of an event, as the agenda rows and the widgets send it; Android types it
        // through the calendar provider and offers it to the activities that view events.
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        // The MIME type comes from the content resolver, so the intent carries the type the
        // provider reports for the event URI. The begin and end extras give the shown occurrence.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, app.getContentResolver().getType(uri))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin).putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
        ResolveInfo viewer = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(ViewEventActivity.class.getName(), viewer.activityInfo.name);
        // Made explicit with the resolved class name before building, so Robolectric creates that
        // activity from the same intent.
        intent.setClassName(app, viewer.activityInfo.name);
        ViewEventActivity activity = Robolectric.buildActivity(ViewEventActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Dentist", ((TextView) activity.findViewById(R.id.title_view)).getText().toString());
        LinearLayout reminders = activity.findViewById(R.id.reminders_container);
        // METHOD_EMAIL with MINUTES 15 must read as this line in the first reminder row.
        assertEquals("Email 15 minutes before",
                ((TextView) reminders.getChildAt(0).findViewById(R.id.reminder_text)).getText().toString());
        LinearLayout attendees = activity.findViewById(R.id.attendees_container);
        assertEquals("Ann Lee",
                ((TextView) attendees.getChildAt(0).findViewById(R.id.contact_name)).getText().toString());
    }
}
