/*
 * Runs the contact flow of a task end to end. The edit sheet opens ContactPickerFragment, which
 * lists and filters contacts read through the ContactsContract authority. The pick is saved with
 * the task through TaskDao, and the task view shows the saved contact and opens it by its lookup
 * key. TestContacts answers that authority's queries from an in-memory SQLite database. setUp runs
 * AsyncTask work on the calling thread, so loads have finished by the time each idle returns.
 */
package app.tasks.ui2;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.recurrence.EditTaskBottomSheet;
import app.tasks.db.Task2;
import app.tasks.db.TaskContact;
import app.tasks.db.TaskDao;

import com.taltano.tasks.R;
import com.taltano.tasks.activities.TaskDueActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import static com.taltano.tasks.Screens.idle;
import static com.taltano.tasks.Screens.shown;
import static com.taltano.tasks.Screens.openTask;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts of a task: picked from the device's contacts in the edit sheet, saved, and opened
 * from the task view (the contacts app then calls or mails them).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerFragmentTest {

    /** The device's contacts, which Robolectric does not have: one data row per contact. */
    public static class TestContacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database that lives as long as this provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
                    + " in_visible_group INTEGER DEFAULT 1)");
            // The view gives each contact one data row whose contact_id is its _id, so queries on
            // data and on contacts see the same people.
            db.execSQL("CREATE VIEW data AS SELECT _id AS contact_id, * FROM contacts");
            return true;
        }

        void add(String lookup, String name) {
            ContentValues v = new ContentValues();
            v.put("lookup", lookup);
            v.put("display_name", name);
            db.insert("contacts", null, v);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> path = uri.getPathSegments();
            // Only one-segment paths are served, and the segment names the table, so a URI ending
            // in /data queries the data view; any other path returns null.
            if (path.size() != 1) {
                return null;
            }
            return db.query(path.get(0), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not stored; this provider serves reads only.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    private TaskDao dao;
    private Task2 task;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so the screens find both permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS);
        // AsyncTask work runs inline on the thread that starts it, so loads finish within the idle
        // calls.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registering under ContactsContract.AUTHORITY routes the app's contact queries to
        // TestContacts.
        TestContacts contacts = Robolectric.buildContentProvider(TestContacts.class).create(ContactsContract.AUTHORITY).get();
        contacts.add("ann-key", "Ann Lee");
        contacts.add("bob-key", "Bob Stone");
        // Three contacts; the lookup key is what a saved contact keeps.
        contacts.add("dana-key", "Dana Price");
        dao = TaskDao.getInstance(app);
        task = new Task2();
        task.setTitle("Plan the reunion");
        task.setGroupId(-50);
        task.setCategoryId(dao.insertTask(task));
    }

    @After
    public void tearDown() {
        dao.release();
    }

    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        // The layout creates the view holders; without it findViewHolderForAdapterPosition returns
        // null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.txtTitle)).getText().toString();
    }

    @Test
    public void pickedContactIsSavedWithTheTaskAndOpensFromIt() {
        TaskDueActivity activity = openTask(app, task.getCategoryId());
        shadowOf(activity).clickMenuItem(R.id.edit_task);
        idle();
        EditTaskBottomSheet sheet = shown(activity, EditTaskBottomSheet.class);
        sheet.getView().findViewById(R.id.addContactButton).performClick();
        idle();

        // All contacts by name, then the ones whose name holds the search text.
        ContactPickerFragment picker = shown(activity, ContactPickerFragment.class);
        RecyclerView list = picker.getView().findViewById(R.id.recycler);
        // All three contacts are listed, sorted so that Ann Lee comes first.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Ann Lee", name(list, 0));
        ((EditText) picker.getView().findViewById(R.id.searchField)).setText("an");
        idle();
        // The match ignores case: "an" matches Ann Lee and Dana Price but not Bob Stone, leaving
        // Dana second.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Dana Price", name(list, 1));
        ((CompoundButton) row(list, 1).findViewById(R.id.selected)).performClick();
        // Done on the picker's menu hands the selection back to the sheet, and Save on the sheet
        // writes it.
        shadowOf(activity).clickMenuItem(R.id.picker_done);
        idle();
        sheet.getView().findViewById(R.id.saveButton).performClick();
        idle();

        List<TaskContact> saved = dao.getTaskContacts(task);
        assertEquals(1, saved.size());
        // The contact is saved by its lookup key, not its display name.
        assertEquals("dana-key", saved.get(0).getContactId());

        // The task view shows the contact; its photo opens it in the contacts app.
        activity = openTask(app, task.getCategoryId());
        // The first child of recipient_layout is the one saved contact.
        View contact = ((android.view.ViewGroup) activity.findViewById(R.id.recipient_layout)).getChildAt(0);
        assertEquals("Dana Price", ((TextView) contact.findViewById(R.id.contact_name)).getText().toString());
        contact.findViewById(R.id.default_person_photo).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The intent views the contact through the lookup URI built from the saved key.
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "dana-key"), open.getData());
    }
}
