package graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The thin progress bar of a list: the done share of all tasks filled from the left over a grey
 * track, as high as the canvas it is drawn on.
 */
public class BarGraph {

    private static final int TRACK_COLOR = 0xFFBDBDBD;
    private static final int DONE_COLOR = 0xFF43A047;

    private final int width;
    private final int total;
    private final int done;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * @param total all tasks
     * @param done  completed tasks
     * @param wide  the caller's two-pane flag; the bar is drawn the same either way
     */
    public BarGraph(Context context, int width, int total, int done, boolean wide) {
        this.width = width;
        this.total = total;
        this.done = done;
    }

    public void draw(Canvas canvas) {
        int height = canvas.getHeight();
        paint.setColor(TRACK_COLOR);
        canvas.drawRect(0, 0, width, height, paint);
        // Float division: no tasks gives NaN, which draws no filled part.
        int filled = (int) (width * (done / (float) total));
        paint.setColor(DONE_COLOR);
        canvas.drawRect(0, 0, filled, height, paint);
    }
}
