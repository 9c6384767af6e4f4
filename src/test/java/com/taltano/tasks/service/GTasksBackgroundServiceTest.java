/*
 * Starts TasksApiServer with one list holding one task and signs in with a token the server
 * accepts. It stores a local account and puts the server's root URL under TASKS_ROOT_URL. It then
 * runs GTasksBackgroundService's work once on the test thread. The test checks that the remote
 * task arrived under its remote id, that LAST_SYNC_TS was set, and that an END_SYNC broadcast
 * carried SYNC_RESULT 1.
 */
package com.taltano.tasks.service;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import app.tasks.db.TaskDao;

import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.ShadowGoogleAuthUtil;
import stubs.ShadowGoogleSignIn;
import stubs.TasksApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The periodic sync's run (started by the TasksSyncReceiver alarm): it syncs the current account
 * with the Tasks API stand-in, records when, and tells the screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleSignIn.class, ShadowGoogleAuthUtil.class})
public class GTasksBackgroundServiceTest {

	private TasksApiServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void alarmRunSyncsTheAccountAndRecordsIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		server = TasksApiServer.start(0);
		ShadowGoogleSignIn.signIn("me@example.com");
		server.acceptToken(ShadowGoogleAuthUtil.tokenFor("me@example.com"));
		TaskList work = server.insertTaskList(new TaskList().setTitle("Work"));
		Task report = server.insertTask(work.getId(), new Task().setTitle("Report"), null, null);
		TaskDao dao = TaskDao.getInstance(app);
		SharedPreferences settings = app.getSharedPreferences("SETTINGS", 0);
		settings.edit().putString("TASKS_ROOT_URL", server.getRootUrl())
				.putInt("CURRENT_ACCOUNT_ID", dao.insertAccount("me@example.com", 0, false)).commit();

		// The work runs on the test thread with an intent carrying no extras, so it has finished
		// before the assertions.
		Robolectric.buildService(GTasksBackgroundService.class).create().get().onHandleWork(new Intent());

		// The task is looked up by the id the server assigned, which shows the sync stored it
		// under its remote id.
		assertEquals("Report", dao.getTaskByRemoteId(report.getId()).getTitle());
		dao.release();
		// The default of 0 means that any positive value shows the timestamp was written.
		assertTrue(settings.getLong("LAST_SYNC_TS", 0) > 0);
		// getBroadcastIntents lists every broadcast sent so far; findFirst().get() throws if none
		// has the END_SYNC action.
		Intent end = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.taltano.tasks.END_SYNC".equals(i.getAction())).findFirst().get();
		// The -1 default makes a missing SYNC_RESULT extra fail the comparison with 1.
		assertEquals(1, end.getIntExtra("SYNC_RESULT", -1));
	}
}
