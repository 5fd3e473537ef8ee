/*
 * Base link exception; it extends RuntimeException, so callers need not declare it.
 */
package email40.app.transport;

public class LinkException extends RuntimeException {
    public LinkException() {
    }

    public LinkException(String message) {
        super(message);
    }
}
