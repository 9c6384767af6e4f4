/*
 * Backs a multiple-choice ListView with Contact rows and reads the selection back from the list
 * view's checked positions, because the adapter keeps no check state of its own. setContacts swaps
 * the data and clears every check, so checked positions never carry over onto a different list.
 */
package com.taltano.tasks.view;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.taltano.tasks.R;
import com.taltano.tasks.data.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the friend picker, checked in the list view (multiple choice): friends by name, other
 * contacts by name and e-mail. The selection is the names of the checked rows.
 */
public class ContactListAdapter extends BaseAdapter {

    private final Context mContext;
    private final ListView mListView;
    private final boolean mDarkMode;
    private List<Contact> mContacts;
    /**
     * Set only by setContacts, so it is false until then, and the list passed to the constructor
     * shows e-mails wherever they exist.
     */
    private boolean mFriends;

    public ContactListAdapter(Context context, ListView listView, List<Contact> contacts, boolean darkMode) {
        mContext = context;
        mListView = listView;
        mContacts = contacts;
        mDarkMode = darkMode;
    }

    public void setContacts(List<Contact> contacts, boolean friends) {
        mContacts = contacts;
        mFriends = friends;
        mListView.clearChoices();
        notifyDataSetChanged();
    }

    public List<String> getSelectedItems() {
        List<String> selected = new ArrayList<String>();
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        // Walks the adapter positions and asks the sparse array for each one; positions that were
        // never checked read false.
        for (int i = 0; i < mContacts.size(); i++) {
            if (checked.get(i)) {
                selected.add(mContacts.get(i).getName());
            }
        }
        return selected;
    }

    @Override
    public int getCount() {
        return mContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not stay the same across setContacts.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as is, and the list view sets their checked state from its own
        // choices.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.contact_picker_row, parent, false));
        Contact contact = mContacts.get(position);
        // A non-friend contact that has an e-mail shows two lines, the name, a newline and then
        // the e-mail; friends and contacts without an e-mail show the name alone.
        row.setText(mFriends || contact.getEmail() == null ? contact.getName() : contact.getName() + "\n" + contact.getEmail());
        row.setTextColor(mDarkMode ? Color.WHITE : Color.BLACK);
        return row;
    }
}
