/*
 * Shows a daily task widget whose header names the day being viewed (today, tomorrow or a
 * formatted date) above a list fed by DarkWidgetService. The day comes from the WIDGET_TIMESTAMP
 * setting; when that is absent the current time is used. onUpdate binds the adapter, click
 * intents, header color and title for each widget id. refreshWidget partially updates only the
 * title and color on all instances, then invalidates their lists.
 */
package com.taltano.tasks.widget.daily;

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

import app.schedule.TaskUtils;

import app.widget3.BaseAgendaWidget;

public class DarkWidget extends BaseAgendaWidget {

    @Override
    protected void refreshWidget(Context context){

        SharedPreferences sharedPreferences = TaskUtils.getSettingsPreferences(context);
        int primaryColor = sharedPreferences.getInt("THEME_PRIMARY_COLOR", ContextCompat.getColor(context, R.color.primary));

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.dark_widget);
        ComponentName thisWidget = new ComponentName(context, DarkWidget.class);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // -1 marks that no day is stored; any other value is read as epoch milliseconds.
        long headerTimestamp = sharedPreferences.getLong("WIDGET_TIMESTAMP", -1);

        Calendar calendar = Calendar.getInstance();
        if (headerTimestamp != -1) {
            calendar.setTimeInMillis(headerTimestamp);
        }
        // Checked in order: today, then tomorrow, else a formatted date. With no stored timestamp
        // the calendar holds the current time, so the title reads the today string; a timestamp
        // one day ahead gives the tomorrow string, and one two days ahead falls through to
        // formatDate.
        views.setTextViewText(R.id.widget_title, TaskUtils.isToday(calendar.getTimeInMillis()) ? context.getString(R.string.today) : TaskUtils.isTomorrow(calendar.getTime()) ? context.getString(R.string.tomorrow) : TaskUtils.formatDate(calendar.getTimeInMillis()));
        views.setInt(R.id.widget_header, "setBackgroundColor", primaryColor);

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];

            // The partial update keeps the adapter and click intents from onUpdate and changes
            // only the title and header color.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        }
        // Issued after every instance has its new header, so each DarkWidgetService factory
        // reloads rows for the stored day.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listAgenda);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // super runs the standard dispatch first, then handleAction receives the same intent.
        handleAction(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        SharedPreferences sharedPreferences = TaskUtils.getSettingsPreferences(context);
        int primaryColor = sharedPreferences.getInt("THEME_PRIMARY_COLOR", ContextCompat.getColor(context, R.color.primary));

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.dark_widget);

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];


            Intent intent = new Intent(context, DarkWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,  appWidgetIds[i]);
            // A unique data URI per widget id keeps Intent.filterEquals from sharing one adapter
            // between instances.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            views.setRemoteAdapter(appWidgetId, R.id.listAgenda, intent);
            // empty_agenda replaces the list while the adapter has no rows.
            views.setEmptyView(R.id.listAgenda, R.id.empty_agenda);

            views.setInt(R.id.widget_header, "setBackgroundColor", primaryColor);

            setClickIntents(views, context, DarkWidget.class);

            long headerTimestamp = sharedPreferences.getLong("WIDGET_TIMESTAMP", -1);

            Calendar calendar = Calendar.getInstance();
            if (headerTimestamp != -1) {
                calendar.setTimeInMillis(headerTimestamp);
            }
            views.setTextViewText(R.id.widget_title, TaskUtils.isToday(calendar.getTimeInMillis()) ? context.getString(R.string.today) : TaskUtils.isTomorrow(calendar.getTime()) ? context.getString(R.string.tomorrow) : TaskUtils.formatDate(calendar.getTimeInMillis()));

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

    }
}
