/*
 * Builds mail requests for accounts and routes their result envelopes, as a lazily created
 * singleton over MailOperationBase. reset fills requestFactory, which maps request types to the
 * callback ids used when requests are built. handleEvent takes envelopes whose payload is an
 * EmailClientRequest: status 200 is handled by typeCode, most other statuses finish the request or
 * repost the envelope, and progress statuses pass only while the store listener is enabled.
 * createEntry, fetchPartial and skip send requests and return a timestamp Long that is also the
 * request payload, or null when nothing was sent. Most other public methods call the base class
 * directly.
 */
package email40.app.imap;

import email40.app.account3.AbstractItem;
import email40.app.account3.AccountInfo;
import email40.app.account3.AccountManager;
import email40.app.account3.AttachmentCache;
import email40.app.account3.FileInfo;
import email40.app.account3.FolderInfo;
import email40.app.account3.FolderManager;
import email40.app.account3.HeaderInfo;
import email40.app.account3.MailStore;
import email40.app.account3.PagedBody;
import email40.app.account3.SyncManager;
import email40.app.config.AccountDescriptor;
import email40.app.config.ClientConfig;
import email40.app.contacts.ShortIndex;
import email40.app.html.EmailLogic;
import email40.app.html.MailOperationBase;
import email40.app.html.TaskScheduler;
import email40.app.message.Envelope;
import email40.app.message.c;
import email40.app.request.ClientRequest;
import email40.app.request2.BodyClientRequest;
import email40.app.request2.EmailClientRequest;
import email40.app.util.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

public final class MailFetchHandler extends MailOperationBase {
    private static MailFetchHandler instance = null;

    /**
     * reset runs before the object is stored, so the field never holds an instance without its
     * request map. synchronized keeps two threads from building two instances.
     */
    public static synchronized MailFetchHandler getInstance() {
        if (instance == null) {
            MailFetchHandler fetchHandler = new MailFetchHandler();
            fetchHandler.reset();
            instance = fetchHandler;
        }
        return instance;
    }

    private MailFetchHandler() {
        // defaultType is set to 4 for the base class; getDefaultType overrides only typeCode 1,
        // returning 7, and defers to the base for the rest.
        super.defaultType = 4;
    }

    protected final void reset() {
        super.reset();

        // request type -> callback id
        super.requestFactory = new ShortIndex();
        // Each pair is (request type, callback id), and requestFactory.get looks the id up when a
        // request is built. For example, type 15 gives 29 in createEntry, type 3 gives 6 in
        // fetchPartial, and type 35 gives 33 for the move request in handleEvent.
        super.requestFactory.put((short) 0, (short) 13);
        super.requestFactory.put((short) 5, (short) 12);
        super.requestFactory.put((short) 2, (short) 8);
        super.requestFactory.put((short) 3, (short) 6);
        super.requestFactory.put((short) 11, (short) 27);
        super.requestFactory.put((short) 10, (short) 24);
        super.requestFactory.put((short) 8, (short) 23);
        super.requestFactory.put((short) 7, (short) 0);
        super.requestFactory.put((short) 4, (short) 3);
        super.requestFactory.put((short) 6, (short) 4);
        super.requestFactory.put((short) 15, (short) 29);
        super.requestFactory.put((short) 20, (short) 30);
        super.requestFactory.put((short) 19, (short) 31);
        super.requestFactory.put((short) 34, (short) 14);
        super.requestFactory.put((short) 35, (short) 33);
    }

    public final void handleEvent(Envelope envelope) {
        boolean handled = true;
        int status = envelope.type; // the status

        // Envelopes with any other payload are ignored and never dispatched.
        if (envelope.payload != null && envelope.payload instanceof EmailClientRequest) {
            EmailClientRequest clientRequest = (EmailClientRequest) (envelope.payload);

            if (clientRequest.cancelled) {
                // Do not send the callback to the client
                return;
            }

            // get the selected account
            AccountInfo account = SyncManager.getInstance().getStore().findAccountByName(clientRequest.name);

            if (status == 200) {
                switch (clientRequest.typeCode) {
                    case 1: {
                        // Case 1 looks up the first part's UID in the drafts folder. If that
                        // message is in state 2 or 4 and the same id also exists in the folder it
                        // names, a type 35 request is dispatched with that folder as its title and
                        // the id as its only part, before the base moveToFolder runs.
                        String UID = (String) (clientRequest.parts.elementAt(0));
                        HeaderInfo headerInfo = SyncManager.getInstance().getIndexStore().findMessage(
                                clientRequest.kind, FolderInfo.DRAFTS_INDEX, UID);

                        if (headerInfo != null && (headerInfo.state == 2 || headerInfo.state == 4)) {
                            String folderName = headerInfo.folderName;
                            String messageUid = headerInfo.id;
                            short kind = clientRequest.kind;
                            FolderManager folderManager = SyncManager.getInstance().getIndexStore();
                            HeaderInfo targetInfo = folderManager.findMessage(kind,
                                    folderManager.indexOfFolder(kind, folderName), messageUid);

                            if (targetInfo != null) {
                                EmailClientRequest moveRequest = createRequest(clientRequest.name, (short) 35,
                                        requestFactory.get((short) 35), kind);
                                moveRequest.title = folderName;
                                moveRequest.parts = new Vector();
                                moveRequest.parts.addElement(messageUid);
                                moveRequest.dispatch();
                                Object movePayload = moveRequest.payload;
                            }
                        }

                        super.moveToFolder(clientRequest.name, clientRequest.kind,
                                (String) (clientRequest.parts.elementAt(0)));

                        // finish the request with attributes to stop
                        // the transaction
                        clientRequest.attributes.put("B_FINISHED", new Boolean(true));
                        break;
                    }
                    // Case 5 copies the current password into the masked password, then falls
                    // through to the same completion as cases 2, 10, 12, 13 and 21.
                    case 5: {
                        account.setMaskedPassword(account.getPassword());
                        EmailLogic.getInstance();
                    }
                    // falls through to complete the task
                    case 2:
                    case 10:
                    case 12:
                    case 13:
                    case 21: {
                        // When completeTask returns true, the envelope is not passed to the client
                        // here.
                        handled = !completeTask(clientRequest);
                        break;
                    }
                    case 3: {
                        if (clientRequest.replyCode == 15) {
                            handled = true;
                        }
                        break;
                    }
                    case 29: {
                        // Results with typeCode 29 are never dispatched from this method.
                        handled = false;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every status-200 envelope leaves the request at status 200, whatever its
                // typeCode.
                clientRequest.status = 200;
            } else if (status != 103 && status != 104 && status != 105) {
                // Statuses 204, 202 and 201 all finish the request as 208, 212 finishes it and
                // keeps 212, and 213 changes the status without finishing.
                if (status == 204) {
                    clientRequest.attributes.put("B_FINISHED", new Boolean(true));
                    clientRequest.status = 208;
                } else if (status == 202) {
                    clientRequest.attributes.put("B_FINISHED", new Boolean(true));
                    clientRequest.status = 208;
                } else if (status == 212) {
                    clientRequest.attributes.put("B_FINISHED", new Boolean(true));
                    clientRequest.status = 212;
                } else if (status == 213) {
                    clientRequest.status = 213;
                } else if (status == 405) {
                    // Status 405 leaves the request status and handled untouched. It only
                    // completes the send through finishSend when the listener is enabled and
                    // replyCode is not 21.
                    if (MailStore.getInstance().getListener().isEnabled() && clientRequest.replyCode != 21) {
                        MailOperationBase.finishSend(clientRequest);
                    }
                } else if (status != 406) {
                    // For every remaining status, a typeCode 21 request first updates its account
                    // with false.
                    if (clientRequest.typeCode == 21) {
                        EmailLogic.getInstance().updateAccount(account, false);
                    }

                    if (status == 201) {
                        clientRequest.attributes.put("B_FINISHED", new Boolean(true));
                        clientRequest.status = 208;
                    } else {
                        // Any other status is reposted through the navigation controller instead of
                        // being dispatched here.
                        Envelope copy = Envelope.ofFullValue(-1, status, envelope.count,
                                (ClientRequest) envelope.payload, envelope.flags);
                        c.getInstance().postEvent(copy);
                        handled = false;
                    }
                }
            } else if (!MailStore.getInstance().getListener().isEnabled()) {
                // progress statuses are only forwarded when the listener is enabled
                handled = false;
            }

            // dispatch envelope to Client
            if (handled) {
                EmailLogic.getInstance().dispatchEvent(envelope);
            }
        }
    }

    /**
     * Sends a download of one cached attachment into a file. The account, source folder, message
     * and FileInfo for attachmentId must all be found and the FileInfo must have a file name;
     * otherwise null is returned and nothing is sent.
     */
    public final Object createEntry(String serverId, short folderType, String fromFolderIndex, String fromMessageIndex, String attachmentId, String saveLocation, boolean deleteAttach, boolean highPriority) {
        Object payload = null;

        final AccountManager accountManager = SyncManager.getInstance().getStore();
        short serialNo = accountManager.indexOfAccount(serverId);
        final AccountInfo account = accountManager.getAccount(serialNo);
        final FolderManager folderManager = SyncManager.getInstance().getIndexStore();
        final AttachmentCache cache = SyncManager.getInstance().getSyncState();

        if (folderManager != null && account != null) {
            // The provider item is looked up from the account's providerId, and its extraKey
            // becomes the FileInfo's originId.
            final AbstractItem item = MailStore.getInstance().findItemById(account.providerId);

            FolderInfo srcFolderInfo = folderManager.findFolderByName(folderType, fromFolderIndex);
            HeaderInfo srcHeaderInfo = folderManager.findMessage(folderType, folderManager
                    .indexOfFolder(folderType, fromFolderIndex), fromMessageIndex);
            FileInfo fileInfo;

            if (srcFolderInfo != null && srcHeaderInfo != null
                    && (fileInfo = cache.getItem(folderType, cache.indexOfItem(folderType, attachmentId))) != null) {
                fileInfo.originId = item.extraKey;
                if (StringUtils.hasText(fileInfo.fileName)) {
                    if (StringUtils.hasText(saveLocation)) {
                        // A trailing "/" is added because AttachmentReader joins location and file
                        // name without a separator, so "files" becomes "files/".
                        if (!(saveLocation.endsWith("/"))) {
                            saveLocation += "/";
                        }
                        fileInfo.location = saveLocation;
                    } else {
                        // Without a save location, the file goes to the store's temp directory.
                        fileInfo.location = MailStore.getInstance().getTempDir();
                    }

                    // The same Long is both the return value and the request's payload.
                    payload = new Long(System.currentTimeMillis());

                    BodyClientRequest clientRequest = new BodyClientRequest(serverId, null,
                            (short) 15, null, folderType); // pass the folder type explicitly
                    // replyCode and typeCode are both 15, which maps to callback 29 through
                    // requestFactory.
                    clientRequest.replyCode = 15;
                    clientRequest.typeCode = 15;

                    configureTask(clientRequest, requestFactory.get((short) 15), serverId);

                    clientRequest.parts = new Vector();
                    clientRequest.parts.addElement(fromMessageIndex);

                    clientRequest.title = srcFolderInfo.name;
                    clientRequest.name = serverId;
                    clientRequest.serial = serialNo;
                    clientRequest.count = 0;
                    clientRequest.retryLimit = 1;

                    clientRequest.attributes = new Hashtable();
                    // Key "5" is where AttachmentReader reads the FileInfo, so its file name and
                    // location decide where the data is written.
                    clientRequest.attributes.put("5", fileInfo);
                    clientRequest.payload = payload;

                    // urgent carries the caller's priority flag into the dispatch.
                    clientRequest.urgent = highPriority;
                    clientRequest.dispatch();
                }
            }
        }
        return payload;
    }

    protected final short getDefaultType(EmailClientRequest request) {
        int status = request.typeCode;
        if (status == 1) {
            return 7;
        }

        return super.getDefaultType(request);
    }

    public final void requestOlder(String serverId, short folderType) {
        super.requestOlder(serverId, folderType);
    }

    public final Object requestRefresh(String serverId, short folderType) {
        final FolderManager folderManager = SyncManager.getInstance().getIndexStore();

        AccountInfo account = SyncManager.getInstance().getStore().findAccountByName(serverId);
        // An unverified account has the folder type's messages cleared and its default folders
        // recreated before the base refresh runs.
        if (!account.isVerified) {
            folderManager.clearMessages(folderType);
            folderManager.initDefaultFolders(folderType);
        }

        return super.requestRefresh(serverId, folderType);
    }

    public final Object fetchMailById(String folderIndex, String messageIndex, short folderType) {
        return super.fetchMailById(folderIndex, messageIndex, folderType);
    }

    /**
     * Requests one block of a message body, or answers from the cache when the stored PagedBody
     * already has the page.
     */
    public final Object fetchPartial(String serverId, String folderIndex, String messageIndex, int partialPage, short folderType) {
        Object value = null;

        AttachmentCache cache = SyncManager.getInstance().getSyncState();
        PagedBody pagedBody = (PagedBody) (cache.fetchItem(folderType, 0,
                messageIndex, folderIndex));

        // The cached case posts Envelope.ofValue(200, 3, ...) with a new empty request and returns
        // null, since value is never set on this path.
        if (pagedBody != null && pagedBody.hasPage(partialPage)) {
            EmailClientRequest clientRequest = new EmailClientRequest();
            Envelope newEnvelope = Envelope.ofValue(200, 3, clientRequest);
            c.getInstance().postEvent(newEnvelope);
        } else {
            BodyClientRequest clientRequest = createBodyRequest(serverId, (short) 3,
                    requestFactory.get((short) 3), folderType);

            // Without a PagedBody, the expected length counts as 0.
            long expected = (pagedBody == null) ? 0 : pagedBody.expectedLength;
            long downloadSize = cache.totalSize((short) 0);

            final long maxSize = AttachmentCache.currentSize();
            // adjustSize keeps 1,024,000 bytes of headroom below the cache size; for example, a
            // size of 3,000,000 gives 1,976,000.
            final long adjustSize = maxSize - 1024000L;

            final AccountInfo account = SyncManager.getInstance().getStore().findAccountByName(serverId);
            final AbstractItem item = MailStore.getInstance().findItemById(account.providerId);

            AccountDescriptor descriptor = (AccountDescriptor) item;
            String[] host = StringUtils.split(descriptor.domain, ".");
            // The memory and size checks apply only with a PagedBody that is either uncached and
            // stale, or belongs to an account whose domain's first label, lower-cased, is matched
            // by StringUtils.matchesChars against SERVICE_IDS[17].
            boolean checkLowMemory = (pagedBody != null && ((!pagedBody.cached && pagedBody.stale) || StringUtils
                    .matchesChars(host[0].toLowerCase(), ClientConfig.SERVICE_IDS[17]
                            .toLowerCase().toCharArray())));
            if (checkLowMemory) {

                long freeMem = Runtime.getRuntime().freeMemory();

                // The request is refused with event 469 when free memory is at most twice the
                // expected length plus 20 KB, or when the body exceeds 50 KB. For example, 30,000
                // expected bytes need more than 80,480 bytes free, and 60,000 is refused whatever
                // the memory.
                if (freeMem <= 2 * pagedBody.expectedLength + 20 * 1024 || pagedBody.expectedLength > 50 * 1024) {
                    Envelope newEnvelope = Envelope.ofValue(469, 201, messageIndex);
                    c.getInstance().postEvent(newEnvelope);
                    return null;
                }

                // A maxSize of -1 turns off both size checks. Past maxSize itself, the request is
                // refused with event 470.
                if ((maxSize > -1) && (downloadSize + expected > maxSize)) {
                    Envelope newEnvelope = Envelope.ofValue(470, 201, messageIndex);
                    c.getInstance().postEvent(newEnvelope);
                    return null;
                }

                // Between adjustSize and maxSize, type-0 items are flushed first and then the
                // whole store is reset. Event 469 is posted only if the body still does not fit.
                if ((maxSize > -1) && (downloadSize + expected > adjustSize)) {
                    cache.flushItems((short) 0);
                    long totalDraft = cache.totalSize((short) 0);

                    if (totalDraft + expected > adjustSize) { // clear all caches
                        MailStore.getInstance().reset();
                        long totalAfterReset = cache.totalSize((short) 0);

                        if (totalAfterReset + expected > adjustSize) {
                            Envelope newEnvelope = Envelope.ofValue(469, 201, messageIndex);
                            c.getInstance().postEvent(newEnvelope);
                            return null;
                        }
                    }
                }
            }
            // Block length is the headroom (unbounded when there is none), capped by the bytes
            // still missing and then by 1024.
            // For example, 5,000 expected with 4,500 held gives 500.
            long readSize = (adjustSize > 0) ? adjustSize : Long.MAX_VALUE;
            if (pagedBody != null && readSize > (pagedBody.expectedLength - pagedBody.getTotalLength()))
                readSize = pagedBody.expectedLength - pagedBody.getTotalLength();

            if (readSize > 1024L)
                readSize = 1024L;

            // starting offset of the partial block
            int pageOffset = (pagedBody == null ? 0 : pagedBody.getPageOffset(partialPage));

            // The block length travels in version and the start offset in count.
            clientRequest.version = (int) readSize;
            clientRequest.parts = new Vector();
            clientRequest.parts.addElement(messageIndex);
            clientRequest.title = folderIndex;
            clientRequest.count = pageOffset;
            clientRequest.retryLimit = 1;
            clientRequest.typeCode = 3;
            value = new Long(System.currentTimeMillis());
            clientRequest.payload = value;

            clientRequest.dispatch();
        }
        return value;
    }

    public final Object moveMessage(String serverId, String folderIndex, String messageIndex, short folderType) {
        return super.moveMessage(serverId, folderIndex, messageIndex, folderType);
    }

    public final Object deleteMessages(String serverId, String folderIndex, String[] messageList, short folderType) {
        return super.deleteMessages(serverId, folderIndex, messageList, folderType);
    }

    public final Object setSeenState(String serverId, String folderIndex, short folderType, boolean alreadySeen) {
        return super.setSeenState(serverId, folderIndex, folderType, alreadySeen);
    }

    public final Object markSeen(String serverId, String folderIndex, String messageIndex, short folderType, boolean editable, boolean alreadySeen) {
        return super.markSeen(serverId, folderIndex, messageIndex, folderType, editable, alreadySeen);
    }

    public final void setFollowUp(String serverId, String folderIndex, String messageIndex, short action, short follow, short workingType) {
        super.setFollowUp(serverId, folderIndex, messageIndex, action, follow, workingType);
    }

    /**
     * Queues a type-38 request for the account's default folder, with callback id -1 and sequence
     * -1. Unlike the other builders it goes through TaskScheduler.enqueue rather than dispatch,
     * and it returns null when the account or the folder manager is missing.
     */
    public final Object skip(String serverId, short folderType) {
        Object value = null;

        final AccountManager accountManager = SyncManager.getInstance().getStore();
        short serialNo = accountManager.indexOfAccount(serverId);
        final AccountInfo account = accountManager.getAccount(serialNo);
        final FolderManager folderManager = SyncManager.getInstance().getIndexStore();

        if (folderManager != null && account != null) {
            value = new Long(System.currentTimeMillis());
            EmailClientRequest clientRequest = this.createRequest(serverId, (short) 38,
                    (short) -1, folderType);
            clientRequest.replyCode = 38;
            clientRequest.typeCode = 38;
            clientRequest.title = account.defaultFolder;
            clientRequest.name = serverId;
            clientRequest.serial = serialNo;
            clientRequest.retryLimit = 1;

            clientRequest.payload = value;
            clientRequest.sequence = -1;

            TaskScheduler.getInstance().enqueue(clientRequest);
        }
        return value;
    }

    /**
     * Always returns false without touching its arguments.
     */
    public final boolean applyEntry(AccountInfo account, boolean withAttachments, short folderSerial, short countMessages) {
        return false;
    }

    public final Object moveMessages(String serverId, short folderType, String folderNameTo, String[] messageIds, String folderIndexTo) {
        return super.moveMessages(serverId, folderType, folderNameTo, messageIds, folderIndexTo);
    }

    public final Object notifyRead(String serverId, String folderIndex, short folderType, boolean alreadySeen) {
        return super.notifyRead(serverId, folderIndex, folderType, alreadySeen);
    }

    public final Object notifyUnread(String serverId, String folderIndex, short folderType, boolean keepFirstChar) {
        return super.notifyUnread(serverId, folderIndex, folderType, keepFirstChar);
    }

    public final boolean moveToFolder(String serverId, short fromFolderIndex, String toFolderIndex) {
        return super.moveToFolder(serverId, fromFolderIndex, toFolderIndex);
    }

    public final Object removeAccount(String serverId) {
        return super.removeAccount(serverId);
    }

    public final Object syncFolder(String serverId, String folderIndex, Object folderName) {
        return super.syncFolder(serverId, folderIndex, folderName);
    }

}
