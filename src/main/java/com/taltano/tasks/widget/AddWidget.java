/*
 * Widget with a single add button whose click broadcasts back to this provider, which then opens
 * the add-task screen with no preset date.
 */
package com.taltano.tasks.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.taltano.tasks.R;
import com.taltano.tasks.widget.daily.WidgetService;

public class AddWidget extends AppWidgetProvider {
	public static String addAction = "AddAction";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.add_widget);
        for (int i=0; i<N; i++) {
          int appWidgetId = appWidgetIds[i];

          Intent intent = new Intent(context, WidgetService.class);
          intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
          intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

          // Explicit to this class, so the "AddAction" string, also used by other providers, is
          // delivered only here.
          Intent addIntent = new Intent(context, AddWidget.class);
		  addIntent.setAction(addAction);
          // FLAG_IMMUTABLE is enough because nothing fills in extras; request code 0 and identical
          // intents make every instance share one PendingIntent.
          views.setOnClickPendingIntent(R.id.add_task_button, PendingIntent.getBroadcast(context, 0, addIntent, PendingIntent.FLAG_IMMUTABLE));
          
          appWidgetManager.updateAppWidget(appWidgetId, views);
        }
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Lets the base class dispatch update and other widget broadcasts before the custom action
		// is checked.
		super.onReceive(context, intent);
		
		if (intent.getAction().equals(addAction)) {
			Intent addTaskIntent = new Intent("com.taltano.tasks.ADD_TASK");
			// Starting an activity from a receiver context requires a new task.
			addTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(addTaskIntent);
		}

	}

}
