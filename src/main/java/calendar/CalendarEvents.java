/*
 * Reads events, attendees and reminders from the Android calendar provider, and tasks from the
 * app's task database, and turns them into TaskDetails and Task2 records for day-based display.
 * The public range methods first read the calendar-selection settings from the "SETTINGS" shared
 * preferences into an optional SelectedCalendar list. They then call getEventInstances or
 * getEventsBetween, which query CalendarContract.Instances for a time window and split multi-day
 * events into one record per day. All-day events are queried with bounds shifted by the local zone
 * offset, timed events with the raw bounds, and the two results are concatenated. loadAgendaItems
 * instead gathers repeating-task completions and tasks through TaskDao, attaches lists and related
 * records, and sorts the result with TaskTimeComparator.
 */
package calendar;

import com.taltano.tasks.R;
import app.tasks.db.Account2;
import app.tasks.db.TaskContact;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskDetails;
import app.tasks.db.TaskEmail;
import app.tasks.db.TaskList2;
import app.tasks.db.TaskTimeComparator;
import app.tasks.db.Task2;
import app.tasks.db.RecurrenceRule;
import app.tasks.db.TimeOffset;

import app.schedule.RecurrenceParser;
import app.schedule.TaskUtils;

import app.calendars.SelectedCalendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.util.TypedValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.Interval;

/**
 * Abstract and made only of static members, so it is used through the class name and never
 * instantiated; nothing is shared between calls except the constants.
 */
public abstract class CalendarEvents {

    /**
     * Column positions in the 17-column Instances projection built by getEventsBetween;
     * getEventInstances reuses the first nine, which sit at the same positions in its shorter
     * projection.
     */
    private static final int INDEX_ID = 0;
    private static final int INDEX_BEGIN = 1;
    private static final int INDEX_END = 2;
    private static final int INDEX_TITLE = 3;
    private static final int INDEX_DESCRIPTION = 4;
    private static final int INDEX_ALL_DAY = 5;
    private static final int INDEX_COLOR = 6;
    private static final int INDEX_DURATION = 7;
    private static final int INDEX_CALENDAR_ID = 8;
    private static final int INDEX_CALENDAR_NAME = 9;
    private static final int INDEX_LOCATION = 10;
    private static final int INDEX_RRULE = 11;
    private static final int INDEX_RDATE = 12;
    private static final int INDEX_EXRULE = 13;
    private static final int INDEX_EXDATE = 14;
    /**
     * Skips 15, which is HAS_ATTENDEE_DATA in the 17-column projection, and points at
     * EVENT_TIMEZONE.
     */
    private static final int INDEX_ZONE = 16;
    
    /**
     * Group id that marks a task with no real task list; loadAgendaItems also compares
     * TaskUtils.getDefaultListId results against it.
     */
    private static final int NO_TASK = -50;
    /**
     * Task title that keeps a NO_TASK task from receiving the synthetic inbox list in
     * loadAgendaItems.
     */
    private static final String call_placeholder = "[CALL-PLACEHOLDER]";

    /**
     * Deletes one event row by its id and returns the row count the provider reports, which is 0
     * when no event has that id.
     */
    public static final int deleteEvent(Context context, long eventId) {


        ContentResolver contentResolver = context.getContentResolver();
        ContentValues cv = new ContentValues();
        Uri deleteUri = null;
        // The id is appended to the Events URI, so the delete needs no selection clause or
        // arguments.
        deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
                eventId);
        int rows = context.getContentResolver().delete(deleteUri, null, null);
        return rows;
    }


    /**
     * Returns a contact lookup key and name for the given email address. If no
     * contacts were found, returns an empty list.
     *
     * @param context the context
     */
    public static List findContactsByEmail(Context context, String email) {
        // Raw list whose only possible contents are two entries from the first matching row: the
        // lookup key at index 0 and the display name at index 1. Callers must check size before
        // reading either.
        List contactList = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        // Only columns 1 (DISPLAY_NAME) and 5 (LOOKUP_KEY) of this projection are read below.
        String[] mProjection = new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_ID,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.Contacts.LOOKUP_KEY};

        // data1 is the Email.DATA column, so this matches the stored address exactly against the
        // given email.
        String mSelectionClause = "data1 NOT LIKE '' AND data1 = ?";
        String[] mSelectionArgs = new String[] { email };

        try {
            // Sort order puts contacts whose display name has no '@' ahead of those named by an
            // address, then orders by name and address. The single row taken below is therefore a
            // real-name contact when one exists.
            Cursor cursor =
                    cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            mProjection, mSelectionClause, mSelectionArgs,
                            "CASE WHEN display_name NOT LIKE '%@%' THEN 1 ELSE 2 END, " +
                                    "display_name, data1 COLLATE NOCASE");

            if (cursor != null) {
                // Only the first row is used; further matches for the same address are ignored.
                if (cursor.moveToFirst()) {

                    // Get the contact lookup Uri info, and the display name
                    String name = cursor.getString(1);
                    String lookupKey = cursor.getString(5);
                    contactList.add(lookupKey);
                    contactList.add(name);

                }
                cursor.close();
            }
        } catch (SQLiteException | IllegalArgumentException e) {
        }
        // An empty list comes back when the cursor is null, has no rows, or the query throws one
        // of the caught exceptions.
        return contactList;
    }

    /*
     * Gets a single event specified by the eventId
     */
    public static TaskDetails getEvent(Context context, long eventId,
                                        long startMillis, long endMillis) {
        // Gets the first instance of an event that falls inside the window given by startMillis
        // and endMillis.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startMillis);
        cal = Calendar.getInstance();
        cal.setTimeInMillis(endMillis);
        String where = CalendarContract.Instances.EVENT_ID + " = ?";
        String[] selectionArgs = new String[] { Long.toString(eventId) };
        TaskDetails event = null;

        String[] projection = new String[]{
                CalendarContract.Instances.EVENT_ID,      // 0
                CalendarContract.Instances.BEGIN,         // 1
                CalendarContract.Instances.END,           // 2
                CalendarContract.Instances.TITLE,         // 3
                CalendarContract.Instances.DESCRIPTION,   // 4
                CalendarContract.Instances.ALL_DAY,       // 5
                CalendarContract.Instances.CALENDAR_COLOR,// 6
                CalendarContract.Instances.DURATION,      // 7
                CalendarContract.Instances.CALENDAR_ID,   // 8
                CalendarContract.Instances.CALENDAR_DISPLAY_NAME, //9
                CalendarContract.Instances.EVENT_LOCATION, // 10
                CalendarContract.Instances.RRULE, // 11
                CalendarContract.Instances.RDATE, // 12
                CalendarContract.Instances.EXRULE, //13
                CalendarContract.Instances.EXDATE, // 14
                CalendarContract.Instances.HAS_ATTENDEE_DATA, // 15
                CalendarContract.Instances.EVENT_TIMEZONE // 16
        };

        // The Instances URI carries the window as two appended millis values; the provider returns
        // only instances that overlap it.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, startMillis);
        ContentUris.appendId(builder, endMillis);
        selectionArgs = new String[] { Long.toString(eventId) };
        Uri uri = builder.build();

        // No sort order is given, so when several instances of a repeating event fall in the
        // window, the provider's row order decides which one is used.
        Cursor eventCursor = context.getContentResolver().query(uri, projection,
                where, selectionArgs, null);

        if (eventCursor != null && eventCursor.moveToFirst()) {
            event = new TaskDetails();
            long eBegin;
            long eEnd;
            String title;
            String description;
            boolean allDay;
            int count;
            long version;
            String color;
            String location;
            String repeatRule;
            String repeatDate;
            String recurrenceRule;
            String recurrenceDate;

            // Several values go into fields whose names differ from their columns: count takes
            // column 6 (calendar color), version takes column 8 (calendar id), and color takes
            // column 9 (calendar display name).
            eBegin = eventCursor.getLong(1);
            eEnd = eventCursor.getLong(2);
            title = eventCursor.getString(3);
            description = eventCursor.getString(4);
            allDay = eventCursor.getInt(5) == 1;
            count = eventCursor.getInt(6);
            version = eventCursor.getLong(8);
            color = eventCursor.getString(9);
            location = eventCursor.getString(10);
            repeatRule = eventCursor.getString(11);
            repeatDate = eventCursor.getString(12);
            recurrenceRule = eventCursor.getString(13);
            recurrenceDate = eventCursor.getString(14);
            // Joda's forID returns the default zone for a null id and throws
            // IllegalArgumentException for an id it does not know.
            DateTimeZone zone = DateTimeZone.forID(eventCursor.getString(16));
            DateTime ed = new DateTime(eBegin, zone);
            DateTime ee = new DateTime(eEnd, zone);

            // All-day instances end at the midnight after their last day, so one second is taken
            // off to keep the end inside that last day.
            if (allDay) {
                ee = ee.minus(1000L);
            }
            Interval i = new Interval(ed, ee);
            Duration d = i.toDuration();
            // Counts whole 24-hour periods. A one-day all-day event runs 00:00 to 23:59:59, which
            // gives 0 and becomes 1 below. A two-day all-day event gives 1 and becomes 2. A
            // three-hour timed event stays at 0.
            int days = (int) d.getStandardDays();

            if (allDay && days == 0) {
                if (days == 0) {
                    days = 1;
                }
            } else if (allDay && days > 0) {

                days++;
            }

            // TaskDetails fields carry calendar data here: position is the day count, completed is
            // the all-day flag, description is the location, notes is RRULE, owner is RDATE,
            // location is EXRULE, tag is EXDATE and version is the calendar id.
            event.setStartDate(ed);
            event.setEndDate(ee);
            event.setPosition(days);
            event.setSubject(title);
            event.setCategory(description);
            event.setCompleted(allDay);
            event.setCount(count);

            event.setDescription(location);
            event.setNotes(repeatRule);
            event.setOwner(repeatDate);
            event.setLocation(recurrenceRule);
            event.setTag(recurrenceDate);
            event.setVersion(version);

            event.setColor(color);
            // Attendees are always matched to contacts here because USE_CONTACTS is true;
            // reminders come from the Reminders table for the same event id.
            List attendees = getAttendees(context, eventId, USE_CONTACTS);
            List reminders = getReminders(context, eventId);
            event.setAttachments(attendees);
            event.setSubtasks(reminders);

        }

        // The cursor is closed whether or not a row was found.
        if (eventCursor != null) {
            eventCursor.close();
        }

        // Null when the cursor is null or no instance of the event lies in the window.
        return event;

    }

    /**
     * Passed as mapContacts by getEvent, so attendees there always get a contact lookup.
     */
    private static final boolean USE_CONTACTS = true;

    /**
     * Builds one TaskContact per attendee row of the event. Attendees whose name is the literal
     * text "null", and attendees whose email equals the email of any account in TaskDao, are left
     * out.
     */
    public static List getAttendees(Context context, long eventId, boolean mapContacts) {
        List l = new ArrayList();
        String[] projection = {CalendarContract.Attendees.ATTENDEE_NAME,
                CalendarContract.Attendees.ATTENDEE_EMAIL,
                CalendarContract.Attendees.ATTENDEE_STATUS};
        // Accounts are loaded and the DAO released before the attendee cursor is opened, so no
        // database handle stays open during the loop.
        TaskDao dao = TaskDao.getInstance(context);
        List accounts = dao.getAccounts();
        dao.release();
        Cursor attendeeCursor = CalendarContract.Attendees.query(context.getContentResolver(), eventId,
                projection);
        if (attendeeCursor != null) {
            while (attendeeCursor.moveToNext()) {
                String name = attendeeCursor.getString(0);
                String email = attendeeCursor.getString(1);
                int status = attendeeCursor.getInt(2);
                // Compares against the four-character text "null", not a null reference; a null
                // name passes this check.
                if (name != null && name.equals("null")) {
                    continue;
                }
                boolean add = true;
                for (Object obj : accounts) {
                    Account2 account = (Account2) obj;
                    if (account.getEmail().equals(email)) {
                        add = false;
                    }
                }
                if (add) {
                    // The TaskContact stores the attendee email as account name and the attendee
                    // status as sort order.
                    TaskContact c = new TaskContact();
                    c.setName(name);
                    c.setAccountName(email);
                    c.setSortOrder(status);
                    // The contacts lookup runs only when an email is present and mapContacts is
                    // true. A match replaces the attendee name with the contact's display name and
                    // sets the lookup key as contact id; null values from the match leave the
                    // earlier fields as they were.
                    if (email != null && mapContacts) {
                        List contactInfo = findContactsByEmail(context, email);
                        if (contactInfo.size() > 0) {
                            String lookupKey = (String) contactInfo.get(0);
                            if (lookupKey != null) {
                                c.setContactId(lookupKey);
                            }
                            String nameResult = (String) contactInfo.get(1);
                            if (nameResult != null) {
                                c.setName(nameResult);
                            }
                        }
                    }

                    l.add(c);
                }
            }
            attendeeCursor.close();
        }
        // Empty when the attendee cursor is null or every row was skipped.
        return l;
    }

    /**
     * Returns Task2 records for instances in the window that pass the calendar filter and match
     * findAllDayEvents. Events spanning several days give one record per day whose start falls in
     * the window; other events give a single record.
     */
    public static List getEventInstances(Context context, long startMillis, long endMillis,
            List calendars, boolean findAllDayEvents, boolean useAttendees) {
        List instances = new ArrayList();
        // Index 9 here is HAS_ATTENDEE_DATA, read by literal position below; INDEX_CALENDAR_NAME
        // does not apply to this projection.
        String[] projection = new String[]{
                CalendarContract.Instances.EVENT_ID,      // 0
                CalendarContract.Instances.BEGIN,         // 1
                CalendarContract.Instances.END,           // 2
                CalendarContract.Instances.TITLE,         // 3
                CalendarContract.Instances.DESCRIPTION,   // 4
                CalendarContract.Instances.ALL_DAY,       // 5
                CalendarContract.Instances.CALENDAR_COLOR,// 6
                CalendarContract.Instances.DURATION,      // 7
                CalendarContract.Instances.CALENDAR_ID,   // 8
                CalendarContract.Instances.HAS_ATTENDEE_DATA // 9
        };
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, startMillis);
        ContentUris.appendId(builder, endMillis);
        Uri uri = builder.build();
        // No selection is passed; calendar and all-day filtering happen in the loop below.
        Cursor eventCursor = context.getContentResolver().query(uri, projection, null, null,
                null);

        if (eventCursor != null) {
            Calendar cal = Calendar.getInstance();
            Calendar calEnd = Calendar.getInstance();
            Calendar cd = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            while (eventCursor.moveToNext()) {
                long eventID = eventCursor.getLong(INDEX_ID);
                long eBegin = eventCursor.getLong(INDEX_BEGIN);
                long eEnd = eventCursor.getLong(INDEX_END);
                String title = eventCursor.getString(INDEX_TITLE);
                String name = eventCursor.getString(INDEX_DESCRIPTION);
                boolean allDay = eventCursor.getInt(INDEX_ALL_DAY) == 1;
                int color = eventCursor.getInt(INDEX_COLOR);
                String duration = eventCursor.getString(INDEX_DURATION);
                long calendarId = eventCursor.getLong(INDEX_CALENDAR_ID);
                // The attendee-data flag is carried into each task's hidden field.
                boolean availability = eventCursor.getInt(9) == 1 ? true : false;

                boolean filter = true;
                // A null calendars list keeps every calendar. A non-null list, even an empty one,
                // keeps only events whose calendar id is in it, so an empty list drops everything
                // here.
                if (calendars != null) {
                    filter = false;
                    for (Object obj : calendars) {
                        SelectedCalendar calendar = (SelectedCalendar) obj;
                        if (calendar.getCalendarId() == calendarId) {
                            filter = true;
                        }
                    }
                }
                // findAllDayEvents picks exactly one kind: true keeps only all-day events, false
                // keeps only timed ones.
                if (findAllDayEvents && !allDay) {
                    filter = false;
                }
                if (!findAllDayEvents && allDay) {
                    filter = false;
                }

                // Resetting cal each pass also matters later: the single-day all-day branch reads
                // cal and still sees startMillis.
                cal.setTimeInMillis(startMillis);
                calEnd.setTimeInMillis(endMillis);
                if (cal.get(Calendar.YEAR) == calEnd.get(Calendar.YEAR)
                        && cal.get(Calendar.MONTH) == calEnd.get(Calendar.MONTH)) {
                    int begin = cal.get(Calendar.DAY_OF_MONTH);
                    int end = calEnd.get(Calendar.DAY_OF_MONTH);
                }

                // Spans above 1 take the per-day path below; a span of 1 or less yields one task.
                int dateSpan = TaskUtils.getInclusiveDayCount(eBegin, eEnd);

                if (filter) {
                    if (dateSpan > 1) {
                        
                        // All-day instances end at the midnight after their last day, so one day
                        // is taken off the span.
                        if (allDay) {
                            dateSpan--;
                        }
                        
                        if (allDay) {
                            // offset if necessary
                            cal.setTimeZone(TimeZone.getDefault());
                            calEnd.setTimeZone(TimeZone.getDefault());
                            int offset = cal.getTimeZone().getOffset(eBegin);
                            // The absolute offset is added whatever its sign. Both UTC-5 (offset
                            // -18,000,000 ms) and UTC+5 move the times 18,000,000 ms later.
                            if (offset < 0) {
                                offset = offset * -1;
                            }
                            eBegin += offset;
                            eEnd += offset;
                        }
                        cal.setTimeInMillis(eBegin);
                        calEnd.setTimeInMillis(eEnd);
                        calEnd.add(Calendar.DATE, -1);
                        // Attendees are fetched once per event, and the same list object is set on
                        // every per-day task.
                        List attendees = new ArrayList();
                        if (useAttendees) {
                            attendees = getAttendees(context, eventID, useAttendees);
                        }
                        // Steps one day at a time from the event start, keeping its time of day.
                        // Only days whose stepped time lies inside the window, bounds included,
                        // yield a task. With a span of 3 from Mon 10:00 and a window of Tue 00:00
                        // to Tue 23:59, only the Tue 10:00 step is kept.
                        for (int i = 0; i < dateSpan; i++) {

                            if (cal.getTimeInMillis() >= startMillis
                                    && cal.getTimeInMillis() <= endMillis) {
                                // Task2 fields carry event data: categoryId is the event id cast
                                // to int, alarmTime is the full id, priority is the color,
                                // modifiedAt is the event start, reminderMinutes is the span and
                                // snoozeMinutes is this day's number.
                                Task2 task = new Task2();
                                task.setReminders(attendees);
                                task.setCategoryId((int) eventID);
                                task.setAlarmTime(eventID);
                                task.setPriority(color);
                                task.setModifiedAt(eBegin);
                                task.setReminderMinutes(dateSpan);
                                int counter = TaskUtils.getInclusiveDayCount(eBegin, cal.getTimeInMillis());
                                task.setSnoozeMinutes(counter);
                                task.setReminderTime(cal.getTimeInMillis());
                                // completedAt marks the end of this day, 23:59:59.999 in the
                                // calendar's zone.
                                Calendar nc = (Calendar) cal.clone();
                                nc.set(Calendar.HOUR_OF_DAY, 23);
                                nc.set(Calendar.MINUTE, 59);
                                nc.set(Calendar.SECOND, 59);
                                nc.set(Calendar.MILLISECOND, 999);
                                task.setCompletedAt(nc.getTimeInMillis());
                                task.setTitle(title);
                                task.setRemoteId(name);
                                task.setSequence(1);
                                task.setHidden(availability);
                                // Keeps only days whose number from the event start does not pass
                                // the span.
                                if (counter <= dateSpan) {
                                    instances.add(task);
                                }
                            }
                            cal.add(Calendar.DATE, 1);
                        }
                    } else {
                        // 1 day only
                        Task2 task = new Task2();
                        task.setCategoryId((int) eventID);
                        task.setAlarmTime(eventID);
                        task.setPriority(color);
                        task.setHidden(availability);
                        if (useAttendees) {
                            task.setReminders(getAttendees(context, eventID, useAttendees));
                        } else {
                            task.setReminders(new ArrayList());
                        }
                        // Rows that carry a DURATION take their begin from the first instance in
                        // the range and their end from the parsed duration; rows without one use
                        // the instance END directly.
                        if (duration != null) {
                            // Begin time of the first instance of this event in the range
                            eBegin = getEventBeginTime(context, eBegin, eEnd, eventID);

                            if (allDay) {
                                // offset if necessary
                                cd.setTimeZone(TimeZone.getDefault());
                                cd.setTimeInMillis(eBegin);
                                long millis = cd.getTimeInMillis();
                                int offset = cd.getTimeZone().getOffset(millis);
                                // Same absolute-offset shift as the multi-day path, here applied
                                // to the begin only.
                                if (offset < 0) {
                                    offset = offset * -1;
                                }
                                eBegin = millis + offset;
                            }

                            // The parsed duration is added to the begin as milliseconds. If
                            // parsing throws, completedAt stays unset for this task.
                            RecurrenceParser rp = new RecurrenceParser();
                            try {
                                rp.parse(duration);
                                eEnd = rp.getDuration() + eBegin;
                                try {
                                    task.setCompletedAt(eEnd);
                                } catch (Exception e) {
                                }
                            } catch (Exception e) {
                            }
                        } else {
                            task.setCompletedAt(eEnd);
                        }

                        task.setReminderTime(eBegin);
                        task.setTitle(title);
                        task.setRemoteId(name);
                        task.setSequence(1);
                        // Timed events get their time range as name
                        if (!allDay) {
                            // Timed tasks are named by their time range, for example "9:00 -
                            // 10:30" in 24-hour form.
                            boolean use24Hour = TaskUtils.is24HourFormat(context);
                            String time = TaskUtils.formatTime(eBegin, use24Hour);
                            // An empty start time from formatTime becomes "0:00" or "12am"; the
                            // end time text is used as returned.
                            if (time.equals("")) {
                                if (use24Hour) {
                                    time = "0:00";
                                } else {
                                    time = "12am";
                                }
                            }
                            task.setName(time + " - "
                                    + TaskUtils.formatTime(eEnd, use24Hour));
                        } else {
                            // All-day tasks get their day count, reduced by one when above 1, in
                            // reminderMinutes.
                            int numEventDays = TaskUtils.getInclusiveDayCount(eBegin, eEnd);
                            if (numEventDays > 1) {
                                numEventDays--;
                            }
                            task.setReminderMinutes(numEventDays);
                            // cal still holds startMillis from the top of the loop, so counter
                            // counts days from the event begin to the window start.
                            int counter = TaskUtils.getInclusiveDayCount(eBegin, cal.getTimeInMillis());
                            task.setSnoozeMinutes(counter);
                        }
                        instances.add(task);
                    }
                }
            }
            // The cursor is closed after all rows are read; an empty list comes back when the
            // query returns null.
            eventCursor.close();
        }
        return instances;
    }

    /**
     * Returns TaskDetails records for instances in the window, filtered by calendar id. Timed
     * events that cross days are split into one record per day whose midnight lies in the window,
     * and all-day events that start before the window are dropped.
     */
    public static List getEventsBetween(Context context, List calendars, long begin, long end,
            boolean attendees) {
        List events = new ArrayList();
        // c is used only to read the device offset for all-day shifts.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(begin);
        Calendar.getInstance().setTimeInMillis(end);
        long eventId = 0;
        long eBegin = 0;
        long eEnd = 0;
        String title = null;
        String description = null;
        boolean allDay = false;
        int count = 0;
        long version = 0;
        String color = null;
        String location = null;
        String repeatRule = null;
        String repeatDate = null;
        String recurrenceRule = null;
        String recurrenceDate = null;

        String[] projection = new String[]{
                CalendarContract.Instances.EVENT_ID,      // 0
                CalendarContract.Instances.BEGIN,         // 1
                CalendarContract.Instances.END,           // 2
                CalendarContract.Instances.TITLE,         // 3
                CalendarContract.Instances.DESCRIPTION,   // 4
                CalendarContract.Instances.ALL_DAY,       // 5
                CalendarContract.Instances.CALENDAR_COLOR,// 6
                CalendarContract.Instances.DURATION,      // 7
                CalendarContract.Instances.CALENDAR_ID,   // 8
                CalendarContract.Instances.CALENDAR_DISPLAY_NAME, //9
                CalendarContract.Instances.EVENT_LOCATION, // 10
                CalendarContract.Instances.RRULE, // 11
                CalendarContract.Instances.RDATE, // 12
                CalendarContract.Instances.EXRULE, //13
                CalendarContract.Instances.EXDATE, // 14
                CalendarContract.Instances.HAS_ATTENDEE_DATA, // 15
                CalendarContract.Instances.EVENT_TIMEZONE // 16
        };

        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);
        Uri uri = builder.build();
        Cursor eventCursor = context.getContentResolver().query(uri, projection, null, null,
                null);

        if (eventCursor != null) {
            while (eventCursor.moveToNext()) {
                eventId = eventCursor.getLong(INDEX_ID);
                eBegin = eventCursor.getLong(INDEX_BEGIN);
                eEnd = eventCursor.getLong(INDEX_END);
                title = eventCursor.getString(INDEX_TITLE);
                description = eventCursor.getString(INDEX_DESCRIPTION);
                allDay = eventCursor.getInt(INDEX_ALL_DAY) == 1;
                // count, version and color take the calendar color, calendar id and calendar
                // display name, the same field reuse as in getEvent.
                count = eventCursor.getInt(INDEX_COLOR);
                version = eventCursor.getLong(INDEX_CALENDAR_ID);
                color = eventCursor.getString(INDEX_CALENDAR_NAME);
                location = eventCursor.getString(INDEX_LOCATION);
                repeatRule = eventCursor.getString(INDEX_RRULE);
                repeatDate = eventCursor.getString(INDEX_RDATE);
                recurrenceRule = eventCursor.getString(INDEX_EXRULE);
                recurrenceDate = eventCursor.getString(INDEX_EXDATE);

                String zoneId = eventCursor.getString(INDEX_ZONE);

                // Unlike getEventInstances, a null or empty calendars list means no filtering
                // here.
                if (calendars != null && calendars.size() > 0) {
                    boolean filter = false;
                    for (Object o : calendars) {
                        SelectedCalendar calendar = (SelectedCalendar) o;
                        if (calendar.getCalendarId() == version) {
                            filter = true;
                        }
                    }
                    if (!filter) {
                        continue;
                    }
                }

                // Record times are built in the device default zone; the event's own zone column
                // is not applied.
                DateTimeZone zone = DateTimeZone.getDefault();

                // The absolute local offset is added to both ends; a UTC-8 device moves them
                // 28,800,000 ms later.
                if (allDay) {
                    // offset if necessary
                    c.setTimeZone(TimeZone.getDefault());
                    int offset = c.getTimeZone().getOffset(eBegin);
                    if (offset < 0) {
                        offset = offset * -1;
                    }
                    eBegin += offset;
                    eEnd += offset;
                }
                DateTime ed = new DateTime(eBegin, zone);

                DateTime ee = new DateTime(eEnd, zone);
                // Takes one second off the exclusive all-day end so it stays on the event's last
                // day.
                if (allDay) {
                    ee = ee.minus(1000L);
                }

                int dayRange = 0;
                // All-day events always get a range of 1 here and are never split into days. Timed
                // events whose start and end share a day of year get 0. Other timed events get
                // the calendar days between start and end plus one: Mon 10:00 to Wed 12:00 is 2
                // calendar days and a range of 3.
                if (allDay || (ee.getDayOfYear() == ed.getDayOfYear())) {
                    if (allDay) {
                        dayRange = 1;
                    } else {
                        // Same day, checked by day of year
                    }
                } else {
                    Interval i = new Interval(ed, ee);
                    Duration d = i.toDuration();
                    // Counts calendar dates, not 24-hour periods: Mon 23:00 to Tue 01:00 gives 1,
                    // so dayRange is 2.
                    int days = Days.daysBetween(ed.toLocalDate(), ee.toLocalDate()).getDays();
                    dayRange = days + 1;
                }

                // Only timed events whose start and end differ in day of year reach this branch,
                // because all-day events always get a dayRange of 1.
                if (dayRange > 1) {

                    // Each split day starts at midnight; de is 23:59:59 of the same day.
                    DateTime ds = ed.withTimeAtStartOfDay();

                    for (int i = 0; i < dayRange; i++) {

                        DateTime de = ds.plusHours(23).plusMinutes(59).plusSeconds(59);
                        new StringBuilder().append("All day: ").append(allDay);
                        new StringBuilder().append("event start : ").append(ds.toString());
                        new StringBuilder().append("event end : ").append(de.toString());
                        new StringBuilder().append("Window: ")
                                .append(TaskUtils.formatDateMonthDay(begin)).append(",")
                                .append(TaskUtils.formatTime(begin, USE_24H)).append(" - ")
                                .append(TaskUtils.formatDateMonthDay(end)).append(", ")
                                .append(TaskUtils.formatTime(end, USE_24H));
                        // A day is kept when its midnight lies within begin to end, bounds
                        // included. For Mon 10:00 to Wed 12:00 with a window from Tue 00:00, Mon
                        // is skipped, Tue gets 00:00 to 23:59:59 and Wed gets 00:00 to 12:00.
                        if (!ds.isAfter(end) && !ds.isBefore(begin)) {
                            TaskDetails event = new TaskDetails();
                            event.setId(eventId);
                            // The first day keeps the real start and the last day keeps the real
                            // end; days between use midnight to 23:59:59.
                            if (i == 0) {
                                event.setStartDate(ed);
                            } else {
                                event.setStartDate(ds);
                            }
                            if (i == dayRange - 1) {
                                event.setEndDate(ee);
                            } else {
                                event.setEndDate(de);
                            }

                            // position holds the total day count and rank the 1-based day number.
                            event.setPosition(dayRange);
                            event.setRank(i + 1);
                            event.setSubject(title);
                            event.setCategory(description);
                            event.setCompleted(allDay);
                            event.setCount(count);

                            event.setDescription(location);
                            event.setNotes(repeatRule);
                            event.setOwner(repeatDate);
                            event.setLocation(recurrenceRule);
                            event.setTag(recurrenceDate);
                            event.setVersion(version);

                            event.setColor(color);
                            // The attendees flag only controls the contacts lookup inside
                            // getAttendees; the attendee rows are queried in every case.
                            event.setAttachments(getAttendees(context, eventId, attendees));
                            event.setSubtasks(getReminders(context, eventId));
                            events.add(event);
                        }
                        ds = ds.plusDays(1);
                    }

                } else if (dayRange == 1 && ed.isBefore(begin)) {

                } else {

                    // Reached by same-day timed events, which have dayRange 0, and by all-day
                    // events whose shifted start is not before begin.
                    TaskDetails event = new TaskDetails();
                    event.setId(eventId);
                    event.setStartDate(ed);
                    event.setEndDate(ee);
                    event.setPosition(dayRange);
                    event.setSubject(title);
                    event.setCategory(description);
                    event.setCompleted(allDay);
                    event.setCount(count);

                    event.setDescription(location);
                    event.setNotes(repeatRule);
                    event.setOwner(repeatDate);
                    event.setLocation(recurrenceRule);
                    event.setTag(recurrenceDate);
                    event.setVersion(version);

                    event.setColor(color);
                    event.setAttachments(getAttendees(context, eventId, attendees));
                    event.setSubtasks(getReminders(context, eventId));
                    events.add(event);
                }
            }
            eventCursor.close();
        }
        return events;
    }

    /**
     * Returns all-day tasks followed by timed tasks for the range, with no sorting between the two
     * groups.
     */
    public static List getEventsForRange(Context context, long begin, long end,
            boolean useAttendees) {
        List instances = new ArrayList();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(begin);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(end);

        if (context == null) {
            // No context, nothing to query
            return instances;
        }
        // When SELECTED_CALENDARS is off, calendars stays null and every calendar is included.
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        boolean calendarFilter = preferences.getBoolean("SELECTED_CALENDARS", false);
        boolean useMultiAccountCalendar = preferences.getBoolean("MULTI_ACCOUNT_CALENDARS", false);
        List calendars = null;
        if (calendarFilter) {
            // INVALID_ID is the fallback when no current account is stored.
            int id = preferences.getInt("CURRENT_ACCOUNT_ID", INVALID_ID);
            TaskDao dao = TaskDao.getInstance(context);
            // Multi-account mode takes every selected calendar. Otherwise it takes the current
            // account's selection plus the selection stored under account 0.
            if (useMultiAccountCalendar == true) {
                calendars = dao.getSelectedCalendars();
            } else {
                calendars = dao.getSelectedCalendars(id);
                calendars.addAll(dao.getSelectedCalendars(0));
            }
            dao.release();
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd '-' HH:mm");
        Calendar s = Calendar.getInstance();
        s.setTimeInMillis(begin);
        Calendar e = Calendar.getInstance();
        e.setTimeInMillis(end);

        // Adjust for timezones
        long startTime = toLocalTimeMillis(c);
        // toLocalTimeMillis adds the signed zone offset, so in UTC+2 both bounds move 7,200,000 ms
        // later; these bounds are used only for the all-day query.
        long endTime = toLocalTimeMillis(c2);
        Calendar s2 = Calendar.getInstance();
        s2.setTimeInMillis(startTime);
        Calendar e2 = Calendar.getInstance();
        e2.setTimeInMillis(endTime);

        // Get all day events using the local time offsets.
        List events = getEventInstances(context, startTime, endTime, calendars, USE_ALL_DAY_EVENTS,
                useAttendees);
        for (Object obj : events) {
            Task2 event = (Task2) obj;
            // Filter out events that are the same as the range date
            boolean filter = true;
            // Drops all-day tasks whose completedAt is the same date and time as begin, per
            // TaskUtils.isSameDateTime.
            if (TaskUtils.isSameDateTime(event.getCompletedAt(), begin)) {
                filter = false;
            }
            if (filter) {
                instances.add(event);
            }
        }

        // Get regular events using UTC time.
        events = getEventInstances(context, c.getTimeInMillis(), c2.getTimeInMillis(), calendars,
                USE_REGULAR_EVENTS, useAttendees);

        // Timed events are queried with the unshifted bounds and appended after the all-day tasks.
        instances.addAll(events);
        return instances;

    }

    /**
     * Wraps each TaskDetails from getEventsBetween in a Task2 for the schedule view, using the
     * same calendar filter settings as getEventsForRange.
     */
    public static List getScheduleItems(Context context, Calendar begin, Calendar end,
            boolean attendees) {
        List events = new ArrayList();
        if (context == null) {
            // No context, nothing to query
            return events;
        }
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        boolean calendarFilter = preferences.getBoolean("SELECTED_CALENDARS", false);
        boolean useMultiAccountCalendar = preferences.getBoolean("MULTI_ACCOUNT_CALENDARS", false);
        List calendars = null;
        if (calendarFilter) {
            int id = preferences.getInt("CURRENT_ACCOUNT_ID", INVALID_ID);
            TaskDao dao = TaskDao.getInstance(context);
            if (useMultiAccountCalendar == true) {
                calendars = dao.getSelectedCalendars();
            } else {
                calendars = dao.getSelectedCalendars(id);
                calendars.addAll(dao.getSelectedCalendars(0));
            }
            dao.release();
        }

        List calendarEvents = CalendarEvents.getEventsBetween(context, calendars,
                begin.getTimeInMillis(), end.getTimeInMillis(), attendees);
        for (Object obj : calendarEvents) {
            TaskDetails calendarEvent = (TaskDetails) obj;
            Task2 event = new Task2();
            event.setCategoryId((int) calendarEvent.getId());
            event.setSequence(1);
            event.setDetails(calendarEvent);
            // withZone keeps the instant, so the millis equal the start's millis in any zone.
            event.setReminderTime(calendarEvent.getStartDate().withZone(DateTimeZone.UTC)
                    .getMillis());
            // The deleted field carries the all-day flag taken from TaskDetails.isCompleted.
            event.setDeleted(calendarEvent.isCompleted());
            events.add(event);
        }

        return events;
    }

    /**
     * Returns the begin of the earliest instance of the event in the window, ordered by dtstart,
     * or 0 when the query returns none.
     */
    private static long getEventBeginTime(Context context, long begin, long end, long eventId) {
        String[] projection = new String[]{CalendarContract.Instances.BEGIN};
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);
        Uri uri = builder.build();
        String where = CalendarContract.Instances.EVENT_ID + " = ?";
        String[] selectionArgs = new String[]{Long.toString(eventId)};
        Cursor cur1 = context.getContentResolver().query(uri, projection, where,
                selectionArgs, "dtstart ASC");

        long millis = 0;
        if (cur1 != null && cur1.moveToNext()) {
            millis = cur1.getLong(0);
        }
        if (cur1 != null) {
            cur1.close();
        }
        return millis;
    }

    /**
     * Covers range days starting at tomorrow's start. Calendar.add steps by calendar days, so a
     * range of 7 ends at the start of the eighth day even across a DST change.
     */
    public static List getEventsForDays(Context context, int range, boolean useAttendees) {
        ArrayList events = new ArrayList();
        long begin = TaskUtils.getStartOfTomorrowMillis();
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(begin);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTimeInMillis(cal1.getTimeInMillis());
        endCalendar.add(Calendar.DATE, range);
        long end = endCalendar.getTimeInMillis();

        // The window is computed before the null check; nothing is queried without a context.
        if (context == null) {
            // No context, nothing to query
            return events;
        }
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        boolean calendarFilter = preferences.getBoolean("SELECTED_CALENDARS", false);
        boolean useMultiAccountCalendar = preferences.getBoolean("MULTI_ACCOUNT_CALENDARS", false);
        List calendars = null;
        if (calendarFilter) {
            int id = preferences.getInt("CURRENT_ACCOUNT_ID", INVALID_ID);
            TaskDao dao = TaskDao.getInstance(context);
            if (useMultiAccountCalendar) {
                calendars = dao.getSelectedCalendars();
            } else {
                calendars = dao.getSelectedCalendars(id);
                calendars.addAll(dao.getSelectedCalendars(0));
            }
            dao.release();
        }

        // All-day events use offset-shifted bounds, while timed events below use the raw begin and
        // end. Unlike getEventsForRange, no same-date filter is applied to the all-day results.
        long localBegin = toLocalTimeMillis(cal1);
        long localEnd = toLocalTimeMillis(endCalendar);

        List instances = new ArrayList();

        // Get all day events
        instances = getEventInstances(context, localBegin, localEnd, calendars, USE_ALL_DAY_EVENTS,
                useAttendees);
        for (Object obj : instances) {
            Task2 event = (Task2) obj;
            Calendar cd = Calendar.getInstance();
            cd.setTimeInMillis(event.getModifiedAt());
            SimpleDateFormat fdf = new SimpleDateFormat("yyyy-MM-dd");
        }
        events.addAll(instances);

        instances = getEventInstances(context, begin, end, calendars, USE_REGULAR_EVENTS,
                useAttendees);
        events.addAll(instances);
        return events;
    }

    /**
     * Column position of MINUTES in getReminders' projection.
     */
    private static final int INDEX_MINUTES = 1;

    /**
     * Returns one TimeOffset per reminder row of the event, or an empty list when there are none
     * or the query returns null.
     */
    public static List getReminders(Context context, long eventId) {
        List reminders = new ArrayList();
        String[] reminderProjection = new String[]{CalendarContract.Reminders._ID,
                CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.METHOD};
        Uri.Builder builder = CalendarContract.Reminders.CONTENT_URI.buildUpon();
        String[] selectionArgs = new String[]{Long.toString(eventId)};

        Uri uri = builder.build();
        Cursor cur1 = context.getContentResolver().query(uri, reminderProjection,
                CalendarContract.Reminders.EVENT_ID + " = ?", selectionArgs, null);
        if (cur1 != null) {
            while (cur1.moveToNext()) {
                TimeOffset offset = new TimeOffset();
                // The TimeOffset fields hold reminder columns: durationMillis takes the reminder
                // row _ID, minute takes MINUTES and hour takes METHOD.
                offset.setDurationMillis(cur1.getLong(0));
                offset.setMinute(cur1.getInt(INDEX_MINUTES));
                offset.setHour(cur1.getInt(2));
                reminders.add(offset);
            }
            cur1.close();
        }
        return reminders;
    }

    private static final boolean USE_24H = true;

    /**
     * USE_ALL_DAY_EVENTS and USE_REGULAR_EVENTS are passed as findAllDayEvents to pick which kind
     * getEventInstances returns.
     */
    private static final boolean USE_ALL_DAY_EVENTS = true;

    private static final boolean USE_REGULAR_EVENTS = false;
    


    /**
     * Returns records from the task database
     */
    public static List getAgendaItems(Context context, long begin, long end, int accountId,
            boolean useAttendees) {
        // Passes list=true so repeating-task completions are included along with dated tasks.
        return loadAgendaItems(context, begin, end, accountId, useAttendees, true);
    }

    private static final int INVALID_ID = -1;

    /**
     * Gathers repeating-task completions (when list is true), tasks dated in the range and tasks
     * starting in the range. It attaches each task's list and related records, drops tasks without
     * a list, and sorts by TaskTimeComparator. The DAO opened here is released only at the end.
     */
    public static List loadAgendaItems(Context context, long begin, long end, int accountId,
            boolean useAttendees, boolean list) {
        List events = new ArrayList();
        // The theme color resolved here is applied to the synthetic inbox list given to NO_TASK
        // tasks.
        TypedValue colorValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.themeColor, colorValue, true);
        int color = colorValue.data;
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(begin);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(end);
        TaskDao dao = TaskDao.getInstance(context);

        if (list) {

            List<RecurrenceRule> rules = null;

            /**
             * Handle recurring tasks
             */
            if (accountId > 0) {
                // An accountId above 0 limits the rules to that account; 0 or below reads them for
                // all accounts. The range is passed as year and day-of-year pairs.
                rules = dao.getRepeatingTaskCompletesForAccount(accountId, c1.get(Calendar.YEAR),
                        c1.get(Calendar.DAY_OF_YEAR), c2.get(Calendar.YEAR),
                        c2.get(Calendar.DAY_OF_YEAR), true);
            } else {
                rules = dao.getRepeatingTaskCompletesInRange(c1.get(Calendar.YEAR), c1
                        .get(Calendar.DAY_OF_YEAR), c2.get(Calendar.YEAR), c2
                        .get(Calendar.DAY_OF_YEAR), true);
            }
            for (RecurrenceRule rule : rules) {
                Calendar cd = Calendar.getInstance();
                // The date comes from the rule: its year from getDayOfMonth and its day of year
                // from getWeekOfMonth. The task is looked up by getCount.
                cd.set(Calendar.YEAR, rule.getDayOfMonth());
                cd.set(Calendar.DAY_OF_YEAR, rule.getWeekOfMonth());

                Task2 task = dao.getTask(rule.getCount());
                if (task != null) {
                    // The task's own hour and minute are copied onto that date to form its
                    // reminder time for the occurrence.
                    Calendar published = Calendar.getInstance();
                    published.setTimeInMillis(task.getReminderTime());
                    cd.set(Calendar.HOUR_OF_DAY, published.get(Calendar.HOUR_OF_DAY));
                    cd.set(Calendar.MINUTE, published.get(Calendar.MINUTE));
                    long time = cd.getTimeInMillis();
                    task.setReminderTime(time);
                    // With useAttendees false, only rules whose isEnabled is false add their task;
                    // with true, every found task is added.
                    if (!useAttendees) {
                        if (!rule.isEnabled()) {
                            events.add(task);
                        }
                    } else {
                        events.add(task);
                    }
                }
            }

        }
        List tasks = new ArrayList();
        if (accountId > 0) {
            // When the account's default list id is NO_TASK, tasks queried by that list id are
            // added as well.
            tasks = dao.getTasksForAccountInRange(accountId, begin, end);

            int listId = TaskUtils.getDefaultListId(dao, accountId);
            if (listId == NO_TASK) {
                tasks.addAll(dao.getTasksByListAndDate(listId, begin, end));
            }

        } else {
            tasks = dao.getTasksInDateRange(begin, end);
        }
        for (Object o : tasks) {
            Task2 task = (Task2) o;
            // With useAttendees false, starred tasks are left out; with true, all are kept.
            if (!useAttendees) {
                if (!task.isStarred()) {
                    events.add(task);
                }
            } else {
                events.add(task);
            }
        }
        tasks = new ArrayList();
        if (accountId > 0) {
            // A second query for tasks whose start falls in the range, using the same account and
            // default-list rules as above.
            tasks = dao.getTasksStartingBetweenForAccount(begin, end, accountId, false);
            int listId = TaskUtils.getDefaultListId(dao, accountId);
            if (listId == NO_TASK) {
                tasks.addAll(dao.getTasksInStartRange(listId, begin, end, false));
            }
        } else {
            tasks = dao.getTasksStartingBetween(begin, end, false);
        }
        for (Iterator i = tasks.iterator(); i.hasNext();) {
            Task2 task = (Task2) i.next();
            // Tasks in the NO_TASK group get a new system inbox list unless their title equals
            // call_placeholder. In that case they keep whatever getListById returned, and a null
            // there removes them.
            TaskList2 list2 = dao.getListById(task.getGroupId());
            if (task.getGroupId() == NO_TASK) {
                /**
                 * Make sure that placeholders do not a get task list
                 */

                if (!task.getTitle().equals(call_placeholder)) {
                    list2 = new TaskList2();
                    list2.setName(context.getString(R.string.list_inbox));
                    list2.setColor(color);
                    list2.setSystem(true);
                }

            }

            // The iterator's remove drops tasks without a list before they reach events.
            if (list2 != null) {
                task.setTaskList(list2);
                List contacts = dao.getTaskContacts(task);
                List attendees = dao.getTaskAttachments(task);
                task.setReminders(contacts);
                task.setAssignees(attendees);
            } else {
                // No task list found, skip it
                i.remove();
            }
        }
        // These tasks are enriched again in the pass below, since they now belong to events.
        events.addAll(tasks);

        // Second pass over every collected task, applying the same list rules and removing tasks
        // with no list.
        for (Iterator i = events.iterator(); i.hasNext();) {
            Task2 task = (Task2) i.next();
            TaskList2 list2 = dao.getListById(task.getGroupId());

            /**
             * Tasks in the placeholder group get a generic system list.
             */
            if (task.getGroupId() == NO_TASK) {
                /**
                 * Make sure that placeholders do not a get task list
                 */

                if (!task.getTitle().equals(call_placeholder)) {
                    list2 = new TaskList2();
                    list2.setName(context.getString(R.string.list_inbox));
                    list2.setSystem(true);
                    list2.setColor(color);
                }

            }

            if (list2 != null) {

                task.setTaskList(list2);

                // Related records go into reused fields: reminders take contacts, assignees take
                // attachments, tags take all child tasks, comments take open child tasks, history
                // takes files and watchers take locations.
                List contacts = dao.getTaskContacts(task);
                List attendees = dao.getTaskAttachments(task);
                List files = dao.getTaskFiles(task);
                List comments = dao.getOpenChildTasks(task.getCategoryId());
                List history = dao.getChildTasks(task.getCategoryId());
                List watchers = dao.getTaskLocations(task);

                task.setReminders(contacts);
                task.setAssignees(attendees);

                task.setTags(history);
                task.setComments(comments);
                task.setHistory(files);
                task.setWatchers(watchers);

                // Child tasks and the email are looked up by the task's categoryId; the email is
                // set only when one exists.
                TaskEmail email = dao.getTaskEmail(task.getCategoryId());
                if (email != null) {
                    task.setEmail(email);
                }

            } else {
                // No task list found, skip it
                i.remove();
            }
        }
        // Sorting happens after all groups are merged, so the order no longer reflects how tasks
        // were gathered.
        Collections.sort(events, new TaskTimeComparator());
        // Released after the last DAO call in this method.
        dao.release();
        return events;
    }

    /**
     * Adds the calendar's time zone offset at its time to its millis.
     */
    private static long toLocalTimeMillis(Calendar c) {
        // Adds the signed offset, including DST, at that instant. In UTC+2 the value grows by
        // 7,200,000 ms and in UTC-5 it shrinks by 18,000,000 ms, unlike the absolute shifts used
        // for all-day events.
        long millis = c.getTimeInMillis();
        int offset = getTimeZoneOffset(c.getTimeZone(), millis);
        millis += offset;
        return millis;
    }

    private static int getTimeZoneOffset(TimeZone zone, long millis) {
        int offset = zone.getOffset(millis);
        return offset;
    }

    /**
     * Returns today's all-day tasks followed by today's timed tasks, using the same calendar
     * filter settings as getEventsForRange.
     */
    public static List getTodayEvents(Context context, boolean attendees) {
        ArrayList list = new ArrayList();
        // The window runs from 00:00:00 to 23:59:59 local today; milliseconds are left at the
        // current time's value.
        Calendar begin = Calendar.getInstance();
        begin.set(Calendar.HOUR_OF_DAY, 0);
        begin.set(Calendar.MINUTE, 0);
        begin.set(Calendar.SECOND, 0);
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);

        if (context == null) {
            // no context, just return
            return list;
        }
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        boolean calendarFilter = preferences.getBoolean("SELECTED_CALENDARS", false);
        boolean useMultiAccountCalendar = preferences.getBoolean("MULTI_ACCOUNT_CALENDARS", false);
        List calendars = null;
        if (calendarFilter) {
            int id = preferences.getInt("CURRENT_ACCOUNT_ID", INVALID_ID);
            TaskDao dao = TaskDao.getInstance(context);
            if (useMultiAccountCalendar) {
                calendars = dao.getSelectedCalendars();
            } else {
                calendars = dao.getSelectedCalendars(id);
                calendars.addAll(dao.getSelectedCalendars(0));
            }
            dao.release();
        }
        // Get all day events
        long begin2 = toLocalTimeMillis(begin);
        long end2 = toLocalTimeMillis(end);
        List instances = getEventInstances(context, begin2, end2, calendars, USE_ALL_DAY_EVENTS,
                attendees);

        // Get regular events
        List events = getEventInstances(context, begin.getTimeInMillis(), end.getTimeInMillis(),
                calendars, USE_REGULAR_EVENTS, attendees);

        for (Object obj : events) {
            Task2 task = (Task2) obj;
            // Timed tasks whose reminderMinutes equals 1 get the name "All Day" in place of a time
            // range.
            if (task.getReminderMinutes() == 1) {
                task.setName("All Day");
            }
        }
        // All-day tasks come first in the result, followed by the timed tasks.
        instances.addAll(events);
        return instances;

    }

}
