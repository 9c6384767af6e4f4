/*
 * Shows a non-cancelable calendar dialog for picking a date, then acts on the pick according to
 * the request code passed to newInstance. onCreate reads the date, tablet flag, code and task id
 * from the arguments. onCreateDialog builds the picker with quick buttons and a range around that
 * date. On submit, codes 5, 6 and 11 rewrite a stored task's dates and reminders, then refresh
 * notifications, widgets and, with an active account, start a sync; code 8 moves or creates the
 * task's reminder; other codes report year, month and day to the listener. On cancel, codes 9 and
 * 10 report -1 for each part.
 */
package app.dialog;

import app.host.ItemClickListener;
import app.listeners.DateSelectedListener;
import app.listeners.ListActionCallbacks;
import app.notify.ReminderScheduler;
import app.notify.TaskNotifications;
import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;
import app.tasks.db.Alarm;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.taltano.tasks.R;
import com.taltano.tasks.service.TasksWebService;
import com.squareup.timessquare.CalendarPickerView;

import java.util.Calendar;
import java.util.Date;

public class TaskDateDialogFragment extends DialogFragment {
    /**
     * Set in onAttach; supplies the layout inflater and shared preferences, and for codes 9 and 10
     * it is cast to a listener on cancel.
     */
    private Activity activity;
    /**
     * The application context, used for the dao, reminder scheduling, notifications, widget
     * refresh and sync.
     */
    private Context context;
    /**
     * Starts at the passed date and is replaced by the quick buttons; the submit branches read the
     * picker's selection instead.
     */
    private Date selectedDate;
    /**
     * Stays at the passed date, so the next-week button always counts from it.
     */
    private Date initialDate;
    private int selectionMode = 1;
    private DateSelectedListener listener;
    private CalendarPickerView calendarPicker;
    private int requestCode, year, month, dayOfMonth, initialDay, taskId;
    private boolean isTablet;
    private ListActionCallbacks adapter;

    /**
     * The listener is set on the instance, not put in the arguments. Without a task id, "taskId"
     * reads as 0, which only the date-reporting request codes accept.
     */
    public static TaskDateDialogFragment newInstance(DateSelectedListener listener, long date, boolean isTablet, int requestCode) {
        TaskDateDialogFragment fragment = new TaskDateDialogFragment();
        Bundle args = new Bundle();
        args.putLong("date", date);
        args.putBoolean("isTablet", isTablet);
        args.putInt("code", requestCode);
        fragment.setArguments(args);
        // The listener lives only in this field, not in the arguments; the null checks before each
        // use of the field cover an instance without one.
        fragment.setListener(listener);
        return fragment;
    }

    /**
     * Request codes 5, 6, 8 and 11 write to the task given here.
     */
    public static TaskDateDialogFragment newInstance(DateSelectedListener listener, long date, boolean isTablet, int requestCode, int taskId) {
        TaskDateDialogFragment fragment = newInstance(listener, date, isTablet, requestCode);
        // The bundle set by the first overload is extended in place, so all other arguments stay
        // as given.
        fragment.getArguments().putInt("taskId", taskId);
        return fragment;
    }

    public void setListener(DateSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        this.activity = context;
        this.context = activity.getApplicationContext();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present, as newInstance sets them; the date is milliseconds since the
        // epoch and seeds both dates.
        long dueDate = getArguments().getLong("date");
        this.isTablet = getArguments().getBoolean("isTablet");
        this.requestCode = getArguments().getInt("code");
        this.taskId = getArguments().getInt("taskId");
        // Two separate Date objects, so reassigning selectedDate leaves initialDate at the passed
        // date.
        this.selectedDate = new Date();
        this.selectedDate.setTime(dueDate);
        this.initialDate = new Date();
        this.initialDate.setTime(dueDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.selectedDate);
        // These parts come from the passed date in the device's default time zone.
        this.initialDay = calendar.get(Calendar.DAY_OF_MONTH);
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH);
        this.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_fragment_date, null);
        calendarPicker = view.findViewById(R.id.calendar_picker);
        Button todayBtn = view.findViewById(R.id.today_btn);
        Button tomorrowBtn = view.findViewById(R.id.tomorrow_btn);
        Button nextWeekBtn = view.findViewById(R.id.next_week_btn);
        todayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selects the current moment; codes 5, 6 and 11 later reset the stored time to
                // midnight.
                Calendar calendar = Calendar.getInstance();
                selectedDate = calendar.getTime();
                calendarPicker.selectDate(selectedDate, true);
            }
        });
        tomorrowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                // Adding to DAY_OF_MONTH rolls into the next month or year, so the last day of a
                // month gives the first of the next.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                selectedDate = calendar.getTime();
                calendarPicker.selectDate(selectedDate, true);
            }
        });
        nextWeekBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                // Counts from the passed date, not today: a passed date of Mar 10 gives Mar 17 no
                // matter which buttons were pressed before.
                calendar.setTime(initialDate);
                calendar.add(Calendar.DAY_OF_MONTH, 7);
                selectedDate = calendar.getTime();
                calendarPicker.selectDate(selectedDate, true);
            }
        });
        Calendar cal = Calendar.getInstance();
        cal.setTime(selectedDate);
        Calendar dateYearAhead = Calendar.getInstance();
        // The selectable range ends three years from now, or three years after a later selected
        // date.
        dateYearAhead.add(Calendar.YEAR, 3);
        // A selected date four years ahead pushes the end to seven years ahead, so the selection
        // stays inside the range.
        if (selectedDate.getTime() >= dateYearAhead.getTimeInMillis()) {
            dateYearAhead.setTimeInMillis(selectedDate.getTime());
            dateYearAhead.add(Calendar.YEAR, 3);
        }
        // The range starts three months before now, or three months before an earlier selected
        // date; a date five months back moves the start to eight months back.
        Calendar dateQuarterBehind = Calendar.getInstance();
        dateQuarterBehind.add(Calendar.MONTH, -3);
        if (dateQuarterBehind.getTimeInMillis() > selectedDate.getTime()) {
            dateQuarterBehind.setTimeInMillis(selectedDate.getTime());
            dateQuarterBehind.add(Calendar.MONTH, -3);
        }

        // If init rejects the range or date with IllegalArgumentException, no dialog is returned.
        try {
        // Above API level 27, single selection mode is set and the date is then selected with
        // selectDate; otherwise withSelectedDate selects it during init.
        if (Build.VERSION.SDK_INT > 27) {
            calendarPicker.init(dateQuarterBehind.getTime(), dateYearAhead.getTime()).inMode(CalendarPickerView.SelectionMode.SINGLE);
            calendarPicker.selectDate(selectedDate, true);
        } else {
            calendarPicker.init(dateQuarterBehind.getTime(), dateYearAhead.getTime()).withSelectedDate(selectedDate);
        }
        } catch (IllegalArgumentException iae) {
            return null;
        }
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                final SharedPreferences settings = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
                // Reminder settings are read on each submit; with nothing stored, reminders are on
                // at 08:00.
                boolean reminderEnabled = settings.getBoolean("REMINDERS", true);
                String reminderTime = settings.getString("REMINDERS_TIME", "08:00");
                // The time must be two integers joined by a colon; "08:00" gives hour 8 and minute
                // 0, the time of day for new reminders.
                String[] reminderTimParts = reminderTime.split(":");
                int hour = Integer.parseInt(reminderTimParts[0]);
                int minute = Integer.parseInt(reminderTimParts[1]);

                // Code 5 sets the task's due date to the picked day at midnight and replaces its
                // reminder.
                if (requestCode == 5) {
                    TaskDao taskDao = TaskDao.getInstance(context);
                    Task2 toDoObjectItem = taskDao.getTask(taskId);
                    Calendar calendar = Calendar.getInstance();
                    // The picker's own selection is used, so a day tapped in the calendar counts
                    // as well as the quick buttons.
                    calendar.setTime(calendarPicker.getSelectedDate());
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    long dueDate = calendar.getTimeInMillis();
                    toDoObjectItem.setReminderTime(dueDate);
                    toDoObjectItem.setArchived(true);

                    taskDao.updateTask(toDoObjectItem);

                    // The current reminder is canceled with the dao and its getHour value before
                    // that row is deleted.
                    Alarm oldAlarm = taskDao.getActiveReminder(toDoObjectItem, false);
                    if (oldAlarm != null) {
                        ReminderScheduler.cancelReminder(context, taskDao, oldAlarm.getHour());
                        taskDao.deleteReminder(oldAlarm.getHour());
                    }

                    // A due date of today gets no new reminder, though the old one is still
                    // removed; due tomorrow with the 08:00 setting schedules one for tomorrow at
                    // 8:00.
                    if (reminderEnabled && !TaskUtils.isToday(calendar.getTime())) {
                        Alarm alarm = new Alarm();
                        alarm.setMinute(toDoObjectItem.getCategoryId());
                        Calendar calendar1 = Calendar.getInstance();
                        calendar1.setTimeInMillis(dueDate);
                        calendar1.set(Calendar.HOUR_OF_DAY, hour);
                        calendar1.set(Calendar.MINUTE, minute);
                        alarm.setTimestampMillis(calendar1.getTimeInMillis());
                        // The value insertReminder returns is stored with setHour, and later
                        // cancels and deletes pass getHour back to the dao.
                        alarm.setHour(taskDao.insertReminder(toDoObjectItem, alarm.getTimestampMillis(), false, false));
                        ReminderScheduler.scheduleAlarm(context, toDoObjectItem, alarm);
                    }

                    // After saving, the today notification, the adapter if set, and the widgets
                    // are refreshed.
                    TaskNotifications.showTodayNotification(context);
                    if (adapter != null) {
                        adapter.onTasksChanged();
                    }
                    WidgetRefresher.broadcastRefreshContent(context);
                    TaskUtils.refreshWidgets(context);

                    dismiss();
                } else if (requestCode == 6) {
                    TaskDao taskDao = TaskDao.getInstance(context);
                    Task2 toDoObjectItem = taskDao.getTask(taskId);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(calendarPicker.getSelectedDate());
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    long dueDate = calendar.getTimeInMillis();
                    toDoObjectItem.setReminderTime(dueDate);
                    toDoObjectItem.setArchived(true);

                    // A due date before a set start date (getModifiedAt) is rejected; the return
                    // comes before updateTask, so nothing is saved even though the in-memory task
                    // was changed.
                    if (toDoObjectItem.getModifiedAt() > 0 && toDoObjectItem.getModifiedAt() > toDoObjectItem.getReminderTime()) {
                        Toast.makeText(context, "Due date can't be before Start date", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    taskDao.updateTask(toDoObjectItem);

                    // With reminders on, the due reminder is always replaced, and an existing one
                    // passes its hour and minute on, so a reminder at 18:30 stays at 18:30 on the
                    // new day.
                    if (reminderEnabled) {
                        Alarm endAlarm = taskDao.getActiveReminder(toDoObjectItem, false);
                        if (endAlarm != null) {
                            ReminderScheduler.cancelReminder(context, taskDao, endAlarm.getHour());
                            taskDao.deleteReminder(endAlarm.getHour());
                            Calendar c1 = Calendar.getInstance();
                            c1.setTimeInMillis(endAlarm.getTimestampMillis());
                            hour = c1.get(Calendar.HOUR_OF_DAY);
                            minute = c1.get(Calendar.MINUTE);
                        }

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Any shown notification whose id is the task's getCategoryId is cleared
                        // before the new reminder is scheduled.
                        notificationManager.cancel(toDoObjectItem.getCategoryId());

                        Alarm alarm = new Alarm();
                        alarm.setMinute(toDoObjectItem.getCategoryId());
                        Calendar calendar1 = Calendar.getInstance();
                        calendar1.setTimeInMillis(dueDate);
                        calendar1.set(Calendar.HOUR_OF_DAY, hour);
                        calendar1.set(Calendar.MINUTE, minute);
                        alarm.setTimestampMillis(calendar1.getTimeInMillis());
                        alarm.setHour(taskDao.insertReminder(toDoObjectItem, alarm.getTimestampMillis(), false, false));
                        ReminderScheduler.scheduleAlarm(context, toDoObjectItem, alarm);
                    }

                    // An account id above 0 starts a sync for the task; the default -1 skips it.
                    int activeAccountId = settings.getInt("CURRENT_ACCOUNT_ID", -1);

                    TaskNotifications.showTodayNotification(context);

                    // The dao is released once its last use in this branch is done.
                    taskDao.release();
                    if (adapter != null) {
                        adapter.onTasksChanged();
                    }
                    WidgetRefresher.broadcastRefreshContent(context);

                    if (activeAccountId > 0) {
                        Intent intent = new Intent(context, TasksWebService.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("ENTITY_ID", toDoObjectItem.getCategoryId());
                        intent.putExtra("TYPE", 1);
                        TasksWebService.startSync(context, intent);
                    }

                    TaskUtils.refreshWidgets(context);

                    dismiss();
                } else if (requestCode == 11) {
                    TaskDao taskDao = TaskDao.getInstance(context);
                    Task2 toDoObjectItem = taskDao.getTask(taskId);
                    // This keeps the span between start and due. The new due date is the new start
                    // plus daysDiff; if getInclusiveDayCount returns 3, a start of Mar 10 gives a
                    // due date of Mar 12.
                    int daysDiff = 0;
                    // With no start date set, daysDiff stays 0 and the due date is the picked day
                    // itself.
                    if (toDoObjectItem.getModifiedAt() > 0) {
                        daysDiff = TaskUtils.getInclusiveDayCount(toDoObjectItem.getModifiedAt(), toDoObjectItem.getReminderTime()) - 1;
                    }
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(calendarPicker.getSelectedDate());
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    long startDate = calendar.getTimeInMillis();
                    // The picked day becomes the start, then the calendar advances by daysDiff to
                    // give the due date.
                    toDoObjectItem.setModifiedAt(startDate);
                    calendar.add(Calendar.DAY_OF_MONTH, daysDiff);
                    long endDate = calendar.getTimeInMillis();
                    toDoObjectItem.setReminderTime(endDate);
                    toDoObjectItem.setArchived(true);

                    // The same start-before-due check as code 6 guards the shifted dates before
                    // anything is saved.
                    if (toDoObjectItem.getModifiedAt() > 0 && toDoObjectItem.getModifiedAt() > toDoObjectItem.getReminderTime()) {
                        Toast.makeText(context, "Due date can't be before Start date", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    taskDao.updateTask(toDoObjectItem);

                    // With reminders on, both reminders are rebuilt: the start one is removed, the
                    // due one is removed with its time of day kept, and new ones are inserted at
                    // endDate and startDate at that time.
                    if (reminderEnabled) {
                        Alarm startAlarm = taskDao.getActiveReminder(toDoObjectItem, true);
                        if (startAlarm != null) {
                            ReminderScheduler.cancelReminder(context, taskDao, startAlarm.getHour());
                            taskDao.deleteReminder(startAlarm.getHour());
                        }

                        Alarm endAlarm = taskDao.getActiveReminder(toDoObjectItem, false);
                        if (endAlarm != null) {
                            ReminderScheduler.cancelReminder(context, taskDao, endAlarm.getHour());
                            taskDao.deleteReminder(endAlarm.getHour());
                            Calendar c1 = Calendar.getInstance();
                            c1.setTimeInMillis(endAlarm.getTimestampMillis());
                            hour = c1.get(Calendar.HOUR_OF_DAY);
                            minute = c1.get(Calendar.MINUTE);
                        }

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(toDoObjectItem.getCategoryId());

                        Alarm alarm = new Alarm();
                        alarm.setMinute(toDoObjectItem.getCategoryId());
                        Calendar calendar1 = Calendar.getInstance();
                        calendar1.setTimeInMillis(endDate);
                        calendar1.set(Calendar.HOUR_OF_DAY, hour);
                        calendar1.set(Calendar.MINUTE, minute);
                        alarm.setTimestampMillis(calendar1.getTimeInMillis());
                        alarm.setHour(taskDao.insertReminder(toDoObjectItem, alarm.getTimestampMillis(), false, false));
                        ReminderScheduler.scheduleAlarm(context, toDoObjectItem, alarm);

                        // The start reminder is flagged repeating and inserted with true as the
                        // last argument, matching the true used to look up the old start reminder.
                        alarm = new Alarm();
                        alarm.setMinute(toDoObjectItem.getCategoryId());
                        alarm.setRepeating(true);
                        calendar1 = Calendar.getInstance();
                        calendar1.setTimeInMillis(startDate);
                        calendar1.set(Calendar.HOUR_OF_DAY, hour);
                        calendar1.set(Calendar.MINUTE, minute);
                        alarm.setTimestampMillis(calendar1.getTimeInMillis());
                        alarm.setHour(taskDao.insertReminder(toDoObjectItem, alarm.getTimestampMillis(), false, true));
                        ReminderScheduler.scheduleAlarm(context, toDoObjectItem, alarm);
                    }

                    int activeAccountId = settings.getInt("CURRENT_ACCOUNT_ID", -1);

                    TaskNotifications.showTodayNotification(context);

                    if (adapter != null) {
                        adapter.onTasksChanged();
                    }
                    WidgetRefresher.broadcastRefreshContent(context);

                    if (activeAccountId > 0) {
                        Intent intent = new Intent(context, TasksWebService.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("ENTITY_ID", toDoObjectItem.getCategoryId());
                        intent.putExtra("TYPE", 1);
                        TasksWebService.startSync(context, intent);
                    }

                    TaskUtils.refreshWidgets(context);

                    dismiss();
                } else if (requestCode == 7 || requestCode == 12 || requestCode == 13) {
                    Date pickedDate = calendarPicker.getSelectedDate();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(pickedDate);
                    if (listener != null) {
                        listener.onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), requestCode);
                    }
                    dismiss();
                } else if (requestCode == 8) {
                    Date pickedDate = calendarPicker.getSelectedDate();
                    TaskDao taskDao = TaskDao.getInstance(context);
                    Task2 toDoObjectItem = taskDao.getTask(taskId);
                    Alarm alarm = taskDao.getActiveReminder(toDoObjectItem, false);
                    if (alarm != null) {
                        // An existing reminder keeps its own time of day on the picked date. Only a
                        // new one gets the configured hour and minute.
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(alarm.getTimestampMillis());
                        Calendar picked = Calendar.getInstance();
                        picked.setTime(pickedDate);
                        c.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
                        alarm.setTimestampMillis(c.getTimeInMillis());
                        alarm.setMinute(taskId);
                        taskDao.updateReminder(alarm);
                    } else {
                        alarm = new Alarm();
                        // A new reminder gets the picked day at the configured time, such as 8:00
                        // with the default setting.
                        Calendar c = Calendar.getInstance();
                        c.setTime(pickedDate);
                        c.set(Calendar.HOUR_OF_DAY, hour);
                        c.set(Calendar.MINUTE, minute);
                        alarm.setTimestampMillis(c.getTimeInMillis());
                        alarm.setMinute(taskId);
                        alarm.setHour(taskDao.insertReminder(toDoObjectItem, c.getTimeInMillis(), false, false));
                    }
                    // Both paths schedule the reminder; an existing one was first updated in the
                    // dao.
                    ReminderScheduler.scheduleAlarm(context, toDoObjectItem, alarm);
                    taskDao.release();
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(pickedDate);

                    if (adapter != null) {
                        adapter.onTasksChanged();
                    }

                    dismiss();
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(calendarPicker.getSelectedDate());
                    if (listener != null) {
                        listener.onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), requestCode);
                    }
                    dismiss();
                }
            }
        });
        // With both the fragment and the builder non-cancelable, back presses and outside taps
        // leave it open; only the buttons close it.
        setCancelable(false);
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // The adapter, if set, is refreshed on cancel as well.
                if (adapter != null) {
                    adapter.onTasksChanged();
                }

                // Codes 9 and 10 report -1 for year, month and day, values a real pick never
                // gives. The listener comes from the activity, not the field, so the activity must
                // implement the expected interface or the cast throws ClassCastException.
                if (requestCode == 9 || requestCode == 10) {
                    DateSelectedListener listener;
                    if (isTablet) {
                        ItemClickListener itemClickListener = (ItemClickListener) activity;
                        listener = (DateSelectedListener) itemClickListener.getDateSelectedListener();
                    } else {
                        listener = (DateSelectedListener) activity;
                    }
                    listener.onDateSelected(-1, -1, -1, requestCode);
                }
                dismiss();
            }
        });
        return builder.create();
    }
}
