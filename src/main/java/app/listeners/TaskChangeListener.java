package app.listeners;

import app.tasks.db.TaskList2;

/**
 * Told when the list edited in TaskEditFragment was saved or deleted.
 */
public interface TaskChangeListener {

    void onTaskDeleted();

    void onTaskSaved(TaskList2 list);
}
