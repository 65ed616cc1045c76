package chat.espana.emoji;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that draws emoji at their own size, set with {@link #setEmojiSize(int)}.
 */
public class EmojiTextView extends AppCompatTextView {
    // 0 until setEmojiSize is called: emoji keep the text size.
    private int emojiSize;

    public EmojiTextView(Context context) {
        super(context);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param pixels emoji size in pixels; also resizes the emoji of the text already shown.
     */
    public void setEmojiSize(int pixels) {
        emojiSize = pixels;
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (emojiSize > 0 && text != null) {
            SpannableString sized = new SpannableString(text);
            for (int i = 0; i < sized.length(); i += Character.charCount(Character.codePointAt(sized, i))) {
                int codePoint = Character.codePointAt(sized, i);
                if (EmojiUtils.isEmoji(codePoint)) {
                    sized.setSpan(new AbsoluteSizeSpan(emojiSize), i, i + Character.charCount(codePoint),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            text = sized;
        }
        super.setText(text, type);
    }
}
