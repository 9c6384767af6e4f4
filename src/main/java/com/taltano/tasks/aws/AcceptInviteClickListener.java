/*
 * A tap on accept runs the fragment's acceptInvite on a background thread, then on the main thread
 * reports RESULT_OK to the hosting activity and finishes it.
 */
package com.taltano.tasks.aws;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

/**
 * Accepts the shown invitation off the main thread, then closes the screen.
 */
class AcceptInviteClickListener implements View.OnClickListener {

    private final ShowInvite mFragment;

    AcceptInviteClickListener(ShowInvite fragment) {
        mFragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Disabled at once so a second tap cannot start another accept while this one runs.
        view.setEnabled(false);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mFragment.acceptInvite();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                mFragment.mActivity.setResult(Activity.RESULT_OK);
                mFragment.mActivity.finish();
            }
        }.execute();
    }
}
