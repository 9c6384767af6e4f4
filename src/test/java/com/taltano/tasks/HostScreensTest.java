/*
 * Opens each single-fragment screen through one helper and checks the hosted fragment and what it
 * shows. setUp starts a GmailApiServer that accepts the token the auth shadow issues for EMAIL,
 * opens the TaskDao singleton and makes paused AsyncTasks run inline, so background loads end
 * inside the looper idles. tearDown releases the DAO and stops the server after every test.
 */
package com.taltano.tasks;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.fragments.detail.GmailFragment;
import app.fragments.detail.InboxFragment;
import app.fragments.detail.MessageDetailFragment;
import app.fragments.detail.ReplyFragment;
import app.tasks.db.RepeatingTask;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.ui2.TaskDetailFragment;

import com.taltano.tasks.gmail.InboxActivity;
import com.taltano.tasks.gmail.MessageReplyActivity;
import com.taltano.tasks.gmail.SetupGmailActivity;
import com.taltano.tasks.gmail.ViewMessageActivity;
import com.taltano.tasks.task.ViewRepeatingTaskActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.GmailApiServer;
import stubs.ShadowGoogleAuthUtil;
import stubs.ShadowGooglePlayServicesUtil;
import stubs.ShadowGoogleSignIn;

import static com.taltano.tasks.Screens.idle;
import static com.taltano.tasks.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The single-fragment screens in the shared edit_activity layout, each built from an intent with
 * the extras it reads: Gmail set-up, inbox, a mail, the reply to it, and a repeating task's dates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleSignIn.class, ShadowGoogleAuthUtil.class, ShadowGooglePlayServicesUtil.class})
public class HostScreensTest {

    private static final String EMAIL = "me@example.com";

    private Application app;
    private GmailApiServer server;
    private TaskDao dao;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server's address is read back through getRootUrl, so no port is fixed here.
        server = GmailApiServer.start(0);
        server.acceptToken(ShadowGoogleAuthUtil.tokenFor(EMAIL));
        dao = TaskDao.getInstance(app);
        // With AsyncTask work run on the calling thread, loads started by a screen finish during
        // the idle in open.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        dao.release();
        server.stop();
    }

    // Builds the screen through the full create, start and resume setup, drains the main looper,
    // then requires an added fragment of the given type; if none is shown the test fails at
    // assertNotNull instead of returning null.
    private <T extends Fragment> T open(Class<? extends AppCompatActivity> screen, Intent intent, Class<T> fragment) {
        // Intent.setClass changes the given intent and returns it, so the mail intent reused for
        // two screens is retargeted on each call.
        AppCompatActivity activity = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
        idle();
        T shown = shown(activity, fragment);
        assertNotNull(shown);
        return shown;
    }

    private static String text(Fragment fragment, int id) {
        // Trimmed because the assertions compare bare text; an id missing from the fragment's view
        // makes this throw.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString().trim();
    }

    @Test
    public void gmailScreensShowTheirFragmentsForTheMailInTheExtras() {
        // The raw message uses CRLF line ends and a blank line between headers and body;
        // addMessage returns the id that the MESSAGE_ID extra carries later.
        String lunch = server.addMessage("From: Ann Lee <ann@example.org>\r\nTo: " + EMAIL + "\r\n"
                + "Subject: Lunch on Friday\r\nDate: Mon, 01 Jan 2024 10:00:00 +0000\r\n"
                + "Message-ID: <lunch.1@example.org>\r\n\r\nShall we meet at noon?\r\n", "INBOX");
        // The new account's id becomes CURRENT_ACCOUNT_ID so the Gmail screens use this account,
        // and GMAIL_ROOT_URL points them at the local server.
        int accountId = dao.insertAccount(EMAIL, 0, false);
        app.getSharedPreferences("SETTINGS", 0).edit().putString("GMAIL_ROOT_URL", server.getRootUrl())
                .putInt("CURRENT_ACCOUNT_ID", accountId).commit();
        ShadowGoogleSignIn.signIn(EMAIL);

        // Set-up refreshes the account's mail links and turns Gmail on for it.
        open(SetupGmailActivity.class, new Intent(), GmailFragment.class);
        assertTrue(dao.getAccount(accountId).isGmailEnabled());
        open(InboxActivity.class, new Intent(), InboxFragment.class);

        // The extras repeat the sender, subject and body of the stored message; MESSAGE_TYPE
        // text/plain goes with the body_plain view checked below.
        Intent mail = new Intent().putExtra("FROM_EMAIL", "ann@example.org").putExtra("FROM_NAME", "Ann Lee")
                .putExtra("SUBJECT", "Lunch on Friday").putExtra("RECEIVED_ON", 1704103200000L)
                .putExtra("MESSAGE_ID", lunch).putExtra("MESSAGE_BODY", "Shall we meet at noon?")
                .putExtra("MESSAGE_TYPE", "text/plain");
        MessageDetailFragment message = open(ViewMessageActivity.class, mail, MessageDetailFragment.class);
        assertEquals("Lunch on Friday", text(message, R.id.subject));
        assertEquals("Shall we meet at noon?", text(message, R.id.body_plain));
        ReplyFragment reply = open(MessageReplyActivity.class, mail, ReplyFragment.class);
        assertEquals("Ann Lee", text(reply, R.id.toField));
        // The reply is expected to address the sender by display name and to prefix the subject
        // with Re:.
        assertEquals("Re: Lunch on Friday", text(reply, R.id.subjectField));
    }

    @Test
    public void repeatingTaskScreenShowsTheTaskOfItsExtra() {
        Task2 task = new Task2();
        task.setTitle("Water the plants");
        task.setRepeatType(1);
        int taskId = dao.insertTask(task);
        RepeatingTask daily = new RepeatingTask();
        daily.setRepeatInterval(1);
        daily.setDayIndex(taskId);
        dao.insertRepeatingTaskDetails(daily);

        TaskDetailFragment detail = open(ViewRepeatingTaskActivity.class,
                new Intent().putExtra("TASK_ID", taskId), TaskDetailFragment.class);
        // The screen is expected to put the task's title in its host activity's action bar.
        assertEquals("Water the plants", ((AppCompatActivity) detail.getActivity()).getSupportActionBar().getTitle());
    }
}
