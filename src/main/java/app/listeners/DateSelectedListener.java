package app.listeners;

/**
 * Receives a date picked in a date dialog or sheet; month is zero-based and requestCode tells
 * the pickers of one screen apart. A cancel may report -1 for year, month and day.
 */
public interface DateSelectedListener {

    void onDateSelected(int year, int month, int day, int requestCode);
}
