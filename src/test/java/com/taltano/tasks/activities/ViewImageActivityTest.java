/*
 * Writes a 64×48 PNG into the app's external files directory and asks TaskUtils.openImage to open
 * it from a plain host activity. ViewImageActivity is then built from the intent that call
 * started. The bitmap appears asynchronously, so the test alternates real sleeps with looper
 * idling until it arrives. It then checks that the controls hide after a simulated wait and come
 * back on a tap on the image.
 */
package com.taltano.tasks.activities;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import app.schedule.TaskUtils;

import com.taltano.tasks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An attached image opened full screen, as TaskUtils.openImage starts it from the task screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewImageActivityTest {

    /**
     * Advances the paused main looper's clock by millis and runs whatever becomes due; idle(0)
     * runs only what is due now.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void showsTheImageAndTogglesItsControlsOnTap() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "receipt.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TaskUtils.openImage(host, photo.getPath());

        ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ImageView image = viewer.findViewById(R.id.image_view);
        // Polls at most 250 times with 20 ms real sleeps, about 5 seconds, stopping as soon as a
        // BitmapDrawable is set.
        for (int i = 0; i < 250 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        // A width of 64 ties the shown bitmap to the file written above.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // The controls hide by themselves, and a tap on the image brings them back.
        View controls = viewer.findViewById(R.id.controls);
        // 500 ms of simulated time lets the controls' automatic hiding run.
        idle(500);
        assertEquals(View.GONE, controls.getVisibility());
        image.performClick();
        idle(500);
        assertEquals(View.VISIBLE, controls.getVisibility());
    }
}
