/*
 * Last step of restoring one attachment from Drive. When the download task succeeds with true, the
 * TaskFile held by the DriveRestoreListener that started the download is pointed at the downloaded
 * copy and saved through that listener's DAO. A false result only logs an error.
 */
package app.settings;

import app.schedule.TaskUtils;

import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;

class DriveFileDownloadListener implements OnSuccessListener<Boolean> {

    final DriveRestoreListener listener;
    final File localFile;

    DriveFileDownloadListener(DriveRestoreListener listener, File localFile) {
        this.listener = listener;
        this.localFile = localFile;
    }

    @Override
    public void onSuccess(Boolean success) {
        if ( success ) {
            TaskUtils.logDebug("File dowloaded from Drive: " + listener.taskFile.getName());
            this.listener.taskFile.setPath(this.localFile.getPath());
            this.listener.taskDao.updateTaskFile(this.listener.taskFile);
        } else {
            TaskUtils.logError("Can't dowloaded from Drive: " + this.listener.taskFile.getName());
        }
    }
}
