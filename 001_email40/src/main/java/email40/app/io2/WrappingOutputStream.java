/*
 * Single bytes, flush and close go straight to the wrapped stream. Array writes are split into one
 * write(int) call per byte, so a subclass that overrides only write(int) still sees every byte.
 */
package email40.app.io2;

import java.io.IOException;
import java.io.OutputStream;

public class WrappingOutputStream extends OutputStream {
    protected OutputStream out;

    protected WrappingOutputStream(OutputStream out) {
        this.out = out;
    }

    public void write(int b) throws IOException {
        out.write(b);
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            write(b[off + i]);
        }
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }
}
