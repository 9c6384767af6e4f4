/*
 * Hand-builds geofence intents in the shape Play services location intents carry, and sends them
 * through the PendingIntent that GeofenceHelper returns. It then reads posted notifications from
 * ShadowNotificationManager. The test stores a place and a task linked to it. An exit event must
 * leave nothing under the task's id. An enter event must post a notification whose title comes
 * from the place's description and whose text is the task's title.
 */
package com.taltano.tasks.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import app.location.GeofenceHelper;
import app.tasks.db.Location2;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

/**
 * A geofence event on GeofenceHelper's PendingIntent, as location services send it, shows the
 * reminder of the tasks linked to an arriving place; leaving that place shows nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionReceiverTest {

    /**
     * Packs one geofence into the transition extra and the geofence_list extra, a list of
     * serialized geofences. The request id is the place id in decimal, so place 7 gives "7". The
     * region only needs to form a valid geofence.
     */
    private static Intent geofenceEvent(long placeId, int transition) {
        Geofence geofence = new Geofence.Builder()
                .setRequestId(Long.toString(placeId))
                .setCircularRegion(51.5, -0.12, 150)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
        ArrayList<byte[]> geofences = new ArrayList<byte[]>();
        // The cast assumes the built Geofence implements SafeParcelable; SafeParcelableSerializer
        // turns it into the bytes each list entry holds.
        geofences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) geofence));
        return new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
    }

    @Test
    public void arrivingAtAPlaceShowsItsTaskReminder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants POST_NOTIFICATIONS so that posting is allowed on API levels that require the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TaskDao dao = TaskDao.getInstance(app);
        Location2 office = new Location2();
        office.setDescription("Office");
        office.setLatitude("51.5");
        office.setLongitude("-0.12");
        office.setType(0);
        // The returned id is written back because geofenceEvent builds the request id from
        // office.getId().
        office.setId(dao.insertLocation(office));
        Task2 task = new Task2();
        task.setTitle("Hand in the report");
        task.setGroupId(-50);
        // The id insertTask returns is kept through setCategoryId, and the assertions use it as
        // the notification id.
        task.setCategoryId(dao.insertTask(task));
        dao.insertTaskLocation(task, office);
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // Sending through the app's own geofence PendingIntent reaches whatever component it
        // targets, the same way a real event would.
        GeofenceHelper.getGeofencePendingIntent(app)
                .send(app, 0, geofenceEvent(office.getId(), Geofence.GEOFENCE_TRANSITION_EXIT));
        // send only queues delivery, and idling the main looper runs it before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(task.getCategoryId()));

        GeofenceHelper.getGeofencePendingIntent(app)
                .send(app, 0, geofenceEvent(office.getId(), Geofence.GEOFENCE_TRANSITION_ENTER));
        shadowOf(Looper.getMainLooper()).idle();

        Notification note = notifications.getNotification(task.getCategoryId());
        assertNotNull(note);
        // The title is "Arriving at " followed by the place's description.
        assertEquals("Arriving at Office", shadowOf(note).getContentTitle().toString());
        assertEquals("Hand in the report", shadowOf(note).getContentText().toString());
        dao.release();
    }
}
