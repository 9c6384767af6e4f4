/*
 * Shows GmailFragment under a toolbar, themed light or dark from the "CURRENT_THEME" preference.
 */
package com.taltano.tasks.gmail;

import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.fragments.detail.GmailFragment;

import com.taltano.tasks.R;

/**
 * Hosts GmailFragment in the shared edit_activity layout.
 */
public class SetupGmailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        String theme = settings.getString("CURRENT_THEME", "LIGHT");
        // Any value other than "DARK" falls to the light theme; either is set before
        // setContentView so it applies.
        if (theme.equals("DARK")) {
            this.setTheme(R.style.DarkMaterialTheme);
        } else {
            this.setTheme(R.style.MaterialTheme);
        }

        setContentView(R.layout.edit_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // On recreation the restored fragment is kept, and adding a new one is skipped.
        if (savedInstanceState != null) {
            return;
        }
        Fragment setupGmailFragment = new GmailFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("IS_TABLET", false);
        setupGmailFragment.setArguments(arguments);

        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
        fragmentManager.add(R.id.container, setupGmailFragment);
        fragmentManager.commit();
    }

    @Override
    public void onBackPressed() {
        // Pops a back-stack entry of the platform fragment manager if it has one; otherwise the
        // default back action closes the activity.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }


}
