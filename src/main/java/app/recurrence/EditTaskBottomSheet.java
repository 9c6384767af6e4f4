/*
 * Bottom-sheet form that creates a new task or edits a saved one, covering title, start date and
 * time, due date, repeat rule, reminders, note, contacts, locations, attachments, one linked email
 * item, list and parent task. The static factories pack ids and extras into the argument bundle;
 * onCreate unpacks them once, onCreateView wires every chip and button and fills defaults for a
 * new task, and onResume clears the chip groups and calls loadTask to redraw them. Each picker
 * this sheet opens gets the sheet as its callback, so results come back through the listener
 * methods below and write into the same shared fields. The save button runs validateInput and the
 * notification and exact-alarm checks, then saveTask writes the task and replaces its related rows
 * through TaskDao, schedules reminders, queues repeat-service and sync work and refreshes widgets.
 */
package app.recurrence;

import app.tasks.db.Alarm;
import app.tasks.db.TaskContact;
import app.tasks.db.Location2;
import app.tasks.db.RepeatingTask;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskEmail;
import app.tasks.db.TaskFile;
import app.tasks.db.TaskList2;

import app.listeners.AttachResultListener;
import app.listeners.AttachSource;
import app.listeners.AttachmentListener;
import app.listeners.AttachmentSourceListener;
import app.listeners.ContactPickerListener;
import app.listeners.DateSelectedListener;
import app.listeners.DateTimeSelectedListener;
import app.listeners.LinkedItemListener;
import app.listeners.ListSelectionListener;
import app.listeners.ParentTaskListener;
import app.listeners.RecurrenceListener;

import app.host.ItemClickListener;

import app.schedule.AttachmentLoader;
import app.schedule.RepeatCalculator;
import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;

import app.tasks.ui.TaskListFragment2;
import app.tasks.ui2.ContactPickerFragment;
import app.fragments.detail.MessageDetailFragment;
import app.location.TaskLocationsFragment;
import app.ui.SearchableTaskAdapter;
import app.notify.ReminderScheduler;
import billing.BillingManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.taltano.tasks.R;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.taltano.tasks.service.RepeatingTaskService;
import com.taltano.tasks.service.TasksWebService;
import com.taltano.tasks.view.custom.QuickAutoCompleteTextView;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the callback interface of every picker it opens and passes itself to those pickers,
 * so list, parent, date, time, repeat, contact, location, attachment and linked-item results all
 * land in the on... methods below and update the shared form fields directly.
 */
public class EditTaskBottomSheet extends BottomSheetDialogFragment
        implements ListSelectionListener, DateSelectedListener, TimePickerDialog.OnTimeSetListener, LinkedItemListener,
        ContactPickerListener, DateTimeSelectedListener, RecurrenceListener, AttachmentListener, AttachResultListener,
        AttachmentSourceListener, ParentTaskListener {

    /**
     * Permission sets passed to requestPermissions with request code 1011 for contacts and 1012
     * for location; onRequestPermissionsResult matches those codes to reopen the matching picker
     * once access is granted.
     */
    private static final String[] contactsPermissions = new String[] {Manifest.permission.READ_CONTACTS};
    /**
     * Both location permissions are requested together, and requestLocation and
     * onRequestPermissionsResult proceed only when both are granted.
     */
    private static final String[] locationPermissions = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Tint shared by the close icons of all chips built in this class. It is created in onCreate
     * because resolving the color resource needs a Context, so it is null before onCreate has run.
     */
    private ColorStateList iconTint;

    /**
     * Title field with list-name suggestions wired in setupTitleSuggestions; its text is the one
     * value validateInput requires in every case, and saveTask writes it to the task.
     */
    private QuickAutoCompleteTextView titleInput;
    /**
     * Action buttons along the sheet; each opens a picker or dialog whose result comes back
     * through one of the listener methods, and the save button starts validation and saveTask.
     */
    private AppCompatImageButton dueDateButton;
    private AppCompatImageButton reminderButton;
    private AppCompatImageButton noteButton;
    private AppCompatImageButton repeatButton;
    private AppCompatImageButton contactsButton;
    private AppCompatImageButton locationButton;
    private AppCompatImageButton subTaskButton;
    private AppCompatImageButton attachButton;
    private AppCompatImageButton saveButton;
    /**
     * Chips display the current value of one field each, and most carry a close icon that clears
     * that field. The due date and time chips start hidden and the start date chip starts without
     * its close icon, until a value is set.
     */
    private Chip dueDateChip;
    private Chip startDateChip;
    private Chip timeChip;
    private Chip repeatChip;
    private Chip listChip;
    private Chip parentChip;
    /**
     * Holds both location and contact chips. addLocationChips clears the group before drawing, so
     * locations must be drawn before contacts or the contact chips disappear; loadTask keeps that
     * order in both of its branches.
     */
    private ChipGroup tagGroup;
    /**
     * Holds reminder chips and the permission warning chips added by addPermissionWarningChips;
     * clearing it therefore removes the warnings too until the next reminder chip is drawn.
     */
    private ChipGroup reminderGroup;
    /**
     * Attachment chips in attachmentGroup and the single linked-item chip in linkGroup are drawn
     * by addAttachmentChip and addLinkedItemChip.
     */
    private ChipGroup attachmentGroup;
    private ChipGroup linkGroup;

    /**
     * Both are set in onAttach, which runs before onCreate; onCreate casts activity to
     * ItemClickListener and passes context to AttachmentLoader.
     */
    private Activity activity;
    private Context context;
    /**
     * Host activity seen as ItemClickListener; its only use here is fetching the purchase manager
     * in onCreate.
     */
    private ItemClickListener hostActivity;
    /**
     * Stored only in this field, not in the argument bundle, and set by each factory through
     * setListener. It hides and re-shows this sheet around the contact, location and attachment
     * pickers and receives onEditClosed.
     */
    private AttachSource listener;
    /**
     * Sheet for a new child of this task, opened by the add-subtask button; this sheet dismisses
     * itself right after showing it.
     */
    private EditTaskBottomSheet subTaskSheet;
    /**
     * Becomes true at the end of loadTask's first database load for a saved task. After that,
     * onCreate skips re-reading arguments and loadTask redraws from the fields, so edits made in
     * pickers are not overwritten by stored values.
     */
    private boolean initialized;
    private boolean isTablet;
    /**
     * Read from the PREPEND_TASKS preference; when true saveTask shifts existing sort positions
     * and places the task at 0, when false it appends at the list's last position.
     */
    private boolean prependTasks;
    /**
     * Set through newForTodayInstance; onCreateView then fills today's date and one default
     * reminder for a new task.
     */
    private boolean forToday;

    /**
     * Id of the task being edited. The argument default is -1, and every check in this class
     * treats a value of 0 or less as a new, unsaved task.
     */
    private int taskId;
    /**
     * List id the sheet was opened with, set only when TASK_LIST_ID was passed; saveTask compares
     * it with the saved list to decide whether to show the added-to snackbar.
     */
    private int originalListId;
    /**
     * Target list written to the task's group id on save; a value above 0 is a real list looked up
     * through TaskDao, and -50 is the no-list marker used across onCreateView, loadTask and
     * saveTask.
     */
    private int listId;
    /**
     * Currently chosen list or a placeholder TaskList2 built for -50, and the task loaded by
     * loadTask for an existing id. task stays null for a new task until saveTask creates it.
     */
    private TaskList2 taskList;
    private Task2 task;
    /**
     * Parent task id, 0 for none. saveTask writes it into the task's progress field and loadTask
     * reads it back from there, so that field is the parent link.
     */
    private int parentTaskId;
    /**
     * Spoken text from newVoiceInstance; onCreateView makes it the title and, for English locales,
     * parses it for a start date and time.
     */
    private String voiceMatch;
    /**
     * Untyped list of Alarm objects shown as reminder chips. It starts empty so picker callbacks
     * can add to it before loadTask runs, and the first load of a saved task replaces it with the
     * stored reminders.
     */
    private List reminders = new ArrayList<>();
    /**
     * Contacts and locations stay null until loaded from the database or returned by a picker;
     * every method that reads them checks for null first.
     */
    private List contacts;
    private List locations;
    /**
     * Created eagerly because onCreate may add an attachment from the arguments before any view
     * exists; loadTask replaces the list for a saved task.
     */
    private List attachments = new ArrayList<>();
    /**
     * Note text, saved into the task's remote id field; onNoteSaved sets it and recolors the note
     * button.
     */
    private String note;
    /**
     * repeatFrequency above 0 means the task repeats; saveTask stores repeatRule only when it is
     * non-null together with a positive frequency, and clears both otherwise.
     */
    private RepeatingTask repeatRule;
    private int repeatFrequency;
    /**
     * Start date parts, with startYear 0 meaning no start date. startMonth is zero-based as
     * Calendar uses it, so a widget date whose month part is 03 is held as 2.
     */
    private int startYear;
    private int startMonth;
    private int startDay;
    /**
     * Hour and minute both 0 double as no time set: saveTask, loadTask and onDateSelected treat
     * 0:00 as a date-only start, so a picked midnight reads as unset.
     */
    private int startHour;
    private int startMinute;
    /**
     * Due date parts, with dueYear 0 meaning none; saveTask stores the due date through the task's
     * modified-at field and loadTask reads it back from there.
     */
    private int dueYear;
    private int dueMonth;
    private int dueDay;
    /**
     * Linked email item; saveTask deletes the task's existing emails before inserting it, so a
     * task keeps at most one.
     */
    private TaskEmail linkedItem;

    /**
     * Account id from preferences; above 0 it triggers a sync request after save, and it also
     * selects the default list and the title suggestion lists.
     */
    private int currentAccountId;
    /**
     * Taken from the host in onCreate; supplies the price shown in the upgrade dialog for non-pro
     * users.
     */
    private BillingManager purchaseManager;
    /**
     * Set when ensureAlarmPermission records the exact-alarm request; onResume resets it.
     */
    private boolean alarmPermissionPending = false;
    /**
     * Settings preferences passed to ReminderScheduler to compute default reminder times.
     */
    private SharedPreferences preferences;

    public EditTaskBottomSheet() {
        // Required empty public constructor
    }

    /**
     * Opens a saved task for editing. TASK_LIST_ID is not passed, so listId stays -1 until
     * loadTask reads the task's own list.
     */
    public static EditTaskBottomSheet newTaskInstance(int taskId, AttachSource listener, boolean isTablet) {
        EditTaskBottomSheet frag = new EditTaskBottomSheet();

        Bundle args = new Bundle();
        args.putInt("TASK_ID", taskId);
        args.putBoolean("IS_TABLET", isTablet);
        frag.setArguments(args);
        frag.setListener(listener);

        return frag;
    }

    /**
     * New task aimed at one list; a listId of 0 or less makes onCreateView fall back to a parent's
     * list or the account's default list.
     */
    public static EditTaskBottomSheet newTaskForListInstance(int listId, AttachSource listener, boolean isTablet) {
        EditTaskBottomSheet frag = new EditTaskBottomSheet();
        frag.setListener(listener);

        Bundle args = new Bundle();
        args.putInt("TASK_LIST_ID", listId);
        args.putBoolean("IS_TABLET", isTablet);
        frag.setArguments(args);

        return frag;
    }

    /**
     * New task with a linked email item already chosen; the item is kept in a field, not the
     * argument bundle, and saveTask stores it with the new task id.
     */
    public static EditTaskBottomSheet newListInstanceWithLinkedItem(int listId, AttachSource listener, boolean isTablet,
                                                                    TaskEmail linkedItem) {
        EditTaskBottomSheet frag = new EditTaskBottomSheet();
        frag.setListener(listener);
        frag.setLinkedItem(linkedItem);

        Bundle args = new Bundle();
        args.putInt("TASK_LIST_ID", listId);
        args.putBoolean("IS_TABLET", isTablet);
        frag.setArguments(args);

        return frag;
    }

    /**
     * New task with a web link; onCreate turns the URL and title into a TaskFile of type 2 before
     * any view exists.
     */
    public static EditTaskBottomSheet newAttachmentUrlInstance(int listId, AttachSource listener, boolean isTablet,
                                                               String attachmentTitle, String attachmentUrl) {
        EditTaskBottomSheet frag = new EditTaskBottomSheet();
        frag.setListener(listener);

        Bundle args = new Bundle();
        args.putInt("TASK_LIST_ID", listId);
        args.putBoolean("IS_TABLET", isTablet);
        args.putString("ATTACHMENT_URL", attachmentUrl);
        args.putString("ATTACHMENT_TITLE", attachmentTitle);
        frag.setArguments(args);

        return frag;
    }

    /**
     * New task with a local file; type is a MIME type, and onCreate hands the parsed URI to
     * AttachmentLoader with this sheet as the callback.
     */
    public static EditTaskBottomSheet newAttachmentUriInstance(int listId, AttachSource listener, boolean isTablet,
                                                               String uri, String name, String type) {
        EditTaskBottomSheet frag = new EditTaskBottomSheet();
        frag.setListener(listener);

        Bundle args = new Bundle();
        args.putInt("TASK_LIST_ID", listId);
        args.putBoolean("IS_TABLET", isTablet);
        args.putString("ATTACHMENT_URI", uri);
        args.putString("ATTACHMENT_NAME", name);
        args.putString("ATTACHMENT_TYPE", type);
        frag.setArguments(args);

        return frag;
    }

    /**
     * New task that starts today, with one default reminder, when forToday is true.
     */
    public static EditTaskBottomSheet newForTodayInstance(int listId, AttachSource listener, boolean isTablet,
                                                          boolean forToday) {
        EditTaskBottomSheet frag = new EditTaskBottomSheet();
        frag.setListener(listener);

        Bundle args = new Bundle();
        args.putInt("TASK_LIST_ID", listId);
        args.putBoolean("IS_TABLET", isTablet);
        args.putBoolean("FOR_TODAY", forToday);
        frag.setArguments(args);

        return frag;
    }

    /**
     * New task whose title comes from speech; onCreateView may also pull a start date and time out
     * of the text.
     */
    public static EditTaskBottomSheet newVoiceInstance(int listId, String spokenText, AttachSource listener,
                                                       boolean isTablet) {
        EditTaskBottomSheet frag = new EditTaskBottomSheet();
        Bundle args = new Bundle();
        args.putInt("TASK_LIST_ID", listId);
        args.putString("VOICE_MATCH", spokenText);
        args.putBoolean("IS_TABLET", isTablet);
        frag.setArguments(args);
        frag.setListener(listener);

        return frag;
    }

    /**
     * New subtask of taskId. The id goes in PARENT_TASK_ID, so this sheet's own taskId stays -1
     * and saveTask inserts a new row linked to that parent.
     */
    public static EditTaskBottomSheet newSubTaskInstance(int taskId, AttachSource listener, boolean isTablet) {
        EditTaskBottomSheet frag = new EditTaskBottomSheet();

        Bundle args = new Bundle();
        args.putInt("PARENT_TASK_ID", taskId);
        args.putBoolean("IS_TABLET", isTablet);
        frag.setArguments(args);

        frag.setListener(listener);

        return frag;
    }

    /**
     * Reads the arguments only while initialized is false, then on every call reloads preferences,
     * the purchase manager from the host and the chip tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before onCreateDialog runs so the bottom-sheet dialog is built with this theme.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.SheetDialogMaterialTheme);

        if (getArguments() != null && !initialized) {
            // Missing keys give -1 for the task and list ids and 0 for the parent id, the values
            // the rest of the class reads as none.
            taskId = getArguments().getInt("TASK_ID", -1);
            listId = getArguments().getInt("TASK_LIST_ID", -1);
            // originalListId stays 0 when no list was passed, so saveTask's snackbar check
            // compares against 0 in that case.
            if (listId != -1) {
                originalListId = listId;
            }
            voiceMatch = getArguments().getString("VOICE_MATCH", null);
            parentTaskId = getArguments().getInt("PARENT_TASK_ID", 0);
            isTablet = getArguments().getBoolean("IS_TABLET", false);
            forToday = getArguments().getBoolean("FOR_TODAY", false);
            // NEW_TASK_DATE (yyyy-MM-dd), as widgets send it, pre-sets the start date.
            String newTaskDate = getArguments().getString("NEW_TASK_DATE", null);
            if (newTaskDate != null) {
                // The date must be three dash-separated numbers; a value without enough parts
                // throws ArrayIndexOutOfBoundsException and non-numeric parts throw
                // NumberFormatException. A day part of 05 becomes 5.
                String[] dateParts = newTaskDate.split("-");
                startYear = Integer.parseInt(dateParts[0]);
                // Calendar months run 0 to 11, so the text month is reduced by one to match the
                // stored startMonth.
                startMonth = Integer.parseInt(dateParts[1]) - 1;
                startDay = Integer.parseInt(dateParts[2]);
            }

            // When both extras are present the URL wins and the URI branch is skipped.
            String url = getArguments().getString("ATTACHMENT_URL", null);
            String uri = getArguments().getString("ATTACHMENT_URI", null);
            if (url != null) {
                String title = getArguments().getString("ATTACHMENT_TITLE", null);
                TaskFile attach = new TaskFile();
                attach.setUri(url);

                // A missing or empty title falls back to the URL itself as the display name.
                if (title != null && !title.equals("")) {
                    attach.setDisplayName(title);
                } else {
                    attach.setDisplayName(url);
                }

                // Type 2: web link
                attach.setType(2);
                // Added straight to the list before views exist; the chip is drawn later when
                // onResume clears the groups and addAttachmentChips runs.
                attachments.add(attach);
            } else if (uri != null) {
                String name = getArguments().getString("ATTACHMENT_NAME", null);
                String type = getArguments().getString("ATTACHMENT_TYPE", null);
                // Type 0: image, type 1: any other file
                int attachmentType;
                // Any MIME type starting with image/ is treated as an image (type 0); every other
                // type, such as application/pdf, becomes a generic file (type 1).
                if (type.startsWith("image/")) {
                    attachmentType = 0;
                } else {
                    attachmentType = 1;
                }

                Uri attachUri = Uri.parse(uri);
                // The loader receives this sheet as its listener, the attachment type chosen above
                // and true as passed; execute starts it with the parsed URI.
                AttachmentLoader loader = new AttachmentLoader(context, this, attachmentType, true);
                loader.execute(attachUri);
            }
        }

        // Outside the argument guard, these run on every onCreate because they come from
        // preferences and the host, not from the bundle.
        preferences = TaskUtils.getSettingsPreferences(getContext());
        currentAccountId = preferences.getInt("CURRENT_ACCOUNT_ID", -1);
        prependTasks = preferences.getBoolean("PREPEND_TASKS", false);
        // Relies on activity having been set in onAttach; a host that does not implement
        // ItemClickListener throws ClassCastException here.
        hostActivity = (ItemClickListener) activity;
        purchaseManager = hostActivity.getPurchaseManager();

        // The white overlay color becomes the close-icon tint for every chip created afterward.
        iconTint = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white_overlay));
    }

    /**
     * Called by the factories right after construction; the listener lives only in this field.
     */
    public void setListener(AttachSource listener) {
        this.listener = listener;
    }

    /**
     * Stores the activity and context before onCreate, which uses both.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = getActivity();
        this.context = context;
    }

    /**
     * Expands the sheet fully on open so the whole form shows at once instead of the default
     * partly collapsed height.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog d = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        d.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_task, container, false);
        // Pan mode moves the window up when the keyboard opens instead of resizing it, so the
        // sheet layout is not squeezed.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        titleInput = view.findViewById(R.id.editTaskText);
        // With DONE as the keyboard action, the listener below hides the keyboard rather than
        // moving focus.
        titleInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Returns true for every action, so no editor action falls through to default handling;
        // both handled cases only hide the keyboard.
        TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter key arrives as IME_NULL with a key event; only the key-down
                // half hides the keyboard, so the key-up does not repeat it.
                if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
                }
                return true;
            }
        };

        titleInput.setOnEditorActionListener(editorListener);

        // Captured so the anonymous listeners below can pass this sheet as the picker callback,
        // since this inside them refers to the listener object.
        EditTaskBottomSheet sheet = this;
        listChip = view.findViewById(R.id.listChip);
        // Opens the list picker at the current listId; the choice comes back through
        // onListSelected.
        listChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                TaskListPickerSheet dialogFrag = TaskListPickerSheet.newInstance(sheet, isTablet, listId);
                dialogFrag.show(getFragmentManager(), "listSelector");
            }
        });

        parentChip = view.findViewById(R.id.parentChip);
        // Opens the parent picker with the current list, the current parent and this task's own
        // id; the choice comes back through onParentSelected.
        parentChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                ParentTaskPickerSheet dialogFrag = ParentTaskPickerSheet.newInstance(sheet, isTablet, listId,
                        parentTaskId, taskId);
                dialogFrag.show(getFragmentManager(), "parentSelector");
            }
        });
        // The close icon is visible from the start; loadTask and the list and parent callbacks
        // hide or show it depending on whether a parent is set.
        parentChip.setCloseIconVisible(true);
        parentChip.setCloseIconTint(iconTint);
        // Clearing the parent only resets the field and chip; the database changes when saveTask
        // writes parentTaskId into the task.
        parentChip.setOnCloseIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentTaskId = 0;
                parentChip.setText(getString(R.string.group_task_none));
                parentChip.setCloseIconVisible(false);
            }
        });

        startDateChip = view.findViewById(R.id.startDate);
        startDateChip.setCloseIconVisible(false);
        // Opens the date picker with request code 12, which onDateSelected reads as a start date
        // change.
        startDateChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // A saved task opens the picker at its stored start time; a new task opens at the
                // chosen start date, or at tomorrow when no start date is set.
                Calendar dueDate = Calendar.getInstance();
                if (taskId > 0) {
                    dueDate.setTimeInMillis(task.getReminderTime());
                } else {
                    if (startYear > 0) {
                        dueDate.set(startYear, startMonth, startDay);
                    } else {
                        dueDate.add(Calendar.DATE, 1);
                    }
                }

                // Request code 12: start date changed
                DueDatePickerSheet dialogFrag = DueDatePickerSheet.newDateSheet(
                        dueDate.getTimeInMillis(), 12, sheet);
                dialogFrag.show(getFragmentManager(), "dateAndTimeBottomSheet");
            }
        });
        // Clearing the start date also clears time and repeat, because validateInput rejects a set
        // hour or a repeat without a start date; the chips are hidden to match.
        startDateChip.setOnCloseIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startYear = 0;
                startMonth = 0;
                startDay = 0;
                startHour = 0;
                startMinute = 0;
                startDateChip.setText(getString(R.string.set_start_date));
                startDateChip.setCloseIconVisible(false);

                timeChip.setText(R.string.set_time_of_day);
                timeChip.setVisibility(View.GONE);

                // Resetting both repeat fields makes saveTask write repeat type 0 and delete
                // stored repeat details for a saved task.
                repeatFrequency = 0;
                repeatRule = null;
                repeatChip.setVisibility(View.GONE);
            }
        });
        startDateChip.setCloseIconTint(iconTint);

        dueDateChip = view.findViewById(R.id.dueDate);
        dueDateChip.setCloseIconVisible(false);
        dueDateChip.setCloseIconTint(iconTint);
        // The due date chip and the due date button both end in showDueDatePicker.
        dueDateChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDueDatePicker();
            }
        });
        // Zeroing dueYear is what saveTask reads as no due date, so it writes modified-at 0.
        dueDateChip.setOnCloseIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dueYear = 0;
                dueMonth = 0;
                dueDay = 0;
                dueDateChip.setText(getString(R.string.set_duedate));
                dueDateChip.setCloseIconVisible(false);
            }
        });

        // Hidden until loadTask or onDateSelected supplies a due date.
        dueDateChip.setVisibility(View.GONE);

        timeChip = view.findViewById(R.id.startTime);
        timeChip.setCloseIconVisible(false);
        // Opens a TimePickerDialog at the current start time, 0:00 when none is set, in 12- or
        // 24-hour form per TaskUtils.is24HourFormat; the pick arrives in onTimeSet.
        timeChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), sheet,
                        startHour, startMinute, TaskUtils.is24HourFormat(getContext()));
                timePickerDialog.show();
            }
        });
        // Clearing resets to 0:00, which the rest of the class reads as no time; the first
        // reminder keeps the time it already has.
        timeChip.setOnCloseIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startHour = 0;
                startMinute = 0;
                timeChip.setText(getString(R.string.set_time_of_day));
                timeChip.setCloseIconVisible(false);
            }
        });
        timeChip.setCloseIconTint(iconTint);
        timeChip.setVisibility(View.GONE);

        repeatChip = view.findViewById(R.id.repeatChip);
        // Reopens the repeat picker with the current rule and frequency, seeded with the start
        // date; the new rule comes back through onRecurrenceSet.
        repeatChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only year, month and day are set, so the time part of the passed instant keeps
                // the current clock time.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, startYear);
                c.set(Calendar.MONTH, startMonth);
                c.set(Calendar.DATE, startDay);

                RepeatBottomSheet fragment = RepeatBottomSheet.newInstance(c.getTimeInMillis(), repeatFrequency,
                        repeatRule, sheet);
                fragment.show(getFragmentManager(), "editRepeatingTask");
            }
        });
        repeatChip.setCloseIconVisible(true);
        repeatChip.setCloseIconTint(iconTint);
        // Removing the repeat resets both fields so saveTask stores repeat type 0 and removes
        // saved repeat details and completions for a saved task.
        repeatChip.setOnCloseIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeatFrequency = 0;
                repeatRule = null;
                repeatChip.setVisibility(View.GONE);
            }
        });

        reminderGroup = view.findViewById(R.id.reminderGroup);

        attachmentGroup = view.findViewById(R.id.attachmentGroup);
        linkGroup = view.findViewById(R.id.linkGroup);

        tagGroup = view.findViewById(R.id.tagGroup);

        dueDateButton = view.findViewById(R.id.dateButton);
        // Due dates need a pro account. Pro users open the picker unless a repeat is set, since
        // saveTask discards the due date whenever repeatFrequency is above 0.
        dueDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-pro users see the upgrade dialog; when that dialog cannot be built, pro
                // status is checked again and the same repeat rule decides between the toast and
                // the picker.
                if (!TaskUtils.isProUser(getContext())) {
                    DialogFragment fragment = UpgradePriceDialog.newInstance(getContext(), purchaseManager,
                            purchaseManager.getPrice());
                    if (fragment != null) {
                        fragment.show(getFragmentManager(), "purchaseUpgrade");
                    } else {
                        if (TaskUtils.isProUser(getContext())) {
                            if (repeatFrequency > 0) {
                                Toast.makeText(getContext(), getString(R.string.multiple_reminders_caution),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                showDueDatePicker();
                            }
                        }
                    }
                } else {
                    if (repeatFrequency > 0) {
                        Toast.makeText(getContext(), getString(R.string.multiple_reminders_caution),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        showDueDatePicker();
                    }
                }
            }
        });

        reminderButton = view.findViewById(R.id.reminderButton);
        reminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*
                 * First reminder is always free. If there is more than one reminder, then require user
                 * upgrade to add more.
                 */
                if (reminders.size() > 0 && !TaskUtils.isProUser(getContext())) {
                    // A non-pro user adding a second reminder gets the upgrade dialog; with no
                    // purchase manager the tap does nothing.
                    if (purchaseManager != null) {
                        DialogFragment fragment = UpgradePriceDialog.newInstance(getContext(), purchaseManager,
                                purchaseManager.getPrice());
                        if (fragment != null) {
                            fragment.show(getFragmentManager(), "purchaseUpgrade");
                        } else {
                            if (TaskUtils.isProUser(getContext())) {
                                // Starts the picker at the reminder time ReminderScheduler
                                // computes from preferences for the start of tomorrow.
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(ReminderScheduler.computeReminderTime(preferences, TaskUtils.getStartOfTomorrowMillis()));
                                // Request code 14: add a reminder
                                DueDatePickerSheet dialogFrag = DueDatePickerSheet.newDateTimeSheet(
                                        calendar.getTimeInMillis(), 14, 0, sheet);
                                dialogFrag.show(getFragmentManager(), "dateAndTimeSelector");
                            }
                        }
                    }
                } else {
                    // A repeating task keeps a single reminder: with a repeat set and at least one
                    // reminder, adding another is refused with a toast.
                    if (reminders.size() > 0 && repeatFrequency > 0) {
                        Toast.makeText(context, R.string.repeat_reminders_caution, Toast.LENGTH_SHORT).show();
                    } else {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(ReminderScheduler.computeReminderTime(preferences, TaskUtils.getStartOfTomorrowMillis()));
                        // Request code 14 routes the pick to onDateTimeSelected, which appends a
                        // new Alarm; the hour argument is 0 here because no stored reminder is
                        // being edited.
                        DueDatePickerSheet dialogFrag = DueDatePickerSheet.newDateTimeSheet(
                                calendar.getTimeInMillis(), 14, 0, sheet);
                        dialogFrag.show(getFragmentManager(), "dateAndTimeSelector");
                    }
                }
            }
        });

        noteButton = view.findViewById(R.id.addNoteButton);
        noteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current note to the editor; the edited text comes back through
                // onNoteSaved.
                NoteEditDialog dialogFrag = NoteEditDialog.newInstance(sheet, note);
                dialogFrag.show(getFragmentManager(), "editNoteSheet");
            }
        });

        repeatButton = view.findViewById(R.id.repeatButton);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeating needs a start date, so the picker opens only when startYear is set;
                // otherwise a toast asks for a date first.
                if (startYear > 0) {
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.YEAR, startYear);
                    c.set(Calendar.MONTH, startMonth);
                    c.set(Calendar.DATE, startDay);

                    RepeatBottomSheet fragment = RepeatBottomSheet.newInstance(c.getTimeInMillis(), repeatFrequency,
                            repeatRule, sheet);
                    fragment.show(getFragmentManager(), "editRepeatingTask");
                } else {
                    // Matches validateInput, which also rejects a repeat without a start date.
                    Toast.makeText(getContext(), getString(R.string.set_due_date_prompt), Toast.LENGTH_SHORT).show();
                }
            }
        });

        contactsButton = view.findViewById(R.id.addContactButton);
        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestContacts();
            }
        });

        locationButton = view.findViewById(R.id.addLocationButton);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocation();
            }
        });

        // The location button shows only when TaskUtils.isLegacyAndroid is true; addLocationChips
        // and saveTask check the same condition, so location data is otherwise neither shown nor
        // saved.
        if (!TaskUtils.isLegacyAndroid()) {
            locationButton.setVisibility(View.GONE);
        }

        subTaskButton = view.findViewById(R.id.addSubTaskButton);
        subTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new sheet takes this task's id as its parent and is registered with the
                // listener before it is shown.
                subTaskSheet = EditTaskBottomSheet.newSubTaskInstance(taskId, listener, isTablet);
                listener.setBottomSheet(subTaskSheet);
                subTaskSheet.show(getFragmentManager(), "subTaskBottomSheet");

                // This sheet closes without calling saveTask, so edits not yet saved here are not
                // written.
                dismiss();
            }
        });
        // Subtasks can be added only to a saved task that has no parent itself; a new task or a
        // subtask hides the button.
        if (taskId <= 0 || parentTaskId > 0) {
            subTaskButton.setVisibility(View.GONE);
        }
        attachButton = view.findViewById(R.id.addAttachmentButton);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener hides this sheet while the attachment dialog is open;
                // onFileAttached calls showAddTaskSheet to bring it back.
                DialogFragment fragment = AttachmentDialog.newInstance(listener, sheet, sheet);
                listener.dismissSheet();
                fragment.show(getFragmentManager(), "select_attachment");
            }
        });

        saveButton = view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run left to right and stop at the first false: the notification and
                // alarm checks run only on valid input, and each can show a prompt and return
                // false, leaving the sheet open for a second tap.
                if (validateInput() && ensureNotificationPermission() && ensureAlarmPermission()) {
                    saveTask();
                    dismiss();
                    if (listener != null) {
                        listener.onEditClosed();
                    }
                    // Only the sheet shown with the tag addWithAttachmentTaskBottomSheet confirms
                    // the new task with a toast.
                    if (getTag() != null) {
                        if (getTag().equals("addWithAttachmentTaskBottomSheet")) {
                            Toast.makeText(context, R.string.attachment_created_task, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

        });

        // Resolves the theme's accent color so the save button follows the current theme.
        TypedValue colorAttr = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.colorAccent, colorAttr, true);
        int color = colorAttr.data;

        saveButton.setImageTintList(ColorStateList.valueOf(color));

        // Suggestion setup needs titleInput already found above.
        setupTitleSuggestions();

        // New-task defaults: choose the list, then apply voice text or today's date. A saved task
        // is filled in later by loadTask, called from onResume.
        if (taskId <=0) {
            TaskDao dao = TaskDao.getInstance(getContext());
            // An explicit list is used first; otherwise a subtask inherits its parent's list, and
            // otherwise the account's default list is used.
            if (listId > 0) {
                taskList = dao.getListById(listId);
            } else {
                // A parent without a list gives the subtask the -50 placeholder list, shown as no
                // list.
                if (parentTaskId > 0) {
                    Task2 parent = dao.getTask(parentTaskId);
                    if (parent.getGroupId() > 0) {
                        listId = parent.getGroupId();
                        taskList = dao.getListById(listId);
                    } else {
                        // -50 stands for "no list"
                        listId = -50;
                        taskList = new TaskList2();
                        taskList.setId(-50);
                        taskList.setTitle(getString(R.string.task_list_none));
                        taskList.setDefault(true);
                    }
                } else {
                    // When no default list exists, an account id of 0 or less falls back to the
                    // -50 placeholder; with a positive account id taskList stays null, listId
                    // keeps its argument value and the list chip is left unchanged.
                    taskList = TaskUtils.getDefaultList(dao, currentAccountId);
                    if (taskList != null) {
                        listId = taskList.getId();
                    } else if (currentAccountId <= 0) {
                        listId = -50;
                        taskList = new TaskList2();
                        taskList.setId(-50);
                        taskList.setTitle(getString(R.string.task_list_none));
                        taskList.setDefault(true);
                    }
                }
            }
            if (taskList != null) {
                updateListChip(taskList);
            }

            // Dates are parsed from speech only for English locales; other locales just get the
            // text as the title.
            if (voiceMatch != null) {
                String lang = Locale.getDefault().getLanguage();
                if (lang.equals(Locale.ENGLISH.getLanguage())) {
                    long timestamp = TaskUtils.parseDateFromText(voiceMatch);
                    // A timestamp of 0 or less means no date was found, so no start date or
                    // reminder is added.
                    if (timestamp > 0) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(timestamp);

                        startYear = calendar.get(Calendar.YEAR);
                        startMonth = calendar.get(Calendar.MONTH);
                        startDay = calendar.get(Calendar.DAY_OF_MONTH);
                        String dateString = TaskUtils.formatWeekdayShort(timestamp);
                        startDateChip.setText(dateString);
                        startDateChip.setCloseIconVisible(true);
                        Alarm defaultReminder = new Alarm();
                        // With a time of day, the start time is set and the reminder is computed
                        // at that hour and minute; without one, ReminderScheduler picks the
                        // default time for that date from preferences.
                        if (TaskUtils.hasTimeOfDay(timestamp)) {
                            startHour = calendar.get(Calendar.HOUR_OF_DAY);
                            startMinute = calendar.get(Calendar.MINUTE);
                            timeChip.setText(TaskUtils.formatTimeMillis(getContext(), timestamp));
                            timeChip.setCloseIconVisible(true);
                            defaultReminder.setTimestampMillis(
                                    ReminderScheduler.computeReminderTimeAt(preferences, timestamp, startHour, startMinute)
                            );
                        } else {
                            defaultReminder.setTimestampMillis(ReminderScheduler.computeReminderTime(preferences, timestamp));
                        }
                        // The reminder is added to the list before its chip so the chip's close
                        // handler removes the same object.
                        reminders.add(defaultReminder);
                        addReminderChip(defaultReminder);
                    }
                }
                // The whole spoken text becomes the title, including any date words parsed above.
                titleInput.setText(voiceMatch);
            } else if (forToday) {
                // Today's date with no time of day, plus one reminder at the preference-based time
                // for today.
                Calendar c = Calendar.getInstance();
                startYear = c.get(Calendar.YEAR);
                startMonth = c.get(Calendar.MONTH);
                startDay = c.get(Calendar.DAY_OF_MONTH);
                startDateChip.setText(TaskUtils.formatWeekdayShort(c.getTimeInMillis()));
                startDateChip.setCloseIconVisible(true);
                Alarm defaultReminder = new Alarm();
                defaultReminder.setTimestampMillis(
                        ReminderScheduler.computeReminderTime(preferences, c.getTimeInMillis()));
                reminders.add(defaultReminder);
                addReminderChip(defaultReminder);
            }

            // Focus goes to the title so a new task can be typed right away.
            titleInput.requestFocus();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Draws one reminder chip labelled weekday date, comma, time. Its close icon removes that
     * Alarm from reminders, and a tap reopens the date-time picker with request code 15 to edit
     * it; afterwards addPermissionWarningChips adds any missing warning chips.
     */
    private void addReminderChip(final Alarm reminder) {
        String dateString = TaskUtils.formatWeekdayShort(reminder.getTimestampMillis());
        String timeString = TaskUtils.formatTimeMillis(getContext(), reminder.getTimestampMillis());
        dateString += ", " + timeString;
        final Chip chip = (Chip) getLayoutInflater().inflate(R.layout.external_chip_item, null, false);
        chip.setText(dateString);
        chip.setCloseIconVisible(true);
        chip.setChipIcon(getResources().getDrawable(R.drawable.remindwhite, null));
        chip.setChipIconTint(ColorStateList.valueOf(getResources().getColor(R.color.white_overlay)));
        chip.setCheckable(false);
        chip.setCheckedIconVisible(false);
        chip.setOnCloseIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chip is hidden, not removed; the next redraw from onResume or a picker
                // callback leaves it out because the Alarm is gone from the list.
                reminders.remove(reminder);
                chip.setVisibility(View.GONE);
            }
        });
        chip.setCloseIconTint(iconTint);

        EditTaskBottomSheet sheet = this;
        // Editing needs a way to find this Alarm again when the picker returns, which the hour
        // value below provides.
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -99 marks the reminder being edited so the picker result can find it again
                int hour = (int)reminder.getHour();
                // saveTask sets hour 0 on the reminders of a saved task, so such a reminder gets
                // -99 here. Example: hour 0 becomes -99, the picker returns -99 as reminderHour,
                // and onDateTimeSelected updates the matching reminder and sets its hour back to
                // 0.
                if (hour <= 0) {
                    hour = -99;
                    reminder.setHour(hour);
                }

                // Request code 15: edit a reminder
                DueDatePickerSheet dialogFrag = DueDatePickerSheet.newDateTimeSheet( reminder.getTimestampMillis(),
                        15, (int)hour, sheet);
                dialogFrag.show(getFragmentManager(), "dateAndTimeSelector");
            }
        });

        // Warnings are checked after each reminder chip so they appear as soon as any reminder is
        // shown.
        reminderGroup.addView(chip);
        addPermissionWarningChips();
    }

    /**
     * Draws chips for all reminders except repeating ones; repeating alarms stay in the list and
     * saveTask still schedules them.
     */
    private void addReminderChips() {
        if (reminders != null) {
            for (Alarm reminder : (List<Alarm>) reminders) {
                // Only alarms with isRepeating false get a chip, so those cannot be removed or
                // edited from this sheet.
                if (!reminder.isRepeating()) {
                    addReminderChip(reminder);
                }
            }
        }
    }

    /**
     * Draws one chip per attachment in list order; callers clear attachmentGroup first so no chip
     * is drawn twice.
     */
    private void addAttachmentChips() {
        if (attachments != null) {
            for (final TaskFile attachment : (List<TaskFile>) attachments) {
                addAttachmentChip(attachment);
            }
        }
    }

    /**
     * Builds an attachment chip: the label comes from the URI, the icon from the type (image
     * thumbnail, file icon or link icon), the close icon removes every attachment with the same
     * URI, and a tap opens the image, file or web link.
     */
    private void addAttachmentChip(final TaskFile attachment) {
        final Chip chip = (Chip) getLayoutInflater().inflate(R.layout.external_chip_item, null, false);
        chip.setText(attachment.getDisplayName());
        chip.setCloseIconVisible(true);
        // The display name set above is replaced by the last path segment of the normalized URI,
        // so a URI ending in /docs/report.pdf shows report.pdf.
        final Uri fileUri = Uri.parse(TaskUtils.normalizeFileUri(attachment.getUri()));
        chip.setText(fileUri.getLastPathSegment());

        // Type 0 is an image, 1 a file, anything else a web link
        if (attachment.getType() == 0) {
            // A single-thread executor per image runs Glide's blocking get off the main thread;
            // shutdown lets the queued task finish and then ends the thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Requests a 100 by 100 center-cropped bitmap and waits for it; get blocks
                        // the worker thread until the image loads or fails.
                        Bitmap bitmap = Glide.with(EditTaskBottomSheet.this.context)
                                .asBitmap().load(fileUri).centerCrop().submit(100, 100).get();
                        // The icon is set through a main-looper Handler because views may only be
                        // changed on the main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // On a load failure the exception is logged and the image chip
                                // keeps no icon.
                                if (bitmap != null) {
                                    BitmapDrawable drawable = new BitmapDrawable(EditTaskBottomSheet.this.context.getResources(), bitmap);
                                    chip.setChipIcon(drawable);
                                }
                            }
                        });
                    } catch (ExecutionException e) {
                        TaskUtils.logException("error loading image", e);
                    } catch (InterruptedException e) {
                        TaskUtils.logException("error loading image", e);
                    }
                }
            });
            executor.shutdown();
        } else if (attachment.getType() == 1) {
            chip.setChipIcon(getResources().getDrawable(R.drawable.file, null));
        } else {
            chip.setChipIcon(getResources().getDrawable(R.drawable.output_black, null));
        }

        chip.setCheckable(false);
        chip.setCheckedIconVisible(false);
        chip.setOnCloseIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes every entry whose URI matches, not just this object, so attachments
                // sharing a URI are dropped together.
                Iterator<TaskFile> it = attachments.iterator();
                while (it.hasNext()) {
                    TaskFile f = it.next();
                    if (f.getUri().equals(attachment.getUri())) {
                        it.remove();
                    }
                }
                chip.setVisibility(View.GONE);
            }
        });
        chip.setCloseIconTint(iconTint);

        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Images open through TaskUtils.openImage, files through a view intent, and any
                // other type as a web link in the browser.
                if (attachment.getType() == 0) {
                    TaskUtils.openImage(context, fileUri.toString());
                } else if (attachment.getType() == 1) {
                    // From API 24, handing a raw file URI to another app throws
                    // FileUriExposedException, so the file is wrapped in a FileProvider content
                    // URI with read access granted.
                    if(Build.VERSION.SDK_INT>=24){
                        File file;
                        // Uses the local copy path when it is set and non-empty, and otherwise
                        // treats the stored URI as a file path.
                        if (attachment.getLocalPath() != null && !attachment.getLocalPath().equals("")) {
                            file = new File(attachment.getLocalPath());
                        } else {
                            file = new File(attachment.getUri());
                        }
                        TaskUtils.logDebug("File: " + file.getPath());
                        // The authority is the package name plus .fileprovider and must match the
                        // provider declared for the app, or getUriForFile throws
                        // IllegalArgumentException.
                        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() +".fileprovider", file);
                        Intent intent = ShareCompat.IntentBuilder.from(activity)
                                .setStream(uri)
                                .setType(attachment.getMimeType())
                                .getIntent();
                        // The intent from the share builder is turned into a view intent so the
                        // file opens in a viewer instead of a share target.
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri,attachment.getMimeType());
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(intent);

                    } else {
                        // Before API 24 the local path or URI is passed directly and a chooser
                        // lets the user pick the app.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        if (attachment.getLocalPath() != null) {
                            intent.setDataAndType(Uri.parse(attachment.getLocalPath()), attachment.getMimeType());
                        } else {
                            intent.setDataAndType(Uri.parse(attachment.getUri()), attachment.getMimeType());
                        }
                        Intent chooser = Intent.createChooser(intent, "Open File");
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(chooser);
                    }
                } else {
                    // Web links are opened in the browser through a plain view intent.
                    String uri = attachment.getUri();
                    if (!uri.startsWith("https://") && !uri.startsWith("http://")){
                        uri = "http://" + uri;
                    }

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(browserIntent);
                }
            }
        });

        // Appended after any chips already in the group.
        attachmentGroup.addView(chip);
    }

    /**
     * Adds one chip per contact to tagGroup without clearing it, so it must run after
     * addLocationChips, which clears the group.
     */
    private void addContactChips() {
        if (contacts != null) {
            for (final TaskContact contact : (List<TaskContact>)contacts) {
                final Chip chip = (Chip) getLayoutInflater().inflate(R.layout.external_chip_item, null, false);
                chip.setText(contact.getName());
                chip.setCloseIconVisible(true);
                chip.setChipIcon(getResources().getDrawable(R.drawable.permphone, null));
                chip.setChipIconTint(ColorStateList.valueOf(getResources().getColor(R.color.white_overlay)));
                chip.setCheckable(false);
                chip.setCheckedIconVisible(false);
                chip.setCloseIconTint(iconTint);
                chip.setOnCloseIconClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removes the contact from the list saveTask reads, so it is not
                        // reinserted and its row is deleted on save.
                        contacts.remove(contact);
                        chip.setVisibility(View.GONE);
                    }
                });

                tagGroup.addView(chip);
            }
        }
    }

    /**
     * Clears tagGroup, which also removes contact chips, then adds location chips only when
     * TaskUtils.isLegacyAndroid is true.
     */
    private void addLocationChips() {
        tagGroup.removeAllViews();
        // With locations null or the legacy check false, the group is left empty for
        // addContactChips.
        if (locations != null && TaskUtils.isLegacyAndroid()) {
            for (final Location2 location : (List<Location2>) locations) {
                final Chip chip = (Chip) getLayoutInflater().inflate(R.layout.external_chip_item, null, false);
                chip.setText(location.getName());
                chip.setCloseIconVisible(true);
                chip.setChipIcon(getResources().getDrawable(R.drawable.placeholder, null));
                chip.setChipIconTint(ColorStateList.valueOf(getResources().getColor(R.color.white_overlay)));
                chip.setCheckable(false);
                chip.setCheckedIconVisible(false);
                chip.setCloseIconTint(iconTint);
                chip.setOnCloseIconClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        locations.remove(location);
                        chip.setVisibility(View.GONE);
                    }
                });

                tagGroup.addView(chip);
            }
        }

    }

    /**
     * The default list, including the -50 placeholder built with setDefault(true), shows the
     * no-list label with a 24dp accent-tinted icon; any other list shows its title with a 14dp
     * icon.
     */
    private void updateListChip(TaskList2 list) {
        if (list.isDefault()) {
            listChip.setText(R.string.task_list_none);
            listChip.setChipIcon(getResources().getDrawable(R.drawable.ic_library_add_check_black_24dp));
            TypedValue colorAttr = new TypedValue();

            getActivity().getTheme().resolveAttribute(R.attr.colorAccent, colorAttr, true);
            int defaultColor = colorAttr.data;
            listChip.setChipIconTint(ColorStateList.valueOf(defaultColor));
            listChip.setChipIconSize(TaskUtils.dpToPx(getResources(), 24));
        } else {
            listChip.setText(list.getTitle());
            listChip.setChipIcon(getResources().getDrawable(R.drawable.ic_list_24dp, null));
            // A list color of 0 means none is set, so the icon falls back to a fixed blue.
            if (list.getColor() != 0) {
                listChip.setChipIconTint(ColorStateList.valueOf(list.getColor()));
            } else {
                listChip.setChipIconTint(ColorStateList.valueOf(getResources().getColor(R.color.md_blue_400)));
            }
            listChip.setChipIconSize(TaskUtils.dpToPx(getResources(), 14));
        }
    }

    /**
     * Fills the form. The first resume of a saved task queries the task and all related tables and
     * sets initialized; every later call, and every call for a new task, redraws chips from the
     * fields that the callbacks have changed.
     */
    private void loadTask() {
        TaskDao dao = TaskDao.getInstance(getContext());
        // Queries happen only once per sheet; after that the in-memory fields hold the user's
        // unsaved edits.
        if (taskId > 0 && !initialized) {
            task = dao.getTask(taskId);
            titleInput.setText(task.getTitle());

            // Do queries only the first time showing the fragment
            if (task.getReminderTime() > 0) {
                // The task's reminder time is the start date. A time of day is shown only when
                // TaskUtils.hasTimeOfDay says so, otherwise start hour and minute stay 0.
                startDateChip.setText(TaskUtils.formatWeekdayShort(task.getReminderTime()));
                startDateChip.setCloseIconVisible(true);
                Calendar startDate = Calendar.getInstance();
                startDate.setTimeInMillis(task.getReminderTime());
                startYear = startDate.get(Calendar.YEAR);
                startMonth = startDate.get(Calendar.MONTH);
                startDay = startDate.get(Calendar.DAY_OF_MONTH);
                // The time chip is made visible even without a time so the user can add one to the
                // start date.
                if (TaskUtils.hasTimeOfDay(task.getReminderTime())) {
                    timeChip.setText(TaskUtils.formatTimeMillis(getContext(), task.getReminderTime()));
                    timeChip.setCloseIconVisible(true);
                    startHour = startDate.get(Calendar.HOUR_OF_DAY);
                    startMinute = startDate.get(Calendar.MINUTE);
                }
                timeChip.setVisibility(View.VISIBLE);

                // A positive repeat type loads the stored rule, shows its summary and hides the
                // due date chip, since saveTask keeps no due date for repeating tasks.
                if (task.getRepeatType() > 0) {
                    repeatFrequency = task.getRepeatType();
                    dueDateChip.setVisibility(View.GONE);
                    repeatRule = dao.getRepeatingDetails(taskId);
                    String repeatSummary = RepeatCalculator.getRepeatSummary(task, repeatRule);
                    repeatChip.setText(repeatSummary);
                    repeatChip.setVisibility(View.VISIBLE);
                    repeatChip.setCloseIconVisible(true);
                }
            }

            // The due date is read from the task's modified-at field, where saveTask writes it.
            if (task.getModifiedAt() > 0) {
                dueDateChip.setText(TaskUtils.formatWeekdayShort(task.getModifiedAt()));
                dueDateChip.setVisibility(View.VISIBLE);
                dueDateChip.setCloseIconVisible(true);
                Calendar startDate = Calendar.getInstance();
                startDate.setTimeInMillis(task.getModifiedAt());
                dueYear = startDate.get(Calendar.YEAR);
                dueMonth = startDate.get(Calendar.MONTH);
                dueDay = startDate.get(Calendar.DAY_OF_MONTH);
            }

            // Task list for task
            taskList = dao.getListById(task.getGroupId());
            // A missing list falls back to the -50 placeholder so listId and the chip agree with
            // what saveTask will write.
            if (taskList != null) {
                listId = taskList.getId();
                updateListChip(taskList);
            } else {
                listId = -50;
                taskList = new TaskList2();
                taskList.setId(-50);
                taskList.setTitle(getString(R.string.task_list_none));
                taskList.setDefault(true);
                updateListChip(taskList);
            }

            // The progress field holds the parent id; any value above 0 makes this task a subtask.
            if (task.getProgress() > 0) {
                parentTaskId = task.getProgress();

                // Disable creating another subtask if parent task is a subtask
                subTaskButton.setVisibility(View.GONE);

                Task2 parent = dao.getTask(parentTaskId);
                if (parent != null) {
                    parentChip.setText(parent.getTitle());
                } else {
                    parentChip.setText(getString(R.string.group_task_none));
                    parentChip.setCloseIconVisible(false);
                }
            } else {
                // A task that has children gets no parent chip, so a parent cannot be assigned to
                // it here.
                List children = dao.getChildTasks(taskId);
                if (children.size() > 0) {
                    parentChip.setVisibility(View.GONE);
                } else {
                    parentChip.setVisibility(View.VISIBLE);
                    parentChip.setText(getString(R.string.group_task_none));
                    parentChip.setCloseIconVisible(false);
                }
            }

            // Locations come first because addLocationChips clears tagGroup, which the contacts
            // then share.
            locations = dao.getTaskLocations(task);
            addLocationChips();

            contacts = dao.getTaskContacts(task);
            addContactChips();

            reminders = dao.getRemindersForTask(taskId);
            addReminderChips();

            // Two DAO queries are merged into one list; saveTask deletes both kinds and reinserts
            // everything through insertTaskFile.
            attachments = dao.getTaskAttachments(task);
            attachments.addAll(dao.getTaskFiles(task));
            addAttachmentChips();

            // The linked email is read by task id and drawn by addLinkedItemChip, which clears
            // linkGroup first.
            linkedItem = dao.getTaskEmail(taskId);
            addLinkedItemChip();

            // The note lives in the task's remote id field; going through onNoteSaved also tints
            // the note button.
            onNoteSaved(task.getRemoteId());
            // Marks the load done so later resumes keep the user's unsaved edits instead of
            // reloading from the database.
            initialized = true;
        } else {
            // Otherwise just re-attach the previous values
            if (listId > 0) {
                // A list id above 0 is looked up again and -50 rebuilds the placeholder; other
                // values, such as -1 before any list is chosen, leave the list chip as it is.
                taskList = dao.getListById(listId);
                updateListChip(taskList);
            } else if (listId == -50) {
                taskList = new TaskList2();
                taskList.setId(-50);
                taskList.setTitle(getString(R.string.task_list_none));
                taskList.setDefault(true);
                updateListChip(taskList);
            }

            // The start chip is rebuilt only when a start date exists, from the five start fields.
            if (startYear > 0) {
                Calendar calendar = Calendar.getInstance();
                // set with five fields leaves seconds and milliseconds at the current clock
                // values.
                calendar.set(startYear, startMonth, startDay, startHour, startMinute);

                startDateChip.setText(TaskUtils.formatWeekdayShort(calendar.getTimeInMillis()));
                startDateChip.setCloseIconVisible(true);
                // 0:00 means no time, so the time chip keeps its prompt text in that case.
                if (startHour > 0 || startMinute > 0) {
                    timeChip.setText(TaskUtils.formatTimeMillis(getContext(), calendar.getTimeInMillis()));
                    timeChip.setCloseIconVisible(true);
                }

                timeChip.setVisibility(View.VISIBLE);

                // A temporary Task2 carries the repeat type and start time so RepeatCalculator can
                // summarize a rule that has not been saved yet.
                if (repeatFrequency > 0 && repeatRule != null) {
                    dueDateChip.setVisibility(View.GONE);
                    Task2 fakeTask = new Task2();
                    fakeTask.setRepeatType(repeatFrequency);
                    fakeTask.setReminderTime(calendar.getTimeInMillis());
                    String repeatSummary = RepeatCalculator.getRepeatSummary(fakeTask, repeatRule);
                    repeatChip.setText(repeatSummary);
                    repeatChip.setVisibility(View.VISIBLE);
                    repeatChip.setCloseIconVisible(true);
                }
            }

            // The due chip is rebuilt from the due fields; the time part keeps the current clock
            // time, which the weekday format does not show.
            if (dueYear > 0) {
                Calendar dueDate = Calendar.getInstance();
                dueDate.set(Calendar.YEAR, dueYear);
                dueDate.set(Calendar.MONTH, dueMonth);
                dueDate.set(Calendar.DATE, dueDay);

                dueDateChip.setText(TaskUtils.formatWeekdayShort(dueDate.getTimeInMillis()));
                dueDateChip.setVisibility(View.VISIBLE);
                dueDateChip.setCloseIconVisible(true);
            }

            // The groups were cleared in onResume, so every group is redrawn here in the same
            // order as the first load.
            addLocationChips();
            addContactChips();
            addReminderChips();
            addAttachmentChips();
            addLinkedItemChip();

            // A parent set by a picker shows its title; if the parent task cannot be found the
            // chip keeps its previous text.
            if (parentTaskId > 0) {
                parentChip.setVisibility(View.VISIBLE);

                Task2 parent = dao.getTask(parentTaskId);
                if (parent != null) {
                    parentChip.setText(parent.getTitle());
                }
            } else {
                // Without a parent, a saved task shows the chip with the none label so one can be
                // picked, while a new task hides it.
                if (taskId > 0) {
                    parentChip.setVisibility(View.VISIBLE);
                    parentChip.setText(R.string.group_task_none);
                } else {
                    parentChip.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Clears linkGroup and draws at most one chip for linkedItem. The close icon clears the field,
     * so saveTask deletes the stored link; a tap opens the message detail view.
     */
    private void addLinkedItemChip() {
        linkGroup.removeAllViews();
        if (linkedItem != null) {
            final Chip chip = (Chip) getLayoutInflater().inflate(R.layout.external_chip_item, null, false);
            chip.setText(linkedItem.getSubject());
            chip.setChipIcon(getResources().getDrawable(R.drawable.ic_email_white_24dp, null));
            chip.setCloseIconVisible(true);
            chip.setCheckable(false);
            chip.setCheckedIconVisible(false);
            chip.setOnCloseIconClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    linkedItem = null;
                    chip.setVisibility(View.GONE);
                }
            });
            chip.setCloseIconTint(iconTint);
            // Opens MessageDetailFragment in the secondary container with this task's id and
            // FROM_TASK set, and adds it to the back stack.
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment detailFrag = new MessageDetailFragment();
                    Bundle args = new Bundle();
                    // The detail view gets the task id, not the item itself.
                    args.putInt("TASK_ID", taskId);
                    args.putBoolean("FROM_TASK", true);
                    detailFrag.setArguments(args);

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.secondaryContainer, detailFrag, "viewMessage");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });

            linkGroup.addView(chip);
        }
    }

    /**
     * Clears all four chip groups before loadTask redraws them, so coming back from a picker or
     * from the background does not duplicate chips.
     */
    @Override
    public void onResume() {
        super.onResume();
        tagGroup.removeAllViews();
        reminderGroup.removeAllViews();
        attachmentGroup.removeAllViews();
        linkGroup.removeAllViews();
        loadTask();

        // Resets the flag set by ensureAlarmPermission when the exact-alarm request was recorded.
        if (alarmPermissionPending) {
            alarmPermissionPending = false;
        }
    }

    /**
     * Reports to the listener each time the dialog is dismissed, including the dismiss that
     * follows a save.
     */
    @Override
    public void onDismiss(final DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (listener != null) {
            listener.onEditClosed();
        }
    }

    /**
     * Stores the picked time and moves the first reminder to that time on the start date; with no
     * reminders, a default reminder at that time is created.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        startHour = hourOfDay;
        startMinute = minute;
        String timeString = TaskUtils.formatTimeOfDay(getContext(), hourOfDay, minute);
        timeChip.setText(timeString);
        timeChip.setCloseIconVisible(true);
        // Only the date fields are set here; ReminderScheduler.computeReminderTimeAt receives hour
        // and minute as separate arguments.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, startYear);
        calendar.set(Calendar.MONTH, startMonth);
        calendar.set(Calendar.DATE, startDay);

        if (reminders != null) {
            // Only the first reminder in the list follows the start time; any others keep their
            // own times.
            if (reminders.size() == 0) {
                Alarm defaultReminder = new Alarm();
                defaultReminder.setTimestampMillis(ReminderScheduler.computeReminderTimeAt(preferences,
                        calendar.getTimeInMillis(), startHour, startMinute));
                reminders.add(defaultReminder);
                addReminderChip(defaultReminder);
            } else if (reminders.size() > 0) {
                Alarm initialReminder = (Alarm)reminders.get(0);
                initialReminder.setTimestampMillis(ReminderScheduler.computeReminderTimeAt(preferences,
                        calendar.getTimeInMillis(), startHour, startMinute));
                // Redrawing all reminder chips refreshes the first chip's label. Clearing the
                // group also drops the warning chips, which addReminderChip adds back.
                reminderGroup.removeAllViews();
                addReminderChips();
            }
        }
    }

    /**
     * Handles both date pickers by request code. For 12 it stores the start date and moves or
     * creates the first reminder; for 13 it stores and shows the due date.
     */
    @Override
    public void onDateSelected(int year, int month, int day, int requestCode) {
        // 12: start date, 13: due date
        if (requestCode == 12) {
            startYear = year;
            startMonth = month;
            startDay = day;

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, startYear);
            calendar.set(Calendar.MONTH, startMonth);
            calendar.set(Calendar.DATE, startDay);

            String dateStr = TaskUtils.formatWeekdayShort(calendar.getTimeInMillis());
            startDateChip.setText(dateStr);
            startDateChip.setCloseIconVisible(true);
            timeChip.setVisibility(View.VISIBLE);

            if (reminders != null) {
                Task2 currentTask;
                long millis = calendar.getTimeInMillis();

                // currentTask is the loaded task itself, so setReminderTime changes the in-memory
                // task before any save. For a new task, task is null and this step is skipped.
                currentTask = task;
                if (currentTask != null && repeatFrequency > 0) {
                    currentTask.setReminderTime(millis);
                    Calendar due = RepeatCalculator.findNextOccurrenceDate(context, currentTask);
                    if (due != null) {
                        millis = due.getTimeInMillis();
                    }
                }

                // With no reminders, a default one is created at the preference-based time for the
                // chosen date, or for the next occurrence of a repeating task.
                if (reminders.size() == 0) {
                    Alarm defaultReminder = new Alarm();
                    defaultReminder.setTimestampMillis(ReminderScheduler.computeReminderTime(preferences, millis));
                    reminders.add(defaultReminder);
                    addReminderChip(defaultReminder);
                } else if (reminders.size() > 0) {
                    Alarm initialReminder = (Alarm) reminders.get(0);
                    // A set time of day is kept for the first reminder; with 0:00 the
                    // preference-based default time for that date is used instead.
                    if (startHour > 0 || startMinute > 0) {
                        initialReminder.setTimestampMillis(ReminderScheduler.computeReminderTimeAt(preferences,
                                millis, startHour, startMinute));
                    } else {
                        initialReminder.setTimestampMillis(ReminderScheduler.computeReminderTime(preferences, millis));
                    }
                    // Redrawn in full so the first reminder's chip shows its new date.
                    reminderGroup.removeAllViews();
                    addReminderChips();
                }
            }

        } else if (requestCode == 13) {
            // Due date months are zero-based like the start date; the chip becomes visible because
            // it starts hidden.
            dueYear = year;
            dueMonth = month;
            dueDay = day;

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, dueYear);
            calendar.set(Calendar.MONTH, dueMonth);
            calendar.set(Calendar.DATE, dueDay);

            String dateStr = TaskUtils.formatWeekdayShort(calendar.getTimeInMillis());
            dueDateChip.setVisibility(View.VISIBLE);
            dueDateChip.setText(dateStr);
            dueDateChip.setCloseIconVisible(true);
        }
    }

    /**
     * Code 14 appends a new reminder; code 15 applies the picked time to each reminder whose hour
     * equals the reminderHour sent to the picker, then resets the -99 mark to 0.
     */
    @Override
    public void onDateTimeSelected(int year, int month, int day, int hour, int minute, int requestCode,
                                   long reminderHour) {
        // 14: new reminder, 15: edited reminder
        if (requestCode == 14) {
            // A year of 0 or less means no date came back, so nothing is added.
            if (year > 0) {
                Calendar calendar = Calendar.getInstance();
                // set with five fields leaves seconds and milliseconds at the current clock
                // values.
                calendar.set(year, month, day, hour, minute);
                Alarm reminder = new Alarm();
                reminder.setTimestampMillis(calendar.getTimeInMillis());
                if (reminders == null) {
                    reminders = new ArrayList<>();
                }
                reminders.add(reminder);
                addReminderChip(reminder);
            }
        } else if (requestCode == 15) {
            // Code 15 comes from a chip drawn from this list, so reminders is non-null here.
            for (Alarm reminder : (List<Alarm>) reminders) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day, hour, minute);
                // Matches by the hour value handed to the picker; with -99, only reminders marked
                // by a chip tap match.
                if (reminder.getHour() == reminderHour) {
                    reminder.setTimestampMillis(calendar.getTimeInMillis());
                    if (reminderHour == -99L) {
                        reminder.setHour(0);
                    }
                }
            }
            reminderGroup.removeAllViews();
            addReminderChips();
        }
    }

    /**
     * Stores the rule and frequency. A positive frequency shows a summary built from a temporary
     * Task2 carrying the start date; 0 hides the repeat chip.
     */
    @Override
    public void onRecurrenceSet(RepeatingTask rule, int frequency) {
        repeatRule = rule;
        repeatFrequency = frequency;
        if (repeatFrequency > 0) {
            Task2 fakeTask = new Task2();
            fakeTask.setRepeatType(repeatFrequency);
            Calendar due = Calendar.getInstance();
            due.set(Calendar.YEAR, startYear);
            due.set(Calendar.MONTH, startMonth);
            due.set(Calendar.DATE, startDay);
            fakeTask.setReminderTime(due.getTimeInMillis());
            String repeatSummary = RepeatCalculator.getRepeatSummary(fakeTask, repeatRule);
            repeatChip.setVisibility(View.VISIBLE);
            repeatChip.setText(repeatSummary);
            repeatChip.setCloseIconVisible(true);

            // Registers the same clearing handler that onCreateView sets on this chip.
            repeatChip.setOnCloseIconClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    repeatFrequency = 0;
                    repeatRule = null;
                    repeatChip.setVisibility(View.GONE);
                }
            });
        } else {
            repeatChip.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the date picker with request code 13. A saved task with a stored due date starts
     * there; otherwise -1 is passed as the start time.
     */
    private void showDueDatePicker() {
        long dueTime = -1;

        // task is non-null for a saved task because loadTask has loaded it in onResume.
        if (taskId > 0) {
            if (task.getModifiedAt() > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(task.getModifiedAt());
                dueTime = calendar.getTimeInMillis();

            }
        }

        // Request code 13: due date changed
        DueDatePickerSheet dialogFrag = DueDatePickerSheet.newDateSheet(dueTime,
                13, this);
        // The pick returns through onDateSelected with code 13.
        dialogFrag.show(getFragmentManager(), "dateAndTimeBottomSheet");
    }

    /**
     * Applies the rules in order, each only while the earlier ones pass: title required, a time
     * needs a start date, a due date needs a start date and may not fall after the start day, and
     * a repeat needs a start date. Any failure shows one alert and returns false.
     */
    private boolean validateInput() {
        StringBuilder message = new StringBuilder();
        Editable text = titleInput.getText();
        boolean valid = false;
        boolean ok;
        // A null or empty title fails; whitespace-only text is not empty, so it passes.
        if (text != null && !titleInput.getText().toString().equals("")) {
            ok = true;
        } else {
            message.append(getResources().getString(R.string.task_title_required));
            ok = false;
        }

        // A set time is detected through startHour above 0.
        if (startHour > 0 && ok && startYear <= 0) {
            message.append(getResources().getString(R.string.time_requires_date));
            ok = false;
        }

        // A due date without a start date is rejected before the two are compared.
        if (ok && dueYear > 0 && startYear <= 0) {
            message.append(getResources().getString(R.string.duedate_requires_start_date));
            ok = false;
        }

        // Both dates are truncated to midnight so only calendar days are compared.
        if (ok && dueYear > 0) {
            Calendar dueDate = Calendar.getInstance();
            dueDate.set(Calendar.YEAR, dueYear);
            dueDate.set(Calendar.MONTH, dueMonth);
            dueDate.set(Calendar.DATE, dueDay);
            dueDate.set(Calendar.HOUR_OF_DAY, 0);
            dueDate.set(Calendar.MINUTE, 0);
            dueDate.set(Calendar.SECOND, 0);
            dueDate.set(Calendar.MILLISECOND, 0);

            Calendar startDate = Calendar.getInstance();
            startDate.set(Calendar.YEAR, startYear);
            startDate.set(Calendar.MONTH, startMonth);
            startDate.set(Calendar.DATE, startDay);
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);
            startDate.set(Calendar.MILLISECOND, 0);

            // A due day later than the start day fails. Example: start on the 5th and due on the
            // 6th is rejected, while due on the 5th or 4th passes.
            if (dueDate.getTimeInMillis() > startDate.getTimeInMillis()) {
                message.append(getResources().getString(R.string.invalid_duedate));
                ok = false;
            }
        }

        // When the repeat check fails, valid stays false; otherwise valid takes the result of all
        // earlier checks.
        if (ok && repeatFrequency > 0 && startYear <= 0) {
            message.append(getString(R.string.repeat_requires_date));
        } else {
            valid = ok;
        }

        // The alert's button only closes it, so the sheet stays open for corrections.
        if (!valid) {
            new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(getResources().getString(R.string.invalid_task))
                    .setMessage(message.toString())
                    .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }

        return valid;
    }

    /**
     * Writes the form to the database. It fills a new or the loaded Task2, inserts or updates it,
     * then replaces each related set by delete and insert, queues repeat-service work when the
     * schedule or date changed, refreshes widgets and requests a sync for a signed-in account.
     */
    private void saveTask() {
        String title = titleInput.getText().toString();
        // Guard for an empty title, which validateInput already rejects before save.
        if (title.equals("")) {
            return;
        }

        TaskDao dao = TaskDao.getInstance(getContext());
        // A saved task was loaded by loadTask; a new task gets a fresh Task2 here.
        if (task == null) {
            task = new Task2();
        }

        task.setGroupId(listId);
        task.setTitle(titleInput.getText().toString());
        // The note is saved in the remote id field, where loadTask reads it back.
        task.setRemoteId(note);

        // A start date without a time is stored at 0:00 of that day. With no start date, reminder
        // time and repeat type are both 0, so a repeat is never saved without a start.
        if (startYear > 0) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, startYear);
            c.set(Calendar.MONTH, startMonth);
            c.set(Calendar.DATE, startDay);

            // Only hour and minute are set; seconds and milliseconds keep the current clock
            // values.
            if (startHour > 0 || startMinute > 0) {
                c.set(Calendar.HOUR_OF_DAY, startHour);
                c.set(Calendar.MINUTE, startMinute);
            } else {
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
            }

            task.setReminderTime(c.getTimeInMillis());
            if (repeatFrequency > 0) {
                task.setRepeatType(repeatFrequency);
            } else {
                task.setRepeatType(0);
            }
        } else {
            task.setReminderTime(0);
            task.setRepeatType(0);
        }

        // The due date is kept only for non-repeating tasks and goes into the modified-at field.
        // Example: a daily repeat with a due date set saves modified-at 0.
        if (dueYear > 0 && repeatFrequency == 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, dueYear);
            calendar.set(Calendar.MONTH, dueMonth);
            calendar.set(Calendar.DATE, dueDay);
            task.setModifiedAt(calendar.getTimeInMillis());
        } else {
            task.setModifiedAt(0);
        }

        // A new task takes its parent from parentTaskId or, failing that, from the visible
        // fragment tagged parentFragment.
        if (taskId <= 0) {
            // Attach task to parent task if current context is a task
            if (parentTaskId > 0) {
                task.setProgress(parentTaskId);
            } else {
                // When that fragment is visible and its getListId returns a positive value, that
                // value is looked up as a task and becomes the parent if it is in the same list.
                TaskListFragment2 frag = (TaskListFragment2) getFragmentManager()
                        .findFragmentByTag("parentFragment");
                if (frag != null && frag.isVisible()) {
                    int taskId = frag.getListId();
                    if (taskId > 0) {
                        Task2 t = dao.getTask(taskId);
                        if (task.getGroupId() == t.getGroupId()) {
                            task.setProgress(taskId);
                        }
                    }
                }
            }

            // The position goes into the created-at field: appended at the last position of the
            // list and parent, or 0 after shifting existing positions when prepending.
            if (prependTasks == false) {
                task.setCreatedAt(dao.getLastPosition(task.getGroupId(), task.getProgress()));
            } else {
                dao.shiftSortPositions(task.getGroupId(), task.getProgress(), 0);
                task.setCreatedAt(0);
            }
        } else {
            // Set task subtask parent
            if (parentTaskId != task.getProgress()) {
                task.setProgress(parentTaskId);
                if (prependTasks == false) {
                    task.setCreatedAt(dao.getLastPosition(task.getGroupId(), parentTaskId));
                } else {
                    dao.shiftSortPositions(task.getGroupId(), parentTaskId, 0);
                    task.setCreatedAt(0);
                }
            } else {
                task.setProgress(parentTaskId);
            }
        }
        task.setArchived(true);

        // The stored copy is read before updateTask so the old list, start time and repeat rule
        // can be compared afterward.
        Task2 oldTask = null;
        RepeatingTask oldRepeatRule = null;
        boolean listChanged;
        if (taskId > 0) {
            oldTask = dao.getTask(taskId);
            oldRepeatRule = dao.getRepeatingDetails(taskId);
            // Moving to another list drops the parent and takes a position in the new list;
            // listChanged later selects the move sync, TYPE 5.
            if (oldTask.getGroupId() != listId) {
                // Moved to another list: drop the parent and take a sort position there
                task.setProgress(0);
                if (prependTasks) {
                    task.setCreatedAt(0);
                    dao.shiftSortPositions(listId, 0, 0);
                } else {
                    task.setCreatedAt(dao.getLastPosition(listId, 0));
                }
                listChanged = true;
            } else {
                listChanged = false;
            }
            // The existing row is overwritten with every field set above.
            dao.updateTask(task);
        } else {
            // The value from insertTask is stored through setCategoryId, and the steps below read
            // the task id through getCategoryId for both new and saved tasks.
            task.setCategoryId(dao.insertTask(task));
            listChanged = false;
        }

        // These flags decide which repeat-service request, if any, is queued after all rows are
        // written.
        boolean ruleChanged = false;
        boolean dateChanged = false;
        // Repeat details are replaced by delete and insert, keyed by the task id written through
        // setDayIndex.
        if (repeatFrequency > 0 && repeatRule != null) {
            repeatRule.setDayIndex(task.getCategoryId());
            dao.deleteRepeatingTaskDetails(task.getCategoryId());
            dao.insertRepeatingTaskDetails(repeatRule);

            // For a new task, or a saved task without a stored rule, the schedule counts as
            // changed; otherwise RepeatCalculator compares the old and new task and rule.
            if (oldTask != null && oldRepeatRule != null) {
                ruleChanged = RepeatCalculator.hasScheduleChanged(task, oldTask, repeatRule, oldRepeatRule);
            } else {
                ruleChanged = true;
            }
            // With the same rule, moving the start to another calendar day counts as a date
            // change, sent to the service as TYPE 4.
            if (!ruleChanged) {
                if (oldTask != null && oldTask.getReminderTime() > 0) {
                    if (!TaskUtils.isSameDay(task.getReminderTime(), oldTask.getReminderTime())) {
                        dateChanged = true;
                    }
                }
            }
        } else {
            // Saving a saved task without a repeat removes any stored repeat details and
            // completions.
            if (taskId > 0) {
                dao.deleteRepeatingTaskDetails((int)taskId);
                dao.deleteRepeatingTaskCompletes(task);
            }
            ruleChanged = false;
        }

        // A saved task's contacts are replaced in full: old rows are deleted and the current list
        // inserted with the task id. A null or empty list only deletes.
        if (contacts != null && contacts.size() > 0) {
            if (taskId > 0) {
                dao.deleteTaskContacts(task);
            }
            for (TaskContact contact : (List<TaskContact>) contacts) {
                contact.setTaskId(task.getCategoryId());
                dao.insertTaskContact(contact);
            }
        } else {
            if (taskId > 0) {
                dao.deleteTaskContacts(task);
            }
        }

        // Locations follow the same replace pattern, but are inserted only when
        // TaskUtils.isLegacyAndroid is true; otherwise a saved task just loses its stored
        // locations.
        if (locations != null && locations.size() > 0 && TaskUtils.isLegacyAndroid()) {
            if (taskId > 0) {
                dao.deleteTaskLocations(task);
            }

            for (Location2 location : (List<Location2>) locations) {
                dao.insertTaskLocation(task, location);
            }
        } else {
            if (taskId > 0) {
                dao.deleteTaskLocations(task);
            }
        }

        // A saved task's reminders are removed through ReminderScheduler before each current
        // reminder is scheduled again.
        if (reminders != null && reminders.size() > 0) {
            if (taskId > 0) {
                ReminderScheduler.deleteReminders(getContext(), dao, task);
            }

            // For a saved task each reminder gets hour 0 and the task id in its minute field; a
            // new task's inserted id goes there instead. Example: editing task 42 sets every
            // reminder to hour 0, minute 42, and 42 is written back as the category id.
            for (Alarm reminder : (List<Alarm>) reminders) {
                if (taskId > 0) {
                    reminder.setHour(0);
                    reminder.setMinute((int)taskId);
                } else {
                    reminder.setMinute(task.getCategoryId());
                }
                task.setCategoryId(reminder.getMinute());

                ReminderScheduler.scheduleAlarm(getContext(), dao, task, reminder, false);
            }
        } else {
            if (taskId > 0) {
                ReminderScheduler.deleteReminders(getContext(), dao, task);
            }
        }

        // Both attachment kinds are deleted even for a new task, then every attachment is inserted
        // with the task id.
        if (attachments != null && attachments.size() > 0) {
            dao.deleteTaskAttachments(task);
            dao.deleteTaskFiles(task);

            for (TaskFile attachment : (List<TaskFile>) attachments) {
                attachment.setTaskId(task.getCategoryId());
                dao.insertTaskFile(attachment);
            }
        } else {
            if (taskId > 0) {
                dao.deleteTaskAttachments(task);
                dao.deleteTaskFiles(task);
            }
        }

        // Existing emails for the task are deleted before the insert, so one linked item remains.
        if (linkedItem != null) {
            dao.deleteTaskEmails(task.getCategoryId());
            linkedItem.setTaskId(task.getCategoryId());
            dao.insertTaskEmail(linkedItem);
        } else {
            if (taskId > 0) {
                dao.deleteTaskEmails((int) taskId);
            }
        }

        // Service TYPE: 0 new repeat rule, 3 changed repeat rule, 4 changed occurrence date
        if (task.getRepeatType() > 0 && ruleChanged) {
            // A changed rule is queued as TYPE 3 for a saved task and TYPE 0 for a new one, with
            // the task id as TASK_ID.
            Intent intent = new Intent(getContext(), RepeatingTaskService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("TASK_ID", task.getCategoryId());
            if (taskId > 0) {
                intent.putExtra("TYPE", 3);
            } else {
                intent.putExtra("TYPE", 0);
            }
            RepeatingTaskService.enqueue(getContext(), intent);
        } else if (task.getRepeatType() > 0 && dateChanged) {
            // Reached only when the rule is unchanged and the day moved; dateChanged is set only
            // when oldTask exists, so oldTask is non-null here.
            Intent intent = new Intent(getContext(), RepeatingTaskService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("TASK_ID", task.getCategoryId());
            intent.putExtra("TYPE", 4);

            // Old and new start dates are sent as year plus day-of-year pairs.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(task.getReminderTime());
            Calendar oldDate = Calendar.getInstance();
            oldDate.setTimeInMillis(oldTask.getReminderTime());

            intent.putExtra("YEAR", calendar.get(Calendar.YEAR));
            intent.putExtra("DAY_IN_YEAR", calendar.get(Calendar.DAY_OF_YEAR));
            intent.putExtra("OLD_YEAR", oldDate.get(Calendar.YEAR));
            intent.putExtra("OLD_DAY_IN_YEAR", oldDate.get(Calendar.DAY_OF_YEAR));
            RepeatingTaskService.enqueue(getContext(), intent);
        }

        // Widgets are refreshed after every save, whatever changed.
        WidgetRefresher.broadcastAllRefreshes(getContext());

        // Sync TYPE: 5 task moved to another list, 1 task updated
        if (currentAccountId > 0) {
            // Sync runs only for an account id above 0: TYPE 5 when the task moved lists, TYPE 1
            // otherwise.
            if (listChanged) {
                Intent intent = new Intent(getContext(), TasksWebService.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("ENTITY_ID", task.getCategoryId());
                intent.putExtra("TYPE", 5);

                // The old list's remote id is added only when the old list exists and has a
                // non-empty remote id.
                if (oldTask.getGroupId() > 0) {
                    TaskList2 oldList = dao.getListById(oldTask.getGroupId());
                    if (oldList != null && oldList.getRemoteId() != null && !oldList.getRemoteId().equals("")) {
                        intent.putExtra("OLD_LIST_ID", oldList.getRemoteId());
                    }
                }

                TasksWebService.startSync(getContext(), intent);
            } else {
                Intent intent = new Intent(getContext(), TasksWebService.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("ENTITY_ID", task.getCategoryId());
                intent.putExtra("TYPE", 1);
                TasksWebService.startSync(getContext(), intent);
            }
        }

        // A new task saved into a list other than the one the sheet opened with shows a snackbar
        // with the list title, or the no-list label for group id 0 or less.
        String listName = getString(R.string.task_list_none);
        if (task.getGroupId() > 0) {
            TaskList2 list = dao.getListById(task.getGroupId());
            if (list != null) {
                listName = list.getTitle();
            }
        }

        if (taskId <= 0 && task.getGroupId() != originalListId) {
            String msg = getString(R.string.task_added_to) + " " + listName;
            TaskUtils.showSnackbar(getActivity(), msg);
        }
    }

    /**
     * Opens the contact picker in the tertiary container on tablets and the secondary one
     * otherwise, hiding this sheet through the listener. From API 23, a missing READ_CONTACTS is
     * first requested with code 1011.
     */
    private void requestContacts() {
        int containerId;
        if (isTablet) {
            containerId = R.id.tertiaryContainer;
        } else {
            containerId = R.id.secondaryContainer;
        }

        // Before API 23 permissions are granted at install, so the picker opens directly in the
        // else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {
                // Contacts already on the task are passed to the picker as filter ids; null when
                // there are none.
                String[] filterIds = null;
                if (contacts != null && contacts.size() > 0) {
                    filterIds = new String[contacts.size()];
                    int i = 0;
                    for (TaskContact contact : (List<TaskContact>)contacts) {
                        filterIds[i++] = contact.getContactId();
                    }
                }

                ContactPickerFragment fragment = ContactPickerFragment.newInstance(this, filterIds, true);
                // dismissSheet is paired with the showAddTaskSheet call in showContacts.
                listener.dismissSheet();
                // Added to the back stack so back returns from the picker.
                getFragmentManager().beginTransaction()
                        .replace(containerId, fragment).addToBackStack(null).commit();

            } else {
                // When the system says a rationale should be shown, a dialog explains first and
                // the request is made only on accept.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.READ_CONTACTS)) {
                    // Explain why the permission is needed before asking
                    new MaterialAlertDialogBuilder(getActivity())
                            .setMessage(getString(R.string.contacts_permission))
                            .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The result returns to onRequestPermissionsResult, which
                                    // calls requestContacts again when access was granted.
                                    requestPermissions(contactsPermissions, 1011);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getString(R.string.refuse), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    // request permission here
                    requestPermissions(contactsPermissions, 1011);
                }
            }
        } else {
            // Same picker setup as the API 23 granted branch.
            String[] filterIds = null;
            if (contacts != null && contacts.size() > 0) {
                filterIds = new String[contacts.size()];
                int i = 0;
                for (TaskContact contact : (List<TaskContact>)contacts) {
                    filterIds[i++] = contact.getContactId();
                }
            }

            ContactPickerFragment fragment = ContactPickerFragment.newInstance(this, filterIds, true);
            listener.dismissSheet();
            getFragmentManager().beginTransaction()
                    .replace(containerId, fragment).addToBackStack(null).commit();
        }
    }

    /**
     * Same flow as requestContacts for TaskLocationsFragment, but both coarse and fine location
     * must be granted, and request code 1012 is used.
     */
    private void requestLocation() {
        int containerId;
        if (isTablet) {
            containerId = R.id.tertiaryContainer;
        } else {
            containerId = R.id.secondaryContainer;
        }

        Context context = getContext();
        FragmentActivity activity = getActivity();
        // From API 23 both location permissions are checked; before that the picker opens
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // TASK_ID is passed only for a saved task.
                Fragment fragment = TaskLocationsFragment.newInstance(this, true);
                if (taskId > 0) {
                    Bundle args = new Bundle();
                    args.putInt("TASK_ID", taskId);
                    fragment.setArguments(args);
                }

                // The sheet is hidden through the listener; onItemsSelected calls showAddTaskSheet
                // to bring it back.
                listener.dismissSheet();
                getFragmentManager().beginTransaction()
                        .replace(containerId, fragment).addToBackStack(null).commit();
            } else {
                // With no rationale needed for either permission, the request goes straight to the
                // system; otherwise an explaining dialog comes first.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // request permission here
                    requestPermissions(locationPermissions, 1012);
                } else {
                    new MaterialAlertDialogBuilder(activity)
                            .setMessage(getString(R.string.location_permission))
                            .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissions(locationPermissions, 1012);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getString(R.string.refuse), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        } else {
            Fragment fragment = TaskLocationsFragment.newInstance(this, true);
            if (taskId > 0) {
                Bundle args = new Bundle();
                args.putInt("TASK_ID", taskId);
                fragment.setArguments(args);
            }

            listener.dismissSheet();
            getFragmentManager().beginTransaction()
                    .replace(containerId, fragment).addToBackStack(null).commit();
        }
    }

    /**
     * Loads the account's list options, builds @-prefixed list names and attaches a
     * SearchableTaskAdapter over the lists; picking a suggestion replaces the typed shortcut in
     * the title.
     */
    private void setupTitleSuggestions() {
        Context context = getContext();
        List lists = TaskUtils.getListOptions(context, TaskDao.getInstance(context), currentAccountId);
        // One @-prefixed name per list; a list titled Home becomes @Home.
        String[] listNames = new String[lists.size()];
        Iterator iterator = lists.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            listNames[i] = "@" + ((TaskList2) iterator.next()).getTitle();
            i++;
        }

        // Threshold 1 shows suggestions after a single typed character.
        titleInput.setThreshold(1);
        SearchableTaskAdapter adapter = new SearchableTaskAdapter(getActivity(), lists);
        titleInput.setAdapter(adapter);
        titleInput.setOnItemClickListener(null);
        // Any earlier item listener is cleared before the new one is attached.
        titleInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) adapter.getItem(position);
                String quickText = adapter.getQuery();
                new StringBuilder().append("Selected: ").append(item).append(", position: ").append(position);
                new StringBuilder().append("Quick text: ").append(quickText);
                // Replace the typed shortcut with the chosen suggestion
                String result = TaskUtils.replaceQuickText(quickText, item);
                new StringBuilder().append("Quick result: ").append(result);
                // The title is emptied and refilled with the result of replaceQuickText.
                titleInput.setText("");
                titleInput.append(result);
            }
        });
    }

    /**
     * Routes results by request code: 1012 reopens the location picker when both location
     * permissions were granted, 1011 reopens the contact picker on grant, 1013 logs notification
     * and alarm results, 1014 hides the notifications warning chip on grant, and other codes go to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1011: contacts, 1012: location, 1013 and 1014: notifications
        if (requestCode == 1012) {
            // Both flags start false and are set only by a granted result for their own
            // permission.
            boolean coarseLocation = false;
            boolean fineLocation = false;
            // permissions and grantResults are parallel arrays, so index i pairs a name with its
            // result; an empty result skips the loop.
            for (int i = 0; i < permissions.length; ++i) {
                String perm = permissions[i];
                int result = grantResults[i];
                if (perm.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        coarseLocation = true;
                    }
                }
                if (perm.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        fineLocation = true;
                    }
                }
            }

            // A partial grant does nothing, matching requestLocation's need for both permissions.
            if (coarseLocation && fineLocation) {
                requestLocation();
            }
        } else if (requestCode == 1011) {
            // Retries requestContacts, which now finds READ_CONTACTS granted and opens the picker.
            for (int i = 0; i < permissions.length; ++i) {
                String perm = permissions[i];
                int result = grantResults[i];

                if (perm.equals(Manifest.permission.READ_CONTACTS)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        requestContacts();
                    }
                }
            }
        } else if (requestCode == 1013) {
            // Results for 1013 are only logged; the user presses save again to continue.
            TaskUtils.logDebug("onRequestPermissionResult() - Notifications Result");
            for (int i = 0; i < permissions.length; ++i) {
                String perm = permissions[i];
                int result = grantResults[i];

                if (perm.equals(Manifest.permission.POST_NOTIFICATIONS)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        TaskUtils.logDebug("POSTS_NOTIFICATIONS: true");
                    }
                } else if (perm.equals(Manifest.permission.SCHEDULE_EXACT_ALARM)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        TaskUtils.logDebug("SCHEDULE_EXACT_ALARM: true");
                    }
                }
            }
        } else if (requestCode == 1014) {
            for (int i = 0; i < permissions.length; ++i) {
                String perm = permissions[i];
                int result = grantResults[i];

                if (perm.equals(Manifest.permission.POST_NOTIFICATIONS)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        // The warning chip is looked up by id inside the reminder group and hidden
                        // when found.
                        Chip chip = reminderGroup.findViewById(R.id.reminderDisabledChip);
                        if (chip != null) {
                            chip.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Stores the note and tints the note button with the accent color when it is non-empty, or the
     * white overlay otherwise; null and empty both count as no note.
     */
    @Override
    public void onNoteSaved(String note) {
        this.note = note;
        if (note != null && !note.equals("")) {
            TypedValue colorAttr = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.colorAccent, colorAttr, true);

            int color = colorAttr.data;
            noteButton.setImageTintList(ColorStateList.valueOf(color));
        } else {
            int color = ContextCompat.getColor(getActivity(), R.color.white_overlay);
            noteButton.setImageTintList(ColorStateList.valueOf(color));
        }
    }

    /**
     * Picking a different list clears the parent task, in line with saveTask, which drops the
     * parent when a saved task moves lists.
     */
    @Override
    public void onListSelected(TaskList2 list) {
        boolean listChanged;
        if (listId != list.getId()) {
            listChanged = true;
        } else {
            listChanged = false;
        }
        listId = list.getId();
        updateListChip(list);

        // Choosing the same list keeps the parent.
        if (listChanged) {
            parentTaskId = 0;
            parentChip.setText(R.string.group_task_none);
            parentChip.setCloseIconVisible(false);
        }
    }

    /**
     * Receives the picked locations and re-shows this sheet through the listener; a null result
     * keeps the current list. The chips are redrawn the next time loadTask runs.
     */
    @Override
    public void onItemsSelected(List locations) {
        TaskUtils.logDebug("EditTaskBottomSheet.onLocationsSelected()");
        listener.showAddTaskSheet();
        if (locations != null) {
            this.locations = locations;
        }
    }

    /**
     * Same pattern for contacts: the sheet is re-shown and a null result keeps the current
     * contacts.
     */
    @Override
    public void showContacts(List contacts, boolean fromBottomSheet) {
        listener.showAddTaskSheet();
        if (contacts != null) {
            this.contacts = contacts;
        }
    }

    /**
     * Adds the attachment unless the list already contains it by equals, stores the current task
     * id on it, draws its chip when addChip is true and re-shows this sheet.
     */
    @Override
    public void onFileAttached(TaskFile attachment, boolean addChip) {
        if (attachments.contains(attachment) == false) {
            TaskUtils.logDebug("Attaching file: " + attachment.getUri());
            // For a new task this stores -1 or 0; saveTask overwrites it with the real id before
            // inserting.
            attachment.setTaskId((int)taskId);
            attachments.add(attachment);
            if (addChip) {
                addAttachmentChip(attachment);
            }
        }
        listener.showAddTaskSheet();
    }

    /**
     * Stores the picked item with the current task id and re-shows the sheet; saveTask sets the
     * real id again before inserting.
     */
    @Override
    public void onItemPicked(TaskEmail email) {
        this.linkedItem = email;
        if (this.linkedItem != null) {
            this.linkedItem.setTaskId(taskId);
        }
        listener.showAddTaskSheet();
    }

    /**
     * Looks the parent up to label the chip. An id that matches no task hides the chip but keeps
     * parentTaskId as given.
     */
    @Override
    public void onParentSelected(int parentId) {
        parentTaskId = parentId;
        Task2 parent = TaskDao.getInstance(context).getTask(parentTaskId);
        if (parent != null) {
            parentChip.setText(parent.getTitle());
            parentChip.setVisibility(View.VISIBLE);
            parentChip.setCloseIconVisible(true);
        } else {
            parentChip.setVisibility(View.GONE);
        }
    }

    /**
     * Called by newListInstanceWithLinkedItem before the sheet is shown.
     */
    public void setLinkedItem(TaskEmail email) {
        this.linkedItem = email;
    }

    /**
     * From API 33 with reminders present, the exact-alarm prompt is shown at most once, tracked by
     * HAS_ASKED_ALARMS_PERMISSION. That flag is saved first; if exact alarms are already allowed
     * the save goes on, otherwise a dialog offers the settings page and this save stops. Later
     * saves pass whether or not access was granted.
     */
    private boolean ensureAlarmPermission() {
        // Instrumentation tests skip the check so the save is not stopped by a dialog.
        if (TaskUtils.isInstrumentationTest()) {
            return true;
        }

        if (reminders != null && reminders.size() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                SharedPreferences prefs = TaskUtils.getSettingsPreferences(getContext());
                // Once the flag is true, this method returns true without prompting again.
                boolean requested = prefs.getBoolean("HAS_ASKED_ALARMS_PERMISSION", false);
                if (!requested) {
                    alarmPermissionPending = true;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("HAS_ASKED_ALARMS_PERMISSION", true);
                    // commit writes synchronously, so the flag is stored before the dialog
                    // appears.
                    editor.commit();

                    AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                    // Already allowed exact alarms let this first save go on without a dialog.
                    if (alarmManager.canScheduleExactAlarms()) {
                        return true;
                    }

                    new MaterialAlertDialogBuilder(getActivity())
                            .setMessage(getString(R.string.exactAlarmPermission))
                            .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the system page for this package's exact-alarm
                                    // setting.
                                    Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                            Uri.parse("package:" + getContext().getPackageName()));
                                    startActivity(intent);

                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getString(R.string.refuse), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                    // The save stops; the user presses save again after answering.
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The save is blocked (returns false) while reminders exist on Android 13+ and
     * POST_NOTIFICATIONS is missing. The user answers the prompt and taps save again. Once the
     * flag is set, the save goes through without the permission.
     */
    private boolean ensureNotificationPermission() {
        // Without reminders, or below API 33, there is nothing to ask and the save goes on.
        if (reminders != null && reminders.size() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    // When a rationale should be shown, a dialog explains first and an accepted
                    // dialog requests with code 1013; the asked flag is saved right after the
                    // dialog is shown, whichever button is pressed.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.POST_NOTIFICATIONS)) {
                        SharedPreferences prefs = TaskUtils.getSettingsPreferences(getContext());
                        boolean requested =
                                prefs.getBoolean("HAS_ASKED_NOTIFICATIONS_PERMISSION", false);
                        // An earlier prompt lets the save go on even though the permission is
                        // still missing.
                        if (requested) {
                            return true;
                        }

                        // Display UI and wait for user interaction
                        new MaterialAlertDialogBuilder(getActivity())
                                .setMessage(getString(R.string.notifications_permission))
                                .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestPermissions(
                                                new String[]
                                                    {Manifest.permission.POST_NOTIFICATIONS},
                                                1013
                                        );
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(getString(R.string.refuse), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("HAS_ASKED_NOTIFICATIONS_PERMISSION", true);
                        editor.commit();
                    } else {
                        // Without a rationale the system prompt is requested directly, unless it
                        // was already asked.
                        SharedPreferences prefs = TaskUtils.getSettingsPreferences(getContext());
                        boolean requested = prefs.getBoolean("HAS_ASKED_NOTIFICATIONS_PERMISSION", false);
                        if (requested) {
                            return true;
                        }

                        // The permission is marked as asked before the request, so a later
                        // save goes through.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("HAS_ASKED_NOTIFICATIONS_PERMISSION", true);
                        editor.commit();

                        requestPermissions(
                                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                1013
                        );
                    }

                    // Both branches that prompt stop this save.
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * From API 33, adds one Reminders Disabled! chip when notifications are not granted and one
     * Alarms Restricted! chip when exact alarms cannot be scheduled. It looks for an existing chip
     * by id first, so repeated calls add nothing more.
     */
    private void addPermissionWarningChips() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {

                // A chip already in the group, even a hidden one, blocks a second copy.
                Chip notifyPermChip = reminderGroup.findViewById(R.id.reminderDisabledChip);
                if (notifyPermChip == null) {
                    // Alert the user that the permission is not granted
                    final Chip chip =
                            (Chip) getLayoutInflater().inflate(R.layout.warning_chip_item, null, false);
                    chip.setText("Reminders Disabled!");
                    chip.setCloseIconVisible(true);
                    chip.setCheckable(false);
                    chip.setCheckedIconVisible(false);
                    chip.setOnCloseIconClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Closing only hides the chip; it stays in the group, so findViewById
                            // still finds it and it is not recreated until the group is cleared.
                            chip.setVisibility(View.GONE);
                        }
                    });
                    chip.setCloseIconTint(iconTint);
                    // A tap requests notifications with code 1013, through an explaining dialog
                    // when a rationale should be shown.
                    chip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                    Manifest.permission.POST_NOTIFICATIONS)) {
                                new MaterialAlertDialogBuilder(getActivity())
                                        .setMessage(getString(R.string.notifications_permission))
                                        .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                requestPermissions(
                                                        new String[]
                                                                {Manifest.permission.POST_NOTIFICATIONS},
                                                        1013
                                                );
                                                dialog.dismiss();
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.refuse), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            } else {
                                requestPermissions(
                                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                        1013
                                );
                            }
                        }
                    });

                    reminderGroup.addView(chip);
                }
            }

            // Checked on every call inside the API 33 block, independent of the notification check
            // above.
            AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            if (!alarmManager.canScheduleExactAlarms()) {
                TaskUtils.logDebug("SCEDULE_EXACT_ALARM not granted");

                // Same one-copy lookup as the notification warning, using alarmDisabledChip.
                Chip exactAlarmChip = reminderGroup.findViewById(R.id.alarmDisabledChip);
                if (exactAlarmChip == null) {
                    // Alert the user that the permission is not granted
                    final Chip chip =
                            (Chip) getLayoutInflater().inflate(R.layout.alarm_warning_chip_item, null, false);
                    chip.setText("Alarms Restricted!");
                    chip.setCloseIconVisible(true);
                    chip.setCheckable(false);
                    chip.setCheckedIconVisible(false);
                    chip.setOnCloseIconClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            chip.setVisibility(View.GONE);
                        }
                    });
                    chip.setCloseIconTint(iconTint);
                    // Both branches of the tap lead to the system exact-alarm settings page; the
                    // dialog only adds an explanation first.
                    chip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                            Manifest.permission.SCHEDULE_EXACT_ALARM)) {
                                new MaterialAlertDialogBuilder(getActivity())
                                        .setMessage(getString(R.string.exactAlarmPermission))
                                        .setPositiveButton(getString(R.string.accept),
                                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                        Uri.parse("package:" + getContext().getPackageName()));
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        }).setNegativeButton(getString(R.string.refuse), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                            } else {
                                // Opens the same settings page directly when no rationale is
                                // needed.
                                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                        Uri.parse("package:" + getContext().getPackageName()));
                                startActivity(intent);
                            }
                        }
                    });

                    reminderGroup.addView(chip);
                }
            }
        }
    }
}
