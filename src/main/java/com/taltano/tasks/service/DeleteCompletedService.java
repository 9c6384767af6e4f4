/*
 * Runs as a queued background job that removes tasks and recurrence entries, either for one list
 * view or for the children of one parent task, chosen by the LIST_ID and TASK_ID extras.
 * onHandleWork dispatches to deleteCompletedForList or deleteCompletedChildren. Each of those
 * reads the current account and Google Tasks flags from SETTINGS, gathers candidates through
 * TaskDao, deletes tasks via TaskUtils.deleteTask and enabled recurrence rules via
 * deleteRepeatingTaskComplete, then releases the DAO. A widget refresh is broadcast after every
 * job, whether or not anything was deleted.
 */
package com.taltano.tasks.service;

import app.tasks.db.RecurrenceRule;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.JobIntentService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DeleteCompletedService extends JobIntentService {
	
	
	private void deleteCompletedForList(Context context, Intent intent, int listId) {
		
		SharedPreferences prefs = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		int accountId = prefs.getInt("CURRENT_ACCOUNT_ID", -1);
		boolean googleTasksLinked = prefs.getBoolean("GTASKS_SETUP", false);
		// These two flags and the account id (-1 when none is stored) are passed to
		// TaskUtils.deleteTask for every deleted task.
		boolean exportTasks = prefs.getBoolean("GTASKS_EXPORT", true);
		
		TaskDao taskDao = TaskDao.getInstance(context);
		List<Task2> deleteTasks = new ArrayList<Task2>();
		// Two separate buckets: tasks go through TaskUtils.deleteTask, while recurrence rules are
		// deleted by id in the DAO; either may stay empty.
		List<RecurrenceRule> deleteRepeating = new ArrayList<RecurrenceRule>();
		// A positive list id takes the completed tasks of that list, as every other branch does.
		if (listId > 0) {
			for (Task2 task : taskDao.getTasksForList(listId)) {
				if (task.isStarred()) {
					deleteTasks.add(task);
				}
			}
		} 
		else if (listId == -15) { 
			
			// Only today's year and day of year are read, so the repeating entries collected are
			// those stored for today.
			Calendar calendar = Calendar.getInstance();
			List<Task2> tasks = null;
			// An account id above 0 scopes each query to that account; otherwise the unscoped DAO
			// query is used.
			if (accountId > 0) { 
				tasks = taskDao.getTasksForAccountInWindow(accountId, true);
				deleteRepeating = taskDao.getRepeatingCompletesForAccount(
						accountId, calendar
								.get(Calendar.YEAR), calendar
								.get(Calendar.DAY_OF_YEAR));
			}
			else {
				tasks = taskDao.getTasksInWindow(true);
				deleteRepeating = taskDao.getRepeatingCompletes(
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.DAY_OF_YEAR));
			}
			for (Task2 task : tasks) {
				if (task.isStarred()) {
					deleteTasks.add(task);
				}
			}
		}
		else if (listId == -16) { 
			
			if (accountId > 0) {
				// This branch takes the DAO's list as it is, with no isStarred filter, and
				// replaces the empty list built above.
				deleteTasks = taskDao.getCompletedTasksForAccount(accountId);
			}
			else {
				deleteTasks = taskDao.getCompletedTasks();
			}
			
		}
		else if (listId == -14) { 
			
			List<Task2> tasks = null;
			if (accountId > 0) {
				tasks = taskDao.getDueTasks(true, accountId);
				deleteRepeating = taskDao.getRepeatingTasksForAccount(accountId);		
			}
			else {
				tasks = taskDao.getTasksDueToday(true);
				deleteRepeating = taskDao.getAllTasks();	
			}
			for (Task2 task : tasks) {
				if (task.isStarred()) {
					deleteTasks.add(task);
				}
			}
		}
		else if (listId == -11) {
			
			// The range bounds come from the intent; when they are missing, both default to -1.
			long start = intent.getLongExtra("AGENDA_START", -1);
			long end = intent.getLongExtra("AGENDA_END", -1);
			
			List<Task2> tasks = null;
			if (accountId > 0) {
				tasks = taskDao
						.getTasksForAccountInRange(
								accountId, start, end);
			}
			else {
				tasks = taskDao
						.getTasksInDateRange(start, end);
			}
			
			for (Task2 task : tasks) {
				if (task.isStarred()) {
					deleteTasks.add(task);
				}
			}

			// Collect the enabled repeating completes of each day in the range
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(start);
			// One DAO query per day: e.g. a start and end three days apart, counted inclusively as
			// 4, run four queries while cal moves forward one day per pass.
			int count = TaskUtils
					.getInclusiveDayCount(start, end);
			for (int i = 0; i < count; i++) {
				List<RecurrenceRule> rtcList = null;
				if (accountId > 0) {
					rtcList = taskDao
							.getRepeatingCompletesForAccount(
									accountId,
									cal.get(Calendar.YEAR),
									cal.get(Calendar.DAY_OF_YEAR));
					for (RecurrenceRule rtc : rtcList) {
						if (rtc.isEnabled()) {
							deleteRepeating.add(rtc);
						}
					}
				}
				else {
					rtcList = taskDao
							.getRepeatingCompletes(
									cal.get(Calendar.YEAR),
									cal.get(Calendar.DAY_OF_YEAR));
					for (RecurrenceRule rtc : rtcList) {
						if (rtc.isEnabled()) {
							deleteRepeating.add(rtc);
						}
					}
					
				}

				cal.add(Calendar.DATE, 1);
			}
		}
		else if (listId == -50) { 
			
			List<Task2> tasks = taskDao.getTasksInList(-50L, true);
			for (Task2 task : tasks) {
				// Skips the entry titled [CALL-PLACEHOLDER] and any task with a nonzero repeat
				// type, keeping only starred one-off tasks.
				if (!task.getTitle().equals("[CALL-PLACEHOLDER]") &&
						(task.getRepeatType() == 0) && task.isStarred()) {
					deleteTasks.add(task);			
				}
			}
		}
		
		// A list id not matched above leaves both lists empty, so nothing is deleted, but the DAO
		// is still released.
		for (Task2 task : deleteTasks) {
			TaskUtils.deleteTask(context, accountId, taskDao, task,
					googleTasksLinked, exportTasks);
		}
		for (RecurrenceRule rtc : deleteRepeating) {
			// This check also filters the -15 and -14 branches, whose lists were taken from the
			// DAO unfiltered.
			if (rtc.isEnabled()) {
				taskDao.deleteRepeatingTaskComplete(rtc.getId());
			}
		}
	
		
		// Pairs with the getInstance call at the top of the method, after every DAO use.
		taskDao.release();
	}
	
	
	private void deleteCompletedChildren(Context context, int parentId) {
		TaskDao taskDao = TaskDao.getInstance(context);
		List<Task2> tasks = taskDao.getChildTasks(parentId);
		SharedPreferences prefs = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		int accountId = prefs.getInt("CURRENT_ACCOUNT_ID", -1);
		boolean googleTasksLinked = prefs.getBoolean("GTASKS_SETUP", false);
		boolean exportTasks = prefs.getBoolean("GTASKS_EXPORT", true);
		
		for (Task2 task : tasks) {
			// A repeating child is kept and only its enabled recurrence entries are removed; a
			// non-repeating child is deleted only when isStarred is true.
			if (task.getRepeatType() > 0) {
				List<RecurrenceRule> rtcList = taskDao.getRepeatingCompletes(task);
				for (RecurrenceRule rtc : rtcList) {
					if (rtc.isEnabled()) {
						taskDao.deleteRepeatingTaskComplete(rtc.getId());
					}
				}
			} 
			else {
				if (task.isStarred()) {
					TaskUtils.deleteTask(context, accountId, taskDao, task,
							googleTasksLinked, exportTasks);						
					
				}
			}
		}	
		taskDao.release();
	}
	
	
	public static void enqueue(Context context, Intent intent) {
		// JobIntentService needs one fixed job id per service class; 4007 differs from the 4006
		// and 4004 used by the other services here.
		enqueueWork(context, DeleteCompletedService.class, 4007, intent);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		int listId = intent.getIntExtra("LIST_ID", -1);
		int parentId = intent.getIntExtra("TASK_ID", -1);
		
		new StringBuilder().append("DeleteCompletedService, ListId: ").append(listId);
		
		Context appContext = getApplicationContext();
		
		// LIST_ID takes precedence over TASK_ID; with no list id and a parent id of 0 or less, the
		// job does nothing except the widget refresh below.
		if (listId != -1) {
			deleteCompletedForList(appContext, intent, listId);
		} else if (parentId > 0) {
			deleteCompletedChildren(appContext, parentId);
			
		} 
		WidgetRefresher.broadcastRefreshContent(appContext);
	}
}
