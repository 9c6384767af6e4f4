package app.tasks.db;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Class TaskContact.
 */
public class TaskContact implements Parcelable {
	
	private int localId;
	
	private String contactId;
	
	private String name;
	
	private String email;
	
	private String remoteId;
	
	private Uri photoUri;
	
	private int taskId;
	
	private int sortOrder;
	
	private String accountName;
	
	public String getAccountName() {
		return accountName;
	}

	private boolean dirty;
	
	private boolean synced;
	

	/**
	 * Instantiates a new contact.
	 */
	public TaskContact() {}
	
	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @return the photoUri
	 */
	public Uri getPhotoUri() {
		return photoUri;
	}

	/**
	 * @return the dirty flag
	 */
	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * @return the synced flag
	 */
	public boolean isSynced() {
		return synced;
	}

	/**
	 * @param synced the synced flag to set
	 */
	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	/**
	 * @return the taskId
	 */
	public int getTaskId() {
		return taskId;
	}

	/**
	 * @param taskId the taskId to set
	 */
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Contact{" +
				"id='" + contactId + '\'' +
				", name='" + name + '\'' +
				", remoteId='" + remoteId + '\'' +
				", dirty=" + dirty +
				", taskId=" + taskId +
				'}';
	}

	/**
	 * No file descriptors are written into the parcel.
	 */
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	public void writeToParcel(Parcel out, int flags) {
		// Only four values cross the parcel: contactId, name, photo URI and localId. Email,
		// remoteId, taskId, sortOrder, accountName, dirty and synced come back at their defaults.
		String uriString = "n"; // marker for no photo
		
		if (photoUri != null)
			uriString = photoUri.toString();
		
		// The order here must match the indexes read in TaskContact(Parcel).
		out.writeStringArray(new String[] {
				this.contactId,
				this.name,
				uriString,
				Integer.toString(this.localId)
		});
	}

	public static final Parcelable.Creator CREATOR
		= new Parcelable.Creator() {
	
		@Override
		public TaskContact createFromParcel(Parcel in) {
			return new TaskContact(in);
		}

		@Override
		public TaskContact[] newArray(int size) {
			return new TaskContact[size];
		}
		
	};
	
	public TaskContact(Parcel in) {
		// Size 4 must equal the length of the array written in writeToParcel.
		String[] data = new String[4];
		
		in.readStringArray(data);
		
		this.contactId = data[0];
		this.name = data[1];
		// localId travels as text and is parsed back. Text that is not a number throws here.
		this.localId = Integer.parseInt(data[3]);
		
		// A stored photo URI whose text is exactly "n" reads back as no photo.
		if (!data[2].equals("n")) {
			// contact had a photo
			this.photoUri = Uri.parse(data[2]);
		}
	}

	/**
	 * @param remoteId the remoteId to set
	 */
	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	/**
	 * @return the remoteId
	 */
	public String getRemoteId() {
		return remoteId;
	}
	
	/**
	 * @return the id
	 */
	public String getContactId() {
		return contactId;
	}

	/**
	 * @param id the id to set
	 */
	public void setContactId(String id) {
		this.contactId = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	public int getLocalId() {
		return this.localId;
	}

	public void setLocalId(int localId) {
		this.localId = localId;
	}
	
	public void setAccountName(String name) {
		this.accountName = name;
	}
	
	public int getSortOrder() {
		return this.sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setPhotoUri(Uri uri) {
		this.photoUri = uri;
	}

}
