/*
 * Shows the invitations stored in the local database as a multi-choice list, with an empty-state
 * text view when there are none. The fragment keeps its host activity from onAttach and reads the
 * IS_TABLET argument in onCreate. That flag decides whether it sets up the action bar's up button
 * and title itself. The list is reloaded from TaskDao each time the fragment resumes. A
 * find-friends button hands control to FindFriendsClickListener; when a result with request code
 * SIGNUP_TASKARY returns and an account now exists, the list is loaded again.
 */
package com.taltano.tasks.aws;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.taltano.tasks.R;
import com.taltano.tasks.data.Assignee;
import com.taltano.tasks.view.InvitesAdapter;

import java.util.List;

import app.tasks.db.Account2;
import app.tasks.db.TaskDao;

public class InvitationsFragment extends ListFragment {

    /**
     * Set in onAttach; onCreate, onViewCreated, onResume and loadInvitations all read it, so they
     * depend on attach having run first.
     */
    private Activity mActivity;
    /**
     * Stays false unless the IS_TABLET argument is true; when it is true, the action bar is left
     * to the host.
     */
    private boolean mIsTablet;
    Context mContext;
    private TextView mEmptyView;
    /**
     * Request code matched in onActivityResult to recognise the return from the sign-up flow.
     */
    private static final int SIGNUP_TASKARY = 1001;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mContext = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIsTablet = getArguments().getBoolean("IS_TABLET",false);
        }

        // On phones this fragment owns the screen, so it enables up navigation itself; the null
        // checks skip hosts without a support action bar.
        if (!mIsTablet) {
            AppCompatActivity activity = (AppCompatActivity) mActivity;
            if (activity != null && activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                activity.getSupportActionBar().setHomeButtonEnabled(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.invitations, container, false);
        mEmptyView = view.findViewById(R.id.empty);

        LinearLayout findFriendsButton = view.findViewById(R.id.find_friends_button);
        findFriendsButton.setOnClickListener(new FindFriendsClickListener(this));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        Log.v("TASKARY","InvitationsFragment.onViewCreated()");

        SharedPreferences prefs = mActivity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        // getListView needs the view returned by onCreateView, which is why the list is configured
        // here instead of in onCreateView.
        ListView list = getListView();
        list.setItemsCanFocus(false);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The ListView shows this view on its own whenever the adapter is null or empty.
        list.setEmptyView(mEmptyView);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) mActivity;

        if (!mIsTablet && activity != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(getString(R.string.sharing));
        }
        // Loading on every resume re-reads the database, so invitations stored while the fragment
        // was in the background appear.
        loadInvitations();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SIGNUP_TASKARY) {
            // refresh if logged in
            TaskDao db = TaskDao.getInstance(mContext);
            // The account is read only to tell whether sign-up succeeded; with no account there is
            // nothing to reload.
            Account2 account = db.getAccount();
            db.close();

            if (account != null) {
                loadInvitations();
            }
        }
    }

    private void loadInvitations() {
        TaskDao db = TaskDao.getInstance(mContext);
        List<Assignee> invitations = db.getInvitations();
        // A non-empty result updates the existing InvitesAdapter in place if there is one, or
        // installs a new adapter on the first load.
        if (invitations.size() > 0) {
            if (getListAdapter() != null) {
                // The cast holds because loadInvitations is the only code shown that sets this
                // fragment's list adapter.
                InvitesAdapter d = (InvitesAdapter) getListAdapter();
                d.setInvitations(invitations);
            } else {
                setListAdapter(new InvitesAdapter(mActivity, mContext, invitations));
            }

        } else {
            if (getListAdapter() != null) {
                // Dropping the adapter on an empty result makes the list fall back to mEmptyView
                // with the message set below.
                setListAdapter(null);
            }
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.setText("No invitations received");
        }
        db.close();
    }
}
