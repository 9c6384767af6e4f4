/*
 * Stores two places, shows the places list in the drawer activity's content frame with a listener
 * that records what it is handed, ticks one row and triggers the add menu item, then checks that
 * only that place reached the listener. The same fragment instance is then shown again and its
 * floating button is clicked, which must put the place picker fragment in the content frame.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.listeners.LinkedItemListener;
import app.tasks.db.Location2;
import app.tasks.db.TaskDao;

import com.taltano.tasks.R;
import com.taltano.tasks.activities.DrawerActivity;

/**
 * The places list hands the ticked places to the editor that opened it, and its add button opens
 * the place picker.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskLocationsFragmentTest {

    @Test
    public void tickedPlacesGoToTheEditorAndAddOpensThePicker() {
        // The DAO is a shared instance for the application and is released at the end of the test.
        Application app = RuntimeEnvironment.getApplication();
        TaskDao dao = TaskDao.getInstance(app);
        // Both places get the same coordinates, so only the description tells the rows apart; the
        // row loop below matches on the label text.
        for (String name : new String[] {"Home", "Gym"}) {
            Location2 place = new Location2();
            place.setDescription(name);
            place.setLatitude("1.0");
            place.setLongitude("2.0");
            dao.insertLocation(place);
        }
        // A one-element array lets the anonymous listener store the list it is handed, which the
        // test reads after the menu click; it stays null until the listener runs.
        final List[] picked = new List[1];
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        TaskLocationsFragment places = TaskLocationsFragment.newInstance(new LinkedItemListener() {
            @Override
            public void onItemsSelected(List items) {
                picked[0] = items;
            }
        }, true);
        // commitNow attaches the fragment synchronously, so its views exist for the findViewById
        // call that follows.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, places).commitNow();
        RecyclerView list = activity.findViewById(R.id.list);
        // A RecyclerView creates its rows only after measure and layout; without them
        // getChildCount is zero and the loop ticks nothing. 480 by 800 leaves room for both rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.checkleable_label)).getText().toString().equals("Gym")) {
                row.findViewById(R.id.checkleable_check).performClick();
            }
        }
        // The add menu item is what hands the ticked places to the listener.
        shadowOf(activity).clickMenuItem(R.id.menu_add);

        // Exactly one entry, because only the row labelled Gym had its check clicked; the stored
        // description comes back through getName.
        assertEquals(1, picked[0].size());
        assertEquals("Gym", ((Location2) picked[0].get(0)).getName());

        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, places).commitNow();
        activity.findViewById(R.id.fab).performClick();
        // Idling the main looper runs the fragment transaction the click posted, so
        // findFragmentById sees the picker.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LocationPickerFragment);
        dao.release();
    }
}
