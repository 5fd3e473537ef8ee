package email40.app.encoding;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Line wrapping output stream: force MIME data stream to wrap within limits of maximum length
 * for exmaple: 76. NOTE: the initialized position of newline(offset) is 0.
 */
public final class LineWrappingOutputStream extends OutputStream {
    
    private OutputStream out = null;
    private static final byte[] CRLF = { 0x0D, 0x0A };
    private int maxLength = 0;
    
    /** offset of current line */
    private int column = 0;
    
    /**
     * construct line wrapping output stream with maximum length of wrapped line
     * @param out the output stream
     * @param maxLength maximum length of wrapped line
     */
    public LineWrappingOutputStream(OutputStream out, int maxLength) {
        this.out = out;
        this.maxLength = maxLength;
        column = 0;
    }
    
    /**
     * write one byte to the wrapped output stream
     * @throws IOException if any IOException occurs.
     */
    public final void write(int c) throws IOException {
        // The CRLF is written just before the byte that would exceed maxLength. Lines therefore
        // hold at most maxLength bytes, and a full last line gets no trailing CRLF.
        // OutputStream.write(byte[], int, int) goes through this method, so it wraps too.
        if (1 + this.column > maxLength) {
            out.write(CRLF);
            column = 0;
        }
        out.write(c); ++column;
    }

    /**
     * write a byte[] to the wrapped output stream
     * @throws IOException if any IOException occurs.
     */
    public final void write(byte[] binData) throws IOException {
        int offset = 0;
        int binLength = binData.length;

        // Example: maxLength 76, column 70 and 20 bytes write 6 bytes, CRLF, then 14, leaving
        // column 14.
        while (binLength + column > maxLength)
        {
            int increment = maxLength - column;
            out.write(binData, offset, increment);
            out.write(CRLF);
            offset += increment;
            binLength -= increment;
            column = 0;
        }

        out.write(binData, offset, binLength);
        column += binLength;
    }    
}
