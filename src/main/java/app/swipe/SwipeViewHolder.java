package app.swipe;

/**
 * A row that shows when it is picked up by a swipe or drag, and when it is let go.
 */
public interface SwipeViewHolder {

    void onItemSelected();

    void onItemClear();
}
