/*
 * Runs background jobs that push local task and list changes to the Google Tasks API and pull
 * remote data back, one work intent at a time. onHandleWork reads the TYPE, ENTITY_ID and
 * OLD_LIST_ID extras into fields and loads the current account. For type-0 accounts it also builds
 * a GoogleTasksClient. dispatchPush then routes the numeric type to a push, delete, move, reorder
 * or sync routine. Those routines share the client, accountName and oldListId fields, so
 * onHandleWork must set them first. Each routine opens TaskDao, calls the client, then writes
 * remote ids, etags and positions back into the local rows; failures go through handleError.
 */
package com.taltano.tasks.service;

import app.schedule.ReminderScheduler;
import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;
import app.sync.GoogleSyncHandler;
import app.sync.GoogleTasksClient;
import app.tasks.db.Account2;
import app.tasks.db.Reminder;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskEmail;
import app.tasks.db.TaskList2;
import app.tasks.db.TaskLog;

import androidx.core.app.JobIntentService;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.taltano.tasks.R;
import com.taltano.tasks.TasksApplication;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * JobIntentService hands intents to onHandleWork one after another on a worker thread, so the
 * per-job fields below are overwritten by each new intent.
 */
@SuppressLint("NewApi")
public class TasksWebService extends JobIntentService {

	/**
	 * Created per job in onHandleWork, only for account type 0 and only when the job type is not
	 * 17. Every remote call in the push, move, delete and list-sync routines goes through it.
	 */
	private GoogleTasksClient client = null;

	/**
	 * Looked up from the DAO for the current account on each job; syncTasks checks whether a
	 * remote list title contains it.
	 */
	private String accountName;
	
	/**
	 * Its getType() value gates dispatchPush: types 0 to 6 only act when it returns 0.
	 */
	private Account2 account;
	
	/**
	 * Operation code from the TYPE extra. It is unboxed in comparisons, so the extra must be
	 * present.
	 */
	private Integer entityType;
	
	/**
	 * From the ENTITY_ID extra. Depending on the operation code it holds a local list id, a local
	 * task id or a pending-operation id.
	 */
	private Integer entityId;
	
	/**
	 * Remote id of the list a task is leaving. moveChildTasks always reads this field, even when
	 * moveTask was given a different source id.
	 */
	private String oldListId;
	
	/**
	 * Counts 401/403 responses seen by handleError, cycling through 1 to 5.
	 */
	private int authErrorCount = 0;

	/**
	 * Converts one remote task into a new Task2 row, inserts it into the given local list and may
	 * schedule a reminder. When the title is null or empty, nothing is stored and an empty,
	 * unsaved Task2 is returned.
	 */
	private Task2 buildTaskEntity(TaskDao tDao, Task googleTask, int listId) {
		
		// Reminder defaults are read on every call, so a change in settings applies to the next
		// imported task.
		SharedPreferences settings = getSharedPreferences("SETTINGS",0);
		
		// Negated so the offset lands before the due time; the default of 20 becomes -20.
		int reminderMinutes = settings.getInt("DEFAULT_REMINDER_MINUTES", 20) * -1;
		// Expected in "HH:mm" form: "08:00" splits into hours 8 and minutes 0. A value with no
		// colon, or with non-digits on either side, makes the parsing below throw.
		String time = settings.getString("REMINDERS_TIME","08:00");
		String[] th = time.split(":");
		int hours = Integer.parseInt(th[0]);
		int minutes = Integer.parseInt(th[1]);
		boolean reminders = settings.getBoolean("REMINDERS",true);
		
		Task2 local = new Task2();

		// Ends up holding the last link whose type is "email", or "" when there is none.
		String link = "";
		List<Task.Links> links = googleTask.getLinks();
		if (links != null) {
			for (Task.Links l : links) {
				if (l.getType().equalsIgnoreCase("email")) {
					link = l.getLink();
				}
			}
		}
		
		// The import happens only inside this block, so untitled remote tasks never reach the
		// database.
		if (googleTask.getTitle() != null && !googleTask.getTitle().equals("")) {
			local.setTitle(googleTask.getTitle());
			local.setGroupId(listId);
			if (link != null && !link.equals("")) {
				try {
					URL emailLink = new URL(link);
					String[] parts = emailLink.toString().split("/");
					String emailId = parts[(parts.length - 1)];
				} catch (MalformedURLException e) {

				}
			}
			// The remote notes text is stored through setRemoteId.
			local.setRemoteId(googleTask.getNotes());
			// A status of exactly "completed" sets the starred flag; that flag later suppresses
			// reminder scheduling.
			if (googleTask.getStatus() != null
					&& googleTask.getStatus().equals("completed")) {
				local.setStarred(true);
			} else {
				local.setStarred(false);
			}
			// The remote position is kept both as text and as a number in createdAt, which
			// nextPosition reads. For example, "00000000000000000005" parses to 5. A position that
			// is not all digits would throw NumberFormatException here.
			local.setDueDateText(googleTask.getPosition());
			if (googleTask.getPosition() != null
					&& !googleTask.getPosition().equals("")) {
				local.setCreatedAt(Long.parseLong(googleTask.getPosition()));
			}
			// The parent is found by its remote id, and its local id is stored through
			// setProgress. When the parent has not been imported yet, the field stays unset.
			if (googleTask.getParent() != null) {
				Task2 parent = tDao.getTaskByRemoteId(googleTask
						.getParent());
				if (parent != null) {
					// Set our parent id
					parent.getTitle();
					local.setProgress(parent.getCategoryId());
				}
			}
			// The due value is an RFC 3339 string; a task with no due date gets no reminder time
			// and no reminder.
			DateTime due = googleTask.getDue() != null ? DateTime.parseRfc3339(googleTask.getDue()) : null;
			if (due != null) {
				// Keeps only the calendar day of the UTC stamp and rebuilds it at local midnight.
				// A due of 00:00 UTC on some day therefore stays on that same day, rather than
				// moving to the previous evening in zones west of UTC.
				long ts = due.getValue();
				Calendar calUTC = Calendar
						.getInstance(TimeZone.getTimeZone("UTC"));
				Calendar calLocal = Calendar.getInstance();
				calUTC.setTimeInMillis(ts);
				calLocal.set(Calendar.YEAR, calUTC.get(Calendar.YEAR));
				calLocal.set(Calendar.MONTH, calUTC.get(Calendar.MONTH));
				calLocal.set(Calendar.DAY_OF_MONTH,
						calUTC.get(Calendar.DAY_OF_MONTH));
				
				calLocal.set(Calendar.HOUR_OF_DAY, 0);
				calLocal.set(Calendar.MINUTE, 0);
				
				local.setReminderTime(calLocal.getTimeInMillis());
			}
			// The remote id is stored through setOwner and the etag through setColor. Later pushes
			// use the owner to choose between update and insert.
			local.setOwner(googleTask
					.getId());
			local.setColor(googleTask
					.getEtag());
			
			// A freshly pulled task has nothing to push. pushTaskEdit only acts on tasks whose
			// archived flag is true.
			local.setArchived(false);
			
			// insertTask returns the new row id, which is stored through setCategoryId. This must
			// happen before scheduling so the reminder refers to the saved row.
			local.setCategoryId(tDao.insertTask(local));
			
			// A reminder is scheduled only when all three hold: a due date, reminders enabled in
			// settings, and the task not completed. The default hour, minute and negative offset
			// are passed through.
			if (due != null) {
				if (reminders) {
					if (!local.isStarred())
					{
						ReminderScheduler.scheduleWithDefaultTime(getApplicationContext(), tDao, local, hours, minutes, reminderMinutes);
					}
				}
			}
			
			
		}
		return local;
	}
	
	/**
	 * Sets up the account's default list on first sync and attaches list-less tasks to it. When no
	 * local list is flagged default, it picks or creates a remote list, marks it default locally
	 * and imports that list's visible tasks. Tasks stored under list id -50 are then moved into it
	 * and pushed. When a default already exists, only the -50 tasks are moved. Both paths end by
	 * refreshing widgets.
	 */
	private void syncTasks() {
		TaskDao tDao = TaskDao.getInstance(getApplicationContext());
		SharedPreferences settings = getSharedPreferences("SETTINGS", MODE_PRIVATE);
		// A stored id of -1, or any value up to 0, means there is no current account, and the
		// method does nothing.
		int accountId = settings.getInt("CURRENT_ACCOUNT_ID", -1);

		if (accountId > 0) {
			
			List<TaskList2> localLists = tDao.getLists(accountId);
			boolean foundDefault = false;
			// -50 matches the list id used below to query tasks that belong to no list; it stays
			// -50 unless a default list is found.
			int localDefaultListId = -50;
			String remoteDefaultListId = null;
			
			// If several local lists are flagged default, the last one in DAO order wins.
			for (TaskList2 localList : localLists) {
				if (localList.isDefault()) {
					foundDefault = true;
					localDefaultListId = localList.getId();
					remoteDefaultListId = localList.getRemoteId();
				}
			}
			
			if (foundDefault == false) {
				try {
					
					// The remote lists are fetched once; every branch below works from this
					// snapshot.
					List<TaskList> remoteLists = client.getTaskLists();
					
					// With exactly one local list, only the first remote list is considered. This
					// path reads index 0, so it expects at least one remote list.
					if (localLists.size() == 1) {
						// If there is already a list and we have no default list
						// Then make this list our default list.
						TaskList firstRemoteList = remoteLists.get(0);
						
						int newListId;
						String remoteListId;
						TaskList2 localList;
						
						// A first remote list whose title contains the account name is renamed
						// remotely to the default list name. It is then bound to the local list of
						// that name, or to a new one.
						if (firstRemoteList.getTitle().contains(accountName)) {
							client.updateTaskList(
									getString(R.string.default_list), firstRemoteList.getId());
							
							localList = tDao.findListByName(
									getString(R.string.default_list),
									accountId);
							if (localList == null) {
								localList = new TaskList2();
								localList.setTitle(getString(R.string.default_list));
								localList.setAccountId(accountId);
							}
							localList.setDefault(true);
							localList.setRemoteId(firstRemoteList.getId());
							localList.setVisible(true);
							localList.setEtag(firstRemoteList.getEtag());
							remoteListId = firstRemoteList.getId();
							// A positive id means the row already exists and is updated. A new
							// TaskList2 is inserted instead, and insertList supplies the id.
							if (localList.getId() > 0) {
								tDao.updateList(localList);
								newListId = localList.getId();
							} else {
								newListId = tDao.insertList(localList);
							}
						} else if (firstRemoteList.getTitle().equalsIgnoreCase(
								getString(R.string.default_list))) {
							
							localList = tDao.findListByName(
									getString(R.string.default_list),
									accountId);
							if (localList == null) {
								localList = new TaskList2();
								localList.setTitle(getString(R.string.default_list));
								localList.setAccountId(accountId);
							}
							localList.setDefault(true);
							localList.setRemoteId(firstRemoteList.getId());
							localList.setVisible(true);
							localList.setEtag(firstRemoteList.getEtag());
							remoteListId = firstRemoteList.getId();
							if (localList.getId() > 0) {
								tDao.updateList(localList);
								newListId = localList.getId();
							} else {
								newListId = tDao.insertList(localList);
							}
						} else if (TaskUtils.isSpecialListName(firstRemoteList.getTitle())) {
							
							localList = tDao.findListByName(
									firstRemoteList.getTitle(),
									accountId);
							if (localList == null) {
								localList = new TaskList2();
								localList.setTitle(firstRemoteList.getTitle());
								localList.setAccountId(accountId);
							}
							localList.setDefault(true);
							localList.setRemoteId(firstRemoteList.getId());
							localList.setVisible(true);
							localList.setEtag(firstRemoteList.getEtag());
							remoteListId = firstRemoteList.getId();
							if (localList.getId() > 0) {
								tDao.updateList(localList);
								newListId = localList.getId();
							} else {
								newListId = tDao.insertList(localList);
							}
							
						} else {
							
							TaskList newList = new TaskList();
							newList.setTitle(getString(R.string.default_list));
							TaskList created = client.insertTaskList(newList);
							
							localList = tDao.findListByName(
									getString(R.string.default_list),
									accountId);
							if (localList == null) {
								localList = new TaskList2();
								localList.setTitle(getString(R.string.default_list));
								localList.setAccountId(accountId);
							}
							localList.setDefault(true);
							localList.setRemoteId(created.getId());
							localList.setVisible(true);
							localList.setEtag(created.getEtag());
							remoteListId = created.getId();
							if (localList.getId() > 0) {
								tDao.updateList(localList);
								newListId = localList.getId();
							} else {
								newListId = tDao.insertList(localList);
							}
						}
						// Runs once a local default list row exists.
						if (newListId > 0) {
							// The -50 tasks are read before the import so the list holds only
							// tasks that already lacked a list.
							List<Task2> orphanedTasks = tDao.getTasksInListOrdered(
									-50L);
							List<Task> remoteTasks = client
									.getTasks(remoteListId, null, true);
							for (Task _task : remoteTasks) {
								
								// Only tasks whose hidden and deleted flags are both present and
								// false are imported; a null flag also skips the task.
								if (_task.getHidden() != null && !_task.getHidden()) {
									if (_task.getDeleted() != null && !_task.getDeleted()) {
										Task2 newTask = buildTaskEntity(
												tDao, _task, newListId);
									}
								}
								
							}
							
							List<Task2> tasks = tDao.getTasksInList(newListId, true);
							if (tasks.size() > 0) {
								List<Task2> tasks2 = TaskUtils.sortTasks(tasks, "p",false);
								if (tasks2.size() > 0) {
									int lastTaskId = tasks2.get(tasks2.size() - 1).getCategoryId();
								}
							}
							
							// Each orphan is given the new list and its archived flag is set. The
							// flag is required, because pushTaskEdit returns without pushing
							// otherwise. Each orphan is then pushed right away.
							for (Task2 orphan : orphanedTasks) {
								orphan.setGroupId(newListId);
								orphan.setArchived(true);
								tDao.updateTask(orphan);
								pushTaskEdit(orphan.getCategoryId());
								int lastTaskId = orphan.getCategoryId();
							}
						}
					} else {
						// With zero or several local lists, every remote list is searched. The
						// first pass looks for the default name, the second for a special name,
						// and otherwise a new remote list is created.
						boolean foundRemoteListToSync = false;
						
						String remoteListId = null;
						int newListId = 0;
						TaskList2 localList;
						
						// The flag makes the first remote list matching the default name (ignoring
						// case) win; later matches are ignored.
						for (TaskList remoteList : remoteLists) {
							
							if (foundRemoteListToSync == false) {
								if (remoteList.getTitle().equalsIgnoreCase(
										getString(R.string.default_list))) {
									// If we get to here, than we found the default
									// remote list, so rename it and move IDs from
									// that list locally.
									client.updateTaskList(
											getString(R.string.default_list),
											remoteList.getId());

									localList = tDao.findListByName(
											getString(R.string.default_list),
											accountId);
									if (localList == null) {
										localList = new TaskList2();
										localList
												.setTitle(getString(R.string.default_list));
										localList.setAccountId(accountId);
									}
									localList.setDefault(true);
									localList.setRemoteId(remoteList.getId());
									localList.setVisible(true);
									localList.setEtag(remoteList.getEtag());
									remoteListId = remoteList.getId();
									if (localList.getId() > 0) {
										tDao.updateList(localList);
										newListId = localList.getId();
									} else {
										newListId = tDao.insertList(localList);
									}
									foundRemoteListToSync = true;

								}
							}
						}
						
						// This pass only acts when the first found nothing. It writes the special
						// list's own title back remotely and binds the first such list.
						for (TaskList remoteList : remoteLists) {
							
							if (foundRemoteListToSync == false) {
								if (TaskUtils.isSpecialListName(remoteList.getTitle())) {
									client.updateTaskList(
											remoteList.getTitle(),
											remoteList.getId());
	
									localList = tDao.findListByName(
											remoteList.getTitle(),
											accountId);
									if (localList == null) {
										localList = new TaskList2();
										localList
												.setTitle(remoteList.getTitle());
										localList.setAccountId(accountId);
									}
									localList.setDefault(true);
									localList.setRemoteId(remoteList.getId());
									localList.setVisible(true);
									localList.setEtag(remoteList.getEtag());
									remoteListId = remoteList.getId();
									if (localList.getId() > 0) {
										tDao.updateList(localList);
										newListId = localList.getId();
									} else {
										newListId = tDao.insertList(localList);
									}
									foundRemoteListToSync = true;
	
								}
							}
						}
						// Neither pass matched, so a remote list with the default name is created.
						if (foundRemoteListToSync == false) {
							TaskList newList = new TaskList();
							newList.setTitle(getString(R.string.default_list));
							TaskList created = client.insertTaskList(newList);

							localList = tDao.findListByName(
									getString(R.string.default_list),
									accountId);
							if (localList == null) {
								localList = new TaskList2();
								localList.setTitle(getString(R.string.default_list));
								localList.setAccountId(accountId);
							}
							localList.setDefault(true);
							localList.setRemoteId(created.getId());
							localList.setVisible(true);
							localList.setEtag(created.getEtag());
							remoteListId = created.getId();
							if (localList.getId() > 0) {
								tDao.updateList(localList);
								newListId = localList.getId();
							} else {
								newListId = tDao.insertList(localList);
							}
						}
						// Same import-then-adopt sequence as the single-list branch, using
						// whichever list was bound above.
						if (newListId > 0) {
							List<Task2> orphanedTasks = tDao
									.getTasksInListOrdered(
											-50L);
							List<Task> remoteTasks = client.getTasks(
									remoteListId, null, true);
							for (Task _task : remoteTasks) {
								
								if (_task.getHidden() != null && !_task.getHidden()) {
									if (_task.getDeleted() != null && !_task.getDeleted()) {
										Task2 newTask = buildTaskEntity(
												tDao, _task, newListId);
										
									}
								}
								
							}

							List<Task2> tasks = tDao.getTasksInList(newListId, true);
							if (tasks.size() > 0) {
								List<Task2> tasks2 = TaskUtils.sortTasks(tasks, "p",
										false);
								if (tasks2.size() > 0) {
									int lastTaskId = tasks2
											.get(tasks2.size() - 1).getCategoryId();
								}
							}

							// As above, setting the archived flag is what lets pushTaskEdit send
							// each adopted task.
							for (Task2 orphan : orphanedTasks) {
								orphan.setGroupId(newListId);
								orphan.setArchived(true);
								tDao.updateTask(orphan);
								pushTaskEdit(orphan.getCategoryId());
								int lastTaskId = orphan.getCategoryId();
							}
						}
					}
				} catch (IOException e) {
					// Network or HTTP failures during list setup stop the remaining steps;
					// already-written rows stay.
					handleError(e);
				} finally {
					tDao.close();
				}
			} else {
				// We already have extracted the default list, so now 
				// let's move any orphaned tasks to the default list...
				
				List<Task2> orphaned = tDao.getTasksInList(-50L, true);
				
				// Reached only when a local list is flagged default, so the lookup expects to
				// return one.
				TaskList2 defaultList = TaskUtils.getDefaultList(tDao, accountId);
				List<Task2> existingTasks = tDao.getTasksInList(defaultList.getId(),true);
				if (existingTasks.size() > 0) { 
					List<Task2> existingTasks2 = TaskUtils.sortTasks(existingTasks, "p", false);
					if (existingTasks2.size() > 0) {
						int lastTaskId = existingTasks2.get(existingTasks2.size() - 1).getCategoryId(); 
					}
				}
				
				// Orphans take the id of the default list found in the scan above, are flagged for
				// push and are sent one by one.
				for (Task2 orphan : orphaned) {
					orphan.setGroupId(localDefaultListId);
					orphan.setArchived(true);
					tDao.updateTask(orphan);
					pushTaskEdit(orphan.getCategoryId());
					int lastTaskId = orphan.getCategoryId();
				}
			}
			TaskList2 localListToSync = TaskUtils.getDefaultList(tDao,
					accountId);
			if (localListToSync != null) {
				tDao.getTasksInList(localListToSync.getId(), true);
			}
			// Widgets are refreshed on both paths whenever an account is set.
			WidgetRefresher.broadcastRefreshContent(getApplicationContext());
		}
	}
	
	/**
	 * Carries out a pending list deletion. The record's message holds the remote list id and its
	 * minutes field holds the pending-operation id. The remote delete runs only when a remote id
	 * exists. The pending record is removed only after that call succeeds, so an IOException
	 * leaves it stored.
	 */
	private void deleteList(Reminder reminder) {
		TaskDao tDao = TaskDao.getInstance(getApplicationContext());
		try {
			if (reminder.getMessage() != null) {
				client.deleteTaskList(reminder.getMessage());
			}
			
			tDao.deletePendingOperation(reminder.getMinutes());
		} catch (IOException e) {
			Log.e("TASKS", "IO Exception deleting list: " + e.getMessage());
			handleError(e);
		} finally {
			tDao.close();
		}
	}

	/**
	 * Carries out a pending task deletion: listRemoteId is the remote list, message is the remote
	 * task id and minutes is the pending-operation id. The remote call is skipped when there is no
	 * remote list id. The local row is then deleted and the pending record removed.
	 */
	private void deleteTask(Reminder reminder) {
		Context appCtx = getApplicationContext();
		TaskDao tDao = TaskDao.getInstance(appCtx);
		try {
			if (reminder.getListRemoteId() != null && !reminder.getListRemoteId().equals("")) {
				client.deleteTask(reminder.getListRemoteId(),
						reminder.getMessage());
			}
			Task2 localTask = tDao.getTaskByRemoteId(reminder.getMessage());
			if(localTask != null) {
				TaskUtils.deleteTask(appCtx, -1, tDao, localTask, false, false);
			}
			tDao.deletePendingOperation(reminder.getMinutes());
		} catch (IOException e) {
			// When the remote call fails, the local delete above does not run. On a 404 only the
			// pending record is dropped; other HTTP statuses leave it stored and are not passed to
			// handleError. Non-HTTP IO errors are logged and handled.
			if (e instanceof HttpResponseException) {
				HttpResponseException err = (HttpResponseException) e;
				int statusCode = err.getStatusCode();
				if (statusCode == 404) {
					// Already gone remotely, so just drop the pending delete.
					tDao.deletePendingOperation(reminder.getMinutes());
				}
			} else {
				Log.e("TASKS",
						"IO Exception deleting task: " + e.getMessage());
				handleError(e);
			}
		} finally {
			tDao.close();
		}
	}

	/**
	 * Runs a full two-way sync through GoogleSyncHandler instead of the per-entity client. It
	 * records the outcome in settings only when a network is available. It always broadcasts
	 * END_SYNC and refreshes widgets, and with no network the broadcast reports code 0.
	 */
	private void runSync(Intent workIntent) {

		GoogleSyncHandler.SyncResult syncResult = GoogleSyncHandler.SyncResult.SYNCED_NORMAL;

		Context ctx = getApplicationContext();
		SharedPreferences settings = TaskUtils.getSettingsPreferences(ctx);
		
		if (isNetworkAvailable()) {
			
			// The USE_UPDATED_MIN extra defaults to true, so a missing value means a full sync.
			// The intent must carry extras.
			boolean fullSync = workIntent.getExtras().getBoolean(
					"USE_UPDATED_MIN", true);
			TaskDao tDao = TaskDao.getInstance(getApplicationContext());
			int accId = settings.getInt("CURRENT_ACCOUNT_ID", -1);
			
			int changedTasksCount = tDao.getChangedTaskCount(accId);
			
			// More than 200 changed tasks forces a full sync for this run only; the intent value
			// is not changed.
			if (changedTasksCount > 200) {
				fullSync = true; // Override on this run of sync
			}
			
			if (accId > 0) {
				GoogleSyncHandler gSyncHandler = new GoogleSyncHandler(
						getApplicationContext(),
						(TasksApplication) getApplication(), accId,
						fullSync);
				try {
					syncResult = gSyncHandler.sync();
				} catch (UserRecoverableAuthIOException e) {					
					syncResult = GoogleSyncHandler.SyncResult.SYNCED_AUTH_FAILED;
				} 
			}

			// These values are written whenever the network was available, even if no account was
			// set. LAST_SYNC_RESULT becomes 0 for normal, 1 for auth failure and 2 for permissions
			// failure; any other result leaves the previous value.
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean("GTASKS_SETUP", true);
			edit.putLong("LAST_SYNC_TS", System.currentTimeMillis());
			if (syncResult == GoogleSyncHandler.SyncResult.SYNCED_NORMAL) {
				edit.putInt("LAST_SYNC_RESULT", 0);
			} else if (syncResult == GoogleSyncHandler.SyncResult.SYNCED_AUTH_FAILED) {
				edit.putInt("LAST_SYNC_RESULT", 1);
			} else if (syncResult == GoogleSyncHandler.SyncResult.SYNCED_PERMISSIONS_FAILURE) {
				edit.putInt("LAST_SYNC_RESULT", 2);	
			}
			edit.commit();
		}
		
		Intent endIntent = new Intent("com.taltano.tasks.END_SYNC");
		
		// The broadcast uses its own codes: 1 for updated lists, 2 for failed, 3 for auth failure,
		// 4 for permissions failure. SYNCED_NORMAL and any other result send 0.
		int syncResultIntent = 0;
		if (syncResult == GoogleSyncHandler.SyncResult.SYNCED_UPDATED_LISTS) {
			syncResultIntent = 1;	
		} else if (syncResult == GoogleSyncHandler.SyncResult.SYNCED_FAILED) {
			syncResultIntent = 2;
		} else if (syncResult == GoogleSyncHandler.SyncResult.SYNCED_AUTH_FAILED) {
			syncResultIntent = 3;
		} else if (syncResult == GoogleSyncHandler.SyncResult.SYNCED_PERMISSIONS_FAILURE) {
			syncResultIntent = 4;
		}
		
		endIntent.putExtra("SYNC_RESULT", syncResultIntent);
		// Setting the package limits delivery of the broadcast to receivers in this app.
		endIntent.setPackage(ctx.getPackageName());
		sendBroadcast(endIntent);	
		
		WidgetRefresher.broadcastRefreshContent(ctx);
	}
	
	/**
	 * Entry point for callers. JobIntentService expects the same job id (4008) every time work is
	 * enqueued for this class.
	 */
	public static void startSync(Context ctx, Intent i) {
		enqueueWork(ctx,
				TasksWebService.class, 4008, i);
	}
	
	/**
	 * Returns a position one past the highest createdAt among the task's siblings, ignoring the
	 * task itself. Siblings are the parent's children, or the list's tasks when there is no
	 * parent. For example, siblings at 3 and 7 plus the task itself at 9 give "8". With no
	 * siblings the result is "1".
	 */
	private String nextPosition(TaskDao tDao, Task2 task, Task2 parent)
	{
		long newPosition = 0; // We want it to go to the end of the list.
		List<Task2> positions;
		if(parent != null) {
			positions = tDao.getChildTasks(parent.getCategoryId());
		} else {
			positions = tDao.getTasksInList(task.getGroupId(), true);
		}
		
		for(Task2 t : positions) {
			if(t.getCategoryId() != task.getCategoryId()) {
				if(t.getCreatedAt() > newPosition) {
					newPosition = t.getCreatedAt();
				}
			}
		}
		newPosition++;

		return Long.toString(newPosition);
	}
	
	/**
	 * Prints the stack trace and classifies the failure. HTTP 401 or 403 returns false and bumps
	 * the auth counter; every other exception returns true. The counter runs 1 to 5: at 5 it
	 * resets to 0 and then becomes 1.
	 */
	private boolean handleError(Exception e) {
		
		e.printStackTrace();
		
		if (e instanceof HttpResponseException) {
			HttpResponseException err = (HttpResponseException) e;
			int statusCode = err.getStatusCode();
			
			switch (statusCode) {
				case 401:
				case 403: 
					// Count auth failures, starting over after five
					if (authErrorCount >= 5) {
						authErrorCount = 0;
					}
					authErrorCount++;
					return false;
			} 
		}
		
		return true;
	}
	
	/**
	 * Routes the operation code: 0 pushes a list, 1 pushes a task edit, 2 and 3 run pending task
	 * and list deletes, 4 pushes a task, 5 moves a task and 6 reorders tasks. Codes 0 to 6 only
	 * act for account type 0, and 7 does nothing. 15, 16 and 17 run list setup, the default-list
	 * merge and full sync for any account type. Other codes do nothing.
	 */
	private void dispatchPush(Intent workIntent, Account2 account, Integer entityType, Integer entityId) {
		
		// entityType is the operation code sent in the TYPE extra
		if (entityType == 0) {
			if (account.getType() == 0) {
				pushList(entityId);
			}
		} else if (entityType == 1) {
			if (account.getType() == 0) {
				pushTaskEdit(entityId);
			}
		} else if (entityType == 2) {
			// For deletes, entityId is the pending-operation id, and the record is fetched before
			// the account check.
			TaskDao tDao = TaskDao.getInstance(getApplicationContext());
			Reminder reminder = tDao.getPendingOperation(entityId);
			if (account.getType() == 0) {
				deleteTask(reminder);
			}
			tDao.close();
		} else if (entityType == 3) {
			TaskDao tDao = TaskDao.getInstance(getApplicationContext());
			Reminder reminder = tDao.getPendingOperation(entityId);
			if (account.getType() == 0) {
				deleteList(reminder);
			}
			tDao.close();
		} else if (entityType == 4) {
			if (account.getType() == 0) {
				pushTask(entityId);
			}
		} else if (entityType == 5) {
			if (account.getType() == 0) {
				moveTask(entityId, oldListId);
			}
		} else if (entityType == 6) {
			if (account.getType() == 0) {
				reorderTasks(workIntent);
			}
		} else if (entityType == 7) {
			account.getType();
		} else if (entityType == 15) {
			syncTasks();
		} else if (entityType == 16) {
			moveDefaultListTasks();
		} else if (entityType == 17) {
			runSync(workIntent);
		}
		
	}
	
	/**
	 * A network still connecting counts as available, so runSync may try to reach the server
	 * before the link is up.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		if (net != null) {
			return net.isConnectedOrConnecting();
		} else {
			return false;
		}
	}
	
	/**
	 * Merges the account's default list into its "My Tasks" list. Each task is regrouped locally
	 * and moved remotely. A pending delete is recorded for the old list's remote id, and the list
	 * is deleted locally and remotely. "My Tasks" then becomes the default. Nothing happens unless
	 * both lists exist.
	 */
	private void moveDefaultListTasks() {
		SharedPreferences settings = getSharedPreferences("SETTINGS", MODE_PRIVATE);
		int accId = settings.getInt("CURRENT_ACCOUNT_ID", -1);
		if (accId > 0) {
			TaskDao tDao = TaskDao.getInstance(
					getApplicationContext());
			TaskList2 defaultList = TaskUtils.getDefaultList(tDao, accId);
			TaskList2 myTasks = TaskUtils.getMyTasksList(tDao, accId);
			
			if (defaultList != null && myTasks != null) { 
				// Move tasks to My Tasks
				List<Task2> defaultListTasks = tDao.getTasksInList(defaultList.getId(), true);
				for (Task2 localTask : defaultListTasks) {
					// The group id is saved before moveTask runs, because moveTask reads the
					// destination list from the task's stored group id.
					localTask.setGroupId(myTasks.getId());
					tDao.updateTask(localTask);
					
					// The old default list's remote id is passed as the source of the remote move.
					moveTask(localTask.getCategoryId(), defaultList.getRemoteId());
				}
				Reminder rem = new Reminder();
				rem.setMessage(defaultList.getRemoteId());
				rem.setAccountId(accId);
				// The pending operation is stored first so its id can go into minutes. deleteList
				// then removes that record once the remote delete succeeds, or leaves it for later
				// on failure.
				rem.setMinutes(tDao.insertPendingOperation(rem, accId));
				tDao.deleteList(defaultList.getId());
				deleteList(rem);
				myTasks.setDefault(true);
				tDao.updateList(myTasks);
				
				WidgetRefresher.broadcastRefreshContent(getApplicationContext());
			}
		}
	}
	
	/**
	 * Recursively moves a task's descendants, depth first, to the destination remote list under
	 * the given parent. The remote id, etag, position and the parent's group id from each response
	 * are written back. Recursion depth equals the nesting depth of the subtasks.
	 */
	private void moveChildTasks(Task2 parent, List<Task2> children, String newListRemoteId, TaskDao tDao) 
			throws IOException {

		for (Task2 child : children) {

			TaskEmail email = tDao.getTaskEmail(child.getCategoryId());
			if (email != null) {
				child.setEmail(email);
			}
			com.google.api.services.tasks.model.Task task2 = TaskUtils
					.toGoogleTask(child, parent);
			// The outgoing position is cleared; the locally stored position comes from the move
			// response instead.
			task2.setPosition(null);
			com.google.api.services.tasks.model.Task updatedTask = client.moveTask(task2,
					oldListId, newListRemoteId, null);
			child.setOwner(updatedTask.getId());
			child.setArchived(false);
			child.setColor(updatedTask.getEtag());
			child.setGroupId(parent.getGroupId());
			child.setDueDateText(updatedTask.getPosition());
			if (updatedTask.getPosition() != null
					&& !updatedTask.getPosition().equals("")) {
				child.setCreatedAt(Long.parseLong(updatedTask.getPosition()));
			}

			tDao.updateTask(child);

			// Move our children
			List<Task2> subChildren = tDao.getChildTasks(child.getCategoryId());
			if (subChildren.size() > 0) {
				moveChildTasks(child, subChildren, newListRemoteId,
						tDao);
			}
		}
	}
	
	/**
	 * Moves a task to the remote list of its current local list and marks it pushing first. A task
	 * that already has a remote id is moved remotely after its previous sibling, and then its
	 * subtasks are moved. A task without a remote id is inserted into the destination. Nothing is
	 * sent when the local list is missing or has no remote id.
	 */
	private void moveTask(int taskId, String oldListId) {

		TaskDao tDao = TaskDao.getInstance(getApplicationContext());
		Task2 localTask = tDao.getTask(taskId);
		
		tDao.markTaskPushing(localTask.getCategoryId());

		TaskList2 newList = tDao.getListById(localTask.getGroupId());

		if (newList != null) {
			if (newList.getRemoteId() != null && !newList.getRemoteId().equals("")) {
				Task2 parent = null;
				if (localTask.getProgress() > 0) {
					parent = tDao
							.getTask(localTask.getProgress());
				}

				TaskEmail email = tDao.getTaskEmail(localTask.getCategoryId());
				if (email != null) {
					localTask.setEmail(email);
				}
				com.google.api.services.tasks.model.Task task2 = TaskUtils
						.toGoogleTask(localTask, parent);

				TaskLog.debug("Pushing task to Remote with Position: " + task2.getPosition());

				try {
					if (localTask.getOwner() != null
							&& !localTask.getOwner().equals("")) {
						// Parent and position are cleared on the outgoing object. Placement is
						// given only by the previous sibling's remote id, which is null when there
						// is none.
						task2.setParent(null);
						task2.setPosition(null);
						Task2 previousSibling = tDao
								.getPreviousSibling(localTask);
						String previousSiblingId = null;
						if (previousSibling != null) {
							previousSiblingId = previousSibling.getOwner();
						}
						com.google.api.services.tasks.model.Task updatedTask = client
								.moveTask(task2, oldListId, newList.getRemoteId(),
										previousSiblingId);
						localTask.setOwner(updatedTask.getId());
						localTask.setArchived(false);
						localTask.setColor(updatedTask.getEtag());
						localTask.setDueDateText(updatedTask.getPosition());
						tDao.updateTask(localTask);
						List<Task2> subChildren = tDao.getChildTasks(localTask
								.getCategoryId());
						if (subChildren.size() > 0) {
							moveChildTasks(localTask, subChildren, newList.getRemoteId(),
									tDao);
						}
						TaskLog.debug("Added task: " + localTask.getTitle() + " to GTasks with remote id: " + updatedTask.getId());
					} else {
						com.google.api.services.tasks.model.Task updatedTask = client
								.insertTask(task2, newList.getRemoteId());
						localTask.setOwner(updatedTask.getId());
						localTask.setArchived(false);
						localTask.setColor(updatedTask.getEtag());
						localTask.setDueDateText(updatedTask.getPosition());
						tDao.updateTask(localTask);
						TaskLog.debug("Added task: " + localTask.getTitle() + " to GTasks with remote id: " + updatedTask.getId());
					}
				} catch (IOException e) {
					Log.e("TASKS",
							"IO Exception adding task: " + e.getMessage());
					handleError(e);
					// A failed move is flagged on the task row through the DAO so it can be told
					// apart from one still pushing.
					tDao.markTaskPushFailed(localTask.getCategoryId());
				} finally {
					tDao.close();
				}
			}
		}
	}
	
	/**
	 * Pushes a list only if its dirty flag is set. With a remote id, the list is renamed remotely
	 * and the returned etag kept. Without one, it is created remotely and the new id and etag
	 * stored. The dirty flag is cleared only after a successful call; on failure the list is
	 * marked push-failed.
	 */
	private void pushList(int listId) {
		
		TaskDao tDao = TaskDao.getInstance(getApplicationContext());
		TaskList2 localList = tDao.getListById(listId);
		
		if (localList != null && localList.isDirty()) {
			tDao.markListPushing(localList.getId());
			try {
				if (localList.getRemoteId() != null
						&& !localList.getRemoteId().equals("")) {
					localList.setEtag(client.updateTaskList(
							localList.getTitle(), localList.getRemoteId()));
					localList.setDirty(false);
					tDao.updateList(localList);
				} else {
					TaskList list = new TaskList();
					list.setTitle(localList.getTitle());
					TaskList listResponse = client
							.insertTaskList(list);
					localList.setRemoteId(listResponse.getId());
					localList.setEtag(listResponse.getEtag());
					localList.setDirty(false);
					tDao.updateList(localList);
					TaskLog.debug("Added list: " + localList.getTitle() + ", to GTasks, Id: " + listResponse.getId());
				}
			} catch (IOException e) {
				TaskLog.debug("IO Exception adding list: " + e.getMessage());
				handleError(e);
				tDao.markListPushFailed(localList.getId());
			} finally {
				tDao.close();
			}
		}
	}
	
	/**
	 * Pushes one task only when its archived flag is set; that flag is cleared on success. The
	 * task is skipped when it has no local list or the list lacks a remote id. Existing remote
	 * tasks are updated. New ones are inserted after the previous sibling when that sibling has a
	 * remote id, and otherwise inserted plainly.
	 */
	private void pushTaskEdit(int taskId) {
		
		TaskDao tDao = TaskDao.getInstance(getApplicationContext());
		Task2 localTask = tDao.getTask((long) taskId);
		
		if (!localTask.isArchived()) {
			return;
		}
		
		tDao.markTaskPushing(localTask.getCategoryId());
		
		String listId = null;
		if (localTask.getGroupId() > 0) {
			TaskList2 list = tDao.getListById(localTask.getGroupId());
			if (list != null) {
				listId = list.getRemoteId();
			}
		}

		if (listId != null) {
			if (!listId.equals("")) {
				Task2 parent = null;
				if (localTask.getProgress() > 0) {
					parent = tDao
							.getTask(localTask.getProgress());
				}

				TaskEmail email = tDao.getTaskEmail(localTask.getCategoryId());
				if (email != null) {
					localTask.setEmail(email);
				}
				com.google.api.services.tasks.model.Task task2 = TaskUtils
						.toGoogleTask(localTask, parent);

				TaskLog.debug("Pushing task to Remote with Position: " + task2.getPosition());
				
				Task2 previousSibling = tDao
						.getPreviousSibling(localTask);
				String previousSiblingId = null;
				if (previousSibling != null) {
					previousSiblingId = previousSibling.getOwner();
				}

				try {
					if (localTask.getOwner() != null
							&& !localTask.getOwner().equals("")) {
						String updatedEtag = client.updateTask(task2, listId);
						// The row is read again after the network call, so the write-back starts
						// from the currently stored task rather than the copy read before the
						// request.
						localTask = tDao.getTask((long) taskId);
						localTask.setArchived(false);
						localTask.setColor(updatedEtag);
						tDao.updateTask(localTask);
						TaskUtils.log("Updated task: " + localTask.getTitle() + " to GTasks with eTag: " + updatedEtag);
						
					} else {
						Task added;
						if (previousSiblingId != null) {
							TaskUtils.log("Adding task with Previous Id: " + previousSiblingId);
							added = client.insertTaskAfter(task2, listId,
									previousSiblingId);
						} else {
							added = client.insertTask(task2, listId);
						}
						localTask = tDao.getTask((long) taskId);
						localTask.setOwner(added.getId());
						localTask.setArchived(false);
						localTask.setColor(added.getEtag());
						localTask.setDueDateText(added.getPosition());
						// The returned position is stored as text and parsed into createdAt. If
						// parsing fails, the task goes one past the largest sort position among
						// tasks with the same list and parent; for example, a maximum of 12 gives
						// 13.
						if (added.getPosition() != null && !added.getPosition().equals("")) {
							try {
								localTask.setCreatedAt(Long.parseLong(localTask.getDueDateText()));
							} catch (NumberFormatException e) {
								TaskUtils.logException("Error parsing sort position", e);
								// Fall back to the end of the sibling list
								localTask.setCreatedAt(tDao.getMaxSortPosition(localTask.getGroupId(), localTask.getProgress()) + 1);
							}
						}
						tDao.updateTask(localTask);
						TaskUtils.log("Added task: " + localTask.getTitle() + " to GTasks with Position: " + 
								added.getPosition() + ", Remote Id: " + added.getId());
						
					}
				} catch (IOException e) {
					Log.e("TASKARY",
							"IO Exception adding task: " + e.getMessage(), e);
					
					if (e instanceof HttpResponseException) {
						HttpResponseException err = (HttpResponseException) e;
						int statusCode = err.getStatusCode();
					}
					
					handleError(e);
					// Any IOException leaves the archived flag set and marks the task push-failed.
					tDao.markTaskPushFailed(localTask.getCategoryId());
				}
			}
		}
	}

	/**
	 * Pushes one task without checking its archived flag, and marks it pushing first. A new task
	 * gets a position from nextPosition and is inserted; a task with a remote id is updated. After
	 * a successful insert, its subtasks are re-parented and pushed.
	 */
	private void pushTask(int id) {
		
		TaskDao tDao = TaskDao.getInstance(getApplicationContext());
		Task2 localTask = tDao.getTask(id);
		tDao.markTaskPushing(localTask.getCategoryId());

		TaskList2 list = tDao.getListById(localTask.getGroupId());

		if (list != null && list.getRemoteId() != null && !list.getRemoteId().equals("")) {
			Task2 parent = null;
			if (localTask.getProgress() > 0) {
				parent = tDao.getTask(localTask.getProgress());
			}
			TaskEmail email = tDao.getTaskEmail(localTask.getCategoryId());
			if (email != null) {
				localTask.setEmail(email);
			}
			com.google.api.services.tasks.model.Task task2 = TaskUtils
					.toGoogleTask(localTask, parent);

			TaskLog.debug("Pushing task to Remote with Position: " + task2.getPosition());
			
			// Only tasks without a remote id get a computed position; updates keep the position
			// produced by toGoogleTask.
			if (localTask.getOwner() == null || localTask.getOwner().equals("")) {
				String position = nextPosition(tDao, localTask, parent);
				task2.setPosition(position);
			}
			String id2 = null;
			try {
				if (localTask.getOwner() != null
						&& !localTask.getOwner().equals("")) {
					String updatedEtag = client
							.updateTask(task2, list.getRemoteId());
					localTask.setArchived(false);
					localTask.setColor(updatedEtag);
					tDao.updateTask(localTask);
					TaskLog.debug("Updated task: " + localTask.getTitle() + " to GTasks");
				} else {
					com.google.api.services.tasks.model.Task added = client
							.insertTask(task2, list.getRemoteId());
					id2 = added.getId();
					localTask.setOwner(added.getId());
					localTask.setArchived(false);
					localTask.setColor(added.getEtag());
					tDao.updateTask(localTask);
					TaskLog.debug("Added task: " + localTask.getTitle() + " to GTasks");
				}
			} catch (IOException e) {
				Log.e("TASKS",
						"IO Exception adding task: " + e.getMessage());
				handleError(e);
				tDao.markTaskPushFailed(localTask.getCategoryId());
			} finally {
				// id2 is set only after insertTask returns, so subtasks are pushed only after a
				// successful insert, never after an update or failure.
				if (id2 != null) {
					// Move our children if we add them
					List<Task2> children = TaskUtils.getSubTasks(
							localTask, tDao);
					for (Task2 child : children) {
						// Each child loses its remote id and is flagged for push under this task
						// and list. pushTaskEdit then inserts it as new, since its archived flag
						// is set and it has no owner.
						child.setOwner(null);
						child.setArchived(true);
						child.setGroupId(localTask.getGroupId());
						child.setProgress(localTask.getCategoryId());
						tDao.updateTask(child);
						pushTaskEdit(child.getCategoryId());
					}
				}
			}
		}
	}
	
	/**
	 * Reorders the tasks listed in the TASK_IDS int array remotely, one by one. Each task goes
	 * under its parent's remote id and after its previous sibling, and the returned position is
	 * stored. Afterwards, the remote list is read again to refresh local positions.
	 */
	private void reorderTasks(Intent myWorkIntent) {
		
		int[] taskIds = myWorkIntent.getIntArrayExtra("TASK_IDS");

		List<Task2> specialSorts = new ArrayList<Task2>();
		TaskDao tDao = TaskDao.getInstance(getApplicationContext());
		String listId = null;
		// Each task has its own try block, so an IOException on one task is handled and the loop
		// continues with the next.
		for (int tId : taskIds) {
			try {
				Task2 task = tDao.getTask(tId);
				if (task.getGroupId() > 0) {
					TaskList2 list = tDao.getListById(task
							.getGroupId());
					// The first list with a remote id becomes the list refreshed at the end; tasks
					// in other lists are not refreshed in that pass.
					if (listId == null && list.getRemoteId() != null) {
						listId = list.getRemoteId();
					}
	
					Task2 parent = null;
					String parentRemoteId = null;
					if (task.getProgress() > 0) {
						parent = tDao
								.getTask(task.getProgress());
						parentRemoteId = parent.getOwner();
					}
					TaskEmail email = tDao.getTaskEmail(task.getCategoryId());
					if (email != null) {
						task.setEmail(email);
					}
					com.google.api.services.tasks.model.Task task2 = TaskUtils.toGoogleTask(task, parent);
					// Only tasks with a remote id, in lists with a remote id, can be reordered;
					// the rest are only logged.
					if (task2.getId() != null && !task2.getId().equals("")
							&& list.getRemoteId() != null && !list.getRemoteId().equals("")) {
						Task2 previousSibling = tDao.getPreviousSibling(task);
						String previousSiblingId = null;
						String previousSiblingTitle = null;
						if (previousSibling != null) {
							previousSiblingId = previousSibling.getOwner();
							previousSiblingTitle = previousSibling.getTitle();
						}
						TaskUtils.log("Reorder: " + task2.getTitle() + ", Previous Task: " + previousSiblingTitle);
						com.google.api.services.tasks.model.Task updated = client
								.reorderTask(task2, list.getRemoteId(), parentRemoteId,
										previousSiblingId);
						Task2 agressiveSort = tDao.findTaskAtPosition(task.getGroupId(), task.getProgress(), updated.getPosition());
						if(agressiveSort != null) {
							if(agressiveSort.getCategoryId() != task.getCategoryId()) {
								specialSorts.add(agressiveSort);
							}
						}
						task.setDueDateText(updated.getPosition());
						TaskUtils.log("Current Set Position: " + task.getDueDateText());
						TaskUtils.log("Reorder position: " + updated.getPosition());
						if (updated.getPosition() != null && !updated.getPosition().equals("")) {
							task.setCreatedAt(Long.parseLong(updated.getPosition()));
						}
						tDao.updateTask(task);
					} else {
						TaskUtils.log("Can't reorder task, no Remote Id: " + task2.getTitle());
					}
				}
			} catch (IOException e) {
				handleError(e);
			}
	

		}

		// Reads every task in that remote list so all local copies, not only the reordered ones,
		// take the position the server reports.
		if (listId != null) {

			try {
				List<com.google.api.services.tasks.model.Task> tasks = 
						client.getTasks(listId, null,false);
				for (com.google.api.services.tasks.model.Task task : tasks) {
					Task2 localTask = tDao.getTaskByRemoteId(task.getId());
					if(localTask != null) {
						localTask.setDueDateText(task.getPosition());
						if (task.getPosition() != null && !task.getPosition().equals("")) {
							localTask.setCreatedAt(Long.parseLong(task.getPosition()));
						}
						tDao.updateTask(localTask);
					}
				}
			} catch (IOException e) {
				TaskUtils.logException("IOException getting tasks to update positions", e);
			}

		}
	}

	/**
	 * Entry point for each enqueued intent. It stores the extras in fields and proceeds only when
	 * a current account id is set and has a name. The client is built only for type-0 accounts and
	 * jobs other than 17. An IllegalArgumentException from any routine is logged and recorded as
	 * LAST_SYNC_RESULT 2.
	 */
	@Override
	protected void onHandleWork(Intent workIntent) {
		
		entityType = (Integer) workIntent.getExtras().get("TYPE");
		entityId = (Integer) workIntent.getExtras().get(
				"ENTITY_ID");
		// OLD_LIST_ID may be absent, in which case oldListId becomes null.
		oldListId = (String) workIntent.getExtras().get(
				"OLD_LIST_ID");
		TaskUtils.log("handling web push, type: " + entityType +", Id: " + entityId);
		
		SharedPreferences settings = TaskUtils.getSettingsPreferences(getApplicationContext());

		int accountId = settings.getInt("CURRENT_ACCOUNT_ID", -1);

		if (accountId > 0) {

			TaskDao tDao = TaskDao.getInstance(getApplicationContext());
			accountName = tDao.getAccountName(accountId);
			account = tDao.getAccount(accountId);
						
			if (accountName != null) {
				TasksApplication app = (TasksApplication) getApplication();
				// For type 17, runSync works through GoogleSyncHandler, so no client is built
				// here.
				if (account.getType() == 0 && entityType != 17) {
					client = new GoogleTasksClient(this, accountName);
				}
				try {
					dispatchPush(workIntent, account, entityType, entityId);
				} catch (IllegalArgumentException e) {
					Log.e("TASKARY", "IllegalArgumentException pushing task", e);

					SharedPreferences.Editor edit = settings.edit();
					edit.putInt("LAST_SYNC_RESULT", 2);
					edit.commit();
				}

			}
		}
	}
	
}
