/*
 * Shows one repeating task, chosen by the TASK_ID argument: a description of its repeat rule, a
 * completion percentage with a bar, a list of its occurrence records, and its active reminder if
 * it has one. Each onResume reloads everything from TaskDao through refreshList and registers,
 * once, a broadcast receiver that refreshes the screen again on later broadcasts. refreshList pops
 * the fragment off the back stack when the task is gone or no longer repeats. The edit menu item
 * opens an EditTaskBottomSheet and keeps it in sheet, which showAddTaskSheet and dismissSheet
 * later act on. syncTask pushes a task to Google Tasks only when the settings allow it.
 */
package app.tasks.ui2;

import app.listeners.AttachSource;
import app.recurrence.EditTaskBottomSheet;
import app.schedule.MessageDialog;
import app.schedule.RepeatCalculator;
import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;
import app.sync.GTasksSync;
import app.tasks.db.Alarm;
import app.tasks.db.Range;
import app.tasks.db.RecurrenceRule;
import app.tasks.db.RepeatingTask;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.ui.AbstractTaskListFragment;
import app.ui.RepeatingTaskAdapter;

import com.taltano.tasks.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Calendar;
import java.util.List;

public class TaskDetailFragment extends AbstractTaskListFragment implements AttachSource {

    private TextView titleView;
    private LinearLayout dueContainer;
    private TextView dueText;
    private TextView emptyView;
    private LinearLayout progressContainer;
    private TextView percentText;
    private RecyclerView recyclerView;
    private AppCompatImageButton addButton;

    /**
     * Created on the first refreshList and reused afterwards, with only its items replaced on
     * later refreshes.
     */
    private RepeatingTaskAdapter adapter2;
    private Task2 task;
    private EditTaskBottomSheet sheet;

    /**
     * Read from the arguments in onCreate, with -1 when the key is absent, and used for every DAO
     * lookup and for the edit sheet.
     */
    private int taskId;
    /**
     * Only forwarded to EditTaskBottomSheet.newTaskInstance.
     */
    private boolean isTablet;

    /**
     * Records the scroll position before refreshList rebuilds the list, so that the rebuilt list
     * is scrolled to firstVisiblePosition and scrollOffset instead of to the next occurrence.
     */
    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            saveScrollPosition(recyclerView);
            refreshList();
        }
    };

    /**
     * Keeps repeated onResume calls from registering the receiver more than once, and tells
     * onDestroy whether there is a receiver to unregister.
     */
    private boolean receiverRegistered = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity and context are cached here because dialogs, the DAO, preferences and
        // receiver registration use them later.
        this.activity = getActivity();
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null for a fragment created without a bundle, so this fragment must
        // always be given one or this line throws.
        taskId = getArguments().getInt("TASK_ID", -1);
        isTablet = getArguments().getBoolean("IS_TABLET", false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing the menu first drops any items inflated by the host or by other fragments, so
        // only the task detail items remain.
        menu.clear();
        inflater.inflate(R.menu.task_detail_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task_detail, container, false);
        titleView = view.findViewById(R.id.task_title_text_view);
        dueContainer = view.findViewById(R.id.due_container);
        dueText = view.findViewById(R.id.due_text_view);
        emptyView = view.findViewById(R.id.completions_empty_view);
        progressContainer = view.findViewById(R.id.progress_container);
        percentText = view.findViewById(R.id.finished_text_view);
        recyclerView = view.findViewById(R.id.completions_recycler_view);
        addButton = view.findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button only shows a "feature not available" message.
                MessageDialog dialog = new MessageDialog(activity, context);
                dialog.showMessageDialog(getString(R.string.feature_not_available_message));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        initState();
        setSyncEnabled(true);
        // The task is reloaded on every resume, so edits made on other screens show up when the
        // user returns.
        refreshList();
        if (!receiverRegistered) {
            WidgetRefresher.registerReceiver(context, receiver);
            receiverRegistered = true;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters through the same context that was used for registration in onResume.
        if (receiverRegistered)
            context.unregisterReceiver(receiver);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                popBackStack();
                return true;
            case R.id.edit_menu_item:
                // This fragment is passed in as the sheet's owner, and the sheet is stored through
                // setBottomSheet so that dismissSheet and showAddTaskSheet can reach it later.
                EditTaskBottomSheet bottomSheet = EditTaskBottomSheet.newTaskInstance(taskId, this, isTablet);
                bottomSheet.show(((AppCompatActivity) activity).getSupportFragmentManager(), "editTaskBottomSheet");
                setBottomSheet(bottomSheet);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Shows the completion percentage and a bar for the given occurrences.
     *
     * @param dates List of occurrence dates
     */
    private void showProgress(List<RecurrenceRule> dates) {
        Range range = RepeatCalculator.countOccurrences(task, dates);
        // The percentage is range.end divided by range.start, times 100. For example, end 3 and
        // start 12 give 25.0, shown as "25%". The int cast truncates, so 2 of 3 gives 66.66 and
        // shows "66%".
        float progress = range.end / (float) range.start * 100;
        percentText.setText((int) progress + "%");
        ImageView bar = createBarView(range.start, range.end, false);
        // Old bars are removed first so that repeated refreshes do not stack several bars.
        progressContainer.removeAllViews();
        progressContainer.addView(bar);
    }

    @Override
    public void setBottomSheet(BottomSheetDialogFragment bottomSheet) {
        // Any sheet that is not an EditTaskBottomSheet makes this cast throw ClassCastException.
        this.sheet = (EditTaskBottomSheet) bottomSheet;
    }

    @Override
    public void showAddTaskSheet() {
        // This does nothing until a sheet has been stored through the edit menu.
        if (sheet != null)
            sheet.show(getFragmentManager(), "add_task_sheet");
    }

    @Override
    public void onEditClosed() {
    }

    @Override
    public void refreshProgress() {
    }

    @Override
    public void dismissSheet() {
        if (sheet != null) sheet.dismiss();
    }

    @Override
    public void refreshList() {
        TaskDao dao = TaskDao.getInstance(context);
        task = dao.getTask(taskId);

        // A deleted task, or repeat type 0 (it no longer repeats), leaves this screen nothing to show.
        if (task == null || task.getRepeatType() == 0) {
            popBackStack();
            return;
        }

        RepeatingTask schedule = dao.getRepeatingDetails(taskId);
        // The schedule is attached to the task before the task is handed to getRepeatingCompletes,
        // showProgress and getRepeatDescription.
        task.setRepeatingTask(schedule);
        List<RecurrenceRule> dates = dao.getRepeatingCompletes(task);
        showProgress(dates);
        setToolbarTitle(task.getTitle());
        if (schedule != null)
            schedule.logSchedule(task);

        // The large title shows a description of the repeat rule, while the toolbar shows the
        // task's plain title.
        String title = RepeatCalculator.getRepeatDescription(task, schedule);
        titleView.setText(title);

        // Both branches set the adapter on the RecyclerView, so the view always holds the current
        // adapter instance.
        if (adapter2 != null) {
            adapter2.setItems(dates);
            recyclerView.setAdapter(adapter2);
        } else {
            adapter2 = new RepeatingTaskAdapter(context, dates);
            recyclerView.setAdapter(adapter2);
        }

        // no saved scroll position yet
        if (firstVisiblePosition == -1) {
            // Automatically scroll to next occurrence
            RepeatCalculator.getNextTriggerTime(context, task, schedule, System.currentTimeMillis());
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(TaskUtils.getStartOfTodayMillis());
            int nextDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
            int currentYear = cal.get(Calendar.YEAR);
            for (int i = 0; i < dates.size(); i++) {
                RecurrenceRule occurrence = dates.get(i);
                boolean nextDay = occurrence.getDayOfMonth() == currentYear &&
                        occurrence.getWeekOfMonth() >= nextDayOfYear;
                if (nextDay) {
                    // A match past index 8 starts the list two rows earlier so that a couple of
                    // earlier entries stay visible. For example, a match at 12 scrolls to 10, and
                    // a match at 5 scrolls to 5. With no match, the position stays -1 and nothing
                    // scrolls.
                    if (i > 8) {
                        firstVisiblePosition = i - 2;
                    } else {
                        firstVisiblePosition = i;
                    }
                    break;
                }
            }
        }
        // The size check skips scrolling on an empty list. The cast requires the RecyclerView to
        // use a LinearLayoutManager.
        if (firstVisiblePosition != -1 && dates.size() > 0) {
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            manager.scrollToPositionWithOffset(firstVisiblePosition, scrollOffset);
        }

        // An empty result hides the list and shows the empty message in its place. A non-empty
        // result restores the list, so a refresh after new completions brings it back.
        if (dates != null && dates.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.empty_completions_message);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        Alarm reminder = dao.getActiveReminder(task, false);
        // show reminder in view
        if (reminder != null) {
            // The text reads as the follow-up title, a space, the month and day, a comma, then the
            // time, all taken from the same timestamp.
            String dueDate = getString(R.string.follow_up_date_title) + " " +
                    TaskUtils.formatDateMonthDay(reminder.getTimestampMillis()) +
                    ", " + TaskUtils.formatTimeMillis(context, reminder.getTimestampMillis());
            dueContainer.setVisibility(View.VISIBLE);
            dueText.setText(dueDate);
        } else {
            // The reminder row is hidden when there is no active reminder.
            dueContainer.setVisibility(View.GONE);
        }

    }

    @Override
    public void syncTask(int id) {
        // The context is null before onAttach, and the preferences below cannot be read without
        // it.
        if (context == null) return;
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        boolean gtasksSetup = preferences.getBoolean("GTASKS_SETUP", false);
        boolean sync = preferences.getBoolean("GTASKS_EXPORT", true);
        // GTASKS_SETUP defaults to false and GTASKS_EXPORT defaults to true, so once setup is
        // done, syncing only stops if export is explicitly set to false.
        if (gtasksSetup && sync) new GTasksSync(context).syncTask(id, 1);
    }

    /**
     * Pop back stack safely
     */
    public void popBackStack() {
        try {
            // getFragmentManager() is null when the fragment is not attached. An
            // IllegalStateException from popping is logged instead of being rethrown.
            if (getFragmentManager() != null) getFragmentManager().popBackStack();
        } catch (IllegalStateException e) {
            TaskUtils.logException("Illegal State popping back stack", e);
        }
    }

}
