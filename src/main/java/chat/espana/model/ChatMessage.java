package chat.espana.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import chat.espana.prefs.AppSettings;
import chat.espana.text.EmojiSpan;
import chat.espana.text.IrcFormatter;
import chat.espana.text.RoundedBackgroundSpan;
import chat.espana.text.TextStyler;
import chat.espana.util.UiUtils;

public class ChatMessage {

    private boolean hasNameColor() {
        return nameColor != -1;
    }

    private boolean hasIcon() {
        return iconRes != -1;
    }

    private boolean hasName() {
        return name != null;
    }

    /**
     * -1 means unset, so a colour int equal to -1 cannot be used as a name colour.
     */
    private int nameColor = -1;
    private int iconRes = -1;
    private final String name;

    public String getTime() {
        return time;
    }

    private final String time;

    public String getName() {
        return name;
    }

    /**
     * Sums the name's char codes and indexes the palette modulo its length minus one, so the last
     * entry is never picked. For example, "ab" sums to 195, and with 8 colours it picks index 195
     * % 7 = 6. A null name gets a fixed colour.
     */
    public int getNickColor(boolean dark) {
        int[] palette = UiUtils.getSecondaryPalette(dark);
        if (name == null) {
            return -15658735;
        }
        int sum = 0;
        for (int i = 0; i < name.length(); i++) {
            sum += name.charAt(i);
        }
        return palette[sum % (palette.length - 1)];
    }

    private final String text;

    public String getText() {
        return text;
    }

    private final int type;

    public int getType() {
        return type;
    }

    public int isHighlighted() {
        if (getType() == 4) {
            return 1;
        } else {
            return 0;
        }
    }

    public ChatMessage(String name, String text, String time, int type) {
        this.name = name;
        this.text = text;
        this.time = time;
        this.type = type;
    }

    /**
     * Built once and cached. Later changes to theme, sender background, name colour or icon do not
     * appear in the returned text.
     */
    public SpannableString buildSpannable(Context context) {
        if (styledText == null) {
            if (settings == null) {
                settings = new AppSettings(context);
            }

            boolean isDarkTheme = settings.isDarkTheme();
            boolean isSenderBackground = settings.isSenderBackground();

            // One space reserves the spot the icon drawable covers at 0..1. The name is followed
            // by two spaces before the text.
            String icon = hasIcon() ? " " : "";
            String paddedName = hasName() ? name + "  " : "";
            int nickColor = getNickColor(isDarkTheme);

            styledText = new SpannableString(icon + paddedName);

            SpannableString textWithFormat = TextStyler.boldHashtags(TextStyler.replaceEmoji(text));

            SpannableString spannableFormattedText = IrcFormatter.formatMessage(textWithFormat, isDarkTheme);

            styledText = new SpannableString(TextUtils.concat(styledText, spannableFormattedText));

            if (hasName()) {
                int iconLength = icon.length();
                int nameLength = name.length();

                if (!isSenderBackground) {
                    styledText.setSpan(new ForegroundColorSpan(nickColor), iconLength, iconLength + nameLength,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    styledText.setSpan(new StyleSpan(Typeface.BOLD), iconLength, iconLength +
                                    nameLength,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // 5 dp in pixels, e.g. 10 px at density 2.
                    int cornerRadius = (int) (5 *
                            context.getResources().getDisplayMetrics().density);

                    if (isDarkTheme) {
                        // Drawn on the coloured name background in the dark theme. The light theme
                        // uses white.
                        int textColor = Color.BLACK;
                        styledText.setSpan(new RoundedBackgroundSpan(nickColor, textColor, cornerRadius),
                                iconLength, iconLength + nameLength,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        int textColor = Color.WHITE;
                        styledText.setSpan(new RoundedBackgroundSpan(nickColor, textColor, cornerRadius),
                                iconLength, iconLength + nameLength,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            // The icon drawable is attached only when a name colour is set, otherwise the reserved
            // space stays blank. With a name the icon takes the nick colour; without one it takes
            // the name colour.
            if (hasNameColor()) {
                if (hasName()) {
                    styledText.setSpan(new ForegroundColorSpan(nameColor), name.length() + 2, styledText.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    if (hasIcon()) {
                        Drawable iconDrawable = UiUtils.getTintedDrawable(context, iconRes, nickColor);
                        styledText.setSpan(new EmojiSpan(iconDrawable), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } else {
                    if (hasIcon()) {
                        Drawable iconDrawable = UiUtils.getTintedDrawable(context, iconRes, nameColor);
                        styledText.setSpan(new EmojiSpan(iconDrawable), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    // Without a name the whole line, icon space included, takes the name colour.
                    styledText.setSpan(new ForegroundColorSpan(nameColor), 0, styledText.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return styledText;
    }

    private SpannableString styledText;
    private AppSettings settings;

    public void setNameColor(int nameColor) {
        this.nameColor = nameColor;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }
}
