package app.sync;

import android.content.Context;
import android.content.Intent;

import com.taltano.tasks.service.TasksWebService;

/**
 * Sends one local task change to Google Tasks through TasksWebService.
 */
public class GTasksSync {

	private final Context context;

	public GTasksSync(Context context) {
		this.context = context;
	}

	/**
	 * Queues the push of the task (TasksWebService TYPE type, e.g. 1 = the task was edited).
	 */
	public void syncTask(int taskId, int type) {
		Intent intent = new Intent(context, TasksWebService.class);
		intent.putExtra("TYPE", type);
		intent.putExtra("ENTITY_ID", taskId);
		TasksWebService.startSync(context, intent);
	}
}
