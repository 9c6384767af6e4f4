/*
 * Renders a task-list widget for a built-in category, with a header tinted by the saved theme
 * color and a title naming the category. onUpdate builds a full layout for each widget id and
 * binds the list to CategoryWidgetService. updateWidgets is the lighter path: it partially updates
 * the header color and title on every instance of this provider, then asks the list adapters to
 * reload. Both paths read the SETTINGS preferences, so after THEME_PRIMARY_COLOR or
 * CURRENT_CATEGORY_WIDGET_LIST changes, calling updateWidgets repaints every instance.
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

import androidx.core.content.ContextCompat;

import com.taltano.tasks.R;

public class CategoryWidget extends CategoryWidgetProvider {

    /**
     * Set from CURRENT_CATEGORY_WIDGET_LIST each time showCategoryTitle runs; holds -12 when the
     * key was never written.
     */
    private int currentCategory;
    @Override
    protected void updateWidgets(Context context){


        SharedPreferences sharedPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        // Falls back to the app's primary color resource when no theme color has been saved.
        int primaryColor = sharedPreferences.getInt("THEME_PRIMARY_COLOR", ContextCompat.getColor(context, R.color.primary));
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.category_widget);

        views.setInt(R.id.widget_header, "setBackgroundColor", primaryColor);
        ComponentName thisWidget = new ComponentName(context, CategoryWidget.class);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];


            showCategoryTitle(context, views);

            // A partial update merges only the header color and title into the current views,
            // leaving the adapter, empty view and click handlers from onUpdate in place.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        }
        // Called once after the loop so each instance's list factory reloads its tasks.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list);
    }

    /**
     * Maps the stored id to a fixed English title: the default -12 gives Starred, -10 All tasks,
     * -13 Later, -14 Overdue and -16 Completed. Any other id records no title action, so the
     * widget keeps the layout's text on a full update or its previous title on a partial one.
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
        handleReceive(context,intent);
    }

    @Override
    @SuppressLint("NewApi")
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        SharedPreferences sharedPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        int primaryColor = sharedPreferences.getInt("THEME_PRIMARY_COLOR", ContextCompat.getColor(context, R.color.primary));

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];

            RemoteViews rv;
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int category = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
            boolean lockScreen = category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
            // Both branches inflate category_widget; lockScreen still matters because
            // setupClickHandlers receives it.
            if (lockScreen) {
                rv = new RemoteViews(context.getPackageName(),
                        R.layout.category_widget);
            } else {
                rv = new RemoteViews(context.getPackageName(),
                        R.layout.category_widget);
            }

            Intent intent = new Intent(context, CategoryWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,  appWidgetIds[i]);
            // A unique data URI per widget id keeps Intent.filterEquals from merging the adapters
            // of different instances.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            rv.setRemoteAdapter(appWidgetId, R.id.list, intent);


            showCategoryTitle(context, rv);

            rv.setEmptyView(R.id.list, R.id.empty_agenda);
            rv.setInt(R.id.widget_header, "setBackgroundColor", primaryColor);
            setupClickHandlers(rv, context, lockScreen, CategoryWidget.class);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }

    }
}
