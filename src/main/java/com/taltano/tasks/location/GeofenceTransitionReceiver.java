package com.taltano.tasks.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import app.notify.TaskNotifications;
import app.tasks.db.Location2;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

/**
 * Receives the geofence transitions of GeofenceHelper's PendingIntent (API 26 and up). Each
 * geofence's request id is a place id: entering an arriving place (type 0) or leaving a leaving
 * place (type 1) shows the location reminder of every task linked to it.
 */
public class GeofenceTransitionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        notifyTransition(context, intent);
    }

    static void notifyTransition(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        if (event == null || event.hasError()) {
            return;
        }

        int transition = event.getGeofenceTransition();
        boolean arriving = transition == Geofence.GEOFENCE_TRANSITION_ENTER;

        if (!arriving && transition != Geofence.GEOFENCE_TRANSITION_EXIT) {
            return;
        }

        TaskDao dao = TaskDao.getInstance(context);

        for (Geofence geofence : event.getTriggeringGeofences()) {
            Location2 location = dao.getLocation(Long.parseLong(geofence.getRequestId()));

            if (location != null && (location.getType() == 0) == arriving) {
                for (Task2 task : dao.getTasksForLocation(location)) {
                    TaskNotifications.showReminder(context, task, location, arriving);
                }
            }
        }

        dao.release();
    }
}
