package app.listeners;

/**
 * Told when the "load more" row of the inbox list is tapped.
 */
public interface LoadMoreListener {

    void onLoadMore();
}
