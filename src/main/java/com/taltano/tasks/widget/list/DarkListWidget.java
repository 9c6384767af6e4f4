/*
 * Presents the tasks of one chosen list in a dark widget fed by DarkListWidgetService, with the
 * list's name as the title. The chosen list id lives in the CURRENT_WIDGET_LIST setting.
 * showListTitle checks it against the current account; when it is unusable, it falls back to the
 * first available list and saves that id back. onUpdate builds the full layout for each widget id,
 * while refreshWidgets only partially updates the title and then invalidates the lists of all
 * instances.
 */
package com.taltano.tasks.widget.list;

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

import java.util.List;

import app.widget4.BaseTaskWidgetProvider;

import app.tasks.db.TaskDao;
import app.tasks.db.TaskList2;

public class DarkListWidget extends BaseTaskWidgetProvider {

    @Override
    protected void refreshWidgets(Context context){

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.dark_list_widget);
        ComponentName thisWidget = new ComponentName(context, DarkListWidget.class);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];

            showListTitle(context, views);

            // The partial update replaces only the title, keeping the adapter and click intents
            // bound in onUpdate.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        }
        // Sent after the loop so every instance's list factory reloads its tasks.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.taskList);
    }

    /**
     * Resolves the title in steps: load the saved list, drop it when a positive account id is set
     * and the list belongs to another account, then fall back. Example: saved list 7 belongs to
     * account 2 while CURRENT_ACCOUNT_ID is 3, so it is dropped, the first list of account 3
     * supplies the title and its id is stored. An account id of -1 or 0 skips the ownership check
     * and takes the fallback from all lists.
     */
    protected void showListTitle(Context context, RemoteViews views) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        // Writes the inherited currentListId field, which stays -1 whenever the saved list is
        // rejected or not found.
        currentListId = sharedPreferences.getInt("CURRENT_WIDGET_LIST", -1);
        int accountId = sharedPreferences.getInt("CURRENT_ACCOUNT_ID", -1);
        TaskDao taskModel = TaskDao.getInstance(context);
        TaskList2 list = taskModel.getListById(currentListId);

        if (list != null) {
            if (accountId > 0 && list.getAccountId() != accountId) {
                //CURRENT IS FROM ANOTHER ACCOUNT
                currentListId = -1;
                list = null;
            }
        }

        if (list == null) {
            // currentListId stays -1 here even when a fallback id is saved below.
            currentListId = -1;
        }

        String listName = "";
        if (list != null) {
            listName = list.getName();
        }
        else {
            List<TaskList2> lists;

            if (accountId > 0) {
                lists = taskModel.getLists(accountId);
            } else {
                lists = taskModel.getAllLists();
            }

            // With no lists at all the title stays an empty string and nothing is saved.
            if (lists.size() > 0) {
                listName = lists.get(0).getName();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("CURRENT_WIDGET_LIST", lists.get(0).getId());
                // commit writes synchronously and returns once the value is stored, unlike apply.
                editor.commit();
            }
        }
        views.setTextViewText(R.id.widget_title, listName);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        handleAction(context, intent);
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
            // Both branches use dark_list_widget; lockScreen only reaches bindClickIntents.
            if (lockScreen) {
                rv = new RemoteViews(context.getPackageName(),
                        R.layout.dark_list_widget);
            } else {
                rv = new RemoteViews(context.getPackageName(),
                        R.layout.dark_list_widget);
            }

            Intent intent = new Intent(context, DarkListWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,  appWidgetIds[i]);
            // A unique data URI per widget id keeps Intent.filterEquals from merging the adapters
            // of different instances.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            rv.setRemoteAdapter(appWidgetId, R.id.taskList, intent);


            // Runs while each widget is built, so a fallback list chosen here is already saved
            // during onUpdate.
            showListTitle(context, rv);

            rv.setEmptyView(R.id.taskList, R.id.empty_agenda);
            bindClickIntents(rv, context, lockScreen, DarkListWidget.class);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }

    }
}
