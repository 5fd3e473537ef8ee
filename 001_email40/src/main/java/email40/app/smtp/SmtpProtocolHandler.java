/*
 * Runs an SMTP send as a step machine keyed by the request's sequence field. exportMessage writes
 * the command for the current step, readBytes collects one complete server reply, and saveBytes
 * parses that reply's code and moves sequence and sessionState to the next step. The usual path is
 * greeting (0), EHLO (1), AUTH LOGIN with user (4) and password (5), MAIL FROM (8), one RCPT TO
 * per recipient (9, then 13), DATA (10), the message itself (11) and, for some account domains,
 * QUIT (12). The recipient list and its position are static, so every request handled by the class
 * shares them between exportMessage and saveBytes. Most of the other Store methods return fixed
 * values.
 */
package email40.app.smtp;

import email40.app.account3.AbstractItem;
import email40.app.account3.AccountInfo;
import email40.app.account3.AttachmentCache;
import email40.app.account3.BodyPage;
import email40.app.account3.FolderManager;
import email40.app.account3.HeaderInfo;
import email40.app.account3.MailStore;
import email40.app.account3.PagedBody;
import email40.app.account3.SyncManager;
import email40.app.comm2.CommunicationManager;
import email40.app.config.AccountDescriptor;
import email40.app.config.ClientConfig;
import email40.app.config.MailAttachment;
import email40.app.config.MessageComposer;
import email40.app.config.ServerEntry;
import email40.app.encoding.Base64Coder;
import email40.app.html.EmailUtils;
import email40.app.log2.Log;
import email40.app.mail.RequestContext;
import email40.app.mail.Store;
import email40.app.mailfetch.PartFactory;
import email40.app.request.ClientRequest;
import email40.app.request2.EmailClientRequest;
import email40.app.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class SmtpProtocolHandler extends PartFactory implements Store
{
	/**
	 * Created lazily by getInstance and returned on every later call.
	 */
	private static SmtpProtocolHandler instance = null;
	/**
	 * Position in recipients of the address last sent in RCPT TO. Step 9 sets it to 0 and step 13
	 * increments it before sending.
	 */
	private static int recipientIndex = -1;
	/**
	 * Size of recipients; saveBytes compares recipientIndex with recipientCount - 1 to decide
	 * whether another RCPT TO is needed.
	 */
	private static int recipientCount = 0;
	private static Vector<String> recipients = null;
	/**
	 * Counts AUTH LOGIN rounds accepted at step 3. A 530 reply to the password is retried only
	 * while this is below 3, and it is reset to 0 when step 5 moves on to MAIL FROM.
	 */
	private short authFailures = 0;

	/**
	 * Synchronized, so concurrent first calls still create a single instance.
	 */
	public static synchronized SmtpProtocolHandler getInstance() {
		if (instance == null) {
			instance = new SmtpProtocolHandler();
		}
		return instance;
	}

	public final void writeAttachment(OutputStream outStream, ClientRequest request) {
	}

	@Override
	public final short save(ClientRequest request, RequestContext context) {
		// Sets the same status and retries values that saveBytes uses for a 450 reply, then hands
		// the request to finishRequest.
		request.status = 201;
		request.retries = 50003;
		this.finishRequest(request, context);
		return 1;
	}

	@Override
	public final short findId(ClientRequest request, RequestContext context) {
		PartFactory.processDefault(request, context);
		return 0;
	}

	public final short allocate(RequestContext context) {
		return 0;
	}

	@Override
	public final ClientRequest load(ClientRequest request, RequestContext context) {
		// Clears the context only for a request with status 100 and replyCode 1; every other
		// request is returned untouched.
		if (request.status == 100 && request.replyCode == 1) {
			context.reset();
		}
		return request;
	}

	@Override
	public final short saveBytes(final byte[] source, final ClientRequest clientRequest, final RequestContext requestContext) {
		short result = 0;
		boolean retryAuth = false;
		EmailClientRequest mailRequest = (EmailClientRequest) clientRequest;
		// Only requests with typeCode 0 or 1 have their reply parsed; any other request goes
		// straight to finishRequest with result 0.
		if (mailRequest.typeCode == 1 || mailRequest.typeCode == 0) {
			final String responseStr = StringUtils.decode(source, "ISO-8859-1");
			// parseInt falls back to 0 when the first three characters are not a number, so
			// neither error range matches. Example: "550 mailbox unavailable" gives 550, which
			// sets status 201 and retries 50003.
			final int responseCode = StringUtils.parseInt(responseStr.substring(0, 3), 0);
			boolean loginRejected = false;
			// Map transient (4xx) and permanent (5xx) SMTP replies to error codes
			if (responseCode >= 400 && responseCode <= 499) {
				mailRequest.status = 201;
				switch (responseCode) {
					case 421: {
						mailRequest.retries = 50017;
						break;
					}
					case 450: {
						mailRequest.retries = 50003;
						break;
					}
					case 451:
					case 452: {
						mailRequest.retries = 570001;
						break;
					}
					default: {
						mailRequest.retries = 50002;
						break;
					}
				}
			}
			else if (responseCode >= 500 && responseCode <= 599) {
				// After the first AUTH LOGIN round, authFailures is 1, so a 530 to the password
				// sets retryAuth. The step then returns to 0 and the session is closed below. Once
				// three rounds have been counted, the same 530 takes the error path with retries
				// 50017.
				if (mailRequest.sequence == 5 && responseCode == 530 && this.authFailures < 3) {
					retryAuth = true;
				}
				else if (mailRequest.sequence == 3 && (responseCode == 500 || responseCode == 502)) {
					loginRejected = true;
				}
				else {
					mailRequest.status = 201;
					switch (responseCode) {
						case 500:
						case 501:
						case 502:
						case 503:
						case 504:
						case 530: {
							mailRequest.retries = 50017;
							break;
						}
						case 550:
						case 551:
						case 553: {
							mailRequest.retries = 50003;
							break;
						}
						case 552:
						case 554: {
							mailRequest.retries = 570001;
							break;
						}
						default: {
							mailRequest.retries = 50002;
							break;
						}
					}
				}
			}
			// Every case first checks isComplete and leaves the step unchanged if it is true.
			switch (mailRequest.sequence) {
				case 0: {
					if (mailRequest.isComplete()) {
						break;
					}
					mailRequest.sequence = 1;
					mailRequest.sessionState = 1;
					break;
				}
				case 1: {
					if (mailRequest.isComplete()) {
						break;
					}
					// If the EHLO reply lists STARTTLS, the step stays at 1 and the method returns
					// 3 instead of advancing. Without it, the step jumps to AUTH LOGIN.
					boolean supportsTls = responseStr.indexOf("STARTTLS") >= 0;
					if (!supportsTls) {
						mailRequest.sequence = 3;
						mailRequest.sessionState = 3;
						break;
					}
					Log.getInstance().debug("SmtpProtocolHandler.handleResponse():Need TLS Connection");
					mailRequest.sequence = 1;
					mailRequest.sessionState = 1;
					result = 3;
					break;
				}
				case 2: {
					if (mailRequest.isComplete()) {
						break;
					}
					// A successful AUTH PLAIN leads directly to MAIL FROM.
					mailRequest.sequence = 8;
					mailRequest.sessionState = 8;
					break;
				}
				case 3: {
					if (mailRequest.isComplete()) {
						break;
					}
					if (!loginRejected) {
						mailRequest.sequence = 4;
						mailRequest.sessionState = 4;
						++this.authFailures;
						break;
					}
					mailRequest.sequence = 8;
					mailRequest.sessionState = 8;
					break;
				}
				case 4: {
					if (mailRequest.isComplete()) {
						break;
					}
					mailRequest.sequence = 5;
					mailRequest.sessionState = 5;
					break;
				}
				case 5: {
					if (mailRequest.isComplete()) {
						break;
					}
					// retryAuth restarts the dialogue at the greeting step; the session is closed
					// after finishRequest because of this flag.
					if (retryAuth) {
						mailRequest.sequence = 0;
						mailRequest.sessionState = 0;
						break;
					}
					mailRequest.sequence = 8;
					mailRequest.sessionState = 8;
					retryAuth = false;
					this.authFailures = 0;
					break;
				}
				case 8: {
					if (mailRequest.isComplete()) {
						break;
					}
					mailRequest.sequence = 9;
					mailRequest.sessionState = 9;
					break;
				}
				case 9: {
					if (mailRequest.isComplete()) {
						break;
					}
					// recipientIndex is 0 after the first RCPT TO. With one recipient, 0 >= 0 and
					// DATA follows. With three, the step becomes 13 while sessionState stays 9.
					if (SmtpProtocolHandler.recipientIndex >= SmtpProtocolHandler.recipientCount - 1) {
						mailRequest.sequence = 10;
						mailRequest.sessionState = 10;
						break;
					}
					mailRequest.sequence = 13;
					mailRequest.sessionState = 9;
					break;
				}
				case 10: {
					if (mailRequest.isComplete()) {
						break;
					}
					mailRequest.sequence = 11;
					mailRequest.sessionState = 11;
					break;
				}
				case 11: {
					if (mailRequest.isComplete()) {
						break;
					}
					// Decides whether to send QUIT. The provider's domain is split on '.', and its
					// lowercased first label is passed to containsAny together with the lowercased
					// characters of ClientConfig.SERVICE_IDS[16]. For "mail.example.com" the label
					// checked is "mail".
					final AccountInfo accountInfo = SyncManager.getInstance().getStore().findAccountByName(mailRequest.name);
					final AccountDescriptor accountDescriptor = (AccountDescriptor) MailStore.getInstance().findItemById(accountInfo.providerId);
					final String[] split = StringUtils.split(accountDescriptor.domain, ".");
					final boolean containsAny = StringUtils.containsAny(split[0].toLowerCase(), ClientConfig.SERVICE_IDS[16].toLowerCase().toCharArray());
					if (containsAny) {
						mailRequest.sequence = 12;
						mailRequest.sessionState = 12;
						break;
					}
					// Without QUIT, the request is finished with status 200 as soon as the reply
					// to the message content arrives.
					mailRequest.status = 200;
					break;
				}
				case 12: {
					if (mailRequest.isComplete()) {
						break;
					}
					mailRequest.status = 200;
					break;
				}
				case 13: {
					if (mailRequest.isComplete()) {
						break;
					}
					// Keeps sending RCPT TO until the address at recipientCount - 1 has been
					// accepted, then moves to DATA.
					if (SmtpProtocolHandler.recipientIndex < SmtpProtocolHandler.recipientCount - 1) {
						mailRequest.sequence = 13;
						mailRequest.sessionState = 9;
						break;
					}
					mailRequest.sequence = 10;
					mailRequest.sessionState = 10;
					break;
				}
				default: {
					break;
				}
			}
		}
		this.finishRequest(clientRequest, requestContext);
		// Closes session 7, the same value nextId returns, when the request is complete or when
		// authentication restarts.
		if (clientRequest.isComplete() || retryAuth) {
			CommunicationManager.getInstance().closeSession((short)7);
		}
		return result;
	}

	@Override
	public final boolean isOpen() {
		return false;
	}

	@Override
	public final boolean isReadOnly() {
		return true;
	}

	/**
	 * Example: "250-SIZE" has '-' at index 3, so reading continues; "250 OK" ends the reply. All
	 * lines are returned concatenated.
	 */
	public final byte[] readBytes(final InputStream inStream, final long aPartSize, final ClientRequest aClientRequest) throws IOException {
		final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] readLine;
		// A reply line with a space after the code is the last line of a multi-line reply
		do {
			readLine = PartFactory.readLine(inStream);
			outStream.write(readLine);
		} while (!(readLine.length > 4 && readLine[3] == 32));
		return outStream.toByteArray();
	}

	/**
	 * prepareRequest runs before the step is chosen. The command may hold a %1 placeholder, which
	 * sendCommand is given together with array2. A null request only logs, and only when a handler
	 * is present.
	 */
	public final void exportMessage(final OutputStream outStream, final ClientRequest request) {
		try {
			if (request == null) {
				if (Log.getInstance().hasHandler()) {
					Log.getInstance().log(null, "SmtpProtocolHandler.sendOverStream(): aClientRequest = null");
					return;
				}
			}
			else {
				final AccountInfo accountInfo = SyncManager.getInstance().getStore().findAccountByName(request.name);
				this.prepareRequest(accountInfo, (EmailClientRequest) request);
				String[] array2 = null;
				String command = null;
				if (Log.getInstance().hasHandler()) {
					Log.getInstance().log(null, "SmtpProtocolHandler.sendMailRequest(): BEGIN");
				}

				switch (request.sequence) {
					case 1: {
						command = "EHLO client.example\r\n";
						break;
					}
					case 2: {
						array2 = new String[1];
						// The PLAIN credential is a NUL byte, the user name, another NUL byte and
						// the password, Base64-encoded. userName is chosen only when hasValue
						// accepts it, otherwise userId is used.
						final String userName = StringUtils.hasValue(accountInfo.userName) ? accountInfo.userName : accountInfo.userId;
						array2[0] = Base64Coder.encode(new StringBuffer().append('\0').append(userName).append('\0')
								.append(accountInfo.getPassword()).toString().getBytes("ISO-8859-1"), 8);
						command = "AUTH PLAIN %1\r\n";
						break;
					}
					case 3: {
						command = "AUTH LOGIN\r\n";
						break;
					}
					case 4: {
						// Here hasText, not hasValue, decides between userName and userId.
						final byte[] binary2 = (StringUtils.hasText(accountInfo.userName) ? accountInfo.userName : accountInfo.userId).getBytes("ISO-8859-1");
						command = new StringBuffer().append(Base64Coder.encode(binary2, 8)).append("\r\n").toString();
						break;
					}
					case 5: {
						final byte[] binary3 = accountInfo.getPassword().getBytes("ISO-8859-1");
						command = new StringBuffer().append(Base64Coder.encode(binary3, 8)).append("\r\n").toString();
						break;
					}
					case 8: {
						array2 = new String[1];
						// The account's userId is always the sender address.
						array2[0] = accountInfo.userId;
						command = "MAIL FROM: <%1>\r\n";
						break;
					}
					case 9: {
						final EmailClientRequest emailRequest = (EmailClientRequest) request;
						// Element 0 of parts is the message id; the message header is looked up in
						// the folder named by the request title.
						final String messageId = (String) emailRequest.parts.elementAt(0);
						final FolderManager folderManager = SyncManager.getInstance().getIndexStore();
						final short folderId = folderManager.setPrimaryFolder(request.name);
						final HeaderInfo headerInfo = folderManager.findMessage(folderId, folderManager.indexOfFolder(folderId, emailRequest.title), messageId);
						// Collect all recipient lists into one ';'-separated string
						String addresses = null;
						if (StringUtils.hasText(headerInfo.to)) {
							addresses = StringUtils.replaceChars(',', ';', headerInfo.to);
						}
						if (StringUtils.hasText(headerInfo.cc)) {
							addresses = StringUtils.hasText(addresses)
									? new StringBuffer().append(addresses).append(";").append(StringUtils.replaceChars(',', ';', headerInfo.cc)).toString()
									: StringUtils.replaceChars(',', ';', headerInfo.cc);
						}
						if (StringUtils.hasText(headerInfo.bcc)) {
							addresses = StringUtils.hasText(addresses)
									? new StringBuffer().append(addresses).append(";").append(StringUtils.replaceChars(',', ';', headerInfo.bcc)).toString()
									: StringUtils.replaceChars(',', ';', headerInfo.bcc);
						}
						// The To, Cc and Bcc lists are parsed afresh for each message, which
						// replaces any earlier recipient list. The first address is sent here.
						SmtpProtocolHandler.recipients = EmailUtils.parseAddressList(addresses);
						SmtpProtocolHandler.recipientCount = SmtpProtocolHandler.recipients.size();
						SmtpProtocolHandler.recipientIndex = 0;
						array2 = new String[1];
						array2[0] = (String) SmtpProtocolHandler.recipients.elementAt(SmtpProtocolHandler.recipientIndex);
						command = "RCPT TO: <%1>\r\n";
						break;
					}
					case 10: {
						command = "DATA\r\n";
						break;
					}
					case 11: {
						final EmailClientRequest emailRequest = (EmailClientRequest) request;
						final String messageId = (String) emailRequest.parts.elementAt(0);
						final FolderManager folderManager = SyncManager.getInstance().getIndexStore();
						final AttachmentCache attachmentCache = SyncManager.getInstance().getSyncState();
						final short folderId = folderManager.setPrimaryFolder(request.name);
						final HeaderInfo headerInfo = folderManager.findMessage(folderId, folderManager.indexOfFolder(folderId, emailRequest.title), messageId);
						final PagedBody pagedBody = (PagedBody) attachmentCache.fetchItem(folderId, 0, messageId, emailRequest.title);
						String pageTitle = "";
						BodyPage page;
						// The body title comes from page 0 of the cached body when one exists;
						// otherwise an empty string is used.
						if (pagedBody != null && (page = pagedBody.getPage(accountInfo.sessionId, 0)) != null) {
							pageTitle = page.title;
						}
						final String userId = accountInfo.userId;
						final MessageComposer messagePart = MessageComposer.compose(accountInfo.sessionId, this.encoding, headerInfo, pageTitle, userId);
						// The composed message is written directly to the stream, so command stays
						// null and sendCommand is not called for this step.
						MailAttachment.writeAttachment(messagePart, outStream, request, (short)7);
						break;
					}
					case 12: {
						command = "QUIT\r\n";
						break;
					}
					case 13: {
						// The index is advanced before use, so it always names the address just
						// sent, which saveBytes then compares with recipientCount - 1.
						SmtpProtocolHandler.recipientIndex++;
						array2 = new String[1];
						array2[0] = (String) SmtpProtocolHandler.recipients.elementAt(SmtpProtocolHandler.recipientIndex);
						command = "RCPT TO: <%1>\r\n";
						break;
					}
					default: {
						break;
					}
				}
				if (command != null) {
					this.sendCommand(outStream, request, command, array2);
				}
				if (Log.getInstance().hasHandler()) {
					Log.getInstance().log(null, "SmtpProtocolHandler.sendMailRequest(): END");
				}
			}
		}
		catch (Throwable thrown) {
			// Passes any Throwable, including checked ones such as an UnsupportedEncodingException
			// from getBytes, to the caller unchanged.
			throw rethrow(thrown);
		}
	}

	@Override
	public final int count() {
		return 0;
	}

	@Override
	public final String render(final AbstractItem storeFolder, final ClientRequest aParms) {
		// Returns the URL of the first server entry whose type is 1, or null if the account has
		// none.
		final AccountDescriptor accountItem = (AccountDescriptor)storeFolder;
		ServerEntry e = null;
		int i = 0;
		while (i < accountItem.entries.size()) {
			final ServerEntry candidate = (ServerEntry)accountItem.entries.elementAt(i);
			if (candidate.type == 1) {
				e = candidate;
				break;
			}
			++i;
		}
		if (e != null) {
			return e.buildUrl();
		}
		return null;
	}

	@Override
	public final int sizeOf(final ClientRequest aParms) {
		return -1;
	}

	@Override
	public final Hashtable getHeaders(final ClientRequest aParms) {
		return null;
	}

	@Override
	public final void remove(final ClientRequest aParms) {
	}

	@Override
	public final boolean exists(final String aName) {
		return false;
	}

	/**
	 * Matches the session id closed in saveBytes.
	 */
	public final short nextId() {
		return 7;
	}

	@Override
	protected final String getMailId(final EmailClientRequest aRequest) {
		return null;
	}

	@Override
	protected final String getMailUri(final EmailClientRequest aRequest) {
		return null;
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the cast is unchecked and the
		// original exception is thrown as it is. The return type lets callers write throw
		// rethrow(...).
		throw (T) thrown;
	}
}
