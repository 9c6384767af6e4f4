/*
 * Draws a horizontal bar of equal day segments separated by a 2 dp gap, spanning the width given
 * to the constructor and the full canvas height. All fields are fixed at construction, and only
 * getFilledCount, which subclasses override, decides how many leading segments are coloured.
 */
package app.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A row of day segments across the given width: the days already reached are filled, the rest
 * grey; a completed task fills all of them in the done colour. As high as the canvas.
 */
public class RepeatProgressDrawable extends Drawable {

    private static final int TRACK_COLOR = 0xFFBDBDBD;
    private static final int PROGRESS_COLOR = 0xFF1E88E5;
    private static final int DONE_COLOR = 0xFF43A047;

    protected final int width;
    protected final int days;
    protected final int progress;
    protected final boolean completed;
    protected final int gap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RepeatProgressDrawable(Context context, int width, int days, int progress, boolean completed) {
        this.width = width;
        this.days = days;
        this.progress = progress;
        this.completed = completed;
        this.gap = Math.round(2 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Number of segments drawn filled.
     */
    protected int getFilledCount() {
        // A completed task fills every segment; otherwise progress counts the days reached.
        return completed ? days : progress;
    }

    @Override
    public void draw(Canvas canvas) {
        int height = canvas.getHeight();
        // Zero or negative days still draws one track segment.
        int count = Math.max(days, 1);
        // Width 100, gap 4 (density 2) and 5 days give segments of (100 - 16) / 5 = 16.8, starting
        // every 20.8, so the last ends at 100.
        float segment = (width - gap * (count - 1)) / (float) count;
        int filled = getFilledCount();
        for (int i = 0; i < count; i++) {
            if (i < filled) {
                // The one Paint is recoloured before each segment.
                paint.setColor(completed ? DONE_COLOR : PROGRESS_COLOR);
            } else {
                paint.setColor(TRACK_COLOR);
            }
            float left = i * (segment + gap);
            canvas.drawRect(left, 0, left + segment, height, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The gaps between segments stay unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
