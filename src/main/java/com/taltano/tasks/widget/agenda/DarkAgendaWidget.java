/*
 * Runs a dark agenda widget whose list rows come from DarkAgendaWidgetService. onUpdate builds a
 * full RemoteViews for each widget id, binds the list adapter and buttons, and pushes it. It picks
 * the lock screen layout when the host reports the keyguard category. refreshWidget only marks the
 * list data as changed, so the service reloads rows without rebuilding the layout.
 */
package com.taltano.tasks.widget.agenda;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.taltano.tasks.R;

import app.widget.BaseTasksWidget;

@SuppressLint("NewApi")
public class DarkAgendaWidget extends BaseTasksWidget {

    @Override
    protected void refreshWidget(Context context){
        ComponentName thisWidget = new ComponentName(context, DarkAgendaWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // Only the collection is invalidated for every instance of this provider; headers and
        // buttons set in onUpdate stay as they were.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listAgenda);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first so the standard AppWidgetProvider dispatch happens before handleIntent
        // sees the same intent.
        super.onReceive(context, intent);
        handleIntent(context,intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];

            RemoteViews rv;
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // A missing option yields -1, which never matches the keyguard category, so such
            // widgets get the scrollable layout.
            int category = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
            boolean lockScreen = category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
            if (lockScreen) {
                rv = new RemoteViews(context.getPackageName(),
                        R.layout.dark_agenda_widget_lockscreen);
            } else {
                rv = new RemoteViews(context.getPackageName(),
                        R.layout.dark_agenda_widget_scrollable);
            }

            Intent intent = new Intent(context, DarkAgendaWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,  appWidgetIds[i]);
            // Encoding the extras into the data URI makes each widget's intent distinct under
            // Intent.filterEquals, so the system binds a separate adapter per widget id instead of
            // reusing one.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            rv.setRemoteAdapter(appWidgetId, R.id.listAgenda, intent);


            // empty_agenda is shown in place of the list while the adapter reports no rows.
            rv.setEmptyView(R.id.listAgenda, R.id.empty_agenda);

            setupButtons(rv, context, lockScreen, DarkAgendaWidget.class, appWidgetId);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }

    }
}
