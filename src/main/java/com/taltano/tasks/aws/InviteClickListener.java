package com.taltano.tasks.aws;

import android.content.Intent;
import android.view.View;

import com.taltano.tasks.R;

/**
 * The picker's invite button: asks friends who have not signed up yet to join, by any app that
 * sends text.
 */
class InviteClickListener implements View.OnClickListener {

    private final FriendsPicker mPicker;

    InviteClickListener(FriendsPicker picker) {
        mPicker = picker;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, mPicker.getString(R.string.sharing_invite_text));
        mPicker.startActivity(Intent.createChooser(intent, mPicker.getString(R.string.sharing_invite_friends)));
    }
}
