/*
 * Runs the add/edit sheet inside full app screens started through AppStart, with a fresh list
 * named Garden stored for each test. Helpers find visible views by their text, poll for list rows
 * that are loaded on another thread, and tap the nearest ancestor that takes clicks. The tests add
 * a dated task with a weekly repeat and check the stored task, repeat rule and reminder; pick a
 * list or a repeat after the screen is recreated and check that the choice reaches the rebuilt
 * sheet; edit a stored task's title in place; and add a subtask from its parent's sheet.
 */
package app.recurrence;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.tasks.db.Alarm;
import app.tasks.db.RepeatingTask;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskList2;

import com.taltano.tasks.AppStart;
import com.taltano.tasks.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import static com.taltano.tasks.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The add/edit sheet on the main screen: a task added from the add action with a date, its
 * reminder and a weekly repeat, and a stored task edited.
 */
@RunWith(RobolectricTestRunner.class)
public class EditTaskBottomSheetTest {

    private TaskDao dao;
    /**
     * Id from insertList, sent in the start intents as the "LIST_ID=<id>" argument.
     */
    private int listId;

    @Before
    public void setUp() {
        dao = TaskDao.getInstance(RuntimeEnvironment.getApplication());
        TaskList2 list = new TaskList2();
        list.setName("Garden");
        list.setTitle("Garden");
        listId = dao.insertList(list);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        dao.release();
    }

    private static void idle() {
        // Runs every task already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView textView(View view, String text) {
        // Only visible views with exactly this text match, so a hidden view with the same text
        // behind another sheet is passed over.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list loads on its own thread and posts its rows: waits for the row with this text. */
    private static TextView listRow(FragmentActivity activity, String text) throws InterruptedException {
        TextView row = null;
        // Up to 100 tries with a 20 ms sleep after each miss, about two seconds; returns null if
        // the row never appears.
        for (int i = 0; i < 100 && row == null; i++) {
            idle();
            row = textView(activity.getWindow().getDecorView(), text);
            if (row == null) {
                Thread.sleep(20);
            }
        }
        return row;
    }

    private FragmentActivity showList() throws Exception {
        return (FragmentActivity) AppStart.launch(AppStart.startIntent("com.taltano.tasks.DRAWER_LISTS", "LIST_ID=" + listId));
    }

    /** Taps the row that holds this view: its nearest parent that takes clicks. */
    private static void tap(View view) {
        // A row's label has no listener of its own, so the click goes to the first ancestor that
        // has one.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** A tap on a task's row in the list opens it in the sheet. */
    private static EditTaskBottomSheet tapRow(FragmentActivity activity, String title) throws InterruptedException {
        tap(listRow(activity, title));
        return shown(activity, EditTaskBottomSheet.class);
    }

    @Test
    public void addedTaskWithDateReminderAndWeeklyRepeatIsStoredInItsList() throws Exception {
        Intent add = AppStart.startIntent("com.taltano.tasks.ADD_TASK", "LIST_ID=" + listId);
        FragmentActivity activity = (FragmentActivity) AppStart.launch(add);
        EditTaskBottomSheet sheet = shown(activity, EditTaskBottomSheet.class);
        // The chip shows the name of the list whose id the start intent carried.
        assertEquals("Garden", ((TextView) sheet.getView().findViewById(R.id.listChip)).getText().toString());
        ((TextView) sheet.getView().findViewById(R.id.editTaskText)).setText("Water the roses");

        // Date: tomorrow, which also adds the default reminder.
        sheet.getView().findViewById(R.id.startDate).performClick();
        idle();
        DueDatePickerSheet picker = shown(activity, DueDatePickerSheet.class);
        picker.getView().findViewById(R.id.tomorrow_button).performClick();
        // Tomorrow is chosen and saved in the picker's dialog, which sets the task's date.
        picker.getDialog().findViewById(R.id.save_button).performClick();
        idle();
        ViewGroup reminderChips = sheet.getView().findViewById(R.id.reminderGroup);
        assertTrue(reminderChips.getChildCount() > 0);

        // Repeat weekly on tomorrow's weekday.
        sheet.getView().findViewById(R.id.repeatButton).performClick();
        idle();
        RepeatBottomSheet repeat = shown(activity, RepeatBottomSheet.class);
        repeat.getView().findViewById(R.id.weekly).performClick();
        repeat.getDialog().findViewById(R.id.ok_button).performClick();
        idle();
        assertTrue(sheet.getView().findViewById(R.id.repeatChip).isShown());

        // The first save with a reminder asks for exact alarms; the second one saves.
        sheet.getView().findViewById(R.id.saveButton).performClick();
        idle();
        // After the first press a dialog is up and no task with this title is stored yet.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(dao.searchTasks("Water the roses").isEmpty());
        ShadowDialog.getLatestDialog().dismiss();
        sheet.getView().findViewById(R.id.saveButton).performClick();
        idle();

        List<Task2> stored = dao.searchTasks("Water the roses");
        assertEquals(1, stored.size());
        Task2 task = stored.get(0);
        assertEquals(listId, task.getGroupId());
        // The repeat type is stored on the task itself and the interval and days in a separate
        // rule row.
        assertEquals(3, task.getRepeatType());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(task.getReminderTime());
        // Only the day of the year is compared, not the year.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));
        RepeatingTask rule = dao.getRepeatingDetails(task.getCategoryId());
        assertEquals(1, rule.getRepeatInterval());
        // The array runs Sunday to Saturday, as Calendar.DAY_OF_WEEK does from 1 to 7, so
        // subtracting one gives the index: a Wednesday is 4, index 3, isWednesday.
        boolean[] days = {rule.isSunday(), rule.isMonday(), rule.isTuesday(), rule.isWednesday(),
                rule.isThursday(), rule.isFriday(), rule.isSaturday()};
        assertTrue(days[tomorrow.get(Calendar.DAY_OF_WEEK) - 1]);
        List<Alarm> reminders = dao.getRemindersForTask(task.getCategoryId());
        assertEquals(1, reminders.size());
        Calendar reminder = Calendar.getInstance();
        reminder.setTimeInMillis(reminders.get(0).getTimestampMillis());
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), reminder.get(Calendar.DAY_OF_YEAR));
        // The saved task shows up as a row in its list.
        assertNotNull(listRow(activity, "Water the roses"));
    }

    /** The add action's sheet, on a screen that the test can rebuild as a rotation does. */
    private ActivityController<? extends Activity> addTaskScreen() throws Exception {
        Intent add = AppStart.startIntent("com.taltano.tasks.ADD_TASK", "LIST_ID=" + listId);
        // Built through an ActivityController on the class the intent names, so the test can call
        // recreate; setup runs the activity up to resumed.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(add.getComponent().getClassName()).asSubclass(Activity.class), add).setup();
        idle();
        return controller;
    }

    @Test
    public void listPickedAfterTheScreenIsRecreatedReachesTheSheet() throws Exception {
        TaskList2 errands = new TaskList2();
        errands.setName("Errands");
        errands.setTitle("Errands");
        dao.insertList(errands);
        ActivityController<? extends Activity> controller = addTaskScreen();
        // The list picker is opened before the screen is rebuilt.
        shown((FragmentActivity) controller.get(), EditTaskBottomSheet.class).getView().findViewById(R.id.listChip).performClick();
        idle();

        // recreate destroys the activity and builds a new one from its saved state, so the sheets
        // below are looked up again on the new activity.
        controller.recreate();
        idle();
        FragmentActivity activity = (FragmentActivity) controller.get();
        RecyclerView lists = shown(activity, TaskListPickerSheet.class).getView().findViewById(R.id.recycler_view);
        // Measure and layout create the list's rows, so the Errands row exists to be found.
        lists.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lists.layout(0, 0, 1080, 2000);
        // The chip on the rebuilt sheet must then read Errands, so the pick reached the new sheet
        // instance.
        tap(textView(lists, "Errands"));
        assertEquals("Errands", ((TextView) shown(activity, EditTaskBottomSheet.class).getView()
                .findViewById(R.id.listChip)).getText().toString());
    }

    @Test
    public void repeatPickedAfterTheScreenIsRecreatedReachesTheSheet() throws Exception {
        ActivityController<? extends Activity> controller = addTaskScreen();
        EditTaskBottomSheet sheet = shown((FragmentActivity) controller.get(), EditTaskBottomSheet.class);
        // A date is set first, as in the add test, before the repeat sheet is opened.
        sheet.getView().findViewById(R.id.startDate).performClick();
        idle();
        DueDatePickerSheet picker = shown((FragmentActivity) controller.get(), DueDatePickerSheet.class);
        picker.getView().findViewById(R.id.tomorrow_button).performClick();
        picker.getDialog().findViewById(R.id.save_button).performClick();
        idle();
        sheet.getView().findViewById(R.id.repeatButton).performClick();
        idle();

        // A rotation rebuilds the screen with both sheets, then the repeat is picked.
        controller.recreate();
        idle();
        FragmentActivity activity = (FragmentActivity) controller.get();
        RepeatBottomSheet repeat = shown(activity, RepeatBottomSheet.class);
        repeat.getView().findViewById(R.id.weekly).performClick();
        repeat.getDialog().findViewById(R.id.ok_button).performClick();
        idle();
        // The repeat chip shows on the rebuilt edit sheet after the pick.
        assertTrue(shown(activity, EditTaskBottomSheet.class).getView().findViewById(R.id.repeatChip).isShown());
    }

    @Test
    public void editedTaskKeepsItsRowAndTakesTheNewTitle() throws Exception {
        Task2 task = new Task2();
        task.setTitle("Call the plumber");
        task.setGroupId(listId);
        // Id returned by insertTask, used to read the task back after the edit.
        int id = dao.insertTask(task);
        FragmentActivity activity = showList();
        EditTaskBottomSheet sheet = tapRow(activity, "Call the plumber");
        TextView title = sheet.getView().findViewById(R.id.editTaskText);
        // The sheet opened from the row holds the stored title.
        assertEquals("Call the plumber", title.getText().toString());
        title.setText("Call the plumber about the sink");
        sheet.getView().findViewById(R.id.saveButton).performClick();
        idle();

        assertEquals("Call the plumber about the sink", dao.getTask(id).getTitle());
        assertEquals(listId, dao.getTask(id).getGroupId());
        // One match: the stored row now carries the longer title and no second row was added.
        assertEquals(1, dao.searchTasks("Call the plumber").size());
        // Saving closes the sheet.
        assertFalse(sheet.isAdded());
        assertNotNull(listRow(activity, "Call the plumber about the sink"));
    }

    @Test
    public void subTaskAddedFromItsParentsSheetIsNestedUnderIt() throws Exception {
        Task2 parent = new Task2();
        parent.setTitle("Paint the fence");
        parent.setGroupId(listId);
        int parentId = dao.insertTask(parent);
        FragmentActivity activity = showList();
        EditTaskBottomSheet sheet = tapRow(activity, "Paint the fence");

        sheet.getView().findViewById(R.id.addSubTaskButton).performClick();
        idle();
        // Looked up by its tag to tell it from the parent's sheet, which is of the same class.
        EditTaskBottomSheet subTaskSheet = (EditTaskBottomSheet) activity.getSupportFragmentManager()
                .findFragmentByTag("subTaskBottomSheet");
        ((TextView) subTaskSheet.getView().findViewById(R.id.editTaskText)).setText("Buy brushes");
        subTaskSheet.getView().findViewById(R.id.saveButton).performClick();
        idle();

        Task2 child = dao.searchTasks("Buy brushes").get(0);
        // The child's getProgress value equals the parent's id, and the child is in the parent's
        // list.
        assertEquals(parentId, child.getProgress());
        assertEquals(listId, child.getGroupId());
    }
}
