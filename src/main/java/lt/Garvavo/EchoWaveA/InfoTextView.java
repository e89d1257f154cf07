/*
 * Draws one line of yellow text at a small fixed padding and sizes itself to fit that text.
 */
package lt.Garvavo.EchoWaveA;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Label drawn over the image (the frame-rate readout): the owner sets {@link #text} and
 * invalidates; an empty text draws nothing.
 */
public class InfoTextView extends View {
    public String text = "";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public InfoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFFF00);
        paint.setTextSize(getResources().getDimension(R.dimen.default_text_size));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Width is the measured text plus 2 pixels on each side; a null text measures as empty, so
        // the view still reserves one line of height.
        int width = (int) Math.ceil(paint.measureText(text == null ? "" : text)) + 4;
        int height = (int) Math.ceil(metrics.descent - metrics.ascent) + 4;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (text != null && !text.isEmpty()) {
            // The baseline sits at 2 minus the negative ascent, which puts the tops of the glyphs
            // 2 pixels below the view's top edge.
            canvas.drawText(text, 2, 2 - paint.getFontMetrics().ascent, paint);
        }
    }
}
