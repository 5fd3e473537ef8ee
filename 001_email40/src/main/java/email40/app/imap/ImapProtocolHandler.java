package email40.app.imap;

import email40.app.account3.AbstractItem;
import email40.app.account3.AccountInfo;
import email40.app.account3.AttachmentCache;
import email40.app.account3.FileInfo;
import email40.app.account3.FolderInfo;
import email40.app.account3.FolderManager;
import email40.app.account3.HeaderInfo;
import email40.app.account3.MailStore;
import email40.app.account3.PagedBody;
import email40.app.account3.SyncManager;
import email40.app.config.AccountDescriptor;
import email40.app.encoding.HeaderTable;
import email40.app.html.EmailLogic;
import email40.app.html.MailOperationBase;
import email40.app.mail.RequestContext;
import email40.app.mail.Store;
import email40.app.mailfetch.PartFactory;
import email40.app.mime.MimeParser;
import email40.app.request.ClientRequest;
import email40.app.request2.BodyClientRequest;
import email40.app.request2.EmailClientRequest;
import email40.app.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * IMAP protocol handler (store id 4). One exchange serves a whole request: the commands are
 * written while the replies are read, logging in first on a new connection. Messages are known by
 * their UID, which is both the header id and its uri.
 */
public final class ImapProtocolHandler extends PartFactory implements Store {

	private static ImapProtocolHandler instance = null;

	private static int tagCount = 0;

	/**
	 * The session and output stream of the request being served.
	 */
	private RequestContext session = null;
	private OutputStream output = null;

	/**
	 * The folder selected on the open connection.
	 */
	private String selected = null;

	public static synchronized ImapProtocolHandler getInstance() {
		if (instance == null) {
			instance = new ImapProtocolHandler();
		}
		return instance;
	}

	public final short nextId() {
		return 4;
	}

	public final boolean exists(String path) {
		return false;
	}

	public final Hashtable getHeaders(ClientRequest request) {
		return null;
	}

	public final int sizeOf(ClientRequest request) {
		return -1;
	}

	public final void remove(ClientRequest request) {
	}

	public final boolean isReadOnly() {
		return true;
	}

	public final boolean isOpen() {
		return false;
	}

	public final int count() {
		return 0;
	}

	public final String render(AbstractItem item, ClientRequest request) {
		return item.extraKey;
	}

	public final void writeAttachment(OutputStream os, ClientRequest request) {
	}

	/**
	 * Nothing is written yet: the commands follow the server's replies in readBytes.
	 */
	public final void exportMessage(OutputStream os, ClientRequest request) {
		this.output = os;
	}

	public final ClientRequest load(ClientRequest request, RequestContext context) {
		this.session = context;
		return request;
	}

	public final short findId(ClientRequest request, RequestContext context) {
		PartFactory.finishRequest(request, context);
		return 0;
	}

	public final short allocate(RequestContext context) {
		return 0;
	}

	public final short save(ClientRequest request, RequestContext context) {
		request.status = 201;
		request.retries = 50002;
		PartFactory.finishRequest(request, context);
		return 1;
	}

	public final short saveBytes(byte[] bytes, ClientRequest request, RequestContext context) {
		if (!request.isComplete()) {
			PartFactory.failRequest(50002, 201, request, context, false);
		}
		PartFactory.finishRequest(request, context);
		return 0;
	}

	protected final String getMailId(EmailClientRequest request) {
		return (String) request.parts.elementAt(0);
	}

	protected final String getMailUri(EmailClientRequest request) {
		Object uri = request.attributes == null ? null : request.attributes.get(getMailId(request));
		return uri instanceof String ? (String) uri : getMailId(request);
	}

	/**
	 * Runs the request on the connection: greeting and LOGIN on a new one, then SELECT of the
	 * request's folder and the commands of its type. Returns the last reply.
	 */
	public final byte[] readBytes(InputStream in, long size, ClientRequest request) throws IOException {
		EmailClientRequest client = (EmailClientRequest) request;
		RequestContext context = this.session;
		AccountInfo account = SyncManager.getInstance().getStore().findAccountByName(request.name);
		String reply = "";
		if (context.status != 33) {
			this.selected = null;
			PartFactory.readLine(in);
			String user = StringUtils.isNotEmpty(account.userName) ? account.userName : account.userId;
			reply = command(in, client, "LOGIN " + quote(user) + " " + quote(account.getPassword()));
			if (!isOk(reply, client)) {
				PartFactory.failRequest(56002, 303, request, context, true);
				return toBytes(reply);
			}
			context.status = 33;
			// push (IDLE) is offered for the account when its server lists it
			account.autoSync = command(in, client, "CAPABILITY").indexOf(" IDLE") > 0;
		}
		prepareRequest(account, client);
		switch (request.typeCode) {
		case 0:
		case 35:
			break;
		case 37:
			reply = command(in, client, "NOOP");
			break;
		default:
			if (!StringUtils.equalsSafe(this.selected, this.window.windowKey)) {
				this.selected = null;
				reply = command(in, client, "SELECT \"" + this.window.windowKey + "\"");
				if (!isOk(reply, client)) {
					PartFactory.failRequest(50002, 201, request, context, false);
					return toBytes(reply);
				}
				this.selected = this.window.windowKey;
				// the star is offered where the server keeps \Flagged (its PERMANENTFLAGS, else its FLAGS)
				((AccountDescriptor) MailStore.getInstance().findItemById(account.providerId)).allowFlag = reply.indexOf("\\Flagged", reply.indexOf("PERMANENTFLAGS")) > 0;
			}
			reply = runRequest(in, client, account);
			break;
		}
		if (!request.isComplete()) {
			if (isOk(reply, client)) {
				PartFactory.completeRequest(request);
			} else {
				PartFactory.failRequest(50002, 201, request, context, false);
			}
		}
		return toBytes(reply);
	}

	/**
	 * The text as an IMAP quoted string, with its backslashes and double quotes escaped.
	 */
	private static String quote(String text) {
		return "\"" + StringUtils.replace(StringUtils.replace(text, "\\", "\\\\"), "\"", "\\\"") + "\"";
	}

	private String runRequest(InputStream in, EmailClientRequest client, AccountInfo account) throws IOException {
		switch (client.typeCode) {
		case 3:
			return fetchBody(in, client);
		case 15:
			return fetchAttachment(in, client);
		case 6: {
			Boolean seen = (Boolean) client.attributes.get("B_MARKED_AS_SEEN");
			return store(in, client, client.parts, seen != null && seen.booleanValue(), "\\Seen");
		}
		case 29: {
			// the message's read state: 0 unread, 1 read, 2 starred; leaving 2 takes the star off
			int value = ((Integer) client.attributes.get("I_FOLLOW_UP_VALUE")).intValue();
			Integer old = (Integer) client.attributes.get("I_FOLLOW_UP_OLD_VALUE");
			if (value != 2 && old != null && old.intValue() == 2) {
				String reply = store(in, client, client.parts, false, "\\Flagged");
				if (!isOk(reply, client)) {
					return reply;
				}
			}
			return store(in, client, client.parts, value != 0, value == 2 ? "\\Flagged" : "\\Seen");
		}
		case 4: {
			String reply = store(in, client, client.parts, true, "\\Deleted");
			return isOk(reply, client) ? command(in, client, "EXPUNGE") : reply;
		}
		case 20: {
			String target = ((BodyClientRequest) client).sender;
			String reply = command(in, client, "UID COPY " + uidSet(client, client.parts) + " \"" + target + "\"");
			if (isOk(reply, client)) {
				reply = store(in, client, client.parts, true, "\\Deleted");
			}
			return isOk(reply, client) ? command(in, client, "EXPUNGE") : reply;
		}
		default:
			return fetchHeaders(in, client, account);
		}
	}

	/**
	 * Brings in the headers of the newest messages not held locally, or for the older-mail
	 * requests (34, 12, 13) of those below the oldest one held.
	 */
	private String fetchHeaders(InputStream in, EmailClientRequest client, AccountInfo account) throws IOException {
		FolderManager folders = SyncManager.getInstance().getIndexStore();
		if (this.folderIndex == 0) {
			listFolders(in, client, folders);
		}
		String reply = command(in, client, "UID SEARCH ALL");
		if (!isOk(reply, client)) {
			return reply;
		}
		Vector all = new Vector();
		int at = reply.indexOf("* SEARCH");
		if (at >= 0) {
			String[] numbers = StringUtils.split(reply.substring(at + 8, reply.indexOf('\n', at)).trim(), " ");
			for (int i = 0; i < numbers.length; i++) {
				if (numbers[i].trim().length() > 0) {
					all.addElement(numbers[i].trim());
				}
			}
		}
		boolean older = client.typeCode == 34 || client.typeCode == 12 || client.typeCode == 13;
		// older mail goes below the oldest one held above the newest one missing
		long oldest = Long.MAX_VALUE;
		boolean gap = false;
		// the mails not held locally, newest first
		Vector missing = new Vector();
		for (int i = all.size() - 1; i >= 0; i--) {
			String uid = (String) all.elementAt(i);
			// what is left in messageNames is gone from the server and is dropped locally
			if (client.messageNames != null) {
				client.messageNames.remove(uid);
			}
			if (folders.findMessage(this.folderSide, this.folderIndex, uid) == null) {
				missing.addElement(uid);
				gap = oldest != Long.MAX_VALUE;
			} else if (!gap) {
				oldest = Long.parseLong(uid);
			}
		}
		Integer count = (Integer) client.attributes.get("I_IMAP_MAIL_COUNT_TO_FETCH");
		int limit = count != null && count.intValue() > 0 ? count.intValue() : 25;
		Vector wanted = new Vector();
		for (int i = 0; i < missing.size() && wanted.size() < limit; i++) {
			String uid = (String) missing.elementAt(i);
			if (!older || Long.parseLong(uid) < oldest) {
				wanted.addElement(uid);
			}
		}
		// a fetch that takes every mail still missing leaves the whole folder held, as POP3's does
		if (wanted.size() < limit) {
			client.attributes.put("B_STOP_FETCHING", new Boolean(true));
		}
		email40.app.config.AccountInfo found = (email40.app.config.AccountInfo) account.getApplicationAccount();
		if (wanted.size() == 0) {
			// a check that finds no new mail ends the wait for a pushed one
			if (client.typeCode == 38) {
				found.token = "";
			}
			return reply;
		}
		reply = command(in, client, "UID FETCH " + uidSet(client, wanted) + " (UID FLAGS BODY.PEEK[HEADER])");
		if (!isOk(reply, client)) {
			return reply;
		}
		int fetched = 0;
		int from = 0;
		HeaderInfo newest = null;
		while ((from = reply.indexOf(" FETCH (", from)) >= 0) {
			from += 8;
			int body = reply.indexOf("BODY[HEADER]", from);
			byte[] literal = literal(reply, body);
			if (literal == null) {
				break;
			}
			int next = reply.indexOf('\n', reply.indexOf('}', body)) + 1 + literal.length;
			int end = reply.indexOf(" FETCH (", next);
			String items = reply.substring(from, body) + reply.substring(next, end < 0 ? reply.length() : end);
			from = next;
			String uid = item(items, "UID ");
			String flags = item(items, "FLAGS (");
			if (uid == null) {
				continue;
			}
			HeaderTable table = new HeaderTable();
			// a header section sent without its closing empty line still ends its last field
			table.parseHeaders(toBytes(reply.substring(next - literal.length, next) + "\r\n"), 0);
			HeaderInfo header = new HeaderInfo();
			fillHeader(header, table.getHeaders());
			header.id = uid;
			header.uri = uid;
			header.folderName = this.window.windowKey;
			header.readState = (short) (flags != null && flags.indexOf("\\Seen") >= 0 ? 1 : 0);
			header.starred = flags != null && flags.indexOf("\\Flagged") >= 0;
			// mail older than the oldest one held goes below it (replies come oldest first), newer mail on top
			boolean below = oldest != Long.MAX_VALUE && Long.parseLong(uid) < oldest;
			folders.putMessage(this.folderSide, this.folderIndex, below ? String.valueOf(oldest) : null, header, true);
			// an empty body record, filled page by page when the message is read
			PagedBody empty = new PagedBody();
			empty.title = uid;
			SyncManager.getInstance().getSyncState().saveItem(this.folderSide, (short) 0, this.window.windowKey, empty);
			fetched++;
			newest = header;
		}
		Integer done = (Integer) client.attributes.get("I_MAIL_COUNT_FETCHED");
		client.attributes.put("I_MAIL_COUNT_FETCHED", new Integer(fetched + (done == null ? 0 : done.intValue())));
		finishFetch(account, client);
		// a pushed mail (the push worker keeps its envelope's date) is told to the subscribers by the fetch that
		// brings it
		boolean pushed = StringUtils.isNotEmpty(found.token);
		if (fetched > 0 && (client.typeCode == 38 || pushed)) {
			// the new-mail notice tells the newest mail fetched
			found.login = newest.subject;
			found.keyName = newest.from;
			found.size = newest.timestamp;
			found.secureConnection = newest.hasAttachments;
			found.weight = (short) fetched;
			if (pushed) {
				found.token = "";
				MailOperationBase.tellService(account.sessionId, null, null);
			} else {
				EmailLogic.getInstance().onAccountChanged(client.name);
			}
		}
		return reply;
	}

	/**
	 * Adds the server's folders that the account does not hold yet, as places to move mail to.
	 */
	private void listFolders(InputStream in, EmailClientRequest client, FolderManager folders) throws IOException {
		String reply = command(in, client, "LIST \"\" \"*\"");
		Vector added = new Vector();
		for (int at = reply.indexOf("* LIST "); at >= 0; at = reply.indexOf("* LIST ", at + 1)) {
			String line = reply.substring(at, reply.indexOf('\n', at)).trim();
			String name = line.endsWith("\"") ? line.substring(line.lastIndexOf('"', line.length() - 2) + 1, line.length() - 1)
					: line.substring(line.lastIndexOf(' ') + 1);
			if (line.indexOf("\\Noselect") < 0 && !"INBOX".equalsIgnoreCase(name) && folders.indexOfFolder(this.folderSide, name) < 0) {
				FolderInfo folder = new FolderInfo();
				folder.name = name;
				folder.displayName = name;
				folder.description = name;
				added.addElement(folder);
			}
		}
		folders.flagUnreadFolders(this.folderSide, added);
	}

	/**
	 * Fetches the whole message and lets the MIME parser store its body pages and parts.
	 */
	private String fetchBody(InputStream in, EmailClientRequest client) throws IOException {
		String uid = getMailId(client);
		String reply = command(in, client, "UID FETCH " + uid + " (BODY.PEEK[])");
		byte[] message = literal(reply, reply.indexOf("BODY[]"));
		if (!isOk(reply, client)) {
			return reply;
		}
		if (message == null) {
			// the message is gone from the server: the same error as a POP3 message no longer found
			PartFactory.failRequest(50044, 201, client, this.session, false);
			return reply;
		}
		ByteArrayOutputStream framed = new ByteArrayOutputStream(message.length + 5);
		framed.write(message, 0, message.length);
		framed.write(toBytes("\r\n.\r\n"), 0, 5);
		MimeParser parser = new MimeParser(client.name, this.folderSide, uid, this.window.windowKey);
		parser.parse(new ByteArrayInputStream(framed.toByteArray()), (short) 4);
		client.events = parser.getPartInfos();
		AttachmentCache cache = SyncManager.getInstance().getSyncState();
		// the whole body is here now, so replies and forwards may quote it
		((PagedBody) cache.fetchItem(this.folderSide, 0, uid, this.window.windowKey)).attached = true;
		HeaderInfo header = SyncManager.getInstance().getIndexStore().findMessage(this.folderSide, this.folderIndex, uid);
		for (int i = 0; i < client.events.size(); i++) {
			FileInfo part = (FileInfo) client.events.elementAt(i);
			cache.addItem(this.folderSide, part);
			if (header != null) {
				header.setFlag(part.title, (short) 1);
			}
		}
		// the body is kept, as fetched headers are, so the local service answers with its text
		cache.reload(this.folderSide);
		return reply;
	}

	/**
	 * Finds the part carrying the attachment's file name in the message structure and streams it
	 * into the attachment's file.
	 */
	private String fetchAttachment(InputStream in, EmailClientRequest client) throws IOException {
		String uid = getMailId(client);
		FileInfo file = (FileInfo) client.attributes.get("5");
		String reply = command(in, client, "UID FETCH " + uid + " (BODYSTRUCTURE)");
		int start = reply.indexOf("BODYSTRUCTURE (");
		if (!isOk(reply, client) || start < 0 || file == null) {
			return reply;
		}
		start += 14;
		BodyPart root = new BodyPart();
		root.parse(reply.substring(start, closing(reply, start) + 1));
		BodyPart part = findPart(root, file.fileName);
		if (part == null) {
			client.status = 201;
			return reply;
		}
		file.codecName = part.getEncoding() == null ? "7bit" : part.getEncoding();
		String tag = send(client, "UID FETCH " + uid + " (BODY.PEEK[" + (part.getPartNumber() == null ? "1" : part.getPartNumber()) + "])");
		byte[] rest = new AttachmentReader().readResponse(in, client, (short) 4);
		reply = new String(rest, 0, rest.length, "ISO-8859-1");
		if (reply.indexOf(tag + " OK") < 0 && reply.indexOf(tag + " ok") < 0) {
			String tail = new String(new ResponseReader2().readTaggedResponse(in, tag, (short) 4).getData(), "ISO-8859-1");
			reply = reply + tail;
		}
		if (!file.downloadSuccess) {
			client.status = 201;
		}
		return reply;
	}

	private static BodyPart findPart(BodyPart part, String fileName) {
		if (part.getPartCount() > 0) {
			for (int i = 0; i < part.getPartCount(); i++) {
				BodyPart found = findPart(part.getPart(i), fileName);
				if (found != null) {
					return found;
				}
			}
			return null;
		}
		return !part.isInvalid() && fileName != null && fileName.equals(part.getFileName()) ? part : null;
	}

	private String store(InputStream in, EmailClientRequest client, Vector ids, boolean set, String flag) throws IOException {
		return command(in, client, "UID STORE " + uidSet(client, ids) + (set ? " +FLAGS (" : " -FLAGS (") + flag + ")");
	}

	/**
	 * The UIDs of the given message ids, comma separated.
	 */
	private static String uidSet(EmailClientRequest client, Vector ids) {
		StringBuffer set = new StringBuffer();
		for (int i = 0; i < ids.size(); i++) {
			Object uri = client.attributes == null ? null : client.attributes.get(ids.elementAt(i));
			if (i > 0) {
				set.append(',');
			}
			set.append(uri instanceof String ? (String) uri : (String) ids.elementAt(i));
		}
		return set.toString();
	}

	private String send(EmailClientRequest client, String text) throws IOException {
		String tag = "A" + (++tagCount);
		client.replyTo = tag;
		this.output.write(toBytes(tag + " " + text + "\r\n"));
		this.output.flush();
		return tag;
	}

	/**
	 * Sends a tagged command and returns its whole reply, literals included.
	 */
	private String command(InputStream in, EmailClientRequest client, String text) throws IOException {
		send(client, text);
		int status = client.status;
		byte[] reply = ResponseReader.getInstance().readResponse(in, client, (short) 4);
		client.status = status;
		return new String(reply, 0, reply.length, "ISO-8859-1");
	}

	/**
	 * Whether the tagged line of the reply says OK.
	 */
	private static boolean isOk(String reply, EmailClientRequest client) {
		String tag = client.replyTo;
		int line = reply.lastIndexOf(tag + " ");
		return line >= 0 && (line == 0 || reply.charAt(line - 1) == '\n')
				&& reply.regionMatches(true, line + tag.length() + 1, "OK", 0, 2);
	}

	/**
	 * The value after name in a FETCH item list: a number, or the inside of a parenthesised list.
	 */
	private static String item(String items, String name) {
		int at = items.indexOf(name);
		if (at < 0) {
			return null;
		}
		at += name.length();
		int stop = at;
		if (name.endsWith("(")) {
			stop = items.indexOf(')', at);
		} else {
			while (stop < items.length() && Character.isDigit(items.charAt(stop))) {
				stop++;
			}
		}
		return stop < at ? null : items.substring(at, stop);
	}

	/**
	 * The literal "{n}" CRLF + n bytes that follows the item at from.
	 */
	private static byte[] literal(String reply, int from) {
		if (from < 0) {
			return null;
		}
		int open = reply.indexOf('{', from);
		int close = reply.indexOf('}', open);
		if (open < 0 || close < 0) {
			return null;
		}
		int length = Integer.parseInt(reply.substring(open + 1, close));
		int start = reply.indexOf('\n', close) + 1;
		return toBytes(reply.substring(start, Math.min(reply.length(), start + length)));
	}

	/**
	 * The index of the parenthesis closing the one at start.
	 */
	private static int closing(String text, int start) {
		int depth = 0;
		boolean quoted = false;
		for (int i = start; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"' && text.charAt(i - 1) != '\\') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')' && --depth == 0) {
				return i;
			}
		}
		return text.length() - 1;
	}

	private static byte[] toBytes(String text) {
		byte[] bytes = new byte[text.length()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) text.charAt(i);
		}
		return bytes;
	}
}
