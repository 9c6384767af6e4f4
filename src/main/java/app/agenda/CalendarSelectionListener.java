/*
 * Shows an agenda of tasks, plus device calendar events when permitted, for one date range, and
 * hands per-day item counts to a paged calendar view. The range lives in startDate and endDate:
 * onResume sets it through updateDateRange or restores it from the activity intent, paging and
 * onDateSelected shift it, and onPause, onStop and onSaveInstanceState store it. Every reload
 * starts a new AgendaLoadTask. Its background step, loadAgendaItems, rebuilds the date-grouped
 * list and the itemCounts and positionMap maps, and its UI-thread step feeds the list adapter and
 * the calendar view. The sync receiver and the calendar-permission flow both end in such a reload.
 */
package app.agenda;

import listeners.DateSelectedListener;
import listeners.ListActionCallbacks;
import listeners.ListOptions;
import host.ItemClickListener;
import calendar.AgendaPagerAdapter;
import calendar.CalendarEvents;
import app.tasks.db.Task2;
import app.tasks.ui.AbstractTaskListFragment;
import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;
import app.dialog.TaskDateDialogFragment;
import app.ui.TaskListAdapter2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.taltano.tasks.R;
import com.taltano.tasks.calendar.CalendarView;
import com.taltano.tasks.calendar.CalendarViewPager;
import com.taltano.tasks.service.DeleteCompletedService;
import com.taltano.tasks.service.RepeatingTaskService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as its own ListActionCallbacks and DateSelectedListener. onCreate passes this into the list
 * adapter's listener fields, and the date picker reports back to onDateSelected.
 */
@SuppressLint({"ValidFragment", "NewApi"})
public class CalendarSelectionListener extends AbstractTaskListFragment
        implements ListActionCallbacks,
                DateSelectedListener {
    // Taken from the "mIsTablet" argument first, then from the host activity. It picks the default
    // agenda length in onResume and is passed to the pager adapter, the list adapter and the date
    // dialog.
    private boolean isTablet = false;
    private Calendar startDate;
    private Calendar endDate;
    private View rootView;
    private boolean importCalendarEvents;
    private ProgressDialog loadingDialog;
    private RecyclerView agendaList;
    private TaskListAdapter2 itemAdapter;
    private boolean darkTheme;
    private List agendaItems;
    private ListOptions itemListener;
    private ListActionCallbacks refreshListener;
    private boolean calendarPermissionGranted;
    private boolean contactsPermissionGranted;
    // Stays false until the first load has asked the calendar view to scroll to its initial
    // position. Later loads restore the saved list scroll instead.
    private boolean initialScrollDone = false;
    // Keyed by day index counted from startDate, where index 0 is startDate's day. Each value is
    // the ItemCount for that day. loadAgendaItems replaces the whole map on every load.
    private ConcurrentHashMap itemCounts = new ConcurrentHashMap();
    // Maps an ISO date string, from TaskUtils.formatIsoDate, to the list index of that day's
    // header row in agendaItems. It is rebuilt on every load and handed to the calendar view.
    private Map positionMap = new HashMap<String, Integer>();
    private CalendarViewPager pager;
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private AgendaPagerAdapter calendarAdapter;
    private LayoutInflater inflater;
    // Holds the last state given to the pager's state callback. When the page callback reports
    // position 0, a value of 0 steps the range back and a value of 2 steps it forward.
    private int pagerScrollState = 1;
    // Length of the non-monthly agenda range in days. onResume overwrites it with AGENDA_LENGTH
    // weeks times 7, using a default of 2 weeks on tablets and 3 on phones, so 14 or 21 days.
    private int agendaLength = 7 * 3;
    private boolean monthlyView = false;
    private boolean stateFlag = false;
    // Registered once in onResume and unregistered in onDestroy. It closes the progress dialog
    // opened by the delete-completed action, then reloads unless the broadcast carries LISTS_ONLY
    // set to true.
    protected BroadcastReceiver syncReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // don't refresh tasks when only lists were synced
                    if (!intent.getBooleanExtra("LISTS_ONLY", false)) {
                        // The scroll position is saved before the reload so that showLoadedItems
                        // can put the list back where it was.
                        saveScrollPosition(agendaList);
                        refreshList();
                    }
                }
            };
    // Stops onResume from registering syncReceiver a second time when the fragment resumes again.
    // onDestroy unregisters only when this flag is set.
    private boolean receiverRegistered = false;
    private int pendingScrollPosition = -1;

    // Requested together with request code 1001 from the permission dialog.
    // onRequestPermissionsResult only reads the READ_CALENDAR and READ_CONTACTS results.
    private static final String[] CALENDAR_PERMISSIONS =
            new String[] {
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the range saved by onSaveInstanceState. If a key is missing, Bundle.getLong
        // returns 0, so that calendar is set to the epoch.
        if (savedInstanceState != null) {
            long start = savedInstanceState.getLong("START_DATE");
            startDate = Calendar.getInstance();
            startDate.setTimeInMillis(start);

            long end = savedInstanceState.getLong("END_DATE");
            endDate = Calendar.getInstance();
            endDate.setTimeInMillis(end);
        }
        setHasOptionsMenu(true);

        new t3.c_2(m3.d_2.h(), false, true);

        // Depends on onAttach having set context. The import flag is read here so that the options
        // menu can use it before onResume runs.
        SharedPreferences prefs = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        if (activity != null) {
            importCalendarEvents = prefs.getBoolean("IMPORT_CALENDAR_EVENTS", true);
        }
        // one-time update of completed repeating tasks
        boolean updatedRepeatingCompletes =
                prefs.getBoolean("UPDATED_REPEATING_COMPLETES", false);
        // Runs once per install. The service is queued with TYPE 2, and the flag is then stored so
        // that later launches skip it.
        if (!updatedRepeatingCompletes) {
            Intent service = new Intent(context, RepeatingTaskService.class);
            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.putExtra("TYPE", 2);
            RepeatingTaskService.enqueue(context, service);

            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("UPDATED_REPEATING_COMPLETES", true);
            // commit writes synchronously, so the flag is stored before the fragment continues.
            edit.commit();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // determine if tablet or phone
        if (getArguments() != null) {
            isTablet = getArguments().getBoolean("mIsTablet", false);
        }
        // When the argument doesn't say tablet, the host activity is asked. The cast requires the
        // activity to implement ItemClickListener, or it throws ClassCastException.
        if (!isTablet) {
            final ItemClickListener host = (ItemClickListener) this.activity;
            if (host != null) {
                isTablet = host.isTablet();
            }
        }

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null && isTablet && activity.P() != null) {
            activity.P().y("Taskary");
        }
        // Both listeners are this fragment. They are handed to TaskListAdapter2 when
        // showLoadedItems first builds the adapter.
        itemListener = this;
        refreshListener = this;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_calendar, menu);

        MenuItem menuSortBy = menu.findItem(R.id.action_sortby);
        MenuItem menuNewList = menu.findItem(R.id.action_add_list);
        MenuItem menuSort = menu.findItem(R.id.action_sort);
        if (menuSortBy != null) {
            menuSortBy.setVisible(false);
        }
        if (menuNewList != null) {
            menuNewList.setVisible(false);
        }
        if (menuSort != null) {
            menuSort.setVisible(false);
        }
        // The fragment_calendar menu must define action_new and action_import_calendar_events,
        // because both are used without a null check.
        MenuItem menuAdd = menu.findItem(R.id.action_new);
        menuAdd.setVisible(true);

        SharedPreferences prefs = this.activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        int currentAccountId = prefs.getInt("CURRENT_ACCOUNT_ID", -1);

        if (activity != null) {
            MenuItem menuItemImportCalendarEvents =
                    menu.findItem(R.id.action_import_calendar_events);
            // The import item shows only when calendar import is enabled and an account is
            // selected, meaning the stored id is positive. A missing id reads as -1 and hides the
            // item.
            if (importCalendarEvents && currentAccountId > 0) {
                menuItemImportCalendarEvents.setVisible(true);
            } else {
                menuItemImportCalendarEvents.setVisible(false);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        // Only finds and keeps the views. The pager adapter and the list contents are set up
        // later, in onResume and in the load task.
        rootView = inflater.inflate(R.layout.fragment_calendar_span, container, false);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.emptyLayout);

        this.inflater = inflater;

        emptyText = (TextView) rootView.findViewById(R.id.emptyText);

        agendaList = (RecyclerView) rootView.findViewById(R.id.agendaList);
        agendaList.setLayoutManager(new LinearLayoutManager(activity));

        pager = (CalendarViewPager) rootView.findViewById(R.id.calendarPager);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            context.unregisterReceiver(syncReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The picked date comes back through onDateSelected, which moves the range until it
        // contains that date.
        if (id == R.id.action_date) {
            showDatePickerDialog();
            return true;
        }
        // Opens an external calendar's insert screen for a new busy event. If no app handles the
        // intent, a toast is shown instead of a crash.
        if (id == R.id.action_add) {
            Intent intent =
                    new Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                if (context != null) {
                    Toast.makeText(
                            context,
                            "No Calendar app available, please install a calendar app",
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            return true;
        }
        // Any dialog already shown under the "dialog" tag is swapped out for a new
        // CalendarSelectionDialog. The check guards against a detached fragment, where there is no
        // fragment manager to use.
        if (id == R.id.action_import_calendar_events) {
            if (isAdded() && activity != null) {
                FragmentTransaction ft = getFragmentManager().p();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.o(prev);
                }
                ft.g(null);

                CalendarSelectionDialog dialog =
                        CalendarSelectionDialog.createWithSelectionListener(this);
                dialog.show(ft, "dialog");
            }
            return true;
        }
        // The progress dialog stays up until syncReceiver gets a broadcast and dismisses it.
        // startDate and endDate must be set by then, which onResume ensures.
        if (id == R.id.action_delete_completed) {
            if (activity != null) {
                loadingDialog = new ProgressDialog(activity);
                loadingDialog.setMessage("Deleting tasks..");
                loadingDialog.setIndeterminate(true);
                loadingDialog.show();

                Intent service = new Intent(context, DeleteCompletedService.class);
                service.putExtra("LIST_ID", -11);
                // Limits the deletion to the agenda range currently on screen.
                service.putExtra("AGENDA_START", startDate.getTimeInMillis());
                service.putExtra("AGENDA_END", endDate.getTimeInMillis());
                service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DeleteCompletedService.enqueue(context, service);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Writes the range into the activity intent, where onResume reads it back. This keeps the
        // range across pauses that don't save instance state.
        if (startDate != null && endDate != null) {
            activity.getIntent().putExtra("START_DATE", startDate.getTimeInMillis());
            activity.getIntent().putExtra("END_DATE", endDate.getTimeInMillis());
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1001 matches the request made in showCalendarPermissionDialog. Grants only
        // ever set the two flags to true; a denial leaves them as they were.
        if (requestCode == 1001) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];
                if (permission.equals(Manifest.permission.READ_CALENDAR)
                        && result == PackageManager.PERMISSION_GRANTED) {
                    calendarPermissionGranted = true;
                }
                if (permission.equals(Manifest.permission.READ_CONTACTS)
                        && result == PackageManager.PERMISSION_GRANTED) {
                    contactsPermissionGranted = true;
                }
            }
            // Reloads whatever the outcome, so a denial still shows tasks, just without calendar
            // events.
            refreshList();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Order matters here. agendaLength and monthlyView are read first because updateDateRange
        // and the pager adapter both depend on them. The adapter is also created before any load,
        // because showLoadedItems reads calendarAdapter.getCalendarView().
        SharedPreferences prefs = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        // per tablet vs. smartphone
        if (isTablet) {
            // For example, AGENDA_LENGTH 3 gives 21 days. With the setting absent, a tablet gets
            // 14 days and a phone 21.
            this.agendaLength = prefs.getInt("AGENDA_LENGTH", 2) * 7;
        } else {
            this.agendaLength = prefs.getInt("AGENDA_LENGTH", 3) * 7;
        }
        monthlyView = prefs.getBoolean("AGENDA_MONTHLY", false);
        // Both stored values must be positive to be used. getLongExtra returns -1 when a key is
        // missing, so a half-stored range is ignored.
        if (activity.getIntent().getExtras() != null) {
            // restore dates passed through the activity intent
            long calendarStartDate = activity.getIntent().getLongExtra("START_DATE", -1);
            long calendarEndDate = activity.getIntent().getLongExtra("END_DATE", -1);
            if (calendarStartDate > 0 && calendarEndDate > 0) {
                Calendar startCal = Calendar.getInstance();
                startCal.setTimeInMillis(calendarStartDate);
                startDate = startCal;
                Calendar endCal = Calendar.getInstance();
                endCal.setTimeInMillis(calendarEndDate);
                endDate = endCal;
            }
        }
        // Sets the pager's anchor date. Without a range it is today, or the 1st of this month in
        // monthly view. With a range it is startDate, or in monthly view the 1st of endDate's
        // month, because a monthly startDate can fall in the previous month after week alignment.
        Calendar calendarParam = Calendar.getInstance();
        if (monthlyView) calendarParam.set(Calendar.DAY_OF_MONTH, 1);
        if (startDate != null) {
            if (monthlyView) {
                calendarParam.setTimeInMillis(endDate.getTimeInMillis());
                calendarParam.set(Calendar.DAY_OF_MONTH, 1);
            } else {
                calendarParam.setTimeInMillis(startDate.getTimeInMillis());
            }
        }
        new StringBuilder()
                .append("AgendaFragment.onResume() - start cal: ")
                .append(TaskUtils.formatDateMonthDay(calendarParam.getTimeInMillis()));
        // A new adapter is built on every resume so that it picks up the current length, view mode
        // and anchor date.
        calendarAdapter =
                new AgendaPagerAdapter(
                        inflater,
                        pager,
                        this.activity,
                        agendaList,
                        agendaLength,
                        calendarParam,
                        isTablet,
                        monthlyView);
        pager.setAdapter(calendarAdapter);
        // Item 1 is the centre page. Paging to either side and landing on position 0 triggers a
        // period change, and the pager is then put back on item 1.
        pager.setCurrentItem(1, false);
        pager.setOnPageChangeListener(
                new ViewPager.i_2() {
                    @Override
                    public void a(int pos, float pff, int pixelOffset) {}

                    @Override
                    public void b(int position) {
                        // Only position 0 reloads. It moves the range to the adapter's previous or
                        // next calendar according to pagerScrollState, recentres without
                        // animation, and starts a new load. Any other state value keeps the range
                        // and only reloads.
                        if (position == 0) {
                            // move to the previous or next period, then recenter the pager
                            if (pagerScrollState == 0) {
                                Calendar calendar = calendarAdapter.getPreviousCalendar();
                                updateDateRange(calendar);
                            } else {
                                if (pagerScrollState == 2) {
                                    Calendar calendar = calendarAdapter.getNextCalendar();
                                    updateDateRange(calendar);
                                }
                            }
                            pager.setCurrentItem(1, false);
                            pendingScrollPosition = -1;
                            new AgendaLoadTask().execute(new Context[] {context});
                        }
                    }

                    @Override
                    public void c(int state) {
                        // Stores each state value so the page callback can tell which way the
                        // change went.
                        pagerScrollState = state;
                    }
                });
        // On a first start with no stored range, the range is built from today, or from the 1st of
        // the month in monthly view.
        if (startDate == null && endDate == null) {
            Calendar start = Calendar.getInstance();
            if (monthlyView) start.set(Calendar.DAY_OF_MONTH, 1);
            updateDateRange(start);
        }
        saveScrollPosition(agendaList);

        // When import is enabled on Android M and later, READ_CALENDAR is checked at runtime. If
        // granted, events load, and contact details are added when READ_CONTACTS is also granted.
        // If a rationale is due, the list loads without events. Otherwise the explanation dialog
        // is shown, and the load then waits for its buttons or for the permission result. Below M,
        // both permissions come from the install and both flags are set.
        boolean importCalendarEvents = prefs.getBoolean("IMPORT_CALENDAR_EVENTS", true);
        if (importCalendarEvents) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (androidx.core.content.a_2.checkSelfPermission(
                        this.activity, Manifest.permission.READ_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED) {
                    calendarPermissionGranted = true;
                    if (androidx.core.content.a_2.checkSelfPermission(
                            this.activity, Manifest.permission.READ_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED) {
                        contactsPermissionGranted = true;
                    }
                    new AgendaLoadTask().execute(new Context[] {context});
                } else {
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this.activity, Manifest.permission.READ_CALENDAR)) {
                        // Loads without calendar events and doesn't prompt again.
                        calendarPermissionGranted = false;

                        new AgendaLoadTask().execute(new Context[] {context});
                    } else if (importCalendarEvents) {
                        // request calendar permission
                        showCalendarPermissionDialog();
                    } else {
                        // load without calendar events
                        calendarPermissionGranted = false;

                        new AgendaLoadTask().execute(new Context[] {context});
                    }
                }
            } else {
                // holding all permissions
                calendarPermissionGranted = true;
                contactsPermissionGranted = true;

                new AgendaLoadTask().execute(new Context[] {context});
            }
        } else {
            new AgendaLoadTask().execute(new Context[] {context});
        }

        final Activity activity = this.activity;
        final AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
        if (activity != null && isTablet) {
            appCompatActivity.P().y("Taskary");
        }

        // WidgetRefresher.register is called with syncReceiver, and the flag makes sure this
        // happens only once per fragment instance.
        if (!receiverRegistered) {
            WidgetRefresher.register(context, syncReceiver);
            receiverRegistered = true;
        }

        String currentThemeName = prefs.getString("CURRENT_THEME", "LIGHT");
        if (currentThemeName.equals("DARK")) {
            darkTheme = true;
        }
    }

    // Each bound is saved only when set. onActivityCreated reads them back under the same keys.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (startDate != null) {
            outState.putLong("START_DATE", startDate.getTimeInMillis());
        }
        if (endDate != null) {
            outState.putLong("END_DATE", endDate.getTimeInMillis());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (startDate != null && endDate != null) {
            activity.getIntent().putExtra("START_DATE", startDate.getTimeInMillis());
            activity.getIntent().putExtra("END_DATE", endDate.getTimeInMillis());
        }
    }

    @Override
    public void onViewHolderAttached(
            RecyclerView.D_2 item) {}

    @Override
    public void onLoadingChanged(boolean loading) {}

    @Override
    public boolean canDragItem(int tabId) {
        return false;
    }

    @Override
    public boolean canSwipeItem(int tabId) {
        return false;
    }

    @Override
    public void onAgendaChanged() {}

    @Override
    public void onDateSelected(int year, int month, int day, int tabId) {
        // Year, month and day come from the picker, while the time of day stays at the current
        // time. startDate, endDate and calendarAdapter must already be set by onResume. If the
        // date already falls inside the range, nothing changes.
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DAY_OF_MONTH, day);
        // shift the range by whole periods until it contains the selected date
        if (date.getTimeInMillis() > endDate.getTimeInMillis()) {
            // The range shifts one whole period at a time until it covers the date. For example,
            // with a 21-day range covering days 1 to 21 and day 30 picked, one step gives days 22
            // to 42, which contains day 30, so the loop stops.
            do {
                if (monthlyView) {
                    startDate.add(Calendar.MONTH, 1);
                    // In monthly view the end moves to the last day of startDate's month, at
                    // 23:59:59.
                    endDate.setTimeInMillis(startDate.getTimeInMillis());
                    endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DATE));
                    endDate.set(Calendar.HOUR_OF_DAY, 23);
                    endDate.set(Calendar.MINUTE, 59);
                    endDate.set(Calendar.SECOND, 59);
                } else {
                    // Both bounds move by the same number of days, so the range keeps its length
                    // and its week alignment.
                    startDate.add(Calendar.DATE, agendaLength);
                    endDate.add(Calendar.DATE, agendaLength);
                }
            } while (date.getTimeInMillis() > endDate.getTimeInMillis());
            // The adapter gets the new start and the list reloads only after the range has
            // changed.
            calendarAdapter.setStartDate(startDate);
            refreshList();
        } else if (date.getTimeInMillis() < startDate.getTimeInMillis()) {
            // This mirrors the forward case. For example, a range of days 22 to 42 with day 5
            // picked steps back once to days 1 to 21.
            do {
                if (monthlyView) {
                    startDate.add(Calendar.MONTH, -1);
                    endDate.setTimeInMillis(startDate.getTimeInMillis());
                    endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DATE));
                    endDate.set(Calendar.HOUR_OF_DAY, 23);
                    endDate.set(Calendar.MINUTE, 59);
                    endDate.set(Calendar.SECOND, 59);
                } else {
                    startDate.add(Calendar.DATE, agendaLength * -1);
                    endDate.add(Calendar.DATE, agendaLength * -1);
                }
            } while (date.getTimeInMillis() < startDate.getTimeInMillis());
            calendarAdapter.setStartDate(startDate);
            refreshList();
        }
    }

    @Override
    public void refreshAgenda() {
        saveScrollPosition(agendaList);
        refreshList();
    }

    @Override
    public void onItemsRefreshed() {}

    // A single-use AsyncTask: each load creates a new instance. The background step builds the
    // items and the UI-thread step shows them.
    private class AgendaLoadTask extends AsyncTask {
        private ConcurrentHashMap loadedItemCounts;
        private Map loadedPositionMap;

        /**
         * The maps are captured right after loadAgendaItems replaces them, so this load shows its
         * own counts and positions even if the fields are later replaced again.
         */
        protected List loadInBackground(Context... contexts) {
            List items = loadAgendaItems();
            loadedItemCounts = itemCounts;
            loadedPositionMap = positionMap;
            return items;
        }

        /**
         * Runs on the UI thread through onPostExecute. It replaces the fragment's agendaItems with
         * the loaded list.
         */
        protected void showLoadedItems(List agendaItems) {
            super.onPostExecute(agendaItems);

            CalendarSelectionListener.this.agendaItems = agendaItems;
            // An empty result, meaning no tasks and no events in the range, shows the "No agenda
            // items" text.
            if (CalendarSelectionListener.this.agendaItems.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("No agenda items");
            } else {
                emptyText.setVisibility(View.GONE);
            }
            // The first load creates the adapter. Later loads give the existing adapter the new
            // list and attach it again.
            if (itemAdapter != null) {
                itemAdapter.setTasks(CalendarSelectionListener.this.agendaItems);
                agendaList.setAdapter(itemAdapter);
            } else {
                itemAdapter =
                        new TaskListAdapter2(
                                (AppCompatActivity) CalendarSelectionListener.this.activity,
                                CalendarSelectionListener.this.agendaItems,
                                isTablet,
                                refreshListener,
                                itemListener);
                agendaList.setAdapter(itemAdapter);
            }

            emptyLayout.setVisibility(View.GONE);
            // The calendar view gets the per-day counts and the date-to-row map built by this
            // load.
            CalendarView calendarView = calendarAdapter.getCalendarView();
            calendarView.setItemCounts(loadedItemCounts);
            calendarView.setPositionMap(loadedPositionMap);
            // The first load lets the calendar view choose its starting scroll. Later loads reuse
            // firstVisiblePosition and scrollOffset, which are skipped when the position is -1.
            if (!initialScrollDone) {
                // first load
                calendarView.scrollToInitialPosition();
                initialScrollDone = true;
            } else if (firstVisiblePosition != -1) {
                ((LinearLayoutManager) agendaList.getLayoutManager()).D2(firstVisiblePosition, scrollOffset);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            showLoadedItems((List) o);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Context[]) params);
        }
    }

    // Always reloads with the current startDate and endDate. Each call starts its own task.
    @Override
    public void refreshList() {
        new AgendaLoadTask().execute(new Context[] {context});
    }

    // Sets startDate to midnight at the start of the week that contains calendar. endDate becomes
    // 23:59:59 on the last day of the range. The week starts on Sunday only when the locale's
    // first day is Sunday and the WEEK_START setting isn't "Monday".
    private void updateDateRange(Calendar calendar) {
        // align the range start with the first day of the week
        boolean sundayFirst;
        if (calendar.getFirstDayOfWeek() == Calendar.SUNDAY) {
            sundayFirst = true;
        } else {
            sundayFirst = false;
        }
        SharedPreferences prefs = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        // The WEEK_START setting can only move the start from Sunday to Monday. A locale whose
        // week starts on Monday is never switched to Sunday.
        if (sundayFirst) {
            String weekStart = prefs.getString("WEEK_START", null);
            if (weekStart != null && weekStart.equals("Monday")) {
                sundayFirst = false;
            }
        }
        // TaskUtils.getWeekStartOffset gives the number of days to step back to reach the week
        // start. Zero or a negative value leaves the day as it is.
        int offset = TaskUtils.getWeekStartOffset(calendar, sundayFirst);
        startDate = Calendar.getInstance();
        startDate.setTimeInMillis(calendar.getTimeInMillis());
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);
        // For example, an offset of 3 moves a mid-week day back 3 days, to midnight on the week's
        // first day.
        if (offset > 0) {
            startDate.add(Calendar.DATE, offset * -1);
        }

        endDate = Calendar.getInstance();
        endDate.setTimeInMillis(startDate.getTimeInMillis());
        // In monthly view the offset is added back, returning to calendar's own day, and the end
        // goes to the last day of that month. For example, a calendar on the 1st with offset 3
        // starts 3 days earlier, in the previous month, and ends on the last day of the 1st's
        // month.
        if (monthlyView) {
            if (offset > 0) {
                endDate.add(Calendar.DATE, offset);
            }
            endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DATE));
        } else {
            // agendaLength - 1 is used because the start day counts. For example, 21 days from day
            // 1 ends on day 21.
            endDate.add(Calendar.DATE, agendaLength - 1);
        }
        // The milliseconds keep startDate's 0, so the end is 23:59:59.000.
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);
    }

    // Replaces any fragment already shown under the "dialog" tag. The dialog opens at the current
    // time, and this fragment is passed as the listener that receives the picked date.
    private void showDatePickerDialog() {
        final FragmentTransaction ft = getFragmentManager().p();
        final Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.o(prev);
        }
        ft.g(null);
        TaskDateDialogFragment dialog =
                TaskDateDialogFragment.newInstance(
                        this,
                        Calendar.getInstance()
                                .getTimeInMillis(),
                        isTablet,
                        7);
        dialog.show(ft, "dialog");
    }

    // Runs on the background thread. It returns the sorted tasks and events with a header row
    // before each new day, and fills positionMap and itemCounts for the same range. startDate and
    // endDate must be set.
    private List loadAgendaItems() {
        // New maps on each call keep entries from an older range from mixing in.
        itemCounts = new ConcurrentHashMap();
        positionMap = new HashMap();
        final List agendaItems = new ArrayList();

        final Context c = context;
        // Without a context it returns the empty list, and the maps stay empty.
        if (c == null) {
            return agendaItems;
        }
        SharedPreferences prefs = c.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        int currentAccountId = prefs.getInt("CURRENT_ACCOUNT_ID", -1);
        boolean importCalendarEvents = false;
        // Events are fetched only when READ_CALENDAR was granted and the import setting is on.
        // Otherwise scheduleItems stays empty.
        if (calendarPermissionGranted) {
            importCalendarEvents = prefs.getBoolean("IMPORT_CALENDAR_EVENTS", true);
        }
        boolean showCompletes = prefs.getBoolean("SHOW_COMPLETES",true);
        // Tasks for the account within the range are fetched, including completed ones unless
        // SHOW_COMPLETES is off. They are kept apart from the events because only tasks count
        // toward overdue days.
        List tasks = CalendarEvents.getAgendaItems(context, startDate.getTimeInMillis(), endDate.getTimeInMillis(), currentAccountId, showCompletes);
        List scheduleItems = new ArrayList();
        if (importCalendarEvents) {
            scheduleItems = CalendarEvents.getScheduleItems(context, startDate, endDate, contactsPermissionGranted);
        }

        List agendaCombinedList = new ArrayList();
        agendaCombinedList.addAll(tasks);
        agendaCombinedList.addAll(scheduleItems);
        // Tasks and events are merged before sorting so that each day's header is followed by all
        // of that day's items in TaskUtils.sortTasks order.
        List sortedItems = TaskUtils.sortTasks(agendaCombinedList, "d", false);
        Calendar rightNow = Calendar.getInstance();
        long ld = 0;
        int itemCount = 0;
        int counter = 0;
        for (Iterator it = sortedItems.iterator(); it.hasNext(); ) {
            Task2 item = (Task2) it.next();
            rightNow.setTimeInMillis(item.getStartDate());
            // remove time of day from timestamp
            rightNow.set(Calendar.HOUR_OF_DAY, 0);
            rightNow.set(Calendar.MINUTE, 0);
            rightNow.set(Calendar.SECOND, 0);
            rightNow.set(Calendar.MILLISECOND, 0);

            // A header is added whenever the item's midnight differs from the previous item's, so
            // each day gets exactly one header in the sorted list. For example, two items on day A
            // and one on day B give header A at 0, items at 1 and 2, header B at 3, and the item
            // at 4, so positionMap holds A→0 and B→3.
            if (ld != rightNow.getTimeInMillis()) {
                // add a header row for the new date
                final Task2 groupedItem = new Task2();
                String dateStr = TaskUtils.formatDayMonth(item.getStartDate());
                Date itemDate = new Date();
                itemDate.setTime(item.getStartDate());
                if (TaskUtils.isTomorrow(itemDate)) {
                    dateStr = "Tomorrow " + "\u2022" + " " + dateStr;
                } else if (TaskUtils.isToday(itemDate)) {
                    dateStr = "Today " + "\u2022" + " " + dateStr;
                }
                groupedItem.setTitle(dateStr);
                groupedItem.setCategoryId(-1);
                groupedItem.setSequence(4);
                agendaItems.add(groupedItem);

                // counter is the index the header just took in agendaItems, so the calendar view
                // can jump from a date to its header row.
                String dateId = TaskUtils.formatIsoDate(item.getStartDate());
                positionMap.put(dateId, counter);

                counter = counter + 1;
            }
            // hide the email when the contacts permission is missing
            if (item.getEmail() != null
                    && androidx.core.content.a_2.checkSelfPermission(
                    activity, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                // When READ_CONTACTS doesn't check as PERMISSION_GRANTED, the email is removed
                // from the item before it is added to the list.
                item.setEmail(null);
            }
            agendaItems.add(item);
            ld = rightNow.getTimeInMillis();
            counter = counter + 1;
        }

        // currDay walks from startDate one day at a time through endDate. dayEndTime tracks
        // 23:59:59.999 on the same day to test events that span the whole day.
        Calendar currDay = Calendar.getInstance();
        currDay.setTimeInMillis(startDate.getTimeInMillis());
        Calendar dayEndTime = Calendar.getInstance();
        dayEndTime.setTimeInMillis(currDay.getTimeInMillis());
        dayEndTime.set(Calendar.HOUR_OF_DAY, 23);
        dayEndTime.set(Calendar.MINUTE, 59);
        dayEndTime.set(Calendar.SECOND, 59);
        dayEndTime.set(Calendar.MILLISECOND, 999);

        // Compared against start dates and end dates, so anything due before today's midnight
        // counts as past.
        long now = TaskUtils.getStartOfTodayMillis();
        // build map of <dayNum, itemCount> for showing items per calendar day
        for (int dayIndex = 0; !currDay.after(endDate); dayIndex++) {
            // For each day, the count is the number of tasks starting that day plus the events
            // touching it. overDue is set by an incomplete past task that day: type 2 tasks are
            // judged by their end date, all others by their start date.
            boolean overDue = false;
            itemCount = 0;
            for (Iterator it = tasks.iterator(); it.hasNext(); ) {
                Task2 item = (Task2) it.next();
                if (TaskUtils.isSameDay(currDay.getTimeInMillis(), item.getStartDate())) {
                    itemCount = itemCount + 1;
                    // check if overdue
                    if (item.getType() == 2) {
                        if ((item.getEndDate() < now && !item.isCompleted())) {
                            overDue = true;
                        }
                    } else {
                        if ((item.getStartDate() < now && !item.isCompleted())) {
                            overDue = true;
                        }
                    }
                }
            }
            for (Iterator it = scheduleItems.iterator(); it.hasNext(); ) {
                Task2 item = (Task2) it.next();
                // An event counts on a day when it starts that day, ends that day, or starts
                // before the day and ends after it. For example, an event running from day 0 to
                // day 2 counts on days 0, 1 and 2.
                if (TaskUtils.isSameDay(item.getStartDate(), currDay.getTimeInMillis()) ||
                        TaskUtils.isSameDay(item.getEndDate(), currDay.getTimeInMillis()) ||
                        (item.getStartDate() < currDay.getTimeInMillis() && item.getEndDate() > dayEndTime.getTimeInMillis())) {
                    itemCount = itemCount + 1;
                }
            }
            CalendarView.ItemCount counts = new CalendarView.ItemCount(itemCount, overDue);
            // The map is also read by the calendar view, so each write is done under its lock.
            synchronized (itemCounts) {
                itemCounts.put(dayIndex, counts);
            }
            // loop to next day
            currDay.add(Calendar.DATE, 1);
            dayEndTime.add(Calendar.DATE, 1);
        }
        return agendaItems;
    }

    // Explains the request before the system prompt. Continue asks for CALENDAR_PERMISSIONS under
    // code 1001, and No Thanks turns calendar import off and loads tasks only.
    private void showCalendarPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("View your Calendar");
        builder.setMessage(
                "Taskary can show your Calendar events alongside your Tasks. To do this, we need permission to access your Calendar and Contacts on your device.");
        builder.setPositiveButton(
                "Continue",
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                        // The result arrives in onRequestPermissionsResult, which reloads.
                        requestPermissions(CALENDAR_PERMISSIONS, 1001);
                    }
                });
        builder.setNegativeButton(
                "No Thanks",
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    // User cancelled the dialog

                    dialog.cancel();

                    // set IMPORT_CALENDAR_EVENTS pref to false
                    SharedPreferences.Editor editor =
                            context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)
                                .edit();
                    // With the setting false, later onResume calls skip the permission flow, and
                    // the import menu item stays hidden.
                    editor.putBoolean("IMPORT_CALENDAR_EVENTS", false);
                    editor.commit();

                    // The load proceeds without calendar events, so the agenda still shows tasks
                    // after the refusal.
                    calendarPermissionGranted = false;
                    new AgendaLoadTask().execute(new Context[] {context});
                }
                });
        builder.create();
        builder.create().show();
    }
}
