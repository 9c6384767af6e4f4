package calendar;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the calendars of one account from the device's calendar provider.
 */
public class CalendarLoader {

    private static final String[] PROJECTION = new String[] {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.CALENDAR_COLOR
    };

    /**
     * Returns the calendars of accountName, only the visible ones when visibleOnly is set. A null
     * cursor gives an empty list.
     */
    public List<CalendarEntry> load(Context context, String accountName, boolean visibleOnly) {
        List<CalendarEntry> calendars = new ArrayList<>();
        String selection = CalendarContract.Calendars.ACCOUNT_NAME + " = ?";
        if (visibleOnly) {
            selection += " AND " + CalendarContract.Calendars.VISIBLE + " = 1";
        }
        Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                PROJECTION, selection, new String[] {accountName}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                calendars.add(new CalendarEntry(cursor.getLong(0), cursor.getString(1), cursor.getInt(2)));
            }
            cursor.close();
        }
        return calendars;
    }
}
