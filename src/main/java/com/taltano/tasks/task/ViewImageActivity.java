/*
 * Shows one image full screen and lets a tap on it toggle the action bar, the on-screen controls
 * and the system bars. onCreate reads the "URI" extra and hands it, with the image view and the
 * built options, to d_2; onPostCreate then schedules a hide 100 ms later. Hiding and showing each
 * happen in two steps: one part changes at once and the rest follows 300 ms later through a
 * Handler runnable. Each step cancels the opposite pending runnable, so a fast second tap cannot
 * let a stale step finish last.
 */
package com.taltano.tasks.task;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.taltano.tasks.R;
import com.c.a.b.c_2;
import com.c.a.b.d_2;

/**
 * A full-screen activity that shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 */
public class ViewImageActivity extends AppCompatActivity {
    private ImageView fullscreenImage;
    private View fullscreenControls;

    /**
     * Created along with the activity on the main thread, so the runnables posted to it run on the
     * UI thread and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Tracks the requested state, not what is on screen: it flips as soon as hide or show is
     * called, while the visible change lags by up to 300 ms, so toggleControls decides by the
     * request.
     */
    private boolean controlsVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);

        controlsVisible = true;
        fullscreenControls = findViewById(R.id.fullscreen_content_controls);

        fullscreenImage = (ImageView) findViewById(R.id.fullscreen_image);
        fullscreenImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleControls();
            }
        });

        c_2 options = new c_2.a()
                .a(true)
                .b(true)
                .c(true)
                .a();

        String uri = getIntent().getStringExtra("URI");

        d_2.a().a(uri, fullscreenImage, options);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        scheduleHideControls(100);
    }

    private void toggleControls() {
        if (controlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    private void hideControls() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        fullscreenControls.setVisibility(View.GONE);
        controlsVisible = false;
        // Drops a pending show so it cannot bring the controls back after this hide;
        // hideUiRunnable then hides the system bars 300 ms later.
        handler.removeCallbacks(showUiRunnable);
        handler.postDelayed(hideUiRunnable, 300);
    }

    @SuppressLint("InlinedApi")
    private void showControls() {
        // Clears the fullscreen and hide-navigation flags but keeps the layout extended under the
        // bars, so the system bars reappear without the content shifting; the action bar and
        // controls follow 300 ms later.
        fullscreenImage.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        controlsVisible = true;
        handler.removeCallbacks(hideUiRunnable);
        handler.postDelayed(showUiRunnable, 300);
    }

    private final Runnable hideUiRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            // Delayed removal of status and navigation bar
            fullscreenImage.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    private final Runnable showUiRunnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            fullscreenControls.setVisibility(View.VISIBLE);
        }
    };

    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    private final View.OnTouchListener userInteractionListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            scheduleHideControls(3000);
            return false;
        }
    };

    /**
     * Replaces any pending auto-hide instead of adding a second one, so only the latest delay
     * counts.
     */
    private void scheduleHideControls(int delayMillis) {
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, delayMillis);
    }
}
