/*
 * End-to-end Robolectric test of first-run setup against a local TasksApiServer, with Google
 * sign-in, auth and Play services replaced by shadows. The server is seeded with one list and
 * task, the app's sync is pointed at it, and AsyncTasks are made to run inline. Connect is
 * clicked, a successful sign-in result is fed back and the looper is idled. The test then checks
 * the imported account, list and task and how they are linked, plus the setup flags, the setup
 * fragment and a pending job.
 */
package setup;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskList2;

import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.taltano.tasks.R;
import com.taltano.tasks.service.TasksWebService;
import com.taltano.tasks.setup.SetupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.ShadowGoogleAuthUtil;
import stubs.ShadowGooglePlayServicesUtil;
import stubs.ShadowGoogleSignIn;
import stubs.TasksApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * First run: "Connect" signs in a Google account, runs the first sync in front of the setup screen
 * and moves setup on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleSignIn.class, ShadowGoogleAuthUtil.class, ShadowGooglePlayServicesUtil.class})
public class AccountSyncFragmentTest {

	// The same address is used for the token the server accepts and for the sign-in result, so the
	// signed-in account can call the server.
	private static final String EMAIL = "me@example.com";

	private TasksApiServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void signingInImportsTheGoogleListsAndMovesSetupOn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		server = TasksApiServer.start(0);
		// The server is told to accept the token the auth shadow hands out for EMAIL.
		server.acceptToken(ShadowGoogleAuthUtil.tokenFor(EMAIL));
		TaskList myTasks = server.insertTaskList(new TaskList().setTitle("My Tasks"));
		Task milk = server.insertTask(myTasks.getId(), new Task().setTitle("Buy milk"), null, null);
		SharedPreferences settings = app.getSharedPreferences("SETTINGS", 0);
		// TASKS_ROOT_URL in SETTINGS sends the app's sync requests to the local server.
		settings.edit().putString("TASKS_ROOT_URL", server.getRootUrl()).commit();
		// AsyncTasks run on the calling thread, so the first sync finishes within the looper idles
		// below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.setup_sync_connect).performClick();
		// Connect started sign-in for a result. That request is answered with RESULT_OK and a
		// sign-in result for EMAIL.
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, ShadowGoogleSignIn.signInResult(EMAIL));
		// Runs the posted work, including the first sync, before the asserts.
		shadowOf(Looper.getMainLooper()).idle();

		TaskDao dao = TaskDao.getInstance(app);
		int accountId = settings.getInt("CURRENT_ACCOUNT_ID", -1);
		assertEquals(EMAIL, dao.getAccount(accountId).getEmail());
		// The list is matched by the server's id and must belong to the account created at
		// sign-in.
		TaskList2 list = dao.findListByRemoteId(myTasks.getId());
		assertEquals(accountId, list.getAccountId());
		Task2 task = dao.getTaskByRemoteId(milk.getId());
		assertEquals("Buy milk", task.getTitle());
		// The task must be filed under the imported list, not just stored.
		assertEquals(list.getId(), task.getGroupId());
		dao.release();
		assertTrue(settings.getBoolean("GTASKS_SETUP", false));
		// A positive timestamp shows the sync completed.
		assertTrue(settings.getLong("LAST_SYNC_TS", 0) > 0);
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("setupFragment") instanceof SetupFragment);
		// The inbox set-up (TYPE 15) is queued behind the first sync.
		JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(4008);
		assertEquals(TasksWebService.class.getName(), job.getService().getClassName());
	}
}
