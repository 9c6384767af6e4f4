/*
 * Starts SignUpActivity from the inbox fragment with request code SIGNUP_TASKARY, so the result
 * comes back to the fragment's onActivityResult rather than only its activity's.
 */
package com.taltano.tasks.aws;

import android.content.Intent;
import android.view.View;

/**
 * Opens the sign-up for sharing; the inbox handles its result.
 */
class SetupInboxClickListener implements View.OnClickListener {

    private final TaskInboxFragment mFragment;

    SetupInboxClickListener(TaskInboxFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void onClick(View view) {
        mFragment.startActivityForResult(new Intent(mFragment.getActivity(), SignUpActivity.class),
                TaskInboxFragment.SIGNUP_TASKARY);
    }
}
