/*
 * Orders Task2 objects ascending by one time key each: the completion time when it is positive,
 * otherwise the reminder time.
 */
package app.tasks.db;

import java.util.Comparator;

public class TaskTimeComparator implements Comparator {

	public int compareByTime(Task2 task1, Task2 task2) {
		long key1 = task1.getReminderTime();
		long key2 = task2.getReminderTime();

		// For example, reminder 500 with completedAt 200 is keyed 200, so it sorts before an open
		// task with reminder 300.
		if (task1.getCompletedAt() > 0) {
			key1 = task1.getCompletedAt();
		}
		if (task2.getCompletedAt() > 0) {
			key2 = task2.getCompletedAt();
		}

		if (key1 > key2) {
			return 1;
		}
		else if (key1 < key2) {
			return -1;
		}
		else {
			return 0;
		}
	}

	public int compare(Object object, Object object1) {
		Task2 task1 = (Task2) object;
		Task2 task2 = (Task2) object1;
		return compareByTime(task1, task2);
	}
}
