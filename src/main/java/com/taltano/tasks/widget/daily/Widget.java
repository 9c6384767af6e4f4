/*
 * Runs the daily agenda widget, whose header names the day being shown. onUpdate builds each
 * instance: it binds the list to WidgetService through an intent keyed to the widget id, sets the
 * empty view and the base class's click intents, and sets the date label. refreshWidget changes
 * only the label on every instance and then reloads the list data. A configuration-change
 * broadcast rebuilds all instances through onUpdate, and any other action goes to handleAction.
 * Both paths read the shown day from WIDGET_TIMESTAMP in the settings preferences.
 */
package com.taltano.tasks.widget.daily;

import app.schedule.TaskUtils;

import app.widget3.BaseAgendaWidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.taltano.tasks.R;

import java.util.Calendar;

public class Widget extends BaseAgendaWidget
{
    @Override
    protected void refreshWidget(Context context)
    {
        SharedPreferences preferences = TaskUtils.getSettingsPreferences(context);
        int themeColor = preferences.getInt("THEME_PRIMARY_COLOR", ContextCompat.getColor(context, R.color.primary));
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.daily_widget);
        ComponentName componentName = new ComponentName(context, Widget.class);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int mWidgetIds[] = mgr.getAppWidgetIds(componentName);
        // -1 means no day has been stored, so the label falls back to now.
        long timestamp = preferences.getLong("WIDGET_TIMESTAMP", -1);
        Calendar date = Calendar.getInstance();
        if(timestamp != -1)
        {
            date.setTimeInMillis(timestamp);
        }
        String dateName = "";
        // The label is the today string, else the tomorrow string, else the short weekday name; a
        // stored day two days ahead therefore shows its weekday.
        if(TaskUtils.isToday(date.getTimeInMillis()))
        {
            dateName = context.getString(R.string.today);
        }
        else if(TaskUtils.isTomorrow(date.getTime()))
        {
            dateName = context.getString(R.string.tomorrow);
        }
        else
        {
            dateName = TaskUtils.formatWeekdayShort(date.getTimeInMillis());
        }
        views.setTextViewText(R.id.tvDate, dateName);
        for(int i = 0; i<mWidgetIds.length; i++)
        {
            // A partial update merges only the new label into each instance's current views, so
            // the adapter and click intents set in onUpdate stay in place.
            mgr.partiallyUpdateAppWidget(mWidgetIds[i], views);
        }
        // Makes every instance's factory reload, so the list follows the stored day as well.
        mgr.notifyAppWidgetViewDataChanged(mWidgetIds, R.id.listAgenda);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        // A configuration change rebuilds every instance in full instead of only refreshing the
        // label and data.
        if("android.intent.action.CONFIGURATION_CHANGED".equals(intent.getAction()))
        {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, Widget.class);
            this.onUpdate(context, mgr, mgr.getAppWidgetIds(cn));
        }
        else
        {
            // All other actions go to the base class's handleAction after super.onReceive.
            this.handleAction(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // There may be multiple widgets active, so update all of them
        final int N = appWidgetIds.length;
        SharedPreferences preferences = TaskUtils.getSettingsPreferences(context);
        int themeColor = preferences.getInt("THEME_PRIMARY_COLOR", ContextCompat.getColor(context, R.color.primary));
        for (int i=0; i<N; i++)
        {
            final int appWidgetId = appWidgetIds[i];

            Intent serviceIntent = new Intent(context, WidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Intent.filterEquals ignores extras, so the widget id is written into the data URI to
            // keep each instance's adapter intent distinct.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.daily_widget);
            views.setRemoteAdapter(appWidgetId, R.id.listAgenda, serviceIntent);
            // emptyView is shown while the list has no items.
            views.setEmptyView(R.id.listAgenda, R.id.emptyView);
            //setup add & timestamp clicks
            setClickIntents(views, context, Widget.class);

            //SET DATE!
            long timestamp = preferences.getLong("WIDGET_TIMESTAMP", -1);
            // Uses the same rule as refreshWidget, so a full rebuild and a refresh show the same
            // label for the same stored day.
            Calendar date = Calendar.getInstance();
            if(timestamp != -1)
            {
                date.setTimeInMillis(timestamp);
            }
            String dateName = "";
            if(TaskUtils.isToday(date.getTimeInMillis()))
            {
                dateName = context.getString(R.string.today);
            }
            else if(TaskUtils.isTomorrow(date.getTime()))
            {
                dateName = context.getString(R.string.tomorrow);
            }
            else
            {
                dateName = TaskUtils.formatWeekdayShort(date.getTimeInMillis());
            }
            views.setTextViewText(R.id.tvDate, dateName);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
