/*
 * Robolectric tests of the agenda screen: a day header, calendar events and tasks in time order,
 * the week strip's dots, hiding calendar events, opening an event, and unregistering the refresh
 * receiver once the agenda is replaced. Each test first adds events to the calendar provider
 * registered in setUp and tasks through TaskDao. Only then does it open the agenda with
 * openAgenda, because the agenda loads its rows when it opens. The agenda loads on a background
 * thread, so waitForRows has to run the main looper before rows can be read with rowTexts. The
 * other agenda tests reuse these static helpers.
 */
package app.agenda;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskList2;

import calendar.TestCalendarProvider;

import com.taltano.tasks.AppStart;
import com.taltano.tasks.R;
import com.taltano.tasks.activities.DrawerActivity;
import com.taltano.tasks.agenda.ViewEventActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgendaFragmentTest {

    private Application app;
    private TestCalendarProvider provider;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // This runs before each test because the tests add calendars and events to the provider
        // before opening the agenda.
        provider = TestCalendarProvider.register();
    }

    /**
     * The timestamp of today at hour:00:00.000 in the default time zone. For example, today(12) to
     * today(13) is a noon-to-one event on the current day.
     */
    static long today(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Each call inserts a new list named "Home" and puts the task in it, using the id returned by
     * insertList as the group id. The due time is stored with setReminderTime.
     */
    static void addTask(Application app, String title, long due) {
        TaskDao dao = TaskDao.getInstance(app);
        TaskList2 list = new TaskList2();
        list.setName("Home");
        Task2 task = new Task2();
        task.setTitle(title);
        task.setGroupId(dao.insertList(list));
        task.setReminderTime(due);
        dao.insertTask(task);
    }

    /** Opens the main screen as the agenda widget does and waits until the agenda has loaded. */
    static AgendaFragment openAgenda() throws Exception {
        // The cast means a test fails with a ClassCastException if content_frame holds some other
        // fragment after launch.
        Activity activity = AppStart.launch(AppStart.startIntent("com.taltano.tasks.DRAWER_LISTS", "LOAD_AGENDA=true"));
        AgendaFragment agenda = (AgendaFragment) ((AppCompatActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        waitForRows(agenda);
        return agenda;
    }

    /** Lets the agenda's background load finish and its rows be laid out. */
    static void waitForRows(AgendaFragment agenda) throws InterruptedException {
        RecyclerView list = agenda.getView().findViewById(R.id.recyclerview);
        // The loop runs at least 10 rounds and then keeps going while there is no adapter or no
        // child rows, up to 100 rounds. Each round sleeps 20 ms to let the background thread work,
        // then advances the main looper by 50 ms. If rows never appear, the method simply returns
        // and the caller's asserts fail.
        for (int i = 0; i < 100 && (i < 10 || list.getAdapter() == null || list.getChildCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Texts of the agenda rows on screen. */
    static List<String> rowTexts(AgendaFragment agenda) {
        List<String> texts = new ArrayList<>();
        collect(agenda.getView().findViewById(R.id.recyclerview), texts);
        return texts;
    }

    /**
     * The walk is depth-first in child order, so list indexes follow screen order. Only shown
     * TextViews are kept, which means hidden views do not add text.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void agendaShowsTodayWithItsTasksAndCalendarEventsAndMarksThemInTheWeekStrip() throws Exception {
        long calendar = provider.addCalendar("me@example.com", "Work", 0xff3366cc);
        provider.addEvent(calendar, "Dentist", today(12), today(13));
        addTask(app, "Buy milk", today(15));

        AgendaFragment agenda = openAgenda();

        List<String> texts = rowTexts(agenda);
        assertTrue(texts.toString(), texts.get(0).startsWith(app.getString(R.string.label_today)));
        assertTrue(texts.toString(), texts.contains("Dentist"));
        assertTrue(texts.toString(), texts.contains("Buy milk"));
        // The noon event must be listed above the 15:00 task.
        assertTrue(texts.indexOf("Dentist") < texts.indexOf("Buy milk"));

        // The week strip shows this week with one dot per task or event on today's cell.
        View week = agenda.getView().findViewById(R.id.month_pager);
        ViewGroup todayCell = null;
        // A cell matches when its day_of_month text equals today's day number, and its sibling
        // day_tasks holds the dots. If more than one cell matches, the last one wins. If none
        // matches, todayCell stays null and the next line throws.
        for (View cell : findAll(week, R.id.day_of_month)) {
            if (((TextView) cell).getText().toString().equals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)))) {
                todayCell = ((View) cell.getParent()).findViewById(R.id.day_tasks);
            }
        }
        // Two dots: one for "Dentist" and one for "Buy milk".
        assertEquals(2, todayCell.getChildCount());
    }

    @Test
    public void hidingCalendarEventsLeavesOnlyTheTasks() throws Exception {
        provider.addEvent(provider.addCalendar("me@example.com", "Work", 0xff3366cc), "Dentist", today(12), today(13));
        addTask(app, "Buy milk", today(15));
        AgendaFragment agenda = openAgenda();

        // The menu item is passed straight to the handler. After that the agenda reloads, so the
        // test waits again before reading rows.
        agenda.onOptionsItemSelected(new RoboMenuItem(R.id.action_hide_office_calendar_events));
        waitForRows(agenda);

        List<String> texts = rowTexts(agenda);
        assertFalse(texts.toString(), texts.contains("Dentist"));
        assertTrue(texts.toString(), texts.contains("Buy milk"));
    }

    @Test
    public void tappingAnEventOpensItInTheEventScreen() throws Exception {
        provider.addEvent(provider.addCalendar("me@example.com", "Work", 0xff3366cc), "Dentist", today(12), today(13));
        AgendaFragment agenda = openAgenda();
        RecyclerView list = agenda.getView().findViewById(R.id.recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            List<String> texts = new ArrayList<>();
            collect(row, texts);
            if (texts.contains("Dentist")) {
                row.performClick();
            }
        }

        // The started intent's type comes from the content resolver for its data URI. Setting data
        // and type together keeps both, so resolveActivity can match on the type. The intent is
        // then made explicit and used to build ViewEventActivity.
        Intent view = shadowOf(agenda.getActivity()).getNextStartedActivity();
        view.setDataAndType(view.getData(), view.resolveType(app));
        ResolveInfo viewer = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(ViewEventActivity.class.getName(), viewer.activityInfo.name);
        view.setClassName(app, viewer.activityInfo.name);
        Activity screen = Robolectric.buildActivity(ViewEventActivity.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dentist", ((TextView) screen.findViewById(R.id.title_view)).getText().toString());
    }

    @Test
    public void leavingTheAgendaStopsItsRefreshes() throws Exception {
        AgendaFragment agenda = openAgenda();
        DrawerActivity activity = (DrawerActivity) agenda.getActivity();
        Intent refresh = new Intent("REFRESH_CONTENT");
        // The receiver must be registered while the agenda is shown, and gone once showList has
        // replaced the agenda and the looper has run.
        assertTrue(shadowOf(app).getReceiversForIntent(refresh).contains(agenda.calendarChangeReceiver));

        TaskList2 list = new TaskList2();
        list.setName("Home");
        // The id from insertList is set back on the list, so showList gets a stored list.
        list.setId(TaskDao.getInstance(app).insertList(list));
        activity.showList(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(agenda.isAdded());
        assertFalse(shadowOf(app).getReceiversForIntent(refresh).contains(agenda.calendarChangeReceiver));
    }

    /**
     * The view itself is checked before its children, and every match is collected, not just the
     * first.
     */
    static List<View> findAll(View view, int id) {
        List<View> found = new ArrayList<>();
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }
}
