/*
 * Displays one received sharing invitation: the inviter's name, a round photo, and buttons to
 * ignore or accept. onAttach keeps the activity and builds the ImageLoader options once.
 * onCreateView looks up the invitation by the INVITE_ID extra of the host activity's intent, fills
 * in the views, and wires IgnoreInviteClickListener and AcceptInviteClickListener to this
 * fragment. acceptInvite passes the invitation to DynamoSyncUtils, using the Cognito identity
 * stored in SETTINGS.
 */
package com.taltano.tasks.aws;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.taltano.tasks.R;
import com.taltano.tasks.TasksApplication;
import com.taltano.tasks.data.Assignee;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import app.tasks.db.TaskDao;

public class ShowInvite extends Fragment {
    Activity mActivity;
    Context mContext;
    private View mView;
    private Assignee mInvite;
    private boolean mIsDarkTheme;
    private DisplayImageOptions mRoundedOptions;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mContext = activity.getApplicationContext();
        // 120 dp is converted to pixels for the screen density, for example 240 px at density 2.0,
        // and used as the rounding radius for contact photos.
        float photoRadius = 120;
        Resources r = mContext.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, photoRadius, r.getDisplayMetrics());
        /* Use ImageLoader for contact photos */
        mRoundedOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.no_contact_photo)
                .showImageOnFail(R.drawable.no_contact_photo)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer((int) px)).build();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.show_invite, container,
                false);
        SharedPreferences prefs = mActivity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        String theme = prefs.getString("CURRENT_THEME", "LIGHT");
        // Only the exact value DARK sets the flag; any other value, or the LIGHT default, leaves
        // it false.
        if (theme.equals("DARK")) {
            mIsDarkTheme = true;
        }
        AppCompatActivity activity = (AppCompatActivity) mActivity;
        // These calls need the host to be an AppCompatActivity that has a support action bar.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setHomeButtonEnabled(true);

        TaskDao db = TaskDao.getInstance(mContext);
        // The id is -1 when the extra is missing; the text and photo below need getAssignee to
        // return an invitation for the id.
        int contactId = mActivity.getIntent().getIntExtra("INVITE_ID", -1);
        mInvite = db.getAssignee(contactId);
        // The bold tags are rendered by Html.fromHtml below, so the inviter's name appears in
        // bold.
        String inviteText = "<b>" + mInvite.getName() + "</b> would like share to tasks with you in Taskary";

        TextView inviteView = mView.findViewById(R.id.invite_description);

        inviteView.setText(Html.fromHtml(inviteText));
        ImageView contactPhoto = mView.findViewById(R.id.thumb);

        if (mInvite.getPhotoUrl() != null && !mInvite.getPhotoUrl().equals("")) {
            ImageLoader.getInstance().displayImage(mInvite.getPhotoUrl(), contactPhoto, mRoundedOptions);
        } else {
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.no_contact_photo, contactPhoto, mRoundedOptions);
        }

        Button ignoreButton = mView.findViewById(R.id.ignore_button);
        ignoreButton.setOnClickListener(new IgnoreInviteClickListener(this));
        Button acceptButton = mView.findViewById(R.id.accept_button);
        acceptButton.setOnClickListener(new AcceptInviteClickListener(this));

        return mView;
    }

    /**
     * The identity is read when acceptInvite is called rather than in onAttach, so the value
     * stored in SETTINGS at that moment is used.
     */
    final void acceptInvite(){
        SharedPreferences prefs = mActivity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        String cognitoIdentity = prefs.getString("COGNITO_IDENTITY", null);
        DynamoSyncUtils dynamoSyncUtils = new DynamoSyncUtils(mContext, cognitoIdentity, (TasksApplication) mActivity.getApplication());
        dynamoSyncUtils.acceptInvitation(mInvite);
    }
}
