/*
 * Supplies the rows for DarkCategoryWidget: each bind returns a new CategoryWidgetFactory built
 * from the application context, the binding intent and a freshly created empty task list.
 */
package com.taltano.tasks.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

import com.taltano.tasks.data.Task;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class DarkCategoryWidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		
		ArrayList<Task> adapterTasks = new ArrayList<Task>();
		
		return(new CategoryWidgetFactory(getApplicationContext(), intent, adapterTasks, true));
	}
}
