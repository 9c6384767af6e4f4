/*
 * Exercises the static TaskUtils helpers under Robolectric against the app's SETTINGS preferences
 * and the TaskDao database. setUp fixes the default locale to US so that formatted times and dates
 * can be compared as literal strings. tearDown hands back the DAO and resets the process-wide
 * night mode, because both outlive a single test. Tasks are inserted through the task helper,
 * which keeps the returned row id on the object for later lookups.
 */
package app.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.taltano.tasks.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.notify.ReminderScheduler;
import app.tasks.db.Alarm;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskList2;

/**
 * The TaskUtils rules the screens rest on: day arithmetic, texts that follow the settings, task
 * order, deleting a task with everything hanging on it, the default list and the theme.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskUtilsTest {

	private Context context;
	private SharedPreferences prefs;
	/**
	 * Acquired in setUp and released once in tearDown.
	 */
	private TaskDao dao;

	@Before
	public void setUp() {
		// With the US locale, expected strings such as "2:30 PM" and "Mar 4, 2030" hold whatever
		// the machine's locale is.
		Locale.setDefault(Locale.US);
		context = RuntimeEnvironment.getApplication();
		prefs = TaskUtils.getSettingsPreferences(context);
		dao = TaskDao.getInstance(context);
	}

	@After
	public void tearDown() {
		dao.release();
		// The default night mode is static AppCompatDelegate state; resetting it keeps
		// themeComesFromTheSettings from leaking MODE_NIGHT_YES into later tests.
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
	}

	/**
	 * Returns today shifted by days, at hour:00; seconds and milliseconds keep the current clock
	 * values, so callers rely only on the date and the hour.
	 */
	private static long daysFromToday(int days, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		return c.getTimeInMillis();
	}

	/**
	 * Stores the inserted row id through setCategoryId, and the tests read it back with
	 * getCategoryId; parentId goes into setProgress and position into setCreatedAt, the value the
	 * "p" order follows (0, 1, 2 gives cherry, banana, apple).
	 */
	private Task2 task(String title, int listId, int parentId, long position) {
		Task2 task = new Task2();
		task.setTitle(title);
		task.setGroupId(listId);
		task.setProgress(parentId);
		task.setCreatedAt(position);
		task.setCategoryId(dao.insertTask(task));
		return task;
	}

	@Test
	public void dayArithmetic() {
		// Yesterday 23:00 to tomorrow 01:00 spans only 26 hours but touches three calendar dates,
		// so the count is by date, not by elapsed time.
		assertEquals(3, TaskUtils.getInclusiveDayCount(daysFromToday(-1, 23), daysFromToday(1, 1)));
		// Over a 3-day range from yesterday to tomorrow, progress is 2 (yesterday and today); a
		// range that starts tomorrow has not begun, so it is 0.
		assertEquals(2, TaskUtils.getTaskProgress(daysFromToday(-1, 9), daysFromToday(1, 9), 3));
		assertEquals(0, TaskUtils.getTaskProgress(daysFromToday(1, 9), daysFromToday(3, 9), 3));
		assertTrue(TaskUtils.isTomorrow(daysFromToday(1, 0)));
		assertFalse(TaskUtils.isTomorrow(daysFromToday(2, 0)));
		// The later hour comes first here: 23:00 still counts as on or before 01:00 of the same
		// date, so the comparison is by calendar day.
		assertTrue(TaskUtils.isOnOrBefore(daysFromToday(0, 23), daysFromToday(0, 1)));
		// The start of tomorrow is midnight, which hasTimeOfDay treats as having no time set.
		assertFalse(TaskUtils.hasTimeOfDay(TaskUtils.getStartOfTomorrowMillis()));

		// The allowed range is 1 to 7, so on a Monday the answer is 7 (the next Monday), never 0.
		int toMonday = TaskUtils.getDaysUntilMonday();
		assertTrue(toMonday >= 1 && toMonday <= 7);
		Calendar monday = Calendar.getInstance();
		monday.add(Calendar.DATE, toMonday);
		assertEquals(Calendar.MONDAY, monday.get(Calendar.DAY_OF_WEEK));
	}

	@Test
	public void textsFollowTheTimeAndWeekSettings() {
		Calendar c = Calendar.getInstance();
		c.set(2030, Calendar.MARCH, 4, 14, 30);
		long time = c.getTimeInMillis();
		// The formatters read TIME_FORMAT ("24 hour" or "12 hour") and WEEK_START ("Monday" or
		// "Sunday") on each call, so changing them mid-test changes the next result.
		prefs.edit().putString("TIME_FORMAT", "24 hour").putString("WEEK_START", "Monday").commit();
		assertTrue(TaskUtils.is24HourFormat(context));
		assertEquals("14:30", TaskUtils.formatTimeMillis(context, time));
		assertFalse(TaskUtils.isWeekStartSunday(context));
		prefs.edit().putString("TIME_FORMAT", "12 hour").putString("WEEK_START", "Sunday").commit();
		assertEquals("2:30 PM", TaskUtils.formatTimeMillis(context, time));
		assertTrue(TaskUtils.isWeekStartSunday(context));

		assertEquals("Mar 4, 2030", TaskUtils.formatDateSmart(time));
		// The year is dropped for dates in the current year, so today's text has no comma, while
		// the 2030 date keeps ", 2030".
		assertFalse(TaskUtils.formatDateSmart(System.currentTimeMillis()).contains(",")); // this year: no year
	}

	@Test
	public void sortOrdersWithCompletedLast() {
		// "Cherry" differs in case and only apple is starred: "n" with false gives
		// case-insensitive title order, while the starred apple comes last for "n" with true and
		// for "nw".
		Task2 apple = task("apple", 1, 0, 2);
		Task2 cherry = task("Cherry", 1, 0, 0);
		Task2 banana = task("banana", 1, 0, 1);
		apple.setStarred(true);
		List<Task2> tasks = Arrays.asList(apple, cherry, banana);
		assertEquals(Arrays.asList(banana, cherry, apple), TaskUtils.sortTasks(tasks, "n", true));
		assertEquals(Arrays.asList(apple, banana, cherry), TaskUtils.sortTasks(tasks, "n", false));
		assertEquals(Arrays.asList(cherry, banana, apple), TaskUtils.sortTasks(tasks, "p", false));
		assertEquals(Arrays.asList(banana, cherry, apple), TaskUtils.sortTasks(tasks, "nw", false));
	}

	@Test
	public void deletingATaskTakesItsSubTasksRowsAndAlarms() {
		// Builds one account and one list holding a parent task and its child (the child's
		// setProgress holds the parent id), each with a remote id set through setOwner, so the
		// delete has remote deletions to queue.
		int accountId = dao.insertAccount("me@example.com", 0, true);
		TaskList2 list = new TaskList2();
		list.setTitle("Work");
		list.setAccountId(accountId);
		int listId = dao.insertList(list);
		Task2 parent = task("Report", listId, 0, 0);
		parent.setOwner("remote-parent");
		dao.updateTask(parent);
		Task2 child = task("Figures", listId, parent.getCategoryId(), 0);
		child.setOwner("remote-child");
		dao.updateTask(child);
		Alarm alarm = new Alarm();
		alarm.setTimestampMillis(daysFromToday(1, 9));
		// The child gets a scheduled alarm and the parent a repeating-completion row, so each kind
		// of attached data exists before the delete.
		ReminderScheduler.scheduleAlarm(context, dao, child, alarm, false);
		dao.completeRepeatingTask(parent, 2030, 10);

		TaskUtils.deleteTask(context, accountId, dao, parent, true, true);

		assertNull(dao.getTask(parent.getCategoryId()));
		assertNull(dao.getTask(child.getCategoryId()));
		assertTrue(dao.getRemindersForTask(child.getCategoryId()).isEmpty());
		assertTrue(dao.getRepeatingCompletes(parent).isEmpty());
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The empty shadow AlarmManager shows that the child's alarm was cancelled, not only that
		// its reminder row was removed.
		assertTrue(shadowOf(manager).getScheduledAlarms().isEmpty());
		// both remote deletions are queued for Google Tasks
		List<String> queued = new ArrayList<String>();
		// Each queued deletion comes back as a Task2 whose getOwner holds the remote id, which
		// gives the list checked against both ids.
		for (Task2 deletion : dao.getDeletedTasks(accountId)) {
			queued.add(deletion.getOwner());
		}
		assertTrue(queued.containsAll(Arrays.asList("remote-parent", "remote-child")));
	}

	@Test
	public void defaultListIsTheFlaggedListOfTheAccount() {
		int accountId = dao.insertAccount("me@example.com", 0, true);
		prefs.edit().putInt("CURRENT_ACCOUNT_ID", accountId).commit();
		assertEquals(-50, TaskUtils.getCurrentDefaultListId(context));
		TaskList2 home = new TaskList2();
		home.setTitle("Home");
		home.setAccountId(accountId);
		int homeId = dao.insertList(home);
		TaskList2 myTasks = new TaskList2();
		myTasks.setTitle("Mes tâches");
		myTasks.setAccountId(accountId);
		int myTasksId = dao.insertList(myTasks);

		// The default list is kept per current account; after it is moved to the second list,
		// getDefaultListId and getMyTasksList both return that list for the account.
		TaskUtils.setCurrentDefaultListId(context, homeId);
		assertEquals(homeId, TaskUtils.getCurrentDefaultListId(context));
		assertEquals("Home", TaskUtils.getDefaultListName(context));
		TaskUtils.setCurrentDefaultListId(context, myTasksId);
		assertEquals(myTasksId, TaskUtils.getDefaultListId(dao, accountId));
		assertEquals(myTasksId, TaskUtils.getMyTasksList(dao, accountId).getId());
	}

	@Test
	public void themeComesFromTheSettings() {
		prefs.edit().putString("CURRENT_THEME", "RED").putInt("DARK_MODE", AppCompatDelegate.MODE_NIGHT_YES).commit();
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
		// applyTheme sets the global night mode from DARK_MODE and applies the CURRENT_THEME style
		// to the activity, so colorPrimary resolves to the red primary.
		TaskUtils.applyTheme(activity);
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
		TypedValue value = new TypedValue();
		activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true);
		assertEquals(ContextCompat.getColor(context, R.color.colorRedPrimary), value.data);
	}

	@Test
	public void cameraPhotoGoesThroughTheAppFileProvider() {
		String dir = context.getExternalFilesDir(null).getAbsolutePath();
		// The URI must use the content scheme and the app's FileProvider authority, and keep the
		// file name as its last path segment.
		android.net.Uri uri = TaskUtils.getImageUri(context, dir, "photo_1.jpg");
		assertEquals("content", uri.getScheme());
		assertEquals("com.taltano.tasks.fileprovider", uri.getAuthority());
		assertTrue(uri.getPath().endsWith("/photo_1.jpg"));
	}
}
