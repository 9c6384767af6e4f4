/*
 * Shows the child tasks of one parent task, whose id comes from the TASK_ID argument and is kept
 * in listId. Each refreshList call starts a LoadTasksTask, which sorts and loads the children off
 * the main thread. Its result then hides starred (completed) tasks unless showCompleted is set,
 * and goes to the TaskListAdapter4 held in presenter. onResume reads the parent's group into
 * parentId, sets the toolbar title, registers syncReceiver once and makes the action button add
 * tasks to that group. Menu items, list picks and date picks change the tasks through TaskDao and
 * then reload the list.
 */
package app.tasks.ui;

import app.tasks.db.TaskDao;
import app.tasks.db.TaskList2;
import app.tasks.db.Task2;

import app.listeners.AttachSource;
import app.listeners.DateSelectedListener;
import app.listeners.InboxCallbacks;
import app.listeners.ListActionCallbacks;
import app.listeners.ListOptions;
import app.listeners.ListSelectionListener;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.notify.ReminderScheduler;
import app.notify.TaskNotifications;
import app.recurrence.EditTaskBottomSheet;
import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;
import app.swipe.CompleteScheduleSwipeCallback;
import app.tasks.ui2.NewTaskFragment;
import app.ui.TaskListAdapter4;

import com.taltano.tasks.R;
import com.taltano.tasks.activities.DrawerActivity;
import com.taltano.tasks.service.TasksWebService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A Fragment that shows the child tasks of a task.
 */
@SuppressLint("ValidFragment")
public class TaskListFragment2 extends AbstractTaskListFragment implements ListActionCallbacks, DateSelectedListener, ListSelectionListener, AttachSource, InboxCallbacks {

	private LinearLayout emptyLayout;
	private TextView emptyText;
	/**
	 * Filtered tasks from the last finished load, with completed tasks removed unless shown. It is
	 * null until the first load, which shareTasks checks; the hide, delete and remove-completes
	 * menu items also act on it.
	 */
	private List tasks;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout swipeRefresh;
	
	private LinearLayout headerLayout;
	private TextView titleView;
	
	private TextView progressText;
	private LinearLayout progressLayout;
		
	private boolean isTablet;
	private EditTaskBottomSheet addTaskSheet;
	
	/**
	 * Read from SHOW_LIST_PROGRESS_BAR, default true; when false the progress layout is hidden and
	 * refreshProgress and showTasks skip updateProgress.
	 */
	private boolean showProgressBar = true;
	/**
	 * Persisted in SHOW_COMPLETES; it decides both the task filtering in showTasks and which of
	 * the show/hide completed menu items is visible.
	 */
	private boolean showCompleted;
	
	/**
	 * Id of the parent task whose children are listed (looked up with dao.getTask); -1 when the
	 * argument is missing.
	 */
	private int listId;
	/**
	 * Group id of the parent task, set in onResume; stays -1 until then, and is the group new
	 * tasks from the action button are created in.
	 */
	private int parentId = -1;
	
	/**
	 * Set to this in onCreate and handed to the adapter, together with the next two fields.
	 */
	private ListActionCallbacks listActionCallbacks;
	private ListOptions listOptionsListener;
	private AttachSource attachSource;
	
	/**
	 * Guards against a second registration in onResume and lets onDestroy unregister only what was
	 * registered.
	 */
	private boolean receiverRegistered = false;
		
	@Override
	public void onEditClosed() {
		
	}
	
	@Override
	public void onListSelected(TaskList2 taskList) {
		// A move is committed only when tasks are selected and the chosen list differs from the
		// parent's own group.
		if(selectedIds != null && selectedIds.size() > 0 && taskList.getId() != parentId){
			presenter.commitChanges(taskList, selectedIds);
		}
	}
	
	@Override
	public void finishActionMode() {
		// actionMode is null when no selection was ever started; the adapter's selection is
		// cleared in either case.
		if(actionMode != null){
			//finish action mode and clear selection mode
			actionMode.finish();
		}
		presenter.clearSelection();
	}
	
	@Override
	public void dismissSheet() {    
		if(addTaskSheet != null){
			addTaskSheet.dismiss();
		}
	}
	
	@Override
	public void setBottomSheet(BottomSheetDialogFragment sheet){
		// The cast throws ClassCastException if any other sheet type is passed.
		addTaskSheet = (EditTaskBottomSheet)sheet;
	}
	
    @Override
    public void showAddTaskSheet() {  
    	if(addTaskSheet != null){
    		// Only re-shows a sheet stored earlier by setBottomSheet or the action button; nothing
    		// is created here.
    		addTaskSheet.show(getFragmentManager(), "add_task_sheet");
    	}
    }
	
	private void goBack(){
		getFragmentManager().popBackStack();
	}
	
	/**
	 * Registered through WidgetRefresher in onResume and unregistered in onDestroy, so sync
	 * results reach the list while the fragment exists.
	 */
	protected BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			
			// A SYNC_RESULT of 1 (only the lists changed) stops the spinner but does not reload the tasks.
			boolean listsOnly = intent.getIntExtra("SYNC_RESULT", 0) == 1;
			// Always stops the pull-to-refresh spinner, even when the reload below is skipped.
			swipeRefresh.setRefreshing(false);
			if(!listsOnly){
				refreshList();
			}
		}
	};
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
		// called.
		setHasOptionsMenu(true);
	}
	
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Activity and context are cached here because onCreate and later callbacks read them
        // through these fields.
        activity = getActivity();
        this.context = context;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without arguments isTablet stays false and listId keeps the value of its field.
        if(getArguments() != null){
        	isTablet = getArguments().getBoolean("IS_TABLET", false);
        	listId = getArguments().getInt("TASK_ID", -1);
        }
        
        preferences = TaskUtils.getSettingsPreferences(context);
        if(activity != null){
        	// Falls back to the inherited sortOrder value when no preference is saved.
        	sortOrder = preferences.getString("SORT_ORDER", sortOrder);
        	showProgressBar = preferences.getBoolean("SHOW_LIST_PROGRESS_BAR", true);        	
        	showCompleted = preferences.getBoolean("SHOW_COMPLETES", false);
        	// The fragment serves as its own date, option, action and attach listener, and these
        	// references reach the adapter when it is built.
        	dateListener = this;
        	listOptions = this;
        	listActionCallbacks = this;
        	listOptionsListener = this;
        	attachSource = this; 
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// The menu resource is shared, so each item this screen uses is made visible explicitly.
		inflater.inflate(R.menu.task_editor, menu);		
		MenuItem addItem = menu.findItem(R.id.menu_add);
		MenuItem priorityItem = menu.findItem(R.id.set_priority);
		MenuItem removeCompletesItem = menu.findItem(R.id.remove_completes);
		MenuItem emailItem    = menu.findItem(R.id.menu_email);
		MenuItem showCompleteMenu = menu.findItem(R.id.show_complete_tasks);
		MenuItem hideCompleteMenu = menu.findItem(R.id.hide_complete_tasks);  
		
		priorityItem.setVisible(true);
		removeCompletesItem.setVisible(true);
		emailItem.setVisible(true);
		addItem.setVisible(true);
		
		addItem.setTitle(getString(R.string.sortby));
		
		MenuItem deleteChildren = menu.findItem(R.id.delete_all); 
		MenuItem hideChildren   = menu.findItem(R.id.hide_tasks); 
		
		deleteChildren.setVisible(true);
		hideChildren.setVisible(true);
		
		// Exactly one of the two items shows, matching the current state; invalidateOptionsMenu
		// after a toggle reruns this method to swap them.
		if(showCompleted){
			
			showCompleteMenu.setVisible(false);
			hideCompleteMenu.setVisible(true);
			
		}else{
			
			showCompleteMenu.setVisible(true);
			hideCompleteMenu.setVisible(false);			
		}
        super.onCreateOptionsMenu(menu, inflater);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater,final ViewGroup container,
			Bundle savedInstanceState) {	
		
		View view = inflater.inflate(R.layout.list_container, container, false);
		headerLayout = view.findViewById(R.id.header_layout);
		titleView = view.findViewById(R.id.list_title);
		emptyLayout = view.findViewById(R.id.empty_tasks_layout);
		emptyText = view.findViewById(R.id.empty_tasks_text);
		progressText = view.findViewById(R.id.progress_text);	
		progressLayout = view.findViewById(R.id.progress_layout);
		recyclerView = view.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		
		if(!showProgressBar){
			progressLayout.setVisibility(View.GONE);
		}
		
		swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
		// Pull-to-refresh stays enabled only with an account id of 0 or more and GTASKS_EXPORT on;
		// updateSyncState can turn it back on later.
		int lastAccount = preferences.getInt("CURRENT_ACCOUNT_ID", -1);		
		boolean syncEnabled = preferences.getBoolean("GTASKS_EXPORT", false);
			
		if(lastAccount < 0){
			swipeRefresh.setEnabled(false);
		}else if(!syncEnabled){
			swipeRefresh.setEnabled(false);			
		}

		LinearLayout tabletLayout = view.findViewById(R.id.tasks_header);
		// The tablet header is hidden on every device type in this fragment.
		tabletLayout.setVisibility(View.GONE);
		
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(receiverRegistered){
			// Unregistering a receiver that was never registered throws IllegalArgumentException,
			// hence the flag check.
			context.unregisterReceiver(syncReceiver);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		TaskDao dao = TaskDao.getInstance(context);
		// Fetched for every menu item; only remove_completes uses it, to find the parent's list.
		Task2 task = dao.getTask(listId);
		
	    // Handle item selection
	    switch (item.getItemId()) {

	        case android.R.id.home:
	        	close();
                return true;
                
	        case R.id.show_complete_tasks:        
		        // commit writes the value synchronously before the menu is rebuilt and the list
		        // reloaded.
		        preferences.edit().putBoolean("SHOW_COMPLETES", true).commit();
		        showCompleted = true;
		        
		        activity.invalidateOptionsMenu();
		        
		        refreshList();
		        
		        return true;
	        
	        case R.id.hide_complete_tasks:
	        	
		        preferences.edit().putBoolean("SHOW_COMPLETES", false).commit();
		        showCompleted = false;
		        activity.invalidateOptionsMenu();
		        refreshList();
		        
		        return true;
		        
	        case R.id.menu_email:
	        	shareTasks();
	    	   return true;
            
	        case R.id.hide_tasks:
	        	hideTasks(tasks);
	        	refreshList(); 
	        	
	        	return true;
	        	        	
	        case R.id.menu_add:         
		           
				boolean isTablet = this.isTablet;
				// Opens a new-task sheet for this parent task and stores it with setBottomSheet,
				// so dismissSheet can close it later.
				final EditTaskBottomSheet sheet = EditTaskBottomSheet.newTaskInstance(listId, this, isTablet);
		        sheet.show(((AppCompatActivity) activity).getSupportFragmentManager(), "editTaskBottomSheet");	
		        
	            setBottomSheet(sheet);
	            new NewTaskFragment();
	    	    return true;
	    	    
           case R.id.delete_all:
	        	
	           deleteTasks(tasks);
	           refreshList();
	           
	            return true;
           
           case R.id.set_priority:		               
	            showSortDialog();		                
	            return true;   
                
           case R.id.remove_completes:
        	   
        	   if(isAdded() && activity != null){
	        	   
	        	   List deleted = new ArrayList();
	        	   List archived = new ArrayList();

	        	   // With completed tasks shown, the displayed tasks are re-read by category id;
	        	   // otherwise every child is fetched fresh, because hidden completed children are
	        	   // not in tasks.
	        	   if(showCompleted){
	        		   
	        		   for(Task2 child : (List<Task2>)tasks){
	        			   Task2 t = dao.getTask(child.getCategoryId());
	        			   // Only non-repeating starred tasks are removed; every other task is put
	        			   // in archived.
	        			   if(t.getRepeatType() == 0 && t.isStarred()){
	        				   deleted.add(t);
	        			   }else{
	        				   archived.add(t);
	        			   }
	        		   }
	        	   }else{
	        		   List children =  dao.getChildTasks(listId);
	        		   for(Task2 child : (List<Task2>)children){
	        			   
	        			   if(child.getRepeatType() == 0 && child.isStarred()){
	        				   deleted.add(child);
	        			   }else{
	        				   archived.add(child);
	        			   }
	        			   
	        		   }
	        	   }
	        	   
	        	   if(deleted.size() > 0){
		        		   
	        		   TaskList2 list = dao.getListById(task.getGroupId());
	        		   String text = "Deleted " + deleted.size() + " task";
	        		   
	        		   // Builds the message text: 1 task gives "Deleted 1 task", 3 tasks give
	        		   // "Deleted 3 tasks".
	        		   if(deleted.size() > 1){
	        			  text += "s";
	        		   }
	        		   
	        		   // The snackbar gets the deleted tasks before they are changed below.
	        		   TaskUtils.showUndoDeleteSnackbar(activity, text, list, listId, deleted);
	        		   
		        	   for(Task2 t : (List<Task2>)deleted){ 		        		   
		        		   // Each removed task is moved to group -999 with progress 0 and saved;
		        		   // the list itself is not reloaded here.
		        		   t.setGroupId(-999);
		        		   t.setProgress(0);
		        		   
		        		   dao.updateTask(t); 
		        	   }
		        	   WidgetRefresher.broadcastRefreshContent(context);
	        	   }
        	   }
        	   
        	   return true;
        	              	   
	        default: 
	        	return super.onOptionsItemSelected(item);
	    	    
	    }    	
    }
		
 @Override
    public void onPause() {  
	   super.onPause();
    }
	
	private ProgressDialog progressDialog;    
   
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// Results for request code 1001 reload the list whatever was granted, and refreshList
		// checks the permission again; other codes go to super.
		if(requestCode == 1001){			
			refreshList();
		}else{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Context is null before onAttach, and then nothing here runs.
		if(context != null){
			
			TaskDao dao = TaskDao.getInstance(context);
			Task2 task = dao.getTask(listId);
			parentId = task.getGroupId();
			
			// A null title is taken to mean the parent task is gone, and the fragment pops itself
			// off the back stack.
			if(task.getTitle() != null){
				
				TaskUtils.logDebug("Reloading Parent Task " + task.getTitle());

				refreshList();
				
				// A positive group shows that list's name and group -50 shows the inbox label; any
				// other value leaves the toolbar title as it is.
				if(parentId > 0){
					TaskList2 list = dao.getListById(task.getGroupId());
					setToolbarTitle(list.getName());
				}else if(parentId == -50){
					setToolbarTitle(getString(R.string.task_inbox));
				}
				
				if(!receiverRegistered){
					WidgetRefresher.registerReceiver(context, syncReceiver);
					receiverRegistered = true;
				}
				
			}else{
				if(getFragmentManager() != null){
					TaskUtils.logDebug("Parent task has been deleted, finishing.");
					getFragmentManager().popBackStack();
				}
			}
			
			setupToolbar();
			
			// The activity's add button is shown, and adds tasks to the parent task's list.
			if(getActionButton() != null){
		        setActionButtonVisible(true);
			}else{
				setActionButtonVisible(true);
			}
			
			if(getActionButton() != null){
				// The manager is captured now; each click builds a new sheet for parentId and
				// stores it in addTaskSheet, so dismissSheet closes that one.
				FragmentManager manager = getFragmentManager();
				getActionButton().setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {	
	                    addTaskSheet = EditTaskBottomSheet.newTaskForListInstance(parentId, (AttachSource) TaskListFragment2.this, isTablet);
	                    addTaskSheet.show(manager, "add_task_sheet");		
					}
				});
			}		
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Pull-to-refresh is wired only when the activity has an action button. A host that is not
		// a DrawerActivity throws ClassCastException, and the spinner is stopped right away;
		// otherwise syncReceiver stops it.
		if(getActionButton() != null){
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				 @Override
				 public void onRefresh() {
					 try{
						 ((DrawerActivity) activity).syncNow(true); 
					 }catch(ClassCastException e){
						 swipeRefresh.setRefreshing(false);
					 }

				 }  
			 });
		}else{
			swipeRefresh.setEnabled(false);
		}
	}
	
	@Override
	public void onTasksChanged(){		
		refreshList();
	}
		
	@Override
	public void onDateSelected(int year, int month, int day, int caller) {
		
		// Does nothing without a selection. Calendar months are zero-based, so month 0 is January;
		// hour and minute become 0, while seconds and milliseconds keep the current time's values.
		if(selectedIds != null && selectedIds.size() > 0){
		
			TaskDao dao = TaskDao.getInstance(context);
	
			Calendar calendar = Calendar.getInstance();   
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DAY_OF_MONTH, day);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			
			for(Integer id : (List<Integer>)selectedIds){
		
				// Selected ids are resolved through the adapter and then re-read from the dao by
				// category id, so the saved copy is current.
				Task2 task = dao.getTask(presenter.getItem(id).getCategoryId());
				task.setReminderTime(calendar.getTimeInMillis());
		        task.setArchived(true);
		        dao.updateTask(task);	        							
				ReminderScheduler.rescheduleTask(context, dao, task,false);
				
		        // For each task a sync request of TYPE 1 carrying its category id is started after
		        // its reminder is rescheduled.
		        Intent taskMoved = new Intent(context, TasksWebService.class);
	    	    taskMoved.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		    	    
	    	    taskMoved.putExtra("ENTITY_ID", task.getCategoryId());
	    	    taskMoved.putExtra("TYPE", 1);
	    	    TasksWebService.startSync(context, taskMoved);
			}
			
			onTasksChanged();
			
	        TaskNotifications.showTodayNotification(context);
	        
	        WidgetRefresher.broadcastRefreshContent(context);
	        TaskUtils.refreshWidgets(context);
	        
	        // The selection is replaced by a new empty list, so a second date pick changes nothing
	        // until tasks are selected again.
	        selectedIds = new ArrayList();
		}
	}
	
	@Override
	public boolean onItemClick(int position) {		
		// A tap only toggles selection while action mode is active; it is reported as handled in
		// every case.
		if (actionMode != null) {
			toggleSelection2(position);
		}
		
		return true;
	}
	
	@Override
	public boolean onItemLongClick(int position) {
		
	    // The first long press starts action mode, then every long press toggles the pressed item.
	    if (actionMode == null) {
	    	
	        actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(actionModeCallback);	    	         
	    }	    
	    
	    toggleSelection2(position);
	    
	    return true;  
	}
	
	@Override
	public void setReorderable(boolean reorderable){
		// pendingSync is the flag onStartDrag checks, so drags start only while reordering is
		// allowed.
		pendingSync = reorderable;
	}
	
	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder){
		if(pendingSync){
			touchHelper.startDrag(viewHolder);
		}
	}
	
	/**
	 * Called once, right after the adapter is first created; the ItemTouchHelper made here is
	 * attached to the view later, in setDragMode.
	 */
	private void setupRecyclerView(){
		
		TaskUtils.logDebug("setupRecylerView()");		
		recyclerView.setAdapter(presenter);
	    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
	    adapter = new CompleteScheduleSwipeCallback(this.presenter, this);
	    touchHelper = new ItemTouchHelper(adapter);    
	}
	
	/**
	 * Runs after every load. ItemTouchHelper ignores a repeat attach to the same RecyclerView, so
	 * repeated calls only change the drag flag.
	 */
	private void setDragMode(boolean pendingSync){
		adapter.setDragEnabled(pendingSync);
		touchHelper.attachToRecyclerView(recyclerView);
		this.pendingSync = pendingSync;
	}
	
	@Override
	public void refreshProgress() {
		
		if(!showProgressBar) return;
		
		// Counts all children from the dao synchronously, including completed ones hidden from the
		// list.
		updateProgress(TaskDao.getInstance(context).getChildTasks(listId));
	}
	
	private void shareTasks(){
		
		if(context != null && tasks != null && tasks.size() > 0){
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			
			// Builds numbered plain text, for example "1. Title", then "Notes: ..." when a note
			// exists and "Due ..." when the due date is positive, each on its own line.
			int index = 1;
			String text = "";
			
			for(Task2 t : (List<Task2>)tasks){
				text = text + index + ". " + t.getTitle() + "\n";
				
				if(t.getNote() != null && !t.getNote().equals("")){
					text = text + "Notes: " + t.getNote() + "\n";
				}
				
				if(t.getDueDate() > 0L){
					text = text + "Due " + TaskUtils.formatDate(t.getDueDate()) + "\n";
				}
				index++;
			}
			
			intent.putExtra(Intent.EXTRA_SUBJECT, "Task list: " + TaskDao.getInstance(context).getTask(listId).getTitle());
			intent.putExtra(Intent.EXTRA_TEXT, text);
			
			try{
				// Without any app to take the chooser's intent a toast is shown instead of
				// crashing.
				startActivity(Intent.createChooser(intent, "Send Email..."));
			}catch(ActivityNotFoundException e){
				Toast.makeText(context, "There are no email clients installed", Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(context, "List has no tasks to email", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void updateProgress(List tasks){
		
		int completed = 0;
		
		for(Task2 t : (List<Task2>)tasks){
			// Starred tasks count as completed: 5 tasks with 2 starred give "2/5" and a bar built
			// for 5 and 2.
			if(t.isStarred()){
				completed++;
			}
		}

		if(tasks.size() > 0){
			String text = completed + "/" + tasks.size();
			progressText.setText(text);
			
	        boolean isTablet = this.isTablet;
	        ImageView view = createBarView(tasks.size(), completed, isTablet);
	        // The old bar is removed before the new one is added, so only one bar is shown.
	        progressLayout.removeAllViews();
	        progressLayout.addView(view);
						
		}else{
			// An empty list shows "0/0" and a bar built for zero tasks.
			String text = 0 + "/" + tasks.size();
			progressText.setText(text);
			boolean isTablet = this.isTablet;
		    ImageView view = createBarView(tasks.size(), 0, isTablet);
		    progressLayout.removeAllViews();
		    progressLayout.addView(view);
		}
		
	}
	
	@Override
	public void refreshList() {     

	    // Skipped when the fragment is detached, since views and resources below need it attached.
	    if(!isAdded()) return;
	    
		TaskDao dao = TaskDao.getInstance(context);
		Task2 task = dao.getTask(listId);

		titleView.setText(task.getTitle());
		headerLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				goBack();
			}		
		});
		
		
	    /*Check if we need contacts permission */
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	
	    	int hasContactsPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);
	    	     
	         // syncEnabled is only ever set to true here; without the contacts permission it keeps
	         // its earlier value.
	         if(hasContactsPermission == PackageManager.PERMISSION_GRANTED){
	         	syncEnabled = true;      
	         }    
	    }else{
	    	syncEnabled = true;
	    }
		// A new task is needed for every refresh because an AsyncTask can run only once; execute
		// queues it on AsyncTask's serial executor.
		new LoadTasksTask().execute(new Void[]{null});	       
	}
	
	@Override
	public void disableRefresh(){
		swipeRefresh.setEnabled(false);
	}
	
	/**
	 * doInBackground delegates to loadTasks on a worker thread, and onPostExecute hands the result
	 * to showTasks on the main thread.
	 */
	class LoadTasksTask extends android.os.AsyncTask<Void, Void, List> {
		
		protected List loadTasks(Void... params) {
			
			TaskDao dao = TaskDao.getInstance(context);
			// Sorting and loading each child's details both happen off the main thread.
			List children = TaskUtils.sortTasks(dao.getChildTasks(listId), sortOrder, true);
			
			for(Task2 child : (List<Task2>)children){
				
				TaskUtils.loadTaskDetails(child, dao, true);
			}
			
			return children;
		}

		protected void showTasks(List result) {
			super.onPostExecute(result);
			
			List filtered = new ArrayList();
			
			// Unstarred tasks are always kept and starred ones only when showCompleted: [A, B
			// starred, C] becomes [A, C] when it is off.
			for(Task2 t : (List<Task2>)result){
					
				if(t.isStarred()){
					if(showCompleted){
						filtered.add(t);
					}		
				}else{
					filtered.add(t);
				}
			}	
			
			tasks = filtered;
			
			// While syncEnabled is false, a task with an email either has its email cleared in
			// memory (rationale shown and already prompted) or opens the permission dialog. In the
			// latter case the method returns early, leaving the adapter and views as they were.
			if(!syncEnabled){
				boolean prompted = preferences.getBoolean("PROMPTED_FOR_GMAIL_CONTACTS", false);
				
				for(Task2 t : (List<Task2>)filtered){
					if(t.getEmail() != null){		
						/*Check if we need contacts permission */
					    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						    int hasContactsPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);
						    
						    if(hasContactsPermission != PackageManager.PERMISSION_GRANTED){
						    	if (ActivityCompat.shouldShowRequestPermissionRationale(activity, 
						                Manifest.permission.READ_CONTACTS)){
						    		if(prompted){
						    			t.setEmail(null);
						    		}else{
								    	showContactsPermissionDialog();
								    	return; 
						    		}
						    	}else {
						    		showContactsPermissionDialog();
						    		return;
						    	}
						    }else{
								syncEnabled = true;
						    }
					    }
					}
				}
			}
			
			recyclerView.setVisibility(View.VISIBLE);
			
			// An existing adapter gets both the filtered and the full list; the first load instead
			// builds the adapter and the touch helper.
			if(presenter != null){
				presenter.updateItems(filtered, result, showCompleted, false);
				recyclerView.setAdapter(presenter);
			}else{
				presenter = new TaskListAdapter4((AppCompatActivity) activity, filtered, result, 
						listId, isTablet, false, false, false, listActionCallbacks,
						listOptionsListener, attachSource, null, null); 
				
				recyclerView.setAdapter(presenter);

				setupRecyclerView();
			}
			
			// "p" is the manual sort order, which allows dragging
			if(sortOrder.equals("p")){
				setDragMode(true);
			}else{
				setDragMode(false);
			}
			
			// With nothing to show, the list is hidden and the empty message replaces it.
			if(filtered.size() == 0){			
				recyclerView.setVisibility(View.GONE);
				emptyText.setText(getString(R.string.no_tasks));
		        emptyLayout.setVisibility(View.VISIBLE);
			}else{			
				recyclerView.setVisibility(View.VISIBLE);
				emptyLayout.setVisibility(View.GONE);
			}
			
			if(showProgressBar){	        
		        // The full result is used, so the counter includes completed tasks even when they
		        // are hidden.
		        updateProgress(result);
			}
		}

		@Override
		protected List doInBackground(Void... params) {
			return loadTasks(params);
		}

		@Override
		protected void onPostExecute(List result) {
			showTasks(result);
		}
	}

	@Override
	public void updateSyncState() {
		int lastAccount = preferences.getInt("CURRENT_ACCOUNT_ID", -1);		
		boolean syncOn  = preferences.getBoolean("GTASKS_EXPORT", false);
		
		// Only enables refresh, for an account id above 0 with export on; it never disables it.
		if(lastAccount > 0 && syncOn){
			swipeRefresh.setEnabled(true);
		}
	}

	public int getListId() {
		// Returns the parent task's id, which this fragment uses as its list key.
		return listId;
	}

	public void close() {
		// Used by the home menu item; it pops the back stack like a tap on the header.
		goBack();
	}
}
