/*
 * Declares a byte transform from input to output at given offsets, with state, reset and listener
 * setter.
 */
package email40.app.transport;

public interface Transform {
    void setListener(boolean flag, Listener listener);

    int getState();

    int transform(byte[] input, int inputOffset, byte[] output, int outputOffset);

    void reset();
}
