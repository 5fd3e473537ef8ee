/*
 * Declares byte-level link operations: address, available count, single and block writes, buffer
 * reads, and flush.
 */
package email40.app.transport;

public interface Link {
    String getAddress();

    int available();

    void writeByte(byte value);

    void write(byte[] buffer, int offset, int length);

    int read(byte[] buffer, int offset);

    void flush();
}
