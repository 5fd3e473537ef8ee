/*
 * Empty marker interface that Connection2 and Transform take through setListener.
 */
package email40.app.transport;

public interface Listener {
}
