/*
 * Plays two users sharing tasks on one Robolectric app by swapping the app's database file,
 * SETTINGS and InstanceID preferences and Android id between them in use. Local DynamoDB, SNS and
 * S3 servers play the remote side. setUp signs up Bob and then Ann, so Ann's device is current
 * when each test starts. Tests act on one device and switch with use. deliverPushes then feeds
 * that user the SNS messages addressed to their registered device. runStartedServices runs every
 * service the app queued, one at a time on this thread, idling the main looper after each. Pushes
 * must be published before use switches to the receiving user.
 */
package com.taltano.tasks.aws;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.taltano.tasks.R;
import com.taltano.tasks.TasksApplication;
import com.taltano.tasks.activities.DrawerActivity;
import com.taltano.tasks.data.Contact;
import com.taltano.tasks.data.InboxItem;
import com.taltano.tasks.data.SharedCompletion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskFile;
import stubs.DynamoDbServer;
import stubs.S3Server;
import stubs.SnsServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing between two users, Ann and Bob, each on a device of their own (this app plays one device
 * at a time: its database, settings and device id are swapped), against the DynamoDB and SNS
 * replacements: a task shared with a friend, an invitation accepted, a pushed completion synced.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /**
     * Each identity is the Cognito identity written to settings and the userId matched in DynamoDB
     * items.
     */
    private static final String ANN = "us-east-1:ann";
    private static final String BOB = "us-east-1:bob";

    private Application app;
    private DynamoDbServer dynamo;
    private SnsServer sns;
    /**
     * Snapshots of each user's SETTINGS preferences, keyed by identity, taken by use when it
     * leaves that user.
     */
    private final Map<String, Map<String, ?>> settings = new HashMap<>();
    /**
     * The same snapshots for the InstanceID preferences, which hold the device's push
     * registration.
     */
    private final Map<String, Map<String, ?>> instanceIds = new HashMap<>();
    /**
     * The user whose data are currently in the app; null until use first runs, so nothing is saved
     * then.
     */
    private String device;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The endpoints of these servers are written into each user's settings at sign-up, so the
        // app's calls reach them.
        dynamo = DynamoDbServer.start(0);
        sns = SnsServer.start(0);
        // AsyncTasks run on the calling thread, so their work is finished when the starting call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The friend picker's contact queries are answered by the Contacts provider below.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Ann signs up last, so her device is the current one when each test begins.
        signUp(BOB, "bob@example.com", "Bob");
        signUp(ANN, "ann@example.com", "Ann");
    }

    @After
    public void tearDown() {
        dynamo.stop();
        sns.stop();
    }

    @Test
    public void sharedTaskReachesTheFriendsInbox() throws Exception {
        int taskId = annSharesTaskWithBob("Buy paint");

        JsonObject taskItem = dynamo.getItems("Tasks").get(0);
        assertEquals("Buy paint", taskItem.getAsJsonObject("description").get("S").getAsString());
        JsonObject inboxItem = dynamo.getItems("Inbox").get(0);
        assertEquals(BOB, inboxItem.getAsJsonObject("friendId").get("S").getAsString());
        assertTrue(taskId > 0);

        use(BOB);
        deliverPushes(BOB);

        TaskDao db = TaskDao.getInstance(app);
        // Bob's copy is found by the shared task id that Ann's push wrote to the Tasks table.
        Task2 received = db.getTaskBySharedTaskId(taskItem.getAsJsonObject("id").get("S").getAsString());
        assertEquals("Buy paint", received.getTitle());
        InboxItem item = db.getInboxItem(received.getInboxItemId());
        // The inbox item's assignee must be Ann, the sender.
        assertEquals(ANN, db.getAssignee(item.getAssigneeId()).getUserId());
        db.close();
    }

    @Test
    public void acceptedInvitationMakesBothFriends() throws Exception {
        annInvitesBob();
        use(BOB);
        deliverPushes(BOB);

        Notification invite = notifications().getAllNotifications().get(0);
        // The notification's pending intent is unwrapped to the intent it would start, which opens
        // the invitation screen.
        Intent show = shadowOf(invite.contentIntent).getSavedIntent();
        ShowInviteActivity activity = Robolectric.buildActivity(ShowInviteActivity.class, show).setup().get();
        activity.findViewById(R.id.accept_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // Ann's device now receives the acceptance Bob's click published.
        use(ANN);
        deliverPushes(ANN);
        TaskDao db = TaskDao.getInstance(app);
        assertTrue(db.getAssigneeByUserId(BOB).isAccepted());
        db.close();
    }

    @Test
    public void completionPushedByTheFriendCompletesTheTask() throws Exception {
        int taskId = annSharesTaskWithBob("Paint the fence");
        use(BOB);
        deliverPushes(BOB);

        // The content intent of the notification posted with id -3 is used to open the drawer.
        Intent inbox = shadowOf(notifications().getNotification(-3).contentIntent).getSavedIntent();
        ActivityController<DrawerActivity> drawer = Robolectric.buildActivity(DrawerActivity.class, inbox).setup();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = drawer.get().findViewById(R.id.recycler_view);
        // A layout pass makes the RecyclerView create its rows, so the first row's check box can
        // be clicked.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        rows.getChildAt(0).findViewById(R.id.inbox_task_check).performClick();
        // The click queues services, and running them publishes the completion to Ann.
        runStartedServices();

        use(ANN);
        deliverPushes(ANN);
        TaskDao db = TaskDao.getInstance(app);
        // The completion shows on Ann's task both as its starred flag and as a completed
        // SharedCompletion.
        assertTrue(db.getTask(taskId).isStarred());
        SharedCompletion share = db.getSharedCompletions(taskId).get(0);
        assertTrue(share.isCompleted());
        db.close();
    }

    @Test
    public void sharedOpenTaskGetsItsReminderBeforeTheDueTime() throws Exception {
        Calendar due = Calendar.getInstance();
        // Tomorrow at exactly 09:10:00.000, so the expected alarm is exact to the millisecond.
        due.add(Calendar.DAY_OF_YEAR, 1);
        due.set(Calendar.HOUR_OF_DAY, 9);
        due.set(Calendar.MINUTE, 10);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        annSharesTaskWithBob("Call the painter", due.getTimeInMillis(), null);
        use(BOB);
        deliverPushes(BOB);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The reminder is due minus 20 × 60 × 1000 = 1,200,000 ms, so 09:10 gives an alarm at
        // 08:50.
        assertEquals(due.getTimeInMillis() - 20 * 60 * 1000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void sharedTasksPhotoIsUploaded() throws Exception {
        S3Server s3 = S3Server.start(0);
        // Written to Ann's settings, since her device is current, so her upload goes to this S3
        // server.
        prefs().edit().putString("S3_ENDPOINT", s3.getEndpoint()).commit();
        File photo = new File(app.getFilesDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        TaskFile file = new TaskFile();
        file.setPath(photo.getPath());
        file.setType(0);
        annSharesTaskWithBob("Paint it like this", 0, file);

        byte[] uploaded = null;
        // The upload finishes off this thread, so the bucket is polled up to 50 times at 100 ms,
        // about 5 seconds.
        for (int i = 0; i < 50 && uploaded == null; i++) {
            Thread.sleep(100);
            // The object key is the uploader's identity followed by the file name.
            uploaded = s3.getObject(S3SyncUtils.AMAZON_S3_USER_FILES_BUCKET, ANN + "/photo.jpg");
        }
        // Stopped before the assertion, so the server stops even when the assertion fails.
        s3.stop();
        assertArrayEquals(new byte[] {1, 2, 3}, uploaded);
    }

    private int annSharesTaskWithBob(String title) {
        // No due time and no attachment.
        return annSharesTaskWithBob(title, 0, null);
    }

    /**
     * Ann invites Bob (the friend picker's save), then gives him a new task (due then, 0 for none;
     * with the attachment, if any) and pushes it.
     */
    private int annSharesTaskWithBob(String title, long due, TaskFile attachment) {
        // Bob has to exist as Ann's assignee before getAssigneeByUserId(BOB) below can find him.
        annInvitesBob();
        TaskDao db = TaskDao.getInstance(app);
        Task2 task = new Task2();
        task.setTitle(title);
        task.setReminderTime(due);
        task.setGroupId(-50);
        int taskId = db.insertTask(task);
        if (attachment != null) {
            attachment.setTaskId(taskId);
            db.insertTaskFile(attachment);
        }
        SharedCompletion share = new SharedCompletion();
        share.setTaskId(taskId);
        share.setAssigneeId((int) db.getAssigneeByUserId(BOB).getId());
        share.setUpdated(System.currentTimeMillis());
        share.setDirty(true);
        db.addSharedCompletion(share);
        db.close();
        // Ann's device starts the push service for the new task, and runStartedServices runs it
        // before this method returns.
        app.startService(new Intent(app, SharingPushService.class).putExtra("TYPE", 1).putExtra("ENTITY_ID", taskId));
        runStartedServices();
        return taskId;
    }

    /**
     * Ann picks Bob, one of her contacts who signed up too, in the friend picker and saves.
     */
    private void annInvitesBob() {
        FriendPickerActivity picker = Robolectric.buildActivity(FriendPickerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView contacts = picker.findViewById(android.R.id.list);
        // The picker's first contact must be Bob, the row the Contacts provider returns.
        assertEquals("Bob", ((Contact) contacts.getAdapter().getItem(0)).getName());
        shadowOf(contacts).performItemClick(0);
        shadowOf(picker).clickMenuItem(R.id.save_button);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.isFinishing());
    }

    /**
     * The device's contacts: Bob, by his e-mail address.
     */
    public static class Contacts extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns the same single row, whatever the URI or selection. MatrixCursor
            // needs the row length to match the projection, so the picker must ask for four
            // columns in this order.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"lookup-bob", "Bob", "bob@example.com", null});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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

    /**
     * What signing up leaves on the user's device (CognitoSignInTask): the identity, the sharing
     * account, the user record and the device's push registration.
     */
    private void signUp(String identity, String email, String name) {
        // Switching first makes the account, settings and registration land in this user's own
        // database and preferences.
        use(identity);
        TaskDao db = TaskDao.getInstance(app);
        int accountId = db.insertAccount(email, 2, false);
        db.close();
        // These settings give the app its identity, current account, display name, the sharing
        // switch and the server endpoints.
        prefs().edit().putString("COGNITO_IDENTITY", identity).putInt("CURRENT_ACCOUNT_ID", accountId)
                .putString("PERSON_NAME", name).putBoolean("SHARING_ENABLED", true)
                .putString("DYNAMODB_ENDPOINT", dynamo.getEndpoint()).putString("SNS_ENDPOINT", sns.getEndpoint()).commit();
        UserDO user = new UserDO();
        user.setUserId(identity);
        user.setEmail(email);
        user.setName(name);
        // Writes the user record to the DynamoDB server, which is how the other user's friend
        // picker can find this person.
        new DynamoSyncUtils(app, identity, (TasksApplication) app).addUser(user);
        // Registers the device for pushes. Running it at once leaves its entry in place for
        // deliverPushes to match later.
        app.startService(new Intent(app, GCMRegistrationIntentService.class));
        runStartedServices();
    }

    /**
     * Hands the app to the user's device: this device's database, settings and push token are put
     * away and the user's (empty the first time) come back.
     */
    private void use(String user) {
        TaskDao db = TaskDao.getInstance(app);
        // release is called 100 times, covering that many outstanding getInstance calls, before
        // the file underneath is copied and replaced.
        for (int i = 0; i < 100; i++) {
            db.release();
        }
        File file = app.getDatabasePath("tasks.db");
        try {
            if (device != null && file.exists()) {
                // The current database is kept beside the live file under the user's identity, for
                // example tasks.db.us-east-1:ann.
                Files.copy(file.toPath(), new File(file.getPath() + "." + device).toPath(), StandardCopyOption.REPLACE_EXISTING);
                settings.put(device, prefs().getAll());
                instanceIds.put(device, app.getSharedPreferences("InstanceID", Context.MODE_PRIVATE).getAll());
            }
            // A saved copy comes back if the user has one; otherwise the live database is emptied,
            // giving a fresh device.
            File saved = new File(file.getPath() + "." + user);
            if (saved.exists()) {
                Files.copy(saved.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                clearDatabase();
            }
        } catch (java.io.IOException e) {
            // A copy failure fails the test instead of leaving two users' data mixed.
            throw new AssertionError(e);
        }
        // For a user with no snapshot the map is null, and restore only clears the preferences.
        restore(prefs(), settings.get(user));
        restore(app.getSharedPreferences("InstanceID", Context.MODE_PRIVATE), instanceIds.get(user));
        // Each user gets a distinct Android id, for example device-us-east-1:bob.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + user);
        device = user;
    }

    private void clearDatabase() {
        TaskDao db = TaskDao.getInstance(app);
        // A query through the DAO first, so that the file and its tables exist before the file is
        // opened directly below.
        db.getAccounts();
        db.close();
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(app.getDatabasePath("tasks.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Only user tables are listed; SQLite's own tables and android_metadata are skipped, and
        // rows are deleted while the schema is kept.
        Cursor tables = sql.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'"
                + " AND name != 'android_metadata'", null);
        while (tables.moveToNext()) {
            sql.execSQL("DELETE FROM " + tables.getString(0));
        }
        tables.close();
        sql.close();
    }

    private static void restore(SharedPreferences preferences, Map<String, ?> values) {
        // Cleared first so no key of the previous user survives. Values of types other than the
        // four handled below are dropped.
        SharedPreferences.Editor editor = preferences.edit().clear();
        if (values != null) {
            for (Map.Entry<String, ?> value : values.entrySet()) {
                if (value.getValue() instanceof String) {
                    editor.putString(value.getKey(), (String) value.getValue());
                } else if (value.getValue() instanceof Integer) {
                    editor.putInt(value.getKey(), (Integer) value.getValue());
                } else if (value.getValue() instanceof Long) {
                    editor.putLong(value.getKey(), (Long) value.getValue());
                } else if (value.getValue() instanceof Boolean) {
                    editor.putBoolean(value.getKey(), (Boolean) value.getValue());
                }
            }
        }
        // commit writes synchronously, so the values are in place before the app reads them.
        editor.commit();
    }

    /**
     * Gives the user's device the push messages sent to its endpoints, as the push service would.
     */
    private void deliverPushes(String user) {
        // Each published message is delivered once for every Devices item that belongs to the user
        // and whose deviceId equals the message's endpoint. Messages meant for the other user
        // match nothing.
        for (SnsServer.Message message : sns.getPublished()) {
            for (JsonObject registered : dynamo.getItems("Devices")) {
                if (registered.getAsJsonObject("userId").get("S").getAsString().equals(user)
                        && registered.getAsJsonObject("deviceId").get("S").getAsString().equals(message.endpointArn)) {
                    // The message body travels in the default extra.
                    app.startService(new Intent(app, PushListenerService.class).putExtra("from", "stand-in")
                            .putExtra("default", message.message));
                }
            }
        }
        runStartedServices();
    }

    /**
     * Runs the services the app started, in order, each on this thread.
     */
    private void runStartedServices() {
        Intent intent;
        // Services started while earlier ones run join the same queue, so chains of services run
        // to the end. Services with other names are taken off the queue and skipped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(PushListenerService.class.getName())) {
                // PushListenerService is driven through startCommand; the others have
                // onHandleIntent called directly on this thread.
                Robolectric.buildService(PushListenerService.class, intent).create().startCommand(0, 1);
            } else if (name.equals(DynamoBackgroundService.class.getName())) {
                Robolectric.buildService(DynamoBackgroundService.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(SharingPushService.class.getName())) {
                Robolectric.buildService(SharingPushService.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(GCMRegistrationIntentService.class.getName())) {
                Robolectric.buildService(GCMRegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
            }
            // Work a service posts to the main thread runs before the next service starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private SharedPreferences prefs() {
        // The SETTINGS preferences that use swaps per user.
        return app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
    }
}
