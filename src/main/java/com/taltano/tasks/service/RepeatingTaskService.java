/*
 * Keeps the stored dated entries (RecurrenceRule rows) of repeating tasks in step with their
 * schedules, as a queued background job. onHandleWork reads TYPE and TASK_ID and then does one of
 * four things: tops up future entries (ensureFutureCompletes), deletes them, rebuilds them and
 * reschedules the reminder, or reconciles them after a start-date change
 * (adjustCompletesForDateChange). Both helpers read the repeat settings stored under the task's
 * category id, step through dates with RepeatCalculator.getNextOccurrence, and stop at the
 * repeat's end date or occurrence limit. Each entry's date is rebuilt from getDayOfMonth as the
 * year and getWeekOfMonth as the day of year.
 */
package com.taltano.tasks.service;

import app.tasks.db.Alarm;
import app.tasks.db.RepeatingTask;
import app.tasks.db.RecurrenceRule;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

import app.notify.ReminderScheduler;
import app.schedule.RepeatCalculator;
import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import java.util.Calendar;
import java.util.List;

public class RepeatingTaskService extends JobIntentService {
	
	private void ensureFutureCompletes(Intent intent, Task2 task, TaskDao taskDao) {
		int startYear = intent.getIntExtra("YEAR", -1);
		int startDayInYear = intent.getIntExtra("DAY_IN_YEAR", -1);
		
		// Settings are looked up by the task's category id; if no row exists, a default
		// RepeatingTask supplies the end date and occurrence limit used below.
		RepeatingTask repeatingTaskDetails = taskDao.getRepeatingDetails(task.getCategoryId());
		if (repeatingTaskDetails == null) {
			repeatingTaskDetails = new RepeatingTask();
		}
		int endsNumberOfTimes = repeatingTaskDetails.getEndsInterval();
		long endDate = repeatingTaskDetails.getRepeatingEnd();
		boolean weekStartsSunday = TaskUtils.isWeekStartSunday(getApplicationContext());

		// Number of completes to keep ahead, by repeat type
		int numCompletesToCreate = 0;
		// Targets: 365 for type 1, 260 for type 2, 52 per selected weekday for type 3 (e.g.
		// Monday, Wednesday and Friday give 156), 12 for types 4 and 6, 1 for type 5, and 0 for
		// any other type.
		if (task.getRepeatType() == 1) {
			numCompletesToCreate = 365;
		} else if (task.getRepeatType() == 2) {
			numCompletesToCreate = 260;
		} else if (task.getRepeatType() == 3) {
			int numCompletesPerWeek = 0;
			if (repeatingTaskDetails.isSunday()) {
				numCompletesPerWeek++;
			}
			if (repeatingTaskDetails.isMonday()) {
				numCompletesPerWeek++;
			}
			if (repeatingTaskDetails.isTuesday()) {
				numCompletesPerWeek++;
			}
			if (repeatingTaskDetails.isWednesday()) {
				numCompletesPerWeek++;
			}
			if (repeatingTaskDetails.isThursday()) {
				numCompletesPerWeek++;
			}
			if (repeatingTaskDetails.isFriday()) {
				numCompletesPerWeek++;
			}
			if (repeatingTaskDetails.isSaturday()) {
				numCompletesPerWeek++;
			}
			
			numCompletesToCreate = 52 * numCompletesPerWeek;
		} else if (task.getRepeatType() == 4
				|| task.getRepeatType() == 6) {
			numCompletesToCreate = 12;
		} else if (task.getRepeatType() == 5) {
			numCompletesToCreate = 1;
		}
		TaskUtils.logDebug("number of future completes: " + numCompletesToCreate);
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(TaskUtils.getStartOfTodayMillis());
		// The YEAR and DAY_IN_YEAR extras move the reference day away from today; when YEAR is
		// missing (-1), the value from getStartOfTodayMillis is kept.
		if (startYear > 0) {
			today.set(Calendar.YEAR, startYear);
			today.set(Calendar.DAY_OF_YEAR, startDayInYear);
		}
		List<RecurrenceRule> completes = taskDao.getRepeatingCompletes(task);
		if (completes.size() > 0) {
			int numFutureCompletes = 0;
			for (RecurrenceRule complete : completes) {
				// completeCal keeps the current time of day, while today keeps the time from
				// getStartOfTodayMillis; only the year and day are replaced in each.
				Calendar completeCal = Calendar.getInstance();
				completeCal.set(Calendar.DAY_OF_YEAR, complete.getWeekOfMonth());
				completeCal.set(Calendar.YEAR, complete.getDayOfMonth());
				
				if (completeCal.getTimeInMillis() > today.getTimeInMillis()) {
					numFutureCompletes++;
				}
			}
			// E.g. a type 1 task (target 365) with 300 future entries gets 65 more; a result of 0
			// or less adds none.
			int numCompletesToGenerate = numCompletesToCreate
					- numFutureCompletes;
			TaskUtils.logDebug("number of completes to create: " + numCompletesToGenerate);
			if (numCompletesToGenerate > 0) {
				// New entries continue from the last element of the DAO's list, not from today.
				RecurrenceRule lastComplete = completes
						.get(completes.size() - 1);
				Calendar lastCompleteCal = Calendar.getInstance();
				lastCompleteCal.set(Calendar.DAY_OF_YEAR,
						lastComplete.getWeekOfMonth());
				lastCompleteCal.set(Calendar.YEAR, lastComplete.getDayOfMonth());

				int numCreated = 0;
				long nextTimestamp = lastCompleteCal.getTimeInMillis();
				while (true) {
					nextTimestamp = RepeatCalculator.getNextOccurrence(task, repeatingTaskDetails,
							nextTimestamp, weekStartsSunday);
					lastCompleteCal.setTimeInMillis(nextTimestamp);
					// Reaching the end date or the occurrence limit sets numCreated to the target,
					// so the check below exits the loop; e.g. a limit of 10 with 8 stored entries
					// inserts two more and stops.
					if (endDate > 0
							&& nextTimestamp > endDate) {
						numCreated = numCompletesToGenerate;
					} else if (endsNumberOfTimes > 0
							&& completes.size() + numCreated >= endsNumberOfTimes) {
						numCreated = numCompletesToGenerate;
					} else {
						taskDao.insertRepeatingTaskComplete(task,
								lastCompleteCal.get(Calendar.YEAR),
								lastCompleteCal.get(Calendar.DAY_OF_YEAR), false);
						numCreated++;
					}

					if (numCreated >= numCompletesToGenerate) {
						break;
					}
				}
			}
		} else {
			TaskUtils.logDebug("number of completes to create: " + numCompletesToCreate);
			Calendar nextCal = Calendar.getInstance();
			// With no stored entries, the series starts from the task's reminder time.
			nextCal.setTimeInMillis(task.getReminderTime());
			
			int numCreated = 0;
			// The first date is inserted only if it fits the repeat: a weekday for type 2, or a
			// selected weekday for type 3; any other type always inserts it.
			if (task.getRepeatType() == 2) {
				if (nextCal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY
						&& nextCal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
					taskDao.insertRepeatingTaskComplete(task, nextCal.get(Calendar.YEAR),
							nextCal.get(Calendar.DAY_OF_YEAR), false);
					numCreated++;
				}
			}
			else if (
					task.getRepeatType() == 3) {
				if (repeatingTaskDetails.isMonday()
						&& nextCal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
					taskDao.insertRepeatingTaskComplete(task, nextCal.get(Calendar.YEAR),
							nextCal.get(Calendar.DAY_OF_YEAR), false);
					numCreated++;					
				} else if (repeatingTaskDetails.isTuesday()
						&& nextCal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
					taskDao.insertRepeatingTaskComplete(task, nextCal.get(Calendar.YEAR),
							nextCal.get(Calendar.DAY_OF_YEAR), false);
					numCreated++;					
				} else if (repeatingTaskDetails.isWednesday()
						&& nextCal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
					taskDao.insertRepeatingTaskComplete(task, nextCal.get(Calendar.YEAR),
							nextCal.get(Calendar.DAY_OF_YEAR), false);
					numCreated++;					
				} else if (repeatingTaskDetails.isThursday()
						&& nextCal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
					taskDao.insertRepeatingTaskComplete(task, nextCal.get(Calendar.YEAR),
							nextCal.get(Calendar.DAY_OF_YEAR), false);
					numCreated++;					
				} else if (repeatingTaskDetails.isFriday()
						&& nextCal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
					taskDao.insertRepeatingTaskComplete(task, nextCal.get(Calendar.YEAR),
							nextCal.get(Calendar.DAY_OF_YEAR), false);
					numCreated++;					
				} else if (repeatingTaskDetails.isSaturday()
						&& nextCal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
					taskDao.insertRepeatingTaskComplete(task, nextCal.get(Calendar.YEAR),
							nextCal.get(Calendar.DAY_OF_YEAR), false);
					numCreated++;					
				} else if (repeatingTaskDetails.isSunday()
						&& nextCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
					taskDao.insertRepeatingTaskComplete(task, nextCal.get(Calendar.YEAR),
							nextCal.get(Calendar.DAY_OF_YEAR), false);
					numCreated++;					
				}
			} else {
				taskDao.insertRepeatingTaskComplete(task, nextCal.get(Calendar.YEAR),
						nextCal.get(Calendar.DAY_OF_YEAR), false);
				numCreated++;				
			}

			long nextTimestamp = nextCal.getTimeInMillis();
			// The loop stops once the target is reached, so a target already met inserts nothing more.
			while (numCreated < numCompletesToCreate) {
				nextTimestamp = RepeatCalculator.getNextOccurrence(task, repeatingTaskDetails,
						nextTimestamp, weekStartsSunday);
				nextCal.setTimeInMillis(nextTimestamp);
				
				// Here completes is empty, so the limit test compares numCreated alone with
				// endsNumberOfTimes.
				if (endDate > 0
						&& nextTimestamp > endDate) {
					numCreated = numCompletesToCreate;
				} else if (endsNumberOfTimes > 0
						&& completes.size() + numCreated >= endsNumberOfTimes) {
					numCreated = numCompletesToCreate;
				} else {

					taskDao.insertRepeatingTaskComplete(task, nextCal.get(Calendar.YEAR),
							nextCal.get(Calendar.DAY_OF_YEAR), false);
					numCreated++;
				}

				if (numCreated >= numCompletesToCreate) {
					break;
				}
			}
		}
	}
	
	
	public static void enqueue(Context context, Intent intent) {
		// Fixed job id for this service class, as JobIntentService requires.
		enqueueWork(context, RepeatingTaskService.class, 4004, intent);
	}
	
	private void adjustCompletesForDateChange(Intent intent, Task2 task, TaskDao taskDao) {
		int startYear = intent.getIntExtra("YEAR", -1);
		int startDayInYear = intent.getIntExtra("DAY_IN_YEAR", -1);
		
		int oldStartYear = intent.getIntExtra("OLD_YEAR", -1);
		int oldStartDayInYear = intent.getIntExtra("OLD_DAY_IN_YEAR", -1);
		
		RepeatingTask repeatingTaskDetails = taskDao.getRepeatingDetails(task.getCategoryId());
		if (repeatingTaskDetails == null) {
			repeatingTaskDetails = new RepeatingTask();
		}
		int endsNumberOfTimes = repeatingTaskDetails.getEndsInterval();
		long endDate = repeatingTaskDetails.getRepeatingEnd();
		boolean weekStartsSunday = TaskUtils.isWeekStartSunday(getApplicationContext());
		
		// Both calendars keep the current time of day and differ only in year and day of year, so
		// the comparison below is effectively by date.
		Calendar newCalendar = Calendar.getInstance();
		newCalendar.set(Calendar.YEAR, startYear);
		newCalendar.set(Calendar.DAY_OF_YEAR, startDayInYear);
		
		Calendar oldCalendar = Calendar.getInstance();
		oldCalendar.set(Calendar.YEAR, oldStartYear);
		oldCalendar.set(Calendar.DAY_OF_YEAR, oldStartDayInYear);
		
		// Moving the start later drops every entry before the new date; moving it earlier, or
		// leaving it equal, fills the gap up to the old date.
		if (newCalendar.getTimeInMillis() > oldCalendar.getTimeInMillis()) {
			TaskUtils.logDebug("Date moved forward, deleting rtcs before date: " + TaskUtils.formatWeekdayShort(newCalendar.getTimeInMillis()));
			List<RecurrenceRule> completes = taskDao.getRepeatingCompletes(task);
			for (RecurrenceRule complete : completes) {
				Calendar completeCalendar = Calendar.getInstance();
				completeCalendar.set(Calendar.YEAR, complete.getDayOfMonth());
				completeCalendar.set(Calendar.DAY_OF_YEAR, complete.getWeekOfMonth());
				if (completeCalendar.getTimeInMillis() < newCalendar.getTimeInMillis()) {
					taskDao.deleteRepeatingTaskComplete(complete.getId());
					TaskUtils.logDebug("Deleting rtc: " + 
				TaskUtils.formatDateMonthDay(completeCalendar.getTimeInMillis()));
				}
			}
			
		}
		else {
			TaskUtils.logDebug("Date has moved back, adding new rtcs before date: " + TaskUtils.formatWeekdayShort(newCalendar.getTimeInMillis()));
			long nextTimestamp = newCalendar.getTimeInMillis();
			while (true) {
				nextTimestamp = RepeatCalculator.getNextOccurrence(task, repeatingTaskDetails,
						nextTimestamp, weekStartsSunday);
				// The loop stops at the first occurrence that falls after the old start date.
				if (!TaskUtils.isOnOrBefore(nextTimestamp, oldCalendar.getTimeInMillis())) {
					break;
				}
				Calendar nextCal = Calendar.getInstance();
				nextCal.setTimeInMillis(nextTimestamp);
				RecurrenceRule complete = taskDao.getRepeatingTaskComplete(task.getCategoryId(), nextCal.get(Calendar.YEAR), nextCal.get(Calendar.DAY_OF_YEAR));
				// The lookup by category id, year and day keeps a date that is already stored from
				// being inserted twice.
				if (complete == null) {
					taskDao.insertRepeatingTaskComplete(task, nextCal.get(Calendar.YEAR), nextCal.get(Calendar.DAY_OF_YEAR), false);
				}	
				TaskUtils.logDebug("Adding rtc: " + 
				TaskUtils.formatDateMonthDay(nextCal.getTimeInMillis()));
			}
		}	
		// Trims the series after either change; the occurrence limit is checked first, so the end
		// date applies only when no limit is set.
		if (endDate > 0 || endsNumberOfTimes > 0) {
			List<RecurrenceRule> completes = taskDao.getRepeatingCompletes(task);
			if (endsNumberOfTimes > 0) {
				int count = 0;
				for (RecurrenceRule complete : completes) {
					// Keeps the first endsNumberOfTimes entries in DAO list order: e.g. a limit of
					// 5 with 7 entries deletes the sixth and seventh.
					if (count >= endsNumberOfTimes) {
						taskDao.deleteRepeatingTaskComplete(complete.getId());
					}
					count++;
				}
			}
			else if (endDate > 0) {
				for (RecurrenceRule complete : completes) {
					Calendar completeCal = Calendar.getInstance();
					completeCal.set(Calendar.YEAR,complete.getDayOfMonth());
					completeCal.set(Calendar.DAY_OF_YEAR, complete.getWeekOfMonth());
					if (completeCal.getTimeInMillis() > endDate) {
						taskDao.deleteRepeatingTaskComplete(complete.getId());
					}
				}
			}
		}
	}

	@Override
	protected void onHandleWork(Intent intent) {
	
		int type = intent.getIntExtra("TYPE", 0);
		int taskId = intent.getIntExtra("TASK_ID", -1);
		
		new StringBuilder().append("RepeatingTaskService: ").append(taskId).append(" - ").append(type);
		
		TaskDao taskDao = TaskDao.getInstance(getApplicationContext());
		// TYPE selects the job: 0 tops up one task, 1 deletes its entries, 2 tops up every
		// recurring task using the same intent extras, 3 rebuilds one task and reschedules its
		// reminder, and 4 handles a start-date change; any other value only refreshes widgets.
		if (type == 0) {	
			Task2 task = taskDao.getTask(taskId);
			ensureFutureCompletes(intent, task, taskDao);
		} 
		else if (type == 1) {
			Task2 task = taskDao.getTask(taskId);
			taskDao.deleteRepeatingTaskCompletes(task);
		}
		else if (type == 2) {
			List<Task2> allRepeatingTasks = taskDao.getAllRecurringTasks();
			for (Task2 task : allRepeatingTasks) {
				ensureFutureCompletes(intent, task, taskDao);
			}
		}
		else if (type == 3) {
			Task2 task = taskDao.getTask(taskId);
			// Deleting first means ensureFutureCompletes finds no stored entries and regenerates
			// the series from the task's reminder time.
			taskDao.deleteRepeatingTaskCompletes(task);
			ensureFutureCompletes(intent, task, taskDao);
			Calendar nextCal = RepeatCalculator.findNextOccurrenceDate(getApplicationContext(), task);
			// No reminder is scheduled when no next occurrence is found.
			if (nextCal != null) {
				Alarm reminder = taskDao.getActiveReminder(task, false);
				// The active reminder is reused when one exists; otherwise a new Alarm is filled
				// in.
				if (reminder == null) {
					reminder = new Alarm();
				}
				// Defaults to 8:00 when the extras are absent, with seconds zeroed; e.g. hour 14
				// and minute 30 give 14:30:00 on the next occurrence date.
				int hour = intent.getIntExtra("REMINDER_HOUR", 8);
				int minute = intent.getIntExtra("REMINDER_MINUTES", 0);
				Calendar reminderCal = Calendar.getInstance();
				reminderCal.setTimeInMillis(nextCal.getTimeInMillis());
				reminderCal.set(Calendar.HOUR_OF_DAY, hour);
				reminderCal.set(Calendar.MINUTE, minute);
				reminderCal.set(Calendar.SECOND, 0);
				reminder.setTimestampMillis(reminderCal.getTimeInMillis());
				ReminderScheduler.scheduleAlarm(getApplicationContext(), taskDao, task, reminder, false);
			}
		}
		else if (type == 4) {
			Task2 task = taskDao.getTask(taskId);
			adjustCompletesForDateChange(intent, task, taskDao);
		}
	
		WidgetRefresher.broadcastRefreshContent(getApplicationContext());
	}
}
