/*
 * Adds SyncSettingsFragment to a bare AppCompatActivity after seeding an account and the sync
 * preferences the page reads. It then checks three things: the status text, the alarm set by the
 * sync switch, and the job queued when that alarm's receiver runs. The switch is clicked twice in
 * each round, and an alarm must appear only once IN_APP_PURCHASED is set.
 */
package app.settings;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.schedule.TaskUtils;
import app.tasks.db.TaskDao;

import com.taltano.tasks.R;
import com.taltano.tasks.receiver.TasksSyncReceiver;
import com.taltano.tasks.service.GTasksBackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sync settings page: it tells when the last sync ran; turning Google Tasks sync on sets the
 * 3-hourly sync alarm (pro users only), whose receiver queues the background sync.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncSettingsFragmentTest {

	private static final long LAST_SYNC = 1700000000000L;

	@Test
	public void syncSwitchSetsThePeriodicSyncForProUsers() {
		Application app = RuntimeEnvironment.getApplication();
		TaskDao dao = TaskDao.getInstance(app);
		int accountId = dao.insertAccount("me@example.com", 0, false);
		// CURRENT_ACCOUNT_ID points the page at the new account, and LAST_SYNC_TS is the time the
		// status text must show, as formatted by TaskUtils.formatDate.
		app.getSharedPreferences("SETTINGS", 0).edit().putInt("CURRENT_ACCOUNT_ID", accountId).putBoolean("GTASKS_EXPORT", true)
				.putInt("LAST_SYNC_RESULT", 0).putLong("LAST_SYNC_TS", LAST_SYNC).commit();

		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		SyncSettingsFragment fragment = new SyncSettingsFragment();
		Bundle args = new Bundle();
		args.putBoolean("IS_TABLET", true);
		fragment.setArguments(args);
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		String status = ((TextView) activity.findViewById(R.id.sync_status_text)).getText().toString();
		assertTrue(status, status.contains(TaskUtils.formatDate(LAST_SYNC)));

		// Two clicks leave the switch as it started but run its handler for both changes; without
		// the purchase flag neither change schedules an alarm.
		activity.findViewById(R.id.settings_gtasks).performClick();
		activity.findViewById(R.id.settings_gtasks).performClick();
		assertNull(alarms.getNextScheduledAlarm());

		app.getSharedPreferences("SETTINGS", 0).edit().putBoolean("IN_APP_PURCHASED", true).commit();
		activity.findViewById(R.id.settings_gtasks).performClick();
		activity.findViewById(R.id.settings_gtasks).performClick();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// Three hours in milliseconds: 3 × 60 × 60 × 1000 = 10,800,000.
		assertEquals(3 * 60 * 60 * 1000L, alarm.getIntervalMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(TasksSyncReceiver.class.getName(), fired.getComponent().getClassName());

		// The saved intent is handed straight to the receiver, and the test expects it to queue a
		// JobScheduler job with id 4006 that runs GTasksBackgroundService.
		new TasksSyncReceiver().onReceive(app, fired);
		JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(4006);
		assertEquals(GTasksBackgroundService.class.getName(), job.getService().getClassName());
		dao.release();
	}
}
