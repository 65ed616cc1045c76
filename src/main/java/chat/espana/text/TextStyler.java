/*
 * Builds styled text for display: whole-message bold or bold plus color, bold spans over hashtags,
 * and replacement of text emoticons from a fixed table. The table is built once when the class
 * loads and shared by every replaceEmoji call, and each method returns a new SpannableString.
 */
package chat.espana.text;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TextStyler {
    /**
     * Keys are matched literally and case-sensitively, so xd matches but XD does not.
     */
    private static final HashMap<String, String> emojiMap = buildEmojiMap();

    private static HashMap<String, String> buildEmojiMap() {
        HashMap<String, String> map = new HashMap<>();

        map.put(":)", "😀");
        map.put(":(", "🙁");
        map.put(":o", "😯");
        map.put(":p", "😛");
        map.put(":D", "😁");
        map.put("xd", "😆");
        map.put(":|", "😐");
        map.put(":X", "🤢");
        map.put(":s", "🙃");
        map.put("x.x", "😖");
        map.put(";)", "😉");
        map.put(";(", "😭");
        map.put(":@", "😡");
        map.put(":$", "😳");
        map.put(":*", "😗");
        map.put(".i.", "🖕");
        map.put(".v.", "🤘");
        map.put("0⃣", "");
        map.put("1⃣", "");
        map.put("2⃣", "");
        map.put("3⃣", "");
        map.put("4⃣", "");
        map.put("5⃣", "");
        map.put("6⃣", "");
        map.put("7⃣", "");
        map.put("8⃣", "");
        map.put("9⃣", "");
        map.put("🔟", "");
        return map;
    }

    public static SpannableString applyBold(String msg) {
        // Null gives empty text and blank text is returned without a span, so callers always get a
        // non-null result.
        if (msg == null || msg.trim().length() <= 0) {
            return new SpannableString(msg == null ? "" : msg);
        }

        SpannableString spannableString = new SpannableString(msg);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public static SpannableString boldHashtags(SpannableString msg) {
        // Only an empty message is returned as is (null as empty). Unlike the other methods, text
        // made only of whitespace is still scanned.
        if (msg == null || msg.length() <= 0) {
            return new SpannableString(msg == null ? "" : msg);
        }

        // Hash, optional whitespace, then one run of non-space characters: in "see # news now" the
        // span covers "# news".
        Matcher m = Pattern.compile("#\\s*(\\S+)").matcher(msg);
        SpannableStringBuilder ssb = new SpannableStringBuilder(msg);

        while (m.find()) {
            ssb.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return new SpannableString(ssb);
    }

    public static SpannableString applyColor(String msg, int color) {
        if (msg == null || msg.trim().length() <= 0) {
            return new SpannableString(msg == null ? "" : msg);
        }

        SpannableString spannableString = new SpannableString(msg);
        spannableString.setSpan(new ForegroundColorSpan(color), 0, msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Null input (as empty text) or text made only of whitespace is returned without replacement, as
     * in applyBold and applyColor.
     */
    public static SpannableString replaceEmoji(String msg) {
        if (msg == null || msg.trim().length() <= 0) {
            return new SpannableString(msg == null ? "" : msg);
        }

        Set<String> keys = emojiMap.keySet();

        // builds an alternation of all quoted keys, e.g. (key1|key2|...)
        StringBuilder buf = new StringBuilder(keys.size() * 3);
        buf.append('(');
        for (String key : keys) {
            buf.append(Pattern.quote(key)).
               append('|');
        }
        // Swaps the trailing bar for the closing parenthesis; the table is never empty, so the bar
        // is always there.
        buf.replace(buf.length() - 1, buf.length(), ")");

        // Compiled on every call; alternatives are tried in the map's iteration order, so at one
        // position the first listed key that matches wins.
        Pattern p = Pattern.compile(buf.toString());
        Matcher m = p.matcher(msg);
        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            String replacement = emojiMap.get(m.group());

            // Every match is a key of the map, so a value is found; text between matches is copied
            // by appendReplacement and the rest by appendTail.
            if (replacement != null) {
                m.appendReplacement(sb, replacement);
            }
        }
        m.appendTail(sb);

        // The result carries no spans; styling is left to the other methods.
        return new SpannableString(sb.toString());
    }
}
