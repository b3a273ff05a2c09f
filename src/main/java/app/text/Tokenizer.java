package app.text;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * The tokens of a split text, read in order. Unlike java.util.StringTokenizer it keeps empty
 * tokens between two separators, because the quote server's records are read by position.
 */
public class Tokenizer {

    private final List<String> tokens;
    private int next;

    Tokenizer(List<String> tokens) {
        this.tokens = tokens;
    }

    public boolean hasMoreTokens() {
        return next < tokens.size();
    }

    public String nextToken() {
        if (!hasMoreTokens()) {
            throw new NoSuchElementException();
        }
        return tokens.get(next++);
    }

    public void skipToken() {
        nextToken();
    }

    /**
     * @return The number of tokens not read yet.
     */
    public int countTokens() {
        return tokens.size() - next;
    }
}
