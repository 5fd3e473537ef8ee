/*
 * Checked base exception for link I/O, unlike the unchecked LinkException.
 */
package email40.app.transport;

public class LinkIOException extends Exception {
    public LinkIOException() {
    }

    public LinkIOException(String message) {
        super(message);
    }
}
