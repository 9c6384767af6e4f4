package com.taltano.tasks.receiver;

import android.content.Context;
import android.location.Location;

import app.location.LocationFinder;
import app.tasks.db.Location2;

import java.util.List;

/**
 * Hands the fix that LocationReceiver asked for back to its checkLocation, with the places
 * loaded before the request. Without a fix (null after the finder's timeout) nothing is checked.
 */
public class LocationCallback extends LocationFinder.LocationCallback {
    private final LocationReceiver receiver;
    private final Context context;
    private final List<Location2> startLocations;
    private final List<Location2> endLocations;

    public LocationCallback(LocationReceiver receiver, Context context,
                            List<Location2> startLocations, List<Location2> endLocations) {
        this.receiver = receiver;
        this.context = context;
        this.startLocations = startLocations;
        this.endLocations = endLocations;
    }

    @Override
    public void onLocation(Location location) {
        if (location != null) {
            receiver.checkLocation(context, location, startLocations, endLocations);
        }
    }
}
