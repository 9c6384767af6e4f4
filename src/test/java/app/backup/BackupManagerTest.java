/*
 * Fills the database through TaskDao, writes a backup under a numbered file name, and then empties
 * the store. Emptying means releasing the dao, deleting the database file and clearing the
 * SETTINGS preferences. The test then restores from that file into a fresh TaskDao and compares
 * each field with what was inserted. The order matters: the backup must be written before the
 * database is dropped, and the restore must be read through a new getInstance. byTitle looks tasks
 * up by title because their ids can differ after restore.
 */
package app.backup;

import android.app.Application;

import app.tasks.db.Location2;
import app.tasks.db.RecurrenceRule;
import app.tasks.db.RepeatingTask;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskEmail;
import app.tasks.db.TaskFile;
import app.tasks.db.TaskList2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A backup file restored into an empty database gives back what was saved: lists, nested tasks
 * (each once, under its parent), due and start times, star and completion, repeat settings and
 * occurrences, attachments, places, contacts and the linked e-mail, text with quotes, markup and
 * line breaks included.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupManagerTest {

	/**
	 * These are fixed epoch milliseconds, with START earlier than DUE. DUE is stored as the
	 * reminder time, the completion time and the repeat end. START is the modified time and the
	 * first occurrence's completion time.
	 */
	private static final long DUE = 1700000000000L;
	private static final long START = 1690000000000L;
	/**
	 * Quotes, angle brackets, an ampersand, an apostrophe and a line break must all come back
	 * unchanged after the round trip.
	 */
	private static final String TITLE = "Call \"Bob\" <re: A&B's>";
	private static final String NOTES = "first line\nsecond & last";

	/**
	 * Here the parent id is stored with setProgress. The id that insertTask returns is kept with
	 * setCategoryId, and later code uses getCategoryId as the task's id.
	 */
	private Task2 task(TaskDao dao, String title, int listId, int parentId) {
		Task2 task = new Task2();
		task.setTitle(title);
		task.setGroupId(listId);
		task.setProgress(parentId);
		task.setCategoryId(dao.insertTask(task));
		return task;
	}

	private Task2 byTitle(TaskDao dao, String title) {
		Task2 found = null;
		for (TaskList2 list : dao.getAllLists()) {
			for (Task2 task : dao.getTasksForList(list.getId(), true)) {
				if (task.getTitle().equals(title)) {
					// found must still be null when a title matches, so a task restored twice
					// fails the test. If no task matches, the method returns null and the caller's
					// next call throws.
					assertEquals("restored once: " + title, null, found);
					found = task;
				}
			}
		}
		return found;
	}

	@Test
	public void backupRestoresIntoAnEmptyDatabase() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TaskDao dao = TaskDao.getInstance(app);
		int accountId = dao.insertAccount("me@example.com", 0, true);
		TaskList2 list = new TaskList2();
		list.setName("Work");
		list.setAccountId(accountId);
		list.setRemoteId("L1");
		list.setColor(0xff00aa00);
		list.setShowProgress(true);
		int listId = dao.insertList(list);

		Location2 office = new Location2();
		office.setName("Office");
		office.setLatitude("52.5");
		office.setLongitude("13.4");
		office.setType(1);
		office.setId(dao.insertLocation(office));

		Task2 a = new Task2();
		a.setTitle(TITLE);
		a.setRemoteId(NOTES);
		a.setGroupId(listId);
		a.setReminderTime(DUE);
		a.setModifiedAt(START);
		a.setAllDay(true);
		a.setOwner("T1");
		a.setCreatedAt(3);
		// The id returned here becomes the task id that the attachment and the e-mail point to.
		a.setCategoryId(dao.insertTask(a));
		dao.insertTaskLocation(a, office);
		dao.insertNamedTaskContact(a, "lookup-1", "Bob");
		TaskFile photo = new TaskFile();
		photo.setTaskId(a.getCategoryId());
		photo.setName("photo.jpg");
		photo.setPath("/files/photo.jpg");
		photo.setMimeType("image/jpeg");
		dao.insertTaskFile(photo);
		TaskEmail email = new TaskEmail();
		email.setTaskId(a.getCategoryId());
		email.setMessageId("m1");
		email.setFromName("Bob \"B\"");
		email.setFromEmail("bob@example.com");
		email.setSubject("Re: <offer> & more");
		email.setBody("Hi,\nsee \"this\"");
		email.setBodyType("text/html");
		dao.insertTaskEmail(email);

		// Together these form a chain a, then child b, then grandchild c, to check that restore
		// keeps nesting beyond one level.
		Task2 b = task(dao, "child", listId, a.getCategoryId());
		Task2 c = task(dao, "grandchild", listId, b.getCategoryId());
		c.setStarred(true);
		c.setCompletedAt(DUE);
		// Star and completion are set after the insert, so they only reach the database through
		// updateTask.
		dao.updateTask(c);

		Task2 r = task(dao, "weekly", listId, 0);
		r.setRepeatType(2);
		dao.updateTask(r);
		RepeatingTask repeat = new RepeatingTask();
		// The repeat details are linked to the task through setDayIndex, which takes the task's
		// id.
		repeat.setDayIndex(r.getCategoryId());
		repeat.setMonday(true);
		repeat.setThursday(true);
		repeat.setRepeatInterval(2);
		repeat.setEndsInterval(5);
		repeat.setWeekNumber(1);
		repeat.setRepeatingEnd(DUE);
		dao.insertRepeatingTaskDetails(repeat);
		// Two occurrences, one enabled with a completion time and one disabled with 0. The asserts
		// below read them back by position, so restore must keep this order.
		dao.insertRepeatingTaskComplete(r, 2024, 10, true, START);
		dao.insertRepeatingTaskComplete(r, 2024, 17, false, 0);

		BackupManager manager = new BackupManager();
		// The name has the numbered backup form, and the file is written into getBackupDirectory
		// under it.
		manager.backup(app, "1-1700000000000-backup.xml");
		File backup = new File(manager.getBackupDirectory(app), "1-1700000000000-backup.xml");

		// an empty database: every user released, so the store closes, then its file is dropped
		for (int i = 0; i < 10; i++) {
			dao.release();
		}
		app.deleteDatabase("tasks.db");
		// The settings are cleared so that the CURRENT_ACCOUNT_ID checked after restore must come
		// from the restore, not from before.
		app.getSharedPreferences("SETTINGS", 0).edit().clear().commit();
		dao = TaskDao.getInstance(app);
		assertTrue(dao.getAllLists().isEmpty());

		assertTrue(manager.restore(app, backup));

		TaskList2 work = dao.getListByName("Work");
		assertEquals(0xff00aa00, work.getColor());
		assertEquals("L1", work.getRemoteId());
		assertTrue(work.isShowProgress());
		assertEquals("me@example.com", dao.getAccount(work.getAccountId()).getName());
		// Restore must point the current-account setting at the restored account of the list.
		assertEquals(work.getAccountId(), app.getSharedPreferences("SETTINGS", 0).getInt("CURRENT_ACCOUNT_ID", -1));

		Task2 a2 = byTitle(dao, TITLE);
		assertEquals(NOTES, a2.getRemoteId());
		assertEquals(DUE, a2.getReminderTime());
		assertEquals(START, a2.getModifiedAt());
		assertTrue(a2.isAllDay());
		// a was never starred, so restore must not set a star it did not have.
		assertFalse(a2.isStarred());
		assertEquals("T1", a2.getOwner());
		assertEquals(3, a2.getCreatedAt());
		assertEquals(work.getId(), a2.getGroupId());

		Task2 b2 = byTitle(dao, "child");
		Task2 c2 = byTitle(dao, "grandchild");
		// Parent links are checked against the ids of the restored tasks, so they must point at
		// the new rows.
		assertEquals(a2.getCategoryId(), b2.getProgress());
		assertEquals(b2.getCategoryId(), c2.getProgress());
		assertTrue(c2.isStarred());
		assertEquals(DUE, c2.getCompletedAt());

		List<Location2> places = dao.getTaskLocations(a2);
		assertEquals(1, places.size());
		assertEquals("Office", places.get(0).getName());
		assertEquals(1, places.get(0).getType());
		assertEquals("lookup-1", dao.getTaskContacts(a2).get(0).getContactId());
		List<TaskFile> files = dao.getTaskAttachments(a2);
		assertEquals(1, files.size());
		assertEquals("photo.jpg", files.get(0).getName());
		assertEquals("/files/photo.jpg", files.get(0).getPath());
		assertEquals("image/jpeg", files.get(0).getMimeType());

		TaskEmail email2 = dao.getTaskEmail(a2.getCategoryId());
		assertEquals("Bob \"B\"", email2.getFromName());
		assertEquals("Re: <offer> & more", email2.getSubject());
		assertEquals("Hi,\nsee \"this\"", email2.getBody());
		assertEquals("text/html", email2.getBodyType());

		Task2 r2 = byTitle(dao, "weekly");
		assertEquals(2, r2.getRepeatType());
		RepeatingTask repeat2 = dao.getRepeatingDetails(r2.getCategoryId());
		// Sunday was never set, so it must stay false.
		assertTrue(repeat2.isMonday() && repeat2.isThursday() && !repeat2.isSunday());
		assertEquals(2, repeat2.getRepeatInterval());
		assertEquals(5, repeat2.getEndsInterval());
		assertEquals(1, repeat2.getWeekNumber());
		assertEquals(DUE, repeat2.getRepeatingEnd());
		List<RecurrenceRule> occurrences = dao.getRepeatingCompletes(r2);
		assertEquals(2, occurrences.size());
		assertEquals(2024, occurrences.get(0).getDayOfMonth());
		assertEquals(10, occurrences.get(0).getWeekOfMonth());
		assertTrue(occurrences.get(0).isEnabled());
		assertEquals(START, occurrences.get(0).getCompletedOn());
		assertFalse(occurrences.get(1).isEnabled());
		dao.release();
	}
}
