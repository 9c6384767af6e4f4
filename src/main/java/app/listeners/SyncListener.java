package app.listeners;

/**
 * Asked by the "load more" row of a list to fetch the given number of further days.
 */
public interface SyncListener {

    void requestSync(int days);
}
