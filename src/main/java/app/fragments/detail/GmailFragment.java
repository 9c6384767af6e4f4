/*
 * Refreshes the email links stored for tasks by reading the From, Date and Subject headers of each
 * linked Gmail message, once a sign-in with Gmail access exists. onCreate either reuses an
 * existing grant to build a credential or launches sign-in. Sign-in results reach onActivityResult
 * and pass through handleSignInResult, which builds the credential and starts the sync. SyncTask
 * runs off the main thread and replaces the stored links of tasks in the current account's lists.
 * Success flags the account as Gmail-enabled and leaves the screen; errors go to onCancelled.
 */
package app.fragments.detail;

import app.tasks.db.TaskDao;
import app.tasks.db.Task2;
import app.tasks.db.TaskEmail;
import app.tasks.db.TaskList2;
import app.tasks.db.Account2;

import app.base.BaseFragment;

import app.schedule.TaskUtils;
import app.schedule.AccountManager2;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.taltano.tasks.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePartHeader;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class GmailFragment extends BaseFragment {

    private Context context;
    private Activity activity;
    private SharedPreferences prefs;
    /**
     * Built lazily on the first fetch and reused by later fetches; it captures the credential
     * present at that time.
     */
    private Gmail gmailService;
    /**
     * Current account from settings, -1 when none. A positive value uses the account's stored
     * sign-in; otherwise the Gmail address kept under GMAIL_ACCOUNT drives sign-in.
     */
    private int accountId;
    private DateFormat dateFormat;
    /**
     * Null until a sign-in grant is confirmed; onViewCreated and the permission callback start a
     * sync only when it is set.
     */
    private GoogleAccountCredential credential;
    /**
     * Shown while SyncTask runs and hidden again on failure. It is assigned in onCreateView, so
     * syncMessages must not run before the view exists.
     */
    private LinearLayout loadingView;
    private boolean accountsPermitted;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        activity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        setToolbarTitle(R.string.gmail);
        prefs = TaskUtils.getSettingsPreferences(context);
        accountId = prefs.getInt("CURRENT_ACCOUNT_ID", -1);
        // Parses Date headers such as a short day name, day, month name, year, time and zone.
        // Names are read as English. A header that fails to parse falls back
        // to the current time.
        dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

        // With an account, only the read-only Gmail scope is required. If the last signed-in
        // account lacks it, sign-in is launched under request 1004 and the credential stays null
        // until the result arrives.
        if (accountId > 0) {
            if (!GoogleSignIn.hasPermissions(
                    GoogleSignIn.getLastSignedInAccount(context),
                    new Scope("https://www.googleapis.com/auth/gmail.readonly"))) {
                GoogleSignInClient signInClient = new AccountManager2(context).getReadonlySignInClient();
                startActivityForResult(signInClient.getSignInIntent(), 1004);
            } else {
                credential = new AccountManager2(context).getCredential();
            }
        } else {
            String gmail = prefs.getString("GMAIL_ACCOUNT", null);
            startSignIn(gmail);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A grant found in onCreate leads straight to a sync here, but only with network access;
        // otherwise nothing is fetched until a sign-in result arrives.
        if (credential != null) {
            if (TaskUtils.isNetworkAvailable(context)) {
                syncMessages();
            }
        }
        setupToolbar();
        setHomeAsUpEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gmail_viewer, container, false);
        loadingView = view.findViewById(R.id.loadingView);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Request 1003 is read entry by entry, since permissions and grantResults are parallel
        // arrays. A granted GET_ACCOUNTS restarts sign-in with the saved Gmail address, and syncs
        // at once when that finds an existing grant.
        if (requestCode == 1003) {
            for (int i=0; i<permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];

                if (permission.equals(Manifest.permission.GET_ACCOUNTS)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        accountsPermitted = true;
                        String gmail = prefs.getString("GMAIL_ACCOUNT", null);
                        startSignIn(gmail);
                        if (credential != null) {
                            syncMessages();
                        }
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Fetches one message in metadata format, so only headers come back, and maps three headers,
     * matched case-insensitively, onto a new TaskEmail. Absent headers leave their fields unset,
     * and network or auth failures reach the caller as IOException.
     */
    private TaskEmail fetchMessage(String messageId) throws IOException {
        if (gmailService == null) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The root URL can be overridden in settings under GMAIL_ROOT_URL; otherwise the
            // library default is used.
            gmailService = new com.google.api.services.gmail.Gmail.Builder(
                    transport, jsonFactory, credential)
                    .setRootUrl(TaskUtils.getSettingsPreferences(context).getString("GMAIL_ROOT_URL", Gmail.DEFAULT_ROOT_URL))
                    .setApplicationName("Gmail API Android Quickstart")
                    .build();
        }

        TaskEmail email = new TaskEmail();
        email.setMessageId(messageId);
        Message message = gmailService.users().messages().get("me", messageId)
                .setFormat("metadata").execute();
        List<MessagePartHeader> part = message.getPayload().getHeaders();

        for(MessagePartHeader item : part) {
            String name = item.getName();

            String value = item.getValue();
            if (name.equalsIgnoreCase("from")) {
                // A From value with angle brackets is split into name and address. For "N" <e>, i
                // is 4, the name is the text before it with quotes removed (N plus its trailing
                // space), and the address is e. When the bracket is the first character, j is 1
                // and the name stays empty. Without brackets the whole value becomes the address
                // and no name is set.
                if (value.indexOf("<") > -1) {
                    int i = value.indexOf("<");
                    int j = i + 1;
                    int k = value.indexOf(">");
                    String fromName = "";
                    if (j > 1) {
                        fromName = value.substring(0, i).replace("\"", "");
                    }
                    String fromEmail = value.substring(j, k);
                    email.setFromName(fromName);
                    email.setFromEmail(fromEmail);
                } else {
                    email.setFromEmail(value);
                }
            } else if (name.equalsIgnoreCase("date")) {
                Date date = new Date();
                try {
                    date = dateFormat.parse(value);
                } catch (ParseException e) {}
                email.setReceivedOn(date.getTime());
            } else if (name.equalsIgnoreCase("subject")) {
                email.setSubject(value);
            }
        }
        return email;
    }

    /**
     * Shows the loading view on the main thread, then runs the fetch-and-store work in the
     * background.
     */
    private void syncMessages() {
        loadingView.setVisibility(View.VISIBLE);
        new SyncTask().execute((Void)null);
    }

    /**
     * Resolves the signed-in account from the sign-in result. With an app account, the Gmail flag
     * is saved and a sync starts only if the read-only scope was granted. Without one, the
     * signed-in address is committed under GMAIL_ACCOUNT so later visits find it, and then a sync
     * starts. Failures only log and show a toast.
     */
    private void handleSignInResult(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                        TaskDao dao = TaskDao.getInstance(context);
                        TaskUtils.logDebug("Signed in as " + googleSignInAccount.getEmail());

                        if (accountId > 0) {
                            Account2 account = dao.getAccount(accountId);
                            if (GoogleSignIn.hasPermissions(googleSignInAccount,
                                    new Scope("https://www.googleapis.com/auth/gmail.readonly"))) {
                                account.setGmailEnabled(true);
                                dao.updateAccount(account);

                                credential = new AccountManager2(context).getCredential();
                                syncMessages();
                            }
                        } else {
                            String email = googleSignInAccount.getEmail();
                            if (email != null) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("GMAIL_ACCOUNT", email);
                                editor.commit();

                                credential = new AccountManager2(context).getCredential();
                                syncMessages();
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("TASKARY", "Unable to sign in.", e);
                        Toast.makeText(context, getString(R.string.google_signin_error), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Returns true only when Play services report success. A user-recoverable status also shows
     * the error dialog, whose result returns as request 1002; other failures return false
     * silently.
     */
    private boolean checkPlayServices() {
        int apiAvailability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (GooglePlayServicesUtil.isUserRecoverableError(apiAvailability)) {
            showPlayServicesError(apiAvailability);
            return false;
        } else if (apiAvailability != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    void showPlayServicesError(final int code) {
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(code, activity, 1002);
        dialog.show();
    }

    /**
     * With a saved Gmail address, the last signed-in account must hold both the compose and
     * read-only scopes, or full sign-in runs under 1004. Without a saved address, full sign-in
     * runs under 1000. Both results end in handleSignInResult.
     */
    private void startSignIn(String gmailAccount) {
        if (gmailAccount != null) {
            if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(context),
                    new Scope("https://www.googleapis.com/auth/gmail.compose"),
                    new Scope("https://www.googleapis.com/auth/gmail.readonly"))) {
                GoogleSignInClient signInClient = new AccountManager2(context).getFullSignInClient();
                startActivityForResult(signInClient.getSignInIntent(), 1004);
            } else {
                credential = new AccountManager2(context).getCredential();
            }
        } else {
            GoogleSignInClient signInClient = new AccountManager2(context).getFullSignInClient();
            startActivityForResult(signInClient.getSignInIntent(), 1000);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 1000 and 1004 are sign-in flows and need result data with extras. Code 1001 is the
        // authorization screen from a recoverable auth error, after which the sync is retried.
        // Code 1002 is the Play services dialog, rechecked when not confirmed.
        switch(requestCode) {
            case 1002:
                if (resultCode != Activity.RESULT_OK) {
                    checkPlayServices();
                }
                break;
            case 1000:
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    handleSignInResult(data);
                }
                break;
            case 1001:
                if (resultCode == Activity.RESULT_OK) {
                    syncMessages();
                }
                break;
            case 1004:
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    handleSignInResult(data);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class SyncTask extends AsyncTask<Void,Void,Boolean> {
        private Exception lastError = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                TaskDao taskDao = TaskDao.getInstance(context);
                // The link rows are read into memory once, before any deletion. Deleting a task's
                // links below therefore does not drop later entries for the same task from this
                // loop; they are refetched and reinserted.
                List<TaskEmail> emails = taskDao.getTaskEmails();
                Set<Object> clearedTasks = new HashSet<>();
                for (TaskEmail item : emails) {
                    Task2 task = taskDao.getTask(item.getTaskId());
                    // Links whose task or list no longer exists, or whose list belongs to another
                    // account, are skipped and left unchanged.
                    if (task != null) {
                        TaskList2 list = taskDao.getListById(task.getGroupId());
                        if (list != null) {
                            if (list.getAccountId() == accountId) {
                                TaskEmail email = fetchMessage(item.getMessageId());
                                // A task's links are deleted once, only after its first fetch
                                // succeeded, so a failed first fetch leaves the stored rows in place.
                                if (clearedTasks.add(task.getCategoryId())) {
                                    taskDao.deleteTaskEmails(task.getCategoryId());
                                }

                                email.setTaskId(task.getCategoryId());
                                taskDao.insertTaskEmail(email);

                                TaskUtils.logDebug("Got Email from: " + email.getFromEmail() + " For Task " + email.getTaskId());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure stops the whole sync, and links already replaced stay replaced.
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, and
                // onCancelled reads lastError to choose the follow-up.
                Log.e("TASKARY", "Exception getting Gmail messages", e);
                lastError = e;
                cancel(true);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            showResult(success);
        }

        /**
         * Runs on the main thread. A Play services availability error shows its dialog, and a
         * recoverable auth error launches the authorization screen under 1001 so the sync can
         * rerun. Anything else shows a sync-error toast.
         */
        @Override
        protected void onCancelled() {
            loadingView.setVisibility(View.GONE);
            if (lastError != null) {
                Log.e("TASKARY", "onCancelled() called", lastError);
                if (lastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showPlayServicesError(((GooglePlayServicesAvailabilityIOException) lastError)
                            .getConnectionStatusCode());
                } else if (lastError instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) lastError).getIntent(),
                            1001);
                } else {
                    Toast.makeText(context, getString(R.string.gmail_sync_error), Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * On success the current account is flagged Gmail-enabled and this screen is popped from
         * the back stack.
         */
        void showResult(boolean success) {
            if (success) {
                TaskDao taskDao = TaskDao.getInstance(context);
                Account2 account = taskDao.getAccount(accountId);
                account.setGmailEnabled(true);
                taskDao.updateAccount(account);
                getFragmentManager().popBackStack();

            } else {
                loadingView.setVisibility(View.GONE);
                Toast.makeText(context, getString(R.string.gmail_sync_error), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
