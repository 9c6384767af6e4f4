/*
 * Agenda widget for one chosen day. The day is kept as a millisecond timestamp under
 * WIDGET_TIMESTAMP in the SETTINGS preferences, and -1 means the current day. onUpdate lays out
 * each widget, binds its list to DarkWidgetService and wires every button to a broadcast back to
 * this provider. onReceive handles those broadcasts: back and forward shift the stored day, add
 * and voice open the add-task screen for that day, and row taps toggle completion or open a task
 * or calendar event. refreshWidgets redraws the title and the inline rows built by fillTaskList,
 * then makes the list adapters reload.
 */
package com.taltano.tasks.widget;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.RemoteViews;

import com.taltano.tasks.R;
import com.taltano.tasks.data.Task;
import com.taltano.tasks.data.TaskList;
import com.taltano.tasks.data.TaskDatabase;
import com.taltano.tasks.util.DateUtils;
import com.taltano.tasks.AlarmScheduler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DarkWidget extends AppWidgetProvider {
	
	/**
	 * Action names set on the click broadcasts in onUpdate and compared with equals in onReceive;
	 * both sides read these fields, so a value changed here changes both.
	 */
	public static String todayAction = "TodayAction";
	public static String refreshAction = "RefreshAction";
	public static String addAction = "AddAction";
	public static String backAction = "BackAction";
	public static String forwardAction = "ForwardAction";
	public static String viewList = "ViewList";
	public static String voiceAction = "VoiceAction";
	
	/**
	 * Called by the framework for new or updated widgets. One RemoteViews is reused for every id,
	 * and each pass rewrites the same settings before pushing it, so the widgets differ only in
	 * their adapter intent. An empty id array does nothing.
	 */
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		
        // Perform this loop procedure for each App Widget that belongs to this provider
		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.dark_widget);
        for (int i=0; i<N; i++) {
            int id = appWidgetIds[i];

            Intent intent = new Intent(context, DarkWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Writing the intent's own URI form into its data makes the adapter intent differ per
            // widget id under Intent.filterEquals, so the system binds a separate
            // RemoteViewsFactory for each widget instead of sharing one.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            view.setRemoteAdapter(id, R.id.list,
                    intent);
            
            // The empty view is displayed when the collection has no items. 
            // It should be a sibling of the collection view.
            view.setEmptyView(R.id.list, R.id.empty_agenda);
            
            Intent todayIntent = new Intent(context, DarkWidget.class);
            todayIntent.setAction(todayAction);
        	// Every PendingIntent here uses request code 0; they stay distinct because each intent
        	// has a different action, and with flags 0 an existing matching PendingIntent is
        	// reused rather than replaced.
        	PendingIntent absintentJump = PendingIntent.getBroadcast(context, 0, todayIntent, 0);
            view.setOnClickPendingIntent(R.id.widget_task_list, absintentJump);

            Intent listIntent = new Intent(context, DarkWidget.class);
            listIntent.setAction(viewList);
        	view.setOnClickPendingIntent(R.id.widget_title, PendingIntent.getBroadcast(context, 0, listIntent, 0));
        	
            Intent addIntent = new Intent(context, DarkWidget.class);
            addIntent.setAction(addAction);
        	view.setOnClickPendingIntent(R.id.widget_add_button, PendingIntent.getBroadcast(context, 0, addIntent, 0));
        	
            Intent voiceIntent = new Intent(context, DarkAgendaWidget.class);
            voiceIntent.setAction(voiceAction);
        	view.setOnClickPendingIntent(R.id.widget_voice_button, PendingIntent.getBroadcast(context, 0, voiceIntent, 0));

            Intent backIntent = new Intent(context, DarkWidget.class);
            backIntent.setAction(backAction);
        	view.setOnClickPendingIntent(R.id.widget_back_button, PendingIntent.getBroadcast(context, 0, backIntent, 0));

            Intent forwardIntent = new Intent(context, DarkWidget.class);
            forwardIntent.setAction(forwardAction);
        	view.setOnClickPendingIntent(R.id.widget_forward_button, PendingIntent.getBroadcast(context, 0, forwardIntent, 0));
        	
            // Rows share the todayAction broadcast as their template, so onReceive decides what a
            // tap means from the COMPLETE_TASK_ID, TASK_ID and EVENT_ID extras; a tap with none of
            // them set does nothing.
            view.setPendingIntentTemplate(R.id.list, absintentJump);
            
            SharedPreferences settings = context.getSharedPreferences("SETTINGS",
                    Context.MODE_PRIVATE);
            // -1 means no day is stored, so the calendar keeps the current time and a fresh
            // install shows today.
            final long currentDay = settings.getLong("WIDGET_TIMESTAMP", -1);
            
            Calendar currentCalendar = Calendar.getInstance();
            if (currentDay != -1) {
            	currentCalendar.setTimeInMillis(currentDay);
            }
            
        	// Label choice is Today, then Tomorrow, otherwise the DateUtils formatted date;
        	// refreshWidgets repeats this logic, and both copies must agree for the title to stay
        	// the same after a refresh.
        	boolean today = DateUtils.isToday(currentCalendar.getTimeInMillis());
        	boolean tomorrow = DateUtils.isTomorrow(currentCalendar.getTime());
        	
        	String date = null;
        	if (today) {
        		date = "Today";
        	}
        	else if (tomorrow) {
        		date = "Tomorrow";
        	}
        	else {
        		date = DateUtils.formatDate(currentCalendar.getTimeInMillis());
        	}
            
            view.setTextViewText(R.id.widget_title, date);
            // A full update replaces everything the host holds for this id, which is why the
            // adapter, empty view and every click handler are set again on each pass.
            appWidgetManager.updateAppWidget(id, view);
        }
    }
	
	/**
	 * super.onReceive runs first so framework broadcasts such as widget updates still reach
	 * onUpdate. The action strings are all distinct, so at most one of the following if blocks
	 * runs per broadcast.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
        if (intent.getAction().equals(todayAction)) {
        	// A positive COMPLETE_TASK_ID asks to change a task's completion state; the default 0
        	// sends the tap down the open-item path below.
        	int completeTaskId = intent.getIntExtra("COMPLETE_TASK_ID", 0);
        	boolean completedTask = false;
        	
        	if (completeTaskId > 0) {
        		TaskDatabase db = TaskDatabase.getInstance(context);
        		Task task = db.getTask(completeTaskId);
        		
        		if (task != null) {
        			// Repeating tasks are handled per occurrence, chosen by the year and day
        			// extras (-1 when absent). The state is toggled only when isOccurrenceDue
        			// agrees, so tapping an occurrence already done undoes it.
        			if (task.getRepeat() > 0) {
        				int taskYear = intent.getIntExtra("COMPLETE_TASK_YEAR", -1);
        				int taskDay = intent.getIntExtra("COMPLETE_TASK_DAY", -1);
        				
        				boolean shouldMark = db.isOccurrenceDue(task, taskYear, taskDay);
        				
        				if (shouldMark) {
        					boolean isDone = db.isOccurrenceCompleted(task, taskYear, taskDay);
        	        		if (isDone) {
        	        			db.uncompleteOccurrence(task, taskYear, taskDay);
        	        		}
        	        		else {
        	        			db.completeOccurrence(task, taskYear, taskDay);
        	        		}
        				}
        			}
        			else {
		        		// One-off tasks are completed outright; a task with a reminder goes
		        		// through completeTaskWithReminder and then AlarmScheduler.reschedule,
		        		// using the same database before it is closed below.
		        		if (task.hasReminder()) {
		        			db.completeTaskWithReminder(completeTaskId);
		        			AlarmScheduler.reschedule(context, db, task);
		        		}
		        		else {
		            		db.completeTask(completeTaskId);
		            	}
        			}
	
            		// The notification id is the task id, so this task's notification is dismissed
            		// after every completion tap on an existing task, whether or not its state
            		// changed.
            		NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mgr.cancel(task.getId());
            	
        		}
        		
        		db.close();
        		
        		// Set even when the task was not found, so a stale id only triggers a refresh and
        		// never opens anything.
        		completedTask = true;
        	}
        	
        	if (completedTask) {
        		refreshWidgets(context);
        	}
        	else {
	        	// Row tap on a task: year and day default to -1 and are forwarded only when both
	        	// are positive, so the task screen receives either a full occurrence or none.
	        	int agendaTaskId = intent.getIntExtra("TASK_ID", 0);
	        	int year = intent.getIntExtra("TASK_YEAR", -1);
	        	int day = intent.getIntExtra("TASK_DAY", -1);
	        	
	        	if (agendaTaskId > 0) {
	        		Intent launchIntent = new Intent("com.taltano.tasks.TASK_DUE");
	    	        launchIntent.setFlags(872972288);
	    	        launchIntent.putExtra("TASK_ID", agendaTaskId);
	    	        
	    	        if (year > 0 && day > 0) {
		    	        launchIntent.putExtra("TASK_YEAR", year);
		    	        launchIntent.putExtra("TASK_DAY", day);
	    	        }
	    	        
	    	        launchIntent.putExtra("FROM_AGENDA", true);
	    	        context.startActivity(launchIntent);
	        	}
	        	else {
	        		// Without a task id, a positive EVENT_ID opens that calendar event with
	        		// ACTION_VIEW on the Events content URI. For example, id 42 becomes
	        		// CONTENT_URI with the segment 42 appended. beginTime and endTime carry the
	        		// EVENT_START and EVENT_END values.
	        		long eventId = intent.getLongExtra("EVENT_ID", -1);
	        		
	        		if (eventId > 0) {
	        			long start = intent.getLongExtra("EVENT_START", 0);
	        			long end = intent.getLongExtra("EVENT_END", 0);
	        			
	        			Intent launchIntent = new Intent(Intent.ACTION_VIEW);
	        			Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
	        			builder.appendPath(Long.toString(eventId));
	        			launchIntent.setData(builder.build());
	        			launchIntent.putExtra("beginTime", start);
	        			launchIntent.putExtra("endTime", end);
	        			launchIntent.setFlags(1946681344);
	        			context.startActivity(launchIntent);
	        		}
	        	}
        	}
        }
        
        // Title tap opens the list drawer with LOAD_AGENDA set.
        if (intent.getAction().equals(viewList)) {
        	Intent launchIntent = new Intent("com.taltano.tasks.DRAWER_LISTS");
	        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        launchIntent.putExtra("LOAD_AGENDA", true);
	        context.startActivity(launchIntent);
        }
        
        if (intent.getAction().equals(refreshAction)) {
        	refreshWidgets(context);
        }
        
        // The stored day, when set, is passed as NEW_TASK_DATE in yyyy-MM-dd form, matching the
        // day the widget shows; when no day is stored the extra is left out.
        if (intent.getAction().equals(addAction)) {
        	SharedPreferences settings = context.getSharedPreferences("SETTINGS",
                    Context.MODE_PRIVATE);
            final long currentDay = settings.getLong("WIDGET_TIMESTAMP", -1);
            
        	Intent launchIntent = new Intent("com.taltano.tasks.ADD_TASK");
        	
        	if (currentDay != -1) {
        		Calendar currentCalendar = Calendar.getInstance();
                currentCalendar.setTimeInMillis(currentDay);
                
            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        		launchIntent.putExtra("NEW_TASK_DATE", sdf.format(currentCalendar.getTime()));
        	}
        	
        	launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(launchIntent);
        }
		
        // Same launch as the add branch, with ADD_FROM_VOICE set to true.
        if (intent.getAction().equals(voiceAction)) {
        	SharedPreferences settings = context.getSharedPreferences("SETTINGS",
                    Context.MODE_PRIVATE);
            final long currentDay = settings.getLong("WIDGET_TIMESTAMP", -1);
            
        	Intent launchIntent = new Intent("com.taltano.tasks.ADD_TASK");
        	
        	if (currentDay != -1) {
        		Calendar currentCalendar = Calendar.getInstance();
                currentCalendar.setTimeInMillis(currentDay);
                
            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        		launchIntent.putExtra("NEW_TASK_DATE", sdf.format(currentCalendar.getTime()));
        	}
        	
        	launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	launchIntent.putExtra("ADD_FROM_VOICE", true);
	        context.startActivity(launchIntent);
        }
        
        // Back moves the stored day one day earlier. Calendar.add with DAY_OF_MONTH carries across
        // month and year ends, so the first of a month becomes the last day of the month before.
        // With no stored day it starts from now, so the first tap lands on yesterday.
        if (intent.getAction().equals(backAction)) {
	        SharedPreferences settings = context.getSharedPreferences("SETTINGS",
                    Context.MODE_PRIVATE);
            final long currentDay = settings.getLong("WIDGET_TIMESTAMP", -1);
            
            Calendar currentCalendar = Calendar.getInstance();
            if (currentDay != -1) {
                currentCalendar.setTimeInMillis(currentDay);
            }

            currentCalendar.add(Calendar.DAY_OF_MONTH, -1);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("WIDGET_TIMESTAMP", currentCalendar.getTimeInMillis());
            // commit writes synchronously, so the new timestamp is in place before refreshWidgets
            // reads it.
            editor.commit();

            refreshWidgets(context);
        }
        
        // Forward mirrors back with +1 day; from an unset day the first tap lands on the next day,
        // which is labelled Tomorrow.
        if (intent.getAction().equals(forwardAction)) {
	        SharedPreferences settings = context.getSharedPreferences("SETTINGS",
                    Context.MODE_PRIVATE);
            final long currentDay = settings.getLong("WIDGET_TIMESTAMP", -1);
            
            Calendar currentCalendar = Calendar.getInstance();
            if (currentDay != -1) {
                currentCalendar.setTimeInMillis(currentDay);
            }
            
            currentCalendar.add(Calendar.DAY_OF_MONTH, 1);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("WIDGET_TIMESTAMP", currentCalendar.getTimeInMillis());
            editor.commit();

            refreshWidgets(context);
        }
	}
	
	/**
	 * Redraws without a full update. partiallyUpdateAppWidget merges the title and rows into each
	 * existing widget and keeps the adapter and click handlers from onUpdate.
	 * notifyAppWidgetViewDataChanged then makes every widget's list adapter reload. With no placed
	 * widgets, both steps get an empty id array.
	 */
	protected void refreshWidgets(Context context) {
		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.dark_widget);
		ComponentName cn = new ComponentName(context, DarkWidget.class);
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] widgetIds = mgr.getAppWidgetIds(cn);
        
        SharedPreferences settings = context.getSharedPreferences("SETTINGS",
                Context.MODE_PRIVATE);
        final long currentDay = settings.getLong("WIDGET_TIMESTAMP", -1);
        
        Calendar currentCalendar = Calendar.getInstance();
        if (currentDay != -1) {
        	currentCalendar.setTimeInMillis(currentDay);
        }
        
        boolean today = DateUtils.isToday(currentCalendar.getTimeInMillis());
    	boolean tomorrow = DateUtils.isTomorrow(currentCalendar.getTime());
    	
    	String date = null;
    	if (today) {
    		date = "Today";
    	}
    	else if (tomorrow) {
    		date = "Tomorrow";
    	}
    	else {
    		date = DateUtils.formatDate(currentCalendar.getTimeInMillis());
    	}
    	
        view.setTextViewText(R.id.widget_title, date);
        
        for (int i = 0; i < widgetIds.length; i++) {
            int id = widgetIds[i];
            
            // fillTaskList clears and rebuilds the rows on the shared view on each pass, so every
            // widget gets the same rows and the database is read once per widget.
            fillTaskList(context, view);
            
            mgr.partiallyUpdateAppWidget(id, view);
        }
        
        mgr.notifyAppWidgetViewDataChanged(widgetIds, R.id.list);
	}
	
	/**
	 * Builds rows inline in widget_task_list from Widget.loadAgenda, one event or task layout per
	 * entry in list order. The add button is hidden when the database has no task lists. The
	 * database is closed right after reading the lists, before any rows are built.
	 */
	protected void fillTaskList(Context context, RemoteViews view) {
        TaskDatabase db = TaskDatabase.getInstance(context);
        List<Task> tasks = Widget.loadAgenda(context);

    	List<TaskList> dbLists = db.getTaskLists();
    	
        db.close();
        
        if (dbLists.size() == 0) {
        	view.setViewVisibility(R.id.widget_add_button, View.INVISIBLE);
        }
        else {
        	view.setViewVisibility(R.id.widget_add_button, View.VISIBLE);
        }
        
        // Clearing first keeps repeated calls on the same RemoteViews from appending a second copy
        // of every row.
        view.removeAllViews(R.id.widget_task_list);
        
	    int done = 0;
	        
        for (Task task: tasks) {
        	
        	Date taskDate = new java.util.Date(task.getDate());
	        		
        	// A positive event id marks a calendar event. It gets the event layout with a circle
        	// coloured by CircleIconProvider, and the repeat icon is always hidden.
        	if (task.getEventId() > 0) {
                RemoteViews itemView = new RemoteViews(context.getPackageName(), R.layout.dark_widget_event);
            	itemView.setViewVisibility(R.id.repeats_icon, View.GONE);
            	itemView.setTextViewText(R.id.widget_task_text, task.getTitle());
            	
            	// A time is shown only when the hour or minute is nonzero, so an item at exactly
            	// 00:00 shows no time while one at 09:30 does.
            	if (taskDate.getHours() > 0 || taskDate.getMinutes() > 0) {
            		itemView.setTextViewText(R.id.widget_task_time, task.getEventTime());
            	}
            	
            	Uri circleUri = CircleIconProvider.getCircleUri(context, task.getColor());
            	itemView.setImageViewUri(R.id.event_circle, circleUri);
            	
            	view.addView(R.id.widget_task_list, itemView);
        	}
        	else {
	        	RemoteViews itemView = new RemoteViews(context.getPackageName(), R.layout.dark_widget_item);
	        	
	        	if (task.getRepeat() > 0) {
	        		itemView.setViewVisibility(R.id.repeats_icon, View.VISIBLE);
	        	}
	        	else {
	        		itemView.setViewVisibility(R.id.repeats_icon, View.GONE);
	        	}
	        	
	        	itemView.setTextViewText(R.id.widget_task_text, task.getTitle());
	    		
	    		if (taskDate.getHours() > 0 || taskDate.getMinutes() > 0) {
	    			// Task times come from DateUtils.formatTime, in the 12- or 24-hour form chosen
	    			// by DateUtils.is24HourClock.
	    			String dateString = task.getEventId() > 0 ? task.getEventTime() : DateUtils.formatTime(taskDate.getTime(), DateUtils.is24HourClock(context));
	    			itemView.setTextViewText(R.id.widget_task_time, dateString);
	    		}
	    		
	        	view.addView(R.id.widget_task_list, itemView);
        	}
        	
            // done counts the added rows; with an empty agenda the widget_empty layout is added as
            // the only child.
            done += 1;
        }
        
        if (done == 0) {
        	view.addView(R.id.widget_task_list, new RemoteViews(context.getPackageName(), R.layout.widget_empty));
        }
        
	}
}
