/*
 * Snoozes a task's reminder from a notification through a dialog offering 20 minutes to 24 hours.
 * onCreate reads TASK_ID, cancels that notification and opens the dialog. The OK handler maps the
 * spinner position to minutes, stores a new reminder counted from now and schedules it. Every way
 * out of the dialog, whether OK, Cancel or dismissing it, finishes the activity.
 */
package com.taltano.tasks.activities;

import app.schedule.TaskUtils;
import app.tasks.db.Alarm;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskLog;
import app.notify.ReminderScheduler;

import com.taltano.tasks.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Calendar;

public class SnoozeActivity extends Activity {
    /**
     * Also used as the notification id to cancel; it is -1 when the intent carries no TASK_ID.
     */
    private int taskId = -1;

    private void showSnoozeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Label order must match the index-to-minutes mapping in the OK handler.
        String[] navigationItems = {"Snooze 20 Mins", "Snooze 1 Hour", "Snooze 4 Hours", "Snooze 24 Hours"};
        getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        final Spinner spinner = new Spinner(this);
        spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ArrayAdapter<String> a = new ArrayAdapter<String>(getApplicationContext(),
                R.layout.simple_spinner_item, navigationItems);
        a.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(a);
        // The first item is preselected, so OK without touching the spinner snoozes 20 minutes.
        spinner.setSelection(0);


        builder.setTitle("Postpone Task");
        builder.setView(spinner);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                int mins = 0;
                // For example, position 2 gives 240 minutes, so from 09:30 the new reminder is at
                // 13:30.
                int selectedIndex = spinner.getSelectedItemPosition();
                if (selectedIndex == 0) {
                    mins = 20;
                } else if (selectedIndex == 1) {
                    mins = 60;
                } else if (selectedIndex == 2) {
                    mins = 240;
                } else if (selectedIndex == 3) {
                    mins = 60 * 24;
                }
                TaskDao dao = TaskDao.getInstance(getApplicationContext());
                Task2 task = dao.getTask(taskId);
                Calendar cal = Calendar.getInstance();
                // The delay counts from now, not from the earlier reminder time. Unlike
                // PostponeActivity, no time of day is substituted.
                cal.add(Calendar.MINUTE, mins);
                boolean is24HourFormat = TaskUtils.is24HourFormat(getApplicationContext());
                String newTime = TaskUtils.formatTime(cal.getTimeInMillis(), is24HourFormat);

                TaskLog.debug("Reminder snoozed to : " + TaskUtils.formatDateMonthDay(cal.getTimeInMillis()) + " at " + newTime);

                // The reminder is stored with false for the last flag. Its id and time go onto the
                // Alarm handed to ReminderScheduler.
                int reminderId = dao.insertReminder(task, cal.getTimeInMillis(), true, false);
                Alarm reminder = new Alarm();
                reminder.setHour(reminderId);
                reminder.setTimestampMillis(cal.getTimeInMillis());
                ReminderScheduler.scheduleAlarm(getApplicationContext(), task, reminder);
                // The DAO is released only after the insert and the scheduling that use it.
                dao.release();
                finish();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        // Back or a touch outside cancels the dialog. Finishing here keeps the activity from
        // lingering without its dialog.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.create().show();
    }

    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snooze);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root), (v, insets) -> {
            return applyWindowInsets(v, insets);
        });
        taskId = getIntent().getIntExtra("TASK_ID", -1);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification before the dialog is shown.
        mNotificationManager.cancel(taskId);

        showSnoozeDialog();
    }

}
