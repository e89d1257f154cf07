/*
 * Draws a ring arc centred in the view, with an optional text label in the middle; callers set the
 * public fields and each draw reads them. In indeterminate mode the arc's start angle follows the
 * clock, and the view schedules its own redraw every 50 ms while it is active or visible, so the
 * arc keeps turning without any outside invalidate. Otherwise the arc grows from the top by
 * percent of a full turn.
 */
package lt.Garvavo.EchoWaveA;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress ring over the image: while recording ({@link #active}) and while a recording is saved
 * ({@link #percent} done with {@link #label} such as "25/100", or a turning arc when
 * {@link #indeterminate}).
 */
public class ProgressRingView extends View {
    public boolean active;
    public boolean indeterminate = true;
    public String label = "";
    public float percent;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ProgressRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(6);
        ring.setColor(0xFFFF5252);
        text.setColor(0xFFFFFFFF);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(getResources().getDimension(R.dimen.default_text_size));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring fits a square of the smaller side less 8 px, which leaves room for the 6 px
        // stroke so it is not clipped at the edges.
        float size = Math.min(getWidth(), getHeight()) - 8;
        bounds.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        if (indeterminate) {
            // The start angle moves one degree every 3 ms, so a full turn takes about 1.08 s, and
            // the arc always spans 90 degrees.
            canvas.drawArc(bounds, (System.currentTimeMillis() / 3) % 360, 90, false, ring);
            if (active || getVisibility() == VISIBLE) {
                postInvalidateDelayed(50);
            }
        } else {
            // Sweeps 3.6 degrees per percent from twelve o'clock, e.g. percent 25 gives a
            // 90-degree quarter ring.
            canvas.drawArc(bounds, -90, 3.6f * percent, false, ring);
        }
        if (label != null && !label.isEmpty()) {
            // Subtracting half of ascent plus descent centres the glyphs vertically on the view
            // centre instead of putting the baseline there.
            canvas.drawText(label, getWidth() / 2f, getHeight() / 2f - (text.ascent() + text.descent()) / 2, text);
        }
    }
}
