/*
 * Replaces a text range with the same text in bold, drawn in its own color on a rounded rectangle
 * of another color. getSize reserves the text width plus padding on both sides, and draw fills
 * that width, using padding also as the corner radius.
 */
package chat.espana.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class RoundedBackgroundSpan extends ReplacementSpan {

    private final int backgroundColor;
    private final int textColor;
    private final int padding;

    public RoundedBackgroundSpan(int backgroundColor, int textColor, int padding) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.padding = padding;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float textWidth = paint.measureText(text.subSequence(start, end).toString());

        // The box reaches from one text size plus descent above the line bottom down to the
        // bottom, and the baseline sits one descent above the bottom.
        int topRect = (int) (bottom - paint.getTextSize() - paint.descent());
        RectF rect = new RectF(x, topRect, x + textWidth + (padding * 2), bottom);

        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, padding, padding, paint);

        paint.setColor(textColor);
        paint.setFakeBoldText(true);

        float textBottom = bottom - paint.descent();
        canvas.drawText(text, start, end, x + padding, textBottom, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        float size = paint.measureText(text.subSequence(start, end).toString());
        return (int) size + (padding * 2);
    }
}
