/*
 * Hosts the settings screens and the Google account sign-in flow. onCreate applies the theme and
 * detects the tablet layout from a visible tablet_content_view. It then puts a
 * SettingsListFragment into main_content, passing that layout flag as IS_TABLET. onActivityResult
 * handles the sign-in flow: a failed authorization starts Google sign-in, a successful sign-in
 * stores the account and makes it current, and a successful authorization schedules periodic sync.
 * setPresenter supplies the ReminderSettingsFragment whose hour and minute the time picker dialog
 * reads and writes. onResume restarts the activity when dark mode changed after creation.
 */
package com.taltano.tasks.settings;

import app.settings.ReminderSettingsFragment;

import app.settings.SettingsListFragment;

import app.schedule.TaskUtils;

import app.tasks.db.TaskDao;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taltano.tasks.R;
import com.taltano.tasks.receiver.TasksSyncReceiver;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.Calendar;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Request codes that tell results apart in onActivityResult; REQUEST_GOOGLE_PLAY_SERVICES is
     * also handed to the Play services error dialog so its result returns here.
     */
    private static final int REQUEST_AUTHORIZATION = 0;
    private static final int REQUEST_GET_ACCOUNTS = 1;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 2;

    /**
     * Null until setPresenter is called; onCreateDialog returns no dialog while it is null.
     */
    private ReminderSettingsFragment presenter;

    /**
     * Captured in onCreate and compared in onResume to detect a theme change while the activity
     * was in the background.
     */
    private boolean nightModeAtStart;

    /**
     * Starts false and becomes true in onCreate only when the tablet container is visible; read by
     * onBackPressed and passed to the list fragment.
     */
    private boolean isTablet;

    private boolean resumed = true;

    /**
     * Shows the error dialog and returns false only for a user-recoverable error code; success and
     * non-recoverable errors both return true.
     */
    private boolean checkPlayServices() {
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
            showPlayServicesError(errorCode);
            return false;
        }
        return true;
    }

    /**
     * Pads left, top and right by the system bars but leaves the bottom at zero, and returns the
     * insets as they came so child views still receive them.
     */
    private static WindowInsetsCompat applyInsetsPadding(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, 0);
        return insets;
    }

    /**
     * Only pro users get a sync alarm.
     */
    private void scheduleSync() {
        if (TaskUtils.isProUser(getApplicationContext())) {
            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, 5);
            Intent intent = new Intent(this, TasksSyncReceiver.class);
            PendingIntent tasksSyncUpdateIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // The alarm first fires five minutes from now and then repeats every 1000*60*60*3 =
            // 10,800,000 ms (three hours). Because request code 1 and FLAG_UPDATE_CURRENT yield
            // the same PendingIntent on each call, a repeated call replaces the earlier alarm
            // instead of adding a second one.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), (1000 * 60 * 60 * 3), tasksSyncUpdateIntent);
        }
    }

    /**
     * Applies the picked time to the presenter, refreshes its label, then saves it; this assumes
     * presenter is set, which onCreateDialog checks before building the dialog.
     */
    private final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            presenter.setHour(hourOfDay);
            presenter.setMinute(minute);
            presenter.updateTimeLabel();
            presenter.saveReminderTime();
        }
    };

    public void setPresenter(ReminderSettingsFragment presenter) {
        this.presenter = presenter;
    }

    /**
     * Goes through runOnUiThread, so callers may be on any thread.
     */
    void showPlayServicesError(final int errorCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, SettingsActivity.this, REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                // If the user did not resolve the problem, check again, which shows the dialog
                // once more while the error is still recoverable.
                if (resultCode != RESULT_OK) {
                    checkPlayServices();
                }
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode == RESULT_OK) {
                    scheduleSync();
                } else {
                    // A failed authorization falls back to interactive sign-in requesting the
                    // Tasks and read-only Gmail scopes plus the email; its result returns as
                    // REQUEST_GET_ACCOUNTS.
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(new Scope("https://www.googleapis.com/auth/tasks"), new Scope("https://www.googleapis.com/auth/gmail.readonly"))
                            .requestEmail()
                            .build();

                    GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
                    startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_GET_ACCOUNTS);
                }
                break;
            case REQUEST_GET_ACCOUNTS:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        if (data.getExtras() != null) {
                            SharedPreferences settings = getSharedPreferences("SETTINGS", MODE_PRIVATE);

                            int accountId;
                            String emailAccountName = null;

                            // getResult throws ApiException when sign-in failed; the email then
                            // stays null, a toast is shown and nothing is stored.
                            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                            try {
                                GoogleSignInAccount account = task.getResult(ApiException.class);
                                emailAccountName = account.getEmail();
                            } catch (ApiException e) {
                                Log.e("TASKARY", "Exception signing in: " + e.getMessage(), e);
                                Toast.makeText(this, "Unable to Sign in to your account", Toast.LENGTH_SHORT).show();
                            }

                            if (emailAccountName != null) {
                                TaskDao dao = TaskDao.getInstance(getApplicationContext());
                                // The id returned for the inserted account becomes
                                // CURRENT_ACCOUNT_ID; the DAO is released straight after use.
                                accountId = dao.insertAccount(emailAccountName, 0, true);
                                dao.release();

                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt("CURRENT_ACCOUNT_ID", accountId);
                                editor.commit();
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        TaskUtils.hideKeyboard(this, getApplicationContext());

        // On phones the activity finishes when the list is showing. Otherwise super.onBackPressed
        // pops the back stack, returning from a detail fragment to the list. Tablets always
        // finish.
        if (!isTablet) {
            SettingsListFragment settingsListFragment = (SettingsListFragment) getSupportFragmentManager().findFragmentByTag("settingsListFragment");

            if (settingsListFragment != null && settingsListFragment.isVisible()) {
                finish();
            }
            super.onBackPressed();
        } else {
            finish();
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TaskUtils.applyTheme(this);

        nightModeAtStart = TaskUtils.isDarkMode(this);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.title_activity_settings));
        }

        // On a fresh instance isTablet is still false, so this check always runs and the layout
        // alone decides the mode.
        if (!isTablet) {
            View tabletContentView = findViewById(R.id.tablet_content_view);

            if (tabletContentView != null && tabletContentView.getVisibility() == View.VISIBLE) {
                isTablet = true;
            }
        }

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.coordinator), (v, insets) -> applyInsetsPadding(v, insets));

        Fragment settingsListFragment = new SettingsListFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        Fragment existingFragment = getSupportFragmentManager().findFragmentById(R.id.main_content);

        // On recreation the restored fragment and its back stack are kept as they are.
        if (savedInstanceState != null && existingFragment != null) {
            return;
        }

        // Any other fragment already in the container is removed, so only one list fragment sits
        // in the container.
        if (existingFragment != null) {
            transaction.remove(existingFragment);
        }

        Bundle args = new Bundle();
        args.putBoolean("IS_TABLET", isTablet);

        settingsListFragment.setArguments(args);

        transaction.add(R.id.main_content, settingsListFragment, "settingsListFragment");
        // The list itself is on the back stack, so a bare back press would pop it and leave
        // main_content empty; onBackPressed finishes first when the list is visible.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        boolean is24Hour = TaskUtils.is24HourFormat(getApplicationContext());

        // Dialog id 0 is the reminder time picker, seeded with the presenter's current hour and
        // minute and using the device's 12- or 24-hour format; any other id, or no presenter yet,
        // yields null.
        if (id == 0 && this.presenter != null) {
            return new TimePickerDialog(this, timeSetListener, this.presenter.getHour(), this.presenter.getMinute(), is24Hour);
        }

        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The theme is applied only in onCreate, so a changed dark mode is picked up by finishing
        // and relaunching with the same intent.
        if (TaskUtils.isDarkMode(this) != nightModeAtStart) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }
}
