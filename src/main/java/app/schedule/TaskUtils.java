package app.schedule;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.taltano.tasks.R;

import org.joda.time.DateTime;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.tasks.db.ReverseTimeComparator;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskDetails;
import app.tasks.db.TaskEmail;
import app.tasks.db.TaskList2;
import app.tasks.db.TaskLog;
import app.tasks.db.TaskTimeComparator;

import billing.BillingUtils;

/**
 * Shared static helpers of the screens: settings, theme, logging, dates and their display
 * texts, attachments and widget refresh. Dates are shown in the device locale; times follow the
 * TIME_FORMAT setting, or the device's 24-hour setting when none is stored.
 */
public abstract class TaskUtils {

	private static final String TAG = "TASKARY";

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * The one preferences file of the app.
	 */
	public static SharedPreferences getSettingsPreferences(Context context) {
		return context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the night mode (DARK_MODE, or the old CURRENT_THEME "DARK") and the colour theme
	 * chosen in CURRENT_THEME. Called before setContentView.
	 */
	public static void applyTheme(Activity activity) {
		SharedPreferences prefs = getSettingsPreferences(activity);
		String theme = prefs.getString("CURRENT_THEME", "BLUE");
		int defaultMode = theme.equals("DARK") ? AppCompatDelegate.MODE_NIGHT_YES
				: AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
		int nightMode = prefs.getInt("DARK_MODE", defaultMode);
		if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
			AppCompatDelegate.setDefaultNightMode(nightMode);
		}
		if (theme.equals("RED")) {
			activity.setTheme(R.style.AppTheme_Red);
		} else if (theme.equals("GREEN")) {
			activity.setTheme(R.style.AppTheme_Green);
		} else if (theme.equals("ORANGE")) {
			activity.setTheme(R.style.AppTheme_Orange);
		} else if (theme.equals("PURPLE")) {
			activity.setTheme(R.style.AppTheme_Purple);
		} else if (theme.equals("PINK")) {
			activity.setTheme(R.style.AppTheme_Pink);
		} else {
			activity.setTheme(R.style.AppTheme_Blue);
		}
	}

	/**
	 * True when the context's configuration is in night mode.
	 */
	public static boolean isDarkMode(Context context) {
		int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		return mode == Configuration.UI_MODE_NIGHT_YES;
	}

	public static void log(String message) {
		Log.i(TAG, message);
	}

	public static void logDebug(String message) {
		Log.d(TAG, message);
	}

	public static void logError(String message) {
		Log.e(TAG, message);
	}

	public static void logException(String message, Exception e) {
		TaskLog.error(message, e);
	}

	/**
	 * TIME_FORMAT holds the label chosen in the settings ("24 hour" or "12 hour"); without it the
	 * device setting decides.
	 */
	public static boolean is24HourFormat(Context context) {
		String format = getSettingsPreferences(context).getString("TIME_FORMAT", null);
		if (format == null) {
			return android.text.format.DateFormat.is24HourFormat(context);
		}
		return format.contains("24");
	}

	/**
	 * WEEK_START holds the label of the chosen first day (Sunday or Monday); without it the
	 * locale's first day of the week decides.
	 */
	public static boolean isWeekStartSunday(Context context) {
		String weekStart = getSettingsPreferences(context).getString("WEEK_START", null);
		if (weekStart == null) {
			return Calendar.getInstance().getFirstDayOfWeek() == Calendar.SUNDAY;
		}
		String monday = DateFormatSymbols.getInstance().getWeekdays()[Calendar.MONDAY];
		return !(weekStart.equalsIgnoreCase("Monday") || weekStart.equalsIgnoreCase(monday));
	}

	public static boolean isSevenDaysEnabled(SharedPreferences prefs) {
		return prefs.getBoolean("SEVEN_DAYS_IMPORT_CALENDAR_EVENTS", true);
	}

	/**
	 * The premium upgrade, as the billing code stores it after a purchase.
	 */
	public static boolean isProUser(Context context) {
		return BillingUtils.isPremiumPurchased(context);
	}

	/**
	 * True for the default "My Tasks" list of Google Tasks, in any of its languages.
	 */
	public static boolean isSpecialListName(String name) {
		for (String title : ColorPalette.DEFAULT_LIST_TITLES) {
			if (title.equals(name)) {
				return true;
			}
		}
		return false;
	}

	// ---- days ----

	private static Calendar startOfDay(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * Calendar days from the day of start to the day of end (negative when end is earlier).
	 */
	private static int daysBetween(long start, long end) {
		Calendar from = startOfDay(start);
		Calendar to = startOfDay(end);
		// Rounding absorbs a daylight saving change between the two days.
		return (int) Math.round((to.getTimeInMillis() - from.getTimeInMillis()) / (double) DAY_MILLIS);
	}

	public static long getStartOfTodayMillis() {
		return startOfDay(System.currentTimeMillis()).getTimeInMillis();
	}

	public static long getEndOfTodayMillis() {
		return getStartOfTomorrowMillis() - 1;
	}

	public static long getStartOfTomorrowMillis() {
		Calendar calendar = startOfDay(System.currentTimeMillis());
		calendar.add(Calendar.DATE, 1);
		return calendar.getTimeInMillis();
	}

	public static long getEndOfTomorrowMillis() {
		Calendar calendar = startOfDay(System.currentTimeMillis());
		calendar.add(Calendar.DATE, 2);
		return calendar.getTimeInMillis() - 1;
	}

	/**
	 * Midnight of the calendar's day; the calendar itself is left as it is.
	 */
	public static long getStartOfDayMillis(Calendar calendar) {
		return startOfDay(calendar.getTimeInMillis()).getTimeInMillis();
	}

	/**
	 * Moves the calendar to the last millisecond of its day and returns that time.
	 */
	public static long setEndOfDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTimeInMillis();
	}

	public static boolean isSameDay(long first, long second) {
		return daysBetween(first, second) == 0;
	}

	public static boolean isSameCalendarDay(Calendar first, Calendar second) {
		return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
				&& first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Same day and same hour and minute.
	 */
	public static boolean isSameDateTime(long first, long second) {
		return first / 60000 == second / 60000;
	}

	/**
	 * True when the day of first is the day of second or an earlier one.
	 */
	public static boolean isOnOrBefore(long first, long second) {
		return daysBetween(first, second) >= 0;
	}

	public static boolean isToday(long millis) {
		return isSameDay(millis, System.currentTimeMillis());
	}

	public static boolean isToday(Date date) {
		return isToday(date.getTime());
	}

	public static boolean isTomorrow(long millis) {
		return daysBetween(System.currentTimeMillis(), millis) == 1;
	}

	public static boolean isTomorrow(Date date) {
		return isTomorrow(date.getTime());
	}

	public static boolean isYesterday(Date date) {
		return daysBetween(System.currentTimeMillis(), date.getTime()) == -1;
	}

	/**
	 * A time of exactly midnight stands for a date without a time.
	 */
	public static boolean hasTimeOfDay(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar.get(Calendar.HOUR_OF_DAY) > 0 || calendar.get(Calendar.MINUTE) > 0;
	}

	/**
	 * Number of days from the start day to the end day, both counted: the 10th to the 12th is 3.
	 */
	public static int getInclusiveDayCount(long start, long end) {
		return daysBetween(start, end) + 1;
	}

	/**
	 * Days of a start-to-end span reached by today, from 0 (not started) to totalDays.
	 */
	public static int getTaskProgress(long start, long end, int totalDays) {
		long now = System.currentTimeMillis();
		if (daysBetween(start, now) < 0) {
			return 0;
		}
		return Math.min(daysBetween(start, now) + 1, totalDays);
	}

	public static int getDaysUntil(long millis) {
		return daysBetween(System.currentTimeMillis(), millis);
	}

	/**
	 * Days to the next Monday, 1 to 7.
	 */
	public static int getDaysUntilMonday() {
		return daysUntilWeekday(Calendar.MONDAY);
	}

	/**
	 * Days to the next Saturday, 1 to 7.
	 */
	public static int getDaysUntilSaturday() {
		return daysUntilWeekday(Calendar.SATURDAY);
	}

	private static int daysUntilWeekday(int weekday) {
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		int days = (weekday - today + 7) % 7;
		return days == 0 ? 7 : days;
	}

	// ---- display texts ----

	private static String format(String skeleton, long millis) {
		Locale locale = Locale.getDefault();
		String pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton);
		return new SimpleDateFormat(pattern, locale).format(new Date(millis));
	}

	/**
	 * Medium date, e.g. "Jan 5, 2024".
	 */
	public static String formatDate(long millis) {
		return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new Date(millis));
	}

	/**
	 * e.g. "Jan 5".
	 */
	public static String formatDateMonthDay(long millis) {
		return format("MMMd", millis);
	}

	/**
	 * e.g. "Mon, Jan 5".
	 */
	public static String formatWeekdayShort(long millis) {
		return format("EEEMMMd", millis);
	}

	/**
	 * e.g. "Monday, January 5".
	 */
	public static String formatDayMonth(long millis) {
		return format("EEEEMMMMd", millis);
	}

	/**
	 * e.g. "Mon, Jan 5, 2024".
	 */
	public static String formatDayMonthYear(long millis) {
		return format("EEEMMMdyyyy", millis);
	}

	/**
	 * Month and day, with the year only when it is not the current one.
	 */
	public static String formatDateSmart(long millis) {
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(millis);
		if (date.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
			return format("MMMd", millis);
		}
		return format("MMMdyyyy", millis);
	}

	/**
	 * Today's full date, e.g. "Monday, January 5, 2024".
	 */
	public static String formatCurrentDate() {
		return java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(new Date());
	}

	public static String formatDateAbbrev(DateTime dateTime) {
		return format("EEEMMMd", dateTime.getMillis());
	}

	public static String formatDateFull(DateTime dateTime) {
		return format("EEEEMMMMdyyyy", dateTime.getMillis());
	}

	public static String formatTimeDateTime(DateTime dateTime, boolean is24Hour) {
		return formatTime(dateTime.getMillis(), is24Hour);
	}

	/**
	 * e.g. "14:30" or "2:30 PM".
	 */
	public static String formatTime(long millis, boolean is24Hour) {
		return format(is24Hour ? "Hm" : "hma", millis);
	}

	public static String formatTimeMillis(Context context, long millis) {
		return formatTime(millis, is24HourFormat(context));
	}

	public static String formatTimeOfDay(Context context, int hourOfDay, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		return formatTimeMillis(context, calendar.getTimeInMillis());
	}

	/**
	 * Finds a day in spoken English ("today", "tomorrow", "day after tomorrow", "next week", a
	 * weekday name) and returns its midnight, or 0 when the text names none.
	 */
	public static long parseDateFromText(String text) {
		String lower = text.toLowerCase(Locale.ENGLISH);
		Calendar day = startOfDay(System.currentTimeMillis());
		if (lower.contains("day after tomorrow")) {
			day.add(Calendar.DATE, 2);
			return day.getTimeInMillis();
		}
		if (lower.contains("tomorrow")) {
			day.add(Calendar.DATE, 1);
			return day.getTimeInMillis();
		}
		if (lower.contains("today") || lower.contains("tonight")) {
			return day.getTimeInMillis();
		}
		if (lower.contains("next week")) {
			day.add(Calendar.DATE, 7);
			return day.getTimeInMillis();
		}
		String[] weekdays = DateFormatSymbols.getInstance(Locale.ENGLISH).getWeekdays();
		for (int weekday = Calendar.SUNDAY; weekday <= Calendar.SATURDAY; weekday++) {
			if (lower.contains(weekdays[weekday].toLowerCase(Locale.ENGLISH))) {
				day.add(Calendar.DATE, daysUntilWeekday(weekday));
				return day.getTimeInMillis();
			}
		}
		return 0;
	}

	/**
	 * Replaces the "@..." word being typed at the end of text by "@" and the chosen list name.
	 */
	public static String replaceQuickText(String text, String listName) {
		int at = text.lastIndexOf('@');
		String head = at >= 0 ? text.substring(0, at) : text;
		return head + "@" + listName + " ";
	}

	// ---- views ----

	public static int dpToPx(Resources resources, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				resources.getDisplayMetrics()));
	}

	/**
	 * Resource id that the context's theme gives the attribute.
	 */
	public static int getThemeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId;
	}

	public static void hideKeyboard(Activity activity, Context context) {
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(Context context, EditText editText) {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void showSnackbar(Activity activity, String message) {
		Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
	}

	// ---- device ----

	/**
	 * True under an instrumentation (Espresso) test run.
	 */
	public static boolean isInstrumentationTest() {
		try {
			Class.forName("androidx.test.espresso.Espresso");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Releases before Android 10, where the app may still track locations in the background.
	 */
	public static boolean isLegacyAndroid() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		return net != null && net.isConnected();
	}

	/**
	 * Asks every home-screen widget of the app to reload its rows (their receivers all filter
	 * "RefreshAction").
	 */
	public static void refreshWidgets(Context context) {
		Intent intent = new Intent("RefreshAction");
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	// ---- attachments ----

	/**
	 * Content URI of a file to be written by the camera app, shared through the app's
	 * FileProvider (authority: package name + ".fileprovider").
	 */
	public static Uri getImageUri(Context context, String directory, String fileName) {
		File file = new File(directory, fileName);
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}

	public static String getMimeType(Context context, Uri uri) {
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return context.getContentResolver().getType(uri);
		}
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
	}

	/**
	 * A plain file path becomes a file:// URI; URIs stay as they are.
	 */
	public static String normalizeFileUri(String path) {
		if (path.startsWith("/")) {
			return Uri.fromFile(new File(path)).toString();
		}
		return path;
	}

	/**
	 * Shows the image full screen (ViewImageActivity, extra URI).
	 */
	public static void openImage(Context context, String uri) {
		Intent intent = new Intent();
		intent.setClassName(context, "com.taltano.tasks.activities.ViewImageActivity");
		intent.putExtra("URI", normalizeFileUri(uri));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	// ---- lists ----

	/**
	 * The account's list flagged default, or null.
	 */
	public static TaskList2 getDefaultList(TaskDao dao, int accountId) {
		TaskList2 defaultList = null;
		for (TaskList2 list : dao.getLists(accountId)) {
			if (list.isDefault()) {
				defaultList = list;
			}
		}
		return defaultList;
	}

	/**
	 * Id of the account's default list; -50 (the local inbox) when there is none.
	 */
	public static int getDefaultListId(TaskDao dao, int accountId) {
		TaskList2 list = getDefaultList(dao, accountId);
		return list != null ? list.getId() : -50;
	}

	/**
	 * The default list of the current account (CURRENT_ACCOUNT_ID): where new tasks go and the
	 * list the main screen opens with.
	 */
	public static int getCurrentDefaultListId(Context context) {
		int accountId = getSettingsPreferences(context).getInt("CURRENT_ACCOUNT_ID", -1);
		TaskDao dao = TaskDao.getInstance(context);
		int listId = getDefaultListId(dao, accountId);
		dao.release();
		return listId;
	}

	/**
	 * Makes the list the current account's default list (a list id of 0 or less: the inbox).
	 */
	public static void setCurrentDefaultListId(Context context, int listId) {
		int accountId = getSettingsPreferences(context).getInt("CURRENT_ACCOUNT_ID", -1);
		TaskDao dao = TaskDao.getInstance(context);
		for (TaskList2 list : dao.getLists(accountId)) {
			if (list.isDefault() != (list.getId() == listId)) {
				list.setDefault(list.getId() == listId);
				dao.updateList(list);
			}
		}
		dao.release();
	}

	/**
	 * Name of the current account's default list, or the inbox's name.
	 */
	public static String getDefaultListName(Context context) {
		int accountId = getSettingsPreferences(context).getInt("CURRENT_ACCOUNT_ID", -1);
		TaskDao dao = TaskDao.getInstance(context);
		TaskList2 list = getDefaultList(dao, accountId);
		dao.release();
		return list != null ? list.getName() : context.getString(R.string.list_inbox);
	}

	/**
	 * The account's Google "My Tasks" list (under any of its localized names), or null.
	 */
	public static TaskList2 getMyTasksList(TaskDao dao, int accountId) {
		for (TaskList2 list : dao.getLists(accountId)) {
			if (isSpecialListName(list.getTitle())) {
				return list;
			}
		}
		return null;
	}

	/**
	 * The lists a task can be put in: those of the account, or all lists without one.
	 */
	public static List<TaskList2> getListOptions(Context context, TaskDao dao, int accountId) {
		if (accountId > 0) {
			return dao.getLists(accountId);
		}
		return dao.getAllLists();
	}

	// ---- tasks ----

	public static List<Task2> getSubTasks(Task2 task, TaskDao dao) {
		return dao.getChildTasks(task.getCategoryId());
	}

	/**
	 * Fills the holders the list rows read: contacts (reminders), attachments (assignees), Drive
	 * files (history), places (watchers), the linked e-mail and, when withSubTasks, all sub-tasks
	 * (tags) and the open ones (comments).
	 */
	public static void loadTaskDetails(Task2 task, TaskDao dao, boolean withSubTasks) {
		task.setReminders(dao.getTaskContacts(task));
		task.setAssignees(dao.getTaskAttachments(task));
		task.setHistory(dao.getTaskFiles(task));
		task.setWatchers(dao.getTaskLocations(task));
		TaskEmail email = dao.getTaskEmail(task.getCategoryId());
		if (email != null) {
			task.setEmail(email);
		}
		if (withSubTasks) {
			task.setTags(dao.getChildTasks(task.getCategoryId()));
			task.setComments(dao.getOpenChildTasks(task.getCategoryId()));
		}
	}

	/**
	 * Sorts a copy of the tasks: "p" by position, "d" by date (TaskTimeComparator), "dd" latest
	 * date first, "n" by title, "nw" newest first. With completedLast the completed tasks follow
	 * the open ones.
	 */
	public static List sortTasks(List tasks, String order, final boolean completedLast) {
		Comparator<Task2> comparator;
		if (order.equals("d")) {
			comparator = new TaskTimeComparator();
		} else if (order.equals("dd")) {
			comparator = new ReverseTimeComparator();
		} else if (order.equals("n")) {
			comparator = new Comparator<Task2>() {
				public int compare(Task2 first, Task2 second) {
					String a = first.getTitle() != null ? first.getTitle() : "";
					String b = second.getTitle() != null ? second.getTitle() : "";
					return a.compareToIgnoreCase(b);
				}
			};
		} else if (order.equals("nw")) {
			comparator = new Comparator<Task2>() {
				public int compare(Task2 first, Task2 second) {
					return Integer.compare(second.getCategoryId(), first.getCategoryId());
				}
			};
		} else {
			comparator = new Comparator<Task2>() {
				public int compare(Task2 first, Task2 second) {
					return Long.compare(first.getCreatedAt(), second.getCreatedAt());
				}
			};
		}
		final Comparator<Task2> byOrder = comparator;
		List<Task2> sorted = new ArrayList<Task2>(tasks);
		Collections.sort(sorted, new Comparator<Task2>() {
			public int compare(Task2 first, Task2 second) {
				if (completedLast && first.isStarred() != second.isStarred()) {
					return first.isStarred() ? 1 : -1;
				}
				return byOrder.compare(first, second);
			}
		});
		return sorted;
	}

	/**
	 * Gives the task the first position of its list and parent (prepend) or the next free one.
	 */
	public static void moveTaskPosition(boolean prepend, TaskDao dao, Task2 task) {
		if (prepend) {
			dao.shiftSortPositions(task.getGroupId(), task.getProgress(), 0);
			task.setCreatedAt(0);
		} else {
			task.setCreatedAt(dao.getLastPosition(task.getGroupId(), task.getProgress()));
		}
		dao.updateTask(task);
	}

	/**
	 * Moves the task (top level when parentId is not positive) with its sub-tasks to the list;
	 * with sync, the move is queued for Google Tasks with the old list's remote id.
	 */
	public static void moveTask(Context context, TaskDao dao, Task2 task, TaskList2 list, int oldListId,
			int parentId, boolean sync) {
		task.setGroupId(list.getId());
		task.setProgress(parentId > 0 ? parentId : 0);
		if (list.getId() > 0) {
			task.setArchived(true);
		}
		moveTaskPosition(getSettingsPreferences(context).getBoolean("PREPEND_TASKS", false), dao, task);
		setSubTasksListId(task, dao);
		if (sync && list.getAccountId() > 0) {
			Intent intent = new Intent();
			intent.putExtra("ENTITY_ID", task.getCategoryId());
			intent.putExtra("TYPE", 5);
			TaskList2 oldList = dao.getListById(oldListId);
			if (oldList != null && oldList.getRemoteId() != null && !oldList.getRemoteId().equals("")) {
				intent.putExtra("OLD_LIST_ID", oldList.getRemoteId());
			}
			startSync(context, intent);
		}
	}

	/**
	 * Puts the sub-tasks (and theirs) in the task's list.
	 */
	public static void setSubTasksListId(Task2 task, TaskDao dao) {
		for (Task2 child : dao.getChildTasks(task.getCategoryId())) {
			child.setGroupId(task.getGroupId());
			dao.updateTask(child);
			setSubTasksListId(child, dao);
		}
	}

	/**
	 * The sub-tasks become top-level tasks of the list.
	 */
	public static void clearSubTaskIds(Task2 task, TaskDao dao) {
		for (Task2 child : dao.getChildTasks(task.getCategoryId())) {
			child.setProgress(0);
			dao.updateTask(child);
		}
	}

	/**
	 * Renumbers the tasks' positions 0, 1, 2 ... in their present order.
	 */
	public static void reindexTasks(TaskDao dao, List tasks) {
		List<Task2> sorted = sortTasks(tasks, "p", false);
		for (int i = 0; i < sorted.size(); i++) {
			Task2 task = sorted.get(i);
			task.setCreatedAt(i);
			dao.updateTask(task);
		}
	}

	/**
	 * Queues a Google Tasks update of each ancestor of the task.
	 */
	public static void sendAncestorUpdates(Task2 task, TaskDao dao, Context context, int level) {
		if (task.getProgress() <= 0) {
			return;
		}
		Task2 parent = dao.getTask(task.getProgress());
		if (parent == null) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("ENTITY_ID", parent.getCategoryId());
		intent.putExtra("TYPE", 1);
		startSync(context, intent);
		sendAncestorUpdates(parent, dao, context, level + 1);
	}

	/**
	 * Marks the task's sub-tasks completed.
	 */
	public static void completeTask(Task2 task, TaskDao dao) {
		for (Task2 child : dao.getChildTasks(task.getCategoryId())) {
			dao.completeTask(child.getCategoryId());
		}
	}

	/**
	 * Marks the task's sub-tasks open again.
	 */
	public static void uncompleteTask(Task2 task, TaskDao dao) {
		for (Task2 child : dao.getChildTasks(task.getCategoryId())) {
			dao.uncompleteTask(child.getCategoryId());
		}
	}

	/**
	 * Deletes the task with its sub-tasks, reminders (and their alarms), repeats and completions,
	 * contacts, files, places and e-mail link. When Google Tasks is set up and exported to, the
	 * remote deletions are queued first.
	 */
	public static void deleteTask(Context context, int accountId, TaskDao dao, Task2 task,
			boolean syncSetup, boolean exportTasks) {
		if (syncSetup && exportTasks && accountId > 0 && task.getGroupId() > 0) {
			int entityId = dao.getSyncEntityId(task, accountId);
			deleteTaskRecursive(task, accountId, dao, context);
			queueRemoteDelete(context, entityId);
		} else {
			deleteSubTasks(task, dao, context);
		}
		deleteTaskRows(context, dao, task);
	}

	/**
	 * Deletes the task's sub-tasks (and theirs), queuing each remote deletion.
	 */
	public static void deleteTaskRecursive(Task2 task, int accountId, TaskDao dao, Context context) {
		for (Task2 child : dao.getChildTasks(task.getCategoryId())) {
			int entityId = dao.getSyncEntityId(child, accountId);
			deleteTaskRecursive(child, accountId, dao, context);
			deleteTaskRows(context, dao, child);
			queueRemoteDelete(context, entityId);
		}
	}

	/**
	 * Deletes the task's sub-tasks (and theirs) locally.
	 */
	public static void deleteSubTasks(Task2 task, TaskDao dao) {
		deleteSubTasks(task, dao, null);
	}

	private static void deleteSubTasks(Task2 task, TaskDao dao, Context context) {
		for (Task2 child : dao.getChildTasks(task.getCategoryId())) {
			deleteSubTasks(child, dao, context);
			deleteTaskRows(context, dao, child);
		}
	}

	private static void deleteTaskRows(Context context, TaskDao dao, Task2 task) {
		int id = task.getCategoryId();
		if (context != null) {
			app.notify.ReminderScheduler.cancelReminders(context, dao, task);
		}
		dao.deleteTaskAlarms(task);
		dao.deleteRepeatingTaskDetails(id);
		dao.deleteRepeatingTaskCompletes(task);
		dao.deleteTaskContacts(task);
		dao.deleteTaskFiles2(task);
		dao.deleteTaskLocations(id);
		dao.deleteTaskEmails(id);
		dao.deleteTask(id);
	}

	private static void queueRemoteDelete(Context context, int entityId) {
		if (entityId > 0) {
			Intent intent = new Intent();
			intent.putExtra("ENTITY_ID", entityId);
			intent.putExtra("TYPE", 2);
			startSync(context, intent);
		}
	}

	/**
	 * Hands the request to TasksWebService (its JobIntentService job id is 4008).
	 */
	private static void startSync(Context context, Intent intent) {
		JobIntentService.enqueueWork(context,
				new ComponentName(context, "com.taltano.tasks.service.TasksWebService"), 4008, intent);
	}

	/**
	 * The task as a Google Tasks task: remote id (getOwner), title, notes (getRemoteId), due day, completion,
	 * parent's remote id and etag (getColor).
	 */
	public static com.google.api.services.tasks.model.Task toGoogleTask(Task2 task, Task2 parent) {
		com.google.api.services.tasks.model.Task googleTask = new com.google.api.services.tasks.model.Task();
		if (task.getOwner() != null && !task.getOwner().equals("")) {
			googleTask.setId(task.getOwner());
		}
		googleTask.setTitle(task.getTitle());
		googleTask.setNotes(task.getRemoteId());
		if (task.getReminderTime() > 0) {
			// Google keeps the day only, as midnight UTC of the local day.
			Calendar local = Calendar.getInstance();
			local.setTimeInMillis(task.getReminderTime());
			Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			utc.clear();
			utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DATE));
			googleTask.setDue(new com.google.api.client.util.DateTime(false, utc.getTimeInMillis(), 0).toStringRfc3339());
		}
		if (task.isStarred()) {
			googleTask.setStatus("completed");
			if (task.getCompletedAt() > 0) {
				googleTask.setCompleted(new com.google.api.client.util.DateTime(task.getCompletedAt()).toStringRfc3339());
			}
		} else {
			googleTask.setStatus("needsAction");
		}
		if (parent != null && parent.getOwner() != null && !parent.getOwner().equals("")) {
			googleTask.setParent(parent.getOwner());
		}
		if (task.getColor() != null && !task.getColor().equals("")) {
			googleTask.setEtag(task.getColor());
		}
		return googleTask;
	}

	/**
	 * Shows the message with an Undo action that puts the tasks back in the list and under the
	 * parent they have now (callers move them away right after).
	 */
	public static void showUndoDeleteSnackbar(final Activity activity, String message, TaskList2 list,
			int listId, List tasks) {
		final List<Task2> deleted = new ArrayList<Task2>(tasks);
		final int[] groupIds = new int[deleted.size()];
		final int[] parentIds = new int[deleted.size()];
		for (int i = 0; i < deleted.size(); i++) {
			groupIds[i] = deleted.get(i).getGroupId();
			parentIds[i] = deleted.get(i).getProgress();
		}
		Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message,
				Snackbar.LENGTH_LONG);
		snackbar.setAction(R.string.undo, new View.OnClickListener() {
			public void onClick(View view) {
				TaskDao dao = TaskDao.getInstance(activity);
				for (int i = 0; i < deleted.size(); i++) {
					Task2 task = deleted.get(i);
					task.setGroupId(groupIds[i]);
					task.setProgress(parentIds[i]);
					dao.updateTask(task);
				}
				dao.release();
				Intent refresh = new Intent("REFRESH_CONTENT");
				refresh.setPackage(activity.getPackageName());
				activity.sendBroadcast(refresh);
				refreshWidgets(activity);
			}
		});
		snackbar.show();
	}

	/**
	 * "All day", or the start and end time, of a calendar event.
	 */
	public static String formatTaskTime(Context context, TaskDetails details) {
		if (details.isCompleted()) {
			return context.getString(R.string.all_day);
		}
		boolean is24Hour = is24HourFormat(context);
		return formatTimeDateTime(details.getStartDate(), is24Hour) + " - "
				+ formatTimeDateTime(details.getEndDate(), is24Hour);
	}
}
