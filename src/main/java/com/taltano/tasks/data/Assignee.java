/*
 * Plain data holder for one friend, with getters and setters only and no checks. Several accessors
 * share a field, so setting a field under one name overwrites what another name wrote, and numeric
 * fields stay 0 and flags false until set.
 */
package com.taltano.tasks.data;

import android.net.Uri;

/**
 * A sharing friend: a user this user invited (type 1), or who invited this user (status 1), or an
 * accepted friend that tasks can be assigned to. userId (friendId) is the other user's identity,
 * remoteId (invitationId, friendRecordId) the id of the friend record between the two.
 */
public class Assignee {

    private long id;

    private String name;

    private String displayName;

    private String email;

    private String contactId;

    private String userId;

    private String remoteId;

    /**
     * Stored as a string; getPhotoUri parses it on each call, while getPhotoUrl returns it as
     * stored.
     */
    private String photoUri;

    private String phoneNumber;

    private boolean accepted;

    private int status;

    private int type;

    private long updated;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Reads the same field as getUserId; setUserId and setFriendId overwrite each other.
     */
    public String getFriendId() {
        return userId;
    }

    public void setFriendId(String friendId) {
        this.userId = friendId;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    /**
     * Reads remoteId, which setRemoteId, setFriendRecordId and setInvitationId all write; the last
     * call wins.
     */
    public String getFriendRecordId() {
        return remoteId;
    }

    public void setFriendRecordId(String friendRecordId) {
        this.remoteId = friendRecordId;
    }

    /**
     * There is no getInvitationId; read this value back with getRemoteId or getFriendRecordId.
     */
    public void setInvitationId(String invitationId) {
        this.remoteId = invitationId;
    }

    /**
     * A new Uri is parsed on every call; a null string gives null rather than an empty Uri.
     */
    public Uri getPhotoUri() {
        return photoUri != null ? Uri.parse(photoUri) : null;
    }

    public String getPhotoUrl() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    /**
     * Writes the same field as setPhotoUri; UserDO names this value pictureUri.
     */
    public void setPictureUri(String pictureUri) {
        this.photoUri = pictureUri;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }
}
