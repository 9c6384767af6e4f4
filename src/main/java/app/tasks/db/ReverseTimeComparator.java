/*
 * Orders Task2 objects by reminder time, latest first, so a sorted list starts with the largest
 * timestamp.
 */
package app.tasks.db;

import java.util.Comparator;

public class ReverseTimeComparator implements Comparator {

	/**
	 * Uses comparisons rather than subtracting two longs, so distant timestamps cannot overflow an
	 * int result.
	 */
	public int compareByReminderTimeDesc(Task2 task1, Task2 task2) {
		if (task1.getReminderTime() < task2.getReminderTime()) {
			return 1;
		} else if (task1.getReminderTime() > task2.getReminderTime()) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * Casts both arguments, so any non-Task2 element throws ClassCastException.
	 */
	public int compare(Object object, Object object1) {
		Task2 task1 = (Task2) object;
		Task2 task2 = (Task2) object1;
		return compareByReminderTimeDesc(task1, task2);
	}
}
