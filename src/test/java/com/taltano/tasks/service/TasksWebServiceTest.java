/*
 * Drives TasksWebService's work handler directly with TYPE and ENTITY_ID intents against a
 * TasksApiServer, then compares the server's lists and tasks with the TaskDao rows. Each test gets
 * its own server, a signed-in shadow account whose token the server accepts, and an account row
 * whose id is stored in SETTINGS with the server's root URL. Rows are made locally and pushed one
 * run at a time, so later runs depend on the remote ids that earlier runs stored back into the
 * DAO. Sync-now runs carry edits made on the server back the other way.
 */
package com.taltano.tasks.service;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskList2;
import app.schedule.TaskUtils;

import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import stubs.ShadowGoogleAuthUtil;
import stubs.ShadowGoogleSignIn;
import stubs.TasksApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Google Tasks sync against the Tasks API stand-in on loopback, signed in as me@example.com: local
 * changes pushed one by one (TYPE 0 list, 1 task, 5 move, 2 deletion), the inbox set-up (15) and its
 * hand-over to My Tasks (16), and the full two-way sync of "sync now" (TYPE 17).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleSignIn.class, ShadowGoogleAuthUtil.class})
public class TasksWebServiceTest {

	private static final String EMAIL = "me@example.com";

	private Application app;
	private TasksApiServer server;
	private TaskDao dao;
	private int accountId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the server pick a free port; getRootUrl carries the chosen one into the
		// settings below.
		server = TasksApiServer.start(0);
		ShadowGoogleSignIn.signIn(EMAIL);
		// The server only accepts the token the shadowed auth utility hands out for this address,
		// so the service's requests go through as the signed-in account.
		server.acceptToken(ShadowGoogleAuthUtil.tokenFor(EMAIL));
		dao = TaskDao.getInstance(app);
		// The account id is needed twice: the new lists belong to it and CURRENT_ACCOUNT_ID points
		// at it.
		accountId = dao.insertAccount(EMAIL, 0, false);
		// commit writes synchronously, so these values are in place before the first run.
		app.getSharedPreferences("SETTINGS", 0).edit().putString("TASKS_ROOT_URL", server.getRootUrl())
				.putInt("CURRENT_ACCOUNT_ID", accountId).putBoolean("GTASKS_SETUP", true).commit();
	}

	@After
	public void tearDown() {
		// Releases the DAO and stops the server so the next test builds its own.
		dao.release();
		server.stop();
	}

	private void run(int type, int entityId) {
		run(type, entityId, null);
	}

	// Calls onHandleWork on a freshly created service, so each run finishes on the test thread
	// before the next line. Only the move (TYPE 5) uses OLD_LIST_ID; the two-argument form passes
	// null.
	private void run(int type, int entityId, String oldListId) {
		Intent intent = new Intent(app, TasksWebService.class);
		intent.putExtra("TYPE", type);
		intent.putExtra("ENTITY_ID", entityId);
		intent.putExtra("OLD_LIST_ID", oldListId);
		Robolectric.buildService(TasksWebService.class).create().get().onHandleWork(intent);
	}

	private int newList(String title) {
		TaskList2 list = new TaskList2();
		list.setTitle(title);
		list.setAccountId(accountId);
		list.setDirty(true);
		return dao.insertList(list);
	}

	private Task2 newTask(String title, int listId, int parentId) {
		Task2 task = new Task2();
		task.setTitle(title);
		task.setGroupId(listId);
		// The parent's local id goes in through setProgress; 0 means no parent, as for Milk.
		task.setProgress(parentId);
		// Starts archived; the first test checks the flag is false once the task has been pushed.
		task.setArchived(true);
		// The id insertTask returns is stored with setCategoryId, and the tests use it as the
		// task's local id.
		task.setCategoryId(dao.insertTask(task));
		return task;
	}

	@Test
	public void listAndTasksMadeInTheAppReachTheServer() {
		int listId = newList("Groceries");
		// Each list is pushed as soon as it is made, so both have remote ids before any task goes
		// into them.
		run(0, listId);
		int errandsId = newList("Errands");
		run(0, errandsId);

		Task2 milk = newTask("Milk", listId, 0);
		run(1, milk.getCategoryId());
		Task2 oat = newTask("Oat milk", listId, milk.getCategoryId());
		// Oat milk is pushed after Milk, so its parent already has a remote id; the parent check
		// below depends on that order.
		run(1, oat.getCategoryId());

		List<TaskList> remoteLists = server.getTaskLists();
		assertEquals(2, remoteLists.size());
		// Groceries, pushed first, is expected at index 0.
		assertEquals("Groceries", remoteLists.get(0).getTitle());
		String remoteListId = dao.getListById(listId).getRemoteId();
		assertEquals(remoteLists.get(0).getId(), remoteListId);
		List<Task> remoteTasks = server.getTasks(remoteListId, null, false, true);
		assertEquals(2, remoteTasks.size());
		// getOwner holds the remote id the push stored on the local task.
		Task remoteMilk = server.getTask(remoteListId, dao.getTask(milk.getCategoryId()).getOwner());
		assertEquals("Milk", remoteMilk.getTitle());
		Task remoteOat = server.getTask(remoteListId, dao.getTask(oat.getCategoryId()).getOwner());
		assertEquals("Oat milk", remoteOat.getTitle());
		assertEquals(remoteMilk.getId(), remoteOat.getParent());
		assertFalse(dao.getTask(milk.getCategoryId()).isArchived());

		// Completed in the app (the DAO marks it dirty), then deleted with its remote deletion queued.
		dao.completeTask(milk.getCategoryId());
		// Pushing the completed task sets its remote status to completed.
		run(1, milk.getCategoryId());
		assertEquals("completed", server.getTask(remoteListId, remoteMilk.getId()).getStatus());

		// Moved to Errands with its sub-task (the editor's TYPE 5 names the old list).
		Task2 moved = dao.getTask(milk.getCategoryId());
		moved.setGroupId(errandsId);
		dao.updateTask(moved);
		// The local group is changed before the run; OLD_LIST_ID names the remote list to take the
		// task from. The sub-task moves with its parent: the old list ends empty, Oat milk still
		// points at Milk, and its local group becomes Errands too.
		run(5, milk.getCategoryId(), remoteListId);
		String errands = dao.getListById(errandsId).getRemoteId();
		assertEquals(0, server.getTasks(remoteListId, null, false, true).size());
		remoteMilk = server.getTask(errands, dao.getTask(milk.getCategoryId()).getOwner());
		assertEquals("Milk", remoteMilk.getTitle());
		remoteOat = server.getTask(errands, dao.getTask(oat.getCategoryId()).getOwner());
		assertEquals(remoteMilk.getId(), remoteOat.getParent());
		assertEquals(errandsId, dao.getTask(oat.getCategoryId()).getGroupId());

		// getSyncEntityId gives the id of the queued deletion for Oat milk; pushing it leaves only
		// Milk in Errands and removes the local row.
		int deletion = dao.getSyncEntityId(dao.getTask(oat.getCategoryId()), accountId);
		run(2, deletion);
		assertEquals(1, server.getTasks(errands, null, false, true).size());
		assertNull(dao.getTask(oat.getCategoryId()));
	}

	@Test
	public void inboxSetUpThenMyTasksTakesOverTheInbox() {
		Task2 call = newTask("Call mom", -50, 0);
		// TYPE 15 takes no entity; after it the account's default list is titled Inbox locally and
		// on the server, and holds Call mom.
		run(15, 0);
		TaskList2 inbox = dao.getListById(TaskUtils.getDefaultListId(dao, accountId));
		assertEquals("Inbox", inbox.getTitle());
		assertEquals("Inbox", server.getTaskLists().get(0).getTitle());
		assertEquals("Call mom", server.getTask(inbox.getRemoteId(), dao.getTask(call.getCategoryId()).getOwner()).getTitle());

		// My Tasks exists only on the server at first; sync now (17) runs before the hand-over
		// (16), so the list also has a local row by then.
		TaskList myTasks = server.insertTaskList(new TaskList().setTitle("My Tasks"));
		run(17, 0);
		run(16, 0);
		// After the hand-over the server keeps one list, Call mom lives in My Tasks, whose local
		// row is now the default, and the local Inbox row is gone.
		assertEquals(1, server.getTaskLists().size());
		Task2 moved = dao.getTask(call.getCategoryId());
		assertEquals("Call mom", server.getTask(myTasks.getId(), moved.getOwner()).getTitle());
		TaskList2 local = dao.getListById(moved.getGroupId());
		assertEquals(myTasks.getId(), local.getRemoteId());
		assertTrue(local.isDefault());
		assertNull(dao.getListById(inbox.getId()));
	}

	@Test
	public void serverChangesComeBackOnSyncNow() {
		// Work, Report and Call Bob exist only on the server before the first sync.
		TaskList remote = server.insertTaskList(new TaskList().setTitle("Work"));
		Task report = server.insertTask(remote.getId(), new Task().setTitle("Report"), null, null);
		Task call = server.insertTask(remote.getId(), new Task().setTitle("Call Bob"), null, report.getId());

		run(17, 0);
		TaskList2 work = dao.findListByRemoteId(remote.getId());
		assertEquals("Work", work.getTitle());
		assertEquals("Report", dao.getTaskByRemoteId(report.getId()).getTitle());
		assertEquals("Call Bob", dao.getTaskByRemoteId(call.getId()).getTitle());
		// A new list: the screens reload their lists (SYNC_RESULT 1).
		Intent end = null;
		// Keeps the last END_SYNC broadcast, so the check reads the result of this sync.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("com.taltano.tasks.END_SYNC".equals(sent.getAction())) end = sent;
		}
		assertEquals(1, end.getIntExtra("SYNC_RESULT", -1));

		// A rename with completion, a deletion and a new task, all made on the server between the
		// two syncs.
		server.updateTask(remote.getId(), report.getId(), new Task().setTitle("Final report").setStatus("completed"), false);
		server.deleteTask(remote.getId(), call.getId());
		Task ann = server.insertTask(remote.getId(), new Task().setTitle("Email Ann"), null, null);
		run(17, 0);

		Task2 localReport = dao.getTaskByRemoteId(report.getId());
		assertEquals("Final report", localReport.getTitle());
		// A completed status from the server shows up locally as isStarred.
		assertTrue(localReport.isStarred());
		assertNull(dao.getTaskByRemoteId(call.getId()));
		// The new task lands in the local Work row, found earlier by its remote id.
		assertEquals(work.getId(), dao.getTaskByRemoteId(ann.getId()).getGroupId());
		SharedPreferences settings = app.getSharedPreferences("SETTINGS", 0);
		// The default of -1 makes a missing LAST_SYNC_RESULT fail the check.
		assertEquals(0, settings.getInt("LAST_SYNC_RESULT", -1));
	}
}
