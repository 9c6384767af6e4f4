/*
 * Builds a plain Activity and sets CURRENT_THEME to DARK in SETTINGS. It creates a SelectorView
 * with no attributes, makes it the content view, calls setDimensions, and then checks that the
 * view is still the first child of the content frame.
 */
package com.taltano.tasks.selector;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class SelectorViewTest {

    @Test
    public void inflatesItsLayoutInAnActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getSharedPreferences("SETTINGS", Activity.MODE_PRIVATE).edit()
                .putString("CURRENT_THEME", "DARK").commit();

        SelectorView view = new SelectorView(activity, null);
        activity.setContentView(view);
        view.setDimensions(activity);

        // android.R.id.content is the frame that setContentView fills, so its child at index 0 is
        // the view passed in.
        assertSame(view, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }
}
