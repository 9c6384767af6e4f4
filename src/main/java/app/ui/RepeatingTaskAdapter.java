/*
 * Lists the occurrences of a repeating task as date rows, one RecurrenceRule per row, each with a
 * completion checkbox. Binding turns each rule into a date and shows it. It then copies the rule's
 * enabled flag into checkStates and the checkbox, and colours past dates that are still unchecked
 * dark red. Ticking a box completes that occurrence through TaskDao, enqueues work on
 * RepeatingTaskService and marks the rule enabled. Unticking reverses the completion, clears the
 * flag and refreshes widgets. The holder looks up its rule through getAdapterPosition, so clicks
 * follow the row's current position.
 */
package app.ui;

import app.schedule.TaskUtils;
import app.schedule.WidgetRefresher;
import app.tasks.db.RecurrenceRule;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.taltano.tasks.R;
import com.taltano.tasks.service.RepeatingTaskService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RepeatingTaskAdapter extends RecyclerView.Adapter {

    private final Context context;

    /**
     * Holds one Boolean per position that mirrors each rule's isEnabled. onBindViewHolder rewrites
     * the entry from the rule on every bind.
     */
    private ArrayList checkStates = new ArrayList();
    private List items;

    private boolean darkTheme;

    class RepeatingHolder extends RecyclerView.ViewHolder {

        AppCompatCheckBox checkBox;
        TextView titleView;

        /**
         * Captured once from the inflated layout, so a row that was coloured dark red can be reset
         * when it is rebound to a date that needs no highlight.
         */
        ColorStateList defaultTextColor;

        public RepeatingHolder(View view) {
            super(view);

            this.checkBox = view.findViewById(R.id.checkleable_check);
            this.titleView = view.findViewById(R.id.repeating_text);

            defaultTextColor = titleView.getTextColors();

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int index = getAdapterPosition();
                    // NO_POSITION arrives while the row is being removed or the data is changing.
                    // Reading items with it would use a stale index.
                    if (index == RecyclerView.NO_POSITION) {
                        return;
                    }

                    TaskDao dao = TaskDao.getInstance(context);
                    RecurrenceRule currentRule = (RecurrenceRule) items.get(index);

                    // The rule's getCount value is the task id looked up here.
                    Task2 task = dao.getTask(currentRule.getCount());

                    if (checkBox.isChecked()) {

                        // The DAO call and the intent extras both use the same two rule values
                        // that onBindViewHolder turns into the row's date.
                        dao.completeRepeatingTask(task, currentRule.getDayOfMonth(), currentRule.getWeekOfMonth());

                        Intent repeatingIntent = new Intent(context, RepeatingTaskService.class);

                        repeatingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // TASK_ID is filled from the task's getCategoryId value. YEAR and
                        // DAY_IN_YEAR below carry getDayOfMonth and getWeekOfMonth.
                        repeatingIntent.putExtra("TASK_ID", task.getCategoryId());
                        repeatingIntent.putExtra("TYPE", 0);
                        repeatingIntent.putExtra("YEAR", currentRule.getDayOfMonth());
                        repeatingIntent.putExtra("DAY_IN_YEAR", currentRule.getWeekOfMonth());

                        RepeatingTaskService.enqueue(context, repeatingIntent);

                        // Updating the rule as well as checkStates matters because the next bind
                        // reads isEnabled. Without it, scrolling would untick the box.
                        currentRule.setEnabled(true);
                        checkStates.set(index, true);
                    }
                    else {

                        dao.uncompleteRepeatingTask(task, currentRule.getDayOfMonth(), currentRule.getWeekOfMonth());

                        currentRule.setEnabled(false);
                        checkStates.set(index, false);

                        // Widgets are refreshed here, right after the DAO reverses the completion.
                        TaskUtils.refreshWidgets(context);
                    }

                }
            });
        }

    }

    public RepeatingTaskAdapter(Context context, List repeatingRules) {

        this.context = context;
        this.items = repeatingRules;

        SharedPreferences prefs = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        String themeName = prefs.getString("CURRENT_THEME", "LIGHT");

        // Only the exact value DARK turns the flag on. A missing key falls back to LIGHT and
        // leaves it false.
        if (themeName.equals("DARK")) {

            darkTheme = true;
        }

        for (int i = 0; i < getItemCount(); i++) {

            checkStates.add(i, false);
        }

        TaskUtils.logDebug("RepeatingTasks: " + repeatingRules.size());

    }

    public void setItems(List repeatingRules) {

        this.items = repeatingRules;

        for (int i = 0; i < getItemCount(); i++) {

            checkStates.add(i, false);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        RecurrenceRule rule = (RecurrenceRule)items.get(position);

        RepeatingHolder itemHolder = (RepeatingHolder)holder;

        itemHolder.checkBox.setId(position);

        Calendar calendar = Calendar.getInstance();

        // Starting from midnight today and then replacing day-of-year and year keeps the time at
        // the start of a day. getWeekOfMonth supplies the day of year and getDayOfMonth the year.
        // For example, a day value of 32 gives the first of February of that year.
        calendar.setTimeInMillis(TaskUtils.getStartOfTodayMillis());
        calendar.set(Calendar.DAY_OF_YEAR, rule.getWeekOfMonth());
        calendar.set(Calendar.YEAR, rule.getDayOfMonth());

        long ruleTimeMillis = calendar.getTimeInMillis();

        String ruleDate = TaskUtils.formatDayMonthYear(ruleTimeMillis);

        itemHolder.titleView.setText(ruleDate);

        if (rule.isEnabled()) {

            checkStates.set(position, true);
        }
        else {

            checkStates.set(position, false);
        }

        itemHolder.checkBox.setChecked((Boolean) checkStates.get(position));

        long startOfToday = TaskUtils.getStartOfTodayMillis();

        // A row turns red only when its date is strictly before today and the occurrence is not
        // completed. A rule dated today equals startOfToday, so it keeps the default colour.
        if (startOfToday > ruleTimeMillis && !rule.isEnabled()) {

            itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.dark_red));
        }
        else {

            // Resetting to the saved colours stops a recycled red row from staying red.
            itemHolder.titleView.setTextColor(itemHolder.defaultTextColor);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context)
                .inflate(R.layout.repeating_item, parent, false);

        return new RepeatingHolder(view);
    }

}
