package app.schedule;

import android.app.Activity;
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
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.taltano.tasks.R;

import org.joda.time.DateTime;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.tasks.db.TaskLog;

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
		return getSettingsPreferences(context).getBoolean("IN_APP_PURCHASED", false);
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

	/**
	 * Days from the first day of the calendar's week (Sunday or Monday) to the calendar's day.
	 */
	public static int getWeekStartOffset(Calendar calendar, boolean sundayFirst) {
		int firstDay = sundayFirst ? Calendar.SUNDAY : Calendar.MONDAY;
		return (calendar.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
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
	 * "yyyy-MM-dd", the key of a day.
	 */
	public static String formatIsoDate(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
	}

	/**
	 * e.g. "January 2024".
	 */
	public static String formatMonthYear(long millis) {
		return format("MMMMyyyy", millis);
	}

	/**
	 * e.g. "Jan - Feb 2024", or "Dec 2023 - Jan 2024" across a year.
	 */
	public static String formatMonthRange(long start, long end) {
		Calendar from = Calendar.getInstance();
		from.setTimeInMillis(start);
		Calendar to = Calendar.getInstance();
		to.setTimeInMillis(end);
		if (from.get(Calendar.YEAR) == to.get(Calendar.YEAR)) {
			return format("MMM", start) + " - " + format("MMMyyyy", end);
		}
		return format("MMMyyyy", start) + " - " + format("MMMyyyy", end);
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

	private static String weekdayAbbrev(int weekday) {
		return DateFormatSymbols.getInstance().getShortWeekdays()[weekday];
	}

	public static String getSundayAbbrev() {
		return weekdayAbbrev(Calendar.SUNDAY);
	}

	public static String getMondayAbbrev() {
		return weekdayAbbrev(Calendar.MONDAY);
	}

	public static String getTuesdayAbbrev() {
		return weekdayAbbrev(Calendar.TUESDAY);
	}

	public static String getWednesdayAbbrev() {
		return weekdayAbbrev(Calendar.WEDNESDAY);
	}

	public static String getThursdayAbbrev() {
		return weekdayAbbrev(Calendar.THURSDAY);
	}

	public static String getFridayAbbrev() {
		return weekdayAbbrev(Calendar.FRIDAY);
	}

	public static String getSaturdayAbbrev() {
		return weekdayAbbrev(Calendar.SATURDAY);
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
}
