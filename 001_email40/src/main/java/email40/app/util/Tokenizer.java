/*
 * Splits a string on a literal, possibly multi-character delimiter and returns the pieces in
 * order. Empty pieces are kept, so "a,,b" on "," gives "a", "", "b".
 */
package email40.app.util;

public final class Tokenizer {

    private String source;
    private String delimiter;
    private int position;
    private int matchIndex;

    public Tokenizer(String text, String delimiter) {
        position = 0;
        matchIndex = 0;
        this.source = text;
        this.delimiter = delimiter;
    }

    public final boolean hasMoreTokens() {
        // This stays true until nextToken has returned the final piece, the one with no delimiter
        // after it.
        return matchIndex != -1 ? true : false;
    }

    public final String nextToken() {
        matchIndex = source.indexOf(delimiter, position);
        if (matchIndex == -1) {
            return source.substring(position);
        }
        String token = source.substring(position, matchIndex);
        position = matchIndex + delimiter.length();
        return token;
    }
}
