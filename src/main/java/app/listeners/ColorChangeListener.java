package app.listeners;

/**
 * Receives the colour picked in the colour picker dialog.
 */
public interface ColorChangeListener {

    void onColorChanged(int color);
}
