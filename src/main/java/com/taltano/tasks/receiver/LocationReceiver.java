/*
 * When a broadcast arrives, loads the saved start and end places and, if there are any, asks a
 * LocationFinder for a fix through a LocationCallback that also receives this receiver and both
 * lists. checkLocation compares a fix against those places using a 250-meter radius and the
 * previous fix stored in SETTINGS. It then shows reminders on arrival at a start place or on
 * departure from an end place.
 */
package com.taltano.tasks.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import app.location.LocationFinder;
import app.notify.TaskNotifications;
import app.schedule.TaskUtils;
import app.tasks.db.Location2;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

import java.util.List;

public class LocationReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        TaskDao database = TaskDao.getInstance(context);
        List<Location2> startLocations = database.getStartLocations();
        List<Location2> endLocations = database.getEndLocations();
        // The lists are read and the database is closed before the asynchronous location request,
        // so checkLocation opens its own instance.
        database.close();
        if (startLocations.size() > 0 || endLocations.size() > 0) {
            LocationCallback callback = new LocationCallback(this, context, startLocations, endLocations);
            LocationFinder provider = new LocationFinder();
            if (!provider.requestLocation(context, callback)) {
            }
        }
    }

    /**
     * The new fix is saved as the last location before any comparison, while latitudeText and
     * longitudeText keep the previous fix for this call. Every return path closes the database.
     */
    final void checkLocation(Context context, Location location,
                       List<Location2> startLocations,
                       List<Location2> endLocations) {
        TaskDao database = TaskDao.getInstance(context);
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        // 250 = 250 meters
        double meters = 250;
        String latitudeText = preferences.getString("LAST_LATITUDE", null);
        String longitudeText = preferences.getString("LAST_LONGITUDE", null);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("LAST_LATITUDE", Double.toString(location.getLatitude()));
        edit.putString("LAST_LONGITUDE", Double.toString(location.getLongitude()));
        edit.commit();
        // The first start place within 250 meters of the fix ends the whole method, whether or not
        // a reminder is sent, so no end place is checked on that call.
        for (Location2 startLocation : startLocations) {
            double latitude = Double.parseDouble(startLocation.getLatitude());
            double longitude = Double.parseDouble(startLocation.getLongitude());
            Location startLoc = new Location("network");
            startLoc.setLatitude(latitude);
            startLoc.setLongitude(longitude);
            float distance = location.distanceTo(startLoc);
            if (distance < meters) {
                boolean send = true;
                if (latitudeText != null) {
                    latitude = Double.parseDouble(latitudeText);
                    longitude = Double.parseDouble(longitudeText);
                    Location lastLoc = new Location("network");
                    lastLoc.setLatitude(latitude);
                    lastLoc.setLongitude(longitude);
                    // If the user's last location is less than 250 meters away then they are already there
                    // and have already been notified
                    if (startLoc.distanceTo(lastLoc) < meters) {
                        send = false;
                    }
                }
                if (send) {
                    List<Task2> tasks = database.getTasksForLocation(startLocation);
                    if (tasks.size() > 0) {
                        for (Task2 task : tasks) {
                            // Tasks whose isStarred returns true are treated as closed and
                            // skipped. Every other task at this place gets an arrival reminder.
                            boolean isClosed = task.isStarred();
                            if (!isClosed) {
                                TaskNotifications.showReminder(context, task, startLocation, true);
                                TaskUtils.refreshWidgets(context.getApplicationContext());
                            }
                        }
                    }
                }
                database.close();
                return;
            }
        }
        // End places need a previous fix. A reminder fires when the user has moved more than 250
        // meters since that fix and the fix lay within 250 meters of the place. Example: previous
        // fix 100 m from the place, current fix 400 m away, so the move is at least 300 m and a
        // reminder is shown.
        for (Location2 endLocation : endLocations) {
            double latitude = Double.parseDouble(endLocation.getLatitude());
            double longitude = Double.parseDouble(endLocation.getLongitude());
            Location endLoc = new Location("network");
            endLoc.setLatitude(latitude);
            endLoc.setLongitude(longitude);
            if (latitudeText != null) {
                latitude = Double.parseDouble(latitudeText);
                longitude = Double.parseDouble(longitudeText);
                Location lastLoc = new Location("network");
                lastLoc.setLatitude(latitude);
                lastLoc.setLongitude(longitude);
                if (lastLoc.distanceTo(location) > meters) {
                    // The user has moved away from a last location that was at this place
                    if (lastLoc.distanceTo(endLoc) < meters) {
                        List<Task2> tasks = database.getTasksForLocation(endLocation);
                        if (tasks.size() > 0) {
                            for (Task2 task : tasks) {
                                boolean isClosed = task.isStarred();
                                if (!isClosed) {
                                    TaskNotifications.showReminder(context, task, endLocation, false);
                                    TaskUtils.refreshWidgets(context.getApplicationContext());
                                    // Unlike the start case, only the first open task of the first
                                    // matching end place is notified before returning.
                                    database.close();
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
        database.close();
    }
}
