/*
 * Wraps an input stream with a 2048-byte buffer. Single-byte reads refill the buffer when it is
 * empty. Array reads copy from the buffer and keep going only while the wrapped stream reports
 * bytes available, so they avoid blocking once some data is in hand. close drops the stream and
 * the buffer, after which every public call except close and markSupported throws IOException.
 */
package email40.app.io;

import java.io.IOException;
import java.io.InputStream;

public final class BufferedInput extends InputStream {

	private InputStream in;
	private byte[] buffer;
	private int position;
	private int count;

	private static int defaultSize = 2048;

	public BufferedInput(InputStream in) {
		this(in, defaultSize);
	}

	private BufferedInput(InputStream in, int size) {
		super();
		if (size <= 0) {
			throw new IllegalArgumentException();
		}
		this.in = in;
		buffer = new byte[size];
	}

	public final int getCapacity() throws IOException {
		checkOpen();
		return buffer.length;
	}

	public final synchronized int read() throws IOException {
		checkOpen();
		if (position >= count) {
			fill();
			if (position >= count) {
				return -1;
			}
		}
		return buffer[position++] & 255;
	}

	public final synchronized int read(byte[] b, int off, int len)
			throws IOException {
		checkOpen();
		// A negative value in any term sets the sign bit of the OR. For example, off 2 and len 5
		// on a 6-byte array give 6 - 7 = -1, so the call throws.
		if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		}
		int total = readFromBuffer(b, off, len);
		if (total <= 0) {
			return total;
		}
		int count;
		while (total < len && in.available() > 0
				&& (count = readFromBuffer(b, off + total, len - total)) > 0) {
			total += count;
		}
		return total;
	}

	public final synchronized int available() throws IOException {
		checkOpen();
		return count - position + in.available();
	}

	public final void close() throws IOException {
		if (in == null) {
			return;
		}
		try {
			in.close();
		} finally {
			in = null;
			buffer = null;
		}
	}

	public final boolean markSupported() {
		return false;
	}

	private void fill() throws IOException {
		position = 0;
		// Always refills from index 0. On end of stream or a zero-length read, position is set to
		// count so the buffer reads as empty.
		int c = in.read(buffer, position, buffer.length - position);
		if (c > 0) {
			count = c + position;
		} else {
			position = count;
		}
	}

	private int readFromBuffer(byte[] b, int off, int len) throws IOException {
		int avail = count - position;
		if (avail <= 0) {
			fill();
			avail = count - position;
			if (avail <= 0) {
				return -1;
			}
		}
		int cnt = avail < len ? avail : len;
		System.arraycopy(buffer, position, b, off, cnt);
		position += cnt;
		return cnt;
	}

	private void checkOpen() throws IOException {
		if (in == null) {
			throw new IOException();
		}
	}

}
