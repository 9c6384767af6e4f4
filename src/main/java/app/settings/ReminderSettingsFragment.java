/*
 * Shows the reminder and notification settings and writes each change straight into the SETTINGS
 * shared preferences, with side effects for some switches. onCreateView finds the views, attaches
 * a listener to each control, registers the fragment with the hosting SettingsActivity and then
 * calls loadSettings, which reads stored values into the switches, the hour and minute fields and
 * the button labels. Turning reminders on or off rebuilds or clears stored reminders through
 * TaskDao and ReminderScheduler; the overdue switch starts or stops a daily AlarmManager broadcast
 * to OverdueReceiver; the today switches show or cancel the today notification. The sound button
 * opens either the system notification settings or a ringtone picker whose result returns in
 * onActivityResult.
 */
package app.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.notify.ReminderScheduler;
import app.notify.TaskNotifications;
import app.schedule.TaskUtils;
import app.tasks.db.Alarm;
import app.tasks.db.TaskDao;
import app.tasks.db.Task2;

import com.taltano.tasks.R;
import com.taltano.tasks.receiver.OverdueReceiver;
import com.taltano.tasks.settings.SettingsActivity;

import java.util.Calendar;
import java.util.List;

@SuppressWarnings("deprecation")
public class ReminderSettingsFragment extends Fragment {
    private EditText minutesEdit;

    /**
     * Reminder time of day on a 24-hour clock, set by loadSettings from REMINDERS_TIME and by
     * setHour and setMinute; it feeds the label, the saved string and the times of rebuilt
     * reminders.
     */
    private int hour;
    private int minute;
    private Button timeButton;
    private Button soundButton;
    private SwitchCompat remindersSwitch;
    private SwitchCompat persistentSwitch;
    private SwitchCompat vibrateSwitch;
    private SwitchCompat overdueSwitch;
    private SwitchCompat todaySwitch;
    private SwitchCompat todayEventsSwitch;
    private SwitchCompat todayDoneSwitch;
    private SwitchCompat includeOverdueSwitch;
    private SwitchCompat logCallsSwitch;
    private SwitchCompat inboxMissingCallsSwitch;
    private SwitchCompat followupCallsSwitch;
    /**
     * Container of the pro-only today options; it is hidden when the user is not a pro user.
     */
    private LinearLayout todaySection;

    private boolean isTablet;

    private Activity activity;
    private Context context;

    public int getHour () {
        return hour;
    }

    public int getMinute () {
        return minute;
    }

    /**
     * Stores the current hour and minute as a zero-padded HH:MM string, so hour 7 and minute 5
     * become 07:05. loadSettings and scheduleOverdueAlarm split this string on the colon and parse
     * both parts, so it must stay two numbers joined by one colon. Saving does not refresh the
     * label or reschedule any alarm.
     */
    public void saveReminderTime () {
        SharedPreferences preferences = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("REMINDERS_TIME", formatTwoDigits(hour) + ":" + formatTwoDigits(minute));
        editor.commit();
    }

    public void setHour (int hour) {
        this.hour = hour;
    }

    public void setMinute (int minute) {
        this.minute = minute;
    }

    /**
     * Turns the 24-hour fields into a 12-hour label: hour 0 and minute 5 give 12:05am, hour 12 and
     * minute 0 give 12:00pm, hour 13 and minute 30 give 1:30pm. Only the minute is padded.
     * timeButton must already have been found in onCreateView.
     */
    public void updateTimeLabel () {
        int displayHour = hour;
        String amPm = "am";
        if (hour >= 12) {
            amPm = "pm";
        }
        if (hour > 12) {
            displayHour = hour - 12;
        } else if (hour == 0) {
            displayHour = 12;
        }

        String minuteString = formatTwoDigits(minute);

        timeButton.setText(displayHour + ":" + minuteString + amPm);
    }

    /**
     * Pads values below ten with a single leading zero: 5 gives 05, while 10 and 45 are returned
     * unchanged.
     */
    private static String formatTwoDigits (int i) {
        if (i < 10) {
            return "0" + String.valueOf(i);
        } else
            return String.valueOf(i);
    }

    /**
     * Returns true when the box text parses as an int, with an empty box counted as the default
     * 20; otherwise it shows an OK-only dialog and returns false. Only parsing is checked, so 0 or
     * a negative number passes.
     */
    private boolean validateMinutes () {
        // parse int from edit box and validate, throws a fit if it's not a number
        // do they have an empty box? give it a 20 (default)
        String minutesString = minutesEdit.getText().toString();
        if (minutesString.equals("")) {
            minutesString = "20";
        }
        boolean valid = true;
        try {
            Integer.parseInt(minutesString);
        } catch (Exception e) {
            valid = false;
        }
        if (!valid) {
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(getResources().getString(R.string.valid_number_title))
                    .setMessage(getString(R.string.valid_number_message))
                    .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // do nothing
                        }
                    })
                    .show();
        }

        return valid;
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        activity = getActivity();
        this.context = context;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments must be non-null here, so the fragment has to be created with an arguments
        // bundle.
        isTablet = args.getBoolean("IS_TABLET", false);

        if (!isTablet) {
            // Suggest that the user can go up in the app hierarchy
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            if (appCompatActivity.getSupportActionBar() != null) {
                appCompatActivity.getSupportActionBar().setTitle(getString(R.string.title_reminders_preferences));
                appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                appCompatActivity.getSupportActionBar().setHomeButtonEnabled(true);
            }
        }

        // Lets onOptionsItemSelected receive the home item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.reminders_settings_content, container, false);
        // Decides below whether the today options container stays visible and whether the
        // include-overdue switch gets a listener.
        boolean isPro = TaskUtils.isProUser(context);

        remindersSwitch = layout.findViewById(R.id.reminder_enable_switch);
        minutesEdit = layout.findViewById(R.id.minutes_edit);

        // Fetched once and shared by every listener created in this method.
        final SharedPreferences preferences = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        // Stores the new REMINDERS value and then acts on it: switching off cancels each stored
        // reminder through the scheduler and afterwards deletes all reminder rows; switching on
        // creates and schedules one reminder per incomplete dated task.
        View.OnClickListener remindersEnabledListener = new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("REMINDERS", remindersSwitch.isChecked());
                editor.commit();

                TaskDao dao = TaskDao.getInstance(context);

                if (!remindersSwitch.isChecked()) {
                    List<Alarm> reminders = dao.getAllReminders();
                    for (Alarm reminder : reminders) {
                        // Cancel each one
                        ReminderScheduler.cancelReminder(context, dao, reminder.getHour());
                    }
                    // Remove from the DB
                    dao.deleteAllReminders();
                } else {
                    // Create reminders for any incomplete tasks that are upcoming
                    List<Task2> incompleteTasks = dao.getIncompleteDatedTasks();
                    // Read at click time, so it reflects the latest value saved from the minutes
                    // box.
                    int defaultReminder = preferences.getInt("DEFAULT_REMINDER_MINUTES", 20);


                    // Each new reminder keeps the task's calendar day but takes its time of day
                    // from the hour and minute fields. With hour 8, minute 0 and a 20-minute
                    // default, a task at 00:00 gets 08:00 that day, while a task at 14:30 gets
                    // 08:00 plus 20 minutes, that is 08:20.
                    for (Task2 task : incompleteTasks) {
                        Calendar reminderCalendar = Calendar.getInstance();
                        reminderCalendar.setTimeInMillis(task.getReminderTime());

                        // At 00:00 the reminder time is used as it is, otherwise the
                        // default offset is added to it
                        if (reminderCalendar.get(Calendar.HOUR_OF_DAY) == 0
                                && reminderCalendar.get(Calendar.MINUTE) == 0) {
                            reminderCalendar.set(Calendar.HOUR_OF_DAY, hour);
                            reminderCalendar.set(Calendar.MINUTE, minute);
                        } else {
                            reminderCalendar.set(Calendar.HOUR_OF_DAY, hour);
                            reminderCalendar.set(Calendar.MINUTE, minute);
                            reminderCalendar.add(Calendar.MINUTE, defaultReminder);
                        }

                        Alarm newReminder = new Alarm();
                        newReminder.setMinute(task.getCategoryId());
                        newReminder.setTimestampMillis(reminderCalendar.getTimeInMillis());

                        // Save the alarm object into the DB
                        int rowId = dao.insertReminder(task,
                                reminderCalendar.getTimeInMillis(), false, false);
                        newReminder.setHour(rowId);

                        // Schedule through the reminder scheduler
                        ReminderScheduler.scheduleAlarm(context, task, newReminder);
                    }
                }
            }
        };
        remindersSwitch.setOnClickListener(remindersEnabledListener);
        remindersSwitch.setVisibility(View.VISIBLE);

        persistentSwitch = layout.findViewById(R.id.persistent_notification_switch);
        View.OnClickListener persistentNotificationsListener = new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                boolean checked = persistentSwitch.isChecked();

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("PERSISTENT_NOTIFICATIONS", checked);
                editor.commit();
            }
        };
        persistentSwitch.setOnClickListener(persistentNotificationsListener);

        vibrateSwitch = layout.findViewById(R.id.vibrate_switch);
        View.OnClickListener vibrateListener = new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                boolean checked = vibrateSwitch.isChecked();

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("ENABLE_VIBRATE", checked);
                editor.commit();
            }
        };
        vibrateSwitch.setOnClickListener(vibrateListener);

        // Captured once when the view is built and used to restore the box after invalid input;
        // later valid edits do not change it.
        final int defaultMinutes = preferences.getInt("DEFAULT_REMINDER_MINUTES", 20);
        minutesEdit.setText(Integer.toString(defaultMinutes));
        minutesEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged (Editable s) {
                // Runs after every edit. An empty box validates, then fails to parse here, so 20
                // is saved; a number is saved as typed; invalid text is replaced by
                // defaultMinutes, and that setText fires this watcher again, which then saves
                // defaultMinutes.
                if (validateMinutes()) {
                    SharedPreferences.Editor editor = preferences.edit();
                    int minutes = 20;
                    try {
                        minutes = Integer.parseInt(minutesEdit.getText().toString());
                    } catch (Exception e) {
                        // Do nothing
                    }
                    editor.putInt("DEFAULT_REMINDER_MINUTES", minutes);
                    editor.commit();
                } else {
                    minutesEdit.setText(Integer.toString(defaultMinutes));
                }
            }

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count,
                                           int after) {
            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before,
                                       int count) {
            }

        });

        timeButton = layout.findViewById(R.id.time_picker_button);
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Opens the hosting activity's managed dialog with id 0 through
                // Activity.showDialog; that dialog is built by the activity, not by this fragment.
                activity.showDialog(0);
            }
        });


        // The sound stored when the view is built is handed to the picker listener so the picker
        // can preselect it.
        String existingUriString = preferences.getString("NOTIFICATION_SOUND", null);
        Uri existingUri = null;
        if (existingUriString != null) {
            existingUri = Uri.parse(existingUriString);
        }
        soundButton = layout.findViewById(R.id.notification_sound_button);
        soundButton.setOnClickListener(new SoundPickOnClickListener(existingUri));

        overdueSwitch = layout.findViewById(R.id.overdue_notification_switch);
        // Stores SHOW_OVERDUE_NOTIFICATION and then starts or stops the daily overdue broadcast to
        // match it.
        View.OnClickListener overdueListener = new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                boolean checked = overdueSwitch.isChecked();

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("SHOW_OVERDUE_NOTIFICATION", checked);
                editor.commit();

                if (checked) {
                    scheduleOverdueAlarm();
                } else {
                    cancelOverdueAlarm();
                }
            }
        };
        overdueSwitch.setOnClickListener(overdueListener);

        layout.findViewById(R.id.divider_today);

        // Toggle this section if pro version of the app
        todaySection = layout.findViewById(R.id.today_settings_container);

        todaySwitch = layout.findViewById(R.id.today_notification_switch);
        View.OnClickListener todayListener = new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                boolean checked = todaySwitch.isChecked();

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("SHOW_TODAY_NOTIFICATION", checked);
                editor.commit();

                if (checked) {
                    TaskNotifications.showTodayNotification(context);
                } else {
                    TaskNotifications.cancelTodayNotification(context);
                }
            }
        };
        todaySwitch.setOnClickListener(todayListener);
        // Only a stored true changes the switch; otherwise it keeps the checked state given by the
        // layout.
        if (preferences.getBoolean("SHOW_TODAY_NOTIFICATION", false)) {
            todaySwitch.setChecked(true);
        }

        todayEventsSwitch = layout.findViewById(R.id.today_notification_events_switch);
        View.OnClickListener todayEventsListener = new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                boolean checked = todayEventsSwitch.isChecked();

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("SHOW_TODAY_NOTIFICATION_EVENTS", checked);
                editor.commit();

                if (checked) {
                    TaskNotifications.showTodayNotification(context);
                } else {
                    TaskNotifications.cancelTodayNotification(context);
                }
            }
        };
        todayEventsSwitch.setOnClickListener(todayEventsListener);
        // Unlike the main today switch, this one counts as on when the key was never saved.
        if (preferences.getBoolean("SHOW_TODAY_NOTIFICATION_EVENTS", true)) {
            todayEventsSwitch.setChecked(true);
        }


        // Pro version only
        if (isPro) {
            includeOverdueSwitch = layout.findViewById(R.id.today_overdue_notification_switch);
            View.OnClickListener todaYOverdueListener = new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    boolean checked = includeOverdueSwitch.isChecked();

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("INCLUDE_TODAY_OVERDUE", checked);
                    editor.commit();

                    // The include-overdue change takes effect by rebuilding the today notification
                    // only while the main today switch is on; otherwise the notification is
                    // cancelled.
                    if (todaySwitch.isChecked()) {
                        TaskNotifications.showTodayNotification(context);
                    } else {
                        TaskNotifications.cancelTodayNotification(context);
                    }
                }
            };
            includeOverdueSwitch.setOnClickListener(todaYOverdueListener);
            if (preferences.getBoolean("INCLUDE_TODAY_OVERDUE", false)) {
                includeOverdueSwitch.setChecked(true);
            }
        } else {
            // Hide
            todaySection.setVisibility(View.GONE);
        }

        todayDoneSwitch = layout.findViewById(R.id.today_notification_done_switch);
        View.OnClickListener todayDoneListener = new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Only stores the value; no notification is shown or cancelled here.
                boolean checked = todayDoneSwitch.isChecked();

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("SHOW_TODAY_DONE_NOTIFICATION", checked);
                editor.commit();
            }
        };
        todayDoneSwitch.setOnClickListener(todayDoneListener);

        // Call reminders: the keys that IncomingCallReceiver, OutgoingCallReceiver and their
        // services read.
        logCallsSwitch = layout.findViewById(R.id.log_calls_switch);
        inboxMissingCallsSwitch = layout.findViewById(R.id.inbox_missing_calls_switch);
        followupCallsSwitch = layout.findViewById(R.id.followup_calls_switch);
        // One listener serves all three switches and writes all three keys on any tap, so each
        // commit stores the current state of the whole group.
        View.OnClickListener callsListener = new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("LOG_CALLS", logCallsSwitch.isChecked());
                editor.putBoolean("INBOX_MISSING_CALLS", inboxMissingCallsSwitch.isChecked());
                editor.putBoolean("FOLLOWUP_CALLS", followupCallsSwitch.isChecked());
                editor.commit();
            }
        };
        logCallsSwitch.setOnClickListener(callsListener);
        inboxMissingCallsSwitch.setOnClickListener(callsListener);
        followupCallsSwitch.setOnClickListener(callsListener);

        // The host must be a SettingsActivity or this cast throws. The public time getters,
        // setters, saveReminderTime and updateTimeLabel are not called inside this class; this
        // registration hands the fragment to the activity.
        SettingsActivity settingsActivity = (SettingsActivity) activity;
        settingsActivity.setPresenter(this);

        // Must come last, because it calls setChecked and setText on views found above.
        loadSettings();

        return layout;
    }

    /**
     * Home on a phone removes the fragment shown in main_content and adds a new
     * SettingsListFragment in one transaction; on a tablet the press is consumed with no
     * navigation.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        FragmentTransaction trans;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!isTablet) {
                    trans = getFragmentManager().beginTransaction();
                    Fragment current = getFragmentManager().findFragmentById(R.id.main_content);
                    if (current != null && current.isVisible()) {
                        trans.remove(current);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("IS_TABLET", isTablet);
                    Fragment settingsListFragment = new SettingsListFragment();
                    settingsListFragment.setArguments(bundle);
                    trans.add(R.id.main_content, settingsListFragment, "settingsListFragment");
                    trans.commit();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        new StringBuilder().append("onActivityResult in ReminderSettings: ").append(requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        // 5001 is the request code the sound listener uses to launch the ringtone picker. A null
        // picked URI, which the picker returns for its silent choice, stores null, and
        // loadSettings treats that like no saved sound.
        if (resultCode == Activity.RESULT_OK && requestCode == 5001) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            SharedPreferences preferences = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            if (uri != null) {
                String ringtone = uri.toString();

                editor.putString("NOTIFICATION_SOUND", ringtone);

                // The button shows the ringtone's title rather than its URI.
                Ringtone ring = RingtoneManager.getRingtone(context, uri);
                String ringtoneTitle = ring.getTitle(context);
                soundButton.setText(ringtoneTitle);

            } else {
                editor.putString("NOTIFICATION_SOUND", null);
            }
            editor.commit();
        }
    }

    /**
     * Starts a repeating broadcast to OverdueReceiver at the saved REMINDERS_TIME (08:00 if
     * unset), repeating every 86,400,000 ms, which is 24 hours. The calendar keeps today's date,
     * so when that time has already passed today the first trigger time lies in the past.
     */
    private void scheduleOverdueAlarm () {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        Intent overdueIntent = new Intent(context, OverdueReceiver.class);
        int flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
        // The OverdueReceiver intent and request code 1 must match those built in
        // cancelOverdueAlarm so the cancel finds this alarm; FLAG_CANCEL_CURRENT replaces any
        // earlier matching pending intent.
        PendingIntent pending = PendingIntent.getBroadcast(context, 1, overdueIntent, flags);
        // Now create the schedule to be every day

        Calendar calendar = Calendar.getInstance();
        String timePreference = preferences.getString("REMINDERS_TIME", "08:00");
        String[] timeParts = timePreference.split(":");
        int hour = Integer.parseInt(timeParts[0]);
        int minute = Integer.parseInt(timeParts[1]);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds are cleared, but the milliseconds of the current time remain.
        calendar.set(Calendar.SECOND, 0);

        long timeInMs = 86400000;

        // RTC_WAKEUP wakes the device when the alarm goes off
        manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), timeInMs, pending);
    }

    /**
     * Builds a pending intent equal to the one from scheduleOverdueAlarm, with the same receiver
     * and request code 1, so AlarmManager.cancel removes the repeating alarm.
     */
    private void cancelOverdueAlarm () {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent overdueIntent = new Intent(context, OverdueReceiver.class);

        int flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
        PendingIntent pending = PendingIntent.getBroadcast(context, 1, overdueIntent, flags);

        manager.cancel(pending);
    }

    /**
     * Copies stored values into the controls and into the hour and minute fields; it needs every
     * view found in onCreateView. Defaults for absent keys: reminders on, time 08:00, overdue off,
     * vibrate on, persistent off, today-done on, inbox missing calls on, follow-up calls off.
     */
    private void loadSettings () {
        final SharedPreferences preferences = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        // Load reminder time
        String timePreference = preferences.getString("REMINDERS_TIME", "08:00");

        boolean remindersEnabled = preferences.getBoolean("REMINDERS", true);
        remindersSwitch.setChecked(remindersEnabled);

        // REMINDERS_TIME is the HH:MM string written by saveReminderTime; 08:00 gives hour 8 and
        // minute 0.
        String[] timeParts = timePreference.split(":");
        hour = Integer.parseInt(timeParts[0]);
        minute = Integer.parseInt(timeParts[1]);

        boolean overdueChecked = preferences.getBoolean("SHOW_OVERDUE_NOTIFICATION", false);
        overdueSwitch.setChecked(overdueChecked);

        boolean vibrateChecked = preferences.getBoolean("ENABLE_VIBRATE", true);
        vibrateSwitch.setChecked(vibrateChecked);

        boolean persistentChecked = preferences.getBoolean("PERSISTENT_NOTIFICATIONS", false);
        persistentSwitch.setChecked(persistentChecked);

        // Called only after hour and minute are set, so the label shows the loaded time.
        updateTimeLabel();

        // Open settings directly for making an alert sound
        if (Build.VERSION.SDK_INT >= 26) {
            soundButton.setText("Open Settings");
        } else {
            String existingUriString = preferences.getString("NOTIFICATION_SOUND", null);
            if (existingUriString != null) {
                Uri existingUri = Uri.parse(existingUriString);
                Ringtone ring = RingtoneManager.getRingtone(context, existingUri);
                String ringtoneTitle = ring.getTitle(context);
                soundButton.setText(ringtoneTitle);
            } else {
                soundButton.setText(getString(R.string.default_notification_sound));
            }
        }


        boolean todayDoneChecked = preferences.getBoolean("SHOW_TODAY_DONE_NOTIFICATION", true);
        todayDoneSwitch.setChecked(todayDoneChecked);

        // Same defaults as the call receivers: logging is on when the device has a phone radio.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no phone radio; only then does LOG_CALLS default to
        // off.
        boolean hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        logCallsSwitch.setChecked(preferences.getBoolean("LOG_CALLS", hasTelephony));
        inboxMissingCallsSwitch.setChecked(preferences.getBoolean("INBOX_MISSING_CALLS", true));
        followupCallsSwitch.setChecked(preferences.getBoolean("FOLLOWUP_CALLS", false));
    }

    /**
     * Holds the sound URI read when the view was built and passes it to the picker as the current
     * selection.
     */
    private class SoundPickOnClickListener implements View.OnClickListener {
        Uri existingUri;

        public SoundPickOnClickListener (Uri existingUri) {
            this.existingUri = existingUri;
        }

        @Override
        public void onClick (View v) {
            if (Build.VERSION.SDK_INT >= 26) {
                // Open settings
                Intent intent = new Intent();
                // Opens this app's page in the system notification settings; the extra names the
                // package.
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                startActivity(intent);
            } else {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.notification_sound_dialog_title));
                if (existingUri != null) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);
                }

                // The picked sound comes back to onActivityResult under request code 5001.
                startActivityForResult(intent, 5001);
            }
        }
    }
}
