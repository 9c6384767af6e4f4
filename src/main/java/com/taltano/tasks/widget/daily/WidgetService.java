/*
 * Supplies the daily widget's list adapter: each request gets a new app.widget3
 * AgendaRemoteViewsFactory built from the application context, the binding intent, a new empty
 * list and false, where DarkWidgetService passes true.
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
public class WidgetService extends RemoteViewsService
{
    public WidgetService()
    {
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        int widgetID = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        ArrayList data = new ArrayList();
        return new AgendaRemoteViewsFactory(getApplicationContext(), intent, data, false);
    }
}
