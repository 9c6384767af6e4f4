/*
 * Exercises TaskDao on the database Robolectric provides, using the calls the screens make. It
 * covers storing tasks and lists, smart lists built from due times, stars and completion, sort
 * positions and moves, and sub-tasks. It also covers reminders, repeat settings and completions,
 * day lists, and the queue of deletions kept for sync. setUp gives each test a fresh account, a
 * list and noon today as a due time. The task helper inserts at the list's last position, so tasks
 * keep their insertion order.
 */
package app.tasks.db;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * TaskDao on a real SQLite database, called the way the screens call it (family-A names: categoryId
 * is the id, groupId the list, progress the parent, createdAt the sort position, reminderTime the
 * due time, starred the completed flag, allDay the star, remoteId the note).
 */
@RunWith(RobolectricTestRunner.class)
public class TaskDaoTest {

	/**
	 * One day in milliseconds, used to place due times whole days before or after noon.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private TaskDao dao;
	private int listId;
	private long noon;

	@Before
	public void setUp() {
		dao = TaskDao.getInstance(RuntimeEnvironment.getApplication());
		int accountId = dao.insertAccount("me@example.com", 0, true);
		TaskList2 list = new TaskList2();
		list.setTitle("Groceries");
		list.setAccountId(accountId);
		listId = dao.insertList(list);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		// Only hour and minute are reset; seconds and milliseconds stay as read from the clock,
		// which does not matter since tests compare this exact value or whole days around it.
		noon = c.getTimeInMillis();
	}

	@After
	public void tearDown() {
		dao.release();
	}

	private Task2 task(String title, int parentId, long due) {
		Task2 task = new Task2();
		task.setTitle(title);
		task.setGroupId(listId);
		task.setProgress(parentId);
		task.setReminderTime(due);
		// The position is read before the insert, so tasks added one by one line up in insertion
		// order; after three of them getLastPosition reports 3.
		task.setCreatedAt(dao.getLastPosition(listId, parentId));
		task.setCategoryId(dao.insertTask(task));
		return task;
	}

	private static List<String> titles(List<Task2> tasks) {
		List<String> titles = new ArrayList<String>();
		for (Task2 task : tasks) {
			titles.add(task.getTitle());
		}
		return titles;
	}

	@Test
	public void taskAndListAreStoredAndReadBack() {
		Task2 task = task("Milk", 0, noon);
		task.setRemoteId("two litres");
		task.setArchived(true);
		// updateTask writes back the note and flag that were set after the insert.
		dao.updateTask(task);

		Task2 read = dao.getTask(task.getCategoryId());
		assertEquals("Milk", read.getTitle());
		assertEquals("two litres", read.getRemoteId());
		assertEquals(noon, read.getReminderTime());
		assertEquals(listId, read.getGroupId());
		assertTrue(read.isArchived());
		assertEquals("Groceries", dao.getListById(listId).getName());
		assertEquals(1, dao.getListById(listId).getCount());
		// An id with no row reads as null rather than failing.
		assertNull(dao.getListById(-12));
	}

	@Test
	public void smartListsSelectByDueDateStarAndCompletion() {
		task("today", 0, noon);
		task("yesterday", 0, noon - DAY);
		task("long ago", 0, noon - 40 * DAY);
		task("tomorrow", 0, noon + DAY);
		Task2 starred = task("undated", 0, 0);
		dao.starTask(starred.getCategoryId());
		Task2 done = task("done today", 0, noon);
		dao.completeTask(done.getCategoryId());

		// The due times are noon today, one day back, forty days back and one day ahead, and
		// undated has 0. The window lists only today's open task unless its flag adds the
		// completed ones.
		assertEquals(List.of("today"), titles(dao.getTasksInWindow(false)));
		assertEquals(List.of("today", "done today"), titles(dao.getTasksInWindow(true)));
		// Overdue tasks come oldest first; with 14 as the second argument the task forty days back
		// drops out while the one a day back stays.
		assertEquals(List.of("long ago", "yesterday"), titles(dao.getTasksBeforeNow(true, 0)));
		assertEquals(List.of("yesterday"), titles(dao.getTasksBeforeNow(true, 14)));
		assertEquals(List.of("tomorrow"), titles(dao.getScheduledTasks(false)));
		assertEquals(List.of("undated"), titles(dao.getStarredTasks2(false, true)));
		// The pending list holds the one open task with no due time.
		assertEquals(List.of("undated"), titles(dao.getPendingTasks(false)));
		assertEquals(List.of("done today"), titles(dao.getCompletedTasks()));
		// completeTask also sets the archived flag.
		assertTrue(dao.getTask(done.getCategoryId()).isArchived());
	}

	@Test
	public void orderingAppendsPrependsAndMoves() {
		Task2 a = task("a", 0, 0);
		Task2 b = task("b", 0, 0);
		Task2 c = task("c", 0, 0);
		assertEquals(3, dao.getLastPosition(listId, 0));
		assertEquals("a", dao.getPreviousSibling(dao.getTask(b.getCategoryId())).getTitle());
		// getTaskByPreviousId finds the task that follows b, which is c.
		assertEquals("c", dao.getTaskByPreviousId(b.getCategoryId()).getTitle());

		// Shifting from position 0 makes room there, so a task inserted with position 0 sorts
		// before a, b and c.
		dao.shiftSortPositions(listId, 0, 0);
		Task2 first = new Task2();
		first.setTitle("first");
		first.setGroupId(listId);
		first.setCreatedAt(0);
		dao.insertTask(first);
		assertEquals(List.of("first", "a", "b", "c"), titles(dao.getTasksInListOrdered(listId)));

		// c is moved from position 3 to 1 and lands before a; the three rows returned match c, a
		// and b, whose places changed.
		List<Task2> moved = dao.moveTask(c.getCategoryId(), a.getCategoryId(), 3, 1);
		assertEquals(List.of("first", "c", "a", "b"), titles(dao.getTasksInListOrdered(listId)));
		assertEquals(3, moved.size());
		assertTrue(dao.isTaskStateDifferent(listId, 0, 1, a.getCategoryId()));
	}

	@Test
	public void subTasksAndDeletingAListWithItsTasks() {
		Task2 parent = task("parent", 0, 0);
		Task2 child = task("child", parent.getCategoryId(), 0);
		task("grandchild", child.getCategoryId(), 0);
		Task2 doneChild = task("done child", parent.getCategoryId(), 0);
		dao.completeTask(doneChild.getCategoryId());

		assertEquals(2, dao.countSubtasks(parent.getCategoryId()));
		// With true, getTasksInList leaves out all three sub-tasks and returns only the parent.
		assertEquals(List.of("parent"), titles(dao.getTasksInList(listId, true)));
		Task2 top = dao.getTasksWithSubtasks(listId, false).get(0);
		// The returned parent carries its open direct children in comments and all its direct
		// children, done ones included, in tags; the grandchild appears in neither.
		assertEquals(List.of("child"), titles(top.getComments()));
		assertEquals(List.of("child", "done child"), titles(top.getTags()));
		assertEquals("parent", dao.getParentTask(dao.getTask(child.getCategoryId())).getTitle());

		// Deleting the parent's children also removes the grandchild, leaving only the parent.
		dao.deleteChildTasks(parent.getCategoryId());
		assertEquals(List.of("parent"), titles(dao.getTasksInListOrdered(listId)));

		dao.deleteList(listId);
		assertNull(dao.getListById(listId));
		// Deleting the list also removes its tasks.
		assertNull(dao.getTask(parent.getCategoryId()));
	}

	@Test
	public void remindersKeepDueAndStartApart() {
		Task2 task = task("call", 0, noon);
		int due = dao.insertReminder(task, noon, false, false);
		// The last flag marks this second reminder as the start reminder, set a day before the due
		// one.
		int start = dao.insertReminder(task, noon - DAY, false, true);

		Alarm active = dao.getActiveReminder(task, false);
		// The Alarm read back carries the reminder id in hour and the task id in minute.
		assertEquals(due, active.getHour());
		assertEquals(task.getCategoryId(), active.getMinute());
		assertEquals(noon, active.getTimestampMillis());
		assertEquals(start, dao.getActiveReminder(task, true).getHour());

		dao.deleteReminder(due);
		assertNull(dao.getActiveReminder(task, false));
		// deleteTaskAlarms removes the start reminder that was left, so no reminders remain.
		dao.deleteTaskAlarms(task);
		assertTrue(dao.getAllReminders().isEmpty());
	}

	@Test
	public void repeatSettingsAndOccurrences() {
		Task2 task = task("gym", 0, noon - 7 * DAY);
		task.setRepeatType(3);
		dao.updateTask(task);
		RepeatingTask repeat = new RepeatingTask();
		// The repeat row is keyed by the task id through dayIndex.
		repeat.setDayIndex(task.getCategoryId());
		repeat.setMonday(true);
		repeat.setRepeatInterval(2);
		dao.insertRepeatingTaskDetails(repeat);
		RepeatingTask read = dao.getRepeatingDetails(task.getCategoryId());
		assertTrue(read.isMonday() && !read.isTuesday());
		assertEquals(2, read.getRepeatInterval());

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		int year = yesterday.get(Calendar.YEAR);
		int day = yesterday.get(Calendar.DAY_OF_YEAR);
		// Yesterday's occurrence is recorded by year and day of year. With false the row exists
		// but is not complete, so isRepeatingTaskCompleted and isRepeatingTaskComplete give
		// different answers.
		dao.insertRepeatingTaskComplete(task, year, day, false);
		assertTrue(dao.isRepeatingTaskCompleted(task, year, day));
		assertFalse(dao.isRepeatingTaskComplete(task, year, day));
		assertEquals(1, dao.getOverdueRepeatingTasks(0).size());
		// The repeating task due a week ago counts as an overdue occurrence but not as a plain
		// overdue task.
		assertTrue(dao.getTasksBeforeNow(false, 0).isEmpty());

		dao.completeRepeatingTask(task, year, day);
		assertTrue(dao.isRepeatingTaskComplete(task, year, day));
		assertTrue(dao.getOverdueRepeatingTasks(0).isEmpty());
		// Uncompleting keeps the row but disables it, with the task id in count.
		dao.uncompleteRepeatingTask(task, year, day);
		RecurrenceRule row = dao.getRepeatingTaskComplete(task.getCategoryId(), year, day);
		assertFalse(row.isEnabled());
		assertEquals(task.getCategoryId(), row.getCount());
	}

	@Test
	public void dayListKeepsTheLastHourOfAClockChangeDay() {
		// 3 November 2024 in New York has 25 hours (clocks go back at 02:00).
		Calendar day = Calendar.getInstance(java.util.TimeZone.getTimeZone("America/New_York"));
		day.set(2024, Calendar.NOVEMBER, 3, 23, 30, 0);
		task("late", 0, day.getTimeInMillis());

		// That day starts at midnight, which is 04:00 UTC. 24 hours later is 23:00 local that
		// evening, so the task at 23:30 is found only if the day ends at the next midnight and not
		// 24 hours after its start.
		assertEquals(List.of("late"), titles(dao.getTasksForDay(day)));
	}

	@Test
	public void deletionsQueuedForSync() {
		Task2 task = task("synced", 0, 0);
		task.setOwner("g-task-1");
		dao.updateTask(task);
		TaskList2 list = dao.getListById(listId);
		list.setRemoteId("g-list-1");
		dao.updateList(list);
		int accountId = list.getAccountId();

		// Once the task has a remote id in owner and its list one in remoteId, the test expects an
		// entry for the task in the list account's sync queue, and getSyncEntityId returns that
		// entry's id.
		int entityId = dao.getSyncEntityId(task, accountId);
		Reminder operation = dao.getPendingOperation(entityId);
		assertEquals("g-task-1", operation.getMessage());
		assertEquals("g-list-1", operation.getListRemoteId());
		Task2 deleted = dao.getDeletedTasks(accountId).get(0);
		assertEquals("g-task-1", deleted.getOwner());
		// A queued task comes back with the remote task id in owner and the list's remote id in
		// author.
		assertEquals("g-list-1", deleted.getAuthor());

		Reminder contactDeletion = new Reminder();
		contactDeletion.setHours(8);
		contactDeletion.setMessage("c-1");
		// insertDeletion stores the new entry's id in minutes, which is how the entry is looked up
		// next.
		dao.insertDeletion(contactDeletion, accountId);
		assertEquals("c-1", dao.getPendingOperation(contactDeletion.getMinutes()).getMessage());

		dao.insertListDeletion(list, accountId);
		assertEquals("g-list-1", dao.getPendingListDeletions(accountId).get(0).getRemoteId());
		dao.deletePendingOperation(entityId);
		// Removing the task's queue entry also takes it off the deleted-task list.
		assertTrue(dao.getDeletedTasks(accountId).isEmpty());
		// A task that was never given a remote id has no entry, which reads as -1.
		assertEquals(-1, dao.getSyncEntityId(task("local", 0, 0), accountId));
	}
}
