/*
 * Holds one place as plain fields that TaskDao fills from the locations table or from a task-place
 * link join, and writes back through its locationValues. Several getters return one field under
 * other names, so name, location name and description, or id and local id, can never differ.
 */
package app.tasks.db;

/**
 * Place read and written through TaskDao. Name and description are one field; type is the
 * trigger (0 arriving, 1 leaving). TaskDao.getTaskLocations returns one per task link, with
 * id and locationId both the place's id and taskId the task's.
 */
public class Location2 {

	private long id;
	private String remoteId;
	private String name;
	private String latitude;
	private String longitude;
	private int type;
	/**
	 * TaskDao.locations sets this from the same column as id, so the two match on every row read
	 * there.
	 */
	private long locationId;
	/**
	 * Stays 0 unless the query has an eighth column, as the task-place link queries do.
	 */
	private int taskId;
	/**
	 * In the link queries this is the link's flag, not the place's.
	 */
	private boolean dirty;
	/**
	 * TaskDao neither reads nor writes modified and checked, so they hold only what callers set in
	 * memory.
	 */
	private boolean modified;
	private boolean checked;

	public Location2() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getLocalId() {
		return id;
	}

	public String getRemoteId() {
		return remoteId;
	}

	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocationName() {
		return name;
	}

	public String getDescription() {
		return name;
	}

	public void setDescription(String name) {
		this.name = name;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getTriggerType() {
		return type;
	}

	public long getLocationId() {
		return locationId;
	}

	public void setLocationId(long locationId) {
		this.locationId = locationId;
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
