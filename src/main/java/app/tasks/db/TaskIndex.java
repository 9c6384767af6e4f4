package app.tasks.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both maps start empty, while tasks stays null until setTasks. Count can be set but is never read
 * here.
 */
public class TaskIndex {

	private List tasks; 
	private Map tasksByName = new HashMap();
	private Map tasksById = new HashMap();
	private int count;
	
	public TaskIndex() {
        
	}


	/**
	 * @return the tasks
	 */
	public List getTasks() {
		return tasks;
	}


	/**
	 * @param tasksByName the tasksByName to set
	 */
	public void setTasksByName(Map tasksByName) {
		this.tasksByName = tasksByName;
	}


	/**
	 * @param tasksById the tasksById to set
	 */
	public void setTasksById(Map tasksById) {
		this.tasksById = tasksById;
	}


	/**
	 * @param count the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}


	/**
	 * @param tasks the tasks to set
	 */
	public void setTasks(List tasks) {
		this.tasks = tasks;
	}
}
