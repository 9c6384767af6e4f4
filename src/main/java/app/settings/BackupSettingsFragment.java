/*
 * Backup settings screen that creates, restores and shares task backups and archives all tasks,
 * optionally copying backups and attachment files to a Google Drive app folder. Backups run in
 * BackupTask, which writes a local file and then starts the rollover and upload through
 * DriveBackupClient. Every restore source (a VIEW or SEND launch, the document picker, the local
 * file list, a Drive download) leads to RestoreTask. Operations share one progressDialog: the code
 * that starts an operation creates it, and the callback that finishes it dismisses it. Google
 * sign-in results come back through onActivityResult, and the DRIVE_BACKUPS_ENABLED preference
 * records whether Drive backups are on.
 */
package app.settings;

import app.tasks.db.Account2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskFile;
import app.tasks.db.TaskImporter;
import app.tasks.db.Task2;
import app.tasks.db.TaskList2;

import app.schedule.AccountManager2;
import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;

import app.backup.BackupManager;
import app.sync.GoogleSyncHandler;

import drive.DriveBackupClient;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taltano.tasks.R;
import com.taltano.tasks.TasksApplication;
import com.taltano.tasks.receiver.BackupReceiver;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;

import static androidx.core.content.ContextCompat.checkSelfPermission;

public class BackupSettingsFragment extends Fragment {
    /**
     * Permission groups passed to requestPermissions by checkPermissions. Every one of those
     * requests uses code 1003, and the handler for that code reopens the restore options whether
     * or not the permissions were granted.
     */
    private final static String[] locationPermissions = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
    private final static String[] contactPermissions = { Manifest.permission.READ_CONTACTS };
    private final static String[] allPermissions = { Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };

    /**
     * Taken from the IS_TABLET argument. When false, this fragment sets the host activity's action
     * bar title and up button; either way the value is passed on to SettingsListFragment on up
     * navigation.
     */
    private boolean isTablet;

    private TextView titleView;
    private SwitchCompat driveSwitch;

    private TextView lastBackupView;

    private Button backupButton;

    private Button restoreButton;

    /**
     * One shared dialog slot. Each operation replaces it with a new indeterminate dialog before it
     * starts, and the callback that ends the operation dismisses whatever dialog is current at
     * that moment.
     */
    private ProgressDialog progressDialog;

    private Activity activity;
    /**
     * Package-visible because DriveRestoreListener reads it through the fragment reference to find
     * the external files directory for downloaded attachments.
     */
    Context context;

    private SharedPreferences preferences;

    /**
     * Row picked in the single-choice dialogs of showRestoreOptions and chooseDriveBackup. Both
     * reset it to 0 before showing, matching their pre-checked row 0, so pressing OK without a tap
     * uses row 0.
     */
    private int selectedIndex;
    /**
     * File name only, not a path, of the local backup chosen in the share or restore dialog. The
     * full path is rebuilt by joining it to the backup directory.
     */
    private String selectedBackupFile;
    /**
     * Set just before a RestoreTask runs on a file downloaded from Drive, so that the task also
     * fetches attachments that are missing locally. RestoreTask clears it at the end of every run,
     * whether the run succeeded or failed.
     */
    private boolean pendingDriveRestore;

    /**
     * Both references are stored here, before onCreate runs, because onCreate casts the activity
     * and reads the context before any view exists.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.activity = getActivity();
        this.context = context;
    }

    /**
     * On phones the host activity is cast to AppCompatActivity and its action bar gets this
     * screen's title and an up button; on tablets the action bar is left alone. It then logs the
     * launching intent's action, type and extras for debugging.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ( getArguments() != null ) {
            this.isTablet = getArguments().getBoolean("IS_TABLET", false);
        }

        if ( !this.isTablet ) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) this.activity;
            appCompatActivity.getSupportActionBar().setTitle(context.getString(R.string.menu_settings_backup_title));
            appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            appCompatActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);
         }

        setHasOptionsMenu(true);

        TaskUtils.logDebug("ACTION: " + this.activity.getIntent().getAction() + ", TYPE: " + this.activity.getIntent().getType());
        if ( this.activity.getIntent().getExtras() != null ) {
            for (String key : this.activity.getIntent().getExtras().keySet()) {
                Object value = this.activity.getIntent().getExtras().get(key);
                if ( value != null ) {
                    TaskUtils.logDebug(String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
                }
            }
        }

        // Has to be loaded here because onCreateView reads DRIVE_BACKUPS_ENABLED straight away,
        // and the click and sign-in handlers later write through this same instance.
        this.preferences = TaskUtils.getSettingsPreferences(context);
    }

    /**
     * Clears every item already in the menu before inflating, so only the backup menu's entries
     * are shown.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(R.menu.main_backup, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        switch ( menuItem.getItemId() ) {
            // The sync runs in SyncTask off the UI thread; SyncTask's onPostExecute dismisses the
            // dialog shown here.
            case R.id.menu_settings_sync:
                this.progressDialog = new ProgressDialog(this.activity);
                this.progressDialog.setMessage(this.getString(R.string.menu_sync_activity));
                this.progressDialog.setIndeterminate(true);
                this.progressDialog.show();
                new SyncTask().execute((Void) null);
                return true;
            case R.id.menu_settings_backup_share:
                shareBackupFile();
                return true;
            // Opens the system document picker for any MIME type. The chosen URI returns to
            // onActivityResult under request code 1005, where it is copied into the cache and
            // restored.
            case R.id.menu_settings_restore_upload:
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("*/*");
                this.startActivityForResult(intent, 1005);
                return true;
            case R.id.menu_settings_backup_clear:
                clearAllData();
                return true;
            // Up navigation puts a new SettingsListFragment into main_content. The current
            // fragment there is removed only if it is visible, and the tablet flag is carried
            // forward in the new fragment's arguments.
            case android.R.id.home:
                FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
                Fragment settingsFragment = this.getFragmentManager().findFragmentById(R.id.main_content);
                if ( settingsFragment != null && settingsFragment.isVisible() ) {
                    transaction.remove(settingsFragment);
                }
                Bundle args = new Bundle();
                args.putBoolean("IS_TABLET", this.isTablet);
                settingsFragment = new SettingsListFragment();
                settingsFragment.setArguments(args);
                transaction.add(R.id.main_content, settingsFragment, "settingsListFragment");
                transaction.commit();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Wires the two buttons and the Drive switch, and fills the last-backup label from Drive when
     * Drive backups are on. If the activity was launched with a VIEW or SEND intent, the restore
     * confirmation is shown at once, before the rest of the view is set up.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings_backup, container, false);

        this.backupButton = view.findViewById(R.id.btn_backup_now);
        View.OnClickListener saveClicked = new View.OnClickListener() {
            public void onClick(View v) {
                startBackup();
            }
        };
        this.backupButton.setOnClickListener(saveClicked);

        this.restoreButton = view.findViewById(R.id.btn_restore);
        View.OnClickListener restoreClicked = new View.OnClickListener() {
            public void onClick(View v) {
                showRestoreOptions();
            }
        };
        this.restoreButton.setOnClickListener(restoreClicked);

        // A VIEW or SEND launch means the intent carries the file to restore. RestoreTask later
        // reads it from the intent's data URI or from EXTRA_STREAM.
        Intent intent = this.activity.getIntent();
        if ( intent.getAction() != null &&
                (intent.getAction().equals(Intent.ACTION_VIEW) || intent.getAction().equals(Intent.ACTION_SEND)) ) {
            confirmRestoreFromIntent();
        }

        this.titleView = view.findViewById(R.id.title);
        this.titleView.setText(getString(R.string.settings_backup_heading));
        this.lastBackupView = view.findViewById(R.id.lbl_last_backup);

        this.driveSwitch = view.findViewById(R.id.toggle_drive_backup);
        // A click listener rather than a checked-change listener, so the setChecked calls made
        // elsewhere do not trigger it. Switching on goes through requestDriveSignIn, which writes
        // the preference only once Drive access is confirmed. Switching off writes false at once.
        this.driveSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( driveSwitch.isChecked() ) {
                    requestDriveSignIn(1006);
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("DRIVE_BACKUPS_ENABLED", driveSwitch.isChecked());
                    editor.commit();
                }
            }
        });

        // The switch mirrors the stored preference, which defaults to false, so it shows off until
        // Drive backups have been enabled.
        boolean enabled = this.preferences.getBoolean("DRIVE_BACKUPS_ENABLED", false);
        this.driveSwitch.setChecked(enabled);

        boolean isEnabled = this.preferences.getBoolean("DRIVE_BACKUPS_ENABLED", false);
        if ( enabled && !isEnabled ) {
            requestDriveSignIn(1006);
        }

        // Drive is queried for the latest backup only when Drive backups are on; otherwise the
        // label keeps the text from the layout.
        if ( isEnabled ) {
            updateLastBackupLabel();
        }
        return view;
    }

    /**
     * Each known request code resumes the flow that asked for permission, and the grant results do
     * not change which flow runs. 1002 retries the backup, 1003 and 1008 reopen the restore
     * options, 1004 reopens the restore confirmation, and 1009 enables Drive backups and schedules
     * the daily alarm. Any other code goes to the superclass.
     */
    @Override
    @SuppressLint("SwitchIntDef")
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        if ( requestCode == 1002 ) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if ( permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {

                }
            }
            startBackup();
        } else if ( requestCode == 1008 ) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if ( permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {

                }
            }
            showRestoreOptions();
        } else if ( requestCode == 1003 ) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if ( permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) ) {

                } else if ( permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) ) {

                } else if ( permission.equals(Manifest.permission.READ_CONTACTS) ) {

                }
            }
            showRestoreOptions();
        } else if ( requestCode == 1004 ) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if ( permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) ) {

                } else if ( permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) ) {

                } else if ( permission.equals(Manifest.permission.READ_CONTACTS) ) {

                }
            }
            confirmRestoreFromIntent();
        } else if ( requestCode == 1009 ) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if ( permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {

                }
            }
            // Turns on Drive backups and schedules BackupReceiver with RTC_WAKEUP, so the device
            // wakes for it. The first run is five minutes from now and later runs repeat every
            // INTERVAL_DAY. For example, if this runs at 10:00, the first broadcast is due around
            // 10:05.
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putBoolean("DRIVE_BACKUPS_ENABLED", true);
            editor.commit();

            this.driveSwitch.setChecked(true);

            Intent intent = new Intent(this.context, BackupReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 1, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, 5);
            AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Routes activity results by request code. 1005 is the document picker. 1006 is the sign-in
     * started by switching Drive backups on. 1007 is the sign-in started when a Drive restore
     * lacked access.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( requestCode == 1005 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            try {
                InputStream inputStream;

                // Virtual documents have no direct byte stream, so they are opened through a typed
                // asset descriptor instead of openInputStream.
                if ( isVirtualFile(uri) ) {
                    TaskUtils.logDebug("Virtual file detected");
                    inputStream = openVirtualFile(uri, "*/*");
                } else {
                    inputStream = this.activity.getContentResolver().openInputStream(uri);
                }
                // The picked content is copied into the cache as tmp-import-backup.xml because
                // RestoreTask restores from a file path, not from a content URI. Each import
                // overwrites the previous copy.
                File backupFile = new File(this.activity.getCacheDir(), "tmp-import-backup.xml");
                try (InputStream input = inputStream; OutputStream outputStream = new FileOutputStream(backupFile)) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ( (read = inputStream.read(buffer)) != -1 ) {
                        outputStream.write(buffer, 0, read);
                    }
                    outputStream.flush();
                }

                inputStream.close();

                TaskUtils.logDebug("Restore from file: " + backupFile.getAbsolutePath());
                this.progressDialog = new ProgressDialog(this.activity);
                this.progressDialog.setMessage(this.getString(R.string.restore_activity));
                this.progressDialog.setIndeterminate(true);
                this.progressDialog.show();

                // RestoreTask gets the cached copy's path. If the activity itself was launched
                // with VIEW or SEND, RestoreTask reads the intent's URI instead and does not use
                // this path.
                new RestoreTask().execute(backupFile.getAbsolutePath());
            } catch (final FileNotFoundException e) {
                TaskUtils.logException("File not found: " + uri.getPath(), e);
                Toast.makeText(this.context, this.getString(R.string.backup_restore_failed), Toast.LENGTH_SHORT).show();
            } catch (final IOException e) {
                TaskUtils.logException("IO Exception creating cached backup file", e);
                Toast.makeText(this.context, this.getString(R.string.backup_restore_failed), Toast.LENGTH_SHORT).show();
            }
        } else if ( requestCode == 1006 ) {
            if ( resultCode == Activity.RESULT_OK && data != null ) {
                this.handleSignInResult(data, false);
            } else {
                this.driveSwitch.setChecked(false);
            }
        } else if ( requestCode == 1007 ) {
            if ( resultCode == Activity.RESULT_OK && data != null ) {
                this.handleSignInResult(data, true);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes the local backup on a worker thread and, when the Drive switch is on and the network
     * is available, starts the Drive upload. uploadStarted is written on the worker thread and
     * read in onPostExecute, which runs only after doInBackground returns.
     */
    private class BackupTask extends AsyncTask<Void, Void, Boolean> {
        private boolean uploadStarted;

        @Override
        protected Boolean doInBackground(Void... answerIds) {
            return createBackupInBackground(answerIds);
        }

        protected Boolean createBackupInBackground(Void... nothing) {
            BackupManager backupManager = new BackupManager();
            // Names follow 1-<epoch millis>-backup.xml. The dialogs and the last-backup label
            // split names on '-' and parse the second part, so 1-1234567890123-backup.xml yields
            // the timestamp 1234567890123.
            String filename = "1-" + System.currentTimeMillis() + "-backup.xml";
            TaskUtils.logDebug("Creating backup file: " + filename);
            boolean success = true;
            try {
                backupManager.backup(context, filename);
            } catch (IOException e) {
                TaskUtils.logException("IOException backing up database", e);
                success = false;
            }

            // driveSwitch is read from the worker thread. uploadBackupToDrive only registers
            // asynchronous Drive tasks, so a true return means the upload has started, not that it
            // has finished.
            if ( success && driveSwitch.isChecked() && TaskUtils.isNetworkAvailable(context) ) {
                // false here means the Drive app-folder scope is missing. The local backup already
                // exists, but the task reports failure, and onPostExecute turns that into the
                // no-permission toast.
                if ( !uploadBackupToDrive(filename) ) {
                    return false;
                }
                uploadStarted = true;
            }
            return success;
        }

        /**
         * Runs on the UI thread. On failure it checks the last signed-in account for the Drive
         * app-folder scope to choose the toast, so a local IOException while Drive access is
         * granted also shows the generic upload-failed message.
         */
        protected void onBackupFinished(Boolean result) {
            super.onPostExecute(result);
            if ( !uploadStarted && progressDialog != null && progressDialog.isShowing() ) {
                progressDialog.dismiss();
            }

            if ( !result ) {
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
                if ( !GoogleSignIn.hasPermissions(account, new Scope(Scopes.DRIVE_APPFOLDER)) ) {
                    Toast.makeText(context, getString(R.string.backup_upload_failed_nopermission), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, getString(R.string.backup_upload_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onBackupFinished(result);
        }
    }

    /**
     * Syncs the account stored in CURRENT_ACCOUNT_ID and records the outcome in LAST_SYNC_RESULT:
     * 0 for a normal sync, 1 for an auth failure, 2 for a permissions failure. Other results and
     * any exception leave the previous value in place.
     */
    private class SyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... answerIds) {
            return syncInBackground(answerIds);
        }

        protected Void syncInBackground(Void... nothing) {

            SharedPreferences preferences = TaskUtils.getSettingsPreferences(context);

            // A stored id of -1 or any other non-positive id skips the sync entirely;
            // onPostExecute still dismisses the dialog.
            int accountId = preferences.getInt("CURRENT_ACCOUNT_ID", -1);
            if ( accountId > 0 ) {
                TaskDao taskDao = TaskDao.getInstance(context);
                String accountName = taskDao.getAccountName(accountId);
                taskDao.release();

                // A null name means no account matches the id, so nothing is synced.
                if ( accountName != null ) {
                    GoogleSyncHandler syncHandler = new GoogleSyncHandler(context, (TasksApplication) activity.getApplication(), accountId, false);

                    try {
                        GoogleSyncHandler.SyncResult syncResult = syncHandler.sync();
                        if ( syncResult == GoogleSyncHandler.SyncResult.SYNCED_NORMAL ) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt("LAST_SYNC_RESULT", 0);
                                editor.commit();
                        } else if ( syncResult == GoogleSyncHandler.SyncResult.SYNCED_AUTH_FAILED ) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt("LAST_SYNC_RESULT", 1);
                                editor.commit();
                        } else if ( syncResult == GoogleSyncHandler.SyncResult.SYNCED_PERMISSIONS_FAILURE ) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt("LAST_SYNC_RESULT", 2);
                                editor.commit();
                        }
                    } catch (Exception e) {

                    }
                }
            }
            return null;
        }

        /**
         * Dismisses without a null check; the dialog was created in onOptionsItemSelected before
         * this task was started.
         */
        protected void onSyncFinished(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Void result) {
            onSyncFinished(result);
        }
    }

    /**
     * Restores from one of two sources: the launching intent's URI when the activity was opened
     * with VIEW or SEND, otherwise the path passed to execute. It then optionally fetches
     * attachments and reindexes tasks. onPostExecute picks a current account, refreshes widgets
     * and may ask for permissions.
     */
    class RestoreTask extends AsyncTask<String, Void, Boolean> {
        private RestoreTask() {}

        @Override
        protected Boolean doInBackground(String... answerIds) {
            return restoreInBackground(answerIds);
        }

        protected Boolean restoreInBackground(String... filename) {

            boolean result;

            try {
                File tempFile = null;
                InputStream inputStream;
                Intent intent = activity.getIntent();
                // This check outranks the execute argument, so any restore started while the
                // activity carries a VIEW or SEND intent reads from that intent.
                if ( intent.getAction() != null && (intent.getAction().equals(Intent.ACTION_VIEW) || intent.getAction().equals(Intent.ACTION_SEND)) ) {
                    Uri uri = intent.getData();
                    // SEND intents carry the file in EXTRA_STREAM rather than in the data URI, so
                    // the extra is used when getData returns null.
                    if ( uri == null ) {
                        uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        TaskUtils.logDebug("uri data is null");
                    }

                    if ( isVirtualFile(uri) ) {
                        inputStream = openVirtualFile(uri, "*/*");
                    } else {
                        inputStream = activity.getContentResolver().openInputStream(uri);
                    }

                    try {
                        // The stream is copied into the cache so that BackupManager.restore can
                        // work on a File. The finally block closes the input even if the copy
                        // throws.
                        tempFile = new File(activity.getCacheDir(), "tmp-import-backup.xml");
                        int read;
                        try (OutputStream outputStream = new FileOutputStream(tempFile)) {
                            byte[] buffer = new byte[4096];
                            while ((read = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, read);
                            }
                            TaskUtils.logDebug("Read " + read + " bytes from file, created: " + tempFile.getName());
                            outputStream.flush();
                        }
                    } finally {
                        inputStream.close();
                    }
                } else if ( filename != null ) {
                    // Otherwise the path handed to execute is used, such as the picker's cache
                    // copy or a file in the backup directory.
                    tempFile = new File(filename[0]);
                }

                BackupManager backupManager = new BackupManager();
                // If BackupManager cannot restore the file, TaskImporter is tried next, and a
                // non-zero return from importTasks makes the restore count as successful. Both
                // steps run on the worker thread.
                result = backupManager.restore(context, tempFile);

                if ( !result ) {
                    TaskImporter taskImporter = new TaskImporter();
                    if ( taskImporter.importTasks(context) != 0 ) {
                        result = true;
                    } else {
                        result = false;
                    }
                }

                TaskDao taskDao = TaskDao.getInstance(context);
                if ( pendingDriveRestore ) {
                    // Fetch attachment files that are missing locally from Drive
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
                    if ( GoogleSignIn.hasPermissions(account, new Scope(Scopes.DRIVE_APPFOLDER)) ) {
                        GoogleAccountCredential credential = new AccountManager2(context).getCredential(account);
                        Drive driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                                .setRootUrl(preferences.getString("DRIVE_ROOT_URL", Drive.DEFAULT_ROOT_URL))
                                .setApplicationName("Taskary").build();
                        DriveBackupClient driveClient = new DriveBackupClient(driveService);

                        List<TaskFile> taskFiles = taskDao.getTaskFiles();
                        for ( TaskFile taskFile : taskFiles) {
                            // Files with a sync state of 2 or higher, and files whose task no
                            // longer exists, are skipped. Of the rest, only files missing on disk
                            // are searched for by name in Drive.
                            if ( taskFile.getSyncState() >= 2 || taskDao.getTask(taskFile.getTaskId()) == null ) {
                                continue;
                            }
                            File localFile = new File(taskFile.getPath());
                            if ( !localFile.exists() ) {
                                Task<FileList> fileListTask = driveClient.listFilesByName(taskFile.getName(), null);
                                // The search and download finish asynchronously, after this task
                                // has returned. DriveRestoreListener downloads the first match and
                                // DriveFileDownloadListener saves the new local path.
                                fileListTask.addOnSuccessListener(new DriveRestoreListener(BackupSettingsFragment.this, taskFile, driveClient, taskDao));
                            }
                        }
                    }
                }

                // noLocalIds becomes true if any task returned by getTasksFiltered(false, false)
                // has a positive createdAt, and then every list skips reindexing. Example: tasks
                // with createdAt 0, 0 and 1234 give true, so no list is reindexed.
                boolean noLocalIds = false;
                List<Task2> allTasks = taskDao.getTasksFiltered(false, false);
                for ( Task2 task : allTasks ) {
                    if ( task.getCreatedAt() > 0 ) {
                        noLocalIds = true;
                    }
                }

                List<TaskList2> taskLists = taskDao.getAllLists();
                List<Account2> accounts = taskDao.getAccounts();

                for (TaskList2 taskList: taskLists) {
                    List<Task2> tasks = taskDao.getTasksForList(taskList.getId(), true);
                    if ( !noLocalIds ) {
                        TaskUtils.reindexTasks(taskDao, tasks);
                    }
                }

                // With no accounts, the tasks under list id -50 are reindexed as well, under the
                // same noLocalIds condition.
                if ( accounts.size() == 0 ) {
                    List<Task2> tasks = taskDao.getTasksForList(-50L, true);
                    if ( !noLocalIds ) {
                        TaskUtils.reindexTasks(taskDao, tasks);
                    }
                }
            } catch (final Exception e) {
                TaskUtils.logException("Exception restoring database: " + e.getMessage(), e);
                e.printStackTrace();
                result = false;
            }
            pendingDriveRestore = false;

            return result;
        }

        /**
         * Runs on the UI thread, shows the outcome toast and dismisses the dialog. This is what
         * closes the dialog that the Drive download and local restore paths left open.
         */
        protected void onRestoreFinished(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            if ( result ) {
                Toast.makeText(context, context.getString(R.string.backup_restore_successful), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, context.getString(R.string.backup_restore_failed), Toast.LENGTH_SHORT).show();
            }

            TaskDao taskDao = TaskDao.getInstance(context);
            List<Account2> accounts = taskDao.getAccounts();

            int accountId = preferences.getInt("CURRENT_ACCOUNT_ID", -1);
            // If no positive account id is stored and the restored data has accounts, the first
            // account returned becomes the current one.
            if ( accountId <= 0 ) {
                if ( accounts.size() > 0 ) {
                    Account2 account = accounts.get(0);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("CURRENT_ACCOUNT_ID", account.getId());
                    editor.commit();
                }
            }

            WidgetRefresher.broadcastAllRefreshes(activity);

            // checkPermissions returns true only when it has shown a permission dialog. Only when
            // it returns false and the activity was launched to restore an opened or shared file
            // does the activity clear its intent and finish; otherwise the screen stays open.
            if ( !checkPermissions(taskDao) ) {
                Intent intent = activity.getIntent();
                if ( intent.getAction() != null &&
                        (intent.getAction().equals(Intent.ACTION_VIEW) || intent.getAction().equals(Intent.ACTION_SEND)) ) {
                    activity.setIntent(null);
                    activity.finish();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onRestoreFinished(result);
        }
    }

    /**
     * Only document URIs can be virtual. For those, the first row's COLUMN_FLAGS is tested for
     * FLAG_VIRTUAL_DOCUMENT, and an empty cursor leaves flags at 0, which counts as not virtual.
     */
    private boolean isVirtualFile(Uri uri) {
        if ( !DocumentsContract.isDocumentUri(this.activity, uri) ) {
            return false;
        }

        Cursor cursor = this.activity.getContentResolver().query(uri, new String[] { DocumentsContract.Document.COLUMN_FLAGS }, null, null, null);
        int flags = 0;
        if ( cursor.moveToFirst() ) {
            flags = cursor.getInt(0);
        }
        cursor.close();
        return (flags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
    }

    private InputStream openVirtualFile(Uri uri, String mimeTypeFilter) throws IOException {
        ContentResolver contentResolver = this.activity.getContentResolver();

        String[] openableMimeTypes = contentResolver.getStreamTypes(uri, mimeTypeFilter);

        if ( openableMimeTypes == null || openableMimeTypes.length < 1 ) {
            throw new FileNotFoundException();
        }

        AssetFileDescriptor assetFileDescriptor = contentResolver.openTypedAssetFileDescriptor(uri, openableMimeTypes[0], null);

        return assetFileDescriptor.createInputStream();
    }

    /**
     * If the last signed-in account already holds the Drive app-folder scope, Drive backups are
     * enabled and the daily alarm is scheduled at once, whatever requestCode was passed. Otherwise
     * the sign-in UI is launched, and its result returns to onActivityResult under requestCode:
     * 1006 to enable backups, 1007 to restore.
     */
    private void requestDriveSignIn(int requestCode) {
        GoogleSignInAccount existingAccount = GoogleSignIn.getLastSignedInAccount(context);
        if ( GoogleSignIn.hasPermissions(existingAccount, new Scope(Scopes.DRIVE_APPFOLDER)) ) {
            new AccountManager2(context).getCredential(existingAccount);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("DRIVE_BACKUPS_ENABLED", true);
            editor.commit();
            scheduleDailyBackup();
        } else {
            GoogleSignInClient client = new AccountManager2(context).getSignInClient();

            /*
             * The result of the sign-in Intent is handled in onActivityResult.
             */
            startActivityForResult(client.getSignInIntent(), requestCode);
        }
    }

    /**
     * Resolves the account from the sign-in result asynchronously. On success Drive backups are
     * marked on, and either the Drive restore resumes or the daily alarm is scheduled. On failure
     * DRIVE_BACKUPS_ENABLED and DAILY_BACKUPS_ENABLED are both cleared, the switch is turned off
     * and a toast is shown.
     */
    private void handleSignInResult(final Intent result, final boolean isBackupRestore) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount googleAccount) {
                        new AccountManager2(context).getCredential(googleAccount);

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("DRIVE_BACKUPS_ENABLED", true);
                        editor.commit();

                        if ( isBackupRestore ) {
                            downloadLatestDriveBackup();
                        } else {
                            scheduleDailyBackup();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("TASKARY", "Unable to sign in.", e);

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("DRIVE_BACKUPS_ENABLED", false);
                        editor.putBoolean("DAILY_BACKUPS_ENABLED", false);
                        editor.commit();

                        driveSwitch.setChecked(false);

                        Toast.makeText(context, getString(R.string.drive_sign_in_failure), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Called from BackupTask's worker thread, so the DAO queries below run off the UI thread. It
     * returns false only when the Drive app-folder scope is missing. Otherwise it builds a Drive
     * client whose root URL can be overridden by DRIVE_ROOT_URL, starts the Drive work and returns
     * true at once.
     */
    private boolean uploadBackupToDrive(String filename) {

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if ( !GoogleSignIn.hasPermissions(account, new Scope(Scopes.DRIVE_APPFOLDER)) ) {
            TaskUtils.logDebug("Don't have permission to access Drive app data");
            return false;
        }

        GoogleAccountCredential credential = new AccountManager2(context).getCredential(account);
        Drive driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setRootUrl(preferences.getString("DRIVE_ROOT_URL", Drive.DEFAULT_ROOT_URL))
                .setApplicationName("Taskary").build();
        final DriveBackupClient driveClient = new DriveBackupClient(driveService);

        // The backup file is uploaded after the rollover ends, whether the rollover succeeds or
        // fails, so a failed rollover never blocks the upload.
        Task<Integer> task = driveClient.rolloverOldBackups();
        task.addOnSuccessListener(new OnSuccessListener<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                TaskUtils.logDebug("Rolled over " + result + " backup files in Google Drive");
                uploadFileToDrive(filename, driveClient);
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                TaskUtils.logException("Unable to rollover backups in Drive", e);
                uploadFileToDrive(filename, driveClient);
            }
        });

        // Each attachment whose task still exists is searched for by name in Drive and uploaded
        // only when no file with that name is found, so files already there are not uploaded
        // twice. These uploads run separately from the backup upload and only log their outcome.
        TaskDao taskDao = TaskDao.getInstance(context);
        List<TaskFile> taskFiles = taskDao.getTaskFiles();
        for ( TaskFile taskFile : taskFiles) {
            if ( taskDao.getTask(taskFile.getTaskId()) == null ) {
                continue;
            }
            final File localFile = new File(taskFile.getPath());
            final Task<FileList> fileListTask = driveClient.listFilesByName(taskFile.getName(), null);
            fileListTask.addOnSuccessListener(new OnSuccessListener<FileList>() {
                @Override
                public void onSuccess(FileList result) {
                    if ( result.getFiles().size() == 0 ) {
                        Task<com.google.api.services.drive.model.File> uploadFileTask = driveClient.uploadFile(localFile, taskFile.getMimeType());
                        uploadFileTask.addOnSuccessListener(new OnSuccessListener<com.google.api.services.drive.model.File>() {
                            @Override
                            public void onSuccess(com.google.api.services.drive.model.File driveFile) {
                                TaskUtils.logDebug("File backed up to Drive: " + driveFile.getName());
                            }
                        });
                        uploadFileTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                TaskUtils.logException("Can't backup file to Drive: " + taskFile.getName(), e);
                            }
                        });
                    } else {
                        TaskUtils.logDebug("File already exists in drive: " + taskFile.getName());
                    }
                }
            });
            fileListTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    TaskUtils.logException("Error querying for drive file: " + taskFile.getName(), e);
                }
            });
        }
        return true;
    }

    /**
     * Rebuilds the backup's path from the backup directory and the filename BackupTask wrote. The
     * listeners run on the main thread, so they can dismiss the dialog that BackupTask left open
     * for the upload and show a toast.
     */
    private void uploadFileToDrive(String filename, DriveBackupClient driveClient) {
        final File backupFile = new File(new BackupManager().getBackupDirectory(context), filename);
        driveClient.uploadBackup(backupFile).addOnSuccessListener(new OnSuccessListener<com.google.api.services.drive.model.File>() {
            @Override
            public void onSuccess(com.google.api.services.drive.model.File driveFile) {
                if ( progressDialog != null && progressDialog.isShowing() ) {
                    progressDialog.dismiss();
                }
                Toast.makeText(context, getString(R.string.backup_upload_success), Toast.LENGTH_SHORT).show();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if ( progressDialog != null && progressDialog.isShowing() ) {
                    progressDialog.dismiss();
                }
                TaskUtils.logException("Exception uploading file to drive: " + backupFile.getAbsolutePath(), e);
                Toast.makeText(context, context.getString(R.string.drive_upload_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Without the Drive app-folder scope it starts sign-in with code 1007 and returns; a
     * successful sign-in calls this method again. With access it lists the Drive backups: none
     * shows a toast, more than one opens chooseDriveBackup, and exactly one is downloaded and
     * restored directly.
     */
    private void downloadLatestDriveBackup() {

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if ( !GoogleSignIn.hasPermissions(account, new Scope(Scopes.DRIVE_APPFOLDER)) ) {
            requestDriveSignIn(1007);
            return;
        }

        GoogleAccountCredential credential = new AccountManager2(context).getCredential(account);
        Drive driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setRootUrl(preferences.getString("DRIVE_ROOT_URL", Drive.DEFAULT_ROOT_URL))
                .setApplicationName("Taskary").build();
        final DriveBackupClient driveClient = new DriveBackupClient(driveService);
        Task<FileList> task = driveClient.listBackups(null);
        task.addOnSuccessListener(new OnSuccessListener<FileList>() {
            @Override
            public void onSuccess(FileList fileList) {
                List<com.google.api.services.drive.model.File> fileResults;
                if ( fileList.getFiles().size() <= 0 ) {
                    TaskUtils.logDebug("No Backups found in Google Drive");
                    Toast.makeText(context, getString(R.string.drive_backup_restore_none_found), Toast.LENGTH_SHORT).show();
                } else {
                    if ( fileList.getFiles().size() > 1 ) {
                        chooseDriveBackup(fileList, driveClient);
                    } else {
                        fileResults = fileList.getFiles();
                        if ( fileResults.size() > 0 ) {
                            final com.google.api.services.drive.model.File driveFile = fileResults.get(0);
                            TaskUtils.logDebug("backup directory: " + new BackupManager().getBackupDirectory(context).exists());
                            TaskUtils.logDebug("Storage Permission: " + checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                            // The download goes into the local backup directory under its Drive
                            // name, replacing any local file with the same name.
                            final File localFile = new File(new BackupManager().getBackupDirectory(context), driveFile.getName());
                            progressDialog = new ProgressDialog(activity);
                            progressDialog.setMessage(getString(R.string.restore_activity));
                            progressDialog.setIndeterminate(true);
                            progressDialog.show();

                            TaskUtils.logDebug("Downloading backup " + driveFile.getName() + " from Google Drive");
                            // The dialog shown above stays open through the download.
                            // RestoreTask's onPostExecute dismisses it after a successful
                            // download; the failure listener dismisses it otherwise.
                            Task<Boolean> task = driveClient.downloadFile(driveFile.getId(), localFile);
                            task.addOnSuccessListener(new OnSuccessListener<Boolean>() {
                                @Override
                                public void onSuccess(Boolean result) {
                                    if (result) {
                                        pendingDriveRestore = true;
                                        new RestoreTask().execute(localFile.getAbsolutePath());
                                    }
                                }
                            });
                            task.addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    TaskUtils.logException("Unable to download backup file: " + driveFile.getName(), e);
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    Toast.makeText(context, getString(R.string.drive_restore_failed), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            Toast.makeText(context, getString(R.string.drive_backup_restore_none_found), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                TaskUtils.logException("Unable to list backups in Drive", e);
                Toast.makeText(context, getString(R.string.drive_restore_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds one label per Drive backup from the timestamp in its name, shown as month-day plus a
     * time in the device's 12- or 24-hour setting. For example, 1-1234567890123-backup.xml is
     * labelled from 1234567890123. The list opens on row 0, and selectedIndex is reset to match.
     */
    private void chooseDriveBackup(FileList fileList, final DriveBackupClient driveClient) {
        final List<com.google.api.services.drive.model.File> fileResults = fileList.getFiles();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.activity);
        String[] items = new String[fileResults.size()];
        int defaultIndex = items.length-1;
        int index = 0;
        for ( com.google.api.services.drive.model.File file: fileResults) {
            String[] parts = file.getName().split("-");
            if ( parts.length > 1 ) {
                long timestamp = Long.parseLong(parts[1]);
                items[index] = TaskUtils.formatDateMonthDay(timestamp) + " " + TaskUtils.formatTime(timestamp, TaskUtils.is24HourFormat(context));
                if ( file.getName().startsWith("1-") ) {
                    defaultIndex = index;
                }
                index++;
            }
        }

        selectedIndex = 0;
        builder.setTitle(getString(R.string.backup_file_choose))
                .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        selectedIndex = which;
                    }});

        builder.setPositiveButton(this.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(getString(R.string.restore_activity));
                progressDialog.setIndeterminate(true);
                progressDialog.show();

                // The chosen row indexes straight into fileResults, so labels and files must stay
                // in the same order.
                final com.google.api.services.drive.model.File driveFile = fileResults.get(selectedIndex);
                File backupDirectory = new BackupManager().getBackupDirectory(context);
                final File localFile = new File(backupDirectory.getAbsolutePath() + "/" + driveFile.getName());
                Task<Boolean> task = driveClient.downloadFile(driveFile.getId(), localFile);
                task.addOnSuccessListener(new OnSuccessListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        if (result) {
                            pendingDriveRestore = true;
                            new RestoreTask().execute(localFile.getAbsolutePath());
                        }
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        TaskUtils.logException("Unable to download backup file: " + driveFile.getName(), e);
                        if ( progressDialog != null && progressDialog.isShowing() ) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(context, getString(R.string.drive_restore_failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        builder.create().show();
    }

    /**
     * Non-cancelable confirmation for a VIEW or SEND launch. Yes calls restoreBackup(false), which
     * sees the same intent and restores straight from its URI; No only closes the dialog and
     * leaves the screen open.
     */
    private void confirmRestoreFromIntent() {
        MaterialAlertDialogBuilder builder1 = new MaterialAlertDialogBuilder(this.activity);
        builder1.setTitle(this.getString(R.string.import_confirm_title));
        builder1.setMessage(this.getString(R.string.backup_restore_confirm));
        builder1.setCancelable(false);
        builder1.setPositiveButton(
                this.getString(R.string.button_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        restoreBackup(false);
                        dialog.cancel();
                    }
                });

        builder1.setNegativeButton(
                this.getString(R.string.button_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder1.create().show();
    }

    /**
     * Without Drive access the label shows the "none" text. Otherwise it lists the Drive backups
     * and shows the timestamp parsed from the first file's name, in the listing's own order. A
     * listing failure falls back to "none", and a name without a '-' leaves the label unchanged.
     */
    private void updateLastBackupLabel() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if ( !GoogleSignIn.hasPermissions(account, new Scope(Scopes.DRIVE_APPFOLDER)) ) {
            this.lastBackupView.setText(this.getString(R.string.menu_settings_backup_last_none));
            return;
        }

        GoogleAccountCredential credential = new AccountManager2(context).getCredential(account);
        Drive driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setRootUrl(preferences.getString("DRIVE_ROOT_URL", Drive.DEFAULT_ROOT_URL))
                .setApplicationName("Taskary").build();
        final DriveBackupClient driveClient = new DriveBackupClient(driveService);

        Task<FileList> task = driveClient.listBackups(null);
        task.addOnSuccessListener(new OnSuccessListener<FileList>() {
            @Override
            public void onSuccess(FileList fileList) {
                List<com.google.api.services.drive.model.File> fileResults;
                if ( fileList.size() > 0 ) {
                    fileResults = fileList.getFiles();
                    if (fileResults.size() > 0) {
                        com.google.api.services.drive.model.File file = fileResults.get(0);
                        if ( file.getName() != null ) {
                            String[] parts = file.getName().split("-");
                            if ( parts.length > 1 ) {
                                long timestamp = Long.parseLong(parts[1]);
                                String date = TaskUtils.formatDateMonthDay(timestamp) + " " + TaskUtils.formatTime(timestamp, TaskUtils.is24HourFormat(context));
                                lastBackupView.setText(getString(R.string.menu_settings_backup_last) + " " + date);
                            }
                        }
                    }
                }
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                lastBackupView.setText(getString(R.string.menu_settings_backup_last_none));
            }
        });
    }

    /**
     * Row 0 restores from Drive, unless the activity was opened with a shared file. Row 1 lists the
     * backups on this device (the menu's restore item opens the document picker, whose result
     * arrives as 1005). selectedIndex is reset so it matches the pre-checked row 0.
     */
    private void showRestoreOptions() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.getActivity());
        String[] items = new String[] { this.getString(R.string.import_intent_upload), this.getString(R.string.import_intent_local) };
        selectedIndex = 0;
        builder.setTitle(this.getString(R.string.restore_choose_title))
                .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        selectedIndex = which;
                    }});

        builder.setPositiveButton(this.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if ( selectedIndex == 0 ) {
                    restoreBackup(true);
                } else {
                    restoreBackup(false);
                }
            }
        });

        builder.setNegativeButton(
                R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * After confirmation, every list loses its remote id and is marked dirty, and every task in it
     * loses its owner and is archived. Each change is written back through the DAO on the UI
     * thread. Rows are updated here, not deleted.
     */
    private void clearAllData() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.getActivity());
        builder.setMessage(this.getString(R.string.backup_clear_message));
        builder.setPositiveButton(this.getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                TaskDao taskDao = TaskDao.getInstance(context);

                List<TaskList2> allLists = taskDao.getAllLists();
                for ( TaskList2 taskList: allLists ) {
                    taskList.setRemoteId(null);
                    taskList.setDirty(true);
                    taskDao.updateList(taskList);

                    List<Task2> tasks = taskDao.getTasksForList(taskList.getId(), true);
                    for ( Task2 task: tasks ) {
                        task.setOwner(null);
                        task.setArchived(true);
                        taskDao.updateTask(task);
                    }
                }

                dialog.dismiss();
                Toast.makeText(context, getString(R.string.backup_clear_success), Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton(this.getString(R.string.button_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Lists the backup directory's files whose names contain '-' and end in backup.xml, labels
     * them by the timestamp in the name, and shares the chosen one. If the directory is null or
     * has no matching file, no dialog appears.
     */
    private void shareBackupFile() {
        this.selectedBackupFile = null;
        FilenameFilter fileNameFilter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.contains("-") && name.endsWith("backup.xml");
            }
        };

        File backupDirectory = new BackupManager().getBackupDirectory(this.context);
        if ( backupDirectory != null ) {
            final String[] list = backupDirectory.list(fileNameFilter);
            if ( list != null && list.length > 0 ) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.getActivity());
                String[] items = new String[list.length];
                // Starts on the last row and moves to every row whose name starts with "1-", so
                // the last such row is pre-checked. Example: [1-100-backup.xml, 2-200-backup.xml]
                // gives 0.
                int defaultIndex = items.length-1;
                int index = 0;
                for ( String listItem: list ) {
                    String[] parts = listItem.split("-");
                    if ( parts.length > 1 ) {
                        long timestamp = Long.parseLong(parts[1]);
                        items[index] = TaskUtils.formatDateMonthDay(timestamp) + " " + TaskUtils.formatTime(timestamp, TaskUtils.is24HourFormat(context));
                        if ( listItem.startsWith("1-") ) {
                            defaultIndex = index;
                        }
                        index++;
                    }
                }
                builder.setTitle(this.getString(R.string.share_backup_title))
                        .setSingleChoiceItems(items, defaultIndex, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                selectedBackupFile = list[which];
                            }});

                builder.setPositiveButton(this.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // With no tap, the last name in the array is shared. File.list promises no
                        // order, so "last" means last as the directory listing returned it.
                        if ( selectedBackupFile == null ) {
                            selectedBackupFile = list[list.length - 1];
                        }
                        TaskUtils.logDebug("Selected backup file: " + selectedBackupFile);
                        File directory = new BackupManager().getBackupDirectory(context);
                        File backupFile = new File(directory.getAbsolutePath() + "/" + selectedBackupFile);
                        // FileProvider issues a content URI for this authority; the
                        // read-permission flag below lets the receiving app open it.
                        Uri uri = FileProvider.getUriForFile(activity, "com.taltano.tasks.fileprovider", backupFile);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.setType(context.getContentResolver().getType(uri));
                        startActivity(Intent.createChooser(intent, "Share Backup file"));
                    }
                });

                builder.create().show();
            }
        }
    }

    /**
     * Picks the restore source. A VIEW or SEND launch always restores from the intent. Otherwise
     * internal=true starts the Drive restore and false lists the local backups. If the backup
     * directory is null, nothing happens.
     */
    private void restoreBackup(boolean internal) {
        Intent intent = this.activity.getIntent();
        if ( intent.getAction() != null &&
                ( intent.getAction().equals(Intent.ACTION_VIEW) || intent.getAction().equals(Intent.ACTION_SEND) )
            ) {
            this.progressDialog = new ProgressDialog(this.activity);
            this.progressDialog.setMessage(this.getString(R.string.restore_activity));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.show();
            // The argument is null because, for this launch, RestoreTask reads the file from the
            // intent instead.
            new RestoreTask().execute((String) null);
        } else {
            if ( internal ) {
                downloadLatestDriveBackup();
                return;
            }
            FilenameFilter fileNameFilter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    if ( !name.contains("-") || !name.endsWith("backup.xml") ) {
                        return false;
                    }
                    return true;
                }
            };

            BackupManager backupManager = new BackupManager();
            final File backupDirectory = backupManager.getBackupDirectory(this.context);
            if ( backupDirectory != null ) {
                final String[] list = backupDirectory.list(fileNameFilter);
                if ( list != null && list.length > 0 ) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.getActivity());
                    String[] items = new String[list.length];
                    // Ends on the last row whose name starts with "1-", or on the last row if none
                    // does. Example: [2-111-backup.xml, 1-222-backup.xml, 1-333-backup.xml] moves
                    // to 1 and then 2, so row 2 is pre-checked.
                    int defaultIndex = items.length-1;
                    int index = 0;
                    for ( String listItem: list ) {
                        String[] parts = listItem.split("-");
                        if ( parts.length > 1 ) {
                            long timestamp = Long.parseLong(parts[1]);
                            items[index] = TaskUtils.formatDateMonthDay(timestamp) + " " + TaskUtils.formatTime(timestamp, TaskUtils.is24HourFormat(context));
                            if ( listItem.startsWith("1-") ) {
                                defaultIndex = index;
                            }
                            index++;
                        }
                    }
                    // Seeding the choice with the pre-checked name keeps selectedBackupFile in
                    // step with the checked row before any tap; each tap overwrites it.
                    selectedBackupFile = list[defaultIndex];
                    builder.setTitle(this.getString(R.string.backup_file_choose))
                            .setSingleChoiceItems(items, defaultIndex, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    selectedBackupFile = list[which];
                                }});

                    builder.setPositiveButton(this.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // OK without tapping a row restores the pre-checked row.
                            if ( selectedBackupFile == null ) {
                                selectedBackupFile = list[0];
                            }
                            TaskUtils.logDebug("Selected backup file: " + selectedBackupFile);
                            progressDialog = new ProgressDialog(activity);
                            progressDialog.setMessage(getString(R.string.restore_activity));
                            progressDialog.setIndeterminate(true);
                            progressDialog.show();
                            String filename = backupDirectory.getAbsolutePath() + "/" + selectedBackupFile;
                            new RestoreTask().execute(filename);
                        }
                    });

                    builder.create().show();
                } else {
                    this.progressDialog = new ProgressDialog(this.activity);
                    this.progressDialog.setMessage(this.getString(R.string.restore_activity));
                    this.progressDialog.setIndeterminate(true);
                    this.progressDialog.show();
                    // With no matching file, a plain backup.xml in the backup directory is tried.
                    // The outcome then depends on BackupManager.restore and the TaskImporter
                    // fallback.
                    new RestoreTask().execute(backupDirectory.getAbsolutePath() + "/backup.xml");
                }
            }
        }
    }

    /**
     * Returns true exactly when it shows a permission dialog, which keeps the screen open in
     * onRestoreFinished. It checks whether the restored data links locations and task contacts.
     * Location permission counts as missing only when TaskUtils.isLegacyAndroid() is true and
     * neither coarse nor fine location is granted.
     */
    private boolean checkPermissions(TaskDao taskDao) {
        boolean locationsLinked = false;
        boolean contactsLinked = false;

        if ( taskDao.getLocations().size() > 0 ) {
            locationsLinked = true;
        }
        List<?> taskContacts = taskDao.getTaskContacts();
        if (taskContacts.size() > 0 ) {
            contactsLinked = true;
        }

        // When both are linked, the dialog asks for exactly what is missing: all three
        // permissions, only contacts, or only location. If nothing is missing, it falls through to
        // false.
        if ( locationsLinked && contactsLinked ) {
            boolean needPermissionContacts = false;
            boolean needPermissionLocation = false;

            if ( contactsLinked && checkSelfPermission(this.activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ) {
                needPermissionContacts = true;
            }

            if ( locationsLinked && TaskUtils.isLegacyAndroid() && checkSelfPermission(this.activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(this.activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
                needPermissionLocation = true;
            }

            if ( needPermissionContacts && needPermissionLocation ) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.activity);
                builder.setMessage("Your data has contacts and locations linked to your Tasks. You need to grant permission to access contacts and location to support this")
                        .setPositiveButton(this.getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                requestPermissions(allPermissions, 1003);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(context.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
                return true;
            } else if ( needPermissionContacts ) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.activity);
                builder.setMessage("Your data has contacts linked to your Tasks. You need to grant permission to access contacts to continue")
                        .setPositiveButton(this.getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                requestPermissions(contactPermissions, 1003);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(context.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
                return true;
            } else if ( needPermissionLocation ) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.activity);
                builder.setMessage("Your data has locations linked to your Tasks. You need to grant permission to access locations to continue")
                        .setPositiveButton(this.getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                requestPermissions(locationPermissions, 1003);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(context.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
                return true;
            }
        } else if ( contactsLinked ) {
            // Only contacts are linked, so only READ_CONTACTS matters, and it is requested only
            // when not yet granted.
            if ( checkSelfPermission(this.activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.activity);
                builder.setMessage("Your data has contacts linked to your Tasks. You need to grant permission to access contacts to continue")
                        .setPositiveButton(this.getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                requestPermissions(contactPermissions, 1003);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(this.context.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
                return true;
            }
        } else if ( locationsLinked && TaskUtils.isLegacyAndroid() && checkSelfPermission(this.activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(this.activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.activity);
            builder.setMessage("Your data has locations linked to your Tasks. You need to grant permission to access locations to continue")
                    .setPositiveButton(this.getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            requestPermissions(locationPermissions, 1003);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(this.context.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
            return true;
        }
        return false;
    }

    /**
     * Uses an explicit, package-scoped, immutable broadcast with request code 1 and
     * FLAG_UPDATE_CURRENT, so each call yields the same PendingIntent and setRepeating replaces
     * the alarm already set for it. The first run is five minutes from now, then every
     * INTERVAL_DAY with RTC_WAKEUP; a call at 09:00 first fires near 09:05.
     */
    private void scheduleDailyBackup() {
        Intent intent = new Intent(this.context, BackupReceiver.class);
        intent.setPackage(this.context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 5);
        TaskUtils.logDebug("Setting alarm for daily backup: " + TaskUtils.formatTime(calendar.getTimeInMillis(), true));
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * The dialog opened here is dismissed by the Drive upload callbacks, or by BackupTask when no
     * upload starts.
     */
    private void startBackup() {
        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setMessage(this.getString(R.string.backup_activity));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.show();
        new BackupTask().execute((Void) null);
    }
}
