/*
 * An image span that sizes its drawable to the text: getSize makes it a square as tall as the
 * paint's font metrics and returns that width.
 */
package chat.espana.text;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class EmojiSpan extends ImageSpan {

    private final Drawable drawable;

    public EmojiSpan(Drawable drawable) {
        super(drawable);
        this.drawable = drawable;
    }

    private Drawable getImageDrawable() {
        return drawable;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable drawable = getImageDrawable();
        // Top is negative, so top -20 and bottom 5 give a 25 px square.
        int emojiSize = Math.abs(paint.getFontMetricsInt().top) + paint.getFontMetricsInt().bottom;
        drawable.setBounds(0, 0, emojiSize, emojiSize);
        return emojiSize;
    }

}
