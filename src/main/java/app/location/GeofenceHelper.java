package app.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.taltano.tasks.location.GeofenceTransitionReceiver;
import com.taltano.tasks.location.GeofenceTransitionsIntentService;
import com.google.android.gms.location.GeofencingRequest;

import java.util.List;

public abstract class GeofenceHelper {
  /**
   * Creates a PendingIntent that is delivered when a geofence transition occurs: a broadcast to
   * GeofenceTransitionReceiver on API 26 and above, otherwise GeofenceTransitionsIntentService.
   */
  public static PendingIntent getGeofencePendingIntent(Context context) {
    if (Build.VERSION.SDK_INT >= 26) {
      // FLAG_MUTABLE lets location services fill the transition details into the intent. Request
      // code 0 with FLAG_UPDATE_CURRENT makes every call yield the same PendingIntent with its
      // extras replaced.
      return PendingIntent
          .getBroadcast(context,
              0,
              new Intent(context,
                  GeofenceTransitionReceiver.class),
              PendingIntent.FLAG_MUTABLE
                  | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    return PendingIntent
        .getService(context, 0,
            new Intent(context,
                GeofenceTransitionsIntentService.class),
            PendingIntent.FLAG_MUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
   * Also specifies how the geofence notifications are initially triggered.
   */
  public static GeofencingRequest buildGeofencingRequest(List geofenceList) {
    GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

    // A geofence added while the device is already inside it fires an enter transition right away.
    builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

    builder.addGeofences(geofenceList);

    return builder.build();
  }
}
