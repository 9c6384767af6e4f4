/*
 * Shows stored locations as a checkable list and reports the checked ones through a
 * LinkedItemListener. onCreate starts an empty selection and loads settings, and onCreateView
 * finds the list and empty-text views. onResume then rebuilds the list from TaskDao, checking each
 * row whose id matches a selected location. Locations arriving through onLocationSaved or a 1001
 * activity result join the selection, and the list is rebuilt so they show checked. The add menu
 * item collects the checked rows, pops this fragment and hands them to the listener.
 */
package app.location;

import com.taltano.tasks.R;
import app.base.BaseFragment;
import app.listeners.ItemClickListener2;
import app.listeners.LinkedItemListener;
import app.listeners.LocationPickListener;
import app.schedule.TaskUtils;
import app.tasks.db.Location2;
import app.tasks.db.TaskDao;
import app.ui.CheckableListAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class TaskLocationsFragment extends BaseFragment implements ItemClickListener2, LocationPickListener {

	private CheckableListAdapter adapter;
	private Context context;
	private RecyclerView recyclerView;
	private TextView emptyView;
	private LinkedItemListener listener;
	/**
	 * locations holds TaskDao rows in adapter order. selectedLocations is matched by id only and
	 * may hold stubs carrying nothing but an id.
	 */
	private List locations, selectedLocations;
	private Activity activity;
	private boolean fromBottomSheet;
	private SharedPreferences preferences;

	/**
	 * Needs onCreate (selection, preferences) and onCreateView (list views) to have run first.
	 * Matching is by id: with rows 3, 5 and 7 and selection {5}, only row 5 is checked, and
	 * duplicate ids in the selection change nothing.
	 */
	private void populateList() {
		TaskDao db = TaskDao.getInstance(context);
		locations = db.getLocations();

		if (getArguments() != null) {
			getArguments().getInt("TASK_ID", -1);
		}
		for (int i = 0; i < locations.size(); i++) {
			Location2 location = (Location2) locations.get(i);
			for (int j = 0; j < selectedLocations.size(); j++) {
				Location2 selected = (Location2) selectedLocations.get(j);
				if (location.getId() == selected.getId())
					location.setChecked(true);
			}
		}
		// Only the exact value "DARK" gives the dark style; a missing or other value gives light.
		boolean isDark = preferences.getString("CURRENT_THEME", "LIGHT").equals("DARK");
		if (locations.size() > 0) {
			adapter = new CheckableListAdapter(context, locations, this, isDark);
			recyclerView.setAdapter(adapter);
			recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
			recyclerView.setVisibility(View.VISIBLE);
		} else {
			// With no stored locations, the list is hidden and the HTML-formatted empty message is
			// shown.
			recyclerView.setVisibility(View.GONE);
			emptyView.setText(Html.fromHtml(getString(R.string.empty_location_list)));
		}
	}

	public static TaskLocationsFragment newInstance(LinkedItemListener listener, boolean fromBottomSheet) {
		TaskLocationsFragment fragment = new TaskLocationsFragment();
		// The listener is set on the instance, while fromBottomSheet travels in the arguments and
		// is read back in onCreate.
		fragment.setListener(listener);
		Bundle args = new Bundle();
		args.putBoolean("FROM_BOTTOM_SHEET", fromBottomSheet);
		fragment.setArguments(args);
		return fragment;
	}

	public void dismissFragment() {
		getFragmentManager().popBackStack();
	}

	@Override
	public void onItemClick(View view, int position) {
		// position indexes locations, the same list the adapter was built from.
		Location2 location = (Location2) locations.get(position);
		long locationID = location.getId();
		LocationPickerFragment fragment = LocationPickerFragment.newInstance(this, locationID);
		showFragment(fragment, true);
	}

	public void setListener(LinkedItemListener listener) {
		this.listener = listener;
	}

	@Override
	public void onLocationSaved(Location2 location) {
		// A null result is ignored; otherwise the rebuild checks the new row by its id.
		if (location != null) {
			selectedLocations.add(location);
			populateList();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
			long locationId = data.getLongExtra("NEW_LOCATION_ID", -1);
			// -1 is the default when the extra is absent, so only positive ids are added, each as
			// a stub with just its id set.
			if (locationId > 0) {
				Location2 location = new Location2();
				location.setId(locationId);
				selectedLocations.add(location);
				populateList();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		activity = getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Each creation starts with an empty selection.
		selectedLocations = new ArrayList();
		preferences = TaskUtils.getSettingsPreferences(getContext());
		if (getArguments() != null) {
			fromBottomSheet = getArguments().getBoolean("FROM_BOTTOM_SHEET", false);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
        inflater.inflate(R.menu.menu_add, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recycleview_with_empty_view, container, false);
		setToolbarTitle(R.string.actv_hint_text_location);
		recyclerView = view.findViewById(R.id.list);
		emptyView = view.findViewById(R.id.empty_text);
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				dismissFragment();
				// When opened from a bottom sheet, going back reports null rather than a list.
				if (fromBottomSheet) {
					listener.onItemsSelected(null);
				}
				return true;
			case R.id.menu_add:
				ArrayList list = new ArrayList();
				// The adapter is null if the list was never populated, and then an empty list is
				// reported. Adapter index i maps to locations index i.
				if (adapter != null) {
					int size = adapter.getItemCount();
					for (int i = 0; i < size; i++) {
						if (adapter.isChecked(i))
							list.add((Location2) locations.get(i));
					}
				}
				dismissFragment();
				listener.onItemsSelected(list);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setupToolbar();
		setActionButtonVisible(true);
		// The list is rebuilt on every resume, so changes made in the picker appear on return.
		populateList();
		if (getActionButton() != null) {
			// self is captured because this inside the anonymous listener refers to the listener,
			// not the fragment.
			TaskLocationsFragment self = this;
			getActionButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// -1L is passed where onItemClick passes an existing location id.
					LocationPickerFragment fragment = LocationPickerFragment.newInstance(self, -1L);
					showFragment(fragment, true);
				}
			});
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
