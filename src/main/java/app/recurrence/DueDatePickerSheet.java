/*
 * Shows a bottom sheet where the user picks a day on a calendar and, unless the time row is
 * hidden, a time of day from preset buttons or a time dialog. One of three static factories packs
 * the timestamp, request code and entity id into the arguments and attaches one listener. onCreate
 * reads those arguments back. onCreateView builds the quick-pick buttons and the calendar and
 * seeds the highlights. onResume reselects the stored day and installs a cell-click highlighter.
 * onCreateDialog pins Save and Cancel buttons to the bottom of the sheet. Save runs saveSelection,
 * which branches on the request code: some codes only report the chosen date or date-time to a
 * listener, while others load the task, rewrite its dates and reminders, start sync or repeat
 * services and refresh notifications and widgets.
 */
package app.recurrence;

import app.listeners.DateSelectedListener;
import app.listeners.DateTimeSelectedListener;
import app.listeners.RefreshListener;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import app.notify.ReminderScheduler;
import app.notify.TaskNotifications;
import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;
import app.tasks.db.Alarm;
import app.tasks.db.TaskDao;
import app.tasks.db.Task2;

import com.taltano.tasks.R;
import com.taltano.tasks.service.RepeatingTaskService;
import com.taltano.tasks.service.TasksWebService;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.squareup.timessquare.CalendarPickerView;

import java.util.Calendar;
import java.util.Date;

/**
 * Implements OnTimeSetListener so that the dialog opened by the custom time button reports its
 * result back to onTimeSet on this same fragment.
 */
public class DueDatePickerSheet extends BottomSheetDialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * Captured in onAttach and used everywhere after it for resources, colors, the DAO, services
     * and toasts, so nothing here may run before the fragment is attached.
     */
    private Context context;
    private CalendarPickerView calendarView;
    /**
     * The four quick-pick date buttons share one highlight scheme: a check icon tinted with the
     * accent plus accent text means selected, while a transparent tint plus defaultTextColors
     * means not selected.
     */
    private MaterialButton todayButton;
    private MaterialButton tomorrowButton;
    private MaterialButton laterButton;
    private MaterialButton nextButton;
    /**
     * The time buttons use the same highlight scheme as the date buttons and write selectedHour
     * and selectedMinute, which only request codes 14 and 15 read back.
     */
    private MaterialButton morningButton;
    private MaterialButton afternoonButton;
    private MaterialButton eveningButton;
    private MaterialButton customTimeButton;
    /**
     * Not part of the fragment view; both are looked up in the save_dialog_buttons layout that
     * onShow inflates, so they stay null until the dialog is shown.
     */
    private MaterialButton saveButton;
    private MaterialButton cancelButton;

    /**
     * Reads back as -1 when the factory left it out (code 0 or below); it chooses the
     * saveSelection branch, widens the calendar for 11 and 13, and makes Cancel refresh for 5.
     */
    private int requestCode;
    /**
     * Stays -1 for sheets made by newDateSheet, which never stores an entity id; the task branches
     * load the task by this id.
     */
    private int entityId;
    /**
     * Initial selection in milliseconds, -1 when absent; for codes 11 and 13 without one,
     * onCreateView sets it to the current time so that today gets preselected.
     */
    private long timestamp;
    /**
     * Start of the first day of the month that holds the calendar's lower bound; a timestamp below
     * it is neither highlighted nor reselected, since the calendar cannot show that day.
     */
    private long minMillis;

    /**
     * Resolved from the theme's colorAccent attribute in onCreate and wrapped as accentColors for
     * the highlight calls.
     */
    private int accentColor;
    /**
     * Taken from morningButton before any highlight is applied, so it holds the plain text color
     * used to un-highlight every other button.
     */
    private ColorStateList defaultTextColors;
    private ColorStateList accentColors;
    private LinearLayout timeSelectionLayout;
    /**
     * Set to true by newRefreshSheet and newDateSheet; the time row is then removed from the
     * layout, and selectedHour and selectedMinute go unused.
     */
    private boolean hideTimeSelection;

    private SharedPreferences preferences;
    /**
     * Each factory sets only one of these three listeners. They live in fields, not in the
     * arguments bundle, so a fragment rebuilt from its arguments starts with them null unless they
     * are set again.
     */
    private DateSelectedListener dateListener;
    private DateTimeSelectedListener dateTimeListener;
    private RefreshListener refreshListener;

    /**
     * The year, month and day are written by the quick-pick buttons but replaced from the calendar
     * in the 14/15 branch; the month is zero-based, as Calendar reports it.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    /**
     * Defaults to 0:00 unless the initial timestamp, a preset button or onTimeSet has changed it.
     */
    private int selectedHour;
    private int selectedMinute;

    /**
     * Builds a sheet with the time row visible and a date-time listener; only saveSelection's
     * 14/15 branch calls that listener.
     */
    public static DueDatePickerSheet newDateTimeSheet(final long timestamp,
                                                      final int requestCode,
                                                      final int entityId,
                                                      final DateTimeSelectedListener listener) {
        DueDatePickerSheet dueDatePickerSheet = new DueDatePickerSheet();
        Bundle args = new Bundle();
        // A code of 0 or below is left out, so onCreate reads -1 and saveSelection falls through
        // to its last branch.
        if (requestCode > 0) {
            args.putInt("CODE", requestCode);
        }
        args.putInt("ENTITY_ID", entityId);
        // A timestamp of 0 or below is left out; onCreate then reads -1, which skips the
        // preselection in both onCreateView and onResume.
        if (timestamp > 0) {
            args.putLong("TIMESTAMP", timestamp);
        }
        dueDatePickerSheet.setArguments(args);
        dueDatePickerSheet.setDateTimeListener(listener);
        return dueDatePickerSheet;
    }

    /**
     * Same arguments as newDateTimeSheet, but with the time row hidden and a refresh listener,
     * which the task-editing branches and Cancel with code 5 call.
     */
    public static DueDatePickerSheet newRefreshSheet(final long timestamp,
                                                     final int requestCode,
                                                     final int entityId,
                                                     final RefreshListener listener) {
        DueDatePickerSheet dueDatePickerSheet = new DueDatePickerSheet();
        Bundle args = new Bundle();
        if (requestCode > 0) {
            args.putInt("CODE", requestCode);
        }
        if (timestamp > 0) {
            args.putLong("TIMESTAMP", timestamp);
        }
        args.putInt("ENTITY_ID", entityId);
        args.putBoolean("HIDE_TIME_SELECTION", true);
        dueDatePickerSheet.setArguments(args);
        dueDatePickerSheet.setRefreshListener(listener);
        return dueDatePickerSheet;
    }

    /**
     * Stores no entity id, so this sheet suits only the codes that report a date and never load a
     * task.
     */
    public static DueDatePickerSheet newDateSheet(final long timestamp,
                                                  final int requestCode,
                                                  final DateSelectedListener listener) {
        DueDatePickerSheet dueDatePickerSheet = new DueDatePickerSheet();
        Bundle args = new Bundle();
        if (requestCode > 0) {
            args.putInt("CODE", requestCode);
        }
        if (timestamp > 0) {
            args.putLong("TIMESTAMP", timestamp);
        }
        args.putBoolean("HIDE_TIME_SELECTION", true);
        dueDatePickerSheet.setArguments(args);
        dueDatePickerSheet.setDateListener(listener);
        return dueDatePickerSheet;
    }

    /**
     * Reads the settings first because several branches need them. The default reminder time
     * "08:00" splits on the colon into hour 8 and minute 0. Branches 6 and 11 overwrite these with
     * the time of an existing reminder. In every branch, a calendar with no selected date leaves
     * the Calendar at the current moment.
     */
    private void saveSelection() {
        int currentAccountId = preferences.getInt("CURRENT_ACCOUNT_ID", -1);
        final boolean remindersEnabled = preferences.getBoolean("REMINDERS", true);
        String reminderTime = preferences.getString("REMINDERS_TIME", "08:00");
        int hour = Integer.parseInt(reminderTime.split(":")[0]);
        int minute = Integer.parseInt(reminderTime.split(":")[1]);
        // Reports the calendar's day together with the time row's hour and minute; for example, a
        // selected day plus the afternoon button passes 13 and 0 as the time.
        if ((requestCode == 14) ||
            (requestCode == 15)) {
            final Calendar selectedDate = Calendar.getInstance();
            Date date = calendarView.getSelectedDate();
            if (date != null) {
                selectedDate.setTime(date);
            }
            selectedYear = selectedDate.get(Calendar.YEAR);
            selectedMonth = selectedDate.get(Calendar.MONTH);
            selectedDay = selectedDate.get(Calendar.DAY_OF_MONTH);
            if (dateTimeListener != null) {
                dateTimeListener.onDateTimeSelected(selectedYear,
                    selectedMonth,
                    selectedDay,
                    selectedHour,
                    selectedMinute,
                    requestCode,
                    entityId);
            } else {
                // The sheet is dismissed even when no listener is set, so the selection is logged
                // and lost.
                TaskUtils.logError("No DateTime selected listener set!");
            }
            dismiss();
        } else if ((requestCode == 7) ||
            (requestCode == 12) ||
            (requestCode == 13)) {
            final Calendar selectedDate = Calendar.getInstance();
            Date date = calendarView.getSelectedDate();
            if (date != null) {
                selectedDate.setTime(date);
            }
            if (dateListener != null) {
                dateListener.onDateSelected(selectedDate.get(Calendar.YEAR),
                    selectedDate.get(Calendar.MONTH),
                    selectedDate.get(Calendar.DAY_OF_MONTH),
                    requestCode);
            } else {
                TaskUtils.logError("No Date Selected Listener set!");
            }
            dismiss();
        } else if (requestCode == 5) {
            TaskDao taskDao = TaskDao.getInstance(context);
            Task2 task2 = taskDao.getTask(entityId);
            // Kept before the task is overwritten, so that the repeat check further down can
            // compare the old day with the new one.
            long startDate = task2.getReminderTime();
            final Calendar calendar = Calendar.getInstance();
            Date date = calendarView.getSelectedDate();
            if (date != null) {
                calendar.setTime(date);
            }
            // Clears hour, minute and second but not milliseconds, so the stored value keeps the
            // millisecond field of whichever source set the Calendar.
            calendar.set(Calendar.HOUR_OF_DAY, 00);
            calendar.set(Calendar.MINUTE, 00);
            calendar.set(Calendar.SECOND, 00);
            task2.setReminderTime(calendar.getTimeInMillis());
            task2.setArchived(true);
            taskDao.updateTask(task2);
            // Picking today skips rescheduling, even when reminders are on.
            if (remindersEnabled && !TaskUtils.isToday(calendar.getTime())) {
                ReminderScheduler.rescheduleTask(context, taskDao, task2, false);
            }
            // The -1 default of CURRENT_ACCOUNT_ID, or any value of 0 or below, skips the sync.
            if (currentAccountId > 0) {
                Intent intent = new Intent(context, TasksWebService.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("ENTITY_ID", task2.getCategoryId());
                intent.putExtra("TYPE", 1);
                TasksWebService.startSync(context, intent);
            }
            if (task2.getRepeatType() > 0) {
                // Queues the repeat service only when the day really moved; the extras carry the
                // new and old year and day-of-year, for example day 45 as the new day and day 40
                // as the old one.
                if (!TaskUtils.isSameDay(task2.getReminderTime(), startDate)) {
                    Intent repeatIntent = new Intent(getContext(), RepeatingTaskService.class);
                    repeatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    repeatIntent.putExtra("TASK_ID", task2.getCategoryId());
                    repeatIntent.putExtra("TYPE", 4);
                    Calendar dueDateCalendar = Calendar.getInstance();
                    dueDateCalendar.setTimeInMillis(task2.getReminderTime());
                    Calendar startDateCalendar = Calendar.getInstance();
                    startDateCalendar.setTimeInMillis(startDate);
                    repeatIntent.putExtra("YEAR", dueDateCalendar.get(Calendar.YEAR));
                    repeatIntent.putExtra("DAY_IN_YEAR", dueDateCalendar.get(Calendar.DAY_OF_YEAR));
                    repeatIntent.putExtra("OLD_YEAR", startDateCalendar.get(Calendar.YEAR));
                    repeatIntent.putExtra("OLD_DAY_IN_YEAR", startDateCalendar.get(Calendar.DAY_OF_YEAR));
                    RepeatingTaskService.enqueue(getContext(), repeatIntent);
                }
            }
            // After the task is saved, the today notification, the caller's listener and the
            // widgets are refreshed, and only then is the sheet dismissed.
            TaskNotifications.showTodayNotification(context);
            if (refreshListener != null) {
                refreshListener.onTasksChanged();
            }
            WidgetRefresher.broadcastRefreshContent(context);
            TaskUtils.refreshWidgets(context);
            dismiss();
        } else if (requestCode == 6) {
            TaskDao taskDao = TaskDao.getInstance(context);
            Task2 task2 = taskDao.getTask(entityId);
            final Calendar calendar = Calendar.getInstance();
            Date date = calendarView.getSelectedDate();
            if (date != null) {
                calendar.setTime(date);
            }
            calendar.set(Calendar.HOUR_OF_DAY, 00);
            calendar.set(Calendar.MINUTE, 00);
            calendar.set(Calendar.SECOND, 00);
            task2.setReminderTime(calendar.getTimeInMillis());
            task2.setArchived(true);
            // The task object has already been changed in memory but is not saved, and the sheet
            // stays open. For example, a start at noon on the picked day is after that day's
            // midnight, so the save is rejected.
            if (task2.getModifiedAt() > 0 && task2.getModifiedAt() > task2.getReminderTime()) {
                Toast.makeText(context, "Due date can't be before Start date", Toast.LENGTH_SHORT).show();
                return;
            }
            taskDao.updateTask(task2);
            // When reminders are off, the old reminder is left in place and no new one is created.
            if (remindersEnabled) {
                Alarm reminder = taskDao.getActiveReminder(task2, false);
                if (reminder != null) {
                    ReminderScheduler.cancelReminder(context, taskDao, reminder.getHour());
                    taskDao.deleteReminder(reminder.getHour());
                    Calendar reminderDateTime = Calendar.getInstance();
                    reminderDateTime.setTimeInMillis(reminder.getTimestampMillis());
                    // Carries the old reminder's time of day over to the new day: a reminder at
                    // 18:30 moves to 18:30 on the picked day; without one, the preference time
                    // (8:00 by default) is used.
                    hour = reminderDateTime.get(Calendar.HOUR_OF_DAY);
                    minute = reminderDateTime.get(Calendar.MINUTE);
                }
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Clears any posted notification whose id equals the task's getCategoryId value
                // before the new reminder is scheduled.
                notificationManager.cancel(task2.getCategoryId());
                Alarm newReminder = new Alarm();
                newReminder.setMinute(task2.getCategoryId());
                Calendar reminderDateTime = Calendar.getInstance();
                reminderDateTime.setTimeInMillis(calendar.getTimeInMillis());
                reminderDateTime.set(Calendar.HOUR_OF_DAY, hour);
                reminderDateTime.set(Calendar.MINUTE, minute);
                newReminder.setTimestampMillis(reminderDateTime.getTimeInMillis());
                int rowsAffected = taskDao.insertReminder(task2,
                    newReminder.getTimestampMillis(),
                    false,
                    false);
                // setHour holds the value that cancelReminder and deleteReminder are given above,
                // so it is filled from insertReminder's result before the alarm is scheduled.
                newReminder.setHour(rowsAffected);
                ReminderScheduler.scheduleAlarm(context, task2, newReminder);
            }
            TaskNotifications.showTodayNotification(context);
            if (refreshListener != null) {
                refreshListener.onTasksChanged();
            }
            WidgetRefresher.broadcastRefreshContent(context);
            if (currentAccountId > 0) {
                Intent intent = new Intent(context, TasksWebService.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("ENTITY_ID", task2.getCategoryId());
                intent.putExtra("TYPE", 1);
                TasksWebService.startSync(context, intent);
            }
            TaskUtils.refreshWidgets(context);
            dismiss();
        } else if (requestCode == 11) {
            TaskDao taskDao = TaskDao.getInstance(context);
            // Stays 0 when the task has no positive start value, so the new due day equals the new
            // start day.
            int rolloverDays = 0;
            Task2 task2 = taskDao.getTask(entityId);
            if (task2.getModifiedAt() > 0) {
                // One less than getInclusiveDayCount's result; for example, a result of 3 puts the
                // new due day two days after the picked start day.
                rolloverDays = TaskUtils.getInclusiveDayCount(task2.getModifiedAt(), task2.getReminderTime()) - 1;
            }
            final Calendar calendar = Calendar.getInstance();
            Date date = calendarView.getSelectedDate();
            if (date != null) {
                calendar.setTime(date);
            }
            calendar.set(Calendar.HOUR_OF_DAY, 00);
            calendar.set(Calendar.MINUTE, 00);
            calendar.set(Calendar.SECOND, 00);
            // Holds the new start value despite its name, and oldDueDate likewise holds the new
            // due value; both are reused below when the reminders are rebuilt.
            long oldStartDate = calendar.getTimeInMillis();
            task2.setModifiedAt(oldStartDate);
            calendar.add(Calendar.DATE, rolloverDays);
            long oldDueDate = calendar.getTimeInMillis();
            task2.setReminderTime(oldDueDate);
            task2.setArchived(true);
            // The start was just set to the picked midnight, so this check can only fail when
            // rolloverDays is negative, that is, when getInclusiveDayCount returned 0 or less.
            if (task2.getModifiedAt() > 0 && task2.getModifiedAt() > task2.getReminderTime()) {
                Toast.makeText(context, "Due date can't be before Start date", Toast.LENGTH_SHORT).show();
                return;
            }
            taskDao.updateTask(task2);
            if (remindersEnabled) {
                // The start reminder (flag true) is cancelled and dropped without keeping its
                // time; only the due reminder's time of day carries over to both new reminders.
                Alarm start = taskDao.getActiveReminder(task2, true);
                if (start != null) {
                    ReminderScheduler.cancelReminder(context, taskDao, start.getHour());
                    taskDao.deleteReminder(start.getHour());
                }
                Alarm reminder = taskDao.getActiveReminder(task2, false);
                if (reminder != null) {
                    ReminderScheduler.cancelReminder(context, taskDao, reminder.getHour());
                    taskDao.deleteReminder(reminder.getHour());
                    Calendar reminderDateTime = Calendar.getInstance();
                    reminderDateTime.setTimeInMillis(reminder.getTimestampMillis());
                    hour = reminderDateTime.get(Calendar.HOUR_OF_DAY);
                    minute = reminderDateTime.get(Calendar.MINUTE);
                }
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(task2.getCategoryId());
                Alarm newReminder = new Alarm();
                newReminder.setMinute(task2.getCategoryId());
                Calendar reminderDateTime = Calendar.getInstance();
                reminderDateTime.setTimeInMillis(oldDueDate);
                reminderDateTime.set(Calendar.HOUR_OF_DAY, hour);
                reminderDateTime.set(Calendar.MINUTE, minute);
                newReminder.setTimestampMillis(reminderDateTime.getTimeInMillis());
                int rowsAffected = taskDao.insertReminder(task2,
                    newReminder.getTimestampMillis(),
                    false,
                    false);
                newReminder.setHour(rowsAffected);
                ReminderScheduler.scheduleAlarm(context, task2, newReminder);
                // The new start reminder is marked repeating and inserted with the last flag set
                // to true, at the carried-over hour and minute on the new start day.
                Alarm newStart = new Alarm();
                newStart.setMinute(task2.getCategoryId());
                newStart.setRepeating(true);
                Calendar startDateTime = Calendar.getInstance();
                startDateTime.setTimeInMillis(oldStartDate);
                startDateTime.set(Calendar.HOUR_OF_DAY, hour);
                startDateTime.set(Calendar.MINUTE, minute);
                newStart.setTimestampMillis(startDateTime.getTimeInMillis());
                int newRow = taskDao.insertReminder(task2,
                    newStart.getTimestampMillis(),
                    false,
                    true);
                newStart.setHour(newRow);
                ReminderScheduler.scheduleAlarm(context, task2, newStart);
            }
            TaskNotifications.showTodayNotification(context);
            if (refreshListener != null) {
                refreshListener.onTasksChanged();
            }
            WidgetRefresher.broadcastRefreshContent(context);
            if (currentAccountId > 0) {
                Intent intent = new Intent(context, TasksWebService.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("ENTITY_ID", task2.getCategoryId());
                intent.putExtra("TYPE", 1);
                TasksWebService.startSync(context, intent);
            }
            TaskUtils.refreshWidgets(context);
            dismiss();
        } else if (requestCode == 8) {
            Date date = calendarView.getSelectedDate();
            TaskDao taskDao = TaskDao.getInstance(context);
            Task2 task2 = taskDao.getTask(entityId);
            Alarm reminder = taskDao.getActiveReminder(task2, false);
            if (reminder != null) {
                // An existing reminder takes the picked Date's value as it is, with no hour or
                // minute applied, unlike a new reminder, which gets the preference time.
                if (date != null) {
                    reminder.setTimestampMillis(date.getTime());
                }
                reminder.setMinute(entityId);
                taskDao.updateReminder(reminder);
            }
            else {
                // With no active reminder, a new one is created on the picked day at the
                // preference time, and insertReminder's result is stored through setHour before
                // scheduling.
                reminder = new Alarm();
                Calendar reminderDateTime = Calendar.getInstance();
                if (date != null) {
                    reminderDateTime.setTime(date);
                }
                reminderDateTime.set(Calendar.HOUR_OF_DAY, hour);
                reminderDateTime.set(Calendar.MINUTE, minute);
                reminder.setTimestampMillis(reminderDateTime.getTimeInMillis());
                reminder.setMinute(entityId);
                int rowsAffected = taskDao.insertReminder(task2,
                    reminderDateTime.getTimeInMillis(),
                    false,
                    false);
                reminder.setHour(rowsAffected);
            }
            ReminderScheduler.scheduleAlarm(context, task2, reminder);
            Calendar dueDateSelection = Calendar.getInstance();
            if (date != null) {
                dueDateSelection.setTime(date);
            }
            if (refreshListener != null) {
                refreshListener.onTasksChanged();
            }
            dismiss();
        } else {
            final Calendar selectedDate = Calendar.getInstance();
            Date date = calendarView.getSelectedDate();
            if (date != null) {
                selectedDate.setTime(date);
            }
            if (dateListener != null) {
                dateListener.onDateSelected(selectedDate.get(Calendar.YEAR),
                    selectedDate.get(Calendar.MONTH),
                    selectedDate.get(Calendar.DAY_OF_MONTH),
                    requestCode);
            }
            dismiss();
        }
    }

    /**
     * True when cellDate falls on the same calendar day as now plus getDaysUntilMonday days; the
     * cell-click interceptor uses it to highlight nextButton.
     */
    private boolean isNextButtonDate(long cellDate) {
        int offset = TaskUtils.getDaysUntilMonday();
        Calendar nextDate = Calendar.getInstance();
        nextDate.add(Calendar.DATE, offset);

        Calendar newDate = Calendar.getInstance();
        newDate.setTimeInMillis(cellDate);

        return TaskUtils.isSameCalendarDay(nextDate, newDate);
    }

    /**
     * Same test for the getDaysUntilSaturday offset. The interceptor checks it before
     * isNextButtonDate, so laterButton wins whenever both match.
     */
    private boolean isLaterButtonDate(long cellDate) {
        int offset = TaskUtils.getDaysUntilSaturday();
        Calendar nextDate = Calendar.getInstance();
        nextDate.add(Calendar.DATE, offset);

        Calendar newDate = Calendar.getInstance();
        newDate.setTimeInMillis(cellDate);

        return TaskUtils.isSameCalendarDay(nextDate, newDate);
    }

    public void setDateListener(DateSelectedListener listener) {
        dateListener = listener;
    }

    public void setDateTimeListener(DateTimeSelectedListener listener) { dateTimeListener = listener; }

    public void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * Stores the context that onCreate and the view code need, and that saveSelection later uses
     * for the DAO and the services.
     */
    @Override
    public void onAttach(Context mContext) {
        super.onAttach(mContext);
        context = mContext;
    }

    /**
     * Reads arguments with -1 and false defaults. With no arguments at all, the fields keep Java's
     * zeros, so requestCode 0 leads to the last branch of saveSelection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AgendaTheme);
        if (getArguments() != null) {
            timestamp = getArguments().getLong("TIMESTAMP", -1);
            requestCode = getArguments().getInt("CODE", -1);
            entityId = getArguments().getInt("ENTITY_ID", -1);
            hideTimeSelection = getArguments().getBoolean("HIDE_TIME_SELECTION", false);
        }
        preferences = TaskUtils.getSettingsPreferences(getContext());
        TypedValue typedValue = new TypedValue();
        // Resolving the attribute with references followed leaves the color itself in data, which
        // ColorStateList.valueOf wraps as one color for all states.
        context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        accentColor = typedValue.data;
        accentColors = ColorStateList.valueOf(accentColor);
    }

    /**
     * Returns a sheet that cannot be dragged. The Save and Cancel buttons are added only once the
     * dialog is shown, because they sit in the bottom-sheet container rather than in the
     * fragment's own layout.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.getBehavior().setState(3);
        dialog.getBehavior().setDraggable(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final CoordinatorLayout contentLayout = dialog.findViewById(R.id.time_picker_layout);
                final FrameLayout bottomSheetLayout = dialog.findViewById(R.id.design_bottom_sheet);
                // When the content layout cannot be found, the sheet closes at once and no buttons
                // are added.
                if (contentLayout == null) {
                    dismiss();
                    return;
                }

                // Inflated without a parent so that the FrameLayout parameters given to addView,
                // which pin it to the bottom with side margins, are the ones used.
                final View buttonsLayout = LayoutInflater.from(getActivity()).inflate(R.layout.save_dialog_buttons, null);
                FrameLayout.LayoutParams bottomButtonLayoutLayoutParams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                bottomButtonLayoutLayoutParams.gravity = Gravity.BOTTOM;
                bottomButtonLayoutLayoutParams.leftMargin = bottomButtonLayoutLayoutParams.rightMargin =
                    (int) getResources().getDimension(R.dimen.padding_extra_eight);
                bottomSheetLayout.addView(buttonsLayout, bottomButtonLayoutLayoutParams);

                // Keep the sheet content above the pinned buttons once their height is known
                buttonsLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Measuring with UNSPECIFIED yields the row's natural height; that height
                        // becomes the content's bottom margin, and requestLayout applies it.
                        buttonsLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                        ((FrameLayout.LayoutParams)contentLayout.getLayoutParams()).setMargins(
                            0,
                            0,
                            0,
                            buttonsLayout.getMeasuredHeight());

                        bottomSheetLayout.requestLayout();
                    }
                });

                saveButton = buttonsLayout.findViewById(R.id.save_button);
                cancelButton = buttonsLayout.findViewById(R.id.cancel_button);

                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveSelection();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel with code 5 still calls the refresh listener even though nothing
                        // was saved; every other code just closes.
                        if (requestCode == 5 && refreshListener != null) {
                            refreshListener.onTasksChanged();
                        }
                        dismiss();
                    }
                });
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.time_picker, container, false);

        todayButton = view.findViewById(R.id.today_button);
        // Every button carries the check icon from the start but tinted transparent, so a
        // highlight only changes the tint and the text color, never the layout.
        todayButton.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white_24dp));
        todayButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context, android.R.color.transparent)));
        todayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each quick-pick click stores the day in the selected fields, moves the calendar
                // to it, highlights its own button and resets the other three.
                final Calendar selectedDate = Calendar.getInstance();
                selectedYear = selectedDate.get(Calendar.YEAR);
                selectedMonth = selectedDate.get(Calendar.MONTH);
                selectedDay = selectedDate.get(Calendar.DAY_OF_MONTH);
                Date date = selectedDate.getTime();
                calendarView.selectDate(date, true);
                todayButton.setIconTint(accentColors);
                todayButton.setTextColor(accentColors);
                tomorrowButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                    android.R.color.transparent)));
                tomorrowButton.setTextColor(defaultTextColors);
                laterButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                    android.R.color.transparent)));
                laterButton.setTextColor(defaultTextColors);
                nextButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                    android.R.color.transparent)));
                nextButton.setTextColor(defaultTextColors);
            }
        });
        tomorrowButton = view.findViewById(R.id.tomorrow_button);
        tomorrowButton.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white_24dp));
        tomorrowButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context, android.R.color.transparent)));
        tomorrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar selectedDate = Calendar.getInstance();
                selectedDate.add(Calendar.DATE, 1);
                selectedYear = selectedDate.get(Calendar.YEAR);
                selectedMonth = selectedDate.get(Calendar.MONTH);
                selectedDay = selectedDate.get(Calendar.DAY_OF_MONTH);
                Date date = selectedDate.getTime();
                calendarView.selectDate(date, true);
                tomorrowButton.setIconTint(accentColors);
                tomorrowButton.setTextColor(accentColors);
                todayButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                    android.R.color.transparent)));
                todayButton.setTextColor(defaultTextColors);
                laterButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                    android.R.color.transparent)));
                laterButton.setTextColor(defaultTextColors);
                nextButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                    android.R.color.transparent)));
                nextButton.setTextColor(defaultTextColors);
            }
        });

        laterButton = view.findViewById(R.id.later_button);
        laterButton.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white_24dp));
        laterButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context, android.R.color.transparent)));
        // Computed once, when the view is built; a result of 6 or more relabels the button as
        // next_week, and clicks keep using this stored offset.
        final int daysUntilSaturday = TaskUtils.getDaysUntilSaturday();
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar selectedDate = Calendar.getInstance();
                selectedDate.add(Calendar.DATE, daysUntilSaturday);
                selectedYear = selectedDate.get(Calendar.YEAR);
                selectedMonth = selectedDate.get(Calendar.MONTH);
                selectedDay = selectedDate.get(Calendar.DAY_OF_MONTH);
                Date date = selectedDate.getTime();
                calendarView.selectDate(date, true);
                laterButton.setIconTint(accentColors);
                laterButton.setTextColor(accentColors);
                nextButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                    android.R.color.transparent)));
                nextButton.setTextColor(defaultTextColors);
                todayButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                    android.R.color.transparent)));
                todayButton.setTextColor(defaultTextColors);
                tomorrowButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                    android.R.color.transparent)));
                tomorrowButton.setTextColor(defaultTextColors);
            }
        });
        if (daysUntilSaturday > 5) {
            laterButton.setText(R.string.next_week);
        }
        nextButton = view.findViewById(R.id.next_button);
        nextButton.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white_24dp));
        nextButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context, android.R.color.transparent)));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar selectedDate = Calendar.getInstance();
                // Unlike laterButton, this offset is computed at click time, so a sheet left open
                // past midnight uses the new day's offset.
                selectedDate.add(Calendar.DATE, TaskUtils.getDaysUntilMonday());
                selectedYear = selectedDate.get(Calendar.YEAR);
                selectedMonth = selectedDate.get(Calendar.MONTH);
                selectedDay = selectedDate.get(Calendar.DAY_OF_MONTH);
                Date date = selectedDate.getTime();
                calendarView.selectDate(date, true);
                nextButton.setIconTint(accentColors);
                nextButton.setTextColor(accentColors);
                laterButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                    android.R.color.transparent)));
                laterButton.setTextColor(defaultTextColors);
                todayButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                    android.R.color.transparent)));
                todayButton.setTextColor(defaultTextColors);
                tomorrowButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                    android.R.color.transparent)));
                tomorrowButton.setTextColor(defaultTextColors);
            }
        });

        calendarView = view.findViewById(R.id.calendar_view);
        final Calendar today = Calendar.getInstance();
        // today holds the current time plus three years and serves as the calendar's upper bound.
        today.add(Calendar.YEAR, 3);
        final Calendar minDate = Calendar.getInstance();
        // Only codes 13 and 11 start the range at the timestamp, or at one month back when there
        // is none; every other code starts at the current month.
        if (requestCode == 13 ||
            requestCode == 11) {
            if (timestamp > 0) {
                minDate.setTimeInMillis(timestamp);
            }
            else {
                // Default to 1 month in the past
                minDate.add(Calendar.MONTH, -1);
                timestamp = System.currentTimeMillis();
            }
        }
        // Snaps the lower bound to the first of its month at midnight. A timestamp in the middle
        // of a month therefore leaves the earlier days of that month selectable and stays at or
        // above minMillis.
        minDate.set(Calendar.DATE, 1);
        minDate.set(Calendar.HOUR_OF_DAY, 0);
        minDate.set(Calendar.MINUTE, 0);
        minDate.set(Calendar.SECOND, 0);
        minMillis = minDate.getTimeInMillis();
        timeSelectionLayout = view.findViewById(R.id.time_buttons_layout);

        morningButton = view.findViewById(R.id.morning_time);
        // The three presets are 9:00, 13:00 and 17:00, labelled through formatTimeOfDay so the
        // text follows the device's clock format.
        morningButton.setText(TaskUtils.formatTimeOfDay(context, 9, 0));
        morningButton.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white_24dp));
        morningButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context, android.R.color.transparent)));
        morningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedHour = 9;
                selectedMinute = 0;
                morningButton.setIconTint(accentColors);
                morningButton.setTextColor(accentColors);
                afternoonButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                    android.R.color.transparent)));
                afternoonButton.setTextColor(defaultTextColors);
                eveningButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                    android.R.color.transparent)));
                eveningButton.setTextColor(defaultTextColors);
                customTimeButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                    android.R.color.transparent)));
                customTimeButton.setTextColor(defaultTextColors);
                // Picking a preset resets the custom button's label to select_time, so a
                // previously chosen custom time is no longer shown.
                customTimeButton.setText(R.string.select_time);
            }
        });
        afternoonButton = view.findViewById(R.id.afternoon_time);
        afternoonButton.setText(TaskUtils.formatTimeOfDay(context, 13, 0));
        afternoonButton.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white_24dp));
        afternoonButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context, android.R.color.transparent)));
        afternoonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedHour = 13;
                selectedMinute = 0;
                afternoonButton.setIconTint(accentColors);
                afternoonButton.setTextColor(accentColors);
                morningButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                    android.R.color.transparent)));
                morningButton.setTextColor(defaultTextColors);
                eveningButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                    android.R.color.transparent)));
                eveningButton.setTextColor(defaultTextColors);
                customTimeButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                    android.R.color.transparent)));
                customTimeButton.setTextColor(defaultTextColors);
                customTimeButton.setText(R.string.select_time);
            }
        });
        eveningButton = view.findViewById(R.id.evening_time);
        eveningButton.setText(TaskUtils.formatTimeOfDay(context, 17, 0));
        eveningButton.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white_24dp));
        eveningButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context, android.R.color.transparent)));
        eveningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedHour = 17;
                selectedMinute = 0;
                eveningButton.setIconTint(accentColors);
                eveningButton.setTextColor(accentColors);
                morningButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                    android.R.color.transparent)));
                morningButton.setTextColor(defaultTextColors);
                afternoonButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                    android.R.color.transparent)));
                afternoonButton.setTextColor(defaultTextColors);
                customTimeButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                    android.R.color.transparent)));
                customTimeButton.setTextColor(defaultTextColors);
                customTimeButton.setText(R.string.select_time);
            }
        });
        customTimeButton = view.findViewById(R.id.custom_time);
        customTimeButton.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white_24dp));
        customTimeButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context, android.R.color.transparent)));
        customTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens at the current selectedHour and selectedMinute (0:00 if none) and reports
                // to onTimeSet through this fragment.
                TimePickerDialog timePicker = new TimePickerDialog(getContext(),
                    DueDatePickerSheet.this,
                    selectedHour,
                    selectedMinute,
                    TaskUtils.is24HourFormat(getContext()));
                timePicker.show();
            }
        });

        // Read before any seeding highlight below, so it holds the button's plain colors.
        defaultTextColors = morningButton.getTextColors();
        final Calendar selectedDate = Calendar.getInstance();
        // Seeds only for a positive timestamp the calendar can show; otherwise no button starts
        // highlighted and the selected fields keep their zeros.
        if (timestamp > 0 && timestamp >= minMillis) {
            selectedDate.setTimeInMillis(timestamp);
            selectedYear = selectedDate.get(Calendar.YEAR);
            selectedMonth = selectedDate.get(Calendar.MONTH);
            selectedDay = selectedDate.get(Calendar.DAY_OF_MONTH);
            selectedHour = selectedDate.get(Calendar.HOUR_OF_DAY);
            selectedMinute = selectedDate.get(Calendar.MINUTE);
            if (selectedHour == 9 && selectedMinute == 0) {
                morningButton.setIconTint(accentColors);
                morningButton.setTextColor(accentColors);
            }
            else if (selectedHour == 13 && selectedMinute == 0) {
                afternoonButton.setIconTint(accentColors);
                afternoonButton.setTextColor(accentColors);
            }
            else if (selectedHour == 17 && selectedMinute == 0) {
                eveningButton.setIconTint(accentColors);
                eveningButton.setTextColor(accentColors);
            }
            else if (selectedHour > 0 || selectedMinute > 0) {
                String customTime = TaskUtils.formatTimeOfDay(context, selectedHour, selectedMinute);
                customTimeButton.setIconTint(accentColors);
                customTimeButton.setTextColor(accentColors);
                customTimeButton.setText(customTime);
            }
            // laterButton is never seeded here, although the cell-click interceptor can highlight
            // it later.
            if (TaskUtils.isToday(timestamp)) {
                todayButton.setIconTint(accentColors);
                todayButton.setTextColor(accentColors);
            }
            else if (TaskUtils.isTomorrow(timestamp)) {
                tomorrowButton.setIconTint(accentColors);
                tomorrowButton.setTextColor(accentColors);
            }
            else if (TaskUtils.getDaysUntil(timestamp) == TaskUtils.getDaysUntilMonday()) {
                nextButton.setIconTint(accentColors);
                nextButton.setTextColor(accentColors);
            }
        }

        final int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // If init throws IllegalArgumentException, onCreateView returns null instead of the view.
        try {
            if (currentapiVersion > Build.VERSION_CODES.O_MR1) {
                calendarView.init(minDate.getTime(), today.getTime())
                    .inMode(CalendarPickerView.SelectionMode.SINGLE);
            }
            else {
                calendarView.init(minDate.getTime(), today.getTime())
                    .inMode(CalendarPickerView.SelectionMode.SINGLE);
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Hiding comes after setup, so the time buttons still exist and keep their listeners; only
        // the row is removed from the layout.
        if (hideTimeSelection) {
            timeSelectionLayout.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Reselects the stored day and installs the click highlighter on every resume. The interceptor
     * returns false, so the calendar still performs its own selection.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (timestamp > 0 && timestamp >= minMillis) {
            TaskUtils.logDebug("onResume() - selectDate");
            final Calendar selectedDate = Calendar.getInstance();
            selectedDate.setTimeInMillis(timestamp);
            // Posting delays the selection until the UI thread runs the queued task, after pending
            // work on the calendar view.
            calendarView.post(new Runnable() {
                @Override
                public void run() {
                    calendarView.selectDate(selectedDate.getTime(), false);
                }
            });
        }
        calendarView.setCellClickInterceptor(new CalendarPickerView.CellClickInterceptor() {
            @Override
            public boolean onCellClicked(Date date) {
                // A cell click only changes highlights and never writes the selected fields,
                // because saveSelection reads the day from the calendar itself.
                if (TaskUtils.isToday(date.getTime())) {
                    todayButton.setIconTint(accentColors);
                    todayButton.setTextColor(accentColors);
                    tomorrowButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                        android.R.color.transparent)));
                    tomorrowButton.setTextColor(defaultTextColors);
                    laterButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                        android.R.color.transparent)));
                    laterButton.setTextColor(defaultTextColors);
                    nextButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                        android.R.color.transparent)));
                    nextButton.setTextColor(defaultTextColors);
                }
                else if (TaskUtils.isTomorrow(date.getTime())) {
                    tomorrowButton.setIconTint(accentColors);
                    tomorrowButton.setTextColor(accentColors);
                    todayButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                        android.R.color.transparent)));
                    todayButton.setTextColor(defaultTextColors);
                    laterButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                        android.R.color.transparent)));
                    laterButton.setTextColor(defaultTextColors);
                    nextButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                        android.R.color.transparent)));
                    nextButton.setTextColor(defaultTextColors);
                }
                else if (isLaterButtonDate(date.getTime())) {
                    laterButton.setIconTint(accentColors);
                    laterButton.setTextColor(accentColors);
                    nextButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                        android.R.color.transparent)));
                    nextButton.setTextColor(defaultTextColors);
                    todayButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                        android.R.color.transparent)));
                    todayButton.setTextColor(defaultTextColors);
                    tomorrowButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                        android.R.color.transparent)));
                    tomorrowButton.setTextColor(defaultTextColors);
                }
                else if (isNextButtonDate(date.getTime())) {
                    nextButton.setIconTint(accentColors);
                    nextButton.setTextColor(accentColors);
                    laterButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                        android.R.color.transparent)));
                    laterButton.setTextColor(defaultTextColors);
                    todayButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                        android.R.color.transparent)));
                    todayButton.setTextColor(defaultTextColors);
                    tomorrowButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                        android.R.color.transparent)));
                    tomorrowButton.setTextColor(defaultTextColors);
                }
                else {
                    todayButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                        android.R.color.transparent)));
                    todayButton.setTextColor(defaultTextColors);
                    tomorrowButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                        android.R.color.transparent)));
                    tomorrowButton.setTextColor(defaultTextColors);
                    laterButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                        android.R.color.transparent)));
                    laterButton.setTextColor(defaultTextColors);
                    nextButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context,
                        android.R.color.transparent)));
                    nextButton.setTextColor(defaultTextColors);
                }
                return false;
            }
        });
    }

    /**
     * Stores the dialog's hour and minute for the 14/15 save branch, shows them as the custom
     * button's label and clears the three preset highlights.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        selectedHour = hourOfDay;
        selectedMinute = minute;
        String customTime = TaskUtils.formatTimeOfDay(context, hourOfDay, minute);
        customTimeButton.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white_24dp));
        customTimeButton.setIconTint(accentColors);
        customTimeButton.setTextColor(accentColors);
        customTimeButton.setText(customTime);
        morningButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context, android.R.color.transparent)));
        morningButton.setTextColor(defaultTextColors);
        afternoonButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context, android.R.color.transparent)));
        afternoonButton.setTextColor(defaultTextColors);
        eveningButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(context, android.R.color.transparent)));
        eveningButton.setTextColor(defaultTextColors);
    }

    /**
     * Adds nothing to the base behaviour; all view setup happens in onCreateView, onResume and the
     * dialog's show listener.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
