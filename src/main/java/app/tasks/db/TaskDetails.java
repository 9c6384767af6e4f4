/*
 * Mutable bag of descriptive task data: subject, description, notes, category, tag, color, a Joda
 * start and end, a count, ordering numbers, and lists of attachments and subtasks. Each setter
 * stores its argument directly with no validation. Unset fields keep Java defaults: zero, false or
 * null.
 */
package app.tasks.db;

import java.util.List;

import org.joda.time.DateTime;

public class TaskDetails {

	/**
	 * A long, unlike the int ids used elsewhere in this package, so values past the int range fit.
	 */
	private long id;
	private String subject;
	/**
	 * Joda DateTime is immutable, so keeping the caller's instance shares no state that can change
	 * later.
	 */
	private DateTime startDate;
	private DateTime endDate;
	private int count;
	private String category;
	private String description;
	private String owner;
	private boolean completed;
	private long version;
	private String color;
	/**
	 * Rank and position are independent ints; nothing here keeps them consistent with each other.
	 */
	private int rank;
	private int position;
	private String notes;
	private String location;
	/**
	 * Raw lists, so element types are unchecked. Setters keep the caller's list object itself, so
	 * later edits to that list show through the getters.
	 */
	private List attachments;
	private List subtasks;
	private String tag;

	public TaskDetails() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public DateTime getStartDate() {
		return startDate;
	}

	public void setStartDate(DateTime startDate) {
		this.startDate = startDate;
	}

	public DateTime getEndDate() {
		return endDate;
	}

	public void setEndDate(DateTime endDate) {
		this.endDate = endDate;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDescription() {
		return description;
	}

	public String getColor() {
		return color;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public List getAttachments() {
		return attachments;
	}

	public void setAttachments(List attachments) {
		this.attachments = attachments;
	}

	public List getSubtasks() {
		return subtasks;
	}

	public void setSubtasks(List subtasks) {
		this.subtasks = subtasks;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
