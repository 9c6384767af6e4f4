/*
 * Lists Assignee invitations, each row showing the sender's name and an accepted or pending label,
 * and opens ShowInviteActivity with the invitation id on a tap. setInvitations replaces the list
 * and redraws. The list is used directly, so it must not be null.
 */
package com.taltano.tasks.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltano.tasks.R;
import com.taltano.tasks.aws.ShowInviteActivity;
import com.taltano.tasks.data.Assignee;

import java.util.List;

/**
 * Rows of the invitations received: who sent it and whether it was accepted. A tap shows the
 * invitation to answer it.
 */
public class InvitesAdapter extends BaseAdapter {

    private final Activity mActivity;
    private final Context mContext;
    private List<Assignee> mInvitations;

    public InvitesAdapter(Activity activity, Context context, List<Assignee> invitations) {
        mActivity = activity;
        mContext = context;
        mInvitations = invitations;
    }

    public void setInvitations(List<Assignee> invitations) {
        mInvitations = invitations;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mInvitations.size();
    }

    @Override
    public Object getItem(int position) {
        return mInvitations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the invitation's own id, not its position.
        return mInvitations.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(mActivity).inflate(R.layout.invite_row, parent, false);
        // Final so the click listener can read it, and every bind attaches a fresh listener, so a
        // recycled row opens the invitation it now shows.
        final Assignee invitation = mInvitations.get(position);
        ((TextView) row.findViewById(R.id.invite_name)).setText(invitation.getName());
        ((TextView) row.findViewById(R.id.invite_status)).setText(
                invitation.isAccepted() ? R.string.sharing_invitation_accepted : R.string.sharing_invitation_pending);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ShowInviteActivity.class);
                // The id is narrowed to int for the INVITE_ID extra.
                intent.putExtra("INVITE_ID", (int) invitation.getId());
                // The activity is started from mActivity, although the intent is built on
                // mContext.
                mActivity.startActivity(intent);
            }
        });
        return row;
    }
}
