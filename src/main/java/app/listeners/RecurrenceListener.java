package app.listeners;

import app.tasks.db.RepeatingTask;

/**
 * Receives the repeat rule and repeat type built in the repeat sheet.
 */
public interface RecurrenceListener {

    void onRecurrenceSet(RepeatingTask rule, int repeatType);
}
