package app.listeners;

/**
 * Pull-to-refresh switch of a list screen: off, or on when sync is set up.
 */
public interface InboxCallbacks {

    void disableRefresh();

    void updateSyncState();
}
