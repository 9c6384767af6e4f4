/*
 * Runs a task widget that pages through a fixed cycle of built-in categories and stores the
 * selected category in the "SETTINGS" preferences under CURRENT_CATEGORY_WIDGET_LIST. onUpdate
 * builds each widget's RemoteViews, binds the list to DarkCategoryWidgetService, and wires the
 * buttons to broadcasts that return to this same provider. onReceive rebuilds the cycle of enabled
 * categories and then decodes the action: it launches an activity, toggles a task's completion, or
 * moves the selection. refreshAll pushes the new title as a partial update and asks the list
 * adapter to reload. The currentList field is re-read from preferences on each call, so nothing
 * depends on it surviving between broadcasts.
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

import com.taltano.common.AdConsent;
import com.taltano.tasks.AlarmScheduler;
import com.taltano.tasks.R;
import com.taltano.tasks.data.Task;
import com.taltano.tasks.data.TaskDatabase;
import com.taltano.tasks.util.CalendarUtils;
import com.taltano.tasks.util.DateUtils;
import com.taltano.tasks.service.TasksWebService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DarkCategoryWidget extends AppWidgetProvider {
	/**
	 * Each action string is attached to an explicit broadcast aimed back at this class and matched
	 * again in onReceive, so the values only need to be distinct from one another.
	 */
	public static String refreshAction = "RefreshAction";
	public static String addAction = "AddAction";
	public static String todayAction = "TodayAction";
	public static String starredAction = "StarredAction";
	public static String nextAction = "NextAction";
	public static String previousAction = "PreviousAction";
	public static String viewListAction = "ViewList";
	public static String voiceAction = "VoiceAction";
	
	// Category ids: -12 starred, -10 all tasks, -13 later, -14 overdue, -16 completed
	private int currentList;
	
	@SuppressLint("NewApi")
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;

		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];
			boolean isLockScreen = false;
			// The host-category option only exists from API 17, so on older devices every instance
			// is treated as a home-screen widget.
			if (Build.VERSION.SDK_INT >= 17) {
				Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
				// The default of -1 is not the keyguard category, so a missing option also counts
				// as home screen.
				int category = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
				isLockScreen = category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
			}
			
			RemoteViews listViews;
			if (isLockScreen)
		        listViews = new RemoteViews(context.getPackageName(), R.layout.dark_category_widget);
			else 
		        listViews = new RemoteViews(context.getPackageName(), R.layout.dark_category_widget);
			
			Intent svcIntent = new Intent(context, DarkCategoryWidgetService.class);
			svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);			
			// Intent.filterEquals ignores extras, so putting the intent's own URI into its data is
			// what keeps the service intents for different widget ids distinct.
			svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

			// Rows for this widget come from the RemoteViewsFactory returned by
			// DarkCategoryWidgetService.
			listViews.setRemoteAdapter(appWidgetId, R.id.list, svcIntent);
			
			updateTitle(context, listViews);
			
			// The empty_agenda view replaces the list whenever the adapter reports zero rows.
			listViews.setEmptyView(R.id.list, R.id.empty_agenda);
	        
			// On the lock screen, row taps, the title, add and voice stay unwired; only the back
			// and forward buttons respond.
			if (!isLockScreen) {
				Intent clickIntent = new Intent(context, DarkCategoryWidget.class);
		        clickIntent.setAction(DarkCategoryWidget.todayAction);
		        // All pending intents use request code 0, but they carry different actions, so
		        // PendingIntent matching keeps them apart.
		        PendingIntent clickPI = PendingIntent.getBroadcast(context, 0, clickIntent, 0);
		        
		        Intent viewIntent = new Intent(context, DarkCategoryWidget.class);
		        viewIntent.setAction(DarkCategoryWidget.viewListAction);
		        PendingIntent viewPI = PendingIntent.getBroadcast(context, 0, viewIntent, 0);
		        listViews.setOnClickPendingIntent(R.id.widget_title, viewPI);
		        
		        // Row taps merge their fill-in extras into this template; the todayAction branch
		        // of onReceive expects COMPLETE_TASK_ID or TASK_ID among them.
		        listViews.setPendingIntentTemplate(R.id.list, clickPI);
		        
		        Intent addIntent = new Intent(context, DarkCategoryWidget.class);
		        addIntent.setAction(DarkCategoryWidget.addAction);
		        PendingIntent addPI = PendingIntent.getBroadcast(context, 0, addIntent, 0);
		        listViews.setOnClickPendingIntent(R.id.widget_add_button, addPI);
		        
		        Intent voiceIntent = new Intent(context, DarkAgendaWidget.class);
		        voiceIntent.setAction(DarkCategoryWidget.voiceAction);
		        PendingIntent voicePI = PendingIntent.getBroadcast(context, 0, voiceIntent, 0);
		        listViews.setOnClickPendingIntent(R.id.widget_voice_button, voicePI);
		        
			}
			
	        Intent nextIntent = new Intent(context, DarkCategoryWidget.class);
	        nextIntent.setAction(DarkCategoryWidget.nextAction);
	        PendingIntent nextPI = PendingIntent.getBroadcast(context, 0, nextIntent, 0);
	        listViews.setOnClickPendingIntent(R.id.widget_forward_button, nextPI);	        
	        
	        Intent previousIntent = new Intent(context, DarkCategoryWidget.class);
	        previousIntent.setAction(DarkCategoryWidget.previousAction);
	        PendingIntent previousPI = PendingIntent.getBroadcast(context, 0, previousIntent, 0);
	        listViews.setOnClickPendingIntent(R.id.widget_back_button, previousPI);	       	        
	        
	        appWidgetManager.updateAppWidget(appWidgetId, listViews);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) { 
	    // super.onReceive routes the standard widget broadcasts, such as updates to onUpdate; the
	    // custom actions are handled by the checks below.
	    super.onReceive(context, intent);
		SharedPreferences settings = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		
	    currentList = settings.getInt("CURRENT_CATEGORY_WIDGET_LIST", -12);
	    
	    boolean starredEnabled = settings.getBoolean("STARRED_ENABLED", true);
	    boolean allTasksEnabled = settings.getBoolean("ALL_TASKS_ENABLED", true);
	    boolean laterEnabled = settings.getBoolean("LATER_ENABLED", true);
	    boolean overdueEnabled = settings.getBoolean("OVERDUE_ENABLED", true);
	    boolean completedEnabled = settings.getBoolean("COMPLETED_ENABLED", true);
	    
	    // Builds the paging cycle in a fixed order (starred, all, later, overdue, completed),
	    // keeping only the categories whose flags are on.
	    List<Integer> lists = new ArrayList<Integer>();
	    
	    if (starredEnabled)
	    	lists.add(-12);
	    if (allTasksEnabled)
	    	lists.add(-10);
	    if (laterEnabled)
	    	lists.add(-13);
	    // Overdue joins the cycle only when its own flag is on and either ad consent is granted or
	    // DateUtils reports it enabled.
	    if (AdConsent.isGranted(context) || DateUtils.isOverdueEnabled(context)) {
		    if (overdueEnabled)
		    	lists.add(-14);
	    }
	    if (completedEnabled)
	    	lists.add(-16);
	    
	    // Guarantees a non-empty cycle so the get() calls in next/previous cannot throw; starred
	    // is the fallback even when it is disabled.
	    if (lists.size() == 0)
	    	lists.add(-12);

	    // The action checks are independent ifs, and each one calls getAction() directly, so every
	    // broadcast reaching here must carry an action.
	    if (intent.getAction().equals(refreshAction)) {
	    	refreshAll(context);
	    }	
	    
	    if (intent.getAction().equals(DarkCategoryWidget.addAction)) {
			Intent launchIntent = new Intent("com.taltano.tasks.ADD_TASK");
			// NEW_TASK is required to start an activity from a receiver context.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
			context.startActivity(launchIntent);	
	    }	
	    
	    if (intent.getAction().equals(DarkCategoryWidget.voiceAction)) {
			Intent launchIntent = new Intent("com.taltano.tasks.ADD_TASK");
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
			launchIntent.putExtra("ADD_FROM_VOICE", true);
			context.startActivity(launchIntent);	
	    }	
	    	    
	    if (intent.getAction().equals(DarkCategoryWidget.todayAction)) {
	    	// A positive COMPLETE_TASK_ID toggles that task's completion; otherwise the row tap
	    	// opens the task given by TASK_ID.
	    	int completeId = intent.getIntExtra("COMPLETE_TASK_ID", 0);		
	    	if (completeId > 0) {
	    		TaskDatabase db = TaskDatabase.getInstance(context);
	    		long completeTaskId = completeId;
	    		Task tmpTask = db.getTask(completeTaskId);
	    		
	    		if (tmpTask != null) {
	    			// A repeating task toggles only the occurrence on its calendar date, keyed by
	    			// year and day-of-year (1 February gives day 32); a non-repeating task toggles
	    			// its whole completed flag.
	    			if (tmpTask.getRepeatType() > 0) {
	    				Calendar taskCal = CalendarUtils.getTaskCalendar(context, tmpTask);
	    				
	    				if (taskCal != null) {
	    					int taskYear = taskCal.get(Calendar.YEAR);
	    					int taskDay = taskCal.get(Calendar.DAY_OF_YEAR);
	    					
							// When shouldCompleteOccurrence is false nothing is stored, but the
							// notification is still cancelled and the widgets are still refreshed.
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
				    	// Reopening a task calls AlarmScheduler.schedule again; completing it does
				    	// not.
				    	if (tmpTask.isCompleted()) {
				    		db.markIncomplete(completeTaskId);
				    		AlarmScheduler.schedule(context, db, tmpTask);
				    	} else {
				    		db.markComplete(completeTaskId);
				    	}
		    		
						// Only the non-repeating branch queues a sync request, which carries the
						// task id.
						Intent serviceIntent = new Intent(context, TasksWebService.class);
						serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						serviceIntent.putExtra("ENTITY_ID", completeId);
						serviceIntent.putExtra("TYPE", 1);
						TasksWebService.enqueue(context, serviceIntent);
		    		}
			    	
			    	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			        // The notification is cancelled using the task id as its notification id.
			        notificationManager.cancel(tmpTask.getId());	    			
	    		}
		    	
		    	refreshAll(context);
	    	} else {
	    		int taskId = intent.getIntExtra("TASK_ID", 0);	
	    		
	    		if (taskId > 0) {
		    		Intent intentDue = new Intent("com.taltano.tasks.TASK_DUE");
		    		// These flags clear any existing activity stack, so the task screen opens
		    		// fresh from the widget.
		    		intentDue.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    		intentDue.putExtra("TASK_ID", taskId);
		    		context.startActivity(intentDue);
	    		}
	    	}
	    }
	    
	    if (intent.getAction().equals(DarkCategoryWidget.viewListAction)) {
			Intent launchIntent = new Intent("com.taltano.tasks.DRAWER_LISTS");
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
			
			// Each of the five category ids maps to one LOAD_* extra; any other id launches the
			// drawer with no extra.
			if (currentList == -12)
				launchIntent.putExtra("LOAD_STARRED", true);	
			else if (currentList == -10)
				launchIntent.putExtra("LOAD_ALL", true);	
			else if (currentList == -13)
				launchIntent.putExtra("LOAD_LATER", true);	
			else if (currentList == -14)
				launchIntent.putExtra("LOAD_OVERDUE", true);	
			else if (currentList == -16)
				launchIntent.putExtra("LOAD_COMPLETED", true);	
			
			context.startActivity(launchIntent);	
	    }	

	    if (intent.getAction().equals(DarkCategoryWidget.nextAction)) {	  
	    	int index = 0;
	    	int j = 0;
	    	// Linear search for the current category; if it is not in the cycle, index stays 0.
	    	for (Integer tmpList : lists) {
	    		if (currentList == tmpList)
	    			index = j;
	    		
	    		j++;
	    	}
	    	
			// Advances with wrap-around: for the cycle [-12, -10, -16], current -10 (index 1)
			// gives 3 <= 3, so -16; current -16 (index 2) gives 4 > 3, so it wraps to -12.
			if (index + 2 <= lists.size()) {
				currentList = lists.get(index + 1);
			} else {
				currentList = lists.get(0);
			}
	    	
			SharedPreferences.Editor edit = settings.edit();
			edit.putInt("CURRENT_CATEGORY_WIDGET_LIST", currentList);			
			// commit() writes synchronously, which matters because refreshAll reaches updateTitle
			// and re-reads this key.
			edit.commit();
			
	    	refreshAll(context);
	    }	
	    
	    if (intent.getAction().equals(DarkCategoryWidget.previousAction)) {	  	  
	    	int index = 0;
	    	int j = 0;
	    	for (Integer tmpList : lists) {
	    		if (currentList == tmpList)
	    			index = j;
	    		
	    		j++;
	    	}
	    	
			// Steps back with wrap-around: index 0, which includes a category not found in the
			// cycle, goes to the last entry, and index 2 goes to 1.
			if (index - 1 < 0) {
				currentList = lists.get(lists.size() - 1);
			} else {
				currentList = lists.get(index - 1);
			}
	    	
			SharedPreferences.Editor edit = settings.edit();
			edit.putInt("CURRENT_CATEGORY_WIDGET_LIST", currentList);			
			edit.commit();
			
	    	refreshAll(context);
	    }	    
	}

	/**
	 * Uses one RemoteViews for every instance; the partial update changes only the title and keeps
	 * the click wiring from onUpdate, and notifyAppWidgetViewDataChanged makes each list adapter
	 * reload its rows.
	 */
	protected void refreshAll(Context context) {
		RemoteViews listViews;
		if (Build.VERSION.SDK_INT >= 14) {
			listViews = new RemoteViews(context.getPackageName(), R.layout.dark_category_widget);
		} else {
			listViews = new RemoteViews(context.getPackageName(), R.layout.dark_category_widget);
		}

		ComponentName widgetComponent = new ComponentName(context, DarkCategoryWidget.class);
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
	 * Also sets currentList from preferences; an id outside the five known categories leaves the
	 * title text as it was.
	 */
	protected void updateTitle(Context context, RemoteViews listViews){
		SharedPreferences settings = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

		currentList = settings.getInt("CURRENT_CATEGORY_WIDGET_LIST", -12);

		if (currentList == -12) 
			listViews.setTextViewText(R.id.widget_title, "Starred");
		else if (currentList == -10) 
			listViews.setTextViewText(R.id.widget_title, "All tasks");
		else if (currentList == -13) 
			listViews.setTextViewText(R.id.widget_title, "Later");
		else if (currentList == -14) 
			listViews.setTextViewText(R.id.widget_title, "Overdue");
		else if (currentList == -16) 
			listViews.setTextViewText(R.id.widget_title, "Completed");
	}	
		
}
