/*
 * Builds the list and widget settings screen, where most switches and spinners write one value
 * into the SETTINGS shared preferences as soon as the user changes it, and several widget-related
 * changes also trigger a widget refresh. onAttach stores the activity and context that every later
 * callback uses, so the view can only be built after attachment. onCreateView binds the switches
 * and their click listeners. It then calls setUpSpinners to fill each spinner and attach its
 * selection listener, and only after that calls applyPreferences to read the stored values back
 * into the controls. The account spinner writes to the task database rather than only to
 * preferences, and on a phone the up button swaps this screen for a SettingsListFragment.
 */
package app.settings;

import app.tasks.db.Account2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskList2;
import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taltano.tasks.R;

import java.util.Calendar;
import java.util.List;

public class ListPreferencesFragment extends Fragment
{
    /**
     * Set in onAttach and null before it, so every method that reaches the preferences through
     * this field must run after attachment.
     */
    private Activity activity;
    private Context context;
    private SwitchCompat showNotesSwitch;
    private SwitchCompat showProgressBarSwitch;
    private SwitchCompat showCompletesSwitch;
    private SwitchCompat prependTasksSwitch;
    private SwitchCompat showSubTasksSwitch;
    private SwitchCompat showCompletesWidgetsSwitch;
    private SwitchCompat showOverdueTodaySwitch;
    private SwitchCompat importCalendarEventsSwitch;
    private SwitchCompat groupOverdueRepeatingSwitch;

    private SwitchCompat showListInWidgetsSwitch;
    private SwitchCompat repeatingWidgetSwitch;
    private Spinner weekStartSpinner;
    private Spinner timeFormatSpinner;
    private Spinner openingScreenSpinner;
    private Spinner widgetTextSizeSpinner;
    private Spinner agendaLengthSpinner;
    private Spinner accountSpinner;
    private Spinner overdueSpinner;
    /**
     * Names shown by the opening-screen spinner in adapter order; the listener stores the name at
     * the chosen position and applyPreferences finds a position by name, so this array must stay
     * parallel to the adapter.
     */
    private String[] openingScreenNames;
    /**
     * Names of the current account's lists in adapter order, used by the account listener to look
     * up the chosen list by name.
     */
    private String[] accountNames;
    private LinearLayout next7DaysLayout;
    private LinearLayout accountLayout;

    /**
     * Read from the IS_TABLET argument; when true the action bar is left untouched and the up
     * button does nothing except consume the event.
     */
    private boolean isTablet;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.preferences_lists, container, false);

        // Shared by all the switch listeners below; each one commits its single change
        // synchronously, so the value is written before the click handler returns.
        SharedPreferences prefs = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        showNotesSwitch = rootView.findViewById(R.id.showNotes);
        showNotesSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("SHOW_NOTES_IN_LIST", showNotesSwitch.isChecked());
                editor.commit();
            }
        });

        showProgressBarSwitch = rootView.findViewById(R.id.showProgressBar);
        showProgressBarSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("SHOW_LIST_PROGRESS_BAR", showProgressBarSwitch.isChecked());
                editor.commit();
            }
        });

        // the stored flag is the inverse of the switch state
        showCompletesSwitch = rootView.findViewById(R.id.showCompletes);
        showCompletesSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("SHOW_COMPLETES", !showCompletesSwitch.isChecked());
                editor.commit();
            }
        });

        prependTasksSwitch = rootView.findViewById(R.id.prependTasks);
        prependTasksSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("PREPEND_TASKS", prependTasksSwitch.isChecked());
                editor.commit();
            }
        });

        showSubTasksSwitch = rootView.findViewById(R.id.showSubTasks);
        showSubTasksSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("SHOW_SUB_TASKS", showSubTasksSwitch.isChecked());
                editor.commit();
            }
        });

        importCalendarEventsSwitch = rootView.findViewById(R.id.importCalendarEvents);
        importCalendarEventsSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("SEVEN_DAYS_IMPORT_CALENDAR_EVENTS", importCalendarEventsSwitch.isChecked());
                editor.commit();
            }
        });

        // Stored inverted like SHOW_COMPLETES: a checked switch saves false, and applyPreferences
        // negates the value again when reading, so both places must change together.
        showCompletesWidgetsSwitch = rootView.findViewById(R.id.showWidgetCompletes);
        showCompletesWidgetsSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("SHOW_COMPLETES_WIDGETS", !showCompletesWidgetsSwitch.isChecked());
                editor.commit();
            }
        });

        showListInWidgetsSwitch = rootView.findViewById(R.id.showListInWidgets);
        showListInWidgetsSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("SHOW_LIST_IN_WIDGETS", showListInWidgetsSwitch.isChecked());
                editor.commit();
                // The refresh follows the commit, so the new value is already stored when the
                // widgets are asked to update.
                TaskUtils.refreshWidgets(activity);
            }
        });

        repeatingWidgetSwitch = rootView.findViewById(R.id.showRepeatsNextDayWidget);
        repeatingWidgetSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("SHOW_REPEATING_TASKS_IN_CALENDAR_WIDGET", repeatingWidgetSwitch.isChecked());
                editor.commit();
                TaskUtils.refreshWidgets(activity);
            }
        });

        weekStartSpinner = rootView.findViewById(R.id.weekStartSpinner);
        timeFormatSpinner = rootView.findViewById(R.id.timeFormatSpinner);
        openingScreenSpinner = rootView.findViewById(R.id.openingScreenSpinner);
        widgetTextSizeSpinner = rootView.findViewById(R.id.widgetTextSizeSpinner);
        agendaLengthSpinner = rootView.findViewById(R.id.agendaSizeSpinner);
        next7DaysLayout = rootView.findViewById(R.id.next7DaysLayout);
        accountLayout = rootView.findViewById(R.id.accountLayout);
        accountSpinner = rootView.findViewById(R.id.accountSpinner);
        showOverdueTodaySwitch = rootView.findViewById(R.id.showOverdueTodaySwitch);
        overdueSpinner = rootView.findViewById(R.id.overdueSpinner);

        showOverdueTodaySwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("SHOW_OVERDUE_IN_TODAY", showOverdueTodaySwitch.isChecked());
                editor.commit();
            }
        });

        groupOverdueRepeatingSwitch = rootView.findViewById(R.id.groupOverdueRepeatingSwitch);
        groupOverdueRepeatingSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("GROUP_OVERDUE_REPEATING", groupOverdueRepeatingSwitch.isChecked());
                editor.commit();
            }
        });

        // Order matters: setUpSpinners builds openingScreenNames and attaches the adapters, and
        // applyPreferences needs both for its name lookups and setSelection calls.
        setUpSpinners();
        applyPreferences(rootView);

        return rootView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Kept for the later callbacks: onCreate, onCreateView, the spinner setup and the
        // listeners all read these fields instead of the fragment's own getters.
        this.activity = getActivity();
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The creator of the fragment must set arguments; without them getArguments returns null
        // and the next line throws.
        Bundle args = getArguments();
        isTablet = args.getBoolean("IS_TABLET", false);

        // Only on a phone does this screen take over the action bar, setting its title and showing
        // the up arrow that onOptionsItemSelected handles.
        if(!isTablet)
        {
            AppCompatActivity actBar = (AppCompatActivity) activity;
            if(actBar != null && actBar.getSupportActionBar() != null)
            {
                actBar.getSupportActionBar().setTitle(getString(R.string.settings));
                actBar.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                actBar.getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch(menuItem.getItemId())
        {
            case android.R.id.home:
            {
                // On a phone the up button replaces the visible fragment in main_content with a
                // fresh settings list and passes isTablet along; on a tablet nothing happens, but
                // the event is still reported as handled.
                if(!isTablet)
                {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

                    Fragment fragment = getFragmentManager().findFragmentById(R.id.main_content);
                    // The old fragment is removed only when it is visible; an invisible one stays
                    // in the container next to the newly added list.
                    if(fragment != null && fragment.isVisible())
                    {
                        transaction.remove(fragment);
                    }

                    Bundle args = new Bundle();
                    args.putBoolean("IS_TABLET", isTablet);
                    fragment = new SettingsListFragment();
                    fragment.setArguments(args);

                    transaction.add(R.id.main_content, fragment, "settingsListFragment");
                    transaction.commit();
                }
                return(true);
            }
            default:
            {
                return(super.onOptionsItemSelected(menuItem));
            }
        }
    }

    private void setUpSpinners()
    {
        SharedPreferences prefs = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        // Position 0 is Sunday and 1 is Monday; the listener stores the localized name rather than
        // the index, and applyPreferences compares against the same localized strings.
        String[] weekStartNames = new String[]{getString(R.string.sunday), getString(R.string.monday)};
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(activity, R.layout.settings_spinner_item, weekStartNames);
        spinnerAdapter.setDropDownViewResource(R.layout.settings_spinner_dropdown_item);
        weekStartSpinner.setAdapter(spinnerAdapter);
        weekStartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(i == 1)
                {
                    editor.putString("WEEK_START", weekStartNames[1]);
                }
                else
                {
                    editor.putString("WEEK_START", weekStartNames[0]);
                }
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        // Position 0 is 24-hour and 1 is 12-hour; as with week start, the localized label itself
        // is what gets stored.
        String[] timeFormatNames = new String[]{getString(R.string._24_hour), getString(R.string._12_hour)};
        spinnerAdapter = new ArrayAdapter<>(activity, R.layout.settings_spinner_item, timeFormatNames);
        spinnerAdapter.setDropDownViewResource(R.layout.settings_spinner_dropdown_item);
        timeFormatSpinner.setAdapter(spinnerAdapter);
        timeFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(i == 1)
                {
                    editor.putString("TIME_FORMAT", timeFormatNames[1]);
                }
                else
                {
                    editor.putString("TIME_FORMAT", timeFormatNames[0]);
                }
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        boolean isToday;
        boolean isNext7Days;

        // Both flags default to true when the keys are absent, which adds both headers to the
        // opening-screen choices.
        isToday = prefs.getBoolean("TODAY_ENABLED", true);
        isNext7Days = prefs.getBoolean("NEXT_7_DAYS_ENABLED", true);

        // the default list, plus today and next 7 days when enabled
        int numListsHeaders = 1;

        if(isToday)
        {
            numListsHeaders++;
        }
        if(isNext7Days)
        {
            numListsHeaders++;
        }

        TaskDao taskDao = TaskDao.getInstance(context);

        List<TaskList2> lists = null;

        int numUserLists = 0;

        List<Account2> accounts = taskDao.getAccounts();

        int accountId = -1;
        // With several accounts, lists stays null and numUserLists stays 0, so only the header
        // entries are offered. With exactly one account its lists are offered and accountId is
        // set. With none, every list is offered and accountId stays -1.
        if(accounts.size() > 1)
        {
            // with several accounts only the headers are offered
        }
        else
        {
            if(accounts.size() > 0)
            {
                accountId = accounts.get(0).getId();
                lists = taskDao.getLists(accounts.get(0).getId());
            }
            else
            {
                // no account: offer all lists
                lists = taskDao.getAllLists();
            }
            numUserLists += lists.size();
        }

        // Size is headers plus lists. For example, with Today on, Next 7 days off and one account
        // holding 3 lists, it is 2 + 3 = 5 entries: the default name, Today, then the three list
        // names.
        openingScreenNames = new String[numListsHeaders + numUserLists];
        String defListName = getString(R.string.inbox);
        // The first entry names the account's default list only when there is exactly one account
        // with a positive id and it has a default; otherwise it falls back to the inbox string.
        if(accountId > 0)
        {
            TaskList2 defList = app.schedule.TaskUtils.getDefaultList(taskDao, accountId);
            if(defList != null)
            {
                defListName = defList.getName();
            }
        }
        openingScreenNames[0] = defListName;

        // Tracks the next free slot, so Next 7 days lands at index 1 when Today is off and at
        // index 2 when it is on; user lists start right after the last header.
        int listsHeaderIndex = 1;
        if(isToday)
        {
            openingScreenNames[1] = getString(R.string.today);
            listsHeaderIndex++;
        }
        if(isNext7Days)
        {
            openingScreenNames[listsHeaderIndex] = getString(R.string.next_7_days);
            listsHeaderIndex++;
        }
        int opening_screen_index = listsHeaderIndex;

        // lists is null in the several-accounts case, so the headers fill the whole array.
        if(lists != null && lists.size() > 0)
        {
            for(TaskList2 list : lists)
            {
                openingScreenNames[opening_screen_index] = list.getName();
                opening_screen_index++;
            }
        }

        spinnerAdapter = new ArrayAdapter<>(activity, R.layout.settings_spinner_item, openingScreenNames);
        spinnerAdapter.setDropDownViewResource(R.layout.settings_spinner_dropdown_item);
        openingScreenSpinner.setAdapter(spinnerAdapter);
        openingScreenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                SharedPreferences.Editor editor = prefs.edit();
                // The name is stored rather than the position, so applyPreferences must find it
                // again by string; a stored name that no longer appears leaves the spinner at its
                // first entry.
                editor.putString("OPENING_SCREEN", openingScreenNames[i]);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        // When no positive account id is stored, the account section is hidden and its spinner
        // gets neither an adapter nor a listener.
        final int currentAccountId = prefs.getInt("CURRENT_ACCOUNT_ID", -1);

        if(currentAccountId > 0)
        {
            accountLayout.setVisibility(View.VISIBLE);
            // Reuses the lists variable for the current account, which can be a different account
            // from the single one used for the opening-screen names above.
            lists = taskDao.getLists(currentAccountId);
            accountNames = new String[lists.size()];
            int index = 0;
            for(TaskList2 list : lists)
            {
                list.isDefault();
                accountNames[index] = list.getName();
                index++;
            }
            spinnerAdapter = new ArrayAdapter<>(activity, R.layout.settings_spinner_item, accountNames);
            spinnerAdapter.setDropDownViewResource(R.layout.settings_spinner_dropdown_item);
            accountSpinner.setAdapter(spinnerAdapter);
            accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                {
                    // Looks the chosen list up again by its name within the current account; when
                    // no list matches, nothing is changed.
                    String listName = accountNames[i];
                    TaskDao taskDao = TaskDao.getInstance(context);
                    TaskList2 selectedList = taskDao.findListByName(listName, currentAccountId);
                    if(selectedList != null)
                    {
                        TaskList2 defaultList = TaskUtils.getDefaultList(taskDao, currentAccountId);
                        String defaultListName = getString(R.string.inbox);
                        if(defaultList != null)
                        {
                            defaultListName = defaultList.getName();
                        }
                        // Read before the default changes, so it can be compared with the old
                        // default list's name.
                        String openingScreen = prefs.getString("OPENING_SCREEN", defaultListName);
                        List<TaskList2> lists = taskDao.getLists(currentAccountId);
                        // Makes the chosen list the only default: every list currently flagged
                        // default is cleared and saved first, then the chosen one is flagged and
                        // saved.
                        for(TaskList2 list : lists)
                        {
                            if(list.isDefault())
                            {
                                list.setDefault(false);
                                taskDao.updateList(list);
                            }
                        }
                        selectedList.setDefault(true);
                        taskDao.updateList(selectedList);

                        // If the opening screen still pointed at the old default list, it is moved
                        // to the new default; any other stored opening screen is left as it is.
                        if(openingScreen.equals(defaultListName))
                        {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("OPENING_SCREEN", selectedList.getName());
                            editor.commit();
                        }

                        // Sent only when a matching list was found, after both the database and
                        // the preference writes.
                        WidgetRefresher.broadcastRefreshContent(context);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {

                }
            });
        }
        else
        {
            accountLayout.setVisibility(View.GONE);
        }

        // Positions map to sizes 14, 16, 18 and 20; applyPreferences maps the stored float back
        // with exact comparisons, and the default of 16 selects Normal.
        String[] textSizeNames = new String[]{getString(R.string.small), getString(R.string.normal), getString(R.string.large), getString(R.string.super_large)};
        spinnerAdapter = new ArrayAdapter<>(activity, R.layout.settings_spinner_item, textSizeNames);
        spinnerAdapter.setDropDownViewResource(R.layout.settings_spinner_dropdown_item);
        widgetTextSizeSpinner.setAdapter(spinnerAdapter);
        widgetTextSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if(i == 0)
                {
                    editor.putFloat("WIDGET_TEXT_SIZE", 14f);
                }
                else if(i == 1)
                {
                    editor.putFloat("WIDGET_TEXT_SIZE", 16f);
                }
                else if(i == 2)
                {
                    editor.putFloat("WIDGET_TEXT_SIZE", 18f);
                }
                else if(i == 3)
                {
                    editor.putFloat("WIDGET_TEXT_SIZE", 20f);
                }

                TaskUtils.refreshWidgets(context);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        // Positions map to agenda lengths of 14, 21, 30 and 45 days; applyPreferences reverses the
        // same table, and 14 is the default when nothing is stored.
        String[] daysListNames = new String[]{
                getString(R.string._2_weeks),
                getString(R.string._3_weeks),
                getString(R.string._4_weeks),
                getString(R.string._6_weeks)
        };

        spinnerAdapter = new ArrayAdapter<>(activity, R.layout.settings_spinner_item, daysListNames);
        spinnerAdapter.setDropDownViewResource(R.layout.settings_spinner_dropdown_item);
        agendaLengthSpinner.setAdapter(spinnerAdapter);
        agendaLengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if(i == 0)
                {
                    editor.putInt("AGENDA_WIDGET_LENGTH", 14);
                }
                else if(i == 1)
                {
                    editor.putInt("AGENDA_WIDGET_LENGTH", 21);
                }
                else if(i == 2)
                {
                    editor.putInt("AGENDA_WIDGET_LENGTH", 30);
                }
                else if(i == 3)
                {
                    editor.putInt("AGENDA_WIDGET_LENGTH", 45);
                }

                TaskUtils.refreshWidgets(context);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        // Position 0 stores 0, shown as Any date; positions 1 to 3 store 14, 30 and 60 days, and
        // applyPreferences maps the same numbers back.
        String[] overdueNames = new String[]{
                "Any date",
                "Last 14 days",
                "Last 30 days",
                "Last 60 days"
        };

        spinnerAdapter = new ArrayAdapter<>(activity, R.layout.settings_spinner_item, overdueNames);
        spinnerAdapter.setDropDownViewResource(R.layout.settings_spinner_dropdown_item);
        overdueSpinner.setAdapter(spinnerAdapter);
        overdueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if(i == 0)
                {
                    editor.putInt("OVERDUE_WINDOW_DAYS", 0);
                }
                else if(i == 1)
                {
                    editor.putInt("OVERDUE_WINDOW_DAYS", 14);
                }
                else if(i == 2)
                {
                    editor.putInt("OVERDUE_WINDOW_DAYS", 30);
                }
                else if(i == 3)
                {
                    editor.putInt("OVERDUE_WINDOW_DAYS", 60);
                }

                TaskUtils.refreshWidgets(context);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });
    }

    private void applyPreferences(View rootView)
    {
        SharedPreferences prefs = TaskUtils.getSettingsPreferences(context);

        boolean isNext7Days = prefs.getBoolean("NEXT_7_DAYS_ENABLED", true);

        // With no stored week start, the locale's first day of the week decides. Only a Monday
        // value moves the spinner, because position 0, Sunday, is already its initial selection.
        String defaultWeekStart;
        if(Calendar.getInstance().getFirstDayOfWeek() == Calendar.SUNDAY)
        {
            defaultWeekStart = getString(R.string.sunday);
        }
        else
        {
            defaultWeekStart = getString(R.string.monday);
        }
        if(prefs.getString("WEEK_START", defaultWeekStart).equals(getString(R.string.monday)))
        {
            weekStartSpinner.setSelection(1);
        }

        String defaultTimeFormat;
        // With no stored format, the device's 24-hour setting picks the default; only 12-hour
        // needs a setSelection call, for the same reason as week start.
        if(DateFormat.is24HourFormat(context))
        {
            defaultTimeFormat = getString(R.string._24_hour);
        }
        else
        {
            defaultTimeFormat = getString(R.string._12_hour);
        }
        if(prefs.getString("TIME_FORMAT", defaultTimeFormat).equals(getString(R.string._12_hour)))
        {
            timeFormatSpinner.setSelection(1);
        }

        boolean showNotes = prefs.getBoolean("SHOW_NOTES_IN_LIST", true);
        showNotesSwitch.setChecked(showNotes);

        boolean showProgress = prefs.getBoolean("SHOW_LIST_PROGRESS_BAR", true);
        showProgressBarSwitch.setChecked(showProgress);

        boolean prependTasks = prefs.getBoolean("PREPEND_TASKS", false);
        prependTasksSwitch.setChecked(prependTasks);

        boolean showSubTasks = prefs.getBoolean("SHOW_SUB_TASKS", true);
        showSubTasksSwitch.setChecked(showSubTasks);

        // Falls back to the default list name when nothing is stored. The loop keeps going after a
        // match, so with duplicate names the last matching position wins; with no match the
        // spinner stays at position 0.
        String defaultListName = app.schedule.TaskUtils.getDefaultListName(context);
        String openingScreen = prefs.getString("OPENING_SCREEN", defaultListName);
        for(int i = 0; i < openingScreenNames.length; i++)
        {
            String screenName = openingScreenNames[i];
            if(screenName.equals(openingScreen))
            {
                openingScreenSpinner.setSelection(i);
            }
        }

        // Selects the last list flagged default, or position 0 when none is; it uses the same
        // getLists query as the adapter built in setUpSpinners, so the positions line up.
        int currentAccountId = prefs.getInt("CURRENT_ACCOUNT_ID", -1);
        if(currentAccountId > 0)
        {
            int index = 0;
            int position = 0;
            List<TaskList2> lists = TaskDao.getInstance(context).getLists(currentAccountId);
            for(TaskList2 list : lists)
            {
                if(list.isDefault())
                {
                    index = position;
                }
                position++;
            }
            accountSpinner.setSelection(index);
        }

        // Inverted on read to match the listener, which stores the opposite of the switch state.
        boolean showCompletes = prefs.getBoolean("SHOW_COMPLETES", false);
        showCompletesSwitch.setChecked(!showCompletes);

        // A stored size outside the four known values matches no branch, leaving the spinner at
        // its first item.
        float textSize = prefs.getFloat("WIDGET_TEXT_SIZE", 16f);

        if(textSize == 14f)
        {
            widgetTextSizeSpinner.setSelection(0);
        }
        else if(textSize == 16f)
        {
            widgetTextSizeSpinner.setSelection(1);
        }
        else if(textSize == 18f)
        {
            widgetTextSizeSpinner.setSelection(2);
        }
        else if(textSize == 20f)
        {
            widgetTextSizeSpinner.setSelection(3);
        }

        boolean importCalendarEvents = prefs.getBoolean("SEVEN_DAYS_IMPORT_CALENDAR_EVENTS", true);
        importCalendarEventsSwitch.setChecked(importCalendarEvents);

        boolean showCompletesWidgets = prefs.getBoolean("SHOW_COMPLETES_WIDGETS", false);
        // Negated on read, mirroring the inverted write in its click listener.
        showCompletesWidgetsSwitch.setChecked(!showCompletesWidgets);

        boolean showListInWidgets = prefs.getBoolean("SHOW_LIST_IN_WIDGETS", true);
        showListInWidgetsSwitch.setChecked(showListInWidgets);

        boolean showRepeatsNextDay = prefs.getBoolean("SHOW_REPEATING_TASKS_IN_CALENDAR_WIDGET", true);
        repeatingWidgetSwitch.setChecked(showRepeatsNextDay);

        // The next-7-days section is only ever hidden here, never made visible, so its shown state
        // comes from the layout itself.
        if(!isNext7Days)
        {
            next7DaysLayout.setVisibility(View.GONE);
        }

        // As with text size, a stored length outside the table selects nothing and the spinner
        // keeps its first item.
        int numDaysInList = prefs.getInt("AGENDA_WIDGET_LENGTH", 14);
        if(numDaysInList == 14)
        {
            agendaLengthSpinner.setSelection(0);
        }
        else if(numDaysInList == 21)
        {
            agendaLengthSpinner.setSelection(1);
        }
        else if(numDaysInList == 30)
        {
            agendaLengthSpinner.setSelection(2);
        }
        else if(numDaysInList == 45)
        {
            agendaLengthSpinner.setSelection(3);
        }

        boolean showOverdueToday = prefs.getBoolean("SHOW_OVERDUE_IN_TODAY", true);
        showOverdueTodaySwitch.setChecked(showOverdueToday);

        boolean groupOverdueRepeating = prefs.getBoolean("GROUP_OVERDUE_REPEATING", true);
        groupOverdueRepeatingSwitch.setChecked(groupOverdueRepeating);

        // The default of 0 selects Any date; any other unknown stored value also leaves position
        // 0.
        int overdueDays = prefs.getInt("OVERDUE_WINDOW_DAYS", 0);
        if(overdueDays == 0)
        {
            overdueSpinner.setSelection(0);
        }
        else if(overdueDays == 14)
        {
            overdueSpinner.setSelection(1);
        }
        else if(overdueDays == 30)
        {
            overdueSpinner.setSelection(2);
        }
        else if(overdueDays == 60)
        {
            overdueSpinner.setSelection(3);
        }
    }
}
