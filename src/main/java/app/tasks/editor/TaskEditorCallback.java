package app.tasks.editor;

import java.util.List;

import app.tasks.db.TaskEmail;

/**
 * Editor steps of a task edit screen: the linked email, the Drive picker and the loaded sharing
 * accounts.
 */
public interface TaskEditorCallback {

    void setEmail(TaskEmail email);

    void showDrivePicker();

    void onContactsLoaded(List items);
}
