/*
 * Checks the scheduled backup path. BackupScheduler.scheduleBackup sets a daily repeating alarm,
 * and its saved intent goes to BackupReceiver, which leaves job 4005 pending for
 * BackupIntentService. The service's work then uploads the tasks as XML to DriveApiServer.
 * backupAndWait replays one alarm and returns the appDataFolder listing. The test calls it twice,
 * so the first upload can be seen renamed after the second. The server field is assigned inside
 * the test and stopped in tearDown.
 */
package com.taltano.tasks.backup;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskList2;
import backup.BackupScheduler;

import com.google.api.services.drive.model.File;
import com.taltano.tasks.receiver.BackupReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;
import java.util.List;

import stubs.DriveApiServer;
import stubs.ShadowGoogleAuthUtil;
import stubs.ShadowGoogleSignIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The daily backup set at the end of the first-run setup: its alarm hands the backup to the
 * service, which uploads it into Drive's app-data folder (the Drive replacement here) after rolling
 * the older backups over, so the newest is always "1-…".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleSignIn.class, ShadowGoogleAuthUtil.class})
public class BackupIntentServiceTest {

	private static final String EMAIL = "me@example.com";

	private DriveApiServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	// Sends the alarm intent to BackupReceiver and checks that the pending job names
	// BackupIntentService. It then runs onHandleWork with that same intent on a separate thread
	// and lists appDataFolder once the thread ends or the wait times out.
	private List<File> backupAndWait(Application app, Intent alarm) throws Exception {
		new BackupReceiver().onReceive(app, alarm);
		JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(4005);
		assertEquals(BackupIntentService.class.getName(), job.getService().getClassName());
		BackupIntentService service = Robolectric.buildService(BackupIntentService.class).create().get();
		// JobIntentService runs onHandleWork on a worker thread, and the job ends when it returns.
		Thread worker = new Thread(() -> service.onHandleWork(alarm));
		worker.start();
		// Waits up to 10 seconds. If the work runs longer, the listing is read while the upload
		// may still be in progress.
		worker.join(10000);
		return server.getFiles("appDataFolder");
	}

	@Test
	public void scheduledBackupGoesToDrive() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		server = DriveApiServer.start(0);
		ShadowGoogleSignIn.signIn(EMAIL);
		// Makes the server accept the token ShadowGoogleAuthUtil gives out for this email, so the
		// service's authorised requests succeed.
		server.acceptToken(ShadowGoogleAuthUtil.tokenFor(EMAIL));
		// DRIVE_ROOT_URL holds the local server's root URL, and DRIVE_BACKUPS_ENABLED is switched
		// on for the service.
		app.getSharedPreferences("SETTINGS", 0).edit().putString("DRIVE_ROOT_URL", server.getRootUrl())
				.putBoolean("DRIVE_BACKUPS_ENABLED", true).commit();
		TaskDao dao = TaskDao.getInstance(app);
		TaskList2 list = new TaskList2();
		list.setName("Home");
		Task2 task = new Task2();
		task.setTitle("Water the plants");
		// insertList returns the new list's id, which becomes the task's group id, so the task
		// belongs to "Home".
		task.setGroupId(dao.insertList(list));
		dao.insertTask(task);

		BackupScheduler.scheduleBackup(app, (AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// AlarmManager.INTERVAL_DAY is 86400000 ms, so the alarm repeats daily.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		// The PendingIntent's saved intent is exactly what the alarm would deliver, and it is
		// replayed twice below.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();

		List<File> files = backupAndWait(app, fired);
		assertEquals(1, files.size());
		String first = files.get(0).getName();
		// Accepts names like 1-123-backup.xml: a leading "1-", digits, then "-backup.xml".
		assertTrue(first, first.matches("1-\\d+-backup\\.xml"));
		String xml = new String(server.getContent(files.get(0).getId()), StandardCharsets.UTF_8);
		// The backup XML stores the list name as a name attribute and the task title as a
		// description attribute.
		assertTrue(xml, xml.contains("<list name=\"Home\"") && xml.contains("description=\"Water the plants\""));

		Thread.sleep(5);
		files = backupAndWait(app, fired);
		assertEquals(2, files.size());
		// The earlier file is renamed only in its leading digit, for example 1-123-backup.xml
		// becomes 2-123-backup.xml, while the new upload takes the "1-" name.
		assertEquals("2" + first.substring(1), files.get(0).getName());
		assertTrue(files.get(1).getName().startsWith("1-"));
		dao.release();
	}
}
