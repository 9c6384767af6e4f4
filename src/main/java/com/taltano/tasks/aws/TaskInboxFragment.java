/*
 * Shows the inbox: the tasks of the current account's default list, loaded from TaskDao, filtered,
 * sorted and bound to a RecyclerView through TaskListAdapter. onAttach stores the activity and its
 * application context for the rest of the fragment. onResume sets the title, reloads the list,
 * registers a REFRESH_CONTENT receiver once and attaches the swipe helper. An empty list shows the
 * empty view with either a find-friends or a setup panel. Menu actions delete completed tasks
 * through DeleteCompletedService, e-mail the list, or complete or uncomplete the eligible tasks in
 * mInboxTasks, pushing changes to shared items through SharingPushService.
 */
package com.taltano.tasks.aws;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltano.tasks.R;
import com.taltano.tasks.calendar.CalendarContactFinder;
import com.taltano.tasks.activities.DrawerActivity;
import com.taltano.tasks.data.Assignee;
import com.taltano.tasks.data.Contact;
import com.taltano.tasks.data.InboxItem;
import com.taltano.tasks.list.BaseTaskListFragment;
import com.taltano.tasks.service.DeleteCompletedService;
import com.taltano.tasks.task.TaskUpdateListener;
import com.taltano.tasks.view.TaskListAdapter;

import java.util.ArrayList;
import java.util.List;

import app.schedule.TaskUtils;
import app.tasks.db.Account2;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskFile;

public class TaskInboxFragment extends BaseTaskListFragment implements TaskUpdateListener {

	/**
	 * Request code checked in onActivityResult to start background sync and refresh the drawer.
	 */
	static final int SIGNUP_TASKARY = 1001;

	private boolean mIsTablet;
	/**
	 * Set only when the dark layout is inflated; passed to the swipe decoration so it matches the
	 * theme.
	 */
	boolean mIsDarkTheme;
	
	TaskListAdapter mAdapter;
	RecyclerView mRecyclerView;
	private LinearLayout mEmptyView;
	private TextView mEmptyText;
	private LinearLayout mSetupLayout;
	private Button mSetupButton;

	private LinearLayout mFindFriendsLayout;
	private Button mFindFriendsButton;
	
	Activity mActivity;
	private Context mContext;

	/**
	 * Filtered, sorted result of the latest loadInbox, read by the e-mail and complete/uncomplete
	 * actions. It is null until loadInbox first runs.
	 */
	private List<Task2> mInboxTasks;
	
	ProgressDialog mDeletingDialog;
	
	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		mActivity = a;
		// The application context outlives the activity, so receiver registration and DAO calls
		// use it.
		mContext = a.getApplicationContext();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);

		if (getArguments() != null) {
			mIsTablet = getArguments().getBoolean("IS_TABLET", false);
		}

		// mActivity is already set because onAttach runs first. Only in the phone layout does this
		// fragment enable Up on the action bar.
		if (!mIsTablet) {
			AppCompatActivity activity = (AppCompatActivity) mActivity;
			if (activity != null) {
				if (activity.getSupportActionBar() != null) {
					activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					activity.getSupportActionBar().setHomeButtonEnabled(true);
				}
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		// Uses the same CURRENT_THEME preference as the activities; anything but DARK inflates the
		// light layout.
		SharedPreferences prefs = mActivity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		String theme = prefs.getString("CURRENT_THEME", "LIGHT");
		if (theme.equals("DARK")) {
			v = inflater.inflate(R.layout.inbox_dark, container, false);
			mIsDarkTheme = true;
		} else {
			v = inflater.inflate(R.layout.inbox, container, false);
		}
		
		mEmptyView = v.findViewById(R.id.empty_list);
		mEmptyText = v.findViewById(R.id.empty_text);

		mSetupLayout = v.findViewById(R.id.setup_layout);
		mSetupButton = v.findViewById(R.id.setup_inbox_button);
		mSetupButton.setOnClickListener(new SetupInboxClickListener(this));

		
		mFindFriendsLayout = v.findViewById(R.id.find_friends_layout);
		mFindFriendsButton = v.findViewById(R.id.find_friends_button);
		mFindFriendsButton.setOnClickListener(new FindFriendsClickListener(this));
		
		return v;
	}
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		Log.v("TASKARY", "TaskInboxFragment.onViewCreated()");
		mRecyclerView = v.findViewById(R.id.recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
	}

	/**
	 * Keeps the receiver registered at most once across repeated resumes. It is unregistered only
	 * in onDestroy, so it stays active while the fragment is paused.
	 */
	private boolean mReceiversRegistered = false;

	
	@Override
	public void onResume() {
		super.onResume();

		AppCompatActivity activity = (AppCompatActivity) mActivity;
		if (!mIsTablet) {
			if (activity != null && activity.getSupportActionBar() != null) {
				activity.getSupportActionBar().setTitle("Inbox");
			}
		} else {
			if (activity != null && activity.getSupportActionBar() != null) {
				activity.getSupportActionBar().setTitle(getString(R.string.app_name));
			}
		}
		
		// Reloads on every resume to pick up changes made while the fragment was not shown.
		loadInbox();
		
		if (!mReceiversRegistered) {
			IntentFilter intentFilter = new IntentFilter("REFRESH_CONTENT");
			ContextCompat.registerReceiver(mContext, refreshReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
			mReceiversRegistered = true;
		}

		setUpItemTouchHelper();
		setUpAnimationDecoratorHelper(mRecyclerView, mIsDarkTheme);
	}
	
	/**
	 * Built with this fragment so REFRESH_CONTENT broadcasts can call back into it.
	 */
	protected BroadcastReceiver refreshReceiver = new RefreshReceiver(this);
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mReceiversRegistered) {
			mContext.unregisterReceiver(refreshReceiver);
		}
	}

	@Override
	public void updateTasks() {
		// Saves the scroll position first, so loadInbox can restore it through mPositionIndex and
		// mScrollOffsetPx.
		setScrollPosition(mRecyclerView);
		
		loadInbox();
	}
	
	final void loadInbox() {
		
		SharedPreferences prefs = mContext.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		// With no account (-1) the list id stays -50 instead of being looked up.
		int accountId = prefs.getInt("CURRENT_ACCOUNT_ID", -1);
		
		TaskDao db = TaskDao.getInstance(mContext);
		Account2 account = db.getAccount();

		int listId = -50;
		if (accountId > 0) {
			listId = TaskUtils.getDefaultListId(db, accountId);
		}
		List<Task2> items = db.getTasksForList(listId, true);
		
		List<Task2> inboxTasks = new ArrayList<>();
		
		boolean logMissedCalls = prefs.getBoolean("INBOX_MISSING_CALLS", true);
		
		for (Task2 task : items) {
			
			// Status 2 is rewritten to 3 in memory before details load, so it passes through the
			// status-3 check below. For example, a status-2 task is dropped when
			// INBOX_MISSING_CALLS is false.
			if (task.getStatus() == 2) {
				task.setStatus(3);
			}
			
			TaskUtils.loadTaskDetails(task, db, true);
			
			// Source type 3 entries are only listed when missed calls are logged
			if (task.getStatus() == 3) {
				if (logMissedCalls) {
					inboxTasks.add(task);
				}
			} else {
				inboxTasks.add(task);
			}
		}
		// The tasks stay in memory after the DAO is closed.
		db.close();

		// The sorted list replaces mInboxTasks, which the menu actions read.
		inboxTasks = TaskUtils.sortTasks(inboxTasks, "nw", false);
		mInboxTasks = inboxTasks;
		
		// Both helper layouts are hidden first. Only the empty branch shows one of them again.
		mSetupLayout.setVisibility(View.GONE);
		mFindFriendsLayout.setVisibility(View.GONE);
		
		if (inboxTasks.size() > 0) {
			mEmptyView.setVisibility(View.GONE);
			mRecyclerView.setVisibility(View.VISIBLE);
            
			// The adapter is reused across reloads and only gets the new tasks. It is created on
			// the first non-empty load, with this fragment passed twice.
			if (mAdapter != null) {
				mAdapter.setTasks(inboxTasks);
				mRecyclerView.setAdapter(mAdapter);
			} else {
				mAdapter = new TaskListAdapter(mActivity, inboxTasks, listId, mIsTablet, false, this, this);
				mRecyclerView.setAdapter(mAdapter);
			}
			
			// -1 means no saved position, so the list keeps its default scroll.
			if (mPositionIndex != -1) {
				LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
				layoutManager.scrollToPositionWithOffset(mPositionIndex, mScrollOffsetPx);
			}
		} else {
			mRecyclerView.setVisibility(View.GONE);
			// The adapter still receives the empty list, so it doesn't keep the old tasks.
			if (mAdapter != null) {
				mAdapter.setTasks(inboxTasks);
			}
			
			mEmptyView.setVisibility(View.VISIBLE);
			mEmptyText.setText("Your Inbox is empty");
			
			// The find-friends panel needs both SHARING_ENABLED and a stored account; otherwise
			// the setup panel is shown.
			if (prefs.getBoolean("SHARING_ENABLED", false) && account != null) {
				mFindFriendsLayout.setVisibility(View.VISIBLE);
			} else {
				mFindFriendsLayout.setVisibility(View.GONE);
				mSetupLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// After a successful sign-up, DynamoBackgroundService starts with the FROM_PUSH and
		// FROM_SETUP extras and the drawer is refreshed. The cast requires the host to be a
		// DrawerActivity.
		if (requestCode == SIGNUP_TASKARY && resultCode == Activity.RESULT_OK) {
			Intent pushIntent = new Intent(mContext, DynamoBackgroundService.class);
			pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pushIntent.putExtra("FROM_PUSH", true);
			pushIntent.putExtra("FROM_SETUP", true);
			mContext.startService(pushIntent);
			
			((DrawerActivity) mActivity).refreshDrawer();
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.list_menu, menu);
		
		MenuItem editItem = menu.findItem(R.id.edit_list_button);
		MenuItem sortMenu = menu.findItem(R.id.sort_order);
		MenuItem deleteMenu = menu.findItem(R.id.delete_completed);
		MenuItem sendEmail = menu.findItem(R.id.send_list);
		MenuItem reorderMenu = menu.findItem(R.id.reorder);
		
		// Sort, edit and reorder are hidden for the inbox; delete, e-mail, check-all and
		// uncheck-all stay visible.
		sortMenu.setVisible(false);
		
		deleteMenu.setVisible(true);
		sendEmail.setVisible(true);
		editItem.setVisible(false);
		reorderMenu.setVisible(false);
		
		MenuItem checkAll = menu.findItem(R.id.check_all);
		MenuItem uncheckAll = menu.findItem(R.id.uncheck_all);
		
		checkAll.setVisible(true);
		uncheckAll.setVisible(true);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.delete_completed:
				// isAdded guards getString and the dialog against a detached fragment.
				if (isAdded() && mActivity != null) {
					mDeletingDialog = new ProgressDialog(mActivity);
					mDeletingDialog.setMessage(getString(R.string.deleting_tasks));
					mDeletingDialog.setIndeterminate(true);
					mDeletingDialog.show();
				
					// The current account's default list id is resolved here and passed as
					// LIST_ID; the deletion runs in the queued service.
					Intent intent = new Intent(mContext, DeleteCompletedService.class);
					TaskDao db = TaskDao.getInstance(mContext);
					SharedPreferences prefs = mContext.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
					int accountId = prefs.getInt("CURRENT_ACCOUNT_ID", -1);
					int listId = TaskUtils.getDefaultListId(db, accountId);
					db.close();
					intent.putExtra("LIST_ID", listId);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					DeleteCompletedService.enqueue(mContext, intent);
				}
				break;
			case R.id.send_list:
				sendListAsEmail();
				break;
			case R.id.check_all:
				// Tasks are changed in the database first, then loadInbox rebuilds the list, then
				// the base class's checkAll runs on the fresh list.
				completeTasks();
				loadInbox();
				checkAll();
				break;
			case R.id.uncheck_all:
				// Same order as check-all: uncomplete in the database, reload, then the base
				// class's uncheckAll.
				uncompleteTasks();
				loadInbox();
				uncheckAll();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled;
	}
	
	private List<InboxItem> getStubData() {
		List<InboxItem> items = new ArrayList<>();
		
		List<String> firstContactDetails = CalendarContactFinder.findContactDetails(mContext, "first.contact@mail.example");
	    Contact firstContact = new Contact();
	    firstContact.setContactId(firstContactDetails.get(0));
	    firstContact.setName(firstContactDetails.get(1));
	    
	    InboxItem inboxItem = new InboxItem();
		Assignee assignee = new Assignee();
	    assignee.setContactId(firstContact.getContactId());
	    assignee.setName(firstContact.getName());
	    inboxItem.setAssignee(assignee);
	    inboxItem.setTitle("Review Design sketches");

	    Task2 dummyTask = new Task2();
	    dummyTask.setReminderTime(System.currentTimeMillis() + (3 * DateUtils.DAY_IN_MILLIS));
	    inboxItem.setTask(dummyTask);
	    
	    items.add(inboxItem);
	    
		List<String> secondContactDetails = CalendarContactFinder.findContactDetails(mContext, "second.contact@mail.example");
	    Contact secondContact = new Contact();
	    secondContact.setContactId(secondContactDetails.get(0));
	    secondContact.setName(secondContactDetails.get(1));
	    
	    InboxItem inboxItem2 = new InboxItem();
	    Assignee assignee2 = new Assignee();
	    assignee2.setContactId(secondContact.getContactId());
	    assignee2.setName(secondContact.getName());
	    inboxItem2.setAssignee(assignee2);
	    inboxItem2.setTitle("Backup & recovery installation");
	    inboxItem2.setUrgent(true);

	    Task2 dummyTask2 = new Task2();
	    dummyTask2.setReminderTime(System.currentTimeMillis() + (4 * DateUtils.DAY_IN_MILLIS));
	    inboxItem2.setTask(dummyTask2);
	    
	    items.add(inboxItem2);

	    List<String> thirdContactDetails = CalendarContactFinder.findContactDetails(mContext, "third.contact@mail.example");
	    Contact thirdContact = new Contact();
	    thirdContact.setContactId(thirdContactDetails.get(0));
	    thirdContact.setName(thirdContactDetails.get(1));
	    
	    InboxItem inboxItem3 = new InboxItem();

	    Assignee assignee3 = new Assignee();
	    assignee3.setContactId(thirdContact.getContactId());
	    assignee3.setName(thirdContact.getName());
	    inboxItem3.setAssignee(assignee3);
	    inboxItem3.setTitle("Review Job candidates");
	    
	    List<TaskFile> attachmentList = new ArrayList<>();
	    
	    TaskFile attachment = new TaskFile();
	    attachment.setName("Candidates Sep. 2016");
	    attachment.setMimeType("application/vnd.google-apps.spreadsheet");
	    attachmentList.add(attachment);
	    
	    inboxItem3.setAttachments(attachmentList);

	    Task2 dummyTask3 = new Task2();
	    dummyTask3.setReminderTime(System.currentTimeMillis() - (3 * DateUtils.DAY_IN_MILLIS));
	    inboxItem3.setTask(dummyTask3);
	    
	    items.add(inboxItem3);

	    InboxItem inboxItem4 = new InboxItem();
	    inboxItem4.setAssignee(assignee);
	    inboxItem4.setTitle("Setup Testing suite");

	    Task2 dummyTask4 = new Task2();
	    dummyTask4.setReminderTime(System.currentTimeMillis() + (2 * DateUtils.DAY_IN_MILLIS));
	    inboxItem4.setTask(dummyTask4);
	    
	    items.add(inboxItem4);
	    
		return items;
	}
	
	private void sendListAsEmail() {
		// Needs at least one loaded task; otherwise a toast says there is nothing to send.
		if (mContext != null && mInboxTasks.size() > 0) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			
			String messageBody = "";
			
			int count = 1;
			for (Task2 task : mInboxTasks) {
				// Placeholder call entries are skipped and use no number. Tasks A, placeholder, B
				// give "1. A" and "2. B".
				if (!task.getTitle().equals("[CALL-PLACEHOLDER]")) {
					messageBody += count + ". " + task.getTitle() + "\n";
					// The remote id, when not empty, is written after the notes label.
					if (task.getRemoteId() != null && !task.getRemoteId().equals("")) {
						messageBody += getString(R.string.notes) + task.getRemoteId() + "\n";
					}
					
					// A due line is added only for a positive reminder time.
					if (task.getReminderTime() > 0) {
						messageBody += getString(R.string.due) + TaskUtils.formatDate(task.getReminderTime()) + "\n";
					}

					++count;
				}
			}

			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.task_list) + getString(R.string.inbox));
			emailIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
			
			try {
				// If the chooser can't be started, a toast reports that no e-mail app exists.
				startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(mContext, getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(mContext, getString(R.string.no_tasks_email), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Shared tasks (inbox item id > 0) are completed in the database. If their inbox item was not
	 * completed, it gets the current time and is pushed with TYPE 9 and its id. Local tasks are
	 * completed only when they are not the call placeholder, have sequence 0 and are not starred.
	 */
	protected void completeTasks() {
		TaskDao db = TaskDao.getInstance(mContext);
		
		for (Task2 task : mInboxTasks) {
			if (task.getInboxItemId() > 0) {
				// Both the completion call and TaskUtils work from the task's category id and
				// object.
				db.completeTask(task.getCategoryId());

				InboxItem inboxItem = db.getInboxItem(task.getInboxItemId());
				if (!inboxItem.isCompleted()) {
					inboxItem.setCompleted(true);
					inboxItem.setCompletedTime(System.currentTimeMillis());
					db.updateInboxItem(inboxItem);

					Intent pushIntent = new Intent(mContext, SharingPushService.class);
					pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					pushIntent.putExtra("ENTITY_ID", (int) inboxItem.getId());
					pushIntent.putExtra("TYPE", 9);
					mContext.startService(pushIntent);
				}
			} else {
				if (!task.getTitle().equals("[CALL-PLACEHOLDER]")) {
					if (task.getSequence() == 0) {
						if (!task.isStarred()) {
							db.completeTask(task.getCategoryId());
							TaskUtils.completeTask(task, db);
						}
					}
				}
			}
		}
		
		db.close();
	}
	
	/**
	 * Mirror of completeTasks: shared items are reverted with completed time 0 and pushed the same
	 * way. Local tasks are reverted only when starred, with sequence 0, and not the placeholder.
	 */
	protected void uncompleteTasks() {
		TaskDao db = TaskDao.getInstance(mContext);
		
		for (Task2 task : mInboxTasks) {
			if (task.getInboxItemId() > 0) {
				db.uncompleteTask(task.getCategoryId());

				InboxItem inboxItem = db.getInboxItem(task.getInboxItemId());
				if (inboxItem.isCompleted()) {
					inboxItem.setCompleted(false);
					inboxItem.setCompletedTime(0);
					db.updateInboxItem(inboxItem);

					Intent pushIntent = new Intent(mContext, SharingPushService.class);
					pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					pushIntent.putExtra("ENTITY_ID", (int) inboxItem.getId());
					pushIntent.putExtra("TYPE", 9);
					mContext.startService(pushIntent);
				}
			} else {
				if (!task.getTitle().equals("[CALL-PLACEHOLDER]")) {
					if (task.getSequence() == 0) {
						if (task.isStarred()) {
							db.uncompleteTask(task.getCategoryId());
							TaskUtils.uncompleteTask(task, db);
						}
					}
				}
			}
		}
		
		db.close();
	}

	@Override
	public void updateCompletedProgress() {
	}

	private ItemTouchHelper mItemTouchHelper;

	/**
	 * The helper is built once and reattached on every resume. ItemTouchHelper ignores a repeat
	 * attach to the same RecyclerView.
	 */
	private void setUpItemTouchHelper() {

		if (mItemTouchHelper == null) {
			// Drag flags are 0, so rows can only be swiped, left or right.
			SwipeTaskCallback callback = new SwipeTaskCallback(this,
					0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);

			mItemTouchHelper = new ItemTouchHelper(callback);
		}
		mItemTouchHelper.attachToRecyclerView(mRecyclerView);
	}
}
