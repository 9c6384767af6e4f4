/*
 * Wraps the platform NotificationChannel constructor; both shown callers use it only on Android 8
 * and later.
 */
package app.notify;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    public static NotificationChannel create(String id, CharSequence name, int importance){
        return new NotificationChannel(id, name, importance);
    }
}
