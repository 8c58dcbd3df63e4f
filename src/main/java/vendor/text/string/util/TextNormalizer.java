package vendor.text.string.util;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Cleans artist and title text taken from station feeds: HTML entities are decoded, each run of
 * whitespace becomes one space and the ends are trimmed. Never returns null.
 */
public final class TextNormalizer {

    private TextNormalizer() {
    }

    /**
     * StringEscapeUtils is deprecated in commons-lang3.
     */
    @SuppressWarnings("deprecation")
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        // Entities are decoded first so that whitespace they produce is folded too: "A&#9;&#9; B "
        // gives "A B".
        return StringUtils.normalizeSpace(StringEscapeUtils.unescapeHtml4(text));
    }
}
