/*
 * Drives GoogleSyncHandler against a TasksApiServer that holds one list with one task. It checks
 * what a sync returns, and what ends up on the server and in TaskDao, in two cases: when the phone
 * and the server both changed the task, and when the server refuses the account's token. setUp
 * signs in, registers the account and points sync at the server through the SETTINGS preferences
 * before the first sync. Each test therefore starts from an already synced task whose local row is
 * read back by its remote id.
 */
package app.sync;

import android.app.Application;

import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.taltano.tasks.TasksApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.ShadowGoogleAuthUtil;
import stubs.ShadowGoogleSignIn;
import stubs.TasksApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The two-way sync's rules when both sides changed and when the server refuses the account's token,
 * against the Tasks API stand-in: a list "Work" with the task "Report", synced once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleSignIn.class, ShadowGoogleAuthUtil.class})
public class GoogleSyncHandlerTest {

	private static final String EMAIL = "me@example.com";

	private Application app;
	private TasksApiServer server;
	private TaskDao dao;
	private int accountId;
	private TaskList work;
	private Task report;
	private Task2 localReport;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = TasksApiServer.start(0);
		ShadowGoogleSignIn.signIn(EMAIL);
		// The server is told to accept the token the auth shadow issues for this address; the
		// second test revokes and then re-accepts this same token.
		server.acceptToken(ShadowGoogleAuthUtil.tokenFor(EMAIL));
		dao = TaskDao.getInstance(app);
		accountId = dao.insertAccount(EMAIL, 0, false);
		// The sync reads the server root URL and the current account from these preferences;
		// commit writes them synchronously, so they are in place before the first sync below.
		app.getSharedPreferences("SETTINGS", 0).edit().putString("TASKS_ROOT_URL", server.getRootUrl())
				.putInt("CURRENT_ACCOUNT_ID", accountId).commit();
		work = server.insertTaskList(new TaskList().setTitle("Work"));
		report = server.insertTask(work.getId(), new Task().setTitle("Report"), null, null);
		// A first sync that brings in the new list must report SYNCED_UPDATED_LISTS, and it is
		// this sync that creates the local row getTaskByRemoteId then finds.
		assertEquals(GoogleSyncHandler.SyncResult.SYNCED_UPDATED_LISTS, sync());
		localReport = dao.getTaskByRemoteId(report.getId());
	}

	@After
	public void tearDown() {
		dao.release();
		server.stop();
	}

	private GoogleSyncHandler.SyncResult sync() throws Exception {
		// A fresh handler is built per call; the cast needs the Robolectric application to be a
		// TasksApplication.
		return new GoogleSyncHandler(app, (TasksApplication) app, accountId).sync();
	}

	private void editLocally(String title) {
		localReport.setTitle(title);
		// The tests watch this flag: it stays set while the edit has not reached the server and is
		// cleared once a sync has pushed it.
		localReport.setArchived(true);
		dao.updateTask(localReport);
	}

	@Test
	public void localEditWinsOverServerEditOfTheSameTask() throws Exception {
		server.updateTask(work.getId(), report.getId(), new Task().setTitle("Report (server)"), false);
		editLocally("Report (phone)");

		assertEquals(GoogleSyncHandler.SyncResult.SYNCED_NORMAL, sync());

		assertEquals("Report (phone)", server.getTask(work.getId(), report.getId()).getTitle());
		Task2 local = dao.getTask(localReport.getCategoryId());
		assertEquals("Report (phone)", local.getTitle());
		// The phone's edit overwrote the server's title, and the flag set by editLocally was
		// cleared by the sync.
		assertFalse(local.isArchived());
	}

	@Test
	public void refusedTokenFailsTheSyncAndKeepsTheLocalChangeForTheNext() throws Exception {
		editLocally("Report v2");
		server.revokeToken(ShadowGoogleAuthUtil.tokenFor(EMAIL));

		// With the token refused the sync fails without pushing: the server keeps the first title
		// and the local row keeps its flag, so the edit is still pending for the next sync.
		assertEquals(GoogleSyncHandler.SyncResult.SYNCED_FAILED, sync());
		assertEquals("Report", server.getTask(work.getId(), report.getId()).getTitle());
		assertTrue(dao.getTask(localReport.getCategoryId()).isArchived());

		server.acceptToken(ShadowGoogleAuthUtil.tokenFor(EMAIL));
		assertEquals(GoogleSyncHandler.SyncResult.SYNCED_NORMAL, sync());
		assertEquals("Report v2", server.getTask(work.getId(), report.getId()).getTitle());
		assertFalse(dao.getTask(localReport.getCategoryId()).isArchived());
	}
}
