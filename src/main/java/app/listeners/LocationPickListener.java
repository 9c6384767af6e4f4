package app.listeners;

import app.tasks.db.Location2;

/**
 * Receives the location saved in the location picker.
 */
public interface LocationPickListener {

    void onLocationSaved(Location2 location);
}
