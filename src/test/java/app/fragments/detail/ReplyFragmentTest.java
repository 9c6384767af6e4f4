/*
 * Runs the reply path from a task's mail. openTaskMail stores one mail on a local GmailApiServer,
 * links it to a task, opens the task list and taps the task's mail row, which shows
 * MessageDetailFragment. Each test then picks reply from the mail's menu, sends from ReplyFragment
 * and reads what reached the server's SENT label back as a MimeMessage. The recipient headers
 * given to openTaskMail decide who the reply goes to. The third test instead drops the network
 * before replying and expects a toast and nothing sent.
 */
package app.fragments.detail;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import stubs.GmailApiServer;
import stubs.ShadowGoogleAuthUtil;
import stubs.ShadowGooglePlayServicesUtil;
import stubs.ShadowGoogleSignIn;

import static app.fragments.detail.InboxFragmentTest.idle;
import static app.fragments.detail.InboxFragmentTest.row;
import static com.taltano.tasks.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A task's mail opened from the task list and answered to all: the reply reaches Gmail as a sent
 * message of the mail's thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleSignIn.class, ShadowGoogleAuthUtil.class, ShadowGooglePlayServicesUtil.class})
public class ReplyFragmentTest {

    // The signed-in account, which the reply must leave out of its own recipients.
    private static final String EMAIL = "me@example.com";

    private GmailApiServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void replyToAllReachesGmailAsASentMessageOfTheThread() throws Exception {
        // Ann sent the mail to the user and Bob, with Carol copied, so reply-to-all should reach
        // Ann, Bob and Carol but not the user.
        FragmentActivity activity = openTaskMail("To: " + EMAIL + ", Bob <bob@example.org>\r\nCc: carol@example.org\r\n");
        // The lunch mail is the only message added, so it is the first id in INBOX.
        String lunch = server.getMessageIds("INBOX").get(0);
        MessageDetailFragment message = shown(activity, MessageDetailFragment.class);
        assertEquals("Shall we meet at noon?",
                ((TextView) message.getView().findViewById(R.id.body_plain)).getText().toString().trim());

        // Reply to all, then send.
        message.onOptionsItemSelected(new RoboMenuItem(R.id.action_reply));
        idle();
        ReplyFragment reply = shown(activity, ReplyFragment.class);
        // The recipient fields show display names: the sender Ann Lee first, then Bob, with the
        // user's own address dropped. Carol has no display name, so her address is shown.
        assertEquals("Ann Lee, Bob", ((TextView) reply.getView().findViewById(R.id.toField)).getText().toString());
        assertEquals("carol@example.org", ((TextView) reply.getView().findViewById(R.id.ccField)).getText().toString());
        assertEquals("Re: Lunch on Friday", ((TextView) reply.getView().findViewById(R.id.subjectField)).getText().toString());
        ((TextView) reply.getView().findViewById(R.id.bodyField)).setText("Noon works for me.");
        reply.getView().findViewById(R.id.sendButton).performClick();
        idle();

        List<String> sent = server.getMessageIds("SENT");
        assertEquals(1, sent.size());
        MimeMessage answer = sentMessage(sent.get(0));
        // The sent mail is from the user and carries bare addresses: Ann and Bob in To, Carol in
        // Cc.
        assertEquals(EMAIL, ((InternetAddress) answer.getFrom()[0]).getAddress());
        assertEquals(Arrays.asList("ann@example.org", "bob@example.org"), addresses(answer, Message.RecipientType.TO));
        assertEquals(Arrays.asList("carol@example.org"), addresses(answer, Message.RecipientType.CC));
        assertEquals("Re: Lunch on Friday", answer.getSubject());
        // In-Reply-To holds the original mail's Message-ID, and the thread ids checked below
        // match, so the server put the reply in the lunch mail's thread.
        assertEquals("<lunch.1@example.org>", answer.getHeader("In-Reply-To", null));
        assertEquals("Noon works for me.", String.valueOf(answer.getContent()).trim());
        assertEquals(server.getThreadId(lunch), server.getThreadId(sent.get(0)));
        // Sending closes the reply screen.
        assertFalse(reply.isAdded());
    }

    @Test
    public void aMailTheUserGotAsABlindCopyIsAnsweredToItsSender() throws Exception {
        // Empty recipient headers leave the user's address out of To and Cc, as when the user got
        // a blind copy, so the reply goes to the sender alone.
        FragmentActivity activity = openTaskMail("");
        shown(activity, MessageDetailFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_reply));
        idle();
        ReplyFragment reply = shown(activity, ReplyFragment.class);
        assertEquals("Ann Lee", ((TextView) reply.getView().findViewById(R.id.toField)).getText().toString());
        reply.getView().findViewById(R.id.sendButton).performClick();
        idle();

        List<String> sent = server.getMessageIds("SENT");
        assertEquals(1, sent.size());
        assertEquals(Arrays.asList("ann@example.org"), addresses(sentMessage(sent.get(0)), Message.RecipientType.TO));
    }

    @Test
    public void sendingWithoutTheFetchedMailSaysTheReplyCannotBeSent() throws Exception {
        FragmentActivity activity = openTaskMail("To: " + EMAIL + "\r\n");
        // The network is gone when the reply opens, so the mail is not fetched again.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shown(activity, MessageDetailFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_reply));
        idle();
        shown(activity, ReplyFragment.class).getView().findViewById(R.id.sendButton).performClick();
        idle();

        // Without the fetched mail, the reply shows the unable-to-send toast and the server's SENT
        // label stays empty.
        assertEquals(activity.getString(R.string.unable_send_reply_message), ShadowToast.getTextOfLatestToast());
        assertTrue(server.getMessageIds("SENT").isEmpty());
    }

    /**
     * Ann's lunch mail, with the given recipient headers, linked to a task whose list row is
     * tapped: the main screen then shows the mail.
     */
    private FragmentActivity openTaskMail(String recipientHeaders) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server is created here, so every test must call this before tearDown stops it.
        server = GmailApiServer.start(0);
        server.acceptToken(ShadowGoogleAuthUtil.tokenFor(EMAIL));
        // The recipient headers are placed between From and Subject. Each must end with CRLF, and
        // an empty string leaves the mail with no To or Cc.
        String lunch = server.addMessage("From: Ann Lee <ann@example.org>\r\n" + recipientHeaders
                + "Subject: Lunch on Friday\r\nDate: Mon, 01 Jan 2024 10:00:00 +0000\r\n"
                + "Message-ID: <lunch.1@example.org>\r\n\r\nShall we meet at noon?\r\n", "INBOX");
        TaskDao dao = TaskDao.getInstance(app);
        int accountId = dao.insertAccount(EMAIL, 0, true);
        TaskList2 list = new TaskList2();
        list.setName("Friends");
        list.setAccountId(accountId);
        int listId = dao.insertList(list);
        Task2 task = new Task2();
        task.setTitle("Lunch with Ann");
        task.setGroupId(listId);
        int taskId = dao.insertTask(task);
        TaskEmail email = new TaskEmail();
        email.setMessageId(lunch);
        email.setFromName("Ann Lee");
        email.setFromEmail("ann@example.org");
        email.setSubject("Lunch on Friday");
        email.setTaskId(taskId);
        dao.insertTaskEmail(email);
        // The DAO is released once the rows are written, before the activity starts.
        dao.release();
        // Sends Gmail requests to the local server and selects the new account before the activity
        // reads the settings.
        app.getSharedPreferences("SETTINGS", 0).edit().putString("GMAIL_ROOT_URL", server.getRootUrl())
                .putInt("CURRENT_ACCOUNT_ID", accountId).putBoolean("PROMPT_SETUP_GMAIL_SYNC", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS);
        ShadowGoogleSignIn.signIn(EMAIL);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The task's mail row in the list opens the mail.
        FragmentActivity activity = Robolectric.buildActivity(DrawerActivity.class,
                new Intent(app, DrawerActivity.class).putExtra("LIST_ID", listId)).setup().get();
        RecyclerView tasks = activity.findViewById(R.id.summary_recycler_view);
        // Polls up to 100 times, 20 ms apart, until the task list shows its row.
        for (int i = 0; i < 100 && (tasks.getAdapter() == null || tasks.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            idle();
        }
        // Tapping the task's mail row, not the task row itself, opens the mail.
        row(tasks, 0).findViewById(R.id.message_row).performClick();
        idle();
        return activity;
    }

    // Parses the raw text the server stored for id, encoded as UTF-8, into a MimeMessage under a
    // session with no properties.
    private MimeMessage sentMessage(String id) throws Exception {
        return new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(server.getRaw(id).getBytes(StandardCharsets.UTF_8)));
    }

    // Returns the bare addresses of the message's recipients of the given type, without display
    // names, in header order. The message must carry a header of that type.
    private static List<String> addresses(MimeMessage message, Message.RecipientType type) throws Exception {
        String[] result = new String[message.getRecipients(type).length];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((InternetAddress) message.getRecipients(type)[i]).getAddress();
        }
        return Arrays.asList(result);
    }
}
