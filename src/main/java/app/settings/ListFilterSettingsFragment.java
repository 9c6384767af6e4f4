/*
 * Shows a settings screen of seven on/off switches that choose which task lists are enabled, and
 * stores each choice as a boolean in the settings preferences returned by TaskUtils. onCreateView
 * finds every switch and attaches a click listener to it, then calls loadPreferences to set each
 * switch from its stored value, so the switches must be found before loading. A click commits only
 * the key of the clicked switch. On phones the fragment sets up the action bar and answers the Up
 * button by swapping itself for the settings list; on tablets (the IS_TABLET argument) both are
 * skipped.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taltano.tasks.R;
import com.taltano.tasks.TasksApplication;

import app.schedule.TaskUtils;

@SuppressWarnings("deprecation")
public class ListFilterSettingsFragment extends Fragment {
    /**
     * Read from the IS_TABLET argument; it stays false when no arguments were set, which gives the
     * phone behaviour.
     */
    private boolean isTablet;

    private SwitchCompat starredSwitch;
    private SwitchCompat allTasksSwitch;
    private SwitchCompat overdueSwitch;
    private SwitchCompat laterSwitch;
    private SwitchCompat repeatingSwitch;
    private SwitchCompat completedSwitch;
    private SwitchCompat inboxReviewSwitch;

    /**
     * Cached in onAttach so onCreate can cast it to AppCompatActivity to reach the action bar; the
     * host must be an AppCompatActivity or that cast throws.
     */
    private Activity activity;
    private Context context;

    private TasksApplication application;

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        activity = getActivity();
        this.context = context;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isTablet = getArguments().getBoolean("IS_TABLET", false);
        }

        // Only the single-pane phone layout sets the action bar title and Up arrow; on a tablet
        // the action bar is left alone.
        if (!isTablet) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            if (appCompatActivity.getSupportActionBar() != null) {
                appCompatActivity.getSupportActionBar().setTitle(getString(R.string.title_list_filter_settings));
                appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                appCompatActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }

        // Needed so onOptionsItemSelected receives the home (Up) item.
        setHasOptionsMenu(true);

        application = (TasksApplication) getActivity().getApplication();

    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout container
        final View layout = inflater.inflate(R.layout.list_filter_settings_content, container, false);
        // Fetched once and shared by all seven listeners below.
        final SharedPreferences preferences = TaskUtils.getSettingsPreferences(context);

        starredSwitch = layout.findViewById(R.id.starred_enable_switch);
        starredSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // The switch has already toggled when onClick runs, so isChecked gives the new
                // value; commit writes synchronously, so the value is stored before the handler
                // returns.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("STARRED_ENABLED", starredSwitch.isChecked());
                editor.commit();
            }
        });

        repeatingSwitch = layout.findViewById(R.id.repeating_enable_switch);
        repeatingSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("REPEATING_ENABLED", repeatingSwitch.isChecked());
                editor.commit();
            }
        });

        allTasksSwitch = layout.findViewById(R.id.all_tasks_enable_switch);
        allTasksSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("ALL_TASKS_ENABLED", allTasksSwitch.isChecked());
                editor.commit();
            }
        });

        laterSwitch = layout.findViewById(R.id.later_enable_switch);
        laterSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("LATER_ENABLED", laterSwitch.isChecked());
                editor.commit();
            }
        });

        overdueSwitch = layout.findViewById(R.id.overdue_enable_switch);
        overdueSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("OVERDUE_ENABLED", overdueSwitch.isChecked());
                editor.commit();
            }
        });

        completedSwitch = layout.findViewById(R.id.completed_enable_switch);
        completedSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("COMPLETED_ENABLED", completedSwitch.isChecked());
                editor.commit();
            }
        });

        inboxReviewSwitch = layout.findViewById(R.id.inbox_review_enable_switch);
        inboxReviewSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("INBOX_REVIEW_ENABLED", inboxReviewSwitch.isChecked());
                editor.commit();
            }
        });


        // Runs after every listener is attached; setChecked does not fire an OnClickListener, so
        // loading stored values writes nothing back.
        loadPreferences(layout);

        return layout;
    }

    /**
     * Sets each switch from its stored value. Most keys default to true when never saved;
     * INBOX_REVIEW_ENABLED defaults to false.
     */
    private void loadPreferences (View layout) {
        SharedPreferences preferences = TaskUtils.getSettingsPreferences(context);
        boolean starredChecked = preferences.getBoolean("STARRED_ENABLED", true);
        boolean repeatingChecked = preferences.getBoolean("REPEATING_ENABLED", true);
        boolean allTasksChecked = preferences.getBoolean("ALL_TASKS_ENABLED", true);
        boolean laterChecked = preferences.getBoolean("LATER_ENABLED", true);
        // The overdue switch's default is the opposite of SHOW_OVERDUE_IN_TODAY. With both keys
        // unset, SHOW_OVERDUE_IN_TODAY reads true, overdueDefault is false and the switch shows
        // off; if SHOW_OVERDUE_IN_TODAY is stored false, the default becomes on. A stored
        // OVERDUE_ENABLED always wins over this default.
        boolean overdueDefault = !preferences.getBoolean("SHOW_OVERDUE_IN_TODAY", true);
        boolean overdueChecked = preferences.getBoolean("OVERDUE_ENABLED", overdueDefault);
        boolean completedChecked = preferences.getBoolean("COMPLETED_ENABLED", true);
        boolean inboxReviewChecked = preferences.getBoolean("INBOX_REVIEW_ENABLED", false);

        starredSwitch.setChecked(starredChecked);
        repeatingSwitch.setChecked(repeatingChecked);
        allTasksSwitch.setChecked(allTasksChecked);
        laterSwitch.setChecked(laterChecked);
        overdueSwitch.setChecked(overdueChecked);
        completedSwitch.setChecked(completedChecked);
        inboxReviewSwitch.setChecked(inboxReviewChecked);
    }

    /**
     * Handles only the home item. On a phone it removes the fragment shown in main_content and
     * adds a new SettingsListFragment, tagged settingsListFragment and given the same IS_TABLET
     * flag, in one transaction. It returns true on tablets too, so the press is consumed with no
     * navigation.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        FragmentTransaction trans;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!isTablet) {
                    trans = getFragmentManager().beginTransaction();
                    Fragment current = getFragmentManager().findFragmentById(R.id.main_content);
                    // A hidden or absent fragment is not removed; the settings list is added
                    // either way.
                    if (current != null && current.isVisible()) {
                        trans.remove(current);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("IS_TABLET", isTablet);
                    Fragment settingsListFragment = new SettingsListFragment();
                    settingsListFragment.setArguments(bundle);
                    trans.add(R.id.main_content, settingsListFragment, "settingsListFragment");
                    trans.commit();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
