/*
 * Hands the widget host a TaskListRemoteViewsFactory for each factory request. The factory is
 * built from the application context, the incoming intent and a new empty task list, with true as
 * its last argument where ListWidgetService passes false.
 */
package com.taltano.tasks.widget.list;

import app.tasks.db.Task2;

import app.widget4.TaskListRemoteViewsFactory;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

public class DarkListWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        Context context = getApplicationContext();
        ArrayList<Task2> tasks = new ArrayList<>();
        TaskListRemoteViewsFactory factory = new TaskListRemoteViewsFactory(context, intent, tasks, true);

        return factory;
    }
}
