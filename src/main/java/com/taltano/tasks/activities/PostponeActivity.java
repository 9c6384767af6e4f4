/*
 * Lets the user push a task's reminder later from a notification. It cancels the task's
 * notification, shows eight delay choices and, on OK, stores and schedules a new reminder. The
 * list click listener keeps the chosen row in selectedPosition, and the OK handler turns that
 * index into minutes. Choices of a day or more keep the date offset but replace the time of day,
 * using either the task's own reminder time or the REMINDERS_TIME setting. wasNightMode, captured
 * in onCreate, is compared in onPostResume, and the activity is recreated if dark mode changed.
 */
package com.taltano.tasks.activities;

import app.schedule.TaskUtils;
import app.tasks.db.Alarm;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.notify.ReminderScheduler;

import com.taltano.tasks.R;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Calendar;

public class PostponeActivity extends AppCompatActivity {

    private ListView durationList;
    /**
     * Index into the duration labels. It starts at 0 to match the row pre-checked in onCreate, so
     * pressing OK without a tap snoozes 20 minutes.
     */
    private int selectedPosition = 0;
    /**
     * Dark-mode state at creation; onPostResume compares against it.
     */
    private boolean wasNightMode = false;

    private void recreateActivity() {
        // The 1 ms post makes recreate run after the current resume pass returns, not inside it.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                recreate();
            }
        }, 1);
    }

    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // Pads the root by the system bar insets so content is not drawn under the status and
        // navigation bars. The same insets are returned, so child views still receive them.
        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TaskUtils.applyTheme(this);
        wasNightMode = TaskUtils.isDarkMode(this);

        final SharedPreferences prefs = TaskUtils.getSettingsPreferences(this);


        // Defaults to -1 when the extra is absent. Cast to int, the same value is the notification
        // id cancelled here, in Cancel and in OK.
        final long taskId = getIntent().getLongExtra("TASK_ID", -1);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel((int) taskId);

        setContentView(R.layout.activity_postpone);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root), (v, insets) -> {
            return applyWindowInsets(v, insets);
        });

        durationList = findViewById(R.id.duration);
        // Label order must match the index-to-minutes chain in the OK handler. Inserting a label
        // shifts every delay after it.
        String[] navigationItems = {"20 Minutes", "1 Hour", "4 Hours", "1 Day", "2 days", "3 days", "4 days", "1 week"};
        ArrayAdapter<String> a = new ArrayAdapter<String>(this,
                R.layout.item_list_choice, navigationItems);
        durationList.setAdapter(a);
        // Pre-checks the first row so the list agrees with the default selectedPosition.
        durationList.setItemChecked(0, true);
        durationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                selectedPosition = position;
            }
        });

        Button saveBtn = findViewById(R.id.ok_button);
        Button cancelBtn = findViewById(R.id.cancel_button);


        // Read once; the OK handler reuses this task for its reminder time and for inserting the
        // new reminder.
        final Task2 task = TaskDao.getInstance(getApplicationContext()).getTask(taskId);
        setTitle(task.getTitle());

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationManager mNotificationManager =
                        (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel((int) taskId);
                finish();
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each index maps to minutes. For example, "1 week" is 60 * 24 * 7 = 10080.
                int mins = 0;

                int selectedIndex = selectedPosition;
                if (selectedIndex == 0) {
                    mins = 20;
                } else if (selectedIndex == 1) {
                    mins = 60;
                } else if (selectedIndex == 2) {
                    mins = 240;
                } else if (selectedIndex == 3) {
                    mins = 60 * 24;
                } else if (selectedIndex == 4) {
                    mins = 60 * 24 * 2;
                } else if (selectedIndex == 5) {
                    mins = 60 * 24 * 3;
                } else if (selectedIndex == 6) {
                    mins = 60 * 24 * 4;
                } else if (selectedIndex == 7) {
                    mins = 60 * 24 * 7;
                }

                TaskDao dao = TaskDao.getInstance(getApplicationContext());
                // START_REMINDER from the launching intent is passed through to the stored
                // reminder.
                boolean startReminder = getIntent().getBooleanExtra("START_REMINDER", false);
                Calendar cal = Calendar.getInstance();
                // The delay counts from now, not from the old reminder. For example, at 14:10, "4
                // Hours" gives 18:10.
                cal.add(Calendar.MINUTE, mins);

                // Indices 3 and up are the choices of one day or longer. Only their date offset is
                // kept; hour and minute are overwritten, and seconds stay as they were now. For
                // example, "2 days" from Monday 14:10, on a task with no time of day and
                // REMINDERS_TIME 08:00, gives Wednesday 08:00.
                if (selectedIndex >= 3) {
                    if (TaskUtils.hasTimeOfDay(task.getReminderTime())) {
                        Calendar origCal = Calendar.getInstance();
                        origCal.setTimeInMillis(task.getReminderTime());
                        cal.set(Calendar.HOUR_OF_DAY, origCal.get(Calendar.HOUR_OF_DAY));
                        cal.set(Calendar.MINUTE, origCal.get(Calendar.MINUTE));
                    } else {
                        // The setting is stored as HH:mm and defaults to 08:00 when unset.
                        // Splitting on ':' yields the hour and minute strings.
                        String timeOfDay = prefs.getString("REMINDERS_TIME", "08:00");
                        String[] time = timeOfDay.split(":");
                        int hour = Integer.parseInt(time[0]);
                        int min = Integer.parseInt(time[1]);
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, min);
                    }
                }

                boolean is24HourFormat = TaskUtils.is24HourFormat(getApplicationContext());
                String newTime = TaskUtils.formatTime(cal.getTimeInMillis(), is24HourFormat);

                TaskUtils.logDebug("Reminder snoozed to : " + TaskUtils.formatDateMonthDay(cal.getTimeInMillis()) + " at " + newTime);

                // The reminder row is stored first. The id it returns and the new time are put on
                // an Alarm that goes to ReminderScheduler with the task.
                int reminderId = dao.insertReminder(task, cal.getTimeInMillis(), true, startReminder);
                Alarm reminder = new Alarm();
                reminder.setHour(reminderId);
                reminder.setTimestampMillis(cal.getTimeInMillis());
                ReminderScheduler.scheduleAlarm(getApplicationContext(), task, reminder);

                NotificationManager mNotificationManager =
                        (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel((int) taskId);

                finish();

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.empty_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // The home item is consumed without any action, so it does not reach the superclass.
        if (itemId == R.id.menu_item_home) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        boolean isDarkMode = TaskUtils.isDarkMode(this);
        // Recreates only on a real change. wasNightMode is not updated here; the recreated
        // instance captures it again in onCreate.
        if (isDarkMode != wasNightMode) {
            TaskUtils.logDebug("Night Mode has changed: " + androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode());
            recreateActivity();
        } else {
            TaskUtils.logDebug("Night Mode has not changed");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
