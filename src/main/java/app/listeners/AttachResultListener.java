package app.listeners;

import app.tasks.db.TaskFile;

/**
 * Receives a file attached to a task; the flag tells whether to show it at once or replace the
 * existing one, as the caller decides.
 */
public interface AttachResultListener {

    void onFileAttached(TaskFile file, boolean flag);
}
