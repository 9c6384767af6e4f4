package app.listeners;

import java.util.List;

/**
 * Receives the contacts picked for a task, or null when the picker was left unchanged.
 */
public interface ContactPickerListener {

    void showContacts(List contacts, boolean isSelection);
}
