/*
 * Applies the saved theme, then builds ReplyFragment's arguments from the launching intent's
 * extras and adds the fragment to the container. Everything after the theme happens only on a
 * fresh start.
 */
package com.taltano.tasks.gmail;

import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;

import app.fragments.detail.ReplyFragment;

import com.taltano.tasks.R;

/**
 * Hosts ReplyFragment, passing on the message being replied to when one is given.
 */
public class MessageReplyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        String theme = settings.getString("CURRENT_THEME", "LIGHT");
        // The theme must be set before setContentView to affect the inflated layout.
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

        // After recreation the restored fragment is already in the container, so adding another is
        // skipped.
        if (savedInstanceState != null) {
            return;
        }
        Fragment messageReplyFragment = new ReplyFragment();
        Bundle arguments = new Bundle();
        // Set to false in every case here.
        arguments.putBoolean("IS_TABLET", false);

        String fromEmail = getIntent().getStringExtra("FROM_EMAIL");
        // FROM_EMAIL alone decides whether the message extras are copied; without it the fragment
        // gets only IS_TABLET, even if other extras were sent.
        if (fromEmail != null) {
            arguments.putString("FROM_EMAIL", fromEmail);
            // Each remaining extra is copied as given, so a missing one reaches the fragment as a
            // null string.
            arguments.putString("FROM_NAME", getIntent().getStringExtra("FROM_NAME"));
            arguments.putString("SUBJECT", getIntent().getStringExtra("SUBJECT"));
            arguments.putString("MESSAGE_ID", getIntent().getStringExtra("MESSAGE_ID"));
            arguments.putString("MESSAGE_BODY", getIntent().getStringExtra("MESSAGE_BODY"));
            arguments.putString("MESSAGE_TYPE", getIntent().getStringExtra("MESSAGE_TYPE"));
        }

        messageReplyFragment.setArguments(arguments);
        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();

        fragmentManager.add(R.id.container, messageReplyFragment);

        fragmentManager.commit();
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }

}
