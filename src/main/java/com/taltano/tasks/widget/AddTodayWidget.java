/*
 * Home-screen widget with one add button: onUpdate points the button at a broadcast back to this
 * provider, and onReceive answers that broadcast by opening the add-task screen preset to today's
 * date.
 */
package com.taltano.tasks.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.taltano.tasks.R;
import com.taltano.tasks.widget.daily.WidgetService;
import app.schedule.TaskUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AddTodayWidget extends AppWidgetProvider {
	public static String addAction = "AddAction";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		
		// One RemoteViews is built once and pushed to every widget id, since each instance shows
		// the same button.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.add_widget_today);
        for (int i=0; i<N; i++) {
          int appWidgetId = appWidgetIds[i];

          Intent intent = new Intent(context, WidgetService.class);
          intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
          intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

          Intent addIntent = new Intent(context, AddTodayWidget.class);
		  addIntent.setAction(addAction);
          // Request code 0 and an identical intent for every id mean all instances share one
          // PendingIntent.
          views.setOnClickPendingIntent(R.id.add_task_button, PendingIntent.getBroadcast(context, 0, addIntent, PendingIntent.FLAG_IMMUTABLE));
          
          appWidgetManager.updateAppWidget(appWidgetId, views);
        }
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs first so the standard widget broadcasts still reach onUpdate.
		super.onReceive(context, intent);
		
		if (intent.getAction().equals(addAction)) {
			Intent addTaskIntent = new Intent("com.taltano.tasks.ADD_TASK");
			// Needed because the activity is started from a receiver context, not from an
			// activity.
			addTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			Calendar cal = Calendar.getInstance();
			Log.v("TASKARY","Add Today: "+TaskUtils.formatDate(cal.getTimeInMillis()));
			
			// The date is sent as a yyyy-MM-dd string in the device's default time zone.
			addTaskIntent.putExtra("NEW_TASK_DATE", new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
			context.startActivity(addTaskIntent);
		}

	}

}
