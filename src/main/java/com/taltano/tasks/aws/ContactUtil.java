/*
 * Builds the list of registered contacts that can still be offered a friend invitation, and caches
 * matching invitations as assignee rows in the local TaskDao as it goes. The constructor reads the
 * COGNITO_IDENTITY value and the skipped-contact names from the SETTINGS preferences and builds a
 * DynamoSyncUtils from them. loadContacts then fetches registered contacts plus incoming and
 * outgoing invitations through it, and filters the contacts against those invitations and,
 * optionally, the skipped names. The skipped set is read only once, so names skipped after
 * construction are not seen by this instance.
 */
package com.taltano.tasks.aws;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.taltano.tasks.TasksApplication;
import com.taltano.tasks.data.Assignee;
import com.taltano.tasks.data.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.tasks.db.TaskDao;

public class ContactUtil {

    private DynamoSyncUtils mDynamoSyncUtils;
    private Context mContext;
    private Activity mActivity;
    /**
     * Display names the user chose to skip; null when SKIPPED_CONTACTS has never been saved, which
     * loadContacts treats as nothing skipped.
     */
    private Set<String> mSkippedContacts;

    /**
     * The activity supplies the preferences and must have a TasksApplication as its application,
     * otherwise the cast throws ClassCastException; the identity passed on is null when
     * COGNITO_IDENTITY is unset.
     */
    public ContactUtil(Context context, Activity activity) {
        mContext = context;
        mActivity = activity;
        SharedPreferences settings = mActivity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        String identityId = settings.getString("COGNITO_IDENTITY", null);
        mSkippedContacts = settings.getStringSet("SKIPPED_CONTACTS",null);

        mDynamoSyncUtils = new DynamoSyncUtils(
                mContext,
                identityId,
                (TasksApplication) mActivity.getApplication());

    }

    /**
     * Keeps a contact, in registered-list order, only when no incoming invitation from it is
     * accepted, no outgoing invitation to it exists in any state, and, with excludeSkipped, its
     * name is not skipped. Example: a contact u1 whose only invitation is an unaccepted incoming
     * one is kept with that invitation attached via setFriend; once it is accepted, u1 is dropped.
     */
    public List<Contact> loadContacts(boolean excludeSkipped) {
        List<Contact> contacts = new ArrayList<Contact>();

        List<Contact> localFriends = mDynamoSyncUtils.getRegisteredContacts();

        //get invitations that we have sent and got
        List<FriendDO> invitations = mDynamoSyncUtils.getInvitations(); //incoming
        List<FriendDO> sentInvites = mDynamoSyncUtils.getSentInvitations(); //outgoing

        Log.v("TASKARY", "Got " + invitations.size() + " invitations..");
        Log.v("TASKARY", "Got " + sentInvites.size() + " sent invitations");
        Log.v("TASKARY", "Got " + localFriends + " registered contacts");

        //Cache the invitations in the local database
        TaskDao db = TaskDao.getInstance(mContext);

        for (Contact contact : localFriends) {
            boolean accepted = false;
            // Incoming invitations match on the sender's user id; if several match, any accepted
            // one sets accepted and the last unaccepted one stays attached.
            for (FriendDO invite : invitations) {
                if (invite.getUserId().equals(contact.getRemoteId())) {
                    if (invite.isAccepted()) {
                        accepted = true;
                    } else {
                        contact.setFriend(invite);
                    }

                    //update the cache
                    Assignee cached = db.getAssigneeByUserId(invite.getUserId());
                    // A row is only created when none exists for that user id, and only written
                    // when loadUser returns a user, so a failed lookup leaves no row and the next
                    // call tries again.
                    if (cached == null) {
                        Log.v("TASKARY", "Adding received invitation: " + contact.getName());
                        Assignee cache = new Assignee();
                        cache.setDisplayName(contact.getName());
                        cache.setEmail(contact.getEmail());
                        cache.setInvitationId(invite.getId());
                        cache.setUserId(invite.getUserId());
                        cache.setAccepted(invite.isAccepted());

                        //load the user from the server to get the picture URI for the cache
                        UserDO user = mDynamoSyncUtils.loadUser(invite.getUserId());
                        if (user!=null) {
                            cache.setPhotoUri(user.getPictureUri());
                            cache.setUpdated(invite.getUpdated());
                            db.addAssignee(cache);
                        }
                    }
                }
            }

            boolean isInvitation = false;
            for (FriendDO invite : sentInvites) {
                if (invite.getFriendId().equals(contact.getRemoteId())) {
                    isInvitation = true;
                }

                //update the cache with the invitations sent to this contact
                Assignee cached = db.getAssigneeByUserId(invite.getFriendId());
                // Sent invitations are cached with type 1 and the friend's id as user id, under
                // the same only-if-missing and user-found rules as received ones.
                if (cached == null && invite.getFriendId().equals(contact.getRemoteId())) {
                    Log.v("TASKARY", "Adding sent invitation: " + contact.getName());
                    Assignee cache = new Assignee();
                    cache.setDisplayName(contact.getName());
                    cache.setEmail(contact.getEmail());
                    cache.setInvitationId(invite.getId());
                    cache.setUserId(invite.getFriendId());
                    cache.setAccepted(invite.isAccepted());
                    cache.setType(1);

                    //load the user from the server to get the picture URI for the cache
                    UserDO user = mDynamoSyncUtils.loadUser(invite.getFriendId());
                    if (user!=null) {
                        cache.setPhotoUri(user.getPictureUri());
                        cache.setUpdated(invite.getUpdated());
                        db.addAssignee(cache);
                    }
                }
            }

            //check whether this contact was skipped by the user before
            boolean isSkipped = false;
            // Matching is by display name, so every contact sharing a skipped name is treated as
            // skipped.
            if (mSkippedContacts!=null) {
                for (String displayName : mSkippedContacts) {
                    if (displayName.equals(contact.getName())) {
                        isSkipped = true;
                    }
                }
            }
            //Add contacts that are not accepted yet
            if (!accepted) {
                Log.v("TASKARY", contact.getEmail() + " is not accepted");
                //if we've already sent the invitation, don't include
                if (!isInvitation)  {
                    if (excludeSkipped) {
                        //leave out contacts that the user skipped before
                        if (!isSkipped) {
                            contacts.add(contact);
                        }
                    } else {
                        contacts.add(contact);
                    }
                }
            }
        }
        db.close();
        return contacts;
    }
}
