package email40.app.mime;

/**
 * Byte searches and header-parameter helpers of the MIME parser.
 */
final class MimeTypes {

	private static final String[] EXTENSIONS = {"image/jpeg", ".jpg", "image/png", ".png", "image/gif", ".gif",
			"image/bmp", ".bmp", "text/plain", ".txt", "text/html", ".html", "audio/amr", ".amr", "audio/mpeg", ".mp3",
			"audio/wav", ".wav", "video/mpeg", ".mpg", "video/3gpp", ".3gp", "application/pdf", ".pdf"};

	private MimeTypes() {
	}

	/**
	 * Index of c in b from from up to (not including) end, or -1.
	 */
	static int indexOfChar(byte[] b, char c, int from, int end) {
		for (int i = from; i < end && i < b.length; i++) {
			if (b[i] == c) {
				return i;
			}
		}
		return -1;
	}

	static int indexOfLineFeed(byte[] b, int from) {
		return indexOfChar(b, '\n', from, b.length);
	}

	/**
	 * Index of pattern in b, starting at from and ending at or before index last, or -1.
	 */
	static int indexOfIgnoreCase(byte[] b, byte[] pattern, int from, int last, boolean ignoreCase) {
		if (last > b.length - 1) {
			last = b.length - 1;
		}
		for (int i = from; i + pattern.length - 1 <= last; i++) {
			int j = 0;
			while (j < pattern.length && (b[i + j] == pattern[j]
					|| ignoreCase && Character.toLowerCase((char) b[i + j]) == Character.toLowerCase((char) pattern[j]))) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	static int indexOfString(byte[] b, String s, int from, int last) {
		return indexOfIgnoreCase(b, s.getBytes(), from, last, false);
	}

	/**
	 * The value of parameter name (such as "charset" or "boundary=") in a header value, without
	 * quotes; null when the header lacks it. The name is matched ignoring case.
	 */
	static String getHeaderParam(String name, String header) {
		int i = header.toLowerCase().indexOf(name.toLowerCase());
		if (i == -1) {
			return null;
		}
		i += name.length();
		while (i < header.length() && (header.charAt(i) == ' ' || header.charAt(i) == '=')) {
			i++;
		}
		int end;
		if (i < header.length() && header.charAt(i) == '"') {
			end = header.indexOf('"', ++i);
		} else {
			end = header.indexOf(';', i);
		}
		return header.substring(i, end == -1 ? header.length() : end).trim();
	}

	/**
	 * The text after the last '.' of a file name, or null when there is none.
	 */
	static String getFileExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot == -1 ? null : fileName.substring(dot + 1);
	}

	/**
	 * ".jpg" for "image/jpeg" and so on; "" for a type without a known extension.
	 */
	static String findExtensionForMimeType(String mimeType) {
		for (int i = 0; i < EXTENSIONS.length; i += 2) {
			if (EXTENSIONS[i].equalsIgnoreCase(mimeType)) {
				return EXTENSIONS[i + 1];
			}
		}
		return "";
	}
}
