package drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's Google Drive calls (Drive API v3). Backups ("n-millis-backup.xml", n = 1 for the
 * newest) and copies of attachments go into the app-data folder; the attachment picker lists the
 * user's own files. Each call runs on a background thread; its Task reports on the main thread.
 */
public class DriveBackupClient {

    private static final String APP_DATA_FOLDER = "appDataFolder";
    private static final String FILE_FIELDS = "id, name, mimeType, modifiedTime, webViewLink";
    private static final Pattern BACKUP_NAME = Pattern.compile("(\\d+)(-\\d+-backup\\.xml)");
    /** Backups kept in Drive: the rollover deletes the one that would become number 8. */
    private static final int KEPT_BACKUPS = 7;

    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive driveService;

    public DriveBackupClient(Drive driveService) {
        this.driveService = driveService;
    }

    /**
     * The backups in the app-data folder, newest first: the page after pageToken (null: the first).
     */
    public Task<FileList> listBackups(String pageToken) {
        return Tasks.call(executor, () -> backups(pageToken));
    }

    /**
     * Files of that name in the app-data folder.
     */
    public Task<FileList> listFilesByName(String name, String pageToken) {
        return Tasks.call(executor, () -> driveService.files().list().setSpaces(APP_DATA_FOLDER)
                .setQ("name = '" + quote(name) + "'").setPageToken(pageToken)
                .setFields("nextPageToken, files(" + FILE_FIELDS + ")").execute());
    }

    /**
     * The user's Drive files, the page after pageToken; only those whose name contains
     * searchQuery when it is given.
     */
    public Task<FileList> listFiles(String pageToken, String searchQuery) {
        String q = "trashed = false" + (searchQuery != null ? " and name contains '" + quote(searchQuery) + "'" : "");
        return Tasks.call(executor, () -> driveService.files().list().setSpaces("drive").setQ(q)
                .setOrderBy("modifiedTime desc").setPageToken(pageToken)
                .setFields("nextPageToken, files(" + FILE_FIELDS + ")").execute());
    }

    /**
     * Copies the file into the app-data folder under its own name.
     */
    public Task<File> uploadFile(java.io.File file, String mimeType) {
        return Tasks.call(executor, () -> upload(file, mimeType));
    }

    /**
     * Copies a backup file (named by BackupSettingsFragment / BackupIntentService) into the
     * app-data folder.
     */
    public Task<File> uploadBackup(java.io.File backupFile) {
        return Tasks.call(executor, () -> upload(backupFile, "text/xml"));
    }

    /**
     * Makes room for a new backup: each backup's number goes up by one ("1-…" becomes "2-…"), and
     * the ones past KEPT_BACKUPS are deleted. Gives the number of backups renamed.
     */
    public Task<Integer> rolloverOldBackups() {
        return Tasks.call(executor, () -> {
            List<File> backups = new ArrayList<File>();
            String pageToken = null;
            do {
                FileList page = backups(pageToken);
                backups.addAll(page.getFiles());
                pageToken = page.getNextPageToken();
            } while (pageToken != null);

            int renamed = 0;
            for (File backup : backups) {
                Matcher matcher = BACKUP_NAME.matcher(backup.getName());
                matcher.matches();
                int number = Integer.parseInt(matcher.group(1)) + 1;
                if (number > KEPT_BACKUPS) {
                    driveService.files().delete(backup.getId()).execute();
                } else {
                    driveService.files().update(backup.getId(), new File().setName(number + matcher.group(2))).execute();
                    renamed++;
                }
            }
            return renamed;
        });
    }

    /**
     * Writes the content of the Drive file into localFile; true once it is written.
     */
    public Task<Boolean> downloadFile(String fileId, java.io.File localFile) {
        return Tasks.call(executor, () -> {
            Drive.Files.Get get = driveService.files().get(fileId);
            get.getMediaHttpDownloader().setDirectDownloadEnabled(true);
            try (OutputStream out = new FileOutputStream(localFile)) {
                get.executeMediaAndDownloadTo(out);
            }
            return true;
        });
    }

    private FileList backups(String pageToken) throws IOException {
        FileList page = driveService.files().list().setSpaces(APP_DATA_FOLDER).setOrderBy("createdTime desc")
                .setPageToken(pageToken).setFields("nextPageToken, files(" + FILE_FIELDS + ")").execute();
        List<File> backups = new ArrayList<File>();
        for (File file : page.getFiles()) {
            if (BACKUP_NAME.matcher(file.getName()).matches()) {
                backups.add(file);
            }
        }
        return new FileList().setFiles(backups).setNextPageToken(page.getNextPageToken());
    }

    private File upload(java.io.File file, String mimeType) throws IOException {
        File metadata = new File().setName(file.getName()).setParents(Collections.singletonList(APP_DATA_FOLDER));
        Drive.Files.Create create = driveService.files().create(metadata, new FileContent(mimeType, file));
        create.getMediaHttpUploader().setDirectUploadEnabled(true);
        return create.setFields(FILE_FIELDS).execute();
    }

    /**
     * A value inside a quoted query term: backslash and quote are escaped.
     */
    private static String quote(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
