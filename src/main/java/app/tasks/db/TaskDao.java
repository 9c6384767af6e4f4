/*
 * Stores every table of the app in one SQLite database behind a single shared TaskDao: getInstance
 * counts users, release lets the last one close the database, and the next query reopens it. Each
 * kind of row has a private reader that turns cursor columns into a model object, and a
 * ContentValues builder for writes, so public methods mostly supply a WHERE fragment and its
 * arguments. Some models hold values under borrowed setters: Reminder for queued deletions, Alarm
 * for reminders, RecurrenceRule for occurrences. Due ranges are half-open millisecond intervals,
 * and occurrences compare by a year-and-day key.
 */
package app.tasks.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.calendars.SelectedCalendar;
import calendar.CalendarEntry;

import com.taltano.tasks.data.Assignee;
import com.taltano.tasks.data.InboxItem;
import com.taltano.tasks.data.SharedCompletion;

/**
 * The app's store: one SQLite database behind a process-wide instance. Family-A field names mean
 * other things than they say (see Task2): categoryId is the task id, groupId the list id, progress
 * the parent id, createdAt the sort position, reminderTime the due time, modifiedAt the start time,
 * starred the completed flag, allDay the star, archived the dirty (to sync) flag, owner the Google
 * id, color the etag, remoteId the note and dueDateText the Google position. List -50 holds the
 * tasks that have no list row. Every getInstance is paired with a release(); the database is closed
 * when the last user releases it and reopened on the next use.
 */
public class TaskDao {

	/**
	 * Name of the file that SQLiteOpenHelper creates and opens in the app's database directory.
	 */
	private static final String DATABASE_NAME = "tasks.db";
	/**
	 * SQLiteOpenHelper runs onCreate when the file is missing; onUpgrade is only reached if this
	 * number is raised.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * One day in milliseconds, 86,400,000, used for fixed 24-hour offsets rather than calendar
	 * days.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Entity types of the deletion rows, the same codes TasksWebService receives as TYPE.
	 */
	public static final int DELETED_TASK = 2;
	public static final int DELETED_LIST = 3;

	/**
	 * The column order fixes the index of every read in readTask, from id at 0 to previous_id at
	 * 38. A new column must be added here, in readTask, in taskValues and in the CREATE TABLE,
	 * each at a matching place.
	 */
	private static final String TASK_COLUMNS = "id, list_id, parent_id, sort_position, title, name, note, notes, due,"
			+ " start, position_text, completed, completed_at, starred, dirty, flag, deleted, pinned,"
			+ " expanded, priority, estimate, status, sequence, revision, position, repeat_type, alarm_time,"
			+ " reminder_minutes, start_time, contact_name, contact_phone, author, remote_id, etag, location,"
			+ " dynamo_id, shared_task_id, inbox_item_id, previous_id";
	/**
	 * Matches tasks whose list row belongs to the account. Tasks in list -50 have no list row, so
	 * they never match. Its ? comes first, so the account id must be the first argument.
	 */
	private static final String IN_ACCOUNT = " list_id IN (SELECT id FROM lists WHERE account_id = ?)";
	/**
	 * Top-level tasks carry a parent id of 0 or below. Each fragment starts with AND, so it can
	 * follow any first condition.
	 */
	private static final String TOP_LEVEL = " AND parent_id <= 0";
	/**
	 * Open means the completed column is 0; that column is what Task2.isStarred reads.
	 */
	private static final String OPEN = " AND completed = 0";
	/**
	 * Ties on sort position fall back to the insertion id, so the order stays the same between
	 * queries.
	 */
	private static final String ORDER = "sort_position, id";

	/**
	 * Shared instance. Both getInstance and release guard it and users with the TaskDao class
	 * lock.
	 */
	private static TaskDao instance;

	/**
	 * The application context the instance was built for; getInstance compares it by reference.
	 */
	private final Context context;
	private final Helper helper;
	/**
	 * Number of getInstance calls not yet matched by a release; reaching 0 closes the database.
	 */
	private int users;

	/**
	 * SQLiteOpenHelper calls onCreate once, when the database is first opened and has no schema
	 * version yet.
	 */
	private static class Helper extends SQLiteOpenHelper {

		Helper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Columns keep their storage names, which Task2 reads through fields of other names
			// (see readTask). expanded defaults to 1 for rows inserted without it.
			db.execSQL("CREATE TABLE tasks (id INTEGER PRIMARY KEY AUTOINCREMENT, list_id INTEGER, parent_id INTEGER, sort_position INTEGER,"
					+ " title TEXT, name TEXT, note TEXT, notes TEXT,"
					+ " due INTEGER, start INTEGER, position_text TEXT, completed INTEGER,"
					+ " completed_at INTEGER, starred INTEGER, dirty INTEGER, flag INTEGER,"
					+ " deleted INTEGER, pinned INTEGER, expanded INTEGER DEFAULT 1, priority INTEGER,"
					+ " estimate INTEGER, status INTEGER, sequence INTEGER, revision INTEGER,"
					+ " position INTEGER, repeat_type INTEGER, alarm_time INTEGER, reminder_minutes INTEGER,"
					+ " start_time INTEGER, contact_name TEXT, contact_phone TEXT, author TEXT,"
					+ " remote_id TEXT, etag TEXT, location TEXT,"
					+ " dynamo_id TEXT, shared_task_id TEXT, inbox_item_id INTEGER, previous_id INTEGER)");
			// A list belongs to an account through account_id. IN_ACCOUNT and the open-task count
			// in LIST_COLUMNS join tasks to this table.
			db.execSQL("CREATE TABLE lists (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, account_id INTEGER,"
					+ " remote_id TEXT, etag TEXT, color INTEGER, is_default INTEGER, inbox INTEGER, show_progress INTEGER,"
					+ " synced INTEGER, sync_enabled INTEGER, visible INTEGER, dirty INTEGER, updated INTEGER, system INTEGER,"
					+ " special INTEGER, priority INTEGER, type INTEGER)");
			// Type 0 rows are Google accounts and type 2 the sharing account (see getAccount()).
			db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type INTEGER,"
					+ " enabled INTEGER, gmail INTEGER, contacts_sync INTEGER, last_synced INTEGER)");
			// Reminder rows. snoozed and start are the flags that Alarm carries as vibrate and
			// repeating.
			db.execSQL("CREATE TABLE alarms (id INTEGER PRIMARY KEY AUTOINCREMENT, task_id INTEGER, time INTEGER,"
					+ " snoozed INTEGER, start INTEGER)");
			// task_id is the primary key, so a task has at most one repeat row, and
			// insertRepeatingTaskDetails replaces it.
			db.execSQL("CREATE TABLE repeats (task_id INTEGER PRIMARY KEY, sunday INTEGER, monday INTEGER,"
					+ " tuesday INTEGER, wednesday INTEGER, thursday INTEGER, friday INTEGER, saturday INTEGER,"
					+ " repeat_interval INTEGER, ends_interval INTEGER, week_number INTEGER, repeating_end INTEGER,"
					+ " start_offset INTEGER, summary TEXT)");
			// One row per occurrence of a repeating task, keyed by year and day of year rather
			// than by a time.
			db.execSQL("CREATE TABLE occurrences (id INTEGER PRIMARY KEY AUTOINCREMENT, task_id INTEGER, year INTEGER,"
					+ " day INTEGER, complete INTEGER, completed_on INTEGER)");
			// Contacts linked to tasks; sort_order sets the order in which contacts() returns
			// them.
			db.execSQL("CREATE TABLE contacts (id INTEGER PRIMARY KEY AUTOINCREMENT, task_id INTEGER, contact_id TEXT,"
					+ " name TEXT, remote_id TEXT, photo_uri TEXT, sort_order INTEGER, account_name TEXT, synced INTEGER)");
			// type 1 marks Drive files; other types are attachments.
			db.execSQL("CREATE TABLE files (id INTEGER PRIMARY KEY AUTOINCREMENT, task_id INTEGER, account_id INTEGER,"
					+ " file_name TEXT, path TEXT, uri TEXT, mime_type TEXT, type INTEGER, remote_id TEXT,"
					+ " sync_state INTEGER, dirty INTEGER, shared INTEGER)");
			// Places stand alone; task_locations links them to tasks, with its own remote id and
			// dirty flag for each link.
			db.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id TEXT, name TEXT,"
					+ " latitude TEXT, longitude TEXT, type INTEGER, dirty INTEGER)");
			db.execSQL("CREATE TABLE task_locations (id INTEGER PRIMARY KEY AUTOINCREMENT, task_id INTEGER,"
					+ " location_id INTEGER, dirty INTEGER, remote_id TEXT)");
			// One row per linked message; getTaskEmail returns the first by id.
			db.execSQL("CREATE TABLE emails (id INTEGER PRIMARY KEY AUTOINCREMENT, task_id INTEGER, message_id TEXT,"
					+ " from_name TEXT, from_email TEXT, received_on INTEGER, subject TEXT, body TEXT, body_type TEXT)");
			// Calendars chosen for the agenda, per account, with the id, name and color that
			// SelectedCalendar carries.
			db.execSQL("CREATE TABLE calendars (id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, name TEXT,"
					+ " color INTEGER, account_id INTEGER)");
			// Queue of remote deletions and other pending operations; type holds DELETED_TASK,
			// DELETED_LIST or the code a caller passes in.
			db.execSQL("CREATE TABLE deletions (id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, type INTEGER,"
					+ " remote_id TEXT, list_remote_id TEXT)");
			db.execSQL("CREATE TABLE assignees (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, display_name TEXT,"
					+ " email TEXT, contact_id TEXT, user_id TEXT, remote_id TEXT, photo_uri TEXT, phone_number TEXT,"
					+ " accepted INTEGER, status INTEGER, type INTEGER, updated INTEGER)");
			// task_id is text here, unlike the integer task ids of the other tables.
			db.execSQL("CREATE TABLE inbox_items (id INTEGER PRIMARY KEY AUTOINCREMENT, assignee_id INTEGER, remote_id TEXT,"
					+ " task_id TEXT, description TEXT, completed INTEGER, completed_on INTEGER, updated INTEGER)");
			db.execSQL("CREATE TABLE shared_completions (id INTEGER PRIMARY KEY AUTOINCREMENT, task_id INTEGER,"
					+ " assignee_id INTEGER, remote_id TEXT, completed INTEGER, completed_on INTEGER, updated INTEGER,"
					+ " dirty INTEGER)");
		}

		/**
		 * Nothing runs here, so existing databases keep the schema they were created with.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Private, so only getInstance builds instances. The helper does not open the database until
	 * the first db() call.
	 */
	private TaskDao(Context context) {
		this.context = context;
		this.helper = new Helper(context);
	}

	/**
	 * The instance of this process. A new application context (as under tests) gets a new one.
	 */
	public static synchronized TaskDao getInstance(Context context) {
		// When the context has no application context, the given context is used instead.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// A different context replaces the instance. The new one starts with no users, and the old
		// one keeps its own count and helper.
		if (instance == null || instance.context != app) {
			instance = new TaskDao(app);
		}
		// Counted after any replacement, so each call adds exactly one user to the instance it
		// returns.
		instance.users++;
		return instance;
	}

	/**
	 * Ends one user's use; the last one closes the database.
	 */
	public void release() {
		// Takes the lock that the static synchronized getInstance holds, so counting down and
		// closing cannot interleave with a new user arriving.
		synchronized (TaskDao.class) {
			// Extra releases cannot push the count below 0.
			if (users > 0) {
				users--;
			}
			// At zero the helper closes its database; a later db() call opens it again through
			// getWritableDatabase.
			if (users == 0) {
				helper.close();
			}
		}
	}

	/**
	 * Same as release; each call ends one user whichever name is used.
	 */
	public void close() {
		release();
	}

	/**
	 * Every query goes through here. getWritableDatabase returns the helper's open database or
	 * opens it, running onCreate on a new file.
	 */
	private SQLiteDatabase db() {
		return helper.getWritableDatabase();
	}

	/**
	 * Query and delete arguments are strings. Against an INTEGER column SQLite converts such text
	 * to a number, so list_id = '5' matches 5.
	 */
	private static String s(long value) {
		return String.valueOf(value);
	}

	/**
	 * Stores booleans as 1 or 0, the values the readers test with == 1.
	 */
	private static int bool(boolean value) {
		return value ? 1 : 0;
	}

	/**
	 * Returns the first column of the first row, or 0 when there is no row. The cursor is closed
	 * even when reading fails.
	 */
	private int count(String sql, String... args) {
		Cursor c = db().rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * Like count, but long, and it gives none for a NULL value. MAX over no rows still yields one
	 * row holding NULL, so getMaxSortPosition gets -1 rather than 0.
	 */
	private long number(String sql, long none, String... args) {
		Cursor c = db().rawQuery(sql, args);
		try {
			return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : none;
		} finally {
			c.close();
		}
	}

	// ---------------------------------------------------------------- times

	private static long startOfDay(Calendar day) {
		// Works on a copy, so the caller's Calendar is not moved to midnight.
		Calendar c = (Calendar) day.clone();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * Midnight at the start of the current day in the default time zone, in milliseconds.
	 */
	private static long startOfToday() {
		return startOfDay(Calendar.getInstance());
	}

	private static long startOfTomorrow() {
		// Adds a calendar day rather than DAY, so the result stays on midnight across clock
		// changes and year ends.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, 1);
		return startOfDay(c);
	}

	/**
	 * Exclusive end of tomorrow's range, two calendar days after today.
	 */
	private static long startOfDayAfterTomorrow() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, 2);
		return startOfDay(c);
	}

	/**
	 * Exclusive end of the given day's range, paired with startOfDay(day) as its start.
	 */
	private static long startOfDayAfter(Calendar day) {
		Calendar c = (Calendar) day.clone();
		c.add(Calendar.DAY_OF_YEAR, 1);
		return startOfDay(c);
	}

	/**
	 * Year and day of year as one comparable number, for the occurrence rows.
	 */
	private static int dayKey(int year, int day) {
		// Day of year is at most 366, so the three low digits hold it. Example: year 10 day 366
		// gives 10366, and year 11 day 1 gives 11001, which sorts later.
		return year * 1000 + day;
	}

	/**
	 * Reads year and day of year in the Calendar's own time zone.
	 */
	private static int dayKey(Calendar c) {
		return dayKey(c.get(Calendar.YEAR), c.get(Calendar.DAY_OF_YEAR));
	}

	// The CAST gives the key integer affinity, so the text bound to a ? beside it compares as a number.
	private static final String OCCURRENCE_KEY = "CAST(year * 1000 + day AS INTEGER)";

	// ---------------------------------------------------------------- tasks

	private static Task2 readTask(Cursor c) {
		// Cursor indexes follow TASK_COLUMNS, and several columns go into fields of other names.
		// For example, column 7 (notes) goes into setRemoteId and column 32 (remote_id) into
		// setOwner.
		Task2 task = new Task2();
		task.setCategoryId(c.getInt(0));
		task.setGroupId(c.getInt(1));
		task.setProgress(c.getInt(2));
		task.setCreatedAt(c.getLong(3));
		task.setTitle(c.getString(4));
		task.setName(c.getString(5));
		task.setNote(c.getString(6));
		task.setRemoteId(c.getString(7));
		task.setReminderTime(c.getLong(8));
		task.setModifiedAt(c.getLong(9));
		task.setDueDateText(c.getString(10));
		// The completed column is read into setStarred and the flag column into setCompleted;
		// taskValues writes them back the same way round.
		task.setStarred(c.getInt(11) == 1);
		task.setCompletedAt(c.getLong(12));
		task.setAllDay(c.getInt(13) == 1);
		task.setArchived(c.getInt(14) == 1);
		task.setCompleted(c.getInt(15) == 1);
		task.setDeleted(c.getInt(16) == 1);
		task.setPinned(c.getInt(17) == 1);
		// expanded goes into setEnabled, the flag that collapseTask and markTaskExpanded change.
		task.setEnabled(c.getInt(18) == 1);
		task.setPriority(c.getInt(19));
		task.setEstimate(c.getInt(20));
		task.setStatus(c.getInt(21));
		task.setSequence(c.getInt(22));
		task.setRevision(c.getInt(23));
		task.setPosition(c.getInt(24));
		task.setRepeatType(c.getInt(25));
		task.setAlarmTime(c.getLong(26));
		task.setReminderMinutes(c.getInt(27));
		task.setStartTime(c.getLong(28));
		task.setContactName(c.getString(29));
		task.setContactPhone(c.getString(30));
		task.setAuthor(c.getString(31));
		task.setOwner(c.getString(32));
		task.setColor(c.getString(33));
		task.setLocation(c.getString(34));
		task.setDynamoId(c.getString(35));
		task.setSharedTaskId(c.getString(36));
		task.setInboxItemId(c.getInt(37));
		task.setPreviousId(c.getInt(38));
		return task;
	}

	private static ContentValues taskValues(Task2 task) {
		// Leaves out id, so an insert gets the next AUTOINCREMENT id and an update keeps the row's
		// id. Boolean values are stored as 1 or 0.
		ContentValues v = new ContentValues();
		v.put("list_id", task.getGroupId());
		v.put("parent_id", task.getProgress());
		v.put("sort_position", task.getCreatedAt());
		v.put("title", task.getTitle());
		v.put("name", task.getName());
		v.put("note", task.getNote());
		v.put("notes", task.getRemoteId());
		v.put("due", task.getReminderTime());
		v.put("start", task.getModifiedAt());
		v.put("position_text", task.getDueDateText());
		// Mirrors readTask field for field, so a task that is read and written back keeps every
		// value.
		v.put("completed", task.isStarred());
		v.put("completed_at", task.getCompletedAt());
		v.put("starred", task.isAllDay());
		v.put("dirty", task.isArchived());
		v.put("flag", task.isCompleted());
		v.put("deleted", task.isDeleted());
		v.put("pinned", task.isPinned());
		v.put("expanded", task.isEnabled());
		v.put("priority", task.getPriority());
		v.put("estimate", task.getEstimate());
		v.put("status", task.getStatus());
		v.put("sequence", task.getSequence());
		v.put("revision", task.getRevision());
		v.put("position", task.getPosition());
		v.put("repeat_type", task.getRepeatType());
		v.put("alarm_time", task.getAlarmTime());
		v.put("reminder_minutes", task.getReminderMinutes());
		v.put("start_time", task.getStartTime());
		v.put("contact_name", task.getContactName());
		v.put("contact_phone", task.getContactPhone());
		v.put("author", task.getAuthor());
		v.put("remote_id", task.getOwner());
		v.put("etag", task.getColor());
		v.put("location", task.getLocation());
		v.put("dynamo_id", task.getDynamoId());
		v.put("shared_task_id", task.getSharedTaskId());
		v.put("inbox_item_id", task.getInboxItemId());
		v.put("previous_id", task.getPreviousId());
		return v;
	}

	/**
	 * Orders by sort position, then id.
	 */
	private List<Task2> tasks(String where, String... args) {
		return tasksOrdered(where, ORDER, args);
	}

	private List<Task2> tasksOrdered(String where, String order, String... args) {
		List<Task2> list = new ArrayList<Task2>();
		// where is joined into the SQL text, so values from callers go only through args, bound in
		// the order of the ? marks.
		Cursor c = db().rawQuery("SELECT " + TASK_COLUMNS + " FROM tasks WHERE " + where + " ORDER BY " + order, args);
		try {
			while (c.moveToNext()) {
				list.add(readTask(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Reads the whole result and keeps the first row in ORDER; returns null when nothing matches.
	 */
	private Task2 firstTask(String where, String... args) {
		List<Task2> list = tasks(where, args);
		return list.isEmpty() ? null : list.get(0);
	}

	public Task2 getTask(int id) {
		// Returns null when no row has this id.
		return firstTask("id = ?", s(id));
	}

	/**
	 * Narrows the id to int before the lookup.
	 */
	public Task2 getTask(long id) {
		return getTask((int) id);
	}

	public int insertTask(Task2 task) {
		// Returns the new row id, or -1 when SQLiteDatabase.insert fails.
		return (int) db().insert("tasks", null, taskValues(task));
	}

	public void updateTask(Task2 task) {
		// Writes every column of the row whose id is the task's getCategoryId; a task without a
		// row changes nothing.
		db().update("tasks", taskValues(task), "id = ?", new String[] {s(task.getCategoryId())});
	}

	/**
	 * Deletes the task row only; its sub-tasks and side rows have their own delete calls.
	 */
	public void deleteTask(int id) {
		db().delete("tasks", "id = ?", new String[] {s(id)});
	}

	public void deleteTask(Task2 task) {
		deleteTask(task.getCategoryId());
	}

	/**
	 * Deletes the sub-tasks of a task, at every depth.
	 */
	public void deleteChildTasks(int parentId) {
		// Depth-first: each child's own sub-tasks go before the child. The parent row itself is
		// left for the caller.
		for (Task2 child : getChildTasks(parentId)) {
			deleteChildTasks(child.getCategoryId());
			deleteTask(child.getCategoryId());
		}
	}

	/**
	 * Changes only the columns in v, unlike updateTask, which writes them all.
	 */
	private void setTaskFlags(int id, ContentValues v) {
		db().update("tasks", v, "id = ?", new String[] {s(id)});
	}

	/**
	 * Marks the task completed now, and dirty so the next push sends it.
	 */
	public void completeTask(int id) {
		ContentValues v = new ContentValues();
		// completed is the column that Task2.isStarred reads.
		v.put("completed", 1);
		v.put("completed_at", System.currentTimeMillis());
		v.put("dirty", 1);
		setTaskFlags(id, v);
	}

	public void uncompleteTask(int id) {
		ContentValues v = new ContentValues();
		v.put("completed", 0);
		// completed_at goes back to 0, meaning no completion time.
		v.put("completed_at", 0);
		v.put("dirty", 1);
		setTaskFlags(id, v);
	}

	public void starTask(int id) {
		ContentValues v = new ContentValues();
		// starred is the column that Task2.isAllDay reads.
		v.put("starred", 1);
		v.put("dirty", 1);
		setTaskFlags(id, v);
	}

	public void unstarTask(int id) {
		ContentValues v = new ContentValues();
		v.put("starred", 0);
		v.put("dirty", 1);
		setTaskFlags(id, v);
	}

	/**
	 * A collapsed task hides its sub-tasks in the lists (Task2.isEnabled is the expanded flag).
	 */
	public void collapseTask(int id) {
		ContentValues v = new ContentValues();
		// Does not set dirty, so collapsing or expanding is not queued for a push.
		v.put("expanded", 0);
		setTaskFlags(id, v);
	}

	public void markTaskExpanded(int id) {
		ContentValues v = new ContentValues();
		v.put("expanded", 1);
		setTaskFlags(id, v);
	}

	/**
	 * A task being pushed is no longer dirty; a failed push makes it dirty again, so an edit made
	 * meanwhile is not lost.
	 */
	public void markTaskPushing(int id) {
		ContentValues v = new ContentValues();
		v.put("dirty", 0);
		setTaskFlags(id, v);
	}

	public void markTaskPushFailed(int id) {
		ContentValues v = new ContentValues();
		v.put("dirty", 1);
		setTaskFlags(id, v);
	}

	// ---------------------------------------------------------------- sub-tasks and order

	public List<Task2> getChildTasks(int parentId) {
		// Children in every completion state, in sort order.
		return tasks("parent_id = ?", s(parentId));
	}

	public List<Task2> getOpenChildTasks(int parentId) {
		return tasks("parent_id = ?" + OPEN, s(parentId));
	}

	public List<Task2> getCompletedChildTasks(int parentId) {
		return tasks("parent_id = ? AND completed = 1", s(parentId));
	}

	public int countSubtasks(int parentId) {
		// Counts completed children too, and only one level deep.
		return count("SELECT COUNT(*) FROM tasks WHERE parent_id = ?", s(parentId));
	}

	public Task2 getParentTask(Task2 task) {
		// A parent id of 0 or below has no row, so top-level tasks get null.
		return getTask(task.getProgress());
	}

	/**
	 * The sibling just above the task (same list and parent, next lower sort position), or null.
	 */
	public Task2 getPreviousSibling(Task2 task) {
		// Descending order makes the first row the nearest lower sort position; on equal positions
		// the higher id comes first.
		List<Task2> list = tasksOrdered("list_id = ? AND parent_id = ? AND sort_position < ?", "sort_position DESC, id DESC",
				s(task.getGroupId()), s(task.getProgress()), s(task.getCreatedAt()));
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The sibling just below the given task, i.e. the task whose previous sibling it is, or null.
	 */
	public Task2 getTaskByPreviousId(int id) {
		Task2 task = getTask(id);
		if (task == null) {
			return null;
		}
		// The ascending ORDER puts the lowest higher sort position first, which is the sibling
		// right below.
		return firstTask("list_id = ? AND parent_id = ? AND sort_position > ? AND id != ?", s(task.getGroupId()),
				s(task.getProgress()), s(task.getCreatedAt()), s(id));
	}

	/**
	 * The highest sort position among the tasks with this list and parent, -1 when there are none.
	 */
	public long getMaxSortPosition(int listId, int parentId) {
		// Example: siblings at 0, 1 and 4 give 4, and no siblings give -1.
		return number("SELECT MAX(sort_position) FROM tasks WHERE list_id = ? AND parent_id = ?", -1, s(listId), s(parentId));
	}

	/**
	 * The sort position after the last task with this list and parent.
	 */
	public long getLastPosition(int listId, int parentId) {
		// Gives 0 with no siblings. After positions 0, 1 and 4 it gives 5, so positions can have
		// gaps.
		return getMaxSortPosition(listId, parentId) + 1;
	}

	/**
	 * Moves every task with this list and parent at or after the position one place down, making
	 * room at that position.
	 */
	public void shiftSortPositions(int listId, int parentId, long position) {
		// Example: siblings at 0, 1 and 2 with position 1 become 0, 2 and 3, leaving 1 free. The
		// shifted rows are not marked dirty.
		db().execSQL("UPDATE tasks SET sort_position = sort_position + 1 WHERE list_id = ? AND parent_id = ? AND sort_position >= ?",
				new Object[] {listId, parentId, position});
	}

	public Task2 getTaskBySortPosition(int listId, int parentId, long position) {
		// Returns the first by id when several tasks share the position.
		return firstTask("list_id = ? AND parent_id = ? AND sort_position = ?", s(listId), s(parentId), s(position));
	}

	/**
	 * True when another task than the given one already has this list, parent and sort position.
	 */
	public boolean isTaskStateDifferent(int listId, int parentId, long position, int id) {
		return count("SELECT COUNT(*) FROM tasks WHERE list_id = ? AND parent_id = ? AND sort_position = ? AND id != ?",
				s(listId), s(parentId), s(position), s(id)) > 0;
	}

	/**
	 * The task with this list and parent at the given Google position string.
	 */
	public Task2 findTaskAtPosition(int listId, int parentId, String position) {
		return firstTask("list_id = ? AND parent_id = ? AND position_text = ?", s(listId), s(parentId), position);
	}

	/**
	 * Moves a task to the place of a sibling (dragged from row from to row to) and renumbers the
	 * siblings. Returns the tasks whose position changed, marked dirty.
	 */
	public List<Task2> moveTask(int id, int siblingId, int from, int to) {
		// Returns an empty list when either task is missing.
		List<Task2> changed = new ArrayList<Task2>();
		Task2 task = getTask(id);
		Task2 sibling = getTask(siblingId);
		if (task == null || sibling == null) {
			return changed;
		}
		// Takes every sibling, completed ones included, in sort order.
		List<Task2> siblings = tasks("list_id = ? AND parent_id = ?", s(task.getGroupId()), s(task.getProgress()));
		int target = 0;
		// Takes the dragged task out first, so the sibling's index below is its place in the list
		// without it.
		for (int i = 0; i < siblings.size(); i++) {
			if (siblings.get(i).getCategoryId() == id) {
				siblings.remove(i);
				break;
			}
		}
		// Dragging down (from < to) lands after the sibling, dragging up lands before it. If the
		// sibling is not found, target stays 0 and the task goes first.
		for (int i = 0; i < siblings.size(); i++) {
			if (siblings.get(i).getCategoryId() == siblingId) {
				target = from < to ? i + 1 : i;
			}
		}
		siblings.add(target, task);
		// Renumbers from 0 in list order. Example: A0 B1 C2 D3 with A dragged onto D from 0 to 3
		// gives B C D A, so all four take new positions 0 to 3 and are written dirty.
		for (int i = 0; i < siblings.size(); i++) {
			Task2 t = siblings.get(i);
			// Only rows whose position changes are written and returned.
			if (t.getCreatedAt() != i) {
				t.setCreatedAt(i);
				t.setArchived(true);
				updateTask(t);
				changed.add(t);
			}
		}
		return changed;
	}

	// ---------------------------------------------------------------- lists of tasks

	/**
	 * Tasks of a list; completed ones only when includeCompleted.
	 */
	public List<Task2> getTasksForList(int listId, boolean includeCompleted) {
		// Includes sub-tasks at every depth; OPEN leaves out completed ones.
		return tasks("list_id = ?" + (includeCompleted ? "" : OPEN), s(listId));
	}

	public List<Task2> getTasksForList(long listId, boolean includeCompleted) {
		return getTasksForList((int) listId, includeCompleted);
	}

	public List<Task2> getTasksForList(int listId) {
		return getTasksForList(listId, true);
	}

	/**
	 * Tasks of a list, completed or not; only the top level when topLevelOnly (a backup writes
	 * each task's children itself).
	 */
	public List<Task2> getTasksInList(int listId, boolean topLevelOnly) {
		return tasks("list_id = ?" + (topLevelOnly ? TOP_LEVEL : ""), s(listId));
	}

	public List<Task2> getTasksInList(long listId, boolean topLevelOnly) {
		return getTasksInList((int) listId, topLevelOnly);
	}

	/**
	 * Same rows and order as getTasksInList with topLevelOnly false.
	 */
	public List<Task2> getTasksInListOrdered(int listId) {
		return tasks("list_id = ?", s(listId));
	}

	public List<Task2> getTasksInListOrdered(long listId) {
		return getTasksInListOrdered((int) listId);
	}

	public List<Task2> getTopLevelTasksForList(int listId) {
		return tasks("list_id = ?" + TOP_LEVEL, s(listId));
	}

	/**
	 * Top-level tasks of a list (completed ones only when includeCompleted), each with its open
	 * sub-tasks in getComments() and all its sub-tasks in getTags().
	 */
	public List<Task2> getTasksWithSubtasks(int listId, boolean includeCompleted) {
		// Only the top-level rows are filtered by includeCompleted. Each of them then takes two
		// more queries for its children.
		List<Task2> list = tasks("list_id = ?" + TOP_LEVEL + (includeCompleted ? "" : OPEN), s(listId));
		for (Task2 task : list) {
			// Children are one level deep; completed children appear only in getTags.
			task.setComments(getOpenChildTasks(task.getCategoryId()));
			task.setTags(getChildTasks(task.getCategoryId()));
		}
		return list;
	}

	public int countIncompleteTasksInList(int listId) {
		// Counts open sub-tasks too.
		return count("SELECT COUNT(*) FROM tasks WHERE list_id = ?" + OPEN, s(listId));
	}

	public int countIncompleteTasksForAccount(int accountId) {
		// IN_ACCOUNT takes the account id as its only argument.
		return count("SELECT COUNT(*) FROM tasks WHERE" + IN_ACCOUNT + OPEN, s(accountId));
	}

	// All tasks (-10): topLevelOnly leaves out sub-tasks, includeCompleted keeps completed ones.

	public List<Task2> getTasksFiltered(boolean topLevelOnly, boolean includeCompleted) {
		// The 1 = 1 gives the optional fragments, each starting with AND, something to follow.
		return tasks("1 = 1" + (topLevelOnly ? TOP_LEVEL : "") + (includeCompleted ? "" : OPEN));
	}

	public List<Task2> getTasksByAccount(boolean topLevelOnly, int accountId, boolean includeCompleted) {
		// Same filters as getTasksFiltered, limited to the account's lists.
		return tasks(IN_ACCOUNT + (topLevelOnly ? TOP_LEVEL : "") + (includeCompleted ? "" : OPEN), s(accountId));
	}

	public List<Task2> getTasksForListFiltered(int listId, boolean topLevelOnly, boolean includeCompleted) {
		return tasks("list_id = ?" + (topLevelOnly ? TOP_LEVEL : "") + (includeCompleted ? "" : OPEN), s(listId));
	}

	// Starred (-12).

	/**
	 * Starred tasks of the tasks without a list row (list -50).
	 */
	public List<Task2> getStarredTasks(boolean topLevelOnly, boolean includeCompleted) {
		// Passes -50, so only tasks outside any list row are included.
		return getStarredTasksInList(-50, topLevelOnly, includeCompleted);
	}

	private List<Task2> getStarredTasksInList(int listId, boolean topLevelOnly, boolean includeCompleted) {
		return tasks("list_id = ? AND starred = 1" + (topLevelOnly ? TOP_LEVEL : "") + (includeCompleted ? "" : OPEN), s(listId));
	}

	/**
	 * All starred tasks.
	 */
	public List<Task2> getStarredTasks2(boolean topLevelOnly, boolean includeCompleted) {
		// Has no list condition, so tasks of every list and of -50 are included.
		return tasks("starred = 1" + (topLevelOnly ? TOP_LEVEL : "") + (includeCompleted ? "" : OPEN));
	}

	public List<Task2> getStarredTasksForAccount(boolean topLevelOnly, int accountId, boolean includeCompleted) {
		return tasks(IN_ACCOUNT + " AND starred = 1" + (topLevelOnly ? TOP_LEVEL : "") + (includeCompleted ? "" : OPEN), s(accountId));
	}

	// Later (-13): open tasks without a due date.

	public List<Task2> getPendingTasks(boolean topLevelOnly) {
		// A due value of 0 or below means no due date. Repeating tasks are left out even without
		// one, and sub-tasks stay unless topLevelOnly is set.
		return tasks("due <= 0 AND repeat_type <= 0" + OPEN + (topLevelOnly ? TOP_LEVEL : ""));
	}

	public List<Task2> getActiveTasksForAccount(boolean topLevelOnly, int accountId) {
		// Same conditions as getPendingTasks, within the account's lists.
		return tasks(IN_ACCOUNT + " AND due <= 0 AND repeat_type <= 0" + OPEN + (topLevelOnly ? TOP_LEVEL : ""), s(accountId));
	}

	/**
	 * Open tasks without a due date among the tasks without a list row (list -50).
	 */
	public List<Task2> getUnscheduledTasks(boolean topLevelOnly) {
		return tasks("list_id = -50 AND due <= 0 AND repeat_type <= 0" + OPEN + (topLevelOnly ? TOP_LEVEL : ""));
	}

	// Completed (-16).

	public List<Task2> getCompletedTasks() {
		// Every completed task, sub-tasks included.
		return tasks("completed = 1");
	}

	public List<Task2> getCompletedTasksForAccount(int accountId) {
		return tasks(IN_ACCOUNT + " AND completed = 1", s(accountId));
	}

	public List<Task2> getCompletedTasksInList(int listId) {
		return tasks("list_id = ? AND completed = 1", s(listId));
	}

	// Search (-17): title or note contains the text.

	public List<Task2> searchTasks(String query) {
		// The text goes inside % marks, so % or _ in the query act as LIKE wildcards, and SQLite's
		// LIKE ignores case for ASCII letters. notes is the column that Task2.getRemoteId holds,
		// the note.
		return tasks("(title LIKE ? OR notes LIKE ?)", "%" + query + "%", "%" + query + "%");
	}

	public List<Task2> searchTasksInAccount(String query, int accountId) {
		// The account id binds first because IN_ACCOUNT comes before the two LIKE marks.
		return tasks(IN_ACCOUNT + " AND (title LIKE ? OR notes LIKE ?)", s(accountId), "%" + query + "%", "%" + query + "%");
	}

	public List<Task2> searchTasksInList(int listId, String query) {
		return tasks("list_id = ? AND (title LIKE ? OR notes LIKE ?)", s(listId), "%" + query + "%", "%" + query + "%");
	}

	// Repeating tasks (-53).

	public List<Task2> getAllRecurringTasks() {
		// A repeat_type above 0 marks a repeating task; the days it falls on are in the occurrence
		// rows.
		return tasks("repeat_type > 0");
	}

	public List<Task2> getRecurringTasksForAccount(int accountId) {
		return tasks(IN_ACCOUNT + " AND repeat_type > 0", s(accountId));
	}

	public List<Task2> getRecurringTasksForList(int listId) {
		return tasks("list_id = ? AND repeat_type > 0", s(listId));
	}

	// Due dates. Repeating tasks are left out: their days come from the occurrence rows.

	private List<Task2> dueBetween(String scope, long from, long to, boolean includeCompleted, String... args) {
		// Scope arguments go first and from and to last, matching the ? marks: those in scope come
		// before the two due marks.
		String[] all = new String[args.length + 2];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = s(from);
		all[args.length + 1] = s(to);
		// Half-open range from <= due < to, so a task due exactly at to belongs to the next range.
		// Results are ordered by due time first.
		return tasksOrdered(scope + " due >= ? AND due < ? AND repeat_type <= 0" + (includeCompleted ? "" : OPEN),
				"due, " + ORDER, all);
	}

	// Today (-15): due today.

	public List<Task2> getTasksInWindow(boolean includeCompleted) {
		// Runs from today's midnight to tomorrow's: a task due at 23:59 today is in, and one due
		// at tomorrow's midnight is not.
		return dueBetween("", startOfToday(), startOfTomorrow(), includeCompleted);
	}

	public List<Task2> getTasksForAccountInWindow(int accountId, boolean includeCompleted) {
		// The scope ends with AND because dueBetween puts its own condition right after it.
		return dueBetween(IN_ACCOUNT + " AND", startOfToday(), startOfTomorrow(), includeCompleted, s(accountId));
	}

	public List<Task2> getTodayTasksForList(int listId, boolean includeCompleted) {
		return dueBetween("list_id = ? AND", startOfToday(), startOfTomorrow(), includeCompleted, s(listId));
	}

	// Tomorrow (-18): due tomorrow.

	public List<Task2> getScheduledTasks(boolean includeCompleted) {
		// Runs from tomorrow's midnight to the midnight after it.
		return dueBetween("", startOfTomorrow(), startOfDayAfterTomorrow(), includeCompleted);
	}

	public List<Task2> getTasksForAccount(int accountId, boolean includeCompleted) {
		return dueBetween(IN_ACCOUNT + " AND", startOfTomorrow(), startOfDayAfterTomorrow(), includeCompleted, s(accountId));
	}

	public List<Task2> getTasksForListInWindow(int listId, boolean includeCompleted) {
		return dueBetween("list_id = ? AND", startOfTomorrow(), startOfDayAfterTomorrow(), includeCompleted, s(listId));
	}

	// One day (-54) and date ranges.

	public List<Task2> getTasksForDay(Calendar day) {
		// Always includes completed tasks.
		return dueBetween("", startOfDay(day), startOfDayAfter(day), true);
	}

	public List<Task2> getTasksForDayInAccount(Calendar day, int accountId) {
		return dueBetween(IN_ACCOUNT + " AND", startOfDay(day), startOfDayAfter(day), true, s(accountId));
	}

	/**
	 * Tasks of a list due from start to end inclusive.
	 */
	public List<Task2> getTasksByListAndDate(int listId, long start, long end) {
		// end + 1 turns the inclusive end into the exclusive bound. An end at a day's last
		// millisecond reaches up to the next midnight without including it.
		return dueBetween("list_id = ? AND", start, end + 1, true, s(listId));
	}

	public List<Task2> getTasksInDateRange(long start, long end) {
		return dueBetween("", start, end + 1, true);
	}

	public List<Task2> getTasksForAccountInRange(int accountId, long start, long end) {
		return dueBetween(IN_ACCOUNT + " AND", start, end + 1, true, s(accountId));
	}

	public List<Task2> getIncompleteDatedTasks() {
		// Unlike dueBetween, this keeps repeating tasks that have a due time, and any future due
		// time counts.
		return tasks("due > 0" + OPEN);
	}

	// Overdue (-14): open tasks due before today; windowDays > 0 keeps only the last days.

	private long overdueFrom(int windowDays) {
		// Example: windowDays 7 gives today's midnight minus seven fixed days. Zero or below gives
		// 1, so every dated task before today counts, while due 0 (no date) stays out.
		return windowDays > 0 ? startOfToday() - windowDays * DAY : 1;
	}

	public List<Task2> getTasksBeforeNow(boolean topLevelOnly, int windowDays) {
		// Always leaves out completed tasks. The scope fragment ends with AND, as dueBetween
		// needs.
		return dueBetween(topLevelOnly ? "parent_id <= 0 AND" : "", overdueFrom(windowDays), startOfToday(), false);
	}

	public List<Task2> getOverdueTasksForAccount(boolean topLevelOnly, int accountId, int windowDays) {
		// The account scope comes first and the top-level test after it, both ahead of the due
		// range.
		return dueBetween(IN_ACCOUNT + " AND" + (topLevelOnly ? " parent_id <= 0 AND" : ""), overdueFrom(windowDays),
				startOfToday(), false, s(accountId));
	}

	/**
	 * Tasks due before today, completed ones only when includeCompleted.
	 */
	public List<Task2> getTasksDueToday(boolean includeCompleted) {
		// Starts at 1, so tasks without a due date, stored as 0, are left out.
		return dueBetween("", 1, startOfToday(), includeCompleted);
	}

	public List<Task2> getDueTasks(boolean includeCompleted, int accountId) {
		return dueBetween(IN_ACCOUNT + " AND", 1, startOfToday(), includeCompleted, s(accountId));
	}

	// Start dates (scheduled tasks).

	public List<Task2> getTasksStartingBetween(long start, long end, boolean includeCompleted) {
		// Both ends are inclusive, unlike dueBetween. start is the column that Task2.getModifiedAt
		// holds.
		return tasks("start >= ? AND start <= ?" + (includeCompleted ? "" : OPEN), s(start), s(end));
	}

	public List<Task2> getTasksStartingBetweenForAccount(long start, long end, int accountId, boolean includeCompleted) {
		return tasks(IN_ACCOUNT + " AND start >= ? AND start <= ?" + (includeCompleted ? "" : OPEN), s(accountId), s(start), s(end));
	}

	public List<Task2> getTasksInStartRange(int listId, long start, long end, boolean includeCompleted) {
		return tasks("list_id = ? AND start >= ? AND start <= ?" + (includeCompleted ? "" : OPEN), s(listId), s(start), s(end));
	}

	/**
	 * Open tasks in progress over the day starting at dayStart: started before it, due after it.
	 */
	public List<Task2> getActiveTimedTasks(long dayStart) {
		// Example: for a midnight dayStart, a task started the day before and due two days later
		// is in; one due during that day is not, since due must reach dayStart + DAY. Repeating
		// tasks are not filtered out.
		return tasks("start > 0 AND start < ? AND due >= ?" + OPEN, s(dayStart), s(dayStart + DAY));
	}

	public List<Task2> getActiveTasks(long dayStart, int accountId) {
		return tasks(IN_ACCOUNT + " AND start > 0 AND start < ? AND due >= ?" + OPEN, s(accountId), s(dayStart), s(dayStart + DAY));
	}

	public List<Task2> getActiveTasksForListAt(int listId, long dayStart) {
		return tasks("list_id = ? AND start > 0 AND start < ? AND due >= ?" + OPEN, s(listId), s(dayStart), s(dayStart + DAY));
	}

	// Category widget (app/widget2): the overdue smart list -14 without a window.

	public List<Task2> getCategory14Tasks(boolean topLevelOnly) {
		// Window 0 sets no lower bound beyond a due time above 0.
		return getTasksBeforeNow(topLevelOnly, 0);
	}

	public List<Task2> getCategory14TasksForAccount(boolean topLevelOnly, int accountId) {
		return getOverdueTasksForAccount(topLevelOnly, accountId, 0);
	}

	// ---------------------------------------------------------------- sync of tasks

	public Task2 getTaskByRemoteId(String remoteId) {
		// remote_id holds the Google id, the value Task2.getOwner reads.
		return firstTask("remote_id = ?", remoteId);
	}

	/**
	 * Dirty top-level tasks of a list; their sub-tasks follow through getDirtyTasksForAccount.
	 */
	public List<Task2> getDirtyTasksForList(int listId) {
		return tasks("list_id = ? AND dirty = 1" + TOP_LEVEL, s(listId));
	}

	/**
	 * Dirty sub-tasks of the given task. Its one caller (GoogleSyncHandler.loadChildTasks) passes
	 * a task id, to push the next level of sub-tasks.
	 */
	public List<Task2> getDirtyTasksForAccount(int parentId) {
		return tasks("parent_id = ? AND dirty = 1", s(parentId));
	}

	public int getChangedTaskCount(int accountId) {
		// Counts dirty tasks of every level, unlike getDirtyTasksForList, which returns the top
		// level only.
		return count("SELECT COUNT(*) FROM tasks WHERE" + IN_ACCOUNT + " AND dirty = 1", s(accountId));
	}

	// ---------------------------------------------------------------- lists

	private static final String LIST_COLUMNS = "id, name, account_id, remote_id, etag, color, is_default, inbox, show_progress,"
			+ " synced, sync_enabled, visible, dirty, updated, system, special, priority, type,"
			+ " (SELECT COUNT(*) FROM tasks WHERE tasks.list_id = lists.id AND tasks.completed = 0)";

	private static TaskList2 readList(Cursor c) {
		// Indexes follow LIST_COLUMNS. Index 18 is the subquery count of the list's open tasks,
		// sub-tasks included.
		TaskList2 list = new TaskList2();
		list.setId(c.getInt(0));
		list.setName(c.getString(1));
		list.setAccountId(c.getInt(2));
		list.setRemoteId(c.getString(3));
		list.setEtag(c.getString(4));
		list.setColor(c.getInt(5));
		list.setDefault(c.getInt(6) == 1);
		list.setInbox(c.getInt(7) == 1);
		list.setShowProgress(c.getInt(8) == 1);
		list.setSynced(c.getInt(9) == 1);
		list.setSyncEnabled(c.getInt(10) == 1);
		list.setVisible(c.getInt(11) == 1);
		list.setDirty(c.getInt(12) == 1);
		list.setUpdated(c.getLong(13));
		list.setSystem(c.getInt(14) == 1);
		list.setSpecial(c.getInt(15) == 1);
		// priority is stored as a flag, 1 or 0.
		list.setPriority(c.getInt(16) == 1);
		list.setType(c.getInt(17));
		list.setCount(c.getInt(18));
		return list;
	}

	private static ContentValues listValues(TaskList2 list) {
		// The open-task count is worked out on each read and is never written.
		ContentValues v = new ContentValues();
		v.put("name", list.getName());
		v.put("account_id", list.getAccountId());
		v.put("remote_id", list.getRemoteId());
		v.put("etag", list.getEtag());
		v.put("color", list.getColor());
		v.put("is_default", bool(list.isDefault()));
		v.put("inbox", bool(list.isInbox()));
		v.put("show_progress", bool(list.isShowProgress()));
		v.put("synced", bool(list.isSynced()));
		v.put("sync_enabled", bool(list.isSyncEnabled()));
		v.put("visible", bool(list.isVisible()));
		v.put("dirty", bool(list.isDirty()));
		v.put("updated", list.getUpdated());
		// isSystemList fills the system column, which readList reads back with setSystem.
		v.put("system", bool(list.isSystemList()));
		v.put("special", bool(list.isSpecial()));
		v.put("priority", bool(list.isPriority()));
		v.put("type", list.getType());
		return v;
	}

	private List<TaskList2> lists(String where, String... args) {
		List<TaskList2> result = new ArrayList<TaskList2>();
		// Lists come in id order.
		Cursor c = db().rawQuery("SELECT " + LIST_COLUMNS + " FROM lists WHERE " + where + " ORDER BY id", args);
		try {
			while (c.moveToNext()) {
				result.add(readList(c));
			}
		} finally {
			c.close();
		}
		return result;
	}

	private TaskList2 firstList(String where, String... args) {
		List<TaskList2> result = lists(where, args);
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * The list with this id, or null (also for the smart lists' negative ids).
	 */
	public TaskList2 getListById(int id) {
		return firstList("id = ?", s(id));
	}

	public List<TaskList2> getLists(int accountId) {
		return lists("account_id = ?", s(accountId));
	}

	public List<TaskList2> getAllLists(int accountId) {
		// Same as getLists.
		return getLists(accountId);
	}

	public List<TaskList2> getAllLists() {
		// Every account's lists, in id order.
		return lists("1 = 1");
	}

	public TaskList2 getListByName(String name) {
		// Returns the first by id when lists of different accounts share the name.
		return firstList("name = ?", name);
	}

	public TaskList2 findListByName(String name, int accountId) {
		return firstList("name = ? AND account_id = ?", name, s(accountId));
	}

	public TaskList2 findListByRemoteId(String remoteId) {
		return firstList("remote_id = ?", remoteId);
	}

	public List<TaskList2> getDirtyLists(int accountId) {
		return lists("account_id = ? AND dirty = 1", s(accountId));
	}

	public int insertList(TaskList2 list) {
		// Returns the new id, or -1 when the insert fails.
		return (int) db().insert("lists", null, listValues(list));
	}

	public void updateList(TaskList2 list) {
		// Writes every column except id; the open-task count is not stored.
		db().update("lists", listValues(list), "id = ?", new String[] {s(list.getId())});
	}

	/**
	 * Deletes a list with its tasks.
	 */
	public void deleteList(int id) {
		// Task rows go first, while the list id still names them. Sub-tasks share the list id, so
		// they go too.
		db().delete("tasks", "list_id = ?", new String[] {s(id)});
		db().delete("lists", "id = ?", new String[] {s(id)});
	}

	/**
	 * Cleared before a push, as markTaskPushing does for tasks; markListPushFailed sets it again.
	 */
	public void markListPushing(int id) {
		ContentValues v = new ContentValues();
		v.put("dirty", 0);
		db().update("lists", v, "id = ?", new String[] {s(id)});
	}

	public void markListPushFailed(int id) {
		ContentValues v = new ContentValues();
		v.put("dirty", 1);
		db().update("lists", v, "id = ?", new String[] {s(id)});
	}

	// ---------------------------------------------------------------- deletions and pending operations

	private int insertDeletionRow(int accountId, int type, String remoteId, String listRemoteId) {
		// Every queued operation is one deletions row: the account, a type code and up to two
		// remote ids.
		ContentValues v = new ContentValues();
		v.put("account_id", accountId);
		v.put("type", type);
		v.put("remote_id", remoteId);
		v.put("list_remote_id", listRemoteId);
		return (int) db().insert("deletions", null, v);
	}

	/**
	 * Queues the deletion of a remote entity (the row's hours are its type, its message the remote
	 * id) and gives the row's id back to the row (getMinutes).
	 */
	public void insertDeletion(Reminder deletion, int accountId) {
		// The new row id goes back into the Reminder through setMinutes, or -1 if the insert
		// failed.
		deletion.setMinutes(insertDeletionRow(accountId, deletion.getHours(), deletion.getMessage(), deletion.getListRemoteId()));
	}

	public int insertPendingOperation(Reminder operation, int accountId) {
		// Adds the same row as insertDeletion, but returns the id instead of storing it in the
		// operation.
		return insertDeletionRow(accountId, operation.getHours(), operation.getMessage(), operation.getListRemoteId());
	}

	public int insertListDeletion(TaskList2 list, int accountId) {
		// A list deletion stores the list's own remote id and no list remote id.
		return insertDeletionRow(accountId, DELETED_LIST, list.getRemoteId(), null);
	}

	/**
	 * Queues the remote deletion of a task that has a remote id and returns the row id for the
	 * web service, or -1 when the task was never sent.
	 */
	public int getSyncEntityId(Task2 task, int accountId) {
		// getOwner holds the Google id. A task with none was never sent, so no deletion is queued.
		if (task.getOwner() == null || task.getOwner().equals("")) {
			return -1;
		}
		// The list's remote id goes with the row so the delete can name the remote list; it is
		// null when the list row is gone.
		TaskList2 list = getListById(task.getGroupId());
		return insertDeletionRow(accountId, DELETED_TASK, task.getOwner(), list != null ? list.getRemoteId() : null);
	}

	public Reminder getPendingOperation(Integer id) {
		// Reads back through the same borrowed fields that insertDeletion uses: minutes the row
		// id, hours the type, message the remote id.
		Cursor c = db().rawQuery("SELECT id, account_id, type, remote_id, list_remote_id FROM deletions WHERE id = ?",
				new String[] {s(id)});
		try {
			// Returns null when no row has this id.
			if (!c.moveToFirst()) {
				return null;
			}
			Reminder operation = new Reminder();
			operation.setMinutes(c.getInt(0));
			operation.setAccountId(c.getInt(1));
			operation.setHours(c.getInt(2));
			operation.setMessage(c.getString(3));
			operation.setListRemoteId(c.getString(4));
			return operation;
		} finally {
			c.close();
		}
	}

	public void deletePendingOperation(int id) {
		db().delete("deletions", "id = ?", new String[] {s(id)});
	}

	/**
	 * Queued task deletions of an account, as tasks: getCategoryId is the row id, getOwner the
	 * task's remote id, getAuthor its list's remote id.
	 */
	public List<Task2> getDeletedTasks(int accountId) {
		List<Task2> result = new ArrayList<Task2>();
		// Returns only rows of type DELETED_TASK; list deletions come from
		// getPendingListDeletions.
		Cursor c = db().rawQuery("SELECT id, remote_id, list_remote_id FROM deletions WHERE account_id = ? AND type = ?",
				new String[] {s(accountId), s(DELETED_TASK)});
		try {
			while (c.moveToNext()) {
				Task2 task = new Task2();
				task.setCategoryId(c.getInt(0));
				task.setOwner(c.getString(1));
				task.setAuthor(c.getString(2));
				result.add(task);
			}
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Queued list deletions of an account, as lists: getId is the row id.
	 */
	public List<TaskList2> getPendingListDeletions(int accountId) {
		List<TaskList2> result = new ArrayList<TaskList2>();
		// Returns only rows of type DELETED_LIST.
		Cursor c = db().rawQuery("SELECT id, remote_id FROM deletions WHERE account_id = ? AND type = ?",
				new String[] {s(accountId), s(DELETED_LIST)});
		try {
			while (c.moveToNext()) {
				TaskList2 list = new TaskList2();
				list.setId(c.getInt(0));
				list.setRemoteId(c.getString(1));
				result.add(list);
			}
		} finally {
			c.close();
		}
		return result;
	}

	// ---------------------------------------------------------------- accounts

	private List<Account2> accounts(String where, String... args) {
		List<Account2> result = new ArrayList<Account2>();
		// Column order is fixed by the index reads below.
		Cursor c = db().rawQuery("SELECT id, name, type, enabled, gmail, contacts_sync, last_synced FROM accounts WHERE "
				+ where + " ORDER BY id", args);
		try {
			while (c.moveToNext()) {
				Account2 account = new Account2();
				account.setId(c.getInt(0));
				account.setName(c.getString(1));
				account.setType(c.getInt(2));
				account.setEnabled(c.getInt(3) == 1);
				account.setGmailEnabled(c.getInt(4) == 1);
				account.setContactsSyncEnabled(c.getInt(5) == 1);
				account.setLastSyncTime(c.getLong(6));
				result.add(account);
			}
		} finally {
			c.close();
		}
		return result;
	}

	public Account2 getAccount(int id) {
		// Returns null when no account has this id.
		List<Account2> result = accounts("id = ?", s(id));
		return result.isEmpty() ? null : result.get(0);
	}

	public List<Account2> getAccounts() {
		return accounts("1 = 1");
	}

	/**
	 * The id of the account with this name and type, or -1.
	 */
	public int getAccountId(String name, int type) {
		// Returns the first match by id when names repeat.
		List<Account2> result = accounts("name = ? AND type = ?", name, s(type));
		return result.isEmpty() ? -1 : result.get(0).getId();
	}

	public String getAccountName(int id) {
		Account2 account = getAccount(id);
		// Returns null for a missing account and also for one stored without a name.
		return account != null ? account.getName() : null;
	}

	/**
	 * Stores an account (name is the e-mail, type 0 Google) with its Gmail access flag.
	 */
	public int insertAccount(String name, int type, boolean gmailEnabled) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("type", type);
		// New accounts start disabled, without contact sync and never synced; updateAccount
		// changes these.
		v.put("enabled", 0);
		v.put("gmail", bool(gmailEnabled));
		v.put("contacts_sync", 0);
		v.put("last_synced", 0);
		// Returns the new id, or -1 on failure.
		return (int) db().insert("accounts", null, v);
	}

	public void updateAccount(Account2 account) {
		// Writes every field by the account's id, including the Gmail flag that several setters
		// share.
		ContentValues v = new ContentValues();
		v.put("name", account.getName());
		v.put("type", account.getType());
		v.put("enabled", bool(account.isEnabled()));
		v.put("gmail", bool(account.isGmailEnabled()));
		v.put("contacts_sync", bool(account.isContactsSyncEnabled()));
		v.put("last_synced", account.getLastSynced());
		db().update("accounts", v, "id = ?", new String[] {s(account.getId())});
	}

	public void deleteAccount(Account2 account) {
		// Removes only the accounts row; lists keep their account_id.
		db().delete("accounts", "id = ?", new String[] {s(account.getId())});
	}

	// ---------------------------------------------------------------- reminders (alarms)

	private List<Alarm> alarms(String where, String... args) {
		List<Alarm> result = new ArrayList<Alarm>();
		// Newest first by id. Alarm fields are borrowed: hour is the row id, minute the task id,
		// vibrate the snoozed flag and repeating the start flag.
		Cursor c = db().rawQuery("SELECT id, task_id, time, snoozed, start FROM alarms WHERE " + where + " ORDER BY id DESC", args);
		try {
			while (c.moveToNext()) {
				Alarm alarm = new Alarm();
				alarm.setHour(c.getInt(0));
				alarm.setMinute(c.getInt(1));
				alarm.setTimestampMillis(c.getLong(2));
				alarm.setVibrate(c.getInt(3) == 1);
				alarm.setRepeating(c.getInt(4) == 1);
				result.add(alarm);
			}
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Stores a reminder of the task at the time; snoozed marks a snooze, start a reminder of the
	 * start date. Returns the row id (kept by callers in Alarm.setHour).
	 */
	public int insertReminder(Task2 task, long time, boolean snoozed, boolean start) {
		ContentValues v = new ContentValues();
		v.put("task_id", task.getCategoryId());
		v.put("time", time);
		v.put("snoozed", bool(snoozed));
		v.put("start", bool(start));
		// Returns -1 when the insert fails.
		return (int) db().insert("alarms", null, v);
	}

	/**
	 * The newest reminder of the task for its due date (start false) or start date, or null.
	 */
	public Alarm getActiveReminder(Task2 task, boolean start) {
		// start is bound as "1" or "0". The first row has the highest id, the one stored last.
		List<Alarm> result = alarms("task_id = ? AND start = ?", s(task.getCategoryId()), s(bool(start)));
		return result.isEmpty() ? null : result.get(0);
	}

	public List<Alarm> getRemindersForTask(int taskId) {
		return alarms("task_id = ?", s(taskId));
	}

	public List<Alarm> getAllReminders() {
		return alarms("1 = 1");
	}

	public void updateReminder(Alarm alarm) {
		ContentValues v = new ContentValues();
		// Uses the same borrowed mapping as alarms(): the row is found by getHour and its task
		// given by getMinute.
		v.put("task_id", alarm.getMinute());
		v.put("time", alarm.getTimestampMillis());
		v.put("snoozed", bool(alarm.isVibrate()));
		v.put("start", bool(alarm.isRepeating()));
		db().update("alarms", v, "id = ?", new String[] {s(alarm.getHour())});
	}

	public void deleteReminder(int id) {
		db().delete("alarms", "id = ?", new String[] {s(id)});
	}

	public void deleteAllReminders() {
		// Removes every reminder of every task.
		db().delete("alarms", null, null);
	}

	public void deleteTaskAlarms(Task2 task) {
		db().delete("alarms", "task_id = ?", new String[] {s(task.getCategoryId())});
	}

	// ---------------------------------------------------------------- repeat settings

	/**
	 * The repeat settings of a task (stored under RepeatingTask.getDayIndex, the task id), or null.
	 */
	public RepeatingTask getRepeatingDetails(int taskId) {
		// Column order matches the index reads below.
		Cursor c = db().rawQuery("SELECT sunday, monday, tuesday, wednesday, thursday, friday, saturday, repeat_interval,"
				+ " ends_interval, week_number, repeating_end, start_offset, summary FROM repeats WHERE task_id = ?",
				new String[] {s(taskId)});
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			RepeatingTask repeat = new RepeatingTask();
			// The task id goes into dayIndex, the field that insertRepeatingTaskDetails writes as
			// task_id.
			repeat.setDayIndex(taskId);
			repeat.setSunday(c.getInt(0) == 1);
			repeat.setMonday(c.getInt(1) == 1);
			repeat.setTuesday(c.getInt(2) == 1);
			repeat.setWednesday(c.getInt(3) == 1);
			repeat.setThursday(c.getInt(4) == 1);
			repeat.setFriday(c.getInt(5) == 1);
			repeat.setSaturday(c.getInt(6) == 1);
			repeat.setRepeatInterval(c.getInt(7));
			repeat.setEndsInterval(c.getInt(8));
			repeat.setWeekNumber(c.getInt(9));
			repeat.setRepeatingEnd(c.getLong(10));
			repeat.setStartOffset(c.getInt(11));
			repeat.setSummary(c.getString(12));
			return repeat;
		} finally {
			c.close();
		}
	}

	public void insertRepeatingTaskDetails(RepeatingTask repeat) {
		ContentValues v = new ContentValues();
		v.put("task_id", repeat.getDayIndex());
		v.put("sunday", bool(repeat.isSunday()));
		v.put("monday", bool(repeat.isMonday()));
		v.put("tuesday", bool(repeat.isTuesday()));
		v.put("wednesday", bool(repeat.isWednesday()));
		v.put("thursday", bool(repeat.isThursday()));
		v.put("friday", bool(repeat.isFriday()));
		v.put("saturday", bool(repeat.isSaturday()));
		v.put("repeat_interval", repeat.getRepeatInterval());
		v.put("ends_interval", repeat.getEndsInterval());
		v.put("week_number", repeat.getWeekNumber());
		v.put("repeating_end", repeat.getRepeatingEnd());
		v.put("start_offset", repeat.getStartOffset());
		v.put("summary", repeat.getSummary());
		// CONFLICT_REPLACE on the task_id key swaps the old settings for these, so saving twice
		// keeps one row.
		db().insertWithOnConflict("repeats", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteRepeatingTaskDetails(int taskId) {
		db().delete("repeats", "task_id = ?", new String[] {s(taskId)});
	}

	// ---------------------------------------------------------------- occurrences of repeating tasks
	// A row per occurrence of a repeating task (RecurrenceRule: getCount the task id, getDayOfMonth
	// the year, getWeekOfMonth the day of year, isEnabled completed, getId the row id).

	private List<RecurrenceRule> occurrences(String where, String... args) {
		List<RecurrenceRule> result = new ArrayList<RecurrenceRule>();
		// Sorted by year, then day, then insertion.
		Cursor c = db().rawQuery("SELECT id, task_id, year, day, complete, completed_on FROM occurrences WHERE " + where
				+ " ORDER BY year, day, id", args);
		try {
			while (c.moveToNext()) {
				RecurrenceRule rule = new RecurrenceRule();
				rule.setId(c.getInt(0));
				rule.setCount(c.getInt(1));
				rule.setDayOfMonth(c.getInt(2));
				rule.setWeekOfMonth(c.getInt(3));
				// complete goes into setEnabled, the flag callers test for a done occurrence.
				rule.setEnabled(c.getInt(4) == 1);
				rule.setCompletedOn(c.getLong(5));
				result.add(rule);
			}
		} finally {
			c.close();
		}
		return result;
	}

	public RecurrenceRule getRepeatingTaskComplete(int taskId, int year, int day) {
		// Matches year and day separately; when several rows match, the lowest id is returned.
		List<RecurrenceRule> result = occurrences("task_id = ? AND year = ? AND day = ?", s(taskId), s(year), s(day));
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * Adds an occurrence row, completed or not.
	 */
	public void insertRepeatingTaskComplete(Task2 task, int year, int day, boolean complete) {
		// A completed row is stamped with the current time, an open one with 0.
		insertRepeatingTaskComplete(task, year, day, complete, complete ? System.currentTimeMillis() : 0);
	}

	public void insertRepeatingTaskComplete(Task2 task, int year, int day, boolean complete, long completedOn) {
		ContentValues v = new ContentValues();
		v.put("task_id", task.getCategoryId());
		v.put("year", year);
		v.put("day", day);
		v.put("complete", bool(complete));
		v.put("completed_on", completedOn);
		// Adds a row without checking for one on the same day; setOccurrenceComplete and
		// setOccurrence check first.
		db().insert("occurrences", null, v);
	}

	/**
	 * Marks the occurrence of that day completed or not, adding its row when it has none.
	 */
	private void setOccurrenceComplete(Task2 task, int year, int day, boolean complete) {
		// Looks the row up first, so repeated calls update one row instead of adding another.
		RecurrenceRule row = getRepeatingTaskComplete(task.getCategoryId(), year, day);
		if (row == null) {
			insertRepeatingTaskComplete(task, year, day, complete);
		} else {
			ContentValues v = new ContentValues();
			v.put("complete", bool(complete));
			// Unmarking resets the completion time to 0.
			v.put("completed_on", complete ? System.currentTimeMillis() : 0);
			db().update("occurrences", v, "id = ?", new String[] {s(row.getId())});
		}
	}

	public void completeRepeatingTask(Task2 task, int year, int day) {
		setOccurrenceComplete(task, year, day, true);
	}

	public void uncompleteRepeatingTask(Task2 task, int year, int day) {
		setOccurrenceComplete(task, year, day, false);
	}

	/**
	 * Ties the task to the occurrence of that day: the row is added when missing, and the task
	 * gets it as its recurrence rule and its completed state.
	 */
	public void setOccurrence(Task2 task, int year, int day) {
		RecurrenceRule row = getRepeatingTaskComplete(task.getCategoryId(), year, day);
		if (row == null) {
			insertRepeatingTaskComplete(task, year, day, false);
			// Reads the row again to get its id, which the insert does not return here.
			row = getRepeatingTaskComplete(task.getCategoryId(), year, day);
		}
		task.setRecurrenceRule(row);
		// The occurrence's completed state goes into setStarred, the field written to the
		// completed column.
		task.setStarred(row.isEnabled());
	}

	/**
	 * True when the task has an occurrence on that day.
	 */
	public boolean isRepeatingTaskCompleted(Task2 task, int year, int day) {
		return getRepeatingTaskComplete(task.getCategoryId(), year, day) != null;
	}

	/**
	 * True when the task's occurrence on that day is completed.
	 */
	public boolean isRepeatingTaskComplete(Task2 task, int year, int day) {
		RecurrenceRule row = getRepeatingTaskComplete(task.getCategoryId(), year, day);
		return row != null && row.isEnabled();
	}

	public List<RecurrenceRule> getRepeatingCompletes(Task2 task) {
		// Every occurrence of the task, in date order.
		return occurrences("task_id = ?", s(task.getCategoryId()));
	}

	/**
	 * The occurrences on one day.
	 */
	public List<RecurrenceRule> getRepeatingCompletes(int year, int day) {
		return occurrences("year = ? AND day = ?", s(year), s(day));
	}

	public List<RecurrenceRule> getRepeatingCompletesForAccount(int accountId, int year, int day) {
		// Year and day bind after the account id, in the order of their marks.
		return occurrences("task_id IN (SELECT id FROM tasks WHERE" + IN_ACCOUNT + ") AND year = ? AND day = ?",
				s(accountId), s(year), s(day));
	}

	/**
	 * The occurrences from the first day to the last, both included; completed ones only when
	 * includeCompleted.
	 */
	public List<RecurrenceRule> getRepeatingTaskCompletesInRange(int fromYear, int fromDay, int toYear, int toDay,
			boolean includeCompleted) {
		// Example: from year 10 day 360 to year 11 day 5 gives keys 10360 to 11005, taking in day
		// 365 of year 10 (10365) and day 3 of year 11 (11003).
		return occurrences(OCCURRENCE_KEY + " >= ? AND " + OCCURRENCE_KEY + " <= ?" + (includeCompleted ? "" : " AND complete = 0"),
				s(dayKey(fromYear, fromDay)), s(dayKey(toYear, toDay)));
	}

	public List<RecurrenceRule> getRepeatingTaskCompletesForAccount(int accountId, int fromYear, int fromDay, int toYear,
			int toDay, boolean includeCompleted) {
		// Same range as getRepeatingTaskCompletesInRange, within the account's lists; the account
		// id binds first.
		return occurrences("task_id IN (SELECT id FROM tasks WHERE" + IN_ACCOUNT + ") AND " + OCCURRENCE_KEY + " >= ? AND "
				+ OCCURRENCE_KEY + " <= ?" + (includeCompleted ? "" : " AND complete = 0"), s(accountId),
				s(dayKey(fromYear, fromDay)), s(dayKey(toYear, toDay)));
	}

	/**
	 * The occurrences up to today, completed or not (the overdue widget and the clearing of
	 * completed overdue tasks read them).
	 */
	public List<RecurrenceRule> getAllTasks() {
		// Runs up to and including today's key, with no lower bound.
		return occurrences(OCCURRENCE_KEY + " <= ?", s(dayKey(Calendar.getInstance())));
	}

	public List<RecurrenceRule> getRepeatingTasksForAccount(int accountId) {
		// Same as getAllTasks, within the account's lists.
		return occurrences("task_id IN (SELECT id FROM tasks WHERE" + IN_ACCOUNT + ") AND " + OCCURRENCE_KEY + " <= ?",
				s(accountId), s(dayKey(Calendar.getInstance())));
	}

	/**
	 * Open occurrences from the lower key up to but not including today's key. It takes today's
	 * key first and the lower key second.
	 */
	private static final String OVERDUE_OCCURRENCES = " complete = 0 AND " + OCCURRENCE_KEY + " < ? AND " + OCCURRENCE_KEY + " >= ?";

	/**
	 * The first day an overdue occurrence may fall on: windowDays before today, any day when
	 * windowDays is not above 0.
	 */
	private static String overdueKeyFrom(int windowDays) {
		// Moves back by calendar days, so a window across a year end lands on the right day of the
		// year before.
		Calendar from = Calendar.getInstance();
		from.add(Calendar.DAY_OF_YEAR, -windowDays);
		// Example: windowDays 3 gives the key of three days ago; 0 or below gives 0, which every
		// key is above.
		return s(windowDays > 0 ? dayKey(from) : 0);
	}

	/**
	 * Open occurrences before today; windowDays > 0 keeps only the last days.
	 */
	public List<RecurrenceRule> getOverdueRepeatingTasks(int windowDays) {
		return occurrences(OVERDUE_OCCURRENCES, s(dayKey(Calendar.getInstance())), overdueKeyFrom(windowDays));
	}

	public List<RecurrenceRule> getRepeatingTasksForAccountWithin(int accountId, int windowDays) {
		// The account id binds first, then today's key, then the lower key.
		return occurrences("task_id IN (SELECT id FROM tasks WHERE" + IN_ACCOUNT + ") AND" + OVERDUE_OCCURRENCES,
				s(accountId), s(dayKey(Calendar.getInstance())), overdueKeyFrom(windowDays));
	}

	public void deleteRepeatingTaskComplete(int id) {
		db().delete("occurrences", "id = ?", new String[] {s(id)});
	}

	public void deleteRepeatingTaskCompletes(Task2 task) {
		db().delete("occurrences", "task_id = ?", new String[] {s(task.getCategoryId())});
	}

	/**
	 * The task's history is its occurrence rows.
	 */
	public void deleteTaskHistory(int taskId) {
		// Removes the same rows as deleteRepeatingTaskCompletes, selected by task id.
		db().delete("occurrences", "task_id = ?", new String[] {s(taskId)});
	}

	// ---------------------------------------------------------------- contacts of a task

	private List<TaskContact> contacts(String where, String... args) {
		List<TaskContact> result = new ArrayList<TaskContact>();
		// Ordered by sort_order; insertion order breaks ties.
		Cursor c = db().rawQuery("SELECT id, task_id, contact_id, name, remote_id, photo_uri, sort_order, account_name, synced"
				+ " FROM contacts WHERE " + where + " ORDER BY sort_order, id", args);
		try {
			while (c.moveToNext()) {
				TaskContact contact = new TaskContact();
				contact.setLocalId(c.getInt(0));
				contact.setTaskId(c.getInt(1));
				contact.setContactId(c.getString(2));
				contact.setName(c.getString(3));
				contact.setRemoteId(c.getString(4));
				// A NULL photo stays null instead of being parsed.
				contact.setPhotoUri(c.isNull(5) ? null : Uri.parse(c.getString(5)));
				contact.setSortOrder(c.getInt(6));
				contact.setAccountName(c.getString(7));
				contact.setSynced(c.getInt(8) == 1);
				result.add(contact);
			}
		} finally {
			c.close();
		}
		return result;
	}

	public List<TaskContact> getTaskContacts(Task2 task) {
		return contacts("task_id = ?", s(task.getCategoryId()));
	}

	public List<TaskContact> getTaskContacts() {
		return contacts("1 = 1");
	}

	public void insertTaskContact(TaskContact contact) {
		ContentValues v = new ContentValues();
		v.put("task_id", contact.getTaskId());
		v.put("contact_id", contact.getContactId());
		v.put("name", contact.getName());
		v.put("remote_id", contact.getRemoteId());
		// The photo Uri is stored as its string form, which contacts() parses back.
		v.put("photo_uri", contact.getPhotoUri() != null ? contact.getPhotoUri().toString() : null);
		v.put("sort_order", contact.getSortOrder());
		v.put("account_name", contact.getAccountName());
		v.put("synced", bool(contact.isSynced()));
		// The new row id is not given back to the contact.
		db().insert("contacts", null, v);
	}

	/**
	 * Links a contact (its lookup key and name) to the task.
	 */
	public void insertNamedTaskContact(Task2 task, String contactId, String name) {
		// Only task, contact id and name are set; the other columns take the TaskContact's unset
		// values.
		TaskContact contact = new TaskContact();
		contact.setTaskId(task.getCategoryId());
		contact.setContactId(contactId);
		contact.setName(name);
		insertTaskContact(contact);
	}

	public void deleteTaskContacts(Task2 task) {
		db().delete("contacts", "task_id = ?", new String[] {s(task.getCategoryId())});
	}

	/**
	 * Deletes one contact row (TaskContact.getLocalId).
	 */
	public void deleteTaskContacts(int localId) {
		db().delete("contacts", "id = ?", new String[] {s(localId)});
	}

	/**
	 * The task's links are its contacts and places.
	 */
	public void deleteTaskLinks(Task2 task) {
		deleteTaskContacts(task);
		deleteTaskLocations(task);
	}

	// ---------------------------------------------------------------- files (type 1 Drive files, others attachments)

	private List<TaskFile> files(String where, String... args) {
		List<TaskFile> result = new ArrayList<TaskFile>();
		// Files come in id order.
		Cursor c = db().rawQuery("SELECT id, task_id, account_id, file_name, path, uri, mime_type, type, remote_id, sync_state,"
				+ " dirty, shared FROM files WHERE " + where + " ORDER BY id", args);
		try {
			while (c.moveToNext()) {
				TaskFile file = new TaskFile();
				file.setId(c.getInt(0));
				file.setTaskId(c.getInt(1));
				file.setAccountId(c.getInt(2));
				file.setFileName(c.getString(3));
				file.setPath(c.getString(4));
				file.setUri(c.getString(5));
				file.setMimeType(c.getString(6));
				file.setType(c.getInt(7));
				file.setRemoteId(c.getString(8));
				file.setSyncState(c.getInt(9));
				file.setDirty(c.getInt(10) == 1);
				file.setShared(c.getInt(11) == 1);
				result.add(file);
			}
		} finally {
			c.close();
		}
		return result;
	}

	private static ContentValues fileValues(TaskFile file) {
		ContentValues v = new ContentValues();
		v.put("task_id", file.getTaskId());
		v.put("account_id", file.getAccountId());
		v.put("file_name", file.getFileName());
		v.put("path", file.getPath());
		v.put("uri", file.getUri());
		v.put("mime_type", file.getMimeType());
		v.put("type", file.getType());
		v.put("remote_id", file.getRemoteId());
		v.put("sync_state", file.getSyncState());
		v.put("dirty", bool(file.isDirty()));
		v.put("shared", bool(file.isShared()));
		return v;
	}

	/**
	 * The task's Drive files (type 1).
	 */
	public List<TaskFile> getTaskFiles(Task2 task) {
		return files("task_id = ? AND type = 1", s(task.getCategoryId()));
	}

	/**
	 * Every file of every task.
	 */
	public List<TaskFile> getTaskFiles() {
		return files("1 = 1");
	}

	/**
	 * The task's attachments other than Drive files: pictures and files (type 0) and links (2).
	 */
	public List<TaskFile> getTaskAttachments(Task2 task) {
		return files("task_id = ? AND type != 1", s(task.getCategoryId()));
	}

	public List<TaskFile> getTaskImages(Task2 task) {
		return files("task_id = ? AND type = 0", s(task.getCategoryId()));
	}

	public void insertTaskFile(TaskFile file) {
		// Gives the new row id, or -1 on failure, back to the file.
		file.setId((int) db().insert("files", null, fileValues(file)));
	}

	public void updateTaskFile(TaskFile file) {
		// Writes every column of the row with the file's id.
		db().update("files", fileValues(file), "id = ?", new String[] {s(file.getId())});
	}

	/**
	 * Restores a file known by its name only.
	 */
	public void addAttachmentByName(Task2 task, String name) {
		// Only task and name are set; the other columns take the TaskFile's unset values.
		TaskFile file = new TaskFile();
		file.setTaskId(task.getCategoryId());
		file.setFileName(name);
		insertTaskFile(file);
	}

	public void deleteTaskFile(int id) {
		db().delete("files", "id = ?", new String[] {s(id)});
	}

	public void deleteTaskFiles(Task2 task) {
		// Removes type 1 only; deleteTaskAttachments removes the rest, and deleteTaskFiles2
		// removes everything.
		db().delete("files", "task_id = ? AND type = 1", new String[] {s(task.getCategoryId())});
	}

	public void deleteTaskAttachments(Task2 task) {
		db().delete("files", "task_id = ? AND type != 1", new String[] {s(task.getCategoryId())});
	}

	/**
	 * Deletes all files of the task, of every type.
	 */
	public void deleteTaskFiles2(Task2 task) {
		db().delete("files", "task_id = ?", new String[] {s(task.getCategoryId())});
	}

	// ---------------------------------------------------------------- places

	private static final String LOCATION_COLUMNS = "locations.id, locations.remote_id, locations.name, locations.latitude,"
			+ " locations.longitude, locations.type, locations.dirty";

	/**
	 * Takes a whole SQL text, since the place queries differ in joins as well as conditions. The
	 * first seven columns must follow LOCATION_COLUMNS.
	 */
	private List<Location2> locations(String sql, String... args) {
		List<Location2> result = new ArrayList<Location2>();
		Cursor c = db().rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				Location2 location = new Location2();
				location.setId(c.getLong(0));
				// id and locationId both take column 0, so either one names the place.
				location.setLocationId(c.getLong(0));
				location.setRemoteId(c.getString(1));
				location.setName(c.getString(2));
				location.setLatitude(c.getString(3));
				location.setLongitude(c.getString(4));
				location.setType(c.getInt(5));
				location.setDirty(c.getInt(6) == 1);
				// Only queries with an eighth column, the task id of a link, fill taskId.
				if (c.getColumnCount() > 7) {
					location.setTaskId(c.getInt(7));
				}
				result.add(location);
			}
		} finally {
			c.close();
		}
		return result;
	}

	private static ContentValues locationValues(Location2 location) {
		// Leaves out id, so an insert gets a new id.
		ContentValues v = new ContentValues();
		v.put("remote_id", location.getRemoteId());
		v.put("name", location.getName());
		v.put("latitude", location.getLatitude());
		v.put("longitude", location.getLongitude());
		v.put("type", location.getType());
		v.put("dirty", bool(location.isDirty()));
		return v;
	}

	public Location2 getLocation(long id) {
		// Returns null when no place has this id.
		List<Location2> result = locations("SELECT " + LOCATION_COLUMNS + " FROM locations WHERE id = ?", s(id));
		return result.isEmpty() ? null : result.get(0);
	}

	public List<Location2> getLocations() {
		// Sorted by name.
		return locations("SELECT " + LOCATION_COLUMNS + " FROM locations ORDER BY name");
	}

	public Location2 getLocationByDescription(String description) {
		// name holds the description, so the match is against the stored name, exactly.
		List<Location2> result = locations("SELECT " + LOCATION_COLUMNS + " FROM locations WHERE name = ?", description);
		return result.isEmpty() ? null : result.get(0);
	}

	public long insertLocation(Location2 location) {
		// Returns the new id, or -1; the place is not linked to any task here.
		return db().insert("locations", null, locationValues(location));
	}

	public void updateLocation(Location2 location) {
		db().update("locations", locationValues(location), "id = ?", new String[] {s(location.getId())});
	}

	public void deleteLocation(Location2 location) {
		// Removes the place row only; removeTaskLocations clears its links.
		db().delete("locations", "id = ?", new String[] {s(location.getId())});
	}

	/**
	 * Unlinks the place from every task.
	 */
	public void removeTaskLocations(Location2 location) {
		db().delete("task_locations", "location_id = ?", new String[] {s(location.getId())});
	}

	/**
	 * The places linked to the task.
	 */
	public List<Location2> getTaskLocations(Task2 task) {
		// Returns the place's own remote id and dirty flag, not the link's, unlike
		// getLocationsForTask.
		return locations("SELECT " + LOCATION_COLUMNS + ", task_locations.task_id FROM task_locations JOIN locations"
				+ " ON locations.id = task_locations.location_id WHERE task_locations.task_id = ? ORDER BY task_locations.id",
				s(task.getCategoryId()));
	}

	/**
	 * Places linked to a task that remind on arriving (type 0).
	 */
	public List<Location2> getStartLocations() {
		// A place counts when any link names it, and comes back once even with several links.
		return locations("SELECT " + LOCATION_COLUMNS + " FROM locations WHERE type = 0 AND id IN"
				+ " (SELECT location_id FROM task_locations) ORDER BY id");
	}

	/**
	 * Places linked to a task that remind on leaving (type 1).
	 */
	public List<Location2> getEndLocations() {
		return locations("SELECT " + LOCATION_COLUMNS + " FROM locations WHERE type = 1 AND id IN"
				+ " (SELECT location_id FROM task_locations) ORDER BY id");
	}

	public List<Task2> getTasksForLocation(Location2 location) {
		// All tasks linked to the place, in sort order.
		return tasks("id IN (SELECT task_id FROM task_locations WHERE location_id = ?)", s(location.getId()));
	}

	public void insertTaskLocation(Task2 task, Location2 location) {
		// The link takes the place's dirty flag. No remote id is stored, unlike in
		// addTaskLocation.
		ContentValues v = new ContentValues();
		v.put("task_id", task.getCategoryId());
		v.put("location_id", location.getId());
		v.put("dirty", bool(location.isDirty()));
		db().insert("task_locations", null, v);
	}

	/**
	 * Unlinks the place (Location2.getId of a getTaskLocations entry) from its tasks.
	 */
	public void deleteTaskLocation(long locationId) {
		db().delete("task_locations", "location_id = ?", new String[] {s(locationId)});
	}

	public void deleteTaskLocations(int taskId) {
		// Removes only the links; the places stay.
		db().delete("task_locations", "task_id = ?", new String[] {s(taskId)});
	}

	public void deleteTaskLocations(Task2 task) {
		deleteTaskLocations(task.getCategoryId());
	}

	// ---------------------------------------------------------------- e-mails linked to tasks

	private List<TaskEmail> emails(String where, String... args) {
		// E-mails come in id order.
		List<TaskEmail> result = new ArrayList<TaskEmail>();
		Cursor c = db().rawQuery("SELECT id, task_id, message_id, from_name, from_email, received_on, subject, body, body_type"
				+ " FROM emails WHERE " + where + " ORDER BY id", args);
		try {
			while (c.moveToNext()) {
				TaskEmail email = new TaskEmail();
				email.setEmailId(c.getLong(0));
				email.setTaskId(c.getInt(1));
				email.setMessageId(c.getString(2));
				email.setFromName(c.getString(3));
				email.setFromEmail(c.getString(4));
				email.setReceivedOn(c.getLong(5));
				email.setSubject(c.getString(6));
				email.setBody(c.getString(7));
				email.setBodyType(c.getString(8));
				result.add(email);
			}
		} finally {
			c.close();
		}
		return result;
	}

	public TaskEmail getTaskEmail(int taskId) {
		List<TaskEmail> result = emails("task_id = ?", s(taskId));
		// Returns the oldest e-mail of the task when it has several.
		return result.isEmpty() ? null : result.get(0);
	}

	public TaskEmail getTaskEmailByMessageId(String messageId) {
		List<TaskEmail> result = emails("message_id = ?", messageId);
		return result.isEmpty() ? null : result.get(0);
	}

	public List<TaskEmail> getTaskEmails() {
		return emails("1 = 1");
	}

	public long insertTaskEmail(TaskEmail email) {
		ContentValues v = new ContentValues();
		v.put("task_id", email.getTaskId());
		v.put("message_id", email.getMessageId());
		v.put("from_name", email.getFromName());
		v.put("from_email", email.getFromEmail());
		v.put("received_on", email.getReceivedOn());
		v.put("subject", email.getSubject());
		v.put("body", email.getBody());
		v.put("body_type", email.getBodyType());
		long id = db().insert("emails", null, v);
		// Writes the new row id, or -1, back into the e-mail and returns it.
		email.setEmailId(id);
		return id;
	}

	public void deleteTaskEmails(int taskId) {
		db().delete("emails", "task_id = ?", new String[] {s(taskId)});
	}

	// ---------------------------------------------------------------- calendars shown in the agenda

	/**
	 * The calendars chosen for the agenda, as SelectedCalendar entries.
	 */
	private List<CalendarEntry> calendars(String where, String... args) {
		List<CalendarEntry> result = new ArrayList<CalendarEntry>();
		Cursor c = db().rawQuery("SELECT calendar_id, name, color FROM calendars WHERE " + where + " ORDER BY id", args);
		try {
			while (c.moveToNext()) {
				// Each row becomes a SelectedCalendar with the stored calendar id, name and color.
				result.add(new SelectedCalendar(c.getLong(0), c.getString(1), c.getInt(2)));
			}
		} finally {
			c.close();
		}
		return result;
	}

	public List<CalendarEntry> getSelectedCalendars() {
		return calendars("1 = 1");
	}

	public List<CalendarEntry> getSelectedCalendars(int accountId) {
		return calendars("account_id = ?", s(accountId));
	}

	/**
	 * Adds a row without checking for the same calendar already stored.
	 */
	public void insertSelectedCalendar(CalendarEntry calendar, int accountId) {
		ContentValues v = new ContentValues();
		v.put("calendar_id", calendar.getId());
		v.put("name", calendar.getName());
		v.put("color", calendar.getColor());
		v.put("account_id", accountId);
		db().insert("calendars", null, v);
	}

	public void deleteSelectedCalendars(int accountId) {
		// Clears every choice of the account.
		db().delete("calendars", "account_id = ?", new String[] {s(accountId)});
	}

	// ---------------------------------------------------------------- sharing with friends (aws)

	public Task2 getTaskByDynamoId(String dynamoId) {
		return firstTask("dynamo_id = ?", dynamoId);
	}

	public Task2 getTaskBySharedTaskId(String sharedTaskId) {
		return firstTask("shared_task_id = ?", sharedTaskId);
	}

	public Task2 getTaskByInboxItemId(int inboxItemId) {
		return firstTask("inbox_item_id = ?", s(inboxItemId));
	}

	/**
	 * The account signed up for sharing (type 2), or null.
	 */
	public Account2 getAccount() {
		// Returns the lowest id when several type 2 rows exist.
		List<Account2> result = accounts("type = 2");
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * Notes the end of a sharing sync on the sharing account (its last sync time).
	 */
	public void onSyncComplete() {
		ContentValues v = new ContentValues();
		v.put("last_synced", System.currentTimeMillis());
		// Updates every type 2 row; there are no where arguments.
		db().update("accounts", v, "type = 2", null);
	}

	private List<Assignee> assignees(String where, String... args) {
		List<Assignee> result = new ArrayList<Assignee>();
		// Column order matches the index reads below.
		Cursor c = db().rawQuery("SELECT id, name, display_name, email, contact_id, user_id, remote_id, photo_uri, phone_number,"
				+ " accepted, status, type, updated FROM assignees WHERE " + where + " ORDER BY id", args);
		try {
			while (c.moveToNext()) {
				Assignee assignee = new Assignee();
				assignee.setId(c.getLong(0));
				assignee.setName(c.getString(1));
				assignee.setDisplayName(c.getString(2));
				assignee.setEmail(c.getString(3));
				assignee.setContactId(c.getString(4));
				assignee.setUserId(c.getString(5));
				assignee.setRemoteId(c.getString(6));
				assignee.setPhotoUri(c.getString(7));
				assignee.setPhoneNumber(c.getString(8));
				assignee.setAccepted(c.getInt(9) == 1);
				assignee.setStatus(c.getInt(10));
				assignee.setType(c.getInt(11));
				assignee.setUpdated(c.getLong(12));
				result.add(assignee);
			}
		} finally {
			c.close();
		}
		return result;
	}

	private static ContentValues assigneeValues(Assignee assignee) {
		ContentValues v = new ContentValues();
		v.put("name", assignee.getName());
		v.put("display_name", assignee.getDisplayName());
		v.put("email", assignee.getEmail());
		v.put("contact_id", assignee.getContactId());
		v.put("user_id", assignee.getUserId());
		v.put("remote_id", assignee.getRemoteId());
		// Written from getPhotoUrl and read back with setPhotoUri.
		v.put("photo_uri", assignee.getPhotoUrl());
		v.put("phone_number", assignee.getPhoneNumber());
		v.put("accepted", bool(assignee.isAccepted()));
		v.put("status", assignee.getStatus());
		v.put("type", assignee.getType());
		v.put("updated", assignee.getUpdated());
		return v;
	}

	private Assignee firstAssignee(String where, String... args) {
		List<Assignee> result = assignees(where, args);
		return result.isEmpty() ? null : result.get(0);
	}

	public long addAssignee(Assignee assignee) {
		// Returns the new id, or -1 when the insert fails; the assignee object keeps its old id.
		return db().insert("assignees", null, assigneeValues(assignee));
	}

	public void updateAssignee(Assignee assignee) {
		db().update("assignees", assigneeValues(assignee), "id = ?", new String[] {s(assignee.getId())});
	}

	public Assignee getAssignee(int id) {
		return firstAssignee("id = ?", s(id));
	}

	public Assignee getAssigneeByRemoteId(String remoteId) {
		return firstAssignee("remote_id = ?", remoteId);
	}

	/**
	 * The friend with this user identity (the other user's), or null.
	 */
	public Assignee getAssigneeByUserId(String userId) {
		return firstAssignee("user_id = ?", userId);
	}

	public List<Assignee> getAssignees() {
		return assignees("1 = 1");
	}

	/**
	 * The invitations other users sent to this one (status 1), accepted or not.
	 */
	public List<Assignee> getInvitations() {
		return assignees("status = 1");
	}

	private List<InboxItem> inboxItems(String where, String... args) {
		List<InboxItem> result = new ArrayList<InboxItem>();
		// task_id is a text column, read with getString into setTaskId.
		Cursor c = db().rawQuery("SELECT id, assignee_id, remote_id, task_id, description, completed, completed_on, updated"
				+ " FROM inbox_items WHERE " + where + " ORDER BY id", args);
		try {
			while (c.moveToNext()) {
				InboxItem item = new InboxItem();
				item.setId(c.getLong(0));
				item.setAssigneeId(c.getInt(1));
				item.setRemoteId(c.getString(2));
				item.setTaskId(c.getString(3));
				item.setDescription(c.getString(4));
				item.setCompleted(c.getInt(5) == 1);
				item.setCompletedOn(c.getLong(6));
				item.setUpdated(c.getLong(7));
				result.add(item);
			}
		} finally {
			c.close();
		}
		return result;
	}

	private static ContentValues inboxItemValues(InboxItem item) {
		ContentValues v = new ContentValues();
		v.put("assignee_id", item.getAssigneeId());
		v.put("remote_id", item.getRemoteId());
		v.put("task_id", item.getTaskId());
		v.put("description", item.getDescription());
		v.put("completed", bool(item.isCompleted()));
		v.put("completed_on", item.getCompletedOn());
		v.put("updated", item.getUpdated());
		return v;
	}

	public long addInboxItem(InboxItem item) {
		// Returns the new id, or -1 when the insert fails.
		return db().insert("inbox_items", null, inboxItemValues(item));
	}

	public void updateInboxItem(InboxItem item) {
		db().update("inbox_items", inboxItemValues(item), "id = ?", new String[] {s(item.getId())});
	}

	public InboxItem getInboxItem(int id) {
		List<InboxItem> result = inboxItems("id = ?", s(id));
		return result.isEmpty() ? null : result.get(0);
	}

	public InboxItem getInboxItemByRemoteId(String remoteId) {
		List<InboxItem> result = inboxItems("remote_id = ?", remoteId);
		return result.isEmpty() ? null : result.get(0);
	}

	public void deleteInboxItem(long id) {
		db().delete("inbox_items", "id = ?", new String[] {s(id)});
	}

	private List<SharedCompletion> sharedCompletions(String where, String... args) {
		List<SharedCompletion> result = new ArrayList<SharedCompletion>();
		Cursor c = db().rawQuery("SELECT id, task_id, assignee_id, remote_id, completed, completed_on, updated, dirty"
				+ " FROM shared_completions WHERE " + where + " ORDER BY id", args);
		try {
			while (c.moveToNext()) {
				SharedCompletion completion = new SharedCompletion();
				completion.setId(c.getLong(0));
				completion.setTaskId(c.getInt(1));
				completion.setAssigneeId(c.getInt(2));
				completion.setRemoteId(c.getString(3));
				completion.setCompleted(c.getInt(4) == 1);
				completion.setCompletedOn(c.getLong(5));
				completion.setUpdated(c.getLong(6));
				completion.setDirty(c.getInt(7) == 1);
				result.add(completion);
			}
		} finally {
			c.close();
		}
		return result;
	}

	private static ContentValues sharedCompletionValues(SharedCompletion completion) {
		ContentValues v = new ContentValues();
		v.put("task_id", completion.getTaskId());
		v.put("assignee_id", completion.getAssigneeId());
		v.put("remote_id", completion.getRemoteId());
		v.put("completed", bool(completion.isCompleted()));
		v.put("completed_on", completion.getCompletedOn());
		v.put("updated", completion.getUpdated());
		v.put("dirty", bool(completion.isDirty()));
		return v;
	}

	/**
	 * Shares the task with an assignee; a dirty share is sent on the task's next push.
	 */
	public void addSharedCompletion(SharedCompletion completion) {
		// The new row id is not returned.
		db().insert("shared_completions", null, sharedCompletionValues(completion));
	}

	public void updateSharedCompletion(SharedCompletion completion) {
		db().update("shared_completions", sharedCompletionValues(completion), "id = ?", new String[] {s(completion.getId())});
	}

	public List<SharedCompletion> getSharedCompletions(int taskId) {
		return sharedCompletions("task_id = ?", s(taskId));
	}

	public SharedCompletion getSharedCompletionByRemoteId(String remoteId) {
		List<SharedCompletion> result = sharedCompletions("remote_id = ?", remoteId);
		return result.isEmpty() ? null : result.get(0);
	}

	public void deleteSharedCompletion(int id) {
		db().delete("shared_completions", "id = ?", new String[] {s(id)});
	}

	public TaskContact getContactByRemoteId(String remoteId) {
		List<TaskContact> result = contacts("remote_id = ?", remoteId);
		return result.isEmpty() ? null : result.get(0);
	}

	public void updateContact(TaskContact contact) {
		ContentValues v = new ContentValues();
		v.put("contact_id", contact.getContactId());
		v.put("name", contact.getName());
		v.put("remote_id", contact.getRemoteId());
		// Changes only the contact id, name and remote id; task, photo, order and synced flag
		// stay.
		db().update("contacts", v, "id = ?", new String[] {s(contact.getLocalId())});
	}

	public Location2 getLocationByRemoteId(String remoteId) {
		List<Location2> result = locations("SELECT " + LOCATION_COLUMNS + " FROM locations WHERE remote_id = ?", remoteId);
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * Task-place links as places whose remote id and dirty flag are the link's.
	 */
	private static final String LINK_COLUMNS = "locations.id, task_locations.remote_id, locations.name, locations.latitude,"
			+ " locations.longitude, locations.type, task_locations.dirty, task_locations.task_id"
			+ " FROM task_locations JOIN locations ON locations.id = task_locations.location_id";

	public Location2 getTaskLocationByRemoteId(String remoteId) {
		// LINK_COLUMNS already ends with the FROM and JOIN, so only the WHERE follows.
		List<Location2> result = locations("SELECT " + LINK_COLUMNS + " WHERE task_locations.remote_id = ?", remoteId);
		return result.isEmpty() ? null : result.get(0);
	}

	public List<Location2> getLocationsForTask(Task2 task) {
		// The eight columns give each result the link's task id, remote id and dirty flag.
		return locations("SELECT " + LINK_COLUMNS + " WHERE task_locations.task_id = ? ORDER BY task_locations.id",
				s(task.getCategoryId()));
	}

	/**
	 * Links the place (getId) to the task under the link's remote id.
	 */
	public void addTaskLocation(Task2 task, Location2 location) {
		ContentValues v = new ContentValues();
		// Unlike insertTaskLocation, this also stores the link's remote id.
		v.put("task_id", task.getCategoryId());
		v.put("location_id", location.getId());
		v.put("dirty", bool(location.isDirty()));
		v.put("remote_id", location.getRemoteId());
		db().insert("task_locations", null, v);
	}

	public void updateTaskLocation(Task2 task, Location2 location) {
		ContentValues v = new ContentValues();
		v.put("dirty", bool(location.isDirty()));
		v.put("remote_id", location.getRemoteId());
		// Finds the link by task and place together; every link of that pair is updated.
		db().update("task_locations", v, "task_id = ? AND location_id = ?",
				new String[] {s(task.getCategoryId()), s(location.getId())});
	}

	/**
	 * The file stored under this key (TaskFile.getKey), or null.
	 */
	public TaskFile getAttachmentByKey(String key) {
		// The key is looked up in the remote_id column.
		List<TaskFile> result = files("remote_id = ?", key);
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * Marks the task's files to be pushed again.
	 */
	public void updateTaskAttachments(int taskId) {
		ContentValues v = new ContentValues();
		v.put("dirty", 1);
		// Marks every file of the task dirty, whatever its type.
		db().update("files", v, "task_id = ?", new String[] {s(taskId)});
	}
}
