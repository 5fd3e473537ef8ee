package email40.app.logging;

import email40.app.log.LogFormatter;
import email40.app.log2.Log;
import email40.app.log2.LogLevel;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Sink of log2.Log. The last 200 lines are kept in memory; the debug invocation
 * (application/x-nms-debug, optional first argument a file URL) writes them to a file.
 */
public final class LogHandler {
	private static final int MAX_LINES = 200;
	private static final Vector lines = new Vector();
	private static final LogFormatter formatter = new LogFormatter();

	private final boolean echo;
	private String url;
	private FileConnection file;
	private OutputStream out;

	/**
	 * The first handler made becomes Log's sink. echo also prints each line to System.out.
	 */
	public LogHandler(boolean echo) {
		this.echo = echo;
		String dir = System.getProperty("fileconn.dir.private");
		this.url = dir == null ? null : dir + "email40.log";
		if (!Log.getInstance().hasHandler()) {
			Log.getInstance().setHandler(this);
		}
	}

	public final void log(LogLevel level, Object message, Throwable t) {
		String line = formatter.format(level, message, t);
		if (echo) {
			System.out.println(line);
		}
		synchronized (lines) {
			if (lines.size() >= MAX_LINES) {
				lines.removeElementAt(0);
			}
			lines.addElement(line);
		}
	}

	/** A file to write the log to is known. */
	public final boolean isReady() {
		return url != null;
	}

	/** Lines are waiting to be written. */
	public final boolean isEnabled() {
		return !lines.isEmpty();
	}

	/** A first argument starting with "file:" names the file the log goes to. */
	public final boolean accepts(String[] args) {
		if (args != null && args.length > 0 && args[0] != null && args[0].startsWith("file:")) {
			url = args[0];
		}
		return url != null;
	}

	/** Opens the file for writing, creating it when missing. */
	public final boolean canHandle() {
		try {
			file = (FileConnection) Connector.open(url, Connector.READ_WRITE);
			if (file.exists()) {
				file.truncate(0);
			} else {
				file.create();
			}
			out = file.openOutputStream();
			return true;
		} catch (Exception e) {
			close();
			return false;
		}
	}

	/** Writes the kept lines to the open file and forgets them. */
	public final void execute() {
		synchronized (lines) {
			try {
				for (int i = 0; i < lines.size(); i++) {
					out.write(((String) lines.elementAt(i) + "\r\n").getBytes("UTF-8"));
				}
				lines.removeAllElements();
			} catch (IOException e) {
			}
		}
	}

	public final void close() {
		try {
			if (out != null) {
				out.close();
			}
			if (file != null) {
				file.close();
			}
		} catch (IOException e) {
		}
		out = null;
		file = null;
	}

	public final void flush() {
		if (isReady() && canHandle()) {
			execute();
			close();
		}
	}
}
