/*
 * Shows a bottom sheet where the user picks how a task repeats and reports the choice as a
 * RepeatingTask plus an integer repeat type to a RecurrenceListener. newInstance puts the start
 * timestamp and type into the arguments, and onCreate reads them back. onCreateView builds the
 * chips, spinners and weekday toggles and wires their listeners, and onCreateDialog adds the
 * OK/Cancel bar once the dialog is shown. The views and the rule are kept in step by two methods:
 * onPause calls buildRepeatRule to read the views into repeatRule, and onResume calls refreshViews
 * to write repeatType and repeatRule back into the views. The type, the end-date fields and the
 * "TRUE"/"FALSE" tags on the weekday toggles are the state these methods share.
 */
package app.recurrence;

import com.taltano.tasks.R;
import app.listeners.DateSelectedListener;
import app.listeners.RecurrenceListener;
import app.schedule.MessageDialog;
import app.schedule.RepeatCalculator;
import app.schedule.TaskUtils;
import app.tasks.db.RepeatingTask;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements DateSelectedListener so that the end-date picker opened from endDateButton can hand
 * its result back through onDateSelected.
 */
public class RepeatBottomSheet extends BottomSheetDialogFragment implements DateSelectedListener {

    /**
     * The chips are looked up only to set their background colour; the selection itself reaches
     * repeatType through the chip group's checked-change listener.
     */
    private Chip noRepeatChip;
    private Chip dailyChip;
    private Chip weekdaysChip;
    private Chip weeklyChip;
    private Chip monthlyChip;
    private Chip yearlyChip;

    private LinearLayout intervalSection;
    private LinearLayout weekdayRow;
    /**
     * Holds 30 entries, "1" to "30", so position p means every p+1 days, weeks, months or years,
     * depending on repeatType.
     */
    private Spinner intervalSpinner;
    private LinearLayout occurrencesRow;
    /**
     * Read only when the end mode is 2; text that does not parse as an integer counts as one
     * occurrence.
     */
    private EditText occurrencesInput;
    /**
     * Starts as the rule passed to newInstance, is rebuilt from the views on every pause and on
     * OK, and is set to null when the "none" chip is chosen.
     */
    private RepeatingTask repeatRule;

    private LinearLayout endDateRow;
    private Button endDateButton;
    private AppCompatImageButton clearEndDateButton;
    /**
     * Positions match the labels set in onCreateView: 0 never ends, 1 ends on the chosen date, 2
     * ends after a count of occurrences.
     */
    private Spinner endModeSpinner;

    /**
     * -1 means no start timestamp was given; the code then falls back to the current date wherever
     * it needs a start day.
     */
    private int startYear = -1;
    private int startMonth = -1;
    private int startDay = -1;
    /**
     * -1 means no end date is chosen; the month is used as a Calendar month, zero-based, and gets
     * 1 added when turned into text.
     */
    private int endYear = -1;
    private int endMonth = -1;
    private int endDay = -1;

    /**
     * Codes used across this class: 0 none, 1 daily, 2 the chip with id weekdays, 3 weekly, 4
     * monthly on a day of the month, 5 yearly, 6 monthly on a weekday of the month.
     */
    private int repeatType;
    /**
     * A toggle's selection lives in its view tag: "TRUE" is selected, while null or "FALSE" is
     * not; buildRepeatRule reads only these tags.
     */
    private TextView sundayToggle;
    private TextView mondayToggle;
    private TextView tuesdayToggle;
    private TextView wednesdayToggle;
    private TextView thursdayToggle;
    private TextView fridayToggle;
    private TextView saturdayToggle;
    /**
     * Set in onAttach and used for the week-start setting, the toggle colours and the validation
     * dialog.
     */
    private Context context;
    private TextView summaryText;
    private TextView intervalLabel;
    private ChipGroup repeatTypeGroup;
    private LinearLayout endsSection;
    private LinearLayout monthlyOptions;
    private RadioGroup monthlyGroup;
    private AppCompatRadioButton monthlyByDayRadio;
    private AppCompatRadioButton monthlyByWeekRadio;

    private MaterialButton okButton;
    private MaterialButton cancelButton;
    /**
     * Set by newInstance, or taken from the target fragment in onCreate when the sheet is
     * recreated without it.
     */
    private RecurrenceListener listener;

    /**
     * Fragments are recreated through a public no-argument constructor, which is why the start
     * time and type travel in the arguments bundle rather than through constructor parameters.
     */
    public RepeatBottomSheet() {
    }

    /**
     * Reads the current views into a new rule, or returns null for type 0. The end condition comes
     * from the end-mode spinner, the interval from intervalSpinner, and the weekdays or week
     * number depend on the type. Types 1, 4 and 5 carry only the end condition and the interval.
     */
    private RepeatingTask buildRepeatRule() {
        RepeatingTask rule = new RepeatingTask();

        if (repeatType == 0) {
            return null;
        }

        Date time = null;

        // The spinner's position picks which end condition is stored; at position 0 neither an end
        // date nor a count is set.
        int endMode = endModeSpinner.getSelectedItemPosition();
        if (endMode == 1) {
            // Builds a year-month-day string with the zero-based month raised by one, so an
            // endMonth of 0 yields month 1 in the parsed date.
            String value = endYear + "-" + (endMonth + 1) + "-" + endDay;

            // A cleared end date leaves endYear at -1, so nothing is parsed and the rule gets no
            // repeating end even though the mode says "By Date".
            if (endYear > 0) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    time = simpleDateFormat.parse(value);
                } catch (ParseException exception) {
                    Log.e("Tasks", "Parsing ISO date failed", exception);
                }
            }

            if (time != null) {
                rule.setRepeatingEnd(time.getTime());
            }
        } else if (endMode == 2) {
            // Empty or non-numeric input keeps this default of 1; any integer that does parse is
            // stored as typed.
            int endsInterval = 1;
            try {
                endsInterval = Integer.parseInt(occurrencesInput.getText().toString());
            } catch (NumberFormatException e) {
                // keep the default of one occurrence
            }
            rule.setEndsInterval(endsInterval);
        }

        // Type 2 shows no interval section, so no interval is stored for it; every other type
        // takes the spinner position plus one, e.g. position 2 gives an interval of 3.
        if (repeatType != 2) {
            rule.setRepeatInterval(intervalSpinner.getSelectedItemPosition() + 1);
        }

        // Each day is set only when its toggle's tag is exactly "TRUE"; days without that tag stay
        // at the rule's defaults.
        if (repeatType == 3) {
            if (sundayToggle.getTag() != null && "TRUE".equals((String) sundayToggle.getTag())) {
                rule.setSunday(true);
            }
            if (mondayToggle.getTag() != null && "TRUE".equals((String) mondayToggle.getTag())) {
                rule.setMonday(true);
            }
            if (tuesdayToggle.getTag() != null && "TRUE".equals((String) tuesdayToggle.getTag())) {
                rule.setTuesday(true);
            }
            if (wednesdayToggle.getTag() != null && "TRUE".equals((String) wednesdayToggle.getTag())) {
                rule.setWednesday(true);
            }
            if (thursdayToggle.getTag() != null && "TRUE".equals((String) thursdayToggle.getTag())) {
                rule.setThursday(true);
            }
            if (fridayToggle.getTag() != null && "TRUE".equals((String) fridayToggle.getTag())) {
                rule.setFriday(true);
            }
            if (saturdayToggle.getTag() != null && "TRUE".equals((String) saturdayToggle.getTag())) {
                rule.setSaturday(true);
            }
        } else if (repeatType == 6) {
            // Compute the week number according to the start date
            Calendar startCal = Calendar.getInstance();
            // With no start timestamp, startCal keeps the current date, so the week number is
            // counted for today.
            if (startYear >= 0) {
                startCal.set(Calendar.YEAR, startYear);
                startCal.set(Calendar.MONTH, startMonth);
                startCal.set(Calendar.DAY_OF_MONTH, startDay);
            }
            final int weekNumber = RepeatCalculator.countWeekdayInMonth(
                    startCal.get(Calendar.YEAR),
                    startCal.get(Calendar.MONTH),
                    startCal.get(Calendar.DAY_OF_MONTH));
            // Falls back to today when no start timestamp was given, as the label does; the
            // same helper drives the weekday-of-month label, where 0 reads "Last" and 1 to 4 are
            // ordinals.
            rule.setWeekNumber(weekNumber);
        }
        return rule;
    }

    /**
     * Writes repeatType and the saved rule back into the views: it checks the matching chip, shows
     * or hides the sections, and then restores the end condition, the interval and, for weekly
     * rules, the selected days. It runs on every resume, after onCreateView has looked up all the
     * views it touches.
     */
    private void refreshViews() {
        // Checking a chip also reaches the chip group listener, which for the "none" chip sets
        // repeatRule to null, so the restore block below is skipped for type 0.
        if (repeatType == 0) {

            // NONE
            repeatTypeGroup.check(R.id.none);
            weekdayRow.setVisibility(View.GONE);
            monthlyOptions.setVisibility(View.GONE);
            intervalSection.setVisibility(View.GONE);
            endsSection.setVisibility(View.GONE);
            endDateRow.setVisibility(View.GONE);
            occurrencesRow.setVisibility(View.GONE);
            if(summaryText != null)
                summaryText.setVisibility(View.GONE);

        } else if(repeatType == 1) {

            // DAILY
            repeatTypeGroup.check(R.id.daily);
            weekdayRow.setVisibility(View.GONE);
            monthlyOptions.setVisibility(View.GONE);
            intervalSection.setVisibility(View.VISIBLE);
            endsSection.setVisibility(View.VISIBLE);
            updateEndDateVisibility(endModeSpinner.getSelectedItemPosition());
            intervalLabel.setText("Day(s)");
            if(summaryText != null)
                summaryText.setVisibility(View.VISIBLE);

        } else if(repeatType == 2) {

            // DUE DATE
            repeatTypeGroup.check(R.id.weekdays);
            // Type 2 is shown through the chip with id weekdays; its interval section stays hidden
            // to match buildRepeatRule, which stores no interval for this type.
            weekdayRow.setVisibility(View.GONE);
            monthlyOptions.setVisibility(View.GONE);
            intervalSection.setVisibility(View.GONE);
            endsSection.setVisibility(View.VISIBLE);

        } else if(repeatType == 3) {

            // WEEKLY
            repeatTypeGroup.check(R.id.weekly);
            intervalSection.setVisibility(View.VISIBLE);
            endsSection.setVisibility(View.VISIBLE);
            weekdayRow.setVisibility(View.VISIBLE);
            monthlyOptions.setVisibility(View.GONE);
            updateEndDateVisibility(endModeSpinner.getSelectedItemPosition());
            intervalLabel.setText("Week(s)");
            if(summaryText != null)
                summaryText.setVisibility(View.VISIBLE);

        } else if (repeatType == 4) {
            // MONTHLY
            repeatTypeGroup.check(R.id.monthly_chip);

            monthlyOptions.setVisibility(View.VISIBLE);
            weekdayRow.setVisibility(View.GONE);
            intervalSection.setVisibility(View.VISIBLE);
            endsSection.setVisibility(View.VISIBLE);
            updateEndDateVisibility(endModeSpinner.getSelectedItemPosition());
            intervalLabel.setText("Month(s)");
            if (summaryText != null) summaryText.setVisibility(View.VISIBLE);
            // RadioGroup.check does not run the radio buttons' click listeners, so repeatType is
            // not changed by this call.
            monthlyGroup.check(R.id.monthly_by_day);

        } else if (repeatType == 6) {
            // MONTHLY WEEK PATTERN
            repeatTypeGroup.check(R.id.monthly_chip);
            monthlyOptions.setVisibility(View.VISIBLE);
            weekdayRow.setVisibility(View.GONE);
            intervalSection.setVisibility(View.VISIBLE);
            endsSection.setVisibility(View.VISIBLE);
            updateEndDateVisibility(endModeSpinner.getSelectedItemPosition());
            intervalLabel.setText("Month(s)");
            if (summaryText != null) summaryText.setVisibility(View.VISIBLE);
            monthlyGroup.check(R.id.monthly_by_weekday);
            // The chip group listener maps the monthly chip to type 4, so when check() reports the
            // change to it, this assignment puts type 6 back.
            repeatType = 6;

        }
        else if (repeatType == 5) {
            // YEARLY
            repeatTypeGroup.check(R.id.yearly_chip);
            weekdayRow.setVisibility(View.GONE);
            monthlyOptions.setVisibility(View.GONE);
            intervalSection.setVisibility(View.VISIBLE);
            endsSection.setVisibility(View.VISIBLE);
            updateEndDateVisibility(endModeSpinner.getSelectedItemPosition());
            intervalLabel.setText("Year(s)");
            if (summaryText != null) summaryText.setVisibility(View.VISIBLE);

        }

        // Restore the existing rule into the views
        if (repeatRule != null) {
            TaskUtils.logDebug(repeatRule.toString());

            // The saved end time in milliseconds is split back into the end-date fields, so the
            // label and a later buildRepeatRule both see it.
            if (repeatRule.getRepeatingEnd() > 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(repeatRule.getRepeatingEnd());
                endYear = cal.get(Calendar.YEAR);
                endMonth = cal.get(Calendar.MONTH);
                endDay = cal.get(Calendar.DAY_OF_MONTH);
                updateEndDateText();
                // The spinner's item-selected listener then shows the end-date row for position 1.
                endModeSpinner.setSelection(1);
            }

            // Reverses the plus-one in buildRepeatRule: an interval of 3 selects position 2.
            if (repeatRule.getRepeatInterval() > 0) {
                int selectedIndex = repeatRule.getRepeatInterval() - 1;
                intervalSpinner.setSelection(selectedIndex);
            }

            if (repeatRule.getEndsInterval() > 0) {
                String ends = Integer.toString(repeatRule.getEndsInterval());
                occurrencesInput.setText(ends);
                // Runs after the end-date branch, so a rule that has both an end time and a count
                // ends up showing the count mode.
                endModeSpinner.setSelection(2);
            }

            // Only days set in the rule are marked selected here; toggles that are already
            // selected are not cleared.
            Resources.Theme theme = getActivity().getTheme();
            Resources resources = getResources();
            // Weekday restore applies only to weekly rules, because buildRepeatRule stores days
            // only for type 3.
            if (repeatType == 3) {
                if (repeatRule.isSunday()) {
                    sundayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_selected, theme));
                    sundayToggle.setTextColor(Color.WHITE);
                    sundayToggle.setTag("TRUE");
                }
                if (repeatRule.isMonday()) {
                    mondayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_selected, theme));
                    mondayToggle.setTextColor(Color.WHITE);
                    mondayToggle.setTag("TRUE");
                }
                if (repeatRule.isTuesday()) {
                    tuesdayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_selected, theme));
                    tuesdayToggle.setTextColor(Color.WHITE);
                    tuesdayToggle.setTag("TRUE");
                }
                if (repeatRule.isWednesday()) {
                    wednesdayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_selected, theme));
                    wednesdayToggle.setTextColor(Color.WHITE);
                    wednesdayToggle.setTag("TRUE");
                }
                if (repeatRule.isThursday()) {
                    thursdayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_selected, theme));
                    thursdayToggle.setTextColor(Color.WHITE);
                    thursdayToggle.setTag("TRUE");
                }
                if (repeatRule.isFriday()) {
                    fridayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_selected, theme));
                    fridayToggle.setTextColor(Color.WHITE);
                    fridayToggle.setTag("TRUE");
                }
                if (repeatRule.isSaturday()) {
                    saturdayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_selected, theme));
                    saturdayToggle.setTextColor(Color.WHITE);
                    saturdayToggle.setTag("TRUE");
                }
            }
        }
    }

    /**
     * Time and type go into the arguments bundle; the rule is held only in a field. A listener
     * that is a fragment is also kept as the target fragment, so a sheet restored after
     * recreation still reports to it.
     */
    public static RepeatBottomSheet newInstance(
            long time,
            int repeatType,
            RepeatingTask rule,
            RecurrenceListener listener) {

        RepeatBottomSheet bottomSheetFragment = new RepeatBottomSheet();
        Bundle args = new Bundle();
        // These keys are read back in onCreate; a timestamp of zero or less is treated there as no
        // start date.
        args.putLong("TIMESTAMP", time);
        args.putInt("REPEATING_TYPE", repeatType);
        bottomSheetFragment.setArguments(args);
        bottomSheetFragment.setListener(listener);
        if (listener instanceof Fragment) {
            // The target fragment survives recreation, unlike the listener field, which onCreate
            // falls back to.
            bottomSheetFragment.setTargetFragment((Fragment) listener, 0);
        }
        bottomSheetFragment.setRepeatRule(rule);
        return bottomSheetFragment;
    }

    /**
     * Renders the end-date fields onto endDateButton, either as a prompt or as "Ends" followed by
     * the full weekday name, the short month name and the day number.
     */
    private void updateEndDateText() {
        String value = endYear + "-" + (endMonth + 1) + "-" + endDay;
        Date time = null;
        // When endYear is -1 after clearing, no date is parsed and the prompt text is shown.
        if (endYear > 0) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                time = simpleDateFormat.parse(value);
            } catch (ParseException exception) {
                TaskUtils.logException("Parsing ISO date failed", exception);
            }
        }

        String dateString = "Select End Date";
        if (time != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE MMM d");
            dateString = "Ends " + simpleDateFormat.format(time);
        }

        endDateButton.setText(dateString);
    }

    /**
     * Position 0 hides both the occurrences row and the end-date row, position 1 shows only the
     * end-date row, and every other position shows only the occurrences row.
     */
    private void updateEndDateVisibility(int position) {
        if (position == 0) {
            occurrencesRow.setVisibility(View.GONE);
            endDateRow.setVisibility(View.GONE);
        } else if (position == 1) {
            occurrencesRow.setVisibility(View.GONE);
            endDateRow.setVisibility(View.VISIBLE);
        } else {
            occurrencesRow.setVisibility(View.VISIBLE);
            endDateRow.setVisibility(View.GONE);
        }
    }

    /**
     * Rejects only a weekly rule with no day selected; a null rule from type 0 and rules of all
     * other types pass. On rejection a message dialog explains why, and the sheet stays open
     * because the OK handler only dismisses on success.
     */
    private boolean validateRule(RepeatingTask rule) {
        if (rule != null) {
            if (repeatType == 3
                    && !rule.isMonday() && !rule.isTuesday() && !rule.isWednesday()
                    && !rule.isThursday() && !rule.isFriday() && !rule.isSaturday()
                    && !rule.isSunday()) {
                MessageDialog messageDialog = new MessageDialog(getActivity(), context);
                messageDialog.showMessageDialog(getString(R.string.error_empty_week_interval));
                return false;
            }
        }
        return true;
    }

    @Override
    public void onDateSelected(int year, int month, int day, int millisecond) {
        this.endYear = year;
        this.endMonth = month;
        this.endDay = day;
        updateEndDateText();
    }

    /**
     * Meant to be called before the sheet is shown; the first onResume uses this rule to fill the
     * views.
     */
    public void setRepeatRule(RepeatingTask rule) {
        this.repeatRule = rule;
    }

    public void setListener(RecurrenceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style has to be set before onCreateDialog builds the dialog for the theme to apply.
        setStyle(STYLE_NORMAL, R.style.FormBottomSheetDialogTheme);
        // After recreation the listener field is null because it is not saved in the bundle, so
        // the restored target fragment takes its place.
        if (listener == null && getTargetFragment() instanceof RecurrenceListener) {
            listener = (RecurrenceListener) getTargetFragment();
        }

        if (getArguments() != null) {
            // A missing timestamp reads as -1, and with any value of zero or less the start fields
            // stay at -1.
            long time = getArguments().getLong("TIMESTAMP", -1);
            if (time > 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(time);
                startYear = cal.get(Calendar.YEAR);
                startMonth = cal.get(Calendar.MONTH);
                startDay = cal.get(Calendar.DAY_OF_MONTH);
            }

            // A missing type defaults to 0, so the sheet opens with no repetition selected.
            repeatType = getArguments().getInt("REPEATING_TYPE", 0);
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog created by BottomSheetDialogFragment is a BottomSheetDialog, so the cast
        // holds.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;

        // The behavior is put in state 3 and dragging is switched off, so the user cannot drag the
        // sheet.
        bottomSheetDialog.getBehavior().setState(3);
        bottomSheetDialog.getBehavior().setDraggable(false);

        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The button bar is added on show, when the dialog's sheet frame can be found by
                // id.
                CoordinatorLayout wrapperLayout = bottomSheetDialog.findViewById(R.id.bottom_layout);
                FrameLayout dialogLayout = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);

                // Add the button bar at the bottom of the sheet
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View view = inflater.inflate(R.layout.repeat_buttons, null);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                // Gravity BOTTOM inside the sheet frame keeps the bar at the bottom edge of the
                // sheet, with side margins from the sheet margin dimension.
                params.gravity = Gravity.BOTTOM;
                int margin = (int) getResources().getDimension(R.dimen.material_sheet_margin);
                params.leftMargin = margin;
                params.rightMargin = margin;

                dialogLayout.addView(view, params);

                // Posted so it runs after the bar has been attached; the bar is measured
                // unconstrained and its height becomes the wrapper's bottom margin, so the sheet
                // content sits above the bar rather than under it.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // Update margin after calculating the height of the added view
                        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) wrapperLayout.getLayoutParams();
                        p.setMargins(0, 0, 0, view.getMeasuredHeight());
                        dialogLayout.requestLayout();
                    }
                });

                // The OK and Cancel buttons live in the added bar and not in the sheet layout, so
                // they can only be looked up here.
                okButton = view.findViewById(R.id.ok_button);
                cancelButton = view.findViewById(R.id.cancel_button);

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Build before validating, so the rule passed on and the rule validated
                        // are the same object; the listener was set through newInstance or
                        // restored from the target fragment.
                        repeatRule = buildRepeatRule();
                        if (validateRule(repeatRule)) {
                            listener.onRecurrenceSet(repeatRule, repeatType);
                            dismiss();
                        }
                    }
                });

                // Cancel dismisses without calling the listener, so the caller keeps whatever rule
                // it had.
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
        });

        return bottomSheetDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looks up every view that refreshViews and buildRepeatRule later touch, fills the
        // spinners, wires the toggles and chips, and labels the monthly options from the start
        // date.
        View rootView = inflater.inflate(R.layout.repeat_bottom_sheet_layout, container, false);

        // Ends section and weekday row
        endsSection = rootView.findViewById(R.id.ends_section);
        weekdayRow = rootView.findViewById(R.id.weekday_row);

        // Interval section
        intervalSection = rootView.findViewById(R.id.interval_section);
        intervalSpinner = rootView.findViewById(R.id.repeat_interval_input);
        occurrencesRow = rootView.findViewById(R.id.occurrences_row);
        occurrencesInput = rootView.findViewById(R.id.occurrence_count_input);
        intervalLabel = rootView.findViewById(R.id.interval_label);

        endDateRow = rootView.findViewById(R.id.end_date_row);
        endDateButton = rootView.findViewById(R.id.end_date_button);
        clearEndDateButton = rootView.findViewById(R.id.clear_end_date_button);
        endModeSpinner = rootView.findViewById(R.id.ends_spinner);
        summaryText = rootView.findViewById(R.id.summary_text);

        // ends spinner
        final String[] ends = new String[] { "Never", "By Date", "After Occurrences" };
        // The three labels' positions are the end-mode codes used by buildRepeatRule, refreshViews
        // and updateEndDateVisibility.
        ArrayAdapter<String> endsAdpter = new ArrayAdapter<String>(getActivity().getBaseContext(),
                R.layout.sch_spinner, ends);
        endsAdpter.setDropDownViewResource(R.layout.sch_spinner_dropdown);
        endModeSpinner.setAdapter(endsAdpter);
        endModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateEndDateVisibility(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Starts at "Never"; refreshViews may move it to 1 or 2 when a saved rule has an end.
        endModeSpinner.setSelection(0);

        // intervalSpinner
        List<String> intervals = new ArrayList<>();
        // The loop runs i from 1 to 30, giving exactly 30 entries to fill the 30-slot array below.
        for(int i = 1; i < 31; i++) {
            String repeatValue = Integer.toString(i);
            intervals.add(repeatValue);
        }

        String[] repeatValues = new String[30];
        intervals.toArray(repeatValues);
        ArrayAdapter<String> intervalAdapter = new ArrayAdapter<String>(getActivity().getBaseContext(),
                R.layout.sch_spinner, repeatValues);
        intervalAdapter.setDropDownViewResource(R.layout.sch_spinner_dropdown);
        intervalSpinner.setAdapter(intervalAdapter);

        // Set onClick listeners for endDateButton
        final RepeatBottomSheet sheet = this;
        // Opens the date picker preset to the chosen end date, or to now when none is chosen, with
        // this sheet as the receiver of the picked date.
        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                if (endYear > 0) {
                    calendar.set(Calendar.YEAR, endYear);
                    calendar.set(Calendar.MONTH, endMonth);
                    calendar.set(Calendar.DAY_OF_MONTH, endDay);
                }
                DueDatePickerSheet fragment = DueDatePickerSheet.newDateSheet(calendar.getTimeInMillis(),
                        17, sheet);
                fragment.show(getFragmentManager(), "dateAndTimeBottomSheet");
            }
        });

        // Resets the end date to unset; buildRepeatRule then stores no end date even if "By Date"
        // stays selected.
        clearEndDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endYear = -1;
                endMonth = -1;
                endDay = -1;
                updateEndDateText();
            }
        });

        // The fields always name the weekday, whatever slot they sit in, so buildRepeatRule and
        // the restore in refreshViews read the right days in either week order.
        if (TaskUtils.isWeekStartSunday(context)) {
            // Week starts on Sunday: every day moves one slot to the right
            sundayToggle = rootView.findViewById(R.id.monday_toggle);
            mondayToggle = rootView.findViewById(R.id.tuesday_toggle);
            tuesdayToggle = rootView.findViewById(R.id.wednesday_toggle);
            wednesdayToggle = rootView.findViewById(R.id.thursday_toggle);
            thursdayToggle = rootView.findViewById(R.id.friday_toggle);
            fridayToggle = rootView.findViewById(R.id.saturday_toggle);
            saturdayToggle = rootView.findViewById(R.id.sunday_toggle);
        } else {
            mondayToggle = rootView.findViewById(R.id.monday_toggle);
            tuesdayToggle = rootView.findViewById(R.id.tuesday_toggle);
            wednesdayToggle = rootView.findViewById(R.id.wednesday_toggle);
            thursdayToggle = rootView.findViewById(R.id.thursday_toggle);
            fridayToggle = rootView.findViewById(R.id.friday_toggle);
            saturdayToggle = rootView.findViewById(R.id.saturday_toggle);
            sundayToggle = rootView.findViewById(R.id.sunday_toggle);
        }

        TypedValue value = new TypedValue();
        final Resources.Theme theme = getActivity().getTheme();
        final Resources resources = getResources();
        // The theme's primary text colour is used for unselected toggles and for the monthly radio
        // tints.
        theme.resolveAttribute(R.attr.colorTextPrimary, value, true);
        final int textColor = value.data;

        // Letters go on the weekday fields, not the slots, so with a Sunday-first week the first
        // slot shows "S".
        mondayToggle.setText("M");
        mondayToggle.setTextColor(textColor);
        mondayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_inactive, theme));

        tuesdayToggle.setText("T");
        tuesdayToggle.setTextColor(textColor);
        tuesdayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_inactive, theme));

        wednesdayToggle.setText("W");
        wednesdayToggle.setTextColor(textColor);
        wednesdayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_inactive, theme));

        thursdayToggle.setText("T");
        thursdayToggle.setTextColor(textColor);
        thursdayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_inactive, theme));

        fridayToggle.setText("F");
        fridayToggle.setTextColor(textColor);
        fridayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_inactive, theme));

        saturdayToggle.setText("S");
        saturdayToggle.setTextColor(textColor);
        saturdayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_inactive, theme));

        sundayToggle.setText("S");
        sundayToggle.setTextColor(textColor);
        sundayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_inactive, theme));

        // A tap flips the toggle: a "TRUE" tag becomes "FALSE" with the inactive look, and a null
        // or "FALSE" tag becomes "TRUE" with the selected drawable and white text.
        mondayToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = (String) mondayToggle.getTag();
                if (value != null) {
                    if (value.equals("TRUE")) {
                        // Clear selection
                        mondayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_inactive, theme));
                        mondayToggle.setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary));
                        mondayToggle.setTag("FALSE");
                    } else {
                        mondayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_selected, theme));
                        mondayToggle.setTextColor(Color.WHITE);
                        mondayToggle.setTag("TRUE");
                    }
                } else {
                    mondayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_selected, theme));
                    mondayToggle.setTextColor(Color.WHITE);
                    mondayToggle.setTag("TRUE");
                }
            }
        });

        // Same flip as Monday, with the theme-resolved text colour used for the unselected state.
        tuesdayToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = (String) tuesdayToggle.getTag();
                if (value != null) {
                    if (value.equals("TRUE")) {
                        tuesdayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_inactive, theme));
                        tuesdayToggle.setTextColor(textColor);
                        tuesdayToggle.setTag("FALSE");
                    } else {
                        tuesdayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_selected, theme));
                        tuesdayToggle.setTextColor(Color.WHITE);
                        tuesdayToggle.setTag("TRUE");
                    }
                } else {
                    tuesdayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_selected, theme));
                    tuesdayToggle.setTextColor(Color.WHITE);
                    tuesdayToggle.setTag("TRUE");
                }
            }
        });

        wednesdayToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = (String) wednesdayToggle.getTag();
                if (value != null) {
                    if (value.equals("TRUE")) {
                        wednesdayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_inactive, theme));
                        wednesdayToggle.setTextColor(textColor);
                        wednesdayToggle.setTag("FALSE");
                    } else {
                        wednesdayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_selected, theme));
                        wednesdayToggle.setTextColor(Color.WHITE);
                        wednesdayToggle.setTag("TRUE");
                    }
                } else {
                    wednesdayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_selected, theme));
                    wednesdayToggle.setTextColor(Color.WHITE);
                    wednesdayToggle.setTag("TRUE");
                }
            }
        });

        thursdayToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = (String) thursdayToggle.getTag();
                if (value != null) {
                    if (value.equals("TRUE")) {
                        thursdayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_inactive, theme));
                        thursdayToggle.setTextColor(textColor);
                        thursdayToggle.setTag("FALSE");
                    } else {
                        thursdayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_selected, theme));
                        thursdayToggle.setTextColor(Color.WHITE);
                        thursdayToggle.setTag("TRUE");
                    }
                } else {
                    thursdayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_selected, theme));
                    thursdayToggle.setTextColor(Color.WHITE);
                    thursdayToggle.setTag("TRUE");
                }
            }
        });

        fridayToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = (String) fridayToggle.getTag();
                if (value != null) {
                    if (value.equals("TRUE")) {
                        fridayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_inactive, theme));
                        fridayToggle.setTextColor(textColor);
                        fridayToggle.setTag("FALSE");
                    } else {
                        fridayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_selected, theme));
                        fridayToggle.setTextColor(Color.WHITE);
                        fridayToggle.setTag("TRUE");
                    }
                } else {
                    fridayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_selected, theme));
                    fridayToggle.setTextColor(Color.WHITE);
                    fridayToggle.setTag("TRUE");
                }
            }
        });

        saturdayToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = (String) saturdayToggle.getTag();
                if (value != null) {
                    if (value.equals("TRUE")) {
                        saturdayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_inactive, theme));
                        saturdayToggle.setTextColor(textColor);
                        saturdayToggle.setTag("FALSE");
                    } else {
                        saturdayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_selected, theme));
                        saturdayToggle.setTextColor(Color.WHITE);
                        saturdayToggle.setTag("TRUE");
                    }
                } else {
                    saturdayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_selected, theme));
                    saturdayToggle.setTextColor(Color.WHITE);
                    saturdayToggle.setTag("TRUE");
                }
            }
        });

        sundayToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = (String) sundayToggle.getTag();
                if (value != null) {
                    if (value.equals("TRUE")) {
                        sundayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_inactive, theme));
                        sundayToggle.setTextColor(textColor);
                        sundayToggle.setTag("FALSE");
                    } else {
                        sundayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_selected, theme));
                        sundayToggle.setTextColor(Color.WHITE);
                        sundayToggle.setTag("TRUE");
                    }
                } else {
                    sundayToggle.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circle_drawable_selected, theme));
                    sundayToggle.setTextColor(Color.WHITE);
                    sundayToggle.setTag("TRUE");
                }
            }
        });

        // The start date, or the current time when there is none, is used only for the labels
        // built below.
        Date time = new Date();
        if (startYear >= 0) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, startYear);
            cal.set(Calendar.MONTH, startMonth);
            cal.set(Calendar.DAY_OF_MONTH, startDay);
            time.setTime(cal.getTimeInMillis());
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time.getTime()); // Start date, or now

        // For the weekday of month
        SimpleDateFormat format = new SimpleDateFormat("EEEE");
        String dayOfWeek = format.format(time);
        // Gives which occurrence of its weekday the start day is in its month; the same helper
        // sets the week number in buildRepeatRule, so the label and the stored rule agree.
        int dayOfWeekCount = RepeatCalculator.countWeekdayInMonth(
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
        );
        // Values 1 to 4 become ordinals and 0 becomes "Last"; any other value leaves the suffix
        // empty.
        String countSuffix = "";
        if (dayOfWeekCount == 0) {
            countSuffix = "Last";
        } else if (dayOfWeekCount == 1) {
            countSuffix = "1st";
        } else if (dayOfWeekCount == 2) {
            countSuffix = "2nd";
        } else if (dayOfWeekCount == 3) {
            countSuffix = "3rd";
        } else if (dayOfWeekCount == 4) {
            countSuffix = "4th";
        }

        // With an empty suffix the weekday option reads only "Monthly - ".
        String dayWeekString = countSuffix.isEmpty() ? "" : countSuffix + " " + dayOfWeek + " of Month";

        // For the days of month
        SimpleDateFormat dayMonthFormat = new SimpleDateFormat("'Day' d 'of Month'");
        // Quoted text passes through the formatter, so a start on day 15 gives "Day 15 of Month".
        String dayMonthString = dayMonthFormat.format(time);
        SimpleDateFormat monthFormat = new SimpleDateFormat("d MMMM");
        String monthString = monthFormat.format(time);

        String month = "Yearly - " + monthString;

        // Chip group
        repeatTypeGroup = rootView.findViewById(R.id.repeat_chip_group);
        // Each chip sets repeatType and the section visibility for its type; refreshViews mirrors
        // these branches when the sheet resumes.
        repeatTypeGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ChipGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.none:
                        repeatType = 0;
                        // Dropping the saved rule lets a later switch to weekly preselect the
                        // start day again.
                        repeatRule = null;
                        endDateRow.setVisibility(View.GONE);
                        endsSection.setVisibility(View.GONE);
                        occurrencesRow.setVisibility(View.GONE);
                        intervalSection.setVisibility(View.GONE);
                        monthlyOptions.setVisibility(View.GONE);
                        weekdayRow.setVisibility(View.GONE);
                        if(summaryText != null) {
                            summaryText.setVisibility(View.GONE);
                        }
                        break;

                    case R.id.daily:
                        repeatType = 1;
                        intervalSection.setVisibility(View.VISIBLE);
                        endsSection.setVisibility(View.VISIBLE);
                        weekdayRow.setVisibility(View.GONE);
                        monthlyOptions.setVisibility(View.GONE);
                        updateEndDateVisibility(endModeSpinner.getSelectedItemPosition());
                        intervalLabel.setText("Day(s)");
                        if(summaryText != null)
                            summaryText.setVisibility(View.VISIBLE);
                        break;

                    case R.id.weekdays:
                        // Only the end condition is offered for type 2; the interval section is
                        // hidden because no interval is stored for it.
                        repeatType = 2;
                        endsSection.setVisibility(View.VISIBLE); // To allow selecting ending date
                        weekdayRow.setVisibility(View.GONE);
                        monthlyOptions.setVisibility(View.GONE);
                        updateEndDateVisibility(endModeSpinner.getSelectedItemPosition());
                        intervalSection.setVisibility(View.GONE);

                        if(summaryText != null)
                            summaryText.setVisibility(View.VISIBLE);
                        break;

                    case R.id.weekly:
                        repeatType = 3;
                        intervalSection.setVisibility(View.VISIBLE);
                        endsSection.setVisibility(View.VISIBLE);
                        monthlyOptions.setVisibility(View.GONE);
                        updateEndDateVisibility(endModeSpinner.getSelectedItemPosition());
                        intervalLabel.setText("Week(s)");
                        if(summaryText != null)
                            summaryText.setVisibility(View.VISIBLE);

                        // Initialize the week selection
                        weekdayRow.setVisibility(View.VISIBLE);
                        // Preselects the start date's weekday only when there is no saved rule and
                        // a start date is known, so a restored weekly rule keeps its own days.
                        if (repeatRule == null && startYear > 0) {
                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.YEAR, startYear);
                            cal.set(Calendar.MONTH, startMonth);
                            cal.set(Calendar.DAY_OF_MONTH, startDay);

                            // callOnClick runs the toggle handler, so it is only called while the
                            // day is not already selected.
                            switch (cal.get(Calendar.DAY_OF_WEEK)) {
                                case Calendar.SUNDAY:
                                    if (!"TRUE".equals(sundayToggle.getTag())) sundayToggle.callOnClick(); break;
                                case Calendar.MONDAY:
                                    if (!"TRUE".equals(mondayToggle.getTag())) mondayToggle.callOnClick(); break;
                                case Calendar.TUESDAY:
                                    if (!"TRUE".equals(tuesdayToggle.getTag())) tuesdayToggle.callOnClick(); break;
                                case Calendar.WEDNESDAY:
                                    if (!"TRUE".equals(wednesdayToggle.getTag())) wednesdayToggle.callOnClick(); break;
                                case Calendar.THURSDAY:
                                    if (!"TRUE".equals(thursdayToggle.getTag())) thursdayToggle.callOnClick(); break;
                                case Calendar.FRIDAY:
                                    if (!"TRUE".equals(fridayToggle.getTag())) fridayToggle.callOnClick(); break;
                                case Calendar.SATURDAY:
                                    if (!"TRUE".equals(saturdayToggle.getTag())) saturdayToggle.callOnClick(); break;
                            }
                        }
                        break;

                    case R.id.monthly_chip:
                        // Monthly starts as day-of-month; the radio buttons below switch between
                        // types 4 and 6.
                        repeatType = 4; // By default
                        endsSection.setVisibility(View.VISIBLE);
                        intervalSection.setVisibility(View.VISIBLE);
                        weekdayRow.setVisibility(View.GONE);
                        monthlyOptions.setVisibility(View.VISIBLE);
                        updateEndDateVisibility(endModeSpinner.getSelectedItemPosition());
                        intervalLabel.setText("Month(s)");
                        if (summaryText != null) summaryText.setVisibility(View.VISIBLE);
                        monthlyGroup.check(R.id.monthly_by_day);
                        break;

                    case R.id.yearly_chip:
                        repeatType = 5;
                        intervalSection.setVisibility(View.VISIBLE);
                        endsSection.setVisibility(View.VISIBLE);
                        weekdayRow.setVisibility(View.GONE);
                        monthlyOptions.setVisibility(View.GONE);
                        updateEndDateVisibility(endModeSpinner.getSelectedItemPosition());
                        intervalLabel.setText("Year(s)");
                        if (summaryText != null) summaryText.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        // Looked up after the chip listener is registered; this works because the listener only
        // runs on a later check, when these fields are set.
        monthlyOptions = rootView.findViewById(R.id.monthly_options);
        monthlyGroup = rootView.findViewById(R.id.monthly_options_group);
        monthlyByDayRadio = rootView.findViewById(R.id.monthly_by_day);
        monthlyByWeekRadio = rootView.findViewById(R.id.monthly_by_weekday);
        // The radio labels show the start date's day of month and its weekday occurrence, e.g.
        // "Monthly - Day 15 of Month".
        String monthlyGroupText = "Monthly - " + dayMonthString;
        String day = "Monthly - " + dayWeekString;
        monthlyByDayRadio.setText(monthlyGroupText);
        monthlyByDayRadio.setButtonTintList(ColorStateList.valueOf(textColor));
        monthlyByWeekRadio.setText(day);
        monthlyByWeekRadio.setButtonTintList(ColorStateList.valueOf(textColor));
        // Only a user tap runs these handlers; RadioGroup.check in refreshViews and the chip
        // listener does not.
        monthlyByDayRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeatType = 4;
            }
        });
        monthlyByWeekRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeatType = 6;
            }
        });

        // One colour state list from resources is shared by all six chips.
        ColorStateList backgroundColor = ResourcesCompat.getColorStateList(resources, R.color.chip_background_color, theme);

        noRepeatChip = rootView.findViewById(R.id.none);
        noRepeatChip.setChipBackgroundColor(backgroundColor);

        dailyChip = rootView.findViewById(R.id.daily);
        dailyChip.setChipBackgroundColor(backgroundColor);

        weekdaysChip = rootView.findViewById(R.id.weekdays);
        weekdaysChip.setChipBackgroundColor(backgroundColor);
        weeklyChip = rootView.findViewById(R.id.weekly);
        weeklyChip.setChipBackgroundColor(backgroundColor);
        monthlyChip = rootView.findViewById(R.id.monthly_chip);
        monthlyChip.setChipBackgroundColor(backgroundColor);
        yearlyChip = rootView.findViewById(R.id.yearly_chip);
        yearlyChip.setChipBackgroundColor(backgroundColor);

        return rootView;
    }

    @Override
    public void onPause() {
        // Rebuilding the rule here keeps the user's current choices across a pause, and
        // refreshViews writes them back on the next resume.
        super.onPause();
        // Store the rule when the sheet is paused
        repeatRule = buildRepeatRule();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView on first show, so all the views refreshViews touches already
        // exist.
        refreshViews();
    }
}
