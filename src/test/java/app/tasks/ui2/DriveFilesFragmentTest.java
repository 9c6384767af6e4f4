/*
 * Drives the task editor from start to finish against a local Drive API server. setUp points the
 * app's Drive root URL at that server, seeds two files, signs the account in and inserts a parent
 * task. The test opens NewTaskFragment as a sub-task prompt, picks a file in DriveFilesFragment
 * and checks that the editor's row opens the file's web link. It then saves, reads the task and
 * its TaskFile back through TaskDao, and shows the task in TaskDueActivity. setUp, the test and
 * tearDown share the server and the DAO, and tearDown releases the DAO and stops the server after
 * each run.
 */
package app.tasks.ui2;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskFile;

import com.google.api.services.drive.model.File;
import com.taltano.tasks.R;
import com.taltano.tasks.activities.DrawerActivity;
import com.taltano.tasks.activities.TaskDueActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.DriveApiServer;
import stubs.ShadowGoogleAuthUtil;
import stubs.ShadowGooglePlayServicesUtil;
import stubs.ShadowGoogleSignIn;

import static com.taltano.tasks.Screens.idle;
import static com.taltano.tasks.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A Drive file attached in the full-screen editor (opened as the task list's sub-task prompt
 * opens it), picked from the user's Drive and opened again from the task.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleSignIn.class, ShadowGoogleAuthUtil.class, ShadowGooglePlayServicesUtil.class})
public class DriveFilesFragmentTest {

    // The same account signs in and yields the token the server accepts, so sign-in and server
    // access stay in step.
    private static final String EMAIL = "me@example.com";

    private DriveApiServer server;
    private TaskDao dao;
    // Id returned by insertTask for the Holiday task; passed as PARENT_TASK_ID so the editor opens
    // as a sub-task prompt under it.
    private int parentId;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = DriveApiServer.start(0);
        server.acceptToken(ShadowGoogleAuthUtil.tokenFor(EMAIL));
        // Written with commit, which is synchronous, so the settings are in place before any
        // activity is built.
        app.getSharedPreferences("SETTINGS", 0).edit().putString("DRIVE_ROOT_URL", server.getRootUrl())
                .putBoolean("GDRIVE_PROMPTED", true).commit();
        server.createFile(new File().setName("Budget").setParents(new ArrayList<>(Arrays.asList("root"))).setMimeType("application/vnd.google-apps.spreadsheet"), new byte[]{1});
        // Separates the two creations in time so Itinerary is strictly newer; newest first then
        // puts Itinerary at position 0 and Budget at 1, which the later click on position 1 relies
        // on.
        Thread.sleep(5);
        server.createFile(new File().setName("Itinerary").setParents(new ArrayList<>(Arrays.asList("root"))).setMimeType("application/vnd.google-apps.document"), new byte[]{2});
        ShadowGoogleSignIn.signIn(EMAIL);
        dao = TaskDao.getInstance(app);
        Task2 parent = new Task2();
        parent.setTitle("Holiday");
        parent.setGroupId(-50);
        parentId = dao.insertTask(parent);
    }

    @After
    public void tearDown() {
        dao.release();
        server.stop();
    }

    @Test
    public void pickedDriveFileIsSavedWithTheTaskAndOpensItsLink() throws Exception {
        // setup takes the activity through its lifecycle to resumed, so its fragment manager can
        // take the editor.
        FragmentActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        NewTaskFragment editor = new NewTaskFragment();
        Bundle args = new Bundle();
        args.putBoolean("IS_TABLET", true);
        args.putInt("PARENT_TASK_ID", parentId);
        args.putBoolean("SUBTASK_PROMPT", true);
        editor.setArguments(args);
        // Tagged addFragment and put on the back stack, replacing whatever R.id.container holds.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, editor, "addFragment").addToBackStack(null).commit();
        // Idling runs the pending transaction, so the editor's view exists before it is looked up.
        idle();
        ((TextView) editor.getView().findViewById(R.id.item_title)).setText("Book the flights");

        // The Drive button lists the user's files, newest first.
        editor.getView().findViewById(R.id.contact_button).performClick();
        idle();
        DriveFilesFragment picker = shown(activity, DriveFilesFragment.class);
        ListView files = picker.getView().findViewById(R.id.drive_files_list);
        // The file list arrives from the server asynchronously. This loop tries up to 250 times,
        // 20 ms apart (about 5 seconds), idling the main looper each time so the adapter can be
        // posted, and stops once one is set.
        for (int i = 0; i < 250 && files.getAdapter() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(2, files.getAdapter().getCount());
        assertEquals("Itinerary", ((File) files.getAdapter().getItem(0)).getName());
        // Clicks position 1, which is Budget, passing a view built for that row; position and id
        // are both 1.
        files.performItemClick(files.getAdapter().getView(1, null, files), 1, 1);
        idle();

        // The editor lists the picked file; tapping it opens the file's Drive link.
        ViewGroup drive = editor.getView().findViewById(R.id.drive_layout);
        // The picked file is appended, so its row is the last child of the layout.
        View row = drive.getChildAt(drive.getChildCount() - 1);
        assertEquals("Budget", ((TextView) row.findViewById(R.id.file_name)).getText().toString());
        row.performClick();
        // getNextStartedActivity takes the intent off Robolectric's record of started activities.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The expected link is the first file the server lists under drive, which the test expects
        // to be Budget.
        String link = server.getFiles("drive").get(0).getWebViewLink();
        assertEquals(link, open.getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();
        // Found by title, because the test has no id for the saved sub-task.
        Task2 task = dao.searchTasks("Book the flights").get(0);
        List<TaskFile> stored = dao.getTaskFiles(task);
        assertEquals(1, stored.size());
        assertEquals(link, stored.get(0).getLink());
        assertEquals("application/vnd.google-apps.spreadsheet", stored.get(0).getMimeType());

        // The task view lists it with the task's files.
        Intent view = new Intent("com.taltano.tasks.TASK_DUE").setClass(activity, TaskDueActivity.class);
        view.putExtra("TASK_ID", task.getCategoryId());
        TaskDueActivity due = Robolectric.buildActivity(TaskDueActivity.class, view).setup().get();
        idle();
        // One chip for the single stored file.
        assertEquals(1, ((ViewGroup) due.findViewById(R.id.task_links_chips)).getChildCount());
    }
}
