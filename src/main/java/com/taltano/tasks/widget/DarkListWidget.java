/*
 * Runs a task widget that pages through the user's task lists, storing the selected list id under
 * CURRENT_WIDGET_LIST. When CURRENT_ACCOUNT_ID is positive, only that account's lists are offered.
 * onUpdate wires the views and the DarkListWidgetService adapter. onReceive first resolves the
 * current list against the database, then handles add, voice, completion toggle, open-task,
 * view-list and next/previous actions, saving any move before calling refreshAll. updateTitle both
 * sets the title and repairs the stored id, falling back to the first available list when the
 * stored one is missing or belongs to another account.
 */
package com.taltano.tasks.widget;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.taltano.tasks.AlarmScheduler;
import com.taltano.tasks.R;
import com.taltano.tasks.data.Task;
import com.taltano.tasks.data.TaskDatabase;
import com.taltano.tasks.data.TaskList;
import com.taltano.tasks.util.CalendarUtils;
import com.taltano.tasks.service.TasksWebService;

import java.util.Calendar;
import java.util.List;

public class DarkListWidget extends AppWidgetProvider {
	public static String refreshAction = "RefreshAction";
	public static String addAction = "AddAction";
	public static String todayAction = "TodayAction";
	public static String nextAction = "NextAction";
	public static String previousAction = "PreviousAction";
	public static String viewListAction = "ViewList";
	public static String voiceAction = "VoiceAction";
	
	private int currentListId;
	
	@SuppressLint("NewApi")
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;

		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];
			boolean isLockScreen = false;
			if (Build.VERSION.SDK_INT >= 17) {
				Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
				int category = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
				isLockScreen = category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
			}
			
			RemoteViews listViews;
			if (isLockScreen)
		        listViews = new RemoteViews(context.getPackageName(), R.layout.dark_list_widget);
			else 
		        listViews = new RemoteViews(context.getPackageName(), R.layout.dark_list_widget);
			
			Intent svcIntent = new Intent(context, DarkListWidgetService.class);
			// The widget id travels as an extra, and the URI in the data keeps each instance's
			// service intent distinct, since filterEquals ignores extras.
			svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);			
			svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

			listViews.setRemoteAdapter(appWidgetId, R.id.list, svcIntent);
			
			updateTitle(context, listViews);
			
			listViews.setEmptyView(R.id.list, R.id.empty_agenda);
	        
			// The lock-screen layout gets only back and forward; row taps, the title, add and
			// voice are wired on the home screen only.
			if (!isLockScreen) {
				Intent clickIntent = new Intent(context, DarkListWidget.class);
		        clickIntent.setAction(DarkListWidget.todayAction);
		        PendingIntent clickPI = PendingIntent.getBroadcast(context, 0, clickIntent, 0);
		        
		        Intent viewIntent = new Intent(context, DarkListWidget.class);
		        viewIntent.setAction(DarkListWidget.viewListAction);
		        PendingIntent viewPI = PendingIntent.getBroadcast(context, 0, viewIntent, 0);
		        listViews.setOnClickPendingIntent(R.id.widget_title, viewPI);
		        
		        // Row fill-in intents supply COMPLETE_TASK_ID or TASK_ID, which the todayAction
		        // branch of onReceive reads.
		        listViews.setPendingIntentTemplate(R.id.list, clickPI);
		        
		        Intent addIntent = new Intent(context, DarkListWidget.class);
		        addIntent.setAction(DarkListWidget.addAction);
		        PendingIntent addPI = PendingIntent.getBroadcast(context, 0, addIntent, 0);
		        listViews.setOnClickPendingIntent(R.id.widget_add_button, addPI);
		        
		        Intent voiceIntent = new Intent(context, DarkListWidget.class);
		        voiceIntent.setAction(DarkListWidget.voiceAction);
		        PendingIntent voicePI = PendingIntent.getBroadcast(context, 0, voiceIntent, 0);
		        listViews.setOnClickPendingIntent(R.id.widget_voice_button, voicePI);
		        
			}
			
	        Intent nextIntent = new Intent(context, DarkListWidget.class);
	        nextIntent.setAction(DarkListWidget.nextAction);
	        PendingIntent nextPI = PendingIntent.getBroadcast(context, 0, nextIntent, 0);
	        listViews.setOnClickPendingIntent(R.id.widget_forward_button, nextPI);	        
	        
	        Intent previousIntent = new Intent(context, DarkListWidget.class);
	        previousIntent.setAction(DarkListWidget.previousAction);
	        PendingIntent previousPI = PendingIntent.getBroadcast(context, 0, previousIntent, 0);
	        listViews.setOnClickPendingIntent(R.id.widget_back_button, previousPI);	       	        
	        
	        appWidgetManager.updateAppWidget(appWidgetId, listViews);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) { 
		super.onReceive(context, intent);
		SharedPreferences settings = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		
	    // -1 means no list has been chosen yet.
	    currentListId = settings.getInt("CURRENT_WIDGET_LIST", -1);
	    int currentAccountId = settings.getInt("CURRENT_ACCOUNT_ID", -1);
	    
	    TaskDatabase db = TaskDatabase.getInstance(context);
	    List<TaskList> listsList;
	    // A positive account id limits paging to that account's lists; otherwise every list is
	    // used.
	    if (currentAccountId > 0)
	    	listsList = db.getListsForAccount(currentAccountId);
	    else
	    	listsList = db.getAllLists();
	    
	    TaskList curList = db.getList(currentListId);
	    // A stored list that belongs to a different account is discarded, so the first list of the
	    // current account is used instead.
	    if (curList != null && currentAccountId > 0) {
	    	if (curList.getAccountId() != currentAccountId)
	    		currentListId = -1;
	    }
	    
	    // Falls back to the first list; if no lists exist, the id stays -1 and is passed on or
	    // saved as -1.
	    if (currentListId == -1) {
	    	if (listsList.size() > 0)
	    		currentListId = listsList.get(0).getId();
	    }
	    
	    if (intent.getAction().equals(refreshAction)) {
	    	refreshAll(context);
	    }	
	    
	    if (intent.getAction().equals(DarkListWidget.addAction)) {
			Intent launchIntent = new Intent("com.taltano.tasks.ADD_TASK");
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
			
			// Adding from the widget passes the current list id; the voice launch below carries
			// only ADD_FROM_VOICE.
			launchIntent.putExtra("LIST_ID", currentListId);
			
			context.startActivity(launchIntent);	
	    }	
	    
	    if (intent.getAction().equals(DarkListWidget.voiceAction)) {
			Intent launchIntent = new Intent("com.taltano.tasks.ADD_TASK");
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
			launchIntent.putExtra("ADD_FROM_VOICE", true);
			context.startActivity(launchIntent);	
	    }	
	    
	    if (intent.getAction().equals(DarkListWidget.todayAction)) {
	    	int completeId = intent.getIntExtra("COMPLETE_TASK_ID", 0);		
	    	if (completeId > 0) {
	    		long completeTaskId = completeId;
	    		Task tmpTask = db.getTask(completeTaskId);
	    		
	    		if (tmpTask != null) {
	    			// A repeating task toggles only the occurrence on its year and day-of-year;
	    			// any other task flips its completed flag and queues a sync request carrying
	    			// its id.
	    			if (tmpTask.getRepeatType() > 0) {
	    				Calendar taskCal = CalendarUtils.getTaskCalendar(context, tmpTask);
	    				
	    				if (taskCal != null) {
	    					int taskYear = taskCal.get(Calendar.YEAR);
	    					int taskDay = taskCal.get(Calendar.DAY_OF_YEAR);
	    					
							boolean shouldComplete = db.shouldCompleteOccurrence(tmpTask, taskYear, taskDay);
							if (shouldComplete) {
						    	if (db.isOccurrenceCompleted(tmpTask, taskYear, taskDay))
						    		db.removeOccurrenceCompletion(tmpTask, taskYear, taskDay);
						    	else {
						    		db.addOccurrenceCompletion(tmpTask, taskYear, taskDay);
						    	}
							}
	    				}
		    		} else {
				    	if (tmpTask.isCompleted()) {
				    		db.markIncomplete(completeTaskId);
				    		// Reopening reschedules the task's alarm; completing does not.
				    		AlarmScheduler.schedule(context, db, tmpTask);
				    	} else {
				    		db.markComplete(completeTaskId);
				    	}
		    		
						Intent serviceIntent = new Intent(context, TasksWebService.class);
						serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						serviceIntent.putExtra("ENTITY_ID", completeId);
						serviceIntent.putExtra("TYPE", 1);
						TasksWebService.enqueue(context, serviceIntent);
		    		}
			    	
			    	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			        // The notification id is the task id, so any shown reminder for this task is
			        // removed.
			        notificationManager.cancel(tmpTask.getId());	    			
	    		}
		    	
		    	refreshAll(context);
	    	} else {
	    		int taskId = intent.getIntExtra("TASK_ID", 0);	
	    		
	    		if (taskId > 0) {
		    		Intent intentDue = new Intent("com.taltano.tasks.TASK_DUE");
		    		intentDue.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    		intentDue.putExtra("TASK_ID", taskId);
		    		context.startActivity(intentDue);
	    		}
	    	}
	    }
	    
	    if (intent.getAction().equals(DarkListWidget.viewListAction)) {
			Intent launchIntent = new Intent("com.taltano.tasks.DRAWER_LISTS");
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
			
			launchIntent.putExtra("LIST_ID", currentListId);
			
			context.startActivity(launchIntent);	
	    }	

	    if (intent.getAction().equals(DarkListWidget.nextAction)) {	    	
			if (listsList.size() > 0) {
				// Linear search by id; a match at the last position wraps to the first, so for ids
				// [4, 7, 9] the current 9 becomes 4, while an id not found is saved unchanged.
				for (int i = 0; i < listsList.size(); i++) {
					if (listsList.get(i).getId() == currentListId) {
						if (i + 1 < listsList.size()) {
							currentListId = listsList.get(i + 1).getId();
							break;
						} else {
							currentListId = listsList.get(0).getId();
							break;
						}
					}
				}
			}
			
			SharedPreferences.Editor edit = settings.edit();
			edit.putInt("CURRENT_WIDGET_LIST", currentListId);			
			// commit() is synchronous, so the updateTitle call inside refreshAll reads the new id.
			edit.commit();
			
	    	refreshAll(context);
	    }	
	    
	    if (intent.getAction().equals(DarkListWidget.previousAction)) {
			if (listsList.size() > 0) {
				// Searches from the end; a match at position 0 wraps to the last list, so for ids
				// [4, 7, 9] the current 4 becomes 9.
				for (int i = listsList.size() - 1; i >= 0; i--) {
					if (listsList.get(i).getId() == currentListId) {
						if (i > 0) {
							currentListId = listsList.get(i - 1).getId();
							break;
						} else {
							currentListId = listsList.get(listsList.size() - 1).getId();
							break;
						}
					}
				}
			}
			
			SharedPreferences.Editor edit = settings.edit();
			edit.putInt("CURRENT_WIDGET_LIST", currentListId);			
			edit.commit();
			
	    	refreshAll(context);
	    }	    	   	    
	    
	    // Closes the database only after every branch, including the refreshAll calls, has
	    // finished with it.
	    db.close();
	}

	/**
	 * The partial update replaces only the title on each instance; notifyAppWidgetViewDataChanged
	 * then reloads every list adapter.
	 */
	protected void refreshAll(Context context) {
		RemoteViews listViews = new RemoteViews(context.getPackageName(), R.layout.dark_list_widget);

		ComponentName widgetComponent = new ComponentName(context, DarkListWidget.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);

		for (int i=0; i<appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			updateTitle(context, listViews);
			appWidgetManager.partiallyUpdateAppWidget(appWidgetId, listViews);
		}

		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list);
	}
	
	/**
	 * Leaves the title empty when the stored list is invalid and no lists exist for the account
	 * filter.
	 */
	protected void updateTitle(Context context, RemoteViews listViews){
		String listName = "";		
		
		SharedPreferences settings = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

		currentListId = settings.getInt("CURRENT_WIDGET_LIST", -1);

		int currentAccountId = settings.getInt("CURRENT_ACCOUNT_ID", -1);
		
		TaskDatabase db = TaskDatabase.getInstance(context);
		TaskList tmpList = db.getList(currentListId);
		
	    if (tmpList != null && currentAccountId > 0) {
	    	if (tmpList.getAccountId() != currentAccountId) {
	    		tmpList = null;
	    		currentListId = -1;
	    	}
	    }	    
		
		if (tmpList == null)
			currentListId = -1;
			
		if (tmpList != null) 
			listName = tmpList.getName();
		else {
		    List<TaskList> listsList;
		    if (currentAccountId > 0)
		    	listsList = db.getListsForAccount(currentAccountId);
		    else
		    	listsList = db.getAllLists();
			
			// Writes the first list's id back to preferences, so the next onReceive starts from
			// it, while the field currentListId stays -1.
			if (listsList.size() > 0) {
				listName = listsList.get(0).getName();
				SharedPreferences.Editor edit = settings.edit();
				edit.putInt("CURRENT_WIDGET_LIST", listsList.get(0).getId());			
				edit.commit();
			}
		}		
		
	    // Closed here before the title is set, because only the already-fetched list name is
	    // needed afterwards.
	    db.close();		
		
		listViews.setTextViewText(R.id.widget_title, listName);
	}
		
}
