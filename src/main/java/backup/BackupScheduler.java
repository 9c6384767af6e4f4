package backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.taltano.tasks.receiver.BackupReceiver;

import java.util.Calendar;

/**
 * Sets the daily backup alarm, the same one the backup settings set: BackupReceiver, request code
 * 1, first in 5 minutes, then every day.
 */
public class BackupScheduler {

    public static void scheduleBackup(Context context, AlarmManager alarmManager) {
        Intent intent = new Intent(context, BackupReceiver.class);
        intent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 5);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
