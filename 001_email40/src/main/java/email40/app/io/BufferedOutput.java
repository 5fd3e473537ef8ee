/*
 * Collects writes in a 2048-byte buffer and passes them to the wrapped stream when the buffer
 * fills, on flush, or on close. A write at least as large as the buffer skips it, after any
 * pending bytes are sent.
 */
package email40.app.io;

import java.io.IOException;
import java.io.OutputStream;

public final class BufferedOutput extends OutputStream {

	private OutputStream out;
	private byte[] buffer;
	private int count;

	private static int defaultSize = 2048;

	public BufferedOutput(OutputStream out) {
		this(out, defaultSize);
	}

	private BufferedOutput(OutputStream out, int size) {
		super();
		if (size <= 0) {
			throw new IllegalArgumentException();
		}
		this.out = out;
		buffer = new byte[size];
	}

	public final synchronized void write(int b) throws IOException {
		if (count >= buffer.length) {
			flushBuffer();
		}
		buffer[count++] = (byte) b;
	}

	public final synchronized void write(byte[] b, int off, int len)
			throws IOException {
		checkOpen();
		if (len >= buffer.length) {
			flushBuffer();
			out.write(b, off, len);
		} else {
			// Sends the pending bytes first when the new ones would not fit, which keeps the
			// output in order.
			if (len > buffer.length - count) {
				flushBuffer();
			}
			System.arraycopy(b, off, buffer, count, len);
			count += len;
		}
	}

	public final synchronized void flush() throws IOException {
		checkOpen();
		flushBuffer();
		out.flush();
	}

	public synchronized void close() throws IOException {
		if (out == null) {
			return;
		}
		try {
			flushBuffer();
		} finally {
			// out is cleared before closing, so a second close returns at once. The wrapped stream
			// is closed even if flushing failed.
			OutputStream target = out;
			out = null;
			target.close();
		}
	}

	private void flushBuffer() throws IOException {
		if (count > 0) {
			checkOpen();
			out.write(buffer, 0, count);
			count = 0;
		}
	}

	private void checkOpen() throws IOException {
		if (out == null) {
			throw new IOException();
		}
	}

}
