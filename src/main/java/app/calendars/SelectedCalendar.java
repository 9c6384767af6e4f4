package app.calendars;

import calendar.CalendarEntry;

/**
 * A calendar the user chose to show in the agenda, as TaskDao stores it per account.
 */
public class SelectedCalendar extends CalendarEntry {

    public SelectedCalendar(long calendarId, String name, int color) {
        super(calendarId, name, color);
    }

    /**
     * The calendar provider's id of this calendar.
     */
    public long getCalendarId() {
        return getId();
    }
}
