/*
 * Handles the Drive search for one attachment during a Drive restore. The first matching Drive
 * file is downloaded into the app's external files directory under the TaskFile's name, and
 * DriveFileDownloadListener then records the new path. The fragment is held only to reach its
 * context, and the listener passes itself on so the download step can reach the TaskFile and DAO.
 */
package app.settings;

import app.tasks.db.TaskFile;
import app.tasks.db.TaskDao;

import app.schedule.TaskUtils;

import drive.DriveBackupClient;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;

class DriveRestoreListener implements OnSuccessListener<FileList> {
    final BackupSettingsFragment fragment;
    final TaskFile taskFile;
    final DriveBackupClient driveClient;
    final TaskDao taskDao;

    DriveRestoreListener(BackupSettingsFragment fragment, TaskFile taskFile, DriveBackupClient driveClient, TaskDao taskDao) {
        this.fragment = fragment;
        this.taskFile = taskFile;
        this.driveClient = driveClient;
        this.taskDao = taskDao;
    }

    @Override
    public void onSuccess(FileList result) {
        if ( result.getFiles().size() > 0 ) {
            File driveFile = result.getFiles().get(0);
            java.io.File baseDir = this.fragment.context.getExternalFilesDir(null);
            java.io.File localFile = new java.io.File(baseDir, this.taskFile.getName());
            // isInsideDirectory resolves both paths canonically and requires the file to sit under
            // the base directory plus a separator, so a name like ../x is refused and nothing is
            // downloaded. A null base falls back to the current directory, and an IOException
            // counts as outside.
            if ( !isInsideDirectory(baseDir, localFile) ) {
                TaskUtils.logError("Invalid file name for download: " + this.taskFile.getName());
                return;
            }
            Task<Boolean> downloadTask = this.driveClient.downloadFile(driveFile.getId(), localFile);
            downloadTask.addOnSuccessListener(new DriveFileDownloadListener(this, localFile));
        } else {
            TaskUtils.logError("Can't find file to download: " + this.taskFile.getName());
        }
    }

    private static boolean isInsideDirectory(java.io.File baseDir, java.io.File file) {
        try {
            String base = (baseDir != null ? baseDir : new java.io.File("")).getCanonicalPath();
            if ( !base.endsWith(java.io.File.separator) ) {
                base = base + java.io.File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
