/*
 * Shows a paged list of Gmail messages from the signed-in account and lets the user pick one, or
 * review them with swipe actions when the INBOX_REVIEW argument is set. The connect button,
 * sign-in, authorization and permission results reach markSetupAndLoad, while onViewCreated,
 * pull-to-refresh, the label picker and onLoadMore call loadInbox directly. Every path ends in an
 * InboxLoadTask that fetches one page in the background, parses it into loadResult with
 * storeMessages and broadcasts LOAD_MESSAGES, which syncReceiver turns into showEmails on the main
 * thread. The fields emails, nextPageToken, loadResult and adapter carry the paging state between
 * these steps, and a refresh or label change clears them so the next load starts from the first
 * page. EmailSyncTask and downloadExistingEmails re-read metadata for messages already linked to
 * tasks of the current account and replace their stored rows.
 */
package app.fragments.detail;

import app.ui.TaskListAdapter3;

import app.base.BaseFragment;

import calendar.CalendarEvents;

import app.tasks.db.Account2;
import app.tasks.db.TaskContact;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskEmail;
import app.tasks.db.TaskList2;

import app.listeners.AttachmentSourceListener;
import app.listeners.InboxCallbacks;
import app.listeners.ListActionCallbacks;
import app.listeners.LoadMoreListener;

import app.swipe.TaskSwipeCallback;

import app.schedule.AccountManager2;
import app.schedule.TaskUtils;

import com.taltano.tasks.R;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePartHeader;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InboxFragment extends BaseFragment implements ListActionCallbacks, LoadMoreListener, InboxCallbacks {
	/**
	 * Request codes passed to startActivityForResult and requestPermissions; onActivityResult
	 * routes on the first three and onRequestPermissionsResult on REQUEST_CONTACT_PERM, so the
	 * values must stay distinct.
	 */
	private static final int REQUEST_AUTHORIZATION = 1001;
	private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
	private static final int REQUEST_SIGN_IN = 1004;
	private static final int REQUEST_CONTACT_PERM = 1003;
    /**
     * onRequestPermissionsResult matches READ_CONTACTS by name, so the position of an entry in
     * this array does not matter.
     */
    private static final String[] REQUIRED_PERMISSIONS = { Manifest.permission.READ_CONTACTS };

	private AttachmentSourceListener navigationListener;
	private TaskListAdapter3 adapter;
	private Context context;
	private Activity activity;
	/**
	 * Set from the INBOX_REVIEW argument in onCreate; when true the list gets a swipe helper, the
	 * details menu item is hidden and returnToList does not call the navigation listener.
	 */
	private boolean inboxReview;
	private boolean isTablet;
    /**
     * Set once a load has been started, so onViewCreated does not start a second first load when
     * the view is recreated while the fragment instance is kept.
     */
    private boolean initialLoadDone = false;
	/**
	 * Built lazily by fetchMessage with the credential current at that moment and then reused; the
	 * AsyncTasks build their own Gmail clients.
	 */
	private Gmail gmailService;
	/**
	 * Set in onCreate only when the last signed-in account holds the Gmail read-only scope, and
	 * again after a successful sign-in; while null the connect button starts the sign-in flow
	 * instead of loading.
	 */
	private GoogleAccountCredential credential;
	private SharedPreferences prefs;
	private TaskSwipeCallback swipeCallback;
	private ItemTouchHelper itemTouchHelper;
	private LinearLayout emptyView;
	private LinearLayout contentLayout;
	private LinearLayout labelBar;
	private TextView labelText;
	private Button connectButton;
	private SwipeRefreshLayout refreshLayout;
	private RecyclerView recyclerView;
	/**
	 * Raw list of TaskEmail rows handed to the adapter, grown page by page; while more pages
	 * remain, its last element is the placeholder whose subject is MORE_FLAG and whose message id
	 * is null.
	 */
	private List emails;
	/**
	 * Read from the CURRENT_ACCOUNT_ID preference with -1 as default; EmailSyncTask is started
	 * only when it is positive, and it selects which stored task emails that task syncs.
	 */
	private int accountId;
	/**
	 * Email of the signed-in account; storeMessages drops messages sent from it and loadEmails
	 * uses it to find the stored account, so it must be set before an InboxLoadTask runs.
	 */
	private String accountEmail;
    private boolean hasContactsPermission;
	/**
	 * Set by onResume so that onPause only unregisters receivers that were registered.
	 */
	private boolean receiversRegistered;

	/**
	 * Fires after InboxLoadTask has stored a complete page in loadResult; it runs on the main
	 * thread, where showEmails can touch views.
	 */
	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            showEmails();
		}
	};

	/**
	 * Fires once for each message request of a page that fails inside the batch, so a page with
	 * several failures shows several toasts.
	 */
	private BroadcastReceiver errorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			TaskUtils.logDebug("onReceive - Gmail error");
			Toast.makeText(context, getString(R.string.cannot_online), Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * fetchInboxPage sends this token and replaces it from each response, and showEmails uses its
	 * presence to decide whether to keep a MORE_FLAG placeholder. It is null before the first page
	 * and after the last one.
	 */
	private String nextPageToken;

	/**
	 * Result of the latest page, written by storeMessages on the background thread and read by
	 * showEmails; its sender contact map reaches the adapter only when a new adapter is created.
	 */
	private MessageData loadResult;

	public void setNavigationListener(AttachmentSourceListener listener) {
		this.navigationListener = listener;
	}

	/**
	 * Parses Date headers in fetchMessage only; storeMessages and downloadExistingEmails build
	 * their own formats with the same pattern.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

	/**
	 * Updates the label bar and starts one InboxLoadTask; whether that task fetches the first or a
	 * following page depends only on nextPageToken, so callers that want a fresh list clear it
	 * first.
	 */
	private void loadInbox() {
		TaskUtils.logDebug("InboxFragment() - load inbox");
		// Retrieve Email Category
		String category = prefs.getString("SELECTED_LABEL", null);
		// A null SELECTED_LABEL means all mail: the bar is hidden and fetchInboxPage sends no
		// label filter.
		if (category != null) {
			labelBar.setVisibility(View.VISIBLE);
			if (category.equals("CATEGORY_PERSONAL")) {
				labelText.setText("Personal");
			} else if (category.equals("CATEGORY_SOCIAL")) {
				labelText.setText("Social");
			} else if (category.equals("CATEGORY_PROMOTIONS")) {
				labelText.setText("Promotions");
			} else if (category.equals("CATEGORY_UPDATES")) {
				labelText.setText("Updates");
			} else if (category.equals("CATEGORY_FORUMS")) {
				labelText.setText("Forums");
			} else if (category.equals("STARRED")) {
				labelText.setText("Starred");
			}

		} else {
			labelBar.setVisibility(View.GONE);
		}
		new InboxLoadTask(credential).execute((Void) null);
	}

	/**
	 * Merges loadResult into emails and does nothing until a page has been stored. A first page
	 * with more to come gives the page plus a MORE_FLAG placeholder; a middle page removes the
	 * placeholder, appends the page and adds a new one; the last page removes the placeholder and
	 * appends. Example: after two full pages with no self-sent mail and more remaining, emails
	 * holds 50 messages plus the placeholder, 51 items.
	 */
	private void showEmails() {
		emptyView.setVisibility(View.GONE);
		contentLayout.setVisibility(View.VISIBLE);
		if (loadResult != null) {

			// fetchInboxPage has already replaced nextPageToken for the page now in loadResult, so
			// a non-null value here means more pages remain after it.
			if (nextPageToken != null) {

				if (emails == null) {
					emails = loadResult.getLabels();
				} else {
					// Remove the old more category and add emails...
					emails.remove(emails.size() - 1);
					emails.addAll(loadResult.getLabels());
				}

				// Add 'Get More Emails' category
				TaskEmail moreTask = new TaskEmail();
				// Because the placeholder is always last, the next page removes it by position
				// without searching.
				moreTask.setSubject("MORE_FLAG");
				emails.add(moreTask);
			} else if (emails != null && !emails.isEmpty() && "MORE_FLAG".equals(((TaskEmail) emails.get(emails.size() - 1)).getSubject())) {
				// The last page removes the placeholder and is appended to the pages before it.
				emails.remove(emails.size() - 1);
				emails.addAll(loadResult.getLabels());
			} else {
                // Covers a single-page inbox and any load after the list was cleared by a refresh
                // or a label change.
                emails = loadResult.getLabels();
			}
            // An existing adapter is only given the new list; the headers map of the new page is
            // not passed to it.
            if (adapter != null) {
                adapter.setTasks(emails);
                if (inboxReview) {
                    scrollToTop();
                }
            } else {
                // This fragment is passed twice as a callback; setupRecyclerView then installs the
                // layout manager and, in review mode, builds the swipe helper that scrollToTop
                // attaches.
                adapter = new TaskListAdapter3((AppCompatActivity) activity, context,
                        getFragmentManager(), emails, loadResult.getHeaders(), this, this,
                        inboxReview, isTablet);
                recyclerView.setAdapter(adapter);
                setupRecyclerView();
                if (inboxReview) {
                    scrollToTop();
                }
            }

            emails.size();
		}
	}

	/**
	 * Sets only the navigation listener; INBOX_REVIEW and IS_TABLET must come through
	 * setArguments, and both stay false when no arguments are given.
	 */
	public static InboxFragment newInstance(AttachmentSourceListener listener) {
		InboxFragment frag = new InboxFragment();
		frag.setNavigationListener(listener);
		return frag;
	}

	/**
	 * Requires adapter to be set; it sets the adapter again and replaces the layout manager made
	 * in onCreateView. In review mode it creates a swipe callback bound to the current adapter, so
	 * each new adapter gets its own helper.
	 */
	private void setupRecyclerView() {
		TaskUtils.logDebug("setupRecylerView()");
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		if (inboxReview) {
			swipeCallback = new TaskSwipeCallback(adapter, this);
			itemTouchHelper = new ItemTouchHelper(swipeCallback);
		}
	}

	/**
	 * Used once the account and the contacts decision are settled: shows the list with the refresh
	 * spinner running, saves INBOX_SETUP so later views skip the connect screen, starts a load and
	 * marks initialLoadDone.
	 */
	private void markSetupAndLoad() {
		emptyView.setVisibility(View.GONE);
		contentLayout.setVisibility(View.VISIBLE);

		// Start refreshing the Inbox
		refreshLayout.setRefreshing(true);

		// Mark setup as done
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("INBOX_SETUP", true);
		// commit writes synchronously, so INBOX_SETUP is stored before the load starts.
		editor.commit();

		loadInbox();
        initialLoadDone = true;
	}

	/**
	 * Attaches the swipe helper to the list; the helper exists only in review mode, and every
	 * caller checks inboxReview first.
	 */
	private void scrollToTop() {
		itemTouchHelper.attachToRecyclerView(recyclerView);
	}

    @Override
    public boolean onItemLongClick(int position) {
        return false;
    }

    @Override
	public boolean onItemClick(int position) {
		return false;
	}

	@Override
	public void disableRefresh() {
		refreshLayout.setEnabled(false);
	}

	@Override
	public void updateSyncState() {
		refreshLayout.setEnabled(true);
	}

	/**
	 * The result of this dialog returns to onActivityResult under REQUEST_GOOGLE_PLAY_SERVICES,
	 * which checks availability again when it was not OK.
	 */
	void showPlayServicesError(int statusCode) {
		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, activity, REQUEST_GOOGLE_PLAY_SERVICES);
		dialog.show();
	}

	/**
	 * Accepting asks for the permission, with the outcome handled in onRequestPermissionsResult;
	 * cancelling continues setup, and storeMessages then skips contact lookups while
	 * hasContactsPermission is false.
	 */
	private void showPermissionRationale() {
        // Explain why contacts access is needed
        new MaterialAlertDialogBuilder(activity)
                .setMessage(getString(R.string.contact_search_permission_msg))
                .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Fire off the request
                        requestPermissions(REQUIRED_PERMISSIONS, REQUEST_CONTACT_PERM);
                        dialog.dismiss();
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Continue without contacts access
						markSetupAndLoad();
						// Sync Emails in background too...
						if (accountId > 0) {
							EmailSyncTask task = new EmailSyncTask();
							task.execute((Void) null);
						}
                    }
                }).show();
    }

    /**
     * Pops this fragment off the back stack; outside review mode it also tells the navigation
     * listener that nothing was picked by passing null.
     */
    public void returnToList() {
		FragmentManager fm = getFragmentManager();
		fm.popBackStack();
		if (!inboxReview) {
			navigationListener.onItemPicked(null);
		}
	}

	/**
	 * Reads one message's From, Date and Subject headers with a metadata request and returns them
	 * in a new TaskEmail with no task id. The network call runs on the caller's thread and is made
	 * only from EmailSyncTask's background work; an IOException from the request propagates to
	 * that caller.
	 */
	private TaskEmail fetchMessage(String messageId) throws IOException {
		if (gmailService == null) {
			com.google.api.client.http.HttpTransport transport = AndroidHttp.newCompatibleTransport();
			com.google.api.client.json.JsonFactory jsonFactory = com.google.api.client.json.jackson2.JacksonFactory
					.getDefaultInstance();
			gmailService = new com.google.api.services.gmail.Gmail.Builder(
					transport, jsonFactory, credential)
					.setRootUrl(TaskUtils.getSettingsPreferences(context).getString("GMAIL_ROOT_URL", Gmail.DEFAULT_ROOT_URL))
					.setApplicationName("Gmail API Android Quickstart")
					.build();
		}

		TaskEmail task = new TaskEmail();
		task.setMessageId(messageId);

		// Extract the sender's email address and name
		Message messageInfo = gmailService.users().messages().get("me", messageId).setFormat("metadata").execute();
		List<MessagePartHeader> headers = messageInfo.getPayload().getHeaders();
		// Get the name and email address from the headers
		for (MessagePartHeader header : headers) {
			String name = header.getName();
			String value = header.getValue();
			if (name.equalsIgnoreCase("from")) {
				String senderName = "";
				String senderEmail = "";
				// Example: for the value "A B" <x@y>, with the quotes included, '<' sits at index
				// 6, the name is the text before it with quotes removed, A B with its trailing
				// space, and the email is x@y between the brackets. A value without '<' is taken
				// whole as the email and no name is set; a value starting with '<' gets an empty
				// name.
				if (value.indexOf("<") > -1) {
					int bracketPos = value.indexOf("<");
					int bracketEndPos = value.indexOf(">");
					if (bracketPos + 1 > 1) {
						senderName = value.substring(0, bracketPos).replace("\"", "");

					}
					senderEmail = value.substring(bracketPos+1, bracketEndPos);
					task.setFromName(senderName);
					task.setFromEmail(senderEmail);
				} else {
					task.setFromEmail(value);
				}

			} else if (name.equalsIgnoreCase("date")) {
				// When the Date header does not match the single pattern, the parse failure is
				// ignored and the current time becomes the received time.
				Date sentDate = new Date();
				try {
					sentDate = dateFormat.parse(value);
				} catch (ParseException pe) {
				}
				task.setReceivedOn(sentDate.getTime());
			} else if (name.equalsIgnoreCase("subject")) {
				task.setSubject(value);
			}
		}
		return task;
	}

	/**
	 * Turns a page of metadata messages into loadResult: one TaskEmail per message, carrying the
	 * task id of any stored TaskEmail with the same message id. It runs on the InboxLoadTask
	 * background thread inside the batch callback and makes one DAO lookup per message. Messages
	 * whose sender equals accountEmail are left out, so a page can hold fewer than 25 rows.
	 */
	private void storeMessages(List messages) {
		loadResult = new MessageData();
		TaskDao taskDao = TaskDao.getInstance(context);
		Map<String, TaskContact> headers = new HashMap<>();
		List<TaskContact> addresses = new ArrayList<>();
		List<TaskEmail> labels = new ArrayList<>();

		DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
		DateFormat dateFormat2 = new SimpleDateFormat("dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
		DateFormat dateFormat3 = new SimpleDateFormat("d MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

		for (Iterator<Message> item = messages.iterator(); item.hasNext();) {
			Message messageInfo = item.next();
			TaskEmail task = new TaskEmail();
			task.setMessageId(messageInfo.getId());
			TaskEmail currentTask = taskDao.getTaskEmailByMessageId(messageInfo.getId());

			if (currentTask != null) {
				task.setTaskId(currentTask.getTaskId());
			}
			// Extract the sender's email address and name
			List<MessagePartHeader> headersList = messageInfo.getPayload().getHeaders();
			String senderEmail = null;
			// Get the name and email address from the headers
			for (MessagePartHeader header : headersList) {
				String name = header.getName();
				String value = header.getValue();
				if (name.equalsIgnoreCase("from")) {
					String senderName = "";
					if (value.indexOf("<") > -1) {
						int bracketPos = value.indexOf("<");
						int bracketEndPos = value.indexOf(">");
						if (bracketPos + 1 > 1) {
							senderName = value.substring(0, bracketPos).replace("\"", "");

						}
						senderEmail = value.substring(bracketPos + 1, bracketEndPos);
						task.setFromName(senderName);
						task.setFromEmail(senderEmail);
					} else {
						senderEmail = value;
						task.setFromEmail(value);
					}
					// Lookup Contact by senderEmail
					if (!headers.containsKey(senderEmail) && hasContactsPermission) {
                        // Contacts are looked up once per distinct sender per page and only the
                        // first matching contact id is kept; a sender with no match gets no map
                        // entry, so each later message from that sender is looked up again.
                        List<String> contacts = CalendarEvents.findContactsByEmail(context,
                                senderEmail);
                        if (contacts.size() > 0) {
                            TaskContact contact = new TaskContact();
                            contact.setContactId(contacts.get(0));
                            headers.put(senderEmail, contact);
                        }
                    }

				} else if (name.equalsIgnoreCase("date")) {
					// Three patterns are tried in order: with a weekday, then without one, then
					// with a single-letter day field; each failure is logged. If all three fail,
					// the received time is left unset rather than defaulted.
					Date sentDate = null;
					try {
						sentDate = dateFormat.parse(value);
					} catch (ParseException pe) {
						Log.e("TASKARY", "Unable to parse email date: " + value, pe);
						try {
							sentDate = dateFormat2.parse(value);
						} catch (ParseException pe2) {
							Log.e("TASKARY", "2. Unable to parse email date: " + value, pe2);
							try {
								sentDate = dateFormat3.parse(value);
							} catch (ParseException pe3) {
								Log.e("TASKARY", "3. Unable to parse email date: " + value, pe3);
							}
						}

					}
					if (sentDate != null) {
						task.setReceivedOn(sentDate.getTime());
					}
				} else if (name.equalsIgnoreCase("subject")) {
					task.setSubject(value);
				}
			}
			// senderEmail is still null when the message has no From header; equals then returns
			// false, so such a message is kept.
			if (!accountEmail.equals(senderEmail)) {
				labels.add(task);
			}
		}
		loadResult.setLabels(labels);
		loadResult.setAddresses(addresses);
		loadResult.setHeaders(headers);
	}

	/**
	 * On a sign-in failure only a toast is shown and nothing else changes. On success it builds
	 * the credential and records the account, then settles the contacts permission: granted goes
	 * straight to markSetupAndLoad, a state that calls for an explanation shows the rationale
	 * dialog, and otherwise the system prompt is requested. Before Android M the permission is
	 * granted at install, so loading starts at once.
	 */
	private void handleSignInResult(Intent data) {
		Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
		GoogleSignInAccount account = null;
		String accountName = null;
		try {
			account = task.getResult(ApiException.class);
			accountName = account.getEmail();
		} catch (ApiException e) {
			// The ApiException status code indicates the detailed failure reason.
			Log.e("TASKARY", "Exception signing in: " + e.getMessage(), e);
			Toast.makeText(context, getString(R.string.account_cannot_setup), Toast.LENGTH_SHORT).show();
		}
		if (account != null) {
			AccountManager2 accountManager = new AccountManager2(context);
			// Allocate the credential
			credential = accountManager.getCredential();

			// Local value read from preferences; the accountId field read in onCreate is not
			// updated here.
			int accountId = prefs.getInt("CURRENT_ACCOUNT_ID", -1);
			if (accountId > 0) {
				TaskDao taskDao = TaskDao.getInstance(context);
				Account2 account2 = taskDao.getAccount(accountId);
				String currentEmail = account2.getEmail();
				// A different address from the stored account is only saved as GMAIL_ACCOUNT; the
				// same address marks the stored account row active again.
				if (!currentEmail.equals(accountName)) {
					// Save Gmail account in Preferences
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("GMAIL_ACCOUNT", accountName);
					editor.apply();
				} else {
					account2.setActive(true);
					taskDao.updateAccount(account2);
				}
				this.accountEmail = accountName;
			} else {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("GMAIL_ACCOUNT", accountName);
				editor.apply();
				this.accountEmail = accountName;
			}
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED) {
                    // When permission is granted by user, all the actions related to contact
                    // should be performed.
                    markSetupAndLoad();
                } else if(ActivityCompat.shouldShowRequestPermissionRationale(activity,
						Manifest.permission.READ_CONTACTS)) {
					showPermissionRationale();
				} else {
                    // Display UI and wait for user interaction
                    // Note: permissions are restricted to Activities (although the request
                    // is made from a Fragment)
                    requestPermissions(REQUIRED_PERMISSIONS,
                            REQUEST_CONTACT_PERM);
                }
            } else {
                markSetupAndLoad();
            }
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onAttach has already stored context, which this method needs for preferences and the
		// last signed-in account.
		prefs = TaskUtils.getSettingsPreferences(context);
		AccountManager2 accountManager = new AccountManager2(context);
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
		// Only an account that already holds the Gmail read-only scope gets a credential here;
		// otherwise credential stays null and the connect button starts sign-in.
		if (GoogleSignIn.hasPermissions(account, new Scope("https://www.googleapis.com/auth/gmail.readonly"))) {
			accountEmail = account.getEmail();
			// Allocate the credential
			credential = accountManager.getCredential();
		}
		setHasOptionsMenu(true);

		if (getArguments() != null) {
			inboxReview = getArguments().getBoolean("INBOX_REVIEW", false);
			isTablet = getArguments().getBoolean("IS_TABLET", false);
		}
		accountId = prefs.getInt("CURRENT_ACCOUNT_ID", -1);

        // This is recorded once here; afterwards only onRequestPermissionsResult and the connect
        // button set it. A grant made elsewhere is therefore not seen until one of them runs or
        // the fragment is created again.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            hasContactsPermission = true;
        }
	}

	/**
	 * Replaces any items already in the menu with the inbox menu; the details item is hidden in
	 * review mode and the filter item is always hidden.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.inbox_menu, menu);

		MenuItem editItem = menu.findItem(R.id.menu_details);
		if (inboxReview) {
			editItem.setVisible(false);
		}
		MenuItem filterItem = menu.findItem(R.id.menu_filter);
		filterItem.setVisible(false);

		super.onCreateOptionsMenu(menu, inflater);
	}

    @Override
	public void finishActionMode() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Only finds views and wires listeners; whether anything loads is decided in
		// onViewCreated, which runs after this returns.
		View view = inflater.inflate(R.layout.fragment_inbox, container, false);

		emptyView = view.findViewById(R.id.inbox_empty);
		connectButton = view.findViewById(R.id.inbox_connect_btn);
		labelBar = view.findViewById(R.id.msg_label_bar);
		labelText = view.findViewById(R.id.msg_label_text);
		contentLayout = view.findViewById(R.id.inbox_content);
		recyclerView = view.findViewById(R.id.inbox_recyclerView);

		// use a linear layout manager
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));

		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Signing in needs a network; when the credential exists but the device is offline
				// this branch shows the toast instead of starting sign-in.
				if (credential == null || !isOnline()) {
					// See if we can sign in..
					if (isOnline()) {
						GoogleSignInClient signInClient = new AccountManager2(context).getSignInClient();
						startActivityForResult(signInClient.getSignInIntent(), REQUEST_SIGN_IN);
					} else {
						Toast.makeText(context, "Device must be online", Toast.LENGTH_SHORT).show();
					}
				} else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The live permission check also refreshes hasContactsPermission, so a
                        // grant made outside this fragment is picked up here.
                        if (hasContactsPermission || ContextCompat.checkSelfPermission(context,
                                Manifest.permission.READ_CONTACTS)
                                == PackageManager.PERMISSION_GRANTED) {
                            hasContactsPermission = true;
                            markSetupAndLoad();
                            if (accountId > 0) {
                                new EmailSyncTask().execute((Void) null);
                            }
                        } else if (ContextCompat.checkSelfPermission(context,
                                Manifest.permission.READ_CONTACTS)
                                == PackageManager.PERMISSION_DENIED) {
                            // A denied permission shows the rationale dialog when the system says
                            // to, otherwise it asks directly; both outcomes continue in
                            // onRequestPermissionsResult or in the dialog's buttons.
                            if (ActivityCompat
                                    .shouldShowRequestPermissionRationale(activity,
                                            Manifest.permission.READ_CONTACTS)) {
                                showPermissionRationale();
                            } else {
                                requestPermissions(REQUIRED_PERMISSIONS,
                                        REQUEST_CONTACT_PERM);
                            }
                        }
                    } else {
                        markSetupAndLoad();
                        if (accountId > 0) {
                            new EmailSyncTask().execute((Void) null);
                        }
                    }
				}
			}
		});

		refreshLayout = view.findViewById(R.id.inbox_swipe_layout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh starts again from the first page with a new adapter.
				adapter = null;
				emails = null;
				nextPageToken = null;
				loadInbox();
			}
		});
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_details:
				if (adapter != null) {
					String selectedMsgId = adapter.getSelectedKey();

					if (selectedMsgId != null) {
						// Open the Task
						for (Iterator<TaskEmail> item2 = emails.iterator(); item2.hasNext();) {
							TaskEmail task = item2.next();
							// The MORE_FLAG placeholder has a null message id and is skipped; a
							// match pops this fragment and hands the message to the navigation
							// listener.
							if (task.getMessageId() != null && task.getMessageId().equals(selectedMsgId)) {
								FragmentManager fm = getFragmentManager();
								fm.popBackStack();
								navigationListener.onItemPicked(task);
							}
						}
					} else {
						Toast.makeText(context, "Please select an Email", Toast.LENGTH_SHORT).show();
					}
				}
				return true;
			case R.id.menu_labels:
				// Labels load in the background before the picker shows; the chosen label takes
				// effect only when Apply reloads the inbox.
				new LabelLoadTask(credential).execute((Void) null);
				return true;
			case android.R.id.home:
				returnToList();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Checks only that an active network reports itself connected; it does not test whether Gmail
	 * can be reached.
	 */
	private boolean isOnline() {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	/**
	 * Check that Google Play services APK is installed and up to date.
	 *
	 * @return true if Google Play Services is available and up to
	 * 		date on this device; false otherwise.
	 */
	private boolean checkPlayServices() {
		// A user-recoverable status shows the Play services dialog and returns false; any other
		// non-success status returns false without UI.
		int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
			showPlayServicesError(connectionStatusCode);
			return false;
		} else if (connectionStatusCode != ConnectionResult.SUCCESS) {
			return false;
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_GOOGLE_PLAY_SERVICES:
				if (resultCode != Activity.RESULT_OK) {
					checkPlayServices();
				}
				break;
			case REQUEST_AUTHORIZATION:
				if (resultCode == Activity.RESULT_OK) {
					// Do we need to save the Gmail account Here?
					String gmailAccount = prefs.getString("GMAIL_ACCOUNT", null);
					// When no GMAIL_ACCOUNT was saved, the stored current account is marked
					// active; then the same contacts-permission flow as after sign-in runs, here
					// also starting EmailSyncTask when the accountId field is positive.
					if (gmailAccount == null) {
						int accountId = prefs.getInt("CURRENT_ACCOUNT_ID", -1);
						if (accountId > 0) {
							TaskDao taskDao = TaskDao.getInstance(context);
							Account2 account2 = taskDao.getAccount(accountId);
							account2.setActive(true);
							taskDao.updateAccount(account2);
						}
					}

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(activity,
                                Manifest.permission.READ_CONTACTS)
                                == PackageManager.PERMISSION_GRANTED) {
                            // When permission is granted by user, all the actions related to contact
                            // should be performed.
                            markSetupAndLoad();
							// Sync Emails in background too...
							if (accountId > 0) {
								EmailSyncTask task = new EmailSyncTask();
								task.execute((Void) null);
							}
                        } else if(ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                Manifest.permission.READ_CONTACTS)) {
                            showPermissionRationale();
                        } else {
                            // Display UI and wait for user interaction
                            // Note: permissions are restricted to Activities (although the request
                            // is made from a Fragment)
                            requestPermissions(REQUIRED_PERMISSIONS,
                                    REQUEST_CONTACT_PERM);
                        }
                    } else {
                        markSetupAndLoad();
						// Sync Emails in background too...
						if (accountId > 0) {
							EmailSyncTask task = new EmailSyncTask();
							task.execute((Void) null);
						}
                    }
				}
				break;
            case REQUEST_SIGN_IN:
                // The sign-in result is handled only for RESULT_OK with extras present; a
                // cancelled sign-in leaves everything as it was.
                if (resultCode == Activity.RESULT_OK && data != null
                        && data.getExtras() != null) {
                    handleSignInResult(data);
                }
                break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Context context) {
		// Stores the host activity and context used by every later lifecycle method and task;
		// onCreate relies on them being set here first.
		super.onAttach(context);

		activity = getActivity();
		this.context = context;
	}

	@Override
	public void onPause() {
		// Unregistering means page results or errors broadcast while paused are never received;
		// onResume redisplays only what emails already holds.
		super.onPause();
		if (receiversRegistered) {
			activity.unregisterReceiver(syncReceiver);
			activity.unregisterReceiver(errorReceiver);
		}
		updateToolbar();
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CONTACT_PERM) {
			// Check if the only required permission has been granted
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				int result = grantResults[i];
				// Only a grant continues; a denial does nothing further, so INBOX_SETUP is not
				// saved and no load starts.
				if (permission.equals(Manifest.permission.READ_CONTACTS)) {
					if (result == PackageManager.PERMISSION_GRANTED) {
						hasContactsPermission = true;
						markSetupAndLoad();
						// Sync Emails in background too...
						if (accountId > 0) {
							EmailSyncTask task = new EmailSyncTask();
							task.execute((Void) null);
						}
					}
				}
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

        // Receivers use RECEIVER_NOT_EXPORTED from Android 13 onward, and the tasks set this
        // package on the broadcasts they send.
        TaskUtils.logDebug("InboxFragment.onResume() - inbox review: " + inboxReview);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.taltano.tasks.LOAD_MESSAGES");

		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("com.taltano.tasks.GMAIL_ERROR");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(syncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            activity.registerReceiver(errorReceiver, filter2, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(syncReceiver, filter);
            activity.registerReceiver(errorReceiver, filter2);
        }
		receiversRegistered = true;

        if (!inboxReview) {
            setupToolbar();
            setActive(true);
        } else {
            updateToolbar();
            setActive(true);
        }

        if (!inboxReview) {
            setToolbarTitle(R.string.menu_inbox);
        } else {
            if (!isTablet) {
                setToolbarTitle(R.string.task_review);
            } else {
                setToolbarTitle(getString(R.string.description));
            }
        }

		// When emails survive from earlier, task ids are read again from the database so links
		// made meanwhile show up, then the adapter is rebound. loadResult is non-null here because
		// emails is only filled by showEmails after a page was stored.
		if (emails != null) {
			emptyView.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);

			// Update task Email refs...
			TaskDao taskDao = TaskDao.getInstance(context);
			for (Iterator<TaskEmail> item = emails.iterator(); item.hasNext();) {
				TaskEmail e = item.next();
				if (e.getMessageId() != null) {
					TaskEmail currentTask = taskDao.getTaskEmailByMessageId(e.getMessageId());
					if (currentTask != null) {
						e.setTaskId(currentTask.getTaskId());
					}
				}
			}
            if (adapter != null) {
				adapter.setTasks(emails);
				recyclerView.setAdapter(adapter);
                if (inboxReview) {
                    scrollToTop();
                }
            } else {
				// Handle case when adapter not available
				adapter = new TaskListAdapter3((AppCompatActivity) activity, context,
                        getFragmentManager(), emails, loadResult.getHeaders(), this, this,
                        inboxReview, isTablet);
				recyclerView.setAdapter(adapter);
				setupRecyclerView();
                if (inboxReview) {
                    scrollToTop();
                }
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		setActive(false);
	}

	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {

	}

    @Override
    public void setReorderable(boolean toggled) {

    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// With a credential, a network and completed setup, the first load starts once and later
		// view creations only restore the label bar. Without completed setup the connect screen is
		// shown; with setup done but no credential or network nothing loads.
		super.onViewCreated(view, savedInstanceState);

		boolean setupDone = prefs.getBoolean("INBOX_SETUP", false);
		emptyView.setVisibility(View.GONE);

		if (credential != null && isOnline() && setupDone) {
            if (!initialLoadDone) {
                refreshLayout.setRefreshing(true);
                loadInbox();
                initialLoadDone = true;
            } else {
                // Retrieve Email Category
                String category = prefs.getString("SELECTED_LABEL", null);
                if (category != null) {
                    labelBar.setVisibility(View.VISIBLE);
                    if (category.equals("CATEGORY_PERSONAL")) {
                        labelText.setText("Personal");
                    } else if (category.equals("CATEGORY_SOCIAL")) {
                        labelText.setText("Social");
                    } else if (category.equals("CATEGORY_PROMOTIONS")) {
                        labelText.setText("Promotions");
                    } else if (category.equals("CATEGORY_UPDATES")) {
                        labelText.setText("Updates");
                    } else if (category.equals("CATEGORY_FORUMS")) {
                        labelText.setText("Forums");
                    }

                } else {
                    labelBar.setVisibility(View.GONE);
                }
            }
		}
		if (!setupDone) {
			emptyView.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
		}
	}

    /**
     * Fetches the page after the current one, since nextPageToken still holds the token from the
     * last response; showEmails then replaces the placeholder.
     */
    @Override
    public void onLoadMore() {
        loadInbox();
    }

    /**
     * Same refresh as in onResume: task ids are read again for each listed message that has an id,
     * then the list is rebound or a new adapter is built.
     */
    @Override
    public void onTasksChanged() {
        if (emails != null) {
            contentLayout.setVisibility(View.VISIBLE);
            // Update task Email refs...
            TaskDao taskDao = TaskDao.getInstance(context);
            for (Iterator<TaskEmail> item = emails.iterator(); item.hasNext(); ) {
                TaskEmail e = item.next();
                if (e.getMessageId() != null) {
                    TaskEmail currentTask =
                            taskDao.getTaskEmailByMessageId(e.getMessageId());
                    if (currentTask != null) {
                        e.setTaskId(currentTask.getTaskId());
                    }
                }
            }
            if (adapter != null) {
                adapter.setTasks(emails);
                if (inboxReview) {
                    scrollToTop();
                }
            } else {
                // Handle case when adapter not available
                adapter = new TaskListAdapter3((AppCompatActivity) activity, context,
                        getFragmentManager(), emails, loadResult.getHeaders(), this, this,
                        inboxReview, isTablet);
                recyclerView.setAdapter(adapter);
                setupRecyclerView();
                if (inboxReview) {
                    scrollToTop();
                }
            }
        }
    }

    /**
     * Loads the account's labels in the background and, on success, shows a single-choice dialog
     * of category labels plus an all-emails entry. A choice is saved when clicked; Apply clears
     * the paging state and reloads.
     */
    private class LabelLoadTask extends AsyncTask<Void, Void, Map> {

		private Gmail mService = null;
		private Exception mLastError = null;
		private ProgressDialog messageDialog;

		/**
		 * The progress dialog is shown from the constructor, so the task must be created on the
		 * main thread. showLabelPicker and onCancelled dismiss it.
		 */
		public LabelLoadTask(GoogleAccountCredential credential) {
			HttpTransport transport = AndroidHttp.newCompatibleTransport();
			JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
			mService = new com.google.api.services.gmail.Gmail.Builder(
					transport, jsonFactory, credential)
					.setRootUrl(TaskUtils.getSettingsPreferences(context).getString("GMAIL_ROOT_URL", Gmail.DEFAULT_ROOT_URL))
					.setApplicationName("Gmail API Android Quickstart")
					.build();
			messageDialog = new ProgressDialog(activity);
			messageDialog.setMessage("Loading Labels..");
			messageDialog.setCancelable(false);
			messageDialog.show();
		}

		/**
		 * Background task to call Gmail API.
		 *
		 * @param params no parameters needed for this task.
		 */
		@Override
		protected Map doInBackground(Void... params) {
			// Only CATEGORY_ labels and STARRED are kept, keyed by label id. A missing label list
			// returns null. An IOException from the list call is kept and cancels the task, so
			// onCancelled can recover from Play Services and authorization errors.
			Map<String, String> labels = null;
			try {
				ListLabelsResponse labelsResponse = mService.users().labels().list("me").execute();
				if (labelsResponse.getLabels() == null) {
					return labels;
				}
				labels = new HashMap<>();
				// Keep only the category labels and STARRED
				for (Label label : labelsResponse.getLabels()) {
					String key = label.getId();
					String name = label.getName();
					if (name.startsWith("CATEGORY_")) {
						labels.put(key, name);
					} else if (name.equals("STARRED")) {
						labels.put(key, name);
					}
				}
			} catch (IOException e) {
				mLastError = e;
				cancel(true);
			}
			return labels;
		}

		/**
		 * Runs from onPostExecute on the main thread; a null map, meaning Gmail returned no label
		 * list, shows an error toast instead of the dialog.
		 */
		protected void showLabelPicker(final Map<String, String> labels) {
			messageDialog.dismiss();

			String selectedCategory = prefs.getString("SELECTED_LABEL", null);
			if (labels != null) {
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

				// values and keySet of the same unchanged HashMap iterate in the same order, so
				// list[i] and ids[i] describe the same label and a clicked index maps to its id.
				String[] list = labels.values().toArray(new String[0]);
				String[] labelList = new String[list.length + 1];
				int selectedIndex = -1;

				for (int i = 0; i < list.length; i++) {
					if (list[i].equals("CATEGORY_PERSONAL")) {
						labelList[i] = getString(R.string.category_personal);
					} else if (list[i].equals("CATEGORY_SOCIAL")) {
						labelList[i] = getString(R.string.category_social);
					} else if (list[i].equals("CATEGORY_PROMOTIONS")) {
						labelList[i] = getString(R.string.category_promotions);
					} else if (list[i].equals("CATEGORY_UPDATES")) {
						labelList[i] = getString(R.string.category_updates);
					} else if (list[i].equals("CATEGORY_FORUMS")) {
						labelList[i] = getString(R.string.category_forums);
                    } else if (list[i].equals("STARRED")) {
                        labelList[i] = getString(R.string.category_starred);
                    }

                    if (list[i].equals(selectedCategory)) {
						selectedIndex = i;
					}
				}
				// The extra last entry stands for all mail. With three labels, indexes 0 to 2 are
				// labels and index 3 is all emails, preselected when the saved label is not among
				// them; clicking index 3 fails which + 1 <= 3 and saves null.
				labelList[list.length] = getString(R.string.all_emails);
				if (selectedIndex == -1) {
					selectedIndex = list.length;
				}
				String[] ids = labels.keySet().toArray(new String[0]);

				builder.setTitle(getString(R.string.select_category))
						.setSingleChoiceItems(labelList, selectedIndex, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String selected = null;
								// If not last, then must be from 'labels' list
								if (which + 1 <= list.length) {
									selected = ids[which];
								}

								// Save selection in preferences
								SharedPreferences.Editor editor = prefs.edit();
								TaskUtils.logDebug("Selecting category: " + selected);
								editor.putString("SELECTED_LABEL", selected);
								editor.commit();
							}
						});
				builder.setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Clearing adapter, emails and nextPageToken makes loadInbox fetch the
						// first page under the new label and build a new adapter.
						dialogInterface.dismiss();
						// Reload the inbox with the selected label
						adapter = null;
						emails = null;
						nextPageToken = null;
						recyclerView.setVisibility(View.VISIBLE);
						// Start refreshing the Inbox
						refreshLayout.setRefreshing(true);
						loadInbox();
					}
				});
				builder.setCancelable(false);
				builder.create().show();
			} else {
				Toast.makeText(context, getString(R.string.task_folder_error), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			// Play services problems show the Play services dialog and authorization problems open
			// the consent screen under REQUEST_AUTHORIZATION, whose OK result reruns setup and
			// loading; other errors show a toast.
			messageDialog.dismiss();
			refreshLayout.setRefreshing(false);
			if (mLastError != null) {
				mLastError.printStackTrace();
				Log.e("TASKARY", "onCancelled() called", mLastError);
				if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
					showPlayServicesError(
							((GooglePlayServicesAvailabilityIOException) mLastError)
									.getConnectionStatusCode());
				} else if (mLastError instanceof UserRecoverableAuthIOException) {
					startActivityForResult(
							((UserRecoverableAuthIOException) mLastError).getIntent(),
							REQUEST_AUTHORIZATION);
				} else {
					Toast.makeText(context, getString(R.string.task_folder_error), Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onPostExecute(final Map result) {
			showLabelPicker(result);
		}
	}

	/**
	 * One run refreshes the stored task emails of this account, then fetches one inbox page. The
	 * page reaches the screen through the LOAD_MESSAGES broadcast, not through onPostExecute,
	 * which only stops the spinner.
	 */
	private class InboxLoadTask extends AsyncTask<Void, Void, Integer> {
		private Gmail mService = null;
		private Exception mLastError = null;

		public InboxLoadTask(GoogleAccountCredential credential) {
			HttpTransport transport = AndroidHttp.newCompatibleTransport();
			JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
			mService = new com.google.api.services.gmail.Gmail.Builder(
					transport, jsonFactory, credential)
					.setRootUrl(TaskUtils.getSettingsPreferences(context).getString("GMAIL_ROOT_URL", Gmail.DEFAULT_ROOT_URL))
					.setApplicationName("Gmail API Android Quickstart")
					.build();
		}

		/**
		 * Sends one batch with a metadata request per stored task email and rewrites those rows
		 * once every response has arrived; the callbacks run inside batchRequest.execute on the
		 * background thread. An empty list sends nothing.
		 */
		private void downloadExistingEmails(List tasks) throws IOException {

			final int expected = tasks.size();
			if (expected > 0) {
				BatchRequest batchRequest = mService.batch();
				final List<Message> messages = new ArrayList<>();
				JsonBatchCallback<Message> batchCallback = new JsonBatchCallback<Message>() {
					public void collectMessage(Message message, HttpHeaders headers) {
						synchronized (messages) {
							messages.add(message);
						}
						// Processing waits for the last response; a failed request is ignored by
						// onFailure, so the count never reaches expected and no row in that batch
						// is rewritten.
						if (messages.size() == expected) {
							DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

							TaskDao taskDao = TaskDao.getInstance(context);
							for (Iterator<Message> item = messages.iterator(); item.hasNext(); ) {
								Message messageInfo = item.next();
								TaskEmail task = taskDao.getTaskEmailByMessageId(messageInfo.getId());
								// Messages that no longer have a stored row are skipped.
								if (task == null) {
									continue;
								}
								// Extract the sender's email address and name
								List<MessagePartHeader> partHeaders = messageInfo.getPayload().getHeaders();
								// Get the name and email address from the headers
								for (MessagePartHeader header : partHeaders) {
									String name = header.getName();
									String value = header.getValue();
									if (name.equalsIgnoreCase("from")) {
										String senderName = "";
										String senderEmail = "";
										if (value.indexOf("<") > -1) {
											int bracketPos = value.indexOf("<");
											int bracketEndPos = value.indexOf(">");
											if (bracketPos + 1 > 1) {
												senderName = value.substring(0, bracketPos).replace("\"", "");
											}
											senderEmail = value.substring(bracketPos+1, bracketEndPos);
											task.setFromName(senderName);
											task.setFromEmail(senderEmail);
										} else {
											task.setFromEmail(value);
										}

									} else if (name.equalsIgnoreCase("date")) {
										// A Date header that does not match the pattern leaves the
										// current time as the received time.
										Date sentDate = new Date();
										try {
											sentDate = dateFormat.parse(value);
										} catch (ParseException pe) {
										}
										task.setReceivedOn(sentDate.getTime());
									} else if (name.equalsIgnoreCase("subject")) {
										task.setSubject(value);
									}
								}

								// Clean up existing and add this one back in...
								taskDao.deleteTaskEmails(task.getTaskId());
								// The task's stored emails are deleted by task id and this
								// refreshed row is inserted, leaving one stored email for the
								// task.
								taskDao.insertTaskEmail(task);
							}
						}
					}
					@Override
					public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) {
					}
					@Override
					public void onSuccess(Message message, HttpHeaders responseHeaders) {
						collectMessage(message, responseHeaders);
					}
				};
				for (Iterator<TaskEmail> item = tasks.iterator(); item.hasNext();) {
					TaskEmail task = item.next();
					// Queue a request to get metadata
					mService.users().messages().get("me", task.getMessageId()).setFormat("metadata").queue(batchRequest, batchCallback);
				}
				batchRequest.execute();
			}
		}

		/**
		 * Lists up to 25 message ids, filtered by the saved label when one is set and continued
		 * from nextPageToken, then fetches their metadata in one batch and returns the number of
		 * ids listed. An empty listing cancels the task without recording an error.
		 */
		private Integer fetchInboxPage() throws IOException {
			int count = 0;

			String category = prefs.getString("SELECTED_LABEL", null);

			Gmail.Users.Messages.List request = mService.users().messages().list("me");
			if (category != null) {
				List<String> labels = new ArrayList<>();
				labels.add(category);
				request.setLabelIds(labels);
			}
			if (nextPageToken != null) {
				request.setPageToken(nextPageToken);
			}

			ListMessagesResponse messagesList = request.setMaxResults((long) 25).execute();
			final List<Message> messages = new ArrayList<>();
			if (messagesList.getMessages() != null) {
				count = messagesList.getMessages().size();
				final int expected = messagesList.getMessages().size();

				BatchRequest batchRequest = mService.batch();
				JsonBatchCallback<Message> batchCallback = new JsonBatchCallback<Message>() {
					public void collectMessage(Message message, HttpHeaders headers) {
						synchronized (messages) {
							messages.add(message);
						}
						// Only after the last response is the page stored and LOAD_MESSAGES sent;
						// a failed request only broadcasts GMAIL_ERROR, so one failure keeps that
						// page from being shown.
						if (messages.size() == expected) {
							storeMessages(messages);
							// Tell the fragment that the messages are ready
							Intent intent = new Intent("com.taltano.tasks.LOAD_MESSAGES");
							intent.setPackage(context.getPackageName());
							activity.sendBroadcast(intent);
						}
					}
					@Override
					public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) {
						TaskUtils.logError("Unable to access Gmail: " + e.getMessage());
						// Tell the fragment that the load failed
						Intent intent = new Intent("com.taltano.tasks.GMAIL_ERROR");
						intent.setPackage(context.getPackageName());
						activity.sendBroadcast(intent);
					}
					@Override
					public void onSuccess(Message message, HttpHeaders responseHeaders) {
						collectMessage(message, responseHeaders);
					}
				};
				// The token is replaced before the batch runs, so by the time syncReceiver calls
				// showEmails it already tells whether pages remain after this one.
				if (messagesList.getNextPageToken() != null) {
					nextPageToken = messagesList.getNextPageToken();
				} else {
					nextPageToken = null;
				}
				for (Iterator<Message> item = messagesList.getMessages().iterator(); item.hasNext();) {
					Message message = item.next();
					mService.users().messages().get("me", message.getId()).setFormat("metadata").queue(batchRequest, batchCallback);
				}
				batchRequest.execute();
			} else {
				cancel(true);
			}
			return count;
		}

		/**
		 * Keeps only stored task emails whose task list belongs to the account found for
		 * accountEmail. Errors while refreshing them are logged and ignored so the inbox page
		 * still loads; an error fetching the page is kept in mLastError and cancels the task so
		 * onCancelled can offer recovery.
		 */
		protected Integer loadEmails(Void... params) {
			TaskDao taskDao = TaskDao.getInstance(context);
			int accountId = taskDao.getAccountId(accountEmail, 0);
			List allTaskEmails = taskDao.getTaskEmails();
			List taskEmails = new ArrayList();
			for (Iterator item = allTaskEmails.iterator(); item.hasNext(); ) {
				TaskEmail task = (TaskEmail) item.next();
				Task2 task2 = taskDao.getTask(task.getTaskId());
				if (task2 != null) {
					TaskList2 taskList = taskDao.getListById(task2.getGroupId());
					if (taskList != null && taskList.getAccountId() == accountId) {
						taskEmails.add(task);
					}
				}
			}
			try {
				downloadExistingEmails(taskEmails);
			} catch (Exception e) {
				Log.e("TASKARY", "Unable to download existing task emails", e);
				e.printStackTrace();
			}

			try {
				return fetchInboxPage();
			} catch (Exception e) {
				mLastError = e;
				cancel(true);
				return 0;
			}
		}

		protected void onLoadFinished(final Integer result) {
			// An IllegalStateException from touching the views is ignored; the page count passed
			// in is not used.
			try {
				contentLayout.setVisibility(View.VISIBLE);
				refreshLayout.setRefreshing(false);
			} catch (IllegalStateException te) {
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return loadEmails(params);
		}

		@Override
		protected void onCancelled() {
			// With no recorded error, as after an empty listing, a load-error toast is shown; the
			// authorization screen is opened only while the fragment is still added.
			refreshLayout.setRefreshing(false);
			if (mLastError != null) {
				mLastError.printStackTrace();
				Log.e("TASKARY", "onCancelled() called", mLastError);
				if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
					showPlayServicesError(((GooglePlayServicesAvailabilityIOException) mLastError).getConnectionStatusCode());
				} else if (mLastError instanceof UserRecoverableAuthIOException) {
					if (isAdded()) {
						startActivityForResult(((UserRecoverableAuthIOException) mLastError).getIntent(), REQUEST_AUTHORIZATION);
					}
				}
			} else {
				Toast.makeText(context, getString(R.string.load_emails_error), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPostExecute(final Integer result) {
			onLoadFinished(result);
		}
	}


	/**
	 * Re-reads metadata for every stored task email whose task list belongs to the accountId
	 * field, one request per message through fetchMessage, and replaces the stored rows. The first
	 * exception stops the loop and cancels the task, leaving later rows unchanged.
	 */
	private class EmailSyncTask extends AsyncTask<Void, Void, Boolean> {
		private Exception mLastError = null;

		protected Boolean syncNewEmails(Void... params) {
			try {
				TaskDao taskDao = TaskDao.getInstance(context);
				List taskEmails = taskDao.getTaskEmails();
				for (Iterator item = taskEmails.iterator(); item.hasNext(); ) {
					TaskEmail task = (TaskEmail) item.next();
					// Lookup the taskList to determine the accountId
					Task2 task2 = taskDao.getTask(task.getTaskId());
					if (task2 != null) {
						TaskList2 taskList = taskDao.getListById(task2.getGroupId());
						if (taskList != null && taskList.getAccountId() == accountId) {
							// Fetch the email Info
							TaskEmail messageInfo = fetchMessage(task.getMessageId());
							// Clean up existing and add this one back in...
							taskDao.deleteTaskEmails(task2.getCategoryId());
							messageInfo.setTaskId(task2.getCategoryId());
							taskDao.insertTaskEmail(messageInfo);
							TaskUtils.logDebug("Got Email from: " + messageInfo.getFromEmail() + " For Task " + messageInfo.getTaskId());
						}
					}
				}
			} catch (Exception e) {
				Log.e("TASKARY", "Exception getting Gmail messages", e);
				mLastError = e;
				cancel(true);
				return false;
			}
			return true;
		}

		/**
		 * Shows the offline toast when the sync reported false.
		 */
		protected void onSyncFinished(final Boolean result) {
			if (!result) {
				Toast.makeText(context, getString(R.string.cannot_online), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return syncNewEmails(params);
		}

		@Override
		protected void onCancelled() {
			// Errors other than Play services or authorization problems are only logged here, with
			// no message to the user.
			if (mLastError != null) {
				Log.e("TASKARY", "onCancelled() called", mLastError);
				if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
					showPlayServicesError(((GooglePlayServicesAvailabilityIOException) mLastError).getConnectionStatusCode());
				} else if (mLastError instanceof UserRecoverableAuthIOException) {
					startActivityForResult(((UserRecoverableAuthIOException) mLastError).getIntent(), REQUEST_AUTHORIZATION);
				}
			}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			onSyncFinished(result);
		}
	}
}
