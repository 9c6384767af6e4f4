/*
 * Drives the task-list home-screen widget. onUpdate gives every instance a remote adapter backed
 * by ListWidgetService, a header title and click intents, then pushes the full layout.
 * refreshWidgets only patches the header and asks the hosts to reload the list collection. Both
 * paths share updateWidgetText, which decides which task list is shown from the SETTINGS
 * preferences and writes a fallback choice back to them. onReceive rebuilds every instance on a
 * configuration change and passes any other broadcast to the inherited handleAction.
 */
package com.taltano.tasks.widget.list;

import app.tasks.db.TaskDao;
import app.tasks.db.TaskList2;

import app.schedule.TaskUtils;

import app.widget4.BaseTaskWidgetProvider;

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
import com.taltano.tasks.widget.daily.Widget;

import java.util.List;

public class ListWidget extends BaseTaskWidgetProvider {

    /**
     * Refreshes all instances of this widget.
     */
    @Override
    protected void refreshWidgets(Context appContext) {
        TaskUtils.logDebug("ListWidget.refresh()");

        SharedPreferences settingsPreferences = appContext.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        int themePrimary = settingsPreferences.getInt("THEME_PRIMARY_COLOR", ContextCompat.getColor(appContext, R.color.primary));

        // One RemoteViews is built and reused for every instance. partiallyUpdateAppWidget merges
        // only the actions recorded on it, so only the header text changes, and the adapter and
        // click intents set in onUpdate stay in place.
        RemoteViews row_views = new RemoteViews(appContext.getPackageName(),
                R.layout.widget_task_item);
        ComponentName thisWidget = new ComponentName(appContext, ListWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(appContext);
        int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
        for (int len = 0; len < appWidgetIds.length; len++) {
            int appWidgetId = appWidgetIds[len];
            updateWidgetText(appContext, row_views);
            manager.partiallyUpdateAppWidget(appWidgetId, row_views);
        }
        // Makes each host's adapter on taskList reload its data, so the list rows refresh along
        // with the header.
        manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.taskList);
    }

    /**
     * Resolves the list to show and sets its name as the header. A stored list id drops to -1 when
     * no list has that id, or when a positive current account is set and the list belongs to
     * another account. Example: stored list 5 owned by account 2 while account 3 is current gives
     * -1, so the first list of account 3 is shown and its id saved. With no candidate lists at
     * all, the header becomes an empty string.
     */
    protected void updateWidgetText(Context context, RemoteViews views) {
        //set title
        SharedPreferences settingsPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        currentListId = settingsPreferences.getInt("CURRENT_WIDGET_LIST", -1);
        int currentAccount = settingsPreferences.getInt("CURRENT_ACCOUNT_ID", -1);
        TaskDao db = TaskDao.getInstance(context);

        TaskList2 taskList = db.getListById(currentListId);
        if (taskList != null && currentAccount > 0) {
            if (taskList.getAccountId() != currentAccount) {
                currentListId = -1;
            }
        }

        if (taskList == null) {
            currentListId = -1;
        }

        String empty = "";

        if (currentListId > 0) {
            taskList = db.getListById(currentListId);
            empty = taskList.getName();
        } else {
            List<TaskList2> lists;

            // Without a positive account id, lists from every account are candidates.
            if (currentAccount > 0) {
                lists = db.getLists(currentAccount);
            } else {
                lists = db.getAllLists();
            }

            if (lists.size() > 0) {
                empty = lists.get(0).getName();

                SharedPreferences settings = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Persisting the first list lets later calls find a valid stored id; commit writes
                // synchronously before returning.
                editor.putInt("CURRENT_WIDGET_LIST", lists.get(0).getId());
                editor.commit();
            }
        }
        views.setTextViewText(R.id.widget_header,
                empty);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The inherited receiver runs first for every broadcast. A configuration change then
        // forces a full rebuild of all instances, and anything else goes to handleAction.
        super.onReceive(context, intent);

        if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
            //update your widget
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ComponentName widgetComponent = new ComponentName(context, ListWidget.class);
            int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);

            onUpdate(context, widgetManager, widgetIds);
        } else {
            handleAction(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] wignetIds) {

        final int N = wignetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this provider
        SharedPreferences settingsPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        int themePrimary = settingsPreferences.getInt("THEME_PRIMARY_COLOR", ContextCompat.getColor(context, R.color.primary));

        for (int i = 0; i < N; i++) {
            int appWidgetId = wignetIds[i];

            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // Only a lock-screen host counts as light theme here. Both branches inflate the same
            // layout, so the flag only reaches bindClickIntents.
            boolean isKeyguardCategory = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) ==
                    AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;

            boolean lightTheme = isKeyguardCategory;

            RemoteViews rv;
            if (lightTheme) {
                rv = new RemoteViews(context.getPackageName(), R.layout.widget_task_item);
            } else {
                rv = new RemoteViews(context.getPackageName(), R.layout.widget_task_item);
            }

            // Here we setup the intent which points to the ListWidgetService which
            // will provide the views for this collection.
            Intent intent = new Intent(context, ListWidgetService.class);
            // Add the app widget ID to the intent extras.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wignetIds[i]);
            // Setting the intent's own URI as its data makes intents for different widget ids
            // unequal under Intent.filterEquals, which ignores extras. Without it, instances could
            // share one adapter factory.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            rv.setRemoteAdapter(appWidgetId, R.id.taskList, intent);

            updateWidgetText(context, rv);
            // Shows emptyList in place of taskList while the adapter has no rows.
            rv.setEmptyView(R.id.taskList, R.id.emptyList);

            bindClickIntents(rv, context, lightTheme, ListWidget.class);

            // A full update replaces whatever layout the host held for this instance.
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
    }
}
