/*
 * Applies the saved light or dark theme, shows InboxFragment in the edit_activity layout and
 * passes a picked message back to whatever started this activity. The theme is set before
 * setContentView so the inflated views use it. The fragment is added only on a fresh start. When a
 * result with request code 9001 comes back OK with extras, the message fields are copied into a
 * new intent, set as this activity's result, and the activity finishes.
 */
package com.taltano.tasks.gmail;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;

import app.fragments.detail.InboxFragment;

import com.taltano.tasks.R;

public class InboxActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        // Any value other than "DARK", including the "LIGHT" default for a missing key, selects
        // the light theme.
        String theme = settings.getString("CURRENT_THEME", "LIGHT");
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

        // On recreation the fragment manager restores the fragment from saved state; adding it
        // again would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }
        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
        Fragment inboxFragment = new InboxFragment();

        Bundle arguments = new Bundle();
        arguments.putBoolean("IS_TABLET", false);
        inboxFragment.setArguments(arguments);

        fragmentManager.add(R.id.container, inboxFragment);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 9001 with RESULT_OK and an intent carrying extras is passed back; any other
        // result goes only to super.
        if (requestCode == 9001) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    if (data.getExtras() != null) {
                        String messageID = data.getStringExtra("MESSAGE_ID");
                        String fromName = data.getStringExtra("FROM_NAME");
                        String fromEmail = data.getStringExtra("FROM_EMAIL");
                        String subject = data.getStringExtra("SUBJECT");
                        // A missing RECEIVED becomes -1 and is forwarded as -1.
                        long received = data.getLongExtra("RECEIVED", -1);

                        Intent intent = new Intent();
                        intent.putExtra("FROM_NAME", fromName);
                        intent.putExtra("FROM_EMAIL", fromEmail);
                        intent.putExtra("SUBJECT", subject);
                        intent.putExtra("RECEIVED", received);
                        intent.putExtra("MESSAGE_ID", messageID);

                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        }
        // super runs for every result, so fragments that started a request through this activity
        // still receive it.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
