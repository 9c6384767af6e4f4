/*
 * Supplies the dark widget's list rows: each bind request gets a new AgendaRemoteViewsFactory with
 * the application context, the request intent carrying the widget id, an empty task list and the
 * flag true.
 */
package com.taltano.tasks.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

import com.taltano.tasks.data.Task;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class DarkWidgetService extends RemoteViewsService {
 
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
    	
    	int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
 
    	ArrayList<Task> tasks = new ArrayList<Task>();
    	
    	return (new AgendaRemoteViewsFactory(this.getApplicationContext(), intent, tasks, true));
    }
}
