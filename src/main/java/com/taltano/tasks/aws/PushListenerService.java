package com.taltano.tasks.aws;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.taltano.tasks.activities.DrawerActivity;
import com.google.android.gms.gcm.GcmListenerService;

public class PushListenerService extends GcmListenerService {

    public static String getMessage(Bundle data) {
        String message;
        // Prefer the "default" entry of the payload.
        if (data.containsKey("default")) {
            message = data.getString("default");
        } else {
            // Otherwise fall back to the "message" entry.
            message = data.getString("message", "");
        }

        return message;
    }
    private void displayNotification(String message) {
        final Intent notificationIntent = new Intent(this, DrawerActivity.class);
        notificationIntent.putExtra("LOAD_INBOX",true);

        // Set the intent flags to open the app and bring it to the
        // foreground on the device that is receiving the notification.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent contentIntent = PendingIntent.getActivity(this,
                ((int) System.currentTimeMillis()), notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Create a statusBarNotification to notify the system of the incoming message.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                this).setContentTitle("New Task Received").setContentText(message)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true).setContentIntent(contentIntent);

        final NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Send the notification.
        final int NOTIFICATION_ID = 0;
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = getMessage(data);

        Log.d("TASKARY", "From: " + from);
        Log.d("TASKARY", "Message: " + message);

        Intent pushService = new Intent(getApplicationContext(), DynamoBackgroundService.class);
        pushService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pushService.putExtra("FROM_PUSH",true);
        startService(pushService);
    }
}
