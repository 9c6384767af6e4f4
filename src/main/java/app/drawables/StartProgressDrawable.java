package app.drawables;

import android.content.Context;

/**
 * Day segments from a task's start to its due date. A task that starts today has its first day
 * filled.
 */
public class StartProgressDrawable extends RepeatProgressDrawable {

    private final boolean startsToday;

    public StartProgressDrawable(Context context, int width, int days, int progress, boolean completed, boolean startsToday) {
        super(context, width, days, progress, completed);
        this.startsToday = startsToday;
    }

    @Override
    protected int getFilledCount() {
        if (!completed && startsToday) {
            return Math.max(progress, 1);
        }
        return super.getFilledCount();
    }
}
