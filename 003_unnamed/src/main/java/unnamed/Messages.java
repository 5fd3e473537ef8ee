/*
 * Loads the id=text lines of the resource once, when the class is initialised, into a table keyed
 * by Integer ids. get looks an id up, and the two-argument get also fills placeholders such as {0}
 * and {1}.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * The calculator's texts, read from /unnamed/messages.txt: one "id=text" a line, UTF-8.
 */
public final class Messages {

	private static final Hashtable texts = new Hashtable();

	static {
		try {
			InputStream in = Messages.class.getResourceAsStream("/unnamed/messages.txt");
			Reader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			while ((c = reader.read()) != -1) {
				// Splits lines on \n and drops \r, so CRLF files read the same. The last line is
				// put after the loop even when it has no newline.
				if (c == '\n') {
					put(line.toString());
					line.setLength(0);
				}
				else if (c != '\r') {
					line.append((char) c);
				}
			}
			put(line.toString());
			reader.close();
		} catch (IOException e) {
			/* texts stay missing */
		}
	}

	private static void put(String line) {
		int separator = line.indexOf('=');
		// Skips lines with no '=' or with '=' first.
		if (separator > 0) {
			// Only the id is trimmed, so "3 = Help" maps 3 to " Help".
			texts.put(new Integer(Integer.parseInt(line.substring(0, separator).trim())), line.substring(separator + 1));
		}
	}

	public static String get(int id) {
		// Answers null for an id that was never read.
		return (String) texts.get(new Integer(id));
	}

	/**
	 * Puts args[i] in place of {i}.
	 */
	public static String get(int id, String[] args) {
		String text = get(id);
		for (int i = 0; i < args.length; i++) {
			String key = "{" + i + "}";
			// Replaces only the first {i}; for example, "x {0} {0}" with "a" gives "x a {0}".
			int at = text.indexOf(key);
			if (at >= 0) {
				text = text.substring(0, at) + args[i] + text.substring(at + key.length());
			}
		}
		return text;
	}
}
