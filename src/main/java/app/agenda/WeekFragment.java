/*
 * Renders one week strip of the agenda: a month label and seven day cells in a grid. The week is
 * the current one shifted by position weeks and starts on Sunday or Monday according to the user
 * setting. populateDays colors past days grey and today blue and routes taps to the AgendaFragment
 * listener by year and day of year. It then gives the listener every cell keyed by its millisecond
 * time and asks it to draw its markers.
 */
package app.agenda;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taltano.tasks.R;

import app.schedule.TaskUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WeekFragment extends Fragment {

    private LayoutInflater inflater;
    private AgendaFragment listener;

    /**
     * position is a week offset: 0 is the current week and -1 the previous one. The listener is
     * set on the instance directly and is not part of the arguments.
     */
    public static WeekFragment newInstance(int position, AgendaFragment listener) {
        WeekFragment f = new WeekFragment();
        f.setListener(listener);
        Bundle args = new Bundle();
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    private int position;

    public void setListener(AgendaFragment listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt("position");
        }
        // Kept for populateDays, which inflates the day cells with it; the onCreateView parameter
        // of the same name shadows it there.
        inflater = getLayoutInflater();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.week_fragment, container, false);
        TextView label = view.findViewById(R.id.label);
        GridLayout mDays = view.findViewById(R.id.days);

        Calendar startDate = Calendar.getInstance();

        // is first day sunday? if so set first day of week to 1
        boolean isSunday = TaskUtils.isWeekStartSunday(getContext());

        if (isSunday) {
            startDate.setFirstDayOfWeek(Calendar.SUNDAY);
        } else {
            startDate.setFirstDayOfWeek(Calendar.MONDAY);
        }
        // Moves to the first weekday of the current week and then shifts by position weeks; the
        // time of day stays that of the current instant.
        startDate.set(Calendar.DAY_OF_WEEK, startDate.getFirstDayOfWeek());
        startDate.add(Calendar.WEEK_OF_YEAR, position);

        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(startDate.getTimeInMillis());
        // The end is start plus six days, the last day shown in the strip.
        endDate.add(Calendar.DATE, 6);

        SimpleDateFormat sdf1 = new SimpleDateFormat("MMM yyyy", Locale.getDefault());

        String currentDate = String.format(Locale.getDefault(), "%s", sdf1.format(startDate.getTime()));

        // Only month numbers are compared. A week that crosses months, including a year change,
        // shows the start and end month-year joined by a dash, and any other week shows a single
        // month-year.
        String week = startDate.get(Calendar.MONTH) == endDate.get(Calendar.MONTH) ? currentDate : String.format(Locale.getDefault(), "%s", sdf1.format(startDate.getTime())) + " - " + String.format(Locale.getDefault(), "%s", sdf1.format(endDate.getTime()));

        label.setText(week);

        populateDays(mDays, startDate);

        return view;

    }

    /**
     * Advances the given Calendar by one day per cell, so the caller's date ends seven days later;
     * time keeps a copy of the start for drawDayMarkers.
     */
    private void populateDays(GridLayout mDays, Calendar date) {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;

        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);

        SimpleDateFormat sdf = new SimpleDateFormat("EEE");
        SimpleDateFormat sdf2 = new SimpleDateFormat("d");
        long today = TaskUtils.getStartOfTodayMillis();

        int greyColor = getResources().getColor(R.color.dark_grey);
        int blueColor = getResources().getColor(R.color.blue);

        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(date.getTimeInMillis());
        Map dayViews = new HashMap();
        View dayView = null;
        for (int i = 0; i < 7; i++) {

            dayView = (LinearLayout) inflater.inflate(R.layout.agenda_week_day, null);
            TextView dayOfWeek = dayView.findViewById(R.id.day_of_week);
            TextView dayOfMonth = dayView.findViewById(R.id.day_of_month);

            // today is the start of the current day, while date keeps the current time of day.
            // Earlier days fall below today and turn grey, the current day is matched by isSameDay
            // and turns blue and bold, and later days keep the layout colors.
            if (date.getTimeInMillis() < today) {

                dayOfWeek.setTextColor(greyColor);
                dayOfMonth.setTextColor(greyColor);

            } else if (TaskUtils.isSameDay(date.getTimeInMillis(), today)) {

                dayOfWeek.setTextColor(blueColor);
                dayOfMonth.setTextColor(blueColor);
                dayOfMonth.setTypeface(null, Typeface.BOLD);

            }

            dayOfWeek.setText(sdf.format(date.getTime()));
            dayOfMonth.setText(sdf2.format(date.getTime()));

            GridLayout.LayoutParams p = new GridLayout.LayoutParams();
            // A width of 0 with column weight 1 makes the seven cells share the grid width
            // equally.
            p.width = 0;
            p.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            mDays.addView(dayView, p);

            // Each key is that day's millis including the time of day, not midnight.
            dayViews.put(date.getTimeInMillis(), dayView);

            // Copied into finals on each pass because date keeps advancing; a click passes the
            // year and day of year of its own cell.
            final int year = date.get(Calendar.YEAR);
            final int day = date.get(Calendar.DAY_OF_YEAR);
            final long dayMillis = date.getTimeInMillis();
            dayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TaskUtils.logDebug("click on day:" + TaskUtils.formatDateMonthDay(dayMillis));
                    if (listener != null) {
                        listener.clickDayCell2(year, day);
                    }
                }
            });

            date.add(Calendar.DAY_OF_YEAR, 1);

        }

        // The cells are handed over before drawDayMarkers is called with the week's start.
        if (listener != null) {
            listener.setDayCells(dayViews);

            listener.drawDayMarkers(time);
        }

    }
}
