/*
 * Hands each agenda list binding a new AgendaViewFactory built from the application context and
 * the binding intent, starting with an empty item list and a false flag.
 */
package com.taltano.tasks.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

import com.taltano.tasks.a.TaskItem;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class AgendaWidgetService extends RemoteViewsService {
	  
  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
	int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID);
	    	  
    ArrayList<TaskItem> todayItems = new ArrayList<TaskItem>();

    return new AgendaViewFactory(this.getApplicationContext(), intent, todayItems, false);
  }
}
