/*
 * Widget showing one task list at a time. The list's id is stored as CURRENT_WIDGET_LIST in the
 * SETTINGS preferences and is limited to the account in CURRENT_ACCOUNT_ID when that is positive.
 * onUpdate lays out each widget, binds its rows to ListWidgetService and wires its buttons to
 * broadcasts back here. onReceive settles the current list, then steps to the next or previous
 * list with wrap-around, adds a task, opens the list, or handles a row tap. updateTitle and
 * refreshWidgets show the title and reload the rows.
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

import com.taltano.tasks.R;
import com.taltano.tasks.data.Task;
import com.taltano.tasks.data.TaskList;
import com.taltano.tasks.data.TaskDatabase;
import com.taltano.tasks.util.CalendarUtils;
import com.taltano.tasks.AlarmScheduler;
import com.taltano.tasks.service.TasksWebService;

import java.util.Calendar;
import java.util.List;

public class ListWidget extends AppWidgetProvider {

	public static String refreshAction = "RefreshAction";
	public static String addAction = "AddAction";
	public static String todayAction = "TodayAction";
	public static String nextAction = "NextAction";
	public static String previousAction = "PreviousAction";
	public static String viewList = "ViewList";
	public static String voiceAction = "VoiceAction";

	/**
	 * Shared by onReceive and updateTitle and reassigned by both; because refreshWidgets calls
	 * updateTitle, any branch of onReceive must read or save this value before refreshing.
	 */
	private int currentListId;
	
	/**
	 * On API 17 and above, the host category in the widget options tells lock-screen widgets
	 * apart; on older versions big stays false. Both cases load list_widget.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		
        // Perform this loop procedure for each App Widget that belongs to this provider
		for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            
            // True when the widget is hosted on the lock screen
            boolean big = false;
            
            if (Build.VERSION.SDK_INT >= 17) {
            	Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            	int category = options.getInt(
                        AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
            	big = category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
            }

            RemoteViews view = null;
            
            if (big) {
            	view = new RemoteViews(context.getPackageName(), R.layout.list_widget);
            }
            else {
            	view = new RemoteViews(context.getPackageName(), R.layout.list_widget);
            }
           
            Intent intent = new Intent(context, ListWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Putting the intent's own URI into its data makes each widget's adapter intent unique
            // under filterEquals, so every widget gets its own factory.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            view.setRemoteAdapter(appWidgetId, R.id.list,
                    intent);
            
            // The title is filled in before updateAppWidget so the first full update already shows
            // it; this call also stores a first list as CURRENT_WIDGET_LIST when the stored one is
            // unusable.
            updateTitle(context, view);
            
            // The empty view is displayed when the collection has no items. 
            // It should be a sibling of the collection view.
            view.setEmptyView(R.id.list, R.id.empty_agenda);

            // On the lock screen only next and previous are wired; title, add, voice and row taps
            // get no handler there.
            if (!big) {
	            Intent todayIntent = new Intent(context, ListWidget.class);
	            todayIntent.setAction(todayAction);
	        	PendingIntent absintentJump = PendingIntent.getBroadcast(context, 0, todayIntent, 0);
	
	            Intent listIntent = new Intent(context, ListWidget.class);
	            listIntent.setAction(viewList);
	        	view.setOnClickPendingIntent(R.id.widget_title, PendingIntent.getBroadcast(context, 0, listIntent, 0));
        	
	            // Row taps use the todayAction broadcast as template; onReceive then reads
	            // COMPLETE_TASK_ID or TASK_ID from the tap's extras.
	            view.setPendingIntentTemplate(R.id.list, absintentJump);
	            
	            Intent addIntent = new Intent(context, ListWidget.class);
	            addIntent.setAction(addAction);
	        	view.setOnClickPendingIntent(R.id.widget_add_button, PendingIntent.getBroadcast(context, 0, addIntent, 0));
	        	
	            Intent voiceIntent = new Intent(context, ListWidget.class);
	            voiceIntent.setAction(voiceAction);
	        	view.setOnClickPendingIntent(R.id.widget_voice_button, PendingIntent.getBroadcast(context, 0, voiceIntent, 0));
            }
            
            Intent nextIntent = new Intent(context, ListWidget.class);
            nextIntent.setAction(nextAction);
        	// Request code 0 is shared; these PendingIntents differ by action, and with flags 0 an
        	// existing match is reused.
        	view.setOnClickPendingIntent(R.id.widget_forward_button, PendingIntent.getBroadcast(context, 0, nextIntent, 0));

            Intent prevIntent = new Intent(context, ListWidget.class);
            prevIntent.setAction(previousAction);
        	view.setOnClickPendingIntent(R.id.widget_back_button, PendingIntent.getBroadcast(context, 0, prevIntent, 0));

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, view);
        }
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
        SharedPreferences settings = context.getSharedPreferences("SETTINGS",
                Context.MODE_PRIVATE);
        
        // The current list is resolved on every broadcast, before any branch. Lists come from the
        // current account when its id is positive, otherwise from all accounts. A stored list
        // owned by another account is dropped, and a dropped or unset id falls back to the first
        // list. For example, account 3 with stored list 7 owned by account 2 switches to account
        // 3's first list. Only next and previous save the result.
        currentListId = settings.getInt("CURRENT_WIDGET_LIST", -1);
        int currentAccount = settings.getInt("CURRENT_ACCOUNT_ID", -1);
        
        // Opened once for every branch below and closed at the end of onReceive.
        TaskDatabase db = TaskDatabase.getInstance(context);
        
    	List<TaskList> taskLists;
    	
    	if (currentAccount > 0) {
    		taskLists = db.getAccountTaskLists(currentAccount);
    	}
    	else {
    		taskLists = db.getTaskLists();
    	}
    	
        TaskList currentList = db.getTaskList(currentListId);
        
    	if (currentList != null && currentAccount > 0 && currentList.getAccountId() != currentAccount) {
    		currentListId = -1;
    	}
    	
    	if (currentListId == -1 && taskLists.size() > 0) {
    		currentListId = taskLists.get(0).getId();
    	}
    	
    	// The action strings are distinct, so at most one of the following branches runs.
    	if (intent.getAction().equals(refreshAction)) {
        	refreshWidgets(context);
        }
    	
    	if (intent.getAction().equals(addAction)) {
        	Intent launchIntent = new Intent("com.taltano.tasks.ADD_TASK");
        	launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	// LIST_ID carries the resolved list, which stays -1 when no lists exist.
        	launchIntent.putExtra("LIST_ID", currentListId);
	        context.startActivity(launchIntent);
        }
    	
        // Unlike add, voice input passes no LIST_ID.
        if (intent.getAction().equals(voiceAction)) {
        	Intent launchIntent = new Intent("com.taltano.tasks.ADD_TASK");
        	launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	launchIntent.putExtra("ADD_FROM_VOICE", true);
	        context.startActivity(launchIntent);
        }
		
        if (intent.getAction().equals(todayAction)) {
        	// A positive COMPLETE_TASK_ID asks to change completion; 0 means a plain row tap,
        	// handled further down.
        	int completeTaskId = intent.getIntExtra("COMPLETE_TASK_ID", 0);
        	boolean completedTask = false;
        	
        	if (completeTaskId > 0) {
        		Task task = db.getTask(completeTaskId);
        		
        		if (task != null) {
        			
        			if (task.getRepeat() > 0) {
        				// For repeating tasks the occurrence comes from
        				// CalendarUtils.getOccurrence rather than from extras. Its year and day of
        				// year pick the occurrence, which is toggled only when isOccurrenceDue
        				// agrees; a null result leaves the task unchanged.
        				Calendar completeCal = CalendarUtils.getOccurrence(context, task);
        				
        				if (completeCal != null) {
        					int completeTaskYear = completeCal.get(Calendar.YEAR);
        					int completeTaskDay = completeCal.get(Calendar.DAY_OF_YEAR);
		        				
		        			boolean shouldMark = db.isOccurrenceDue(task, completeTaskYear, completeTaskDay);
		        				
		    				if (shouldMark) {
		    					boolean isDone = db.isOccurrenceCompleted(task, completeTaskYear, completeTaskDay);
		    	        		if (isDone) {
		    	        			db.uncompleteOccurrence(task, completeTaskYear, completeTaskDay);
		    	        		}
		    	        		else {
		    	        			db.completeOccurrence(task, completeTaskYear, completeTaskDay);
		    	        		}
		    				}
        				}
        			}
        			else {
		        		if (task.hasReminder()) {
		        			db.completeTaskWithReminder(completeTaskId);
		        			AlarmScheduler.reschedule(context, db, task);
		        		}
		        		else {
		            		db.completeTask(completeTaskId);
		            	}
						
						// After a one-off task is completed, the change is queued for
						// TasksWebService with the task id as ENTITY_ID and TYPE 1; repeating
						// occurrences are not queued.
						Intent completeIntent = new Intent(context, TasksWebService.class);
						completeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						completeIntent.putExtra("ENTITY_ID", completeTaskId);
						completeIntent.putExtra("TYPE", 1);
						TasksWebService.enqueue(context, completeIntent);
        			}

					// The notification id equals the task id, so its notification is cleared after
					// any completion tap on an existing task.
					NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mgr.cancel(task.getId());
            	
        		}
        		
        		// Set even for a missing task, so a stale id refreshes the widgets rather than
        		// opening the task screen.
        		completedTask = true;
        	}
        	
        	if (completedTask) {
        		refreshWidgets(context);
        	}
        	else {
	        	int agendaTaskId = intent.getIntExtra("TASK_ID", 0);
	        	
	        	// A plain row tap opens the task screen with only TASK_ID; no occurrence date is
	        	// passed.
	        	if (agendaTaskId > 0) {
	        		Intent launchIntent = new Intent("com.taltano.tasks.TASK_DUE");
	    	        launchIntent.setFlags(872972288);
	    	        launchIntent.putExtra("TASK_ID", agendaTaskId);
	    	        context.startActivity(launchIntent);
	        	}
        	}
        }
        
        if (intent.getAction().equals(viewList)) {
        	Intent launchIntent = new Intent("com.taltano.tasks.DRAWER_LISTS");
	        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        // Title tap opens the drawer on the resolved current list.
	        launchIntent.putExtra("LIST_ID", currentListId);
	        context.startActivity(launchIntent);
        }
		
        // Next finds the current list by id and moves to the one after it, wrapping from last to
        // first; with lists 4, 9, 12 and current 12 it goes to 4. An id not in the list stays
        // unchanged. The result is committed before refreshWidgets, which reads it back through
        // updateTitle.
        if (intent.getAction().equals(nextAction)) {
        	if (taskLists.size() > 0) {
        		for (int i = 0; i < taskLists.size(); i++) {
        			if (taskLists.get(i).getId() == currentListId) {
        				if ((i + 1) < taskLists.size()) {
        					currentListId = taskLists.get(i + 1).getId();
        				}
        				else {
        					currentListId = taskLists.get(0).getId();
        				}
        				break;
        			}
        		}
        	}
        
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putInt("CURRENT_WIDGET_LIST", currentListId);
	        editor.commit();
	        refreshWidgets(context);
        }
		
        // Previous scans from the end and moves back one, wrapping from first to last; with lists
        // 4, 9, 12 and current 4 it goes to 12.
        if (intent.getAction().equals(previousAction)) {
        	if (taskLists.size() > 0) {
        		for (int i = taskLists.size() - 1; i >= 0; i--) {
        			if (taskLists.get(i).getId() == currentListId) {
        				if (i > 0) {
        					currentListId = taskLists.get(i - 1).getId();
        				}
        				else {
        					currentListId = taskLists.get(taskLists.size() - 1).getId();
        				}
        				break;
        			}
        		}
        	}
        
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putInt("CURRENT_WIDGET_LIST", currentListId);
	        editor.commit();
	        refreshWidgets(context);
        }

        db.close();
	}
	
	/**
	 * The partial update sets only the title on each existing widget and keeps the adapter and
	 * click handlers from onUpdate; notifyAppWidgetViewDataChanged then makes every widget's list
	 * adapter reload. updateTitle runs once per widget and rereads preferences and the database
	 * each time.
	 */
	protected void refreshWidgets(Context context) {
		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.list_widget);
		ComponentName cn = new ComponentName(context, ListWidget.class);
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] widgetIds = mgr.getAppWidgetIds(cn);
        
        for (int i = 0; i < widgetIds.length; i++) {
            int id = widgetIds[i];
            
            updateTitle(context, view);
            mgr.partiallyUpdateAppWidget(id, view);
        }
        
        mgr.notifyAppWidgetViewDataChanged(widgetIds, R.id.list);
	}
	
	/**
	 * The stored list is dropped when it belongs to another positive account or no longer exists;
	 * a valid id gives that list's title. Otherwise the first list of the account, or of all
	 * accounts, supplies the title and its id is saved; a deleted list 7 with first list 4 shows
	 * list 4 and stores 4. With no lists the title is empty and nothing is saved.
	 */
	protected void updateTitle(Context context, RemoteViews view) {
        SharedPreferences settings = context.getSharedPreferences("SETTINGS",
                Context.MODE_PRIVATE);
        
        currentListId = settings.getInt("CURRENT_WIDGET_LIST", -1);
        int currentAccount = settings.getInt("CURRENT_ACCOUNT_ID", -1);
        
        String listTitle = "";
        
        TaskDatabase db = TaskDatabase.getInstance(context);
        
        TaskList currentList = db.getTaskList(currentListId);
        
    	if (currentList != null && currentAccount > 0 && currentList.getAccountId() != currentAccount) {
    		currentListId = -1;
    	}

    	if (currentList == null) {
    		currentListId = -1;
    	}
    	
    	// A positive id here means the first lookup found the list and it passed the account
    	// check.
    	if (currentListId > 0) {
    		TaskList list = db.getTaskList(currentListId);
    		listTitle = list.getTitle();
    	}
    	else {
        	List<TaskList> taskLists;
        	
        	if (currentAccount > 0) {
        		taskLists = db.getAccountTaskLists(currentAccount);
        	}
        	else {
        		taskLists = db.getTaskLists();
        	}
        	
        	if (taskLists.size() > 0) {
        		listTitle = taskLists.get(0).getTitle();
        		
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putInt("CURRENT_WIDGET_LIST", taskLists.get(0).getId());
		        editor.commit();
        	}
    	}
    	
        db.close();
        
        view.setTextViewText(R.id.widget_title, listTitle);
    }
}
