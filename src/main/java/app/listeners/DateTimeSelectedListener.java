package app.listeners;

/**
 * Receives a date and time picked in the due date sheet, with the caller's request code and id.
 */
public interface DateTimeSelectedListener {

    void onDateTimeSelected(int year, int month, int day, int hour, int minute, int requestCode, long id);
}
