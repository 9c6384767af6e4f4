/*
 * Drives the task list from the drawer activity against a local GmailApiServer. The account has
 * one task linked to a mail that the server has already deleted. Accepting the Gmail set-up offer
 * opens GmailFragment, whose refresh must stop without replacing the task's stored mail or turning
 * Gmail on for the account. Settings in SharedPreferences send the app to the server and pick the
 * account, and tearDown stops the server the test started.
 */
package app.fragments.detail;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskEmail;
import app.tasks.db.TaskList2;

import com.taltano.tasks.R;
import com.taltano.tasks.activities.DrawerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.GmailApiServer;
import stubs.ShadowGoogleAuthUtil;
import stubs.ShadowGooglePlayServicesUtil;
import stubs.ShadowGoogleSignIn;

import static app.fragments.detail.InboxFragmentTest.idle;
import static app.fragments.detail.InboxFragmentTest.mail;
import static com.taltano.tasks.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Gmail set-up the task list offers for tasks with mails: a mail gone from Gmail stops the
 * refresh and keeps what the task stored of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleSignIn.class, ShadowGoogleAuthUtil.class, ShadowGooglePlayServicesUtil.class})
public class GmailFragmentTest {

    private static final String EMAIL = "me@example.com";

    private GmailApiServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void mailGoneFromGmailKeepsTheTasksStoredMail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = GmailApiServer.start(0);
        // Lets the server accept the token that ShadowGoogleAuthUtil gives for this address.
        server.acceptToken(ShadowGoogleAuthUtil.tokenFor(EMAIL));
        String invoice = server.addMessage(mail("Shop <billing@example.org>", "Invoice 42", 1, "Due in May."), "INBOX");
        // Deleting the message right after adding it leaves an id the task can store while Gmail
        // no longer has the mail.
        server.deleteMessage(invoice);
        TaskDao dao = TaskDao.getInstance(app);
        int accountId = dao.insertAccount(EMAIL, 0, false);
        TaskList2 list = new TaskList2();
        list.setName("Bills");
        list.setAccountId(accountId);
        int listId = dao.insertList(list);
        Task2 task = new Task2();
        task.setTitle("Pay the invoice");
        task.setGroupId(listId);
        int taskId = dao.insertTask(task);
        TaskEmail email = new TaskEmail();
        email.setMessageId(invoice);
        email.setFromEmail("billing@example.org");
        email.setSubject("Invoice 42");
        email.setTaskId(taskId);
        dao.insertTaskEmail(email);
        // Points the app's Gmail requests at the local server and makes the new account the
        // current one; commit writes both before the activity reads them.
        app.getSharedPreferences("SETTINGS", 0).edit().putString("GMAIL_ROOT_URL", server.getRootUrl())
                .putInt("CURRENT_ACCOUNT_ID", accountId).commit();
        ShadowGoogleSignIn.signIn(EMAIL);
        // With Runnable::run as executor, each AsyncTask runs inline on the calling thread, so
        // idling the main looper also finishes their work.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The list offers the Gmail set-up once for its tasks with mails.
        FragmentActivity activity = Robolectric.buildActivity(DrawerActivity.class,
                new Intent(app, DrawerActivity.class).putExtra("LIST_ID", listId)).setup().get();
        RecyclerView tasks = activity.findViewById(R.id.summary_recycler_view);
        // Polls up to 100 times, sleeping 20 ms and idling between tries, so about two seconds at
        // most, until the task list's adapter exists and has a row.
        for (int i = 0; i < 100 && (tasks.getAdapter() == null || tasks.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            idle();
        }
        // The latest dialog is taken to be the Gmail set-up offer, and its positive button accepts
        // it.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        GmailFragment gmail = shown(activity, GmailFragment.class);
        assertTrue(gmail.isAdded());
        // A hidden loading view shows the refresh ended instead of hanging on the missing mail.
        assertEquals(View.GONE, gmail.getView().findViewById(R.id.loadingView).getVisibility());
        TaskEmail kept = dao.getTaskEmail(taskId);
        assertEquals(invoice, kept.getMessageId());
        assertEquals("Invoice 42", kept.getSubject());
        // Accepting the offer leaves the account's Gmail flag off, as it was inserted.
        assertFalse(dao.getAccount(accountId).isGmailEnabled());
        dao.release();
    }
}
