/*
 * Marks the first-run prompt as done, starts the app through AppStart as the launcher would, and
 * requires the resulting activity to be DrawerActivity with its content frame and a visible
 * floating button.
 */
package com.taltano.tasks;

import android.app.Activity;

import com.taltano.tasks.activities.DrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheMainScreen() throws Exception {
        // Past the first-run prompt, the launcher's gate hands on to the main screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", 0).edit().putBoolean("GTASKS_PROMPTED", true).commit();
        Activity activity = AppStart.launch(AppStart.startIntent(null, null));
        assertTrue(activity instanceof DrawerActivity);
        DrawerActivity main = (DrawerActivity) activity;
        assertNotNull(main.findViewById(R.id.content_frame));
        // The == compares identity, so getFab and getAddButton must return the very same view.
        assertTrue(main.getFab() == main.getAddButton() && main.getFab().isShown());
    }
}
