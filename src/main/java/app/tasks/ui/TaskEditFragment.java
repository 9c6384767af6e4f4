/*
 * Runs the screen for creating or editing a task list's title, color and show-progress switch,
 * reading and writing rows through TaskDao. onAttach keeps the context, onCreate reads LIST_ID and
 * the settings preferences, onCreateView wires ten palette swatches plus a custom-color picker and
 * a clear button that all write selectedColor, and onResume fills the form once through loadTask.
 * The save item checks the title against other lists, builds a TaskList2 from the form, updates or
 * inserts it and may start a TasksWebService sync. The delete item can open a confirmation that
 * removes the list and records a remote deletion. A successful save and a confirmed delete both
 * end by popping this fragment off the back stack.
 */
package app.tasks.ui;

import com.taltano.tasks.R;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskList2;

import app.schedule.ColorPalette;
import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;

import app.dialog.ColorPickerDialogFragment;

import app.base.BaseFragment;

import app.listeners.ColorChangeListener;
import app.listeners.TaskChangeListener;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;

import com.taltano.tasks.service.TasksWebService;

import java.util.List;

public class TaskEditFragment extends BaseFragment implements ColorChangeListener {
    /**
     * Taken from getActivity() in onAttach and passed to TaskUtils.hideKeyboard along with
     * context.
     */
    private Activity activity;
    private AppCompatImageButton clearColorButton;
    /**
     * The ten colorCheck views line up by index with colorSwatch0..9 and
     * ColorPalette.LIST_COLORS[0..9]; a check mark on one of them shows which palette color is
     * selected.
     */
    private ImageView colorCheck0;
    private ImageView colorCheck1;
    private ImageView colorCheck2;
    private ImageView colorCheck3;
    private ImageView colorCheck4;
    private ImageView colorCheck5;
    private ImageView colorCheck6;
    private ImageView colorCheck7;
    private ImageView colorCheck8;
    private ImageView colorCheck9;
    private LinearLayout colorSwatch0;
    private LinearLayout colorSwatch1;
    private LinearLayout colorSwatch2;
    private LinearLayout colorSwatch3;
    private LinearLayout colorSwatch4;
    private LinearLayout colorSwatch5;
    private LinearLayout colorSwatch6;
    private LinearLayout colorSwatch7;
    private LinearLayout colorSwatch8;
    private LinearLayout colorSwatch9;
    private LinearLayout customColorButton;
    // When true, the delete menu item only shows an info dialog instead of deleting
    private boolean deletable = true;
    /**
     * Id returned by dao.insertListDeletion in the delete dialog, sent as the ENTITY_ID extra of
     * the deletion sync; it stays 0 until a deletion has been recorded.
     */
    private int exportedEntityId;
    private Switch prioritySwitch;
    /**
     * Settings preferences loaded in onCreate, read for the account id, the sync flags and the
     * progress-bar default.
     */
    private SharedPreferences prefs;
    /**
     * Color that will be written to the list on save; 0 means no color, the same value loadTask
     * tests for and the clear button sets.
     */
    private int selectedColor;
    /**
     * Optional callback, set through setListener; it is told when a new list is saved or a list is
     * deleted.
     */
    private TaskChangeListener listener;
    private TextView titleView;
    // True once loadTask has filled the current view, so later resumes keep unsaved edits.
    private boolean formLoaded;
    /**
     * The color selection layout; loadTask hides it for the default list and shows it for every
     * other existing list.
     */
    private LinearLayout optionalRow;
    private Context context;
    /**
     * Id of the list being edited; 0 when there are no arguments and -1 when LIST_ID is absent,
     * both read as "new list". saveTask replaces it with the id returned by insertList.
     */
    private int taskId;

    /**
     * Returns true only for a non-empty title that no other list already uses, and otherwise shows
     * an alert holding the reason.
     */
    private boolean validateTitle() {
        StringBuilder errorMsg = new StringBuilder();
        boolean retVal = false;
        if (this.titleView.getText() != null && !this.titleView.getText().toString().equals("")) {
            retVal = true;
            String newTitle = this.titleView.getText().toString();
            TaskDao dao = TaskDao.getInstance(this.context);
            // A positive CURRENT_ACCOUNT_ID limits the duplicate check to that account's lists; -1
            // or any other value of zero or less checks every list.
            int account = TaskUtils.getSettingsPreferences(this.context).getInt("CURRENT_ACCOUNT_ID", -1);
            TaskList2 editingList = null;
            List<TaskList2> allLists;
            if (account > 0) {
                allLists = dao.getLists(account);
            } else {
                allLists = dao.getAllLists();
            }
            // The scan does not stop at a match, so if several lists share the title the last one
            // in the returned order is kept.
            for (TaskList2 list : allLists) {
                if (list.getTitle().equals(newTitle)) {
                    editingList = list;
                }
            }
            // A match with this list's own id is allowed, so saving an unchanged title passes.
            // Example: editing list 5 titled "Home" while list 8 is "Work"; renaming 5 to "Work"
            // finds id 8, 8 != 5, so the save is refused. For a new list (taskId -1) any match
            // refuses.
            if (editingList != null && editingList.getId() != this.taskId) {
                retVal = false;
                errorMsg.append(getResources().getString(R.string.list_name_already_exists));
            }
        } else {
            errorMsg.append(getResources().getString(R.string.list_name_not_supplied));
        }
        // Only one of the two messages can have been appended, since the duplicate check runs only
        // when the title is non-empty.
        if (!retVal) {
            new MaterialAlertDialogBuilder(getActivity()).setTitle(getResources().getString(R.string.alert_label)).setMessage(errorMsg.toString()).setPositiveButton(getString(R.string.continue_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            }).show();
        }
        return retVal;
    }

    /**
     * Asks for confirmation, then deletes the list, queues a remote deletion when the list had
     * been synced, refreshes widgets and leaves the screen.
     */
    private void showDeleteDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setTitle(getString(R.string.please_confirm));
        builder.setMessage(getString(R.string.delete_list_message)).setCancelable(false).setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                TaskDao dao = TaskDao.getInstance(TaskEditFragment.this.context);
                // The row is read before deleteList so its remote id can still be checked and
                // handed to insertListDeletion afterwards.
                TaskList2 deadList = dao.getListById(TaskEditFragment.this.taskId);
                dao.deleteList(TaskEditFragment.this.taskId);
                // A remote deletion is recorded only for lists with a non-empty remote id; lists
                // that were never synced are just removed locally.
                if (!(deadList.getRemoteId() == null || deadList.getRemoteId().isEmpty())) {
                    int activeAccount = TaskEditFragment.this.prefs.getInt("CURRENT_ACCOUNT_ID", -1);
                    TaskEditFragment.this.exportedEntityId = dao.insertListDeletion(deadList, activeAccount);
                    // Sync starts only when GTASKS_SETUP (default false) and GTASKS_EXPORT
                    // (default true) are both true; otherwise the deletion record stays stored
                    // without a sync being started here.
                    boolean gtasksSetup = TaskEditFragment.this.prefs.getBoolean("GTASKS_SETUP", false);
                    boolean gtasksExport = TaskEditFragment.this.prefs.getBoolean("GTASKS_EXPORT", true);
                    if (gtasksSetup && gtasksExport) {
                        Intent syncIntent = new Intent(TaskEditFragment.this.context, TasksWebService.class);
                        syncIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        syncIntent.putExtra("ENTITY_ID", TaskEditFragment.this.exportedEntityId);
                        // TYPE 3 goes with the deletion entity id, the same pairing
                        // syncWithGoogleTasks uses in its fallback branch.
                        syncIntent.putExtra("TYPE", 3);
                        TasksWebService.startSync(TaskEditFragment.this.context, syncIntent);
                    }
                }
                TaskUtils.refreshWidgets(TaskEditFragment.this.context);
                WidgetRefresher.broadcastRefreshLists(TaskEditFragment.this.context);
                TaskUtils.hideKeyboard(TaskEditFragment.this.activity, TaskEditFragment.this.context);
                // Flag value 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE.
                TaskEditFragment.this.getFragmentManager().popBackStack(null, 1);
                // The listener is told after the back stack pop has been requested.
                if (TaskEditFragment.this.listener != null) {
                    TaskEditFragment.this.listener.onTaskDeleted();
                }
            }
        }).setNegativeButton(getString(R.string.cancel_button_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Shows a message with a single OK button and does nothing else; onOptionsItemSelected opens
     * it when deletable is true.
     */
    private void showInfoDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setMessage(getString(R.string.list_delete_info)).setCancelable(false).setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * For an existing list the stored row is loaded first, so fields not on this form keep their
     * saved values and only title, color and show-progress are overwritten. A positive taskId must
     * refer to an existing row, because the loaded list is used without a null check.
     */
    private TaskList2 buildTaskFromForm() {
        TaskList2 list = new TaskList2();
        TaskDao dao = TaskDao.getInstance(this.context);
        if (this.taskId > 0) {
            list = dao.getListById(this.taskId);
            list.setId(this.taskId);
        }
        list.setTitle(this.titleView.getText().toString());
        list.setColor(this.selectedColor);
        list.setShowProgress(this.prioritySwitch.isChecked());
        return list;
    }

    /**
     * Runs from onResume once per created view, loading the title, color and progress switch from
     * the database. For a new list (taskId <= 0) it only focuses the title and asks for the soft
     * keyboard.
     */
    private void loadTask() {
        // For an existing list this sets deletable, shows or hides the color row, fills the title,
        // marks the saved color and sets the progress switch; the new-list path is the focus and
        // keyboard call at the end.
        if (this.taskId > 0) {
            TaskDao dao = TaskDao.getInstance(this.context);
            TaskList2 list = dao.getListById(this.taskId);
            // A list with no incomplete tasks gets deletable = false, which makes the delete item
            // open the confirmation dialog instead of the info dialog.
            if (dao.countIncompleteTasksInList(list.getId()) == 0) {
                this.deletable = false;
            }
            // The default list gets deletable = true whatever its task count, so the delete item
            // only shows the info dialog, and its color row is hidden.
            if (list.isDefault()) {
                this.deletable = true;
                this.optionalRow.setVisibility(View.GONE);
            } else {
                this.optionalRow.setVisibility(View.VISIBLE);
            }
            this.titleView.setText(list.getTitle());
            if (list.getColor() != 0) {
                int colorCheck = 0;
                boolean predefinedColorFound = false;
                // Checks all ten palette entries and marks the matching one. Example: a color
                // equal to LIST_COLORS[3] sets colorCheck3's check mark and predefinedColorFound.
                while (colorCheck < 10) {
                    if (list.getColor() == ColorPalette.LIST_COLORS[colorCheck]) {
                        predefinedColorFound = true;
                        if (colorCheck == 0) {
                            this.colorCheck0.setImageResource(R.drawable.navigation_accept);
                        } else if (colorCheck == 1) {
                            this.colorCheck1.setImageResource(R.drawable.navigation_accept);
                        } else if (colorCheck == 2) {
                            this.colorCheck2.setImageResource(R.drawable.navigation_accept);
                        } else if (colorCheck == 3) {
                            this.colorCheck3.setImageResource(R.drawable.navigation_accept);
                        } else if (colorCheck == 4) {
                            this.colorCheck4.setImageResource(R.drawable.navigation_accept);
                        } else if (colorCheck == 5) {
                            this.colorCheck5.setImageResource(R.drawable.navigation_accept);
                        } else if (colorCheck == 6) {
                            this.colorCheck6.setImageResource(R.drawable.navigation_accept);
                        } else if (colorCheck == 7) {
                            this.colorCheck7.setImageResource(R.drawable.navigation_accept);
                        } else if (colorCheck == 8) {
                            this.colorCheck8.setImageResource(R.drawable.navigation_accept);
                        } else if (colorCheck == 9) {
                            this.colorCheck9.setImageResource(R.drawable.navigation_accept);
                        }
                    }
                    colorCheck++;
                }
                // A color not in the palette is treated as custom: onColorChanged tints the
                // custom button, shows the clear button and clears all marks.
                if (!predefinedColorFound) {
                    onColorChanged(list.getColor());
                } else {
                    // A palette color only needs selectedColor set; its mark was placed above and
                    // the custom button keeps the default tint from onCreateView.
                    this.selectedColor = list.getColor();
                }
            } else {
                // A color of 0 leaves selectedColor at 0 and tints the custom button with
                // default_list_color, as the clear button does.
                Drawable customDrawable = getResources().getDrawable(R.drawable.color_square_bg);
                customDrawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this.context, R.color.default_list_color), PorterDuff.Mode.SRC_ATOP));
                this.customColorButton.setBackground(customDrawable);
            }
            // This overrides the preference default that onCreateView gave the switch.
            this.prioritySwitch.setChecked(list.isShowProgress());
            // The return skips the focus and keyboard request, which is only meant for new lists.
            return;
        }
        // New list: put the cursor in the empty title and ask for the soft keyboard so the user
        // can type at once.
        this.titleView.requestFocus();
        ((InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.titleView, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Does nothing when validateTitle fails, so the screen stays open with the alert showing.
     */
    private void saveTask() {
        boolean insert = true;
        boolean gtasksExport = this.prefs.getBoolean("GTASKS_EXPORT", true);
        boolean gtasksSetup = this.prefs.getBoolean("GTASKS_SETUP", false);
        // Read once here and stored as the account of a new list; updates keep the account already
        // on the stored row.
        int account = this.prefs.getInt("CURRENT_ACCOUNT_ID", -1);
        if (validateTitle()) {
            TaskDao dao = TaskDao.getInstance(this.context);
            TaskList2 list = buildTaskFromForm();
            // Every saved list is marked dirty, on insert and on update.
            list.setDirty(true);
            if (this.taskId > 0) {
                dao.updateList(list);
                insert = false;
            } else {
                list.setAccountId(account);
                // After this taskId is positive, so syncWithGoogleTasks finds the new row and
                // later onResume calls title the toolbar for editing.
                this.taskId = dao.insertList(list);
                list.setId(this.taskId);
            }
            if (gtasksSetup && gtasksExport) {
                // Runs after the insert or update so the sync intent carries the stored id.
                syncWithGoogleTasks();
            }
            // The fragment is popped before the listener hears of the save.
            finishEditing();
            TaskUtils.hideKeyboard(this.activity, this.context);
            // Only a new list reaches onTaskSaved; an update, or an insert with no listener set,
            // only broadcasts a list refresh.
            if (this.listener != null && insert) {
                this.listener.onTaskSaved(list);
            } else {
                WidgetRefresher.broadcastRefreshLists(this.context);
            }
        }
    }

    /**
     * If the row for taskId exists, this starts a TYPE 0 sync for it. Otherwise it falls back to a
     * TYPE 3 sync carrying exportedEntityId.
     */
    private void syncWithGoogleTasks() {
        if (TaskDao.getInstance(this.context).getListById(this.taskId) != null) {
            Intent syncIntent = new Intent(this.context, TasksWebService.class);
            syncIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            syncIntent.putExtra("ENTITY_ID", this.taskId);
            syncIntent.putExtra("TYPE", 0);
            TasksWebService.startSync(this.context, syncIntent);
            return;
        }
        Intent syncIntentForDelete = new Intent(this.context, TasksWebService.class);
        syncIntentForDelete.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        syncIntentForDelete.putExtra("ENTITY_ID", this.exportedEntityId);
        syncIntentForDelete.putExtra("TYPE", 3);
        TasksWebService.startSync(this.context, syncIntentForDelete);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept here because onCreate and other methods use this.context for DAO and preference
        // access, and onAttach runs before onCreate.
        this.context = context;
        this.activity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.prefs = TaskUtils.getSettingsPreferences(this.context);
        if (getArguments() != null) {
            // Arguments without LIST_ID give -1; with no arguments at all taskId stays 0. Both
            // count as a new list.
            this.taskId = getArguments().getInt("LIST_ID", -1);
        }
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items already in the menu are cleared so only the editing items from editing_menu
        // appear.
        menu.clear();
        inflater.inflate(R.menu.editing_menu, menu);
        MenuItem deleteMenuItem = menu.findItem(R.id.delete_button);
        // A list that is not stored yet cannot be deleted, so the delete item is hidden for it.
        if (this.taskId <= 0) {
            deleteMenuItem.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.edit_list, container, false);
        // Reset for each new view so the next onResume fills the fresh widgets through loadTask.
        this.formLoaded = false;
        this.titleView = rootView.findViewById(R.id.list_name);
        // 6 is EditorInfo.IME_ACTION_DONE.
        this.titleView.setImeOptions(6);
        this.optionalRow = rootView.findViewById(R.id.color_selection_layout);
        this.colorSwatch0 = rootView.findViewById(R.id.color_box_1);
        this.colorSwatch1 = rootView.findViewById(R.id.color_box_2);
        this.colorSwatch2 = rootView.findViewById(R.id.color_box_3);
        this.colorSwatch3 = rootView.findViewById(R.id.color_box_4);
        this.colorSwatch4 = rootView.findViewById(R.id.color_box_5);
        this.colorSwatch5 = rootView.findViewById(R.id.color_box_6);
        this.colorSwatch6 = rootView.findViewById(R.id.color_box_7);
        this.colorSwatch7 = rootView.findViewById(R.id.color_box_8);
        this.colorSwatch8 = rootView.findViewById(R.id.color_box_9);
        this.colorSwatch9 = rootView.findViewById(R.id.color_box_10);
        this.colorCheck0 = rootView.findViewById(R.id.select_icon_1);
        this.colorCheck1 = rootView.findViewById(R.id.select_icon_2);
        this.colorCheck2 = rootView.findViewById(R.id.select_icon_3);
        this.colorCheck3 = rootView.findViewById(R.id.select_icon_4);
        this.colorCheck4 = rootView.findViewById(R.id.select_icon_5);
        this.colorCheck5 = rootView.findViewById(R.id.select_icon_6);
        this.colorCheck6 = rootView.findViewById(R.id.select_icon_7);
        this.colorCheck7 = rootView.findViewById(R.id.select_icon_8);
        this.colorCheck8 = rootView.findViewById(R.id.select_icon_9);
        this.colorCheck9 = rootView.findViewById(R.id.select_icon_10);
        // Each swatch gets its own drawable object, so its color filter is set on that object
        // alone.
        Drawable d = getResources().getDrawable(R.drawable.color_square_bg);
        d.setColorFilter(new PorterDuffColorFilter(ColorPalette.LIST_COLORS[0], PorterDuff.Mode.SRC_ATOP));
        this.colorSwatch0.setBackground(d);
        // Each swatch click marks its own check, clears the other nine and stores its palette
        // color; the custom button keeps its current tint and the clear button's visibility is
        // left as it was.
        this.colorSwatch0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskEditFragment.this.colorCheck0.setImageResource(R.drawable.navigation_accept);
                TaskEditFragment.this.colorCheck1.setImageResource(0);
                TaskEditFragment.this.colorCheck2.setImageResource(0);
                TaskEditFragment.this.colorCheck3.setImageResource(0);
                TaskEditFragment.this.colorCheck4.setImageResource(0);
                TaskEditFragment.this.colorCheck5.setImageResource(0);
                TaskEditFragment.this.colorCheck6.setImageResource(0);
                TaskEditFragment.this.colorCheck7.setImageResource(0);
                TaskEditFragment.this.colorCheck8.setImageResource(0);
                TaskEditFragment.this.colorCheck9.setImageResource(0);
                TaskEditFragment.this.selectedColor = ColorPalette.LIST_COLORS[0];
            }
        });
        d = getResources().getDrawable(R.drawable.color_square_bg);
        d.setColorFilter(new PorterDuffColorFilter(ColorPalette.LIST_COLORS[1], PorterDuff.Mode.SRC_ATOP));
        this.colorSwatch1.setBackground(d);
        this.colorSwatch1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskEditFragment.this.colorCheck1.setImageResource(R.drawable.navigation_accept);
                TaskEditFragment.this.colorCheck0.setImageResource(0);
                TaskEditFragment.this.colorCheck2.setImageResource(0);
                TaskEditFragment.this.colorCheck3.setImageResource(0);
                TaskEditFragment.this.colorCheck4.setImageResource(0);
                TaskEditFragment.this.colorCheck5.setImageResource(0);
                TaskEditFragment.this.colorCheck6.setImageResource(0);
                TaskEditFragment.this.colorCheck7.setImageResource(0);
                TaskEditFragment.this.colorCheck8.setImageResource(0);
                TaskEditFragment.this.colorCheck9.setImageResource(0);
                TaskEditFragment.this.selectedColor = ColorPalette.LIST_COLORS[1];
            }
        });
        d = getResources().getDrawable(R.drawable.color_square_bg);
        d.setColorFilter(new PorterDuffColorFilter(ColorPalette.LIST_COLORS[2], PorterDuff.Mode.SRC_ATOP));
        this.colorSwatch2.setBackground(d);
        this.colorSwatch2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskEditFragment.this.colorCheck2.setImageResource(R.drawable.navigation_accept);
                TaskEditFragment.this.colorCheck0.setImageResource(0);
                TaskEditFragment.this.colorCheck1.setImageResource(0);
                TaskEditFragment.this.colorCheck3.setImageResource(0);
                TaskEditFragment.this.colorCheck4.setImageResource(0);
                TaskEditFragment.this.colorCheck5.setImageResource(0);
                TaskEditFragment.this.colorCheck6.setImageResource(0);
                TaskEditFragment.this.colorCheck7.setImageResource(0);
                TaskEditFragment.this.colorCheck8.setImageResource(0);
                TaskEditFragment.this.colorCheck9.setImageResource(0);
                TaskEditFragment.this.selectedColor = ColorPalette.LIST_COLORS[2];
            }
        });
        d = getResources().getDrawable(R.drawable.color_square_bg);
        d.setColorFilter(new PorterDuffColorFilter(ColorPalette.LIST_COLORS[3], PorterDuff.Mode.SRC_ATOP));
        this.colorSwatch3.setBackground(d);
        this.colorSwatch3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskEditFragment.this.colorCheck3.setImageResource(R.drawable.navigation_accept);
                TaskEditFragment.this.colorCheck0.setImageResource(0);
                TaskEditFragment.this.colorCheck1.setImageResource(0);
                TaskEditFragment.this.colorCheck2.setImageResource(0);
                TaskEditFragment.this.colorCheck4.setImageResource(0);
                TaskEditFragment.this.colorCheck5.setImageResource(0);
                TaskEditFragment.this.colorCheck6.setImageResource(0);
                TaskEditFragment.this.colorCheck7.setImageResource(0);
                TaskEditFragment.this.colorCheck8.setImageResource(0);
                TaskEditFragment.this.colorCheck9.setImageResource(0);
                TaskEditFragment.this.selectedColor = ColorPalette.LIST_COLORS[3];
            }
        });
        d = getResources().getDrawable(R.drawable.color_square_bg);
        d.setColorFilter(new PorterDuffColorFilter(ColorPalette.LIST_COLORS[4], PorterDuff.Mode.SRC_ATOP));
        this.colorSwatch4.setBackground(d);
        this.colorSwatch4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskEditFragment.this.colorCheck4.setImageResource(R.drawable.navigation_accept);
                TaskEditFragment.this.colorCheck0.setImageResource(0);
                TaskEditFragment.this.colorCheck1.setImageResource(0);
                TaskEditFragment.this.colorCheck2.setImageResource(0);
                TaskEditFragment.this.colorCheck3.setImageResource(0);
                TaskEditFragment.this.colorCheck5.setImageResource(0);
                TaskEditFragment.this.colorCheck6.setImageResource(0);
                TaskEditFragment.this.colorCheck7.setImageResource(0);
                TaskEditFragment.this.colorCheck8.setImageResource(0);
                TaskEditFragment.this.colorCheck9.setImageResource(0);
                TaskEditFragment.this.selectedColor = ColorPalette.LIST_COLORS[4];
            }
        });
        d = getResources().getDrawable(R.drawable.color_square_bg);
        d.setColorFilter(new PorterDuffColorFilter(ColorPalette.LIST_COLORS[5], PorterDuff.Mode.SRC_ATOP));
        this.colorSwatch5.setBackground(d);
        this.colorSwatch5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskEditFragment.this.colorCheck5.setImageResource(R.drawable.navigation_accept);
                TaskEditFragment.this.colorCheck0.setImageResource(0);
                TaskEditFragment.this.colorCheck1.setImageResource(0);
                TaskEditFragment.this.colorCheck2.setImageResource(0);
                TaskEditFragment.this.colorCheck3.setImageResource(0);
                TaskEditFragment.this.colorCheck4.setImageResource(0);
                TaskEditFragment.this.colorCheck6.setImageResource(0);
                TaskEditFragment.this.colorCheck7.setImageResource(0);
                TaskEditFragment.this.colorCheck8.setImageResource(0);
                TaskEditFragment.this.colorCheck9.setImageResource(0);
                TaskEditFragment.this.selectedColor = ColorPalette.LIST_COLORS[5];
            }
        });
        d = getResources().getDrawable(R.drawable.color_square_bg);
        d.setColorFilter(new PorterDuffColorFilter(ColorPalette.LIST_COLORS[6], PorterDuff.Mode.SRC_ATOP));
        this.colorSwatch6.setBackground(d);
        this.colorSwatch6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskEditFragment.this.colorCheck6.setImageResource(R.drawable.navigation_accept);
                TaskEditFragment.this.colorCheck0.setImageResource(0);
                TaskEditFragment.this.colorCheck1.setImageResource(0);
                TaskEditFragment.this.colorCheck2.setImageResource(0);
                TaskEditFragment.this.colorCheck3.setImageResource(0);
                TaskEditFragment.this.colorCheck4.setImageResource(0);
                TaskEditFragment.this.colorCheck5.setImageResource(0);
                TaskEditFragment.this.colorCheck7.setImageResource(0);
                TaskEditFragment.this.colorCheck8.setImageResource(0);
                TaskEditFragment.this.colorCheck9.setImageResource(0);
                TaskEditFragment.this.selectedColor = ColorPalette.LIST_COLORS[6];
            }
        });
        d = getResources().getDrawable(R.drawable.color_square_bg);
        d.setColorFilter(new PorterDuffColorFilter(ColorPalette.LIST_COLORS[7], PorterDuff.Mode.SRC_ATOP));
        this.colorSwatch7.setBackground(d);
        this.colorSwatch7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskEditFragment.this.colorCheck7.setImageResource(R.drawable.navigation_accept);
                TaskEditFragment.this.colorCheck0.setImageResource(0);
                TaskEditFragment.this.colorCheck1.setImageResource(0);
                TaskEditFragment.this.colorCheck2.setImageResource(0);
                TaskEditFragment.this.colorCheck3.setImageResource(0);
                TaskEditFragment.this.colorCheck4.setImageResource(0);
                TaskEditFragment.this.colorCheck5.setImageResource(0);
                TaskEditFragment.this.colorCheck6.setImageResource(0);
                TaskEditFragment.this.colorCheck8.setImageResource(0);
                TaskEditFragment.this.colorCheck9.setImageResource(0);
                TaskEditFragment.this.selectedColor = ColorPalette.LIST_COLORS[7];
            }
        });
        d = getResources().getDrawable(R.drawable.color_square_bg);
        d.setColorFilter(new PorterDuffColorFilter(ColorPalette.LIST_COLORS[8], PorterDuff.Mode.SRC_ATOP));
        this.colorSwatch8.setBackground(d);
        this.colorSwatch8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskEditFragment.this.colorCheck8.setImageResource(R.drawable.navigation_accept);
                TaskEditFragment.this.colorCheck0.setImageResource(0);
                TaskEditFragment.this.colorCheck1.setImageResource(0);
                TaskEditFragment.this.colorCheck2.setImageResource(0);
                TaskEditFragment.this.colorCheck3.setImageResource(0);
                TaskEditFragment.this.colorCheck4.setImageResource(0);
                TaskEditFragment.this.colorCheck5.setImageResource(0);
                TaskEditFragment.this.colorCheck6.setImageResource(0);
                TaskEditFragment.this.colorCheck7.setImageResource(0);
                TaskEditFragment.this.colorCheck9.setImageResource(0);
                TaskEditFragment.this.selectedColor = ColorPalette.LIST_COLORS[8];
            }
        });
        d = getResources().getDrawable(R.drawable.color_square_bg);
        d.setColorFilter(new PorterDuffColorFilter(ColorPalette.LIST_COLORS[9], PorterDuff.Mode.SRC_ATOP));
        this.colorSwatch9.setBackground(d);
        this.colorSwatch9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskEditFragment.this.colorCheck9.setImageResource(R.drawable.navigation_accept);
                TaskEditFragment.this.colorCheck0.setImageResource(0);
                TaskEditFragment.this.colorCheck1.setImageResource(0);
                TaskEditFragment.this.colorCheck2.setImageResource(0);
                TaskEditFragment.this.colorCheck3.setImageResource(0);
                TaskEditFragment.this.colorCheck4.setImageResource(0);
                TaskEditFragment.this.colorCheck5.setImageResource(0);
                TaskEditFragment.this.colorCheck6.setImageResource(0);
                TaskEditFragment.this.colorCheck7.setImageResource(0);
                TaskEditFragment.this.colorCheck8.setImageResource(0);
                TaskEditFragment.this.selectedColor = ColorPalette.LIST_COLORS[9];
            }
        });
        this.customColorButton = rootView.findViewById(R.id.color_picker);
        d = getResources().getDrawable(R.drawable.color_square_bg);
        int defaultColor = ContextCompat.getColor(this.context, R.color.default_list_color);
        d.setColorFilter(new PorterDuffColorFilter(defaultColor, PorterDuff.Mode.SRC_ATOP));
        this.customColorButton.setBackground(d);
        // Opens the color picker seeded with the current selectedColor; the picker reports back
        // through onColorChanged.
        this.customColorButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentTransaction ft = TaskEditFragment.this.getFragmentManager().beginTransaction();
                // Any dialog already shown under the "dialog" tag is removed in the same
                // transaction, so only one picker is open at a time.
                Fragment prev = TaskEditFragment.this.getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                // Putting the transaction on the back stack lets the back button dismiss the
                // picker.
                ft.addToBackStack(null);
                ColorPickerDialogFragment newFragment = ColorPickerDialogFragment.newInstance(TaskEditFragment.this.selectedColor);
                newFragment.setListener((ColorChangeListener) TaskEditFragment.this);
                newFragment.show(ft, "dialog");
            }
        });
        this.clearColorButton = rootView.findViewById(R.id.clear_color);
        // Clears the selection to 0, removes every check mark and restores the custom button's
        // default tint; the button itself stays visible.
        this.clearColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskEditFragment.this.selectedColor = 0;
                TaskEditFragment.this.colorCheck0.setImageResource(0);
                TaskEditFragment.this.colorCheck1.setImageResource(0);
                TaskEditFragment.this.colorCheck2.setImageResource(0);
                TaskEditFragment.this.colorCheck3.setImageResource(0);
                TaskEditFragment.this.colorCheck4.setImageResource(0);
                TaskEditFragment.this.colorCheck5.setImageResource(0);
                TaskEditFragment.this.colorCheck6.setImageResource(0);
                TaskEditFragment.this.colorCheck7.setImageResource(0);
                TaskEditFragment.this.colorCheck8.setImageResource(0);
                TaskEditFragment.this.colorCheck9.setImageResource(0);
                Drawable d = TaskEditFragment.this.getResources().getDrawable(R.drawable.color_square_bg);
                d.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(TaskEditFragment.this.context, R.color.default_list_color), PorterDuff.Mode.SRC_ATOP));
                TaskEditFragment.this.customColorButton.setBackground(d);
            }
        });
        // Hidden until a custom color is chosen; onColorChanged makes it visible.
        this.clearColorButton.setVisibility(View.GONE);
        // This default for the switch only sticks for new lists. For an existing list, loadTask
        // runs later from onResume and sets the switch from list.isShowProgress().
        boolean taskbarEnabled = this.prefs.getBoolean("SHOW_LIST_PROGRESS_BAR", true);
        this.prioritySwitch = rootView.findViewById(R.id.progress_switch);
        if (taskbarEnabled) {
            this.prioritySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                }
            });
            this.prioritySwitch.setChecked(true);
        } else {
            ((LinearLayout) rootView.findViewById(R.id.show_progress_layout)).setVisibility(View.GONE);
            // With the row hidden the switch stays unchecked for new lists, so they save with
            // show-progress off.
            this.prioritySwitch.setChecked(false);
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_button:
                // deletable true, the value for the default list or any list with incomplete
                // tasks, only shows the info dialog; false opens the delete confirmation.
                if (this.deletable) {
                    showInfoDialog();
                } else {
                    showDeleteDialog();
                }
                return true;
            case R.id.save_button:
                saveTask();
                return true;
            case android.R.id.home:
                // Up navigation leaves without saving; changes on the form are dropped.
                finishEditing();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupToolbar();
        setHomeAsUpEnabled(true);
        // The title is set on every resume, so after an insert raises taskId it reads as editing.
        if (this.taskId > 0) {
            setToolbarTitle(R.string.menu_edit_list);
        } else {
            setToolbarTitle(R.string.menu_add_list);
        }
        // Only the first resume after onCreateView loads from the database, so returning from the
        // color picker keeps unsaved edits.
        if (!this.formLoaded) {
            loadTask();
            this.formLoaded = true;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onColorChanged(int color) {
        // Showing the clear button gives a way to drop the custom color back to 0.
        this.clearColorButton.setVisibility(View.VISIBLE);
        this.selectedColor = color;
        new StringBuilder().append("Dialog selected color: ").append(color);
        Drawable d = getResources().getDrawable(R.drawable.color_square_bg);
        d.setColorFilter(new PorterDuffColorFilter(this.selectedColor, PorterDuff.Mode.SRC_ATOP));
        this.customColorButton.setBackground(d);
        this.colorCheck0.setImageResource(0);
        this.colorCheck1.setImageResource(0);
        this.colorCheck2.setImageResource(0);
        this.colorCheck3.setImageResource(0);
        this.colorCheck4.setImageResource(0);
        this.colorCheck5.setImageResource(0);
        this.colorCheck6.setImageResource(0);
        this.colorCheck7.setImageResource(0);
        this.colorCheck8.setImageResource(0);
        this.colorCheck9.setImageResource(0);
    }

    /**
     * Hides the keyboard and updates the toolbar before removing this fragment.
     * popBackStackImmediate pops at once rather than scheduling it, so the screen is gone before
     * saveTask runs its listener or broadcast.
     */
    public void finishEditing() {
        TaskUtils.hideKeyboard(this.activity, this.context);
        updateToolbar();
        getFragmentManager().popBackStackImmediate();
    }

    /**
     * Replaces any earlier listener; null turns both callbacks off, and saveTask then broadcasts a
     * list refresh after an insert too.
     */
    public void setListener(TaskChangeListener newListener) {
        this.listener = newListener;
    }
}
