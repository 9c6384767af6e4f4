/*
 * Draws a month-style calendar grid as nested LinearLayouts and ties each day cell to an agenda
 * list held in a RecyclerView. A caller sets the display month, then calls setDimensions to supply
 * the activity and cell width, then setup to supply the list, which builds the grid. Tapping a
 * cell uses positionMap, which maps an ISO date string to a list position, to scroll the list to
 * that day. Long-pressing a cell offers to create a task or a calendar event for that day.
 * setItemCounts fills the count badges, which are keyed by each cell's order in the grid, through
 * the shared dayViews map.
 */
package com.taltano.tasks.calendar;

import app.tasks.ui.TaskListFragment2;

import app.schedule.TaskUtils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.tasks.ui2.NewTaskFragment;

import com.taltano.tasks.R;

import dialog.AlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CalendarView extends LinearLayout {
  /**
   * Kept from the constructor. buildCalendar stops early if it is null.
   */
  private Context context;
  private static final int MONTH_TEXT_LIGHT = Color.parseColor("#666666");
  private static final int MONTH_TEXT_DARK = Color.parseColor("#cccccc");
  private static final int WEEKDAY_TEXT_LIGHT = Color.parseColor("#444444");
  private static final int WEEKDAY_TEXT_DARK = Color.parseColor("#eeeeee");
  private static final int DARK_BACKGROUND = Color.parseColor("#111111");
  private static final int WHITE = Color.parseColor("#ffffff");
  private static final int TODAY_LIGHT = Color.parseColor("#e0f5ff");
  private static final int TODAY_DARK = Color.parseColor("#7f38a4b7");
  private static final int DIVIDER = Color.parseColor("#CCCCCC");

  private LayoutInflater inflater;
  private LinearLayout.LayoutParams dayCellParams;
  private LinearLayout.LayoutParams columnParams;
  private LinearLayout.LayoutParams matchParams;

  private boolean darkTheme;
  /**
   * Maps a cell index, as used as the key in dayViews, to that day's badge data.
   */
  private ConcurrentHashMap<Integer, ItemCount> itemCounts = new ConcurrentHashMap<>();
  private RecyclerView recyclerView;
  private boolean isTablet;
  /**
   * The number of weeks shown when the grid is not a full month. setup reads it from settings.
   */
  private int agendaLength;
  private boolean fullMonth;
  /**
   * Cell width in pixels, computed by setDimensions. Only the month label applies it directly; day
   * columns share the row width by weight.
   */
  private int cellWidth;
  private Calendar month;
  /**
   * Holds the most recently built cell whose date is today.
   */
  private LinearLayout todayView;
  private AppCompatActivity activity;
  /**
   * ISO date string mapped to an adapter position in recyclerView. Click handlers read this map
   * when the click happens, so a later replacement applies to cells that already exist.
   */
  private Map<String, Integer> positionMap = new HashMap<>();
  /**
   * Cell index in render order, counted from 0 and including leading and padding cells, mapped to
   * that cell's badge TextView. setItemCounts matches its keys against this map.
   */
  private Map<Integer, TextView> dayViews = new HashMap<>();

  public CalendarView(final Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;

    SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
    String theme = preferences.getString("CURRENT_THEME", "LIGHT");

    // Only the exact value "DARK" turns on the dark palette. Any other value, or none, gives the
    // light theme.
    if(theme.equals("DARK")) {
      this.darkTheme = true;
    }

    inflater = (LayoutInflater)
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A width of 0 with weight 1 makes each of the seven columns take an equal share of the row,
    // whatever the screen width.
    columnParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
    columnParams.weight = 1;
    matchParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    dayCellParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
    dayCellParams.weight = 1;
  }

  /**
   * Inflates one day cell and registers its badge under index. The background depends on the
   * weekday: Saturday and Sunday get the weekend shape. A cell dated today instead gets a solid
   * highlight color.
   */
  private LinearLayout createDayCell(Context context, String dayOfMonth, int index, int width, Calendar day, boolean isTablet, int eventCount) {
    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.calendar_day_cell, null);
    layout.setPadding(0, 0, 0, 0);
    layout.setGravity(Gravity.CENTER);

    if(day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
      if(darkTheme) {
        layout.setBackgroundResource(R.drawable.cell_shape_dark_weekend);
      }
      else {
        layout.setBackgroundResource(R.drawable.cell_shape_weekend);
      }
    }
    else {
      if(darkTheme) {
        layout.setBackgroundResource(R.drawable.cell_shape_dark);
      }
      else {
        layout.setBackgroundResource(R.drawable.cell_shape);
      }
    }

    if (TaskUtils.isToday(day.getTime())) {
      if(darkTheme) {
        // setBackgroundColor replaces the shape background chosen above, so a today cell shows no
        // weekend or border shape.
        layout.setBackgroundColor(TODAY_DARK);
      }
      else {
        layout.setBackgroundColor(TODAY_LIGHT);
      }
      todayView = layout;
    }

    // Add day label
    TextView dayText = layout.findViewById(R.id.day);
    dayText.setText(dayOfMonth);

    TextView cnt = layout.findViewById(R.id.agenda_counter);
    // The badge starts blank. setItemCounts later fills in a number and a circle background.
    cnt.setBackgroundResource(R.drawable.circle_shape_blank);
    cnt.setTypeface(null, Typeface.BOLD);
    cnt.setText("");

    // Add event count marker
    dayViews.put(index, cnt);

    return layout;
  }

  /**
   * Builds a bold, centered weekday header. The text is 18sp on tablets and 12sp otherwise, and
   * the colors follow the theme.
   */
  private TextView createWeekdayLabel(Context context, String label, int width, boolean isTablet, boolean last) {
    TextView weekLabel = new TextView(context);
    weekLabel.setGravity(Gravity.CENTER);

    if(darkTheme) {
      weekLabel.setTextColor(WEEKDAY_TEXT_DARK);
      weekLabel.setBackgroundColor(DARK_BACKGROUND);
    }
    else {
      weekLabel.setTextColor(WEEKDAY_TEXT_LIGHT);
      weekLabel.setBackgroundColor(WHITE);
    }
    weekLabel.setText(label);
    weekLabel.setTypeface(null, Typeface.BOLD);
    if(isTablet) {
      weekLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
    }
    else {
      weekLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
    }
    weekLabel.setPadding(5, 2, 5, 2);

    return weekLabel;
  }

  private LinearLayout createHorizontalDivider(Context context) {
    LinearLayout divider = new LinearLayout(context);
    divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
    divider.setPadding(0, 0, 0, 0);
    divider.setBackgroundColor(DIVIDER);

    return divider;
  }

  private void addVerticalDivider(Context context, LinearLayout layout) {
    LinearLayout divider = createVerticalDivider(context);
    layout.addView(divider);
  }

  /**
   * Wraps the 1px divider in a horizontal layout and adds it to the parent with a height of 1px
   * and weight 1.
   */
  private void addHorizontalDivider(Context context, LinearLayout layout) {
    LinearLayout divider = createHorizontalDivider(context);

    LinearLayout wrapper = new LinearLayout(context);
    wrapper.setOrientation(HORIZONTAL);
    wrapper.addView(divider);

    LinearLayout.LayoutParams dividerParam = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
    dividerParam.weight = 1;

    layout.addView(wrapper, dividerParam);
  }

  private LinearLayout createVerticalDivider(Context context) {
    LinearLayout divider = new LinearLayout(context);
    divider.setLayoutParams(new LayoutParams(1, LayoutParams.MATCH_PARENT));
    divider.setPadding(0, 0, 0, 0);
    divider.setBackgroundColor(DIVIDER);

    return divider;
  }

  /**
   * Rebuilds the whole grid from scratch. It adds the month label row, the weekday header row and
   * a divider. It then fills seven-cell rows in three passes: leading days from the previous
   * period, the days from month onward, and padding to finish the last row. The cell counter runs
   * across all three passes and indexes dayViews.
   */
  private void buildCalendar() {
    if(activity == null) {
      // Make sure we have an activity to work with
      return;
    }
    // Without a context no views can be created, so the existing grid is left as it is.
    if(context == null) {
      return;
    }
    // Clears the views from any earlier build before adding the new rows.
    this.removeAllViews();

    if(darkTheme) {
      this.setBackgroundColor(Color.parseColor("#111111"));
    }

    LinearLayout row;
    row = new LinearLayout(context);
    row.setOrientation(LinearLayout.HORIZONTAL);

    boolean tablet = isTabletLayout(context);

    // Find the start of the week on or before this date.  Start this many days early.
    Calendar cnd = (Calendar)this.month.clone();
    cnd.set(Calendar.HOUR_OF_DAY, 0);
    cnd.set(Calendar.MINUTE, 0);
    cnd.set(Calendar.SECOND, 0);

    boolean sundayFirst = TaskUtils.isWeekStartSunday(context);
    // daysEarly is the number of cells that come before cnd in its week row, given the chosen
    // first weekday.
    int daysEarly = TaskUtils.getLeadingDays(cnd, sundayFirst);

    // This is the first day date to render
    Calendar counter = Calendar.getInstance();
    counter.setTimeInMillis(cnd.getTimeInMillis());
    Calendar cndLast = Calendar.getInstance();
    // cndLast must copy cnd before counter is moved back by daysEarly. Otherwise the month's last
    // day would be taken from the earlier month that the leading days fall in.
    if(fullMonth) {
      cndLast.setTimeInMillis(counter.getTimeInMillis());
    }
    counter.add(java.util.Calendar.DATE, -1 * daysEarly);

    // Last date to render
    if(fullMonth) {
      // In full-month mode the grid ends on the last day of cnd's month, for example the 30th or
      // 31st.
      cndLast.set(Calendar.DATE, cndLast.getActualMaximum(Calendar.DATE));
    }
    else {
      cndLast.setTimeInMillis(counter.getTimeInMillis());
      // In week mode the range spans agendaLength whole weeks. With agendaLength 3, the last date
      // is 20 days after the first rendered day.
      cndLast.add(java.util.Calendar.DATE, agendaLength * 7 - 1);
    }

    String monthYear;
    // The title is the month of cndLast in full-month mode. Otherwise it is one month, or a month
    // range when the first and last rendered days fall in different months.
    if(fullMonth) {
      monthYear = TaskUtils.formatMonthYear(cndLast.getTimeInMillis());
    }
    else if (counter.get(Calendar.MONTH) == cndLast.get(Calendar.MONTH)) {
      monthYear = TaskUtils.formatMonthYear(counter.getTimeInMillis());
    }
    else {
      monthYear = TaskUtils.formatMonthRange(counter.getTimeInMillis(), cndLast.getTimeInMillis());
    }

    // Add month
    row.addView(createMonthLabel(context, monthYear, cellWidth, tablet), columnParams);
    addView(row);

    row = new LinearLayout(context);
    row.setOrientation(LinearLayout.HORIZONTAL);
    // The Sunday header goes first or last, to match how getLeadingDays was called with
    // sundayFirst. That keeps the headers lined up with the cells.
    if(sundayFirst) {
      row.addView(createWeekdayLabel(context, TaskUtils.getSundayAbbrev(), cellWidth, tablet, false), columnParams);
    }
    row.addView(createWeekdayLabel(context, TaskUtils.getMondayAbbrev(), cellWidth, tablet, false), columnParams);
    row.addView(createWeekdayLabel(context, TaskUtils.getTuesdayAbbrev(), cellWidth, tablet, false), columnParams);
    row.addView(createWeekdayLabel(context, TaskUtils.getWednesdayAbbrev(), cellWidth, tablet, false), columnParams);
    row.addView(createWeekdayLabel(context, TaskUtils.getThursdayAbbrev(), cellWidth, tablet, false), columnParams);
    row.addView(createWeekdayLabel(context, TaskUtils.getFridayAbbrev(), cellWidth, tablet, false), columnParams);
    row.addView(createWeekdayLabel(context, TaskUtils.getSaturdayAbbrev(), cellWidth, tablet, true), columnParams);
    if(!sundayFirst) {
      row.addView(createWeekdayLabel(context, TaskUtils.getSundayAbbrev(), cellWidth, tablet, false), columnParams);
    }
    this.addView(row);
    addHorizontalDivider(context, this);

    row = (LinearLayout) inflater.inflate(R.layout.calendar_row, null);
    int column = 0;
    int cell_count = 0;
    int day_cell_count = 0;
    int i = 0;

    // Display any leading days
    for(i = 0; i < daysEarly; i++) {
      LinearLayout colLayout = createDayCell(context, Integer.toString(counter.get(Calendar.DATE)), day_cell_count++, cellWidth, counter, tablet, 0);
      String day = TaskUtils.formatIsoDate(counter.getTimeInMillis());
      colLayout.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // The lookup happens at click time, so a day with no entry in the agenda list does
          // nothing.
          if(positionMap.containsKey(day)) {
            final int position = positionMap.get(day);

            final LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Posting the scroll runs it from the list's message queue instead of in the middle of
            // the click, and the 1px offset places that day's row just below the top.
            recyclerView.post(new Runnable() {
              @Override
              public void run() {
                manager.scrollToPositionWithOffset(position, 1);
              }
            });
          }
        }
      });
      // The long-press handler needs its own copy of the date, because counter keeps advancing
      // after this cell is built.
      final Calendar dayDate = Calendar.getInstance();
      dayDate.setTimeInMillis(counter.getTimeInMillis());
      colLayout.setOnLongClickListener(new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          showAddDialog(dayDate);
          return true;
        }
      });
      row.addView(colLayout, dayCellParams);
      addVerticalDivider(context, row);
      cell_count++;
      counter.add(java.util.Calendar.DATE, 1);
      column = column + 1;
    }

    // Fill in the remaining days
    int max = agendaLength * 7 - daysEarly;

    if(fullMonth) {
      max = cndLast.getActualMaximum(Calendar.DATE) + daysEarly;
    }

    for(i = cell_count; i < max; i++) {

      // A full row is added only when the next cell would be the eighth. The last row is therefore
      // still pending when the loop ends.
      if(column == 7) {
        // Next Week
        addView(row);
        addHorizontalDivider(context, this);
        row = (LinearLayout) inflater.inflate(R.layout.calendar_row, null);
        column = 0;
      }

      // From here on each cell's date comes from cnd, which starts at month and moves forward one
      // day per cell.
      LinearLayout colLayout = createDayCell(context, Integer.toString(cnd.get(Calendar.DATE)), day_cell_count++, cellWidth, cnd, tablet, 0);
      final String day = TaskUtils.formatIsoDate(cnd.getTimeInMillis());
      colLayout.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if(positionMap.containsKey(day)) {
            final int position = positionMap.get(day);

            final LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.post(new Runnable() {
              @Override
              public void run() {
                manager.scrollToPositionWithOffset(position, 1);
              }
            });
          }
        }
      });
      final Calendar dayDate = Calendar.getInstance();
      dayDate.setTimeInMillis(cnd.getTimeInMillis());
      colLayout.setOnLongClickListener(new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          showAddDialog(dayDate);
          return true;
        }
      });
      row.addView(colLayout, dayCellParams);
      addVerticalDivider(context, row);
      cell_count++;
      column = column + 1;
      cnd.add(java.util.Calendar.DATE, 1);
    }

    // Pad out last row if it isn't completely empty
    int additional = 7 - column;

    // A last row that is exactly full was never added inside the loop, so it is added here.
    if(additional == 0 && column == 7) {
      addView(row);
    }

    for(i = 0; i < additional; i++) {
      LinearLayout colLayout = createDayCell(context, Integer.toString(cnd.get(Calendar.DATE)), day_cell_count++, cellWidth, cnd, tablet, 0);
      String day = TaskUtils.formatIsoDate(cnd.getTimeInMillis());
      colLayout.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if(positionMap.containsKey(day)) {
            final int position = positionMap.get(day);

            final LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.post(new Runnable() {
              @Override
              public void run() {
                manager.scrollToPositionWithOffset(position, 1);
              }
            });
          }
        }
      });
      final Calendar dayDate = Calendar.getInstance();
      dayDate.setTimeInMillis(cnd.getTimeInMillis());
      colLayout.setOnLongClickListener(new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          showAddDialog(dayDate);
          return true;
        }
      });
      row.addView(colLayout, dayCellParams);
      addVerticalDivider(context, row);
      cnd.add(java.util.Calendar.DATE, 1);
    }
    // A partly filled last row is added after its padding cells.
    if(additional > 0) {
      addView(row);
    }

    addHorizontalDivider(context, this);
  }

  /**
   * Lists two choices for the long-pressed date: a new task for that day, or a calendar insert
   * screen for an event.
   */
  private void showAddDialog(final Calendar item) {
    String[] choices = new String[2];
    choices[0] = "New Task";
    choices[1] = "New Event";

    ArrayAdapter adapter = new ArrayAdapter(this.activity, android.R.layout.select_dialog_item, choices);
    AlertDialogBuilder builder = new AlertDialogBuilder(this.activity);
    builder.setTitle(TaskUtils.formatDateMonthDay(item.getTimeInMillis()));
    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
          // New Task
          openNewTask(item);
        }
        else {
          // New Event
          item.set(Calendar.HOUR_OF_DAY, 9);
          item.set(Calendar.MINUTE, 0);

          Calendar end = Calendar.getInstance();
          end.setTimeInMillis(item.getTimeInMillis());
          end.add(Calendar.HOUR_OF_DAY, 1);

          Intent intent = new Intent(Intent.ACTION_INSERT)
              .setData(CalendarContract.Events.CONTENT_URI)
              .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, item.getTimeInMillis())
              .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTimeInMillis())
              .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
          try {
            context.startActivity(intent);
          }
          catch (ActivityNotFoundException e) {
            if(context != null) {
              Toast.makeText(context, "No Calendar app available, please install a calendar app", Toast.LENGTH_LONG).show();
            }
          }
        }
        dialog.dismiss();
      }
    });

    builder.create().show();
  }

  /**
   * On tablets the new-task form replaces the detail pane; otherwise it replaces the list area. It
   * is added to the back stack so Back returns to the previous screen.
   */
  private void openNewTask(Calendar item) {
    int fragmentContainer = isTablet ? R.id.detailFragmentContainer : R.id.listSyncFragmentContainer;

    FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
    TaskListFragment2 parentFragment;
    parentFragment = (TaskListFragment2) activity.getSupportFragmentManager().findFragmentByTag("parentFragment");
    int parentTaskId = -1;
    // The parent list id is passed only while the fragment tagged "parentFragment" exists and is
    // visible. Otherwise -1 is passed.
    if(parentFragment != null && parentFragment.isVisible()) {
      parentTaskId = parentFragment.getListId();
    }

    // New Task Fragment
    Fragment fragment = new NewTaskFragment();

    Bundle args = new Bundle();
    args.putBoolean("IS_TABLET", isTablet);
    args.putInt("PARENT_TASK_ID", parentTaskId);

    // The due date is passed as a "yyyy-MM-dd" string for that day.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    String dueDate = format.format(item.getTime());
    args.putString("NEW_TASK_DATE", dueDate);

    fragment.setArguments(args);

    fragmentTransaction.replace(fragmentContainer, fragment, "addFragment");
    fragmentTransaction.addToBackStack(null);
    fragmentTransaction.commit();
  }

  /**
   * Builds the month title. It differs from a weekday label only in its fixed width and its larger
   * text: 20sp on tablets and 15sp otherwise.
   */
  private TextView createMonthLabel(Context context, String label, int width, boolean isTablet) {
    TextView monthLabel = new TextView(context);
    monthLabel.setGravity(Gravity.CENTER);
    monthLabel.setWidth(width);

    if(darkTheme) {
      monthLabel.setTextColor(MONTH_TEXT_DARK);
      monthLabel.setBackgroundColor(DARK_BACKGROUND);
    }
    else {
      monthLabel.setTextColor(MONTH_TEXT_LIGHT);
      monthLabel.setBackgroundColor(WHITE);
    }
    monthLabel.setText(label);
    monthLabel.setTypeface(null, Typeface.BOLD);
    if(isTablet) {
      monthLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
    }
    else {
      monthLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
    }
    monthLabel.setPadding(5, 2, 5, 2);

    return monthLabel;
  }

  private boolean isTabletLayout(Context context) {
    // Despite the names, this returns true for both the large and extra-large screen size classes,
    // and false for all smaller ones.
    boolean isLarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    boolean isNormal = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;

    return (isLarge || isNormal);
  }

  public Map<Integer, ItemCount> getItemCounts() {
    return itemCounts;
  }

  public Calendar getMonth() {
    return month;
  }

  public Map<String, Integer> getPositionMap() {
    return positionMap;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
  }

  /**
   * Stores the list and the mode, reads the number of weeks from settings, and builds the grid.
   * setMonth and setDimensions must come first, because buildCalendar clones month and returns
   * early when activity is null.
   */
  public void setup(RecyclerView recyclerView, boolean isTablet, boolean fullMonth) {
    this.recyclerView = recyclerView;
    this.isTablet = isTablet;
    this.fullMonth = fullMonth;

    SharedPreferences preferences = this.context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

    if(this.isTablet) {
      // The default is 2 weeks on tablets and 3 elsewhere, used only when "AGENDA_LENGTH" is not
      // set.
      this.agendaLength = preferences.getInt("AGENDA_LENGTH", 2);
    }
    else {
      this.agendaLength = preferences.getInt("AGENDA_LENGTH", 3);
    }

    buildCalendar();
  }

  /**
   * Scrolls the list to today's entry, found by today's ISO date string. When today is not in
   * positionMap, nothing happens.
   */
  public void scrollToToday() {
    String day = TaskUtils.formatIsoDate(System.currentTimeMillis());
    if(positionMap.containsKey(day)) {
      final int position = positionMap.get(day);

      final LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
      recyclerView.post(new Runnable() {
        @Override
        public void run() {
          manager.scrollToPositionWithOffset(position, 1);
        }
      });
    }
  }

  public void setDimensions(AppCompatActivity activity) {
    this.activity = activity;

    Display display = activity.getWindowManager().getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    // Subtracts 40px, then splits the rest across seven columns with integer division. For
    // example, 1080px gives (1080 - 40) / 7 = 148.
    this.cellWidth = (metrics.widthPixels - 40) / 7;
  }

  /**
   * Replaces the stored counts and updates the badges in place without rebuilding the grid. Keys
   * with no matching cell index in dayViews are skipped.
   */
  public void setItemCounts(ConcurrentHashMap<Integer, ItemCount> itemCounts) {
    this.itemCounts = itemCounts;

    Collection<TextView> texts = dayViews.values();
    synchronized (this.itemCounts) {
      // The loop runs over a copy of the key set, taken while holding the map's monitor.
      Set<Integer> keys = new HashSet<>(itemCounts.keySet());
      for (Integer key : keys) {
        if (dayViews.containsKey(key)) {
          ItemCount itemCount = itemCounts.get(key);

          int count = itemCount.count;
          boolean highlight = itemCount.highlighted;

          TextView cnt;
          cnt = dayViews.get(key);
          // A positive count shows the number. A highlighted day gets the circle_shape background,
          // and any other day gets circle_shape_light. A count of zero or less blanks the badge
          // again.
          if (count > 0) {
            cnt.setText(Integer.toString(count));
            if (count > 9) {
              if (highlight) {
                cnt.setBackgroundResource(R.drawable.circle_shape);
              } else {
                cnt.setBackgroundResource(R.drawable.circle_shape_light);
              }
            } else {
              if (highlight) {
                cnt.setBackgroundResource(R.drawable.circle_shape);
              } else {
                cnt.setBackgroundResource(R.drawable.circle_shape_light);
              }
            }
          } else {
            cnt.setBackgroundResource(R.drawable.circle_shape_blank);
            cnt.setTypeface(null, Typeface.BOLD);
            cnt.setText("");
          }
        }
      }
    }
  }

  public void setMonth(Calendar month) {
    this.month = month;
  }

  public void setPositionMap(Map<String, Integer> positionMap) {
    this.positionMap = positionMap;
  }

  /**
   * Badge data for one day: how many items it has, and whether its badge uses the highlighted
   * circle.
   */
  public static class ItemCount {
    int count;
    boolean highlighted;
    public ItemCount(int count, boolean highlighted) {
      this.count = count;
      this.highlighted = highlighted;
    }
  }
}
