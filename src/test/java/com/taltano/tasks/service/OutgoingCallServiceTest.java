/*
 * With LOG_CALLS on, sends a NEW_OUTGOING_CALL broadcast carrying a number, then runs the service
 * start its receiver queued through onHandleIntent on the test thread. It expects one task in list
 * -51 with that number and status 1.
 */
package com.taltano.tasks.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.schedule.TaskUtils;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

/**
 * An outgoing-call broadcast is logged as an outgoing call task on the call list while call
 * logging is on.
 */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallServiceTest {

    @Test
    public void outgoingCallIsLogged() {
        Application app = RuntimeEnvironment.getApplication();
        TaskUtils.getSettingsPreferences(app).edit().putBoolean("LOG_CALLS", true).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5559876"));
        // Idling delivers the broadcast, and the service start it queues is read on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        // If no receiver started a service this is null, and buildService below fails.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(OutgoingCallService.class, started).create().get().onHandleIntent(started);

        TaskDao dao = TaskDao.getInstance(app);
        List<Task2> calls = dao.getTasksForList(-51, true);
        assertEquals(1, calls.size());
        assertEquals("5559876", calls.get(0).getContactPhone());
        assertEquals(1, calls.get(0).getStatus());
        dao.release();
    }
}
