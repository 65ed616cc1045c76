package chat.espana.model;

import java.text.Normalizer;
import java.util.regex.Pattern;

public class ProfanityFilter {
    private static final String[] bannedWords = {"asesin", "bastard", "ching", "calent", "calien", "klien", "choch", "chupa", "chupo",
            "clitor", "coje", "cocai", "conch", "coñ", "culo", "culia", "cdm", "droga", "erotic", "falop", "farlop",
            "foll", "foi", "foy", "fuck", "garch", "hp", "hdp", "hija de", "hijo de", "hot", "incest", "kli", "leche",
            "maric", "marik", "masturb", "marihua", "mierd", "morbo", "orgi", "paja", "paji", "paje", "pedof", "pendej",
            "pene", "picha", "pij", "pito", "poia", "polla", "poya", "porn", "porro", "puta", "puto", "pvt", "qli",
            "sex", "suicid", "sudaca", "teta", "teton", "trolo", "trola", "xoxo", "vagin", "verg", "viola",};

    private static final String[] exceptionWords = {"corto", "encoj", "verguen", "vergonz", "diverg", "converg", "calcu", "muscu", "circu",
            "vincul", "minuscu", "mayuscu", "vehicu", "articu", "especu", "ridicul", "tentacu", "vascu", "obstacu",
            "matricu", "meticul", "tubercul", "espectac", "taculo", "peculi", "culiac", "hotel", "georgi", "pajar",
            "dopaje", "impene", "penelop", "compene", "pijama", "pijoter", "pepit", "repit", "compit", "palpit", "chupit",
            "repit", "estrepito", "precipito", "ampolla", "mamporr", "chisporr", "amput", "comput", "disput", "imput",
            "reputa", "inviola", "sexto", "sexta", "unisex", "heteros", "trolog", "control", "vitro", "heteros", "crepuscu"};

    /**
     * Each banned stem is replaced case-insensitively by one asterisk per character, so "culos"
     * becomes "****s". Each stem is tried in turn on the already masked result.
     */
    private static String maskBannedWords(String word) {
        String result = word;
        for (String banned : bannedWords) {
            if (result.toUpperCase().contains(banned.toUpperCase())) {
                result = Pattern.compile(banned, Pattern.CASE_INSENSITIVE)
                        .matcher(result)
                        .replaceAll(new String(new char[banned.length()]).replace('\0', '*'));
            }
        }

        return result;
    }

    private static boolean containsBannedWord(String str) {
        str = str.replaceAll("4", "a")
                .replaceAll("3", "e")
                .replaceAll("1", "i")
                .replaceAll("0", "o")
                .replaceAll("8", "b")
                .replaceAll("5", "s")
                .replaceAll("7", "t")
                .replaceAll("@", "a")
                .replaceAll("9", "g");

        str = stripAccents(str);

        str = str.replaceAll("[^0-9A-Za-z ,]", "");

        for (String word : bannedWords) {
            if (str.toLowerCase().contains(word)) {
                return true;
            }
        }

        return false;
    }

    private static String censorSentence(String sentence) {
        sentence = sentence.replaceAll("4", "a")
                .replaceAll("3", "e")
                .replaceAll("1", "i")
                .replaceAll("0", "o")
                .replaceAll("8", "b")
                .replaceAll("5", "s")
                .replaceAll("7", "t")
                .replaceAll("@", "a")
                .replaceAll("9", "g");

        sentence = stripAccents(sentence);

        sentence = sentence.replaceAll("[^0-9A-Za-z ,]", "");

        // Splitting on single spaces turns runs of spaces into empty words, so inner spacing
        // survives. Trim only removes the outer ends.
        String[] words = sentence.split(" ");
        StringBuilder filteredSentence = new StringBuilder();

        for (String word : words) {
            // A word holding any exception stem is kept whole, even if it also holds a banned
            // stem. "hotel" contains "hot" but stays as is.
            if (!isException(word)) {
                if (maskBannedWords(word) != null) {
                    word = maskBannedWords(word);
                }
            }

            filteredSentence.append(word);
            filteredSentence.append(" ");
        }

        return filteredSentence.toString().trim();
    }

    /**
     * NFD splits letters such as é or ñ into a base letter plus a combining mark. Dropping
     * non-ASCII keeps the base, so "ñ" becomes "n". Characters with no ASCII base vanish entirely.
     */
    private static String stripAccents(String s) {
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = s.replaceAll("[^\\p{ASCII}]", "");
        return s;
    }

    private static boolean isException(String word) {
        boolean isException = false;

        for (String exception : exceptionWords) {
            if (word.toUpperCase().contains(exception.toUpperCase())) {
                isException = true;
                break;
            }
        }

        return isException;
    }

    /**
     * Returns the input unchanged when no banned stem is found. Otherwise the whole sentence comes
     * back rewritten: digits and @ turned into letters, accents stripped, everything but ASCII
     * letters, digits, spaces and commas dropped, and banned stems masked.
     */
    public static String filter(String str) {
        if (containsBannedWord(str)) {
            return censorSentence(str);
        }

        return str;
    }
}
