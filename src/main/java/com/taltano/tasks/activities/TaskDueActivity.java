/*
 * Hosts a TaskDueFragment in the main layout and passes the launching intent's task extras to it
 * as arguments. onCreate applies the theme, records the starting night bits of the configuration
 * and sets the toolbar. It adds the fragment only on a fresh start, because a restored instance
 * gets its fragment back from saved state. onPostResume re-applies day/night and recreates the
 * activity when the night bits differ from the starting value. Every listener and sheet callback
 * here is empty or returns a fixed value.
 */
package com.taltano.tasks.activities;

import app.host.ItemClickListener;
import app.listeners.OnReadyListener;
import app.listeners.SheetCallbacks;
import app.schedule.TaskUtils;
import app.tasks.db.TaskList2;
import app.tasks.ui2.TaskDueFragment;
import billing.BillingManager;

import com.taltano.tasks.R;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentTransaction;

public class TaskDueActivity extends AppCompatActivity implements ItemClickListener, OnReadyListener, SheetCallbacks {

    /**
     * Night bits of uiMode captured in onCreate and compared after each resume.
     */
    private int initialUiMode;
    private boolean wasNightMode;
    private BillingManager attachmentHelper;

    private void recreateActivity() {
        // The recreation is posted instead of run inline, so it happens after onPostResume has
        // returned.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                recreate();
            }
        }, 1);
    }

     // used to get the Ui mode for avoiding unnessecary re-creation
    private int getCurrentUiMode() {
        // Masking keeps only the night bits, so changes to other uiMode bits do not count as a
        // night-mode change.
        return getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    private boolean hasNightModeChanged() {
        // applyDayNight runs first so the configuration reflects the current night setting before
        // the comparison.
        getDelegate().applyDayNight();
        return initialUiMode != getCurrentUiMode();
    }

    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }

    @Override
    public TaskList2 getSelectedList() {
        return null;
    }

    @Override
    public void onListSelected(TaskList2 list) {

    }

    @Override
    public void onThemeChanged() {

    }

    @Override
    public void onBillingReady() {

    }

    @Override
    public void onSheetAttached() {

    }

    @Override
    public void onPurchaseFailed() {

    }

    @Override
    public void onPurchaseAcknowledged() {

    }

    @Override
    public void onPriceLoaded(String msg) {

    }

    @Override
    public BillingManager getPurchaseManager() {
        return null;
    }

    @Override
    public boolean isTwoPane() {
        return false;
    }

    @Override
    public void showList(TaskList2 task) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TaskUtils.applyTheme(this);
        wasNightMode = TaskUtils.isDarkMode(this);
        initialUiMode = getCurrentUiMode();

        setContentView(R.layout.activity_main);


        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root), (v, insets) -> {
            return applyWindowInsets(v, insets);
        });


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The transaction is begun every time but committed only on a fresh start.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        attachmentHelper = new BillingManager(this, this, this);

        TaskDueFragment fragment = new TaskDueFragment();
        Bundle bundle = new Bundle();
        boolean startReminder = getIntent().getBooleanExtra("START_REMINDER", false);
        // Missing extras default to -1 or false. Each one is copied under the same key, and the
        // fragment reads them from its arguments.
        int taskId = getIntent().getIntExtra("TASK_ID", -1);
        int taskYear = getIntent().getIntExtra("TASK_YEAR", -1);
        int taskDay = getIntent().getIntExtra("TASK_DAY", -1);
        boolean fromAgenda = getIntent().getBooleanExtra("FROM_AGENDA", false);
        long locationId = getIntent().getLongExtra("LOCATION_ID", -1);
        bundle.putBoolean("START_REMINDER", startReminder);
        bundle.putInt("TASK_ID", taskId);
        bundle.putInt("TASK_YEAR", taskYear);
        bundle.putInt("TASK_DAY", taskDay);
        bundle.putBoolean("FROM_AGENDA", fromAgenda);
        bundle.putLong("LOCATION_ID", locationId);
        bundle.putBoolean("FROM_LIST", getIntent().getBooleanExtra("FROM_LIST", false));
        bundle.putBoolean("FROM_NOTIFICATION", getIntent().getBooleanExtra("FROM_NOTIFICATION", false));

        fragment.setArguments(bundle);
        // On recreation the fragment manager restores the earlier fragment with its arguments, and
        // adding again would stack a second copy.
        if (savedInstanceState == null) {
            ft.add(R.id.drawer_layout, fragment).commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (hasNightModeChanged()) {
            TaskUtils.logDebug("Night Mode has changed: " + androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode());
            recreateActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
