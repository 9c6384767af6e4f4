package app.notify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

import app.tasks.db.Alarm;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

/**
 * Sets and cancels the AlarmManager alarms of task reminders. Each stored reminder row (Alarm:
 * getHour() is its row id, getMinute() the task id, isRepeating() marks a start reminder) gets
 * one exact alarm whose PendingIntent, keyed by the row id, broadcasts to
 * com.taltano.tasks.receiver.ReminderReceiver with the extras TASK_ID, ALARM_ID and
 * START_REMINDER. Without the exact-alarm permission (API 31+) the alarm is set inexact.
 */
public abstract class ReminderScheduler {

	public static final String RECEIVER = "com.taltano.tasks.receiver.ReminderReceiver";

	private static PendingIntent createPendingIntent(Context context, int taskId, int alarmId,
			boolean startReminder) {
		Intent intent = new Intent();
		intent.setClassName(context, RECEIVER);
		intent.putExtra("TASK_ID", taskId);
		intent.putExtra("ALARM_ID", alarmId);
		intent.putExtra("START_REMINDER", startReminder);
		return PendingIntent.getBroadcast(context, alarmId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Sets the alarm of one stored reminder at its timestamp.
	 */
	public static void scheduleAlarm(Context context, Task2 task, Alarm alarm) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pending = createPendingIntent(context, task.getCategoryId(), alarm.getHour(),
				alarm.isRepeating());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
			manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.getTimestampMillis(), pending);
		} else {
			manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.getTimestampMillis(), pending);
		}
	}

	/**
	 * Stores the reminder (a new row, or the existing row re-timed) as a due or a start
	 * reminder of the task, then sets its alarm.
	 */
	public static void scheduleAlarm(Context context, TaskDao dao, Task2 task, Alarm alarm,
			boolean startReminder) {
		alarm.setMinute(task.getCategoryId());
		alarm.setRepeating(startReminder);
		if (alarm.getHour() > 0) {
			dao.updateReminder(alarm);
		} else {
			alarm.setHour(dao.insertReminder(task, alarm.getTimestampMillis(), false, startReminder));
		}
		scheduleAlarm(context, task, alarm);
	}

	/**
	 * Sets the alarms of the task's stored reminders that are still ahead.
	 */
	public static void scheduleReminder(Context context, TaskDao dao, Task2 task) {
		long now = System.currentTimeMillis();
		for (Alarm alarm : dao.getRemindersForTask(task.getCategoryId())) {
			if (alarm.getTimestampMillis() > now) {
				scheduleAlarm(context, task, alarm);
			}
		}
	}

	/**
	 * After the task moved to another day: its due (or start) reminder moves to the task's new
	 * day at the same time of day.
	 */
	public static void rescheduleTask(Context context, TaskDao dao, Task2 task, boolean startReminder) {
		Alarm reminder = dao.getActiveReminder(task, startReminder);
		if (reminder == null || task.getReminderTime() <= 0) {
			return;
		}
		cancelReminder(context, dao, reminder.getHour());
		Calendar oldTime = Calendar.getInstance();
		oldTime.setTimeInMillis(reminder.getTimestampMillis());
		Calendar newTime = Calendar.getInstance();
		newTime.setTimeInMillis(task.getReminderTime());
		newTime.set(Calendar.HOUR_OF_DAY, oldTime.get(Calendar.HOUR_OF_DAY));
		newTime.set(Calendar.MINUTE, oldTime.get(Calendar.MINUTE));
		newTime.set(Calendar.SECOND, 0);
		newTime.set(Calendar.MILLISECOND, 0);
		reminder.setTimestampMillis(newTime.getTimeInMillis());
		dao.updateReminder(reminder);
		if (newTime.getTimeInMillis() > System.currentTimeMillis()) {
			scheduleAlarm(context, task, reminder);
		}
	}

	/**
	 * Cancels the alarm of the reminder row with this id (the row itself stays).
	 */
	public static void cancelReminder(Context context, TaskDao dao, int alarmId) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pending = createPendingIntent(context, 0, alarmId, false);
		manager.cancel(pending);
		pending.cancel();
	}

	/**
	 * Cancels the alarms of all the task's reminders.
	 */
	public static void cancelReminders(Context context, TaskDao dao, Task2 task) {
		for (Alarm alarm : dao.getRemindersForTask(task.getCategoryId())) {
			cancelReminder(context, dao, alarm.getHour());
		}
	}

	/**
	 * Cancels the alarms of the task's reminders and deletes the reminder rows.
	 */
	public static void deleteReminders(Context context, TaskDao dao, Task2 task) {
		cancelReminders(context, dao, task);
		dao.deleteTaskAlarms(task);
	}

	/**
	 * The day of date at the default reminder time, REMINDERS_TIME ("HH:mm", 08:00 if unset).
	 */
	public static long computeReminderTime(SharedPreferences prefs, long date) {
		String[] time = prefs.getString("REMINDERS_TIME", "08:00").split(":");
		return timeOfDay(date, Integer.parseInt(time[0]), Integer.parseInt(time[1]));
	}

	/**
	 * DEFAULT_REMINDER_MINUTES (20 if unset) before hour:minute on the day of date.
	 */
	public static long computeReminderTimeAt(SharedPreferences prefs, long date, int hour, int minute) {
		int minutesBefore = prefs.getInt("DEFAULT_REMINDER_MINUTES", 20);
		return timeOfDay(date, hour, minute) - minutesBefore * 60000L;
	}

	private static long timeOfDay(long date, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
}
