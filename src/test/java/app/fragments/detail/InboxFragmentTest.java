/*
 * Exercises InboxFragment as reached from a new task. The ADD_TASK start opens
 * EditTaskBottomSheet, its attachment button opens AttachmentDialog, and one choice there opens
 * the inbox. setUp starts a local GmailApiServer, points the app at it, grants permissions, makes
 * AsyncTasks run inline and creates the list that tasks go into; tearDown releases the DAO and
 * stops the server. The static helpers mail, idle and row build message text, drain the main
 * looper and lay out a RecyclerView row, and the other detail tests reuse them.
 */
package app.fragments.detail;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.recurrence.AttachmentDialog;
import app.recurrence.EditTaskBottomSheet;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskEmail;
import app.tasks.db.TaskList2;

import com.taltano.tasks.AppStart;
import com.taltano.tasks.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import stubs.GmailApiServer;
import stubs.ShadowGoogleAuthUtil;
import stubs.ShadowGooglePlayServicesUtil;
import stubs.ShadowGoogleSignIn;

import static com.taltano.tasks.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Gmail inbox as the add-task sheet's attachment choice opens it: connecting, paging and
 * filtering by label, and a picked mail linked to the new task and opened from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleSignIn.class, ShadowGoogleAuthUtil.class, ShadowGooglePlayServicesUtil.class})
public class InboxFragmentTest {

    // Used both as the signed-in account and as the To address of every mail that mail() builds.
    private static final String EMAIL = "me@example.com";

    private GmailApiServer server;
    private TaskDao dao;
    // Id of the "Errands" list, which openInboxFromNewTask passes as LIST_ID.
    private int listId;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = GmailApiServer.start(0);
        server.acceptToken(ShadowGoogleAuthUtil.tokenFor(EMAIL));
        // Sends the app's Gmail requests to the local server.
        app.getSharedPreferences("SETTINGS", 0).edit().putString("GMAIL_ROOT_URL", server.getRootUrl()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS);
        // Runs each AsyncTask inline on the thread that executes it, so idle() also completes the
        // background loads.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        dao = TaskDao.getInstance(app);
        TaskList2 list = new TaskList2();
        list.setName("Errands");
        listId = dao.insertList(list);
    }

    @After
    public void tearDown() {
        dao.release();
        server.stop();
    }

    static String mail(String from, String subject, int minute, String body) {
        return "From: " + from + "\r\nTo: " + EMAIL + "\r\nSubject: " + subject
                + String.format("\r\nDate: Mon, 01 Jan 2024 10:%02d:00 +0000", minute)
                + "\r\nMessage-ID: <" + subject.replace(' ', '.') + "@example.org>\r\n\r\n" + body + "\r\n";
    }

    // Runs the tasks queued on the main looper, so clicks, fragment transactions and posted
    // results take effect before the next assertion.
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's row at position, after a layout tall enough for every row. */
    static View row(RecyclerView list, int position) {
        // RecyclerView only binds the rows it lays out, and findViewHolderForAdapterPosition
        // returns null for unbound ones. The 20000-pixel height leaves room for every row these
        // tests use, such as 26 mail rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String subjectAt(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.subject)).getText().toString();
    }

    /** Add task from the main screen, then the attachment button's Gmail choice. */
    private FragmentActivity openInboxFromNewTask(String title) throws Exception {
        // Starts the app through AppStart with the ADD_TASK action and the list id, which shows
        // the add-task sheet.
        FragmentActivity activity = (FragmentActivity) AppStart.launch(
                AppStart.startIntent("com.taltano.tasks.ADD_TASK", "LIST_ID=" + listId));
        EditTaskBottomSheet sheet = shown(activity, EditTaskBottomSheet.class);
        ((TextView) sheet.getView().findViewById(R.id.editTaskText)).setText(title);
        sheet.getView().findViewById(R.id.addAttachmentButton).performClick();
        idle();
        AttachmentDialog choices = shown(activity, AttachmentDialog.class);
        // Position 3 of the attachment choices is the one that opens the Gmail inbox.
        row((RecyclerView) choices.getView().findViewById(R.id.attachmentList), 3).performClick();
        idle();
        return activity;
    }

    @Test
    public void connectedInboxShowsTheMailsPageByPageAndByLabel() throws Exception {
        // Note i gets minute i, so Note 26 is the newest. Only i = 10 and i = 20 get
        // CATEGORY_SOCIAL; the rest get CATEGORY_PERSONAL.
        for (int i = 1; i <= 26; i++) {
            server.addMessage(mail("\"Ann Lee\" <ann@example.org>", "Note " + i, i, "Text " + i),
                    "INBOX", i % 10 == 0 ? "CATEGORY_SOCIAL" : "CATEGORY_PERSONAL");
        }
        FragmentActivity activity = openInboxFromNewTask("Answer Ann");
        InboxFragment inbox = shown(activity, InboxFragment.class);

        // Not connected yet: the button signs in to Google.
        inbox.getView().findViewById(R.id.inbox_connect_btn).performClick();
        idle();
        // The connect button started Google sign-in for a result. Answering it with a successful
        // sign-in for EMAIL connects the inbox.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, ShadowGoogleSignIn.signInResult(EMAIL));
        idle();

        // The newest 25 and the "load more" row, which brings the last one.
        RecyclerView list = inbox.getView().findViewById(R.id.inbox_recyclerView);
        // 25 mails plus the load-more row make 26 items.
        assertEquals(26, list.getAdapter().getItemCount());
        assertEquals("Note 26", subjectAt(list, 0));
        assertEquals("Ann Lee", ((TextView) row(list, 0).findViewById(R.id.name)).getText().toString().trim());
        // Row 25 is the load-more row. After clicking it, all 26 items are mails, from Note 26
        // down to Note 1, and no load-more row is left.
        row(list, 25).performClick();
        idle();
        assertEquals(26, list.getAdapter().getItemCount());
        assertEquals("Note 25", subjectAt(list, 1));
        assertEquals("Note 1", subjectAt(list, 25));

        // Labels: only the social mails.
        shadowOf(activity).clickMenuItem(R.id.menu_labels);
        idle();
        AlertDialog labels = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = labels.getListView();
        // Clicks every item whose text is "Social" before confirming the dialog.
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if ("Social".equals(String.valueOf(choices.getAdapter().getItem(i)))) {
                choices.performItemClick(null, i, i);
            }
        }
        labels.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Social", ((TextView) inbox.getView().findViewById(R.id.msg_label_text)).getText().toString());
        // Only Note 10 and Note 20 carry the social category, and the newer one comes first.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Note 20", subjectAt(list, 0));
        assertEquals("Note 10", subjectAt(list, 1));
    }

    @Test
    public void pickedMailBecomesTheNewTasksMailAndOpensFromIt() throws Exception {
        // Checkup gets minute 1 and Lunch gets minute 2, so Lunch is the newer mail at position 0
        // and Checkup lands at position 1.
        String checkupId = server.addMessage(mail("Dr Wu <wu@example.org>", "Checkup", 1, "Your checkup is on Friday at 9."), "INBOX");
        server.addMessage(mail("Bob <bob@example.org>", "Lunch", 2, "Pizza?"), "INBOX");
        ShadowGoogleSignIn.signIn(EMAIL);
        FragmentActivity activity = openInboxFromNewTask("Book the checkup");
        InboxFragment inbox = shown(activity, InboxFragment.class);
        // Signed in to Google already: connecting loads the inbox at once.
        inbox.getView().findViewById(R.id.inbox_connect_btn).performClick();
        idle();

        // Tick the checkup mail and choose it.
        RecyclerView list = inbox.getView().findViewById(R.id.inbox_recyclerView);
        assertEquals("Checkup", subjectAt(list, 1));
        // Ticks the row's selection box; the details menu item then takes the ticked mail back to
        // the add-task sheet.
        row(list, 1).findViewById(R.id.selected).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_details);
        idle();
        EditTaskBottomSheet sheet = shown(activity, EditTaskBottomSheet.class);
        sheet.getView().findViewById(R.id.saveButton).performClick();
        idle();

        List<Task2> stored = dao.searchTasks("Book the checkup");
        assertEquals(1, stored.size());
        // The stored task's getCategoryId value is the id its mail is kept under, as getTaskEmail
        // reads it.
        int taskId = stored.get(0).getCategoryId();
        TaskEmail linked = dao.getTaskEmail(taskId);
        assertEquals(checkupId, linked.getMessageId());
        assertEquals("Checkup", linked.getSubject());
        assertEquals("wu@example.org", linked.getFromEmail());

        // The task's mail chip opens the mail, read from Gmail.
        EditTaskBottomSheet edit = EditTaskBottomSheet.newTaskInstance(taskId, null, false);
        // A second sheet opened for the saved task shows its linked mail in linkGroup.
        edit.show(activity.getSupportFragmentManager(), "editTaskBottomSheet");
        idle();
        // The first child of linkGroup is the mail chip, and clicking it reads the mail from the
        // server.
        View chip = ((ViewGroup) edit.getView().findViewById(R.id.linkGroup)).getChildAt(0);
        chip.performClick();
        idle();
        MessageDetailFragment message = shown(activity, MessageDetailFragment.class);
        assertEquals("Checkup", ((TextView) message.getView().findViewById(R.id.subject)).getText().toString());
        assertEquals("Dr Wu", ((TextView) message.getView().findViewById(R.id.from)).getText().toString().trim());
        assertEquals("Your checkup is on Friday at 9.",
                ((TextView) message.getView().findViewById(R.id.body_plain)).getText().toString().trim());
    }
}
