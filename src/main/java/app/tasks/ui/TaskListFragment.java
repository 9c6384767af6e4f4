/*
 * Shows one task view in a RecyclerView, chosen by the viewMode read from the LIST_ID argument:
 * either a stored TaskList2 or one of the negative built-in views, each titled from its own string
 * resource (today, tomorrow, overdue, starred, completed, search, repeating and others).
 * refreshList checks pro status and runtime permissions on the main thread, then starts
 * loadTasksInBackground. That method queries TaskDao on a single-thread executor, attaches list
 * data and details, adds header rows, sorts and posts the rows back to the main thread. There the
 * completed rows are filtered, the adapter is created or updated and the empty, loading and
 * upgrade layouts are switched. Menu actions, date picks, sync broadcasts and permission results
 * mostly end by calling refreshList again. The worker writes title, customList and account before
 * it posts, and the posted runnable reads them, so that order must hold.
 */
package app.tasks.ui;

import app.tasks.db.TaskDao;
import app.tasks.db.TaskList2;
import app.tasks.db.Task2;
import app.tasks.db.RecurrenceRule;
import app.tasks.db.RepeatingTask;
import app.tasks.db.Account2;
import app.tasks.db.TaskLog;

import app.listeners.AttachSource;
import app.listeners.DateSelectedListener;
import app.listeners.InboxCallbacks;
import app.listeners.ListActionCallbacks;
import app.listeners.ListOptions;
import app.listeners.ListSelectionListener;
import app.listeners.ListDataSource;

import app.host.ItemClickListener;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.recurrence.EditTaskBottomSheet;
import app.recurrence.UpgradePriceDialog;

import app.schedule.RepeatCalculator;
import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;

import app.notify.ReminderScheduler;
import app.notify.TaskNotifications;

import app.swipe.CompleteScheduleSwipeCallback;

import app.ui.TaskListAdapter4;

import billing.BillingManager;

import calendar.CalendarEvents;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.taltano.tasks.R;
import com.taltano.tasks.activities.DrawerActivity;
import com.taltano.tasks.service.DeleteCompletedService;
import com.taltano.tasks.service.RepeatingTaskService;
import com.taltano.tasks.service.TasksWebService;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements its own listener interfaces, and onCreate sets this fragment as every callback. The
 * adapter, the add-task sheet, the date picker and the list picker therefore all call back into
 * the methods below.
 */
@SuppressLint({ "ValidFragment", "NewApi" })
public class TaskListFragment extends AbstractTaskListFragment
        implements ListActionCallbacks, DateSelectedListener, ListSelectionListener, AttachSource, InboxCallbacks, ListDataSource {

    // Requested with code 9 by the calendar permission dialog. onRequestPermissionsResult handles
    // that same code.
    private static final String[] calendarPermissions = new String[]{Manifest.permission.READ_CALENDAR};
    // Any refresh broadcast stops the swipe spinner and closes the clear-completed progress
    // dialog. A SYNC_RESULT of 1 (only the lists changed) skips reloading the tasks.
    protected BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TaskUtils.logDebug("ListFragment refreshReceiver()");
            // progressDialog is created only by the clear-completed action for built-in views, so
            // a null or hidden dialog is skipped.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A missing extra defaults to 0, so any result other than 1 reloads the tasks.
            // Example: SYNC_RESULT 1 stops the spinner only, and SYNC_RESULT 0 or 2 also reloads.
            boolean listsOnly = intent.getIntExtra("SYNC_RESULT", 0) == 1;

            // Stopped for every broadcast, lists-only ones included, so a pull-to-refresh spinner
            // does not stay on screen.
            swipeRefresh.setRefreshing(false);
            if (!listsOnly) {
                // The scroll position is saved before the reload. loadTasksInBackground restores
                // it from firstVisiblePosition and scrollOffset once the new rows are bound.
                saveScrollPosition(recyclerView);
                refreshList();
            }
        }
    };
    // In view -15, true shows the overdue rows under their header and false shows the header
    // alone. onResume reads it from TODAY_OVERDUE_EXPANDED, refreshList forces it to false for
    // non-pro users and loadMore flips it.
    private boolean todayOverdueExpanded = true;
    // One worker thread, so the loads from loadTasksInBackground and the counts from
    // refreshProgress run one at a time in the order they were submitted. onDestroy shuts it down,
    // and refreshProgress checks isShutdown before it submits work.
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    // Carries background results back to the UI thread, which is the only place views and the
    // adapter are touched.
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private LinearLayout loadingLayout;
    // Toolbar title. The background load sets it, directly or through getTodayTasks,
    // getTomorrowTasks and getTasksForDate, and the posted runnable reads it. It is also the
    // suffix of the share subject and the name of the placeholder list in clear-completed.
    private String title;
    private LinearLayout emptyLayout;
    private LinearLayout upgradeLayout;
    private ProgressDialog progressDialog;
    private TextView emptyText;
    private TextView upgradeText;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private EditTaskBottomSheet addTaskSheet;
    private LinearLayout searchLayout;
    private EditText searchEdit;
    private LinearLayout countLayout;
    private TextView countText;
    private ItemClickListener hostCallback;
    private BillingManager purchaseManager;
    // tasks holds the rows the adapter shows after filtering. allTasks holds the unfiltered rows,
    // header rows included, and the adapter receives both. shareTasks, deleteTasks and hideTasks
    // act on tasks.
    private List tasks;
    private List allTasks;
    private ListActionCallbacks itemCallback;
    private ListOptions dragCallback;
    private AttachSource actionCallback;
    private ListDataSource sheetCallback;
    // Set to true only when viewMode resolves to a stored TaskList2. It then shows the add item in
    // the menu and lets account.isShowProgress() decide the loading bar.
    private boolean customList = false;
    private boolean calendarPermissionGranted;
    // Starts from the SEARCH_QUERY argument and is then replaced by each differing edit in
    // searchEdit. Only the search view (-17) queries with it.
    private String searchQuery = null;
    // Mirrors SHOW_LIST_PROGRESS_BAR and is read again on every refreshList. When it is false the
    // loading bar stays hidden and refreshProgress returns at once.
    private boolean showProgressBar = true;
    private int selectedIndex = -1;
    // Mirrors SHOW_COMPLETES. When true, rows whose isStarred() is set stay in the display list
    // and children come from getTags(). When false, those rows are dropped and children come from
    // getComments().
    private boolean showCompletes;
    // The stored list behind viewMode, assigned only on the path that sets customList to true.
    private TaskList2 account;
    // Copied from CURRENT_ACCOUNT_ID at the start of each refreshList. A value above 0 switches
    // the query helpers to their per-account variants.
    private int accountId;
    // The YEAR and DAY_OF_YEAR arguments for the single-date view (-54), each -1 when the argument
    // is absent.
    private int yearArg;
    private int dayOfYearArg;
    private MaterialButton upgradeButton;
    // Read from SHOW_SUB_TASKS in onResume, but only for stored lists and views -50, -15, -18,
    // -54, -12 and -13. In other views it keeps its default of false.
    private boolean showSubTasks;
    // Keeps onResume from registering refreshReceiver twice and tells onDestroy whether to
    // unregister it.
    private boolean receiverRegistered = false;
    // Whether the make-default menu item is visible. showMakeDefaultOption sets it in onResume.
    private boolean makeDefaultOption;

    // Toggles the overdue section of view -15 and does nothing in other views. For a pro user the
    // flag flips (true to false, or false to true) and the list reloads. For other users the
    // upgrade price dialog opens and the flag keeps its value. In both cases the current flag is
    // then written to TODAY_OVERDUE_EXPANDED, which onResume reads back.
    @Override
    public void loadMore() {
        boolean isExpanded = todayOverdueExpanded;

        if (viewMode == -15) {
            if (isExpanded) {
                if (TaskUtils.isProUser(context)) {
                    todayOverdueExpanded = false;
                    refreshList();
                } else {
                    // newInstance can return null, so show is called only on a non-null dialog.
                    DialogFragment upgradeDialog = UpgradePriceDialog.newInstance(context, purchaseManager, purchaseManager.getPrice());
                    if (upgradeDialog != null) {
                        upgradeDialog.show(getFragmentManager(), "purchaseUpgrade");
                    }
                }
            } else {
                if (TaskUtils.isProUser(context)) {
                    todayOverdueExpanded = true;
                    refreshList();
                } else {
                    DialogFragment upgradeDialog = UpgradePriceDialog.newInstance(context, purchaseManager, purchaseManager.getPrice());
                    if (upgradeDialog != null) {
                        upgradeDialog.show(getFragmentManager(), "purchaseUpgrade");
                    }
                }
            }

            // commit() writes synchronously, so the value is stored before the next onResume reads
            // it.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("TODAY_OVERDUE_EXPANDED", todayOverdueExpanded);
            editor.commit();
        }
    }

    // Moves each selected task's reminder to the picked day at 00:00, marks it archived, saves it,
    // reschedules its reminder and starts a sync with TYPE 1. With no selection it does nothing.
    // After the loop it reloads the list, refreshes the today notification and the widgets, and
    // empties the selection.
    @Override
    public void onDateSelected(int year, int month, int day, int viewId) {
        if (selectedIds != null && selectedIds.size() > 0) {
            TaskDao dao = TaskDao.getInstance(context);

            // Built once and shared by every selected task, so all of them get the same reminder
            // time.
            Calendar selectedCal = Calendar.getInstance();
            selectedCal.set(Calendar.YEAR, year);
            selectedCal.set(Calendar.MONTH, month);
            selectedCal.set(Calendar.DAY_OF_MONTH, day);
            selectedCal.set(Calendar.HOUR_OF_DAY, 0);
            selectedCal.set(Calendar.MINUTE, 0);

            // Positions are resolved against the current adapter contents, so this loop must run
            // before onTasksChanged replaces them.
            for (Integer taskCount : (List<Integer>) selectedIds) {
                // The stored task is loaded again by the adapter item's getCategoryId(), and that
                // reloaded object is the one edited and saved.
                Task2 thisTask = presenter.getItem(taskCount);
                Task2 task = dao.getTask(thisTask.getCategoryId());
                // The old reminder is kept for two uses: deciding below whether the task moved to
                // another day, and sending its old date to RepeatingTaskService.
                long oldReminderTime = task.getReminderTime();
                task.setReminderTime(selectedCal.getTimeInMillis());
                task.setArchived(true);
                dao.updateTask(task);

                ReminderScheduler.rescheduleTask(context, dao, task, false);

                Intent taskIntent = new Intent(context, TasksWebService.class);
                taskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                taskIntent.putExtra("ENTITY_ID", task.getCategoryId());
                taskIntent.putExtra("TYPE", 1);
                TasksWebService.startSync(context, taskIntent);

                // Repeating tasks go to RepeatingTaskService only when the day changed. Example: a
                // move from day 40 to day 42 of the same year sends DAY_IN_YEAR 42 and
                // OLD_DAY_IN_YEAR 40, with YEAR and OLD_YEAR equal. A move within day 40 sends
                // nothing.
                if (task.getRepeatType() > 0 && !TaskUtils.isSameDay(task.getReminderTime(), oldReminderTime)) {
                    Intent repeatIntent = new Intent(getContext(), RepeatingTaskService.class);
                    repeatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    repeatIntent.putExtra("TASK_ID", task.getCategoryId());
                    repeatIntent.putExtra("TYPE", 4);
                    Calendar newDateCal = Calendar.getInstance();
                    newDateCal.setTimeInMillis(task.getReminderTime());
                    Calendar oldDateCal = Calendar.getInstance();
                    oldDateCal.setTimeInMillis(oldReminderTime);
                    repeatIntent.putExtra("YEAR", newDateCal.get(Calendar.YEAR));
                    repeatIntent.putExtra("DAY_IN_YEAR", newDateCal.get(Calendar.DAY_OF_YEAR));
                    repeatIntent.putExtra("OLD_YEAR", oldDateCal.get(Calendar.YEAR));
                    repeatIntent.putExtra("OLD_DAY_IN_YEAR", oldDateCal.get(Calendar.DAY_OF_YEAR));
                    RepeatingTaskService.enqueue(getContext(), repeatIntent);
                }
            }

            // Saves the scroll position and reloads, so the moved tasks leave the view or change
            // place in it.
            onTasksChanged();
            TaskNotifications.showTodayNotification(context);
            WidgetRefresher.broadcastRefreshContent(context);
            TaskUtils.refreshWidgets(context);

            // A new empty list clears the selection, so the next pick starts with nothing
            // selected.
            selectedIds = new ArrayList();
        }
    }

    // Explains the calendar permission before asking for it. Accepting calls requestPermissions
    // with code 9, and onRequestPermissionsResult handles the answer. Declining writes
    // SEVEN_DAYS_IMPORT_CALENDAR_EVENTS as false, clears calendarPermissionGranted and reloads.
    private void showCalendarPermissionDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(context.getString(R.string.title_calendar_permission));
        builder.setMessage(context.getString(R.string.message_calendar_permission));
        builder.setPositiveButton(context.getString(R.string.button_geo_permission), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                requestPermissions(calendarPermissions, 9);
            }
        });
        builder.setNegativeButton(getString(R.string.button_geo_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                SharedPreferences settings = TaskUtils.getSettingsPreferences(context);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("SEVEN_DAYS_IMPORT_CALENDAR_EVENTS", false);
                editor.commit();

                calendarPermissionGranted = false;
                refreshList();
            }
        });
        builder.create().show();
    }

    // Builds the rows for the current viewMode on the executor, then posts them to the main
    // thread. First a query is chosen for each view. Next, each task gets its TaskList2 and
    // details, and tasks without a list are dropped. Then the -15 header rows are added, the rows
    // sorted and children interleaved. Finally the posted runnable filters completed rows, checks
    // contact permission, binds the adapter and shows either the list or the empty layout.
    private void loadTasksInBackground() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Everything up to mainHandler.post runs on the worker thread, so views must not
                // be touched before that point.
                TaskDao dao = TaskDao.getInstance(context);

                // Each per-account branch below adds the default list's own tasks only when this
                // id is -50.
                int defaultListId = TaskUtils.getDefaultListId(dao, accountId);
                List tasks = new ArrayList();
                List todayOverdue = new ArrayList();

                // Overdue view (-14): plain overdue tasks, plus one row for each overdue repeating
                // record not dated today. Records are not grouped as in getOverdueTasks, so a task
                // with three such records is fetched and added three times.
                if (viewMode == -14) {
                    // OVERDUE_WINDOW_DAYS, default 0, is passed to each overdue query, and TaskDao
                    // decides how it narrows them.
                    int overdueWindowDays = preferences.getInt("OVERDUE_WINDOW_DAYS", 0);
                    List overdueRepeatingTasks;

                    if (accountId > 0) {
                        tasks = dao.getOverdueTasksForAccount(true, accountId, overdueWindowDays);
                        overdueRepeatingTasks = dao.getRepeatingTasksForAccountWithin(accountId, overdueWindowDays);
                    } else {
                        tasks = dao.getTasksBeforeNow(true, overdueWindowDays);
                        overdueRepeatingTasks = dao.getOverdueRepeatingTasks(overdueWindowDays);
                    }
                    Iterator it = overdueRepeatingTasks.iterator();
                    while (it.hasNext()) {
                        RecurrenceRule complete = (RecurrenceRule) it.next();
                        // The record's getCount() is passed to getTask, and getDayOfMonth() and
                        // getWeekOfMonth() are set as YEAR and DAY_OF_YEAR to rebuild its date.
                        // Hour and minute stay at the current time.
                        Task2 originalTask = dao.getTask(complete.getCount());
                        Calendar completeDate = Calendar.getInstance();
                        completeDate.set(Calendar.YEAR, complete.getDayOfMonth());
                        completeDate.set(Calendar.DAY_OF_YEAR, complete.getWeekOfMonth());
                        // Records dated today are skipped. Any other record sets the task's
                        // reminder to the record's day before the task is added.
                        if (!TaskUtils.isToday(completeDate.getTime())) {
                            originalTask.setReminderTime(completeDate.getTimeInMillis());
                            tasks.add(originalTask);
                        }
                    }

                    title = context.getString(R.string.overdue_tasks);
                } else if (viewMode == -15) {
                    // SHOW_OVERDUE_IN_TODAY, default true, decides whether overdue tasks are
                    // gathered at all. They go into todayOverdue, kept apart from tasks, so they
                    // can sit under their own header.
                    boolean overdueEnabled = preferences.getBoolean("SHOW_OVERDUE_IN_TODAY", true);
                    if (overdueEnabled) {
                        todayOverdue = getOverdueTasks(dao);
                    }
                    boolean calendarEnabled = TaskUtils.isSevenDaysEnabled(preferences);
                    // Calendar events are read only if the setting is on and READ_CALENDAR is
                    // granted at this moment. A later grant takes effect on the next load.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                        calendarEnabled = false;
                    }
                    tasks.addAll(getTodayTasks(dao, calendarEnabled));
                    TaskUtils.logDebug("Today tasks: " + tasks.size());
                } else if (viewMode == -18) {
                    boolean calendarEnabled = TaskUtils.isSevenDaysEnabled(preferences);
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                        calendarEnabled = false;
                    }
                    tasks = getTomorrowTasks(dao, calendarEnabled);
                } else if (viewMode == -54) {
                    boolean calendarEnabled = TaskUtils.isSevenDaysEnabled(preferences);
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                        calendarEnabled = false;
                    }
                    tasks = getTasksForDate(dao, calendarEnabled, yearArg, dayOfYearArg);
                } else if (viewMode == -10) {
                    // The built-in views below share one shape. With an account, an account query
                    // runs and is topped up with the default list's tasks when that list is -50.
                    // Without one, a global query runs.
                    if (accountId > 0) {
                        tasks = dao.getTasksByAccount(true, accountId, true);
                        if (defaultListId == -50) {
                            tasks.addAll(dao.getTasksForListFiltered(defaultListId, true, true));
                        }
                    } else {
                        tasks = dao.getTasksFiltered(true, true);
                    }
                    title = context.getString(R.string.clear_completed);
                } else if (viewMode == -12) {
                    if (accountId > 0) {
                        tasks = dao.getStarredTasksForAccount(false, accountId, true);
                        if (defaultListId == -50) {
                            tasks.addAll(dao.getStarredTasks(false, true));
                        }
                    } else {
                        tasks = dao.getStarredTasks2(false, true);
                    }
                    title = context.getString(R.string.starred_tasks);
                } else if (viewMode == -13) {
                    if (accountId > 0) {
                        tasks = dao.getActiveTasksForAccount(false, accountId);
                        if (defaultListId == -50) {
                            tasks.addAll(dao.getUnscheduledTasks(false));
                        }
                    } else {
                        tasks = dao.getPendingTasks(false);
                    }
                    title = context.getString(R.string.todo);
                } else if (viewMode == -16) {
                    if (accountId > 0) {
                        tasks = dao.getCompletedTasksForAccount(accountId);
                        if (defaultListId == -50) {
                            tasks.addAll(dao.getCompletedTasksInList(defaultListId));
                        }
                    } else {
                        tasks = dao.getCompletedTasks();
                    }

                    title = context.getString(R.string.completed_tasks);
                } else if (viewMode == -17) {
                    if (accountId > 0) {
                        tasks = dao.searchTasksInAccount(searchQuery, accountId);
                        if (defaultListId == -50) {
                            tasks.addAll(dao.searchTasksInList(defaultListId, searchQuery));
                        }
                    } else {
                        tasks = dao.searchTasks(searchQuery);
                    }
                    title = context.getString(R.string.search);
                } else if (viewMode == -50) {
                    // -50 is handled here rather than through getListById. showSubTasks picks
                    // between the query that returns tasks with subtasks, which takes
                    // showCompletes, and the flat list query.
                    if (showSubTasks) {
                        tasks = dao.getTasksWithSubtasks(viewMode, showCompletes);
                    } else {
                        tasks = dao.getTasksForList(viewMode, true);
                    }
                    title = context.getString(R.string.phone_tasks);
                } else if (viewMode == -53) {
                    if (accountId > 0) {
                        tasks = dao.getRecurringTasksForAccount(accountId);
                    } else {
                        tasks = dao.getAllRecurringTasks();
                    }
                    // Each repeating task gets its RepeatingTask details and its complete records,
                    // set through setSubtasks, before it is displayed.
                    Iterator taskIt = tasks.iterator();
                    while (taskIt.hasNext()) {
                        Task2 task = (Task2) taskIt.next();
                        RepeatingTask details = dao.getRepeatingDetails(task.getCategoryId());
                        task.setRepeatingTask(details);
                        task.setSubtasks(dao.getRepeatingCompletes(task));
                    }
                    title = context.getString(R.string.repeating_tasks);
                } else {
                    TaskList2 selectedAccount = dao.getListById(viewMode);
                    if (selectedAccount != null) {

                        title = selectedAccount.getName();
                        customList = true;
                        account = selectedAccount;

                        if (showSubTasks) {
                            tasks = dao.getTasksWithSubtasks(viewMode, showCompletes);
                        } else {
                            tasks = dao.getTasksForList(viewMode, true);
                        }
                    }
                }

                // Only rows with getSequence() 0 or 2 are enriched, and other sequences pass
                // through unchanged. A row whose group has a TaskList2 gets that list plus
                // details, and so do its children. A group -50 row gets details and the
                // phone_tasks label. Any other row without a list is removed through the iterator,
                // which avoids a ConcurrentModificationException.
                if (tasks != null) {
                    Iterator taskIt = tasks.iterator();
                    while (taskIt.hasNext()) {
                        Task2 task = (Task2) taskIt.next();
                        if (task.getSequence() == 0 || task.getSequence() == 2) {
                            TaskList2 taskSelectedAccount = dao.getListById(task.getGroupId());
                            if (taskSelectedAccount != null) {
                                task.setTaskList(taskSelectedAccount);
                                TaskUtils.loadTaskDetails(task, dao, true);
                                // Children come from getTags() when completed rows are shown and
                                // from getComments() otherwise. The interleaving below reads the
                                // same lists.
                                if (showCompletes) {
                                    if (task.getTags() != null && task.getTags().size() > 0) {
                                        Iterator subtaskIt = task.getTags().iterator();
                                        while (subtaskIt.hasNext()) {
                                            Task2 subtask = (Task2) subtaskIt.next();
                                            subtask.setTaskList(taskSelectedAccount);
                                            TaskUtils.loadTaskDetails(subtask, dao, true);
                                        }
                                    }
                                } else {
                                    if (task.getComments() != null && task.getComments().size() > 0) {
                                        Iterator subtaskIt = task.getComments().iterator();
                                        while (subtaskIt.hasNext()) {
                                            Task2 subtask = (Task2) subtaskIt.next();
                                            subtask.setTaskList(taskSelectedAccount);
                                            TaskUtils.loadTaskDetails(subtask, dao, true);
                                        }
                                    }
                                }
                            } else {
                                if (task.getGroupId() == -50) {
                                    // Reached when getListById found nothing. Group -50 rows are
                                    // kept and labelled phone_tasks through setAuthor, and their
                                    // children get details but no TaskList2.
                                    task.setAuthor(context.getString(R.string.phone_tasks));
                                    TaskUtils.loadTaskDetails(task, dao, true);
                                    if (showCompletes) {
                                        if (task.getTags() != null && task.getTags().size() > 0) {
                                            Iterator subtaskIt = task.getTags().iterator();
                                            while (subtaskIt.hasNext()) {
                                                Task2 subtask = (Task2) subtaskIt.next();
                                                TaskUtils.loadTaskDetails(subtask, dao, true);
                                            }
                                        }
                                    } else {
                                        if (task.getComments() != null && task.getComments().size() > 0) {
                                            Iterator subtaskIt = task.getComments().iterator();
                                            while (subtaskIt.hasNext()) {
                                                Task2 subtask = (Task2) subtaskIt.next();
                                                TaskUtils.loadTaskDetails(subtask, dao, true);
                                            }
                                        }
                                    }
                                } else {
                                    taskIt.remove();
                                }
                            }
                        }
                    }
                }
                // Applies the same enrichment to the overdue rows of -15, without children. In
                // other views todayOverdue is an empty list, so the loop does nothing.
                if (todayOverdue != null) {
                    Iterator taskIt = todayOverdue.iterator();
                    while (taskIt.hasNext()) {
                        Task2 task = (Task2) taskIt.next();
                        if (task.getSequence() == 0 || task.getSequence() == 2) {
                            TaskList2 taskSelectedAccount = dao.getListById(task.getGroupId());
                            if (taskSelectedAccount != null) {
                                task.setTaskList(taskSelectedAccount);
                                TaskUtils.loadTaskDetails(task, dao, true);
                            } else {
                                if (task.getGroupId() == -50) {
                                    task.setAuthor(context.getString(R.string.phone_tasks));
                                    TaskUtils.loadTaskDetails(task, dao, true);
                                } else {
                                    taskIt.remove();
                                }
                            }
                        }
                    }
                }

                // todayTasks is the final row order handed to the adapter, header rows included.
                List todayTasks = new ArrayList();
                // Row layout for -15 with overdue tasks: the overdue header (sequence 8, estimate
                // 1 if expanded, 0 if collapsed), then the sorted overdue tasks only when expanded
                // and pro, then the upcoming header (sequence 9). Example: 2 overdue, 0 today,
                // expanded and pro gives [8, o1, o2, 9, 5]; collapsed gives [8, 9, 5]. Without
                // overdue tasks only the 9 header comes before today's rows.
                if (viewMode == -15) {
                    if (todayOverdue.size() > 0) {
                        // Section header for the overdue tasks
                        Task2 overdueDivider = new Task2();
                        overdueDivider.setSequence(8);
                        if (todayOverdueExpanded) {
                            overdueDivider.setEstimate(1);
                        } else {
                            overdueDivider.setEstimate(0);
                        }
                        todayTasks.add(overdueDivider);
                        if (todayOverdueExpanded) {
                            if (TaskUtils.isProUser(context)) {
                                todayTasks.addAll(TaskUtils.sortTasks(todayOverdue, sortOrder, true));
                            }
                        }
                    }
                    Task2 upcomingDivider = new Task2();
                    upcomingDivider.setSequence(9);
                    todayTasks.add(upcomingDivider);
                    // The sequence 5 row is added only when today has no tasks but overdue rows
                    // exist.
                    if (tasks.size() == 0) {
                        if (todayOverdue.size() > 0) {
                            Task2 emptyTask = new Task2();
                            emptyTask.setSequence(5);
                            todayTasks.add(emptyTask);
                        }
                    }
                }

                // Stored lists and -50 with subtasks on. Under the manual order "p", tasks keep
                // the DAO order and each is followed by its children. Other orders use
                // TaskUtils.sortTasks and add no children.
                if ((viewMode > 0 || viewMode == -50) && showSubTasks) {
                    if (sortOrder.equals("p")) {
                        Iterator taskIt = tasks.iterator();
                        while (taskIt.hasNext()) {
                            Task2 task = (Task2) taskIt.next();
                            TaskUtils.logError(task.getCategoryId() + " - " + task.getTitle() + ", Position: " + task.getCreatedAt());
                            todayTasks.add(task);
                            List subTasks = new ArrayList();
                            if (showCompletes) {
                                subTasks = task.getTags();
                            } else {
                                subTasks = task.getComments();
                            }
                            // A parent's children follow it only when the parent isEnabled().
                            // Children of other parents are left out of the rows entirely.
                            if (subTasks != null && subTasks.size() > 0 && task.isEnabled()) {
                                todayTasks.addAll(subTasks);
                            }
                        }
                    } else {
                        todayTasks.addAll(TaskUtils.sortTasks(tasks, sortOrder, true));
                    }
                } else {
                    // All other cases sort first. For -15, -18, -12 and -13 with subtasks on,
                    // children are placed right after an enabled parent. Otherwise only the sorted
                    // rows are used, and the -15 headers already added stay in front.
                    List sortedTasks = TaskUtils.sortTasks(tasks, sortOrder, true);
                    if ((viewMode == -15 || viewMode == -18 || viewMode == -12 || viewMode == -13) && showSubTasks) {
                        Iterator taskIt = sortedTasks.iterator();
                        while (taskIt.hasNext()) {
                            Task2 task = (Task2) taskIt.next();
                            todayTasks.add(task);
                            List subTasks = new ArrayList();
                            if (showCompletes) {
                                subTasks = task.getTags();
                            } else {
                                subTasks = task.getComments();
                            }
                            if (subTasks != null && subTasks.size() > 0 && task.isEnabled()) {
                                todayTasks.addAll(subTasks);
                            }
                        }
                    } else {
                        todayTasks.addAll(sortedTasks);
                    }
                }
                // From here on the code runs on the main thread and may touch views and the
                // adapter.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        List toDisplay = new ArrayList();
                        // The completed, search and repeating views (-16, -17, -53) show every
                        // row. All other views drop rows whose isStarred() is true unless
                        // showCompletes is set.
                        if (viewMode == -16 || viewMode == -17 || viewMode == -53) {
                            toDisplay = todayTasks;
                        } else {
                            if (todayTasks != null) {
                                Iterator taskIt = todayTasks.iterator();
                                while (taskIt.hasNext()) {
                                    Task2 task = (Task2) taskIt.next();
                                    if (task.isStarred()) {
                                        if (showCompletes) {
                                            toDisplay.add(task);
                                        }
                                    } else {
                                        toDisplay.add(task);
                                    }
                                }
                            }
                        }
                        // allTasks keeps the unfiltered rows, so the adapter receives both lists.
                        allTasks = todayTasks;
                        if (todayTasks != null) {
                            // The field tasks gets the filtered rows. The worker's local tasks is
                            // a different variable.
                            TaskListFragment.this.tasks = toDisplay;
                            // Runs only while syncEnabled is false, for tasks with an email, when
                            // the account has contact sync on (API 23+). A granted READ_CONTACTS
                            // turns syncEnabled on. If the user has not been prompted yet, the
                            // contacts dialog opens and the rest of this runnable is skipped,
                            // leaving title, adapter and layouts untouched. If the user was
                            // prompted and a rationale applies, the task's email is cleared.
                            boolean gmailPrompted = preferences.getBoolean("PROMPTED_FOR_GMAIL_CONTACTS", false);
                            if (!syncEnabled) {
                                Account2 selectedAccount = TaskDao.getInstance(context).getAccount(accountId);
                                Iterator taskIt = TaskListFragment.this.tasks.iterator();
                                while (taskIt.hasNext()) {
                                    Task2 task = (Task2) taskIt.next();
                                    if (task.getEmail() != null) {
                                        if (selectedAccount != null && selectedAccount.isContactsSyncEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            int permissionCheck1 = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);
                                            if (permissionCheck1 == PackageManager.PERMISSION_GRANTED) {
                                                syncEnabled = true;
                                            } else {
                                                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {
                                                    if (gmailPrompted) {
                                                        task.setEmail(null);
                                                    } else {
                                                        showContactsPermissionDialog();
                                                        return;
                                                    }
                                                } else {
                                                    if (!gmailPrompted) {
                                                        showContactsPermissionDialog();
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            TaskListFragment.this.tasks = new ArrayList();
                        }

                        // The query is written back only when it differs. setText fires the
                        // TextWatcher, and rewriting an equal value would disturb the box while
                        // the user types.
                        if (viewMode == -17) {
                            searchLayout.setVisibility(View.VISIBLE);
                            if (!searchEdit.getText().toString().equals(searchQuery))
                                searchEdit.setText(searchQuery);
                        }
                        // For a stored list the loading bar follows account.isShowProgress().
                        // Among built-in views only -50 and -15 show it.
                        if (showProgressBar) {
                            if (customList) {
                                if (!account.isShowProgress()) {
                                    loadingLayout.setVisibility(View.GONE);
                                } else {
                                    loadingLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (viewMode == -50 || viewMode == -15) {
                                    loadingLayout.setVisibility(View.VISIBLE);
                                } else {
                                    loadingLayout.setVisibility(View.GONE);
                                }
                            }
                        }

                        if (customList) {
                            Iterator taskIt = todayTasks.iterator();
                            while (taskIt.hasNext()) {
                                Task2 task = (Task2) taskIt.next();
                                TaskUtils.logDebug(task.getTitle() + " - " + task.getDueDate());
                            }
                        }
                        TaskUtils.logDebug("ListFragment.setTitle - " + title);
                        ((AppCompatActivity) activity).getSupportActionBar().setTitle(title);

                        // gtasksList passes showSubTasks to the adapter.
                        boolean gtasksList = showSubTasks;
                        // An existing adapter is attached again with a new layout manager and gets
                        // the new rows. The first load creates the adapter with this fragment in
                        // the callback slots set in onCreate. setupRecyclerView then builds the
                        // swipe callback and ItemTouchHelper, which updateDragMode below needs.
                        if (presenter != null) {
                            recyclerView.setAdapter(presenter);
                            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                            presenter.updateItems(TaskListFragment.this.tasks, allTasks, showCompletes, gtasksList);
                        } else {
                            presenter = new TaskListAdapter4((AppCompatActivity) activity, TaskListFragment.this.tasks, allTasks, viewMode, twoPane, false, false, gtasksList, itemCallback, dragCallback, actionCallback, null, sheetCallback);
                            setupRecyclerView();
                        }
                        // Drag is enabled only for stored lists and -50 under manual order "p".
                        // pendingSync carries that flag to onStartDrag.
                        if (viewMode > 0 || viewMode == -50) {
                            if (sortOrder.equals("p")) {
                                updateDragMode(true);
                            } else {
                                updateDragMode(false);
                            }
                        } else {
                            updateDragMode(false);
                        }

                        // An empty display list hides the RecyclerView and picks a message for the
                        // view. Stored lists, -50 and -54 fall through to error_no_default.
                        if (TaskListFragment.this.tasks.size() == 0) {
                            emptyLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            if (viewMode == -14) {
                                emptyText.setText(context.getString(R.string.error_no_overdue));
                            } else if (viewMode == -15) {
                                emptyText.setText(context.getString(R.string.error_no_today));
                            } else if (viewMode == -18) {
                                emptyText.setText(context.getString(R.string.error_no_tomorrow));
                            } else if (viewMode == -10) {
                                emptyText.setText(context.getString(R.string.error_no_completed));
                            } else if (viewMode == -12) {
                                emptyText.setText(context.getString(R.string.error_no_active_tasks));
                            } else if (viewMode == -13) {
                                emptyText.setText(context.getString(R.string.error_no_pending));
                            } else if (viewMode == -17) {
                                emptyText.setText(context.getString(R.string.error_no_search));
                            } else if (viewMode == -16) {
                                emptyText.setText(context.getString(R.string.error_no_completed_tasks));
                            } else if (viewMode == -53) {
                                emptyText.setText(context.getString(R.string.error_no_repeating));
                            } else {
                                emptyText.setText(context.getString(R.string.error_no_default));
                            }
                        } else {
                            emptyLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            // firstVisiblePosition and scrollOffset were stored by
                            // saveScrollPosition, and -1 skips restoring.
                            if (firstVisiblePosition != -1) {
                                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                layoutManager.scrollToPositionWithOffset(firstVisiblePosition, scrollOffset);
                            }
                            // promptGmailSync runs only for a non-empty display list.
                            promptGmailSync(preferences, accountId, TaskListFragment.this.tasks);
                        }
                        // The progress count is refreshed only for the views refreshProgress
                        // handles: stored lists, -15 and -50.
                        if (showProgressBar && (viewMode > 0 || viewMode == -15 || viewMode == -50))
                            refreshProgress();
                    }
                });
            }
        });
    }

    // Collects the rows for one day, given as year and day of year. These are the day's tasks,
    // repeating tasks with a complete record on that day, calendar events if enabled, and for pro
    // users the tasks starting within the day and the active tasks for its start. It also sets
    // title to the formatted date. Repeating tasks keep their stored reminder time, whereas
    // getTodayTasks moves theirs onto today.
    private List getTasksForDate(TaskDao dao, boolean calendarEnabled, int yearArg, int dayOfYearArg) {
        List calendarEvents = new ArrayList();
        boolean proFeatures = TaskUtils.isProUser(context);
        int defaultListId = TaskUtils.getDefaultListId(dao, accountId);

        // Only YEAR and DAY_OF_YEAR are set, so the time of day stays at the current clock time.
        // Example: yearArg y with dayOfYearArg 60 gives day 60 of year y at the current hour and
        // minute.
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.set(Calendar.YEAR, yearArg);
        selectedDate.set(Calendar.DAY_OF_YEAR, dayOfYearArg);

        List tasks = null;
        if (accountId > 0) {
            tasks = dao.getTasksForDayInAccount(selectedDate, accountId);
            if (defaultListId == -50) {
                // For an account whose default list is -50, that list's tasks between the day's
                // start and end bounds are added as well.
                tasks.addAll(dao.getTasksByListAndDate(defaultListId, TaskUtils.getStartOfDayMillis(selectedDate), TaskUtils.setEndOfDay(selectedDate)));
            }
        } else {
            tasks = dao.getTasksForDay(selectedDate);
        }

        List repeatingTasks = new ArrayList();
        if (accountId > 0) {
            repeatingTasks = dao.getRecurringTasksForAccount(accountId);
            if (defaultListId == -50) {
                repeatingTasks.addAll(dao.getRecurringTasksForList(defaultListId));
            }
        } else {
            repeatingTasks = dao.getAllRecurringTasks();
        }

        Iterator repeateTaskIt = repeatingTasks.iterator();
        while (repeateTaskIt.hasNext()) {
            Task2 task = (Task2) repeateTaskIt.next();
            // A repeating task joins the rows whenever a RecurrenceRule exists for it on the
            // chosen day; the record's enabled state is not checked here.
            RecurrenceRule completed = dao.getRepeatingTaskComplete(task.getCategoryId(), yearArg, dayOfYearArg);
            if (completed != null) {
                tasks.add(task);
            }
        }

        title = TaskUtils.formatDateMonthDay(selectedDate.getTimeInMillis());

        long startDate = TaskUtils.getStartOfDayMillis(selectedDate);
        long endDate = TaskUtils.setEndOfDay(selectedDate);
        List scheduledTasks = new ArrayList();

        // Calendar events go into the same list as tasks and are sorted with them later in
        // loadTasksInBackground.
        if (calendarEnabled) {
            Calendar startDateCal = Calendar.getInstance();
            startDateCal.setTimeInMillis(startDate);
            Calendar endDateCal = Calendar.getInstance();
            endDateCal.setTimeInMillis(endDate);
            calendarEvents = CalendarEvents.getScheduleItems(context, startDateCal, endDateCal, syncEnabled);
            TaskLog.debug("Gotcalendar events: " + calendarEvents.size());
            tasks.addAll(calendarEvents);
        }

        // Pro-only extras: tasks starting between startDate and endDate, and the active tasks the
        // DAO returns for startDate.
        if (proFeatures) {
            if (accountId > 0) {
                scheduledTasks = dao.getTasksStartingBetweenForAccount(startDate, endDate, accountId, true);
                if (defaultListId == -50) {
                    scheduledTasks.addAll(dao.getTasksInStartRange(defaultListId, startDate, endDate, true));
                }
            } else {
                scheduledTasks = dao.getTasksStartingBetween(startDate, endDate, true);
            }
            tasks.addAll(scheduledTasks);

            List dueTasks = null;
            if (accountId > 0) {
                dueTasks = dao.getActiveTasks(startDate, accountId);
                if (defaultListId == -50) {
                    dueTasks.addAll(dao.getActiveTasksForListAt(defaultListId, startDate));
                }
            } else {
                dueTasks = dao.getActiveTimedTasks(startDate);
            }
            tasks.addAll(dueTasks);
        }

        return tasks;
    }

    // Returns the overdue tasks plus overdue repeating occurrences for the -15 overdue section.
    // Each record not dated today raises the task's getPosition() by one and may set its reminder
    // to the occurrence's day at the task's own hour and minute. With GROUP_OVERDUE_REPEATING,
    // default true, the records of one task act on a single object kept in taskMap, which is
    // appended once at the end. Otherwise each record adds a separately fetched task.
    private List getOverdueTasks(TaskDao dao) {
        List overdueTasks = new ArrayList();

        boolean groupRepeatingTasks = preferences.getBoolean("GROUP_OVERDUE_REPEATING", true);
        int overdueWindowDays = preferences.getInt("OVERDUE_WINDOW_DAYS", 0);
        List overdueRepeatingTasks;

        if (accountId > 0) {
            overdueTasks = dao.getOverdueTasksForAccount(true, accountId, overdueWindowDays);
            overdueRepeatingTasks = dao.getRepeatingTasksForAccountWithin(accountId, overdueWindowDays);
        } else {
            overdueTasks = dao.getTasksBeforeNow(true, overdueWindowDays);
            overdueRepeatingTasks = dao.getOverdueRepeatingTasks(overdueWindowDays);
        }

        Map<Integer, Task2> taskMap = new HashMap<>();
        long date = 0;

        Iterator it = overdueRepeatingTasks.iterator();
        while (it.hasNext()) {
            // With grouping on, a task already in taskMap is reused, so its records accumulate on
            // one object. With grouping off, each record loads the task again.
            RecurrenceRule complete = (RecurrenceRule) it.next();
            Task2 originalTask;
            if (groupRepeatingTasks) {
                if (taskMap.containsKey(complete.getCount())) {
                    originalTask = taskMap.get(complete.getCount());
                } else {
                    originalTask = dao.getTask(complete.getCount());
                }
            } else {
                originalTask = dao.getTask(complete.getCount());
            }

            // The occurrence keeps the task's own time of day, and only the day comes from the
            // record.
            Calendar originalDateTime = Calendar.getInstance();
            originalDateTime.setTimeInMillis(originalTask.getReminderTime());

            Calendar completeDate = Calendar.getInstance();
            completeDate.set(Calendar.YEAR, complete.getDayOfMonth());
            completeDate.set(Calendar.DAY_OF_YEAR, complete.getWeekOfMonth());
            completeDate.set(Calendar.HOUR_OF_DAY, originalDateTime.get(Calendar.HOUR_OF_DAY));
            completeDate.set(Calendar.MINUTE, originalDateTime.get(Calendar.MINUTE));
            // Today's occurrence is not treated as overdue, and getTodayTasks lists it instead,
            // because it adds repeating tasks with a record for today.
            if (!TaskUtils.isToday(completeDate.getTime())) {
                originalTask.setPosition(originalTask.getPosition() + 1);
                if (groupRepeatingTasks) {
                    // With grouping on, the reminder and rule are replaced only when this record's
                    // time is later than the previous record's time held in date.
                    if (completeDate.getTimeInMillis() > date) {
                        originalTask.setReminderTime(completeDate.getTimeInMillis());
                        originalTask.setRecurrenceRule(complete);
                        TaskUtils.logDebug("Adding overdue repeating task: " + TaskUtils.formatDateMonthDay(completeDate.getTimeInMillis()));
                    }
                    taskMap.put(originalTask.getCategoryId(), originalTask);
                } else {
                    originalTask.setReminderTime(completeDate.getTimeInMillis());
                    originalTask.setRecurrenceRule(complete);
                    overdueTasks.add(originalTask);
                }
            }
            date = completeDate.getTimeInMillis();
        }

        // Grouped tasks are appended after the plain overdue tasks in HashMap order. The caller
        // sorts todayOverdue before display.
        if (groupRepeatingTasks) {
            Iterator taskIt = taskMap.values().iterator();
            while (taskIt.hasNext()) {
                Task2 completeTask = (Task2) taskIt.next();
                overdueTasks.add(completeTask);
            }
        }
        return overdueTasks;
    }

    // Collects today's rows. These are the tasks in the DAO's today window, repeating tasks with a
    // complete record for today (moved onto today's date), calendar events if enabled, and for pro
    // users the tasks starting today plus the active tasks for today's start. It also sets title.
    // The caller keeps the overdue rows apart and places them above these.
    private List getTodayTasks(TaskDao dao, boolean calendarEnabled) {
        List calEvents = new ArrayList();
        boolean proFeatures = TaskUtils.isProUser(context);
        int defaultListId = TaskUtils.getDefaultListId(dao, accountId);

        List todayTasks;
        if (accountId > 0) {
            todayTasks = dao.getTasksForAccountInWindow(accountId, true);
            if (defaultListId == -50) {
                todayTasks.addAll(dao.getTodayTasksForList(defaultListId, true));
            }
        } else {
            todayTasks = dao.getTasksInWindow(true);
        }

        List repeatingTasks = new ArrayList();
        if (accountId > 0) {
            repeatingTasks = dao.getRecurringTasksForAccount(accountId);
            if (defaultListId == -50) {
                repeatingTasks.addAll(dao.getRecurringTasksForList(defaultListId));
            }
        } else {
            repeatingTasks = dao.getAllRecurringTasks();
        }

        // todayCal is the start of today, so the record lookup uses today's year and day of year.
        Calendar todayCal = Calendar.getInstance();
        todayCal.setTimeInMillis(TaskUtils.getStartOfTodayMillis());

        Iterator repeateTaskIt = repeatingTasks.iterator();
        while (repeateTaskIt.hasNext()) {
            Task2 task = (Task2) repeateTaskIt.next();
            RecurrenceRule completed = dao.getRepeatingTaskComplete(task.getCategoryId(), todayCal.get(Calendar.YEAR), todayCal.get(Calendar.DAY_OF_YEAR));
            if (completed != null) {
                Calendar taskCal = Calendar.getInstance();
                taskCal.setTimeInMillis(task.getReminderTime());
                // A reminder at exactly 00:00 becomes the start of today. Any other reminder keeps
                // its time of day and only its year and day move. Example: a 14:30 reminder on an
                // earlier day becomes today at 14:30.
                if (taskCal.get(Calendar.HOUR_OF_DAY) <= 0 && taskCal.get(Calendar.MINUTE) <= 0) {
                    task.setReminderTime(todayCal.getTimeInMillis());
                } else {
                    taskCal.set(Calendar.YEAR, todayCal.get(Calendar.YEAR));
                    taskCal.set(Calendar.DAY_OF_YEAR, todayCal.get(Calendar.DAY_OF_YEAR));
                    task.setReminderTime(taskCal.getTimeInMillis());
                }
                todayTasks.add(task);
            }
        }
        title = context.getString(R.string.today_tasks);

        if (calendarEnabled) {
            Calendar startDateCal = Calendar.getInstance();
            startDateCal.setTimeInMillis(TaskUtils.getStartOfTodayMillis());
            Calendar endDateCal = Calendar.getInstance();
            endDateCal.setTimeInMillis(TaskUtils.getEndOfTodayMillis());
            calEvents = CalendarEvents.getScheduleItems(context, startDateCal, endDateCal, syncEnabled);
            todayTasks.addAll(calEvents);
        }

        if (proFeatures) {
            List scheduledTasks = new ArrayList();
            long startDate = TaskUtils.getStartOfTodayMillis();
            long endDate = TaskUtils.getEndOfTodayMillis();
            if (accountId > 0) {
                scheduledTasks = dao.getTasksStartingBetweenForAccount(startDate, endDate, accountId, true);
                if (defaultListId == -50) {
                    scheduledTasks.addAll(dao.getTasksInStartRange(defaultListId, startDate, endDate, true));
                }
            } else {
                scheduledTasks = dao.getTasksStartingBetween(startDate, endDate, true);
            }
            todayTasks.addAll(scheduledTasks);
            List dueTasks = null;
            if (accountId > 0) {
                dueTasks = dao.getActiveTasks(startDate, accountId);
                if (defaultListId == -50) {
                    dueTasks.addAll(dao.getActiveTasksForListAt(defaultListId, startDate));
                }
            } else {
                dueTasks = dao.getActiveTimedTasks(startDate);
            }
            todayTasks.addAll(dueTasks);
        }

        return todayTasks;
    }

    // Builds rows the same way as getTodayTasks, but from tomorrow's start and end. The base query
    // is a different DAO call, and repeating tasks with a record for tomorrow are added without
    // changing their reminder time.
    private List getTomorrowTasks(TaskDao dao, boolean calendarEnabled) {
        List calendarEvents = new ArrayList();
        boolean proFeatures = TaskUtils.isProUser(context);
        int defaultListId = TaskUtils.getDefaultListId(dao, accountId);

        List todayTasks;
        if (accountId > 0) {
            todayTasks = dao.getTasksForAccount(accountId, true);
            if (defaultListId == -50) {
                todayTasks.addAll(dao.getTasksForListInWindow(defaultListId, true));
            }
        } else {
            todayTasks = dao.getScheduledTasks(true);
        }

        List repeatingTasks = new ArrayList();
        if (accountId > 0) {
            repeatingTasks = dao.getRecurringTasksForAccount(accountId);
            if (defaultListId == -50) {
                repeatingTasks.addAll(dao.getRecurringTasksForList(defaultListId));
            }
        } else {
            repeatingTasks = dao.getAllRecurringTasks();
        }

        // todayCal is set to the start of tomorrow, so the record lookup uses tomorrow's year and
        // day of year.
        Calendar todayCal = Calendar.getInstance();
        todayCal.setTimeInMillis(TaskUtils.getStartOfTomorrowMillis());

        Iterator repeateTaskIt = repeatingTasks.iterator();
        while (repeateTaskIt.hasNext()) {
            Task2 task = (Task2) repeateTaskIt.next();
            RecurrenceRule completed = dao.getRepeatingTaskComplete(task.getCategoryId(), todayCal.get(Calendar.YEAR), todayCal.get(Calendar.DAY_OF_YEAR));
            if (completed != null) {
                todayTasks.add(task);
            }
        }
        title = context.getString(R.string.tomorrow_tasks);

        long startDate = TaskUtils.getStartOfTomorrowMillis();
        long endDate = TaskUtils.getEndOfTomorrowMillis();

        List scheduledTasks = new ArrayList();
        if (calendarEnabled) {
            Calendar startDateCal = Calendar.getInstance();
            startDateCal.setTimeInMillis(TaskUtils.getStartOfTomorrowMillis());
            Calendar endDateCal = Calendar.getInstance();
            endDateCal.setTimeInMillis(TaskUtils.getEndOfTomorrowMillis());
            calendarEvents = CalendarEvents.getScheduleItems(context, startDateCal, endDateCal, syncEnabled);
            TaskLog.debug("Got tomorrows calendar events: " + calendarEvents.size());
            todayTasks.addAll(calendarEvents);
        }

        if (proFeatures) {
            if (accountId > 0) {
                scheduledTasks = dao.getTasksStartingBetweenForAccount(startDate, endDate, accountId, true);
                if (defaultListId == -50) {
                    scheduledTasks.addAll(dao.getTasksInStartRange(defaultListId, startDate, endDate, true));
                }
            } else {
                scheduledTasks = dao.getTasksStartingBetween(startDate, endDate, true);
            }
            todayTasks.addAll(scheduledTasks);

            List dueTasks = null;
            if (accountId > 0) {
                dueTasks = dao.getActiveTasks(startDate, accountId);
                if (defaultListId == -50) {
                    dueTasks.addAll(dao.getActiveTasksForListAt(defaultListId, startDate));
                }
            } else {
                dueTasks = dao.getActiveTimedTasks(startDate);
            }
            todayTasks.addAll(dueTasks);
        }

        return todayTasks;
    }

    // Shares the displayed rows as numbered plain text through the system chooser. Each row adds
    // "n. title", then getRemoteId() on its own line when it is non-empty, then a start line when
    // getReminderTime() is above 0. Example: two rows titled A and B with no extras give "1. A\n2.
    // B\n". An empty display list shows a toast instead.
    private void shareTasks() {
        if (context == null || (tasks == null || tasks.size() <= 0)) {
            Toast.makeText(context, context.getString(R.string.error_add_to_share), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        int count = 1;

        String taskText = "";
        Iterator it = tasks.iterator();
        while (it.hasNext()) {
            Task2 task = (Task2) it.next();
            taskText = taskText + count + ". " + task.getTitle() + "\n";
            if (task.getRemoteId() != null && !task.getRemoteId().equals(""))
                taskText = taskText + task.getRemoteId() + "\n";
            if (task.getReminderTime() > 0) {
                taskText += context.getString(R.string.label_start) + " " + TaskUtils.formatDateMonthDay(task.getReminderTime()) + "\n";
            }
            count++;
        }
        // The subject is the share_tasks_title string followed directly by the current title.
        share.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_tasks_title) + title);
        share.putExtra(Intent.EXTRA_TEXT, taskText);
        // Catching ActivityNotFoundException turns a device with no share target into a toast
        // rather than a crash.
        try {
            startActivity(Intent.createChooser(share, context.getString(R.string.share_chooser_title)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.no_share_app_found), Toast.LENGTH_SHORT).show();
        }
    }

    // Binds the adapter, then creates the swipe callback and the ItemTouchHelper. It has to run
    // before updateDragMode, which uses both. The helper is attached to the RecyclerView in
    // updateDragMode, not here.
    private void setupRecyclerView() {
        TaskUtils.logDebug("setupRecylerView()");
        recyclerView.setAdapter(presenter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new CompleteScheduleSwipeCallback(presenter, this);
        touchHelper = new ItemTouchHelper(adapter);
    }

    // Turns drag on or off in the swipe callback, attaches the ItemTouchHelper and stores the flag
    // in pendingSync, which onStartDrag reads. Called after every load, once the adapter exists.
    private void updateDragMode(boolean enableDragMode) {
        adapter.setDragEnabled(enableDragMode);
        touchHelper.attachToRecyclerView(recyclerView);
        pendingSync = enableDragMode;
    }

    // Counts the rows whose isStarred() is true and shows "done/total" beside a bar image from
    // createBarView. Example: 3 starred rows out of 5 show "3/5", and an empty list shows "0/0".
    private void updateCompletedCount(List tasks) {
        int completedCount = 0;

        Iterator it = tasks.iterator();
        while (it.hasNext()) {
            Task2 task = (Task2) it.next();
            if (task.isStarred()) {
                completedCount++;
            }
        }

        // The count views are cleared before a new bar image is added, so repeated refreshes do
        // not stack images.
        countLayout.removeAllViews();
        countText.setText("");
        String text = completedCount + "/" + tasks.size();
        countText.setText(text);

        final ImageView view = createBarView(tasks.size(), completedCount, twoPane);
        countLayout.removeAllViews();
        countLayout.addView(view);
    }

    // The first long press starts the action mode, and every long press toggles the row's
    // selection. Returning true consumes the event.
    @Override
    public boolean onItemLongClick(int index) {
        if (actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }
        toggleSelection2(index);
        return true;
    }

    @Override
    public void showAddTaskSheet() {
        if (addTaskSheet != null) {
            addTaskSheet.show(getFragmentManager(), "add_task_sheet");
        }
    }

    // Enables pull-to-refresh only when CURRENT_ACCOUNT_ID is above 0 and GTASKS_EXPORT is on. It
    // never disables it; disableRefresh does that. The local accountId is read fresh and hides the
    // field.
    @Override
    public void updateSyncState() {
        int accountId = preferences.getInt("CURRENT_ACCOUNT_ID", -1);
        boolean gtasksEnabled = preferences.getBoolean("GTASKS_EXPORT", false);
        if (accountId > 0 && gtasksEnabled) {
            swipeRefresh.setEnabled(true);
        }
    }

    // A click toggles selection only while the action mode is open. Otherwise nothing happens
    // here, and true is still returned.
    @Override
    public boolean onItemClick(int index) {
        if (actionMode != null) {
            toggleSelection2(index);
        }
        return true;
    }

    // Main entry for reloading, and a no-op unless the fragment is attached. It reads the account
    // again, and in views -14 and -53 shows the upgrade panel to non-pro users. It then sets
    // loading bar visibility, settles the calendar and contact flags, and starts
    // loadTasksInBackground. The calendar dialog path returns without loading, and that dialog's
    // outcome reloads later.
    @Override
    public void refreshList() {
        TaskUtils.logDebug("ListFragment.loadTasks()");
        if (isAdded() && activity != null) {

            // Read again on each call, so an account switch made elsewhere applies to the next
            // load.
            accountId = preferences.getInt("CURRENT_ACCOUNT_ID", -1);

            if (viewMode == -14 && !TaskUtils.isProUser(context)) {
                emptyLayout.setVisibility(View.GONE);
                upgradeText.setText(getString(R.string.dialog_feature_message_overdue));
                recyclerView.setVisibility(View.GONE);
                upgradeLayout.setVisibility(View.VISIBLE);
                setToolbarTitle(getString(R.string.overdue_tasks));
                return;
            }

            if (viewMode == -53 && !TaskUtils.isProUser(context)) {
                emptyLayout.setVisibility(View.GONE);
                upgradeText.setText(getString(R.string.dialog_feature_message_repeating));
                recyclerView.setVisibility(View.GONE);
                upgradeLayout.setVisibility(View.VISIBLE);
                setToolbarTitle(getString(R.string.repeating_tasks));
                return;
            }

            // For built-in views the loading bar is hidden up front, except in -15 and -50, which
            // show progress.
            if (viewMode < 0) {
                if (viewMode != -15 && viewMode != -50) {
                    loadingLayout.setVisibility(View.GONE);
                }
                if (viewMode == -17)
                    searchLayout.setVisibility(View.VISIBLE);
            }
            showProgressBar = preferences.getBoolean("SHOW_LIST_PROGRESS_BAR", true);
            if (!showProgressBar) {
                loadingLayout.setVisibility(View.GONE);
            }
            // Today and tomorrow can include calendar events, so they check READ_CALENDAR. The
            // dialog opens when calendar import is enabled and Android would not show a rationale.
            // Returning there stops this load until the request answer reloads the list.
            if (viewMode == -15 || viewMode == -18) {
                if (!TaskUtils.isProUser(context)) {
                    todayOverdueExpanded = false;
                }
                // Below API 23 permissions are granted at install time, so both flags are set
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The checks run again while either flag is still false. Once both are true
                    // the block is skipped.
                    if (!calendarPermissionGranted || !syncEnabled) {
                        boolean calendarEnabled = TaskUtils.isSevenDaysEnabled(preferences);
                        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR);
                        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                            calendarPermissionGranted = true;
                        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CALENDAR) && calendarEnabled) {
                            showCalendarPermissionDialog();
                            return;
                        }
                        int permissionCheck2 = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);
                        if (permissionCheck2 == PackageManager.PERMISSION_GRANTED) {
                            syncEnabled = true;
                        }
                    }
                } else {
                    calendarPermissionGranted = true;
                    syncEnabled = true;
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        syncEnabled = true;
                    }
                } else {
                    syncEnabled = true;
                }
            }

            loadTasksInBackground();
        }
    }

    @Override
    public void disableRefresh() {
        swipeRefresh.setEnabled(false);
    }

    // Ends the action mode if one is open and clears the adapter's selection in either case, so
    // presenter must already exist from a first load.
    @Override
    public void finishActionMode() {
        if (actionMode != null)
            actionMode.finish();
        presenter.clearSelection();
    }

    @Override
    public void dismissSheet() {
        if (addTaskSheet != null) {
            addTaskSheet.dismiss();
        }
    }

    // Sets only the flag that onStartDrag reads. Unlike updateDragMode, it leaves the swipe
    // callback's drag setting unchanged.
    @Override
    public void setReorderable(boolean enableDragMode) {
        pendingSync = enableDragMode;
    }

    // Stored lists and -50 read SORT_ORDER with the current sortOrder as default. Other views
    // default to "d" and turn the manual order "p" into "d", since drag is enabled only for stored
    // lists and -50.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        if (viewMode > 0 || viewMode == -50) {
            sortOrder = preferences.getString("SORT_ORDER", sortOrder);
        } else {
            sortOrder = preferences.getString("SORT_ORDER", "d");
            if (sortOrder.equals("p")) {
                sortOrder = "d";
            }
        }
    }

    // For request 8, if the shown list no longer resolves through getListById, the host is told to
    // show list -50 instead.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != 8) {
            if (requestCode == 9001) {
                isAdded();
            }
        } else if (isAdded() && TaskDao.getInstance(context).getListById(viewMode) == null) {
            ItemClickListener host = (ItemClickListener) activity;
            TaskList2 phoneList = new TaskList2();
            phoneList.setId(-50);
            host.showList(phoneList);
        }
    }

    // Caches the context and host activity used throughout. The host is cast to ItemClickListener,
    // so it must implement that interface.
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.context = activity;
        this.activity = getActivity();
        this.hostCallback = (ItemClickListener) this.activity;
    }

    // Restores twoPane from saved state or asks the host, reads the view arguments and wires this
    // fragment into every callback field. It then loads preferences and showCompletes and takes
    // the purchase manager from the host. preferences must be set here, because every later
    // lifecycle call reads it.
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            twoPane = savedInstanceState.getBoolean("mIsTablet");
        }
        // A saved true value wins; otherwise the host decides.
        if (!twoPane) {
            ItemClickListener host = (ItemClickListener) activity;
            if (host != null)
                twoPane = host.isTwoPane();
        }
        if (getArguments() != null) {
            searchQuery = getArguments().getString("SEARCH_QUERY");
            // -2000 is the fallback when LIST_ID is missing. No built-in branch matches it, so it
            // is looked up as a stored list.
            viewMode = getArguments().getInt("LIST_ID", -2000);
            yearArg = getArguments().getInt("YEAR", -1);
            dayOfYearArg = getArguments().getInt("DAY_OF_YEAR", -1);
            TaskUtils.logDebug("ListFragment: List Id: " + viewMode);
        }

        // The adapter and the sheets receive these fields later, so they are set before the first
        // load in onResume.
        dateListener = this;
        listOptions = this;
        itemCallback = this;
        dragCallback = this;
        actionCallback = this;
        sheetCallback = this;

        preferences = TaskUtils.getSettingsPreferences(context);
        showCompletes = preferences.getBoolean("SHOW_COMPLETES", false);

        if (hostCallback != null) {
            purchaseManager = hostCallback.getPurchaseManager();
        }
    }

    // The search view shows no menu. If list_task_add is already in the menu, the items were
    // inflated before, so inflation is skipped to avoid duplicates. Otherwise visibility follows
    // customList, viewMode, showCompletes and the calendar import setting.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (viewMode == -17) {
            menu.clear();
            return;
        }

        menu.close();
        MenuItem add = menu.findItem(R.id.list_task_add);
        if (add != null) {
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }
        inflater.inflate(R.menu.menu_list, menu);
        menu.findItem(R.id.action_make_default).setVisible(makeDefaultOption);

        add = menu.findItem(R.id.list_task_add);

        MenuItem sort = menu.findItem(R.id.menu_sort);
        MenuItem delete = menu.findItem(R.id.list_clear);
        MenuItem share = menu.findItem(R.id.action_share);
        MenuItem complete = menu.findItem(R.id.action_show_completes);
        MenuItem show = menu.findItem(R.id.action_hide_completes);

        sort.setVisible(true);
        delete.setVisible(true);
        share.setVisible(true);

        // Built-in views never offer add. Clear stays only for -16, -15, -14 and -50, and sort is
        // hidden for -13.
        if (!customList) {
            add.setVisible(false);
            if (viewMode != -16 && viewMode != -15 && viewMode != -14 && viewMode != -50) {
                delete.setVisible(false);
            }
            if (viewMode == -13) {
                sort.setVisible(false);
            }
        } else {
            add.setVisible(true);
        }

        MenuItem deleteAction = menu.findItem(R.id.action_delete);
        MenuItem hideAction = menu.findItem(R.id.action_hide_all);

        // The completed view hides the show/hide-completed items and both bulk actions. Other
        // views show exactly one of show or hide completed, and hide-all appears only while
        // completed rows are shown.
        if (viewMode == -16) {
            deleteAction.setVisible(false);
            hideAction.setVisible(false);
            complete.setVisible(false);
            show.setVisible(false);
        } else {
            if (showCompletes) {
                complete.setVisible(false);
                show.setVisible(true);
                deleteAction.setVisible(true);
                hideAction.setVisible(true);
            } else {
                complete.setVisible(true);
                show.setVisible(false);
                deleteAction.setVisible(true);
                hideAction.setVisible(false);
            }
        }

        MenuItem importCal = menu.findItem(R.id.action_import_calendar);
        MenuItem hideCal = menu.findItem(R.id.action_hide_calendar);

        // Only -15 offers the calendar toggle, and SEVEN_DAYS_IMPORT_CALENDAR_EVENTS defaults to
        // true here.
        if (viewMode == -15) {
            boolean readCalendar = preferences.getBoolean("SEVEN_DAYS_IMPORT_CALENDAR_EVENTS", true);
            if (readCalendar) {
                importCal.setVisible(false);
                hideCal.setVisible(true);
            } else {
                importCal.setVisible(true);
                hideCal.setVisible(false);
            }
        } else {
            importCal.setVisible(false);
            hideCal.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    // Inflates the layout, finds each view that loads touch, and wires the upgrade button, the
    // search box and pull-to-refresh. The fields assigned here must exist before refreshList runs
    // from onResume.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_view_layout, container, false);

        emptyLayout = v.findViewById(R.id.empty_layout);
        emptyText = v.findViewById(R.id.empty_list_text);
        upgradeLayout = v.findViewById(R.id.upgrade_layout);
        upgradeText = v.findViewById(R.id.upgrade_text);
        upgradeButton = v.findViewById(R.id.upgrade_button);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment upgradeDialog = UpgradePriceDialog.newInstance(context, purchaseManager, purchaseManager.getPrice());
                if (upgradeDialog != null)
                    upgradeDialog.show(getFragmentManager(), "purchaseUpgrade");
            }
        });

        LinearLayout rowImages = v.findViewById(R.id.rowImage);
        rowImages.setVisibility(View.GONE);

        searchLayout = v.findViewById(R.id.search_layout);
        searchEdit = v.findViewById(R.id.edit_search);
        // The editor action only hides the keyboard, and returning false lets the default handling
        // run too.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                TaskUtils.hideKeyboard(activity, context);
                return false;
            }
        });

        // Each change that differs from searchQuery stores the new text and reloads, so the search
        // runs on every keystroke.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String query = editable.toString();
                if (!query.equals(searchQuery)) {
                    searchQuery = query;
                    refreshList();
                }
            }
        });
        // The search view opens with focus and the keyboard showing.
        if (viewMode == -17) {
            searchEdit.requestFocus();
            TaskUtils.showKeyboard(context, searchEdit);
        }
        swipeRefresh = v.findViewById(R.id.refresh_layout);
        // A pull calls the host's syncNow, and refreshReceiver stops the spinner when the refresh
        // broadcast arrives.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((DrawerActivity) activity).syncNow(true);
            }
        });

        int accountId = preferences.getInt("CURRENT_ACCOUNT_ID", -1);
        boolean gtasksEnabled = preferences.getBoolean("GTASKS_EXPORT", false);

        // Pull-to-refresh starts disabled when CURRENT_ACCOUNT_ID is negative or GTASKS_EXPORT is
        // off. updateSyncState can turn it on later.
        if (accountId < 0) {
            swipeRefresh.setEnabled(false);
        } else {
            if (!gtasksEnabled) {
                swipeRefresh.setEnabled(false);
            }
        }

        loadingLayout = v.findViewById(R.id.loading_view);
        countLayout = v.findViewById(R.id.countView);
        countText = v.findViewById(R.id.completedCountText);

        recyclerView = v.findViewById(R.id.summary_recycler_view);
        // A layout manager is set now, and each load replaces it with a new one.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        return v;
    }

    // shutdown() stops new work while queued tasks still finish. refreshReceiver is unregistered
    // only if onResume registered it.
    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
        if (receiverRegistered) {
            context.unregisterReceiver(refreshReceiver);
        }
    }

    // Handles each menu action. Handled items return true, and any other item goes to the
    // superclass.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        SharedPreferences.Editor editor = preferences.edit();

        switch (id) {
            case R.id.list_clear:
                if (isAdded() && activity != null) {
                    // Stored lists and -50 clear completed tasks here. When completed rows are
                    // shown, the displayed rows are read again from the DAO. Otherwise the list's
                    // tasks are queried along with each task's completed children. A parent counts
                    // as completed when getRepeatType() is 0 and isStarred() is true, so repeating
                    // parents are kept.
                    if (viewMode > 0 || viewMode == -50) {
                        TaskDao taskDao = TaskDao.getInstance(context);
                        List completedTasks = new ArrayList();
                        List incompleteTasks = new ArrayList();
                        if (showCompletes) {
                            Iterator it = tasks.iterator();
                            while (it.hasNext()) {
                                Task2 task = (Task2) it.next();
                                Task2 taskCheck = taskDao.getTask(task.getCategoryId());
                                if (taskCheck.getRepeatType() == 0 && taskCheck.isStarred()) {
                                    completedTasks.add(taskCheck);
                                } else {
                                    incompleteTasks.add(taskCheck);
                                }
                            }
                        } else {
                            List taskList = taskDao.getTasksForList(viewMode, true);
                            Iterator it = taskList.iterator();
                            while (it.hasNext()) {
                                Task2 task = (Task2) it.next();
                                // Completed children are gathered for each task in the list,
                                // whether or not the parent itself is completed.
                                List subtasks = taskDao.getCompletedChildTasks(task.getCategoryId());
                                if (task.getRepeatType() == 0 && task.isStarred()) {
                                    completedTasks.add(task);
                                } else {
                                    incompleteTasks.add(task);
                                }
                                Iterator subIt = subtasks.iterator();
                                while (subIt.hasNext()) {
                                    Task2 subtask = (Task2) subIt.next();
                                    completedTasks.add(subtask);
                                }
                            }
                        }
                        // The undo snackbar receives the list and the completed tasks before each
                        // task's group is set to -999 and saved. Example: 3 tasks give "Deleted 3
                        // tasks", and 1 gives "Deleted 1 task".
                        if (completedTasks.size() > 0) {
                            int tasksDeleted = completedTasks.size();
                            // For -50 no stored list is loaded, so a TaskList2 is built from the
                            // view's id and title.
                            TaskList2 tAccount = new TaskList2();
                            if (viewMode > 0)
                                tAccount = taskDao.getListById(viewMode);
                            else {
                                tAccount.setId(viewMode);
                                tAccount.setName(title);
                            }
                            String deleteMessage = null;
                            if (tasksDeleted > 1)
                                deleteMessage = "Deleted " + completedTasks.size() + " tasks";
                            else
                                deleteMessage = "Deleted 1 task";
                            TaskUtils.showUndoDeleteSnackbar(activity, deleteMessage, tAccount, 0, completedTasks);
                            Iterator it = completedTasks.iterator();
                            while (it.hasNext()) {
                                Task2 task = (Task2) it.next();
                                task.setGroupId(-999);
                                taskDao.updateTask(task);
                            }
                            WidgetRefresher.broadcastAllRefreshes(context);
                        }
                    } else {
                        // Other views hand clearing to DeleteCompletedService with the view id.
                        // The progress dialog stays up until refreshReceiver dismisses it on the
                        // next refresh broadcast.
                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setMessage(context.getString(R.string.progress_clear_completed));
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                        Intent intent = new Intent(context, DeleteCompletedService.class);
                        intent.putExtra("LIST_ID", viewMode);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        DeleteCompletedService.enqueue(context, intent);
                    }
                }
                return true;
            // deleteTasks and hideTasks act on the displayed rows, so completed rows filtered out
            // of tasks are not included.
            case R.id.action_delete:
                deleteTasks(tasks);
                refreshList();
                return true;
            // Both calendar toggles store the setting, rebuild the menu so the opposite item
            // shows, reload, and tell widgets to refresh.
            case R.id.action_import_calendar:
                editor.putBoolean("SEVEN_DAYS_IMPORT_CALENDAR_EVENTS", true);
                editor.commit();
                activity.invalidateOptionsMenu();
                refreshList();
                WidgetRefresher.broadcastRefreshContent(context);
                return true;
            case R.id.action_hide_calendar:
                editor.putBoolean("SEVEN_DAYS_IMPORT_CALENDAR_EVENTS", false);
                editor.commit();
                activity.invalidateOptionsMenu();
                refreshList();
                WidgetRefresher.broadcastRefreshContent(context);
                return true;
            // The preference and the field are both updated before refreshList, so the new load
            // and the rebuilt menu both see the change.
            case R.id.action_show_completes:
                preferences.edit().putBoolean("SHOW_COMPLETES", true).commit();
                showCompletes = true;
                refreshList();
                activity.invalidateOptionsMenu();
                return true;
            case R.id.action_hide_completes:
                preferences.edit().putBoolean("SHOW_COMPLETES", false).commit();
                showCompletes = false;
                refreshList();
                activity.invalidateOptionsMenu();
                return true;
            // Opens TaskEditFragment for this view's LIST_ID, in the detail pane on two-pane
            // layouts and in the main frame otherwise, and adds it to the back stack so back
            // returns here.
            case R.id.list_task_add:
                int layoutView;
                if (twoPane) {
                    layoutView = R.id.taskDetailContainer;
                } else {
                    layoutView = R.id.content_frame;
                }

                DrawerActivity drawerActiviy = (DrawerActivity) activity;
                TaskEditFragment newFragment = new TaskEditFragment();
                newFragment.setListener(drawerActiviy);
                Bundle args = new Bundle();
                args.putInt("LIST_ID", viewMode);
                newFragment.setArguments(args);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(layoutView, newFragment)
                        .addToBackStack(null)
                        .commit();
                return true;
            case R.id.menu_sort:
                showSortDialog();
                return true;
            // Makes this view the default list and rebuilds the menu. makeDefaultOption itself is
            // computed again only in onResume.
            case R.id.action_make_default:
                TaskUtils.setCurrentDefaultListId(context, viewMode);
                activity.invalidateOptionsMenu();
                return true;
            case R.id.action_share:
                shareTasks();
                return true;
            case android.R.id.home:
                // Home pops one back-stack entry when there is one. With an empty stack the event
                // is consumed and nothing happens.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
                return true;
            case R.id.action_hide_all:
                hideTasks(tasks);
                refreshList();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Saves the scroll position for the next load and stores the shown list in the host's intent.
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition(recyclerView);
        onListPaused();
    }

    // The host's intent keeps the shown list, so the main screen opens it again when it is
    // started anew with that intent.
    private void onListPaused() {
        activity.getIntent().putExtra("LIST_ID", viewMode);
    }

    // Read when the menu is rebuilt by the updateToolbar call that follows in onResume.
    private void showMakeDefaultOption(boolean show) {
        makeDefaultOption = show;
    }

    // Code 9 answers the calendar dialog, and code 10 carries READ_CONTACTS results;
    // permissions[i] pairs with grantResults[i]. Code 9 also checks contact permission directly.
    // Both codes reload the list and refresh widgets whether or not anything was granted, and
    // other codes go to the superclass.
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 9) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.READ_CALENDAR)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        calendarPermissionGranted = true;
                    }
                }
            }
            int permissionCheck2 = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
            if (permissionCheck2 == PackageManager.PERMISSION_GRANTED) {
                syncEnabled = true;
            }
            refreshList();
            WidgetRefresher.broadcastRefreshContent(context);
        } else if (requestCode == 10) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.READ_CONTACTS)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        syncEnabled = true;
                    }
                }
            }
            refreshList();
            WidgetRefresher.broadcastRefreshContent(context);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // Reads the per-view settings again and reloads. It then decides the make-default item before
    // updateToolbar, registers refreshReceiver once, and points the host's floating button at a
    // new add-task sheet for this view.
    @Override
    public void onResume() {
        super.onResume();

        if (viewMode == -15) {
            boolean isProUser = TaskUtils.isProUser(context);
            // A stored TODAY_OVERDUE_EXPANDED wins. Without one, pro users start expanded and
            // others start collapsed.
            todayOverdueExpanded = preferences.getBoolean("TODAY_OVERDUE_EXPANDED", isProUser);
        }

        if (viewMode > 0 || viewMode == -50 || viewMode == -15
                || viewMode == -18 || viewMode == -54
                || viewMode == -12 || viewMode == -13) {
            showSubTasks = preferences.getBoolean("SHOW_SUB_TASKS", true);
        }
        TaskUtils.logDebug("ListFragment.onResume()");

        // Results are posted to the main thread, so they are applied only after this method
        // returns and the menu and button are set.
        refreshList();

        int defaultList = TaskUtils.getCurrentDefaultListId(context);
        // The make-default item is hidden when this view is already the default, and always for
        // -15, -54 and -52.
        if (viewMode != defaultList && viewMode != -15 && viewMode != -54 && viewMode != -52) {
            showMakeDefaultOption(true);
        } else {
            showMakeDefaultOption(false);
        }
        updateToolbar();

        if (!receiverRegistered) {
            WidgetRefresher.registerReceiver(context, refreshReceiver);
            receiverRegistered = true;
        }
        DrawerActivity drawerActiviy = (DrawerActivity) getActivity();
        FragmentManager fragmentManager = drawerActiviy.getSupportFragmentManager();
        TaskListFragment self = this;
        // The listener is replaced on each resume, so the button opens a sheet for the view now
        // shown. The sheet is kept in addTaskSheet for showAddTaskSheet and dismissSheet.
        drawerActiviy.getFab().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTaskSheet = EditTaskBottomSheet.newTaskForListInstance(viewMode, self, twoPane);
                addTaskSheet.show(fragmentManager, "add _task_sheet");
            }
        });
    }

    // Stores twoPane under mIsTablet, where onCreate reads it back.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mIsTablet", twoPane);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    // pendingSync is the drag flag set by updateDragMode and setReorderable.
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        if (pendingSync) {
            touchHelper.startDrag(viewHolder);
        }
    }

    // The cast requires the sheet to be an EditTaskBottomSheet.
    @Override
    public void setBottomSheet(BottomSheetDialogFragment sheet) {
        this.addTaskSheet = (EditTaskBottomSheet) sheet;
    }

    @Override
    public void onEditClosed() {
    }

    // Saves the scroll position before reloading, so the reload returns to the same place.
    @Override
    public void onTasksChanged() {
        saveScrollPosition(recyclerView);
        refreshList();
    }

    // Recounts progress off the display list. For stored lists and -50 it includes completed tasks
    // and their getComments() children. For -15 it counts window tasks plus repeating tasks with a
    // complete record today. Skipped entirely when the progress bar is off or the fragment is
    // destroyed (its executor is shut down then).
    @Override
    public void refreshProgress() {
        if (!showProgressBar || executor.isShutdown()) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                TaskDao dao = TaskDao.getInstance(context);

                List allTasks = new ArrayList();

                // Stored lists and -50 are queried fresh, completed rows included, so the count
                // covers the whole list rather than only the displayed rows.
                if (viewMode > 0 || viewMode == -50) {
                    List tasks;
                    if (showSubTasks) {
                        tasks = dao.getTasksWithSubtasks(viewMode, true);
                    } else {
                        tasks = dao.getTasksForList(viewMode, true);
                    }
                    Iterator it = tasks.iterator();
                    while (it.hasNext()) {
                        Task2 task = (Task2) it.next();
                        // For a repeating task, its next occurrence sets isStarred: true when an
                        // enabled record exists on that day, false otherwise. If there is no next
                        // date, the stored value stands.
                        if (task.getRepeatType() > 0) {
                            Calendar nextDate = RepeatCalculator.findNextOccurrenceDate(context, task);
                            if (nextDate != null) {
                                RecurrenceRule isCompleted = dao.getRepeatingTaskComplete(task.getCategoryId(), nextDate.get(Calendar.YEAR), nextDate.get(Calendar.DAY_OF_YEAR));
                                if (isCompleted != null && isCompleted.isEnabled()) {
                                    task.setStarred(true);
                                } else {
                                    task.setStarred(false);
                                }
                            }
                        }
                        allTasks.add(task);
                        // Only getComments() children are counted, whatever showCompletes is.
                        if (task.getComments() != null && task.getComments().size() > 0) {
                            allTasks.addAll(task.getComments());
                        }
                    }
                    // updateCompletedCount changes views, so it runs on the main thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateCompletedCount(allTasks);
                        }
                    });
                } else if (viewMode == -15) {
                    TaskUtils.isProUser(context);
                    // The -15 count starts from the DAO's today window. The calendar, scheduled
                    // and active extras that getTodayTasks adds are not counted.
                    if (accountId > 0) {
                        allTasks.addAll(dao.getTasksForAccountInWindow(accountId, true));
                    } else {
                        allTasks.addAll(dao.getTasksInWindow(true));
                    }
                    int defaultListId = TaskUtils.getDefaultListId(dao, accountId);

                    // Adds the default list's today tasks only for an account whose default list is -50.
                    if (accountId > 0 && defaultListId == -50) {
                        allTasks.addAll(dao.getTodayTasksForList(defaultListId, true));
                    }

                    List futureRepeatingTasks = new ArrayList();
                    if (accountId > 0) {
                        futureRepeatingTasks = dao.getRecurringTasksForAccount(accountId);
                    } else {
                        futureRepeatingTasks = dao.getAllRecurringTasks();
                    }
                    // Each repeating task with a record for the current date from
                    // Calendar.getInstance() is counted as a row, and it counts as done only when
                    // that record isEnabled().
                    Iterator studentIt = futureRepeatingTasks.iterator();
                    while (studentIt.hasNext()) {
                        Task2 completedTask = (Task2) studentIt.next();
                        Calendar cal = Calendar.getInstance();
                        RecurrenceRule completed = dao.getRepeatingTaskComplete(completedTask.getCategoryId(), cal.get(Calendar.YEAR), cal.get(Calendar.DAY_OF_YEAR));
                        if (completed != null) {
                            if (completed.isEnabled()) {
                                completedTask.setStarred(true);
                            }
                            allTasks.add(completedTask);
                        }
                    }

                    final boolean gtasksEnabled = false;

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!gtasksEnabled) {
                                loadingLayout.setVisibility(View.VISIBLE);
                                updateCompletedCount(allTasks);
                            } else {
                                loadingLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
    }

    // Moves the selected rows to the picked list through the adapter, unless nothing is selected
    // or the picked list is the one already shown.
    @Override
    public void onListSelected(TaskList2 parent) {
        if (selectedIds != null && selectedIds.size() > 0) {
            if (parent.getId() != viewMode)
                presenter.commitChanges(parent, selectedIds);
        }
    }
}
