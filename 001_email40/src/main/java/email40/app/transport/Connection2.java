/*
 * Declares a receiver with a listener setter, state and length queries, and a receive that may
 * time out.
 */
package email40.app.transport;

public interface Connection2 {
    void setListener(boolean flag, Listener listener);

    int getState();

    int getLength();

    byte[] receive(byte[] buffer, int offset, int length) throws LinkTimeoutException;
}
