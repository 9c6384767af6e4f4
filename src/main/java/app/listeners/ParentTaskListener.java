package app.listeners;

/**
 * Receives the id of the parent task picked for a task.
 */
public interface ParentTaskListener {

    void onParentSelected(int parentId);
}
