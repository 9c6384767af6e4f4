/*
 * Feeds a RecyclerView from a raw list of Task2 rows and uses each row's sequence value as its
 * view type, so one number picks the layout in onCreateViewHolder, the holder class and the branch
 * in onBindViewHolder. Types 0 and 2 share the task_row layout. Type 1 is bound as a calendar
 * event note, 4 as a header, 5 as an add-entry row, and 6 as a loading row that asks the sync
 * listener for a refresh when tapped. The constructor reads the display switches once (notes,
 * detail screen, theme, 24-hour format, contacts permission), and every bind reuses them. Row taps
 * go through openTask, which opens the calendar event, swaps a fragment into the main or auxiliary
 * container, or starts the task-due activity, depending on subtask count, repeat type, two-pane
 * mode and the detail-screen setting.
 */
package app.ui;

import app.listeners.ItemClickListener;

import app.callbacks.ListActionCallbacks;
import app.callbacks.ListOptions;
import app.callbacks.SyncListener;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.taltano.tasks.R;
import com.taltano.tasks.TasksApplication;

import app.tasks.db.Task2;
import app.tasks.db.TaskDetails;
import app.tasks.db.TaskDao;
import app.tasks.ui.TaskListFragment2;
import app.tasks.ui2.NewTaskFragment;
import app.tasks.ui2.TaskDetailFragment;
import app.tasks.ui2.TaskDueFragment;
import app.schedule.ColorPalette;
import app.schedule.TaskUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TaskListAdapter2 extends TaskListAdapter {

	/**
	 * Rows shown by the adapter. Every element is cast to Task2 when read, so the list must hold
	 * only Task2 objects. The constructor and setTasks replace it wholesale.
	 */
	private List tasks2 = new ArrayList();
	/**
	 * All three are read once in the constructor: showNotes from SHOW_NOTES_IN_LIST (default
	 * true), displayDetailScreen from DISPLAY_DETAIL_SCREEN (default false), and showTimes from
	 * TaskUtils.is24HourFormat.
	 */
	private boolean showNotes, showTimes, displayDetailScreen;
	private ListActionCallbacks taskEventListener;
	private SyncListener syncListener;
	/**
	 * Sampled only at construction, so a READ_CONTACTS grant made later takes effect only in
	 * adapters built after it. Until then every task row hides its contact views.
	 */
	private boolean hasContactsPermission;

	public TaskListAdapter2(AppCompatActivity context, List tasks, boolean isTablet, ListActionCallbacks callbacks, ListOptions selector) {
		super(context, context.getWindowManager());
		// Must be assigned before the checkedStates loop below, because getItemCount reads tasks2.
		// An empty list leaves checkedStates empty.
		this.tasks2 = tasks;
		this.isTablet = isTablet;

		showTimes = TaskUtils.is24HourFormat(this.context);
		activity = context;
		taskEventListener = callbacks;
		// One unchecked flag per row, added at the row's index.
		for (int i = 0; i < getItemCount(); i++) {
			checkedStates.add(i, false);
		}
		this.selector = selector;
		activity = context;
		inflater = context.getLayoutInflater();
		SharedPreferences prefs = this.context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		showNotes = prefs.getBoolean("SHOW_NOTES_IN_LIST", true);
		displayDetailScreen = prefs.getBoolean("DISPLAY_DETAIL_SCREEN", false);
		String theme = prefs.getString("CURRENT_THEME", "LIGHT");
		// Only the exact value DARK sets hasMore, which the bind code uses to pick the dark
		// default colors. Any other or missing theme keeps the light ones.
		if (theme.equals("DARK")) {
			hasMore = true;
		}
		// READ_CONTACTS is checked here once rather than on every bind. bindContacts runs only
		// when this check passed.
		int permission = ContextCompat.checkSelfPermission(context,
				Manifest.permission.READ_CONTACTS);
		if (permission == PackageManager.PERMISSION_GRANTED) {
			hasContactsPermission = true;
		}
	}

	/**
	 * Acts on a tapped row. Sequence 1 rows open in a calendar app. Every other row first has its
	 * subtasks counted, then goes to a subtask list, a repeating-task detail, a task-due screen or
	 * an edit fragment. It does nothing when activity is null.
	 */
	private void openTask(Task2 task) {
		if (activity != null) {
			TasksApplication app = (TasksApplication) activity.getApplication();
			// Opens the calendar event whose id is the row's details id. For example, details id
			// 42 produces Events.CONTENT_URI with 42 appended.
			if (task.getSequence() == 1) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri.Builder builder = Events.CONTENT_URI.buildUpon();
				builder.appendPath(Long.toString((task.getDetails()
						.getId())));
				intent.setData(builder.build());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				// startActivity throws when no app handles the event URI. The toast replaces that
				// failure.
				try {
					activity.startActivity(intent);
				}
				catch (ActivityNotFoundException ex) {
					Toast toast = Toast.makeText(context, "No calendar app installed", Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else {
				TaskDao taskDao = TaskDao.getInstance(context);
				// The subtask count for the row's category id decides between drilling down (above
				// zero) and opening the task itself. The DAO is released right away because
				// nothing else here uses it.
				int id = taskDao.countSubtasks(task.getCategoryId());
				taskDao.release();
				FragmentTransaction transaction;
				boolean twoPane = false;
				ItemClickListener callback = null;
				// If the activity doesn't implement ItemClickListener, callback stays null and
				// twoPane stays false. twoPane is true only after a successful cast, so the
				// two-pane branches below can rely on callback being set.
				try {
					callback = (ItemClickListener) activity;
					twoPane = callback.isTwoPane();
				}
				catch (ClassCastException ex) {
				}
				int layoutId = R.id.mainContainer;
				// When the row has subtasks, a TaskListFragment2 for its category id goes into
				// auxContainer in two-pane mode and into mainContainer otherwise. It is added to
				// the back stack so Back returns to this list.
				if (id > 0) {
					Fragment taskListFragment = new TaskListFragment2();
					transaction = activity.getSupportFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putBoolean("IS_TABLET", isTablet);
					bundle.putInt("TASK_ID", task.getCategoryId());
					taskListFragment.setArguments(bundle);
					if (twoPane) {
						transaction.replace(R.id.auxContainer, taskListFragment, "parentFragment");
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						transaction.addToBackStack(null);
					}
					else {
						transaction.replace(R.id.mainContainer, taskListFragment, "parentFragment");
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						transaction.addToBackStack(null);
					}
					transaction.commit();
					//	count was zero, and we have a repeating task
				}
				else {
					// Repeating tasks without subtasks open TaskDetailFragment. layoutId switches
					// from mainContainer to auxContainer only in two-pane mode.
					if (task.getRepeatType() > 0) {
						if (twoPane) {
							layoutId = R.id.auxContainer;
						}
						Fragment taskDetailsFragment = new TaskDetailFragment();
						Bundle bundle = new Bundle();
						// IS_TABLET here carries twoPane, while the subtask list above passes the
						// adapter's isTablet.
						bundle.putBoolean("IS_TABLET", twoPane);
						bundle.putInt("TASK_ID", task.getCategoryId());
						taskDetailsFragment.setArguments(bundle);
						transaction = activity.getSupportFragmentManager().beginTransaction();
						transaction.replace(layoutId, taskDetailsFragment, "viewRepeatingTask");
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						transaction.addToBackStack(null);
						transaction.commit();

					}
					else {
						if (twoPane) {
							// In two-pane mode with DISPLAY_DETAIL_SCREEN on, a plain task opens
							// TaskDueFragment in auxContainer and is marked FROM_LIST.
							if (displayDetailScreen) {
								Fragment taskDueFragment = new TaskDueFragment();
								Bundle bundle = new Bundle();
								bundle.putBoolean("IS_TABLET", twoPane);
								bundle.putInt("TASK_ID", task.getCategoryId());
								bundle.putBoolean("FROM_LIST", true);
								taskDueFragment.setArguments(bundle);
								transaction = activity.getSupportFragmentManager().beginTransaction();
								transaction.replace(R.id.auxContainer, taskDueFragment, "taskDueFragment");
								transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
								transaction.addToBackStack(null);
								transaction.commit();
							}
							else {
								// With the detail screen off, two-pane mode opens the task for
								// editing. PARENT_TASK_ID is -1.
								NewTaskFragment newTaskFragment = new NewTaskFragment();
								Bundle bundle = new Bundle();
								bundle.putBoolean("IS_TABLET", twoPane);
								bundle.putInt("TASK_ID", task.getCategoryId());
								bundle.putInt("PARENT_TASK_ID", -1);
								newTaskFragment.setArguments(bundle);
								// The activity receives this instance before the transaction
								// commits it into auxContainer under the editFragment tag.
								callback.setEditFragment(newTaskFragment);
								transaction = activity.getSupportFragmentManager().beginTransaction();
								transaction.replace(R.id.auxContainer, newTaskFragment, "editFragment");
								transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
								transaction.addToBackStack(null);
								transaction.commit();
							}
						}
						else {
							// In single-pane mode the due screen is a separate activity started by
							// action name. With DISPLAY_DETAIL_SCREEN off, tapping a plain
							// non-repeating task here does nothing.
							if (displayDetailScreen) {
								Intent intent = new Intent("com.taltano.tasks.TASK_DUE");
								intent.putExtra("TASK_ID", task.getCategoryId());
								intent.putExtra("FROM_LIST", true);
								activity.startActivity(intent);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the divider, then hides it before a row with a negative category id, after the last
	 * row, or everywhere in the tail when the list ends with a loading row (sequence 6). For
	 * example, with 5 rows, position 2 checks row 3, position 3 stays visible unless row 4 has
	 * sequence 6, and position 4 is hidden.
	 */
	private void updateDividerVisibility(LinearLayout dividerLayout,int position) {
		dividerLayout.setVisibility(View.VISIBLE);
		// Rows whose position + 2 < size look at the next row. The last two positions take the
		// else branch instead.
		if (position + 2 < tasks2.size()) {
			Task2 nextTask = (Task2) tasks2.get(position + 1);
			if (nextTask.getCategoryId() < 0) {
				dividerLayout.setVisibility(View.GONE);
			}
		}
		else {
			Task2 lastTask = (Task2) tasks2.get(tasks2.size() - 1);
			if (lastTask.getSequence() == 6) {
				dividerLayout.setVisibility(View.GONE);
			}
			else if (position + 1 == tasks2.size()) {
				dividerLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Holds task_row views for sequence 0 and 2 rows. task and position are set on every bind, so
	 * the click handlers act on the row currently shown rather than the one the holder was created
	 * for.
	 */
	class TaskViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		private View itemView;
		private CheckBox checkBox;
		private ImageView thumbnail, flagIcon, notesIcon;
		private AppCompatImageButton expandButton;
		private LinearLayout repeatLayout;
		private AppCompatImageButton moreButton;
		private TextView nameText,countText,dateText;
		private TextView titleText;
		private LinearLayout dateLayout;
		private LinearLayout hiddenLayout,hiddenDetailLayout,detailLayout;
		private LinearLayout colorBar;
		private TextView progressText;
		private ImageView progressIcon;
		private LinearLayout  priorityLayout, tagLayout;
		private TextView  reminderText, tagText;
		private TextView tagCountText, priorityText, reminderTimeText;
		private ImageView priorityIcon, tagIcon;
		private LinearLayout reminderLayout, subtaskLayout, subtaskContainer;
		private LinearLayout locationLayout, linkLayout, attachmentLayout;
		private LinearLayout contactLayout, notesLayout, dividerLayout, actionLayout;
		private TextView contactText;
		private int position;
		private Task2 task;

		public TaskViewHolder(View itemView) {
			super(itemView);
			this.itemView=itemView;
			checkBox = itemView.findViewById(R.id.checkBox);
			thumbnail =  itemView.findViewById(R.id.thumbnail);
			flagIcon = itemView.findViewById(R.id.flagIcon);
			notesIcon =  itemView.findViewById(R.id.notesIcon);
			expandButton = itemView.findViewById(R.id.expandButton);
			repeatLayout =  itemView.findViewById(R.id.taskLayout);
			moreButton = itemView.findViewById(R.id.moreButton);
			titleText =  itemView.findViewById(R.id.titleText);
			nameText =  itemView.findViewById(R.id.nameText);
			dateText =  itemView.findViewById(R.id.dateText);
			dateLayout = itemView.findViewById(R.id.dateLayout);
			countText =  itemView.findViewById(R.id.countText);
			detailLayout = itemView.findViewById(R.id.detailLayout);
			hiddenLayout = itemView.findViewById(R.id.hiddenLayout);
			colorBar = itemView.findViewById(R.id.colorBar);
			progressIcon = itemView.findViewById(R.id.progressIcon);
			progressText = itemView.findViewById(R.id.progressText);
			priorityLayout =  itemView.findViewById(R.id.priorityLayout);
			priorityIcon = itemView.findViewById(R.id.priorityIcon);
			priorityText = itemView.findViewById(R.id.priorityText);
			tagLayout = itemView.findViewById(R.id.tagLayout);
			tagText =  itemView.findViewById(R.id.tagText);
			tagCountText = itemView.findViewById(R.id.tagCountText);
			tagIcon = itemView.findViewById(R.id.tagIcon);
			reminderLayout =  itemView.findViewById(R.id.reminderLayout);
			reminderText =  itemView.findViewById(R.id.reminderText);
			reminderTimeText =  itemView.findViewById(R.id.reminderTimeText);
			subtaskLayout =  itemView.findViewById(R.id.subtaskLayout);
			subtaskContainer =  itemView.findViewById(R.id.subtaskContainer);
			dividerLayout = itemView.findViewById(R.id.dividerLayout);
			attachmentLayout =  itemView.findViewById(R.id.attachmentLayout);
			locationLayout =  itemView.findViewById(R.id.locationLayout);
			contactLayout =  itemView.findViewById(R.id.contactLayout);
			contactText = itemView.findViewById(R.id.contactText);
			notesLayout =  itemView.findViewById(R.id.notesLayout);
			linkLayout =  itemView.findViewById(R.id.linkLayout);
			actionLayout =  itemView.findViewById(R.id.actionLayout);
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);

		}

		@Override
		public void onClick(View v) {
			// Opens the row first, then stores its position in pendingCount.
			openTask(task);
			pendingCount = position;
		}

		@Override
		public boolean onLongClick(View v) {
			// Only sequence 0 rows get the add-subtask prompt. Returning true consumes every long
			// press, so no plain click follows it.
			int sequence = task.getSequence();
			if (sequence == 0) {
				showAddSubtaskPrompt(task);
			}
			return true;
		}

		public void setPosition(int position) {
			this.position = position;
		}
		public void setTask(Task2 task) {
			this.task = task;
		}
	}

	/**
	 * Holds task_note views for sequence 1 rows. Several fields use ids with different names:
	 * rowLayout is dateLayout, rightLayout is dividerLayout, actionLayout is locationLayout,
	 * footerLayout is notesLayout and extraLayout is attachmentLayout. Layout changes must keep
	 * those ids.
	 */
	class NoteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private View itemView;
		private LinearLayout headerLayout;
		private LinearLayout detailLayout,rowLayout;
		private TextView titleText;
		private TextView detailText;
		private TextView valueText;
		private LinearLayout leftLayout;
		private LinearLayout rightLayout;
		private int position;
		private Task2 task;
		private LinearLayout actionLayout;
		private LinearLayout footerLayout;
		private LinearLayout extraLayout;


		public NoteViewHolder(@NonNull View itemView) {
			super(itemView);
			this.itemView=itemView;
			headerLayout = itemView.findViewById(R.id.headerLayout);
			titleText = itemView.findViewById(R.id.noteTitleText);
			detailLayout =  itemView.findViewById(R.id.noteDetailLayout);
			detailText =  itemView.findViewById(R.id.detailText);
			rowLayout =  itemView.findViewById(R.id.dateLayout);
			valueText =  itemView.findViewById(R.id.valueText);
			leftLayout = itemView.findViewById(R.id.leftLayout);
			rightLayout =  itemView.findViewById(R.id.dividerLayout);
			actionLayout =  itemView.findViewById(R.id.locationLayout);
			footerLayout = itemView.findViewById(R.id.notesLayout);
			extraLayout =  itemView.findViewById(R.id.attachmentLayout);

			itemView.setOnClickListener(this);
		}

		public void setPosition(int position) {
			this.position = position;
		}
		public void setTask(Task2 task) {
			this.task = task;
		}

		@Override
		public void onClick(View v) {
			openTask(task);
			pendingCount = position;
		}
	}

	/**
	 * Holds the title and count text of a sequence 4 header row. It has no click handling.
	 */
	class HeaderViewHolder extends RecyclerView.ViewHolder {
		private View itemView;
		private TextView countText,titleText;
		public HeaderViewHolder(@NonNull View itemView) {
			super(itemView);
			this.itemView=itemView;
			titleText = itemView.findViewById(R.id.headerTitleText);
			countText = itemView.findViewById(R.id.headerCountText);
		}
	}

	/**
	 * Holds the add-entry row for sequence 5. addEventLayout is bound to attachmentLayout and
	 * addLayout to notesLayout. The click handlers are attached in onBindViewHolder.
	 */
	class AddTaskViewHolder extends RecyclerView.ViewHolder {
		private View itemView;
		private LinearLayout addLayout,addTaskLayout,addNoteLayout;
		private LinearLayout addReminderLayout,addEventLayout;
		private TextView titleText;
		private Task2 task;
		public AddTaskViewHolder(@NonNull View itemView) {
			super(itemView);
			this.itemView=itemView;
			titleText = itemView.findViewById(R.id.headerTitleText);
			addTaskLayout = itemView.findViewById(R.id.addTaskLayout);
			addEventLayout =  itemView.findViewById(R.id.attachmentLayout);
			addNoteLayout =  itemView.findViewById(R.id.addNoteLayout);
			addReminderLayout =  itemView.findViewById(R.id.addReminderLayout);
			addLayout = itemView.findViewById(R.id.notesLayout);
		}
		public void setTask(Task2 task) {
			this.task = task;
		}
	}

	/**
	 * Loading row for sequence 6. Its click handler is set once here, since onBindViewHolder binds
	 * nothing for this type.
	 */
	class LoadingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private View itemView;
		private TextView messageText;
		private ProgressBar progressBar;
		public LoadingViewHolder(@NonNull View itemView) {
			super(itemView);
			this.itemView=itemView;
			progressBar =  itemView.findViewById(R.id.progressBar);
			messageText = itemView.findViewById(R.id.messageText);
			itemView.setOnClickListener(this);
		}
		@Override
		public void onClick(View v) {
			// Swaps the message for the spinner before requesting a sync, passing 7 to
			// onSyncRequested.
			progressBar.setVisibility(View.VISIBLE);
			messageText.setVisibility(View.GONE);
			syncListener.onSyncRequested(7);
		}
	}

	/**
	 * Replaces the whole data set and redraws every row.
	 */
	public void setTasks(List tasks) {
		this.tasks2 = tasks;
		// Creates a fresh list instead of clearing the old one, filled with one false per new row,
		// so checked flags never carry over to different rows.
		checkedStates = new ArrayList();
		for (int i = 0; i < getItemCount(); i++) {
			checkedStates.add(i, false);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return tasks2.size();
	}

	/**
	 * The sequence value doubles as the view type. onCreateViewHolder must return the holder class
	 * that onBindViewHolder casts to for the same value.
	 */
	@Override
	public int getItemViewType(int position) {
		Task2 task = (Task2) tasks2.get(position);
		return task.getSequence();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

		// Each branch below rewrites every view it touches on every bind, because holders are
		// recycled between rows of the same type.
		Task2 task = (Task2) tasks2.get(position);

		if (task.getSequence() == 0) {
			TaskViewHolder holder = (TaskViewHolder) viewHolder;
			holder.setTask(task);
			holder.setPosition(position);
			holder.nameText.setText(task.getTitle());
			// When viewMode is -50, hiddenLayout is hidden and the whole list-color block is
			// skipped.
			if (viewMode == -50) {
				holder.hiddenLayout.setVisibility(View.GONE);
			}
			else {
				// Starts from gray #cccccc. With a task list, a scheduled list uses
				// ColorPalette.highlight, and otherwise the list's color is used if it is nonzero,
				// so a list with color 0 keeps the gray. Without a task list, the author becomes
				// the hint text and getSortOrder supplies the color, which may be 0.
				String colorName = "#cccccc";
				int c =  Color.parseColor(colorName);
				boolean isScheduled = false;
				String editorHint ="";
				if (task.getTaskList() != null) {
					editorHint = task.getTaskList().getName();
					isScheduled = task.getTaskList().isScheduled();
			        if (isScheduled) {
			        	c = ColorPalette.highlight;
			        }
			        else {
			            if (task.getTaskList().getColor() != 0) {
			                c = task.getTaskList().getColor();
			            }
				    }
				}
				else {
					editorHint = task.getAuthor();
					c= task.getSortOrder();
				}
				holder.progressText.setText(editorHint);
				// Rows with group id -50 or a scheduled list show detailLayout, which carries the
				// hint text, instead of the color bar.
				if ((task.getGroupId() == -50) || isScheduled) {
					holder.detailLayout.setVisibility(View.VISIBLE);
					holder.colorBar.setVisibility(View.GONE);
				}
				else {
					holder.detailLayout.setVisibility(View.GONE);
					holder.colorBar.setVisibility(View.VISIBLE);
					Drawable colorDrawable = context.getResources().getDrawable(R.drawable.vertical_color_bar);
					// A zero color can come only from getSortOrder when the row has no task list.
					// It falls back to the theme default, dark when hasMore is set and light
					// otherwise.
					if (c != 0) { 
						colorDrawable.setColorFilter(new PorterDuffColorFilter(c, PorterDuff.Mode.SRC_ATOP));
					}
					else {
						if ((task.getGroupId() == -50) || isScheduled) {
							colorDrawable.setColorFilter(new PorterDuffColorFilter(ColorPalette.highlight, PorterDuff.Mode.SRC_ATOP));
						}
						else {
							if (hasMore) {
								colorDrawable.setColorFilter(new PorterDuffColorFilter(ColorPalette.darkDefault, PorterDuff.Mode.SRC_ATOP));
							}
							else {
								colorDrawable.setColorFilter(new PorterDuffColorFilter(ColorPalette.lightDefault, PorterDuff.Mode.SRC_ATOP));
							}
						}
					}
					holder.colorBar.setBackgroundDrawable(colorDrawable);
				}
			}
			// The checkbox's view id is set to the row position before bindCheckBox receives it.
			holder.checkBox.setId(position);
			// The DAO is only needed by bindCheckBox. It is held across the following bind calls
			// and released after bindMessage.
			TaskDao taskDao = TaskDao.getInstance(context);
			bindCheckBox(holder.checkBox, holder.nameText, taskDao, task, position);
			// A null or empty watcher list hides the notes icon. Without this explicit hide, a
			// recycled holder would keep the previous row's icon.
			if ((task.getWatchers() != null) && (task.getWatchers().size() > 0)) {
				holder.notesIcon.setVisibility(View.VISIBLE);
			}
			else {
				holder.notesIcon.setVisibility(View.GONE);
			}
			bindDescription(holder.countText, task, showNotes);
			bindStartDate(holder.dateText, holder.dateLayout, holder.flagIcon, task, showTimes, isTablet);
			bindSubtaskToggle(holder.repeatLayout, holder.moreButton, holder.titleText, task);
			bindFlagButton(holder.expandButton, task, position);
			bindMessage(holder.priorityLayout, holder.priorityIcon, holder.priorityText, holder.tagText, holder.tagCountText, holder.tagIcon, task);
			taskDao.release();
			// Without the contacts permission, both the reminder layout and its text are hidden,
			// so a recycled holder shows no stale contact.
			if (hasContactsPermission) {
				bindContacts(holder.reminderLayout, holder.reminderText, task);
			}
			else {
				holder.reminderLayout.setVisibility(View.GONE);
				holder.reminderText.setVisibility(View.GONE);
			}
			bindAttachmentImages(holder.subtaskLayout, holder.reminderTimeText, task);
			updateDividerVisibility(holder.dividerLayout,position);
		}
		else if (task.getSequence() == 2) {
			// Sequence 2 rows share task_row and the coloring above. They use bindTaskRow instead
			// of bindCheckBox and bindStartDate, take no DAO, and color the date by reminder
			// state.
			TaskViewHolder holder = (TaskViewHolder) viewHolder;
			holder.setTask(task);
			holder.setPosition(position);
			holder.nameText.setText(task.getTitle());
			if (viewMode == -50) {
				holder.hiddenLayout.setVisibility(View.GONE);
			}
			else {
				String colorName = "#cccccc";
				int c =  Color.parseColor(colorName);
				boolean isScheduled = false;
				String editorHint ="";
				if (task.getTaskList() != null) {
					editorHint = task.getTaskList().getName();
					isScheduled = task.getTaskList().isScheduled();
					if (isScheduled) {
						c = ColorPalette.highlight;
					}
					else {
						if (task.getTaskList().getColor() != 0) {
							c = task.getTaskList().getColor();
						}
					}
				}
				else {
					editorHint = task.getAuthor();
					c= task.getSortOrder();
				}
				holder.progressText.setText(editorHint);
				if ((task.getGroupId() == -50) || isScheduled) {
					holder.detailLayout.setVisibility(View.VISIBLE);
					holder.colorBar.setVisibility(View.GONE);
				}
				else {
					holder.detailLayout.setVisibility(View.GONE);
					holder.colorBar.setVisibility(View.VISIBLE);
					Drawable colorDrawable = context.getResources().getDrawable(R.drawable.vertical_color_bar);
					if (c != 0) {
						colorDrawable.setColorFilter(new PorterDuffColorFilter(c, PorterDuff.Mode.SRC_ATOP));
					}
					else {
						if ((task.getGroupId() == -50) || isScheduled) {
							colorDrawable.setColorFilter(new PorterDuffColorFilter(ColorPalette.highlight, PorterDuff.Mode.SRC_ATOP));
						}
						else {
							if (hasMore) {
								colorDrawable.setColorFilter(new PorterDuffColorFilter(ColorPalette.darkDefault, PorterDuff.Mode.SRC_ATOP));
							}
							else {
								colorDrawable.setColorFilter(new PorterDuffColorFilter(ColorPalette.lightDefault, PorterDuff.Mode.SRC_ATOP));
							}
						}
					}
					holder.colorBar.setBackground(colorDrawable);
				}
			}
			bindTaskRow(this.context, holder.checkBox, holder.thumbnail, holder.nameText, holder.flagIcon, position, task);
			if ((task.getWatchers() != null) && (task.getWatchers().size() > 0)) {
				holder.notesIcon.setVisibility(View.VISIBLE);
			}
			else {
				holder.notesIcon.setVisibility(View.GONE);
			}
			bindSubtaskToggle(holder.repeatLayout, holder.moreButton, holder.titleText, task);
			// Overdue reminders use ColorPalette.overdue. Otherwise the date color follows the
			// theme flag hasMore.
			if (task.isReminderDue()) {
				holder.dateText.setTextColor(ColorPalette.overdue);
			}
			else {
				if (hasMore) {
					holder.dateText.setTextColor(ColorPalette.dateDark);
				}
				else {
					holder.dateText.setTextColor(ColorPalette.dateLight);
				}
			}
			bindDescription(holder.countText, task, showNotes);
			Date startDate = null;
			// Only a positive reminder time produces the day-count text. That text overrides the
			// color just chosen with green #009900 and hides dateLayout.
			if (task.getReminderTime() > 0) {
				startDate = new Date(task.getReminderTime());
			}
			if (startDate != null) {
				// Counts the days from reminder time to completion time with
				// TaskUtils.getInclusiveDayCount. A count of 3, for example, gives "Task starts
				// for 3 days".
				int days = TaskUtils.getInclusiveDayCount(task.getReminderTime(),task.getCompletedAt());
				holder.dateLayout.setVisibility(View.GONE);
				String value = "Task starts for " + days + " days";
				holder.dateText.setText(value);
				holder.dateText.setTextColor(Color.parseColor("#009900"));
			}
			bindFlagButton(holder.expandButton, task, position);
			bindMessage(holder.priorityLayout, holder.priorityIcon, holder.priorityText, holder.tagText, holder.tagCountText, holder.tagIcon, task);
			if (hasContactsPermission) {
				bindContacts(holder.reminderLayout, holder.reminderText, task);
			}
			else {
				holder.reminderLayout.setVisibility(View.GONE);
				holder.reminderText.setVisibility(View.GONE);
			}
			bindAttachmentImages(holder.subtaskLayout, holder.reminderTimeText, task);
			updateDividerVisibility(holder.dividerLayout,position);
		}
		else if (task.getSequence() == 1) {
			// Sequence 1 rows display a calendar event taken from getDetails. The subject is the
			// title, formatTaskTime gives the time text, and the details count is the ARGB tint of
			// the color bar.
			TaskDetails taskDetails = task.getDetails();
			NoteViewHolder holder = (NoteViewHolder) viewHolder;
			holder.setTask(task);
			holder.setPosition(position);
			holder.titleText.setText(taskDetails.getSubject());
			Drawable colorDrawable = context.getResources().getDrawable(R.drawable.vertical_color_bar);
			colorDrawable.setColorFilter(new PorterDuffColorFilter(taskDetails.getCount(), PorterDuff.Mode.SRC_ATOP));
			holder.detailLayout.setBackgroundDrawable(colorDrawable);
			holder.rowLayout.setVisibility(View.GONE);
			String dateValue = TaskUtils.formatTaskTime(context, task.getDetails());
			holder.detailText.setText(dateValue);
			// The category line appears only when it is non-null, non-empty and showNotes is on.
			// Otherwise it is hidden so a recycled holder drops the old text.
			if ((taskDetails.getCategory() != null) && !taskDetails.getCategory().equals("") && showNotes) {
				holder.valueText.setVisibility(View.VISIBLE);
				holder.valueText.setText(taskDetails.getCategory());
			}
			else {
				holder.valueText.setVisibility(View.GONE);
			}
			holder.leftLayout.setVisibility(View.VISIBLE);
			// The left layout is tagged with the event id as a string before bindContactList fills
			// it with the event's attachments.
			holder.leftLayout.setTag(Long.toString(taskDetails.getId()));
			bindContactList(holder.leftLayout, taskDetails.getAttachments());
			updateDividerVisibility(holder.rightLayout,position);
			// These listeners are replaced on every bind and capture this bind's position and
			// task. The delete confirmation records that position in pendingCount and acts on the
			// row as it was last bound.
			holder.actionLayout.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
				pendingCount = position;
					confirmDeleteEvent(task, taskEventListener);
				}
			});
			// Tapping the footer reveals the header layout and hides the extra layout of this
			// holder only.
			holder.footerLayout.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
					holder.headerLayout.setVisibility(View.VISIBLE);
					holder.extraLayout.setVisibility(View.GONE);
				}
			});
		}
		else if (task.getSequence() == 4) {
			HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
			holder.titleText.setText(task.getTitle());
			// A null remote id clears the count text, so a recycled header doesn't keep the
			// previous header's count.
			if (task.getRemoteId() != null) {
				holder.countText.setText(task.getRemoteId());
			}
			else {
				holder.countText.setText("");
			}
		}
		//AddAppointment
		else if (task.getSequence() == 5) {
			AddTaskViewHolder holder = (AddTaskViewHolder) viewHolder;
			holder.setTask(task);
			// The row's reminder time, in milliseconds, is the day both add actions below work
			// from.
			long heading = task.getReminderTime();
			holder.addNoteLayout.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
					Intent intent = new Intent("com.taltano.tasks.ADD_TASK");
					// Formats that day with the pattern yyyy-MM-dd and passes it as NEW_TASK_DATE.
					// SimpleDateFormat.format accepts the boxed long as milliseconds.
					String date = new SimpleDateFormat("yyyy-MM-dd").format(heading);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("NEW_TASK_DATE", date);
					context.startActivity(intent);
				}
			});
			holder.addReminderLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Builds a one-hour busy event starting at 9:00 on the row's day. Only hour
					// and minute are set, so seconds and milliseconds come from heading: a heading
					// at 14:30:15 gives 09:00:15 to 10:00:15.
					Calendar startTime = Calendar.getInstance();
					startTime.setTimeInMillis(heading);
					startTime.set(Calendar.HOUR_OF_DAY, 9);
					startTime.set(Calendar.MINUTE, 0);
					Calendar endTime = Calendar.getInstance();
					endTime.setTimeInMillis(startTime.getTimeInMillis());
					endTime.add(Calendar.HOUR_OF_DAY,1);
					Intent intent = new Intent(Intent.ACTION_INSERT)
							.setData(Events.CONTENT_URI)
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime.getTimeInMillis())
							.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
							.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
					try {
						context.startActivity(intent);
					}
					catch (ActivityNotFoundException ex) {
						// Without a calendar app that accepts ACTION_INSERT, the user gets a long
						// toast instead.
						if(context != null) {
							Toast.makeText(context,
									"No Calendar app available, please install a calendar app",
									Toast.LENGTH_LONG).show();
						}
					}
				}
			});
			// Tapping the add layout shows addTaskLayout and hides addEventLayout.
			holder.addLayout.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
				holder.addTaskLayout.setVisibility(View.VISIBLE);
				holder.addEventLayout.setVisibility(View.GONE);
				}
			});
		}
		//Loading
		else if (task.getSequence() == 6) {
			// Nothing to bind: the loading row's click handler was attached when the holder was
			// created.
			LoadingViewHolder holder = (LoadingViewHolder) viewHolder;
		}
	}

	/**
	 * Maps view types to layouts. Types 0 and 2 both inflate task_row into a TaskViewHolder, and
	 * any type not listed returns null. The inflated view is not attached to parent, since
	 * RecyclerView attaches it itself.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		if (viewType == 0) {
			view = LayoutInflater.from(context).inflate(R.layout.task_row, parent, false);
			return new TaskViewHolder(view);
		}
		else if (viewType == 1) {
			view = LayoutInflater.from(context).inflate(R.layout.task_note, parent, false);
			return new NoteViewHolder(view);
		}
		else if (viewType == 2) {
			view = LayoutInflater.from(context).inflate(R.layout.task_row, parent, false);
			return new TaskViewHolder(view);
		}
		else if (viewType == 4) {
			view = LayoutInflater.from(context).inflate(R.layout.task_header, parent, false);
			return new HeaderViewHolder(view);
		}
		else if (viewType == 5) {
			view = LayoutInflater.from(context).inflate(R.layout.add_task, parent, false);
			return new AddTaskViewHolder(view);
		}
		else if (viewType == 6) {
			view = LayoutInflater.from(context).inflate(R.layout.loading, parent, false);
			return new LoadingViewHolder(view);
		}
		else {
			return null;
		}
	}
}
