/*
 * Lists messages as TaskEmail rows in a RecyclerView, with a trailing load-more row, and turns
 * chosen messages into tasks. Tapping a row opens MessageDetailFragment. selectItem marks a
 * message with a placeholder task id and shows a snackbar. When the snackbar is dismissed by
 * swipe, timeout or code, a Task2 is created for each selected message, a copy of the message is
 * linked to it, the task is placed in the default list, and a sync is requested when an account is
 * set. The undo action runs resetSelection instead, which clears the marks. selectedTasks, keyed
 * by adapter position, is shared by selectItem, the snackbar callback and resetSelection, while
 * selectedKey and selectedCheckBox hold a separate single-choice checkbox state.
 */
package app.ui;

import app.listeners.ListActionCallbacks;
import app.listeners.LoadMoreListener;

import app.fragments.detail.CreateTaskDialogFragment;
import app.fragments.detail.MessageDetailFragment;
import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;
import app.tasks.db.TaskContact;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskEmail;
import app.tasks.ui2.TaskDueFragment;

import com.taltano.tasks.R;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.taltano.tasks.service.TasksWebService;
import com.google.android.material.snackbar.Snackbar;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class TaskListAdapter3 extends RecyclerView.Adapter {

	private List tasks;

	private Context context;
	private AppCompatActivity activity;
	private FragmentManager fragmentManager;
	private Snackbar snackbar;
	private DisplayImageOptions imageOptions;
	private ListActionCallbacks dialogListener;
	private LoadMoreListener loadMoreListener;

	private String selectedKey;
	private CheckBox selectedCheckBox;
	/**
	 * Maps adapter position to the selected TaskEmail. After each batch it is replaced with a new
	 * map rather than cleared.
	 */
	private Map selectedTasks = new ConcurrentHashMap();

	private boolean darkTheme;
	private boolean embedded;
	private boolean isTablet;
	private boolean prependTasks;
	/**
	 * Read from settings, with -1 when unset; a value above 0 turns on server sync for created
	 * tasks.
	 */
	private int accountId;

	/**
	 * Looked up by sender email in onBindViewHolder; a hit shows the contact photo instead of the
	 * sender's initial.
	 */
	private Map contactsByName;

	class LoadMoreHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private FrameLayout loadMoreContainer;
		private TextView loadMoreLabel;
		private ProgressBar progressBar;

		public LoadMoreHolder(View itemView) {
			super(itemView);
			loadMoreContainer = (FrameLayout) itemView;
			loadMoreLabel = itemView.findViewById(R.id.load_more_label);
			progressBar = itemView.findViewById(R.id.progress);
			itemView.setOnClickListener(this);
		}

		/**
		 * Swaps the label for the progress bar before asking for more items; onBindViewHolder
		 * restores the label when the row is bound again.
		 */
		@Override
		public void onClick(View rowView) {
			loadMoreLabel.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			loadMoreListener.onLoadMore();
		}
	}

	class TaskHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private ImageView photoView;
		private TextView initialView;
		private TextView nameView;
		private TextView dateView;
		private TextView subjectView;
		private CheckBox checkBox;
		private LinearLayout dueContainer;
		private ImageButton dueButton;

		private TaskEmail task;
		private LinearLayout detailsContainer;
		private LinearLayout actionsContainer;

		public TaskHolder(View itemView) {
			super(itemView);
			photoView = itemView.findViewById(R.id.imgAvatar);
			initialView = itemView.findViewById(R.id.avatar);
			nameView = itemView.findViewById(R.id.name);
			dateView = itemView.findViewById(R.id.date);
			subjectView = itemView.findViewById(R.id.subject);
			checkBox = itemView.findViewById(R.id.selected);
			dueContainer = itemView.findViewById(R.id.dueContainer);
			dueButton = itemView.findViewById(R.id.dueButton);
			detailsContainer = itemView.findViewById(R.id.detailsContainer);
			actionsContainer = itemView.findViewById(R.id.actionsContainer);
			itemView.setOnClickListener(this);
		}

		/**
		 * Stores the task so that a row click opens the message bound last to this holder.
		 */
		public void bindTask(TaskEmail task){
			this.task = task;
		}

		@Override
		public void onClick(View rowView) {
			openMessage(task);
		}
	}

	/**
	 * Outside embedded mode the fragment gets the TaskEmail object itself and empty arguments.
	 * Embedded mode passes the message fields in the Bundle, adds the tablet and SELECT_NEW_TASK
	 * flags, and tags the fragment "messageFragment". Both paths replace fragment_container and go
	 * on the back stack, so Back returns to the list.
	 */
	private void openMessage(TaskEmail task){
		final Bundle args = new Bundle();
		FragmentTransaction fragmentTransaction;

		if(!embedded) {
			MessageDetailFragment newFragment = new MessageDetailFragment();
			newFragment.setTask(task);
			newFragment.setArguments(args);

			// Replace whatever is in the fragment_container view with this fragment
			// and add the transaction to the back stack
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container,
					newFragment);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragmentTransaction.addToBackStack(null);

			// Commit the transaction
			fragmentTransaction.commit();
		}else{
			MessageDetailFragment newFragment = new MessageDetailFragment();
			args.putString("FROM_EMAIL", task.getFromEmail());
			args.putString("FROM_NAME", task.getFromName());
			args.putString("SUBJECT", task.getSubject());
			args.putLong("RECEIVED_ON", task.getReceivedOn());
			args.putString("MESSAGE_ID", task.getMessageId());
			args.putBoolean("IS_TABLET", isTablet);
			args.putBoolean("SELECT_NEW_TASK", true);

			newFragment.setArguments(args);

			// Replace whatever is in the fragment_container view with this fragment
			// and add the transaction to the back stack
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container,
					newFragment,
					"messageFragment");
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragmentTransaction.addToBackStack(null);

			// Commit the transaction
			fragmentTransaction.commit();
		}
	}

	public TaskListAdapter3(AppCompatActivity activity, Context context, FragmentManager fragmentManager, List tasks,
			Map contactsByName, ListActionCallbacks dialogListener, LoadMoreListener loadMoreListener, boolean embedded, boolean isTablet){
		this.context = context;
		this.activity = activity;
		this.fragmentManager = fragmentManager;
		this.tasks = tasks;
		this.embedded = embedded;
		this.contactsByName = contactsByName;

		float dp = (float) 50;
		int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources()
				.getDisplayMetrics());
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.tasks_white_24dp).showImageOnFail(R.drawable.tasks_white_24dp).cacheInMemory(true)
		.cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(pixels)).build();

		// Theme, account and prepend option are read once here, so later settings changes take
		// effect only in a new adapter.
		SharedPreferences settings = TaskUtils.getSettingsPreferences(this.context);
		String theme = settings.getString("CURRENT_THEME", "LIGHT");

		if(theme.equals("DARK")){
			darkTheme = true;
		}

		accountId = settings.getInt("CURRENT_ACCOUNT_ID", -1);

		this.dialogListener = dialogListener;
		this.loadMoreListener = loadMoreListener;

		this.isTablet = isTablet;

		prependTasks = settings.getBoolean("PREPEND_TASKS", false);
	}

	private void onUndoClick(View view){
		resetSelection();
	}

	/**
	 * An earlier "dialog" fragment is removed in the same transaction that shows the new dialog,
	 * and show commits that transaction together with its back stack entry.
	 */
	public void showTaskDialog(int position){
		final TaskEmail task = (TaskEmail) tasks.get(position);
		FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
		Fragment previousDialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
		if (previousDialog != null) {
			fragmentTransaction.remove(previousDialog);
		}
		fragmentTransaction.addToBackStack(null);
		// Create and show the dialog.
		CreateTaskDialogFragment noticeDialogFragment = CreateTaskDialogFragment.newInstance(dialogListener, false, task.getMessageId(), task.getSubject(), task.getFromEmail(), task.getFromName());
		noticeDialogFragment.show(fragmentTransaction, "dialog");
	}

	public void selectItem(int position){
		TaskEmail task = (TaskEmail) tasks.get(position);
		// 100000001 is a placeholder id meaning selected but not yet saved. resetSelection checks
		// for it so that it never looks up or deletes a stored task for such a row. Because the id
		// is above 0, onBindViewHolder also shows the due area instead of the checkbox.
		task.setTaskId(100000001);
		selectedTasks.put(position, task);
		TaskListAdapter3.this.notifyItemChanged(position);

		showSelectionSnackbar();
	}

	/**
	 * Queries the visible contact whose lookup key equals the contact id and builds the photo URI
	 * from the first row's _ID. With no match the default drawable is shown. A null contact leaves
	 * the view unchanged, and the cursor is closed whenever one was returned.
	 */
	protected ImageView loadContactPhoto(final ImageView imageView, TaskContact contact) {
		if(contact!=null) {

			Cursor phoneCursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
					ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1' AND " + ContactsContract.Contacts.LOOKUP_KEY + " = ?",
					new String[]{String.valueOf(contact.getContactId())},
					ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

			if (phoneCursor != null && phoneCursor.moveToFirst()) {
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, phoneCursor.getLong(phoneCursor.getColumnIndex(ContactsContract.Contacts._ID)));
				Uri photo = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

				ImageLoader.getInstance().displayImage(photo.toString(), imageView, imageOptions);
			} else {
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.tasks_white_24dp, imageView, imageOptions);
			}

			if (phoneCursor != null) {
				phoneCursor.close();
			}
		}

		return imageView;
	}

	public String getSelectedKey(){
		return selectedKey;
	}

	public Context getContext() {
		return this.context;
	}

	/**
	 * Reuses one Snackbar. The first call creates it with the undo action and the dismissal
	 * callback, and later calls only replace its text, so each callback is registered once. A
	 * count of 1 uses the singular item string, and a higher count uses the plural.
	 */
	protected void showSelectionSnackbar() {

		final String message = context.getString(R.string.selected_) + " " + selectedTasks.size()+
				(selectedTasks.size()>1 ? " " + context.getString(R.string.items_) : " " + context.getString(R.string.item))+
				" " + context.getString(R.string.to_create) + " " + context.getString(R.string.tasks_);

		if(snackbar==null) {
			snackbar = Snackbar.make(
					activity.findViewById(R.id.content), message, Snackbar.LENGTH_LONG);
			snackbar.setAnchorView(R.id.fab);
			snackbar.setAction(context.getString(R.string.undo_), new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					onUndoClick(view);
				}
			});
			snackbar.addCallback(new Snackbar.Callback() {

				@Override
				public void onDismissed(Snackbar snackbar, int event) {
					super.onDismissed(snackbar, event);
					// DISMISS_EVENT_ACTION is not listed, so tapping undo creates nothing; the
					// undo handler calls resetSelection instead.
					if(event==Snackbar.Callback.DISMISS_EVENT_SWIPE ||
							event==Snackbar.Callback.DISMISS_EVENT_TIMEOUT ||
							event==Snackbar.Callback.DISMISS_EVENT_MANUAL) {

						TaskDao smartDao = TaskDao.getInstance(context);

						boolean syncToServer = false;

						if(accountId>0){
							syncToServer = true;
						}

						// Each selected message becomes one new task in the account's default
						// list, titled with the subject. The email is saved as a copy carrying the
						// new id, and the original in selectedTasks gets the same id, so it keeps
						// a positive task id.
						for(Iterator it=selectedTasks.keySet().iterator();it.hasNext();){
							int key = (Integer) it.next();
							TaskEmail task = (TaskEmail) selectedTasks.get(key);
							TaskEmail taskCopy = new TaskEmail();
							taskCopy.setMessageId(task.getMessageId());
							taskCopy.setSubject(task.getSubject());
							taskCopy.setFromEmail(task.getFromEmail());
							taskCopy.setFromName(task.getFromName());

							Task2 newTask = new Task2();

							final int groupId = TaskUtils.getDefaultListId(smartDao, accountId);
							newTask.setGroupId(groupId);

							newTask.setTitle(task.getSubject());

							// A positive group id marks the new task as archived.
							if(groupId>0){
								newTask.setArchived(true);
							}

							// Live tasks are fetched and sorted by "p" before insertion so the new
							// task can be linked to either end of the list.
							List liveTasks = smartDao.getTasksForList(groupId, true);
							liveTasks = TaskUtils.sortTasks(liveTasks, "p", true);

							// In append mode the new task's status is set to the category id of
							// the last sorted task, e.g. 42 when that task's category id is 42.
							// With an empty list the status is 0.
							if(!prependTasks){
								if(liveTasks.size()>0) {
									final Task2 lastTask = (Task2) liveTasks.get(liveTasks.size() - 1);
									newTask.setStatus(lastTask.getCategoryId());
								}else{
									newTask.setStatus(0);
								}

							}

							int insertedId = smartDao.insertTask(newTask);
							// The inserted row id becomes the new task's category id, which
							// prepend mode then stores in the former first task's status.
							newTask.setCategoryId(insertedId);

							taskCopy.setTaskId(insertedId);
							task.setTaskId(insertedId);
							smartDao.insertTaskEmail(taskCopy);

							Task2 firstTask = null;

							// In prepend mode the former first task is pointed at the new task and
							// saved, so two rows change.
							if(prependTasks){
								newTask.setStatus(0);

								if(liveTasks.size()>0) {
									firstTask = (Task2) liveTasks.get(0);
									firstTask.setStatus(newTask.getCategoryId());
									smartDao.updateTask(firstTask);
								}
							}

								// Type 1 syncs the new task. When a first task was changed, the
								// same Intent is sent again with type 6 and that task's id in
								// TASK_IDS, and it still carries ENTITY_ID from the first send.
								if(syncToServer) {
									Intent intent = new Intent(context, TasksWebService.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra("ENTITY_ID", insertedId);
									intent.putExtra("TYPE", 1);
									TasksWebService.startSync(context, intent);

									if(firstTask!=null){
										int[] ids = new int[1];
										ids[0] = firstTask.getCategoryId();

										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.putExtra("TASK_IDS", ids);
										intent.putExtra("TYPE", 6);
										TasksWebService.startSync(context, intent);
									}
								}
								
						}

						// A new map, so the next selection starts empty; widgets are then told to
						// refresh their content.
						selectedTasks = new ConcurrentHashMap();
                        
                        WidgetRefresher.broadcastRefreshContent(context);
					}

				}

			});
		}else{
			snackbar.setText(message);
		}
		snackbar.show();
	}

	/**
	 * For each marked row, a real task id means the task was already saved, so that task is
	 * deleted; the placeholder id skips the lookup. The id is then reset to 0 and the row redrawn
	 * so it shows its checkbox again.
	 */
	protected void resetSelection(){
		TaskDao smartDao = TaskDao.getInstance(context);

		for(Iterator it=selectedTasks.keySet().iterator();it.hasNext();){
			int key = (Integer) it.next();
			TaskEmail task = (TaskEmail) selectedTasks.get(key);

			Task2 selectedTask = task.getTaskId() == 100000001 ? null : smartDao.getTask(task.getTaskId());

			if(selectedTask!=null) {
				TaskUtils.deleteTask(context, accountId, smartDao, selectedTask, false, false);
			}

			task.setTaskId(0);
			TaskListAdapter3.this.notifyItemChanged(key);
		}
		selectedTasks = new ConcurrentHashMap();
	}

	/**
	 * Keeps the given list itself, not a copy, and redraws every row.
	 */
	public void setTasks(List tasks){
		this.tasks = tasks;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return tasks.size();
	}

	/**
	 * A subject of "MORE_FLAG" marks the load-more row as type 1; a null subject counts as a
	 * normal row.
	 */
	@Override
	public int getItemViewType(final int position) {
		final TaskEmail entity = (TaskEmail) tasks.get(position);

		if(entity.getSubject()!=null && entity.getSubject().equals("MORE_FLAG")) {
			return 1;
		}else{
			return 0;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final TaskEmail task = (TaskEmail) tasks.get(position);
		if(task.getSubject()!=null && task.getSubject().equals("MORE_FLAG")){
			final LoadMoreHolder b = (LoadMoreHolder)holder;
			b.loadMoreLabel.setVisibility(View.VISIBLE);
			b.progressBar.setVisibility(View.GONE);
		}else {
			final TaskHolder taskHolder = (TaskHolder) holder;
			taskHolder.bindTask(task);
			long receivedOn = task.getReceivedOn();
			final String date = TaskUtils.formatDateSmart(receivedOn);
			final String time = TaskUtils.formatTime(receivedOn, TaskUtils.is24HourFormat(context));
			// Messages received today show only the time, in 12- or 24-hour form per the device
			// setting; older ones show the date.
			if (TaskUtils.isToday(receivedOn)) {
				taskHolder.dateView.setText(time);
			} else {
				taskHolder.dateView.setText(date);
			}

			final String fromName = task.getFromName();
			final String fromEmail = task.getFromEmail();

			// An empty or null sender name falls back to the email, both here and for the initial
			// below.
			if (fromName == null || fromName.equals("")) {
				taskHolder.nameView.setText(fromEmail);
			} else {
				taskHolder.nameView.setText(fromName);
			}

			taskHolder.subjectView.setText(task.getSubject());

			TaskContact contact = (TaskContact) contactsByName.get(fromEmail);

			if (contact != null) {
				taskHolder.initialView.setVisibility(View.GONE);
				taskHolder.photoView.setVisibility(View.VISIBLE);
				TaskListAdapter3.this.loadContactPhoto(taskHolder.photoView, contact);
			} else {
				taskHolder.photoView.setVisibility(View.GONE);
				taskHolder.initialView.setVisibility(View.VISIBLE);
				if (fromName == null || fromName.equals("")) {
					taskHolder.initialView.setText(new String("" + fromEmail.charAt(0)).toUpperCase());
				} else {
					taskHolder.initialView.setText(new String("" + fromName.charAt(0)).toUpperCase());
				}
			}

			// The checkbox appears only for messages without a task and outside embedded mode.
			// Rows with a task id, including the placeholder, show the due button instead.
			if (!(task.getTaskId() > 0) && !embedded) {
				taskHolder.dueContainer.setVisibility(View.GONE);

				taskHolder.checkBox.setVisibility(View.VISIBLE);

				// Single choice: checking one box unchecks the previous box and records this
				// message id in selectedKey, and unchecking clears both.
				final View.OnClickListener clickListener = new View.OnClickListener() {

					@Override
					public void onClick(View rowView) {
						if (taskHolder.checkBox.isChecked()) {
							selectedKey = task.getMessageId();
							if (selectedCheckBox != null) {
								selectedCheckBox.setChecked(false);
							}
							selectedCheckBox = taskHolder.checkBox;
						} else {
							selectedCheckBox = null;
							selectedKey = null;
						}
					}
				};

				taskHolder.checkBox.setOnClickListener(clickListener);

				// Rebinding restores the check from selectedKey, because the checkbox view may
				// have been recycled from another row.
				if (task.getMessageId().equals(selectedKey)) {
					taskHolder.checkBox.setChecked(true);
				} else {
					taskHolder.checkBox.setChecked(false);
				}
			} else {
				taskHolder.checkBox.setVisibility(View.GONE);
				if (task.getTaskId() > 0) {
					taskHolder.dueContainer.setVisibility(View.VISIBLE);
					taskHolder.dueButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							TaskDao smartDao = TaskDao.getInstance(context);
							// The due fragment opens only when the DAO returns a task for this id,
							// into the tablet pane on tablets or the main container otherwise.
							final Task2 task2 = smartDao.getTask(task.getTaskId());
							if (task2 != null) {
								final Fragment predFragment = new TaskDueFragment();
								final Bundle args = new Bundle();
								args.putInt("TASK_ID", task.getTaskId());
								predFragment.setArguments(args);

								final int containerId = isTablet ? R.id.fragment_pred_tab_container : R.id.fragment_container;

								FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
								fragmentTransaction.replace(containerId,
										predFragment,
										"taskDueFragment");
								fragmentTransaction.addToBackStack(null);

								// Commit the transaction
								fragmentTransaction.commit();
							}
						}
					});
				} else {
					taskHolder.dueContainer.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// 0 and 1 match getItemViewType's normal and load-more rows.
		if(viewType==0) {
			View view = LayoutInflater.from(activity).inflate(R.layout.list_item_standard, parent, false);
			return new TaskHolder(view);
		}else if(viewType==1){
			View view = LayoutInflater.from(activity).inflate(R.layout.list_item_load_more, parent, false);
			return new LoadMoreHolder(view);
		}
		return null;
	}
}
