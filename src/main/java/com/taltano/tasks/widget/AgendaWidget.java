/*
 * Agenda widget provider. onUpdate binds each instance's list to AgendaWidgetService and wires its
 * buttons as broadcasts back to a provider. onReceive switches on the action string to refresh the
 * list, open the add-task screen, toggle a tapped task's completion, or open a task, a calendar
 * event or the agenda. getAgendaItems builds the flat row list: an overdue section, a today
 * section, then later days, each section led by a header item with only a title.
 * notifyWidgetDataChanged makes every instance of this provider reload its list after a change.
 */
package com.taltano.tasks.widget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.taltano.tasks.R;
import com.taltano.tasks.a.TaskDatabase;
import com.taltano.tasks.a.TaskRecurrence;
import com.taltano.tasks.a.TaskItem;
import com.taltano.tasks.a.TaskList;
import com.taltano.tasks.b.DateUtils;
import com.taltano.tasks.AlarmScheduler;
import com.taltano.tasks.calendar.CalendarEventReader;
import com.taltano.tasks.service.TasksWebService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public class AgendaWidget extends AppWidgetProvider {
	/**
	 * Action strings for the broadcasts this provider sends; they are matched in onReceive, and
	 * every click intent names its target class explicitly.
	 */
	public static String refreshAction = "RefreshAction";
	public static String addAction = "AddAction";
	public static String todayAction = "TodayAction";
	public static String agendaAction = "AgendaAction";
	public static String voiceAction = "VoiceAction";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		
		SharedPreferences settings = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		float textSize = (float)settings.getFloat("WIDGET_TEXT_SIZE", 16f);
		
        for (int i=0; i<N; i++) {
	        int appWidgetId = appWidgetIds[i];
	        RemoteViews views;
	        boolean lockscreen = false;
	
	        // Host category exists only from API 17; before that the widget is always treated as a
	        // home-screen one. A missing category reads as -1, which also counts as home screen.
	        if (Build.VERSION.SDK_INT >= 17) {
		        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
		        int category = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
		        lockscreen = category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
	        }
	
	        if (lockscreen) {
	        	views = new RemoteViews(context.getPackageName(), R.layout.agenda_widget_lockscreen);
	        } else {
	        	views = new RemoteViews(context.getPackageName(), R.layout.agenda_widget_scrollable);
	        }

          Intent intent = new Intent(context, AgendaWidgetService.class);
          intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
          // Intent equality ignores extras, so the widget id is also encoded into the data URI;
          // without it every instance would share one remote adapter factory.
          intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
          views.setRemoteAdapter(appWidgetId, R.id.list, intent);
          // The empty_agenda view replaces the list whenever the adapter has no rows.
          views.setEmptyView(R.id.list, R.id.empty_agenda);

          // Lockscreen layouts get no click handlers at all, neither buttons nor list rows.
          if (!lockscreen) {
	          Intent todayListIntent = new Intent(context, AgendaWidget.class);
	          todayListIntent.setAction(todayAction);
	          // This intent also serves as the list's row template, and from API 31 a template
	          // must be mutable so each row's fill-in extras can merge into it; the other buttons
	          // send fixed intents and stay immutable.
	          PendingIntent todayListPendingIntent = PendingIntent.getBroadcast(context, 0, todayListIntent, Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
	          views.setOnClickPendingIntent(R.id.widget_task_list, todayListPendingIntent);
	
	          Intent agendaListIntent = new Intent(context, AgendaWidget.class);
	          agendaListIntent.setAction(agendaAction);
	          // All PendingIntents here use request code 0 but differ in action, so the system
	          // keeps them apart.
	          views.setOnClickPendingIntent(R.id.widget_agenda_button, PendingIntent.getBroadcast(context, 0, agendaListIntent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
	
	          if (Build.VERSION.SDK_INT >= 14) {
	          	views.setPendingIntentTemplate(R.id.list, todayListPendingIntent);
	          }
	
	          Intent addIntent = new Intent(context, AgendaWidget.class);
			  addIntent.setAction(addAction);
	          views.setOnClickPendingIntent(R.id.widget_add_button, PendingIntent.getBroadcast(context, 0, addIntent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));

	          Intent voiceIntent = new Intent(context, DarkAgendaWidget.class);
			  voiceIntent.setAction(voiceAction);
	          // This broadcast is addressed to DarkAgendaWidget, not to this class.
	          views.setOnClickPendingIntent(R.id.widget_voice_button, PendingIntent.getBroadcast(context, 0, voiceIntent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
          }
	        appWidgetManager.updateAppWidget(appWidgetId, views);
        }
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs first so standard widget broadcasts reach onUpdate; the checks below are separate
		// ifs, but the action strings differ, so at most one matches.
		super.onReceive(context, intent);
		
		if (intent.getAction().equals(refreshAction)) {
			notifyWidgetDataChanged(context);
		}
		
		if (intent.getAction().equals(addAction)) {
			Intent addTaskIntent = new Intent("com.taltano.tasks.ADD_TASK");
			addTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(addTaskIntent);
		}
		
		if (intent.getAction().equals(voiceAction)) {
			Intent addTaskIntent = new Intent("com.taltano.tasks.ADD_TASK");
			addTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			addTaskIntent.putExtra("ADD_FROM_VOICE",true);
			context.startActivity(addTaskIntent);
		}
		
		// Row taps arrive with this action plus per-row extras: COMPLETE_TASK_ID toggles
		// completion, otherwise TASK_ID opens the task, otherwise EVENT_ID opens the calendar
		// event.
		if (intent.getAction().equals(todayAction)) {
			if (Build.VERSION.SDK_INT >= 14) {
				int taskId = intent.getIntExtra("COMPLETE_TASK_ID", 0);
				if (taskId > 0) {
					TaskDatabase db = TaskDatabase.getInstance(context);
					TaskItem task = db.getTask((long)taskId);
					if (task != null) {
						// Repeating tasks are toggled per occurrence, named by year and day of
						// year; those extras default to -1, and nothing changes unless the
						// database has that occurrence.
						if (task.getRepeatType() > 0) {
							int completeTaskYear = intent.getIntExtra("COMPLETE_TASK_YEAR", -1);
							int completeTaskDay = intent.getIntExtra("COMPLETE_TASK_DAY", -1);
							if (db.hasRecurrence(task, completeTaskYear, completeTaskDay)) {
								if (db.isRecurrenceCompleted(task, completeTaskYear, completeTaskDay)) {
									db.uncompleteRecurrence(task, completeTaskYear, completeTaskDay);
								} else {
									db.completeRecurrence(task, completeTaskYear, completeTaskDay);
								}
							}
						} else {
							// One-off tasks flip their own completed state; reopening one also
							// reschedules its alarm.
							if (task.isCompleted()) {
								db.uncompleteTask((long)taskId);
								AlarmScheduler.scheduleAlarm(context, db, task);
							} else {
								db.completeTask((long)taskId);
							}
							Log.v("TASKARY","Pusing copmlete/uncomplete from Widget to GTasks");
							// Every one-off toggle is queued for sync with the task id as
							// ENTITY_ID and TYPE 1.
							Intent syncIntent = new Intent(context, com.taltano.tasks.service.TasksWebService.class);
							syncIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							syncIntent.putExtra("ENTITY_ID",taskId);
							syncIntent.putExtra("TYPE",1);
							com.taltano.tasks.service.TasksWebService.enqueueWork(context, syncIntent);
						}
						
						NotificationManager mNotificationManager =
							    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						// Cancels the notification whose id equals the task id, whichever way the
						// state changed.
						mNotificationManager.cancel(task.getId());
					}
					
					// Reloads the list even when no task was found for the id.
					notifyWidgetDataChanged(context);
					
				} else {
					int taskItemId = intent.getIntExtra("TASK_ID", 0);
					int taskItemYear = intent.getIntExtra("TASK_YEAR", -1);
					int taskItemDay = intent.getIntExtra("TASK_DAY", -1);
					if (taskItemId > 0) {
						Intent editIntent = new Intent("com.taltano.tasks.TASK_DUE");
						editIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				          
						editIntent.putExtra("TASK_ID", taskItemId);
				        // Year and day are forwarded only when both are positive; with the -1
				        // defaults the task opens without a specific occurrence.
				        if (taskItemYear > 0 && taskItemDay > 0) {
				        	editIntent.putExtra("TASK_YEAR", taskItemYear);
				        	editIntent.putExtra("TASK_DAY", taskItemDay);
				        }
				        editIntent.putExtra("FROM_AGENDA", true);
				        context.startActivity(editIntent);
					} else {
						long calendarEventId = (long)intent.getLongExtra("EVENT_ID", -1);
						if (calendarEventId > 0) {
							long startTime = intent.getLongExtra("EVENT_START",0);
							long endTime = intent.getLongExtra("EVENT_END",0);
							
							Intent calendarIntent = new Intent(Intent.ACTION_VIEW);
		
							// The event URI is the events content URI with the event id appended;
							// the begin and end extras default to 0 when absent.
							Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
							builder.appendPath(Long.toString(calendarEventId));
							calendarIntent.setData(builder.build());
							calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
							calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
							calendarIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							// With no app to handle the view the launch throws, so the user gets a
							// toast instead of a crash.
							try {
								context.startActivity(calendarIntent);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(context, "No Calendar app installed", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			} else {
				// Below API 14 no row template is set, so this action comes only from the header
				// tap and just opens the agenda in the app.
				Intent todayIntent = new Intent("com.taltano.tasks.DRAWER_LISTS");
				todayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				todayIntent.putExtra("LOAD_AGENDA", true);
				context.startActivity(todayIntent);
			}
		}
		
		if (intent.getAction().equals(agendaAction)) {
			Intent todayIntent = new Intent("com.taltano.tasks.DRAWER_LISTS");
			todayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			todayIntent.putExtra("LOAD_AGENDA", true);
			context.startActivity(todayIntent);
		}
		

	}
	
	protected void notifyWidgetDataChanged(Context context) {
	    // Only instances of this exact provider class are notified; naming R.id.list makes each
	    // instance's remote adapter factory reload its data.
	    ComponentName thisAppWidget = new ComponentName(context.getPackageName(),AgendaWidget.class.getName());
	    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);

	    appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.list);
	}
	
	/**
	 * With a null context it returns an empty list; otherwise the rows come in display order, each
	 * section opened by a header item.
	 */
	public static List<TaskItem> getAgendaItems(Context context) {
        List<TaskItem> items = new ArrayList<TaskItem>();
        if (context == null) {
        	return items;
		}

        TaskDatabase db = TaskDatabase.getInstance(context);
		SharedPreferences settings = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        int currentAccountId = settings.getInt("CURRENT_ACCOUNT_ID",-1);
		List<TaskItem> overdueTasks;
		List<TaskRecurrence> taskRecurrences;
		// A positive saved account id limits overdue tasks and recurrences to that account; the
		// default -1 reads them for all accounts.
		if (currentAccountId > 0) {
			overdueTasks = db.getOverdueTasks(false, currentAccountId);
			taskRecurrences = db.getRecurrences(currentAccountId);
		} else {
	        overdueTasks = db.getOverdueTasks(false);
			taskRecurrences = db.getRecurrences();
		}

		for (TaskRecurrence taskRec : taskRecurrences)  {
			TaskItem task = db.getTask((long) taskRec.getTaskId());

			// Each recurrence is placed on its own year and day of year at the parent task's due
			// hour and minute; seconds and milliseconds stay those of the current time.
			Calendar taskDueTime = Calendar.getInstance();
			taskDueTime.setTimeInMillis(task.getDueDate());

			Calendar taskRecCal = Calendar.getInstance();
			taskRecCal.set(Calendar.YEAR, taskRec.getYear());
			taskRecCal.set(Calendar.DAY_OF_YEAR, taskRec.getDayOfYear());
			taskRecCal.set(Calendar.HOUR_OF_DAY, taskDueTime.get(Calendar.HOUR_OF_DAY));
			taskRecCal.set(Calendar.MINUTE, taskDueTime.get(Calendar.MINUTE));
			// Only occurrences before today join the overdue list, carried by the fetched task
			// with its due date replaced by the occurrence time.
			if (!DateUtils.isTodayOrLater(taskRecCal.getTime())) {
				task.setDueDate(taskRecCal.getTimeInMillis());
				overdueTasks.add(task);
			}
		}

		// Drop tasks whose list no longer exists
		Iterator<TaskItem> taskIt = overdueTasks.iterator();
		while (taskIt.hasNext()) {
			TaskItem task = taskIt.next();
			TaskList taskList = db.getTaskList(task.getListId());
			// Tasks whose list still exists get that list's name copied in.
			if (taskList != null) {
				task.setListName(taskList.getName());
			} else {
				taskIt.remove();
			}
		}
        
        // Calendar import stays on unless the setting has been turned off.
        boolean importEvents = settings.getBoolean("IMPORT_CALENDAR_EVENTS", true);
        
        Calendar calStart = Calendar.getInstance();
        calStart.setTimeInMillis(DateUtils.getStartOfToday());
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(DateUtils.getStartOfTomorrow());
		// Start of tomorrow plus 27 days puts the range end at the start of the 28th day after
		// today, the same count passed to getUpcomingEvents.
		cal.add(Calendar.DAY_OF_MONTH, 27);
		
		List<TaskItem> calendarEventItems = CalendarEventReader.getItemsBetween(context, DateUtils.getStartOfToday(), DateUtils.getEndOfToday(), currentAccountId, true);
        List<TaskItem> todayCalendarEventItems = new ArrayList<TaskItem>();
        List<TaskItem> allCalendarEventItems = new ArrayList<TaskItem>();
		// Calendar events are read only when import is on, READ_CALENDAR is granted and the API is
		// at least 14; otherwise both event lists stay empty. READ_CONTACTS only sets the flag
		// passed to the reader.
		if (Build.VERSION.SDK_INT >= 14 && importEvents && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
			boolean readContacts = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
			todayCalendarEventItems = CalendarEventReader.getTodayEvents(context, readContacts);
			allCalendarEventItems = CalendarEventReader.getUpcomingEvents(context, 28, readContacts);
		}

		List<TaskItem> taskItems = CalendarEventReader.getItemsBetween(context, DateUtils.getStartOfTomorrow(), cal.getTimeInMillis(), currentAccountId, true);
		cal = Calendar.getInstance();
		
		//Add overdue tasks
		if (overdueTasks.size() > 0) {
			// Header rows are plain TaskItems with only a title, and with id and list id set to
			// -1.
			TaskItem headerItem = new TaskItem();
			headerItem.setTitle("Overdue");
			headerItem.setId(-1);
			headerItem.setListId(-1);
			items.add(headerItem);
			items.addAll(overdueTasks);
		}

		//Add Today events and items
		if (calendarEventItems.size() > 0 || todayCalendarEventItems.size() > 0) {
			TaskItem headerItem = new TaskItem();
			headerItem.setTitle("Today - "+DateUtils.formatDate(System.currentTimeMillis()));
			headerItem.setId(-1);
			headerItem.setListId(-1);
			items.add(headerItem);
			// Today's calendar events are appended to the today items, and the combined list is
			// sorted once under a single header.
			calendarEventItems.addAll(todayCalendarEventItems);
			items.addAll(DateUtils.sortItems(calendarEventItems,"d",true));
		}
		
		//Add remaining items
		taskItems.addAll(allCalendarEventItems);
		List<TaskItem> sortedCalendarEvents = DateUtils.sortItems(taskItems,"d",false);
		long lastDay = 0;
		for (TaskItem item : sortedCalendarEvents) {
			Calendar eventCal = Calendar.getInstance();
			eventCal.setTimeInMillis(item.getDueDate());
			// Truncating to local midnight gives a per-day key, compared with the previous item's
			// key to decide whether a new header is needed.
			eventCal.set(Calendar.HOUR_OF_DAY, 0);
			eventCal.set(Calendar.MINUTE, 0);
			eventCal.set(Calendar.SECOND, 0);
			eventCal.set(Calendar.MILLISECOND, 0);
			
			// A header is added only when the day changes between consecutive items, so each day
			// gets one header as long as the sorted list keeps that day's items together.
			if (eventCal.getTimeInMillis() != lastDay) {
				TaskItem headerItem = new TaskItem();
				String dateStamp = DateUtils.formatDate(item.getDueDate());
				Date dateTime = new Date();
		        dateTime.setTime(item.getDueDate());
		        if (DateUtils.isTomorrow(dateTime)) {
		        	dateStamp = "Tomorrow - "+dateStamp;
		        } else {
		        	int diff = DateUtils.getDaysBetween(DateUtils.getStartOfToday(), item.getDueDate());
		        	// The label shows one less than getDaysBetween: a result of 3 prints "in 2
		        	// days".
		        	dateStamp = dateStamp+" - in "+(diff-1)+" days";
		        }
				headerItem.setTitle(dateStamp);
				headerItem.setId(-1);
				headerItem.setListId(-1);
				items.add(headerItem);
			}
			items.add(item);
			lastDay = eventCal.getTimeInMillis();
		}

        return items;

    }

}
