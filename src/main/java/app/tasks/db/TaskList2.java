package app.tasks.db;

/**
 * Task list read and written through TaskDao. Name and title are one field. The drawer rows of
 * TaskListAdapter5 are lists too, with type, action id, icon and count set.
 */
public class TaskList2 {

	private int id;
	private String name;
	private int accountId;
	private String remoteId;
	private String etag;
	private int color;
	private boolean defaultList;
	private boolean inbox;
	private boolean showProgress;
	private boolean synced;
	private boolean syncEnabled;
	private boolean visible;
	private boolean dirty;
	private long updated;
	private boolean system;
	private boolean special;
	private boolean archived;
	private boolean priority;
	private boolean scheduled;
	private boolean textColor;
	private String author;
	private int type;
	private int actionId;
	private int iconResId;
	private int count;

	public TaskList2() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return name;
	}

	public void setTitle(String name) {
		this.name = name;
	}

	public String getListName() {
		return name;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public String getRemoteId() {
		return remoteId;
	}

	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	public String getGtasksId() {
		return remoteId;
	}

	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isDefault() {
		return defaultList;
	}

	public void setDefault(boolean defaultList) {
		this.defaultList = defaultList;
	}

	public boolean isDefaultList() {
		return defaultList;
	}

	public boolean isInbox() {
		return inbox;
	}

	public void setInbox(boolean inbox) {
		this.inbox = inbox;
	}

	public boolean isShowProgress() {
		return showProgress;
	}

	public boolean getShowProgress() {
		return showProgress;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	public boolean isSynced() {
		return synced;
	}

	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setActive(boolean visible) {
		this.visible = visible;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void setUpdated(boolean dirty) {
		this.dirty = dirty;
	}

	public long getUpdated() {
		return updated;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public boolean isSystemList() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public boolean isSpecial() {
		return special;
	}

	public void setSpecial(boolean special) {
		this.special = special;
	}

	public boolean isArchived() {
		return archived;
	}

	public boolean isPriority() {
		return priority;
	}

	public void setPriority(boolean priority) {
		this.priority = priority;
	}

	public boolean isScheduled() {
		return scheduled;
	}

	public boolean isTextColor() {
		return textColor;
	}

	public String getAuthor() {
		return author;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getActionId() {
		return actionId;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
	}

	public int getIconResId() {
		return iconResId;
	}

	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * A list without a color of its own is drawn in the theme color.
	 */
	public boolean usesThemeColor() {
		return color == 0;
	}

	public boolean hasNoColor() {
		return color == 0;
	}

}
