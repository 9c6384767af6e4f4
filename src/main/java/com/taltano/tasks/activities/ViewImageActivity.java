/*
 * Shows a single image full screen from the URI extra and toggles the action bar, the controls
 * view and the system bars. A tap on the image flips between the two states. Hiding removes the
 * controls at once and sets immersive flags 300 ms later. Showing clears those flags at once and
 * shows the controls 300 ms later. Both delayed steps go through one Handler, and each path
 * removes the other's pending runnable. onPostCreate schedules a hide 100 ms after start.
 */
package com.taltano.tasks.activities;

import com.taltano.tasks.R;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ViewImageActivity extends AppCompatActivity {
    private View controlsView;
    private ImageView imageView;
    /**
     * A single handler for every delayed show and hide step, so each step can cancel the others.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped as soon as hide or show is called, even though the visible change for one of the
     * views comes after a delay.
     */
    private boolean controlsVisible;

    private final Runnable hideSystemUiRunnable = new Runnable() {
            @Override
            public void run() {
                // Immersive sticky with the status and navigation bars hidden. The layout flags
                // keep the image from jumping as the bars go away.
                imageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }
        };

    private void scheduleHide(int delay) {
        // Removing first keeps only the latest request, so repeated calls restart the timer
        // instead of stacking hides.
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, delay);
    }

    private void hideControls() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        controlsView.setVisibility(View.GONE);
        controlsVisible = false;
        handler.removeCallbacks(showControlsRunnable);
        // The system bars go 300 ms after the controls.
        handler.postDelayed(hideSystemUiRunnable, 300);
    }

    private void showControls() {
        // Clears the hide flags so the bars return, but keeps laying out behind them so the image
        // does not move.
        imageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        controlsVisible = true;
        handler.removeCallbacks(hideSystemUiRunnable);
        // The controls return 300 ms later, unless a hideControls call removes this pending show
        // first.
        handler.postDelayed(showControlsRunnable, 300);

    }

    private void toggleControls() {
        if (controlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }


    private final Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            controlsView.setVisibility(View.VISIBLE);
        }
    };

    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Each touch restarts a 3-second hide timer. Returning false lets the touch reach
            // other handlers, such as the click listener.
            scheduleHide(3000);
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        controlsVisible = true;

        controlsView = findViewById(R.id.controls);
        imageView = findViewById(R.id.image_view);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleControls();
            }
        });


        DisplayImageOptions options =
                new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

        String imageUri = getIntent().getStringExtra("URI");
        ImageLoader.getInstance().displayImage(imageUri, imageView, options);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Hides the controls 100 ms after creation, so the image opens full screen.
        scheduleHide(100);

    }


}
