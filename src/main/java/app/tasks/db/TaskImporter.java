/*
 * Imports tasks from a comma-separated file on external storage into the database through TaskDao.
 * Each line is matched to an existing list by name, or a new list is created, and then becomes an
 * archived Task2 that is inserted right away. A per-list map carries the id of the last inserted
 * task into the next task's status. Any exception ends the import early, keeping the rows already
 * inserted, and the method returns how many were inserted.
 */
package app.tasks.db;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TaskImporter {

	public TaskImporter() {

	}

	public int importTasks(Context context) {
		final TaskDao dao = TaskDao.getInstance(context);
		final List lists = dao.getAllLists();
		// Fixed path: without a readable /sdcard directory nothing is read and 0 is returned after
		// the DAO is released.
		File root = new File("/sdcard");
		int importCount = 0;

		if (root.exists() && root.canRead()) {
			final File importFile = new File(root.getAbsolutePath()
					+ "/taskary.csv");

			if (importFile.exists() && importFile.canRead()) {
				BufferedReader br = null;
				try {
					FileInputStream fs = new FileInputStream(importFile);
					DataInputStream ds = new DataInputStream(fs);
					br = new BufferedReader(
							new InputStreamReader(ds));
					// Maps each list id to the id of the last task inserted into it, starting at
					// 0.
					final Map counts = new HashMap();
					Iterator listIterator = lists.iterator();
					while (listIterator.hasNext()) {
						TaskList2 list = (TaskList2) listIterator.next();
						counts.put(list.getId(), 0);
					}

					String line;

					while ((line = br.readLine()) != null) {
						// Plain split: a quoted comma shifts later columns, and split drops
						// trailing empty fields, so a short line throws here and ends the import.
						String[] fields = line.split(",");
						final String groupName = fields[0];
						final String name = fields[1];
						final String dueDate = fields[2];
						final String completed = fields[3];
						final String contactName = fields[4];
						final String estimate = fields[5];
						final String email = fields[6];

						final Iterator listIter = lists.iterator();
						int groupId = -1;
						// No break, so when two lists share a name the last one wins; an id of 0
						// or below counts as not found.
						while (listIter.hasNext()) {
							TaskList2 list = (TaskList2) listIter.next();
							if (list.getName().equals(groupName)) {
								groupId = list.getId();
							}
						}

						final Task2 task = new Task2();
						task.setTitle(name);

						if (groupId > 0) {
							// we found an existing list, use it on this task
							task.setGroupId(groupId);
							int status = (Integer) counts.get(groupId);
							task.setStatus(status);
						} else {
							// add a new list for the task
							TaskList2 group = new TaskList2();
							group.setName(groupName);
							group.setSynced(true);
							group.setVisible(true);

							// Re-read by name to get its stored id; adding it to lists lets later
							// rows match it.
							groupId = dao.insertList(group);
							group = dao.getListByName(groupName);
							lists.add(group);
							task.setGroupId(group.getId());

							counts.put(group.getId(), 0);
							task.setStatus(0);
						}

						// The completed column sets the starred flag.
						if (completed.equals("1")) {
							task.setStarred(true);
						} else {
							task.setStarred(false);
						}

						if (!dueDate.equals("null") && !dueDate.equals("")) {
							// A parsed value becomes local midnight of that day in millis; a
							// malformed date throws ParseException and ends the import.
							SimpleDateFormat format = new SimpleDateFormat(
									"yyyy-MM-dd");
							Date myDate = format.parse(dueDate);
							task.setReminderTime(myDate.getTime());
						}

						// A non-numeric estimate throws and ends the import; the email column is
						// stored as the contact phone.
						if (!contactName.equals("null")) {
							task.setContactName(contactName);
							task.setEstimate(Integer.parseInt(estimate));
							task.setContactPhone(email);
						}

						task.setArchived(true);

						// save the task and remember the result for the next
						// task of the same group
						int id = dao.insertTask(task);
						// In the new-list branch the key is the value insertList returned.
						counts.put(groupId, id);
						importCount++;
					}
				} catch (Exception e) {
					Log.e("Tasks",
							"Error importing tasks from file "
									+ e.getMessage());
					e.printStackTrace();
				} finally {
					if (br != null) {
						try {
							br.close();
						} catch (IOException e) {
							Log.e("Tasks", "Error closing import file " + e.getMessage());
						}
					}
				}

			}
		}

		// Reached after success or after a caught exception.
		dao.release();
		return importCount;
	}

}
