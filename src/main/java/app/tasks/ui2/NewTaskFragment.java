/*
 * Runs the task editor screen, for both new tasks and stored ones. onCreateView builds the form
 * and wires its buttons, and each onResume calls loadTaskData. That call fills the form from the
 * database or a template the first time, and on later resumes only redraws values already held in
 * fields. Pickers, permission results, onActivityResult and onRecurrenceSet write the chosen
 * dates, times, repeat rule, alarms, contacts, locations, files and email into fields this class
 * does not declare, which come from the base class. saveTask reads those fields through
 * validateForm and buildTaskFromForm. It then inserts or updates the row through TaskDao, rewrites
 * the repeat details, reschedules alarms, queues service work and refreshes widgets. onAttach must
 * run before onCreate, because onCreate reads preferences through appContext and casts
 * hostActivity.
 */
package app.tasks.ui2;

import app.tasks.db.Alarm;
import app.tasks.db.RepeatingTask;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskEmail;
import app.tasks.db.TaskFile;
import app.tasks.db.TaskList2;
import app.tasks.db.TaskLog;

import app.recurrence.DueDatePickerSheet;
import app.recurrence.NoteEditDialog;
import app.recurrence.RepeatBottomSheet;
import app.recurrence.UpgradePriceDialog;

import app.schedule.MessageDialog;
import app.schedule.RepeatCalculator;
import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;

import app.notify.ReminderScheduler;
import app.notify.TaskNotifications;

import app.ui.TagListAdapter;

import billing.BillingManager;

import app.host.ItemClickListener;

import app.listeners.RecurrenceListener;
import app.listeners.TaskRefreshListener;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.taltano.tasks.R;
import com.taltano.tasks.TasksApplication;
import com.taltano.tasks.service.RepeatingTaskService;
import com.taltano.tasks.service.TasksWebService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.Scope;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Editor for one task: a taskId above zero edits that stored row, and zero or below starts a new
 * task, which saveTask inserts and then tracks by the id it gets back.
 */
@SuppressLint("ValidFragment")
public class NewTaskFragment extends BaseTaskFragment implements
        RecurrenceListener, TaskRefreshListener {

    /**
     * Read from CURRENT_ACCOUNT_ID in onCreate, with -1 when unset. Above zero, only that
     * account's non-special lists are offered; otherwise every list is offered.
     */
    private int accountId;
    /**
     * When true, saved or moved tasks take sort position 0 and the others are shifted down. When
     * false, they take the last position in their list or under their parent.
     */
    private boolean prependTasks;
    /**
     * Comes from the host's purchase manager and may be null, in which case no upgrade dialog can
     * be built and the upgrade branches show nothing.
     */
    private BillingManager billingInfo;
    /**
     * The host activity seen as an ItemClickListener; set by a cast in onCreate, which fails with
     * ClassCastException if the host does not implement it.
     */
    private ItemClickListener hostActivity2;
    /**
     * When non-null, updateListTitle takes its list name and loadTaskData copies its title, dates,
     * parent, watchers, links and email into the form.
     */
    private Task2 templateTask;
    /**
     * Set only at the end of a successful first loadTaskData, so database reads happen once and
     * later resumes do not overwrite edits the user made in the form.
     */
    private boolean taskLoaded = false;
    /**
     * Id of the parent task to preselect. It starts from the PARENT_TASK_ID argument and is
     * replaced by the stored task's progress value when an existing task is edited or a template
     * is applied.
     */
    private int categoryIndex;
    /**
     * Read from the REMINDERS preference in onCreateView, with true as the default.
     */
    private boolean remindersEnabled;
    /**
     * Shown or hidden by onRecurrenceSet: hidden while a repeat type is active, and shown again
     * only for pro users.
     */
    private LinearLayout reminderLayout;
    private LinearLayout contactsLayout;
    /**
     * Resets the picked locations and the location button's count label.
     */
    private AppCompatImageButton clearLocationsButton;
    /**
     * Looked up at the end of onCreateView.
     */
    private TextView listTitleView;

    /**
     * Does nothing while the fragment has no fragment manager, for example after it is detached.
     * Otherwise it runs prepareToClose before popping this editor off the back stack.
     */
    public void closeEditor() {
        if (getFragmentManager() != null) {
            prepareToClose();
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Registers for options menu callbacks so onCreateOptionsMenu can install the editor's save,
     * delete and share items.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Caches the activity and context here because onCreate, which runs after this, needs
     * appContext for preferences and hostActivity for the ItemClickListener cast.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hostActivity = getActivity();
        appContext = context;
    }

    /**
     * Both save items close the editor only when saveTask returns true. A failed validation
     * returns false and leaves the form open under its error dialog. The two save items differ
     * only in the complete flag passed to saveTask.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                if (saveTask(false)) {
                    closeEditor();
                }
                return true;
            case R.id.action_save_done:
                if (saveTask(true)) {
                    closeEditor();
                }
                return true;
            case R.id.action_delete:
                // Hides the keyboard before the delete confirmation opens. This fragment is passed
                // as the listener, and its refreshTasks closes the editor.
                TaskUtils.hideKeyboard(hostActivity, appContext);
                MessageDialog dialog = new MessageDialog(hostActivity, appContext);
                dialog.showSyncConfirmDialog(taskId, this);
                return true;
            case R.id.action_share_task:
                shareTask();
                return true;
            case android.R.id.home:
                closeEditor();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads IS_TABLET, TASK_ID and PARENT_TASK_ID from the arguments. With no arguments, taskId
     * keeps its default and the screen acts as a new-task editor.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            isTablet = bundle.getBoolean("IS_TABLET");
            taskId = bundle.getInt("TASK_ID");
            categoryIndex = bundle.getInt("PARENT_TASK_ID");
        }
        // Preferences are loaded here, before any view exists, because onCreateView and the save
        // path read them without checking for null.
        preferences = TaskUtils.getSettingsPreferences(appContext);
        prependTasks = preferences.getBoolean("PREPEND_TASKS", false);
        accountId = preferences.getInt("CURRENT_ACCOUNT_ID", -1);

        // The host must implement ItemClickListener; its purchase manager feeds the upgrade
        // dialogs shown to non-pro users.
        hostActivity2 = (ItemClickListener) hostActivity;
        billingInfo = hostActivity2.getPurchaseManager();
    }

    /**
     * Clears the menu first so items from the previous screen do not remain beside the editor's
     * own. Delete is hidden when taskId is zero or below, because a new task has no stored row to
     * remove.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.new_task_menu, menu);
        MenuItem taskMenu = menu.findItem(R.id.action_delete);
        if (taskId <= 0) {
            taskMenu.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the form and attaches all click handlers. Views go into fields so callbacks and
     * loadTaskData can update them later. The values are filled later by loadTaskData in onResume,
     * not here, apart from the due date label and the list spinner.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TaskUtils.logDebug(getClass().getSimpleName() + ".onCreateView()");

        // The anonymous listeners below need this fragment as a callback target, and inside them
        // "this" would refer to the listener object.
        final NewTaskFragment fragment = this;

        // Removes views left in the container by the previous screen. The layout is then inflated
        // with attachToRoot false, so the framework adds the returned view itself.
        if (container != null) {
            container.removeAllViews();
        }
        rootView = inflater.inflate(R.layout.fragment_new_task_layout, container, false);

        titleView = rootView.findViewById(R.id.item_title);
        // Makes the soft keyboard show a Done key for the title, which the listener below turns
        // into hiding the keyboard.
        titleView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Hides the keyboard for a hardware Enter key (IME_NULL) or the Done action. For Enter it
        // reacts only to ACTION_DOWN, so the key-up event does not repeat the call. Returning true
        // for every action marks it handled, so the default editor action is never run.
        TextView.OnEditorActionListener listener1 = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_NULL) {
                    // capture carriage return
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(titleView.getWindowToken(), 0);
                    }
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // capture carriage return
                    InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(titleView.getWindowToken(), 0);
                }
                return true;
            }
        };
        titleView.setOnEditorActionListener(listener1);
        bodyView = rootView.findViewById(R.id.item_body);
        bodyView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Same keyboard handling as the title field, applied to the notes field and its own window
        // token.
        TextView.OnEditorActionListener listener2 = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_NULL) {
                    // capture carriage return
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(bodyView.getWindowToken(), 0);
                    }
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // capture carriage return
                    InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(bodyView.getWindowToken(), 0);
                }
                return true;
            }
        };
        bodyView.setOnEditorActionListener(listener2);

        // Opens the larger note editor seeded with the current notes text, with this fragment as
        // the callback target.
        imageView = rootView.findViewById(R.id.loading_icon);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String notesText = bodyView.getText().toString();
                NoteEditDialog dialog = NoteEditDialog.newInstance(fragment, notesText);
                dialog.show(getFragmentManager(), "editNoteSheet");
            }
        });

        emailButton = rootView.findViewById(R.id.email_button);
        // Defaults to true when the REMINDERS preference has never been written.
        remindersEnabled = preferences.getBoolean("REMINDERS", true);

        reminderLayout = rootView.findViewById(R.id.task_reminder_actions);
        startDateButton = rootView.findViewById(R.id.location_start_button);
        dueButton = rootView.findViewById(R.id.loading_text);
        // Pro users get the date sheet, opened at the current start date, or at today when
        // startYear is not set. Non-pro users get the upgrade dialog when billing info exists.
        // Without billing info the nested branch re-checks pro status, which is already false
        // here, so nothing opens.
        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TaskUtils.isProUser(getContext())) {
                    Calendar calendar = Calendar.getInstance();
                    // startMonth is kept zero-based like Calendar.MONTH, so it is set directly
                    // without any adjustment.
                    if (startYear > 0) {
                        calendar.set(Calendar.YEAR, startYear);
                        calendar.set(Calendar.MONTH, startMonth);
                        calendar.set(Calendar.DAY_OF_MONTH, startDay);
                    }
                    DueDatePickerSheet sheetFragment =
                            DueDatePickerSheet.newDateSheet(calendar.getTimeInMillis(), 16, fragment);
                    sheetFragment.show(getFragmentManager(), "dateAndTimeBottomSheet");
                } else {
                    DialogFragment upgradeDialog = null;
                    if(billingInfo != null) {
                        upgradeDialog = UpgradePriceDialog.newInstance(appContext, billingInfo, billingInfo.getPrice());
                    }
                    if(upgradeDialog != null) {
                        upgradeDialog.show(getFragmentManager(), "purchaseUpgrade");
                    } else {
                        if(TaskUtils.isProUser(getContext())) {
                            Calendar calendar = Calendar.getInstance();
                            if (startYear > 0) {
                                calendar.set(Calendar.YEAR, startYear);
                                calendar.set(Calendar.MONTH, startMonth);
                                calendar.set(Calendar.DAY_OF_MONTH, startDay);
                            }
                            DueDatePickerSheet sheetFragment =
                                    DueDatePickerSheet.newDateSheet(calendar.getTimeInMillis(), 16, fragment);
                            sheetFragment.show(getFragmentManager(), "dateAndTimeBottomSheet");
                        }
                    }
                }
            }
        });
        // Clears the start date back to the -1 sentinel, which validateForm and buildTaskFromForm
        // both treat as no start date. It then restores the button label, shows the location
        // layout and hides the repeat layout.
        View.OnClickListener clearStart1 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startYear = -1;
                startMonth = -1;
                startDay = -1;
                startDateButton.setText(R.string.task_set_due_date);
                locationLayout.setVisibility(View.VISIBLE);
                repeatLayout.setVisibility(View.GONE);
            }
        };
        dueButton.setOnClickListener(clearStart1);

        allDayCheckBox = rootView.findViewById(R.id.all_day_checkbox);
        dueDateButton = rootView.findViewById(R.id.location_end_button);
        // Opens the date sheet at the current due date, or at today when dueYear is zero or below.
        // The picked date comes back through the sheet's callback on this fragment.
        dueDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                if (dueYear > 0) {
                    calendar.set(Calendar.YEAR, dueYear);
                    calendar.set(Calendar.MONTH, dueMonth);
                    calendar.set(Calendar.DAY_OF_MONTH, dueDay);
                }
                DueDatePickerSheet sheetFragment =
                        DueDatePickerSheet.newDateSheet(calendar.getTimeInMillis(), 19, fragment);
                sheetFragment.show(getFragmentManager(), "dateAndTimeBottomSheet");
            }
        });
        // When the view is rebuilt after a due date was already picked, the label is redrawn at
        // once instead of waiting for onResume.
        if (dueYear > 0) {
            updateDueDateLabel(false);
        }

        reminderDateButton = rootView.findViewById(R.id.date_button);
        // The time picker opens at 9:00 unless a start time was set. Choosing a time stores
        // startHour and startMinute and sets hasStartTimeSet, which buildTaskFromForm needs before
        // it applies the time to the due date.
        reminderDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int hour = 9;
                int minute = 0;
                if (hasStartTimeSet) {
                    hour = startHour;
                    minute = startMinute;
                }
                TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int i, int i1) {
                        startHour = i;
                        startMinute = i1;
                        hasStartTimeSet = true;
                        setStartTime(startHour, startMinute);
                    }
                }, hour, minute, TaskUtils.is24HourFormat(getContext()));
                dialog.show();
            }
        });

        addReminderButton = rootView.findViewById(R.id.add_reminder_button);
        // Clears the due date, the start time, the reminder time and every one-off alarm together.
        // Because these depend on the due date, validateForm would otherwise reject the leftover
        // times with the no-due-date message. A fresh alarm list replaces the old one before
        // showDueDates, so the alarm rows redraw as empty.
        View.OnClickListener clearStartDate = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dueYear = -1;
                dueMonth = -1;
                dueDay = -1;
                startHour = -1;
                startMinute = -1;
                dueDateButton.setText(R.string.task_set_completed_date);
                reminderDateButton.setText(R.string.task_action_set_reminder);
                reminderHour = -1;
                reminderMinute = -1;
                dueDateEntries = new ArrayList<Alarm>();
                showDueDates();
                setReminderTime(reminderHour, reminderMinute);
            }
        };
        addReminderButton.setOnClickListener(clearStartDate);

        removeAttachButton = rootView.findViewById(R.id.clear_start);
        // Clears only the start time and its label; the due date and reminders stay as they are.
        View.OnClickListener clearReminderDate = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startHour = -1;
                startMinute = -1;
                reminderDateButton.setText(R.string.task_action_set_reminder);
            }
        };
        removeAttachButton.setOnClickListener(clearReminderDate);

        repeatLayout = rootView.findViewById(R.id.task_repeat_setup_layout);
        repeatLayout.setVisibility(View.GONE);

        // Non-pro users may add alarms while dueDateEntries is empty. Once it holds any entry,
        // they are offered the upgrade instead. Everyone else gets a date-time sheet opened at the
        // time ReminderScheduler computes from the due date, or from today when dueYear is not
        // set.
        reminderTimeButton = rootView.findViewById(R.id.location_complete_button);
        reminderTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an entry already present and no pro status, the inner re-check of isProUser
                // fails too. So when billing info is null, nothing opens.
                if ((dueDateEntries.size() > 0 && !TaskUtils.isProUser(getContext()))) {
                    DialogFragment upgradeDialog = null;
                    if(billingInfo != null) {
                        upgradeDialog = UpgradePriceDialog.newInstance(appContext, billingInfo, billingInfo.getPrice());
                    }
                    if(upgradeDialog != null) {
                        upgradeDialog.show(getFragmentManager(), "purchaseUpgrade");
                    } else {
                        if(TaskUtils.isProUser(getContext())) {
                            Calendar calendar = Calendar.getInstance();
                            if (dueYear > 0) {
                                calendar.set(Calendar.YEAR, dueYear);
                                calendar.set(Calendar.MONTH, dueMonth);
                                calendar.set(Calendar.DAY_OF_MONTH, dueDay);
                            }
                            long nextTime = ReminderScheduler.computeReminderTime(preferences, calendar.getTimeInMillis());
                            DueDatePickerSheet sheetFragment =
                                    DueDatePickerSheet.newDateTimeSheet(nextTime, 14, 0, fragment);
                            sheetFragment.show(getFragmentManager(), "dateAndTimeBottomSheet");
                        }
                    }
                } else {
                    Calendar calendar = Calendar.getInstance();
                    if (dueYear > 0) {
                        calendar.set(Calendar.YEAR, dueYear);
                        calendar.set(Calendar.MONTH, dueMonth);
                        calendar.set(Calendar.DAY_OF_MONTH, dueDay);
                    }
                    long nextTime = ReminderScheduler.computeReminderTime(preferences, calendar.getTimeInMillis());
                    DueDatePickerSheet sheetFragment =
                            DueDatePickerSheet.newDateTimeSheet(nextTime, 14, 0, fragment);
                    sheetFragment.show(getFragmentManager(), "dateAndTimeBottomSheet");
                }
            }
        });

        attachButtonBottom = rootView.findViewById(R.id.clear_schedule_button);
        // Clears the repeating reminder time. reminderSet false stops saveTask from passing
        // REMINDER_HOUR and REMINDER_MINUTES to RepeatingTaskService, and setReminderTime(-1, -1)
        // redraws the label as unset.
        View.OnClickListener clearReminderTime = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reminderHour = -1;
                reminderMinute = -1;
                reminderSet = false;
                isNewTask = true;
                setReminderTime(-1, -1);
            }
        };
        attachButtonBottom.setOnClickListener(clearReminderTime);

        reminderTimeLabelButton = rootView.findViewById(R.id.clear_complete);
        reminderTimeLabelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The time picker opens at 9:00 unless a reminder time was already picked.
                int hour = 9;
                int minute = 0;
                if (reminderHour >= 0 && reminderMinute >= 0) {
                    hour = reminderHour;
                    minute = reminderMinute;
                }
                // Setting a time marks reminderSet. saveTask then forwards the hour and minute to
                // the repeating service, and loadTaskData redraws them on later resumes.
                TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int i, int i1) {
                        reminderHour = i;
                        reminderMinute = i1;
                        reminderSet = true;
                        setReminderTime(reminderHour, reminderMinute);
                    }
                }, hour, minute, TaskUtils.is24HourFormat(getContext()));
                dialog.show();
            }
        });

        // The date row and the repeat-complete row swap visibility: the first shows for one-off
        // tasks and the second for repeating ones. Both onRecurrenceSet and loadTaskData switch
        // them.
        dateRowLayout = rootView.findViewById(R.id.task_date_row_layout);
        contactsRowLayout = rootView.findViewById(R.id.task_repeat_complete_layout);
        imagesLayout = rootView.findViewById(R.id.images_layout);
        repeatButton = rootView.findViewById(R.id.repeat_button);
        repeatLabel = rootView.findViewById(R.id.repeat_label);
        // Opens the repeat sheet seeded with the due date (or today), the current repeatType and
        // repeatRule. A choice comes back through onRecurrenceSet.
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                if (dueYear > 0) {
                    calendar.set(Calendar.YEAR, dueYear);
                    calendar.set(Calendar.MONTH, dueMonth);
                    calendar.set(Calendar.DAY_OF_MONTH, dueDay);
                }
                RepeatBottomSheet repeatFragment =
                        RepeatBottomSheet.newInstance(calendar.getTimeInMillis(), repeatType, repeatRule, fragment);
                repeatFragment.show(getFragmentManager(), "editRepeatingTask");
            }
        });

        // Holds the attached email view that showEmailView draws and the clear button below
        // empties.
        attachmentsLayout = rootView.findViewById(R.id.attachments_layout);
        linkButton = rootView.findViewById(R.id.link_button);
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInbox();
            }
        });

        attachmentButton = rootView.findViewById(R.id.clear_email);
        // Drops the attached email both from the form state and from the screen. A null
        // attachedEmail is what saveEmail receives on the next save.
        attachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachedEmail = null;
                attachmentsLayout.removeAllViews();
            }
        });

        contactsLayout = rootView.findViewById(R.id.contacts_layout);
        // Before API 23 permissions are granted at install, so both flags start true. From API 23
        // on, hasDueDate follows READ_CONTACTS, and hasStartDate needs both fine and coarse
        // location granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            hasDueDate = true;
            hasStartDate = true;
        } else {
            if (ContextCompat.checkSelfPermission(hostActivity,
                    Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                hasDueDate = true;
            }
            if (ContextCompat.checkSelfPermission(hostActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(hostActivity,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                hasStartDate = true;
            }
        }

        // Opens the contact picker when READ_CONTACTS is already known or found to be granted.
        // Otherwise it requests it with code 1010, first showing the rationale dialog when the
        // system asks for one. The grant is handled in onRequestPermissionsResult, which opens the
        // picker.
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasDueDate) {
                    showContactPicker(fragment);
                } else if (ContextCompat.checkSelfPermission(hostActivity,
                        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    hasDueDate = true;
                    showContactPicker(fragment);
                } else {
                    // A rationale is only offered after an earlier denial. The request is made
                    // only if the user taps OK, and Cancel just closes the dialog.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(hostActivity,
                            Manifest.permission.READ_CONTACTS)) {
                        MaterialAlertDialogBuilder alertDialog =
                                new MaterialAlertDialogBuilder(hostActivity);
                        alertDialog.setMessage(getString(
                                R.string.message_contact_permission_info)).setPositiveButton(getString(R.string.ok_button),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        requestPermissions(contactsPermissions, 1010);
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(getString(R.string.cancel_button),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else {
                        requestPermissions(contactsPermissions, 1010);
                    }
                }
            }
        });

        // The image button and the links layout are looked up together; the button opens the image
        // dialog directly.
        locationButton = rootView.findViewById(R.id.add_image_button);
        linksLayout = rootView.findViewById(R.id.links_layout);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageDialog();
            }
        });

        driveFilesLayout = rootView.findViewById(R.id.drive_layout);
        contactButton = rootView.findViewById(R.id.contact_button);
        // On the first tap ever, GDRIVE_PROMPTED is stored and the explanatory Drive dialog is
        // shown. Every later tap goes straight to the Drive picker.
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasPrompted =
                        preferences.getBoolean("GDRIVE_PROMPTED", false);

                if (hasPrompted) {
                    showDrivePicker();
                } else {
                    // commit writes synchronously, so the flag is stored before the dialog opens,
                    // and a second quick tap takes the picker branch.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("GDRIVE_PROMPTED", true);
                    editor.commit();
                    showDriveDialog();
                }
            }
        });

        tasksLayout = rootView.findViewById(R.id.tasks_layout);
        // The location section shows only when LOCATION_TRACKING is on (default true) and
        // TaskUtils.isLegacyAndroid is true. This matches saveTask, which saves locations only on
        // legacy Android.
        if (preferences.getBoolean("LOCATION_TRACKING", true) &&
                TaskUtils.isLegacyAndroid()) {
            tasksLayout.setVisibility(View.VISIBLE);
        } else {
            tasksLayout.setVisibility(View.GONE);
        }
        attachCountButton = rootView.findViewById(R.id.confirm_password);
        clearLocationsButton = rootView.findViewById(R.id.clear_reminder);
        // Opens the location picker when both location permissions are held. Otherwise it requests
        // both with code 1009, after a rationale dialog if either permission calls for one.
        attachCountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // load location picker
                if (hasStartDate) {
                    showLocationPicker(fragment);
                } else if (ContextCompat.checkSelfPermission(hostActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(hostActivity,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // You can use the API that requires the permission.
                    showLocationPicker(fragment);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(hostActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(hostActivity,
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Same rationale pattern as contacts: OK requests both location permissions,
                    // and Cancel leaves them ungranted.
                    MaterialAlertDialogBuilder alertDialog =
                            new MaterialAlertDialogBuilder(hostActivity);
                    alertDialog.setMessage(getString(R.string.message_location_permissions)).setPositiveButton(getString(R.string.ok_button),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            requestPermissions(locationPermissions, 1009);
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(getString(R.string.cancel_button),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                } else {
                    requestPermissions(locationPermissions, 1009);
                }
            }
        });

        // Dropping the list to null also resets the button label to carry no count.
        clearLocationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleAccountList = null;
                attachCountButton.setText(getString(R.string.add_location));
            }
        });

        // Sets subject to the list name that the loop below preselects in the list spinner.
        updateListTitle();
        int selected = 0;
        TaskDao dao = TaskDao.getInstance(appContext);
        List<TaskList2> taskLists = new ArrayList<>();
        // The default list is always first, tinted with the theme's colorAccent. Its id comes from
        // TaskUtils.getDefaultListId for the current account.
        TaskList2 list = new TaskList2();
        list.setName(TaskUtils.getDefaultListName(appContext));
        list.setId(TaskUtils.getDefaultListId(dao, accountId));
        TypedValue value = new TypedValue();
        appContext.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        list.setColor(value.data);
        taskLists.add(list);
        // With an account, only its non-special lists follow the default entry. Without one, every
        // list is appended, special or not.
        if (accountId > 0) {
            for (TaskList2 taskList2 : dao.getLists(accountId)) {
                if (!taskList2.isSpecial()) {
                    taskLists.add(taskList2);
                }
            }
        } else {
            taskLists.addAll(dao.getAllLists());
        }
        // Matches on name rather than id, and the last match wins. With no match, selected stays
        // 0, which is the default entry.
        int pos = 0;
        for (TaskList2 taskList : taskLists) {
            if (taskList.getName().equals(subject)) {
                selected = pos;
            }
            pos++;
        }
        startSpinner = rootView.findViewById(R.id.start_spinner);
        TagListAdapter adapter = new TagListAdapter(hostActivity, taskLists);
        startSpinner.setAdapter(adapter);
        startSpinner.setSelection(selected);
        // Each selection stores the list name in subject and rebuilds the parent spinner for that
        // list, so the parent choices always belong to the chosen list.
        startSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                TaskList2 taskList = (TaskList2) startSpinner.getSelectedItem();
                subject = taskList.getName();
                populateParentSpinner(rootView, subject);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        listTitleView = rootView.findViewById(R.id.saved_list_title);

        // Wires the location layout last, after all the views it may touch have been found.
        bindLocationLayout(rootView);
        return rootView;
    }

    /**
     * Dispatches the results of started activities by request code. Codes not handled here are
     * ignored after the super call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Reopens the Drive picker only when sign-in succeeded and the last signed-in account
            // holds the drive.file scope.
            case 1014:
                if (resultCode == Activity.RESULT_OK && GoogleSignIn.hasPermissions(
                        GoogleSignIn.getLastSignedInAccount(appContext),
                        new Scope("https://www.googleapis.com/auth/drive.file"))) {
                    showDrivePicker();
                }
                break;
            // Builds a type-1 TaskFile from the returned extras, appends it to driveFiles and
            // draws its row. saveDriveFiles stores it on the next save.
            case 1013:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String fileName = data.getStringExtra("FILENAME");
                    data.getStringExtra("FILE_ID");
                    String mimeType = data.getStringExtra("MIME_TYPE");
                    String uri = data.getStringExtra("URI");

                    TaskFile attachment = new TaskFile();
                    attachment.setFileName(fileName);
                    attachment.setMimeType(mimeType);
                    attachment.setUri(uri);
                    attachment.setType(1);
                    driveFiles.add(attachment);
                    addDriveFileView(attachment);
                }
                break;
            // Opens the Drive picker whatever the result code and data.
            case 1007:
                showDrivePicker();
                break;
            // Rebuilds attachedEmail from the returned extras, with RECEIVED defaulting to 0 when
            // absent, and redraws the email view. A null intent leaves any current email in place.
            case 1004:
                if (data != null) {
                    attachedEmail = new TaskEmail();
                    attachedEmail.setMessageId(data.getStringExtra("MESSAGE_ID"));
                    attachedEmail.setFromName(data.getStringExtra("FROM_NAME"));
                    attachedEmail.setFromEmail(data.getStringExtra("FROM_EMAIL"));
                    attachedEmail.setSubject(data.getStringExtra("SUBJECT"));
                    attachedEmail.setReceivedOn(data.getLongExtra("RECEIVED",0));
                    showEmailView();
                }
                break;
            // The picked locations arrive as a serialized list and go to onItemsSelected.
            case 1003:
                if (data != null) {
                    ArrayList locations =
                            (ArrayList) data.getSerializableExtra("LOCATIONS");
                    onItemsSelected(locations);
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * permissions and grantResults are parallel arrays, read index by index. canWrite records the
     * fine location grant and canRead the coarse one. Request codes this method does not handle go
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {
        boolean canWrite = false;
        boolean canRead = false;
        if (requestCode == 1009) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];
                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        canWrite = true;
                    }
                } else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        canRead = true;
                    }
                }
            }
            // Both location grants are needed. A partial grant leaves hasStartDate false and opens
            // no picker.
            if (canWrite && canRead) {
                hasStartDate = true;
                showLocationPicker(this);
            }
        } else if (requestCode == 1010) {
            // A READ_CONTACTS grant sets hasDueDate, so later taps skip the permission checks, and
            // opens the picker at once.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];
                if (permission.equals(Manifest.permission.READ_CONTACTS)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        hasDueDate = true;
                        showContactPicker(this);
                    }
                }
            }
        } else if (requestCode == 1011) {
            // A GET_ACCOUNTS grant sets hasRepeat, stores GDRIVE_PROMPTED and shows the Drive
            // dialog, the same steps as a first tap on the Drive button.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];
                if (permission.equals(Manifest.permission.GET_ACCOUNTS)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        hasRepeat = true;
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("GDRIVE_PROMPTED", true);
                        editor.commit();
                        showDriveDialog();
                    }
                }
            }
        } else if (requestCode == 1012) {
            // A READ_EXTERNAL_STORAGE grant sets hasReminder and reopens the image dialog that
            // asked for it.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];
                if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        hasReminder = true;
                        showImageDialog();
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Titles the toolbar by whether a stored task is being edited. It then sets subject before
     * loadTaskData, which on the first pass replaces it with the stored task's list name.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (taskId > 0) {
            setToolbarTitle(R.string.title_activity_edit_task);
        } else {
            setToolbarTitle(R.string.title_activity_new_task);
        }
        setActive(true);
        updateToolbar();

        // loadTaskData runs on every resume but reads the database only until taskLoaded is set.
        updateListTitle();
        loadTaskData();
        TaskUtils.logDebug(getClass().getSimpleName() + ".onResume, mTaskLoaded: " + taskLoaded);
    }

    /**
     * Marks the fragment inactive as soon as it stops, mirroring setActive(true) in onResume.
     */
    @Override
    public void onStop() {
        super.onStop();
        setActive(false);
    }

    /**
     * Receives a repeat choice. It stores the rule and type, relabels the repeat button, and
     * reshapes the form for a repeating or a one-off task.
     */
    @Override
    public void onRecurrenceSet(RepeatingTask repeatRule, int repeatType) {
        this.repeatRule = repeatRule;
        this.repeatType = repeatType;
        updateRepeatLabel();
        // A repeating task drops its one-off alarms. It also gets a default reminder time of day
        // from ReminderScheduler, based on the due date, and reminderSet marks that time as
        // chosen.
        if (repeatType > 0) {
            dueDateEntries = new ArrayList<>();
            showDueDates();
            // dueMonth is zero-based, so 1 is added for the yyyy-MM-dd pattern; a month index of 0
            // becomes "1". A ParseException is only logged, and the layout switch below still
            // runs.
            String dateString = dueYear + "-" +
                    (dueMonth + 1) + "-" + dueDay;
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(formatter.parse(dateString).getTime());
                long calTime = ReminderScheduler.computeReminderTime(preferences, calendar.getTimeInMillis());
                Calendar calendar1 = Calendar.getInstance();
                calendar1.setTimeInMillis(calTime);
                reminderHour = calendar1.get(Calendar.HOUR_OF_DAY);
                reminderMinute = calendar1.get(Calendar.MINUTE);
                reminderSet = true;
                setReminderTime(reminderHour, reminderMinute);
            } catch (ParseException e) {
                TaskUtils.logException("Error parsing date", e);
            }
            // Repeating tasks hide the date row and the reminder actions and show the
            // repeat-complete row.
            dateRowLayout.setVisibility(View.GONE);
            contactsRowLayout.setVisibility(View.VISIBLE);
            reminderLayout.setVisibility(View.GONE);
        } else {
            // Back to a one-off task: the date row returns, but the reminder actions come back
            // only for pro users.
            dateRowLayout.setVisibility(View.VISIBLE);
            contactsRowLayout.setVisibility(View.GONE);
            if(TaskUtils.isProUser(appContext)) {
                reminderLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called as the listener after a delete, and just leaves the editor.
     */
    @Override
    public void refreshTasks() {
        closeEditor();
    }

    /**
     * Fills the parent spinner with the top-level tasks of the list named selectedList, followed
     * by a trailing "none" entry. It then preselects the current parent, or "none" when no heading
     * matches.
     */
    protected void populateParentSpinner(View view, String selectedList) {
        TaskDao dao = TaskDao.getInstance(appContext);
        List<Task2> taskheadingList = new ArrayList<>();
        Task2 mTask = null;
        // When editing, categoryIndex is replaced by the stored task's progress value. This code
        // compares that value with heading ids as the parent id.
        if (taskId > 0) {
            mTask = dao.getTask(taskId);
            categoryIndex = mTask.getProgress();
        }
        // The lists searched here are the account's lists or all lists, without the default entry
        // that the list spinner puts first.
        endSpinner = view.findViewById(R.id.end_spinner);
        List<TaskList2> taskLists2 = null;
        if (accountId > 0) {
            taskLists2 = dao.getLists(accountId);
        } else {
            taskLists2 = dao.getAllLists();
        }
        int listId = -1;
        // Name match, with the last match winning. A null name picks the first list. When nothing
        // matches, listId stays -1 and neither heading branch below runs.
        if (selectedList != null) {
            for (TaskList2 taskList2 : taskLists2) {
                if (taskList2.getName().equals(selectedList)) {
                    listId = taskList2.getId();
                }
            }
        } else if (taskLists2.size() > 0) {
            listId = taskLists2.get(0).getId();
        }
        // Starts at -1 so that, after the loops, "no parent found" can be told apart from a real
        // position.
        int selected = -1;
        List<String> parentList = new ArrayList<>();
        // The headings are read only when the list still exists. Otherwise taskheadingList stays
        // empty and only the "none" entry is added.
        if (listId > 0) {
            if (dao.getListById(listId) != null) {
                taskheadingList = dao.getTopLevelTasksForList(listId);
            }
            // posPos counts only the entries actually added, so selected always matches an adapter
            // position.
            int posPos = 0;
            if (taskId > 0) {
                // skip this task and its subtasks
                List<Task2> subTasks = dao.getChildTasks(mTask.getCategoryId());
                for (Task2 taskHeading : taskheadingList) {
                    boolean isSubTask = false;
                    // The position is taken before this heading's own increment, so it equals the
                    // index the heading receives in parentList.
                    if (taskHeading.getCategoryId() == mTask.getProgress()) {
                        selected = posPos;
                    }
                    for (Task2 subTask : subTasks) {
                        if (subTask.getCategoryId() == taskHeading.getCategoryId()) {
                            isSubTask = true;
                        }
                    }
                    // A task cannot be offered as its own parent, and neither can any task whose
                    // id is among those dao.getChildTasks returns for it.
                    if (taskHeading.getCategoryId() != mTask.getCategoryId() && !isSubTask) {
                        parentList.add(taskHeading.getTitle());
                        posPos++;
                    }
                }
            } else {
                for (Task2 taskHeading : taskheadingList) {
                    if (taskHeading.getCategoryId() == categoryIndex) {
                        selected = posPos;
                    }
                    parentList.add(taskHeading.getTitle());
                    posPos++;
                }
            }
            // "None" always comes last, so an unmatched parent selects it. For example, with three
            // headings "none" sits at position 3, and selected becomes 3.
            parentList.add(getString(R.string.none_item));
            if (selected == -1) {
                selected = posPos;
            }
        } else if (mTask != null && mTask.getGroupId() == -50) {
            int mPos = 0;
            List<Task2> taskList = dao.getTasksInListOrdered(-50L);
            for (Task2 taskHead : taskList) {
                parentList.add(taskHead.getTitle());
                if (categoryIndex == taskHead.getCategoryId()) {
                    selected = mPos;
                }
                mPos++;
            }
            parentList.add(getString(R.string.none_item));
            if (selected == -1) {
                selected = mPos;
            }
        }
        // When neither branch ran, the adapter gets an empty list and selected is still -1.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(appContext,
                R.layout.spinner_child_item_text, parentList);
        adapter.setDropDownViewResource(R.layout.spinner_item_text);
        endSpinner.setAdapter(adapter);

        // Must come after setAdapter, so the position refers to the new entries.
        endSpinner.setSelection(selected);
    }

    /**
     * Returns false without writing anything when validation fails. Otherwise it updates the
     * stored row (taskId > 0) or inserts a new one and keeps its id in taskId. It then schedules
     * alarms, saves locations, contacts, links, email and Drive files, syncs when an account is
     * set, refreshes widgets and returns true.
     */
    private boolean saveTask(boolean complete) {
        if (validateForm()) {
            TaskDao dao = TaskDao.getInstance(appContext);
            // Re-read from preferences into a local, which decides below whether the web sync
            // runs.
            int accountId = preferences.getInt("CURRENT_ACCOUNT_ID", -1);
            Task2 task = buildTaskFromForm();
            // Every saved task gets setArchived(true), and complete adds setAllDay(true) on top of
            // the value buildTaskFromForm carried over.
            task.setArchived(true);
            if (complete) {
                task.setAllDay(true);
            }
            boolean parentUpdate = false;
            boolean shouldMove = false;
            String remoteId = null;
            // Edit path: the id is pinned to taskId whether or not buildTaskFromForm set it, so
            // updateTask targets the stored row.
            if (taskId > 0) {
                task.setCategoryId(taskId);

                Task2 existingTask = dao.getTask(taskId);
                // The list changed from one positive group to another. If the old list has a
                // non-empty remoteId, it is kept for the sync's OLD_LIST_ID. In the new list the
                // task becomes top-level (progress 0) and takes the first or last position.
                if (existingTask.getGroupId() > 0 &&
                        existingTask.getGroupId() != task.getGroupId()) {
                    parentUpdate = true;
                    TaskList2 taskList =
                            dao.getListById(existingTask.getGroupId());
                    if (taskList.getRemoteId() != null && !taskList.getRemoteId().equals("")) {
                        remoteId = taskList.getRemoteId();
                    }
                    // Only a positive new group gets a position. Otherwise the createdAt from
                    // buildTaskFromForm is kept.
                    if (task.getGroupId() > 0) {
                        task.setProgress(0);
                        if (prependTasks) {
                            task.setCreatedAt(0);
                            // createdAt carries the sort position here: 0 after shifting the
                            // others in the group's top level, or the last position from
                            // getLastPosition.
                            dao.shiftSortPositions(
                                    task.getGroupId(), 0, 0);
                        } else {
                            long sortOrder = dao.getLastPosition(task.getGroupId(), 0);
                            task.setCreatedAt(sortOrder);
                        }
                    }
                } else {
                    // Same list but a different parent: the task is marked to move, and it is
                    // placed first or last among the new parent's children.
                    if (existingTask.getProgress() != task.getProgress()) {
                        shouldMove = true;
                        if (prependTasks) {
                            task.setCreatedAt(0);
                            dao.shiftSortPositions(
                                    task.getGroupId(), task.getProgress(), 0);
                        } else {
                            long sortOrder = dao.getLastPosition(task.getGroupId(), task.getProgress());
                            task.setCreatedAt(sortOrder);
                        }
                    }
                }
                // The row is written before its subtasks are moved, so setSubTasksListId reads the
                // task's new group.
                dao.updateTask(task);
                // Subtasks follow the task into its new list or under its new parent.
                if (parentUpdate || shouldMove) {
                    // set all subtasks to new groupId
                    TaskUtils.setSubTasksListId(task, dao);
                }
                boolean alarmsUpdated = false;
                // For a repeating task, alarmsUpdated becomes true when RepeatCalculator reports a
                // schedule change or the due day differs from the stored one. A repeat rule picked
                // in this session replaces the stored one: it is deleted, then re-inserted under
                // this task's id.
                if (task.getRepeatType() > 0) {
                    RepeatingTask currentRepeat = dao.getRepeatingDetails(existingTask.getCategoryId());
                    alarmsUpdated =
                            RepeatCalculator.hasScheduleChanged(task, existingTask, repeatRule, currentRepeat);
                    // Deleting before inserting keeps one repeat-details row per task.
                    if (repeatRule != null) {
                        repeatRule.setDayIndex(taskId);
                        dao.deleteRepeatingTaskDetails(task.getCategoryId());
                        dao.insertRepeatingTaskDetails(repeatRule);
                        repeatRule.logSchedule(task);
                    }
                    // A different due day counts as a schedule change even when the rule itself is
                    // unchanged.
                    if (!TaskUtils.isSameDay(existingTask.getReminderTime(), task.getReminderTime())) {
                        alarmsUpdated = true;
                    }
                } else {
                    // A task that is no longer repeating loses both its repeat details and its
                    // recorded completions.
                    dao.deleteRepeatingTaskDetails(taskId);
                    dao.deleteRepeatingTaskCompletes(task);
                }
                // The service is queued only when something that affects the schedule changed, so
                // a plain title edit on a repeating task does not re-arm its alarms.
                if (task.getRepeatType() > 0 && alarmsUpdated) {
                    Intent intent = new Intent(appContext, RepeatingTaskService.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("TASK_ID", taskId);
                    intent.putExtra("TYPE", 3);
                    // The service re-arms the reminder at this time of day (08:00 when none is set).
                    if (reminderSet) {
                        intent.putExtra("REMINDER_HOUR", reminderHour);
                        intent.putExtra("REMINDER_MINUTES", reminderMinute);
                    }
                    RepeatingTaskService.enqueue(appContext, intent);
                }
            } else {
                // New-task path: the position is computed against the current rows before the
                // insert. In prepend mode the others shift first and the new task takes position
                // 0.
                if (prependTasks) {
                    dao.shiftSortPositions(task.getGroupId(), task.getProgress(), 0);
                    task.setCreatedAt(0);
                } else {
                    long sortOrder = dao.getLastPosition(task.getGroupId(), task.getProgress());
                    task.setCreatedAt(sortOrder);
                }
                // grab ID
                taskId = dao.insertTask(task);
                // From here on taskId is above zero even for a new task, so the later
                // cancel-reminder branches and syncTaskToWeb use the new id.
                task.setCategoryId(taskId);
                // A new repeating task stores its rule only when one was picked, and queues the
                // service with TYPE 0 rather than the TYPE 3 used for edits.
                if (task.getRepeatType() > 0 && repeatRule != null) {
                    repeatRule.setDayIndex(taskId);
                    dao.insertRepeatingTaskDetails(repeatRule);
                    repeatRule.logSchedule(task);

                    Intent intent = new Intent(appContext, RepeatingTaskService.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("TASK_ID", taskId);
                    intent.putExtra("TYPE", 0);
                    RepeatingTaskService.enqueue(appContext, intent);
                }
            }
            // Repeating tasks rebuild their alarm from scratch: existing reminders are cancelled,
            // then one is set at the next occurrence after now.
            if(repeatType > 0) {
                if (taskId > 0) {
                    // reset all alarms for job
                    ReminderScheduler.cancelReminders(getContext(), dao, task);
                }
                // Returns zero or less when no occurrence is found, and then no alarm is created.
                long nextOccurrence =
                        RepeatCalculator.getNextTriggerTime(appContext, task, repeatRule,
                                Calendar.getInstance().getTimeInMillis());

                TaskUtils.logDebug("Next Occurence: " +
                        TaskUtils.formatDateMonthDay(nextOccurrence));
                // The next occurrence gives the day, and reminderHour and reminderMinute replace
                // its time of day.
                if (nextOccurrence > 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(nextOccurrence);
                    // Both unset values (-1) and a reminder at exactly 00:00 fail this test, so in
                    // either case no alarm is written. For example, 07:30 passes, and the calendar
                    // is moved to 07:30 on the occurrence day.
                    if (reminderHour > 0 || reminderMinute > 0) {
                        calendar.set(Calendar.HOUR_OF_DAY, reminderHour);
                        calendar.set(Calendar.MINUTE, reminderMinute);
                        Alarm alarm = new Alarm();
                        alarm.setTimestampMillis(calendar.getTimeInMillis());
                        // The reminder row is inserted first because its id must be on the Alarm
                        // before scheduling.
                        int alarmId =
                                dao.insertReminder(task, calendar.getTimeInMillis(), false, false);
                        // The Alarm's hour field carries the inserted reminder id and its minute
                        // field the task id, as scheduleAlarm receives them. The later
                        // dao.deleteReminder call also reads the id from getHour.
                        alarm.setHour(alarmId);
                        alarm.setMinute(task.getCategoryId());
                        alarm.setTimestampMillis(calendar.getTimeInMillis());
                        TaskUtils.logDebug("Set repeating reminder for: " +
                                TaskUtils.formatDateMonthDay(calendar.getTimeInMillis()) + " - " +
                                TaskUtils.formatTimeMillis(appContext, calendar.getTimeInMillis()));
                        ReminderScheduler.scheduleAlarm(appContext, task, alarm);
                    }
                }
            } else {
                // One-off tasks schedule each listed alarm with flag false. With no entries, any
                // reminders on record for the task are cancelled.
                if (dueDateEntries != null && dueDateEntries.size() > 0) {
                    for (Alarm alarm : dueDateEntries) {
                        ReminderScheduler.scheduleAlarm(getContext(), dao, task, alarm, false);
                    }
                } else if (taskId > 0) {
                    // Runs for new tasks too, since taskId was assigned by the insert.
                    ReminderScheduler.cancelReminders(getContext(), dao, task);
                }
            }
            // set task alarm time on the day
            Alarm reminder = buildReminder(dao, task);
            // A separate reminder comes from buildReminder and is scheduled with flag true. When
            // it is null, the active flag-true reminder on record is deleted by the id held in its
            // hour field.
            if (reminder != null) {
                ReminderScheduler.scheduleAlarm(appContext, dao, task, reminder, true);
            } else {
                Alarm currentAlarm = dao.getActiveReminder(task, true);
                if (currentAlarm != null) {
                    dao.deleteReminder(currentAlarm.getHour());
                }
            }
            // Same condition as the visibility of the location section, so locations are saved
            // only where they can be picked.
            if (TaskUtils.isLegacyAndroid()) {
                saveLocations(dao, task);
            }
            // Sync runs only when an account id is stored. parentUpdate tells the service to move
            // the task, and remoteId names the old list, which may be null.
            if (accountId > 0) {
                syncTaskToWeb(parentUpdate, remoteId);
            }

            // Widgets and the today notification are refreshed after all writes, so they show the
            // saved state.
            TaskUtils.refreshWidgets(appContext);
            saveContacts(dao, task);
            saveLinks(dao, task);
            saveEmail(dao, task);
            saveDriveFiles(dao, task);

            TaskNotifications.showTodayNotification(appContext);

            WidgetRefresher.broadcastAllRefreshes(appContext);
            TaskUtils.hideKeyboard(hostActivity, appContext);
            return true;
        }
        return false;
    }

    /**
     * Builds a fresh Task2 from the form fields without writing anything. Owner, starred, allDay,
     * dueDateText and status are copied from the stored task, or from a blank Task2 for a new one,
     * so a save keeps values the form does not edit.
     */
    private Task2 buildTaskFromForm() {
        Task2 task = new Task2();
        task.setTitle(titleView.getText().toString());
        // The notes text is stored in remoteId, and loadTaskData reads it back from the same
        // field.
        task.setRemoteId(bodyView.getText().toString());

        String listName = ((TaskList2) startSpinner.getSelectedItem()).getName();
        TaskDao dao = TaskDao.getInstance(appContext);
        // Reads the account from the SETTINGS preferences file, independently of the field and of
        // the copy in saveTask.
        int accountId = hostActivity.getSharedPreferences("SETTINGS",
                Context.MODE_PRIVATE).getInt("CURRENT_ACCOUNT_ID", -1);
        List<TaskList2> taskLists;
        if (accountId > 0) {
            taskLists = dao.getLists(accountId);
        } else {
            taskLists = dao.getAllLists();
        }
        TaskList2 taskList = null;
        // Name match, with the last match winning, the same as the list spinner's preselection.
        for (TaskList2 taskEntry : taskLists) {
            if (taskEntry.getName().equals(listName)) {
                taskList = taskEntry;
            }
        }

        // No list of that name (for example the default entry) gives an unsaved list with id -50.
        // That id is then stored as the task's group.
        if (taskList == null) {
            // set to default
            taskList = new TaskList2();
            taskList.setId(-50);
        }
        // With no parent spinner yet, title stays null and no heading matches, so progress keeps
        // the Task2 default.
        String title = null;
        if (endSpinner != null) {
            title = (String) endSpinner.getSelectedItem();
        }
        // The parent is found by title. Choosing "none" or a title with no match leaves progress
        // unset, and duplicate titles resolve to the last one.
        List<Task2> taskHeadings = dao.getTasksInListOrdered(taskList.getId());
        for (Task2 taskHead : taskHeadings) {
            if (taskHead.getTitle().equals(title)) {
                task.setProgress(taskHead.getCategoryId());
            }
        }
        // An edited task costs one extra read here, and saveTask reads the same row again.
        Task2 currentTask = taskId > 0 ? dao.getTask(taskId) : new Task2();
        task.setOwner(currentTask.getOwner());
        task.setStarred(currentTask.isStarred());
        task.setAllDay(currentTask.isAllDay());
        task.setDueDateText(currentTask.getDueDateText());
        task.setStatus(currentTask.getStatus());

        // The id is only kept when the list is unchanged, but the edit path in saveTask sets it
        // again anyway.
        if (taskList.getId() == currentTask.getGroupId()) {
            task.setCategoryId(taskId);
        }
        task.setGroupId(taskList.getId());
        task.setRepeatType(repeatType);

        // The due date becomes reminderTime only when hasDueTime is set. The time of day comes
        // from the start time when both it and hasStartTimeSet are set; otherwise it is midnight.
        // For example, startHour 14 and startMinute 30 give 14:30 on the due day.
        if (dueYear > 0) {
            if (hasDueTime) {
                String dateString = dueYear + "-" + (dueMonth + 1) + "-" + dueDay;
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(formatter.parse(dateString).getTime());
                    // A start time set but without hasStartTimeSet keeps the midnight that parse
                    // produced.
                    if (startHour > 0 || startMinute > 0) {
                        if (hasStartTimeSet) {
                            calendar.set(Calendar.HOUR_OF_DAY, startHour);
                            calendar.set(Calendar.MINUTE, startMinute);
                        }
                    } else {
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                    }
                    long calTime = calendar.getTimeInMillis();
                    task.setReminderTime(calTime);
                } catch (ParseException e) {
                    TaskLog.error("Error parsing task date ", e);
                }
            }
        }
        // The start date is stored in modifiedAt at local midnight, and only when hasStartTime is
        // set.
        if (startYear > 0) {
            if (hasStartTime) {
                String dateString = startYear + "-" + (startMonth + 1) + "-" + startDay;
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date date = formatter.parse(dateString);
                    date.setHours(0);
                    date.setMinutes(0);
                    task.setModifiedAt(date.getTime());
                } catch (ParseException e) {
                    TaskLog.error("Error parsing task date ", e);
                }
            }
        }
        return task;
    }

    /**
     * Checks the form in a fixed order, and each later check runs only while everything before it
     * passed. So at most one message is shown, and the first failing rule decides which.
     */
    private boolean validateForm() {
        StringBuilder builder = new StringBuilder();
        boolean isValid = true;
        // An empty or null title fails before any date rule is looked at.
        if (titleView.getText() == null || titleView.getText().toString().equals("")) {
            isValid = false;
            builder.append(getResources().getString(R.string.message_no_title));
        }
        // A start time above zero needs a due date. A start hour of 0 is not checked.
        if (startHour > 0 && isValid) {

            if (dueYear <= 0) {
                isValid = false;
                builder.append(getResources().getString(R.string.message_no_due_date));
            }
        }
        // A reminder hour above zero needs a due date too, with the same message as the start
        // time.
        if (reminderHour > 0 && isValid) {
            if (dueYear <= 0) {
                isValid = false;
                builder.append(getResources().getString(R.string.message_no_due_date));
            }
        }
        // A start date without a due date is rejected with its own message.
        if (isValid && startYear > 0) {
            if (dueYear <= 0) {
                isValid = false;
                builder.append(getResources().getString(R.string.message_no_start_date));
            }
        }
        // Both dates are compared at midnight, so a start on the due day passes and only a start
        // after the due day fails.
        if (isValid) {
            if (startYear > 0) {
                // we have start date
                Calendar startCal = Calendar.getInstance();
                startCal.set(Calendar.YEAR, startYear);
                startCal.set(Calendar.MONTH, startMonth);
                startCal.set(Calendar.DAY_OF_MONTH, startDay);
                startCal.set(Calendar.HOUR_OF_DAY, 0);
                startCal.set(Calendar.MINUTE, 0);
                startCal.set(Calendar.SECOND, 0);
                startCal.set(Calendar.MILLISECOND, 0);
                Calendar endCal = Calendar.getInstance();
                endCal.set(Calendar.YEAR, dueYear);
                endCal.set(Calendar.MONTH, dueMonth);
                endCal.set(Calendar.DAY_OF_MONTH, dueDay);
                endCal.set(Calendar.HOUR_OF_DAY, 0);
                endCal.set(Calendar.MINUTE, 0);
                endCal.set(Calendar.SECOND, 0);
                endCal.set(Calendar.MILLISECOND, 0);
                if (startCal.getTimeInMillis() > endCal.getTimeInMillis()) {
                    isValid = false;
                    builder.append(getResources().getString(R.string.message_event_error));
                }
            }
        }
        // Repeating tasks need a due date, which anchors the repeat schedule.
        if (isValid && repeatType > 0) {
            // check that we have due date
            if (dueYear <= 0) {
                isValid = false;
                builder.append(getString(R.string.message_repeat_options_required));
            }
        }
        // The dialog's OK button only closes it, and the form stays as it was.
        if (!isValid) {
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(hostActivity);
            dialog.setTitle(getResources().getString(R.string.form_error_dialog_title))
                    .setMessage(builder.toString()).setPositiveButton(getString(R.string.ok_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                        }
                    }).show();
        }
        return isValid;
    }

    /**
     * Rebuilds the task from the form a second time and pins it to taskId. It pushes ancestor
     * updates, then starts TasksWebService for ENTITY_ID taskId.
     */
    private void syncTaskToWeb(boolean progressUpdate, String remoteId) {
        TaskDao dao = TaskDao.getInstance(appContext);
        // This copy does not get the archived, position or parent changes applied in saveTask;
        // only the form values and the id are set.
        Task2 task = buildTaskFromForm();
        task.setCategoryId(taskId);
        TaskUtils.sendAncestorUpdates(task, dao, appContext, 0);
        Intent intent = new Intent(appContext, TasksWebService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ENTITY_ID", taskId);
        // A list change sends TYPE 5 along with the old list's remote id, and any other save sends
        // TYPE 1.
        if (progressUpdate) {
            intent.putExtra("TYPE", 5);
            intent.putExtra("OLD_LIST_ID", remoteId);
        } else {
            intent.putExtra("TYPE", 1);
        }
        TasksWebService.startSync(appContext, intent);
    }

    /**
     * Sets subject in order of precedence: the template's list name, then the LIST_ID argument's
     * list name, then the default list name. A list id that no longer exists also falls back to
     * the default name.
     */
    private void updateListTitle() {
        TasksApplication application =
                (TasksApplication) hostActivity.getApplication();
        TaskDao dao = TaskDao.getInstance(appContext);
        // A template whose group matches no list still yields the default name, never null.
        if (templateTask != null) {
            TaskList2 list = dao.getListById(templateTask.getGroupId());
            if (list != null) {
                subject = list.getName();
            } else {
                subject = getString(R.string.default_list_name);
            }
        } else if (getArguments() != null && getArguments().getInt("LIST_ID", -1) > 0) {
            TaskList2 list = dao.getListById(getArguments().getInt("LIST_ID", -1));
            if (list != null) {
                subject = list.getName();
            } else {
                subject = getString(R.string.default_list_name);
            }
        } else {
            subject = getString(R.string.default_list_name);
        }
    }

    /**
     * On the first call it copies the stored task (if taskId > 0) and then the template (if any)
     * into fields and views, and sets taskLoaded. Later calls skip the database and redraw labels
     * and attachment rows from fields kept across the view rebuild.
     */
    private void loadTaskData() {
        TaskDao dao = TaskDao.getInstance(appContext);
        // A stored task whose categoryId is zero or below closes the editor and returns before
        // taskLoaded is set.
        if (!taskLoaded) {
            if (taskId > 0) {
                Task2 task = dao.getTask(taskId);
                categoryIndex = task.getProgress();
                List<TaskFile> entries = dao.getTaskAttachments(task);
                driveFiles = dao.getTaskFiles(task);
                // Attachments and Drive files have already been read at this point, but nothing
                // has been drawn yet.
                if (task.getCategoryId() <= 0) {
                    closeEditor();
                    return;
                }
                // subject is never null after this if/else, so the block below always runs.
                subject = null;
                TaskList2 list = dao.getListById(task.getGroupId());
                if (list != null) {
                    subject = list.getName();
                } else {
                    subject = getString(R.string.default_list_name);
                }
                // Rebuilds the same list order as onCreateView (default first, then account or all
                // lists), so the position found here matches the spinner's adapter.
                if (subject != null) {
                    int currentPos = 0;
                    List<TaskList2> taskLists1 = new ArrayList<>();
                    TaskList2 list1 = new TaskList2();
                    list1.setSpecial(true);
                    list1.setName(getString(R.string.default_list_name));
                    TypedValue value = new TypedValue();
                    appContext.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
                    list1.setColor(value.data);
                    list1.setId(TaskUtils.getDefaultListId(dao, accountId));
                    taskLists1.add(list1);
                    if (accountId > 0) {
                        for (TaskList2 list3 : dao.getLists(accountId)) {
                            if (!list3.isSpecial()) {
                                taskLists1.add(list3);
                            }
                        }
                    } else {
                        taskLists1.addAll(dao.getAllLists());
                    }
                    for (TaskList2 list2 : taskLists1) {
                        if (list2.getName().equals(subject)) {
                            startSpinner.setSelection(currentPos);
                        }
                        currentPos++;
                    }
                }

                // check if recurring task
                repeatType = task.getRepeatType();
                // Locations are loaded from the database only when none were picked in this
                // session, and only where the location section is shown.
                if (googleAccountList == null && TaskUtils.isLegacyAndroid()) {
                    googleAccountList =
                            (ArrayList) dao.getTaskLocations(task);
                    if (googleAccountList.size() > 0) {
                        attachCountButton.setText(getString(R.string.add_location) +
                                " (" + googleAccountList.size() + ")");
                    } else {
                        attachCountButton.setText(getString(R.string.add_location));
                    }
                }

                titleView.setText(task.getTitle());
                // A CONTACT_LOOKUP extra on the host's intent opens the editor with empty notes
                // instead of the stored text.
                if (hostActivity.getIntent().getStringExtra("CONTACT_LOOKUP") != null) {
                    bodyView.setText("");
                } else {
                    bodyView.setText(task.getRemoteId());
                }
                // reminderTime holds the due date. A time of day other than midnight is read back
                // as the start time, so 09:15 gives startHour 9 and startMinute 15, while 00:00
                // leaves no start time.
                if (task.getReminderTime() > 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(task.getReminderTime());
                    dueYear = calendar.get(Calendar.YEAR);
                    dueMonth = calendar.get(Calendar.MONTH);
                    dueDay = calendar.get(Calendar.DAY_OF_MONTH);
                    hasDueTime = true;
                    updateDueDateLabel(true);
                    // Midnight counts as "no time", the same rule buildTaskFromForm uses when it
                    // writes the value.
                    if (calendar.get(Calendar.HOUR_OF_DAY) > 0 || calendar.get(Calendar.MINUTE) > 0) {
                        startHour = calendar.get(Calendar.HOUR_OF_DAY);
                        startMinute = calendar.get(Calendar.MINUTE);
                        hasStartTimeSet = true;
                        setStartTime(startHour, startMinute);
                    }
                    // The start date lives in modifiedAt and is read only when a due date exists.
                    // A completed task also gets the checkbox checked.
                    if (task.getModifiedAt() > 0) {
                        Date startDate = new Date(task.getModifiedAt());
                        Calendar startcalendar = Calendar.getInstance();
                        startcalendar.setTime(startDate);
                        startYear = startcalendar.get(Calendar.YEAR);
                        startMonth = startcalendar.get(Calendar.MONTH);
                        startDay = startcalendar.get(Calendar.DAY_OF_MONTH);
                        repeatLayout.setVisibility(View.VISIBLE);
                        if (task.isCompleted()) {
                            allDayCheckBox.setChecked(true);
                        }
                        updateStartDateLabel();
                        hasStartTime = true;
                    }
                }
                // Repeating tasks load their rule and show the repeat-complete row. The reminder
                // label comes from the active flag-false reminder's time of day.
                if (repeatType > 0) {
                    repeatRule = dao.getRepeatingDetails(taskId);
                    if (repeatRule != null) {
                        updateRepeatLabel();
                    }
                    dateRowLayout.setVisibility(View.GONE);
                    contactsRowLayout.setVisibility(View.VISIBLE);
                    // Only the label is set here. reminderHour, reminderMinute and reminderSet
                    // keep their defaults until the user picks a time.
                    Alarm reminder = dao.getActiveReminder(task, false);
                    if (reminder != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(reminder.getTimestampMillis());
                        setReminderTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                    }
                } else {
                    // One-off tasks load every stored reminder into dueDateEntries, which saveTask
                    // schedules again on the next save.
                    dateRowLayout.setVisibility(View.VISIBLE);
                    contactsRowLayout.setVisibility(View.GONE);
                    dueDateEntries =
                            dao.getRemindersForTask(task.getCategoryId());
                    showDueDates();
                }

                // Contacts load only when READ_CONTACTS is known to be granted and none were
                // picked in this session.
                if (hasDueDate && selectedContacts == null) {
                    selectedContacts =
                            dao.getTaskContacts(task);
                    if (selectedContacts.size() > 0) {
                        showContacts(selectedContacts, false);
                    }
                }
                // Each stored attachment's URI is converted with toFileUriString before showImages
                // draws the list.
                imagePaths = new ArrayList<>();
                TaskUtils.logDebug("Task Photos: " + entries.size());
                for (TaskFile attachment : entries) {
                    Uri taskUri = Uri.parse(attachment.getUri());
                    String fileUri = toFileUriString(taskUri);
                    imagePaths.add(fileUri);
                }
                showImages();
                // Drive files were already read into driveFiles above, and their rows are drawn
                // here.
                for (TaskFile attachment : driveFiles) {
                    addDriveFileView(attachment);
                }
                attachedEmail = dao.getTaskEmail(task.getCategoryId());
                showEmailView();
            }
            // Applied after any stored task, so the template's title, dates, parent, watchers,
            // links and email override them.
            if (templateTask != null) {
                titleView.setText(templateTask.getTitle());
                if (templateTask.getModifiedAt() > 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(templateTask.getModifiedAt());
                    startYear = calendar.get(Calendar.YEAR);
                    startMonth = calendar.get(Calendar.MONTH);
                    startDay = calendar.get(Calendar.DAY_OF_MONTH);
                    updateStartDateLabel();
                }
                if (templateTask.getReminderTime() > 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(templateTask.getReminderTime());
                    dueYear = calendar.get(Calendar.YEAR);
                    dueMonth = calendar.get(Calendar.MONTH);
                    dueDay = calendar.get(Calendar.DAY_OF_MONTH);
                    updateDueDateLabel(false);
                    if (TaskUtils.hasTimeOfDay(templateTask.getReminderTime())) {
                        setStartTime(calendar.get(Calendar.HOUR_OF_DAY),
                                calendar.get(Calendar.MINUTE));
                    }
                }
                // The template's progress value becomes the parent id that populateParentSpinner
                // preselects.
                categoryIndex = templateTask.getProgress();
                if (templateTask.getWatchers() != null && templateTask.getWatchers().size() > 0) {
                    onItemsSelected(templateTask.getWatchers());
                }
                if (templateTask.getLinks() != null && templateTask.getLinks().size() > 0) {
                    showContacts(templateTask.getLinks(), false);
                }
                if (templateTask.getEmail() != null) {
                    attachedEmail = templateTask.getEmail();
                    showEmailView();
                }
            }
            // Set only when this pass finishes; the early return for an invalid task leaves it
            // false.
            taskLoaded = true;
        } else {
            // Later resumes redraw from fields only. The time labels are restored only while a due
            // date is set.
            if (dueYear > 0) {
                updateDueDateLabel(false);
                // startHour of 0 or more counts as set here, unlike the greater-than-zero test in
                // validateForm.
                if (startHour >= 0) {
                    setStartTime(startHour, startMinute);
                }
                if (reminderHour > 0) {
                    setReminderTime(reminderHour, reminderMinute);
                }
            }
            // Contacts, locations, Drive files, images and email are each redrawn when present.
            // Drive rows are cleared first so they are not added twice.
            if (selectedContacts != null && selectedContacts.size() > 0) {
                showContacts(selectedContacts, false);
            }
            if (googleAccountList != null && googleAccountList.size() > 0) {
                attachCountButton.setText(getString(R.string.add_location) +
                        " (" + googleAccountList.size() + ")");
            }
            if (driveFiles != null & driveFiles.size() > 0) {
                driveFilesLayout.removeAllViews();
                for (TaskFile attachment : driveFiles) {
                    addDriveFileView(attachment);
                }
            }
            if (imagePaths != null && imagePaths.size() > 0) {
                showImages();
            }
            if (attachedEmail != null) {
                showEmailView();
            }
            // repeatType 0 redraws one-off alarms. Any other value redraws the repeat label and
            // rows, and shows the reminder time only once the user has chosen one.
            if (repeatType == 0) {
                if (dueDateEntries != null && dueDateEntries.size() > 0) {
                    showDueDates();
                }
            } else {
                if (repeatRule != null) {
                    updateRepeatLabel();
                }
                dateRowLayout.setVisibility(View.GONE);
                contactsRowLayout.setVisibility(View.VISIBLE);
                if (reminderSet) {
                    setReminderTime(reminderHour, reminderMinute);
                }
            }
        }
    }
}
