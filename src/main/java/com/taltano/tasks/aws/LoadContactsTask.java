/*
 * loadContacts runs on a background thread; back on the main thread its list replaces the picker's
 * allContacts, goes to the adapter when one exists, and the loading view is hidden.
 */
package com.taltano.tasks.aws;

import android.os.AsyncTask;
import android.view.View;

import com.taltano.tasks.data.Contact;

import java.util.List;

/**
 * Loads the picker's contacts (registered users among the phone's contacts) off the main thread.
 */
class LoadContactsTask extends AsyncTask<String, Void, List<Contact>> {

    private final FriendsPicker mPicker;

    LoadContactsTask(FriendsPicker picker) {
        mPicker = picker;
    }

    @Override
    protected List<Contact> doInBackground(String... params) {
        return mPicker.loadContacts();
    }

    @Override
    protected void onPostExecute(List<Contact> contacts) {
        mPicker.allContacts = contacts;
        // The adapter may not exist yet; the list is still kept in allContacts.
        if (mPicker.mContactAdapter != null) {
            mPicker.mContactAdapter.setContacts(contacts, false);
        }
        mPicker.mLoadingContactsLayout.setVisibility(View.GONE);
    }
}
