package com.taltano.tasks.aws;

import android.view.View;

/**
 * Leaves the shown invitation unanswered and closes the screen.
 */
class IgnoreInviteClickListener implements View.OnClickListener {

    private final ShowInvite mFragment;

    IgnoreInviteClickListener(ShowInvite fragment) {
        mFragment = fragment;
    }

    @Override
    public void onClick(View view) {
        mFragment.mActivity.finish();
    }
}
