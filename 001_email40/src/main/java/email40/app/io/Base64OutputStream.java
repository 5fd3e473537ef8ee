/*
 * Encodes written bytes as Base64 text with a CR LF pair after every 76 characters, and buffers
 * that text before passing it on. Whole three-byte groups go through Base64Coder, and stray bytes
 * go one at a time through encodeByte. flush pads a partial group with '=' and writes everything
 * out.
 */
package email40.app.io;

import email40.app.encoding.Base64Coder;

import java.io.IOException;
import java.io.OutputStream;

public final class Base64OutputStream extends OutputStream {

	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	private OutputStream out;
	private byte[] buffer;
	private int bufferLength;
	private int lineLength;
	/**
	 * Counts the bytes of the current three-byte group already placed, from 0 to 2. Their
	 * characters sit past bufferLength, which only moves once the group is whole.
	 */
	private int pending;
	private int leftover;

	public Base64OutputStream(OutputStream out) {
		this.buffer = new byte[1024];
		this.bufferLength = 0;
		this.out = out;
	}

	private void flushIfFull() throws IOException {
		// Six spare slots are enough for one four-character group plus a CR LF pair.
		if (bufferLength + 6 > buffer.length) {
			out.write(buffer, 0, bufferLength);
			bufferLength = 0;
		}
	}

	public final void write(byte[] b, int off, int len) throws IOException {
		int index = off;

		// Completes a group that an earlier call left partly filled, before whole groups are
		// taken.
		for (; pending > 0 && index < off + len; ++index) {
			encodeByte(b[index]);
		}

		while (index + 2 < off + len) {
			flushIfFull();
			buffer = Base64Coder.encode(b, index, 3, buffer, bufferLength);
			bufferLength += 4;
			pending = 0;
			lineLength += 4;
			if (lineLength >= 76) {
				buffer[bufferLength++] = 13;
				buffer[bufferLength++] = 10;
				lineLength = 0;
			}
			index += 3;
		}

		while (index < off + len) {
			encodeByte(b[index]);
			++index;
		}

	}

	public final void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public final void flush() throws IOException {
		flushIfFull();
		switch (pending) {
			case 1:
				// One pending byte fills only two characters, so case 1 sets the third to '=' and
				// falls through to pad the fourth as well.
				buffer[bufferLength + 2] = 61;
			case 2:
				buffer[bufferLength + 3] = 61;
				lineLength += 4;
				bufferLength += 4;
				pending = 0;
		}

		if (lineLength > 0) {
			buffer[bufferLength++] = 13;
			buffer[bufferLength++] = 10;
			lineLength = 0;
		}

		if (bufferLength > 0) {
			out.write(buffer, 0, bufferLength);
			bufferLength = 0;
		}

	}

	public final void close() throws IOException {
		flush();
		out.close();
	}

	private void encodeByte(byte b) throws IOException {
		flushIfFull();
		switch (pending) {
			case 0:
				// Example: 'M' (77) gives 77 >> 2 = 19, which is 'T', and leftover (77 & 3) << 4 =
				// 16, which is 'Q'. The next byte may overwrite that 'Q'.
				buffer[bufferLength] = (byte) ALPHABET[b >> 2 & 63];
				leftover = (b & 3) << 4;
				buffer[bufferLength + 1] = (byte) ALPHABET[leftover];
				++pending;
				break;
			case 1:
				buffer[bufferLength + 1] = (byte) ALPHABET[leftover
						| b >> 4 & 15];
				leftover = (b & 15) << 2;
				buffer[bufferLength + 2] = (byte) ALPHABET[leftover];
				++pending;
				break;
			case 2:
				buffer[bufferLength + 2] = (byte) ALPHABET[leftover
						| b >>> 6 & 3];
				buffer[bufferLength + 3] = (byte) ALPHABET[b & 63];
				pending = 0;
				bufferLength += 4;
				lineLength += 4;
				if (lineLength >= 76) {
					buffer[bufferLength++] = 13;
					buffer[bufferLength++] = 10;
					lineLength = 0;
				}
		}

	}

}
