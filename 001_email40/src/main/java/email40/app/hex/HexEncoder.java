package email40.app.hex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes bytes as lower-case hexadecimal digits, two per byte.
 */
public final class HexEncoder {
    private static final byte[] DIGITS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /** Writes data[off..off+len) as hex to out and returns the number of chars written. */
    public int encode(byte[] data, int off, int len, OutputStream out) throws IOException {
        for (int i = off; i < off + len; i++) {
            out.write(DIGITS[(data[i] >> 4) & 15]);
            out.write(DIGITS[data[i] & 15]);
        }
        return len * 2;
    }
}
