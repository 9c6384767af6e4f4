package com.taltano.tasks.aws;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * Sends the picker's friend requests off the main thread, then closes the picker.
 */
class SaveFriendsTask extends AsyncTask<Void, Void, Void> {

    private final FriendsPicker mPicker;

    SaveFriendsTask(FriendsPicker picker) {
        mPicker = picker;
    }

    @Override
    protected Void doInBackground(Void... params) {
        mPicker.saveFriends();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        mPicker.mActivity.setResult(Activity.RESULT_OK);
        mPicker.mActivity.finish();
    }
}
