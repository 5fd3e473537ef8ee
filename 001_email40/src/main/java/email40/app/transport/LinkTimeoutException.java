/*
 * Final checked timeout exception; Connection2.receive declares it, so callers must handle it.
 */
package email40.app.transport;

public final class LinkTimeoutException extends LinkIOException {
    public LinkTimeoutException() {
    }

    public LinkTimeoutException(String message) {
        super(message);
    }
}
