/*
 * Checks how ReminderScheduler turns a task's reminder into a stored Alarm row and a single
 * AlarmManager alarm, read back through Robolectric's alarm manager shadow. setUp stores a fresh
 * task whose reminder time is the start of tomorrow, and the shared DAO is released after each
 * test. The tests cover setting, cancelling and re-arming, then deleting a reminder; moving the
 * task to another day while keeping the reminder's clock time; and default reminder times read
 * from the settings preferences.
 */
package app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.schedule.TaskUtils;
import app.tasks.db.Alarm;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

/**
 * A task's reminder is stored and set as an AlarmManager alarm for the reminder receiver, moved
 * with the task, and cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderSchedulerTest {

	private Context context;
	private TaskDao dao;
	/**
	 * The shadow records each alarm that is set, with its trigger time and PendingIntent, so the
	 * test can inspect them.
	 */
	private ShadowAlarmManager alarms;
	private Task2 task;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		dao = TaskDao.getInstance(context);
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		task = new Task2();
		task.setTitle("Call the dentist");
		task.setGroupId(-50);
		task.setReminderTime(TaskUtils.getStartOfTomorrowMillis());
		// The id returned by insertTask is kept through setCategoryId; it is what the fired intent
		// carries as TASK_ID and what getRemindersForTask is given.
		task.setCategoryId(dao.insertTask(task));
	}

	@After
	public void tearDown() {
		dao.release();
	}

	/**
	 * Builds the given clock time on tomorrow's date, keeping every other field of the
	 * start-of-tomorrow value; tomorrowAt(9, 15) is 9:15 tomorrow.
	 */
	private long tomorrowAt(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(TaskUtils.getStartOfTomorrowMillis());
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c.getTimeInMillis();
	}

	@Test
	public void reminderIsSetForTheReceiverAndCancelled() {
		Alarm alarm = new Alarm();
		alarm.setTimestampMillis(tomorrowAt(9, 15));
		ReminderScheduler.scheduleAlarm(context, dao, task, alarm, false);

		// Scheduling gives the alarm a positive getHour value, which the fired intent then carries
		// as ALARM_ID.
		assertTrue(alarm.getHour() > 0);
		assertEquals(1, dao.getRemindersForTask(task.getCategoryId()).size());
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(tomorrowAt(9, 15), scheduled.get(0).getTriggerAtMs());
		// getSavedIntent recovers the Intent wrapped in the alarm's PendingIntent, so its target
		// class and extras can be checked.
		Intent fired = shadowOf(scheduled.get(0).operation).getSavedIntent();
		assertEquals(ReminderScheduler.RECEIVER, fired.getComponent().getClassName());
		assertEquals(task.getCategoryId(), fired.getIntExtra("TASK_ID", -1));
		assertEquals(alarm.getHour(), fired.getIntExtra("ALARM_ID", -1));
		assertFalse(fired.getBooleanExtra("START_REMINDER", true));

		// Cancelling removes the AlarmManager alarm but keeps the stored row, which is why
		// scheduleReminder below can arm it again.
		ReminderScheduler.cancelReminders(context, dao, task);
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// the stored reminders are armed again, e.g. when the task is opened again
		ReminderScheduler.scheduleReminder(context, dao, task);
		assertEquals(1, alarms.getScheduledAlarms().size());
		// deleteReminders clears both the alarm and the stored rows.
		ReminderScheduler.deleteReminders(context, dao, task);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(dao.getRemindersForTask(task.getCategoryId()).isEmpty());
	}

	@Test
	public void movedTaskTakesItsReminderTimeToTheNewDay() {
		Alarm alarm = new Alarm();
		alarm.setTimestampMillis(tomorrowAt(18, 30));
		ReminderScheduler.scheduleAlarm(context, dao, task, alarm, false);

		// The new day is three days after the start of tomorrow; the expected reminder is 18:30 on
		// that day.
		Calendar later = Calendar.getInstance();
		later.setTimeInMillis(TaskUtils.getStartOfTomorrowMillis());
		later.add(Calendar.DATE, 3);
		task.setReminderTime(later.getTimeInMillis());
		// After the move, exactly one alarm is left and it fires at the new day's 18:30, so the
		// old alarm does not remain alongside it.
		ReminderScheduler.rescheduleTask(context, dao, task, false);

		later.set(Calendar.HOUR_OF_DAY, 18);
		later.set(Calendar.MINUTE, 30);
		assertEquals(later.getTimeInMillis(), dao.getActiveReminder(task, false).getTimestampMillis());
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(later.getTimeInMillis(), alarms.getScheduledAlarms().get(0).getTriggerAtMs());
	}

	@Test
	public void defaultReminderTimesComeFromTheSettings() {
		SharedPreferences prefs = TaskUtils.getSettingsPreferences(context);
		// commit writes synchronously, so the values are in place before the computations below
		// read them.
		prefs.edit().putString("REMINDERS_TIME", "07:45").putInt("DEFAULT_REMINDER_MINUTES", 30).commit();
		long tomorrow = TaskUtils.getStartOfTomorrowMillis();
		// "07:45" yields 7:45 on the given day; in the next check 14:00 less the 30 minutes set
		// here is 13:30.
		assertEquals(tomorrowAt(7, 45), ReminderScheduler.computeReminderTime(prefs, tomorrow));
		// a timed task is reminded DEFAULT_REMINDER_MINUTES before its time
		assertEquals(tomorrowAt(13, 30), ReminderScheduler.computeReminderTimeAt(prefs, tomorrow, 14, 0));
	}
}
