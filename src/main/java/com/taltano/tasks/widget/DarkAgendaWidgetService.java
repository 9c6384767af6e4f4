/*
 * Returns the row factory for DarkAgendaWidget's list: an AgendaViewFactory built from the
 * application context, the binding intent (which carries the widget id), an empty task list and
 * the flag true.
 */
package com.taltano.tasks.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

import com.taltano.tasks.data.Task2;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class DarkAgendaWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        ArrayList<Task2> tasks = new ArrayList<Task2>();

        return (new AgendaViewFactory(this.getApplicationContext(), intent, tasks, true));
    }
}
