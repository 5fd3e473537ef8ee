package email40.app.html;

import email40.app.account3.AbstractItem;
import email40.app.account3.AccountManager;
import email40.app.account3.AttachmentCache;
import email40.app.account3.FileInfo;
import email40.app.account3.FolderInfo;
import email40.app.account3.FolderManager;
import email40.app.account3.HeaderInfo;
import email40.app.account3.MailStore;
import email40.app.account3.PagedBody;
import email40.app.account3.SyncManager;
import email40.app.cache.CacheCursor;
import email40.app.request.ClientRequest;
import email40.app.request.RequestCodeResolver;
import email40.app.config.AccountInfo;
import email40.app.config.ClientConfig;
import email40.app.config.WapConnectivity;
import email40.app.message.Envelope;
import email40.app.message.c;
import email40.app.contacts.ContactFactory;
import email40.app.contacts.ShortIndex;
import email40.app.mail.MailUtil;
import email40.app.notify.NotificationClient;
import email40.app.request2.BodyClientRequest;
import email40.app.request2.EmailClientRequest;
import email40.app.registry.ServiceRegistry;
import email40.app.lang.LocalizedStrings;
import email40.app.util.BaseHandler;
import email40.app.util.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class MailOperationBase implements ContactFactory {

	/**
	 * Gives, for each request code, the session-state value that configureTask stores on the
	 * request. It starts as null, so every method that calls requestFactory.get throws
	 * NullPointerException until a subclass assigns it.
	 */
	protected ShortIndex requestFactory = null;
	/**
	 * getDefaultType returns this value, and configureTask copies it into parentId on each request
	 * whose account is known; it stays -1 unless a subclass changes it or overrides
	 * getDefaultType.
	 */
	protected short defaultType = -1;
	/**
	 * Holds the status-listener Class that removeAccount loads on its first call and reuses on
	 * later calls.
	 */
	private static Class uiClass;
	
	protected void reset() {
	}
	
	public void handleEvent(Envelope event) {
	}
	
	/**
	 * Sends request code 5 for the account userName on side msgId, with verbose on. The Long
	 * placed in payload is also returned, so the caller can match the reply.
	 */
	public Object requestRefresh(String name, short msgId) {
		Long refColor = new Long(System.currentTimeMillis());
		EmailClientRequest newDval = createRequest(name, (short) 5, requestFactory.get((short) 5), msgId);
		newDval.replyCode = (short) 5;
		newDval.verbose = true;
		newDval.payload = refColor;
		newDval.dispatch();
		return refColor;
	}

	/**
	 * Does the same as requestRefresh but with request code 34, and returns nothing even though a
	 * timestamp is still put into the payload.
	 */
	public void requestOlder(String name, short msgId) {
		Long refColor = new Long(System.currentTimeMillis());
		EmailClientRequest newDval = createRequest(name, (short) 34, requestFactory.get((short) 34), msgId);
		newDval.replyCode = (short) 34;
		newDval.verbose = true;
		newDval.payload = refColor;
		newDval.dispatch();
	}

	/**
	 * Fetches the folder named alias with request code 2. The fetch count comes from
	 * refreshFetchCount, and S_TOP_MAIL_ID is taken from the folder's forward cursor through
	 * applyFetchCount.
	 */
	public Object fetchMailById(String psNbr, String alias, short msgId) {
		Long refColor = null;
		int index;
		EmailClientRequest newDval = createRequest(psNbr, (short) 2, requestFactory.get((short) 2), msgId);
		FolderManager folders;
		FolderManager indexStore = (folders = SyncManager.getInstance().getIndexStore());
		// A negative index means the folder is not in the index. In that case nothing is changed,
		// the request built above is never dispatched, and null is returned.
		if ((index = indexStore.indexOfFolder(msgId, alias)) > -1) {
			refColor = new Long(System.currentTimeMillis());
			FolderInfo selected;
			(selected = folders.getFolderAt(msgId, index)).unreadCount = 0;
			newDval.title = alias;
			newDval.payload = refColor;
			applyFetchCount(newDval, true, ((ClientConfig) MailStore.getInstance().getOwner()).refreshFetchCount);
			newDval.dispatch();
		}

		return refColor;
	}

	/**
	 * Moves the mails in mailIds from folder name to folder options locally, then asks the server
	 * to do the same with a single request code 20 that covers every id that actually moved.
	 */
	public Object moveMessages(String sessionId, short msgId, String name, String[] mailIds, String options) {
		Long refColor = null;
		int flags;
		// A null or empty id array returns null at once, without reading or changing any state.
		if ((flags = (mailIds == null ? 0 : mailIds.length)) == 0) {
			return null;
		}
		Vector usionId = new Vector(flags);
		Hashtable mailSizes = new Hashtable();
		FolderManager indexStore = SyncManager.getInstance().getIndexStore();
		AttachmentCache syncState = SyncManager.getInstance().getSyncState();
		int l = indexStore.indexOfFolder(msgId, name);
		int m = indexStore.indexOfFolder(msgId, options);
		FolderInfo selected = indexStore.getFolderAt(msgId, l);
		FolderInfo folderInfo = indexStore.getFolderAt(msgId, m);
		// Both folders must be known on this side; otherwise no mail moves, no request is sent,
		// and only the refill check at the end still runs.
		if (selected != null && folderInfo != null) {
			for (int i = 0; i < flags; ++i) {
				String msgAlias;
				HeaderInfo header = indexStore.findMessage(msgId, l,
						msgAlias = mailIds[i]);
				// The cached body is keyed by mail id and source folder name, and it is read
				// before the header is deleted from the source.
				PagedBody mailBody = (PagedBody) syncState.fetchItem(msgId, 0, msgAlias, selected.name);
				if (header != null) {
					indexStore.deleteMessage(msgId, l, msgAlias);
					// The header and body are stored into the destination only when the
					// destination folder is not visible; the header is deleted from the source in
					// every case.
					if (!folderInfo.visible) {
						indexStore.storeMessage(msgId, m, header);
						if (mailBody != null) {
							syncState.saveItem(msgId, (short) 0, folderInfo.name, mailBody);
						}
					}

					usionId.addElement(msgAlias);
					mailSizes.put(msgAlias, header.uri);
					// Only unread mails (readState 0) change counts, and updateCounter acts only
					// on folder index 0. For example, moving an unread mail from the inbox (l = 0)
					// to folder 3 decrements the account count, and the increment for index 3 does
					// nothing.
					if (header.readState == 0) {
						updateCounter(msgId, l, false);
						updateCounter(msgId, m, true);
					}

					BaseController.activeController.addField(sessionId, header.id, (short) 1, (short) 4);
				}
			}
		}

		int count;
		// The request lists the moved ids in parts, the source in title and the destination in
		// sender. Its attributes table is replaced by the id-to-uri map, so configureTask's empty
		// table is dropped.
		if ((count = usionId.size()) > 0) {
			refColor = new Long(System.currentTimeMillis());
			BodyClientRequest requestdata = this.createBodyRequest(sessionId, (short) 20, this.requestFactory.get((short) 20), msgId);
			requestdata.parts = usionId;
			requestdata.title = name;
			requestdata.sender = options;
			requestdata.attributes = mailSizes;
			requestdata.payload = refColor;
			requestdata.dispatch();
		}

		// When a visible source folder is not reported empty by isFolderEmpty but now counts no
		// messages, EmailLogic is asked to request that folder again with the flag false.
		if (selected != null && selected.visible && !indexStore.isFolderEmpty(msgId, l) && indexStore.countMessages(msgId, l) <= 0) {
			EmailLogic.getInstance().requestWithFlag(sessionId, selected.name, msgId, false);
		}

		return refColor;
	}

	/**
	 * Deletes one mail locally from the folder named mailAddress on the given channel. It returns
	 * false when mailName is empty or the mail is not in that folder, and true once the mail has
	 * been deleted.
	 */
	protected final boolean removeMessage(String mailAddress, String mailName,
			short channel) {
		if (!StringUtils.isNotEmpty(mailName)) {
			return false;
		}
		boolean hasNext = true;
		SyncManager instance;
		FolderManager folderManager = (instance = SyncManager.getInstance())
				.getIndexStore();
		AttachmentCache syncState = instance.getSyncState();
		int l = folderManager.indexOfFolder(channel, mailAddress);
		HeaderInfo messageInfo;
		if ((messageInfo = folderManager.findMessage(channel, l, mailName)) != null) {
			String[] attachments;
			int attachmentCount = (attachments = messageInfo.getFlagNames()).length;
			// Each flag name on the header is cleared and its cache item removed. The third
			// argument to removeItem is true only when the folder is the drafts or sent folder.
			for (int i = 0; i < attachmentCount; ++i) {
				String name = attachments[i];
				messageInfo.clearFlag(name);
				if (l != FolderInfo.DRAFTS_INDEX && l != FolderInfo.SENT_INDEX) {
					syncState.removeItem(channel, name, false);
				} else {
					syncState.removeItem(channel, name, true);
				}
			}

			messageInfo.getFlagNames();
			PagedBody mailBody;
			// Any cached body of the mail, looked up by the header's id, is reset before the
			// header goes.
			if ((mailBody = (PagedBody) syncState.fetchItem(channel, 0, messageInfo.id, mailAddress)) != null) {
				mailBody.reset();
			}

			folderManager.deleteMessage(channel, l, mailName);
			// Deleting an unread mail lowers the account's inbox count, which updateCounter
			// changes only when l is 0.
			if (messageInfo.readState == 0) {
				updateCounter(channel, l, false);
			}
		} else {
			hasNext = false;
		}

		return hasNext;
	}

	/**
	 * Passes the single id target to deleteMessages as a one-element array, with destination as
	 * the folder it is removed from, and returns whatever deleteMessages returns.
	 */
	public Object moveMessage(String sessionId, String destination, String target, short msgId) {
		return this.deleteMessages(sessionId, destination, new String[] { target }, msgId);
	}

	/**
	 * Deletes the listed mails from folder folderName locally. For a visible folder it also
	 * records each deletion and sends one request code 4 for all the mails it removed. It returns
	 * null when the folder is unknown.
	 */
	public Object deleteMessages(String name, String folderName, String[] mailIds, short msgId) {
		Object dval = null;
		int l;
		FolderManager folderManager = SyncManager.getInstance()
				.getIndexStore();
		FolderInfo fld = folderManager.getFolderAt(msgId, (l = folderManager
				.indexOfFolder(msgId, folderName)));
		int count = mailIds == null ? 0 : mailIds.length;
		Vector mailUids = new Vector(count);
		Vector mailSizes = new Vector(count);
		if (fld != null) {
			for (int j = 0; j < count; ++j) {
				String messagecontent;
				HeaderInfo hdr;
				// The && chain runs left to right. removeMessage therefore runs for every mail
				// found, whether or not the folder is visible, and only the recording and
				// collecting below depend on fld.visible.
				if ((hdr = folderManager.findMessage(msgId, l,
						messagecontent = mailIds[j])) != null
						&& this.removeMessage(folderName, messagecontent, msgId)
						&& fld.visible) {
					BaseController.activeController.addField(name,
							messagecontent, (short) 1, (short) 3);
					mailUids.addElement(messagecontent);
					mailSizes.addElement(hdr.uri);
				}
			}

			// The type-2 entries in AccountStore are cleared whenever any ids were passed, even if
			// none of them matched a local mail.
			if (count > 0) {
				AccountStore.getInstance().clearEntries((short) 2);
			}

			int req;
			if ((req = mailUids.size()) > 0) {
				short side = msgId;
				Vector sizes = mailSizes;
				Vector uids = mailUids;
				String suid = folderName;
				BodyClientRequest requestdata;
				(requestdata = this.createBodyRequest(name, (short) 4, this.requestFactory.get((short) 4), side)).parts = uids;
				requestdata.attachments = sizes;
				requestdata.title = suid;
				requestdata.dispatch();
				dval = requestdata.payload;
			}

			// This uses the same refill rule as moveMessages, and the result of requestWithFlag
			// replaces the value returned for the delete request.
			if (fld.visible
					&& !folderManager.isFolderEmpty(msgId, l)
					&& folderManager.countMessages(msgId, l) <= 0) {
				dval = EmailLogic.getInstance().requestWithFlag(name, folderName,
						msgId, false);
			}
		}

		return dval;
	}

	/**
	 * Sends request code 10, which refreshes folder dest. The seen flag travels on the request,
	 * and the returned timestamp is the one put into its payload.
	 */
	public Object setSeenState(String name, String dest, short msgId,
			boolean seen) {
		Long refColor = new Long(System.currentTimeMillis());
		EmailClientRequest newDval = this.createRequest(name, (short) 10,
				this.requestFactory.get((short) 10), msgId);
		FolderManager folderManager;
		int folderIndex = (folderManager = SyncManager.getInstance()
				.getIndexStore()).indexOfFolder(msgId, dest);
		FolderInfo destFolder;
		// The destination's unread count is reset to 0 and its parentIndex to -1 before the fetch,
		// but only when the folder exists.
		if ((destFolder = folderManager.getFolderAt(msgId, folderIndex)) != null) {
			destFolder.unreadCount = 0;
			destFolder.parentIndex = -1;
		}

		// Every local message name in the folder goes into messageNames. After the fetch finishes,
		// cleanupKeys removes any name still left in that table.
		copyLabels(msgId, folderIndex, newDval);
		newDval.title = dest;
		newDval.payload = refColor;
		newDval.seen = seen;
		ClientConfig clientConfig = (ClientConfig) MailStore.getInstance()
				.getOwner();
		short limit;
		// The base limit is chosen by folder. The inbox (index 0) uses inboxFetchCount, a visible
		// folder uses specialFetchCount, and any other folder, including an unknown one, uses
		// defaultFetchCount.
		if (folderIndex == 0) {
			limit = clientConfig.inboxFetchCount;
		} else if (destFolder != null && destFolder.visible) {
			limit = clientConfig.specialFetchCount;
		} else {
			limit = clientConfig.defaultFetchCount;
		}

		int limit2;
		// A loaded folder asks for the larger of its local count and mailFetchCount; for example,
		// 12 local mails with mailFetchCount 20 gives 20. A folder that is not loaded asks for the
		// base limit plus fetchIncrement; for example, an inbox with inboxFetchCount 25 and
		// fetchIncrement 5 gives 30.
		if (folderManager.isFolderLoaded(msgId, folderIndex)) {
			limit2 = Math.max(
					folderManager.countMessages(msgId, folderIndex),
					clientConfig.mailFetchCount);
		} else {
			int limit1;
			limit2 = (limit1 = limit) + clientConfig.fetchIncrement;
		}

		applyFetchCount(newDval, true, limit2);
		ClientRequest lancer;
		// newDval comes straight from createRequest and is never null, so this block always runs.
		if ((lancer = newDval) != null) {
			FolderManager folderManager2;
			short sessionId = (folderManager2 = SyncManager.getInstance()
					.getIndexStore()).findFolderSide(lancer.name);
			int mailIndex = folderManager2.indexOfFolder(sessionId,
					((EmailClientRequest) lancer).title);
			CacheCursor cursor;
			// remember the oldest mail currently known in this folder
			if ((cursor = folderManager2.getMessageCursor(sessionId,
					mailIndex, true)) != null && cursor.hasPrevious()) {
				String bottomId;
				HeaderInfo message;
				bottomId = (message = (HeaderInfo) cursor.current()).id;
				// After a fetch with code 10, 13 or 5, syncFolder checks whether this id is still
				// in the folder and, if it is not, calls setFolderFlags(false, false).
				lancer.attributes.put("S_BOTTOM_REFRESH_MAIL_ID", bottomId);
			}
		}

		newDval.dispatch();
		return refColor;
	}

	/**
	 * Asks for one page, partIndex, of mail mailAlias. It returns null without a request when
	 * hasStorageSpace refuses the download, or when that page is already cached.
	 */
	public Object fetchPartial(String mailAddress, String folderName,
			String mailAlias, int partIndex, short msgKey) {
		Object partColor = null;
		if (hasStorageSpace(folderName, mailAlias, msgKey)) {
			return null;
		}

		AttachmentCache syncState;
		PagedBody mailBody;
		// When the cached body already holds the page, an Envelope (200, 3) event carrying an
		// empty request is posted in place of a server fetch.
		if ((mailBody = (PagedBody) (syncState = SyncManager.getInstance()
				.getSyncState()).fetchItem(msgKey, 0, mailAlias, folderName)) != null
				&& mailBody.hasPage(partIndex)) {
			Envelope env = Envelope.ofValue(200, 3, new EmailClientRequest());
			c.getInstance().postEvent(env);
		} else {
			BodyClientRequest requestdata = this.createBodyRequest(mailAddress, (short) 3,
					this.requestFactory.get((short) 3), msgKey);

			// The request starts at the cached body's offset for partIndex, or at 0 when nothing
			// is cached. It names the single mail in parts and the folder in title.
			int i = 0;
			if (mailBody != null) {
				i = mailBody.getPageOffset(partIndex);
			}

			requestdata.parts = new Vector();
			requestdata.parts.addElement(mailAlias);
			requestdata.title = folderName;
			requestdata.count = i;
			requestdata.sequence = 1;
			requestdata.typeCode = 3;
			partColor = new Long(System.currentTimeMillis());
			requestdata.payload = partColor;
			requestdata.dispatch();
		}

		return partColor;
	}

	/**
	 * Works in one of two modes. With info, it continues a fetch whose page has just ended.
	 * Without info, it starts a fresh request code 12 for account dstAddr and folder mailName. In
	 * both modes it then either dispatches the next page or finishes the fetch, and it returns the
	 * dispatched payload, or null when nothing was sent.
	 */
	public Object syncFolder(String dstAddr, String mailName, Object info) {
		Object refColor = null;
		SyncManager instance;
		FolderManager folderManager = (instance = SyncManager.getInstance())
				.getIndexStore();
		ClientConfig clientConfig = (ClientConfig) MailStore.getInstance()
				.getOwner();
		email40.app.account3.AccountInfo selData = null;
		EmailClientRequest newDval = null;
		short newDvalId = 0;
		boolean useYear = true;
		Object specialFolder = null;
		boolean archiveFlag = false;
		String mailPage = null;
		Object eqTag = null;
		boolean spamFlag = false;
		int i;
		if (info != null) {
			newDval = (EmailClientRequest) info;
			// In the info branch the request's name must match a stored account, because selData
			// is used without a null check.
			selData = instance.getStore().findAccountByName(newDval.name);
			newDvalId = folderManager.findFolderSide(selData.sessionId);
			i = folderManager.indexOfFolder(newDvalId, newDval.title);
			// a request with no folder title, such as the sign-in's, is the inbox's, as in completeTask
			if (i == -1) {
				i = 0;
			}
			specialFolder = (String) newDval.attributes.get("S_TOP_MAIL_ID");
			Boolean stopFetching;
			if ((stopFetching = (Boolean) newDval.attributes.get("B_STOP_FETCHING")) != null) {
				archiveFlag = stopFetching.booleanValue();
			}
		} else {
			// spamFlag marks the fresh-start branch. Later it forces a dispatch whether or not
			// B_FETCH_COMPLETE is set.
			spamFlag = true;
			if ((selData = instance.getStore().findAccountByName(dstAddr)) != null) {
				// When dstAddr is not a known account, side stays 0 and selData stays null, so the
				// finishing steps below are skipped.
				newDvalId = folderManager.findFolderSide(selData.sessionId);
			}

			i = folderManager.indexOfFolder(newDvalId, mailName);
			(newDval = this.createRequest(dstAddr, (short) 12,
					this.requestFactory.get((short) 12), newDvalId)).title = mailName;
			applyFetchCount(newDval, false, clientConfig.refreshFetchCount);
			specialFolder = (String) newDval.attributes.get("S_TOP_MAIL_ID");
			// The fresh request starts its fetched counter at 0. Its S_BOTTOM_MAIL_ID is the mail
			// at the reverse cursor's current position, when the cursor has a previous mail.
			newDval.attributes.put("I_MAIL_COUNT_FETCHED", new Integer(0));
			CacheCursor cursor;
			if ((cursor = folderManager.getMessageCursor(newDvalId, i, true)) != null
					&& cursor.hasPrevious()) {
				HeaderInfo message;
				if ((message = (HeaderInfo) cursor.current()) != null) {
					eqTag = message.id;
					newDval.attributes.put("S_BOTTOM_MAIL_ID", eqTag);
				}
			}
		}

		// With B_STOP_FETCHING true, no next page is requested. The folder is flagged (true, true)
		// and the finishing block runs.
		if (!archiveFlag) {
			// A next page needs both a bottom and a top mail id and a fetch that is not complete.
			// Otherwise useYear stays true and the fetch is finished.
			if (StringUtils
					.isNotEmpty(mailPage = (String) newDval.attributes
							.get("S_BOTTOM_MAIL_ID"))
					&& StringUtils.isNotEmpty((String) specialFolder)) {
				Boolean fetchComplete = (Boolean) newDval.attributes
						.get("B_FETCH_COMPLETE");
				boolean shouldFetch = spamFlag || fetchComplete == null || !fetchComplete.booleanValue();
				if (shouldFetch) {
					useYear = false;
					if (spamFlag) {
						newDval.payload = new Long(System.currentTimeMillis());
						refColor = newDval.payload;
						newDval.dispatch();
					} else if (newDval.replyCode == 5 || newDval.replyCode == 2
							|| newDval.replyCode == 12) {
						newDval.typeCode = 12;
						newDval.sessionState = this.requestFactory.get((short) 12);
						newDval.pageIndex = 0;
						refColor = newDval.payload;
						newDval.dispatch();
					} else if (newDval.replyCode == 10 || newDval.replyCode == 13) {
						newDval.typeCode = 13;
						newDval.sessionState = this.requestFactory.get((short) 13);
						newDval.pageIndex = 0;
						refColor = newDval.payload;
						newDval.dispatch();
					}
				}
			}
		} else {
			folderManager.setFolderFlags(newDvalId, i, true, true);
		}

		if (useYear) {
			// Finishing marks the request B_FINISHED. For a known account, the first finished
			// code-10 fetch sets isFirstFetchDone and saves the accounts.
			newDval.attributes.put("B_FINISHED", new Boolean(true));
			if (selData != null) {
				if (!selData.isFirstFetchDone && newDval.replyCode == 10) {
					selData.isFirstFetchDone = true;
					SyncManager.getInstance().getStore()
							.saveAccounts(selData.sessionId);
				}

				if (newDval.replyCode == 10 || newDval.replyCode == 13
						|| newDval.replyCode == 5) {
					// For a loaded inbox, the account count is set to countNew for folder 0, which
					// replaces the running total that updateCounter keeps.
					if (folderManager.isFolderLoaded(newDvalId, i) && i == 0) {
						int gen = 0;
						String loc2;
						if (gen == 0
								&& StringUtils
										.isNotEmpty((loc2 = SyncManager
												.getInstance().getIndexStore()
												.getFolderName(newDvalId)))) {
							email40.app.account3.AccountInfo accountInfo2;
							if ((accountInfo2 = SyncManager.getInstance()
									.getStore().findAccountByName(loc2)) != null) {
								AccountInfo savedAccount2 = (AccountInfo) accountInfo2
										.getApplicationAccount();
								savedAccount2.mode = SyncManager.getInstance()
										.getIndexStore().countNew(newDvalId, 0);
								accountInfo2.syncAccountState();
							}
						}
					}

					// If the mail that setSeenState recorded as the refresh bottom is no longer in
					// the folder, the folder flags are set to (false, false).
					if (StringUtils
							.isNotEmpty(mailPage = (String) newDval.attributes
									.get("S_BOTTOM_REFRESH_MAIL_ID"))
							&& folderManager.findMessage(newDvalId, i,
									mailPage) == null) {
						folderManager.setFolderFlags(newDvalId, i, false, false);
					}
				}

				// Local mails that the server did not report are removed. This relies on
				// messageNames still holding them.
				cleanupKeys(newDval.name, newDvalId, i, newDval);
			}
		}

		return refColor;
	}

	/**
	 * Sets one mail's read state locally. readState becomes 1 when asRead is true and 0 otherwise,
	 * and addField is called with code 5 or 6 to match. It returns null when the mail is unknown
	 * or its folder is not visible, and otherwise returns the payload of a request code 6.
	 */
	public Object markSeen(String loginId, String folderId, String mailId,
			short connectionType, boolean asRead, boolean silent) {
		FolderManager indexStore = SyncManager.getInstance()
				.getIndexStore();
		int index = indexStore.indexOfFolder(connectionType, folderId);
		HeaderInfo header = indexStore.findMessage(connectionType, index,
				mailId);
		FolderInfo loc = indexStore.findFolderByName(connectionType, folderId);
		if (header != null) {
			short oldState = header.readState;
			header.readState = asRead ? (short) 1 : (short) 0;
			if (header.readState == 1) {
				BaseController.activeController.addField(loginId, header.id,
						(short) 1, (short) 5);
			} else {
				BaseController.activeController.addField(loginId, header.id,
						(short) 1, (short) 6);
			}

			// The count moves only when unread-ness flips. For example, a mail with readState 2,
			// as createMail makes it, that is marked unread goes from non-zero to 0, so the inbox
			// count is raised by one.
			if ((oldState == 0) != (header.readState == 0)) {
				updateCounter(connectionType, index, header.readState == 0);
			}
			if (!loc.visible) {
				return null;
			}

			EmailClientRequest newDval;
			(newDval = this.createRequest(loginId, (short) 6, this.requestFactory.get((short) 6), connectionType)).title = folderId;
			newDval.parts = new Vector();
			newDval.parts.addElement(mailId);
			// The request tells the server the new state, and silent is passed through as
			// B_MANUALLY_MARKED_AS.
			newDval.attributes.put("B_MARKED_AS_SEEN",
					new Boolean(header.readState == 1));
			newDval.attributes.put("B_MANUALLY_MARKED_AS",
					new Boolean(silent));
			newDval.dispatch();
			return newDval.payload;
		} else {
			return null;
		}
	}

	/**
	 * Applies the follow-up change locally through followUp, then sends request code 29 with the
	 * new and old values. It sends nothing when the mail is not known locally.
	 */
	public void setFollowUp(String loginId, String folderId, String mailId,
			short connectionType, short flagCode, short statusCode) {
		HeaderInfo header = followUp(loginId, folderId, mailId, connectionType, flagCode, statusCode);
		EmailClientRequest newDval;
		if (header != null) {
			(newDval = this.createRequest(loginId, (short) 29, this.requestFactory.get((short) 29), connectionType)).title = folderId;
			newDval.parts = new Vector();
			newDval.parts.addElement(mailId);
			newDval.attributes.put("I_FOLLOW_UP_VALUE", new Integer(
					flagCode));
			newDval.attributes.put("I_FOLLOW_UP_OLD_VALUE", new Integer(
					statusCode));
			newDval.dispatch();
		}

	}

	/**
	 * A mail read (or starred) or marked unread from its view is told and counted, as markSeen does.
	 * Returns the mail's header, or null when the mail is not known locally.
	 */
	protected static HeaderInfo followUp(String loginId, String folderId, String mailId, short side, short flagCode, short statusCode) {
		FolderManager indexStore = SyncManager.getInstance().getIndexStore();
		int index = indexStore.indexOfFolder(side, folderId);
		HeaderInfo header = indexStore.findMessage(side, index, mailId);
		// Counts and records only when exactly one of the two codes is zero. For example, flagCode
		// 0 with statusCode 2 records code 6 and raises the inbox count, while 1 and 2 change
		// nothing.
		if (header != null && (flagCode == 0) != (statusCode == 0)) {
			BaseController.activeController.addField(loginId, header.id, (short) 1, flagCode == 0 ? (short) 6 : (short) 5);
			updateCounter(side, index, flagCode == 0);
		}
		return header;
	}

	/**
	 * Returns null and does nothing; subclasses can give it behaviour.
	 */
	public Object skip(String name, short msgId) {
		return null;
	}

	/**
	 * Returns true when the body of mailId must not be downloaded, after posting the event that
	 * gives the reason; it returns false when the download may go ahead. The size of the cached
	 * body counts as 0 when no body is cached.
	 */
	protected static boolean hasStorageSpace(String folderName, String mailId,
			short channelKey) {
		AttachmentCache syncState;
		PagedBody mailBody = (PagedBody) (syncState = SyncManager.getInstance()
				.getSyncState()).fetchItem(channelKey, 0, mailId, folderName);
		long expectedLength = 0L;
		if (mailBody != null) {
			expectedLength = mailBody.expectedLength;
		}

		long totalSize = syncState.totalSize((short) 0);
		long maxSize = AttachmentCache.currentSize();
		long maxSizeLess = maxSize - 1024000L;
		// A negative cache limit turns off both size checks. Above the limit itself, event 470 is
		// posted at once.
		if (maxSize > -1L && totalSize + expectedLength > maxSize) {
			Envelope env = Envelope.ofValue(470, 201, mailId);
			c.getInstance().postEvent(env);
			return true;
		} else {
			// try to free space before giving up
			if (maxSize > -1L && totalSize + expectedLength > maxSizeLess) {
				syncState.flushItems((short) 0);
				if ((totalSize = syncState.totalSize((short) 0)) + expectedLength > maxSizeLess) {
					MailStore.getInstance().reset();
					if ((totalSize = syncState.totalSize((short) 0)) + expectedLength > maxSizeLess) {
						Envelope env2 = Envelope.ofValue(469, 201, mailId);
						c.getInstance().postEvent(env2);
						return true;
					}
				}
			}

			// An uncompressed cached body larger than 102,400 is refused with event 472; for
			// example, 150,000 is refused whatever space is left.
			if (mailBody != null && !mailBody.compressed && expectedLength > 102400L) {
				Envelope env3 = Envelope.ofValue(472, 201, mailId);
				c.getInstance().postEvent(env3);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Builds a request code 37 for account sku without going through configureTask, and sets its
	 * fields directly, with priority as parentId and session state 0. It returns null when the
	 * account is unknown.
	 */
	public static EmailClientRequest newTask(String sku, short ta, short requestId, short filter, short priority) {
		EmailClientRequest ctx = null;
		AccountManager accountManager;
		short sievePos = (accountManager = SyncManager.getInstance().getStore()).indexOfAccount(sku);
		email40.app.account3.AccountInfo selData;
		if ((selData = accountManager.getAccount(sievePos)) != null) {
			(ctx = new EmailClientRequest(sku, null, (short) 37, null, (short) 0)).serial = sievePos;
			ctx.parentId = priority;
			ctx.typeCode = (short) 37;
			ctx.replyCode = (short) 37;
			ctx.sessionState = 0;
			ctx.attributes = new Hashtable(8);
			ctx.sequenceNo = c.getInstance().getListenerId("EMAIL_LOGIC_ID");
		}

		return ctx;
	}

	/**
	 * Both typeCode and replyCode are set to bind and the request is marked confirmed; the session
	 * state, account serial and listener id come from configureTask.
	 */
	protected final EmailClientRequest createRequest(String userName,
			short bind, short sVal, short side) {
		EmailClientRequest lancer;
		(lancer = new EmailClientRequest(userName, null, bind, null,
				side)).typeCode = bind;
		lancer.replyCode = bind;
		lancer.confirmed = true;
		this.configureTask(lancer, sVal, userName);
		return lancer;
	}

	/**
	 * Works like createRequest for body requests, but does not set confirmed.
	 */
	protected final BodyClientRequest createBodyRequest(String sessionId,
			short typeCode, short sessionState, short sequenceNo) {
		BodyClientRequest newDval;
		(newDval = new BodyClientRequest(sessionId, null, typeCode, null,
				sequenceNo)).replyCode = typeCode;
		newDval.typeCode = typeCode;
		this.configureTask(newDval, sessionState, sessionId);
		return newDval;
	}

	/**
	 * The account serial, parentId and resolver are set only when sessionId names a stored
	 * account. The attributes table and the EMAIL_LOGIC_ID listener id are set for every request,
	 * so later attributes.put calls never meet a null table.
	 */
	protected final void configureTask(EmailClientRequest requestdata,
			short sessionState, String sessionId) {
		requestdata.sessionState = sessionState;
		AccountManager accountManager;
		short sePos = (accountManager = SyncManager.getInstance().getStore()).indexOfAccount(sessionId);
		email40.app.account3.AccountInfo selData;
		if ((selData = accountManager.getAccount(sePos)) != null) {
			requestdata.serial = sePos;
			requestdata.parentId = this.getDefaultType(requestdata);
			// The request resolves its codes through this object only when a subclass implements
			// RequestCodeResolver.
			if (this instanceof RequestCodeResolver) {
				requestdata.resolver = (RequestCodeResolver) this;
			}
		}

		if (requestdata.attributes == null) {
			requestdata.attributes = new Hashtable(8);
		}

		requestdata.sequenceNo = c.getInstance().getListenerId("EMAIL_LOGIC_ID");
	}

	protected short getDefaultType(EmailClientRequest request) {
		return this.defaultType;
	}

	/**
	 * Writes the fetch window into the request's attributes and returns true only when it also
	 * stored S_TOP_MAIL_ID. A null request changes nothing and returns false. The request must be
	 * an EmailClientRequest, because its title is read through a cast.
	 */
	protected static boolean applyFetchCount(ClientRequest requestdata, boolean increment, int size) {
		boolean initialized = false;
		if (requestdata != null) {
			FolderManager folders;
			short side = (folders = SyncManager.getInstance().getIndexStore()).findFolderSide(requestdata.name);
			int index = folders.indexOfFolder(side, ((EmailClientRequest) requestdata).title);
			CacheCursor cursor;
			boolean contains;
			// increment picks the cursor direction. true reads the forward cursor and needs
			// hasNext, while false reads the reverse cursor and needs hasPrevious.
			if (increment) {
				contains = (cursor = folders.getMessageCursor(side, index, false)) != null && cursor.hasNext();
			} else {
				contains = (cursor = folders.getMessageCursor(side, index, true)) != null && cursor.hasPrevious();
			}
			if (contains) {
				String uid = ((HeaderInfo) cursor.current()).id;
				requestdata.attributes.put("S_TOP_MAIL_ID", uid);
				initialized = true;
			}

			// All three counts are written whether or not a top id was found, and
			// I_MAIL_COUNT_FETCHED is reset to 0 each time.
			requestdata.attributes.put("I_MAIL_COUNT_TO_FETCH", new Integer(size));
			requestdata.attributes.put("I_IMAP_MAIL_COUNT_TO_FETCH", new Integer(size));
			requestdata.attributes.put("I_MAIL_COUNT_FETCHED", new Integer(0));
		}

		return initialized;
	}

	/**
	 * Raises or lowers by one the count stored in the mode field of the account that getFolderName
	 * maps to side, then saves that state with syncAccountState. Nothing happens when the side has
	 * no account name or the name matches no account.
	 */
	protected static void updateCounter(short side, int folderIndex, boolean increment) {
		String accountName = SyncManager.getInstance().getIndexStore().getFolderName(side);
		email40.app.account3.AccountInfo account;
		// only the inbox (index 0) is counted
		if (folderIndex == 0 && StringUtils.isNotEmpty(accountName)
				&& (account = SyncManager.getInstance().getStore().findAccountByName(accountName)) != null) {
			AccountInfo accountInfo = (AccountInfo) account.getApplicationAccount();
			// the count is kept in the account's record, which a reload of the accounts reads
			if (increment) {
				accountInfo.mode++;
				account.syncAccountState();
				return;
			}
			accountInfo.mode--;
			account.syncAccountState();
		}
	}

	/**
	 * Rebuilds request.messageNames as a set of the folder's local message names, with each name
	 * stored as both key and value. An existing table is cleared rather than replaced.
	 */
	private static void copyLabels(short side, int folderIndex, EmailClientRequest request) {
		FolderManager folderManager = SyncManager.getInstance().getIndexStore();
		folderManager.getFolderAt(side, folderIndex);
		if (request.messageNames == null) {
			request.messageNames = new Hashtable(8);
		} else {
			request.messageNames.clear();
		}
		String[] names;
		if ((names = folderManager.listMessageNames(side, folderIndex)) != null) {
			for (int i = names.length - 1; i >= 0; i--) {
				request.messageNames.put(names[i], names[i]);
			}
		}
	}

	/**
	 * Handles a finished fetch page for request. It may fill in a missing top id, marks the fetch
	 * complete when enough mails arrived or stopping was asked for, and then hands the request to
	 * syncFolder. It returns true only when syncFolder dispatched a next page, and false when the
	 * account is unknown.
	 */
	protected final boolean completeTask(EmailClientRequest request) {
		SyncManager syncManager;
		FolderManager folderManager = (syncManager = SyncManager.getInstance()).getIndexStore();
		Object result = null;
		email40.app.account3.AccountInfo account;
		if ((account = syncManager.getStore().findAccountByName(request.name)) != null) {
			short side = folderManager.findFolderSide(account.sessionId);
			int folderIndex;
			// As in syncFolder, a title that names no folder is treated as the inbox (index 0).
			if ((folderIndex = folderManager.indexOfFolder(side, request.title)) == -1) {
				folderIndex = 0;
			}
			String topId;
			CacheCursor cursor;
			HeaderInfo message;
			// When no top id was stored, the forward cursor supplies one, and the target count is
			// reset to mailFetchCount.
			if (!StringUtils.isNotEmpty(topId = (String) request.attributes.get("S_TOP_MAIL_ID"))
					&& (cursor = folderManager.getMessageCursor(side, folderIndex, false)) != null
					&& cursor.hasNext() && (message = (HeaderInfo) cursor.current()) != null) {
				topId = message.id;
				request.attributes.put("S_TOP_MAIL_ID", topId);
				ClientConfig clientConfig = (ClientConfig) MailStore.getInstance().getOwner();
				request.attributes.put("I_MAIL_COUNT_TO_FETCH", new Integer(clientConfig.mailFetchCount));
			}
			Integer toFetch = (Integer) request.attributes.get("I_MAIL_COUNT_TO_FETCH");
			Integer fetched = (Integer) request.attributes.get("I_MAIL_COUNT_FETCHED");
			Boolean stopFetching = (Boolean) request.attributes.get("B_STOP_FETCHING");
			// && binds before ||, so the fetch is complete either when fetched has reached toFetch
			// or when stopping was asked for. For example, toFetch 20 with fetched 20 completes,
			// and type-2 AccountStore entries are cleared.
			if (toFetch != null && fetched != null && fetched.intValue() >= toFetch.intValue()
					|| stopFetching != null && stopFetching.booleanValue()) {
				AccountStore.getInstance().clearEntries((short) 2);
				request.attributes.put("B_FETCH_COMPLETE", new Boolean(true));
			}
			if (stopFetching != null && stopFetching.booleanValue()) {
				folderManager.setFolderFlags(side, folderIndex, true, true);
			}
			// A top id in the inbox is recorded with code 6, the same code markSeen uses for a
			// mail marked unread.
			if (folderIndex == 0 && StringUtils.isNotEmpty(topId)) {
				BaseController.activeController.addField(account.sessionId, topId, (short) 1, (short) 6);
			}
			result = this.syncFolder(null, null, request);
		}
		if (result != null) {
			return true;
		}
		return false;
	}

	/**
	 * Calls removeMessage for every name left in messageNames, then sets the table to null so the
	 * same names are not removed again. The folder at folderIndex must exist, because its name is
	 * read without a check.
	 */
	private void cleanupKeys(String accountName, short side, int folderIndex, EmailClientRequest request) {
		SyncManager syncManager = SyncManager.getInstance();
		FolderInfo folder = syncManager.getIndexStore().getFolderAt(side, folderIndex);
		syncManager.getStore().findAccountByName(accountName);
		if (request.messageNames != null && request.messageNames.size() > 0) {
			Enumeration keys = request.messageNames.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				this.removeMessage(folder.name, key, side);
			}
			request.messageNames = null;
		}
	}

	/**
	 * Creates a local mail, with readState 2 and a new id, in the folder at SENT_INDEX, and stores
	 * its attachments and body. It returns the new id, or null with nothing stored when
	 * accountName is unknown.
	 */
	public static String createMail(short kind, String accountName, short side, String to, String cc, String bcc,
			String subject, String from, String replyTo, String references, String body, boolean urgent,
			short priority, short importance, short sensitivity, Vector attachments, String inReplyTo,
			String messageReference, boolean quote) {
		String mailId = null;
		AccountManager accountManager;
		short accountIndex = (accountManager = SyncManager.getInstance().getStore()).indexOfAccount(accountName);
		email40.app.account3.AccountInfo account = accountManager.getAccount(accountIndex);
		FolderManager folderManager = SyncManager.getInstance().getIndexStore();
		AttachmentCache syncState = SyncManager.getInstance().getSyncState();
		FolderInfo folder = folderManager.getFolderAt(side, FolderInfo.SENT_INDEX);
		HeaderInfo header = new HeaderInfo();
		if (account != null) {
			header.to = to;
			header.bcc = bcc;
			header.cc = cc;
			header.subject = subject;
			header.from = from;
			header.replyTo = replyTo;
			header.references = references;
			header.kind = kind;
			header.readState = 2;
			header.id = MailUtil.generateId();
			// The uri is the folder path up to and including the last occurrence of character 47,
			// followed by the id. When the path has no such character, lastIndexOf gives -1 and
			// only the id remains.
			header.uri = new StringBuffer().append(folder.path.substring(0, folder.path.lastIndexOf(47) + 1))
					.append(header.id).toString();
			header.urgent = urgent;
			header.sensitivity = sensitivity;
			header.priority = priority;
			header.importance = importance;
			header.inReplyTo = inReplyTo;
			header.messageReference = messageReference;
			header.timestamp = System.currentTimeMillis();
			// An original is quoted only for kinds 2, 3 and 4 and only when quote is true.
			header.quoteOriginal = quote && (kind == 2 || kind == 4 || kind == 3);
			folderManager.addMessage(side, FolderInfo.SENT_INDEX, true, header);
			if (attachments != null && attachments.size() > 0) {
				for (int i = 0; i < attachments.size(); i++) {
					FileInfo file = (FileInfo) attachments.elementAt(i);
					int itemIndex;
					// An attachment not yet in the cache is renamed to the mail id plus its
					// position and then added. For example, the third file (i = 2) of mail X
					// becomes X2. Any file with a valid cache index is flagged 1 on the header.
					if ((itemIndex = syncState.indexOfItem(side, file.title)) == -1) {
						file.title = new StringBuffer().append(header.id).append(i).toString();
						itemIndex = syncState.addItem(side, file);
					}
					if (itemIndex != -1) {
						header.setFlag(file.title, (short) 1);
					}
				}
				header.hasAttachments = true;
			}
			if (StringUtils.isNotEmpty(body)) {
				PagedBody mailBody;
				(mailBody = new PagedBody()).title = header.id;
				mailBody.title2 = header.uri;
				mailBody.addContentPage2(accountName, body, true, 0);
				syncState.saveItem(side, (short) 0, folder.name, mailBody);
			}
			mailId = header.id;
			// The folder index and the cache are persisted and reloaded only after the header,
			// attachments and body are all in place.
			folderManager.syncFolder(side);
			syncState.reload(side);
		}
		return mailId;
	}

	/**
	 * Works like createMail but files the mail in the folder at DRAFTS_INDEX, also keeps fromName,
	 * and omits references. fetchAttachments and moveToFolder later look for the mail there.
	 */
	public static String createSentMail(short kind, String accountName, short side, String from, String fromName, String replyTo,
			String subject, String to, String cc, String bcc, String body, boolean urgent,
			short priority, short importance, short sensitivity, Vector attachments, String inReplyTo,
			String messageReference, boolean quote) {
		String mailId = null;
		AccountManager accountManager;
		short accountIndex = (accountManager = SyncManager.getInstance().getStore()).indexOfAccount(accountName);
		email40.app.account3.AccountInfo account = accountManager.getAccount(accountIndex);
		FolderManager folderManager = SyncManager.getInstance().getIndexStore();
		AttachmentCache syncState = SyncManager.getInstance().getSyncState();
		FolderInfo folder = folderManager.getFolderAt(side, FolderInfo.DRAFTS_INDEX);
		HeaderInfo header = new HeaderInfo();
		if (account != null) {
			header.to = to;
			header.bcc = bcc;
			header.cc = cc;
			header.subject = subject;
			header.from = from;
			header.replyTo = replyTo;
			header.fromName = fromName;
			header.kind = kind;
			header.readState = 2;
			header.id = MailUtil.generateId();
			header.uri = new StringBuffer().append(folder.path.substring(0, folder.path.lastIndexOf(47) + 1))
					.append(header.id).toString();
			header.urgent = urgent;
			header.sensitivity = sensitivity;
			header.priority = priority;
			header.importance = importance;
			header.inReplyTo = inReplyTo;
			header.messageReference = messageReference;
			header.timestamp = System.currentTimeMillis();
			header.quoteOriginal = quote && (kind == 2 || kind == 4 || kind == 3);
			// the kind, and the original (folder, id) that a reply or forward quotes and marks
			header.answeredFlag = header.quoteOriginal;
			header.encoding = kind;
			header.contentType = messageReference;
			header.transferEncoding = inReplyTo;
			folderManager.addMessage(side, FolderInfo.DRAFTS_INDEX, true, header);
			if (attachments != null && attachments.size() > 0) {
				for (int i = 0; i < attachments.size(); i++) {
					FileInfo file = (FileInfo) attachments.elementAt(i);
					int itemIndex;
					if ((itemIndex = syncState.indexOfItem(side, file.title)) == -1) {
						file.title = new StringBuffer().append(header.id).append(i).toString();
						itemIndex = syncState.addItem(side, file);
					}
					if (itemIndex != -1) {
						header.setFlag(file.title, (short) 1);
					}
				}
				header.hasAttachments = true;
			}
			if (StringUtils.isNotEmpty(body)) {
				PagedBody mailBody;
				(mailBody = new PagedBody()).title = header.id;
				mailBody.title2 = header.uri;
				mailBody.addContentPage2(accountName, body, true, 0);
				syncState.saveItem(side, (short) 0, folder.name, mailBody);
			}
			mailId = header.id;
			folderManager.syncFolder(side);
			syncState.reload(side);
		}
		return mailId;
	}

	/**
	 * Sends request code 1 for draft mailId, attaching each of its flag-1 files that has a
	 * non-empty location. It returns the payload stamp, or null when the account, store, drafts
	 * folder or draft is missing.
	 */
	public final Object fetchAttachments(String accountName, short side, String mailId) {
		Long stamp = null;
		AccountManager accountManager;
		short accountIndex = (accountManager = SyncManager.getInstance().getStore()).indexOfAccount(accountName);
		email40.app.account3.AccountInfo account = accountManager.getAccount(accountIndex);
		FolderManager folderManager = SyncManager.getInstance().getIndexStore();
		AttachmentCache syncState = SyncManager.getInstance().getSyncState();
		FolderInfo folder;
		HeaderInfo header;
		if (account != null && folderManager != null
				&& (folder = folderManager.getFolderAt(side, FolderInfo.DRAFTS_INDEX)) != null
				&& (header = folderManager.findMessage(side, FolderInfo.DRAFTS_INDEX, mailId)) != null) {
			stamp = new Long(System.currentTimeMillis());
			EmailClientRequest request;
			(request = this.createRequest(accountName, (short) 1, this.requestFactory.get((short) 1), side)).parts = new Vector();
			request.serial = accountIndex;
			request.title = folder.name;
			request.parts.addElement(mailId);
			request.name = accountName;
			request.replyCode = 1;
			request.payload = stamp;
			String[] names;
			if ((names = header.namesWithFlag((short) 1)) != null && names.length > 0) {
				Vector files = new Vector();
				for (int i = 0; i < names.length; i++) {
					try {
						FileInfo file;
						if (StringUtils.isNotEmpty((file = syncState.getItem(side,
								syncState.indexOfItem(side, names[i]))).location)) {
							files.addElement(file);
						}
					} catch (NumberFormatException e) {
						// entries that cannot be resolved are skipped
					}
				}
				// Files go in under attribute "6" only when at least one resolved. attachmentIndex
				// starts at 0 and timeout holds the number of files.
				if (files.size() > 0) {
					if (request.attributes == null) {
						request.attributes = new Hashtable();
					}
					request.attributes.put("6", files);
					request.attachmentIndex = 0;
					request.timeout = files.size();
				}
			}
			request.dispatch();
		}
		return stamp;
	}

	/**
	 * Calls moveMessage on mailId in the sent folder and, when alsoDrafts is set, in the drafts
	 * folder; each call removes the mail through deleteMessages. The returned timestamp is not
	 * tied to any request payload, and null is returned when mailId, the account or the store is
	 * missing.
	 */
	public Object notifyRead(String accountName, String mailId, short side, boolean alsoDrafts) {
		email40.app.account3.AccountInfo account = SyncManager.getInstance().getStore().findAccountByName(accountName);
		FolderManager folderManager = SyncManager.getInstance().getIndexStore();
		if (mailId != null && account != null && folderManager != null) {
			FolderInfo folder;
			if ((folder = folderManager.getFolderAt(side, FolderInfo.SENT_INDEX)) != null) {
				this.moveMessage(account.sessionId, folder.name, mailId, side);
			}
			if (alsoDrafts) {
				FolderInfo other = folderManager.getFolderAt(side, FolderInfo.DRAFTS_INDEX);
				if (account != null && other != null) {
					this.moveMessage(account.sessionId, other.name, mailId, side);
				}
			}
			return new Long(System.currentTimeMillis());
		}
		return null;
	}

	/**
	 * Moves a sent draft to the Sent folder, reading its body before the header is deleted. Returns true
	 * also when mailId is not in drafts; false only when the account, the store or either folder
	 * is missing.
	 */
	public boolean moveToFolder(String accountName, short side, String mailId) {
		boolean moved = true;
		AccountManager accountManager;
		short accountIndex = (accountManager = SyncManager.getInstance().getStore()).indexOfAccount(accountName);
		email40.app.account3.AccountInfo account = accountManager.getAccount(accountIndex);
		FolderManager folderManager = SyncManager.getInstance().getIndexStore();
		AttachmentCache syncState = SyncManager.getInstance().getSyncState();
		if (folderManager != null && account != null) {
			FolderInfo target = folderManager.getFolderAt(side, FolderInfo.SENT_INDEX);
			FolderInfo source = folderManager.getFolderAt(side, FolderInfo.DRAFTS_INDEX);
			if (target != null && source != null) {
				HeaderInfo header = folderManager.findMessage(side, FolderInfo.DRAFTS_INDEX, mailId);
				PagedBody mailBody = null;
				if (header != null) {
					mailBody = (PagedBody) syncState.fetchItem(side, 0, header.id, source.name);
					folderManager.addMessage(side, FolderInfo.SENT_INDEX, true, header);
					folderManager.deleteMessage(side, FolderInfo.DRAFTS_INDEX, mailId);
				}
				if (mailBody != null) {
					syncState.saveItem(side, (short) 0, target.name, mailBody);
				}
			} else {
				moved = false;
			}
		} else {
			moved = false;
		}
		// The folder index and cache are persisted whether or not anything moved.
		folderManager.syncFolder(side);
		syncState.reload(side);
		return moved;
	}

	/**
	 * Works like notifyRead, but acts on the drafts folder and, when alsoOutbox is set, on the
	 * outbox.
	 */
	public Object notifyUnread(String accountName, String mailId, short side, boolean alsoOutbox) {
		email40.app.account3.AccountInfo account = SyncManager.getInstance().getStore().findAccountByName(accountName);
		FolderManager folderManager = SyncManager.getInstance().getIndexStore();
		if (mailId != null && account != null && folderManager != null) {
			FolderInfo folder;
			if ((folder = folderManager.getFolderAt(side, FolderInfo.DRAFTS_INDEX)) != null) {
				this.moveMessage(account.sessionId, folder.name, mailId, side);
			}
			if (alsoOutbox) {
				FolderInfo other = folderManager.getFolderAt(side, FolderInfo.OUTBOX_INDEX);
				if (account != null && other != null) {
					this.moveMessage(account.sessionId, other.name, mailId, side);
				}
			}
			return new Long(System.currentTimeMillis());
		}
		return null;
	}

	public static Object invokeStatic(String providerId, boolean remember, Object[] args) {
		// instanceof tests the array's runtime type, so only a real WapConnectivity[] is accepted.
		// An Object[] that merely holds a WapConnectivity returns null.
		if (args != null && args.length >= 1 && args instanceof WapConnectivity[]) {
			WapConnectivity connectivity = ((WapConnectivity[]) args)[0];
			Object result = null;
			SyncManager syncManager;
			AccountManager accountManager = (syncManager = SyncManager.getInstance()).getStore();
			// The provider id is set on SyncManager before the account is saved. A negative index
			// from saveAccount means no account was saved, and null is returned.
			syncManager.setAccountName(providerId);
			boolean rememberCopy = remember;
			EmailLogic.getInstance();
			int accountIndex;
			if ((accountIndex = EmailLogic.saveAccount(connectivity.emailAddress, null, connectivity.password, remember,
					true, connectivity.userName, null, rememberCopy)) >= 0) {
				email40.app.account3.AccountInfo account;
				// The new account record takes the user name, the address as both email and user
				// id, and the provider id. The full update then reuses the stored password and
				// settings, and its result is returned.
				AccountInfo accountInfo = (AccountInfo) (account = accountManager.getAccount(accountIndex))
						.getApplicationAccount();
				account.userName = connectivity.userName;
				account.emailAddr = connectivity.emailAddress;
				account.userId = connectivity.emailAddress;
				account.providerId = providerId;
				result = EmailLogic.getInstance().updateAccountFull(account.emailAddr, null, account.getPassword(),
						account.savePassword, true, account.userName, accountInfo.address,
						accountInfo.allowSync);
			}
			return result;
		}
		return null;
	}

	/**
	 * Acts only on a succeeded EmailClientRequest whose name is a known account. index is the
	 * version of the account's MailStore item, or -1 when there is none.
	 */
	protected static void finishSend(ClientRequest request) {
		if (request != null && request instanceof EmailClientRequest) {
			EmailClientRequest emailRequest = (EmailClientRequest) request;
			email40.app.account3.AccountInfo account;
			if ((account = SyncManager.getInstance().getStore().findAccountByName(request.name)) != null) {
				AbstractItem item;
				int index = (item = MailStore.getInstance().findItemById(account.providerId)) != null
						? item.version
						: -1;
				if (emailRequest.succeeded) {
					// For code 21, a poll that returns 0 opens the account and sets status 3 when
					// the listener is ready, and then returns. A code-21 request whose poll
					// returns anything else does nothing more.
					if (request.replyCode == 21) {
						EmailLogic.getInstance();
						if (EmailLogic.pollAccount(account.emailAddr, account.getPassword(), false) == 0L) {
							email40.app.callback2.StatusListener listener = (email40.app.callback2.StatusListener) BaseController.pendingData;
							EmailLogic.getInstance();
							EmailLogic.openAccount(account, true);
							if (listener.isReady()) {
								listener.setStatus(3, account.sessionId);
							}
							return;
						}
					}
					// Any other code records the account with addField (3, 0) and activates its
					// listener index once, setting active so later calls skip that step.
					if (request.replyCode != 21) {
						BaseController.activeController.addField(account.sessionId, null, (short) 3, (short) 0);
						AccountInfo accountInfo;
						if (!(accountInfo = (AccountInfo) account.getApplicationAccount()).active) {
							MailStore.getInstance().getListener().setIndex(index);
							if (BaseHandler.getInstance().isEditable()) {
								MailStore.getInstance().getListener().setDelay(1000);
							}
							MailStore.getInstance().getListener().activateIndex(index, true);
							accountInfo.active = true;
						}
					}
				}
			}
		}
	}

	/**
	 * The local service tells its subscribers of the account's new mail (change null), of the
	 * account's change (AccountCreated, AccountRenamed, AccountDeleted) or of its mail's (Read,
	 * Unread, Deleted, Moved), once the client's own service client reports it.
	 */
	public static void tellService(String sessionId, String emailId, String change) {
		NotificationClient client = new NotificationClient();
		// Messages are sent only when both connect and sendAccountData succeed, and any change
		// string not matched below is sent as moved. disconnect runs even when connecting fails.
		if (client.connect(null) && client.sendAccountData(-1, "")) {
			client.waitForReady(0);
			if (change == null) {
				client.sendNewEmail(sessionId);
			} else if (change.equals("AccountCreated")) {
				client.sendAccountCreated(sessionId);
			} else if (change.equals("AccountRenamed")) {
				client.sendAccountRenamed(sessionId);
			} else if (change.equals("AccountDeleted")) {
				client.sendAccountDeleted(sessionId);
			} else if (change.equals("Read")) {
				client.sendRead(sessionId, emailId);
			} else if (change.equals("Unread")) {
				client.sendUnread(sessionId, emailId);
			} else if (change.equals("Deleted")) {
				client.sendDeleted(sessionId, emailId);
			} else {
				client.sendMoved(sessionId, emailId);
			}
		}
		client.disconnect(true);
	}

	/**
	 * For a known account, it saves the accounts, sets the status listener's state to (false,
	 * false), notifies the service when the account has no token, and activates the account's
	 * listener index. It always returns null.
	 */
	public Object removeAccount(String name) {
		Object result = null;
		email40.app.account3.AccountInfo account;
		if ((account = SyncManager.getInstance().getStore().findAccountByName(name)) != null) {
			AbstractItem item;
			int index = (item = MailStore.getInstance().findItemById(account.providerId)) != null
					? item.version
					: -1;
			SyncManager.getInstance().getStore().saveAccounts(account.sessionId);
			email40.app.callback2.StatusListener listener;
			(listener = (email40.app.callback2.StatusListener) ServiceRegistry
					.getService(uiClass == null ? (uiClass = loadClass("email40.app.callback2.StatusListener")) : uiClass))
					.updateState(account.sessionId, false, false);
			// A pushed mail is told to the subscribers by the fetch that stores it.
			AccountInfo told = (AccountInfo) account.getApplicationAccount();
			if (StringUtils.isEmpty(told.token)) {
				tellService(account.sessionId, null, null);
			}
			// The inbox link account/<id>?view=inbox is recorded with message string 174 only when
			// the listener is neither ready nor busy.
			if (!listener.isReady() && !listener.isBusy()) {
				listener.recordEvent(new StringBuffer().append("account/").append(account.sessionId).append("?")
						.append("view").append("=").append("inbox").toString(), 0L,
						LocalizedStrings.getStringWithArgs((short) 174, new String[] { account.userId }));
			}
			MailStore.getInstance().getListener().setIndex(index);
			if (BaseHandler.getInstance().isEditable()) {
				MailStore.getInstance().getListener().setDelay(1000);
			}
			MailStore.getInstance().getListener().activateIndex(index, true);
			// The event posted last carries the account's session id as its second element.
			Envelope env = Envelope.ofValueWithMode(-1, 405, -1, new String[] { null, account.sessionId });
			c.getInstance().postEvent(env);
		}
		return result;
	}

	/**
	 * Turns a missing class into NoClassDefFoundError, so removeAccount fails with an Error rather
	 * than a checked exception.
	 */
	private static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public abstract Object createEntry(String sessionId, short side, String target, String value, String detail, String extra, boolean enabled, boolean forced);

	public abstract boolean applyEntry(email40.app.account3.AccountInfo account, boolean enabled, short side, short mode);

}
