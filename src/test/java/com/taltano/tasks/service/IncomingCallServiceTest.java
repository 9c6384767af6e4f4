/*
 * Feeds TelephonyManager phone-state broadcasts to the app with call logging on. It then runs each
 * IncomingCallService start that the receivers queued, calling onHandleIntent directly. The first
 * test checks that a ring followed by idle is logged as one task in the default list, with the
 * caller's number and status 2. It also checks that FollowCallActivity's positive dialog button
 * changes that task. The second test sends an outgoing call's off-hook and idle first, and still
 * expects one logged task with status 2.
 */
package com.taltano.tasks.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.schedule.TaskUtils;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

import com.taltano.tasks.task.FollowCallActivity;

/**
 * A missed call, seen as the phone-state broadcasts of ringing and then idle, is logged as a call
 * task in the inbox, and the follow-up screen turns it into a call-back task.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallServiceTest {

    /**
     * Every intent from this helper carries the same incoming number, which the logged task is
     * later compared against.
     */
    private static Intent phoneState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550123");
    }

    // Lets the receivers run, then the call services they started.
    private static void runStartedServices(Application app) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Drains the queued service starts in order, building a fresh IncomingCallService for
        // each; getNextStartedService returns null when none is left.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(IncomingCallService.class, started).create().get().onHandleIntent(started);
        }
    }

    @Test
    public void missedCallIsLoggedAndFollowedUp() {
        Application app = RuntimeEnvironment.getApplication();
        TaskUtils.getSettingsPreferences(app).edit()
                .putBoolean("LOG_CALLS", true).putBoolean("FOLLOWUP_CALLS", true).commit();

        // Both broadcasts are queued before any idle, so the receivers see ringing then idle in
        // send order.
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        runStartedServices(app);

        TaskDao dao = TaskDao.getInstance(app);
        int inbox = TaskUtils.getDefaultListId(dao, -1);
        List<Task2> logged = dao.getTasksForList(inbox, true);
        // Exactly one task shows that the ring-and-idle pair produced a single logged call.
        assertEquals(1, logged.size());
        Task2 call = logged.get(0);
        assertEquals("[CALL-PLACEHOLDER]", call.getTitle());
        assertEquals("5550123", call.getContactPhone());
        assertEquals(2, call.getStatus());

        // The follow-up screen is the next started activity, and its MISSED_CALL extra must be
        // true.
        Intent followUp = shadowOf(app).getNextStartedActivity();
        assertEquals(FollowCallActivity.class.getName(), followUp.getComponent().getClassName());
        assertTrue(followUp.getBooleanExtra("MISSED_CALL", false));
        // setup() takes the activity through onResume, after which
        // ShadowAlertDialog.getLatestDialog returns the dialog it showed.
        Robolectric.buildActivity(FollowCallActivity.class, followUp).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The task is read by the logged call's id, so the follow-up changes that task in place.
        Task2 callBack = dao.getTask(call.getCategoryId());
        assertEquals("Call back 5550123", callBack.getTitle());
        // The call-back task moves to the current default list.
        assertEquals(TaskUtils.getCurrentDefaultListId(app), callBack.getGroupId());
        dao.release();
    }

    @Test
    public void missedCallAfterOutgoingCallIsLoggedAsMissed() {
        Application app = RuntimeEnvironment.getApplication();
        TaskUtils.getSettingsPreferences(app).edit().putBoolean("LOG_CALLS", true).commit();

        // An outgoing call goes off-hook without ringing, and its broadcasts carry no number.
        Intent dialed = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // new Intent(dialed) copies the base intent, so each broadcast gets its own EXTRA_STATE.
        app.sendBroadcast(new Intent(dialed).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        app.sendBroadcast(new Intent(dialed).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        runStartedServices(app);

        TaskDao dao = TaskDao.getInstance(app);
        List<Task2> logged = dao.getTasksForList(TaskUtils.getDefaultListId(dao, -1), true);
        // Still one task: the dialed call's off-hook and idle add none to this list, and the
        // missed call keeps status 2.
        assertEquals(1, logged.size());
        assertEquals(2, logged.get(0).getStatus());
        dao.release();
    }
}
