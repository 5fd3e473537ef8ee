package email40.app.jobs;

import email40.app.account3.MailStore;
import email40.app.account.Settings;
import email40.app.core.Account;
import email40.app.core.AppContext;
import email40.app.account3.AttachmentCache;
import email40.app.account3.FolderInfo;
import email40.app.account3.FolderManager;
import email40.app.account3.HeaderInfo;
import email40.app.account3.PagedBody;
import email40.app.account3.SyncManager;
import email40.app.data.Cursor;
import email40.app.message.Envelope;
import email40.app.message.NavigationController;
import email40.app.html.EmailLogic;
import email40.app.logic.FlagTracker;
import email40.app.html.MailOperationBase;
import email40.app.logic.RequestQueue;
import email40.app.requests.BodyRequest;
import email40.app.requests.MailRequest;
import email40.app.session.SessionManager;
import email40.app.tasks.Task;
import email40.app.contacts.ShortIndex;

import java.util.Vector;

/**
 * Singleton operation handler; a new instance starts with default type 6, and the request table is
 * filled by reset().
 */
public final class JobManager extends MailOperationBase {
	private static JobManager instance = null;

	/**
	 * reset() runs before the instance is published, so no caller sees a manager without its
	 * request table; synchronized so only one instance is created.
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

	protected final void reset() {
		super.reset();
		// Both arrays are paired by index: mailConstants[i] maps to sessionConstants[i]. They must
		// stay the same length (14), or the loop reads past the end of the second one. The keys
		// are distinct; the values may repeat.
		short[] mailConstants = { 5, 2, 10, 21, 12, 13, 1, 14, 18, 19, 4, 6, 3, 15 };
		short[] sessionConstants = { 1, 2, 3, 20, 4, 5, 10, 7, 1, 13, 11, 16, 7, 14 };
		requestFactory = new ShortIndex();
		for (int i = 0; i < mailConstants.length; i++) {
			requestFactory.put(mailConstants[i], sessionConstants[i]);
		}
	}

	/**
	 * Request type 1 maps to 7 here; every other type is left to the base class.
	 */
	protected final short typeFor(MailRequest request) {
		if (request.type == 1) {
			return 7;
		}
		return super.typeFor(request);
	}

	/**
	 * Handles only events whose payload is a MailRequest that is not cancelled. retry starts at 1,
	 * so the event is forwarded to EmailLogic unless a branch clears it.
	 */
	public final void handleEvent(Envelope event) {
		int retry = 1;

		if (event.payload == null || !(event.payload instanceof MailRequest)) {
			return;
		}
		MailRequest request = (MailRequest) event.payload;
		if (request.cancelled) {
			return;
		}
	
		Account account = SyncManager.getInstance().getAccounts().find(request.accountName);
		if (event.status == 200) {
			switch (request.type) {
			case 1:
				// Only the first uid is used, so uids must hold at least one element.
				super.moveToFolder(request.accountName, request.folderId, (String) request.uids.elementAt(0));
				request.properties.put("B_FINISHED", new Boolean(true));
				break;
			// Type 5 updates the account, then falls through into the retry decision it shares
			// with types 2, 10, 12, 13 and 21.
			case 5:
				account.setStatus(account.getStatus());
				EmailLogic.getInstance();
				// falls through
			case 2:
			case 10:
			case 12:
			case 13:
			case 21:
				// These types are forwarded only when needsRetry reports false.
				retry = needsRetry(request) ? 0 : 1;
				break;
			case 3:
				// Type 3 is not forwarded when its reason is 15.
				if (request.reason == 15) {
					retry = 0;
				}
				break;
			default:
				break;
			}
			request.status = 200;
		} else if (event.status != 103 && event.status != 104 && event.status != 105) {
			if (event.status == 405) {
				// Relies on the request also being a Task. Status 405 still leaves retry at 1, and
				// status 406 does nothing here but forward.
				MailOperationBase.finishSend((Task) request);
			} else if (event.status != 406) {
				if (request.type == 21) {
					EmailLogic.getInstance();
					EmailLogic.updateAccount(account, false);
				}
				if (event.status == 201) {
					request.properties.put("B_FINISHED", new Boolean(true));
					// Status 201 is forwarded only when the request asked to report finishing.
					retry = request.reportFinished ? 1 : 0;
				} else {
					// Other failures are posted with id -1, keeping the original status, detail,
					// payload and extra, and are not forwarded.
					Envelope notification = Envelope.ofFullValue(-1, event.status, event.detail, event.payload, event.extra);
					NavigationController.getInstance().postEvent(notification);
					retry = 0;
				}
			}
		} else if (!AppContext.getInstance().getNetwork().isConnected()) {
			// Statuses 103 to 105 are forwarded only while the network is connected.
			retry = 0;
		}
		if (retry != 0) {
			EmailLogic.getInstance();
			EmailLogic.forwardEvent(event);
		}
	}

	/**
	 * Ignores both arguments and only closes session 6.
	 */
	public final void requestOlder(String accountName, short folderId) {
		SessionManager.getInstance().closeSession(6);
	}

	public final Object requestRefresh(String accountName, short folderId) {
		FolderManager folders = SyncManager.getInstance().getFolderManager();
		Account account = SyncManager.getInstance().getAccounts().find(accountName);
		// For non-local accounts, cached headers and sync state are dropped first, so the base
		// refresh starts from an empty folder.
		if (!account.local) {
			folders.clearHeaders(folderId);
			folders.resetSync(folderId);
		}
		return super.requestRefresh(accountName, folderId);
	}

	public final Object fetchMailById(String accountName, String folderName, short folderId) {
		return null;
	}

	/**
	 * Returns the timestamp of the submitted body request, or null when nothing was submitted.
	 */
	public final Object fetchPartial(String accountName, String folderName, String uid, int partNumber, short folderId) {
		Envelope notify;

		AttachmentCache cache = SyncManager.getInstance().getAttachmentCache();
		PagedBody partial = (PagedBody) cache.find(folderId, 0, uid, folderName);
		// 5242880 bytes is 5 * 1024 * 1024 (5 MiB). Larger bodies are not fetched; event 471 with
		// status 201 is posted instead.
		if (partial != null && partial.size > 5242880L) {
			Envelope event = Envelope.ofValue(471, 201, uid);
			NavigationController.getInstance().postEvent(event);
			return null;
		}
		if (partial == null || !partial.hasPart(partNumber)) {
			// When hasStorageSpace returns true, no request is made.
			if (MailOperationBase.hasStorageSpace(folderName, uid, folderId)) {
				return null;
			}
			FolderManager folders = SyncManager.getInstance().getFolderManager();
			int folderIndex = folders.indexOf(folderId, folderName);
			Long timestamp = new Long(System.currentTimeMillis());
			// By the table in reset(), type 3 is paired with 7.
			BodyRequest request = newBodyRequest(accountName, (short) 3, requestFactory.get((short) 3), folderId);
			request.uids = new Vector();
			request.uids.addElement(uid);
			Object target = null;
			boolean found = folders.contains(folderId, folderIndex, uid);
			Cursor cursor;
			// getHeaderCursor gets true only for a folder that is not partial and already contains
			// the uid.
			if (!folders.isPartial(folderId, folderIndex) && found) {
				cursor = folders.getHeaderCursor(folderId, folderIndex, true);
			} else {
				cursor = folders.getHeaderCursor(folderId, folderIndex, false);
			}
			if (cursor != null) {
				request.followingUids = new Vector();
				// uids after the requested one are collected as follow-ups
				boolean passed = false;
				// An empty cursor skips the scan and leaves followingUids empty.
				boolean reached = !cursor.hasElements();
				while (!reached) {
					HeaderInfo current = (HeaderInfo) cursor.current();
					// Only uids after the requested one are kept. For headers a, b, c, d and uid
					// b, followingUids becomes c, d.
					if (current != null && passed) {
						request.followingUids.addElement(current.uid);
					}
					if (current.uid.equals(uid)) {
						passed = true;
					}
					reached = cursor.next() == null;
				}
			}
			// Resumes from the offset already cached for this part; starts at 0 when nothing is
			// cached.
			int existing = partial == null ? 0 : partial.getOffset(partNumber);
			request.folderName = folderName;
			request.offset = existing;
			request.priority = 1;
			request.type = 3;
			request.timestamp = timestamp;
			request.submit();
			return timestamp;
		}
		// The part is already cached: a 200/3 event with a new empty MailRequest is posted, and
		// null is returned.
		notify = Envelope.ofValue(200, 3, new MailRequest());
		NavigationController.getInstance().postEvent(notify);
		return null;
	}

	public final Object moveMessage(String accountName, String fromFolder, String toFolder, short folderId) {
		return super.moveMessage(accountName, fromFolder, toFolder, folderId);
	}

	/**
	 * A null uids array counts as zero uids, and uids without a local header are skipped. The
	 * store entry is removed and the flag change recorded only after deleteLocal succeeds.
	 */
	public final Object deleteMessages(String accountName, String folderName, String[] uids, short folderId) {
		Object result = null;
		FolderManager folders = SyncManager.getInstance().getFolderManager();
		int folderIndex = folders.indexOf(folderId, folderName);
		FolderInfo target = folders.getFolder(folderId, folderIndex);
		int count = uids == null ? 0 : uids.length;
		Account account = SyncManager.getInstance().getAccounts().find(accountName);
		MailStore mailStore = (MailStore) account.getStore();
		if (target != null) {
			int i = 0;
			while (i < count) {
				HeaderInfo header;
				String uid = uids[i];
				header = folders.getHeader(folderId, folderIndex, uid);
				if (header != null) {
					if (deleteLocal(folderName, uid, folderId)) {
						mailStore.remove(header.uid);
						if (target.trackChanges) {
							FlagTracker.shared.addField(accountName, uid, (short) 1, (short) 3);
						}
					}
				}
				i++;
			}
			// When a tracked folder becomes empty and is not syncing, a fetch is requested and its
			// result is returned; otherwise the result is null.
			if (target.trackChanges && !folders.isSyncing(folderId, folderIndex) && folders.getCount(folderId, folderIndex) <= 0) {
				result = EmailLogic.getInstance().requestFetch(accountName, folderName, folderId, false);
			}
		}
		return result;
	}

	public final Object setSeenState(String accountName, String folderName, short folderId, boolean syncFlag) {
		Long timestamp = null;
		MailRequest request = newRequest(accountName, (short) 10, requestFactory.get((short) 10), folderId);
		FolderManager folders = SyncManager.getInstance().getFolderManager();
		int folderIndex = folders.indexOf(folderId, folderName);
		Settings settings = (Settings) AppContext.getInstance().getSettings();
		request.folderName = folderName;
		request.timestamp = null;
		int fetchSize = settings.pageSize;
		// Only folder index 0 submits a request. Fetch size example: pageSize 25 plus
		// extraPageSize 25 for a partial folder gives 50.
		if (folderIndex == 0) {
			timestamp = new Long(System.currentTimeMillis());
			if (folders.isPartial(folderId, folderIndex)) {
				fetchSize += settings.extraPageSize;
			}
			MailOperationBase.applyFetchCount(request, true, fetchSize);
			request.submit();
		}
		return timestamp;
	}

	/**
	 * Unknown uids are ignored. Flag change 5 is recorded for seen and 6 for unseen, and the
	 * counter gets true when the header is now unseen. Always returns null.
	 */
	public final Object markSeen(String accountName, String folderName, String uid, short folderId, boolean syncFlag, boolean updateImmediately) {
		FolderManager folders = SyncManager.getInstance().getFolderManager();
		short sessionId = folderId;
		int folderIndex = folders.indexOf(sessionId, folderName);
		HeaderInfo header = folders.getHeader(sessionId, folderIndex, uid);
		if (header != null) {
			if (syncFlag) {
				header.seen = 1;
			} else {
				header.seen = 0;
			}
			if (header.seen == 1) {
				FlagTracker.shared.addField(accountName, header.uid, (short) 1, (short) 5);
			} else {
				FlagTracker.shared.addField(accountName, header.uid, (short) 1, (short) 6);
			}
			MailOperationBase.updateCounter(folderId, folderIndex, header.seen == 0);
		}
		return null;
	}

	public final void setFollowUp(String accountName, String uid, String messageId, short commandId, short commandState, short followUpState) {
	}

	/**
	 * Uses the folder at index 0. The request goes straight onto RequestQueue, and null is
	 * returned when that folder does not exist.
	 */
	public final Object notifyUnread(String accountName, short folderId) {
		Long timestamp = null;
		MailRequest request = newRequest(accountName, (short) 38, requestFactory.get((short) 38), folderId);
		FolderManager folders = SyncManager.getInstance().getFolderManager();
		FolderInfo target = folders.getFolder(folderId, 0);
		if (target != null) {
			timestamp = new Long(System.currentTimeMillis());
			request.folderName = target.name;
			request.timestamp = timestamp;
			RequestQueue.getInstance().enqueue(request);
		}
		return timestamp;
	}

	public final boolean applyEntry(Account account, boolean flag, short sessionId, short convId) {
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
