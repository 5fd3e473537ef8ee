package email40.app.mailfetch;

import email40.app.account3.AccountInfo;
import email40.app.account3.FileInfo;
import email40.app.account3.FolderManager;
import email40.app.account3.HeaderInfo;
import email40.app.account3.MailStore;
import email40.app.account3.PagedBody;
import email40.app.account3.SyncManager;
import email40.app.mail.MailUtil;
import email40.app.mail.RequestContext;
import email40.app.message.Envelope;
import email40.app.message.c;
import email40.app.request.ClientRequest;
import email40.app.request2.EmailClientRequest;
import email40.app.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Base of the line based mail protocol handlers. A request runs one command per exchange: the
 * handler moves it to its next step, and finishRequest queues it again until it is complete, when
 * its result is posted as an event.
 */
public abstract class PartFactory {

	/**
	 * The mailbox window of the current request: the message count the server reported and the
	 * folder the messages are kept in.
	 */
	public static final class Window {
		public short windowSize;
		public String windowKey;
	}

	protected short folderSide = 0;
	protected int folderIndex = 0;
	protected short encoding = 0;
	protected Window window = new Window();

	/**
	 * The key of the message the request works on.
	 */
	protected abstract String getMailId(EmailClientRequest request);

	/**
	 * The server side address of that message.
	 */
	protected abstract String getMailUri(EmailClientRequest request);

	public static void setNextStep(ClientRequest request, short step) {
		request.sequence = step;
	}

	public static void completeRequest(ClientRequest request) {
		request.status = 200;
		if (request instanceof EmailClientRequest) {
			((EmailClientRequest) request).succeeded = true;
		}
	}

	/**
	 * code is the error reported with the result; a reset drops the protocol session, so the next
	 * request logs in again.
	 */
	public static void failRequest(int code, int status, ClientRequest request, RequestContext context, boolean reset) {
		request.retries = code;
		request.status = status;
		if (reset && context != null) {
			context.reset();
		}
	}

	/**
	 * A complete request is released from the session and its result posted; any other request is
	 * queued again for its next step.
	 */
	public static void finishRequest(ClientRequest request, RequestContext context) {
		if (request == null) {
			return;
		}
		if (request.isComplete() || request.cancelled) {
			if (context != null && context.getRequest(request.replyCode) == request) {
				context.setRequest(null, request.replyCode);
			}
			if (!request.cancelled) {
				c.getInstance().postEvent(
						Envelope.ofFullValue(request.sequenceNo, request.status, request.replyCode, request, request.retries));
			}
		} else {
			request.dispatch();
		}
	}

	/**
	 * Ends a cancelled request: the session it was running in is dropped with it.
	 */
	public static void processDefault(ClientRequest request, RequestContext context) {
		if (context != null) {
			context.setRequest(null, request.replyCode);
			context.reset();
		}
	}

	protected void updateContext(ClientRequest request, RequestContext context) {
		finishRequest(request, context);
	}

	/**
	 * Reads one line up to and including its LF.
	 */
	public static byte[] readLine(InputStream input) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream(80);
		int b;
		while ((b = input.read()) != -1) {
			line.write(b);
			if (b == '\n') {
				break;
			}
		}
		if (b == -1 && line.size() == 0) {
			throw new IOException("end of stream");
		}
		return line.toByteArray();
	}

	/**
	 * Skips the rest of a multi-line reply, up to its terminating "." line.
	 */
	public static void drainStream(InputStream input) throws IOException {
		byte[] line;
		do {
			line = readLine(input);
		} while (!(line.length >= 2 && line[0] == '.' && (line[1] == '\r' || line[1] == '\n')));
	}

	/**
	 * The file entry of a MIME part named fileName; contentType is the part's Content-Type value.
	 */
	public static FileInfo create(String fileName, String contentType) {
		FileInfo info = new FileInfo();
		info.fileName = fileName;
		// the parser writes the part's file under this name in the temp folder
		info.location = MailStore.getInstance().getTempDir();
		info.title = fileName;
		// the name a forward sends the part under
		info.displayName = fileName;
		// a part of a received message, fetched from the server on demand
		info.downloadable = true;
		int end = contentType.indexOf(';');
		info.mimeType = (end >= 0 ? contentType.substring(0, end) : contentType).trim().toLowerCase();
		return info;
	}

	/**
	 * Writes command with %1, %2 ... replaced by args.
	 */
	protected void sendCommand(OutputStream output, ClientRequest request, String command, String[] args) {
		if (command == null) {
			return;
		}
		if (args != null) {
			for (int i = args.length - 1; i >= 0; i--) {
				command = StringUtils.replace(command, "%" + (i + 1), args[i] == null ? "" : args[i]);
			}
		}
		try {
			output.write(command.getBytes("ISO-8859-1"));
			output.flush();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Opens the account's folders and its body entries on the same side (closed while the client
	 * is in the background), and finds the request's folder, the inbox when it names none.
	 */
	protected void prepareRequest(AccountInfo account, EmailClientRequest request) {
		FolderManager folders = SyncManager.getInstance().getIndexStore();
		this.folderSide = folders.setPrimaryFolder(request.name);
		SyncManager.getInstance().getSyncState().openFile(this.folderSide, request.name, false);
		this.encoding = this.folderSide;
		String folder = request.title;
		if (!StringUtils.isNotEmpty(folder) && account != null) {
			folder = account.defaultFolder;
		}
		this.window.windowKey = folder;
		int index = folders.indexOfFolder(this.folderSide, folder);
		this.folderIndex = index >= 0 ? index : folders.indexOfInbox(this.folderSide);
	}

	/**
	 * Starts counting the messages this request stores.
	 */
	protected void prepareFetch(ClientRequest request) {
		if (request.attributes.get("I_MAIL_COUNT_FETCHED") == null) {
			request.attributes.put("I_MAIL_COUNT_FETCHED", new Integer(0));
		}
	}

	/**
	 * Saves the folder and its sync state once the fetch has ended; the account has then been
	 * fetched once.
	 */
	protected void finishFetch(AccountInfo account, ClientRequest request) {
		FolderManager folders = SyncManager.getInstance().getIndexStore();
		folders.syncFolder(this.folderSide);
		// a second copy of the account on side 1, which the local service reads, is read again from the store
		if (this.folderSide == 0 && request.name.equals(folders.getFolderName((short) 1))) {
			folders.closeFolder((short) 1, true);
		}
		SyncManager.getInstance().getSyncState().reload(this.folderSide);
		if (account != null) {
			account.isFirstFetchDone = true;
		}
	}

	/**
	 * Stores the header of the message just read; from holds its server address.
	 */
	protected void saveMessage(AccountInfo account, ClientRequest request) {
		EmailClientRequest client = (EmailClientRequest) request;
		FolderManager folders = SyncManager.getInstance().getIndexStore();
		String id = getMailId(client);
		HeaderInfo header = folders.findMessage(this.folderSide, this.folderIndex, id);
		boolean known = header != null;
		if (!known) {
			header = new HeaderInfo();
		}
		fillHeader(header, client.headers);
		header.id = id;
		header.from = getMailUri(client);
		if (known) {
			folders.storeMessage(this.folderSide, this.folderIndex, header);
		} else {
			folders.addMessage(this.folderSide, this.folderIndex, false, header);
			// an empty body record, filled when the message is read
			PagedBody empty = new PagedBody();
			empty.title = id;
			SyncManager.getInstance().getSyncState().saveItem(this.folderSide, (short) 0, this.window.windowKey, empty);
			Integer fetched = (Integer) request.attributes.get("I_MAIL_COUNT_FETCHED");
			request.attributes.put("I_MAIL_COUNT_FETCHED", new Integer(fetched == null ? 1 : fetched.intValue() + 1));
		}
	}

	/**
	 * The stored header of the request's message, saved first when it is not known yet.
	 */
	protected HeaderInfo resolveHeader(ClientRequest request) {
		HeaderInfo header = SyncManager.getInstance().getIndexStore().findMessage(this.folderSide, this.folderIndex,
				getMailId((EmailClientRequest) request));
		if (header == null && ((EmailClientRequest) request).headers != null) {
			saveMessage(null, request);
			header = SyncManager.getInstance().getIndexStore().findMessage(this.folderSide, this.folderIndex,
					getMailId((EmailClientRequest) request));
		}
		return header;
	}

	/**
	 * Copies the RFC 822 headers (lower-case names) of a message into its header record.
	 */
	protected static void fillHeader(HeaderInfo header, Hashtable headers) {
		if (headers == null) {
			return;
		}
		header.subject = MailUtil.decodeMimeWords(text(headers, "subject"));
		String[] from = splitSender(MailUtil.decodeMimeWords(text(headers, "from")));
		header.fromName = from[0];
		header.fromAddress = header.from = from[1];
		header.toAddresses = header.to = text(headers, "to");
		header.ccAddresses = header.cc = text(headers, "cc");
		header.replyTo = text(headers, "reply-to");
		header.messageId = text(headers, "message-id");
		header.references = text(headers, "references");
		header.inReplyTo = text(headers, "in-reply-to");
		header.dateText = text(headers, "date");
		header.timestamp = parseDate(header.dateText);
		String type = text(headers, "content-type").toLowerCase();
		header.hasAttachments = type.startsWith("multipart/mixed");
	}

	/**
	 * The time of an RFC 822 date such as "Tue, 3 Jun 2025 09:32:10 +0200"; now when it can't be
	 * read.
	 */
	static long parseDate(String date) {
		try {
			String s = date.substring(date.indexOf(',') + 1).trim();
			int day = s.indexOf(' '), month = s.indexOf(' ', day + 1), year = s.indexOf(' ', month + 1);
			int zone = s.indexOf(' ', year + 1);
			int m = "JanFebMarAprMayJunJulAugSepOctNovDec".indexOf(s.substring(day + 1, month));
			if (m < 0) {
				return System.currentTimeMillis();
			}
			String time = zone < 0 ? s.substring(year + 1) : s.substring(year + 1, zone);
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			calendar.set(Calendar.YEAR, Integer.parseInt(s.substring(month + 1, year)));
			calendar.set(Calendar.MONTH, m / 3);
			calendar.set(Calendar.DATE, Integer.parseInt(s.substring(0, day)));
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
			calendar.set(Calendar.MINUTE, Integer.parseInt(time.substring(3, 5)));
			calendar.set(Calendar.SECOND, time.length() > 6 ? Integer.parseInt(time.substring(6, 8)) : 0);
			calendar.set(Calendar.MILLISECOND, 0);
			long t = calendar.getTime().getTime();
			char sign = zone < 0 ? ' ' : s.charAt(zone + 1);
			if (sign == '+' || sign == '-') {
				int offset = Integer.parseInt(s.substring(zone + 2, zone + 6));
				t -= (sign == '+' ? 1 : -1) * ((offset / 100) * 60 + offset % 100) * 60000L;
			}
			return t;
		} catch (RuntimeException e) {
			return System.currentTimeMillis();
		}
	}

	private static String text(Hashtable headers, String name) {
		Object value = headers.get(name);
		return value == null ? "" : value.toString().trim();
	}

	/**
	 * "Name &lt;address&gt;" as {name, address}; a bare address is its own name.
	 */
	private static String[] splitSender(String from) {
		int open = from.indexOf('<');
		int close = from.indexOf('>', open + 1);
		if (open < 0 || close < 0) {
			return new String[] { from, from };
		}
		String name = from.substring(0, open).trim();
		if (name.length() > 1 && name.charAt(0) == '"' && name.charAt(name.length() - 1) == '"') {
			name = name.substring(1, name.length() - 1);
		}
		String address = from.substring(open + 1, close).trim();
		return new String[] { name.length() == 0 ? address : name, address };
	}
}
