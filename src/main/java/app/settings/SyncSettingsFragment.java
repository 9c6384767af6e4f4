/*
 * Settings screen for account sync, built on Google Sign-In and a repeating AlarmManager broadcast
 * to TasksSyncReceiver. onCreateView reads CURRENT_ACCOUNT_ID from the SETTINGS preferences and
 * wires the switches, which write preferences and either start sign-in or schedule or cancel the
 * alarm. It shows the inbox setup controls according to the account's lists, then calls
 * updateSyncStatus to show stored state and to restart sign-in after a failed sync.
 * onActivityResult handles the sign-in result: it stores the account through TaskDao and in
 * preferences, then schedules sync. Play services availability is checked before sign-in, and a
 * failed error-dialog result checks again.
 */
package app.settings;

import app.tasks.db.TaskList2;

import com.taltano.tasks.R;

import app.schedule.AccountManager2;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;

import com.taltano.tasks.receiver.TasksSyncReceiver;
import com.taltano.tasks.service.TasksWebService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Calendar;

import app.tasks.db.TaskDao;
import app.schedule.TaskUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class SyncSettingsFragment extends Fragment {
	private boolean isTablet;
	private TextView syncStatusText;
	private SwitchCompat gtasksExportSwitch;
	private SwitchCompat inboxSwitch;
	private LinearLayout setupInboxLayout;
	private Button setupInboxButton;
	private Button setupMyTasksButton;
	private LinearLayout myTasksLayout;
	private LinearLayout sectionLayout;
	private SwitchCompat useUpdatedTimestampSwitch;
	/**
	 * activity serves preferences, dialogs and the action bar; context is the application context,
	 * used for the DAO, alarms, toasts and service intents.
	 */
	private Activity activity;
	private Context context;
	/**
	 * Stored account id, -1 when none; a value above 0 means an account exists. It is replaced
	 * after a successful sign-in.
	 */
	private int currentAccountId;
	private static final int REQUEST_CODE_PICK_ACCOUNT = 1;
	private static final int REQUEST_CODE_PLAY_SERVICES_ERROR_CODE = 2;
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent extras) {
		super.onActivityResult(requestCode, resultCode, extras);

		switch (requestCode) {
			// For request code 0, success schedules sync; any other result starts the sign-in flow
			// again.
			case 0:
				if(resultCode == Activity.RESULT_OK) {
					scheduleSync();
				} else {
					AccountManager2 accountManager = new AccountManager2(context);
					startActivityForResult(accountManager.getSignInClient().getSignInIntent(), REQUEST_CODE_PICK_ACCOUNT);
				}
				break;
			case REQUEST_CODE_PICK_ACCOUNT:
				// The result is only processed when it is OK and carries a non-null intent with
				// extras; otherwise nothing is stored.
				if (resultCode == Activity.RESULT_OK && extras != null && extras.getExtras() != null) {
					SharedPreferences settings = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
					String accountName = null;
					Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(extras);
					try {
						// getResult throws ApiException when sign-in failed, so accountName stays
						// null and nothing is saved or scheduled.
						GoogleSignInAccount account = task.getResult(ApiException.class);
						accountName = account.getEmail();
					} catch (ApiException e) {
						Log.e("TASKARY", "Exception signing in: " + e.getMessage(), e);
						Toast.makeText(context, "Unable to Sign in to your account", Toast.LENGTH_SHORT).show();
					}
					
					if(accountName != null) {
						TaskDao dao = TaskDao.getInstance(context);
						// The id returned by insertAccount becomes the CURRENT_ACCOUNT_ID, and the
						// DAO is released once it is no longer needed.
						int accountId = dao.insertAccount(accountName, 0, true);
						dao.release();
						
						Editor editor = settings.edit();
						editor.putInt("CURRENT_ACCOUNT_ID", accountId);
						// commit writes synchronously, so preference reads that follow see the new
						// account id.
						editor.commit();
						currentAccountId = accountId;
						scheduleSync();
					}
				}
				break;
			case REQUEST_CODE_PLAY_SERVICES_ERROR_CODE:
				if(resultCode != Activity.RESULT_OK) {
					// If the Play services dialog didn't end with OK, the check runs again and
					// shows the dialog again while the error is still user-recoverable.
					checkGooglePlayServices();
				}
				break;
		}
	}

	private boolean checkGooglePlayServices() {
		// Only user-recoverable errors return false, after the fix dialog is shown. Success and
		// non-recoverable errors both return true.
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if(GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
			showPlayServicesErrorDialog(errorCode);
			return false;
		}
		
		return true;
	}
	
	private void showSetupMyTasksDialog() {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
		builder
		.setTitle("Setup My Tasks")
		.setMessage("You can use your My Tasks list as you inbox, this list is the default task list in Gmail. Your current Inbox list will be merged with your My Tasks")
		.setCancelable(false)
		.setPositiveButton(getString(R.string.ok_label),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Confirming starts TasksWebService with TYPE 16, and disabling the button blocks
				// repeat requests while that runs.
				Intent intent = new Intent(context, TasksWebService.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("TYPE", 16);
				TasksWebService.startSync(context, intent);
				
				setupMyTasksButton.setEnabled(false);
				Toast.makeText(context, "Setting up My Tasks as Inbox..", Toast.LENGTH_SHORT).show();
				dialog.cancel();
			}
		})
		.setNegativeButton(getString(R.string.cancel_label),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});
		
		Dialog alertDialog = builder.create();
		alertDialog.show();	
	}
	
	private void updateSyncStatus() {
		SharedPreferences settings = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		boolean gtasksSync = settings.getBoolean("GTASKS_EXPORT", false);
		gtasksExportSwitch.setChecked(gtasksSync);
		
		boolean useUpdatedTimestamp = settings.getBoolean("SYNC_USE_UPDATED_TIMESTAMP", false);
		useUpdatedTimestampSwitch.setChecked(useUpdatedTimestamp);
		
		// The inbox switch is only ever set to checked here, never unchecked. The stored account
		// id has to resolve to an account in the DAO.
		if(currentAccountId > 0 && TaskDao.getInstance(context).getAccount(currentAccountId).isActive()) {
			inboxSwitch.setChecked(true);
		}
		
		if(gtasksSync) {
			// The default of -1 matches none of the branches below, so the status text is left as
			// it is.
			int syncStatus = settings.getInt("LAST_SYNC_RESULT", -1);
			
			long lastSync = settings.getLong("LAST_SYNC_TS", 0);
			if (syncStatus == 0) {
				// Status 0 with a lastSync above 0 appends the formatted date and time; with
				// lastSync 0 it shows only "Sync Status: Normal".
				syncStatusText.setText("Sync Status: Normal" + (lastSync > 0 ? ", last synced " + TaskUtils.formatDate(lastSync) + " " + TaskUtils.formatTimeMillis(context, lastSync) : ""));
			} else if (syncStatus == 1) {
				//there was an authorisation issue, re-init email account
				syncStatusText.setText("Sync Status: Authorisation Failed");
				syncStatusText.setTextColor(Color.parseColor("#ff0000"));
			} else if(syncStatus == 2) {
				syncStatusText.setText("Sync Status: Permissions Issue - please check the apps permission in Android settings");
				syncStatusText.setTextColor(Color.parseColor("#ff0000"));
			}
			
			// When status is 1 or 2 and Play services is usable, the client signs out and the
			// account picker opens; its result arrives in the REQUEST_CODE_PICK_ACCOUNT case. This
			// runs each time the view is built while the stored status stays 1 or 2.
			if((syncStatus == 1 || syncStatus == 2) && checkGooglePlayServices()) {
				AccountManager2 accountManager = new AccountManager2(context);
				GoogleSignInClient signInClient = accountManager.getSignInClient();
				signInClient.signOut();
				Intent intent = signInClient.getSignInIntent();
				startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
			}
		}
	}
	
	private void scheduleSync() {
		// Only pro users get a background alarm; for others this does nothing.
		if(TaskUtils.isProUser(context)) {
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MINUTE, 5);
			
			Intent syncIntent = new Intent(context, TasksSyncReceiver.class);
			// Request code 1 and the TasksSyncReceiver intent match the PendingIntent that the
			// export switch cancels. Setting an alarm with an equal PendingIntent replaces the
			// earlier one instead of adding a second.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, syncIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			
			// The first run is 5 minutes from now, and it repeats every 1000 * 60 * 60 * 3 =
			// 10,800,000 ms, which is 3 hours; the l suffix keeps the arithmetic in long.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), (1000l * 60 * 60 * 3), pendingIntent);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		this.activity = activity;
		this.context = activity.getApplicationContext();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	isTablet = getArguments().getBoolean("IS_TABLET", false);
		// On tablets the action bar title is left unchanged here.
		if(!isTablet) {
			AppCompatActivity activityContext = (AppCompatActivity) activity;
	        if(activityContext != null && activityContext.getSupportActionBar() != null) {
	        	activityContext.getSupportActionBar().setTitle(getString(R.string.settings_sync));
	        	activityContext.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        	activityContext.getSupportActionBar().setDisplayShowHomeEnabled(true);	        	
	        }
		}
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.settings_sync, container, false);
        
        final SharedPreferences settings = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        // Read once each time the view is created; updateSyncStatus and the inbox controls depend
        // on it.
        currentAccountId = settings.getInt("CURRENT_ACCOUNT_ID", -1);
        
        gtasksExportSwitch = view.findViewById(R.id.settings_gtasks);
        gtasksExportSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Editor editor = settings.edit();
				editor.putBoolean("GTASKS_EXPORT", gtasksExportSwitch.isChecked());
				// GTASKS_EXPORT and GTASKS_SETUP both follow the switch state.
				editor.putBoolean("GTASKS_SETUP", gtasksExportSwitch.isChecked());
				editor.commit();
				
				AlarmManager alarmManager = (AlarmManager)activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
				
				if(gtasksExportSwitch.isChecked()) {
					// This local shadows the field and re-reads the preference, so it picks up an
					// account stored since the view was built.
					int currentAccountId = settings.getInt("CURRENT_ACCOUNT_ID", -1);
					// Without an account, sign-in starts first, and scheduling waits for
					// onActivityResult. With an account, sync is scheduled right away.
					if(currentAccountId == -1) {
						if(checkGooglePlayServices()) {
							AccountManager2 accountManager = new AccountManager2(context);
							GoogleSignInClient signInClient = accountManager.getSignInClient();
							Intent intent = signInClient.getSignInIntent();
							startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);			
						}
					} else {
						scheduleSync();
					}
				} else {
					//cancel the repeating background sync
					Intent syncIntent = new Intent(context, TasksSyncReceiver.class);
					// The PendingIntent is rebuilt with the same receiver and request code, so it
					// matches and cancels the alarm set by scheduleSync.
					alarmManager.cancel(PendingIntent.getBroadcast(context, 1, syncIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
				}
			}
        	
        });
        
        useUpdatedTimestampSwitch = view.findViewById(R.id.settings_use_updated_ts);
        useUpdatedTimestampSwitch.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Editor editor = settings.edit();
				editor.putBoolean("SYNC_USE_UPDATED_TIMESTAMP", useUpdatedTimestampSwitch.isChecked());
				editor.commit();
			}
        });
        
        sectionLayout = view.findViewById(R.id.sync_layout_section);
        
        inboxSwitch = view.findViewById(R.id.syncsettings_enablelists);
		inboxSwitch.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				TaskDao.getInstance(context).getAccount(currentAccountId).isActive();
			}
        });
        
        setupInboxLayout = view.findViewById(R.id.syncsettings_setupinbox_layout);
        myTasksLayout	= view.findViewById(R.id.syncsettings_gtasks_layout);
        syncStatusText = view.findViewById(R.id.sync_status_text);
        
		if(currentAccountId > 0) {
			TaskDao dao = TaskDao.getInstance(context);
			int defaultListId = TaskUtils.getDefaultListId(dao, currentAccountId);
			// The setup button is only wired when getDefaultListId returns -50; any other value
			// hides the setup layout.
			if(defaultListId == -50) {
				setupInboxButton = view.findViewById(R.id.syncsettings_setupinbox_button);
				setupInboxButton.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent(context, TasksWebService.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Starts TasksWebService with TYPE 15 and disables the button so the
						// request isn't sent twice.
						intent.putExtra("TYPE", 15);
						TasksWebService.startSync(context, intent);
						
						setupInboxButton.setEnabled(false);
						Toast.makeText(context, "Setting up Inbox..", Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				setupInboxLayout.setVisibility(View.GONE);
			}
			
			TaskList2 currentInboxList = TaskUtils.getDefaultList(dao, currentAccountId);
			TaskList2 myTasksInboxList = TaskUtils.getMyTasksList(dao, currentAccountId);
			TaskList2 myTasksList = dao.findListByName("My Tasks", currentAccountId); 
			if(currentInboxList != null) {
				String inboxListName = currentInboxList.getTitle();
			}

			if(myTasksList != null && myTasksInboxList != null) {
				String myTasksIsInbox = "My Tasks is Inbox: " + myTasksInboxList.isInbox();
			}
			

			// The My Tasks option appears only when both lists exist and have different ids.
			if(currentInboxList != null  && myTasksInboxList != null 
					&& currentInboxList.getId() != myTasksInboxList.getId()) {
				myTasksLayout.setVisibility(View.VISIBLE);
				setupMyTasksButton = view.findViewById(R.id.syncsettings_setupmytasks_button);
				setupMyTasksButton.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						showSetupMyTasksDialog();
					}
				});
			} else {
				myTasksLayout.setVisibility(View.GONE);
			}
		} else {
			// With no account, the inbox, My Tasks and sync sections are all hidden.
			setupInboxLayout.setVisibility(View.GONE);
			myTasksLayout.setVisibility(View.GONE);
			sectionLayout.setVisibility(View.GONE);
		}
		
		// Must run after the switches and status text are found, because it writes to them.
		updateSyncStatus();

    	return view;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			// On phones, home puts a new settings list into main_content without a back-stack
			// entry. On tablets it is consumed and does nothing; both cases return true.
			if(!isTablet) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				Fragment existingFragment = getFragmentManager().findFragmentById(R.id.main_content);
				// The existing fragment is removed only if it is visible.
				if(existingFragment != null && existingFragment.isVisible()) {
					ft.remove(existingFragment);
				}
				
				Bundle bundle = new Bundle();
				bundle.putBoolean("IS_TABLET", isTablet);
				
				Fragment fragment = new SettingsListFragment();
				fragment.setArguments(bundle);
				ft.add(R.id.main_content, fragment, "settingsListFragment");
				ft.commit();
			}
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
    
    void showPlayServicesErrorDialog(final int errorCode) {
		// Posting to the UI thread allows calls from any thread. The dialog's result comes back as
		// REQUEST_CODE_PLAY_SERVICES_ERROR_CODE.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, REQUEST_CODE_PLAY_SERVICES_ERROR_CODE);
				dialog.show();
			}
		});
	}
}
