/*
 * Checked exception for parse failures, created with or without a message.
 */
package email40.app.regex;

public final class ParseException extends Exception {
    public ParseException() {
        super();
    }

    public ParseException(String message) {
        super(message);
    }
}
