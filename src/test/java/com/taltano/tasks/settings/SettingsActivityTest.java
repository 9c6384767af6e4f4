/*
 * Drives SettingsActivity from its list to the general page and back. Week start and time format
 * are preset to Sunday and 24 hour, so picking the second spinner entries and tapping the notes
 * switch must change what the TaskUtils helpers and SHOW_NOTES_IN_LIST report. The main looper is
 * idled after each step so fragment transactions and listeners have run before the next lookup or
 * check.
 */
package com.taltano.tasks.settings;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import app.schedule.TaskUtils;
import app.settings.ListPreferencesFragment;
import app.settings.SettingsListFragment;

import com.taltano.tasks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen: its list opens the general page, whose controls write the keys the rest of
 * the app reads (week start and time format through TaskUtils, notes in lists), and Home goes back
 * to the list.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void generalPageWritesTheKeysTheAppReads() {
		Application app = RuntimeEnvironment.getApplication();
		// Presets the opposite of what the spinners are set to below, so each check only passes if
		// the page wrote the key.
		app.getSharedPreferences("SETTINGS", 0).edit().putString("WEEK_START", "Sunday").putString("TIME_FORMAT", "24 hour").commit();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = activity.findViewById(android.R.id.list);
		// Item 0 opens the general page in main_content.
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		ListPreferencesFragment page = (ListPreferencesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);

		((Spinner) activity.findViewById(R.id.weekStartSpinner)).setSelection(1);
		((Spinner) activity.findViewById(R.id.timeFormatSpinner)).setSelection(1);
		View notes = activity.findViewById(R.id.showNotes);
		// One tap on the notes switch turns SHOW_NOTES_IN_LIST off.
		notes.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(TaskUtils.isWeekStartSunday(app));
		assertFalse(TaskUtils.is24HourFormat(app));
		// The default of true makes a missing key fail the check.
		assertFalse(app.getSharedPreferences("SETTINGS", 0).getBoolean("SHOW_NOTES_IN_LIST", true));

		// Home goes to the page's own onOptionsItemSelected; afterwards main_content must hold the
		// SettingsListFragment again.
		page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof SettingsListFragment);
	}
}
