/*
 * Lets the user pick a notification sound with the system ringtone picker and keeps the choice in
 * the "SETTINGS" preferences under NOTIFICATION_SOUND. onCreate reads the stored URI, pre-selects
 * it in the picker and launches the picker with request code 5001. onActivityResult saves whatever
 * the picker returned and closes the activity. A cancelled picker closes it without touching the
 * stored value.
 */
package com.taltano.tasks.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.taltano.tasks.R;

public class NotificationSoundActivity extends AppCompatActivity {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for request code 5001 are handled, and both branches finish the activity,
        // so it never stays open without a picker on top.
        if (resultCode == Activity.RESULT_OK && requestCode == 5001) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            SharedPreferences settings = getSharedPreferences("SETTINGS", MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();

            if (uri != null) {
                editor.putString("NOTIFICATION_SOUND", uri.toString());
            } else {
                // Passing null to putString removes the key, so a later getString falls back to
                // its default of null and no sound is pre-selected.
                editor.putString("NOTIFICATION_SOUND", null);
            }

            // commit writes synchronously, so the value is stored before finish runs.
            editor.commit();

            finish();
        } else if (requestCode == 5001) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        getSupportActionBar().setTitle(getString(R.string.title_drawer_notification_sound));

        String strPhoneUri = settings.getString("NOTIFICATION_SOUND", null);

        Uri uri = (strPhoneUri != null) ? Uri.parse(strPhoneUri) : null;

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.notification_sound));

        if (uri != null) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
        }

        // Skipped on recreation so a second picker is not stacked on the first; the pending result
        // still arrives at onActivityResult.
        if (savedInstanceState == null) {
            startActivityForResult(intent, 5001);
        }
    }
}
