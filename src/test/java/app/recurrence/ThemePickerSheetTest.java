/*
 * Shows the theme picker sheet over a settings screen under Robolectric, clicks the third row and
 * Apply, and then checks three things: the stored SETTINGS values, that the activity finishes, and
 * that a screen rebuilt from the restart intent resolves the green primary colour. The main looper
 * is idled after showing the sheet and again after Apply, so that posted fragment and dialog work
 * runs before views or results are read.
 */
package app.recurrence;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.taltano.tasks.R;
import com.taltano.tasks.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The theme sheet: the picked theme is stored (CURRENT_THEME, THEME_PRIMARY_COLOR) on Apply, and the
 * screen it restarts comes back in that theme's colours.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemePickerSheetTest {

	@Test
	public void appliedThemeColoursTheRestartedScreen() {
		Application app = RuntimeEnvironment.getApplication();
		AppCompatActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ThemePickerSheet sheet = new ThemePickerSheet();
		sheet.show(activity.getSupportFragmentManager(), "themePicker");
		shadowOf(Looper.getMainLooper()).idle();
		BottomSheetDialog dialog = (BottomSheetDialog) sheet.getDialog();

		RecyclerView rows = dialog.findViewById(R.id.recycler_view);
		// No window lays the list out in the test, so it is measured and laid out by hand; without
		// this the RecyclerView has no bound rows to find by position.
		rows.measure(0, 0);
		rows.layout(0, 0, 1000, 2000);
		// The test expects adapter position 2 to be the GREEN theme, as the stored CURRENT_THEME
		// assertion checks.
		rows.findViewHolderForAdapterPosition(2).itemView.performClick();
		dialog.findViewById(R.id.apply_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("GREEN", app.getSharedPreferences("SETTINGS", 0).getString("CURRENT_THEME", null));
		int green = ContextCompat.getColor(app, R.color.colorGreenPrimary);
		assertEquals(green, app.getSharedPreferences("SETTINGS", 0).getInt("THEME_PRIMARY_COLOR", 0));
		assertTrue(activity.isFinishing());
		// The restart intent is replayed into a new activity so that colorPrimary is resolved from
		// the theme applied when that activity is created, not from the finishing one.
		Intent restart = shadowOf(activity).getNextStartedActivity();
		AppCompatActivity restarted = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
		TypedValue primary = new TypedValue();
		restarted.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
		assertEquals(green, primary.data);
	}
}
