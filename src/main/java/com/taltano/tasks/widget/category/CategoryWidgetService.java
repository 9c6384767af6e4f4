/*
 * Supplies the category widget's list adapter: each request gets a new app.widget2
 * TaskWidgetFactory built from the application context, the binding intent, a new empty list and
 * false, where DarkCategoryWidgetService passes true.
 */
package com.taltano.tasks.widget.category;

import app.widget2.TaskWidgetFactory;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

// Class to Provide an "Adapter" to the Associated ListView
@SuppressLint("NewApi")
public class CategoryWidgetService extends RemoteViewsService
{
    public CategoryWidgetService()
    {
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        int widgetID = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        ArrayList data = new ArrayList();
        return new TaskWidgetFactory(getApplicationContext(), intent, data, false);
    }
}
