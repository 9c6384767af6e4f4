package app.listeners;

/**
 * Click on the "more" row of an adapter. The host activity's interface of the same simple name
 * is app.host.ItemClickListener.
 */
public interface ItemClickListener {

    void onItemClick();
}
