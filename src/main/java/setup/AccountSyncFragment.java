/*
 * Setup screen that connects a Google account and runs a first sync of task lists and tasks.
 * Tapping connect calls startSync. With no saved CURRENT_ACCOUNT_ID it signs out and opens Google
 * sign-in (request 1), and onActivityResult stores the new account id and calls startSync again.
 * That second call shows a progress dialog and runs SyncTask in the background, which records
 * LAST_SYNC_RESULT in the SETTINGS preferences, starts TasksWebService, and on success moves
 * SetupActivity on to account setup. The syncing flag lets onResume bring back the dialog that
 * onPause and onStop dismiss.
 */
package setup;

import app.tasks.db.Account2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskList2;
import app.tasks.db.TaskLog;

import app.schedule.AccountManager2;
import app.schedule.TaskUtils;

import app.sync.GoogleSyncHandler;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.taltano.tasks.R;
import com.taltano.tasks.TasksApplication;
import com.taltano.tasks.receiver.TasksSyncReceiver;
import com.taltano.tasks.service.TasksWebService;
import com.taltano.tasks.setup.SetupActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.util.Calendar;

public class AccountSyncFragment extends Fragment {
    private static final String[] ACCOUNT_PERMISSIONS = new String[]{"android.permission.GET_ACCOUNTS"};
    private Activity activity;
    /**
     * Gate for startSync, set by the connect button or by a granted GET_ACCOUNTS result for
     * request 4, and never cleared in this class.
     */
    private boolean accountsPermitted;
    private Button connectButton;
    private Context context;
    private Button nextButton;
    private int pendingRequestCode = 0;
    private ProgressDialog progressDialog;
    /**
     * True from the start of a sync until onSyncFinished; onResume reads it to show the progress
     * dialog again.
     */
    private boolean syncing = false;

    /**
     * Runs the sync off the main thread and returns 0 for success or 2 for failure; only 0
     * completes setup in onSyncFinished.
     */
    private class SyncTask extends AsyncTask<Account2, Void, Integer> {
        /**
         * Only the first account is used. Lists are synced first and tasks only if that returned
         * SYNCED_NORMAL, so the final status comes from whichever step ended the chain.
         */
        protected Integer performSync(Account2... accounts) {
            TaskLog.debug("Calling GoogleSyncHandler from Main with account: " + accounts[0].getName());
            try {
                // Anything in this block that throws UserRecoverableAuthIOException skips the
                // preference writes and the web service start and goes to the catch.
                GoogleSyncHandler googleSyncHandler = new GoogleSyncHandler(context, (TasksApplication) activity.getApplication(), accounts[0].getId());
                GoogleSyncHandler.SyncResult syncLists = googleSyncHandler.syncLists();
                if (syncLists == GoogleSyncHandler.SyncResult.SYNCED_NORMAL) {
                    syncLists = googleSyncHandler.sync();
                }
                SharedPreferences.Editor edit;
                // LAST_SYNC_RESULT stores 0 for SYNCED_NORMAL, 1 for SYNCED_AUTH_FAILED and 2 for
                // SYNCED_PERMISSIONS_FAILURE; any other result leaves the stored value as it was.
                if (syncLists == GoogleSyncHandler.SyncResult.SYNCED_NORMAL) {
                    edit = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
                    edit.putInt("LAST_SYNC_RESULT", 0);
                    edit.commit();
                } else if (syncLists == GoogleSyncHandler.SyncResult.SYNCED_AUTH_FAILED) {
                    edit = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
                    edit.putInt("LAST_SYNC_RESULT", 1);
                    edit.commit();
                } else if (syncLists == GoogleSyncHandler.SyncResult.SYNCED_PERMISSIONS_FAILURE) {
                    edit = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
                    edit.putInt("LAST_SYNC_RESULT", 2);
                    edit.commit();
                }
                // Only SYNCED_FAILED returns 2 here. Auth and permission failures fall through to
                // start the web service and return 0, so onSyncFinished handles them like success.
                if (syncLists == GoogleSyncHandler.SyncResult.SYNCED_FAILED) {
                    return Integer.valueOf(2);
                }
                // Hands the follow-up work to TasksWebService with TYPE 15 before reporting
                // success.
                Intent intent = new Intent(context, TasksWebService.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("TYPE", 15);
                TasksWebService.startSync(context, intent);
                return Integer.valueOf(0);
            } catch (UserRecoverableAuthIOException e) {
                // The authorization screen is opened with request code 0 only while the fragment
                // is attached. In onActivityResult, request 0 checks the Gmail read-only scope,
                // schedules the alarm and syncs again.
                Log.e("TASKARY", "Recoverable exception syncing, calling REQUEST_AUTHORIZATION");
                e.printStackTrace();
                if (AccountSyncFragment.this.isAdded()) {
                    startActivityForResult(e.getIntent(), 0);
                }
                return Integer.valueOf(2);
            }
        }

        /**
         * Runs on the main thread after doInBackground. It clears syncing and dismisses any
         * showing dialog whatever the result. On 0 it saves the setup flags and the sync time,
         * then casts the host to SetupActivity, so the fragment must be hosted by one.
         */
        protected void onSyncFinished(Integer num) {
            syncing = false;
            if (!(progressDialog == null || !progressDialog.isShowing())) {
                progressDialog.dismiss();
            }
            if (num.intValue() == 0) {
                SharedPreferences.Editor edit = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
                edit.putBoolean("GTASKS_SETUP", true);
                edit.putBoolean("PREPEND_TASKS", true);
                edit.putLong("LAST_SYNC_TS", System.currentTimeMillis());
                edit.commit();
                ((SetupActivity) activity).showAccountSetup();
                TaskLog.debug("Finished syncing..");
            }
        }

        @Override
        protected Integer doInBackground(Account2... accountDataArr) {
            return performSync(accountDataArr);
        }

        @Override
        protected void onPostExecute(Integer num) {
            onSyncFinished(num);
        }
    }

    /**
     * Returns false only when the availability code is a user-recoverable error, after showing the
     * Play Services error dialog. Any other code, unrecoverable failures included, returns true.
     */
    private boolean checkPlayServices() {
        int i = 0;
        int isGooglePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.activity);
        if (GooglePlayServicesUtil.isUserRecoverableError(isGooglePlayServicesAvailable)) {
            i = 1;
        }
        if (i != 0) {
            showPlayServicesError(isGooglePlayServicesAvailable);
            return false;
        }
        return true;
    }

    private void scheduleSync() {
        // Only pro users get the repeating alarm; for others this returns without scheduling
        // anything.
        if (TaskUtils.isProUser(this.context)) {
            AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
            Calendar instance = Calendar.getInstance();
            instance.add(Calendar.MINUTE, 5);
            Intent intent = new Intent(this.context, TasksSyncReceiver.class);
            // Request code 1 with the same intent replaces any earlier alarm.
            PendingIntent broadcast = PendingIntent.getBroadcast(this.context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // First run in five minutes, then every three hours.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, instance.getTimeInMillis(), 10800000L, broadcast);
        }
    }

    /**
     * Does nothing until accountsPermitted is set. A stored id above 0 syncs that account. The
     * default -1 or a 0 leads to sign-in instead, and only when checkPlayServices passes.
     */
    private void startSync() {
        if (this.accountsPermitted) {
            int accountId = this.activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getInt("CURRENT_ACCOUNT_ID", -1);
            if (accountId > 0) {
                TaskDao instance = TaskDao.getInstance(this.context);
                Account2 account = instance.getAccount(accountId);
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Syncing with account, Gmail Auhorized: ");
                stringBuilder.append(account.getEmail());
                this.progressDialog = new ProgressDialog(this.activity);
                this.progressDialog.setTitle(getString(R.string.sync_title));
                this.progressDialog.setMessage(getString(R.string.please_wait_while_syncing));
                this.progressDialog.setIndeterminate(true);
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
                // Set before the task starts, so onResume can redraw the dialog if the screen is
                // left and resumed mid-sync.
                this.syncing = true;
                // Lists without an account are assigned to the current one.
                for (TaskList2 taskList2 : instance.getAllLists()) {
                    if (taskList2.getAccountId() <= 0) {
                        taskList2.setAccountId(accountId);
                        instance.updateList(taskList2);
                    }
                }
                new SyncTask().execute(new Account2[]{account});
            } else if (checkPlayServices()) {
                GoogleSignInClient signInClient = new AccountManager2(this.context).getSignInClient();
                // Signing out first clears the previously signed-in account, so the user chooses
                // an account again.
                signInClient.signOut();
                startActivityForResult(signInClient.getSignInIntent(), 1);
            }
        }
    }

    /**
     * Posts to the UI thread so it can be called from any thread. The error dialog uses request
     * code 2, which onActivityResult handles by retrying startSync on RESULT_OK or checking Play
     * Services again otherwise.
     */
    void showPlayServicesError(final int i) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GooglePlayServicesUtil.getErrorDialog(i, AccountSyncFragment.this.activity, 2).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != 0) {
            if (requestCode != 1) {
                if (requestCode != 2) {
                    if (requestCode == 3) {
                        startSync();
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    startSync();
                } else {
                    checkPlayServices();
                }
            } else if (resultCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null) {
                // Reached only for request 1 with RESULT_OK and an intent that carries extras; any
                // other sign-in result does nothing.
                Task<GoogleSignInAccount> signedInAccountFromIntent = GoogleSignIn.getSignedInAccountFromIntent(intent);
                try {
                    // getResult throws ApiException when sign-in failed, which the catch turns
                    // into a toast. A null email leaves everything unchanged.
                    String email = ((GoogleSignInAccount) signedInAccountFromIntent.getResult(ApiException.class)).getEmail();
                    SharedPreferences.Editor edit;
                    if (email != null) {
                        // The returned id becomes CURRENT_ACCOUNT_ID, so the startSync call below
                        // takes the sync branch instead of opening sign-in again.
                        int accountId = TaskDao.getInstance(this.context).insertAccount(email, 0, false);
                        edit = this.activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
                        edit.putInt("CURRENT_ACCOUNT_ID", accountId);
                        edit.putBoolean("GTASKS_EXPORT", true);
                        edit.commit();
                        startSync();
                    }
                } catch (ApiException e) {
                    Log.e("TASKARY", "Exception signing in: " + e.getMessage(), e);
                    Toast.makeText(this.context, "Unable to Sign in to your account", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // Request 0 with RESULT_OK. If the last signed-in account now holds the Gmail
            // read-only scope, the stored account is flagged as Gmail-authorized before the alarm
            // is scheduled and the sync retried.
            if (GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(this.context), new Scope("https://www.googleapis.com/auth/gmail.readonly"))) {
                TaskLog.debug("Google Account now has GMAIL_READONLY permission");
                int accountId = this.activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getInt("CURRENT_ACCOUNT_ID", -1);
                if (accountId > 0) {
                    TaskDao instance = TaskDao.getInstance(this.context);
                    Account2 account = instance.getAccount(accountId);
                    account.setGmailAuthorized(true);
                    instance.updateAccount(account);
                }
            }
            scheduleSync();
            startSync();
        } else if (checkPlayServices()) {
            // Request 0 without RESULT_OK opens sign-in again with request 1, this time without
            // signing out first, if Play Services passes the check.
            startActivityForResult(new AccountManager2(this.context).getSignInClient().getSignInIntent(), 1);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The sync code reads activity and context, so it can only run after the fragment is
        // attached.
        this.activity = getActivity();
        this.context = context;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.setup_account_sync, viewGroup, false);
        this.connectButton = view.findViewById(R.id.setup_sync_connect);
        this.nextButton = view.findViewById(R.id.setup_sync_next);
        // Connect sets accountsPermitted itself, without a runtime GET_ACCOUNTS request, then
        // starts the sync.
        this.connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountSyncFragment.this.accountsPermitted = true;
                AccountSyncFragment.this.startSync();
            }
        });
        // Next skips syncing and ends setup through the host SetupActivity.
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SetupActivity) AccountSyncFragment.this.getActivity()).finishSetup();
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        Dialog dialog = this.progressDialog;
        if (dialog != null && dialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 4 is handled entirely here and super is not called for it. Each granted
        // GET_ACCOUNTS entry sets accountsPermitted and starts a sync.
        if (requestCode == 4) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.GET_ACCOUNTS) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    this.accountsPermitted = true;
                    startSync();
                }
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("onResume, syncing: ");
        stringBuilder.append(this.syncing);
        // Rebuilds the dialog only while a sync runs and none is showing, since onPause and onStop
        // set it to null.
        if (this.syncing) {
            Dialog dialog = this.progressDialog;
            if (dialog == null || !dialog.isShowing()) {
                this.progressDialog = new ProgressDialog(this.activity);
                this.progressDialog.setTitle(getString(R.string.sync_title));
                this.progressDialog.setMessage(getString(R.string.please_wait_while_syncing));
                this.progressDialog.setIndeterminate(true);
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        Dialog dialog = this.progressDialog;
        if (dialog != null && dialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = null;
    }
}
