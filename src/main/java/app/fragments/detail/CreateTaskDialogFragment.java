/*
 * Shows a dialog that turns an email into a task. The message id, subject and sender passed to
 * newInstance travel in the fragment arguments; the subject prefills an editable title, and two
 * spinners offer the account's lists and a due day. onCreate must read the current account and
 * prepend setting before onCreateDialog builds the list choices. On save the task is inserted,
 * given a reminder if a due day was picked, linked to the email and positioned in its list. For a
 * signed-in account it is also queued for server sync, and then the listener and widgets are
 * notified.
 */
package app.fragments.detail;

import app.tasks.db.TaskDao;
import app.tasks.db.Task2;
import app.tasks.db.TaskEmail;
import app.tasks.db.TaskList2;

import app.listeners.ListActionCallbacks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;
import app.notify.ReminderScheduler;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.taltano.tasks.R;
import com.taltano.tasks.service.TasksWebService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CreateTaskDialogFragment extends androidx.fragment.app.DialogFragment {

    private Context context;
    private Activity activity;
    /**
     * Set through setListener rather than stored in the arguments; both buttons call its
     * onTasksChanged before dismissing.
     */
    private ListActionCallbacks listener;
    private EditText subjectInput;
    private Spinner dueSpinner;
    private Spinner accountSpinner;
    private boolean isTablet;
    private boolean darkTheme;
    private boolean prependTasks;
    /**
     * Read from settings in onCreate, -1 when none is stored. A positive value selects
     * account-scoped list queries and server sync on save; any other value falls back to all lists
     * and no sync.
     */
    private int accountId;

    public CreateTaskDialogFragment() {
        super();
    }

    /**
     * Puts the email's identity in the arguments so onCreateDialog can rebuild the TaskEmail link
     * from them; the listener is attached directly.
     */
    public static CreateTaskDialogFragment newInstance(ListActionCallbacks listener, boolean isTablet, String messageId, String subject, String fromEmail, String fromName) {
        CreateTaskDialogFragment f = new CreateTaskDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("isTablet", isTablet);
        args.putString("MESSAGE_ID", messageId);
        args.putString("SUBJECT", subject);
        args.putString("FROM_NAME", fromName);
        args.putString("FROM_EMAIL", fromEmail);
        f.setArguments(args);
        f.setListener(listener);
        return f;
    }

    public void setListener(ListActionCallbacks listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTablet = getArguments().getBoolean("isTablet");
        SharedPreferences defaultPrefs = TaskUtils.getSettingsPreferences(context);
        accountId = defaultPrefs.getInt("CURRENT_ACCOUNT_ID", -1);
        String theme = defaultPrefs.getString("CURRENT_THEME", "LIGHT");
        // Any stored theme other than exactly DARK leaves darkTheme false.
        if (theme.equals("DARK")) {
            darkTheme = true;
        }
        prependTasks = defaultPrefs.getBoolean("PREPEND_TASKS", false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity);

        LayoutInflater inflater =  activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.create_task_dialog, null);
        // This DAO instance serves the list loading below and is released once the names are
        // built; the save handler takes its own instance.
        final TaskDao taskDao = TaskDao.getInstance(context);
        String messageId = getArguments().getString("MESSAGE_ID");
        String subject = getArguments().getString("SUBJECT");
        String fromName = getArguments().getString("FROM_NAME");
        String fromEmail = getArguments().getString("FROM_EMAIL");

        // Built now from the arguments and captured by the save handler, which fills in the new
        // task id before storing it.
        TaskEmail taskEmail = new TaskEmail();
        taskEmail.setMessageId(messageId);
        taskEmail.setSubject(subject);
        taskEmail.setFromEmail(fromEmail);
        taskEmail.setFromName(fromName);

        List<TaskList2> filteredLists = new ArrayList<TaskList2>();
        List<TaskList2> lists;
        // With an account, archived lists are left out of the choices; without one, every list is
        // offered as returned.
        if (accountId > 0) {
            lists = taskDao.getLists(accountId);
            for (TaskList2 list : lists) {
                if (!list.isArchived()) {
                    filteredLists.add(list);
                }
            }
        } else {
            lists = taskDao.getAllLists();
            filteredLists = lists;
        }
        taskDao.release();

        // Position 0 holds the no-list label and position n holds the n-th filtered list, so
        // spinner positions index straight into names. For two lists A and B, names is [no-list
        // label, A, B].
        final String[] names = new String[filteredLists.size() + 1];
        names[0] = getString(R.string.no_list_selected);
        int i = 1;
        for (TaskList2 list : filteredLists) {
            names[i] = list.getName();
            i++;
        }
        subjectInput = v.findViewById(R.id.subjectInput);
        subjectInput.setText(subject);

        accountSpinner = v.findViewById(R.id.accountSpinner);
        ArrayAdapter<String> aa = new ArrayAdapter<String>(context, R.layout.simple_spinner_item, names);
        aa.setDropDownViewResource(R.layout.simple_spinner_select_item);

        accountSpinner.setAdapter(aa);
        accountSpinner.setSelection(0);

        // Fixed labels fill slots 0 to 2. Slots 3 to 7 get the weekday names of today+2 through
        // today+6, because c1 starts two days ahead and advances one day per slot. If today is
        // Monday, slots 3 to 7 read Wednesday to Sunday.
        DateFormat dateFormat = new SimpleDateFormat("EEEE");
        Calendar c1 = Calendar.getInstance();
        c1.add(Calendar.DAY_OF_MONTH, 2);
        String[] dueDates = new String[8];
        dueDates[0] = getString(R.string.no_due_date);
        dueDates[1] = getString(R.string.due_today);
        dueDates[2] = getString(R.string.due_tomorrow);

        for (int j=3; j<8; j++) {
            dueDates[j] = dateFormat.format(c1.getTime());
            c1.add(Calendar.DAY_OF_MONTH, 1);
        }

        dueSpinner = v.findViewById(R.id.dueSpinner);
        aa = new ArrayAdapter<String>(context, R.layout.simple_spinner_item, dueDates);
        aa.setDropDownViewResource(R.layout.simple_spinner_select_item);

        dueSpinner.setAdapter(aa);
        dueSpinner.setSelection(0);

        dialogBuilder.setView(v);
        dialogBuilder.setPositiveButton(getString(R.string.save), new Dialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // An empty title shows an error toast and returns without inserting anything.
                if (subjectInput.getText().toString() == null || subjectInput.getText().toString().equals("")) {
                    Toast.makeText(context, getString(R.string.task_required_error), Toast.LENGTH_SHORT).show();
                    return;
                }

                int listPositon = accountSpinner.getSelectedItemPosition();
                // The list is resolved by its displayed name, through the account-scoped lookup
                // when an account is set.
                String selectedList = names[listPositon];

                TaskDao taskDao = TaskDao.getInstance(context);
                TaskList2 list;
                if (accountId > 0) {
                    list = taskDao.findListByName(selectedList, accountId);
                } else {
                    list = taskDao.getListByName(selectedList);
                }

                // The no-list label is not a stored list, so a placeholder carrying the default
                // list id from TaskUtils replaces whatever the name lookup returned.
                if (selectedList.equals(getString(R.string.no_list_selected))) {
                    list = new TaskList2();
                    list.setName(getString(R.string.no_list_selected));
                    list.setId(TaskUtils.getDefaultListId(taskDao, accountId));
                }

                Task2 task = new Task2();
                task.setGroupId(list.getId());
                task.setTitle(subjectInput.getText().toString());

                // Position 0 means no due date and leaves the reminder unset. Any other position
                // yields midnight today plus position-1 days: position 1 is today and 2 is
                // tomorrow. Position 5 adds 4 days, which matches the weekday label shown in that
                // slot.
                int dueSelected = dueSpinner.getSelectedItemPosition();
                if (dueSelected > 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    if (dueSelected == 2) { //tomorrow
                        calendar.add(Calendar.DATE, 1);
                    } else if (dueSelected == 3) {
                        calendar.add(Calendar.DATE, 2);
                    } else if (dueSelected == 4) {
                        calendar.add(Calendar.DATE, 3);
                    } else if (dueSelected == 5) {
                        calendar.add(Calendar.DATE, 4);
                    } else if (dueSelected == 6) {
                        calendar.add(Calendar.DATE, 5);
                    } else if (dueSelected == 7) {
                        calendar.add(Calendar.DATE, 6);
                    }
                    task.setReminderTime(calendar.getTimeInMillis());
                }

                if (task.getGroupId() > 0) {
                    task.setArchived(true);
                }

                // The id returned by the insert is stored as the task's category id, which
                // reminder scheduling, the email link, the position move and the sync extras use
                // to identify the new task.
                int id2 = taskDao.insertTask(task);
                task.setCategoryId(id2);
                // A reminder is scheduled only when the due choice above produced a positive time.
                if (task.getReminderTime() > 0) {
                    ReminderScheduler.scheduleReminder(context, taskDao, task);
                }

                taskEmail.setTaskId(id2);
                taskDao.insertTaskEmail(taskEmail);

                // Repositioning runs only for a positive list id; prependTasks decides where
                // TaskUtils places the new task.
                if (list.getId() > 0) {
                    TaskUtils.moveTaskPosition(prependTasks, taskDao, task);
                }

                // Sync is queued only for a signed-in account, and the first request sends the new
                // task id with type 1. When tasks are prepended and another task now names the new
                // id as its previous one, the same intent is resent with that task's id and type
                // 6. ENTITY_ID from the first request is kept.
                if (accountId > 0) {
                    Intent intent = new Intent(context, TasksWebService.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("ENTITY_ID", id2);
                    intent.putExtra("TYPE", 1);
                    TasksWebService.startSync(context, intent);

                    Task2 previousTask = taskDao.getTaskByPreviousId(id2);
                    if (prependTasks && previousTask != null) {
                        int[] ids = new int[] {previousTask.getCategoryId()};
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("TASK_IDS", ids);
                        intent.putExtra("TYPE", 6);
                        TasksWebService.startSync(context, intent);
                    }
                }

                // The DAO is released after all writes above and before the listener and widgets
                // are notified.
                taskDao.release();
                listener.onTasksChanged();
                WidgetRefresher.broadcastAllRefreshes(context);
                dismiss();
            }
        });
        // Back presses and outside touches do not close the dialog, so it ends only through Save
        // or Cancel; Cancel still notifies the listener.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onTasksChanged();
                dismiss();
            }
        });

        return dialogBuilder.create();
    }

}
