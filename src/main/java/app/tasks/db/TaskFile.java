/*
 * A mutable record of one task attachment: task and account ids, name, path and uri strings, a
 * mime type, an int kind, a remote id and sync flags. Several getters and setters share one field,
 * so a write through any alias shows through all of them. Nothing is checked or derived.
 */
package app.tasks.db;

/**
 * File or link attached to a task, read and written through TaskDao. The names of the file, its
 * local path and its uri or link each stand under several names.
 */
public class TaskFile {

	private int id;
	private int taskId;
	private int accountId;
	private String fileName;
	private String path;
	private String uri;
	private String mimeType;
	private int type;
	private String remoteId;
	private int syncState;
	private boolean dirty;
	private boolean shared;

	/**
	 * Leaves every int at 0, every String null and both flags false until a setter runs.
	 */
	public TaskFile() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getName() {
		return fileName;
	}

	public void setName(String fileName) {
		this.fileName = fileName;
	}

	public String getDisplayName() {
		return fileName;
	}

	public void setDisplayName(String fileName) {
		this.fileName = fileName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFilePath() {
		return path;
	}

	public String getLocalPath() {
		return path;
	}

	/**
	 * Reads the path field, not uri, so a value stored with setUri, setLink or setWebViewLink
	 * never shows here.
	 */
	public String getLocalUri() {
		return path;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getLink() {
		return uri;
	}

	public void setLink(String uri) {
		this.uri = uri;
	}

	/**
	 * Overwrites the same uri that getUri and getLink return.
	 */
	public void setWebViewLink(String uri) {
		this.uri = uri;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getFileType() {
		return type;
	}

	public void setFileType(int type) {
		this.type = type;
	}

	/**
	 * Same int as getType and getFileType, with no setter under this name.
	 */
	public int getStorageType() {
		return type;
	}

	public String getRemoteId() {
		return remoteId;
	}

	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	/**
	 * Writes remoteId, so it replaces whatever setRemoteId stored.
	 */
	public void setKey(String remoteId) {
		this.remoteId = remoteId;
	}

	public int getSyncState() {
		return syncState;
	}

	public void setSyncState(int syncState) {
		this.syncState = syncState;
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Independent of syncState; changing either one leaves the other as it was.
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

}
