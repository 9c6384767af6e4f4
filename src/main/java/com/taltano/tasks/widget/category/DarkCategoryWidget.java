/*
 * Dark variant of the category widget, with the same two refresh paths as the light one but using
 * dark_category_widget and no theme color on the header. onUpdate builds and pushes a full layout
 * for each widget id, bound to DarkCategoryWidgetService. updateWidgets partially refreshes only
 * the title on every instance, then tells all their list adapters to reload.
 */
package com.taltano.tasks.widget.category;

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

import com.taltano.tasks.R;

public class DarkCategoryWidget extends CategoryWidgetProvider {

    @Override
    protected void updateWidgets(Context context){

        // One RemoteViews is shared by all instances here, and the title comes from one
        // preference, so every instance shows the same title.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.dark_category_widget);
        ComponentName thisWidget = new ComponentName(context, DarkCategoryWidget.class);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];


            showCategoryTitle(context, views);

            // The partial update changes only the title and keeps the adapter and click handlers
            // set in onUpdate.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        }
        // After all partial updates, invalidates the list so each DarkCategoryWidgetService
        // factory fetches its tasks again.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list);
    }

    /**
     * Writes the inherited currentCategory field from preferences, defaulting to -12, which gives
     * Starred. Ids other than -12, -10, -13, -14 and -16 record no title action, so the previous
     * or layout text remains.
     */
    protected void showCategoryTitle(Context context, RemoteViews views) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        currentCategory = sharedPreferences.getInt("CURRENT_CATEGORY_WIDGET_LIST", -12);
        if(currentCategory==-12){
            views.setTextViewText(R.id.widget_title, "Starred");
        }
        else if(currentCategory==-10){
            views.setTextViewText(R.id.widget_title, "All tasks");
        }
        else if(currentCategory==-13){
            views.setTextViewText(R.id.widget_title,"Later");
        }
        else if(currentCategory==-14){
            views.setTextViewText(R.id.widget_title, "Overdue");
        }
        else if(currentCategory==-16){
            views.setTextViewText(R.id.widget_title,"Completed");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        handleReceive(context, intent);
    }

    @Override
    @SuppressLint("NewApi")
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];

            RemoteViews rv;
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int category = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
            boolean lockScreen = category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
            // Both branches use dark_category_widget; lockScreen is only forwarded to
            // setupClickHandlers.
            if (lockScreen) {
                rv = new RemoteViews(context.getPackageName(),
                        R.layout.dark_category_widget);
            } else {
                rv = new RemoteViews(context.getPackageName(),
                        R.layout.dark_category_widget);
            }

            Intent intent = new Intent(context, DarkCategoryWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,  appWidgetIds[i]);
            // A unique data URI per widget id makes the intents differ under Intent.filterEquals,
            // so each instance gets its own adapter.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            rv.setRemoteAdapter(appWidgetId, R.id.list, intent);


            showCategoryTitle(context, rv);

            // empty_agenda is shown while the list adapter has no rows.
            rv.setEmptyView(R.id.list, R.id.empty_agenda);
            setupClickHandlers(rv, context, lockScreen, DarkCategoryWidget.class);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }

    }
}
