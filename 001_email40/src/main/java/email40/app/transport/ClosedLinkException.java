/*
 * Final unchecked LinkException subtype, with an empty constructor and a message constructor.
 */
package email40.app.transport;

public final class ClosedLinkException extends LinkException {
    public ClosedLinkException() {
    }

    public ClosedLinkException(String message) {
        super(message);
    }
}
