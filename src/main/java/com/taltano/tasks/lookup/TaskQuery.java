package com.taltano.tasks.lookup;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

/**
 * Task reads of the sharing sync.
 */
public abstract class TaskQuery {

	/**
	 * The top-level tasks of the list (their sub-tasks come from getChildTasks).
	 */
	public static List<Task2> getTasks(Context context, int listId) {
		TaskDao dao = TaskDao.getInstance(context);
		List<Task2> tasks = dao.getTasksInList(listId, true);
		dao.release();
		return tasks;
	}

	/**
	 * The sub-tasks of the given tasks.
	 */
	public static List<Task2> getChildTasks(Context context, List<Task2> parents) {
		TaskDao dao = TaskDao.getInstance(context);
		List<Task2> children = new ArrayList<Task2>();
		for (Task2 parent : parents) {
			children.addAll(dao.getChildTasks(parent.getCategoryId()));
		}
		dao.release();
		return children;
	}
}
