/*
 * Formats one log entry as a single string: the current time, the calling thread's name and the
 * level, each in square brackets, then a dash and the message. If a throwable is given, its
 * toString, its class and its message follow, each after another dash. A level above 60000 wraps
 * the whole entry in banner lines.
 */
package email40.app.log;

import email40.app.log2.LogLevel;
import email40.app.util.DateTemplate;

public final class LogFormatter {

	public final String format(LogLevel level, Object message, Throwable exception) {
		final String SEPARATOR = "-";

		StringBuffer tmpBuf = new StringBuffer();

		// entries above level 60000 are framed by banner lines
		boolean tmpImportant = level != null && level.getValue() > 60000;
		if (tmpImportant) {
			tmpBuf.append('\n');
			tmpBuf.append("################################################");
			tmpBuf.append("################################################");
			tmpBuf.append(" ATTENTION START");
			tmpBuf.append('\n');
		}

		tmpBuf.append('[');
		tmpBuf.append(DateTemplate.formatTimestamp(System.currentTimeMillis()));
		tmpBuf.append(']');
		tmpBuf.append('[');
		tmpBuf.append(Thread.currentThread().getName());
		tmpBuf.append(']');
		if (level != null) {
			tmpBuf.append('[');
			tmpBuf.append(level);
			tmpBuf.append(']');
		}

		tmpBuf.append(SEPARATOR);
		// A null message is written as the literal text "null", so the message field is never
		// missing.
		tmpBuf.append(message != null ? message : "null");

		if (exception != null) {
			tmpBuf.append(SEPARATOR);
			tmpBuf.append(exception.toString());
			tmpBuf.append(SEPARATOR);
			// Appends the class's toString, e.g. "class java.io.IOException"; the following
			// getMessage adds "null" when the throwable has no message.
			tmpBuf.append(exception.getClass());
			tmpBuf.append(SEPARATOR);
			tmpBuf.append(exception.getMessage());
		}

		if (tmpImportant) {
			tmpBuf.append('\n');
			tmpBuf.append("################################################");
			tmpBuf.append("################################################");
			tmpBuf.append(" ATTENTION END");
			tmpBuf.append('\n');
		}

		return tmpBuf.toString();
	}
}
