package com.taltano.tasks.task;

import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Receives the friends picked in FriendsPicker.
 */
public interface FriendSelectionListener {

    void onFriendsSelected(ArrayList<Parcelable> friends);
}
