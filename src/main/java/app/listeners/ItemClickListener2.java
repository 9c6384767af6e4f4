package app.listeners;

import android.view.View;

/**
 * Row click of a checkable list.
 */
public interface ItemClickListener2 {

    void onItemClick(View view, int position);
}
