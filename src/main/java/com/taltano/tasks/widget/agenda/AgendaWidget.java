/*
 * Runs the agenda home-screen widget. onUpdate builds each placed instance: it binds the list to
 * AgendaWidgetService through an intent keyed to that widget id, sets the empty view, hands button
 * setup to the base class and pushes the layout. refreshWidget reloads list data for every
 * instance without rebuilding layouts. A configuration-change broadcast rebuilds every instance
 * through onUpdate, and any other broadcast goes to handleIntent after super.onReceive has run.
 */
package com.taltano.tasks.widget.agenda;

import app.widget.BaseTasksWidget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.taltano.tasks.R;

/**
 * Implementation of App Widget functionality.
 */
@SuppressLint("NewApi")
public class AgendaWidget extends BaseTasksWidget
{
    /**
     * Only marks the list data stale for every instance of this provider, so the host calls
     * onDataSetChanged on each factory; layouts and buttons stay as onUpdate left them.
     */
    @Override
    protected void refreshWidget(Context context)
    {
        SharedPreferences mPrefs = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        int themeColor = mPrefs.getInt("THEME_PRIMARY_COLOR",  ContextCompat.getColor(context, R.color.primary));
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.agenda_widget);
        ComponentName componentName = new ComponentName(context, AgendaWidget.class);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int mWidgetIds[] = mgr.getAppWidgetIds(componentName);
        mgr.notifyAppWidgetViewDataChanged(mWidgetIds, R.id.listAgenda);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        // A configuration change rebuilds every instance with fresh RemoteViews instead of only
        // reloading the list data.
        if("android.intent.action.CONFIGURATION_CHANGED".equals(intent.getAction()))
        {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, AgendaWidget.class);
            this.onUpdate(context, mgr, mgr.getAppWidgetIds(cn));
        }
        else
        {
            // Every other action is passed on to handleIntent, after super.onReceive has already
            // seen it.
            handleIntent(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // There may be multiple widgets active, so update all of them
        final int N = appWidgetIds.length;
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        int themeColor = preferences.getInt("THEME_PRIMARY_COLOR", ContextCompat.getColor(context, R.color.primary));
        for (int i=0; i<N; i++)
        {
            final int appWidgetId = appWidgetIds[i];

            Bundle wo = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // The host category defaults to -1 when the option is absent, so lockscreen is true
            // only when the host reports the keyguard category.
            int widgetCategory = wo.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
            boolean lockscreen = widgetCategory == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.agenda_widget);
            Intent viewIntent = new Intent(context, AgendaWidgetService.class);

            viewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Intent.filterEquals ignores extras, so the widget id is written into the data URI to
            // make each instance's intent distinct; otherwise instances could share one factory.
            viewIntent.setData(Uri.parse(viewIntent.toUri(Intent.URI_INTENT_SCHEME)));

            views.setRemoteAdapter(appWidgetId, R.id.listAgenda, viewIntent);
            // emptyView is shown while the adapter reports zero items.
            views.setEmptyView(R.id.listAgenda, R.id.emptyView);

            setupButtons(views, context, lockscreen, AgendaWidget.class, appWidgetId);
            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
