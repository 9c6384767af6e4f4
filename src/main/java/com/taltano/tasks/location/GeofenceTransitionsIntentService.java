package com.taltano.tasks.location;

import android.app.IntentService;
import android.content.Intent;

/**
 * Receives the geofence transitions of GeofenceHelper's PendingIntent below API 26, and handles
 * them as GeofenceTransitionReceiver does.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofenceTransitionReceiver.notifyTransition(getApplicationContext(), intent);
    }
}
