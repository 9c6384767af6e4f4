/*
 * Screen that writes a reply-all to one Gmail message. onCreate reads the current account and the
 * reply arguments into draft, then either starts Google sign-in or builds a credential. Once a
 * credential and a network are present, FetchMessageTask downloads the original message in raw
 * form and parses it into the message field, which populateFields uses to fill the To, Cc and
 * Subject views. The send button runs SendMessageTask, which builds a MIME reply from the edited
 * views and the original headers, encodes it and sends it through the Gmail API. Auth and Play
 * services failures in either task come back through onActivityResult.
 */
package app.fragments.detail;

import com.taltano.tasks.R;
import app.tasks.db.Account2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskEmail;
import app.schedule.AccountManager2;
import app.schedule.TaskUtils;
import app.base.BaseFragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class ReplyFragment extends BaseFragment {

    private boolean isTablet = false;
    /**
     * These three codes tell apart the sign-in, authorization and Play services dialog results
     * when they return to onActivityResult.
     */
    private static final int REQUEST_AUTHORIZATION = 1001;
    private static final int REQUEST_GOOGLE_API = 1002;
    private static final int REQUEST_SIGN_IN = 1003;
    private Context context;
    private Activity activity;
    private TextView toField;
    private TextView ccField;
    private TextView subjectField;
    private EditText bodyField;
    private TextView footerField;
    private WebView webView;
    /**
     * The parsed original message; null until FetchMessageTask succeeds, and the send button
     * refuses to send while it is null.
     */
    private MimeMessage message;
    /**
     * Built from the fragment arguments in onCreate; its message id drives the fetch and its
     * subject seeds the reply subject.
     */
    private TaskEmail draft;
    private LinearLayout sendButton;
    private SharedPreferences prefs;
    /**
     * The current account's address, used to keep the user's own address out of the shown
     * recipients and to pick the reply's From.
     */
    private String userEmail;
    /**
     * Stays null until the signed-in account holds both Gmail scopes, so no fetch can start before
     * that.
     */
    private GoogleAccountCredential credential;
    /**
     * Shared by both tasks and shown before each starts; every task path hides it again in
     * onPostExecute or onCancelled.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_AUTHORIZATION &&
                resultCode == Activity.RESULT_OK) {
            progressDialog.show();
            new FetchMessageTask(credential).execute((Void) null);
        }

        if (requestCode == REQUEST_GOOGLE_API &&
                resultCode != Activity.RESULT_OK) {
            checkPlayServices();
        }

        if (requestCode == REQUEST_SIGN_IN &&
                resultCode == Activity.RESULT_OK) {
            handleSignInResult(data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        if(credential != null && isNetworkAvailable()){
            progressDialog.setMessage(getString(R.string.please_wait_message));
            progressDialog.show();
            new FetchMessageTask(credential).execute((Void) null);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.activity = getActivity();
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setToolbarTitle(R.string.reply_all);


        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.sending_message));

        prefs = TaskUtils.getSettingsPreferences(context);
        // -1 is returned when no account was ever stored, and only a positive id enables sign-in
        // below.
        int currentAccountId = prefs.getInt("CURRENT_ACCOUNT_ID", -1);

        Account2 currentAccount = TaskDao.getInstance(context).getAccount(currentAccountId);
        if (currentAccountId > 0) {

            userEmail = currentAccount.getEmail();

            // Check for existing Google Sign In account, if the user is already signed in
            // the GoogleSignInAccount will be non-null.
            GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(context);
            // Both scopes are required: compose to send the reply and readonly to fetch the
            // original in raw form. Missing either one sends the user through sign-in.
            if (!GoogleSignIn.hasPermissions(
                    signInAccount,
                    new Scope("https://www.googleapis.com/auth/gmail.compose"),
                    new Scope("https://www.googleapis.com/auth/gmail.readonly"))) {
                Intent signInIntent = new AccountManager2(context).getSignInClient().getSignInIntent();
                // The result arrives in onActivityResult under REQUEST_SIGN_IN.
                startActivityForResult(signInIntent, REQUEST_SIGN_IN);
            } else {
                credential = new AccountManager2(context).getCredential();
            }
        }


        if(getArguments()!=null){
            // The presence of FROM_EMAIL serves as the marker that reply arguments were passed;
            // without it draft stays null.
            String hasArguments = getArguments().getString("FROM_EMAIL");
            if(hasArguments != null){
            Bundle args = getArguments();
            draft = new TaskEmail();
                draft.setFromEmail(args.getString("FROM_EMAIL"));
                draft.setFromName(args.getString("FROM_NAME"));
                draft.setSubject(args.getString("SUBJECT"));
                draft.setMessageId(args.getString("MESSAGE_ID"));
                draft.setBody(args.getString("MESSAGE_BODY"));
                draft.setBodyType(args.getString("MESSAGE_TYPE"));
            }



            isTablet = getArguments().getBoolean("IS_TABLET", false);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain every id looked up below; the fields are filled later by
        // populateFields once the message arrives.
        View v = inflater.inflate(R.layout.edit_message, container, false);

        toField = v.findViewById(R.id.toField);
        ccField = v.findViewById(R.id.ccField);
        subjectField = v.findViewById(R.id.subjectField);
        bodyField = v.findViewById(R.id.bodyField);
        footerField = v.findViewById(R.id.footerField);
        webView = v.findViewById(R.id.webView);
        sendButton = v.findViewById(R.id.sendButton);

        // The reply is built from this.message, so sending depends on FetchMessageTask having
        // finished. Until it has, a tap only says that the reply cannot be sent.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (message == null) {
                    Toast.makeText(context, getString(R.string.unable_send_reply_message), Toast.LENGTH_SHORT).show();
                    return;
                }
                progressDialog.setMessage(getString(R.string.sending_reply));
                progressDialog.show();
                new SendMessageTask(credential).execute((Void) null);
            }
        });


        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                goBack();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupToolbar();
        setHomeAsUpEnabled(true);
    }

    /**
     * True only when an active network exists and reports itself connected; with no active network
     * the result is false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Returns true only for SUCCESS. A user-recoverable status shows the Play services dialog,
     * whose result comes back as REQUEST_GOOGLE_API; any other failure just returns false.
     */
    private boolean checkPlayServices() {
        int connectionStatusCode = GooglePlayServicesUtil.
                isGooglePlayServicesAvailable(activity);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showPlayServicesError(connectionStatusCode);
            return false;
        } else if (connectionStatusCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    /**
     * Fills the reply views from the parsed message. To lists the original From entries and then
     * its To entries, Cc lists its Cc entries, and each skips the user's own address. An entry
     * shows its display name when it has a non-empty one and its bare address otherwise. For
     * example, a From with the name Ann plus To entries for the user and a bare address b gives
     * "Ann, b".
     */
    private void populateFields() {
        try {
            InternetAddress[] fromAddresses = (InternetAddress[]) message.getFrom();
            InternetAddress[] toRecipients = (InternetAddress[]) message.getRecipients(Message.RecipientType.TO);

            String toAddresses = "";
            for (InternetAddress address : fromAddresses) {
                if (!address.getAddress().equals(userEmail)) {
                    if (address.getPersonal() == null || address.getPersonal().equals("")) {
                        // The ", " separator is added only once the string is non-empty, so the
                        // first name never gets a leading comma.
                        toAddresses += toAddresses.equals("") ? address.getAddress() : ", " + address.getAddress();
                    } else {
                        toAddresses += toAddresses.equals("") ? address.getPersonal() : ", " + address.getPersonal();
                    }
                }
            }

            // getRecipients returns null when the message has no To header (the user was only a
            // blind copy), so only the From entries are used.
            if (toRecipients != null) {
                for (InternetAddress address : toRecipients) {
                    if (!address.getAddress().equals(userEmail)) {
                        if (address.getPersonal() == null || address.getPersonal().equals("")) {
                            toAddresses += toAddresses.equals("") ? address.getAddress() : ", " + address.getAddress();
                        } else {
                            toAddresses += toAddresses.equals("") ? address.getPersonal() : ", " + address.getPersonal();
                        }
                    }
                }
            }
            toField.setText(toAddresses);
            TaskUtils.logDebug("To addresses: " + toAddresses);

            // Cc follows the same naming and self-skipping rules as To; a message without a Cc
            // header leaves the field empty.
            InternetAddress[] ccRecipients = (InternetAddress[]) message.getRecipients(Message.RecipientType.CC);
            String ccAddresses = "";
            if (ccRecipients != null) {
                for (InternetAddress address : ccRecipients) {
                    if (!address.getAddress().equals(userEmail)) {
                        if (address.getPersonal() == null || address.getPersonal().equals("")) {
                            ccAddresses += ccAddresses.equals("") ? address.getAddress() : ", " + address.getAddress();
                        } else {
                            ccAddresses += ccAddresses.equals("") ? address.getPersonal() : ", " + address.getPersonal();
                        }
                    }
                }
            }
            ccField.setText(ccAddresses);

        } catch (MessagingException e) {
            // empty
        }
        // This is a plain prefix test, so "RE: Plan" is kept as is while "Plan" becomes "Re:
        // Plan"; any subject starting with those letters, such as "Report", also stays unchanged.
        if (draft.getSubject().startsWith("Re") || draft.getSubject().startsWith("RE")) {
            subjectField.setText(draft.getSubject());
        } else {
            subjectField.setText("Re: " + draft.getSubject());
        }
        bodyField.requestFocus();
    }

    /**
     * Resolves the sign-in intent asynchronously. On success it builds the credential and fetches
     * under the same conditions as onViewCreated; on failure it only logs and shows a toast.
     */
    private void handleSignInResult(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount account) {
                        TaskUtils.logDebug("Signed in as " + account.getEmail());
                        credential = new AccountManager2(context).getCredential();
                        if(credential != null && isNetworkAvailable()) {
                            progressDialog.setMessage(getString(R.string.please_wait_message));
                            progressDialog.show();
                            new FetchMessageTask(credential).execute((Void) null);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("TASKARY", "Unable to sign in.", e);
                        Toast.makeText(context, getString(R.string.unable_sign_in), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * One-shot background fetch of the original message. The Gmail client is built on the calling
     * thread in the constructor, with its root URL read from the GMAIL_ROOT_URL preference and the
     * library default used when that is unset.
     */
    private class FetchMessageTask extends AsyncTask<Void, Void, MimeMessage> {
        private Gmail gmail = null;
        private Exception error = null;

        public FetchMessageTask(GoogleAccountCredential credential) {

            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory factory = JacksonFactory.getDefaultInstance();

            this.gmail = new Gmail.Builder(
                    transport, factory, credential)
                    .setRootUrl(TaskUtils.getSettingsPreferences(context).getString("GMAIL_ROOT_URL", Gmail.DEFAULT_ROOT_URL))
                    .setApplicationName("Gmail API Android Quickstart")
                    .build();
        }

        @Override
        protected MimeMessage doInBackground(Void... params) {
            try {
                return fetchMessage();
            } catch (Exception e) {
                this.error = e;
                cancel(true);
                return null;
            }
        }

        private MimeMessage fetchMessage() throws IOException {
            TaskUtils.logDebug("Starting gmail GET message: " + draft.getMessageId());
            // "me" stands for the authenticated user, and the raw format returns the whole message
            // as base64url text.
            com.google.api.services.gmail.model.Message record = this.gmail.users().messages().get("me", draft.getMessageId()).setFormat("raw").execute();
            TaskUtils.logDebug("Got gmail message: " + record.getSnippet());
            // The URL_SAFE flag matches the base64url alphabet that the raw format uses.
            byte[] byteArray = android.util.Base64.decode(record.getRaw(), android.util.Base64.URL_SAFE);
            Properties props = new Properties();
            // Parsing needs only a session object, so the shared default session with empty
            // properties is enough.
            Session session = Session.getDefaultInstance(props, null);
            MimeMessage message = null;
            TaskUtils.logDebug("Parsing MIME message");
            try {
                // If parsing fails, null is returned and reaches onPostExecute as the result,
                // which then leaves the fields empty.
                message = new MimeMessage(session, new ByteArrayInputStream(byteArray));
            } catch (MessagingException e) {
                // empty
            }
            TaskUtils.logDebug("Finished parsing MIME message");
            return message;
        }

        @Override
        protected void onCancelled() {
            progressDialog.hide();
            if (error != null) {
                Log.e("TASKARY", "onCancelled() called", error);
                if (error instanceof GooglePlayServicesAvailabilityIOException) {
                    showPlayServicesError(
                            ((GooglePlayServicesAvailabilityIOException) error)
                                    .getConnectionStatusCode());
                } else if (error instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) error).getIntent(),
                            REQUEST_AUTHORIZATION);
                }
            }
        }

        @Override
        protected void onPostExecute(MimeMessage result) {
            showMessage(result);
        }

        /**
         * The result is stored even when null, which keeps the send button refusing to send;
         * fields are filled only for a parsed message.
         */
        protected void showMessage(MimeMessage result) {
            progressDialog.hide();
            message = result;
            if (message != null) {
                ReplyFragment.this.populateFields();
            }
        }

    }

    /**
     * One-shot background send of the reply, built with the same client setup as FetchMessageTask.
     */
    private class SendMessageTask extends AsyncTask<Void, Void, Boolean> {
        private Gmail gmail = null;
        private Exception error = null;

        public SendMessageTask(GoogleAccountCredential credential) {

            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory factory = JacksonFactory.getDefaultInstance();

            this.gmail = new Gmail.Builder(
                    transport, factory, credential)
                    .setRootUrl(TaskUtils.getSettingsPreferences(context).getString("GMAIL_ROOT_URL", Gmail.DEFAULT_ROOT_URL))
                    .setApplicationName("Gmail API Android Quickstart")
                    .build();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return sendMessage();
            } catch (Exception e) {
                this.error = e;
                cancel(true);
                return false;
            }
        }

        /**
         * A MessagingException while building or encoding yields false and a failure toast, while
         * an IOException from the network call propagates to doInBackground and cancels the task.
         */
        private Boolean sendMessage() throws IOException {
            Boolean sent = true;
            try {
                MimeMessage reply = createReplyMessage();
                com.google.api.services.gmail.model.Message message = toGmailMessage(reply);
                this.gmail.users().messages().send("me", message).execute();
            } catch (MessagingException e) {
                sent = false;
            }
            return sent;
        }

        @Override
        protected void onCancelled() {
            progressDialog.hide();
            if (error != null) {
                Log.e("TASKARY", "onCancelled() called", error);
                if (error instanceof GooglePlayServicesAvailabilityIOException) {
                    showPlayServicesError(
                            ((GooglePlayServicesAvailabilityIOException) error)
                                    .getConnectionStatusCode());
                } else if (error instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) error).getIntent(),
                            REQUEST_AUTHORIZATION);
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSendResult(result);
        }

        /**
         * On failure the user stays on the screen to retry; on success the fragment leaves via
         * goBack.
         */
        protected void onSendResult(Boolean result) {
            progressDialog.hide();
            if (!result) {
                Toast.makeText(context, getString(R.string.unable_send_reply_message), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, getString(R.string.reply_message_sent), Toast.LENGTH_SHORT).show();
                goBack();
            }
        }

    }

    /**
     * Reads this.message, so it needs a fetched original; the send button ensures that. Subject
     * and body come from the editable views, and the body is set as UTF-8 plain text.
     */
    public MimeMessage createReplyMessage() throws MessagingException {
        Properties props = new Properties();
        Session session = Session.getDefaultInstance(props, null);

        MimeMessage email = new MimeMessage(session);

        email.setSubject(subjectField.getText().toString());
        email.setText(bodyField.getText().toString(), "UTF-8");

        InternetAddress[] fromArray = (InternetAddress[]) this.message.getFrom();
        InternetAddress[] toArray = (InternetAddress[]) this.message.getRecipients(Message.RecipientType.TO);
        InternetAddress[] ccArray = (InternetAddress[]) this.message.getRecipients(Message.RecipientType.CC);

        // Both headers carry the original Message-ID so that mail clients thread the reply under
        // it; References holds only that one id.
        email.setHeader("In-Reply-To", this.message.getMessageID());
        email.setHeader("References", this.message.getMessageID());

        // The user's own address becomes the sender instead of a recipient, once
        boolean sentFrom = false;

        // Every original sender becomes a To recipient, with no filtering of the user's address
        // here, unlike in populateFields.
        for (InternetAddress fromAddress : fromArray) {
            email.addRecipient(Message.RecipientType.TO, fromAddress);
        }

        if (toArray != null) {
            for (InternetAddress toAddress : toArray) {
                // Only the first To or Cc entry matching the user's address is used as From; later
                // matches are added as ordinary recipients. If the user is in both To and Cc, From
                // comes from the To entry and the Cc copy stays. If the user is in neither, no
                // From is set here.
                if (toAddress.getAddress().equals(userEmail) && !sentFrom) {
                    email.setFrom(toAddress);
                    sentFrom = true;
                } else {
                    email.addRecipient(Message.RecipientType.TO, toAddress);
                }
            }
        }

        if (ccArray != null) {
            for (InternetAddress ccAddress : ccArray) {
                if (ccAddress.getAddress().equals(userEmail) && !sentFrom) {
                    email.setFrom(ccAddress);
                    sentFrom = true;
                } else {
                    email.addRecipient(Message.RecipientType.CC, ccAddress);
                }
            }
        }



        return email;
    }

    /**
     * Serializes the whole MIME message, base64url-encodes it and wraps it as the raw field of a
     * Gmail message, the form the send call takes.
     */
    public com.google.api.services.gmail.model.Message toGmailMessage(MimeMessage email)
            throws IOException, MessagingException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        email.writeTo(buffer);
        byte[] rawMessageBytes = buffer.toByteArray();
        String encodedEmail = null;
        // java.util.Base64 exists only from API 26 (O). Older devices use android.util.Base64 with
        // the URL-safe alphabet and, like java.util.Base64, no line breaks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            encodedEmail = Base64.getUrlEncoder().encodeToString(buffer.toByteArray());
        } else {
            encodedEmail = android.util.Base64.encodeToString(rawMessageBytes, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
        }
        com.google.api.services.gmail.model.Message message = new com.google.api.services.gmail.model.Message();
        message.setRaw(encodedEmail);

        return message;
    }

    public void goBack() {
        // Leaves the reply screen by popping the back stack; used by the home button and after a
        // successful send.
        this.getFragmentManager().popBackStack();
    }

    void showPlayServicesError(final int connectionStatusCode) {
        // The dialog reports back under REQUEST_GOOGLE_API, so a failed resolution triggers
        // checkPlayServices again from onActivityResult.
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, activity, REQUEST_GOOGLE_API);
        dialog.show();
    }

}
