/*
 * Runs a scheduled backup to Google Drive as queued background work. startBackup queues an intent,
 * and onHandleWork later runs on the service's worker thread. That work goes ahead only when the
 * "DRIVE_BACKUPS_ENABLED" setting is on and getDriveService can build a client. It first rolls
 * over older backups in Drive, then uploadBackup writes a local XML backup and uploads that file.
 * The driveClient field links the two steps: onHandleWork sets it and uploadBackup reads it.
 */
package com.taltano.tasks.backup;

import app.backup.BackupManager;
import app.schedule.AccountManager2;
import app.schedule.TaskUtils;
import drive.DriveBackupClient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.JobIntentService;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class BackupIntentService extends JobIntentService {
  /**
   * Stays null until onHandleWork has a Drive service. uploadBackup has no null check of its own.
   */
  private DriveBackupClient driveClient = null;

  public BackupIntentService() {
    super();
  }

  private void uploadBackup(BackupManager manager) {
    try {
      // The name is "1-", then the current epoch milliseconds, then "-backup.xml", so each run
      // gets a new name. The same name is used to write the file and to find it again in the
      // backup directory.
      String filename = "1" + '-' + System.currentTimeMillis() + "-backup.xml";
      manager.backup(getApplicationContext(), filename);
      File dir = manager.getBackupDirectory(getApplicationContext());
      File backupFile = new File(dir, filename);
      // The upload is awaited on this worker thread. A failure is only logged and is not retried.
      Task<com.google.api.services.drive.model.File> task = this.driveClient.uploadBackup(backupFile);
      try {
        com.google.api.services.drive.model.File file = Tasks.await(task);
        TaskUtils.logDebug("Scheduled Backup to Google Drive complete: " + file.getName());
      }
      catch (ExecutionException | InterruptedException e) {
        TaskUtils.logException("Unable to do scheduled backup to Google Drive", e);
      }
    }
    catch (IOException ex) {
      // An IOException from writing the local backup lands here, and in that case nothing is
      // uploaded.
      TaskUtils.logException("Exception running scheduled backup", ex);
    }
  }

  public static void startBackup(Context context, Intent intent) {
    // Queues the intent for onHandleWork under the fixed job id 4005. JobIntentService expects one
    // job id for each service class.
    JobIntentService.enqueueWork(context, BackupIntentService.class, 4005, intent);
  }

  /**
   * Returns null unless the last signed-in Google account has been granted the Drive app-data
   * scope.
   */
  private Drive getDriveService() {
    Drive googleDriveService = null;
    GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(getApplicationContext());

    // Only build the Drive service when the app data scope has been granted
    if (GoogleSignIn.hasPermissions(signInAccount, new Scope(DriveScopes.DRIVE_APPDATA))) {
      // Get credentials
      AccountManager2 accountManager = new AccountManager2(getApplicationContext());
      GoogleAccountCredential credential = accountManager.getCredential(signInAccount);

      googleDriveService = new Drive.Builder(
          AndroidHttp.newCompatibleTransport(),
          new GsonFactory(),
          credential)
          .setRootUrl(TaskUtils.getSettingsPreferences(getApplicationContext()).getString("DRIVE_ROOT_URL", Drive.DEFAULT_ROOT_URL))
          .setApplicationName("Taskary")
          .build();
    }

    return googleDriveService;
  }

  @Override
  protected void onHandleWork(Intent intent) {
    BackupManager manager = new BackupManager();

    // Backup to Google Drive
    SharedPreferences prefs = TaskUtils.getSettingsPreferences(getApplicationContext());
    // The setting defaults to false, so no backup runs until it has been turned on.
    boolean driveBackupEnabled = prefs.getBoolean("DRIVE_BACKUPS_ENABLED", false);

    if (driveBackupEnabled) {
      Drive driveService = getDriveService();
      // With no Drive service, for example when the scope is missing, the work ends quietly:
      // nothing is rolled over, written or uploaded.
      if(driveService != null) {
        // uploadBackup reads this field, so it must be set before
        // rolloverBackups is started.
        this.driveClient = new DriveBackupClient(driveService);
        // Old backups are rolled over first. The upload then runs either way, so a failed rollover
        // still produces a fresh backup.
        final Task<Integer> task = this.driveClient.rolloverOldBackups();
        try {
          Integer value = Tasks.await(task);
          TaskUtils.logDebug("Rolled over " + value + " backup files in Google Drive");
        }
        catch (ExecutionException | InterruptedException e) {
          TaskUtils.logException("Unable to rollover files in Google Drive", e);
        }
        uploadBackup(manager);
      }
    }
  }
}
