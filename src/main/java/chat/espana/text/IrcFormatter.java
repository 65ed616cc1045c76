package chat.espana.text;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import chat.espana.util.UiUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Styles are applied in a fixed order: bold, underline, italic and reverse first, then colors.
 * Leftover codes are stripped last, so \x0F stays in the text until the end and can close every
 * earlier pattern.
 */
public abstract class IrcFormatter {

    /**
     * The closing code is optional, so a run with none lasts to the end of the text. Group 3 is
     * set only when the run ends at \x0F.
     */
    private static final Pattern boldPattern = Pattern.compile("\\x02([^\\x02\\x0F]*)(\\x02|(\\x0F))?");
    private static final Pattern underlinePattern = Pattern.compile("\\x1F([^\\x1F\\x0F]*)(\\x1F|(\\x0F))?");
    private static final Pattern italicPattern = Pattern.compile("\\x1D([^\\x1D\\x0F]*)(\\x1D|(\\x0F))?");
    private static final Pattern highlightPattern = Pattern.compile("\\x16([^\\x16\\x0F]*)(\\x16|(\\x0F))?");
    /**
     * e.g. "\x0304,12hi" gives foreground 4 and background 12 over "hi". The run ends at the next
     * \x03, at \x0F or at the end of the text.
     */
    private static final Pattern colorPattern = Pattern.compile("\\x03(\\d{1,2})(?:,(\\d{1,2}))?([^\\x03\\x0F]*)(\\x03|\\x0F)?");
    private static final Pattern resetPattern = Pattern.compile("(?:\\x02|\\x1F|\\x1D|\\x0F|\\x16|\\x03(?:(?:\\d{1,2})(?:,\\d{1,2})?)?)");

    /**
     * Indices are prepended, so deletes run from the last match backwards and earlier offsets stay
     * valid while the text shrinks.
     */
    private static SpannableStringBuilder removeFormatCodes(SpannableStringBuilder m) {
        ArrayList<int[]> deleteList = new ArrayList<>();
        Matcher formatMatch = resetPattern.matcher(m);

        while (formatMatch.find()) {
            deleteList.add(0, new int[]{formatMatch.start(), formatMatch.end()});
        }

        for (int[] i : deleteList) {
            m.delete(i[0], i[1]);
        }

        return m;
    }

    public static String stripFormatting(String m) {
        return resetPattern.matcher(m).replaceAll("");
    }

    /**
     * The span covers the whole match, and deleting the codes inside it shrinks it to the styled
     * text. Deletes run right to left because indices are prepended. Each match gets its own wrapper
     * of the style, since a span object set again is moved, not copied.
     */
    private static void applySpan(Matcher formatMatch, SpannableStringBuilder m, CharacterStyle style) {
        ArrayList<Integer> deleteList = new ArrayList<>();
        while (formatMatch.find()) {
            deleteList.add(0, formatMatch.start());

            // the closing code is removed here unless it is a reset, which later patterns still need
            if (formatMatch.group(2) != null && !formatMatch.group(2).equals(formatMatch.group(3)))
                deleteList.add(0, formatMatch.end() - 1);

            m.setSpan(CharacterStyle.wrap(style), formatMatch.start(), formatMatch.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        for (Integer i : deleteList) {
            m.delete(i, i + 1);
        }
    }

    public static SpannableString formatMessage(SpannableString message, boolean darkTheme) {
        int[] palette = UiUtils.getAccentPalette(darkTheme);

        SpannableStringBuilder m = new SpannableStringBuilder(message);

        Matcher formatMatch = boldPattern.matcher(m);
        applySpan(formatMatch, m, new StyleSpan(Typeface.BOLD));

        formatMatch = underlinePattern.matcher(m);
        applySpan(formatMatch, m, new UnderlineSpan());

        formatMatch = italicPattern.matcher(m);
        applySpan(formatMatch, m, new StyleSpan(Typeface.ITALIC));

        formatMatch = highlightPattern.matcher(m);
        // OR with 0xff000000 forces full alpha, e.g. 0x336699 becomes 0xff336699.
        applySpan(formatMatch, m, new BackgroundColorSpan(palette[0] | 0xff000000));

        // Every background span present at this point also gets the second palette color as
        // foreground, including any span already on the message (the runs above wrap theirs).
        for (CharacterStyle s : m.getSpans(0, m.length(), CharacterStyle.class)) {
            if (s.getUnderlying() instanceof BackgroundColorSpan) {
                m.setSpan(new ForegroundColorSpan(palette[1] | 0xff000000), m.getSpanStart(s), m.getSpanEnd(s), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        formatMatch = colorPattern.matcher(m);
        // Each pass deletes at least two chars (\x03 and a digit) before rescanning from the
        // start, so the loop ends. A closing \x03 is left in place and can open the next match.
        while (formatMatch.find()) {
            int start = formatMatch.start();
            int end = formatMatch.end();
            int foreground = Integer.parseInt(formatMatch.group(1));
            int offset = formatMatch.group(1).length() + 1; 

            // Codes 16 to 99 get no span, but their prefix is still deleted below. The palette
            // must hold at least 16 entries.
            if (foreground <= 15 && foreground >= 0) {
                m.setSpan(new ForegroundColorSpan(palette[foreground] | 0xff000000), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (formatMatch.group(2) != null) { 
                int background = Integer.parseInt(formatMatch.group(2));
                // e.g. "\x0304,12" gives an offset of 3 + 3 = 6, exactly the code prefix.
                offset += formatMatch.group(2).length() + 1;

                if (background <= 15 && background >= 0) {
                    m.setSpan(new BackgroundColorSpan(palette[background] | 0xff000000), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // drop the color code prefix and rescan the shortened text
            m.delete(start, start + offset);
            formatMatch.reset(m);
        }

        return new SpannableString(removeFormatCodes(m));
    }
}
