/*
 * Mutable record of a title, priority, timestamp, label and enabled flag, stored exactly as set.
 */
package app.tasks.db;

public class SyncRecord {

	private String title;
	private int priority;
	private long timestamp;
	private String label;
	/**
	 * Package-private, not private, so classes in app.tasks.db can read or write it directly
	 * without the accessors; it defaults to false.
	 */
	boolean enabled;

	public SyncRecord() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
}
