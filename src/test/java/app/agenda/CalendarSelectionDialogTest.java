/*
 * Checks that the calendar choice dialog controls which calendars' events the agenda shows, and
 * that each save replaces the earlier choice. Two calendars of the signed-in account each get one
 * event today, and the agenda is opened. Then the Family box is clicked three times through the
 * dialog. After each save, Dentist from Work must still show, and Birthday from Family must show
 * only when Family is ticked. toggleFamily opens the dialog, clicks, saves and waits for the
 * agenda to reload; the loop then reads the rows.
 */
package app.agenda;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.tasks.db.TaskDao;

import calendar.TestCalendarProvider;

import com.taltano.tasks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import stubs.ShadowGoogleSignIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarSelectionDialogTest {

    @Test
    public void onlyTheCheckedCalendarsStayInTheAgenda() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // The calendars belong to the signed-in Google account, so the choice is stored under it.
        ShadowGoogleSignIn.signIn("me@example.com");
        // The account is also stored in the task database under the same name the sign-in uses.
        TaskDao.getInstance(app).insertAccount("me@example.com", 0, false);
        TestCalendarProvider provider = TestCalendarProvider.register();
        provider.addEvent(provider.addCalendar("me@example.com", "Work", 0xff3366cc), "Dentist",
                AgendaFragmentTest.today(12), AgendaFragmentTest.today(13));
        provider.addEvent(provider.addCalendar("me@example.com", "Family", 0xff33aa55), "Birthday",
                AgendaFragmentTest.today(16), AgendaFragmentTest.today(17));
        AgendaFragment agenda = AgendaFragmentTest.openAgenda();
        assertTrue(AgendaFragmentTest.rowTexts(agenda).contains("Birthday"));

        // Untick Family, tick it again, untick it again: each save replaces the whole choice.
        for (boolean familyShown : new boolean[] {false, true, false}) {
            toggleFamily(agenda);
            List<String> texts = AgendaFragmentTest.rowTexts(agenda);
            assertTrue(texts.toString(), texts.contains("Dentist"));
            assertEquals(texts.toString(), familyShown, texts.contains("Birthday"));
        }
    }

    /** Opens the calendar choice, clicks Family's box, checks Work stays ticked, and saves. */
    private static void toggleFamily(AgendaFragment agenda) throws Exception {
        agenda.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_office_calendar_events));
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is looked up by the tag "dialog" in the agenda's parent fragment manager.
        CalendarSelectionDialog dialog = (CalendarSelectionDialog) agenda.getParentFragmentManager().findFragmentByTag("dialog");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ListView calendars = alert.findViewById(android.R.id.list);
        // There is one row per calendar added above, so exactly two.
        assertEquals(2, calendars.getChildCount());
        for (int i = 0; i < calendars.getChildCount(); i++) {
            View row = calendars.getChildAt(i);
            CheckBox checked = row.findViewById(R.id.selected);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals("Family")) {
                checked.performClick();
            } else {
                // Work's box must be ticked at every opening, which shows that unticking Family
                // never dropped Work from the saved choice.
                assertTrue(checked.isChecked());
            }
        }
        // The positive button saves the choice, and the agenda reloads, so the test waits for rows
        // before reading them.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AgendaFragmentTest.waitForRows(agenda);
    }
}
