/*
 * Launches SetupActivity twice on the same application. The first launch shows AccountSyncFragment
 * under the tag setupFragment, and its next button starts the DRAWER_LISTS screen. The second
 * launch starts that screen at once and finishes, so skipping sync holds for later launches.
 */
package com.taltano.tasks.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.taltano.tasks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import setup.AccountSyncFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first-run gate in front of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    @Test
    public void firstRunAsksForSyncAndSkippingOpensTheMainScreenForGood() {
        Context context = RuntimeEnvironment.getApplication();
        SetupActivity first = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // Idling lets the fragment transaction run so the tag lookup finds it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.getSupportFragmentManager().findFragmentByTag("setupFragment") instanceof AccountSyncFragment);

        first.findViewById(R.id.setup_sync_next).performClick();
        assertEquals("com.taltano.tasks.DRAWER_LISTS", shadowOf(first).getNextStartedActivity().getAction());

        // A new activity on the same application state, which the first launch has already
        // changed.
        SetupActivity later = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Intent next = shadowOf(later).getNextStartedActivity();
        assertEquals("com.taltano.tasks.DRAWER_LISTS", next.getAction());
        assertTrue(later.isFinishing());
    }
}
