/*
 * Drives SignUpActivity end to end under Robolectric. setUp starts DynamoDbServer and SnsServer,
 * stores their endpoints in SETTINGS under DYNAMODB_ENDPOINT and SNS_ENDPOINT, and makes AsyncTask
 * work run synchronously. The test signs in through ShadowGoogleSignIn, launches the activity, and
 * polls until COGNITO_IDENTITY is stored. It then checks the local account, the Users item and the
 * started FriendPickerActivity. Finally it runs the GCMRegistrationIntentService intent that
 * sign-up queued and expects the Devices item to carry the same identity.
 */
package com.taltano.tasks.aws;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.tasks.db.TaskDao;
import stubs.DynamoDbServer;
import stubs.ShadowGoogleAuthUtil;
import stubs.ShadowGoogleSignIn;
import stubs.SnsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing up for sharing with the Google account signed in to the app: the identity, the sharing
 * account and the user record, then the push registration and the friend picker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleSignIn.class, ShadowGoogleAuthUtil.class})
public class SignUpActivityTest {

    private Application app;
    private DynamoDbServer dynamo;
    private SnsServer sns;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dynamo = DynamoDbServer.start(0);
        sns = SnsServer.start(0);
        app.getSharedPreferences("SETTINGS", 0).edit().putString("DYNAMODB_ENDPOINT", dynamo.getEndpoint())
                .putString("SNS_ENDPOINT", sns.getEndpoint()).commit();
        // Every AsyncTask runs on the thread that executes it, so its background step finishes
        // without a separate executor thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Sets ANDROID_ID before the activity starts, so any code reading it during sign-up gets a
        // known value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void tearDown() {
        dynamo.stop();
        sns.stop();
    }

    @Test
    public void signsUpAndRegistersThisDevice() throws InterruptedException {
        // Signs in before buildActivity, because setup() runs onCreate, onStart and onResume in
        // one go.
        ShadowGoogleSignIn.signIn("ann@example.com");
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        SharedPreferences settings = app.getSharedPreferences("SETTINGS", 0);
        // The Google client connects on a thread of its own, then reports on the main thread.
        for (int i = 0; i < 100 && !settings.contains("COGNITO_IDENTITY"); i++) {
            // Waits at most 100 × 20 ms, about two seconds. It idles the main looper after each
            // sleep so that callbacks posted from the client's thread run.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        String identity = settings.getString("COGNITO_IDENTITY", null);
        // A null here means the polling loop ran out before the identity was written.
        assertNotNull(identity);
        TaskDao db = TaskDao.getInstance(app);
        assertEquals("ann@example.com", db.getAccount().getName());
        // The -1 default makes a missing CURRENT_ACCOUNT_ID show up as -1 in the failure message.
        assertEquals(db.getAccount().getId(), settings.getInt("CURRENT_ACCOUNT_ID", -1));
        db.close();
        // Items come back in DynamoDB's attribute-value form, where a string attribute is an
        // object keyed by "S".
        assertEquals("ann@example.com", dynamo.getItems("Users").get(0).getAsJsonObject("email").get("S").getAsString());
        assertEquals(FriendPickerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The registration start is recorded on the application, so it is read there rather than
        // from the activity's shadow.
        Intent registration = shadowOf(app).getNextStartedService();
        // onHandleIntent runs on the test thread, so the device record exists before the next
        // assertion.
        Robolectric.buildService(GCMRegistrationIntentService.class, registration).create().get().onHandleIntent(registration);
        assertEquals(identity, dynamo.getItems("Devices").get(0).getAsJsonObject("userId").get("S").getAsString());
    }
}
