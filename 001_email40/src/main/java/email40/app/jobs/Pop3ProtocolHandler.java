/*
 * Drives POP3 mail retrieval as a step machine: exportMessage writes the command for a request's
 * current step, readBytes reads the reply's status line (plus the message body after RETR or the
 * header block after TOP), and saveBytes inspects the reply and either moves the request to its
 * next step, completes it or fails it. The usual step order is STAT, UIDL, LIST and then RETR or
 * TOP, walking server message numbers downward from the newest. load slots a USER/PASS login in
 * front of any request while the context is not logged in and hands the parked request back once
 * it is. One shared instance carries the resumed and sawEndOfData flags and the inherited window
 * fields across all requests.
 */
package email40.app.jobs;

import email40.app.account3.AbstractItem;
import email40.app.account3.AccountInfo;
import email40.app.account3.AttachmentCache;
import email40.app.account3.FileInfo;
import email40.app.account3.FolderManager;
import email40.app.account3.HeaderInfo;
import email40.app.account3.MailStore;
import email40.app.account3.AccountManager;
import email40.app.account3.PagedBody;
import email40.app.account3.SyncManager;
import email40.app.comm2.CommunicationManager;
import email40.app.config.AccountDescriptor;
import email40.app.config.ClientConfig;
import email40.app.encoding.HeaderTable;
import email40.app.html.BaseController;
import email40.app.html.EmailLogic;
import email40.app.html.MailOperationBase;
import email40.app.log2.Log;
import email40.app.mail.RequestContext;
import email40.app.mail.Store;
import email40.app.mailfetch.PartFactory;
import email40.app.mime.MimeParser;
import email40.app.request.ClientRequest;
import email40.app.request2.EmailClientRequest;
import email40.app.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class Pop3ProtocolHandler extends PartFactory implements Store {

	/**
	 * Indexed by the A_ constants below; each %1 is paired with the one-element params array built
	 * by the sender methods.
	 */
	private static final String[] commands = { "USER %1\r\n", "PASS %1\r\n",
	"QUIT\r\n", "LIST %1\r\n", "RETR %1\r\n", "NOOP\r\n", "STAT\r\n","TOP %1 0\r\n", "UIDL %1\r\n" };
	
	
	/**
	 * Command indices; the senders store the chosen one in client.lastError so that readBytes
	 * knows whether the reply carries a message body (RETR) or a header block (TOP).
	 */
	private static final int A_USER = 0;
	private static final int A_PASS = 1;
	private static final int A_LIST = 3; // requests the mail size
	private static final int A_RETR = 4; // fetches full email
	private static final int A_NOOP = 5; // this is a keepalive request
	private static final int A_STAT = 6; // mailbox staticstics
	private static final int A_TOP = 7; // fetches email headers
	private static final int A_UIDL = 8; // fetches UIDL 
	
	
	/**
	 * Lazily created by getInstance, so every caller shares the fields below.
	 */
	private static Pop3ProtocolHandler instance = null;

	/**
	 * Set once a login finishes on behalf of a parked request, and cleared by the login and
	 * UIDL/LIST/RETR/TOP senders; while set, a failed STAT reports 50043 instead of 50002.
	 */
	private boolean resumed = false;

	/**
	 * Records whether the last TOP reply ended with the lone "." line rather than only the blank
	 * line after the headers.
	 */
	private boolean sawEndOfData = false;

	/**
	 * Synchronized so concurrent first calls cannot create two handlers.
	 */
	public static synchronized Pop3ProtocolHandler getInstance() {
		if (instance == null) {
			instance = new Pop3ProtocolHandler();
		}

		return instance;
	}

	public final void writeAttachment( OutputStream output, ClientRequest client) {

	}

	/**
	 * Sends the next POP3 command of the request.
	 * 
	 * @param output
	 * @param client
	 */
	public final void exportMessage( OutputStream output, ClientRequest client) {
		// A null request is logged and nothing is written.
		if( client == null ) {
			if( Log.getInstance().hasHandler() ) {
				Log.getInstance().log(null, "Pop3ProtocolHandler.sendOverStream(): aClientRequest = null");
			}
			return;
		}
		
		// prepareRequest runs on every send, and again on every reply in saveBytes, before any
		// step logic.
		AccountManager store = SyncManager.getInstance().getStore();
		AccountInfo mail = store.findAccountByName(client.name);
		prepareRequest(mail, (EmailClientRequest) client);
		
		// Type 0 is the login, 37 a keep-alive NOOP, and every fetch type shares one sender; only
		// types 3 and 14 later get RETR instead of TOP at step 3.
		switch( client.typeCode ) {

		case 0:
			sendLoginRequest(mail, output, client);
			break;

		case 3:
		case 14:	
			sendFetchHeadersRequest(output, client);
			break;
					
		case 37:
			sendKeepAliveRequest(output, client);
			break;

		case 5:
		case 10:
		case 12:
		case 13:
		case 38:
			sendFetchHeadersRequest(output, client);
			break;
					
		}
	}

	/**
	 * Sends a login request for POP.
	 * 
	 * @param client
	 * @param output
	 */
	private void sendLoginRequest(AccountInfo mail, OutputStream output, ClientRequest client) {
		String[] params = null;
		String command = null;
		// A fresh login starts unresumed; saveBytes sets the flag again once PASS succeeds.
		resumed = false;
		
		if (Log.getInstance().hasHandler()) {
			Log.getInstance().log(null, "Pop3ProtocolHandler.sendLoginRequest(): BEGIN");;
		}
		
		// Sequence 1 sends USER and 2 sends PASS; any other sequence leaves command and params
		// null.
		switch( client.sequence ) {
		
		case 1:
			params = new String[1];
			// Falls back to userId when userName has no text.
			params[0] = (StringUtils.hasText(mail.userName) ? mail.userName : mail.userId);
			command = commands[A_USER];
			client.lastError = A_USER;
			break;
		case 2:
			params = new String[1];
			params[0] = mail.getPassword();
			command = commands[A_PASS];
			client.lastError = A_PASS;
			break;
		}
		
		sendCommand(output, client, command, params);
		
		if (Log.getInstance().hasHandler()) {
			Log.getInstance().log(null, "Pop3ProtocolHandler.sendLoginRequest(): END");;
		}
	}
	
	/**
	 * Sends a special NOOP command, to keep alive session with remote
	 * host.
	 * 
	 * @param client
	 * @param output
	 */
	private void sendKeepAliveRequest(OutputStream output, ClientRequest client) {
		String[] params = null;
		String command = null;
		
		if (Log.getInstance().hasHandler()) {
			Log.getInstance().log(null, "Pop3ProtocolHandler.sendKeepAliveRequest(): BEGIN");;
		}
		
		command = commands[A_NOOP];
		// lastError holds the sent command's index, not an error.
		client.lastError = A_NOOP;
		sendCommand(output, client, command, params);
		if (Log.getInstance().hasHandler()) {
			Log.getInstance().log(null, "Pop3ProtocolHandler.sendKeepAliveRequest(): END");;
		}
	}
	

	
	/**
	 * Sends a fetch headers request to the server.
	 * 
	 * @param output
	 * @param client
	 */
	private void sendFetchHeadersRequest(OutputStream output, ClientRequest client) {

		String[] params = null;
		String command = null;
		
		
		if (Log.getInstance().hasHandler()) {
			Log.getInstance().log(null, "Pop3ProtocolHandler.sendFetchHeadersRequest(): BEGIN");;
		}
		
		Integer index;
		boolean localResume = false;
		
		// Sequence 0 is STAT, 1 UIDL, 2 LIST and 3 RETR or TOP; steps 1 to 3 need the server
		// message number in I_POP3_MAIL_INDEX_TO_FECTH, and without it the command stays null.
		switch( client.sequence ) {
		
		case 0:
			command = commands[A_STAT];
			client.lastError = A_STAT;
			break;
			
		case 2:
			this.resumed = false;
			params = new String[1];
			if( (index = (Integer)client.attributes.get("I_POP3_MAIL_INDEX_TO_FECTH")) != null) {
				params[0] = index.toString();
				command = commands[A_LIST];
				client.lastError = A_LIST;
			}
			break;
		case 1:
			this.resumed = false;
			params = new String[1];
			if( (index = (Integer)client.attributes.get("I_POP3_MAIL_INDEX_TO_FECTH")) != null) {
				params[0] = index.toString();
				command = commands[A_UIDL];
				client.lastError = A_UIDL;
			}
			break;
			
		case 3:
			this.resumed = false;
			params = new String[1];
			if( (index = (Integer)client.attributes.get("I_POP3_MAIL_INDEX_TO_FECTH")) != null) {
				params[0] = index.toString();
				// Types 3 and 14 download the full message for parsing into parts; all other types
				// only read its headers.
				localResume = client.typeCode == 3 || client.typeCode == 14;
				if( localResume) {
					command = commands[A_RETR];
					client.lastError = A_RETR;
				}
				else {
					command = commands[A_TOP];
					client.lastError = A_TOP;
				}
				
			}
			break;		
		}
		
		sendCommand(output, client, command, params);
		
		
		if (Log.getInstance().hasHandler()) {
			Log.getInstance().log(null, "Pop3ProtocolHandler.sendFetchHeadersRequest(): END");;
		}
	}
	

	
	
	/**
	 * Handles the response sent from the remote server.
	 * 
	 * @param response
	 *            - the buffer.
	 * @param clientRequest
	 *            - the request being served.
	 * 
	 * @param context
	 *            - the context of the request.
	 * 
	 * @return short
	 */
	public final short saveBytes(byte[] response, ClientRequest clientRequest, RequestContext context) {

		EmailClientRequest client = (EmailClientRequest)clientRequest;
		SyncManager manager = SyncManager.getInstance();
		AccountManager md = manager.getStore();
		
		AccountInfo account = md.findAccountByName(client.name);
		
		// A cancelled request gets no step logic and no context update; it is completed through
		// CommunicationManager only when it still has a payload.
		if( client.cancelled ) {
			if( client.payload != null ) {
				CommunicationManager.getInstance().completeRequest(client);
			}
			
			return 0;	
		}
		
		prepareRequest(account, (EmailClientRequest)clientRequest);
		
		// ISO-8859-1 maps each byte to one char, so character positions below match byte positions
		// in the reply.
		String content = StringUtils.decode(response, "ISO-8859-1");
		int typeCode = clientRequest.typeCode;
		
		switch( typeCode ) {
		case 0:
			
			// Step 0 needs only a positive reply, step 1 (USER) moves the context to status 32,
			// and step 2 (PASS) to status 33, which means logged in.
			switch( clientRequest.sequence ) {
		
			case 0:
				if (clientRequest.errorCode == 200 ) {
					PartFactory.setNextStep(clientRequest, (short) 1);
				}
				else {
					failRequest(50002, 201, clientRequest, context, true);
				}
				break;
				

			case 1:
				if (clientRequest.errorCode == 200 ) {
					context.status = 32;
					PartFactory.setNextStep(clientRequest, (short) 2);
				}
				else {
					failRequest(56002, 303, clientRequest, context, true);
				}
				break;

			case 2:
				if (clientRequest.errorCode == 200 ) {
					context.status = 33;
					PartFactory.completeRequest(clientRequest);
				}
				else {
					failRequest(56002, 303, clientRequest, context, true);
				}
				break;
			}
			
			// logged in, continue with the request that waited for the login
			if( context.status == 33 ) {
				this.resumed = true;
				clientRequest = context.getRequest(clientRequest.replyCode);
			}
			break;
			
		case 3:
		case 14:
			handleStatResponse(account, content, clientRequest, context);
			break;
			
		case 5:
		case 10:
			switch( clientRequest.sequence ) {
			case 0:
				if (clientRequest.errorCode == 200 ) {

					ClientConfig config = (ClientConfig) MailStore.getInstance().getOwner();

					// Reads the message count from a STAT reply; for "+OK 5 12345" end is 4, the
					// next space is at 5 and total is "5".
					int end = "+OK".length() + 1;
					int range = content.indexOf(' ', end);
					String total = content.substring(end, range);

					this.window.windowSize = (short) StringUtils.parseIntOr(total, 0);

					// With a fetch limit of 20 and 5 messages on the server, fetchable is 5 and
					// fetching starts at message 5, the newest.
					int fetchable = Math.min(config.mailFetchLimit, this.window.windowSize);
					
					if( fetchable > 0 && ( clientRequest.typeCode == 10 || 
							clientRequest.typeCode == 13 || clientRequest.typeCode == 5) ) {
						int localCount = SyncManager.getInstance().getIndexStore().countMessages(super.folderSide, super.folderIndex);
						Boolean mailboxEmpty = new Boolean(localCount == 0 ? true : false);
						
						clientRequest.attributes.put("B_POP3_MAILBOX_EMPTY", mailboxEmpty);
						clientRequest.attributes.put("I_POP3_MAIL_COUNT_TO_FETCH", new Integer(fetchable));
						clientRequest.attributes.put("I_POP3_MAIL_INDEX_TO_FECTH", new Integer(this.window.windowSize));
						
						prepareFetch(clientRequest);
						
						PartFactory.setNextStep(clientRequest, (short) 1);
					}
					else {
						// A STAT count of zero, or a limit of zero, marks that fetching should
						// stop before the request completes.
						if( fetchable == 0 ) {
							// nothing to fetch, stop pulling from server
							clientRequest.attributes.put("B_STOP_FETCHING", new Boolean(true));
						}
						finishFetch(account, clientRequest);
						PartFactory.completeRequest(clientRequest);
					}
				}
				else {
					int code = 50002;
					if( this.resumed) {
						code = 50043;
					}
					
					failRequest(code, 201, clientRequest, context, false);
				}
				break;
			case 1:
				handleIdResponse(account, clientRequest, content, context);
				break;
			case 2:
				handleSizeResponse(clientRequest, content, context);
				break;

			case 3:
				handleFetchResponse(account, clientRequest, context);
				break;
			}
			break;		
		
		case 12:
		case 13:
			switch( clientRequest.sequence ) {
			case 0:
				if (clientRequest.errorCode == 200 ) {

					ClientConfig config = (ClientConfig) MailStore.getInstance().getOwner();
					
					int fetchable = 0;
					
					// For older-mail requests the batch is the limit minus what was already
					// fetched; with limit 20, 30 to fetch and 25 fetched, fetchable is 5.
					Integer countToFetch = (Integer)clientRequest.attributes.get("I_MAIL_COUNT_TO_FETCH");
					Integer countReceived = (Integer)clientRequest.attributes.get("I_MAIL_COUNT_FETCHED");
					
					// get the ceiling
					fetchable = config.mailFetchLimit;
					if( countToFetch != null && countReceived != null ) {
						fetchable = Math.min(config.mailFetchLimit, countToFetch.intValue() - countReceived.intValue());
					}
					
					clientRequest.attributes.put("I_POP3_MAIL_COUNT_TO_FETCH", new Integer(fetchable));
					
					String uid = (String)clientRequest.attributes.get("S_BOTTOM_MAIL_ID");
					HeaderInfo header = SyncManager.getInstance().getIndexStore().findMessage(super.folderSide, super.folderIndex, uid);

					// header.from holds the bottom local message's server number, so fetching
					// continues just below it; a bottom message stored as 8 starts the walk at 7.
					clientRequest.attributes.put("I_POP3_MAIL_INDEX_TO_FECTH", new Integer(Integer.parseInt(header.from) - 1));
					prepareFetch(clientRequest);
					
					PartFactory.setNextStep(clientRequest, (short) 1);
				}
				else {

					int code = 50002;
					if( this.resumed) {
						code = 50043;
					}
					
					failRequest(code, 201, clientRequest, context, false);					
				}
				break;
			case 1:
				handleIdResponse(account, clientRequest, content, context);
				break;
			case 2:
				handleSizeResponse(clientRequest, content, context);
				break;

			case 3:
				handleFetchResponse(account, clientRequest, context);
				break;
			}

			break;	
			
		// The NOOP reply needs no handling beyond completion.
		case 37:
			PartFactory.completeRequest(clientRequest);
			break;
			
		// Type 38 looks at the newest server message only: STAT, then its UIDL, LIST and headers,
		// and it completes without failing when a step gets a negative reply.
		case 38:
			switch( clientRequest.sequence ) {
			case 0:
				if (clientRequest.errorCode == 200 ) {

					int end = "+OK".length() + 1;
					int range = content.indexOf(' ', end);
					
					String total = content.substring(end, range);
					
					short count = (short) StringUtils.parseIntOr(total, 0);
					
					if( count > 0 && ( clientRequest.typeCode == 38) ) {
						int localCount = SyncManager.getInstance().getIndexStore().countMessages(super.folderSide, super.folderIndex);
						clientRequest.attributes.put("B_POP3_MAILBOX_EMPTY", new Boolean(localCount == 0));
						clientRequest.attributes.put("I_POP3_MAIL_COUNT_TO_FETCH", new Integer(1));
						clientRequest.attributes.put("I_POP3_MAIL_INDEX_TO_FECTH", new Integer(count));
						PartFactory.setNextStep(clientRequest, (short) 1);
					}
					else {
						PartFactory.completeRequest(clientRequest);
					}
				}
				else {
					PartFactory.completeRequest(clientRequest);
				}
				break;
			case 1:
				if( clientRequest.errorCode == 200 ) {
					// Same parse as handleIdResponse: "+OK 3 abc\r\n" yields "abc", the last two
					// characters being the line end.
					String uidl = content.substring(content.indexOf(' ', "+OK".length() + 1) + 1, content.length() - 2);
					// only a message id the account does not know yet is fetched
					if( StringUtils.hasText(uidl) && !((email40.app.config.AccountInfo) account.getApplicationAccount()).hasItem(uidl) ) {
						((email40.app.config.AccountInfo) account.getApplicationAccount()).addItem(uidl);
						// An id added to the account here is one that handleIdResponse later skips
						// and removes from that list.
						clientRequest.attributes.put("S_POP3_MAIL_ID", uidl);
						PartFactory.setNextStep(clientRequest, (short) 2);
					}
					else {
						clientRequest.attributes.put("B_FETCH_COMPLETE", new Boolean(true));
						PartFactory.completeRequest(clientRequest);
					}
				}
				else {
					clientRequest.attributes.put("B_FETCH_COMPLETE", new Boolean(true));
					PartFactory.completeRequest(clientRequest);
				}
				break;
			case 2:
				if( clientRequest.errorCode == 200 ) {
					String total = content.substring(content.indexOf(' ', "+OK".length() + 1) + 1, content.length() - 2);
					clientRequest.attributes.put("L_MAIL_SIZE", new Long(Long.parseLong(total)));
					PartFactory.setNextStep(clientRequest, (short) 3);
				}
				else {
					clientRequest.attributes.put("B_FETCH_COMPLETE", new Boolean(true));
					PartFactory.completeRequest(clientRequest);
				}
				break;
			case 3:
				if( clientRequest.errorCode == 200 ) {
					// Step 3 of this type sent TOP, so only headers were read for this message.
					HeaderInfo header = resolveHeader(clientRequest);
					String keyName = header.keyName;
					email40.app.config.AccountInfo userConfig = (email40.app.config.AccountInfo) account.getApplicationAccount();
					userConfig.secure = true;
					userConfig.keyName = keyName;
					userConfig.active = false;
					EmailLogic.getInstance().onAccountChanged(clientRequest.name);
				}
				// Completes whether or not the header reply was positive.
				PartFactory.completeRequest(clientRequest);				
				break;
			}
			break;	
		}

		// Runs with the swapped request after a login finishes, otherwise with the request whose
		// reply was handled.
		updateContext(clientRequest, context);
		
		return 0;
	}
	

	/**
	 * Drives types 3 and 14, which fetch known local messages by id: STAT, then UIDL probes to
	 * find where the expected id sits on the server, then RETR, skipping LIST.
	 */
	private void handleStatResponse(AccountInfo account, String response, ClientRequest clientRequest, RequestContext context) {

		// first step the user asks what is the size of their inbox
		
		EmailClientRequest client = (EmailClientRequest)clientRequest;
		
		int range = -1;
		int end = -1;

		String total = null;
		
		switch( clientRequest.sequence ) {
	
		case 0:
			if (clientRequest.errorCode == 200 ) {

				end = "+OK".length() + 1;
				range = response.indexOf(' ', end);
				total = response.substring(end, range);
				this.window.windowSize = (short) StringUtils.parseIntOr(total, 0);
			
				// Budget of UIDL probes used at step 1 before the message is given up on.
				client.attributes.put("I_POP3_MAIL_COUNT_OPEN_RETRY", new Integer(50));
				
				// set initial fetch limit
				int limit = -1;
				
				// The first entry of parts is the id being fetched; type 14 removes each one once
				// done.
				String mailId = (String) client.parts.elementAt(0);
				client.attributes.put("S_POP3_MAIL_ID", mailId);

				HeaderInfo localHeader = SyncManager.getInstance().getIndexStore().findMessage(folderSide, folderIndex, mailId);

				int index = Integer.parseInt(localHeader.from);

				// Server numbers can shift down as messages are removed; a message stored as 9 on
				// a server now holding 7 is first probed at 7.
				limit = Math.min(this.window.windowSize, index);

				Integer indexToFetch = new Integer(limit);
				clientRequest.attributes.put("I_POP3_MAIL_INDEX_TO_FECTH", indexToFetch);

				PartFactory.setNextStep(clientRequest, (short) 1);
			}
			else {
				int code = 50002;
				if( this.resumed) {
					code = 50043;
				}
				
				failRequest(code, 201, clientRequest, context, false);
			}

			break;
			
		case 1:
			if (clientRequest.errorCode == 200 ) {

				end = "+OK".length() + 1;
				range = response.indexOf(' ', end);
				// Takes the id after the number, dropping the trailing line end.
				total = response.substring(range + 1, response.length() - 2);

				String checkerMailId = (String) clientRequest.attributes.get("S_POP3_MAIL_ID");
				// A matching id means the number is right, so the next step is RETR.
				if (checkerMailId.equals(total)) {

					PartFactory.setNextStep(clientRequest, (short) 3);
				}
				else {
					// An id found in client.attachments fails the fetch at once and marks the
					// local message junk.
					if (client.attachments.contains(total) ) {
						PartFactory.failRequest(50044, 201, 
								clientRequest , context, false );
						
						HeaderInfo mi = SyncManager.getInstance().getIndexStore().findMessage(folderSide, folderIndex, checkerMailId);

						if (mi != null) {
							mi.junk = true;
							SyncManager.getInstance().getIndexStore().syncFolder(folderSide);
						}
						
					}
					else {
						Integer from = (Integer) clientRequest.attributes.get("I_POP3_MAIL_INDEX_TO_FECTH");

						HeaderInfo mi = SyncManager.getInstance().getIndexStore().findMessage(folderSide, folderIndex, checkerMailId);
						
						int oldNumber = from.intValue();
						int index = oldNumber - 1;

						Integer failedRetry = (Integer) clientRequest.attributes.get("I_POP3_MAIL_COUNT_OPEN_RETRY");

						// Stops after the lowest number has been probed or the retries run out,
						// and marks the local message junk.
						if (index < 1 || failedRetry == null || failedRetry.intValue() <= 0) {
							PartFactory.failRequest(50044, 201, clientRequest, context, false);

							mi = SyncManager.getInstance().getIndexStore().findMessage(folderSide, folderIndex, checkerMailId);
							
							if (mi != null) {
								mi.junk = true;
								SyncManager.getInstance().getIndexStore().syncFolder(folderSide);
							}
						}
						else {
							// try the previous index on the server
							clientRequest.attributes.put("I_POP3_MAIL_COUNT_OPEN_RETRY", new Integer(failedRetry.intValue() - 1));

							// Saves the probed number as the message's new server number and stays
							// at step 1, so the next UIDL asks about the message one lower.
							mi.from = String.valueOf(index);
							clientRequest.attributes.put("I_POP3_MAIL_INDEX_TO_FECTH", new Integer(index));
						}
					}
				}

			}
			else {

				int code = 50002;
				if( this.resumed) {
					code = 50043;
				}
				
				failRequest(code, 201, clientRequest, context, true);				
			}
			
			break;
		case 3:

			if (clientRequest.errorCode == 200 ) {
				
				attachParts( account, clientRequest );
				
				// Type 14 moves on to the next id with a fresh retry budget and restarts the probe
				// at UIDL; type 3 handles a single message.
				if (clientRequest.typeCode == 14 ) {
					client.parts.removeElementAt(0);
					if(client.parts.size() > 0) {
						String nextId = (String) client.parts.elementAt(0);
						client.attributes.put("S_POP3_MAIL_ID", nextId);
						client.attributes.put("I_POP3_MAIL_COUNT_OPEN_RETRY", new Integer(50));
						HeaderInfo nextHeader = SyncManager.getInstance().getIndexStore().findMessage(folderSide, folderIndex, nextId);
						clientRequest.attributes.put("I_POP3_MAIL_INDEX_TO_FECTH", new Integer(Math.min(this.window.windowSize, Integer.parseInt(nextHeader.from))));
						PartFactory.setNextStep(clientRequest, (short) 1);
					}
					else {
						PartFactory.completeRequest(clientRequest);
					}
				}
				else {
					// we are done here !
					PartFactory.completeRequest(clientRequest);
				}

			}
			else {
				PartFactory.failRequest(50002, 201, 
						clientRequest , context, true );
			}
			
			break;
		}
	}
	
	/**
	 * Stores the size from a LIST reply and moves on to the fetch step; "+OK 3 2048\r\n" stores
	 * 2048.
	 */
	private void handleSizeResponse(ClientRequest clientRequest, String response, RequestContext context) {

		int end;
		int range;
		String total;
		if (clientRequest.errorCode == 200 ) {

			end = "+OK".length() + 1;
			range = response.indexOf(' ', end);
			total = response.substring(range + 1, response.length() - 2);
			
			final Long size = new Long(Long.parseLong(total));
			clientRequest.attributes.put("L_MAIL_SIZE", size);
			PartFactory.setNextStep(clientRequest, (short) 3);
		
		}
		else {
			PartFactory.failRequest(50002, 201, 
					clientRequest , context, false );
		}
	}

	/**
	 * Handles the UIDL response from remote host and moves on to fetch
	 * the message.
	 * 
	 * @param mail
	 * @param clientRequest
	 * @param response
	 * @param context
	 */
	private void handleIdResponse(AccountInfo mail, ClientRequest clientRequest, String response, RequestContext context) {

		int end;
		int range;
		String total;
		
		if (clientRequest.errorCode == 200 ) {

			end = "+OK".length() + 1;
			range = response.indexOf(' ', end);
			total = response.substring(range + 1, response.length() - 2);
			
			String uidl = total;

			email40.app.config.AccountInfo info = (email40.app.config.AccountInfo)mail.getApplicationAccount();
			
			HeaderInfo header = null;
			
			Boolean mailboxEmpty = (Boolean) clientRequest.attributes.get("B_POP3_MAILBOX_EMPTY");
			
			// For new-mail requests on a folder that already had messages, reaching an id that is
			// known locally means everything newer was fetched, so the run ends here.
			if( mailboxEmpty != null && mailboxEmpty.booleanValue() == false) {
				if( clientRequest.typeCode == 10 || 
						clientRequest.typeCode == 13) {
					if( (header = SyncManager.getInstance().getIndexStore().findMessage(folderSide, 
							folderIndex, uidl)) != null ) {
						// message is already known locally, stop here
						finishFetch(mail, clientRequest);
						clientRequest.attributes.put("B_FETCH_COMPLETE", new Boolean(true));
						PartFactory.completeRequest(clientRequest);
						return;
					}
				}
			}
			
			// Ids listed in the application account are skipped, not fetched. The step stays at
			// UIDL, the index moves down and the skipped id still counts against the fetch limit.
			if( info != null && info.hasItem(uidl) ) {
				Integer total_receive = (Integer)clientRequest.attributes.get("I_POP3_MAIL_COUNT_TO_FETCH");
				
				info.removeItem(uidl);
				
				// With 3 left to fetch at message 6, a skipped id leaves 2 and probes message 5
				// next; reaching zero or message 1 finishes the run.
				int records = total_receive.intValue() - 1;
				clientRequest.attributes.put("I_POP3_MAIL_COUNT_TO_FETCH", new Integer(records));

				Integer current = (Integer) clientRequest.attributes.get("I_POP3_MAIL_INDEX_TO_FECTH");

				if( records > 0 && current.intValue() > 1) {
					clientRequest.attributes.put("I_POP3_MAIL_INDEX_TO_FECTH", new Integer(current.intValue() - 1));

				}
				else {
					finishFetch(mail, clientRequest);
					clientRequest.attributes.put("B_FETCH_COMPLETE", new Boolean(true));
					PartFactory.completeRequest(clientRequest);					
				}
			}
			else {
				// An unknown id is recorded for saveMessage and the request goes on to LIST.
				clientRequest.attributes.put("S_POP3_MAIL_ID", uidl);
				PartFactory.setNextStep(clientRequest, (short) 2);
			}


		}
		else {
			PartFactory.failRequest(50002, 201, 
					clientRequest , context, false );
		}

	}


	/**
	 * Handles the response to a fetched message.
	 * 
	 * @param mail
	 * @param clientRequest
	 * @param context
	 */
	private void handleFetchResponse(AccountInfo mail, ClientRequest clientRequest, RequestContext context) {

		Integer limitObject = (Integer) clientRequest.attributes.get("I_POP3_MAIL_INDEX_TO_FECTH");

		if (clientRequest.errorCode == 200 ) {

			// if more needs to be download,continue on
			Integer total = (Integer) clientRequest.attributes.get("I_POP3_MAIL_COUNT_TO_FETCH");
			
			// The count drops by one per stored message, before saveMessage runs.
			int records = total.intValue() - 1;

			clientRequest.attributes.put("I_POP3_MAIL_COUNT_TO_FETCH", new Integer(records));

			
			// got the email, store it
			saveMessage(mail, clientRequest);

			int currentIndex = limitObject.intValue();

			// Ends when the batch is used up or message 1 was just fetched; only reaching message
			// 1 marks that the server has nothing older.
			if ((records <= 0 || currentIndex <= 1)) {
				// stop here!
				if( currentIndex == 1) {
					clientRequest.attributes.put("B_STOP_FETCHING", new Boolean(true));
				}
				finishFetch(mail, clientRequest);
				PartFactory.completeRequest(clientRequest);
				
			}
			else {
				// With 3 left at message 5, the next step asks for the UIDL of message 4.
				clientRequest.attributes.put("I_POP3_MAIL_INDEX_TO_FECTH", new Integer(currentIndex - 1));
				PartFactory.setNextStep(clientRequest, (short) 1);
			}
		}
		else {
			PartFactory.failRequest(50002, 201, 
					clientRequest , context, false );
		}
	}

	/**
	 * Stores the parts parsed from the fetched message.
	 */
	private void attachParts(AccountInfo info, ClientRequest clientRequest) {

		// Uses the parts that readBytes produced from the RETR reply and the inherited folder and
		// window fields.
		SyncManager sm = SyncManager.getInstance();
		
		AttachmentCache cache = sm.getSyncState();
		FolderManager store = sm.getIndexStore();
		EmailClientRequest client = (EmailClientRequest) clientRequest;
		
		HeaderInfo localHeader = null;
		PagedBody localPage = null;

		String key = getMailId(client);
		localHeader = store.findMessage(folderSide, folderIndex, key);
		
		// The page is looked up under folder side, index 0, the mail id and the window key.
		localPage = (PagedBody)cache.fetchItem(folderSide, 0, key, this.window.windowKey);
		localPage.attached = true;
		
		// events is cleared so the same parts are not attached twice.
		Vector v = client.events;
		client.events = null;
		
		// An empty body gets a single-space page.
		if( localPage.getTotalLength() == 0 ) {
			localPage.addContentPage2(info.sessionId, " ", true, 1);
		}

		
		// Each part is cached and flagged on the local header by its title, and the header is
		// marked flagged only when there is at least one part.
		for (int i = 0; i < v.size(); i++ ) {
			localHeader.flagged = true;
			
			FileInfo part = (FileInfo)v.elementAt(i);
			
			cache.addItem(folderSide, part);
			
			localHeader.setFlag(part.title, (short) 1); 					
		}
	}
	
	
	/**
	 * Returns the POP3 mail id of the request.
	 * 
	 * @param client
	 */
	protected final String getMailId(EmailClientRequest client) {
		String key = null;
		Object temp = client.attributes.get("S_POP3_MAIL_ID");
		// Any value other than a String, including a missing one, throws.
		if (temp instanceof String)
			key = (String) temp;
		else
			throw new IllegalStateException("not able to build the EmailId, missing Received header");
		return key;
	}
	
	/**
	 * Returns the server index of the mail as a string.
	 * 
	 * @param client
	 */
	protected final String getMailUri(EmailClientRequest client) {
		String uri = null;
		// Like getMailId, the attribute must be an Integer or this throws.
		Object temp = client.attributes.get("I_POP3_MAIL_INDEX_TO_FECTH" );
		if (temp instanceof Integer)
			uri = ((Integer)temp).toString();
		else
			throw new IllegalStateException("not able to build the Email URI, missing email index");

		return uri;
	}
	
	
	
	
	
	/**
	 * Marks the request as failed.
	 * 
	 * @param aClientRequest
	 * @param aRequestContext
	 * 
	 * @return short
	 */
	public final short save(ClientRequest aClientRequest, RequestContext aRequestContext) {
		// The request is failed with status 201, and the retries field carries code 50002.
		aClientRequest.status = 201;
		aClientRequest.retries = 50002;

		updateContext(aClientRequest, aRequestContext);

		return 1;
	}

	public final short findId(ClientRequest request, RequestContext context) {
		PartFactory.finishRequest(request, context);
		return 0;
	}

	/**
	 * Sends a keep-alive request after a completed login.
	 * 
	 * @param context
	 * @return
	 */
	public final short allocate(RequestContext context) {
		// Dispatches one keep-alive only when logged in and no more than 600000 ms, ten minutes,
		// after BaseController's start time.
		long shiftTime = System.currentTimeMillis() - BaseController.getStartTime();
		/* only within the first ten minutes after start */
		if (context.status == 33 && (shiftTime <= 600000L)) {
			String key = SyncManager.getInstance().getAccountName();
			AccountInfo mail = SyncManager.getInstance().getStore().findAccountByName(key);

			if( mail != null ) {
				AccountDescriptor account = (AccountDescriptor)MailStore.getInstance().findItemById(mail.providerId);
				if( account != null && account.autoSync ) {
					String name = SyncManager.getInstance().getAccountName();
					// Type 37 is the keep-alive that exportMessage sends as NOOP and saveBytes
					// completes on reply.
					ClientRequest request = MailOperationBase.newTask(name, (short) 37,
							(short) 0, (short) 0, (short) 6);
					request.verbose = false;
					request.keepAlive = false;
					request.dispatch();				
				}
			}
			
		}

		return 0;
	}

	/**
	 * Returns the request to send next, logging in first when needed.
	 * 
	 * @param aClientRequest
	 * @param context
	 */
	public final ClientRequest load(ClientRequest aClientRequest, RequestContext context) {
		ClientRequest orginalRequest = null;
		ClientRequest loginRequest = null;

		// A request parked earlier under the same replyCode means a login is already under way for
		// it.
		ClientRequest lastRequest = context.getRequest(aClientRequest.replyCode);

		AccountInfo account = null;
		// New-mail requests of types 10 and 38 with nothing parked reset the context once the
		// account's first fetch is done.
		if( lastRequest == null && 
				(aClientRequest.typeCode == 10 || 
						aClientRequest.typeCode == 38 )) {
			account = SyncManager.getInstance().getStore().findAccountByName(aClientRequest.name);
			
			if( account != null && account.isFirstFetchDone ) {
				context.reset();
			}
		}
		
		// While not logged in, any non-login request is parked and a login request built from it
		// is sent instead, starting at the step that matches the context status.
		if (context.status != 33 ) {
			if( aClientRequest.typeCode != 0 ) {

				loginRequest = aClientRequest.createRetry(null, (short) 0, null);
				setRequestType(loginRequest, context);

				context.setRequest(aClientRequest, aClientRequest.replyCode);

				orginalRequest = loginRequest;
			}
			else {
				orginalRequest = aClientRequest;
				setRequestType(orginalRequest, context);
			}
		}
		else if( aClientRequest.typeCode == 0 ) {
			// pick up saved request as original and dont set requestType
			orginalRequest= context.getRequest(aClientRequest.replyCode);
		}
		else {
			// Already logged in, so the request is sent unchanged.
			orginalRequest= aClientRequest;
		}

		return orginalRequest;
	}

	/**
	 * Sets the login step that matches the state of the context.
	 * 
	 * @param aClientRequest
	 * @param aRequestContext
	 */
	private static void setRequestType(ClientRequest aClientRequest, RequestContext aRequestContext) {

		// Status 1 resumes the login at step 0, 2 at USER and 32 at PASS; any other status leaves
		// the sequence as it was.
		if (aRequestContext.status == 1) {
			aClientRequest.sequence = 0;
		} else if (aRequestContext.status == 2) {
			aClientRequest.sequence = 1;
		}
		else if (aRequestContext.status == 32) {
			aClientRequest.sequence = 2;
		}

	}

	public final boolean isOpen() {
		return false;
	}

	/**
	 * Read only.
	 */
	public final boolean isReadOnly() {
		return true;
	}

	/**
	 * Reads the server response for the last command.
	 * 
	 * @param input
	 * @param maxSize
	 * @param clientRequest
	 * 
	 * @return byte[]
	 * @throws IOException
	 */
	public final byte[] readBytes(InputStream input, long maxSize, ClientRequest clientRequest) throws IOException {

		EmailClientRequest emailRequest = (EmailClientRequest)clientRequest;
		
		byte[] bytes = null;
		String content = null;

		boolean flag = false;

		// Reads only the status line first; for RETR and TOP the rest of the reply is read below,
		// from the same stream.
		bytes = PartFactory.readLine(input);

		content = StringUtils.decode(bytes, "ISO-8859-1");
		// Only a line beginning with "+OK" counts as success; otherwise errorCode becomes 201 and
		// the line is kept as the message.
		flag = (content != null && content.startsWith("+OK")) ? true : false;
		if ( flag ) {
			clientRequest.errorCode = 200;

			switch( clientRequest.lastError) {
					
			case A_RETR:
				try {
					
					// The whole RETR reply is parsed here, and the resulting parts are left in
					// events for attachParts.
					MimeParser parser = new MimeParser(clientRequest.name, clientRequest.channel, 
							getMailId(emailRequest), ((EmailClientRequest) clientRequest).title);
					
					parser.parse(input, (short) 6);
					
					emailRequest.events = parser.getPartInfos();
				}
				catch( Exception aException) {
					// Any parser failure becomes an IOException.
					throw new IOException("MimeParserDecoder : read() - Fatal Error: "+ aException);
				}
				break;
				
			case A_TOP:
				// Read headers from stream
				
				boolean endOfHeaders = false;
				boolean endOfData = false;

				ByteArrayOutputStream out = new ByteArrayOutputStream();

				sawEndOfData = false;
				
				// Lines are read until the blank line that ends the headers or the lone "." that
				// ends the reply, whichever comes first.
				while (endOfHeaders == false && endOfData == false) {

					byte[] line = PartFactory.readLine(input);

					if (line != null) {
						if (line.length == 3 && line[0] == '.' && line[1] == '\r' && line[2] == '\n') {
							endOfData = true;
							sawEndOfData = true;
						} 
						else if (line.length == 2 && line[0] == '\r' && line[1] == '\n') {
							endOfHeaders = true;
						}
						// Terminating lines are kept in the buffer as well before the headers are
						// parsed.
						out.write(line, 0, line.length);
					}
				}
				// check if we have headers
				byte[] headerBytes = out.toByteArray();
				HeaderTable table = new HeaderTable();
				table.parseHeaders(headerBytes, 0);
				
				// A reply that reached the lone "." is complete even if no blank line was seen.
				if( sawEndOfData) {
					table.markComplete();
				}
				
				if( table.isComplete() ) {
					emailRequest.headers = table.getHeaders(); 
					
					// If reading stopped at the blank line, the body lines the server still sends
					// are drained so they are not read as the next reply.
					if( clientRequest.lastError == A_TOP && sawEndOfData == false) {
						// read the remaining bytes and drop them
						PartFactory.drainStream(input);
					}
				}
				else {
					throw new IOException("[BAD] somehow headers coudln't be read from server!");
				}
				break;
			}
		}
		else {
			// A negative reply keeps its text so it can be reported.
			clientRequest.errorCode = 201;
			clientRequest.message = content;
		}

		return bytes;
	}

	/**
	 * count, sizeOf, getHeaders, remove and exists return fixed answers or do nothing.
	 */
	public final int count() {
		return 0;
	}

	/**
	 * Renders an item as its extraKey.
	 */
	public final String render(AbstractItem info, ClientRequest clientRequest) {
		return info.extraKey;
	}

	public final int sizeOf(ClientRequest clientRequest) {
		return -1;
	}

	public final Hashtable getHeaders(ClientRequest clientRequest) {
		return null;
	}

	public final void remove(ClientRequest clientRequest) {

	}

	public final boolean exists(String id) {
		return false;
	}

	public final short nextId() {
		return (short)6;
	}

}
