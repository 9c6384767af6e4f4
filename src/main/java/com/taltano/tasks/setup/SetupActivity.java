/*
 * Runs first-launch setup. onCreate shows AccountSyncFragment in setup_container unless
 * GTASKS_PROMPTED is already stored, in which case it jumps straight to the DRAWER_LISTS screen.
 * showSetupPrompt and showAccountSetup swap the fragment tagged "setupFragment". finishSetup
 * stores default list settings, schedules backups, opens the lists screen and refreshes widgets.
 * The destroyed flag, set in onDestroy, stops later fragment swaps.
 */
package com.taltano.tasks.setup;

import backup.BackupScheduler;

import app.schedule.TaskUtils;

import app.schedule.WidgetRefresher;

import setup.AccountSyncFragment;

import setup.SetupFragment;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taltano.tasks.R;

public class SetupActivity extends AppCompatActivity {
    private boolean nightModeAtStart;

    /**
     * volatile so a read on another thread sees the write made in onDestroy.
     */
    private volatile boolean destroyed = false;

    private boolean wasDestroyed() {
        return destroyed;
    }

    private static WindowInsetsCompat applyInsetsPadding(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // All four sides are padded by the system bars, bottom included.
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    /**
     * Writes GTASKS_PROMPTED so onCreate skips the prompt on every later launch, along with the
     * default list visibility and category order; commit writes them before the lists screen
     * starts.
     */
    public void finishSetup() {
        SharedPreferences settings = getSharedPreferences("SETTINGS", MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("GTASKS_PROMPTED", true);

        editor.putBoolean("ALL_TASKS_ENABLED", false);
        editor.putBoolean("NEXT_7_DAYS_ENABLED", true);
        editor.putString("CATEGORIES_ORDER", "-11,-50,-15,-52,-12,-10,-13,-16,-14,-49");
        editor.commit();

        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        BackupScheduler.scheduleBackup(getApplicationContext(), alarmService);

        finish();

        // CLEAR_TOP lets an existing lists screen in the task be reused rather than stacking
        // another copy.
        Intent intent = new Intent("com.taltano.tasks.DRAWER_LISTS");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        TaskUtils.refreshWidgets(this);
    }

    public void showAccountSetup() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Both swap methods use the same tag, so whichever setup fragment is showing is found and
        // removed and only one stays in the container.
        Fragment existingFragment = getSupportFragmentManager().findFragmentByTag("setupFragment");

        if (existingFragment != null) {
            transaction.remove(existingFragment);
        }

        // No fragment is added once the activity is destroyed; commitAllowingStateLoss lets the
        // swap happen even after state was saved, though it is then lost if the activity is
        // restored.
        if (!wasDestroyed()) {
            SetupFragment setupFragment = new SetupFragment();
            transaction.add(R.id.setup_container, setupFragment, "setupFragment");
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
    }

    public void showSetupPrompt() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        Fragment existingFragment = getSupportFragmentManager().findFragmentByTag("setupFragment");

        if (existingFragment != null) {
            transaction.remove(existingFragment);
        }

        if (!wasDestroyed()) {
            AccountSyncFragment accountSyncFragment = new AccountSyncFragment();
            transaction.add(R.id.setup_container, accountSyncFragment, "setupFragment");
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TaskUtils.applyTheme(this);

        nightModeAtStart = TaskUtils.isDarkMode(this);

        setContentView(R.layout.activity_setup);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.container), (v, insets) -> applyInsetsPadding(v, insets));

        // Once finishSetup has stored GTASKS_PROMPTED, the prompt is skipped and the lists screen
        // opens directly in place of this one.
        if (!TaskUtils.getSettingsPreferences(this).getBoolean("GTASKS_PROMPTED", false)) {
            showSetupPrompt();
        } else {
            Intent intent = new Intent("com.taltano.tasks.DRAWER_LISTS");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The theme is applied only in onCreate, so a dark mode change is picked up by finishing
        // and relaunching with the same intent.
        if (TaskUtils.isDarkMode(this) != nightModeAtStart) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }
}
