/*
 * Builds the cells of a one-month grid for the calendar widget. loadMonth takes the month from the
 * stored CALENDAR_WIDGET_TIMESTAMP, or the current time, loads that month's agenda items and, when
 * enabled and permitted, calendar events, and groups both by day of month. days then gets blank
 * leading cells that line the 1st up with the calendar's first weekday, followed by one cell per
 * day. onCreate and onDataSetChanged rebuild days, and getViewAt renders a cell's number,
 * highlights today and attaches a click fill-in intent carrying the year and day of year.
 */
package com.taltano.tasks.widget.agenda;

import db.Task2;

import app.schedule.TaskUtils;

import calendar.AgendaItems;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import com.taltano.tasks.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CalendarViewsFactory implements RemoteViewsService.RemoteViewsFactory
{
    private Context context;
    private int appWidgetId;

    /**
     * Holds DayCell entries in grid order: padding cells first, then days 1 to the month's length;
     * null until loadMonth has run.
     */
    private List days;

    public CalendarViewsFactory(Context context, Intent intent)
    {
        this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    private void loadMonth() {
        this.days = new ArrayList<DayCell>();
        // Build list of days of month (checking for Tasks and Events too)

        Calendar cal = Calendar.getInstance();
        SharedPreferences pref = TaskUtils.getSettingsPreferences(this.context);
        // -1 means no month has been stored, so the grid shows the current month.
        long widgetCalendarTimestamp = pref.getLong("CALENDAR_WIDGET_TIMESTAMP", -1);
        if (widgetCalendarTimestamp != -1)
        {
            cal.setTimeInMillis(widgetCalendarTimestamp);
        }

        // From here cal is the start of the 1st of the month and toCal is the end of its last
        // day. For example, February 2024 gives toCal on the 29th.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Weekday of the 1st, used below to count the blank cells before it.
        int firstDayOfMonth = cal.get(Calendar.DAY_OF_WEEK);

        Calendar toCal = (Calendar) cal.clone();
        toCal.set(Calendar.DAY_OF_MONTH, toCal.getActualMaximum(Calendar.DAY_OF_MONTH));
        toCal.set(Calendar.HOUR_OF_DAY, 23);
        toCal.set(Calendar.MINUTE, 59);
        toCal.set(Calendar.SECOND, 59);
        toCal.set(Calendar.MILLISECOND, 999);

        List<Task2> calendarTasks = new ArrayList();
        // Events are added only when this setting is true (its default) and READ_CALENDAR is
        // granted; otherwise calendarTasks stays empty and only agenda items appear.
        if(pref.getBoolean("SEVEN_DAYS_IMPORT_CALENDAR_EVENTS", true))
        {
            int permissionCheck = ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CALENDAR);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED)
            {
                permissionCheck = ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CONTACTS);
                // A missing READ_CONTACTS grant does not block events; it is only passed on as a
                // flag.
                boolean readContacts = permissionCheck == PackageManager.PERMISSION_GRANTED;
                calendarTasks = AgendaItems.getScheduleItems(this.context, cal, toCal, readContacts);
                TaskUtils.logDebug("Widget Events: " + calendarTasks.size());
            }
        }

        // -1 when no account id is stored; the value is passed to getAgendaItems as the category.
        int categoryId = pref.getInt("CURRENT_ACCOUNT_ID", -1);
        boolean showCompleted = pref.getBoolean("SHOW_COMPLETES", false);
        List<Task2> agendaItems = AgendaItems.getAgendaItems(this.context, cal.getTimeInMillis(), toCal.getTimeInMillis(), categoryId, showCompleted);

        // loop through total # of days in month assigning matching items to that day
        int totalDaysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        Map dayItems = new HashMap();
        // For each day both lists are scanned in full, so the cost is days times items, and a
        // day's list holds agenda items first, then events, each in list order. Only the
        // day-of-month field of getReminderTime is compared, in the default time zone. Days with
        // no match get no map entry.
        for(int i = 1; i<= totalDaysInMonth; i++)
        {
            // tasks
            for(Task2 task : agendaItems)
            {
                Calendar taskCal = Calendar.getInstance();
                taskCal.setTimeInMillis(task.getReminderTime());
                int taskDayOfMonth = taskCal.get(Calendar.DAY_OF_MONTH);
                if(taskDayOfMonth == i)
                {
                    if(!dayItems.containsKey(i))
                    {
                        dayItems.put(i, new ArrayList<Task2>());
                    }
                    List<Task2> taskList = (List<Task2>)dayItems.get(i);
                    taskList.add(task);
                }
            }
            // events
            for(Task2 task : calendarTasks)
            {
                Calendar taskCal = Calendar.getInstance();
                taskCal.setTimeInMillis(task.getReminderTime());
                int taskDayOfMonth = taskCal.get(Calendar.DAY_OF_MONTH);
                if(taskDayOfMonth == i)
                {
                    if(!dayItems.containsKey(i))
                    {
                        dayItems.put(i, new ArrayList<Task2>());
                    }
                    List<Task2> taskList = (List<Task2>)dayItems.get(i);
                    taskList.add(task);
                }
            }
        }

        // empty cells before the first day of the month
        int addDays = (firstDayOfMonth - cal.getFirstDayOfWeek());
        // Blank cell count is the weekday distance from the first day of the week to the 1st,
        // wrapped into 0..6. Example: SUNDAY (1) first with the 1st on a Wednesday (4) gives 4 - 1
        // = 3; MONDAY (2) first with the 1st on a Sunday (1) gives -1 + 7 = 6.
        if (addDays < 0)
        {
            addDays += 7;
        }
        Calendar adjustedCal = (Calendar) cal.clone();
        // Stepping back addDays gives the padding cells the real year and day of year of the
        // previous month's last days, while dayOfMonth 0 still marks them blank.
        adjustedCal.add(Calendar.DAY_OF_MONTH, (addDays * -1));
        for(int i = 0; i < addDays; i++)
        {
            DayCell cell = new DayCell(0, adjustedCal.get(Calendar.YEAR), adjustedCal.get(Calendar.DAY_OF_YEAR), new ArrayList<Task2>());
            this.days.add(cell);
            adjustedCal.add(Calendar.DAY_OF_MONTH, 1);
        }

        for(int i = 1; i<= totalDaysInMonth; i++)
        {
            // dayItems.get returns null for days without items, so events may be null; getViewAt
            // checks for that.
            DayCell cell = new DayCell(i, cal.get(Calendar.YEAR), cal.get(Calendar.DAY_OF_YEAR), (List<Task2>)dayItems.get(i));
            this.days.add(cell);
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    @Override
    public int getCount() {
        TaskUtils.logDebug("getCount() " + this.days.size());
        // Returns 0 while days has not been built.
        return this.days != null ? this.days.size() : 0;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Positions outside the list return null.
        if (position < 0 || position >= getCount()) {
            return null;
        }
        CalendarViewsFactory.DayCell calItem = (CalendarViewsFactory.DayCell)this.days.get(position);
        TaskUtils.logDebug("View for " + calItem.dayOfMonth + " day");
        RemoteViews calItemView = new RemoteViews(this.context.getPackageName(), 2131427386);
        // dayOfMonth 0 marks a padding cell: blank text and no click intent.
        if(calItem.dayOfMonth == 0)
        {
            calItemView.setTextViewText(R.id.tvNumber, "");
        }
        else
        {
            // The date is rebuilt from year and day of year; the time fields stay at now, but only
            // day, month and year are compared below.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, calItem.year);
            cal.set(Calendar.DAY_OF_YEAR, calItem.dayOfYear);
            calItemView.setTextViewText(R.id.tvNumber, String.valueOf(calItem.dayOfMonth));
            // highlight today
            if(cal.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            && cal.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)
            && cal.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR))
            {
                // Today's number gets white text and a background resource set by id.
                calItemView.setTextColor(R.id.tvNumber, Color.WHITE);
                calItemView.setInt(R.id.tvNumber, "setBackgroundResource", 2131165301);
            }
            if(calItem.events != null)
            {
                for(Task2 task : (List<Task2>) calItem.events)
                {
                    if(task.getDetails() != null)
                    {
                        TaskUtils.logDebug("Adding event: " + task.getDetails().getTitle() + " to day " + calItem.dayOfMonth + " of month");
                        RemoteViews eventView = new RemoteViews(this.context.getPackageName(), 2131427387);
                        eventView.setTextViewText(R.id.txtTitle, task.getDetails().getTitle());
                        eventView.setInt(R.id.colorCol, "setBackgroundColor", task.getDetails().getColor());
                    }
                    else
                    {
                        TaskUtils.logDebug("Adding task: " + task.getTitle() + " to day " + calItem.dayOfMonth + " of month");
                        RemoteViews eventView = new RemoteViews(this.context.getPackageName(), 2131427388);
                        eventView.setTextViewText(R.id.title, task.getTitle());
                    }
                }

            }
            // The YEAR and DAY_OF_YEAR extras are merged into the list's pending intent template
            // when the number is clicked; without a template the click does nothing.
            Intent fillInIntent = new Intent();
            Bundle extras = new Bundle();
            extras.putInt("YEAR", cal.get(Calendar.YEAR));
            extras.putInt("DAY_OF_YEAR", cal.get(Calendar.DAY_OF_YEAR));
            fillInIntent.putExtras(extras);
            calItemView.setOnClickFillInIntent(R.id.tvNumber, fillInIntent);
        }
        return calItemView;
    }

    @Override
    public RemoteViews getLoadingView() {
        // returning null uses the default loading view
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every cell, padding or day, uses the same layout type.
        return 1;
    }

    @Override
    public void onCreate()
    {
        loadMonth();
    }

    @Override
    public void onDataSetChanged()
    {
        // Runs after notifyAppWidgetViewDataChanged, so a changed stored month or new items show
        // after a refresh.
        loadMonth();
    }

    @Override
    public void onDestroy() {
        // Empties the list but leaves days non-null.
        if(this.days != null)
            this.days.clear();
    }

    @Override
    public long getItemId(int i) {
        // The position is the id; within one loaded month each position is always the same day,
        // which backs hasStableIds.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * One grid cell: dayOfMonth 0 for padding, otherwise 1 to the month's length; events is null
     * when the day has no items.
     */
    public static class DayCell
    {
        public int dayOfMonth;
        public int year;
        public int dayOfYear;
        public List events;

        public DayCell(int dayOfMonth, int year, int dayOfYear, List events)
        {
            this.dayOfMonth = dayOfMonth;
            this.year = year;
            this.dayOfYear = dayOfYear;
            this.events = events;
        }
    }
}
