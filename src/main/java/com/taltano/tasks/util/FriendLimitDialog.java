/*
 * Shows an alert with only an OK button, whose title and message come from the sharing
 * friend-limit strings.
 */
package com.taltano.tasks.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.taltano.tasks.R;

/**
 * Tells that a task can be assigned to at most three people.
 */
public class FriendLimitDialog extends AlertDialog {

    public FriendLimitDialog(Activity activity, Context context) {
        // The dialog is built on the activity, while its strings are read from the separate
        // context argument.
        super(activity);
        setTitle(context.getString(R.string.sharing_friend_limit_title));
        setMessage(context.getString(R.string.sharing_friend_limit_text));
        // The listener is null, so OK just dismisses the dialog.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
    }
}
