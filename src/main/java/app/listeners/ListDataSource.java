package app.listeners;

/**
 * Told when the action row of a task list is tapped.
 */
public interface ListDataSource {

    void loadMore();
}
