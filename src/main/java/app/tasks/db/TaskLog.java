package app.tasks.db;

import android.util.Log;

public abstract class TaskLog {

	public TaskLog() {
		
	}
	
	/**
	 * This is a no-op, as is debug. Only error reaches the Android log, under the tag TASKARY.
	 */
	public static void info(String message) {
		// info messages are not logged
	}
	
	public static void debug(String message) {
		// debug messages are not logged
	}
	
	public static void error(String message, Exception e) {
		Log.e("TASKARY", message, e);
	}
}
