/*
 * Supplies the list adapter for the dark daily widget: each request gets a new app.widget3
 * AgendaRemoteViewsFactory built from the application context, the binding intent, a new empty
 * list and true, where WidgetService passes false.
 */
package com.taltano.tasks.widget.daily;

import app.widget3.AgendaRemoteViewsFactory;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

// Class to Provide an "Adapter" to the Associated ListView
@SuppressLint("NewApi")
public class DarkWidgetService extends RemoteViewsService
{
    public DarkWidgetService()
    {
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        int widgetID = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        ArrayList data = new ArrayList();

        return new AgendaRemoteViewsFactory(getApplicationContext(), intent, data, true);
    }
}
