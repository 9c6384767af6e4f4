package app.sync;

import app.schedule.TaskUtils;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksScopes;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Google Tasks calls of the sync code: task lists and tasks of the signed-in account. The
 * server is Google's unless the SETTINGS preference TASKS_ROOT_URL names another root URL.
 */
public class GoogleTasksClient {

	private final Tasks service;

	public GoogleTasksClient(Context context, GoogleAccountCredential credential) {
		String rootUrl = TaskUtils.getSettingsPreferences(context).getString("TASKS_ROOT_URL", Tasks.DEFAULT_ROOT_URL);
		service = new Tasks.Builder(AndroidHttp.newCompatibleTransport(), GsonFactory.getDefaultInstance(), credential)
				.setRootUrl(rootUrl).setApplicationName("Taskary").build();
	}

	public GoogleTasksClient(Context context, String accountName) {
		this(context, GoogleAccountCredential.usingOAuth2(context, Collections.singleton(TasksScopes.TASKS))
				.setSelectedAccount(new Account(accountName, "com.google")));
	}

	/**
	 * All task lists of the account, every page.
	 */
	public List<TaskList> getTaskLists() throws IOException {
		List<TaskList> lists = new ArrayList<TaskList>();
		String pageToken = null;
		do {
			TaskLists page = service.tasklists().list().setMaxResults(100).setPageToken(pageToken).execute();
			if (page.getItems() != null) {
				lists.addAll(page.getItems());
			}
			pageToken = page.getNextPageToken();
		} while (pageToken != null);
		return lists;
	}

	public TaskList insertTaskList(TaskList list) throws IOException {
		return service.tasklists().insert(list).execute();
	}

	/**
	 * Renames the list and returns its new etag.
	 */
	public String updateTaskList(String title, String listId) throws IOException {
		TaskList list = new TaskList();
		list.setTitle(title);
		return service.tasklists().patch(listId, list).execute().getEtag();
	}

	public void deleteTaskList(String listId) throws IOException {
		service.tasklists().delete(listId).execute();
	}

	/**
	 * All tasks of the list (completed ones too), every page; only those updated since updatedMin
	 * (RFC 3339) when it is given, and deleted ones as well when showDeleted is set.
	 */
	public List<Task> getTasks(String listId, String updatedMin, boolean showDeleted) throws IOException {
		List<Task> tasks = new ArrayList<Task>();
		String pageToken = null;
		do {
			Tasks.TasksOperations.List request = service.tasks().list(listId).setMaxResults(100)
					.setShowCompleted(true).setShowHidden(true).setShowDeleted(showDeleted).setPageToken(pageToken);
			if (updatedMin != null) {
				request.setUpdatedMin(updatedMin);
			}
			com.google.api.services.tasks.model.Tasks page = request.execute();
			if (page.getItems() != null) {
				tasks.addAll(page.getItems());
			}
			pageToken = page.getNextPageToken();
		} while (pageToken != null);
		return tasks;
	}

	/**
	 * Inserts the task first under its parent (top level when it has none).
	 */
	public Task insertTask(Task task, String listId) throws IOException {
		return insertTask(task, listId, task.getParent(), null);
	}

	public Task insertSubTask(Task task, String listId, String parentId) throws IOException {
		return insertTask(task, listId, parentId, null);
	}

	public Task insertTaskAfter(Task task, String listId, String previousId) throws IOException {
		return insertTask(task, listId, task.getParent(), previousId);
	}

	private Task insertTask(Task task, String listId, String parentId, String previousId) throws IOException {
		return service.tasks().insert(listId, task).setParent(parentId).setPrevious(previousId).execute();
	}

	/**
	 * Writes the task's fields and returns its new etag.
	 */
	public String updateTask(Task task, String listId) throws IOException {
		return service.tasks().update(listId, task.getId(), task).execute().getEtag();
	}

	/**
	 * Moves the task under its parent (top level when it has none), after the previous task (first
	 * when null). Into another list it goes as a new task (the result, with its new id) and the old
	 * one is deleted; its sub-tasks are moved by the caller.
	 */
	public Task moveTask(Task task, String listId, String destinationListId, String previousId) throws IOException {
		if (destinationListId.equals(listId)) {
			return service.tasks().move(listId, task.getId()).setParent(task.getParent()).setPrevious(previousId).execute();
		}
		Task moved = insertTask(task.clone().setId(null).setEtag(null), destinationListId, task.getParent(), previousId);
		deleteTask(listId, task.getId());
		return moved;
	}

	/**
	 * Moves the task within its list under the parent (top level when null), after the previous
	 * task (first when null).
	 */
	public Task reorderTask(Task task, String listId, String parentId, String previousId) throws IOException {
		return service.tasks().move(listId, task.getId()).setParent(parentId).setPrevious(previousId).execute();
	}

	public void deleteTask(String listId, String taskId) throws IOException {
		service.tasks().delete(listId, taskId).execute();
	}
}
