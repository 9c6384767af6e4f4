/*
 * Drives DrawerActivity with intents and clicks and checks which fragment sits in content_frame
 * and which arguments it holds. Helpers insert lists through the TaskDao singleton, drain the main
 * looper, read the content fragment and find drawer rows by title. The tests cover drawer
 * navigation and settings changed while the screen is stopped, the start extras, a new intent to a
 * running screen, quick add from a widget intent, creating and deleting a list, and the
 * end-of-sync broadcast.
 */
package com.taltano.tasks.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.agenda.AgendaFragment;
import app.fragments.detail.InboxFragment;
import app.recurrence.EditTaskBottomSheet;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskList2;
import app.tasks.ui.TaskEditFragment;
import app.tasks.ui.TaskListFragment;
import app.ui.TaskListAdapter3;

import com.taltano.tasks.R;
import com.taltano.tasks.aws.InvitationsFragment;
import com.taltano.tasks.aws.TaskInboxFragment;
import com.taltano.tasks.help.QuickAddHelp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import stubs.GmailApiServer;
import stubs.ShadowGoogleAuthUtil;
import stubs.ShadowGooglePlayServicesUtil;
import stubs.ShadowGoogleSignIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as the widgets, notifications and the user drive it: the drawer, the start
 * extras, the list editor and the sync-finished broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerActivityTest {

    private Context context;
    private TaskDao dao;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        dao = TaskDao.getInstance(context);
    }

    /**
     * Returns the id insertList assigns, which tests pass as LIST_ID or compare with fragment
     * arguments.
     */
    private int insertList(String name) {
        TaskList2 list = new TaskList2();
        list.setName(name);
        return dao.insertList(list);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs create, start and resume, then drains the looper so fragment transactions posted during
     * start are done before any assertion.
     */
    private DrawerActivity launch(Intent intent) {
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Null when no fragment is in content_frame.
     */
    private static Fragment content(DrawerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The drawer row whose title is text, after a layout tall enough for every row. */
    private static View drawerRow(DrawerActivity activity, String text) {
        // A RecyclerView only makes children for rows that fit, so measuring and laying it out at
        // 800 by 5000 pixels turns every drawer row into a child that the loop can reach.
        RecyclerView drawer = activity.findViewById(R.id.drawer_list);
        drawer.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 800, 5000);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            TextView title = row.findViewById(R.id.list_title);
            // List rows and settings rows keep their titles in different views; a row that is
            // itself a TextView is matched on its own text.
            if (title == null) {
                title = row.findViewById(R.id.setting_item_title);
            }
            if ((title != null && text.equals(title.getText().toString()))
                    || (row instanceof TextView && text.equals(((TextView) row).getText().toString()))) {
                return row;
            }
        }
        // Null means no row has that text, which the tests use to assert that a row is hidden.
        return null;
    }

    /**
     * Only this test signs in to Google, so only it installs the Google shadows.
     */
    @Test
    @Config(shadows = {ShadowGoogleSignIn.class, ShadowGoogleAuthUtil.class, ShadowGooglePlayServicesUtil.class})
    public void drawerListsTheListsAndOpensOne() throws Exception {
        int id = insertList("Groceries");
        // The controller is kept so the same activity can be stopped and restarted further down.
        ActivityController<DrawerActivity> controller = Robolectric.buildActivity(DrawerActivity.class,
                new Intent(context, DrawerActivity.class)).setup();
        DrawerActivity activity = controller.get();

        drawerRow(activity, "Groceries").performClick();
        idle();

        assertTrue(content(activity) instanceof TaskListFragment);
        // The list screen is expected to carry the clicked list's id as LIST_ID.
        assertEquals(id, content(activity).getArguments().getInt("LIST_ID"));
        assertNotNull(drawerRow(activity, context.getString(R.string.today_tasks)));

        GmailApiServer server = GmailApiServer.start(0);
        try {
            server.acceptToken(ShadowGoogleAuthUtil.tokenFor("me@example.com"));
            server.addMessage("From: Bob <bob@example.org>\r\nSubject: Call the plumber\r\n\r\nSoon.\r\n", "INBOX");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
            // From here AsyncTasks run inline, so the inbox loads during the idles.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            ShadowGoogleSignIn.signIn("me@example.com");

            // Back from the settings with Starred off and inbox review on, the drawer follows them.
            controller.pause().stop();
            // The preferences change while the activity is stopped, so only the restart path can
            // pick them up.
            context.getSharedPreferences("SETTINGS", 0).edit().putBoolean("STARRED_ENABLED", false)
                    .putBoolean("INBOX_REVIEW_ENABLED", true).putString("GMAIL_ROOT_URL", server.getRootUrl()).commit();
            // Restart, start and resume run on the same instance, not a new activity.
            controller.restart().start().resume();
            assertNull(drawerRow(activity, context.getString(R.string.starred_tasks)));
            drawerRow(activity, context.getString(R.string.task_review)).performClick();
            idle();
            assertTrue(content(activity) instanceof InboxFragment);
            assertTrue(content(activity).getArguments().getBoolean("INBOX_REVIEW"));

            // A right swipe selects the mail; when the snackbar closes, the mail becomes a task.
            content(activity).getView().findViewById(R.id.inbox_connect_btn).performClick();
            idle();
            RecyclerView mails = content(activity).getView().findViewById(R.id.inbox_recyclerView);
            ((TaskListAdapter3) mails.getAdapter()).selectItem(0);
            // Moving the looper clock on by five seconds lets the snackbar time out without
            // waiting in real time; the mail is then expected to be stored as a task under its
            // subject.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(1, dao.searchTasks("Call the plumber").size());
        } finally {
            // The server is stopped even when an assertion above fails.
            server.stop();
        }
    }

    @Test
    public void startExtrasChooseTheScreen() {
        DrawerActivity starred = launch(new Intent(context, DrawerActivity.class).putExtra("LOAD_STARRED", true));
        // The starred screen is expected to be a list fragment with LIST_ID -12.
        assertEquals(-12, content(starred).getArguments().getInt("LIST_ID"));

        DrawerActivity day = launch(new Intent(context, DrawerActivity.class).putExtra("VIEW_DAY", true)
                .putExtra("YEAR", 2030).putExtra("DAY_OF_YEAR", 40));
        // The day view is expected to use LIST_ID -54 and pass YEAR and DAY_OF_YEAR through
        // unchanged.
        assertEquals(-54, content(day).getArguments().getInt("LIST_ID"));
        assertEquals(2030, content(day).getArguments().getInt("YEAR"));
        assertEquals(40, content(day).getArguments().getInt("DAY_OF_YEAR"));

        DrawerActivity agenda = launch(new Intent(context, DrawerActivity.class).putExtra("LOAD_AGENDA", true));
        assertTrue(content(agenda) instanceof AgendaFragment);

        // Without extras the opening screen of the settings, a list's name, chooses it.
        int work = insertList("Work");
        context.getSharedPreferences("SETTINGS", 0).edit().putString("OPENING_SCREEN", "Work").commit();
        // Each launch builds a new activity; this one has no extras, so only OPENING_SCREEN can
        // pick the Work list.
        assertEquals(work, content(launch(new Intent(context, DrawerActivity.class))).getArguments().getInt("LIST_ID"));
    }

    @Test
    public void sharingRowsAndTheInboxNotificationOpenTheSharingScreens() {
        ActivityController<DrawerActivity> controller = Robolectric.buildActivity(DrawerActivity.class,
                new Intent(context, DrawerActivity.class)).setup();
        DrawerActivity activity = controller.get();

        drawerRow(activity, context.getString(R.string.sharing_inbox)).performClick();
        idle();
        assertTrue(content(activity) instanceof TaskInboxFragment);
        drawerRow(activity, context.getString(R.string.sharing)).performClick();
        idle();
        assertTrue(content(activity) instanceof InvitationsFragment);

        // The inbox notification reaches the running screen (CLEAR_TOP | SINGLE_TOP).
        controller.newIntent(new Intent(context, DrawerActivity.class).putExtra("LOAD_INBOX", true));
        idle();
        assertTrue(content(activity) instanceof TaskInboxFragment);
    }

    @Test
    public void quickAddOpensTheAddSheetOnTheWidgetsList() {
        int id = insertList("Work");
        DrawerActivity activity = launch(new Intent("com.taltano.tasks.DRAWER_LISTS")
                .putExtra("QUICK_ADD", true).putExtra("LIST_ID", id).putExtra("NEW_TASK_DATE", "2030-02-09"));

        Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("add_task_sheet");
        assertTrue(sheet instanceof EditTaskBottomSheet);
        // The sheet reads its list from TASK_LIST_ID, not from LIST_ID.
        assertEquals(id, sheet.getArguments().getInt("TASK_LIST_ID"));
        assertEquals("2030-02-09", sheet.getArguments().getString("NEW_TASK_DATE"));
        // The quick-add help shows on the first quick add only.
        assertTrue(activity.getFragmentManager().findFragmentByTag("quickAddHelp") instanceof QuickAddHelp);
        // The help is looked up in the platform fragment manager, not the support one that holds
        // the sheet; this second quick add has no LIST_ID.
        DrawerActivity again = launch(new Intent("com.taltano.tasks.DRAWER_LISTS").putExtra("QUICK_ADD", true));
        assertNull(again.getFragmentManager().findFragmentByTag("quickAddHelp"));
    }

    @Test
    public void addListRowCreatesAListAndShowsIt() {
        DrawerActivity activity = launch(new Intent(context, DrawerActivity.class));

        drawerRow(activity, context.getString(R.string.add_list)).performClick();
        idle();
        assertTrue(content(activity) instanceof TaskEditFragment);
        ((EditText) activity.findViewById(R.id.list_name)).setText("Holiday");
        // Fires the options-menu item with this id as if it were tapped.
        shadowOf(activity).clickMenuItem(R.id.save_button);
        idle();

        // The last entry of getAllLists is taken as the new list, so this relies on the order that
        // call returns.
        TaskList2 created = dao.getAllLists().get(dao.getAllLists().size() - 1);
        assertEquals("Holiday", created.getName());
        // New lists are expected to show progress by default.
        assertTrue(created.isShowProgress());
        assertEquals(created.getId(), content(activity).getArguments().getInt("LIST_ID"));
        assertNotNull(drawerRow(activity, "Holiday"));
    }

    @Test
    public void listMenuEditsAndDeletesTheList() {
        int id = insertList("Old");
        DrawerActivity activity = launch(new Intent(context, DrawerActivity.class).putExtra("LIST_ID", id));

        shadowOf(activity).clickMenuItem(R.id.list_task_add);
        idle();
        assertTrue(content(activity) instanceof TaskEditFragment);
        shadowOf(activity).clickMenuItem(R.id.delete_button);
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Null proves the row is gone from the database, not just from the drawer.
        assertNull(dao.getListById(id));
        assertNull(drawerRow(activity, "Old"));
    }

    @Test
    public void syncEndStopsTheSpinnerAndReloadsTheTasks() throws InterruptedException {
        int id = insertList("Synced");
        DrawerActivity activity = launch(new Intent(context, DrawerActivity.class).putExtra("LIST_ID", id));
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh_layout);
        RecyclerView tasks = activity.findViewById(R.id.summary_recycler_view);
        // Turned on by hand so the test can see the broadcast turn it off.
        refresh.setRefreshing(true);
        Task2 pulled = new Task2();
        pulled.setTitle("From the server");
        pulled.setGroupId(id);
        // Inserted straight into the DAO, so the task shows only if the screen reloads after the
        // broadcast.
        dao.insertTask(pulled);

        // Limited to this app's package, with SYNC_RESULT 0.
        context.sendBroadcast(new Intent("com.taltano.tasks.END_SYNC").putExtra("SYNC_RESULT", 0)
                .setPackage(context.getPackageName()));
        // Polls at most 100 times, sleeping 20 ms and idling each round, for about two seconds of
        // real time: sleeping lets work on other threads advance while idling runs what it posts
        // back, and the loop stops once the adapter has a row.
        for (int i = 0; i < 100 && (tasks.getAdapter() == null || tasks.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            idle();
        }

        assertFalse(refresh.isRefreshing());
        // Exactly one row, the task inserted above.
        assertEquals(1, tasks.getAdapter().getItemCount());
    }
}
