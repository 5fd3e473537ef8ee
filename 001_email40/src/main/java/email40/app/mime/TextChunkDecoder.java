package email40.app.mime;

import email40.app.account3.PagedBody;
import email40.app.html.HtmlToText2;

/**
 * Turns the transfer-decoded bytes of a text body, fed chunk by chunk, into pages of the message's
 * PagedBody. A UTF-8 sequence cut by the end of a chunk waits for the next chunk. An html body is
 * collected whole and converted to text by finish().
 */
final class TextChunkDecoder {
	private final MimeParser parser;
	private final String charset;
	private final boolean html;
	private final StringBuffer text = new StringBuffer();
	private byte[] pending = new byte[0];
	private int byteCount;

	TextChunkDecoder(MimeParser parser, String charset) {
		this.parser = parser;
		this.charset = charset;
		this.html = "text/html".equals(MimeParser.getContentType(parser, true));
	}

	/**
	 * Decodes buf[off..end). With last, the plain text decoded so far goes to the body now.
	 */
	final void feed(byte[] buf, int off, int end, boolean last) {
		byte[] data = new byte[pending.length + end - off];
		System.arraycopy(pending, 0, data, 0, pending.length);
		System.arraycopy(buf, off, data, pending.length, end - off);
		int cut = "UTF-8".equalsIgnoreCase(charset) ? utf8Boundary(data) : data.length;
		pending = new byte[data.length - cut];
		System.arraycopy(data, cut, pending, 0, pending.length);
		text.append(decode(data, cut));
		byteCount += cut;
		if (last && !html) {
			flush(false);
		}
	}

	final void finish() {
		text.append(decode(pending, pending.length));
		byteCount += pending.length;
		pending = new byte[0];
		if (html) {
			String plain = HtmlToText2.convert(text.toString(), charset);
			text.setLength(0);
			text.append(plain);
		}
		flush(true);
	}

	private void flush(boolean complete) {
		PagedBody body = MimeParser.getHeaderInfo(parser);
		if (text.length() > 0) {
			body.addContentPage2(MimeParser.getName(parser), text.toString(), complete, byteCount);
		} else if (complete) {
			body.setComplete(true);
		}
		text.setLength(0);
		byteCount = 0;
	}

	private String decode(byte[] data, int len) {
		try {
			return new String(data, 0, len, charset);
		} catch (java.io.UnsupportedEncodingException e) {
			return new String(data, 0, len);
		}
	}

	/**
	 * Length of data without a trailing UTF-8 sequence that is not complete yet.
	 */
	private static int utf8Boundary(byte[] data) {
		int i = data.length - 1;
		while (i >= 0 && data.length - i < 4 && (data[i] & 0xC0) == 0x80) {
			i--;
		}
		if (i < 0) {
			return data.length;
		}
		int lead = data[i] & 0xFF;
		int need = lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : lead >= 0xC0 ? 2 : 1;
		return data.length - i < need ? i : data.length;
	}
}
