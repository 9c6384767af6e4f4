/*
 * Applies the saved theme, then shows MessageDetailFragment, passing on the message fields from
 * the launching intent's extras. The fragment is created and added only on a fresh start; after
 * recreation the restored one is kept.
 */
package com.taltano.tasks.gmail;

import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;

import app.fragments.detail.MessageDetailFragment;

import com.taltano.tasks.R;

/**
 * Hosts MessageDetailFragment for the message described by the launching intent's extras.
 */
public class ViewMessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        String theme = settings.getString("CURRENT_THEME", "LIGHT");
        // The theme is chosen before setContentView; anything but "DARK" gives the light theme.
        if (theme.equals("DARK")) {
            Log.v("TASKARY", "onCreate Theme: " + theme);
            this.setTheme(R.style.DarkMaterialTheme);
        } else {
            Log.v("TASKARY", "onCreate Theme: " + theme);
            this.setTheme(R.style.MaterialTheme);
        }

        setContentView(R.layout.edit_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (savedInstanceState != null) {
            return;
        }
        Fragment viewMessageFragment = new MessageDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("IS_TABLET", false);
        String fromEmail = this.getIntent().getStringExtra("FROM_EMAIL");
        // Read in every case but passed on only when FROM_EMAIL is present.
        boolean selectNewTask = getIntent().getBooleanExtra("SELECT_NEW_TASK", false);
        // FROM_EMAIL decides whether any message fields are copied; without it the fragment
        // receives only IS_TABLET.
        if (fromEmail != null) {
            arguments.putString("FROM_EMAIL", fromEmail);
            arguments.putString("FROM_NAME", getIntent().getStringExtra("FROM_NAME"));
            arguments.putString("SUBJECT", getIntent().getStringExtra("SUBJECT"));
            // A missing RECEIVED_ON becomes 0.
            arguments.putLong("RECEIVED_ON", getIntent().getLongExtra("RECEIVED_ON", 0));
            arguments.putString("MESSAGE_ID", getIntent().getStringExtra("MESSAGE_ID"));
            arguments.putBoolean("SELECT_NEW_TASK", selectNewTask);
        }
        viewMessageFragment.setArguments(arguments);

        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
        fragmentManager.add(R.id.container, viewMessageFragment);
        fragmentManager.commit();
    }

    @Override
    public void onBackPressed() {
        // Uses the support fragment manager, which is where MessageDetailFragment was added.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }
}
