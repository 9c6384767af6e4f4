/*
 * Starts NotificationSoundActivity, answers the ringtone picker it opens with a chosen media URI,
 * and checks that the URI string is stored under NOTIFICATION_SOUND and that the activity then
 * closes itself.
 */
package com.taltano.tasks.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The sound screen opens the ringtone picker and stores the picked sound as NOTIFICATION_SOUND.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSoundActivityTest {

    @Test
    public void pickedSoundIsStored() {
        NotificationSoundActivity activity = Robolectric.buildActivity(NotificationSoundActivity.class).setup().get();
        // setup runs the activity through onResume, so the picker has to be requested by then for
        // this to find it.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());

        Uri chime = Uri.parse("content://media/internal/audio/media/7");
        // receiveResult matches the reply to the picker request, so the activity's result handler
        // sees RESULT_OK with EXTRA_RINGTONE_PICKED_URI set.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chime));

        assertEquals(chime.toString(), activity.getSharedPreferences("SETTINGS", 0).getString("NOTIFICATION_SOUND", null));
        assertTrue(activity.isFinishing());
    }
}
