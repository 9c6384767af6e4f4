package app.tasks.db;

import java.util.Date;
import java.util.List;

import app.schedule.TaskUtils;

/**
 * Task model read and written through TaskDao. List setters keep the caller's list, not a copy.
 * Fields start at Java defaults, except that deleted starts false, enabled starts true and
 * sequence starts at 0.
 */
public class Task2 {

	/**
	 * The alarm time.
	 */
	private long alarmTime;


	/**
	 * The assignees.
	 */
	private List assignees;


	/**
	 * The position of the task.
	 */
	private int position;

	/**
	 * The sort order of the task.
	 */
	private int sortOrder;


	/**
	 * The category id of the task.
	 */
	private int categoryId;

	/**
	 * The comments.
	 */
	private List comments;

	/**
	 * The contact name of the task.
	 */
	private String contactName;

	/**
	 * The contact phone number of the task.
	 */
	private String contactPhone;

	/**
	 * The color of the task.
	 */
	private String color;

	/**
	 * The time Estimate of task completion.
	 */
	private int estimate;

	/**
	 * The group id of the task.
	 */
	private int groupId;

	/**
	 * The archived attribute for the task
	 */
	private boolean archived;

	/**
	 * The completed attribute for the task
	 */
	private boolean completed;
	/**
	 * the timestamp of completion
	 */
	private long completedAt;

	/**
	 * The deleted attribute for the task
	 */
	private boolean deleted = false;

	/**
	 * The due date of the task.
	 */
	private long dueDate;

	/**
	 * The date of the task as text string.
	 */
	private String dueDateText;

	/**
	 * The hidden attribute for the task
	 */
	private boolean hidden;

	/**
	 * The history.
	 */
	private List history;

	/**
	 * The links.
	 */
	private List links;

	/**
	 * The list of watchers
	 */
	private List watchers;

	/**
	 * The note.
	 */
	private String note;

	/**
	 * The name.
	 */
	private String name;

	/**
	 * The party that owns the task.
	 */
	private String owner;

	/**
	 * The snooze minutes.
	 */
	private int snoozeMinutes;

	/**
	 * The start time.
	 */
	private long startTime;

	/**
	 * The reminder minutes.
	 */
	private int reminderMinutes;

	/**
	 * The title.
	 */
	private String title;

	/**
	 * The pinned flag
	 */
	private boolean pinned;
	private boolean allDay;
	/**
	 * Whether the task is enabled
	 */
	private boolean enabled = true;
	private int priority;
	/**
	 * The tags.
	 */
	private List tags;

	/**
	 * The reminders for the task.
	 */
	private List reminders;

	/**
	 * The repeat settings of the task.
	 */
	private RepeatingTask repeatingTask;

	private String location;

	/**
	 * the revision number
	 */
	private int revision;

	private boolean starred;

	/**
	 * The reminder time in millis since the epoch.
	 */
	private long reminderTime;

	/**
	 * repeatType keeps track of type of repeating reminder
	 * <ul>
	 * <li>1 tasks are daily
	 * <li>2 tasks are weekdays
	 * <li>3 tasks are weekly by day of week
	 * <li>4 tasks are monthly on day of month
	 * <li>5 tasks are yearly
	 * <li>6 tasks are monthly on same week day of month, like third Wednesday of the month
	 * </ul>
	 */
	private int repeatType;

	private List subtasks;

	/**
	 * The recurrence rule.
	 */
	private RecurrenceRule recurrenceRule;

	/**
	 * The task email
	 */
	private TaskEmail email;

	private long modifiedAt;

	/**
	 * The created at time
	 */
	private long createdAt;

	/**
	 * Kept apart from groupId. Setting one does not update the other.
	 */
	private TaskList2 taskList;

	private int sequence = 0;

	private String remoteId;

	private int status;

	private int progress;

	private boolean recurring;
	private TaskDetails details;
	private String author;

	/**
	 * Instantiates a new Task.
	 */
	public Task2() {
	}

	public String getRemoteId() {
		return remoteId;
	}

	/**
	 * TaskImporter sets this to a matching list's id or to the id of a list it has just created.
	 */
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getPosition() {
		return position;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public int getProgress() {
		return progress;
	}

	public void setWatchers(List watchers) {
		this.watchers = watchers;
	}

	public String getLocation() {
		return location;
	}

	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	public List<TaskFile> getAssignees() {
		return assignees;
	}


	public void setPosition(int position) {
		this.position = position;
	}

	public String getDueDateText() {
		return dueDateText;
	}

	public void setProgress(int i) {
		this.progress = i;
	}

	public int getStatus() {
		return status;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Codes 1 to 6 as listed on the field. RepeatingTask.logSchedule logs nothing for any other
	 * value.
	 */
	public int getRepeatType() {
		return repeatType;
	}

	public void setAssignees(List assignees) {
		this.assignees = assignees;
	}

	public String getOwner() {
		return owner;
	}


	/**
	 * Keeps the raw text and, when it is neither null nor empty, also sets dueDate.
	 * "1700000000000" parses to that long. Text that is not a whole number, such as "tomorrow" or
	 * "12.5", sets dueDate to 999999. Null or empty text leaves dueDate unchanged.
	 */
	public void setDueDateText(String dueDateText) {
		this.dueDateText = dueDateText;
		if (dueDateText != null && !dueDateText.equals("")) {
			try {
				long l = Long.parseLong(dueDateText);
				this.dueDate = l;
			} catch (NumberFormatException e) {
				this.dueDate = 999999;
			}

		}
	}

	public RepeatingTask getRepeatingTask() {
		return repeatingTask;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public RecurrenceRule getRecurrenceRule() {
		return recurrenceRule;
	}

	public void setRepeatType(int repeatType) {
		this.repeatType = repeatType;
	}

	public List getSubtasks() {
		return subtasks;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public long getModifiedAt() {
		return modifiedAt;
	}

	public void setRepeatingTask(RepeatingTask repeatingTask) {
		this.repeatingTask = repeatingTask;
	}

	public String getName() {
		return name;
	}

	public void setRecurrenceRule(RecurrenceRule recurrenceRule) {
		this.recurrenceRule = recurrenceRule;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSubtasks(List subtasks) {
		this.subtasks = subtasks;
	}

	public String getColor() {
		return color;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public boolean isStarred() {
		return starred;
	}

	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}

	public boolean isArchived() {
		return archived;
	}

	public void setModifiedAt(long modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * True when a positive reminderTime has passed. A zero or negative reminderTime is never due.
	 */
	public boolean isReminderDue() {
		Date now = new Date();
		if (reminderTime > 0) {
			Date reminder = new Date(reminderTime);
			// A reminder whose local hour and minute are both zero is treated as date-only.
			// Seconds are not checked, so 00:00:30 also counts as date-only. Date.getHours and
			// getMinutes use the default time zone, so the same millis can be timed in one zone
			// and date-only in another.
			if (reminder.getHours() > 0 || reminder.getMinutes() > 0) {
				// we have a timed reminder, not just a date, so compare the actual times
				return reminderTime < now.getTime() ? true : false;
			} else {
				// just a date based reminder, so accept same day for alarm
				long todayStart = TaskUtils.getStartOfTodayMillis();
				// A date-only reminder is due only when strictly before the start of today. One
				// set exactly at today's midnight returns false.
				if (reminderTime < todayStart) {
					return true;
				}
			}

		}

		return false;
	}

	/**
	 * @param sequence the sequence to set
	 */
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setColor(String color) {
		this.color = color;
	}


	public boolean isPinned() {
		return pinned;
	}

	public boolean isAllDay() {
		return allDay;
	}

	public void setEstimate(int estimate) {
		this.estimate = estimate;
	}

	public int getEstimate() {
		return estimate;
	}

	public void setTags(List tags) {
		this.tags = tags;
	}

	public List getTags() {
		return tags;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public List<TaskContact> getReminders() {
		return reminders;
	}

	public void setReminders(List reminders) {
		this.reminders = reminders;
	}

	public List getComments() {
		return comments;
	}

	public void setComments(List comments) {
		this.comments = comments;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getContactPhone() {
		return contactPhone;
	}

	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}

	public List getLinks() {
		return links;
	}

	public void setReminderTime(long reminderTime) {
		this.reminderTime = reminderTime;
	}

	/**
	 * Both comparators sort on this value. TaskTimeComparator uses completedAt instead when that
	 * is positive.
	 */
	public long getReminderTime() {
		return this.reminderTime;
	}

	public void setSnoozeMinutes(int minutes) {
		this.snoozeMinutes = minutes;
	}

	/**
	 * Independent of name. TaskImporter fills only title.
	 */
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getReminderMinutes() {
		return reminderMinutes;
	}


	public void setArchived(boolean archived) {
		this.archived = archived;
	}


	public TaskEmail getEmail() {
		return email;
	}


	public void setReminderMinutes(int reminderMinutes) {
		this.reminderMinutes = reminderMinutes;
	}

	/**
	 * A positive value replaces reminderTime as the sort key in TaskTimeComparator.
	 */
	public long getCompletedAt() {
		return completedAt;
	}

	public void setEmail(TaskEmail email) {
		this.email = email;
	}

	public TaskDetails getDetails() {
		return details;
	}

	public void setCompletedAt(long completedAt) {
		this.completedAt = completedAt;
	}


	public int getPriority() {
		return this.priority;
	}

	public void setDetails(TaskDetails details) {
		this.details = details;
	}


	public long getAlarmTime() {
		return alarmTime;
	}

	public void setPriority(int i) {
		this.priority = i;
	}

	public List<TaskFile> getHistory() {
		return history;
	}

	public void setAlarmTime(long alarmTime) {
		this.alarmTime = alarmTime;
	}

	/**
	 * dueDate has no direct setter. Only setDueDateText changes it.
	 */
	public long getDueDate() {
		return dueDate;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setHistory(List history) {
		this.history = history;
	}

	public int getRevision() {
		return revision;
	}

	public void setRecurring(boolean recurring) {
		this.recurring = recurring;
	}

	public String getNote() {
		return note;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public TaskList2 getTaskList() {
		return taskList;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public String getAuthor() {
		return author;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public List getWatchers() {
		return watchers;
	}

	public void setTaskList(TaskList2 list) {
		this.taskList = list;
	}

	/**
	 * Sharing (aws): the id of this task's record in the shared store, the shared store id of a task
	 * received from a friend, the inbox item it came with, and the local id of the task before it.
	 */
	private String dynamoId;
	private String sharedTaskId;
	private int inboxItemId;
	private int previousId;

	public String getDynamoId() {
		return dynamoId;
	}

	public void setDynamoId(String dynamoId) {
		this.dynamoId = dynamoId;
	}

	public String getSharedTaskId() {
		return sharedTaskId;
	}

	public void setSharedTaskId(String sharedTaskId) {
		this.sharedTaskId = sharedTaskId;
	}

	public int getInboxItemId() {
		return inboxItemId;
	}

	public void setInboxItemId(int inboxItemId) {
		this.inboxItemId = inboxItemId;
	}

	public int getPreviousId() {
		return previousId;
	}

	public void setPreviousId(int previousId) {
		this.previousId = previousId;
	}
}
