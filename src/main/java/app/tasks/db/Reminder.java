/*
 * Mutable holder of reminder settings: an offset split into hours and minutes, a message, a
 * ringtone string, a repeat count, and a list remote id with an account id. Each setter stores its
 * argument as given, with no range or null checks, and unset fields keep Java defaults of zero or
 * null.
 */
package app.tasks.db;

public class Reminder {

	private int minutes;
	private int hours;
	private String message;
	private String ringtone;
	private int repeatCount;
	/**
	 * Pending sync rows (TaskDao deletions) also carry the remote id of the entity's list and the
	 * account they belong to.
	 */
	private String listRemoteId;
	private int accountId;
	
	public Reminder() {
	}

	/**
	 * Returns zero until setRepeatCount is called, so callers cannot tell "never set" from an
	 * explicit zero.
	 */
	public int getRepeatCount() {
		return repeatCount;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getRingtone() {
		return ringtone;
	}

	public void setRingtone(String ringtone) {
		this.ringtone = ringtone;
	}

	public int getHours() {
		return hours;
	}

	public void setHours(int hours) {
		this.hours = hours;
	}

	public String getListRemoteId() {
		return listRemoteId;
	}

	public void setListRemoteId(String listRemoteId) {
		this.listRemoteId = listRemoteId;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}
}
