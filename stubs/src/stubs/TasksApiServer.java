package stubs;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.google.api.services.tasks.model.Tasks;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STUB (tests and the start only): a small working replacement of the Google Tasks API v1 on
 * loopback, because Google's servers can't be had here. It keeps task lists and tasks in memory and
 * answers the calls of app.sync.GoogleTasksClient: task lists list/insert/patch/delete and tasks
 * list (updatedMin, showDeleted, showCompleted)/insert (parent, previous)/update/patch/delete/move
 * (parent, previous, destinationTasklist). Requests need "Authorization: Bearer t" with a token
 * given to acceptToken, else 401. The app uses it when the SETTINGS preference TASKS_ROOT_URL is
 * getRootUrl(). As Google's, a task's deleted and hidden flags are left out unless they are set.
 */
public class TasksApiServer extends GoogleApiServer {

	private static final String PREFIX = "/tasks/v1/";

	private final Map<String, TaskList> lists = new LinkedHashMap<String, TaskList>();
	/** The tasks of each list in sibling order (deleted ones stay, flagged). */
	private final Map<String, List<Task>> tasks = new HashMap<String, List<Task>>();
	private long nextId = 1;

	private TasksApiServer(int port) throws IOException {
		super(port, PREFIX);
	}

	/** Starts the server on the loopback port (0: any free port). */
	public static TasksApiServer start(int port) throws IOException {
		return new TasksApiServer(port);
	}

	// ---- task lists

	public synchronized List<TaskList> getTaskLists() {
		return new ArrayList<TaskList>(lists.values());
	}

	public synchronized TaskList insertTaskList(TaskList body) {
		TaskList list = new TaskList().setKind("tasks#taskList").setId("L" + nextId++).setTitle(body.getTitle());
		touch(list);
		lists.put(list.getId(), list);
		tasks.put(list.getId(), new ArrayList<Task>());
		return list;
	}

	public synchronized TaskList patchTaskList(String listId, TaskList body) {
		TaskList list = list(listId);
		if (body.getTitle() != null) {
			list.setTitle(body.getTitle());
		}
		touch(list);
		return list;
	}

	public synchronized void deleteTaskList(String listId) {
		list(listId);
		lists.remove(listId);
		tasks.remove(listId);
	}

	// ---- tasks

	/**
	 * The list's tasks in sibling order, each with its position among its siblings; deleted ones only
	 * when showDeleted, completed ones unless showCompleted is false, and only those updated at or
	 * after updatedMin when it is given.
	 */
	public synchronized List<Task> getTasks(String listId, String updatedMin, boolean showDeleted, boolean showCompleted) {
		long min = updatedMin != null ? DateTime.parseRfc3339(updatedMin).getValue() : Long.MIN_VALUE;
		List<Task> result = new ArrayList<Task>();
		for (Task task : tasks(listId)) {
			if ((showDeleted || task.getDeleted() == null) && (showCompleted || !"completed".equals(task.getStatus()))
					&& DateTime.parseRfc3339(task.getUpdated()).getValue() >= min) {
				result.add(task.clone().setPosition(position(listId, task)));
			}
		}
		return result;
	}

	public synchronized Task getTask(String listId, String taskId) {
		return task(listId, taskId).clone().setPosition(position(listId, task(listId, taskId)));
	}

	public synchronized Task insertTask(String listId, Task body, String parent, String previous) {
		List<Task> listTasks = tasks(listId);
		Task task = new Task().setKind("tasks#task").setId("T" + nextId++);
		write(task, body, true);
		task.setParent(parent != null ? task(listId, parent).getId() : null);
		listTasks.add(insertIndex(listTasks, listId, previous), task);
		touch(task);
		return getTask(listId, task.getId());
	}

	/** update (all fields) or patch (only those the body holds). */
	public synchronized Task updateTask(String listId, String taskId, Task body, boolean all) {
		Task task = task(listId, taskId);
		write(task, body, all);
		touch(task);
		return getTask(listId, taskId);
	}

	/** Marks the task and its sub-tasks deleted. */
	public synchronized void deleteTask(String listId, String taskId) {
		Task task = task(listId, taskId);
		for (Task t : withSubTasks(listId, task)) {
			t.setDeleted(true);
			touch(t);
		}
	}

	/**
	 * Moves the task with its sub-tasks under the parent (top level when null), after previous
	 * (first when null), into destinationList when it is given.
	 */
	public synchronized Task moveTask(String listId, String taskId, String parent, String previous, String destinationList) {
		Task task = task(listId, taskId);
		String toList = destinationList != null ? destinationList : listId;
		List<Task> moved = withSubTasks(listId, task);
		tasks(listId).removeAll(moved);
		List<Task> target = tasks(toList);
		task.setParent(parent != null ? task(toList, parent).getId() : null);
		target.addAll(insertIndex(target, toList, previous), moved);
		for (Task t : moved) {
			touch(t);
		}
		return getTask(toList, taskId);
	}

	private void write(Task task, Task body, boolean all) {
		if (all || body.getTitle() != null) task.setTitle(body.getTitle());
		if (all || body.getNotes() != null) task.setNotes(body.getNotes());
		if (all || body.getDue() != null) task.setDue(body.getDue());
		if (all || body.getLinks() != null) task.setLinks(body.getLinks());
		if (all || body.getStatus() != null) {
			task.setStatus(body.getStatus() != null ? body.getStatus() : "needsAction");
			boolean completed = "completed".equals(task.getStatus());
			task.setCompleted(!completed ? null : body.getCompleted() != null ? body.getCompleted()
					: new DateTime(System.currentTimeMillis()).toStringRfc3339());
		}
	}

	private int insertIndex(List<Task> listTasks, String listId, String previous) {
		return previous != null ? listTasks.indexOf(task(listId, previous)) + 1 : 0;
	}

	private List<Task> withSubTasks(String listId, Task task) {
		List<Task> all = new ArrayList<Task>();
		all.add(task);
		for (Task t : tasks(listId)) {
			if (task.getId().equals(t.getParent())) {
				all.addAll(withSubTasks(listId, t));
			}
		}
		return all;
	}

	private String position(String listId, Task task) {
		int index = 0;
		for (Task t : tasks(listId)) {
			if (t == task) {
				break;
			}
			if (t.getDeleted() == null && (task.getParent() == null ? t.getParent() == null : task.getParent().equals(t.getParent()))) {
				index++;
			}
		}
		return String.format("%020d", index);
	}

	private void touch(TaskList list) {
		list.setUpdated(new DateTime(System.currentTimeMillis()).toStringRfc3339()).setEtag("\"" + nextId++ + "\"");
	}

	private void touch(Task task) {
		task.setUpdated(new DateTime(System.currentTimeMillis()).toStringRfc3339()).setEtag("\"" + nextId++ + "\"");
	}

	private TaskList list(String listId) {
		TaskList list = lists.get(listId);
		if (list == null) {
			throw new NotFound("Task list not found: " + listId);
		}
		return list;
	}

	private List<Task> tasks(String listId) {
		list(listId);
		return tasks.get(listId);
	}

	private Task task(String listId, String taskId) {
		for (Task task : tasks(listId)) {
			if (task.getId().equals(taskId)) {
				return task;
			}
		}
		throw new NotFound("Task not found: " + taskId);
	}

	// ---- HTTP

	@Override
	void route(HttpExchange exchange, String method) throws IOException {
		String[] path = exchange.getRequestURI().getRawPath().substring(PREFIX.length()).split("/");
		for (int i = 0; i < path.length; i++) {
			path[i] = URLDecoder.decode(path[i], "UTF-8");
		}
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		if (path.length >= 3 && path[0].equals("users") && path[2].equals("lists")) {
			if (path.length == 3 && method.equals("GET")) {
				send(exchange, new TaskLists().setKind("tasks#taskLists").setItems(getTaskLists()));
			} else if (path.length == 3 && method.equals("POST")) {
				send(exchange, insertTaskList(body(exchange, TaskList.class)));
			} else if (path.length == 4 && (method.equals("PATCH") || method.equals("PUT"))) {
				send(exchange, patchTaskList(path[3], body(exchange, TaskList.class)));
			} else if (path.length == 4 && method.equals("DELETE")) {
				deleteTaskList(path[3]);
				noContent(exchange);
			} else {
				error(exchange, 404, "Not found");
			}
		} else if (path.length >= 3 && path[0].equals("lists") && path[2].equals("tasks")) {
			String listId = path[1];
			if (path.length == 3 && method.equals("GET")) {
				send(exchange, new Tasks().setKind("tasks#tasks").setItems(getTasks(listId, query.get("updatedMin"),
						"true".equals(query.get("showDeleted")), !"false".equals(query.get("showCompleted")))));
			} else if (path.length == 3 && method.equals("POST")) {
				send(exchange, insertTask(listId, body(exchange, Task.class),
						query.get("parent"), query.get("previous")));
			} else if (path.length == 4 && method.equals("GET")) {
				send(exchange, getTask(listId, path[3]));
			} else if (path.length == 4 && (method.equals("PUT") || method.equals("PATCH"))) {
				send(exchange, updateTask(listId, path[3], body(exchange, Task.class),
						method.equals("PUT")));
			} else if (path.length == 4 && method.equals("DELETE")) {
				deleteTask(listId, path[3]);
				noContent(exchange);
			} else if (path.length == 5 && path[4].equals("move") && method.equals("POST")) {
				send(exchange, moveTask(listId, path[3], query.get("parent"), query.get("previous"), query.get("destinationTasklist")));
			} else {
				error(exchange, 404, "Not found");
			}
		} else {
			error(exchange, 404, "Not found");
		}
	}

	/** The request's JSON body (the client gzips it). */
	private static <T> T body(HttpExchange exchange, Class<T> type) throws IOException {
		return JSON.fromInputStream(body(exchange), StandardCharsets.UTF_8, type);
	}

	private static void noContent(HttpExchange exchange) throws IOException {
		exchange.sendResponseHeaders(204, -1);
	}
}
