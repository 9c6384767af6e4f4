package com.taltano.tasks.widget.agenda;

import app.widget.BaseTasksWidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.taltano.tasks.widget.worker.CalendarWidgetWorker;

/**
 * Month calendar widget. CalendarWidgetWorker draws the month and wires its buttons; the month
 * and day clicks come back here and are handled by BaseTasksWidget.
 */
public class CalendarWidgetProvider extends BaseTasksWidget {

    /**
     * Queues the worker that redraws every placed instance for the month in
     * CALENDAR_WIDGET_TIMESTAMP. Refreshes after task changes come here even when none is placed.
     */
    @Override
    protected void refreshWidget(Context context) {
        ComponentName provider = new ComponentName(context, CalendarWidgetProvider.class);
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(provider).length > 0) {
            WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(CalendarWidgetWorker.class));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        handleIntent(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        refreshWidget(context);
    }
}
