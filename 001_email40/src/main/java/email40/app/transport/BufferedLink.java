/*
 * Marks a kind of Link that adds no operations of its own.
 */
package email40.app.transport;

public interface BufferedLink extends Link {
}
