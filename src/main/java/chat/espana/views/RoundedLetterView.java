/*
 * Draws a coloured disc filling the shorter side of the view, with text centred on it. The setters
 * only store a colour or text and invalidate, and onDraw works out the sizes from the current
 * width and height on every draw.
 */
package chat.espana.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle with a title (usually one letter) centred on it.
 */
public class RoundedLetterView extends View {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts empty so onDraw can run before any title is set.
     */
    private String titleText = "";

    public RoundedLetterView(Context context) {
        this(context, null);
    }

    public RoundedLetterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedLetterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        circlePaint.setColor(Color.GRAY);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTitleText(String title) {
        titleText = title;
        invalidate();
    }

    public void setTitleColor(int color) {
        titlePaint.setColor(color);
        invalidate();
    }

    /**
     * Colours the circle instead of the view's rectangle.
     */
    @Override
    public void setBackgroundColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Example: a 100x60 view gives centre (50,30) and radius 30, so the disc fits the shorter
        // side.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(cx, cy, radius, circlePaint);
        // Text size follows the radius, so the letter scales with the view: radius 30 gives 30px
        // text.
        titlePaint.setTextSize(radius);
        // Centres the text vertically on the baseline offset of the current font.
        canvas.drawText(titleText, cx, cy - (titlePaint.descent() + titlePaint.ascent()) / 2f, titlePaint);
    }
}
