package app.listeners;

import app.tasks.db.TaskEmail;

/**
 * Receives the email picked to link to a task, or null to remove the link.
 */
public interface AttachmentSourceListener {

    void onItemPicked(TaskEmail email);
}
