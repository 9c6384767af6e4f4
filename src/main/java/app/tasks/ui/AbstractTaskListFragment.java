/*
 * Base fragment for task list screens that holds their shared state and helpers, while subclasses
 * supply refreshList to reload the list. A contextual action mode collects the selected adapter
 * positions into selectedIds and hands them to a list picker sheet, a delete confirmation or a due
 * date sheet. Other helpers show the Gmail setup and contacts permission dialogs, a sort dialog
 * saved under SORT_ORDER, a bar graph image, saved scroll state and per-task DAO updates. The
 * activity, context and preferences fields must be set before these helpers run, because the
 * dialogs, the DAO lookups and the sort dialog read them directly.
 */
package app.tasks.ui;

import com.taltano.tasks.R;
import app.ui.TaskListAdapter4;

import app.base.BaseFragment;

import app.tasks.db.Account2;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

import app.fragments.detail.GmailFragment;

import graph.BarGraph;

import app.listeners.DateSelectedListener;
import app.listeners.ListOptions;
import app.listeners.ListSelectionListener;

import app.recurrence.DueDatePickerSheet;
import app.recurrence.TaskListPickerSheet;

import app.swipe.CompleteScheduleSwipeCallback;

import app.sync.GTasksSync;

import app.schedule.TaskUtils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class AbstractTaskListFragment extends BaseFragment implements ListOptions {
    /**
     * Requested with request code 10 when the user continues past the contacts dialog.
     */
    protected static final String[] CONTACTS_PERMISSIONS = {Manifest.permission.READ_CONTACTS};

    protected Activity activity;
    protected Context context;
    protected SharedPreferences preferences;

    protected CompleteScheduleSwipeCallback adapter;
    protected ItemTouchHelper touchHelper;
    protected TaskListAdapter4 presenter;
    /**
     * Raw list rebuilt on every action item click from presenter.getSelectedPositions(), so it
     * holds whatever that call returns; the delete dialog's positive button reads it after the
     * action mode has ended.
     */
    protected List selectedIds;

    protected ActionMode actionMode;
    protected ListSelectionListener listOptions;
    protected DateSelectedListener dateListener;

    /**
     * Cleared when the user declines the contacts permission prompt, just before the list is
     * refreshed.
     */
    protected boolean pendingSync;
    protected boolean syncEnabled;
    protected boolean twoPane = false;
    protected int viewMode;
    /**
     * Both scroll fields use -1 to mean no position has been saved yet; saveScrollPosition sets
     * them.
     */
    protected int scrollOffset = -1;
    protected int firstVisiblePosition = -1;
    /**
     * Starts as "p" (position); the sort dialog overwrites it with "p", "d", "dd", "n" or "nw".
     */
    protected String sortOrder = "p";

    protected ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field here means toggleSelection2 must not run again until a new action
            // mode has been started.
            actionMode = null;
            presenter.clearSelection();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.list_selection_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was left unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The positions are copied before mode.finish() because finishing triggers
            // onDestroyActionMode, which clears the presenter's selection.
            List<Integer> idsToUpdate = presenter.getSelectedPositions();
            selectedIds = new ArrayList();
            FragmentTransaction fm = getFragmentManager().beginTransaction();
            // Any fragment tagged "dialog" is removed in the same transaction that shows the
            // picker, so the two are not stacked.
            final Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            switch (item.getItemId()) {
                case R.id.action_change_list: // move to another list
                    for (Integer taskId : idsToUpdate) {
                        selectedIds.add(taskId);
                    }
                    if (prev != null) {
                        fm.remove(prev);
                    }
                    fm.addToBackStack(null);
                    // The chosen list is reported through listOptions, which works on the
                    // positions kept in selectedIds.
                    TaskListPickerSheet.newInstance(listOptions, twoPane, viewMode).show(fm, "listSelector");
                    mode.finish();
                    return true;

                case R.id.action_delete: // delete after confirmation
                    for (Integer taskId : idsToUpdate) {
                        selectedIds.add(taskId);
                    }
                    final MaterialAlertDialogBuilder deleteDialogBuilder = new MaterialAlertDialogBuilder(activity);
                    // Builds the prompt from resources, for example 3 selected gives delete label,
                    // "3" and the plural word, while 1 selected uses the singular word.
                    deleteDialogBuilder.setMessage(getString(R.string.delete_label) + " " + selectedIds.size() + " " + ((selectedIds.size() > 1) ? getString(R.string.tasks) : getString(R.string.task)) + "?");
                    deleteDialogBuilder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Runs after the action mode has finished, so it relies on selectedIds
                            // rather than on the presenter's cleared selection.
                            presenter.stageDeletion(selectedIds);
                        }
                    });
                    deleteDialogBuilder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            presenter.clearSelection();
                            dialog.cancel();
                        }
                    });
                    deleteDialogBuilder.create().show();
                    // The mode is finished straight away; the dialog stays on screen on its own.
                    mode.finish();
                    return true;
                case R.id.action_date: // set a due date, starting from tomorrow
                    for (Integer taskId : idsToUpdate) {
                        selectedIds.add(taskId);
                    }
                    final Calendar cal = Calendar.getInstance();
                    // The sheet opens on tomorrow, for example on the 14th it starts on the 15th
                    // at the current time of day.
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    DueDatePickerSheet.newDateSheet(cal.getTimeInMillis(), 7, dateListener).show(getFragmentManager(), "dateAndTimeBottomSheet");
                    mode.finish();
                    return true;
                default:
                    break;
            }
            // Unhandled items return false so the framework treats the click as not consumed.
            return false;
        }
    };

    /**
     * Shows the Gmail setup dialog at most once per preferences store: only for a non-local
     * account that has at least one task with an email. The flag is committed before the dialog
     * appears, so a cancelled dialog is not offered again.
     */
    protected void promptGmailSync(SharedPreferences preferences, int accountId, List<Task2> activeOrNewTasks) {
        Account2 account = TaskDao.getInstance(context).getAccount(accountId);
        boolean promptSetup = false;
        if (account != null && !account.isLocal()) {
            for (Task2 t : activeOrNewTasks) {
                if (t.getEmail() != null) {
                    promptSetup = true;
                }
            }
            if (promptSetup && !preferences.getBoolean("PROMPT_SETUP_GMAIL_SYNC", false)) {
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("PROMPT_SETUP_GMAIL_SYNC", true);
                editor.commit();
                showGmailSetupDialog();
            }
        }
    }

    /**
     * For each task with a positive category id and repeat type 0, calls completeTask on that
     * category id and removes its subtasks; other tasks are skipped. A null context or list makes
     * it a no-op.
     */
    protected void deleteTasks(List<Task2> tasks) {
        if (context != null && tasks != null) {
            TaskDao taskDao = TaskDao.getInstance(context);
            for (Task2 task : tasks) {
                if (task.getCategoryId() > 0 && task.getRepeatType() == 0) {
                    taskDao.completeTask(task.getCategoryId());
                    TaskUtils.deleteSubTasks(task, taskDao);
                }
            }
        }
    }

    /**
     * Either button sets PROMPTED_FOR_GMAIL_CONTACTS in the SETTINGS file, so the prompt is not
     * shown twice. Continue asks for the contacts permission, while declining clears pendingSync
     * and reloads the list.
     */
    protected void showContactsPermissionDialog() {
        final MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(activity);
        alertDialog.setTitle("Viewing Gmail");
        String message = "Taskary can show your Gmail sender details from your contacts. To do this, we need permission to access your Contacts.";
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                SharedPreferences prefs = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("PROMPTED_FOR_GMAIL_CONTACTS", true);
                editor.commit();
                requestPermissions(CONTACTS_PERMISSIONS, 10);
            }
        });
        alertDialog.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                SharedPreferences prefs = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("PROMPTED_FOR_GMAIL_CONTACTS", true);
                editor.commit();
                pendingSync = false;
                refreshList();
            }
        });
        alertDialog.create().show();
    }

    protected void showGmailSetupDialog() {
        final MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(activity);
        alertDialog.setTitle(getString(R.string.setup_gmail_title));
        alertDialog.setMessage(getString(R.string.setup_gmail_message));
        alertDialog.setPositiveButton(getString(R.string.continue_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // In two-pane layouts the Gmail screen replaces the detail pane; otherwise it
                // replaces the main content frame.
                int fragmentId = (twoPane) ? R.id.fragment_detail : R.id.content_frame;
                GmailFragment gmailFragment = new GmailFragment();
                FragmentTransaction fm = getFragmentManager().beginTransaction();
                fm.replace(fragmentId, gmailFragment, "setupGmail");
                // Added to the back stack so Back returns to the task list.
                fm.addToBackStack(null);
                fm.commit();
            }
        });
        alertDialog.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.create().show();
    }

    /**
     * Draws the graph into an off-screen bitmap as wide as getDisplayWidth() and 10dp tall, for
     * example 20 px at density 2.0; the graph itself gets 2 px less width than the bitmap.
     */
    protected ImageView createBarView(int color, int maxQty, boolean oneWeekData) {
        ImageView view;
        int displayWidth = getDisplayWidth();
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        Bitmap img = Bitmap.createBitmap(displayWidth, height, Bitmap.Config.ARGB_4444);
        BarGraph barGraph = new BarGraph(context, displayWidth - 2, color, maxQty, oneWeekData);
        barGraph.draw(new Canvas(img));

        view = new ImageView(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // A color value of 0 is fully transparent, so only the drawn bars show.
        view.setBackgroundColor(0);
        view.setImageBitmap(img);
        return view;
    }

    /**
     * Called by the sort dialog after a choice and by the contacts dialog when the user declines.
     */
    public abstract void refreshList();

    /**
     * Reads the settings again; subclasses that rebuild their state on each resume call it.
     */
    protected void initState() {
        preferences = TaskUtils.getSettingsPreferences(context);
    }

    protected void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
    }

    /**
     * Returns the default display width minus 30 px, for example 1080 gives 1050. On platforms
     * without getSize(), it falls back to the older getWidth() call.
     */
    protected int getDisplayWidth() {
        final Point size = new Point();
        final WindowManager wm = (WindowManager) activity.getWindowManager();
        try {
            Display display = wm.getDefaultDisplay();
            display.getSize(size);
        } catch (java.lang.NoSuchMethodError ignore) { // getSize() not available
            size.x = wm.getDefaultDisplay().getWidth();
        }
        return size.x - 30;
    }

    /**
     * Requires a LinearLayoutManager, or the cast fails. The offset is the first attached child's
     * top minus the top padding, for example 40 − 16 = 24; it can be negative when that child is
     * partly scrolled off, and it is 0 when there are no children.
     */
    protected void saveScrollPosition(RecyclerView recyclerView) {
        LinearLayoutManager mLayoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
        firstVisiblePosition = mLayoutManager.findFirstVisibleItemPosition();
        View firstVisibleView = recyclerView.getChildAt(0);
        scrollOffset = (firstVisibleView == null ? 0 : (firstVisibleView.getTop() - recyclerView.getPaddingTop()));
    }

    protected void showSortDialog() {
        // Does nothing when the fragment is not attached, since getString and the dialog need a
        // live activity.
        if (isAdded() && activity != null) {
            int size = 4;
            int startPosition = 0;
            String sort = "d";
            // Positive view modes and -50 also offer sorting by position
            if (viewMode > 0 || viewMode == -50) {
                size = 5;
                sort = "p";
            }
            startPosition = 0;
            // A saved SORT_ORDER overrides the default chosen above.
            sort = preferences.getString("SORT_ORDER", sort);
            String[] items = new String[size];
            if (viewMode > 0 || viewMode == -50) {
                items[0] = getString(R.string.position_label);
                items[1] = getString(R.string.date_ascending);
                items[2] = getString(R.string.date_descending);
                items[3] = getString(R.string.name_label);
                items[4] = getString(R.string.newest_label);
            } else {
                items[0] = getString(R.string.date_ascending);
                items[1] = getString(R.string.date_descending);
                items[2] = getString(R.string.name_label);
                items[3] = getString(R.string.newest_label);
            }
            // Maps the saved code to the preselected row, for example "dd" is row 2 when the
            // position row is present (viewMode 3) and row 1 without it (viewMode −1); an unknown
            // code leaves row 0.
            if (sort.equals("p")) {
                startPosition = 0;
            } else if (sort.equals("d")) {
                startPosition = (viewMode > 0 || viewMode == -50) ? 1 : 0;
            } else if (sort.equals("dd")) {
                startPosition = (viewMode > 0 || viewMode == -50) ? 2 : 1;
            } else if (sort.equals("n")) {
                startPosition = (viewMode > 0 || viewMode == -50) ? 3 : 2;
            } else if (sort.equals("nw")) {
                startPosition = (viewMode > 0 || viewMode == -50) ? 4 : 3;
            }
            // The editor is created here so the click listener can write the new order through it.
            final SharedPreferences.Editor editor = preferences.edit();
            final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setTitle(getString(R.string.sort_tasks));
            builder.setSingleChoiceItems(items, startPosition, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // The row index is turned back into a code using the same order as the items
                    // array, so the two branches must stay in step with the labels above.
                    if (viewMode > 0 || viewMode == -50) {
                        if (which == 0) {
                            sortOrder = "p";
                            refreshList();
                        } else if (which == 1) {
                            sortOrder = "d";
                            refreshList();
                        } else if (which == 2) {
                            sortOrder = "dd";
                            refreshList();
                        } else if (which == 3) {
                            sortOrder = "n";
                            refreshList();
                        } else if (which == 4) {
                            sortOrder = "nw";
                            refreshList();
                        }
                    } else {
                        if (which == 0) {
                            sortOrder = "d";
                            refreshList();
                        } else if (which == 1) {
                            sortOrder = "dd";
                            refreshList();
                        } else if (which == 2) {
                            sortOrder = "n";
                            refreshList();
                        } else if (which == 3) {
                            sortOrder = "nw";
                            refreshList();
                        }
                    }
                    // refreshList has already run by this point, so it sees the new order through
                    // the sortOrder field; the preference is committed afterwards.
                    editor.putString("SORT_ORDER", sortOrder);
                    editor.commit();
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Toggles one row and keeps the action mode title equal to the selected count; when the count
     * drops to 0 the mode is finished, which also clears the selection. It must only be called
     * while actionMode is non-null.
     */
    protected void toggleSelection2(int position) {
        TaskUtils.logDebug("toggleSelection(" + position + ")");
        presenter.toggleSelection(position);
        int count = presenter.getSelectedCount();
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();
        }
    }

    /**
     * Applies the same filter as deleteTasks but calls uncompleteTask and clears the subtask ids.
     * A null context makes it a no-op, and tasks must not be null.
     */
    protected void hideTasks(List<Task2> tasks) {
        if (context != null) {
            TaskDao taskDao = TaskDao.getInstance(context);
            for (Task2 task : tasks) {
                if (task.getCategoryId() > 0 && task.getRepeatType() == 0) {
                    taskDao.uncompleteTask(task.getCategoryId());
                    TaskUtils.clearSubTaskIds(task, taskDao);
                }
            }
        }
    }

    /**
     * Exports only when GTASKS_SETUP is true and GTASKS_EXPORT is not set to false, since the
     * latter defaults to true. Both are read from the SETTINGS file rather than the preferences
     * field, and 1 is passed unchanged as the second argument.
     */
    @Override
    public void syncTask(int accountId) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences("SETTINGS", Activity.MODE_PRIVATE);
            boolean exportEnabled = settings.getBoolean("GTASKS_SETUP", false) && settings.getBoolean("GTASKS_EXPORT", true);
            if (exportEnabled) {
                GTasksSync gTaskSync = new GTasksSync(context);
                gTaskSync.syncTask(accountId, 1);
            }
        }
    }

}
