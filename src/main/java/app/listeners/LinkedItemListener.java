package app.listeners;

import java.util.List;

/**
 * Receives the locations picked for a task, or null when the picker was left unchanged.
 */
public interface LinkedItemListener {

    void onItemsSelected(List items);
}
