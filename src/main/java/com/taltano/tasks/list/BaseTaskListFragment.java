package com.taltano.tasks.list;

import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the shared task list screens: keeps the scroll position across reloads, fills the gap
 * left by a swiped-away row while the others slide into place, and checks or unchecks all rows.
 */
public abstract class BaseTaskListFragment extends Fragment {

    /**
     * First visible row and its offset, saved by setScrollPosition; -1 when none was saved.
     */
    protected int mPositionIndex = -1;
    protected int mScrollOffsetPx;

    private RecyclerView listView;
    private RecyclerView.ItemDecoration animationDecoration;

    protected void setScrollPosition(RecyclerView recyclerView) {
        mPositionIndex = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        View first = recyclerView.getChildAt(0);
        mScrollOffsetPx = first == null ? 0 : first.getTop() - recyclerView.getPaddingTop();
    }

    /**
     * While rows animate after a swipe, paints the space between the rows sliding down and those
     * sliding up, in a colour that suits the dark or the light theme. Called on every resume; the
     * decoration is added once.
     */
    protected void setUpAnimationDecoratorHelper(RecyclerView recyclerView, boolean darkTheme) {
        if (animationDecoration != null) {
            recyclerView.removeItemDecoration(animationDecoration);
        }
        listView = recyclerView;
        final ColorDrawable background = new ColorDrawable(darkTheme ? 0xFF424242 : 0xFFE0E0E0);
        animationDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                if (parent.getItemAnimator() == null || !parent.getItemAnimator().isRunning()) {
                    return;
                }
                View lastViewComingDown = null;
                View firstViewComingUp = null;
                for (int i = 0; i < parent.getLayoutManager().getChildCount(); i++) {
                    View child = parent.getLayoutManager().getChildAt(i);
                    if (child.getTranslationY() < 0) {
                        lastViewComingDown = child;
                    } else if (child.getTranslationY() > 0 && firstViewComingUp == null) {
                        firstViewComingUp = child;
                    }
                }
                int top = 0;
                int bottom = 0;
                if (lastViewComingDown != null && firstViewComingUp != null) {
                    top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                    bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                } else if (lastViewComingDown != null) {
                    top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                    bottom = lastViewComingDown.getBottom();
                } else if (firstViewComingUp != null) {
                    top = firstViewComingUp.getTop();
                    bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                }
                background.setBounds(0, top, parent.getWidth(), bottom);
                background.draw(c);
            }
        };
        recyclerView.addItemDecoration(animationDecoration);
    }

    /**
     * Ticks the check box of every row once the reloaded rows are laid out.
     */
    protected void checkAll() {
        setRowsChecked(true);
    }

    protected void uncheckAll() {
        setRowsChecked(false);
    }

    private void setRowsChecked(final boolean checked) {
        final RecyclerView recyclerView = listView;
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                    setChecked(recyclerView.getChildAt(i), checked);
                }
            }
        });
    }

    private static void setChecked(View view, boolean checked) {
        if (view instanceof CompoundButton) {
            ((CompoundButton) view).setChecked(checked);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setChecked(group.getChildAt(i), checked);
            }
        }
    }
}
