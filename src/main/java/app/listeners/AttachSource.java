package app.listeners;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Host of the add/edit task bottom sheet. The sheet registers itself (or a sub-task sheet), is
 * dismissed while a picker is open and shown again after it, and reports when editing ends.
 */
public interface AttachSource {

    void setBottomSheet(BottomSheetDialogFragment sheet);

    void showAddTaskSheet();

    void dismissSheet();

    void onEditClosed();
}
