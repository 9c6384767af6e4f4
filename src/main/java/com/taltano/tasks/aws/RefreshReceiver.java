package com.taltano.tasks.aws;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reloads the inbox when tasks changed elsewhere (a sync, a push).
 */
class RefreshReceiver extends BroadcastReceiver {

    private final TaskInboxFragment mFragment;

    RefreshReceiver(TaskInboxFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mFragment.updateTasks();
    }
}
