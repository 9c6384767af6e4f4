/*
 * Adds ReminderSettingsFragment to SettingsActivity with IS_TABLET false, clicks three switches
 * and checks what each click leaves behind. The overdue switch is checked through the first alarm
 * in the shadow AlarmManager, which must repeat daily and whose PendingIntent must target
 * OverdueReceiver. The two call switches are checked through the SETTINGS preferences.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.schedule.TaskUtils;

import com.taltano.tasks.R;
import com.taltano.tasks.receiver.OverdueReceiver;
import com.taltano.tasks.settings.SettingsActivity;

/**
 * On the reminders page, the overdue switch sets the daily alarm of OverdueReceiver, and the call
 * switches write the keys the call receivers read.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderSettingsFragmentTest {

    @Test
    public void overdueSwitchSetsTheDailyOverdueAlarmAndCallSwitchesAreStored() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putBoolean("IS_TABLET", false);
        ReminderSettingsFragment page = new ReminderSettingsFragment();
        page.setArguments(args);
        // commitNow attaches the page synchronously, so its switches can be found right after.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.main_content, page).commitNow();

        activity.findViewById(R.id.overdue_notification_switch).performClick();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // get(0) assumes the overdue alarm is the first one scheduled since the activity was set
        // up.
        ShadowAlarmManager.ScheduledAlarm daily = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        assertEquals(OverdueReceiver.class.getName(),
                shadowOf(daily.operation).getSavedIntent().getComponent().getClassName());

        activity.findViewById(R.id.followup_calls_switch).performClick();
        activity.findViewById(R.id.inbox_missing_calls_switch).performClick();
        SharedPreferences prefs = TaskUtils.getSettingsPreferences(app);
        assertTrue(prefs.getBoolean("FOLLOWUP_CALLS", false));
        // The defaults passed are the opposite of the expected values, so the asserts pass only if
        // the keys were written: one click each turns FOLLOWUP_CALLS on and INBOX_MISSING_CALLS
        // off.
        assertFalse(prefs.getBoolean("INBOX_MISSING_CALLS", true));
    }
}
