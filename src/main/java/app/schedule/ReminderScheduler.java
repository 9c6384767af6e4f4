/*
 * Keeps a task's stored reminder rows and its platform alarms in step. scheduleWithDefaultTime
 * acts only on a saved task, meaning getCategoryId() is above zero. It cancels and deletes the
 * current active reminder. Then, if the task has a reminder time, it works out a new trigger time,
 * stores it with TaskDao.insertReminder, and passes an Alarm holding the returned key and
 * timestamp to app.notify.ReminderScheduler.scheduleAlarm. rescheduleAlarm instead cancels the
 * task's reminders and removes the task with all its dependent rows. Each alarm is cancelled
 * before its row is deleted, and each row is inserted before its alarm is scheduled.
 */
package app.schedule;

import app.tasks.db.Alarm;
import app.tasks.db.RepeatingTask;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

import android.content.Context;

import java.util.Calendar;

public abstract class ReminderScheduler {


	/**
	 * Cancels every pending reminder while the dao still holds the task's rows. It then deletes
	 * alarms, repeat details, repeat completions, contacts, files and locations, and removes the
	 * task row itself last, so no dependent row outlives its owner.
	 */
	public static void rescheduleAlarm(Context context, TaskDao dao, Task2 task) {
		
		app.notify.ReminderScheduler.cancelReminders(context, dao, task);
		dao.deleteTaskAlarms(task);
		dao.deleteRepeatingTaskDetails(task.getCategoryId());
		dao.deleteRepeatingTaskCompletes(task);
		dao.deleteTaskContacts(task);
		dao.deleteTaskFiles2(task);
		dao.deleteTaskLocations(task.getCategoryId());
		dao.deleteTask(task.getCategoryId());
	}

	public static void scheduleWithDefaultTime(Context context, TaskDao dao, Task2 task,
                                               int reminderHour, int reminderMinutes,
                                               int countReminders) {

		// A task with a key of zero or below is left alone: nothing is cancelled or scheduled for
		// it.
		if (task.getCategoryId() > 0) {
			// saved

			long cancelTimeStamp = 0;
			
			// 1. get one and cancel if required

			Alarm activeReminder = dao.getActiveReminder(
					task, false);

			// cancelTimeStamp stays 0 when no earlier reminder exists. Otherwise it keeps the old
			// trigger time so the old time of day can be reused below. The alarm is cancelled by
			// its getHour() key before that row is deleted.
			if (activeReminder != null) {
				cancelTimeStamp = activeReminder.getTimestampMillis();
				app.notify.ReminderScheduler.cancelReminder(context, dao, activeReminder.getHour());
				dao.deleteReminder(activeReminder.getHour());

			}

			
			// 2. insert new reminder - if there is a time set
			if (task.getReminderTime() > 0) {

				// The old reminder's time of day is reused when the task repeats, or when its
				// reminder date is still ahead. Otherwise the code falls back to default times or
				// to a repeat calculation.
				if (cancelTimeStamp > 0 && (task.getRepeatType() > 0
						|| task.getReminderTime() > System.currentTimeMillis())) {
					// update to old time

					Calendar cancelReminder = Calendar.getInstance();
					cancelReminder.setTimeInMillis(cancelTimeStamp);

					// repeating tasks keep the old reminder date, others use the task date
					Calendar oldReminder = Calendar.getInstance();
					// Example: the old reminder is 1 March at 09:30 and the task date is 10 March.
					// A non-repeating task gets 10 March 09:30, while a repeating task keeps 1
					// March 09:30.
					if (task.getRepeatType() > 0) {
						oldReminder.setTimeInMillis(cancelTimeStamp);
					} else {
						oldReminder.setTimeInMillis(task.getReminderTime());
					}

					oldReminder.set(Calendar.HOUR_OF_DAY, cancelReminder.get(Calendar.HOUR_OF_DAY));
					oldReminder.set(Calendar.MINUTE, cancelReminder.get(Calendar.MINUTE));
					// Zeroing seconds and milliseconds makes the stored timestamp fall exactly on
					// the minute.
					oldReminder.set(Calendar.SECOND, 0);
					oldReminder.set(Calendar.MILLISECOND, 0);

					// The key returned by insertReminder goes into the Alarm through setHour. That
					// is the same key the cancel path reads back from getActiveReminder.
					int hour = dao.insertReminder(task,
							oldReminder.getTimeInMillis(), false, false);

					Alarm newAlarm = new Alarm();


					newAlarm.setHour(hour);
					newAlarm.setTimestampMillis(oldReminder.getTimeInMillis());

					app.notify.ReminderScheduler.scheduleAlarm(context, task, newAlarm);
					// new alarm set

				} else {
					// new default time
					if (task.getReminderTime() > System.currentTimeMillis()) {
						// only set defaults if the reminder is in the future
						Calendar defaultReminder = Calendar.getInstance();
						defaultReminder.setTimeInMillis(task.getReminderTime());

						int hourOfDay = defaultReminder.get(Calendar.HOUR_OF_DAY);
						int minute = defaultReminder.get(Calendar.MINUTE);

						// Exactly 00:00 is treated as no time of day, so
						// reminderHour:reminderMinutes is used. Any other time is kept and
						// countReminders minutes are added; for example, 14:00 with countReminders
						// 15 gives 14:15.
						if (hourOfDay <= 0 && minute <= 0) {
							// no time of day set - use the defaults

							defaultReminder.set(Calendar.HOUR_OF_DAY, reminderHour);
							defaultReminder.set(Calendar.MINUTE, reminderMinutes);

						} else {
							defaultReminder.set(Calendar.HOUR_OF_DAY, hourOfDay);
							defaultReminder.set(Calendar.MINUTE, minute);

							defaultReminder.add(Calendar.MINUTE, countReminders);
						}

						int hour = dao.insertReminder(task,
								defaultReminder.getTimeInMillis(), false, false);

						Alarm newAlarm = new Alarm();


						newAlarm.setHour(hour);
						newAlarm.setTimestampMillis(defaultReminder.getTimeInMillis());

						app.notify.ReminderScheduler.scheduleAlarm(context, task, newAlarm);
						// new alarm set

					} else {
						// reminder in the past - if repeating, just set a new one to the next time
						if (task.getRepeatType() > 0) {
							// A past reminder on a repeating task moves forward: the last
							// occurrence before now is found, then the next trigger after it, and
							// the midnight rule above is applied. A past reminder on a
							// non-repeating task gets no new alarm.
							RepeatingTask repeatingTask = dao.getRepeatingDetails(task.getCategoryId());

							long lastOccurrence = RepeatCalculator.getLastOccurrence(context, task, repeatingTask);
							long nextOccurence = RepeatCalculator.getNextTriggerTime(context, task, repeatingTask, lastOccurrence);

							Calendar previousReminder = Calendar.getInstance();
							previousReminder.setTimeInMillis(nextOccurence);

							int hourOfDay = previousReminder.get(Calendar.HOUR_OF_DAY);
							int minute = previousReminder.get(Calendar.MINUTE);

							if (hourOfDay <= 0 && minute <= 0) {
								// no time of day set - use the defaults

								previousReminder.set(Calendar.HOUR_OF_DAY, reminderHour);
								previousReminder.set(Calendar.MINUTE, reminderMinutes);

							} else {
								previousReminder.set(Calendar.HOUR_OF_DAY, hourOfDay);
								previousReminder.set(Calendar.MINUTE, minute);

								previousReminder.add(Calendar.MINUTE, countReminders);
							}

							int hour = dao.insertReminder(task,
									previousReminder.getTimeInMillis(), false, false);

							Alarm newAlarm = new Alarm();


							newAlarm.setHour(hour);
							newAlarm.setTimestampMillis(previousReminder.getTimeInMillis());

							app.notify.ReminderScheduler.scheduleAlarm(context, task, newAlarm);
							// new alarm set

						}
					}

				}


			}

		}

	}
}
