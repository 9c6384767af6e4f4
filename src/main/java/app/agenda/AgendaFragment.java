/*
 * Shows a scrolling agenda of tasks and, when enabled and permitted, device calendar events, with
 * one header row per day and a week pager kept in step with the list. Loads run in this order:
 * onResume sets the date range, checkCalendarPermission decides whether events may be read, and
 * loadEvents builds the rows on a background thread and then hands them to the adapter on the main
 * thread. The list and the pager drive each other: scrolling moves the pager to the visible week,
 * and selecting a page scrolls the list through the day-to-index map built with the rows.
 * Scrolling near the end of the range widens it and reloads. Refresh broadcasts, menu actions,
 * date picks and permission results all end in the same reload path.
 */
package app.agenda;

import app.listeners.ListSelectionListener;
import app.tasks.db.TaskList2;

import app.listeners.ListActionCallbacks;
import app.listeners.InboxCallbacks;
import app.listeners.ListOptions;
import app.listeners.DateSelectedListener;
import app.listeners.SyncListener;
import app.listeners.AttachSource;

import app.ui.DayPagerAdapter;
import app.ui.TaskListAdapter4;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.ui.AbstractTaskListFragment;
import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;
import app.notify.ReminderScheduler;
import app.notify.TaskNotifications;
import app.recurrence.EditTaskBottomSheet;
import app.swipe.CompleteScheduleSwipeCallback;
import calendar.CalendarEvents;
import billing.BillingManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.host.ItemClickListener;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.taltano.tasks.R;
import com.taltano.tasks.activities.DrawerActivity;
import com.taltano.tasks.service.DeleteCompletedService;
import com.taltano.tasks.service.RepeatingTaskService;
import com.taltano.tasks.service.TasksWebService;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AgendaFragment extends AbstractTaskListFragment implements ListOptions, DateSelectedListener, SyncListener, AttachSource, ListActionCallbacks, ListSelectionListener, InboxCallbacks {

    /**
     * Passed to requestPermissions with request code 1001; onRequestPermissionsResult only handles
     * that same code, so the two must stay equal.
     */
    private static final String[] CALENDAR_PERMISSIONS = {Manifest.permission.READ_CALENDAR};
    private View rootView;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private LayoutInflater layoutInflater;
    /**
     * Number of day headers to build, starting at the AGENDA_WIDGET_LENGTH preference (default 12
     * * 7 = 84). requestSync adds to it each time scrolling nears rangeEnd, so within one fragment
     * instance it only grows.
     */
    private int dayCount;
    /**
     * The first completed load leaves the list where it is; every later load scrolls back to the
     * position saved by saveScrollPosition.
     */
    private boolean firstLoadDone = false;
    /**
     * Set by the scroll listener before it widens the range and cleared in clickDayCell2; no other
     * code shown here reads it.
     */
    private boolean scrollingToDay = false;
    /**
     * Midnight of the first agenda day; rangeEnd is 23:59:59 of the last day. setAgendaRange sets
     * both, and onResume only calls it while both are still null.
     */
    private Calendar rangeStart;
    private Calendar rangeEnd;
    /**
     * Pager page saved in onPause and restored in onResume; -1 means no page has been saved yet.
     */
    private int savedPage = -1;
    /**
     * Supplied through setDayCells; drawDayMarkers reads each key as a Long of epoch milliseconds
     * and each value as a LinearLayout that holds an R.id.day_tasks container.
     */
    private Map dayCells;
    private boolean importCalendarEvents;
    private boolean showCompletes;
    /**
     * Last row list built by buildAgendaItems: headers, tasks, events, empty-day placeholders and
     * one end row. It is replaced only on the main thread, where the scroll listener and
     * drawDayMarkers read it.
     */
    private List items;
    /**
     * Maps "year-dayOfYear" to the index of that day's header in items, so clickDayCell2 can
     * scroll to a date without searching the list.
     */
    private Map dayPositions = new HashMap<>();
    private LinearLayout loadingView;
    private boolean isTablet = false;

    /**
     * Receiver for refresh broadcasts - reloads the agenda unless only the lists changed
     */
    protected BroadcastReceiver calendarChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            //stop progress dialog
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            //stop progress bar
            swipeRefresh.setRefreshing(false);

            // The progress dialog and refresh spinner are stopped for every broadcast, but the
            // agenda is rebuilt only when the broadcast does not say that just the lists changed
            // (sync result 1).
            if (intent.getIntExtra("SYNC_RESULT", 0) != 1) {
                //save current position
                saveScrollPosition(recyclerView);

                //refresh list
                refreshList();
            }
        }
    };
    /**
     * Keeps the refresh receiver from being registered twice across repeated onResume calls, and
     * tells onDestroy whether it must be unregistered.
     */
    private boolean receiverRegistered = false;
    private EditTaskBottomSheet addTaskSheet;
    /**
     * Created by the delete-completed menu action and dismissed by calendarChangeReceiver when the
     * next refresh broadcast arrives.
     */
    private ProgressDialog progressDialog;

    private ViewPager2 dayPager;
    private BillingManager billingManager;
    private DayPagerAdapter pagerAdapter;
    private ItemClickListener host;

    /**
     * These four are all set to this fragment in onCreate and handed to the TaskListAdapter4
     * constructor.
     */
    private ListActionCallbacks itemListener;
    private ListOptions agendaListener;
    private SyncListener dayListener;
    private AttachSource actionListener;

    /**
     * Gate for reading device calendar events; while it is false, buildAgendaItems skips them
     * whatever the preference says.
     */
    private boolean calendarPermissionGranted;
    private boolean contactsPermissionGranted;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Settings preferences loaded in onCreate; every lifecycle method after onCreate reads from
     * it.
     */
    private SharedPreferences preferences2;

    /**
     * One worker thread, so agenda builds run one at a time in the order they were requested;
     * onDestroy shuts it down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    // Handler for posting UI updates to the main thread
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Builds the rows on the executor, then on the main thread swaps them into items, toggles the
     * empty text, redraws the day dots, feeds the adapter and restores the scroll position. Each
     * call re-reads preferences and rebuilds everything from rangeStart.
     */
    private void loadEvents() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Build the agenda items off the main thread
                final List built = buildAgendaItems();

                // Post the result to the main thread to update the UI
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Assigning items here, on the main thread, keeps the scroll listener and
                        // drawDayMarkers from seeing a list that is still being built.
                        items = built;
                        // Update the UI with the processed data
                        if(items.size() == 0){
                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setText(context.getString(R.string.empty_schedule));

                        } else {
                            emptyView.setVisibility(View.GONE);

                            // rangeStart only provides a Calendar to clone; drawDayMarkers
                            // overwrites its time with each day cell key.
                            drawDayMarkers(rangeStart);
                        }
                        // The first load creates the adapter and, through setupRecyclerView, the
                        // swipe callback and touch helper; later loads reuse the adapter and only
                        // push the new rows to it.
                        if (presenter != null){
                            recyclerView.setAdapter(presenter);
                            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                            presenter.updateItemsOnly(items, showCompletes);
                        } else {
                            presenter = new TaskListAdapter4((AppCompatActivity) activity, items, -52, isTablet, false,true, false, itemListener, agendaListener, actionListener, dayListener, null);
                            recyclerView.setAdapter(presenter);
                            setupRecyclerView();
                        }

                        // Depends on adapter and touchHelper, which setupRecyclerView creates on
                        // the first load.
                        refreshDecorations(false);
                        loadingView.setVisibility(View.GONE);
                        // The first load keeps the default top position; each later load restores
                        // the saved first visible row and its pixel offset, unless the saved row
                        // is -1.
                        if(!firstLoadDone){
                            firstLoadDone = true;
                        } else {
                            if(firstVisiblePosition != -1){
                                LinearLayoutManager layoutManager = (
                                        LinearLayoutManager) recyclerView.getLayoutManager();
                                layoutManager
                                        .scrollToPositionWithOffset(
                                                firstVisiblePosition
                                                , scrollOffset
                                        );
                            }
                        }

                    }
                });
            }
        });
    }

    ///////////////////////////
    /////// PERMISSIONS ///////
    ///////////////////////////

    private void showPermissionDialog(){
        // Offers to request calendar access. Yes starts the system request (answered in
        // onRequestPermissionsResult); Skip turns the import preference off and loads without
        // events.
        MaterialAlertDialogBuilder builder = new  MaterialAlertDialogBuilder(activity);

        builder.setTitle(getString(R.string.calendar_permission_title));
        builder.setMessage(getString(R.string.calendar_permission_explain));

        builder.setPositiveButton(
                getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Code 1001 routes the answer to the matching case in
                        // onRequestPermissionsResult.
                        requestPermissions(CALENDAR_PERMISSIONS, 1001);
                    }
                }
        );

        builder.setNegativeButton(getString(R.string.skip), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                // Turning the preference off makes the next onResume call loadEvents directly, so
                // the dialog is not offered again.
                SharedPreferences.Editor editor = TaskUtils.getSettingsPreferences(context).edit();

                //store preference
                editor.putBoolean("SEVEN_DAYS_IMPORT_CALENDAR_EVENTS", false);
                // commit writes synchronously, so the preference is already stored when loadEvents
                // reads it on the worker thread.
                editor.commit();

                calendarPermissionGranted =  false;
                loadEvents();

            }
        });

        builder.create().show();
    }

    /**
     * Decides whether events may be read and then always loads, either directly or after the
     * dialog. fromPrefs true means the user has the import setting on, which is the only case
     * where the explanation dialog is offered to someone who has not yet been asked.
     */
    private void checkCalendarPermission(boolean fromPrefs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                // You can use the API that requires the permission.
                calendarPermissionGranted = true;
                // Contacts access is only checked, never requested; it controls whether event
                // emails are kept.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    contactsPermissionGranted = true;
                }
                loadEvents();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_CALENDAR)) {
                // rationale case: continue without calendar events
                calendarPermissionGranted = false;
                loadEvents();

            } else {

                //we have a preference sort of check to decide if we should show if it has not been denied and the pref is on
                if(fromPrefs){
                    // Loading waits for the user's answer in the dialog.
                    showPermissionDialog();

                } else{
                    //here just set calendar permission to false and don't do anything
                    calendarPermissionGranted = false;
                    loadEvents();

                }
            }
        } else {
            //permission is automatically granted on sdk<23 upon installation
            calendarPermissionGranted = true;
            // Below API 23 permissions are granted at install time, so both flags are set without
            // a runtime check.
            contactsPermissionGranted = true;
            loadEvents();

        }
    }

    /**
     * Runs on the executor thread. It merges the account's tasks with optional calendar events,
     * sorts them, and walks dayCount days from rangeStart, emitting a header, the items on that
     * day (or one placeholder) and finally one end row, while recording each header's index.
     */
    private List buildAgendaItems() {
        List data = new ArrayList();

        // With no attached context nothing can be queried, so an empty list comes back and
        // dayPositions is left as it was.
        if(context == null){
            return data;
        }

        Calendar temp;
        SharedPreferences settingsPreferences = preferences2;
        final Map positions = new HashMap<>();
        int i;

        // Account id -1 is the default when no account is stored; it is passed to the query
        // unchanged.
        int storeId = settingsPreferences.getInt("CURRENT_ACCOUNT_ID", -1);

        // Events are read only when both the permission flag and the preference (default on) allow
        // them.
        boolean importCalendarEvent =
                calendarPermissionGranted
                        ? settingsPreferences.getBoolean(
                        "SEVEN_DAYS_IMPORT_CALENDAR_EVENTS", true
                ) : false;

        // This local copy is what the query uses; the field with the same name, read in
        // loadEvents, keeps the value loaded in onCreate.
        boolean showCompletes = settingsPreferences.getBoolean(
                "SHOW_COMPLETES", false);

        // Tasks and events are fetched for the whole range in one pass each, then bucketed per day
        // below.
        List tasks30Days = CalendarEvents.getAgendaItems(context, rangeStart.getTimeInMillis(),
                rangeEnd.getTimeInMillis(), storeId, showCompletes);



        List officeItems30Days = new ArrayList();
        if (importCalendarEvent) {
            officeItems30Days = CalendarEvents
                    .getScheduleItems(context, rangeStart, rangeEnd, contactsPermissionGranted);
        }

        List taskList = new ArrayList();

        taskList.addAll(tasks30Days);
        taskList.addAll(officeItems30Days);

        // Events and tasks are sorted together so that each day's rows appear in one merged order.
        List sorted = TaskUtils.sortTasks(taskList, "d", false);

        temp = Calendar.getInstance();
        temp.setTimeInMillis(rangeStart.getTimeInMillis());

        // k is the index that the next added row will have in data. It must grow with every add,
        // or the positions map would point at the wrong rows.
        int k = 0;
        // The loop counts days from rangeStart using dayCount, not rangeEnd.
        for (i = 0; i < dayCount; i++) {

            Task2 header = new Task2();
            String title = TaskUtils.formatDayMonth(temp.getTimeInMillis());
            String remoteId = null;


            Date date = new Date();
            date.setTime(temp.getTimeInMillis());

            // Today and tomorrow get a label before the date; every other day keeps the plain date
            // and gets a day-count suffix stored through setRemoteId instead.
            if (TaskUtils.isTomorrow(date)) {
                title = this.context.getString(R.string.label_tomorrow) + " • " + title;
            } else if (!TaskUtils.isToday(date)) {
                // Counted from the current time to this header day by
                // TaskUtils.getInclusiveDayCount and placed into the suffix text between two
                // string resources.
                int daysUntil = TaskUtils.getInclusiveDayCount(
                        System.currentTimeMillis(), temp.getTimeInMillis()
                );

                remoteId = " " + this.context
                        .getString(R.string.remote_id) + " " + daysUntil + " " + this.context
                        .getString(R.string.days)
                        .toLowerCase();

            } else {
                title = this.context.getString(R.string.label_today) + " • " + title;
            }

            header.setTitle(title);
            // Headers carry sequence 4, which the scroll listener uses to find them, and their
            // reminder time is the day's midnight, which gives the day's date.
            header.setCategoryId(-1);
            header.setSequence(4);
            header.setReminderTime(temp.getTimeInMillis());

            if (remoteId != null) {
                header.setRemoteId(remoteId);
            }


            data.add(header);

            // The key is the year and the day of year joined with a dash; clickDayCell2 builds its
            // key the same way, so the two must change together.
            // The value is k, the header's index in data.
            positions.put(temp.get(Calendar.YEAR) + "-" + temp.get(Calendar.DAY_OF_YEAR), k);

            k++;
            boolean dayIsFilled = false;
            // Every day scans the whole sorted list, so build time grows with days times items; an
            // item whose reminder time falls outside every built day is never added.
            for (Object obj : sorted) {

                Task2 task2 = (Task2) obj;
                if (TaskUtils.isSameDay(temp.getTimeInMillis(), task2.getReminderTime())) {
                    dayIsFilled = true;
                    // Contact emails on items are dropped when READ_CONTACTS is not granted, even
                    // if contactsPermissionGranted was set earlier.
                    if (task2.getEmail() != null
                                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        //remove emails if no permission
                        task2.setEmail(null);
                    }

                    data.add(task2);
                    k++;
                }

            }

            // A day with no items gets one sequence 5 row carrying that day's time, so each day
            // shows at least one row below its header.
            if (!dayIsFilled) {
                Task2 space = new Task2();
                space.setSequence(5);

                space.setReminderTime(temp.getTimeInMillis());

                data.add(space);
                k++;
            }

            // Calendar handles month and year rollover, so the positions key stays correct across
            // a new year.
            temp.add(Calendar.DAY_OF_MONTH, 1);

        }

        // Sequence 6 marks the final row after the last day.
        Task2 end = new Task2();
        end.setSequence(6);
        data.add(end);

        // Posted on the same main-thread handler before loadEvents posts its result, so
        // dayPositions is already updated when items changes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dayPositions = positions;
            }
        });

        return data;
    }

    /**
     * Sets rangeStart to midnight of initialDate and rangeEnd to 23:59:59 of a later day that
     * depends on dayCount and initialDate's weekday. Callers: onResume with the current date, and
     * requestSync with the existing start after dayCount grows.
     */
    private void setAgendaRange(Calendar initialDate) {
        Calendar startCal;
        Calendar endCal;
        int difference;

        boolean sundayFirstDay = TaskUtils.isWeekStartSunday(this.context);

        startCal = Calendar.getInstance();
        startCal.setTimeInMillis(initialDate.getTimeInMillis());
        //set time to 00:00 on starting date
        startCal.set(Calendar.HOUR_OF_DAY, 00);
        startCal.set(Calendar.MINUTE, 00);
        startCal.set(Calendar.SECOND, 00);
        startCal.set(Calendar.MILLISECOND, 00);

        this.rangeStart = startCal;

        // end of range is dayCount days ahead, aligned to the week start
        endCal = Calendar.getInstance();
        endCal.setTimeInMillis(this.rangeStart.getTimeInMillis());


        int daysUntilEndMonth = 1;
        int dayOfWeek = startCal.get(Calendar.DAY_OF_WEEK);

        // Turns Calendar's Sunday=1..Saturday=7 into Monday=1..Sunday=7: Monday (2+5)%7+1 = 1,
        // Wednesday (4+5)%7+1 = 3, Sunday (1+5)%7+1 = 7.
        if (!sundayFirstDay) {
            dayOfWeek = dayOfWeek + 5;
            dayOfWeek = dayOfWeek % 7 + 1;
        }

        // Example: dayCount 84 and a Wednesday start with Monday weeks gives 84 - 3 = 81, so the
        // end is moved forward by 80 days.
        daysUntilEndMonth = dayCount - (dayOfWeek);

        // Only the time fields are set after this; MILLISECOND stays 0 from the copied midnight
        // start.
        endCal.add(Calendar.DATE, daysUntilEndMonth - 1);

        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);

        rangeEnd = endCal;

        TaskUtils.logDebug(
                "setAgendaRange: " + TaskUtils.formatDateMonthDay(rangeStart.getTimeInMillis())
                        + " - " + TaskUtils.formatDateMonthDay(rangeEnd.getTimeInMillis())
        );

    }

    /**
     * Called once, when the adapter is first created. It builds the swipe callback around the
     * presenter and wraps it in an ItemTouchHelper; refreshDecorations attaches it afterwards.
     */
    private void setupRecyclerView() {
        TaskUtils.logDebug("setupRecylerView()");

        recyclerView.setAdapter(presenter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new CompleteScheduleSwipeCallback(presenter, this);
        touchHelper = new ItemTouchHelper(adapter);

    }

    /**
     * Attaching again on each load is allowed: ItemTouchHelper ignores a second attach to the same
     * RecyclerView.
     */
    private void refreshDecorations(boolean dragEnabled) {
        // Enable drag and drop behavior on the adapter
        adapter.setDragEnabled(dragEnabled);

        touchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Moves every selected row to the picked date and marks it archived, saves and reschedules
     * each one, starts one sync per task, then reloads the list and refreshes notifications and
     * widgets. An empty or null selection does nothing.
     */
    @Override
    public void onDateSelected(int year, int month, int day, int mode) {
        if (selectedIds == null || selectedIds.size() <= 0) {

        } else {

            TaskDao dataSource = TaskDao.getInstance(context);
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            // Hour and minute are zeroed; seconds and milliseconds keep the values
            // Calendar.getInstance gave them.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);

            // selectedIds hold adapter positions, so they must be used before the reload below
            // replaces the rows.
            for (Integer i : (List<Integer>) selectedIds) {
                Task2 task = presenter.getItem(i);
                task.setReminderTime(calendar.getTimeInMillis());
                task.setArchived(true);
                dataSource.updateTask(task);
                ReminderScheduler.rescheduleTask(context, dataSource, task, false);
                // ENTITY_ID is the task's category id and TYPE is 1, the same pair of extras for
                // every task in the loop.
                Intent service = new Intent(context, TasksWebService.class);
                service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                service.putExtra("ENTITY_ID", task.getCategoryId());
                service.putExtra("TYPE", 1);
                TasksWebService.startSync(context, service);
            }

            onTasksChanged();
            TaskNotifications.showTodayNotification(context);
            WidgetRefresher.broadcastRefreshLists(context);

            TaskUtils.refreshWidgets(context);

            // A fresh list clears the selection so the next date pick does not move the same rows
            // again.
            selectedIds = new ArrayList<>();
        }
    }

    /**
     * A long press starts the contextual action mode if none is running, then toggles the row;
     * returning true consumes the event.
     */
    @Override
    public boolean onItemLongClick(int position) {
        if (actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }

        toggleSelection2(position);
        return true;

    }

    /**
     * Does nothing until a sheet has been supplied through setBottomSheet or created by the add
     * button.
     */
    @Override
    public void showAddTaskSheet() {

        if (addTaskSheet != null) {
            addTaskSheet.show(getFragmentManager(), "add_task_sheet");
        }
    }

    /**
     * Only ever enables pull-to-refresh, and only for a positive account id with export turned on;
     * disabling happens in onCreateView and disableRefresh.
     */
    @Override
    public void updateSyncState() {
        int storeId = preferences2.getInt("CURRENT_ACCOUNT_ID", -1);
        boolean exportTasks = preferences2.getBoolean("GTASKS_EXPORT", false);

        if (storeId > 0 && exportTasks) {
            swipeRefresh.setEnabled(true);
        }
    }

    /**
     * Outside action mode a click is consumed without any change here.
     */
    @Override
    public boolean onItemClick(int position) {
        if (actionMode != null) {
            toggleSelection2(position);
        }
        return true;
    }

    /**
     * Scrolls the list so the header for the given year and day of year is near the top. The key
     * format must match the one built in buildAgendaItems, e.g. 2 Feb of any year gives
     * "<year>-33".
     */
    public void clickDayCell2(int year, int yearDay) {
        int position;

        String key = year + "-" + yearDay;
        TaskUtils.logDebug("clickDayCell(" + key + ")");

        Calendar day = Calendar.getInstance();
        day.set(Calendar.YEAR, year);
        day.set(Calendar.DAY_OF_YEAR, yearDay);

        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView
                .getLayoutManager();

        // Any scroll-triggered extension is treated as finished once a day is chosen.
        if (scrollingToDay) {
            scrollingToDay = false;
        }

        if (dayPositions.containsKey(key)) {
            position = (int) dayPositions.get(key);
            TaskUtils.logDebug("Scrolling to position: " + position);

            // Posted so the scroll runs after pending layout work, when the position already
            // exists in the adapter.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    layoutManager.scrollToPositionWithOffset(position, 1);

                }
            });
        } else {
            // Days before the range jump to the top row; days after the range, or not yet built,
            // leave the list where it is.
            if (TaskUtils.isOnOrBefore(day.getTimeInMillis(), rangeStart.getTimeInMillis())) {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        layoutManager.scrollToPositionWithOffset(0, 1);

                    }
                });
            }
        }

    }

    /**
     * Every reload path in this class ends here and starts a full background rebuild.
     */
    @Override
    public void refreshList() {

        loadEvents();

    }

    @Override
    public void disableRefresh() {
        swipeRefresh.setEnabled(false);
    }

    /**
     * Ends action mode when one is running, and always clears the adapter selection.
     */
    @Override
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
        presenter.clearSelection();

    }

    @Override
    public void setReorderable(boolean isSyncing) {

    }

    /**
     * Moves the selected rows to the chosen list, unless the list's id equals viewMode.
     */
    @Override
    public void onListSelected(TaskList2 taskList) {
        if (selectedIds != null && selectedIds.size() > 0) {
            if (taskList.getId() != viewMode) {
                presenter.commitChanges(taskList, selectedIds);
            }
        }

    }

    @Override
    public void refreshProgress() {

    }

    /**
     * Saves the scroll position before reloading so the next load can restore it instead of
     * jumping to the top.
     */
    @Override
    public void onTasksChanged() {

        saveScrollPosition(recyclerView);
        refreshList();

    }

    @Override
    public void onEditClosed() {

    }

    /**
     * Refills the dot row of every day cell from items. For each cell key (epoch millis) it clears
     * the container, then adds one 8dp circle per matching row; cal only serves as a Calendar to
     * clone.
     */
    public void drawDayMarkers(Calendar cal) {
        ColorFilter filter;

        int color;
        Drawable icon;

        if (!isAdded()) {
            return;
        }

        if (items == null) {
            return;
        }

        // The clone keeps the caller's Calendar unchanged while this copy's time is set to each
        // cell key in turn.
        Calendar indicatorStart = (Calendar) cal.clone();

        LayoutInflater inflater = activity.getLayoutInflater();

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.themeColor, typedValue, true);
        int themeColor = typedValue.data;

        // 8dp at a display density of 2.0 gives 16 pixels, used for both the dot's width and
        // height.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources()
                        .getDisplayMetrics()
        );
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(pixels, pixels);
        // setMargins takes pixels, so this gap is 3 pixels at any density.
        param.setMargins(3, 0, 0, 0);

        // With no day cells yet, nothing is drawn; setDayCells must run before the dots can
        // appear.
        if (dayCells != null) {
            Iterator it = dayCells.keySet().iterator();
            while (it.hasNext()) {
                Object key = it.next();
                indicatorStart.setTimeInMillis((Long) key);

                LinearLayout cell = (LinearLayout) dayCells.get(key);
                cell = cell.findViewById(R.id.day_tasks);
                cell.removeAllViews();

                // Rows default to grey. Sequence 0 rows match on reminder time and use the theme
                // color or their list's non-zero color; sequence 1 rows match on reminder time and
                // use getDetails().getCount() as the color; sequence 2 rows match on modified time
                // and are colored like sequence 0. Other sequences add no dot.
                for (Object obj : items) {
                    Task2 task = (Task2) obj;
                    color = Color.parseColor("#cccccc");

                    if (task.getSequence() == 0 && TaskUtils.isSameDay(task.getReminderTime(),
                            indicatorStart.getTimeInMillis()
                    )) {
                        //task due date
                        if (task.getTaskList() != null) {
                            if (task.getTaskList().usesThemeColor()) {
                                color = themeColor;
                            } else {
                                if (task.getTaskList().getColor() != 0) {
                                    color = task.getTaskList().getColor();
                                }
                            }
                        }

                        // A new drawable is loaded for each dot so each one gets its own color
                        // filter.
                        icon = ResourcesCompat.getDrawable(getResources(), R.drawable.circle, null);
                        filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        icon.setColorFilter(filter);

                        LinearLayout dot = (LinearLayout) inflater
                                .inflate(R.layout.day_tasks_indicator, null);
                        dot.setBackground(icon);
                        cell.addView(dot, param);

                    } else if (task.getSequence() == 1 && TaskUtils.isSameDay(task.getReminderTime(),
                            indicatorStart.getTimeInMillis()
                    )) {
                        //event

                        color = task.getDetails().getCount();
                        icon = ResourcesCompat.getDrawable(getResources(), R.drawable.circle, null);
                        filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        icon.setColorFilter(filter);

                        LinearLayout dot = (LinearLayout) inflater
                                .inflate(R.layout.day_tasks_indicator, null);
                        dot.setBackground(icon);
                        cell.addView(dot, param);

                    } else if (task.getSequence() == 2 && TaskUtils.isSameDay(task.getModifiedAt(),
                            indicatorStart.getTimeInMillis()
                    )) {

                        if (task.getTaskList() != null) {
                            if (task.getTaskList().usesThemeColor()) {
                                color = themeColor;
                            } else {
                                if (task.getTaskList().getColor() != 0) {
                                    color = task.getTaskList().getColor();
                                }
                            }
                        }

                        icon = ResourcesCompat.getDrawable(getResources(), R.drawable.circle, null);
                        filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        icon.setColorFilter(filter);

                        LinearLayout dot = (LinearLayout) inflater
                                .inflate(R.layout.day_tasks_indicator, null);
                        dot.setBackground(icon);
                        cell.addView(dot, param);
                    }
                }
            }
        }
    }

    @Override
    public void dismissSheet() {
        if (addTaskSheet != null) {
            addTaskSheet.dismiss();
        }
    }

    /**
     * Widens the range: dayCount grows by days, rangeEnd is recomputed from the unchanged
     * rangeStart, and the list reloads with its scroll position saved. The result of isProUser is
     * not used.
     */
    @Override
    public void requestSync(int days) {
        TaskUtils.logDebug("update: " + days + " days");

        TaskUtils.isProUser(context);

        dayCount += days;
        setAgendaRange(rangeStart);
        onTasksChanged();
    }

    /**
     * The cast assumes every sheet passed in is an EditTaskBottomSheet.
     */
    @Override
    public void setBottomSheet(BottomSheetDialogFragment sheet) {
        addTaskSheet = (EditTaskBottomSheet) sheet;
    }

    /**
     * Called by code outside this class to supply the per-day views that drawDayMarkers fills.
     */
    public void setDayCells(Map files) {
        dayCells = files;
    }

    /**
     * Queues the repeating-task update once: after the flag is stored, later creations skip it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        //repeating tasks update check
        boolean updatedRepeatingTasks = preferences2.getBoolean(
                "UPDATED_REPEATING_COMPLETES", false
        );

        if (!updatedRepeatingTasks) {
            Intent service = new Intent(context, RepeatingTaskService.class);
            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.putExtra("TYPE", 2);
            RepeatingTaskService.enqueue(context, service);

            SharedPreferences.Editor editor = preferences2.edit();
            editor.putBoolean("UPDATED_REPEATING_COMPLETES", true);
            editor.commit();
        }

    }

    /**
     * activity and context are set here, before onCreate, which needs both.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.activity = getActivity();
        this.context = context;

    }

    /**
     * Reads the tablet flag from the arguments or else from the host, registers this fragment as
     * every listener, and loads the settings the first load depends on. It relies on onAttach
     * having set activity and context.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TaskUtils.logDebug("DurationFragment.onCreate");

        if (getArguments() != null) {
            isTablet = getArguments().getBoolean("IS_TABLET", false);
        }

        //check if we've passed the tablet bool,
        //if not get from the host if it's available
        host = (ItemClickListener) activity;

        // The host is asked only when the arguments did not already say tablet.
        if (!isTablet) {
            if (host != null) {
                isTablet = host.isTwoPane();
            }
        }

        if (isTablet) {
            setToolbarTitle(R.string.tasks_label);
        }

        //set listeners to current activity
        agendaListener = this;
        itemListener = this;
        dayListener = this;
        actionListener = this;
        dateListener = this;
        listOptions = this;

        layoutInflater = activity.getLayoutInflater();

        preferences2 = TaskUtils.getSettingsPreferences(context);

        importCalendarEvents = preferences2.getBoolean(
                "SEVEN_DAYS_IMPORT_CALENDAR_EVENTS", true
        );

        showCompletes = preferences2.getBoolean("SHOW_COMPLETES", false);

        // Default agenda length is 12 weeks, 84 days.
        dayCount = preferences2.getInt("AGENDA_WIDGET_LENGTH", 12 * 7);

        // The host must be set here; a null host would fail on this call.
        billingManager = host.getPurchaseManager();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_agenda_list, menu);

        //settings handled in parent fragment
        MenuItem settings = menu.findItem(R.id.action_settings);
        MenuItem help = menu.findItem(R.id.action_help);
        MenuItem icons = menu.findItem(R.id.action_icon_guider);

        if (settings != null) {
            settings.setVisible(false);
        }
        if (help != null) {
            help.setVisible(false);
        }
        if (icons != null) {
            icons.setVisible(false);
        }

        // Adding a calendar event stays available whatever the import setting is.
        MenuItem alwaysShown = menu.findItem(R.id.add_event);
        alwaysShown.setVisible(true);

        preferences2.getInt("CURRENT_ACCOUNT_ID", -1);

        //refresh items based on preferences
        if (activity != null) {

            // Choosing which calendars to show is offered only while import is on.
            MenuItem calendarEvents = menu.findItem(R.id.action_show_office_calendar_events);
            if (importCalendarEvents) {
                calendarEvents.setVisible(true);
            } else {
                calendarEvents.setVisible(false);
            }

            // These local MenuItems hide the boolean field of the same name, so the test below
            // uses this.importCalendarEvents; the import and hide items are always shown one at a
            // time.
            MenuItem importCalendarEvents = menu.findItem(R.id.action_import_calendar_events);
            MenuItem hideCalendarEvents = menu.findItem(R.id.action_hide_office_calendar_events);
            if (this.importCalendarEvents) {
                hideCalendarEvents.setVisible(true);
                importCalendarEvents.setVisible(false);
            } else {
                hideCalendarEvents.setVisible(false);
                importCalendarEvents.setVisible(true);
            }

        }

        settings = menu.findItem(R.id.action_search);
        settings.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the agenda, sets up pull-to-refresh, the week pager and the scroll listener that
     * keeps the pager in step with the list and widens the range near its end.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState
    ) {

        rootView = inflater.inflate(R.layout.fragment_agenda, container, false);

        loadingView = rootView.findViewById(R.id.loading_view);
        layoutInflater = inflater;
        emptyView = rootView.findViewById(R.id.emptyText);
        recyclerView = rootView.findViewById(R.id.recyclerview);

        LinearLayoutManager llm = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(llm);

        // SwipeRefreshLayout
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((DrawerActivity) activity).syncNow(true);
            }
        });

        int storeId = preferences2.getInt("CURRENT_ACCOUNT_ID", -1);
        boolean exportTasks = preferences2.getBoolean("GTASKS_EXPORT", false);

        // Refresh is off for a negative account id or with export off; account id 0 with export on
        // leaves it enabled here.
        if (storeId < 0) {
            // no account or is local so disable refresh
            swipeRefresh.setEnabled(false);

        } else if (!exportTasks) {
            //refresh is off
            swipeRefresh.setEnabled(false);
        }

        // The pager adapter is handed this fragment; each selected page is turned into a day
        // scroll through clickDayCell2.
        dayPager = rootView.findViewById(R.id.month_pager);
        pagerAdapter = new DayPagerAdapter(this);
        dayPager.setAdapter(pagerAdapter);
        // Starts from the current week's first day (Sunday or Monday by setting) and moves forward
        // by position weeks before scrolling the list to that day.
        dayPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Handle page changes here

                Calendar cal = Calendar.getInstance();

                if (TaskUtils.isWeekStartSunday(context)) {
                    cal.set(Calendar.DAY_OF_WEEK, 1);
                } else {
                    cal.set(Calendar.DAY_OF_WEEK, 2);
                }

                int mod = position;
                cal.add(Calendar.WEEK_OF_YEAR, mod);

                TaskUtils.logDebug("Swipe grid to position: " + mod);
                TaskUtils.logDebug("click on day:" + TaskUtils.formatDateMonthDay(cal
                        .getTimeInMillis()));

                clickDayCell2(cal.get(Calendar.YEAR), cal.get(Calendar.DAY_OF_YEAR));

            }
        });

        // Starts on the centre page without animation; save is turned off, so restoring the page
        // is left to savedPage in onResume.
        dayPager.setCurrentItem(pagerAdapter.getCenterPosition(), false);
        dayPager.setSaveEnabled(false);

        // Acts only when the first visible row is a day header (sequence 4): it may widen the
        // range, move the pager to that week, or send the pager back to the centre page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visiblePosition = ((LinearLayoutManager) recyclerView
                        .getLayoutManager()).findFirstVisibleItemPosition();
                if (visiblePosition >= 0) {
                    // Guards against a scroll event arriving while items is null or shorter than
                    // the adapter.
                    if (items != null && visiblePosition + 1 <= items.size()) {
                        Task2 task = (Task2) items.get(visiblePosition);
                        if (task.getSequence() == 4) {

                            Calendar header = Calendar.getInstance();
                            header.setTimeInMillis(task.getReminderTime());

                            //load more items as we scroll
                            int days = TaskUtils.getInclusiveDayCount(
                                    header.getTimeInMillis(), rangeEnd.getTimeInMillis()
                            );

                            // Example: with rangeEnd on day 84, a header whose inclusive count to
                            // the end is 14 or fewer adds 84 more days; each later scroll event
                            // repeats the check on the visible header.
                            if (days <= 14) {
                                //load again when we are 2 weeks away from end
                                TaskUtils.logDebug(
                                        "Adding 7 days to agenda on scroll: " + TaskUtils
                                                .formatDateMonthDay(
                                                        header.getTimeInMillis()
                                                )
                                );
                                scrollingToDay = true;
                                saveScrollPosition(AgendaFragment.this.recyclerView);
                                // Saving first lets the reload restore this spot instead of
                                // jumping to the top.
                                requestSync(12 * 7);
                            }

                            // Only a header on the locale's first day of the week moves the pager,
                            // so it changes once per week scrolled.
                            if (header.get(Calendar.DAY_OF_WEEK) == header.getFirstDayOfWeek()) {

                                // sync the agenda to highlight current day anytime we see a new week header

                                Calendar firstDayOfWeek = Calendar.getInstance();
                                firstDayOfWeek.set(
                                        Calendar.DAY_OF_WEEK, firstDayOfWeek
                                        .getFirstDayOfWeek()
                                );

                                //set both dates to 00 for accuracy in calculations
                                firstDayOfWeek.set(Calendar.HOUR_OF_DAY, 0);
                                firstDayOfWeek.set(Calendar.MINUTE, 0);
                                firstDayOfWeek.set(Calendar.SECOND, 0);
                                firstDayOfWeek.set(Calendar.MILLISECOND, 0);

                                header.set(Calendar.HOUR_OF_DAY, 0);
                                header.set(Calendar.MINUTE, 0);
                                header.set(Calendar.SECOND, 0);
                                header.set(Calendar.MILLISECOND, 0);

                                // Both dates sit at midnight, so the whole-day difference divides
                                // cleanly: a header 14 days after this week's start gives 2 weeks
                                // and the page centre + 2.
                                long offset = header.getTimeInMillis() - firstDayOfWeek
                                        .getTimeInMillis();
                                long diffDays = TimeUnit.DAYS.convert(
                                        offset, TimeUnit.MILLISECONDS
                                );
                                long weeks = diffDays / 7;

                                dayPager
                                        .setCurrentItem(
                                                pagerAdapter.getCenterPosition() + (int) weeks,
                                                true
                                        );
                            }

                            // Reaching the first day of the range resets the pager to the centre
                            // page.
                            if (rangeStart != null && TaskUtils
                                    .isSameDay(header.getTimeInMillis(), rangeStart.getTimeInMillis()
                                    )) {

                                // back to the centre page when the first day of the range is visible

                                dayPager.setCurrentItem(pagerAdapter.getCenterPosition(), true);
                            }
                        }

                    }
                }
            }
        });

        return rootView;
    }

    /**
     * The receiver is removed only if onResume registered it, and the executor is stopped; a load
     * requested after this would be rejected.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // to avoid memory leak (when closing app)
        if (receiverRegistered) {
            context.unregisterReceiver(calendarChangeReceiver);
        }
        executor.shutdown();
    }

    /**
     * Handles the agenda menu; unknown ids go to the parent fragment.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id;
        SharedPreferences.Editor editor = this.preferences2.edit();

        id = item.getItemId();

        switch (id) {
            // Opens the system event editor; the catch covers devices with no app for
            // ACTION_INSERT.
            case R.id.add_event:
                Intent intent = new Intent(Intent.ACTION_INSERT)
                        .setData(CalendarContract.Events.CONTENT_URI).putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {

                    if (context != null) {
                        //no calendar app
                        Toast.makeText(
                                context, "No Calendar app available, please install a calendar app",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
                return true;

            // Stores the import preference, rebuilds the menu, then checks permission with
            // fromPrefs true, which can show the explanation dialog before loading.
            case R.id.action_import_calendar_events:
                this.importCalendarEvents = true;

                //store preference
                editor.putBoolean("SEVEN_DAYS_IMPORT_CALENDAR_EVENTS", true);
                editor.commit();

                this.activity.invalidateOptionsMenu();

                checkCalendarPermission(this.importCalendarEvents);

                WidgetRefresher.broadcastRefreshLists(context);

                return true;

            // Removes any earlier dialog fragment with the same tag before showing a new one, so
            // repeated taps show a single calendar picker.
            case R.id.action_show_office_calendar_events:

                if(isAdded() && (activity != null)){
                    FragmentTransaction ft
                            = getFragmentManager()
                            .beginTransaction();

                    Fragment prev
                            = getFragmentManager()
                            .findFragmentByTag("dialog");

                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    CalendarSelectionDialog
                            .createWithWeekListener(this).show(ft, "dialog");
                }


                return true;

            // Stores the preference off; checkCalendarPermission still runs and reloads, and with
            // the preference off the build reads no events.
            case R.id.action_hide_office_calendar_events:
                this.importCalendarEvents = false;

                //store preference
                editor.putBoolean("SEVEN_DAYS_IMPORT_CALENDAR_EVENTS", false);
                editor.commit();

                this.activity.invalidateOptionsMenu();

                checkCalendarPermission(this.importCalendarEvents);

                WidgetRefresher.broadcastRefreshLists(context);
                return true;

            // The progress dialog stays up until calendarChangeReceiver gets a refresh broadcast;
            // the service gets the current range bounds.
            case R.id.action_delete_completed:

                if (activity != null) {

                    //show dialog
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage("Deleting tasks..");
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();
                    Intent service = new Intent(context, DeleteCompletedService.class);
                    service.putExtra("LIST_ID", -11);
                    service.putExtra("AGENDA_START", rangeStart.getTimeInMillis());
                    service.putExtra("AGENDA_END", rangeEnd.getTimeInMillis());
                    service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    DeleteCompletedService.enqueue(context, service);
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves the list position and the pager page so onResume and the next load can restore them.
     */
    @Override
    public void onPause() {
        super.onPause();
        //save current position
        saveScrollPosition(recyclerView);

        savedPage = dayPager.getCurrentItem();

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only code 1001 is handled here. A granted READ_CALENDAR turns events on; a denial leaves the
     * flag as it was. The agenda reloads and widgets refresh either way.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions,
            int[] grantResults
    ) {
        switch (requestCode) {
            case 1001:
                // permissions and grantResults are parallel arrays, matched by index.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];

                    if (permission.equals(Manifest.permission.READ_CALENDAR)) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            calendarPermissionGranted = true;
                        }
                    }
                }

                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    contactsPermissionGranted = true;
                }

                loadEvents();

                //refresh the widget
                WidgetRefresher.broadcastRefreshLists(context);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Sets the range on the first resume only, loads (through the permission check when import is
     * on), registers the refresh receiver once, wires the shared add button to this fragment and
     * restores the saved pager page.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Later resumes keep the existing, possibly widened, range.
        if (this.rangeStart == null && this.rangeEnd == null) {
            setAgendaRange(Calendar.getInstance());
        }

        boolean importCalendarEvents = this.importCalendarEvents;

        if(importCalendarEvents){
            checkCalendarPermission(importCalendarEvents);
        } else {
            loadEvents();
        }

        if (isTablet) {
            setToolbarTitle(R.string.tasks_label);
        } else {
            setToolbarTitle(R.string.title_agenda);
        }

        // Registered once per fragment instance and unregistered only in onDestroy, so broadcasts
        // keep arriving while paused.
        if (!receiverRegistered) {
            WidgetRefresher.registerRefreshContentReceiver(context, calendarChangeReceiver);
            receiverRegistered = true;
        }

        //set up an add click listener to show the bottom sheet to add a task
        DrawerActivity activity = (DrawerActivity) getActivity();

        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        AgendaFragment self = this;

        // Each tap creates a new sheet for the current viewMode and keeps it in addTaskSheet for
        // dismissSheet and showAddTaskSheet.
        activity.getAddButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logic to show the bottom sheet

                addTaskSheet = EditTaskBottomSheet.newTaskForListInstance(viewMode, (AttachSource) self, isTablet);
                addTaskSheet.show(fragmentManager, "add_task_sheet");
            }
        });

        // A page saved in onPause overrides the centre page chosen in onCreateView.
        if(savedPage >= 0){
            dayPager.setCurrentItem(savedPage);
        }

        TaskUtils.logDebug("Start Cal: " + TaskUtils.formatDateMonthDay(this.rangeStart.getTimeInMillis()));

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Hides the empty text until the first load has counted the items.
     */
    private void initializeViews() {
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the loading view over the list.
     */
    private void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState
    ) {
        super.onViewCreated(view, savedInstanceState);

        // The empty text and the loading view both start hidden; loadEvents sets the empty text's
        // state after each build.
        initializeViews();
        setLoading(false);

    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {

    }

}
