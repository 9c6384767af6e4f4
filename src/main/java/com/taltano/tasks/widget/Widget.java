/*
 * Agenda widget that shows one day's tasks and calendar events, and lets the user step that day
 * back and forward, complete tasks, open items and start adding a task. The shown day is shared by
 * all instances and stored in the SETTINGS preferences under WIDGET_TIMESTAMP, where -1 means the
 * current moment. onUpdate wires each button to broadcast an action string, and onReceive
 * dispatches on it. Actions that change state end in refreshWidgets, which redraws the title and
 * rows through fillTaskList and loadAgenda.
 */
package com.taltano.tasks.widget;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.taltano.tasks.R;
import com.taltano.tasks.data.TaskDatabase;
import com.taltano.tasks.data.Task2;
import com.taltano.tasks.data.AgendaComparator;
import com.taltano.tasks.data.TaskList;
import com.taltano.tasks.util.DateUtils;
import com.taltano.tasks.AlarmScheduler;
import com.taltano.tasks.calendar.CalendarEventReader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Widget extends AppWidgetProvider {

	/**
	 * These action strings are what onReceive compares against. Each click intent in onUpdate
	 * names a provider class explicitly, so sharing the AddAction value with QuickAddWidget does
	 * not send one widget's taps to the other.
	 */
	public static String todayAction = "TodayAction";
	public static String refreshAction = "RefreshAction";
	public static String addAction = "AddAction";
	public static String backAction = "BackAction";
	public static String forwardAction = "ForwardAction";
	public static String viewList = "ViewList";
	public static String voiceAction = "VoiceAction";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		int N = appWidgetIds.length;
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);

		for (int i=0; i<N; i++) {
			
			int appWidgetID = appWidgetIds[i];
			
			Intent serviceIntent = new Intent(context, WidgetService.class);
			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			// Intent.filterEquals ignores extras, so the intent's own URI form is set as its data.
			// This makes each widget ID's service intent distinct, so the system does not reuse
			// one factory for every widget.
			serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
			rv.setRemoteAdapter(appWidgetID, R.id.list, serviceIntent);
			rv.setEmptyView(R.id.list, R.id.empty_agenda);

			Intent todayIntent = new Intent(context, Widget.class);
			todayIntent.setAction(Widget.todayAction);

			PendingIntent todayPending = PendingIntent.getBroadcast(context, 0, todayIntent, 0);
			rv.setOnClickPendingIntent(R.id.widget_task_list, todayPending);

			Intent viewListIntent = new Intent(context, Widget.class);
			viewListIntent.setAction(Widget.viewList);
			rv.setOnClickPendingIntent(R.id.widget_title, PendingIntent.getBroadcast(context, 0, viewListIntent, 0));
			
			Intent addIntent = new Intent(context, Widget.class);
			addIntent.setAction(Widget.addAction);
			rv.setOnClickPendingIntent(R.id.widget_add_button, PendingIntent.getBroadcast(context, 0, addIntent, 0));

			Intent backIntent = new Intent(context, Widget.class);
			backIntent.setAction(Widget.backAction);
			rv.setOnClickPendingIntent(R.id.widget_back_button, PendingIntent.getBroadcast(context, 0, backIntent, 0));

			Intent forwardIntent = new Intent(context, Widget.class);
			forwardIntent.setAction(Widget.forwardAction);
			rv.setOnClickPendingIntent(R.id.widget_forward_button, PendingIntent.getBroadcast(context, 0, forwardIntent, 0));

			Intent voiceIntent = new Intent(context, DarkAgendaWidget.class);
			voiceIntent.setAction(Widget.voiceAction);
			rv.setOnClickPendingIntent(R.id.widget_voice_button, PendingIntent.getBroadcast(context, 0, voiceIntent, 0));

			// The same todayAction broadcast is the template for list rows. onReceive tells a
			// completion tap, a task open and an event open apart by whether COMPLETE_TASK_ID,
			// TASK_ID or EVENT_ID is positive.
			rv.setPendingIntentTemplate(R.id.list, todayPending);
			
			SharedPreferences widgetSharedPrefs = context.getSharedPreferences("SETTINGS", 0);
			long widgetTimestamp = widgetSharedPrefs.getLong("WIDGET_TIMESTAMP", -1);
			Calendar calendar = Calendar.getInstance();
			
			if (widgetTimestamp!=-1) {
				calendar.setTimeInMillis(widgetTimestamp);
			} 
			
			String dateText = "";
			
			// The title is Today or Tomorrow when the shown day matches, and the formatted date
			// otherwise; refreshWidgets repeats the same choice.
			if (DateUtils.isToday(calendar.getTimeInMillis())) {
				dateText = "Today";
			} else if (DateUtils.isTomorrow(calendar.getTime())) {
				dateText = "Tomorrow";
			} else {
				dateText = DateUtils.formatDate(calendar.getTimeInMillis());
			}
				
			rv.setTextViewText(R.id.widget_title, dateText);
            
            appWidgetManager.updateAppWidget(appWidgetID, rv);
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		if (intent.getAction().equals(Widget.todayAction)) {
			
			// A positive COMPLETE_TASK_ID marks a completion tap. The default 0 sends the tap to
			// the open-task and open-event branches instead.
			int taskID = intent.getIntExtra("COMPLETE_TASK_ID", 0);
			
			if (taskID > 0) {
				
				TaskDatabase taskDatabase = TaskDatabase.getInstance(context);
				Task2 t = taskDatabase.getTask(taskID);
				
				if (t != null)  {
					
					//if repeating, toggle the completed date
					if (t.getRepeatType() > 0) {
						int year = intent.getIntExtra("COMPLETE_TASK_YEAR", -1);
						int day = intent.getIntExtra("COMPLETE_TASK_DAY", -1);
						
						// Repeating tasks keep completion records per day, so only the day the row
						// was shown for is toggled, and only if the task is due then. A missing
						// year or day arrives as -1.
						if (taskDatabase.isDueOn(t, year, day)) {
							if (taskDatabase.isCompletedOn(t, year, day)) {
								taskDatabase.removeCompletedDate(t, year, day);
							} else {
								taskDatabase.addCompletedDate(t, year, day);
							}
						}
						
					} else if (t.hasReminder()) {
						// A reminder task is completed and then passed to AlarmScheduler together
						// with the open database, so its alarms are rebuilt after the change.
						taskDatabase.completeReminderTask(taskID);
						AlarmScheduler.scheduleAlarms(context, taskDatabase, t);
					} else {
						taskDatabase.completeTask(taskID);
					}
					
					NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					// In every completion branch, this cancels the notification whose ID equals
					// the task ID.
					notificationManager.cancel(t.getId());

				}
				
				// The database is closed before refreshWidgets, which gets its own instances in
				// fillTaskList and loadAgenda.
				taskDatabase.close();
				this.refreshWidgets(context);
				
			} else {
				int eventID = intent.getIntExtra("TASK_ID", 0);
				int eventYear = intent.getIntExtra("TASK_YEAR", -1);
				int eventDay = intent.getIntExtra("TASK_DAY", -1);
				if (eventID > 0) {
					Intent mainIntent = new Intent("com.taltano.tasks.TASK_DUE");
					// A broadcast receiver has no activity stack, so NEW_TASK is required. The
					// clear flags make the task screen start fresh instead of stacking on an
					// earlier one.
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP
									| Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);

					mainIntent.putExtra("TASK_ID", eventID);
					// Year and day are forwarded only when both are positive, since -1 marks them
					// as absent.
					if (eventYear > 0 && eventDay > 0) {
						mainIntent.putExtra("TASK_YEAR", eventYear);
						mainIntent.putExtra("TASK_DAY", eventDay);
					}
					mainIntent.putExtra("FROM_AGENDA", true);
					context.startActivity(mainIntent);
						
				} else {
					
					long id = intent.getLongExtra("EVENT_ID", -1);
					
					if (id > 0) {
						
						long start = intent.getLongExtra("EVENT_START", 0);
						long end = intent.getLongExtra("EVENT_END", 0);
						
						Intent intent2 = new Intent(Intent.ACTION_VIEW);
						// The event's URI is built by appending its ID to the Events content URI.
						// The begin and end extras tell the calendar app which occurrence to show.
						Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
						builder.appendPath(Long.toString(id));
						intent2.setData(builder.build());
						intent2.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start);
						intent2.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
						intent2.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
								| Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						context.startActivity(intent2);
						
					}
					
				}
			}

		}
		
		// A title tap opens the list drawer with the agenda loaded. The branches are separate ifs,
		// but any action string matches at most one of them.
		if (intent.getAction().equals(Widget.viewList)) {
			Intent mainIntent = new Intent("com.taltano.tasks.DRAWER_LISTS");
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainIntent.putExtra("LOAD_AGENDA", true);
			context.startActivity(mainIntent);
		}

		if (intent.getAction().equals(Widget.refreshAction)) {
			this.refreshWidgets(context);
		}


		if (intent.getAction().equals(Widget.addAction)) {
			
			SharedPreferences prefs = context.getSharedPreferences("SETTINGS", 0);
			long widgetTimestamp = prefs.getLong("WIDGET_TIMESTAMP", -1);
			
			Intent mainIntent = new Intent("com.taltano.tasks.ADD_TASK");
			
			// With no stored day the add screen gets no date. Otherwise the day is passed as
			// yyyy-MM-dd text, formatted in the default locale and time zone.
			if (widgetTimestamp!=-1) {
				
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(widgetTimestamp);
				
				mainIntent.putExtra("NEW_TASK_DATE", new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
			} 
			
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			context.startActivity(mainIntent);
		}

		// This matches the add branch except for the ADD_FROM_VOICE extra, so any change to the
		// date handling has to be made in both.
		if (intent.getAction().equals(Widget.voiceAction)) {
			
			SharedPreferences prefs = context.getSharedPreferences("SETTINGS", 0);
			long widgetTimestamp = prefs.getLong("WIDGET_TIMESTAMP", -1);
			
			Intent mainIntent = new Intent("com.taltano.tasks.ADD_TASK");
			
			if (widgetTimestamp!=-1) {
				
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(widgetTimestamp);
				
				mainIntent.putExtra("NEW_TASK_DATE", new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
			} 
			
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainIntent.putExtra("ADD_FROM_VOICE", true);
			context.startActivity(mainIntent);
		}

		if (intent.getAction().equals(Widget.backAction)) {
			
			SharedPreferences prefs = context.getSharedPreferences("SETTINGS", 0);
			long widgetTimestamp = prefs.getLong("WIDGET_TIMESTAMP", -1);
			Calendar widgetCal = Calendar.getInstance();
			
			if (widgetTimestamp!=-1) {
				widgetCal.setTimeInMillis(widgetTimestamp);
			} 
			
			// Calendar.add rolls over month and year, so stepping back from the first of a month
			// lands on the last day of the previous month. The time of day is kept.
			widgetCal.add(Calendar.DAY_OF_MONTH, -1);
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("WIDGET_TIMESTAMP", widgetCal.getTimeInMillis());
			// commit writes synchronously, so the refresh below reads the new day and not the old
			// one.
			editor.commit();
			
			this.refreshWidgets(context);
		}
		
		if (intent.getAction().equals(Widget.forwardAction)) {
			
			SharedPreferences prefs = context.getSharedPreferences("SETTINGS", 0);
			long widgetTimestamp = prefs.getLong("WIDGET_TIMESTAMP", -1);
			Calendar widgetCal = Calendar.getInstance();
			
			if (widgetTimestamp!=-1) {
				widgetCal.setTimeInMillis(widgetTimestamp);
			} 

			// This mirrors the back branch with +1 day. An unset timestamp starts from now, so the
			// first forward tap shows tomorrow.
			widgetCal.add(Calendar.DAY_OF_MONTH, 1);
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("WIDGET_TIMESTAMP", widgetCal.getTimeInMillis());
			editor.commit();
			
			this.refreshWidgets(context);
		}


	}

	/**
	 * Redraws every instance of this provider without rebinding clicks. partiallyUpdateAppWidget
	 * merges the title and rows into the existing views, so the PendingIntents set in onUpdate
	 * stay in place.
	 */
	protected void refreshWidgets(Context context) {

		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
		ComponentName componentName = new ComponentName(context, Widget.class);
		
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIDs = widgetManager.getAppWidgetIds(componentName);
		
		SharedPreferences prefs = context.getSharedPreferences("SETTINGS", 0);
		long widgetTimestamp = prefs.getLong("WIDGET_TIMESTAMP", -1);
		Calendar calendar = Calendar.getInstance();
		
		if (widgetTimestamp!=-1) {
			calendar.setTimeInMillis(widgetTimestamp);
		} 
		
		String dateText = "";
		
		if (DateUtils.isToday(calendar.getTimeInMillis())) {
			dateText = "Today";
		} else if (DateUtils.isTomorrow(calendar.getTime())) {
			dateText = "Tomorrow";
		} else {
			dateText = DateUtils.formatDate(calendar.getTimeInMillis());
		}
		
		rv.setTextViewText(R.id.widget_title, dateText);
		
		for (int i = 0; i < appWidgetIDs.length; ++i) {
			
			int appWidgetID = appWidgetIDs[i];
			
			// The same RemoteViews is filled once per widget. fillTaskList clears the row
			// container first, so repeated calls do not stack rows.
			fillTaskList(context, rv);
			
			widgetManager.partiallyUpdateAppWidget(appWidgetID, rv);
		}
		
		// Tells each widget's adapter for R.id.list to reload its items from the factory behind
		// WidgetService.
		widgetManager.notifyAppWidgetViewDataChanged(appWidgetIDs, R.id.list);


	}

	/**
	 * Rebuilds the widget_task_list container from loadAgenda's result. Calendar entries get the
	 * event layout with a colour circle, tasks get the item layout with a repeat icon, and an
	 * empty result gets the widget_empty placeholder.
	 */
	protected void fillTaskList(Context context, RemoteViews rv) {

		TaskDatabase taskDB = TaskDatabase.getInstance(context);
		List<Task2> tasks = this.loadAgenda(context);
		
		List<TaskList> allLists = taskDB.getAllLists();
		taskDB.close();
		
		// The add button is hidden when no list exists; INVISIBLE, not GONE, keeps its space in
		// the layout.
		if (allLists.size() == 0) {
			rv.setViewVisibility(R.id.widget_add_button, View.INVISIBLE);
		} else {
			rv.setViewVisibility(R.id.widget_add_button, View.VISIBLE);
		}

		int currentTaskIndex = 0;

		rv.removeAllViews(R.id.widget_task_list);

		for(Task2 t : tasks) {

			Date date = new Date(t.getDueDate());

			// Entries with a positive calendar event ID use the event layout and show their own
			// event-time text instead of a locally formatted time.
			if (t.getCalendarEventId() > 0) { //calendar event
				
				RemoteViews eventView = new RemoteViews(context.getPackageName(), R.layout.widget_event);
				eventView.setViewVisibility(R.id.repeats_icon, View.GONE);
				eventView.setTextViewText(R.id.widget_task_text, t.getName());
				
				// A time is shown only when the due moment is not exactly midnight. For example,
				// 09:30 shows, while 00:00 is treated as untimed and the time view is left unset.
				if (date.getHours() > 0 || date.getMinutes() > 0) {
					eventView.setTextViewText(R.id.widget_task_time, t.getEventTime());
				} 
				
				eventView.setImageViewUri(R.id.event_circle, 
						EventCircleImage.getUri(context, t.getEventColor()));
				
				rv.addView(R.id.widget_task_list, eventView);

			} else {
				
				RemoteViews taskView = new RemoteViews(context.getPackageName(), R.layout.widget_item);
				
				if (t.getRepeatType() > 0) {
					taskView.setViewVisibility(R.id.repeats_icon, View.VISIBLE);
				} else {
					taskView.setViewVisibility(R.id.repeats_icon, View.GONE);
				}
				
				taskView.setTextViewText(R.id.widget_task_text, t.getName());
				
				if (date.getHours() > 0 || date.getMinutes() > 0) {
					
					String time;
					if(t.getCalendarEventId() > 0) {
						time = t.getEventTime();
					} else {
						boolean is24Hour = DateUtils.is24HourFormat(context);
						time = DateUtils.formatTime(date.getTime(), is24Hour);
					}
					taskView.setTextViewText(R.id.widget_task_time, time);
				} 
				
				rv.addView(R.id.widget_task_list, taskView);

			}
			
			
			currentTaskIndex += 1;
		}
		
		if (currentTaskIndex == 0) {
			rv.addView(R.id.widget_task_list, new RemoteViews(context.getPackageName(), R.layout.widget_empty));
		}
		

	}

	/**
	 * Loads the shown day's agenda. Tasks for the current account come from
	 * CalendarEventReader.loadTasks, device calendar events are added when allowed, and the result
	 * is sorted by AgendaComparator.
	 */
	public static List<Task2> loadAgenda(Context context) {

		Calendar calendar = Calendar.getInstance();
		SharedPreferences prefs = context.getSharedPreferences("SETTINGS", 0);
		long widgetTimestamp = prefs.getLong("WIDGET_TIMESTAMP", -1);
		boolean importEvents = prefs.getBoolean("IMPORT_CALENDAR_EVENTS", true);
		
		Calendar widgetCal = Calendar.getInstance();
		if (widgetTimestamp!=-1) {
			widgetCal.setTimeInMillis(widgetTimestamp);
		} else {
			// Storing the current time when no day is set fixes the shown day, so later titles and
			// back or forward taps all start from the same moment.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("WIDGET_TIMESTAMP", widgetCal.getTimeInMillis());
			editor.commit();
		}
		
		//the full range of dates that we want to load
		calendar.setTimeInMillis(widgetCal.getTimeInMillis());
		// The range covers the whole shown day. A stored time of 15:42 gives a start at
		// 00:00:00.000 and an end at 23:59:59 on that same day.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		Calendar endCal = Calendar.getInstance();
		endCal.setTimeInMillis(widgetCal.getTimeInMillis());
		endCal.set(Calendar.HOUR_OF_DAY, 23);
		endCal.set(Calendar.MINUTE, 59);
		endCal.set(Calendar.SECOND, 59);

		List<Task2> tasks = new ArrayList<Task2>();

		TaskDatabase database = TaskDatabase.getInstance(context);

		// CURRENT_ACCOUNT_ID defaults to -1 when it was never stored, and is passed to loadTasks
		// unchanged.
		int accountID = prefs.getInt("CURRENT_ACCOUNT_ID", -1);

		tasks = CalendarEventReader.loadTasks(context, 
																	calendar.getTimeInMillis(), endCal.getTimeInMillis(), 
																	accountID, true);
		
		// Calendar events are added only if importing is enabled (default true), the platform is
		// at API 14 or later, where CalendarContract exists, and READ_CALENDAR is granted.
		// READ_CONTACTS only sets the flag passed to loadEvents.
		if (Build.VERSION.SDK_INT >= 14 && importEvents && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
			
			boolean importContacts = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
			
			tasks.addAll(CalendarEventReader.loadEvents(context, calendar.getTimeInMillis(), endCal.getTimeInMillis(), 
																				 importContacts));
		}
		
		// Tasks and events are merged before sorting, so AgendaComparator alone decides how they
		// interleave.
		Collections.sort(tasks, new AgendaComparator());
		
		database.close();
		return tasks;
	}

}
