package app.listeners;

/**
 * Told after a task was deleted from a confirmation dialog.
 */
public interface TaskRefreshListener {

    void refreshTasks();
}
