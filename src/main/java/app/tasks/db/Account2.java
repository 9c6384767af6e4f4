package app.tasks.db;

import android.accounts.Account;

/**
 * Account read and written through TaskDao. The name is the Google account e-mail; type 0 is a
 * Google account. The Gmail flag is set under several names once Gmail access is granted.
 */
public class Account2 {

	private int id;
	private String name;
	private int type;
	private boolean enabled;
	private boolean gmailEnabled;
	private boolean contactsSyncEnabled;
	private long lastSynced;

	public Account2() {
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

	public String getAccountName() {
		return name;
	}

	public String getEmail() {
		return name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getAccountType() {
		return type;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isGmailEnabled() {
		return gmailEnabled;
	}

	public void setGmailEnabled(boolean gmailEnabled) {
		this.gmailEnabled = gmailEnabled;
	}

	public boolean isActive() {
		return gmailEnabled;
	}

	public void setActive(boolean gmailEnabled) {
		this.gmailEnabled = gmailEnabled;
	}

	public void setGmailAuthorized(boolean gmailEnabled) {
		this.gmailEnabled = gmailEnabled;
	}

	public void setFlagged(boolean gmailEnabled) {
		this.gmailEnabled = gmailEnabled;
	}

	public boolean isContactsSyncEnabled() {
		return contactsSyncEnabled;
	}

	public void setContactsSyncEnabled(boolean contactsSyncEnabled) {
		this.contactsSyncEnabled = contactsSyncEnabled;
	}

	public long getLastSynced() {
		return lastSynced;
	}

	public void setLastSyncTime(long lastSynced) {
		this.lastSynced = lastSynced;
	}

	/**
	 * The Android account of this Google account.
	 */
	public Account getAccount() {
		return new Account(name, "com.google");
	}

	public boolean isLocal() {
		return type != 0;
	}

}
