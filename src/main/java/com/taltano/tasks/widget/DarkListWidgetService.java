/*
 * Supplies the rows for DarkListWidget, returning a new ListWidgetFactory built from the
 * application context, the binding intent (which carries the widget id) and an empty task list.
 */
package com.taltano.tasks.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

import com.taltano.tasks.data.Task;

import java.util.ArrayList;

public class DarkListWidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		
		ArrayList<Task> adapterTasks = new ArrayList<Task>();
		
		return(new ListWidgetFactory(getApplicationContext(), intent, adapterTasks, true));
	}
}
