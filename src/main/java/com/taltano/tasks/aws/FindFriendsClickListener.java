/*
 * Starts FriendPickerActivity from the given fragment's activity without asking for a result, so
 * the fragment is not told whether friends were added.
 */
package com.taltano.tasks.aws;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Opens the friend picker.
 */
class FindFriendsClickListener implements View.OnClickListener {

    private final Fragment mFragment;

    FindFriendsClickListener(Fragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void onClick(View view) {
        mFragment.startActivity(new Intent(mFragment.getActivity(), FriendPickerActivity.class));
    }
}
