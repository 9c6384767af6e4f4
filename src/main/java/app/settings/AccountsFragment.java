/*
 * Lists the stored accounts as rows, each with an enable checkbox and a delete button; each toggle
 * is saved straight to TaskDao, and then the account id stored as current in the SETTINGS
 * preferences is checked again. Deleting asks for confirmation, shows a progress dialog and runs
 * DeleteAccountTask off the main thread. That task reschedules the reminder of each task, removes
 * every list and then the account. Its onPostExecute dismisses the dialog, repairs the current id
 * and rebuilds the rows. Each DAO use gets an instance and releases it when done.
 */
package app.settings;

import app.tasks.db.Account2;
import app.tasks.db.TaskDao;
import app.tasks.db.Task2;
import app.tasks.db.TaskList2;
import app.schedule.ReminderScheduler;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taltano.tasks.R;

import java.util.Iterator;
import java.util.List;

public class AccountsFragment extends Fragment {
	/**
	 * Root view from onCreateView; populateAccounts casts it to LinearLayout, so the layout's root
	 * must be one.
	 */
	private View container;
	private Activity activity;
	/**
	 * Application context, used for DAO and preference access, including from the background task.
	 */
	private Context context;
	/**
	 * Held in a field so that DeleteAccountTask.onPostExecute can dismiss the dialog that the
	 * confirm button opened.
	 */
	private ProgressDialog progressDialog;
	private boolean tablet;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		this.context = activity.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Arguments are read without a null check, so callers must always pass a bundle.
		this.tablet = args.getBoolean("IS_TABLET", false);
		if (!this.tablet) {
			AppCompatActivity appCompatActivity = (AppCompatActivity)this.activity;
			if (appCompatActivity != null && appCompatActivity.getSupportActionBar() != null) {
				appCompatActivity.getSupportActionBar().setTitle(getString(R.string.title_settings_accounts));
				appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				appCompatActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);
			}			
		}
		// Needed for the home item to reach onOptionsItemSelected.
		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.container = inflater.inflate(R.layout.fragment_accounts, container, false);
		populateAccounts();
		return this.container;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// On tablets the Up item is consumed without any navigation.
	        	if (!this.tablet) {
					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
					Fragment settingsContainerFragment = getFragmentManager().findFragmentById(R.id.main_content);
					if (settingsContainerFragment != null && settingsContainerFragment.isVisible()) {
						fragmentTransaction.remove(settingsContainerFragment);
					}
	
					Bundle args = new Bundle();
					args.putBoolean("IS_TABLET", this.tablet);
					settingsContainerFragment = new SettingsListFragment();
					settingsContainerFragment.setArguments(args);
					fragmentTransaction.add(R.id.main_content, settingsContainerFragment, "settingsListFragment");
					fragmentTransaction.commit();
	        	}
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * Rebuilds the rows from scratch; existing children are cleared first, so calling it again
	 * after a delete does not duplicate rows.
	 */
	private void populateAccounts() {
        final LinearLayout accountsList = (LinearLayout)this.container;
        LayoutInflater inflater = this.activity.getLayoutInflater();
        TaskDao taskDao = TaskDao.getInstance(this.context);
        final List<Account2> accounts = taskDao.getAccounts();
        accountsList.removeAllViews();
        Iterator<Account2> iterator = accounts.iterator();
        while (iterator.hasNext()) {
        	final Account2 account = iterator.next();
        	View accountLayout = inflater.inflate(R.layout.layout_settings_account, null, false);
        	TextView nameText = accountLayout.findViewById(R.id.name);
        	nameText.setText(account.getName());
        	CheckBox enabledCheckCheckBox = accountLayout.findViewById(R.id.enabledCheckBox);
        	// The state is set before the listener is attached, so restoring a checked box does
        	// not write the account back.
        	if (account.isEnabled()) {
        		enabledCheckCheckBox.setChecked(true);
        	}
        	enabledCheckCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton view, boolean isChecked) {
					// Each toggle saves at once and then checks the current account again, because
					// enabling the current one moves the selection elsewhere.
					TaskDao taskDao = TaskDao.getInstance(AccountsFragment.this.context);
					account.setEnabled(isChecked);
					taskDao.updateAccount(account);
					taskDao.release();
					updateCurrentAccount();
				}
			});
        	ImageButton deleteAccountButton = accountLayout.findViewById(R.id.deleteAccountButton);
        	deleteAccountButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete(account);
				}
			});
        	accountsList.addView(accountLayout);
        }

        // With zero accounts a centred placeholder text becomes the only child.
        if (accounts.size() == 0) {
        	TextView noItemsText = new TextView(this.activity);
        	noItemsText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        	noItemsText.setTextSize(18);
        	noItemsText.setText(getString(R.string.settings_accounts_empty));
        	noItemsText.setPadding(0, 25, 0, 0);
        	accountsList.addView(noItemsText);
        }
        
		// Released after the loop; the row listeners get their own instances when they fire.
		taskDao.release();

	}

	private void confirmDelete(final Account2 account) {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.activity);
		builder.setTitle(getString(R.string.tasks_delete_confirm_title));
		builder.setMessage(getString(R.string.tasks_delete_confirm_message));
		// Not cancelable, so only the two buttons close the dialog.
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.tasks_delete_confirm_button_delete),  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// User clicked delete button
				AccountsFragment.this.progressDialog = new ProgressDialog(AccountsFragment.this.activity);
				AccountsFragment.this.progressDialog.setMessage(AccountsFragment.this.getString(R.string.tasks_out_delete));
				AccountsFragment.this.progressDialog.setIndeterminate(true);
				AccountsFragment.this.progressDialog.show();

				// The task receives this single account as params[0].
				new DeleteAccountTask().execute(account);
			}
		});
		builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
				dialog.cancel();
			}
		});
		// Create the AlertDialog
		android.app.Dialog dialog = builder.create();
		dialog.show();
	}	
	
	/**
	 * Keeps CURRENT_ACCOUNT_ID pointing at an existing account that is not enabled, or at -1 when
	 * none qualifies. Example: stored id 3 no longer exists and the accounts are [5, 7], so 5 is
	 * stored.
	 */
	private void updateCurrentAccount() {
		int currentAccountId = -1;
		SharedPreferences settings = AccountsFragment.this.context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		currentAccountId = settings.getInt("CURRENT_ACCOUNT_ID", -1);
		TaskDao taskDao = TaskDao.getInstance(AccountsFragment.this.context);
		Account2 currentAccount = taskDao.getAccount(currentAccountId);
		// Happens when the stored id is -1 or its account has been deleted.
		if (currentAccount == null) {
			// Set first available account as current
			SharedPreferences.Editor editor = settings.edit();
			List<Account2> accounts = taskDao.getAccounts();
			taskDao.release();
			if (accounts.size() > 0) {
				editor.putInt("CURRENT_ACCOUNT_ID", accounts.get(0).getId());
			} else {
				editor.putInt("CURRENT_ACCOUNT_ID", -1);
			}
			editor.commit();
		} else if (currentAccount.isEnabled()) {
			// Current account has the flag set: switch to another account without it
			SharedPreferences.Editor editor = settings.edit();
			List<Account2> accounts = taskDao.getAccounts();
			taskDao.release();
			boolean set = false;
			Iterator<Account2> accountIterator = accounts.iterator();
			// The loop never breaks: with accounts [5 current and enabled, 7 off, 9 off] it writes
			// 7 and then 9, so the last match in DAO order is kept.
			while (accountIterator.hasNext()) {
				Account2 account = accountIterator.next();
				if (account.getId() != currentAccountId && !account.isEnabled()) {
					editor.putInt("CURRENT_ACCOUNT_ID", account.getId());
					set = true;
				}
			}
			// If every other account is enabled, or there are no others, the current id becomes
			// -1.
			if (!set) {
				editor.putInt("CURRENT_ACCOUNT_ID", -1);
			}
			editor.commit();			
		} else {
			// The current account exists and is not enabled, so nothing changes and the DAO is
			// only released.
			taskDao.release();
		}
	}

	private class DeleteAccountTask extends AsyncTask<Account2, Void, Void> {
		@Override
		protected Void doInBackground(Account2... params) {
			Account2 account = params[0];
			TaskDao taskDao = TaskDao.getInstance(AccountsFragment.this.context);
			List<TaskList2> taskLists = taskDao.getLists(account.getId());
			Iterator<TaskList2> iterator = taskLists.iterator();
			while (iterator.hasNext()) {
				TaskList2 list = iterator.next();
				List<Task2> tasks = taskDao.getTasksInListOrdered(list.getId());
				Iterator<Task2> taskIterator = tasks.iterator();
				while (taskIterator.hasNext()) {
					Task2 task = taskIterator.next();
					// The alarm of each task is rescheduled before its list is deleted, while the
					// tasks are still in the database.
					ReminderScheduler.rescheduleAlarm(AccountsFragment.this.context, taskDao, task);
				}
				// Remove task list.
				taskDao.deleteList(list.getId());
			}
			
			// Delete account.
			taskDao.deleteAccount(account);
			
			taskDao.release();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void data) {
			// Runs on the main thread after the deletes, so updateCurrentAccount no longer finds
			// the account and the rows are rebuilt without it.
			super.onPostExecute(data);

			if (AccountsFragment.this.progressDialog != null && AccountsFragment.this.progressDialog.isShowing()) {
				AccountsFragment.this.progressDialog.dismiss();
			}
			
			// Update current account id if needed
			updateCurrentAccount();
			
			// Refresh the accounts
			populateAccounts();
		}
	}
}
