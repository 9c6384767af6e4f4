/*
 * Puts LocationPickerFragment into the drawer activity and gives it a GoogleMap built over a proxy
 * delegate. It then simulates a GPS fix and saves the place under a name and type. The test reads
 * the place back through TaskDao by its description, checks the stored coordinates and type, and
 * checks that the pick listener got the same place id.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.listeners.LocationPickListener;
import app.tasks.db.Location2;
import app.tasks.db.TaskDao;

import com.taltano.tasks.R;
import com.taltano.tasks.activities.DrawerActivity;

/**
 * A new place starts at the device's fix and is saved with its name and trigger. The map of
 * Google Play services does not load under Robolectric, so the test hands the picker a map
 * itself, over a stand-in map delegate that accepts every call.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPickerFragmentTest {

    /**
     * Builds a dynamic proxy for the interface whose methods all return null, except
     * newLatLngZoom. That one wraps its first argument in an ObjectWrapper, so the camera update
     * built from it holds a non-null object.
     */
    @SuppressWarnings("unchecked")
    private static <T> T acceptAll(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getName().equals("newLatLngZoom") ? ObjectWrapper.wrap(args[0]) : null);
    }

    @Test
    public void newPlaceIsSavedAtTheCurrentFix() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A one-slot array, so the anonymous listener can pass the saved place out.
        final Location2[] saved = new Location2[1];
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        LocationPickerFragment picker = LocationPickerFragment.newInstance(new LocationPickListener() {
            @Override
            public void onLocationSaved(Location2 location) {
                saved[0] = location;
            }
        }, -1);
        // commitNow creates the fragment's views at once, before the map is handed over.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, picker).commitNow();
        // The camera-update factory gets the accepting delegate before the picker is given its
        // map.
        CameraUpdateFactory.zza(acceptAll(ICameraUpdateFactoryDelegate.class));
        picker.onMapReady(new GoogleMap(acceptAll(IGoogleMapDelegate.class)));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        // The shadow location manager delivers this fix to the registered GPS listeners, and
        // idling the main looper lets the picker handle it.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.address_name)).setText("Office");
        ((Spinner) activity.findViewById(R.id.spinnerLocationType)).setSelection(1);
        // Saving with type position 1 selected stores type 1, as checked below.
        shadowOf(activity).clickMenuItem(R.id.action_save);

        TaskDao dao = TaskDao.getInstance(app);
        Location2 office = dao.getLocationByDescription("Office");
        assertNotNull(office);
        // Coordinates are stored as strings, here "48.85" and "2.35".
        assertEquals("48.85", office.getLatitude());
        assertEquals("2.35", office.getLongitude());
        assertEquals(1, office.getType());
        assertEquals(office.getId(), saved[0].getId());
        dao.release();
    }
}
