package app.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the text replies of the quote server at a separator.
 */
public final class StringSplitter {

    private StringSplitter() {
    }

    /**
     * Splits text at each occurrence of the separator. Empty tokens between separators are kept
     * ("a||b" gives "a", "", "b"); trailing empty tokens are dropped ("a|b|" gives "a", "b"), and
     * null or empty text gives no token.
     */
    public static Tokenizer split(String text, String separator) {
        List<String> tokens = new ArrayList<String>();
        if (text != null && text.length() > 0) {
            int start = 0;
            int end;
            while ((end = text.indexOf(separator, start)) != -1) {
                tokens.add(text.substring(start, end));
                start = end + separator.length();
            }
            tokens.add(text.substring(start));
            while (!tokens.isEmpty() && tokens.get(tokens.size() - 1).length() == 0) {
                tokens.remove(tokens.size() - 1);
            }
        }
        return new Tokenizer(tokens);
    }
}
