/*
 * Home-screen widget whose only action is a quick-add button. onUpdate wires that button on every
 * placed instance to broadcast AddAction back to this provider. onReceive turns that broadcast
 * into an activity launch for DRAWER_LISTS with QUICK_ADD set to true.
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

public class QuickAddWidget extends AppWidgetProvider {

	public static String addAction = "AddAction";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		int N = appWidgetIds.length;
		
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.quick_add_widget);
		
		for (int i=0; i<N; i++) {
			
			int appWidgetID = appWidgetIds[i];
			
			Intent serviceIntent = new Intent(context, WidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            
            Intent addIntent = new Intent(context, QuickAddWidget.class);
            addIntent.setAction(QuickAddWidget.addAction);
            
            // Request code 0 and an identical intent are used for every instance, so all widgets
            // share one immutable PendingIntent; the launch carries no per-widget data.
            rv.setOnClickPendingIntent(R.id.add_task_button, PendingIntent.getBroadcast(context, 0, addIntent, PendingIntent.FLAG_IMMUTABLE));
            
            appWidgetManager.updateAppWidget(appWidgetID, rv);
			
		}
	}
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);

        String action = intent.getAction();
        
        if (action.equals(QuickAddWidget.addAction)) {
        	
        	Intent mainIntent = new Intent("com.taltano.tasks.DRAWER_LISTS");
        	mainIntent.putExtra("QUICK_ADD", true);
            // A receiver's context is not an Activity, so starting without FLAG_ACTIVITY_NEW_TASK
            // can throw; the catch retries once with that flag.
            try {
                context.startActivity(mainIntent);
            } catch (RuntimeException e) {
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainIntent);
            }
        	
        }

    }
	
}
