package app.listeners;

import app.tasks.db.TaskList2;

/**
 * Sheet and purchase callbacks of the activities that host a task sheet on their own.
 */
public interface SheetCallbacks extends PurchaseListener {

    TaskList2 getSelectedList();

    void onListSelected(TaskList2 list);

    void onSheetAttached();
}
