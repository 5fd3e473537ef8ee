/*
 * Handles mail jobs through a lazily created singleton built on MailOperationBase. reset maps the
 * codes that requests are created with to the codes sent to the session, and the request-building
 * methods look codes up in that table. handleEvent routes replies: finished type-200 replies
 * complete their task, some other types are reposted as notifications, and whatever is still
 * marked for retry goes on to EmailLogic.dispatchEvent. Several operations return a constant or
 * hand off to the base class, while fetchPartial and deleteMessages do most of their work against
 * the folder index.
 */
package email40.app.jobs;

import email40.app.account3.MailStore;
import email40.app.account3.AccountInfo;
import email40.app.account3.AttachmentCache;
import email40.app.account3.FolderInfo;
import email40.app.account3.FolderManager;
import email40.app.account3.HeaderInfo;
import email40.app.account3.PagedBody;
import email40.app.account3.SyncManager;
import email40.app.cache.CacheCursor;
import email40.app.comm2.CommunicationManager;
import email40.app.config.ClientConfig;
import email40.app.message.Envelope;
import email40.app.message.c;
import email40.app.html.EmailLogic;
import email40.app.html.MailOperationBase;
import email40.app.html.BaseController;
import email40.app.html.TaskScheduler;
import email40.app.request.ClientRequest;
import email40.app.request2.BodyClientRequest;
import email40.app.request2.EmailClientRequest;
import email40.app.contacts.ShortIndex;

import java.util.Vector;

public final class JobManager extends MailOperationBase {
	private static JobManager instance = null;

	/**
	 * Synchronized, and reset runs before the instance is published, so every caller gets a filled
	 * request code table.
	 */
	public static synchronized JobManager getInstance() {
		if (instance == null) {
			JobManager manager = new JobManager();
			manager.reset();
			instance = manager;
		}
		return instance;
	}

	private JobManager() {
		defaultType = 6;
	}

	/**
	 * The two arrays pair up index by index and must stay the same length: code 10 maps to 3 and
	 * code 3 maps to 7, which setSeenState and fetchPartial read through requestFactory.
	 */
	protected final void reset() {
		super.reset();
		short[] mailConstants = { 5, 2, 10, 21, 12, 13, 1, 14, 18, 19, 4, 6, 3, 15 };
		short[] sessionConstants = { 1, 2, 3, 20, 4, 5, 10, 7, 1, 13, 11, 16, 7, 14 };
		requestFactory = new ShortIndex();
		for (int i = 0; i < mailConstants.length; i++) {
			requestFactory.put(mailConstants[i], sessionConstants[i]);
		}
	}

	/**
	 * Type code 1 gets 7; all other codes use the base rule.
	 */
	protected final short getDefaultType(EmailClientRequest request) {
		if (request.typeCode == 1) {
			return 7;
		}
		return super.getDefaultType(request);
	}

	/**
	 * retry starts at 1, and the event goes on to EmailLogic.dispatchEvent unless a branch clears
	 * it. Payloads that are not EmailClientRequest, and cancelled requests, are dropped with no
	 * effect.
	 */
	public final void handleEvent(Envelope event) {
		int retry = 1;

		if (event.payload == null || !(event.payload instanceof EmailClientRequest)) {
			return;
		}
		EmailClientRequest request = (EmailClientRequest) event.payload;
		if (request.cancelled) {
			return;
		}
	
		AccountInfo account = SyncManager.getInstance().getStore().findAccountByName(request.name);
		// For type 200, typeCode 3 with replyCode 15 gets status 200 and is not passed on, while
		// typeCode 1 is moved and marked finished but still passed on.
		if (event.type == 200) {
			switch (request.typeCode) {
			case 1:
				super.moveToFolder(request.name, request.kind, (String) request.parts.elementAt(0));
				request.attributes.put("B_FINISHED", new Boolean(true));
				break;
			// Copies the password into the masked field, then falls through to completion like
			// codes 2, 10, 12, 13 and 21.
			case 5:
				account.setMaskedPassword(account.getPassword());
				EmailLogic.getInstance();
				// falls through
			case 2:
			case 10:
			case 12:
			case 13:
			case 21:
				// Passed on only when completeTask reports false.
				retry = completeTask(request) ? 0 : 1;
				break;
			case 3:
				if (request.replyCode == 15) {
					retry = 0;
				}
				break;
			default:
				break;
			}
			request.status = 200;
		} else if (event.type != 103 && event.type != 104 && event.type != 105) {
			if (event.type == 405) {
				MailOperationBase.finishSend((ClientRequest) request);
			} else if (event.type != 406) {
				// For code 21 the account is updated before the event type is examined.
				if (request.typeCode == 21) {
					EmailLogic.getInstance();
					EmailLogic.getInstance().updateAccount(account, false);
				}
				// Type 201 marks the request finished and is passed on only when confirmed; any
				// other type is reposted as a new notification instead.
				if (event.type == 201) {
					request.attributes.put("B_FINISHED", new Boolean(true));
					retry = request.confirmed ? 1 : 0;
				} else {
					Envelope notification = Envelope.ofFullValue(-1, event.type, event.count, event.payload, event.flags);
					c.getInstance().postEvent(notification);
					retry = 0;
				}
			}
		} else if (!MailStore.getInstance().getListener().isEnabled()) {
			retry = 0;
		}
		if (retry != 0) {
			EmailLogic.getInstance();
			EmailLogic.dispatchEvent(event);
		}
	}

	/**
	 * Ignores its arguments and only closes communication session 6.
	 */
	public final void requestOlder(String accountName, short folderId) {
		CommunicationManager.getInstance().closeSession(6);
	}

	public final Object requestRefresh(String accountName, short folderId) {
		FolderManager folders = SyncManager.getInstance().getIndexStore();
		AccountInfo account = SyncManager.getInstance().getStore().findAccountByName(accountName);
		// For an unverified account, the folder's messages are cleared and its default folders
		// rebuilt before the base refresh.
		if (!account.isVerified) {
			folders.clearMessages(folderId);
			folders.initDefaultFolders(folderId);
		}
		return super.requestRefresh(accountName, folderId);
	}

	/**
	 * Always returns null and makes no request.
	 */
	public final Object fetchMailById(String accountName, String folderName, short folderId) {
		return null;
	}

	/**
	 * Returns a timestamp tag when a body request is dispatched, otherwise null. A body whose
	 * expected length is over 5242880 is refused with a 471 event, and a page already present is
	 * answered at once with a 200 event that carries an empty request.
	 */
	public final Object fetchPartial(String accountName, String folderName, String uid, int partNumber, short folderId) {
		Envelope notify;

		AttachmentCache cache = SyncManager.getInstance().getSyncState();
		PagedBody partial = (PagedBody) cache.fetchItem(folderId, 0, uid, folderName);
		if (partial != null && partial.expectedLength > 5242880L) {
			Envelope event = Envelope.ofValue(471, 201, uid);
			c.getInstance().postEvent(event);
			return null;
		}
		if (partial == null || !partial.hasPage(partNumber)) {
			// No request is made when MailOperationBase.hasStorageSpace reports true.
			if (MailOperationBase.hasStorageSpace(folderName, uid, folderId)) {
				return null;
			}
			FolderManager folders = SyncManager.getInstance().getIndexStore();
			int folderIndex = folders.indexOfFolder(folderId, folderName);
			Long timestamp = new Long(System.currentTimeMillis());
			BodyClientRequest request = createBodyRequest(accountName, (short) 3, requestFactory.get((short) 3), folderId);
			request.parts = new Vector();
			request.parts.addElement(uid);
			Object target = null;
			boolean found = folders.findMessage(folderId, folderIndex, uid) != null;
			CacheCursor cursor;
			// The cursor's boolean argument is true only when the folder is loaded and holds the
			// uid.
			if (folders.isFolderLoaded(folderId, folderIndex) && found) {
				cursor = folders.getMessageCursor(folderId, folderIndex, true);
			} else {
				cursor = folders.getMessageCursor(folderId, folderIndex, false);
			}
			if (cursor != null) {
				request.followingUids = new Vector();
				// uids after the requested one are collected as follow-ups
				boolean passed = false;
				boolean reached = !cursor.hasNext();
				// With cursor ids a, b, c, d and uid b, followingUids gets c and d.
				while (!reached) {
					HeaderInfo current = (HeaderInfo) cursor.current();
					if (current != null && passed) {
						request.followingUids.addElement(current.id);
					}
					if (current != null && current.id.equals(uid)) {
						passed = true;
					}
					reached = cursor.moveNext() == null;
				}
			}
			// Resumes from the stored offset of the requested page, or from 0 when nothing is
			// cached.
			int existing = partial == null ? 0 : partial.getPageOffset(partNumber);
			request.title = folderName;
			request.count = existing;
			request.typeCode = 3;
			request.payload = timestamp;
			request.dispatch();
			return timestamp;
		}
		notify = Envelope.ofValue(200, 3, new EmailClientRequest());
		c.getInstance().postEvent(notify);
		return null;
	}

	public final Object moveMessage(String accountName, String fromFolder, String toFolder, short folderId) {
		return super.moveMessage(accountName, fromFolder, toFolder, folderId);
	}

	/**
	 * A null uid array counts as empty. Each uid found in the index and removed is also dropped
	 * from the application account, and in a visible folder it records flag change 3.
	 */
	public final Object deleteMessages(String accountName, String folderName, String[] uids, short folderId) {
		Object result = null;
		FolderManager folders = SyncManager.getInstance().getIndexStore();
		int folderIndex = folders.indexOfFolder(folderId, folderName);
		FolderInfo target = folders.getFolderAt(folderId, folderIndex);
		int count = uids == null ? 0 : uids.length;
		AccountInfo account = SyncManager.getInstance().getStore().findAccountByName(accountName);
		email40.app.config.AccountInfo mailStore = (email40.app.config.AccountInfo) account.getApplicationAccount();
		if (target != null) {
			int i = 0;
			while (i < count) {
				HeaderInfo header;
				String uid = uids[i];
				header = folders.findMessage(folderId, folderIndex, uid);
				if (header != null) {
					if (removeMessage(folderName, uid, folderId)) {
						mailStore.removeItem(header.id);
						if (target.visible) {
							BaseController.activeController.addField(accountName, uid, (short) 1, (short) 3);
						}
					}
				}
				i++;
			}
			// When a visible folder that is not reported empty counts no messages, a new fetch is
			// requested and its result returned; otherwise null is returned.
			if (target.visible && !folders.isFolderEmpty(folderId, folderIndex) && folders.countMessages(folderId, folderIndex) <= 0) {
				result = EmailLogic.getInstance().requestWithFlag(accountName, folderName, folderId, false);
			}
		}
		return result;
	}

	/**
	 * Dispatches only for the folder at index 0, returning a timestamp then and null otherwise.
	 * With pageSize 20 and fetchIncrement 10, a folder that is not loaded fetches 30.
	 */
	public final Object setSeenState(String accountName, String folderName, short folderId, boolean syncFlag) {
		Long timestamp = null;
		EmailClientRequest request = createRequest(accountName, (short) 10, requestFactory.get((short) 10), folderId);
		FolderManager folders = SyncManager.getInstance().getIndexStore();
		int folderIndex = folders.indexOfFolder(folderId, folderName);
		ClientConfig settings = (ClientConfig) MailStore.getInstance().getOwner();
		request.title = folderName;
		request.payload = null;
		int fetchSize = settings.pageSize;
		if (folderIndex == 0) {
			timestamp = new Long(System.currentTimeMillis());
			if (!folders.isFolderLoaded(folderId, folderIndex)) {
				fetchSize += settings.fetchIncrement;
			}
			MailOperationBase.applyFetchCount(request, true, fetchSize);
			request.dispatch();
		}
		return timestamp;
	}

	/**
	 * Unknown uids are ignored. Flag change 5 is recorded for seen and 6 for unseen; the counter
	 * moves only when the seen state changes, and gets true when the header is now unseen. Always returns null.
	 */
	public final Object markSeen(String accountName, String folderName, String uid, short folderId, boolean syncFlag, boolean updateImmediately) {
		FolderManager folders = SyncManager.getInstance().getIndexStore();
		short sessionId = folderId;
		int folderIndex = folders.indexOfFolder(sessionId, folderName);
		HeaderInfo header = folders.findMessage(sessionId, folderIndex, uid);
		if (header != null) {
			short oldState = header.readState;
			if (syncFlag) {
				header.readState = 1;
			} else {
				header.readState = 0;
			}
			if (header.readState == 1) {
				BaseController.activeController.addField(accountName, header.id, (short) 1, (short) 5);
			} else {
				BaseController.activeController.addField(accountName, header.id, (short) 1, (short) 6);
			}
			if ((oldState == 0) != (header.readState == 0)) {
				MailOperationBase.updateCounter(folderId, folderIndex, header.readState == 0);
			}
		}
		return null;
	}

	public final void setFollowUp(String accountName, String uid, String messageId, short commandId, short commandState, short followUpState) {
		// a POP3 server keeps no flags: the change is told and counted on the phone alone
		MailOperationBase.followUp(accountName, uid, messageId, commandId, commandState, followUpState);
	}

	/**
	 * Runs only when a folder exists at index 0; the request is queued on TaskScheduler rather
	 * than dispatched, and is tagged with the returned timestamp.
	 */
	public final Object skip(String accountName, short folderId) {
		Long timestamp = null;
		EmailClientRequest request = createRequest(accountName, (short) 38, requestFactory.get((short) 38), folderId);
		FolderManager folders = SyncManager.getInstance().getIndexStore();
		FolderInfo target = folders.getFolderAt(folderId, 0);
		if (target != null) {
			timestamp = new Long(System.currentTimeMillis());
			request.title = target.name;
			request.payload = timestamp;
			TaskScheduler.getInstance().enqueue(request);
		}
		return timestamp;
	}

	/**
	 * Not supported here: applyEntry returns false, and moveMessages and createEntry return null.
	 */
	public final boolean applyEntry(AccountInfo account, boolean flag, short sessionId, short convId) {
		return false;
	}

	public final Object moveMessages(String accountName, short sessionId, String sourceFolder, String[] uids, String targetFolder) {
		return null;
	}

	public final boolean moveToFolder(String accountName, short sessionId, String folderName) {
		return super.moveToFolder(accountName, sessionId, folderName);
	}

	public final Object notifyRead(String accountName, String uid, short folderId, boolean folderTypeRead) {
		return super.notifyRead(accountName, uid, folderId, folderTypeRead);
	}

	public final Object notifyUnread(String accountName, String uid, short folderId, boolean markUnread) {
		return super.notifyUnread(accountName, uid, folderId, markUnread);
	}

	public final Object createEntry(String accountName, short sessionId, String target, String source, String title, String content, boolean enabled, boolean notify) {
		return null;
	}

	public final Object removeAccount(String accountName) {
		return super.removeAccount(accountName);
	}

	public final Object syncFolder(String accountName, String folderName, Object data) {
		return super.syncFolder(accountName, folderName, data);
	}
}
