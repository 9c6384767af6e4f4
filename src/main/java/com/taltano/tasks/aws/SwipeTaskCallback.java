/*
 * Set up with the drag and swipe directions the inbox passes in; drags are refused and a swipe
 * hands the row's position to the adapter's toggleCompleted.
 */
package com.taltano.tasks.aws;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swiping an inbox row completes its task, or reopens a completed one.
 */
class SwipeTaskCallback extends ItemTouchHelper.SimpleCallback {

    private final TaskInboxFragment mFragment;

    SwipeTaskCallback(TaskInboxFragment fragment, int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
        mFragment = fragment;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        // NO_POSITION means the row no longer maps to a current adapter item, so nothing is
        // toggled.
        if (position != RecyclerView.NO_POSITION) {
            mFragment.mAdapter.toggleCompleted(position);
        }
    }
}
