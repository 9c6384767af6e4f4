/*
 * Shows a multi-select list of people in one of two modes, chosen by the ASSIGNED_PICKER argument.
 * In assignment mode it lists accepted friends from the local assignee cache and returns at most
 * three selected contacts, through an activity result on phones or the FriendSelectionListener on
 * tablets. Otherwise it starts LoadContactsTask, and saving starts SaveFriendsTask, both given
 * this fragment; loadContacts builds invitation candidates and saveFriends stores unselected names
 * as skipped and sends selection changes through DynamoSyncUtils. The arguments bundle must be
 * set, and onAttach and onViewCreated must run before the lists are used.
 */
package com.taltano.tasks.aws;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.taltano.tasks.R;
import com.taltano.tasks.TasksApplication;
import com.taltano.tasks.calendar.CalendarContactFinder;
import com.taltano.tasks.data.Assignee;
import com.taltano.tasks.data.Contact;
import com.taltano.tasks.task.FriendSelectionListener;
import com.taltano.tasks.util.ContactLookup;
import com.taltano.tasks.util.FriendLimitDialog;
import com.taltano.tasks.view.ContactListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.tasks.db.TaskContact;
import app.tasks.db.TaskDao;

public class FriendsPicker extends ListFragment {

    //This fragment is both the People Picker in the Friends Activity
    //and the Assignment List, in the editing activity

    LinearLayout mLoadingContactsLayout;

    /**
     * Set in onAttach; mContext holds the application context rather than the activity.
     */
    Activity mActivity;
    Context mContext;
    private boolean mIsTablet;

    /**
     * Built in onViewCreated, so loadContacts and saveFriends work only after the view exists.
     */
    private DynamoSyncUtils mDynamoSyncUtils;

    /**
     * Stays null if getListView returned null, and each save path checks for that.
     */
    ContactListAdapter mContactAdapter;

    private ListView listView;
    private LinearLayout mEmptyView;
    private Button mSendInvites;
    /**
     * Contacts currently listed; the save routines map the adapter's selected names back to
     * Contact objects by scanning this list.
     */
    List<Contact> allContacts = new ArrayList<Contact>();

    /**
     * Used only on tablets, where saveAssignedToTask calls it after popping the back stack, so it
     * must be set before saving there.
     */
    private FriendSelectionListener mFriendSelector;

    public void setFriendSelector(FriendSelectionListener listener) {
        mFriendSelector = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        // A missing IS_TABLET key gives phone behaviour.
        mIsTablet = arguments.getBoolean("IS_TABLET", false);

        setHasOptionsMenu(true);

        // This local hides the field and needs the host to be an AppCompatActivity with a support
        // action bar already installed.
        AppCompatActivity mActivity = (AppCompatActivity)this.mActivity;

        //Assignment mode
        if ((arguments.getBoolean("ASSIGNED_PICKER", false))) {
            mActivity.getSupportActionBar().setTitle("Assign People");
            // On phones the picker fills its own activity, so Up is enabled and handled in
            // onOptionsItemSelected by finishing it.
            if (!mIsTablet) {
                mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                mActivity.getSupportActionBar().setHomeButtonEnabled(true);
            }
        } else {
            mActivity.getSupportActionBar().setTitle("Select People");
        }
    }

    /**
     * Runs before onViewCreated and onActivityCreated, which both rely on the activity and context
     * stored here.
     */
    @Override
    public void onAttach(Activity activity) {
        Log.v("TASKARY", "FriendsPicker.onAttach()");
        super.onAttach(activity);
        mActivity = activity;
        mContext = activity.getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears whatever the host contributed, so only the editing menu items appear.
        menu.clear();
        inflater.inflate(R.menu.editing_menu, menu);

        //hide the delete button
        MenuItem delete = menu.findItem(R.id.delete_button);
        delete.setVisible(false);
        MenuItem cancel = menu.findItem(R.id.cancel_button);
        boolean assignPicker = getArguments().getBoolean("ASSIGNED_PICKER",false);
        // On phones in assignment mode the Up button already finishes the activity, so cancel is
        // hidden.
        if ((assignPicker) && (!mIsTablet)) {
            cancel.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)    {

        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                mActivity.finish();
                break;
            case R.id.cancel_button:
                // On tablets the picker is popped off the fragment back stack instead of closing
                // the host activity.
                if (mIsTablet) {
                    getFragmentManager().popBackStackImmediate();
                } else {
                    mActivity.finish();
                }
                break;
            case R.id.save_button:
                //Check to see if we're assigning people or just setting up people
                boolean assignPicker = getArguments().getBoolean("ASSIGNED_PICKER",false);
                // Assignment saving runs directly, while the invite save goes through
                // SaveFriendsTask since saveFriends must not run on the main thread.
                if (assignPicker) {
                    saveAssignedToTask();
                } else {
                    SaveFriendsTask mSaveTask = new SaveFriendsTask(this);
                    mSaveTask.execute(new Void[]{null});
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }



    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.friend_picker, container, false);

        mLoadingContactsLayout = rootView.findViewById(R.id.loading_contacts_layout);

        //hide the description text if we are in assignment mode
        boolean assignPicker = getArguments().getBoolean("ASSIGNED_PICKER",false);
        if (assignPicker) {
            LinearLayout descLayout = rootView.findViewById(R.id.description_layout);
            descLayout.setVisibility(View.GONE);
        }

        mEmptyView = rootView.findViewById(R.id.empty);
        mSendInvites = rootView.findViewById(R.id.invite_button);

        mSendInvites.setOnClickListener(new InviteClickListener(this));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The identity is null if COGNITO_IDENTITY was never stored, and is passed to
        // DynamoSyncUtils as is.
        SharedPreferences settings = mActivity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        String identityId = settings.getString("COGNITO_IDENTITY", null);

        Log.v("TASKARY", "FriendsPicker.onViewCreated()");
        mDynamoSyncUtils = new DynamoSyncUtils(mContext, identityId, (TasksApplication)(mActivity.getApplication()));

        // Multiple choice lets several people be checked at once; the empty view shows whenever
        // the adapter has no rows.
        int choiceMode = ListView.CHOICE_MODE_MULTIPLE;

        listView = getListView();
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(choiceMode);
        listView.setEmptyView(mEmptyView);

        if (mActivity!= null) {
            boolean darkMode = settings.getString("CURRENT_THEME", "LIGHT").equals("DARK");
            if (listView!=null) {
                // The adapter starts on allContacts, which is empty at this point; assignment mode
                // then replaces the list through setContacts.
                mContactAdapter = new ContactListAdapter(mContext, getListView(), allContacts, darkMode);
            }
            setListAdapter(mContactAdapter);
        }

        boolean assignPicker = getArguments().getBoolean("ASSIGNED_PICKER",false);
        // Assignment mode reads only the local cache, so it loads synchronously and hides the
        // loading layout at once; invite mode hands off to LoadContactsTask.
        if (assignPicker) {
            allContacts = loadFriends();
            if (mContactAdapter!=null) {
                mContactAdapter.setContacts(allContacts, true);
            }

            if (allContacts.size()==0) {
                //Empty pickers are now caught by the ListView mEmptyView
            }
            mLoadingContactsLayout.setVisibility(View.GONE);
        } else {
            LoadContactsTask loader = new LoadContactsTask(this);
            loader.execute(new String[]{null});
        }
    }

    //Return only the friends that have accepted the invitation
    private List<Contact> loadFriends() {

        TaskDao db = TaskDao.getInstance(mContext);
        List<Assignee> cachedContacts = db.getAssignees();
        List<Contact> contacts = new ArrayList<Contact>();

        for (Assignee assignee : cachedContacts) {
            Contact friend = new Contact();
            // The position is the assignee's database id cast to int, not the contact's index in
            // the returned list.
            friend.setPosition((int)assignee.getId());
            friend.setName(assignee.getDisplayName());
            friend.setName(assignee.getName());
            friend.setPhotoUri(assignee.getPhotoUri());
            if (assignee.isAccepted()) {
            contacts.add(friend);
            }
            Log.v("TASKARY", assignee.getName() + ", Accepted: " + assignee.isAccepted());
        }
        db.close();
        return contacts;
    }

    private List<TaskContact> loadFakeFriends() {
        List<TaskContact> contacts = new ArrayList<TaskContact>();

        Contact contact = CalendarContactFinder.findContact(mContext, "friend.one@sample.example");
        TaskContact lookup = ContactLookup.lookupContact(mContext, contact.getName());
        Contact cont = CalendarContactFinder.findContact(mContext, "friend.two@sample.example");
        TaskContact lookup2 = ContactLookup.lookupContact(mContext, cont.getName());
        Contact cont3 = CalendarContactFinder.findContact(mContext, "friend.three@sample.example");
        TaskContact lookup3 = ContactLookup.lookupContact(mContext, cont3.getName());
        Contact cont4 = CalendarContactFinder.findContact(mContext, "friend.four@sample.example");
        TaskContact lookup4 = ContactLookup.lookupContact(mContext, cont4.getName());

        lookup.setPhotoUri(ContactLookup.getPhotoUri(lookup.getContactId()));
        lookup2.setPhotoUri(ContactLookup.getPhotoUri(lookup2.getContactId()));
        lookup3.setPhotoUri(ContactLookup.getPhotoUri(lookup3.getContactId()));
        lookup4.setPhotoUri(ContactLookup.getPhotoUri(lookup4.getContactId()));

        contacts.add(lookup);
        contacts.add(lookup2);
        contacts.add(lookup3);
        contacts.add(lookup4);

        return contacts;
    }

    //Skipped contacts are not filtered out here
    final List<Contact> loadContacts() {
        // Unlike ContactUtil.loadContacts, only accepted incoming invitations are cached here, and
        // only a pending outgoing invitation excludes a contact. Example: a contact u2 with one
        // accepted outgoing invitation and no incoming one leaves accepted and isInvitation false,
        // so u2 is listed.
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
            for (FriendDO invite : invitations) {
                // When several incoming invitations match, any accepted one marks the contact
                // accepted and the last unaccepted one stays attached.
                if (invite.getUserId().equals(contact.getRemoteId())) {
                    if (invite.isAccepted()) {
                        //cache accepted received invitations
                        Assignee cached = db.getAssigneeByUserId(invite.getUserId());
                        // Rows are only added, never refreshed, and only when loadUser returns a
                        // user; a missing user leaves the invitation uncached until a later call.
                        if (cached == null) {
                            Log.v("TASKARY", "Adding received invitation: " + contact.getName());
                            Assignee cache = new Assignee();
                            cache.setDisplayName(contact.getName());
                            cache.setEmail(contact.getEmail());
                            cache.setInvitationId(invite.getId());
                            cache.setUserId(invite.getUserId());
                            cache.setAccepted(true);

                            //load the user from the server to get the picture URI for the cache
                            UserDO user = mDynamoSyncUtils.loadUser(invite.getUserId());
                            if (user!=null) {
                                cache.setPhotoUri(user.getPictureUri());
                                cache.setUpdated(invite.getUpdated());
                                db.addAssignee(cache);
                            }
                        }
                        // Set even when a cache row already existed, so a contact with an accepted
                        // incoming invitation is always left out.
                        accepted = true;
                    } else {
                        //attach invitations that we've received but haven't accepted yet
                        contact.setFriend(invite);
                    }
                }
            }

            boolean isInvitation = false;
            for (FriendDO invite : sentInvites) {
                if (invite.getFriendId().equals(contact.getRemoteId())) {
                    //if this contact was invited and still pending, then don't include in the list
                    if (!invite.isAccepted()) {
                        isInvitation = true;
                    }
                }

                //cache sent invitations, accepted or not
                Assignee cached = db.getAssigneeByUserId(invite.getFriendId());
                // The cache lookup runs for every outgoing invitation, but a row is created only
                // for the one addressed to this contact, stored with type 1.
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

            //Add contact as long as we have NOT yet accepted it as a friend  AND we've NOT invited them
            if (!accepted) {
                Log.v("TASKARY", contact.getEmail() + " is not accepted");
                //if we've already sent the invitation, don't include
                if (!isInvitation)  {
                    contacts.add(contact);
                }
            }
        }
        db.close();
        return contacts;
    }

    final void saveFriends() {
        //NOTE: Do NOT call this method on the main thread.
        getListView().getCheckedItemPositions();

        List<Contact> accepted = new ArrayList<Contact>();
        // Without an adapter nothing is saved, not even the skipped names.
        if (mContactAdapter!=null) {
            // Selection is by display name, so two contacts sharing a name are selected or skipped
            // together.
            List<String> selectedItems = mContactAdapter.getSelectedItems();

            //place the friends that were selected to send a friend request
            for (String selected : selectedItems) {
                // Example: contacts A, B and C with only A selected give accepted [A] with
                // favorite true and, further down, skipped {B, C}.
                for (Contact contact : allContacts) {
                    if (selected.equals(contact.getName()))  {
                        contact.setFavorite(true);
                        accepted.add(contact);
                    }
                }
            }

            //Remove any contacts that were previously accepted as friends but we unselected them
            List<Contact> removed = new ArrayList<Contact>();

            for (Contact contact : allContacts) {
                boolean found = false;
                for (String selected : selectedItems) {
                    if (selected.equals(contact.getName()))  {
                        found = true;
                    }
                }

                //if the contact was previously accepted (so we have the FriendDO attached to it) we
                //now want to mark it as unaccepted
                if ((!found) && (contact.getFriend() != null) && (contact.getFriend().isAccepted())) {
                    contact.setFavorite(false);
                    removed.add(contact);
                }
            }

            //persist the unselected contacts as skipped
            Set<String> skipped = new HashSet<String>();

            // Unlike removed, this set takes every unselected name, whether or not a FriendDO is
            // attached.
            for (Contact contact : allContacts) {
                boolean found = false;
                for (String selected : selectedItems) {
                    if (selected.equals(contact.getName()))  {
                        found=true;
                    }
                }
                if (!found) {
                    skipped.add(contact.getName());
                }
            }
            SharedPreferences settings = mActivity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // The whole set is replaced, so a name skipped earlier but selected now is no longer
            // skipped; ContactUtil.loadContacts(true) filters on these names.
            editor.putStringSet("SKIPPED_CONTACTS", skipped);
            // commit writes synchronously, so the skipped names are stored before either remote
            // save starts.
            editor.commit();

            // Accepted contacts go out with favorite true and removed ones with favorite false.
            mDynamoSyncUtils.saveFriends(accepted);
            mDynamoSyncUtils.saveFriends(removed);
        }

    }

    private void saveAssignedToTask() {
        ArrayList<Parcelable> selectedFriends = new ArrayList<Parcelable>();
        Intent finishIntent = new Intent();
        if (mContactAdapter!=null) {
            List<String> selectedItems = mContactAdapter.getSelectedItems();

            //at most 3 people can be assigned
            if (selectedItems.size() > 3) {
                FriendLimitDialog dialog = new FriendLimitDialog(mActivity, mContext);
                dialog.show();
                return;
            }

            //Add the Contact objects that we matched to the selected screen names
            for (String selected : selectedItems) {
                for (Contact contact : allContacts) {
                    if (selected.equals(contact.getName()))  {
                        selectedFriends.add(contact);
                    }
                }
            }

            Bundle result = new Bundle();
            result.putParcelableArrayList("SELECTED_FRIENDS", selectedFriends);
            finishIntent.putExtra("BUNDLE", result);
        }

        // Without an adapter, the phone result is RESULT_OK with no BUNDLE extra and the tablet
        // listener gets an empty list.
        if (mIsTablet) {
            // popBackStackImmediate finishes the pop synchronously, before the listener receives
            // the selection.
            getFragmentManager().popBackStackImmediate();
            mFriendSelector.onFriendsSelected(selectedFriends);
        } else {
            mActivity.setResult(Activity.RESULT_OK, finishIntent);
            mActivity.finish();
        }
    }
}
