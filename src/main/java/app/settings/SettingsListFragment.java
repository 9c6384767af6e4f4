/*
 * Shows the list of settings categories and opens the matching settings fragment when a row is
 * tapped, passing each one an IS_TABLET flag. On tablets the chosen fragment goes into the
 * left_content pane and the row stays checked; on phones it goes into main_content. onAttach
 * captures the activity and context, and onCreate then reads the IS_TABLET argument.
 * onActivityCreated sets up the list and looks at the launching intent. A LAUNCH_BACKUP extra, or
 * a VIEW or SEND action, makes it open backup settings at once: by selecting row 3 on tablets, or
 * by adding the fragment directly on phones.
 */
package app.settings;

import app.ui.SettingsListAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.appcompat.app.AppCompatActivity;

import com.taltano.tasks.R;

public class SettingsListFragment extends ListFragment {
	/**
	 * Read from the IS_TABLET argument in onCreate; it picks the target container, the list's
	 * choice mode, and whether a row is opened automatically.
	 */
	private boolean isTablet;
	/**
	 * Index of the most recently opened category; set by row clicks and by onActivityCreated
	 * before restoreSelection runs.
	 */
	private int selectedPosition;
	private Activity activity;
	private Context context;
	
	public SettingsListFragment() {
		
	}
	
	private void loadAdapter() {
		SettingsListAdapter adapter = new SettingsListAdapter(context);
		setListAdapter(adapter);
	}
	
	/**
	 * Focuses the list, scrolls to selectedPosition and then fakes a click on that row, so
	 * onListItemClick opens the matching fragment. The adapter must already be set, because the
	 * row view is built from getAdapter().getView with no recycled view or parent.
	 */
	private void restoreSelection() {
		getListView().requestFocusFromTouch();
        getListView().setSelection(selectedPosition);
        
        getListView().performItemClick(
        		getListView().getAdapter().getView(selectedPosition, null, null), 
        		selectedPosition, 
        		selectedPosition);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Fragment fragment = null;
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		selectedPosition = position;
		
		int containerId = R.id.main_content;
		// On tablets the row is marked checked (single-choice mode) and the detail fragment goes
		// into the side pane instead of main_content.
		if(isTablet) {
			getListView().setItemChecked(selectedPosition, true);
			containerId = R.id.left_content;
		}
		
		// Whatever fragment is already in the target container is removed, so each tap leaves one
		// fragment there.
		Fragment existingFragment = getFragmentManager().findFragmentById(containerId);
		if(existingFragment != null) {
			ft.remove(existingFragment);
		}
		
		Bundle bundle = new Bundle();
		bundle.putBoolean("IS_TABLET", isTablet);
		
		// Rows 0 to 6 map in order to general, sync, reminder, backup, list filter, accounts and
		// about. Any other position adds nothing, but the removal and the back-stack entry are
		// still committed.
		if(position == 0) {
			fragment = new ListPreferencesFragment();
			fragment.setArguments(bundle);
			ft.add(containerId, fragment, "generalSettings");
		} else if (position == 1) {
			fragment = new SyncSettingsFragment();
			fragment.setArguments(bundle); 
			ft.add(containerId, fragment, "syncSettings");
		} else if (position == 2) {
			fragment = new ReminderSettingsFragment();
			fragment.setArguments(bundle);
			ft.add(containerId, fragment, "reminderSettings");
		} else if (position == 3) {
			fragment = new BackupSettingsFragment();
			fragment.setArguments(bundle);
			ft.add(containerId, fragment, "backupSettings");
		} else if (position == 4) {
			fragment = new ListFilterSettingsFragment();
			fragment.setArguments(bundle);
			ft.add(containerId, fragment, "screenSettings");
		} else if (position == 5) {
			fragment = new AccountsFragment();
			fragment.setArguments(bundle);
			ft.add(containerId, fragment, "accountSettings");
		} else if (position == 6) {
			fragment = new AboutFragment();
			fragment.setArguments(bundle);
			ft.add(containerId, fragment, "aboutSettings");
		}
		
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// With a back-stack entry, Back reverses this transaction and brings back whatever
		// fragment was removed.
		ft.addToBackStack(null);
		ft.commit();
		
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(isTablet) {
        	getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
        	getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
        // Rows can't take focus, so taps reach the list's item click handling instead of child
        // views.
        getListView().setItemsCanFocus(false);
        
        boolean launchBackupIntent = false;
        boolean launchViewIntent = false;
        
        if(activity.getIntent().getBooleanExtra("LAUNCH_BACKUP", false)) {
        	// The extra is removed after it is read, so recreating this fragment with the same
        	// intent doesn't open backup settings again.
        	activity.getIntent().removeExtra("LAUNCH_BACKUP");
        	launchBackupIntent = true;
        }
        
        // The null check is needed because a launching intent may have no action.
        if(activity.getIntent().getAction() != null && 
        		(activity.getIntent().getAction().equals(Intent.ACTION_VIEW) || activity.getIntent().getAction().equals(Intent.ACTION_SEND))) {
        	launchViewIntent = true;
        }
        
        // The adapter has to be set before restoreSelection, which reads row views from it.
        loadAdapter();
        
        if(isTablet) {
	        if(launchViewIntent || launchBackupIntent) {
	        	// Position 3 is the backup row in onListItemClick's mapping; otherwise the first
	        	// category opens.
	        	selectedPosition = 3;
	        } else {
	        	selectedPosition = 0;
	        }
	        restoreSelection();
        } else {
        	// On phones the list stays on screen unless a backup launch was requested.
        	if(launchViewIntent || launchBackupIntent) {
        		FragmentTransaction ft = getFragmentManager().beginTransaction();
        		Fragment existingFragment = getFragmentManager().findFragmentById(R.id.main_content);
        		if(existingFragment != null) {
        			ft.remove(existingFragment);
        		}
        		
        		Fragment fragment = new BackupSettingsFragment();
        		ft.add(R.id.main_content, fragment, "backupSettings");
        		
        		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        		ft.addToBackStack(null);
        		ft.commit();
        	}
        }
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// The parameter is a Context despite its name. The field activity comes from
		// getActivity(), while context keeps the attached Context.
		this.activity = getActivity();
		this.context = activity;
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// activity is set in onAttach, which runs before onCreate, so it is already available
		// here.
		AppCompatActivity compatActivity = (AppCompatActivity) activity;
        if(compatActivity != null && compatActivity.getSupportActionBar() != null) {
        	compatActivity.getSupportActionBar().setTitle(getString(R.string.settings_dialog));
        	compatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        	compatActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
		
		// getArguments() must return a bundle; every creator shown here passes one containing
		// IS_TABLET.
		isTablet = getArguments().getBoolean("IS_TABLET", false);
		setHasOptionsMenu(true);
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_list, container, false);
		return view;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {    	
		switch(item.getItemId()) {
		case android.R.id.home:
			// The up arrow closes the whole settings activity instead of popping back one
			// fragment.
			activity.finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
