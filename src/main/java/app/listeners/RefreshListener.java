package app.listeners;

/**
 * Told to reload its rows after a picker changed tasks behind the list's back.
 */
public interface RefreshListener {

    void onTasksChanged();
}
