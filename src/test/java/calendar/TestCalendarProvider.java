/*
 * Serves the calendar authority from an in-memory SQLite database, so code that reads calendars,
 * events, instances, attendees and reminders runs under Robolectric. register builds and creates
 * the provider, and onCreate lays out the tables and an Instances view. query, insert, update and
 * delete choose the table by URI match code. addCalendar and addEvent write through the context's
 * content resolver, so their rows reach the database the same way the app's inserts do.
 */
package calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

/**
 * Test stand-in for Android's calendar provider, which Robolectric does not have: calendars,
 * single (non-repeating) events, their instances in a window, attendees and reminders, in an
 * in-memory SQLite database under the provider's own authority and column names.
 */
public class TestCalendarProvider extends ContentProvider {

    /**
     * Codes 0 to 3 index TABLES, so both orders must agree. Code 4 is one event by id, and code 5
     * is an instance window whose two numbers are begin and end.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] TABLES = {"Calendars", "Events", "Attendees", "Reminders"};

    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", 0);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", 1);
        MATCHER.addURI(CalendarContract.AUTHORITY, "attendees", 2);
        MATCHER.addURI(CalendarContract.AUTHORITY, "reminders", 3);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", 4);
        MATCHER.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", 5);
    }

    private SQLiteDatabase db;

    /** Registers a fresh provider under the calendar authority and returns it. */
    public static TestCalendarProvider register() {
        return Robolectric.buildContentProvider(TestCalendarProvider.class)
                .create(CalendarContract.AUTHORITY).get();
    }

    @Override
    public boolean onCreate() {
        // A null path gives a database held only in memory, so each registered provider starts
        // empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                + " calendar_displayName TEXT, calendar_color INTEGER, visible INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
                + " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0, duration TEXT,"
                + " rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, eventTimezone TEXT, hasAttendeeData INTEGER DEFAULT 0,"
                + " availability INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE Attendees (_id INTEGER PRIMARY KEY, event_id INTEGER, attendeeName TEXT,"
                + " attendeeEmail TEXT, attendeeStatus INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
        // Each event yields exactly one instance: begin and end are copied from dtstart and dtend,
        // and the recurrence columns are not expanded. end is quoted because it is an SQL keyword.
        // The inner join leaves out events whose calendar_id matches no calendar row.
        db.execSQL("CREATE VIEW Instances AS SELECT e._id AS _id, e._id AS event_id, e.dtstart AS begin,"
                + " e.dtend AS \"end\", e.*, c.calendar_displayName, c.calendar_color"
                + " FROM Events e JOIN Calendars c ON e.calendar_id = c._id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == 5) {
            // For instances/when/B/E, segment 2 is B and segment 3 is E. An instance is kept when
            // it begins no later than E and ends no earlier than B, so an event from day 1 to day
            // 3 appears in a window from day 0 to day 7.
            String window = "begin <= " + uri.getPathSegments().get(3) + " AND \"end\" >= " + uri.getPathSegments().get(2);
            // The caller's selection is ANDed inside parentheses, so any OR in it cannot widen the
            // window.
            selection = selection == null ? window : window + " AND (" + selection + ")";
            return db.query("Instances", projection, selection, args, null, null, sortOrder);
        }
        if (match == 4) {
            return db.query("Events", projection, "_id = " + uri.getLastPathSegment(), null, null, null, sortOrder);
        }
        // A URI the matcher does not know gives -1, and the array lookup then throws; codes 4 and
        // 5 also throw in insert and update for the same reason.
        return db.query(TABLES[match], projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns the URI it was inserted under with the new row id appended.
        return ContentUris.withAppendedId(uri, db.insert(TABLES[MATCHER.match(uri)], null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        if (MATCHER.match(uri) == 4) {
            return db.delete("Events", "_id = " + uri.getLastPathSegment(), null);
        }
        return db.delete(TABLES[MATCHER.match(uri)], selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(TABLES[MATCHER.match(uri)], values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        // Only a single event by id has a MIME type.
        return MATCHER.match(uri) == 4 ? "vnd.android.cursor.item/event" : null;
    }

    /** Adds a calendar of the account and returns its id. */
    public long addCalendar(String account, String name, int color) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.ACCOUNT_NAME, account);
        v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        v.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        // Inserting through the resolver sends the row back into this provider's insert, and the
        // id is parsed from the returned URI.
        return ContentUris.parseId(getContext().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, v));
    }

    /** Adds a timed event and returns its id. */
    public long addEvent(long calendarId, String title, long start, long end) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        v.put(CalendarContract.Events.TITLE, title);
        v.put(CalendarContract.Events.DTSTART, start);
        v.put(CalendarContract.Events.DTEND, end);
        // Stores the JVM's default zone id, the same zone in which the tests compute their times.
        v.put(CalendarContract.Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
        return ContentUris.parseId(getContext().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v));
    }
}
