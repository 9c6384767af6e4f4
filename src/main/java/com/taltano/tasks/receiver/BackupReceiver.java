package com.taltano.tasks.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taltano.tasks.backup.BackupIntentService;

/**
 * The daily backup alarm (BackupSettingsFragment, BackupScheduler): hands the backup to
 * BackupIntentService, which uploads it to Drive when Drive backups are on.
 */
public class BackupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BackupIntentService.startBackup(context, intent);
    }
}
