package app.listeners;

import app.tasks.db.TaskList2;

/**
 * Receives the list picked in the list picker sheet.
 */
public interface ListSelectionListener {

    void onListSelected(TaskList2 list);
}
