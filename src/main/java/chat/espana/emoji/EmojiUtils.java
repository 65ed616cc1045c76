package chat.espana.emoji;

public class EmojiUtils {

    /**
     * Pictographic blocks: emoticons, symbols and pictographs, transport, flags and skin tones
     * (U+1F000-U+1FAFF), miscellaneous symbols and dingbats (U+2600-U+27BF), technical symbols
     * such as watches and hourglasses (U+2300-U+23FF) and stars and arrows (U+2B00-U+2BFF).
     */
    static boolean isEmoji(int codePoint) {
        return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
                || (codePoint >= 0x2600 && codePoint <= 0x27BF)
                || (codePoint >= 0x2300 && codePoint <= 0x23FF)
                || (codePoint >= 0x2B00 && codePoint <= 0x2BFF);
    }

    /**
     * Counts emoji code points, so a flag (two regional indicators) or an emoji with a skin tone
     * counts as two.
     */
    public static int countEmojis(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            if (isEmoji(text.codePointAt(i))) {
                count++;
            }
        }
        return count;
    }
}
