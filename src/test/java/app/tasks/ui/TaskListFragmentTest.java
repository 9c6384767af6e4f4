/*
 * Opens DrawerActivity on one list through its LIST_ID extra and checks the task list screen from
 * the outside. It covers which rows show, the completed counter, checking off a task and moving
 * selected tasks through the list picker. It also covers sorting, sharing, clearing done tasks,
 * searching and opening a parent's sub-tasks. Rows are read from the laid-out RecyclerView after
 * loaded has pumped the main looper long enough for the list's background load to arrive. Lists
 * and tasks are written through TaskDao before the activity opens, so each screen starts from what
 * the database holds.
 */
package app.tasks.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.recurrence.EditTaskBottomSheet;
import app.recurrence.TaskListPickerSheet;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskList2;

import com.taltano.tasks.R;
import com.taltano.tasks.activities.DrawerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The task list of one list, opened on the main screen as the drawer or a widget opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskListFragmentTest {

    private Context context;
    private TaskDao dao;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        dao = TaskDao.getInstance(context);
    }

    private int insertList(String name) {
        TaskList2 list = new TaskList2();
        // Only the name is set; the list gets no account.
        list.setName(name);
        return dao.insertList(list);
    }

    private int insertTask(int listId, String title, boolean completed, int parentId) {
        Task2 task = new Task2();
        task.setTitle(title);
        task.setGroupId(listId);
        // setStarred holds the completed flag, so true makes a done task.
        task.setStarred(completed);
        // progress holds the parent's id; these tests pass 0 for top-level tasks.
        task.setProgress(parentId);
        return dao.insertTask(task);
    }

    private DrawerActivity open(int listId) {
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class,
                new Intent(context, DrawerActivity.class).putExtra("LIST_ID", listId)).setup().get();
        return activity;
    }

    /** Runs the main looper until the list's background load has reached the adapter. */
    private static RecyclerView loaded(View root, int recyclerId) throws InterruptedException {
        RecyclerView recycler = root.findViewById(recyclerId);
        // The loop always runs at least 10 rounds and at most 100, and after the 10th it stops
        // once the adapter holds a row. Each round sleeps 20 ms of real time for the background
        // thread, then runs what that thread posted to the main looper, so the wait lasts from 200
        // ms to 2 s.
        for (int i = 0; i < 100 && (i < 10 || recycler.getAdapter() == null || recycler.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Without a measure and layout the RecyclerView has no child views; 1000 by 4000 px gives
        // room for every row these tests create.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 4000);
        return recycler;
    }

    private static List<String> titles(RecyclerView recycler) {
        List<String> titles = new ArrayList<>();
        // Only laid-out children are read, so the result is the rows on screen, not the adapter's
        // full count.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView title = recycler.getChildAt(i).findViewById(R.id.swipable_title_text);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    private static TaskListFragment listFragment(DrawerActivity activity) {
        // The list fragment sits in content_frame.
        return (TaskListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void showsTheListsOpenTasksAndTheAddButtonOpensTheEditor() throws Exception {
        int listId = insertList("Home");
        insertTask(listId, "Water plants", false, 0);
        insertTask(listId, "Old chore", true, 0);
        DrawerActivity activity = open(listId);

        RecyclerView recycler = loaded(activity.getWindow().getDecorView(), R.id.summary_recycler_view);
        assertEquals(List.of("Water plants"), titles(recycler));
        // With one open and one done task, the counter reads 1/2.
        assertEquals("1/2", ((TextView) activity.findViewById(R.id.completedCountText)).getText().toString());

        activity.getFab().performClick();
        // Idling runs the fragment transaction that shows the sheet.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("add _task_sheet");
        assertTrue(sheet instanceof EditTaskBottomSheet);
        // The sheet receives the open list's id, so a new task lands in it.
        assertEquals(listId, sheet.getArguments().getInt("TASK_LIST_ID"));
    }

    @Test
    public void checkingATaskCompletesItWhenTheUndoBarCloses() throws Exception {
        int listId = insertList("Home");
        int taskId = insertTask(listId, "Take out bins", false, 0);
        DrawerActivity activity = open(listId);
        RecyclerView recycler = loaded(activity.getWindow().getDecorView(), R.id.summary_recycler_view);

        // The adapter gives each row's checkbox its position as id, so it is found by place.
        ((ViewGroup) recycler.getChildAt(0).findViewById(R.id.row_container)).getChildAt(0).performClick();
        // Five seconds of looper time let the undo bar's timeout pass; only then is the completion
        // written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // isStarred is the completed flag.
        assertTrue(dao.getTask(taskId).isStarred());
    }

    @Test
    public void selectedTasksMoveToTheListPicked() throws Exception {
        int home = insertList("Home");
        int work = insertList("Work");
        int taskId = insertTask(home, "Send report", false, 0);
        DrawerActivity activity = open(home);
        RecyclerView recycler = loaded(activity.getWindow().getDecorView(), R.id.summary_recycler_view);
        TaskListFragment fragment = listFragment(activity);

        // The long press selects the row and starts action mode, which sets the fragment's
        // actionMode used on the next line.
        recycler.getChildAt(0).performLongClick();
        // The action goes straight to the fragment's callback, with a menu item that carries only
        // the change-list id.
        fragment.actionModeCallback.onActionItemClicked(fragment.actionMode, new RoboMenuItem(R.id.action_change_list));
        shadowOf(Looper.getMainLooper()).idle();
        TaskListPickerSheet picker = (TaskListPickerSheet) activity.getSupportFragmentManager().findFragmentByTag("listSelector");
        // The picker's rows also need a layout before they exist as views.
        RecyclerView lists = picker.getView().findViewById(R.id.recycler_view);
        lists.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lists.layout(0, 0, 1000, 4000);
        for (int i = 0; i < lists.getChildCount(); i++) {
            TextView title = lists.getChildAt(i).findViewById(R.id.list_title);
            // The target row is found by its title rather than by its position.
            if (title.getText().toString().equals("Work")) {
                lists.getChildAt(i).performClick();
            }
        }
        // Looper time is advanced so the move that follows the pick reaches the database.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(work, dao.getTask(taskId).getGroupId());
    }

    /** Long-presses the row titled title and moves it to the list named target. */
    private static void moveRow(DrawerActivity activity, String title, String target) throws Exception {
        // loaded runs on each call, so a second move works on the rows as they stand after the
        // first.
        RecyclerView recycler = loaded(activity.getWindow().getDecorView(), R.id.summary_recycler_view);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (((TextView) recycler.getChildAt(i).findViewById(R.id.swipable_title_text)).getText().toString().equals(title)) {
                recycler.getChildAt(i).performLongClick();
            }
        }
        TaskListFragment fragment = listFragment(activity);
        fragment.actionModeCallback.onActionItemClicked(fragment.actionMode, new RoboMenuItem(R.id.action_change_list));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView lists = ((TaskListPickerSheet) activity.getSupportFragmentManager().findFragmentByTag("listSelector")).getView().findViewById(R.id.recycler_view);
        lists.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lists.layout(0, 0, 1000, 4000);
        for (int i = 0; i < lists.getChildCount(); i++) {
            if (((TextView) lists.getChildAt(i).findViewById(R.id.list_title)).getText().toString().equals(target)) {
                lists.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void aLaterMoveGoesToTheListPickedForIt() throws Exception {
        int home = insertList("Home");
        int work = insertList("Work");
        int shop = insertList("Shop");
        int report = insertTask(home, "Send report", false, 0);
        int paper = insertTask(home, "Buy paper", false, 0);
        DrawerActivity activity = open(home);

        moveRow(activity, "Send report", "Work");
        // The second move picks a different list than the first, so the choice made for the first
        // move must not carry over.
        moveRow(activity, "Buy paper", "Shop");

        assertEquals(work, dao.getTask(report).getGroupId());
        assertEquals(shop, dao.getTask(paper).getGroupId());
    }

    @Test
    public void sortByNameReordersTheList() throws Exception {
        int listId = insertList("Home");
        insertTask(listId, "Zebra", false, 0);
        insertTask(listId, "Apple", false, 0);
        DrawerActivity activity = open(listId);
        loaded(activity.getWindow().getDecorView(), R.id.summary_recycler_view);

        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Position 3 of the sort dialog's list gives the name order this test expects;
        // performItemClick needs no view here, only the position and id.
        dialog.getListView().performItemClick(null, 3, 3);
        // The ten fixed rounds in loaded matter here: the adapter already holds both rows, so only
        // those rounds give the re-sorted load time to arrive.
        RecyclerView recycler = loaded(activity.getWindow().getDecorView(), R.id.summary_recycler_view);

        // Zebra was inserted first, so Apple on top shows that the new order took effect.
        assertEquals(List.of("Apple", "Zebra"), titles(recycler));
    }

    @Test
    public void shareSendsTheTasksAsText() throws Exception {
        int listId = insertList("Home");
        insertTask(listId, "Buy milk", false, 0);
        DrawerActivity activity = open(listId);
        loaded(activity.getWindow().getDecorView(), R.id.summary_recycler_view);

        shadowOf(activity).clickMenuItem(R.id.action_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share intent comes wrapped in a chooser, inside its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Each task is written as a numbered line ending in a newline.
        assertEquals("1. Buy milk\n", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void clearCompletedTakesTheDoneTasksOutOfTheList() throws Exception {
        int listId = insertList("Home");
        int done = insertTask(listId, "Done thing", true, 0);
        insertTask(listId, "Open thing", false, 0);
        DrawerActivity activity = open(listId);
        loaded(activity.getWindow().getDecorView(), R.id.summary_recycler_view);

        shadowOf(activity).clickMenuItem(R.id.list_clear);

        // The done task stays in the database, but its list id is set to -999, which takes it out
        // of this list.
        assertEquals(-999, dao.getTask(done).getGroupId());
    }

    @Test
    public void searchFindsTasksByTitle() throws Exception {
        int listId = insertList("Home");
        insertTask(listId, "Call plumber", false, 0);
        insertTask(listId, "Pay rent", false, 0);
        DrawerActivity activity = open(listId);
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        // Idling lets the search field appear before text is typed into it.
        shadowOf(Looper.getMainLooper()).idle();

        ((TextView) activity.findViewById(R.id.edit_search)).setText("plumb");
        // Typing alone starts the filter. Since the adapter already holds both tasks, only the
        // fixed first rounds in loaded give the filtered result time to arrive.
        RecyclerView recycler = loaded(activity.getWindow().getDecorView(), R.id.summary_recycler_view);

        assertEquals(List.of("Call plumber"), titles(recycler));
    }

    @Test
    public void tappingAParentShowsItsSubTasks() throws Exception {
        // Sub-tasks are turned off in the list, so the child is reached by tapping the parent's
        // row.
        context.getSharedPreferences("SETTINGS", 0).edit().putBoolean("SHOW_SUB_TASKS", false).commit();
        int listId = insertList("Home");
        int parent = insertTask(listId, "Move house", false, 0);
        insertTask(listId, "Pack books", false, parent);
        DrawerActivity activity = open(listId);
        RecyclerView recycler = loaded(activity.getWindow().getDecorView(), R.id.summary_recycler_view);

        recycler.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment children = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The sub-tasks open in a TaskListFragment2 placed in container, which has its own
        // recycler_view.
        assertTrue(children instanceof TaskListFragment2);
        assertEquals(List.of("Pack books"), titles(loaded(children.getView(), R.id.recycler_view)));

        // The add button stays and adds to the parent's list.
        assertTrue(activity.getFab().isShown());
        activity.getFab().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("add_task_sheet");
        // The sheet opened from the sub-task view, found under the tag add_task_sheet, gets the
        // parent's list id.
        assertEquals(listId, sheet.getArguments().getInt("TASK_LIST_ID"));
    }
}
