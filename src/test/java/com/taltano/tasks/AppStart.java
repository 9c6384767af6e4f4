package com.taltano.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.DriveApiServer;
import stubs.DynamoDbServer;
import stubs.GmailApiServer;
import stubs.S3Server;
import stubs.ShadowGoogleAuthUtil;
import stubs.ShadowGoogleSignIn;
import stubs.ShadowGooglePlayServicesUtil;
import stubs.SnsServer;
import stubs.TasksApiServer;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches the app as Android would, from the launcher intent or
 * from -Dstart.action with -Dstart.extras (KEY=VALUE pairs, comma-separated; true/false become
 * booleans, whole numbers ints), lets it settle and writes a PNG of its window to -Dstart.png.
 * The replacement servers of stubs/ run on loopback and the app is pointed at them; with
 * -Dstart.account=EMAIL that Google account is signed in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowGoogleSignIn.class, ShadowGoogleAuthUtil.class, ShadowGooglePlayServicesUtil.class})
public class AppStart {

    /** The intent a launch with these properties sends, resolved to its activity. */
    public static Intent startIntent(String action, String extras) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent;
        // With no action, the package's launcher intent is used; otherwise a bare intent with just
        // the action is used.
        if (action == null || action.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent(action);
        }
        if (extras != null && !extras.isEmpty()) {
            for (String pair : extras.split(",")) {
                // Splits each pair on its first = only, so a value may contain = but not a comma,
                // and a pair with no = fails at kv[1]. For COUNT=3,SHOW=true,NAME=a=b the extras
                // become the int 3, the boolean true and the string a=b.
                String[] kv = pair.split("=", 2);
                String value = kv[1];
                // Only lowercase true and false become booleans.
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(kv[0], Boolean.parseBoolean(value));
                } else if (value.matches("-?\\d+")) {
                    // Whole numbers outside the int range make parseInt throw.
                    intent.putExtra(kv[0], Integer.parseInt(value));
                } else {
                    intent.putExtra(kv[0], value);
                }
            }
        }
        return resolve(intent);
    }

    private static Intent resolve(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        // An explicit component is kept. An implicit intent is resolved through the package
        // manager, and if no activity answers it, info is null.
        if (intent.getComponent() == null) {
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(context, info.activityInfo.name);
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs the activity through create, start, post-create, resume and visible before
        // the looper is idled.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = controller.get();
        // An activity that hands on to another one and finishes (the first-run gate) is followed.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Recurses with the handed-on intent, resolved to its activity, until an activity stays;
        // no limit is set on how many hops are followed.
        return activity.isFinishing() && next != null ? launch(resolve(next)) : activity;
    }

    /** Starts the replacement servers and points the app's settings at them. */
    private static void startServers(String account) throws Exception {
        TasksApiServer tasks = TasksApiServer.start(0);
        GmailApiServer gmail = GmailApiServer.start(0);
        DriveApiServer drive = DriveApiServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", 0).edit()
                .putString("TASKS_ROOT_URL", tasks.getRootUrl())
                .putString("GMAIL_ROOT_URL", gmail.getRootUrl())
                .putString("DRIVE_ROOT_URL", drive.getRootUrl())
                .putString("DYNAMODB_ENDPOINT", DynamoDbServer.start(0).getEndpoint())
                .putString("S3_ENDPOINT", S3Server.start(0).getEndpoint())
                .putString("SNS_ENDPOINT", SnsServer.start(0).getEndpoint())
                .commit();
        if (account != null && !account.isEmpty()) {
            ShadowGoogleSignIn.signIn(account);
            String token = ShadowGoogleAuthUtil.tokenFor(account);
            tasks.acceptToken(token);
            gmail.acceptToken(token);
            drive.acceptToken(token);
        }
    }

    @Test
    public void start() throws Exception {
        startServers(System.getProperty("start.account"));
        Activity activity = launch(startIntent(System.getProperty("start.action"), System.getProperty("start.extras")));
        View root = activity.getWindow().getDecorView();
        // Measured exactly at 1080 by 1920 and laid out at the same size, so the view fills the
        // bitmap below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Defaults to target/screen.png when -Dstart.png is not set.
        String out = System.getProperty("start.png", "target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + activity.getClass().getName() + "; window written to " + out);
    }
}
