package com.taltano.tasks.task;

/**
 * Told to reload the shared task list and its completed count.
 */
public interface TaskUpdateListener {

    void updateTasks();

    void updateCompletedProgress();
}
