/*
 * Redraws every month-calendar widget from a background job. doWork calls setupNavigationButtons,
 * which builds a fresh month layout with back and forward broadcast buttons for each instance and
 * hands it to updateMonthWidget. That method picks the month from the CALENDAR_WIDGET_TIMESTAMP
 * setting, or the current month when it is unset, and writes the title and weekday headers.
 * populateMonthGrid then fills the 42 day cells with tasks, calendar events and per-day click
 * intents before the whole layout is pushed. The Calendar object is passed down and advanced by
 * populateMonthGrid, so anything needing the displayed month must read it before that call.
 */
package com.taltano.tasks.widget.worker;

import app.tasks.db.Task2;

import app.schedule.TaskUtils;

import calendar.CalendarEvents;

import app.widget.BaseTasksWidget;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.taltano.tasks.R;
import com.taltano.tasks.widget.agenda.CalendarWidgetProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CalendarWidgetWorker extends Worker {

    /**
     * Cell ids for a six-week grid of seven columns, in reading order; day d of the month lands at
     * index startOffset + d - 1.
     */
    private int[] dayCellIds = {R.id.dow_cell_1, R.id.dow_cell_2,
            R.id.dow_cell_3, R.id.dow_cell_4, R.id.dow_cell_5,
            R.id.dow_cell_6, R.id.dow_cell_7, R.id.dow_cell_8,
            R.id.dow_cell_9, R.id.dow_cell_10, R.id.dow_cell_11,
            R.id.dow_cell_12, R.id.dow_cell_13, R.id.dow_cell_14,
            R.id.dow_cell_15, R.id.dow_cell_16, R.id.dow_cell_17,
            R.id.dow_cell_18, R.id.dow_cell_19, R.id.dow_cell_20,
            R.id.dow_cell_21, R.id.dow_cell_22, R.id.dow_cell_23,
            R.id.dow_cell_24, R.id.dow_cell_25, R.id.dow_cell_26,
            R.id.dow_cell_27, R.id.dow_cell_28, R.id.dow_cell_29,
            R.id.dow_cell_30, R.id.dow_cell_31, R.id.dow_cell_32,
            R.id.dow_cell_33, R.id.dow_cell_34, R.id.dow_cell_35,
            R.id.dow_cell_36, R.id.dow_cell_37, R.id.dow_cell_38,
            R.id.dow_cell_39, R.id.dow_cell_40, R.id.dow_cell_41,
            R.id.dow_cell_42};

    public CalendarWidgetWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
    }

    /**
     * Fills the grid for the month of calendar and mutates it. It is moved to midnight on the 1st,
     * then advanced one day per filled cell, so on return it sits on the 1st of the next month.
     */
    private void populateMonthGrid(Context context, RemoteViews views, Calendar calendar) {
        // Start at the first day of the month
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);


        // Calendar numbering runs from Sunday = 1 to Saturday = 7.
        int startDay = calendar.get(Calendar.DAY_OF_WEEK);

        // Last millisecond of the month, so the query range covers every day; a 30-day month ends
        // on the 30th at 23:59:59.999.
        Calendar endDateCal = (Calendar) calendar.clone();
        endDateCal.set(Calendar.DAY_OF_MONTH, endDateCal.getActualMaximum(Calendar.DAY_OF_MONTH));
        endDateCal.set(Calendar.HOUR_OF_DAY, 23);
        endDateCal.set(Calendar.MINUTE, 59);
        endDateCal.set(Calendar.SECOND, 59);
        endDateCal.set(Calendar.MILLISECOND, 999);

        SharedPreferences settingsPreferences = TaskUtils.getSettingsPreferences(context);

        List<Task2> events = new ArrayList<>();

        // Calendar events are read only when this setting is on (default true) and READ_CALENDAR
        // is granted. Otherwise events stays an empty list and only tasks are drawn.
        if (settingsPreferences.getBoolean("SEVEN_DAYS_IMPORT_CALENDAR_EVENTS", true)) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                boolean hasContactsPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
                events = CalendarEvents.getScheduleItems(context, calendar, endDateCal, hasContactsPermission);
                TaskUtils.logDebug("Widget Events: " + events.size());
            }
        }

        int defaultList = TaskUtils.getCurrentDefaultListId(context);
        int themePrimary = settingsPreferences.getInt("THEME_PRIMARY_COLOR", ContextCompat.getColor(context, R.color.primary));
        int accountId = settingsPreferences.getInt("CURRENT_ACCOUNT_ID", -1);
        boolean showRepeating = settingsPreferences.getBoolean("SHOW_REPEATING_TASKS_IN_CALENDAR_WIDGET", true);
        // Tasks for the current account over the same range; accountId is -1 when none is stored.
        List<Task2> tasks = CalendarEvents.loadAgendaItems(context, calendar.getTimeInMillis(), endDateCal.getTimeInMillis(), accountId, false, showRepeating);
        int daysCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        Map<Integer, List<Task2>> itemsMap = new HashMap<>();

        // Buckets items by day number, 1 to daysCount. Every day rescans all tasks and events, so
        // the work grows with days times items. Matching looks only at the day of month of each
        // reminder time.
        for (int step = 1; step <= daysCount; step++) {
            for (Task2 task : tasks) {
                Calendar taskCalendar = Calendar.getInstance();
                taskCalendar.setTimeInMillis(task.getReminderTime());
                int day = taskCalendar.get(Calendar.DATE);

                if (day == step) {
                    List<Task2> temp;

                    if (!itemsMap.containsKey(step)) {
                        temp = new ArrayList<>();
                    } else {
                        temp = itemsMap.get(step);
                    }

                    temp.add(task);
                    itemsMap.put(step, temp);
                }

                // Tasks with sequence 2 are also matched by day and month. The contains check
                // stops a task already added just above from appearing twice in that day.
                if (task.getSequence() == 2) {
                    Calendar taskTime = Calendar.getInstance();
                    taskTime.setTimeInMillis(task.getReminderTime());

                    if (taskTime.get(Calendar.DAY_OF_MONTH) == step) {
                        if (taskTime.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) {

                            List<Task2> temp;

                            if (!itemsMap.containsKey(step)) {
                                temp = new ArrayList<>();
                            } else {
                                temp = itemsMap.get(step);
                            }

                            if (!temp.contains(task)) {
                                TaskUtils.logDebug("Adding starting task: " + task.getTitle() + " to day " + day + " of month");
                                temp.add(task);
                            }

                            itemsMap.put(step, temp);
                        }
                    }
                }
            }

            for (Task2 task : events) {
                Calendar taskCalendar = Calendar.getInstance();
                taskCalendar.setTimeInMillis(task.getReminderTime());
                int day = taskCalendar.get(Calendar.DAY_OF_MONTH);

                if (day == step) {
                    List<Task2> temp;

                    if (!itemsMap.containsKey(step)) {
                        temp = new ArrayList<>();
                    } else {
                        temp = itemsMap.get(step);
                    }

                    temp.add(task);
                    itemsMap.put(step, temp);
                }
            }
        }

        // The header row is Sunday-first or else Monday-first, so the offset counts from that day
        int headerFirstDay = calendar.getFirstDayOfWeek() == Calendar.SUNDAY ? Calendar.SUNDAY : Calendar.MONDAY;
        // Number of leading blank cells; adding 7 keeps the value non-negative before the modulo.
        // Example: the 1st falls on Wednesday (4), so Sunday-first gives (4 - 1 + 7) % 7 = 3
        // blanks and Monday-first gives (4 - 2 + 7) % 7 = 2.
        int startOffset = (startDay - headerFirstDay + 7) % 7;

        // In a week starting on Monday, Sunday is the last column
        if (calendar.getFirstDayOfWeek() == Calendar.MONDAY && startDay == Calendar.SUNDAY) {
            startOffset = 6;
        }

        int themeRipple = TaskUtils.getThemeResourceId(context, android.R.attr.selectableItemBackground);

        TaskUtils.logDebug("First day offset: " + startOffset);

        // Cells before the 1st get an empty day row and the ripple background, but no click
        // intent.
        for (int index = 0; index < startOffset; index++) {

            int dayRowId = dayCellIds[index];
            views.removeAllViews(dayRowId);

            RemoteViews sub = new RemoteViews(context.getPackageName(), R.layout.widget_day_row);
            views.addView(dayRowId, sub);

            views.setInt(dayRowId, "setBackgroundResource", themeRipple);
        }

        int dayOfMonth = 1;

        for (int index = startOffset; index < dayCellIds.length; index++) {
            // Cells after the last day get only an empty day row. startOffset + daysCount is at
            // most 6 + 31 = 37, so the 42 ids always suffice.
            if (dayOfMonth > daysCount) {
                // Clear out dow row's based on if they will be used or not
                int dayRowId = dayCellIds[index];
                views.removeAllViews(dayRowId);

                RemoteViews sub = new RemoteViews(context.getPackageName(), R.layout.widget_day_row);
                views.addView(dayRowId, sub);
            } else {
                int dayRowId = dayCellIds[index];
                views.removeAllViews(dayRowId);

                RemoteViews sub = new RemoteViews(context.getPackageName(), R.layout.widget_calendar_day);

                // calendar has been advanced to this cell's date, so its month and year are the
                // displayed ones. The cell counts as today only when day, month and year all match
                // the clock.
                boolean currentDay = dayOfMonth == Calendar.getInstance().get(Calendar.DAY_OF_MONTH) && calendar.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)
                        && calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);

                if (currentDay) {
                    sub.setTextColor(R.id.calendar_day, -4054249);
                    sub.setTextViewText(R.id.calendar_day, HtmlCompat.fromHtml("<b>" + String.valueOf(dayOfMonth) + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
                    views.setInt(dayRowId, "setBackgroundColor", ContextCompat.getColor(context, R.color.widget_calendar_today));
                } else {
                    sub.setTextViewText(R.id.calendar_day, String.valueOf(dayOfMonth));
                    views.setInt(dayRowId, "setBackgroundResource", themeRipple);
                }

                // Each day cell gets an empty day row first, then the day number, then one row per
                // item.
                views.addView(dayRowId, new RemoteViews(context.getPackageName(), R.layout.widget_day_row));
                views.addView(dayRowId, sub);

                if (itemsMap.containsKey(dayOfMonth)) {
                    List<Task2> eventsInDay = itemsMap.get(dayOfMonth);
                    for (Task2 task : eventsInDay) {

                        // Items with non-null details become event rows, with the subject as title
                        // and the details' count as the colour strip; all other items become task
                        // rows.
                        if (task.getDetails() != null) {
                            TaskUtils.logDebug("Adding event: " + task.getDetails().getSubject() + " to day " + dayOfMonth + " of month");

                            RemoteViews eventRow = new RemoteViews(context.getPackageName(), R.layout.event_row);
                            eventRow.setTextViewText(R.id.event_title, task.getDetails().getSubject());
                            eventRow.setInt(R.id.event_color_container, "setBackgroundColor", task.getDetails().getCount());
                            views.addView(dayRowId, eventRow);
                        } else {
                            TaskUtils.logDebug("Adding task: " + task.getTitle() + " to day " + dayOfMonth + " of month");

                            RemoteViews taskRow = new RemoteViews(context.getPackageName(), R.layout.task_row);
                            taskRow.setTextViewText(R.id.task_title, task.getTitle());

                            // A task's dot takes its list colour when that is non-zero. A
                            // colourless list falls back to the theme primary only for the default
                            // list; otherwise the layout's own tint stays.
                            if (task.getTaskList() != null) {
                                if (task.getTaskList().getColor() != 0) {
                                    taskRow.setInt(R.id.task_color, "setColorFilter", task.getTaskList().getColor());
                                } else if (task.getGroupId() == defaultList) {
                                    TaskUtils.logDebug("Setting Accent Color: " + themePrimary);
                                    taskRow.setInt(R.id.task_color, "setColorFilter", themePrimary);
                                }
                            }

                            views.addView(dayRowId, taskRow);
                        }
                    }
                }

                // set up day click
                Intent launchDayIntent = new Intent(context, CalendarWidgetProvider.class);
                // The extras carry this cell's date, since calendar currently sits on it.
                launchDayIntent.setAction(BaseTasksWidget.viewDayAction);

                Bundle dayBasket = new Bundle();
                dayBasket.putInt("YEAR", calendar.get(Calendar.YEAR));
                dayBasket.putInt("DAY_OF_YEAR", calendar.get(Calendar.DAY_OF_YEAR));

                launchDayIntent.putExtras(dayBasket);

                // PendingIntent matching ignores extras, so a shared request code would make every
                // cell open the same day. The code Y * 1000 + day of year is distinct per date
                // because day of year never exceeds 366; day 60 of year Y gives Y * 1000 + 60.
                // FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
                PendingIntent dayPIntent = PendingIntent.getBroadcast(context, (calendar.get(Calendar.YEAR) * 1000) + calendar.get(Calendar.DAY_OF_YEAR), launchDayIntent,
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(dayRowId, dayPIntent);

                // The date advances only after the click intent is built, so the next cell sees
                // the next date.
                calendar.add(Calendar.DATE, 1);
                dayOfMonth++;
            }
        }

        // Hide the sixth week row when the month fits into five weeks
        if (startOffset + daysCount <= 35) {
            views.setViewVisibility(R.id.dow_cell_36, View.GONE);
            views.setViewVisibility(R.id.dow_cell_37, View.GONE);
            views.setViewVisibility(R.id.dow_cell_38, View.GONE);
            views.setViewVisibility(R.id.dow_cell_39, View.GONE);
            views.setViewVisibility(R.id.dow_cell_40, View.GONE);
            views.setViewVisibility(R.id.dow_cell_41, View.GONE);
            views.setViewVisibility(R.id.dow_cell_42, View.GONE);
        } else {
            views.setViewVisibility(R.id.dow_cell_36, View.VISIBLE);
            views.setViewVisibility(R.id.dow_cell_37, View.VISIBLE);
            views.setViewVisibility(R.id.dow_cell_38, View.VISIBLE);
            views.setViewVisibility(R.id.dow_cell_39, View.VISIBLE);
            views.setViewVisibility(R.id.dow_cell_40, View.VISIBLE);
            views.setViewVisibility(R.id.dow_cell_41, View.VISIBLE);
            views.setViewVisibility(R.id.dow_cell_42, View.VISIBLE);
        }
    }

    /**
     * Builds a new month layout for each CalendarWidgetProvider instance, so each update starts
     * from the layout's defaults. Back and forward share the widget id as request code but differ
     * in action, so they remain distinct PendingIntents.
     */
    private void setupNavigationButtons(Context context) {
        ComponentName thisWidget = new ComponentName(context, CalendarWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
        for (int len = 0; len < appWidgetIds.length; len++) {
            int appWidgetId = appWidgetIds[len];
            RemoteViews row_views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_month_view);

            TaskUtils.logDebug("Setting up back and forward buttons");

            Intent backIntent = new Intent(context, CalendarWidgetProvider.class);
            backIntent.setAction(BaseTasksWidget.backAction);
            PendingIntent backPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, backIntent, PendingIntent.FLAG_MUTABLE);
            row_views.setOnClickPendingIntent(R.id.backBtn, backPendingIntent);

            Intent forwardIntent = new Intent(context, CalendarWidgetProvider.class);
            forwardIntent.setAction(BaseTasksWidget.forwardAction);
            PendingIntent forwardPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, forwardIntent, PendingIntent.FLAG_MUTABLE);
            row_views.setOnClickPendingIntent(R.id.forwardBtn, forwardPendingIntent);

            updateMonthWidget(context, manager, appWidgetId, row_views);
        }
    }

    /**
     * A stored timestamp of -1, or none at all, means the current month. The title (full month
     * name, then year) is formatted before populateMonthGrid, which moves calendar into the
     * following month.
     */
    private void updateMonthWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews row_views) {
        Calendar calendar = Calendar.getInstance();
        SharedPreferences settingsPreferences = TaskUtils.getSettingsPreferences(context);

        long calendarWidgetTime = settingsPreferences.getLong("CALENDAR_WIDGET_TIMESTAMP", -1);

        if (calendarWidgetTime != -1) {
            calendar.setTimeInMillis(calendarWidgetTime);
        }

        row_views.setTextViewText(R.id.month_year, String.format(Locale.getDefault(),"%tB %tY", calendar, calendar));

        /***update headers*/
        if (calendar.getFirstDayOfWeek() == Calendar.SUNDAY) {
            row_views.setTextViewText(R.id.dow_1, "S");
            row_views.setTextViewText(R.id.dow_2, "M");
            row_views.setTextViewText(R.id.dow_3, "T");
            row_views.setTextViewText(R.id.dow_4, "W");
            row_views.setTextViewText(R.id.dow_5, "T");
            row_views.setTextViewText(R.id.dow_6, "F");
            row_views.setTextViewText(R.id.dow_7, "S");
        } else {
            row_views.setTextViewText(R.id.dow_1, "M");
            row_views.setTextViewText(R.id.dow_2, "T");
            row_views.setTextViewText(R.id.dow_3, "W");
            row_views.setTextViewText(R.id.dow_4, "T");
            row_views.setTextViewText(R.id.dow_5, "F");
            row_views.setTextViewText(R.id.dow_6, "S");
            row_views.setTextViewText(R.id.dow_7, "S");
        }

        populateMonthGrid(context, row_views, calendar);

        appWidgetManager.updateAppWidget(appWidgetId, row_views);
    }

    @Override
    public Result doWork() {
        // Reports success once every instance has been redrawn.
        TaskUtils.logDebug("Calling Calendar widget worker");
        setupNavigationButtons(getApplicationContext());
        return Result.success();
    }
}
