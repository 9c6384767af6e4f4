/*
 * Holds one person's contact details together with task, sync and ordering fields, and can be
 * passed between Android components as a Parcelable. Only four fields survive parcelling: the
 * constructor that takes a Parcel reads back exactly what writeToParcel writes, in the same order.
 */
package com.taltano.tasks.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.taltano.tasks.aws.FriendDO;

public class Contact implements Parcelable {

    private String contactId;

    private String name;

    private String phoneNumber;

    private String email;

    private boolean favorite;

    private int position;

    private Uri photoUri;

    private boolean dirty;

    private String remoteId;

    private int priority;

    private int taskId;

    private FriendDO friend;

    private long timestamp;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public FriendDO getFriend() {
        return friend;
    }

    public void setFriend(FriendDO friend) {
        this.friend = friend;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Contact() {}

    public Contact(Parcel in) {
        // n is a placeholder for a null string
        String[] strings = new String[4];
        // The array must have length four and match the write order: 0 is the id, 1 the name, 2
        // the photo URI text, 3 the position. Every field not in this array (phone, email,
        // favorite, dirty, remoteId, priority, taskId, friend, timestamp) comes back at its Java
        // default, such as null, false or 0.
        in.readStringArray(strings);
        this.contactId = strings[0];
        this.name = strings[1];
        // Position travels as decimal text, so a position of 7 is written as "7" and parsed back
        // to 7.
        this.position = Integer.parseInt(strings[3]);
        if (!strings[2].equals("n")) {
            this.photoUri = Uri.parse(strings[2]);
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Every value is flattened to a string so that one string array carries the whole record.
     * Position is converted with Integer.toString to match the parseInt on the reading side.
     */
    public void writeToParcel(Parcel dest, int flags) {
        // n is a placeholder for a null string
        String stringUri = "n";
        if (photoUri != null) {
            stringUri = photoUri.toString();            
        }
        dest.writeStringArray(new String[]
            {this.contactId, 
             this.name,
             stringUri, 
             Integer.toString(this.position)});
    }

    /**
     * Android finds this public static CREATOR field by reflection when it rebuilds a Contact from
     * a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new ContactCreator();

    @Override
    public String toString() {
        // Only the id, name, remoteId, dirty and taskId appear here, so phone, email and photo
        // never reach log output built from this string.
        return "Contact{" +
                "id='" + contactId + '\'' +
                ", name='" + name + '\'' +
                ", remoteId='" + remoteId + '\'' +
                ", dirty=" + dirty +
                ", taskId=" + taskId +
                '}';
    }
}
