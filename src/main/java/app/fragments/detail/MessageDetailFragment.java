/*
 * Displays one e-mail, either linked to a task or being picked as the source of a new task, by
 * filling header views from a TaskEmail and then fetching the full raw message from the Gmail API.
 * Lifecycle callbacks obtain a credential, either directly or after a sign-in round trip through
 * onActivityResult and handleSignInResult, and then call bindTask, which fills the headers and
 * starts FetchMessageTask. That background task downloads and parses the MIME message. On success,
 * showMessage renders a plain or HTML body and lists attachments saved to the cache directory; on
 * failure, onCancelled routes recoverable errors back through onActivityResult. The view fields,
 * task, credential and body fields are shared state that these paths change on the main thread,
 * while only the download itself runs in the background.
 */
package app.fragments.detail;

import com.taltano.tasks.R;
import app.base.BaseFragment;
import app.recurrence.EditTaskBottomSheet;
import app.schedule.AccountManager2;
import app.schedule.TaskUtils;
import app.tasks.db.Account2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskEmail;
import app.tasks.ui2.TaskDueFragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;
import com.google.api.services.gmail.model.Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Shows the Detail view for a task or e-mail
 */

public class MessageDetailFragment extends BaseFragment {

    /**
     * Request codes passed to startActivityForResult or to the Play services error dialog, so that
     * onActivityResult can tell which flow has returned.
     */
    private static final int REQUEST_GOOGLE_RESOLVE_API_ERROR = 1000;
    private static final int REQUEST_AUTHORIZATION = 1001;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    private static final int REQUEST_GOOGLE_SIGN_IN = 1004;

    /**
     * Set in onAttach, which runs before onCreate, so onCreate can already use it to build
     * AccountManager2.
     */
    private Context context;
    private TextView fromView;
    private TextView subjectView;
    private TextView dateView;
    private TextView plainBodyView;
    private WebView htmlBodyView;
    private LinearLayout attachmentsLayout;
    private LinearLayout dueDateLayout;
    private LinearLayout progressLayout;
    /**
     * Header data for the shown message. It comes from setTask, from the FROM_EMAIL arguments in
     * onCreate, or is loaded by TASK_ID in bindTask when still null.
     */
    private TaskEmail task;
    /**
     * When true, the due-date link is hidden, because the user came here from the task itself.
     */
    private boolean fromTask;
    /**
     * Marks the new-task picking mode. It shows the add-task-from-email menu item and opens the
     * edit sheet instead of returning a result.
     */
    private boolean selectNewTask;
    /**
     * Only ever assigned true, when an HTML part is rendered. It then stays true for the
     * fragment's lifetime and suppresses the plain-text fallback.
     */
    private boolean htmlFound;
    /**
     * Last rendered body and its MIME type. These are handed to ReplyFragment as MESSAGE_BODY and
     * MESSAGE_TYPE.
     */
    private String bodyContent;
    private String bodyType;
    /**
     * Stays null until the Gmail read-only scope is confirmed in onCreate or sign-in succeeds.
     * bindTask passes it as-is to FetchMessageTask.
     */
    private GoogleAccountCredential credential;
    private String accountName;
    private Activity activity;
    /**
     * Set after a successful bind from onViewCreated or sign-in, so onViewCreated does not start a
     * second fetch.
     */
    private boolean accountSet;
    private boolean isTablet;

    public MessageDetailFragment() {

    }


    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {

        super.onActivityResult( requestCode, resultCode, data );

        // Each case reacts to one request code. Results that are not OK are ignored, except for
        // Play services, which is checked again.
        switch ( requestCode ) {
            case REQUEST_GOOGLE_SIGN_IN:
                if ( resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null ) {
                    handleSignInResult( data );
                }
                break;
            case REQUEST_GOOGLE_PLAY_SERVICES:
                // A cancelled or failed Play services dialog reruns the check, which shows the
                // dialog again while the error is still recoverable.
                if ( resultCode != Activity.RESULT_OK ) {
                    checkPlayServices();
                }
                break;
            case REQUEST_AUTHORIZATION:
                // Reached after the user grants access from the intent started in onCancelled, so
                // the fetch is retried from the start.
                if ( resultCode == Activity.RESULT_OK )
                    bindTask();
                break;
            // On an OK result for request code 9001, the fragment leaves: it finishes the activity
            // when nothing is on the back stack, and otherwise pops one entry.
            case 9001:
                if(resultCode==Activity.RESULT_OK){
                    if ( getFragmentManager().getBackStackEntryCount() == 0 ) {
                        activity.finish();
                    } else {
                        getFragmentManager().popBackStack();
                    }
                }
                break;
            // An OK result is processed the same way as a sign-in result, but only when the intent
            // carries extras.
            case REQUEST_GOOGLE_RESOLVE_API_ERROR:
                if(resultCode==Activity.RESULT_OK){
                    if ( data != null && data.getExtras() != null ) {
                        handleSignInResult( data );
                    }
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Check that Google Play services APK is installed and up to date.
     *
     * @return true if Google Play Services is available and
     *         up to date on this device; false otherwise.
     */
    private boolean checkPlayServices() {
        // A recoverable status shows the resolution dialog and returns false. A status that is
        // neither recoverable nor SUCCESS returns false without any UI.
        int googleAPI = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if ( GooglePlayServicesUtil.isUserRecoverableError(googleAPI) ) {
            showPlayServicesError(googleAPI);
            return false;
        }
        return googleAPI == ConnectionResult.SUCCESS;
    }

    /**
     * Show the Google Play services error dialog
     */
  void showPlayServicesError(int status) {

        // The dialog reports its result under REQUEST_GOOGLE_PLAY_SERVICES, which brings control
        // back to onActivityResult.
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, activity, REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is kept for finishing, inflating attachment rows, dialogs and shared
        // preferences.
        activity = this.getActivity();

        this.context = context;

        if ( getArguments() != null ) {
            selectNewTask = getArguments().getBoolean( "SELECT_NEW_TASK", false );
            isTablet = getArguments().getBoolean("IS_TABLET", false);
        }

        // This only has an effect when setTask ran before attachment. In tablet picking mode, if
        // the stored copy of this message already belongs to a task (id > 0), the fragment pops
        // itself instead of offering it again.
        if ( selectNewTask && isTablet ) {
            if ( task != null ) {
                TaskDao dao = TaskDao.getInstance(context);
                TaskEmail emailTask = dao.getTaskEmailByMessageId(task.getMessageId());
                if ( emailTask != null ) {
                    if ( emailTask.getTaskId() > 0 ) {
                        getFragmentManager().popBackStack();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Options-menu callbacks are enabled so that onCreateOptionsMenu and onOptionsItemSelected
        // are called.
        setHasOptionsMenu(true); // Handle menu bar items choosen by user

        if ( getArguments() != null ) {
            selectNewTask = getArguments().getBoolean( "SELECT_NEW_TASK", false );
            fromTask = getArguments().getBoolean( "FROM_TASK", false );
            String email = getArguments().getString( "FROM_EMAIL" );
            // A FROM_EMAIL argument means the caller passed the headers directly. A fresh
            // TaskEmail is then built from them, and its RECEIVED_ON defaults to 0, which bindTask
            // treats as having no date.
            if ( email != null ) {

                Bundle args = getArguments();

                task = new TaskEmail();
                task.setFromEmail( email );
                task.setFromName( args.getString( "FROM_NAME" ) );
                task.setSubject( args.getString( "SUBJECT" ) );
                task.setReceivedOn( args.getLong( "RECEIVED_ON", 0 ) );
                task.setMessageId( args.getString( "MESSAGE_ID" ) );

            }

            isTablet = getArguments().getBoolean("IS_TABLET", false);
        }
        AccountManager2 handler = new AccountManager2( context );
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount( context );
        // Without the Gmail read-only scope, the sign-in flow starts and credential stays null
        // until handleSignInResult. Otherwise the credential is taken at once.
        if(!GoogleSignIn.hasPermissions(signInAccount, new Scope(GmailScopes.GMAIL_READONLY))){
            startActivityForResult(new AccountManager2( context ).getSignInClient().getSignInIntent(), REQUEST_GOOGLE_SIGN_IN );
        } else {
            accountName = signInAccount.getDisplayName();
            credential = handler.getCredential();
        }

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The menu is cleared first so that items already inflated by the host are replaced rather
        // than duplicated.
        menu.clear();

        inflater.inflate( R.menu.menu_email_detail, menu );

        // Show the right menu options based on source
        MenuItem addTask = menu.findItem( R.id.action_add_task );
        // Adding a plain task is always hidden here. The email-linked variant shows only in
        // picking mode.
        addTask.setVisible(false);

        MenuItem addTaskEmail = menu.findItem(R.id.action_add_task_email);

        if (selectNewTask) {
            addTaskEmail.setVisible(true);
        } else {
            addTaskEmail.setVisible(false);
        }

        MenuItem reply = menu.findItem(R.id.action_reply);
        // Reply is hidden in this menu, so the action_reply case below only runs if something else
        // makes the item visible.
        reply.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int fID = R.id.list_frag;

        // Chooses the container that new fragments replace: the detail pane on tablets and the
        // list pane otherwise.
        if ( isTablet )
            fID = R.id.detail_frag;
        else
            fID = R.id.list_frag;

        switch ( item.getItemId() ) {
            case R.id.action_add_task_email:

                // In picking mode, the edit sheet opens for the current default list with this
                // message linked. Otherwise, the headers return to the calling activity as its
                // result, and the activity finishes.
                if ( selectNewTask ) {

                    EditTaskBottomSheet dialogFragment = EditTaskBottomSheet.newListInstanceWithLinkedItem(TaskUtils.getCurrentDefaultListId(context), null, isTablet, task);
                    dialogFragment.show( getFragmentManager(), "editTaskBottomSheet" );

                } else {

                    Intent messageEmailSource = new Intent();
                    messageEmailSource.putExtra( "FROM_NAME", task.getFromName() );
                    messageEmailSource.putExtra( "FROM_EMAIL", task.getFromEmail() );
                    messageEmailSource.putExtra( "SUBJECT", task.getSubject() );
                    messageEmailSource.putExtra( "RECEIVED", task.getReceivedOn() );
                    messageEmailSource.putExtra( "MESSAGE_ID", task.getMessageId() );

                    activity.setResult( Activity.RESULT_OK, messageEmailSource );
                    activity.finish();

                }

                return true;
            case R.id.action_reply:
                // The reply screen gets the headers plus the last rendered body and type, so
                // bodyContent is null if no body was rendered yet.
                Bundle args = new Bundle();
                args.putString( "FROM_NAME", task.getFromName() );
                args.putString( "FROM_EMAIL", task.getFromEmail() );
                args.putString( "SUBJECT", task.getSubject() );
                args.putString( "MESSAGE_ID", task.getMessageId() );
                args.putString( "MESSAGE_BODY", bodyContent );
                args.putString( "MESSAGE_TYPE", bodyType);
                args.putBoolean("IS_TABLET", true);

                FragmentTransaction ft = getFragmentManager().beginTransaction();

                Fragment replyMessageOneFragFrag = new ReplyFragment();
                replyMessageOneFragFrag.setArguments( args );

                // The transaction is added to the back stack, so Back returns to this message.
                ft.replace(fID, replyMessageOneFragFrag, "replyMessage");
                ft.addToBackStack( null );
                ft.commit();
                return true;
            case android.R.id.home:{

                // Up pops one back-stack entry instead of finishing the activity.
                getFragmentManager().popBackStack();

                return true;
            }
            default:
                return super.onOptionsItemSelected( item );
        }

    }

    /**
     * Sets the title bar
     */
    @Override
    public void onResume() {
        super.onResume();

        setupToolbar();
        setHomeAsUpEnabled( true );
        setToolbarTitle(R.string.app_name);

        // This runs on every resume, including the first after onViewCreated. Because bindTask
        // sets the sender text synchronously, a bind that already happened is not repeated.
        reloadIfFromEmpty();

    }

    private void reloadIfFromEmpty() {
        // Whichever value selectNewTask has, an empty sender line triggers bindTask. This also
        // covers the case where onViewCreated skipped the fetch because there was no credential or
        // no network.
        if ( selectNewTask ) {
            if ( fromView.getText().toString().equals( "" ) ) {
                bindTask();
            }
        } else {
            if ( fromView.getText().toString().equals( "" ) ) { // reload
                bindTask();
            }
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View rootView = inflater.inflate( R.layout.fragment_message, container, false );


        fromView = rootView.findViewById( R.id.from );
        subjectView = rootView.findViewById( R.id.subject );
        dateView = rootView.findViewById( R.id.date );
        plainBodyView = rootView.findViewById( R.id.body_plain );
        htmlBodyView = rootView.findViewById( R.id.body_html );
        // JavaScript in mail HTML is disabled, while DOM storage is left enabled for the WebView.
        htmlBodyView.getSettings().setDomStorageEnabled( true );
        htmlBodyView.getSettings().setJavaScriptEnabled(false);
        attachmentsLayout = rootView.findViewById( R.id.attachment_layout );
        dueDateLayout = rootView.findViewById( R.id.progress_layout_due_date );
        // The progress layout is shown by bindTask while fetching and hidden by showMessage or
        // onCancelled.
        progressLayout = rootView.findViewById( R.id.progress_layout );

        return rootView;

    }


    /**
     * After view is completed, then send request to fetch message
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // A fetch starts here only with a credential, a connected network and no earlier
        // successful bind. Otherwise onResume or the sign-in result handles it.
        if(credential != null && isNetworkConnected() && !accountSet){
            bindTask();
            accountSet = true;
        }

    }

    private boolean isNetworkConnected() {
        // This uses the active network reported by the system connectivity service.
        ConnectivityManager cm =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Downloads one message in raw form and parses it into a MimeMessage. The instance reads the
     * outer fragment's task and views, so it belongs to the fragment that started it.
     */
    @SuppressLint("StaticFieldLeak")
    private class FetchMessageTask extends AsyncTask<Void, Void, MimeMessage> {
        private Gmail gmailService = null;
        private Exception error = null;

        FetchMessageTask( GoogleAccountCredential credential ) {

            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            // The API root URL can be overridden by GMAIL_ROOT_URL in the settings preferences. It
            // falls back to the library's default root.
            gmailService = new Gmail.Builder(transport, jsonFactory, credential)
                    .setRootUrl(TaskUtils.getSettingsPreferences(context).getString("GMAIL_ROOT_URL", Gmail.DEFAULT_ROOT_URL))
                    .setApplicationName( "Gmail API Android Quickstart" )
                    .build();
        }

        @Override
        protected MimeMessage doInBackground(Void... params) {

            try {

                MimeMessage mimeMessage = loadMimeMessage();
                return mimeMessage;

            } catch (Exception e) {

                // The failure is kept for onCancelled. Calling cancel makes AsyncTask call
                // onCancelled instead of onPostExecute, so showMessage never sees the null result.
                error = e;
                cancel(true);
                return null;

            }

        }

        private MimeMessage loadMimeMessage() throws IOException {

            MimeMessage mimeMessage = null;

            // The raw format returns the whole RFC 822 message as base64url text under the user id
            // "me". The message id comes from the bound TaskEmail.
            Message gMessage = gmailService.users()
                    .messages()
                    .get( "me", task.getMessageId() )
                    .setFormat( "raw" )
                    .execute();

            // The raw text uses the URL-safe alphabet, so it is decoded with URL_SAFE before
            // parsing.
            byte[] bytes = Base64.decode( gMessage.getRaw(), Base64.URL_SAFE);
            Properties props = new Properties();
            Session session = Session.getDefaultInstance( props, null );

            try {

                if ( bytes != null ) {
                    mimeMessage = new MimeMessage( session, new ByteArrayInputStream( bytes ) );
                }

            } catch (MessagingException e) {
                // A parse failure is wrapped as IOException, so doInBackground handles it through
                // the same cancel path.
                throw new IOException( e );
            }

            return mimeMessage;
        }

        @Override
        protected void onPostExecute( MimeMessage mimeMessage ) {

            showMessage(mimeMessage);

        }

        /**
         * Picks the body by content type. Plain text fills the TextView, and HTML loads into the
         * WebView. The three multipart kinds are walked part by part for HTML, nested alternatives
         * and attachments. Afterwards, accounts with no stored Gmail account name are flagged.
         */
        protected void showMessage( MimeMessage mimeMessage ) {
            String content;

            // The spinner is hidden before parsing, so it disappears even if parsing throws.
            progressLayout.setVisibility(View.GONE);

            LayoutInflater inflater = activity.getLayoutInflater();

            try {


                TaskUtils.logDebug("Message Content type: " + mimeMessage.getContentType());

                // The two text checks use startsWith, while the multipart check below uses
                // contains on the Content-Type header.
                if ( mimeMessage.getContentType().startsWith( "text/plain" ) ) {

                    plainBodyView.setText( (String) mimeMessage.getContent() );
                    htmlBodyView.setVisibility(View.GONE);
                    bodyContent = (String) mimeMessage.getContent();
                    bodyType = "text/plain";

                } else if ( mimeMessage.getContentType().startsWith( "text/html" ) ) {

                    content = (String) mimeMessage.getContent();

                    int htmlStart = content.indexOf("<");
                    // The string is cut from the first '<' up to, but not including, its last
                    // character. For example, "xx<p>hi</p>\n" becomes "<p>hi</p>". The stored
                    // bodyContent stays uncut.
                    if(htmlStart >= 0)
                            content = content.substring(htmlStart, (content.length() -1));

                    htmlBodyView.loadData( content, mimeMessage.getContentType(), "UTF-8"  );
                    plainBodyView.setVisibility(View.GONE);

                    bodyContent = (String) mimeMessage.getContent();
                    bodyType = "text/html";

                } else if ( mimeMessage.getContentType().contains( "multipart/mixed" ) ||
                        mimeMessage.getContentType().contains( "multipart/alternative" ) ||
                        mimeMessage.getContentType().contains( "multipart/related" ) ) {

                    // In the first pass, every HTML part loads in turn, so the last one wins.
                    // Nested multipart/alternative parts go to renderMultipart, and named
                    // attachment or inline parts are saved and listed.
                    Multipart multipart = (Multipart) mimeMessage.getContent();

                    for ( int i = 0; i < multipart.getCount(); i++ ) {

                        BodyPart bodyPart = multipart.getBodyPart( i );

                        TaskUtils.logDebug("Message part type: " + bodyPart.getContentType());

                        if ( bodyPart.getContentType().contains( "text/html" ) ) {

                            htmlFound = true;
                            content = (String) bodyPart.getContent();
                            htmlBodyView.setVisibility(View.VISIBLE);
                            plainBodyView.setVisibility(View.GONE);
                            // Unlike the single-part case, the part is loaded without trimming and
                            // with an empty base URL.
                            htmlBodyView.loadDataWithBaseURL("", content, "text/html", "UTF-8", null);

                            bodyContent = (String) content;
                            bodyType = "text/html";


                        } else if ( bodyPart.getContentType().contains( "multipart/alternative" ) ) {
                            try {
                                Multipart multipart2 = (Multipart) bodyPart.getContent();
                                // If the part's content is not a Multipart, the ClassCastException
                                // is swallowed and the part is skipped.
                                renderMultipart( multipart2, inflater );
                            } catch (ClassCastException cce) {
                            }

                        } else if ( bodyPart.getDisposition() != null && (bodyPart.getDisposition().equals( Part.ATTACHMENT ) ||
                                bodyPart.getDisposition().equals( Part.INLINE )) ) {

                            // This is null when the part has no file name, so unnamed inline parts
                            // are not listed.
                            byte[] attachment = getAttachmentBytes(bodyPart);
                            if ( attachment != null ) {
                                final File file = saveAttachment( bodyPart.getFileName(), attachment );
                                final String mimeType = bodyPart.getContentType();
                                if ( file != null ) {
                                    // One row is inflated per saved file. Tapping it opens the
                                    // cached copy with the part's content type.
                                    LinearLayout linearLayout = (LinearLayout) inflater.inflate( R.layout.storage_item, null );

                                    TextView fileName = linearLayout.findViewById( R.id.fileName );
                                    fileName.setText( bodyPart.getFileName() );

                                    linearLayout.setOnClickListener( new View.OnClickListener() {
                                        @Override
                                        public void onClick( View v ) {
                                            openAttachment( file, mimeType );
                                        }
                                    } );
                                    attachmentsLayout.addView( linearLayout );
                                }

                            }
                        }

                    }

                    // if html part not found (ie: have both html and text.. use html first)
                    if ( !htmlFound ) {
                        // The second pass runs only when no HTML part was seen in either the top
                        // level or a nested alternative. It uses plain text parts as the body
                        // instead.
                        for ( int i = 0; i < multipart.getCount(); i++ ) {

                            BodyPart bodyPart = multipart.getBodyPart( i );

                            if ( bodyPart.getContentType().contains( "text/plain" ) ) {

                                TaskUtils.logDebug("Message part type: " + bodyPart.getContentType());

                                // The message content is read again as a MimeMultipart, and the
                                // inner loop runs as many times as there are parts.
                                MimeMultipart mimeMultipart = (MimeMultipart) mimeMessage.getContent();
                                for ( int j = 0; j < mimeMultipart.getCount(); j++ ) {
                                    BodyPart bodyPart2 = mimeMultipart.getBodyPart( i );
                                    if ( bodyPart2.getContentType().contains( "text/plain" ) ) {
                                        plainBodyView.setText( (String) bodyPart2.getContent() );
                                        bodyContent = (String) bodyPart2.getContent();
                                        bodyType = "text/plain";
                                    }
                                }
                                htmlBodyView.setVisibility(View.GONE);
                            }

                        }
                    }

                    // With no HTML body, the WebView stays hidden even when no plain part was
                    // found, which leaves only the TextView.
                    if(!htmlFound){

                        htmlBodyView.setVisibility(View.GONE);

                    }

                }

            } catch (MessagingException e) {
                e.printStackTrace();
            } catch (IOException io) {
                io.printStackTrace();
            }

            // No Gmail account saved: flag the current account
            SharedPreferences sharedPreferences = activity.getSharedPreferences("SETTINGS", 0 );
            String account = sharedPreferences.getString( "GMAIL_ACCOUNT", null );

            if ( account == null ) {

                // When no Gmail account name is saved, the current account (id -1 if unset) is
                // marked flagged, if it exists. The DAO is then released.
                int accountId = sharedPreferences.getInt( "CURRENT_ACCOUNT_ID", -1 );
                TaskDao dao = TaskDao.getInstance( context );
                Account2 accountData = dao.getAccount( accountId );
                if(accountData != null){
                    accountData.setFlagged(true);
                    dao.updateAccount(accountData);
                }

                dao.release();
            }

        }

        @Override
        protected void onCancelled() {

            // The spinner is hidden on any cancellation, even when no error was stored.
            progressLayout.setVisibility(View.GONE);

            if ( error != null ) {
                Log.e( "TASKARY", "onCancelled() called", error);
                // Only two error types are acted on. A missing or outdated Play services install
                // shows its dialog. An auth error launches the consent intent, and its OK result
                // rebinds through REQUEST_AUTHORIZATION. Other errors are only logged.
                if ( error instanceof GooglePlayServicesAvailabilityIOException ) {
                    showPlayServicesError(((GooglePlayServicesAvailabilityIOException) error)
                            .getConnectionStatusCode());
                } else if ( error instanceof UserRecoverableAuthIOException ) {
                    startActivityForResult(((UserRecoverableAuthIOException) error)
                            .getIntent(), REQUEST_AUTHORIZATION);
                }
            }
        }
    }

    /**
     * Completes sign-in from the returned intent. On success it stores the e-mail address as
     * GMAIL_ACCOUNT, takes a fresh credential and binds the message. On failure it only logs and
     * shows a toast.
     */
    private void handleSignInResult( final Intent data ) {

        GoogleSignInAccount acct = null;
        String accountName;
        // Both getSignedInAccountFromIntent and getResult come from the Play services sign-in API.
        // A failure is thrown as ApiException, which leaves acct null.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent( data );

        try {
                acct = task.getResult(ApiException.class);
        } catch ( ApiException e ) {
            Log.e( "TASKARY", "Exception signing in: " + e.getMessage(), e);
            Toast.makeText( context, "Unable to Sign in to your account", Toast.LENGTH_SHORT ).show();
        }

        // An account without an e-mail address is treated like a failed sign-in, so nothing is
        // stored or bound.
        if(acct != null && acct.getEmail() != null){

                accountName = acct.getEmail();

                SharedPreferences.Editor sharedPreferencesEditor = activity.getSharedPreferences("SETTINGS", 0 ).edit();
                sharedPreferencesEditor.putString( "GMAIL_ACCOUNT", accountName);
                sharedPreferencesEditor.apply();

                // The field is assigned explicitly because the local variable of the same name
                // shadows it.
                MessageDetailFragment.this.accountName = accountName;
                AccountManager2 accountManager = new AccountManager2(context);
                credential = accountManager.getCredential();

                bindTask();
                accountSet = true;
        }
    }

    /**
     * Fills the header views from task and then starts the network fetch. Every path that loads or
     * reloads a message goes through here, so each call starts a new FetchMessageTask.
     */
    private void bindTask() {

        if ( task == null ) {
            TaskDao dao = TaskDao.getInstance(context);
            Bundle bundle = getArguments();

            // With arguments present but no TASK_ID, the id is -1. With no arguments at all, it is
            // 0. In either case a missing row makes the fragment dismiss itself.
            int taskId = 0;
            if(bundle != null){
                taskId = bundle.getInt("TASK_ID", -1);
            }

            task = dao.getTaskEmail(taskId);
            if(task == null){
                dismissTask();
                return;
            }
        } else {

            TaskDao dao = TaskDao.getInstance(context);
            // The task id is refreshed from the stored copy with the same message id. A message
            // picked in this session then shows its due-date link once a task exists.
            TaskEmail lastSaved = dao.getTaskEmailByMessageId(task.getMessageId());
            if(lastSaved != null)
                task.setTaskId(lastSaved.getTaskId());

        }

        long receivedOn = task.getReceivedOn();
        if ( receivedOn > 0 ) {
            String date = TaskUtils.formatDateSmart( receivedOn );
            String time = TaskUtils.formatTime(receivedOn, TaskUtils.is24HourFormat(context));
            // Messages from today show only the time, formatted in 12- or 24-hour style to match
            // the device. Older ones show the date text from formatDateSmart.
            if ( TaskUtils.isToday( receivedOn ) ) {
                dateView.setText( time );
            } else {
                dateView.setText( date );
            }
        }

        String email = "";
        // The sender name is preferred, and the address is used when the name is null or empty.
        if ( task.getFromName() != null && !task.getFromName().equals( "" ) )
            email = task.getFromName();
        else
            email = task.getFromEmail();

        fromView.setText( email );

        if ( task.getSubject() != null && !task.getSubject().equals( "" ) )
            subjectView.setText( task.getSubject() );
        else
            subjectView.setText( "(no subject)" );

        // show the due date link when the message belongs to a task
        if ( task.getTaskId() > 0 && !fromTask ) {
            dueDateLayout.setVisibility( View.VISIBLE );

            dueDateLayout.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int containerID;

                    // This uses the same tablet rule as onOptionsItemSelected for choosing the
                    // container to replace.
                    if(isTablet)
                        containerID = R.id.detail_frag;
                    else
                        containerID =  R.id.list_frag;

                    Fragment dueDateFragment = new TaskDueFragment();

                    Bundle bundle = new Bundle();
                    bundle.putInt("TASK_ID", task.getTaskId());
                    dueDateFragment.setArguments(bundle);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(containerID, dueDateFragment, "taskDueFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();

                }
            });
        } else {
            dueDateLayout.setVisibility( View.GONE );
        }

        progressLayout.setVisibility(View.VISIBLE);

        // The credential may still be null here, for example on the onResume path. The request
        // then fails in the background and ends in onCancelled.
        new MessageDetailFragment.FetchMessageTask( credential ).execute((Void) null);

    }

    /**
     * This must be called before the fragment is attached for onAttach's duplicate check to see
     * the task. onCreate replaces the task when FROM_EMAIL arguments are present.
     */
    public void setTask( TaskEmail task ) {
        this.task = task;
    }

    public void dismissTask() {
        // The back stack is popped after prepareToClose, so this assumes the fragment is still
        // added to a FragmentManager.
        prepareToClose();
        getFragmentManager().popBackStack();
    }

    private void openAttachment( final File file, final String mimeType ) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mType = mimeType;
        // Parameters after ';' are dropped before the type is handed to the viewer. For example,
        // "application/pdf; name=a.pdf" becomes "application/pdf".
        if (mimeType.contains(";")) {
            String[] mTypeArray = mimeType.split(";");
            mType = mTypeArray[0];
        }

        // The content URI uses the authority "<package name>.fileprovider". That provider must be
        // able to serve files from the cache directory.
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);

        intent.setDataAndType(uri, mType);

        // Read permission is granted on the URI so the viewer can open the file. The new-task flag
        // starts it as a separate task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no installed app handles the type, the user sees a toast and the error is
            // logged, instead of the app crashing.
            Toast.makeText( context, getString(R.string.no_application), Toast.LENGTH_SHORT ).show();
            Log.e( "TASKARY", "No app available for : " + mimeType, e);
        }
    }

    /**
     * Returns null when the cache directory does not exist. Otherwise it writes the bytes to a
     * file in the cache directory, replacing any earlier file with the same name.
     */
    private File saveAttachment( final String fileName, final byte[] attachmentBytes ) throws IOException {
        File file = null;
        File cache = context.getCacheDir();
        if ( cache.exists() ) {
            // keep only the last path segment so the file stays inside the cache directory
            file = new File(cache, new File(fileName).getName());
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(attachmentBytes);
            outputStream.close();
        }
        return file;
    }

    /**
     * Renders a nested multipart/alternative part. It loads any HTML part into the WebView,
     * trimmed the same way as a top-level text/html body. Named attachment or inline parts are
     * saved and listed. Deeper alternatives are not rendered.
     */
    private void renderMultipart( final Multipart multipart, final LayoutInflater inflater ) throws IOException, MessagingException {

        for ( int i = 0; i < multipart.getCount(); i++ ) {
            final BodyPart bodyPart = multipart.getBodyPart( i );

            byte[] attachmentBytes;
            // This check and the one below are independent ifs. An HTML part with an attachment
            // disposition and a file name is both displayed and listed.
            if ( bodyPart.getContentType().contains( "text/html" ) ) {

                htmlFound = true;
                String content = (String) bodyPart.getContent();
                int htmlStart = content.indexOf("<");
                if(htmlStart >= 0)
                    content = content.substring(htmlStart, (content.length() -1));

                // The MIME type is fixed to UTF-8 HTML here, instead of using the part's own
                // Content-Type.
                htmlBodyView.loadData( content, "text/html;charset=utf-8", "UTF-8"  );
                plainBodyView.setVisibility(View.GONE);
                bodyContent = (String) content;
                bodyType = "text/html";

            }

            if ( bodyPart.getContentType().contains( "multipart/alternative" ) ) {
                // The content of a deeper alternative part is read but not used, so its contents
                // are not shown.
                bodyPart.getContent();
            } else if ( bodyPart.getDisposition() != null && (bodyPart.getDisposition().equals( Part.ATTACHMENT ) ||
                    bodyPart.getDisposition().equals( Part.INLINE )) ) {
                attachmentBytes = getAttachmentBytes(bodyPart);
                if ( attachmentBytes != null ) {
                    final File file = saveAttachment( bodyPart.getFileName(), attachmentBytes );
                    final String mimeType = bodyPart.getContentType();

                    if ( file != null ) {
                        LinearLayout linearLayout = (LinearLayout) inflater.inflate( R.layout.storage_item, null );

                        TextView fileName = linearLayout.findViewById( R.id.fileName );
                        fileName.setText( bodyPart.getFileName() );

                        linearLayout.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                openAttachment( file, mimeType );
                            }
                        } );
                        attachmentsLayout.addView( linearLayout );
                    }
                }
            }

        }
    }

    public byte[] getAttachmentBytes( Part p ) throws IOException,
            MessagingException {
        // Parts without a file name return null, so callers skip them even when they are marked as
        // attachments.
        if(p.getFileName() == null)
            return null;

        InputStream is = p.getInputStream();

        byte[] bytes = readStream( is );

        return bytes;
    }

    /**
     * Copies the whole stream into memory in 1024-byte chunks. For example, 2500 bytes are read as
     * 1024, 1024 and 452 before read returns -1.
     */
    public byte[] readStream( InputStream is ) throws IOException {
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;

        try {
            bis = new BufferedInputStream( is );
            byte[] buff = new byte[1024];
            int bytesRead = 0;
            baos = new ByteArrayOutputStream();

            while ( -1 != (bytesRead = bis.read(buff)) ) {
                baos.write(buff, 0, bytesRead);
            }

            return baos.toByteArray();

        } finally {
            try {
                // Closing the buffered wrapper also closes the part's input stream. Any failure
                // while closing is ignored, so it does not hide the result or an earlier
                // exception.
                if ( bis != null )
                    bis.close();
                if ( baos != null )
                    baos.close();
            } catch (IOException ioe) {
                // ignore
            }
        }
    }

}
