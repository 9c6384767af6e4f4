/*
 * Runs the backup page of SettingsActivity against the real database, with sign-in and token
 * lookup replaced by shadows and Drive served by a local stub server. Each test seeds data or
 * writes a source file, opens the page with LAUNCH_BACKUP, clicks buttons and dialog rows, and
 * then polls with waitFor, because backup and restore finish off the main thread and report
 * through toasts. Between backup and restore the database file is deleted, so any task found
 * afterwards can only have come from the restore.
 */
package app.settings;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskList2;

import com.taltano.tasks.R;
import com.taltano.tasks.receiver.BackupReceiver;
import com.taltano.tasks.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;

import stubs.DriveApiServer;
import stubs.ShadowGoogleAuthUtil;
import stubs.ShadowGoogleSignIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The backup page, opened the way the backup prompt opens it (LAUNCH_BACKUP): "Back up now" and
 * "Restore" bring the tasks back into an empty database, from this device or from Google Drive
 * (the Drive replacement here); with no backup on the device, restore imports the CSV file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleSignIn.class, ShadowGoogleAuthUtil.class})
public class BackupSettingsFragmentTest {

	private static final String EMAIL = "me@example.com";

	private Application app;
	private SettingsActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		TaskDao.getInstance(app).release();
	}

	private void open() {
		Intent intent = new Intent(app, SettingsActivity.class).putExtra("LAUNCH_BACKUP", true);
		// setup takes the activity through create, start and resume; idling the main looper then
		// lets the LAUNCH_BACKUP handling show the backup page before its views are looked up.
		activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Polls done for up to 10 seconds, sleeping 20 ms and idling the main looper each round so
	// that results posted from background threads reach toasts and views; the final assert fails
	// the test if the deadline passes first.
	private void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a row of the latest single-choice dialog, then its OK button. */
	private void choose(int row) {
		// Expects the latest dialog to be an AlertDialog with a list; performItemClick is given a
		// row view that the adapter builds for that position.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void seed() {
		// Inserts one list named Home holding one task, then releases this DAO reference.
		TaskDao dao = TaskDao.getInstance(app);
		TaskList2 list = new TaskList2();
		list.setName("Home");
		Task2 task = new Task2();
		task.setTitle("Water the plants");
		task.setGroupId(dao.insertList(list));
		dao.insertTask(task);
		dao.release();
	}

	/** Every user of the store released, so it closes; its file is then dropped. */
	private void emptyDatabase() {
		TaskDao dao = TaskDao.getInstance(app);
		// The count only needs to exceed the references still open at this point.
		for (int i = 0; i < 100; i++) {
			dao.release();
		}
		app.deleteDatabase("tasks.db");
		// getInstance reopens a new empty file here, which shows that the tasks are gone before
		// the restore.
		assertTrue(TaskDao.getInstance(app).getAllLists().isEmpty());
	}

	// Returns the task with exactly this title in the named list, or null; the list itself must
	// exist.
	private Task2 restored(String list, String title) {
		TaskDao dao = TaskDao.getInstance(app);
		TaskList2 found = dao.getListByName(list);
		for (Task2 task : dao.getTasksForList(found.getId(), true)) {
			if (task.getTitle().equals(title)) {
				return task;
			}
		}
		return null;
	}

	// Backups are recognised only by the -backup.xml suffix in the app's files directory.
	private File[] backups() {
		return app.getFilesDir().listFiles((dir, name) -> name.endsWith("-backup.xml"));
	}

	@Test
	public void backupAndRestoreOnTheDevice() throws Exception {
		seed();
		open();
		assertEquals(activity.getString(R.string.settings_backup_now),
				((android.widget.Button) activity.findViewById(R.id.btn_backup_now)).getText().toString());

		click(R.id.btn_backup_now);
		// The file shows when the backup starts; the store is emptied only once it is written.
		waitFor(() -> backups().length == 1 && new String(Files.readAllBytes(backups()[0].toPath())).contains("</backup>"));
		emptyDatabase();

		click(R.id.btn_restore);
		// Restore opens two single-choice dialogs in turn here; row 1 and then row 0 lead to the
		// device backup the test wrote.
		choose(1);
		choose(0);
		waitFor(() -> activity.getString(R.string.backup_restore_successful).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(restored("Home", "Water the plants") != null);
	}

	@Test
	public void restoreWithoutBackupImportsTheCsvFile() throws Exception {
		// The CSV is read from /sdcard/taskary.csv; the directory is created only if absent and
		// removed in finally only if this test created it.
		File sdcard = new File("/sdcard");
		boolean made = sdcard.mkdirs();
		File csv = new File(sdcard, "taskary.csv");
		try (FileWriter writer = new FileWriter(csv)) {
			// Columns, as the asserts read them: list, title, reminder date, starred flag, contact
			// name, estimate and a contact address.
			writer.write("Groceries,Milk,2024-03-01,0,null,0,null\n");
			writer.write("Groceries,Eggs,null,1,null,0,null\n");
			writer.write("Work,Report,,0,Bob,30,bob@example.com\n");
		}
		try {
			open();
			click(R.id.btn_restore);
			// With no backup on the device, a single choice (row 1) starts the CSV import.
			choose(1);
			waitFor(() -> activity.getString(R.string.backup_restore_successful).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			csv.delete();
			if (made) {
				sdcard.delete();
			}
		}
		Task2 milk = restored("Groceries", "Milk");
		// A date-only field is expected as midnight of that day in the default time zone, the same
		// value SimpleDateFormat parses.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01").getTime(), milk.getReminderTime());
		assertFalse(milk.isStarred());
		assertTrue(restored("Groceries", "Eggs").isStarred());
		Task2 report = restored("Work", "Report");
		assertEquals("Bob", report.getContactName());
		assertEquals(30, report.getEstimate());
	}

	@Test
	public void driveBackupAndRestore() throws Exception {
		// Port 0 lets the stub pick a free port; its root URL is stored as DRIVE_ROOT_URL so that
		// Drive calls reach the stub, which accepts the token the shadow issues for the signed-in
		// address.
		DriveApiServer server = DriveApiServer.start(0);
		try {
			ShadowGoogleSignIn.signIn(EMAIL);
			server.acceptToken(ShadowGoogleAuthUtil.tokenFor(EMAIL));
			app.getSharedPreferences("SETTINGS", 0).edit().putString("DRIVE_ROOT_URL", server.getRootUrl()).commit();
			seed();
			open();

			// Turning Drive backups on stores DRIVE_BACKUPS_ENABLED and schedules an alarm whose
			// intent targets BackupReceiver.
			click(R.id.toggle_drive_backup);
			assertTrue(app.getSharedPreferences("SETTINGS", 0).getBoolean("DRIVE_BACKUPS_ENABLED", false));
			ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
					.getNextScheduledAlarm();
			assertEquals(BackupReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

			click(R.id.btn_backup_now);
			waitFor(() -> activity.getString(R.string.backup_upload_success).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(1, server.getFiles("appDataFolder").size());
			// The local backup files are removed, so the restore can only come from the one file
			// in the server's appDataFolder.
			for (File file : backups()) {
				file.delete();
			}
			emptyDatabase();
			assertNull(TaskDao.getInstance(app).getListByName("Home"));

			click(R.id.btn_restore);
			choose(0);
			waitFor(() -> activity.getString(R.string.backup_restore_successful).equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(restored("Home", "Water the plants") != null);
		} finally {
			server.stop();
		}
	}
}
