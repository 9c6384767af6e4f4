/*
 * Edits one saved place: the latitude and longitude fields form the shared pick, which can be set
 * by a stored record, the device's current location, a tapped map point or a chosen address
 * suggestion. onCreateView either loads the record named by LOCATION_ID or requests the current
 * location, and onMapReady draws the stored point and installs the tap handler. Typing restarts a
 * 500 ms delay in SuggestionHandler, which geocodes the text on a worker thread and posts results
 * back to the main thread. Those results are sorted by distance from the last stored position
 * before being shown. Saving validates the input, then inserts or updates a Location2 through
 * TaskDao and closes the screen.
 */
package app.location;

import app.listeners.LocationPickListener;
import app.schedule.TaskUtils;
import app.tasks.db.Location2;
import app.tasks.db.TaskDao;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.base.BaseFragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltano.tasks.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the user pick a location by tapping the map or by searching an address, with suggestions
 * looked up through the Geocoder, and saves it as an arriving or leaving location.
 */
public class LocationPickerFragment
    extends BaseFragment
    implements TextWatcher, AdapterView.OnItemClickListener, OnMapReadyCallback {
  /**
   * Settings preferences; read for the theme and for the last known position, which is stored as
   * strings under LAST_LATITUDE and LAST_LONGITUDE.
   */
  private SharedPreferences prefs;
  private Context context;
  private AutoCompleteTextView addressInput;
  private Spinner typeSpinner;
  private Activity activity;
  private MapView mapView;
  /**
   * Null until onMapReady; the marker helpers draw on it.
   */
  private GoogleMap map;
  private boolean darkTheme;
  private Bundle savedState;
  private LocationPickListener listener;
  /**
   * A value of 0 or less means a new location. It stays 0 when the fragment has no arguments, and
   * becomes -1 if the arguments lack the key.
   */
  private long locationId;
  /**
   * Together with longitude this is the current pick; validateInput treats 0,0 as no position
   * chosen yet.
   */
  private double latitude;
  private double longitude;
  /**
   * Latest geocoder results in the same order as the rows in suggestionAdapter, so onItemClick can
   * use the row position as an index.
   */
  private List addresses;
  /**
   * Holds at most one pending lookup, because each text change removes the previous message before
   * a new one is posted.
   */
  private Handler searchHandler;
  /**
   * Built with setNotifyOnChange(false), so callers must call notifyDataSetChanged after changing
   * it.
   */
  private ArrayAdapter suggestionAdapter;

  /**
   * Asks before deleting; on yes, the location's task links are removed first and then the
   * location itself, so no task link is left pointing at the deleted id.
   */
  private void showDeleteConfirmation() {
    final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

    builder.setTitle(getString(R.string.delete));
    builder.setMessage(getString(R.string.delete_confirm_location))
        .setCancelable(false)
        .setPositiveButton(getString(R.string.yes),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                final TaskDao dao = TaskDao.getInstance(context);
                // Only the id is set on this stub; both delete calls are given the stub rather
                // than a loaded record.
                final Location2 l = new Location2();

                l.setId(locationId);

                dao.removeTaskLocations(l);
                dao.deleteLocation(l);
                closeScreen();
              }
            })
        .setNegativeButton(getString(R.string.no),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });

    builder.create().show();
  }

  /**
   * Redraws a single marker at the picked point without moving the camera, so a map tap keeps the
   * user's current view.
   */
  private void showCoordinatesMarker() {
    final LatLng latLng =
        new LatLng(latitude, longitude);

    TaskUtils.logDebug("Coordinates now, Latitude: " + latitude + ", " +
        "Longitude: " +
        longitude);
    map.clear();

    MarkerOptions options = new MarkerOptions()
        .position(latLng);

    map.addMarker(options);
  }

  /**
   * Like showCoordinatesMarker, but also centres the camera on the point at zoom 15, as a chosen
   * suggestion may be off screen.
   */
  private void showLocationOnMap() {
    final LatLng latLng =
        new LatLng(latitude, longitude);

    map.clear();
    map.setMyLocationEnabled(true);
    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,
        15));

    MarkerOptions options = new MarkerOptions()
        .position(latLng);

    map.addMarker(options);
  }

  /**
   * The listener is kept in a field, while the id goes into the arguments; that is done only for
   * ids above 0, so a new location gets no arguments.
   */
  public static LocationPickerFragment newInstance(LocationPickListener listener, long id) {
    final LocationPickerFragment f =
        new LocationPickerFragment();

    f.setListener(listener);

    if (id > 0) {
      final Bundle args = new Bundle();

      args.putLong("LOCATION_ID", id);
      f.setArguments(args);
    }

    return f;
  }

  private void showSuggestions(List results) {
    suggestionAdapter.clear();

    String currentLatitude =
        prefs.getString("LAST_LATITUDE", null);
    String currentLongitude =
        prefs.getString("LAST_LONGITUDE", null);

    // Only the latitude is checked; both strings are parsed as doubles.
    if (currentLatitude != null) {
      double lat =
          Double.parseDouble(currentLatitude);
      double lng =
          Double.parseDouble(currentLongitude);

      // Sort the suggestions by their distance from the last known position
      Map<Float, List<Address>> addressMap =
          new HashMap();

      for (Address addr : (List<Address>) addresses) {
        // distanceBetween writes the distance in metres into index 0 of this one-element array.
        float[] locationResult = new float[1];

        Location.distanceBetween(lat,
            lng,
            addr.getLatitude(),
            addr.getLongitude(),
            locationResult);
        // Addresses at exactly the same distance share one key and keep their input order.
        // Example: distances 120, 40 and 40 give the keys 40 and 120, so the output is the two 40
        // m addresses first, then the 120 m one.
        List<Address> sameDistance = addressMap.get(locationResult[0]);

        if (sameDistance == null) {
          sameDistance = new ArrayList();
          addressMap.put(locationResult[0], sameDistance);
        }

        sameDistance.add(addr);
      }

      // The keys are sorted ascending, so the nearest group comes first.
      List addressListKeys = new ArrayList(addressMap.keySet());

      Collections.sort(addressListKeys);

      List sortedAddresses = new ArrayList();

      for (Float distance : (List<Float>) addressListKeys) {
        sortedAddresses.addAll(addressMap.get(distance));
      }

      // onItemClick indexes this list, so it is kept in the order shown.
      addresses = sortedAddresses;

      for (Address a : (List<Address>) addresses) {
        String addr = "";

        if (a.getAddressLine(0) != null) {
          addr = addr + a.getAddressLine(0);
        }

        // The second line is added only when the address reports more than one line and that line
        // is non-null; for example, "Main St 1" and "Springfield" give "Main St 1, Springfield".
        if (a.getMaxAddressLineIndex() > 0 && a.getAddressLine(1) !=
            null) {
          addr = addr + ", " + a.getAddressLine(1);
        }

        suggestionAdapter.add(addr);
      }
    } else {
      for (Address a : (List<Address>) addresses) {
        String addr = "";

        if (a.getAddressLine(0) != null) {
          addr = addr + a.getAddressLine(0);
        }

        if (a.getMaxAddressLineIndex() > 0 && a.getAddressLine(1) !=
            null) {
          addr = addr + ", " + a.getAddressLine(1);
        }

        suggestionAdapter.add(addr);
      }
    }

    // This is required because automatic notification is off; without it the dropdown would not
    // show the new rows.
    suggestionAdapter.notifyDataSetChanged();
  }

  /**
   * Stores the current location as the pick, so saving without tapping the map uses it, then
   * centres the map on it at zoom 15.
   */
  private void moveToLocation(Location location) {
    latitude = location.getLatitude();
    longitude = location.getLongitude();

    final LatLng latLng =
        new LatLng(latitude, longitude);

    map.clear();
    map.setMyLocationEnabled(true);
    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,
        15));

    MarkerOptions options = new MarkerOptions()
        .position(latLng);

    map.addMarker(options);
  }

  /**
   * Asks LocationFinder for one fix. The callback hops to the UI thread because GoogleMap must be
   * used from the main thread.
   */
  private void requestCurrentLocation() {
    final LocationFinder.LocationCallback
        locationCB = new LocationFinder.LocationCallback() {
      @Override
      public void onLocation(final Location location) {
        if (location != null) {
          TaskUtils.logDebug("Got location: " + location.getLatitude() +
              "," + location.getLongitude());

          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              moveToLocation(location);
            }
          });
        } else {
          TaskUtils.logDebug("Unable to get current location in location receiver");
        }
      }
    };

    LocationFinder finder = new LocationFinder();

    // A false result means no provider could be asked, so the pick keeps its current value.
    if (!finder.requestLocation(context,
        locationCB)) {
      // no providers enabled
      TaskUtils.logDebug("No location available, no services enabled");
    }
  }

  /**
   * Collects the error messages in one StringBuilder and shows them in a single dialog. The
   * coordinate check runs only if the description checks passed. Example: an empty description
   * shows only the "above" message, even at 0,0. A description already used by another location is
   * rejected, but the one this location already has is accepted.
   */
  private boolean validateInput() {
    final StringBuilder sb = new StringBuilder();

    boolean errorFound = false;

    if (addressInput.getText() != null && !addressInput.getText().toString().equals("")) {
      TaskDao d = TaskDao.getInstance(context);
      Location2 loc = d.getLocationByDescription(addressInput.getText()
          .toString());

      // Comparing ids lets an existing location be saved again under its own description.
      if (loc != null && loc.getId() != locationId) {
        sb.append(getResources().getString(R.string.error_saving_location));
        errorFound = true;
      }
    } else {
      sb.append(getResources().getString(R.string.error_saving_location_above));
      errorFound = true;
    }

    TaskUtils.logDebug("Coordinates, Latitude: " + latitude + ", " + "Longitude: " + longitude);

    if (!errorFound && latitude == 0 && longitude == 0) {
      sb.append(getResources().getString(R.string.error_saving_location_fix));
      errorFound = true;
    }

    if (errorFound) {
      new MaterialAlertDialogBuilder(activity).setTitle(getResources().getString(R.string.error))
          .setMessage(sb.toString())
          .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              // Do nothing
            }
          }).show();

      return false;
    }

    return true;
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Nothing.
  }

  /**
   * Removing the pending lookup before each change, combined with the delayed post in
   * onTextChanged, means a lookup runs only after 500 ms without typing.
   */
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    searchHandler.removeMessages(0);
  }

  /**
   * Hides the keyboard before popping the back stack.
   */
  public void closeScreen() {
    TaskUtils.hideKeyboard(activity, context);
    getFragmentManager().popBackStack();
  }

  @Override
  public void onAttach(Context c) {
    super.onAttach(c);

    this.context = c;
    this.activity = getActivity();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Kept for mapView.onCreate, which runs later in onCreateView.
    savedState = savedInstanceState;
    prefs = TaskUtils.getSettingsPreferences(context);

    String theme = prefs.getString("CURRENT_THEME", "LIGHT");

    if (theme.equals("DARK")) {
      darkTheme = true;
    }

    // Fragments made without an id have no arguments, so locationId keeps its default of 0.
    if (getArguments() != null) {
      locationId = getArguments().getLong("LOCATION_ID", -1);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    menu.clear();
    inflater.inflate(R.menu.menu_locations, menu);

    // A new location has nothing to delete, so the delete item is hidden.
    if (locationId <= 0) {
      menu.findItem(R.id.action_delete).setVisible(false);
    }

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_locations, container, false);

    final androidx.appcompat.app.AppCompatActivity ca =
        (androidx.appcompat.app.AppCompatActivity) activity;

    ca.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    ca.getSupportActionBar().setHomeButtonEnabled(true);
    ca.getSupportActionBar().setTitle(getString(R.string.pick_location));
    addressInput = view.findViewById(R.id.address_name);
    addressInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The event is read only when actionId is IME_NULL, which is how a hardware Enter press
        // arrives.
        if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
          InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

          imm.hideSoftInputFromWindow(addressInput.getWindowToken(), 0);
        }

        if (actionId == EditorInfo.IME_ACTION_DONE) {
          // Hide the keyboard when IME action
          // "DONE" is pressed
          InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

          imm.hideSoftInputFromWindow(addressInput.getWindowToken(), 0);
        }

        // Returning true consumes every editor action, including ones that hide nothing.
        return true;
      }
    };

    addressInput.setOnEditorActionListener(editorActionListener);

    // Created on the main thread, so handleMessage runs there too and can start the worker thread
    // and touch views.
    searchHandler = new SuggestionHandler(activity);
    suggestionAdapter = new NoOpFilterAdapter(activity,
        R.layout.spinner_item);
    // Batches the clear and add calls in showSuggestions into the one notifyDataSetChanged at its
    // end.
    suggestionAdapter.setNotifyOnChange(false);
    addressInput.addTextChangedListener(this);
    addressInput.setOnItemClickListener(this);
    // A threshold of 3 matches the 3-character minimum that onTextChanged uses before searching.
    addressInput.setThreshold(3);
    addressInput.setAdapter(suggestionAdapter);
    mapView = view.findViewById(R.id.map);
    // MapView needs its lifecycle calls forwarded by hand; onResume, onPause and onDestroy below
    // do the same.
    mapView.onCreate(savedState);
    mapView.getMapAsync(this);
    typeSpinner = view.findViewById(R.id.spinnerLocationType);

    String[] taskTypeChoices = new String[]{getString(R.string.arriving), getString(R.string.leaving)};

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_selected_item, taskTypeChoices);

    adapter.setDropDownViewResource(R.layout.spinner_item);
    typeSpinner.setAdapter(adapter);

    // An existing location fills the pick and the description from the database; the map marker
    // for it is drawn later in onMapReady, once the map exists.
    if (locationId > 0) {
      final TaskDao dao = TaskDao.getInstance(activity);
      final Location2 l = dao.getLocation(locationId);

      dao.release();

      if (l != null) {
        latitude = Double.parseDouble(l.getLatitude());
        longitude = Double.parseDouble(l.getLongitude());

        addressInput.setText(l.getDescription());

        // A type above 0 selects the second spinner entry, "leaving"; any other type keeps the
        // default "arriving".
        if (l.getType() > 0) {
          typeSpinner.setSelection(1);
        }

      }
    } else {
      // A new location starts at the device's current position if one arrives.
      requestCurrentLocation();
    }

    setHasOptionsMenu(true);

    return view;
  }

  @Override
  public void onDestroy() {
    mapView.onDestroy();
    super.onDestroy();
  }

  @Override
  public void onItemClick(AdapterView adapter, View view, int position, long id) {
    TaskUtils.logDebug("onItem Clicked: " + position);

    // The bounds check skips rows that have no matching entry in addresses.
    if (position < addresses.size()) {
      final Address selected = (Address) addresses.get(position);

      latitude = selected.getLatitude();
      longitude = selected.getLongitude();

      TaskUtils.logDebug("Moving to selected address: " + selected.getAddressLine(0));

      showLocationOnMap();
    }
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    map = googleMap;

    // Draws the stored point, which onCreateView has already read into latitude and longitude.
    if (locationId > 0) {
      final LatLng latLng =
          new LatLng(latitude, longitude);

      map.setMyLocationEnabled(true);
      map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,
          15));

      MarkerOptions options = new MarkerOptions()
          .position(latLng);

      map.addMarker(options);
    }

    // A tap replaces the pick; showCoordinatesMarker draws only the tapped point.
    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
      @Override
      public void onMapClick(LatLng latLng) {
        latitude = latLng.latitude;
        longitude = latLng.longitude;
        showCoordinatesMarker();
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isNew = false;

    switch (item.getItemId()) {
      case R.id.action_save:
        // Save maps the spinner to type 0 for "arriving" and 1 for anything else, then updates an
        // existing row or inserts a new one.
        if (validateInput()) {
          final Location2 location = new Location2();

          location.setDescription(addressInput.getText()
              .toString());
          location.setId(locationId);

          // Coordinates are written only when latitude is non-zero; validateInput has already
          // rejected a pick of 0,0.
          if (latitude != 0) {
            location.setLatitude(Double.toString(latitude));
            location.setLongitude(Double.toString(longitude));
          }

          if (typeSpinner.getSelectedItemPosition() == 0) {
            location.setType(0);
          } else {
            location.setType(1);
          }

          location.setModified(true);

          final TaskDao dao = TaskDao.getInstance(context);

          if (locationId > 0) {
            dao.updateLocation(location);
          } else {
            // The id from the insert is stored, so the listener receives the location with its new
            // id.
            locationId = dao.insertLocation(location);
            location.setId(locationId);
            isNew = true;
          }

          // The screen closes before the listener is told about a newly saved location; updates do
          // not notify it.
          closeScreen();

          if (isNew && listener != null) {
            listener.onLocationSaved(location);
          }
        }

        break;
      case R.id.action_delete:
        showDeleteConfirmation();

        break;
      case android.R.id.home:
        closeScreen();

        break;
      // Unhandled menu items go to the superclass, whose result is returned instead of true.
      default:
        return super.onOptionsItemSelected(item);
    }

    return true;
  }

  @Override
  public void onPause() {
    super.onPause();
    mapView.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The toolbar and up button are set on every resume, not only at creation.
    setupToolbar();
    setHomeAsUpEnabled(true);
    mapView.onResume();
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    final String search = s.toString();

    // Text shorter than 3 characters clears the suggestions instead of searching; the text goes in
    // the message so the lookup uses the exact string that was typed.
    if (!"".equals(search) && search.length() >= 3) {
      // Look up suggestions once typing has paused for 500 ms
      final Message msg = Message.obtain(searchHandler,
          0, s.toString());

      searchHandler.sendMessageDelayed(msg, 500);
    } else {
      suggestionAdapter.clear();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  public void setListener(LocationPickListener l) {
    this.listener = l;
  }

  /**
   * Turns a debounced message into a geocoder lookup off the main thread and shows the results
   * back on the main thread.
   */
  private class SuggestionHandler
      extends Handler {
    private Context context;

    public SuggestionHandler(Context c) {
      this.context = c;
    }

    @Override
    public void handleMessage(Message msg) {
      // Only message code 0 is handled, which is the one that onTextChanged posts.
      if (msg.what == 0) {
        final String search = (String) msg.obj;

        TaskUtils.logDebug("Looking up coordinates for: " + search);

        // Geocoding can block on the network, so it runs off the main thread.
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              Geocoder gc = new Geocoder(context);

              // Asks for at most 10 matches for the typed text.
              final List found =
                  gc.getFromLocationName(search, 10);

              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  // Results are dropped if the field has changed since the lookup started, so a
                  // slow reply cannot replace the suggestions for newer text.
                  if (search.equals(addressInput.getText().toString())) {
                    addresses = found;
                    showSuggestions(addresses);
                  }
                }
              });
            } catch (IOException e) {
              // On a lookup failure the error is logged, and the current suggestions and addresses
              // are kept.
              Log.e(LocationPickerFragment.class.getName(), "Failed to get " +
                  "autocomplete suggestions", e);
            }
          }
        }).start();
      }
    }
  }
}
