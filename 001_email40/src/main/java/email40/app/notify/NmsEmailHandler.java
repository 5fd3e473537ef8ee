/*
 * Serves the local "nokia_email" message port. handleData decodes each incoming frame, routes it
 * by its lowercased event name, and answers with a "Conv-BEB" frame written to the requesting
 * session's connection, usually under sendLock. The query, launch, send and subscription requests
 * are served only once getState() reports RUNNING. The five *notify events are accepted only from
 * a connection that first sent __nmsemailnotify, and they fan out to subscribers through
 * dispatchToSubscribers, which filters by event mask, account and message filter and caps traffic
 * per minute. Launch and send requests leave a '|'-joined request in BaseController.pendingUrl,
 * wait for the foreground to come up and report a request id, and are finished by
 * launchemailnotify and sendemailnotify events that carry the requesting session id back as
 * request_id. Account data is always read by first opening the account in the shared SyncManager
 * stores under accountLock.
 */
package email40.app.notify;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import email40.app.account3.AbstractItem;
import email40.app.account3.AccountInfo;
import email40.app.account3.AccountManager;
import email40.app.account3.AttachmentCache;
import email40.app.account3.FolderInfo;
import email40.app.account3.FolderManager;
import email40.app.account3.HeaderInfo;
import email40.app.account3.MailStore;
import email40.app.account3.PagedBody;
import email40.app.account3.SyncManager;
import email40.app.callback2.StatusListener;
import email40.app.config.AccountDescriptor;
import email40.app.config.ClientConfig;
import email40.app.event.LocalConnectionHandler;
import email40.app.event.LocalMessageCodec;
import email40.app.event.MessageService;
import email40.app.html.BaseController;
import email40.app.html.EmailLogic;
import email40.app.html.EmailUtils;
import email40.app.log2.Log;
import email40.app.log2.LogLevel;
import email40.app.mail.MailUtil;
import email40.app.model.EmailClientInfo;
import email40.app.model.MailStatus;
import email40.app.model.NewEmailDetails;
import email40.app.model.ProviderInfo;
import email40.app.model.SendEmailRequest;
import email40.app.model.ResultEntry;
import email40.app.registry.ServiceRegistry;
import email40.app.util.StringUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handler threads and dispatches share the instance fields below, so connection writes,
 * subscription edits and account-store reads each take their own lock object rather than the
 * instance monitor.
 */
public final class NmsEmailHandler extends MessageService implements StatusListener {
    /**
     * Entries are ResultEntry objects read as follows: kind is the owning session id, name is the
     * account id (empty for all accounts), size is the bit mask of event types and status is the
     * message filter. handleSubscribe is the only place that adds to this vector, and it removes
     * the session's earlier entry first, so each session holds at most one subscription.
     */
    private Vector subscriptions = new Vector();
    /**
     * Serializes writes to session connections so that frames from request handlers and from
     * dispatches on other threads go out whole. The rate-limit counter updates after each
     * dispatched frame are made under this lock as well.
     */
    private Object sendLock = new Object();
    /**
     * Guards the subscriptions vector. handleSubscribe calls removeSubscription while already
     * holding it, which works because Java monitors are reentrant.
     */
    private Object subscriptionsLock = new Object();
    /**
     * Held across each "open the account into a store position, then read from that position"
     * sequence, so no other thread can open a different account between the two steps.
     * updateAccountStore takes it again inside callers that already hold it.
     */
    private Object accountLock = new Object();

    /**
     * Start of the current one-minute rate-limit window. The initial 0 makes the first dispatch
     * find the window expired and start a new one.
     */
    private long lastRequestTime = 0;
    /**
     * Frames sent by dispatchToSubscribers since the window started. Once it reaches 200, whole
     * dispatches return 0 until the minute is over.
     */
    private int requestsSinceReset = 0;
    /**
     * Per-event-type frame counts, keyed by the event type number as a decimal string. A type that
     * reaches 100 within the window stops being dispatched.
     */
    private Hashtable requestCounts = new Hashtable();
    /**
     * Request id reported by the foreground's __nmsemailnotify frame, or -1 when none is set.
     * waitForRequestResult polls it, and handleSendEmailNotify sets it back to -1.
     */
    private long pendingRequestId = -1;
    /**
     * The connection that last sent __nmsemailnotify. setStatus writes to it, and it is the only
     * connection kept outside the per-request handlers.
     */
    private LocalConnectionHandler client = null;
    /**
     * Compose request accepted by handleSendEmail. It is forwarded to the notify client when
     * __nmsemailnotify arrives with status "sendemail", and cleared after forwarding or after a
     * send notification has been relayed.
     */
    private SendEmailRequest pendingEmail = null;
    /**
     * Id generated for an accepted send request and echoed as email_id in the sendemail and
     * sendemailnotify replies. It is reset to "" once a notification has been sent.
     */
    private String sentEmailId = "";

    /**
     * Public link used for account-state pushes and status refreshes. A null value disables those
     * pushes; onStop sets it to null.
     */
    public ActiveStandbyClient listener = null;

    /**
     * The counter keys are built with Integer.toString, so they match the key
     * dispatchToSubscribers derives from eventType. An event type missing from this table gets a
     * null reqCount and therefore no per-type cap.
     */
    public NmsEmailHandler() {
        super();

        // per-event-type notification counters, reset once a minute
        requestCounts.put(Integer.toString(1), new Integer(0));
        requestCounts.put(Integer.toString(2), new Integer(0));
        requestCounts.put(Integer.toString(4), new Integer(0));
        requestCounts.put(Integer.toString(8), new Integer(0));
        requestCounts.put(Integer.toString(16), new Integer(0));
    }

    /**
     * Returns true while MailStore's listener reports the foreground side active. Launch and send
     * requests answer Busy in that state, and after queuing a request they wait for this to become
     * true.
     */
    public final boolean isReady() {
        return ((MailStore.getInstance().getListener())).isForeground();
    }

    /**
     * Delegates to listener.isReady2() and is false when there is no listener. updateState pushes
     * per-account changes to the listener only when this returns true.
     */
    public final boolean isBusy() {
        return (listener != null ? listener.isReady2() : false);
    }

    /**
     * With a ready listener this only asks for a status refresh with a null account id. Otherwise
     * it rebuilds the link: deregister, pause, force a disconnect, reconnect, and register again
     * only if connect succeeded.
     */
    public final void flush() {
        if (listener != null) {
            if (listener.isReady2()) {
                listener.notifyStatus(null);
            } else {
                listener.deregisterClient();
                try {
                    // The 2 s pause separates deregistration from the forced disconnect. An
                    // interrupt only cuts the pause short and the rebuild continues.
                    Thread.sleep(2000);
                } catch (Exception ign) {
                }
                listener.disconnect(true);
                if (listener.connect(null)) {
                    listener.registerClient();
                }
            }
        }
    }

    /**
     * Broadcasts event type 8 (capabilities changed). No account is attached, so
     * dispatchToSubscribers skips its account checks and every subscriber whose mask has bit 8 is
     * eligible.
     */
    public final void close2() {
        dispatchToSubscribers(8, null, null, null);
    }

    /**
     * Broadcasts event type 16 (provider list changed) to every subscriber whose mask includes it,
     * subject to the rate limits.
     */
    public final void notifyProvidersChanged() {
        dispatchToSubscribers(16, null, null, null);
    }

    /**
     * The port, service and attribute strings below are fixed values returned to MessageService,
     * which uses them to identify this service.
     */
    protected final String getPortName() {
        return "nokia_email";
    }

    protected final String getServiceName() {
        return "nokia_email";
    }

    protected final String getServiceType() {
        return "1.0";
    }

    protected final String getBuildSuffix() {
        return "1";
    }

    protected final String getServiceAttributes() {
        return "NMS - Email";
    }

    protected final String getServiceDescription() {
        return "ascii";
    }

    /**
     * Removes the first entry owned by sessionId and reports whether one existed. The search and
     * the removal run under the same lock, so the position found is still valid when it is
     * removed.
     */
    private boolean removeSubscription(int sessionId) {
        boolean success = false;
        synchronized (subscriptionsLock) {
            int pos;
            if ((pos = findSubscription(sessionId)) >= 0 && pos < subscriptions.size()) {
                subscriptions.removeElementAt(pos);
                success = true;
            }
        }
        return success;
    }


    /**
     * Linear scan that returns the position of the first entry whose kind equals sessionId, or -1
     * when there is none. Null slots are skipped.
     */
    private int findSubscription(int sessionId) {
        synchronized (subscriptionsLock) {
            for (int i = 0; i < subscriptions.size(); i++) {
                ResultEntry s;
                if ((s = (ResultEntry) subscriptions.elementAt(i)) != null && s.kind == sessionId) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * The body is empty, so a call only returns once no other thread holds this object's monitor,
     * for example a thread polling in waitForRequestResult. It therefore acts as a wait point
     * before a dispatch or refresh.
     */
    private synchronized void lockCache() {
        // intentionally empty
    }

    /**
     * The same empty synchronized wait point as lockCache. Request handlers call it before reading
     * account stores, so they do not run while another thread holds the instance monitor.
     */
    private synchronized void unlockCache() {
        // intentionally empty
    }

    /**
     * Opens an account in the shared stores according to the bits in options. Bit 2 opens the
     * folder index and bit 4 opens the attachment cache file, so 6 does both. An empty accountId
     * opens nothing. Example: options 6 while the foreground is inactive runs openFolder(1, id)
     * and then openFile(1, id).
     */
    private void updateAccountStore(String accountId, short backendPos, int options) {
        SyncManager syncMgr = SyncManager.getInstance();

        if (!StringUtils.isNotEmpty(accountId)) return;

        synchronized (accountLock) {
            if ((options & 2) == 2) {
                // Bit 2 recomputes the position: while the foreground is active it is the value
                // setPrimaryFolder returns for this account, otherwise position 1. The bit-4 step
                // below then uses the same position.
                backendPos = ((MailStore.getInstance().getListener())).isForeground() ? syncMgr.getIndexStore().setPrimaryFolder(accountId) : (short) 1;
                syncMgr.getIndexStore().openFolder(backendPos, accountId, false);
            }
            if ((options & 4) == 4) {
                syncMgr.getSyncState().openFile(backendPos, accountId, false);
            }
        }
    }

    /**
     * Forwards msg to the registered notify client as a __nmsemailsenddata event with __event set
     * to 3. Nothing is sent unless the foreground is active, a client has registered and msg is
     * non-empty; any encoding or send failure is swallowed.
     */
    public final synchronized void setStatus(int status, String msg) {
        LocalMessageProtocolConnection connection = null;
        byte[] data = null;
        try {
            if (isReady() && client != null && StringUtils.isNotEmpty(msg)) {
                DataEncoder encoder = new DataEncoder("Conv-BEB");
                encoder.putStart(14, "event");
                encoder.put(13, "name", "__nmsemailsenddata");
                encoder.put(6, "__event", 3);
                encoder.put(10, "__data", msg);
                encoder.putEnd(14, "event");
                data = encoder.getData();
                synchronized (sendLock) {
                    connection = client.getConnection();
                    connection.send(data, 0, data.length);
                    data = null;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds one frame per eligible subscriber and returns how many frames were sent. The three
     * string arguments are reused by event type: for type 1 providerId carries the change type,
     * for type 4 it carries the change type and emailId the message id, and types 8 and 16 ignore
     * all three.
     */
    private int dispatchToSubscribers(int eventType, String accountId, String providerId, String emailId) {
        LocalMessageProtocolConnection connection = null;
        byte[] data = null;
        boolean bUnlocked = false, bNeedReset = false;
        int count = 0;
        String key = Integer.toString(eventType);
        // The per-type count is read once here and is used both for the limit check and for the
        // update after each send.
        Integer reqCount = (Integer) requestCounts.get(key);
        Enumeration keysEnum = null;

        // check global event counter
        if (System.currentTimeMillis() < (lastRequestTime + 60000L)) {
            if (requestsSinceReset >= 200) { // global limit per minute
                return 0;
            }
            // check per-event counters
            if (reqCount != null && reqCount.intValue() >= 100) {
                return 0;
            }
        } else {
            // An expired window is not reset here. Each frame sent by this dispatch restarts it,
            // and if nothing is sent the old window and counts stay as they are.
            bNeedReset = true;
        }

        synchronized (subscriptionsLock) {
            for (int i = 0; i < subscriptions.size(); i++) {
                ResultEntry s;

                s = (ResultEntry) subscriptions.elementAt(i);
                // A subscriber gets the event only if all bits of eventType are set in its mask.
                // Each type is a single bit, so a mask of 3 (1|2) receives account and new-mail
                // events but not email-state events (4).
                if ((s.size & eventType) == eventType) {
                    try {
                        AccountInfo account = null;
                        HeaderInfo header = null;
                        DataEncoder encoder = null;
                        email40.app.config.AccountInfo acc = null;
                        boolean bIsAllowed = true;

                        // The subscriber's session is found by its session id. If no valid
                        // position comes back, elementAt throws and the catch at the end of the
                        // loop body skips this subscriber without affecting the others.
                        int pos = findSession(s.kind);
                        LocalConnectionHandler handler = (LocalConnectionHandler) sessions.elementAt(pos);
                        MailStore mailStore = MailStore.getInstance();
                        SyncManager syncMgr = SyncManager.getInstance();
                        AccountManager accMgr = syncMgr.getStore();
                        FolderManager folderMgr = syncMgr.getIndexStore();
                        AttachmentCache cache = syncMgr.getSyncState();

                        // Account-bound events need a non-empty accountId. They go only to
                        // subscribers with an empty account name or the same account; any other
                        // subscriber is skipped without building a frame.
                        if (eventType == 1 || eventType == 2 || eventType == 4) {
                            if (!(StringUtils.isNotEmpty(accountId) &&
                                    (!StringUtils.isNotEmpty(s.name) ||
                                    (accountId.equals(s.name))))) {
                                bIsAllowed = false;
                            } else {
                                // Only type 4 passes the unlockCache wait point, and bUnlocked
                                // limits that to once per dispatch.
                                if (eventType != 1 && eventType != 2) {
                                    if (!bUnlocked) {
                                        unlockCache();
                                        bUnlocked = true;
                                    }
                                }
                                account = accMgr.findAccountByName(accountId);
                            }
                        }

                        if (bIsAllowed) {
                            data = null;
                            encoder = new DataEncoder("Conv-BEB");
                            encoder.putStart(14, "event");
                            switch (eventType) {
                                case 1:
                                    encoder.put(13, "name", "accountstatechangednotify");
                                    String changeType = providerId;

                                    if (account != null) {
                                        int count1, mode;
                                        short notifyWeight;

                                        // The account is opened at position 1 and its messages are
                                        // counted inside one accountLock section, so the count
                                        // belongs to this account and not to one another thread
                                        // opened in between.
                                        synchronized (accountLock) {
                                            acc = (email40.app.config.AccountInfo) account.getApplicationAccount();

                                            updateAccountStore(account.sessionId, (short) 1, 2);

                                            count1 = folderMgr.countMessages((short) 1, 0);
                                            mode = acc.mode;
                                            notifyWeight = acc.weight;
                                        }
                                        email40.app.model.AccountInfo accModel = email40.app.model.AccountInfo.create(account, count1, notifyWeight, mode);
                                        encoder.put(10, "account_id", accountId);
                                        encoder.put(10, "change_type", changeType);
                                        encoder.putStart(15, "account_data");
                                        // a deleted account is reported with an empty data list
                                        if (!"AccountDeleted".equals(changeType)) {
                                            encoder.putStart(14, "account_info");
                                            accModel.encode(encoder);
                                            encoder.putEnd(14, "account_info");
                                        }
                                        encoder.putEnd(15, "account_data");
                                    } else {
                                        // The account was not found in the store, but the id and
                                        // change type are still reported, with an empty
                                        // account_data list.
                                        encoder.put(10, "account_id", accountId);
                                        encoder.put(10, "change_type", changeType);
                                        encoder.putStart(15, "account_data");
                                        encoder.putEnd(15, "account_data");
                                    }
                                    break;
                                case 2:
                                    encoder.put(13, "name", "newemailnotify");
                                    AbstractItem item1;
                                    NewEmailDetails newEmail = new NewEmailDetails();

                                    // Without an account, an empty NewEmailDetails is encoded.
                                    // With an account but no application account record,
                                    // newMailCount is sent as -1 and the other details stay unset.
                                    if (account != null) {
                                        acc = (email40.app.config.AccountInfo) account.getApplicationAccount();

                                        newEmail.accountId = account.sessionId;
                                        newEmail.emailAddress = StringUtils.isNotEmpty(account.emailAddr) ? account.emailAddr : account.userId;

                                        if (acc != null) {
                                            newEmail.newMailCount = acc.weight;
                                            synchronized (accountLock) {
                                                folderMgr.openFolder((short) 1, account.sessionId, false);

                                                cache.openFile((short) 1, account.sessionId, false);
                                                // The first message at position 1 supplies email_id,
                                                // and cache.countMatches on that header supplies the
                                                // attachment count. Both stay unset when the folder
                                                // is empty.
                                                if ((header = folderMgr.getFirstMessage((short) 1, 0)) != null) {
                                                    newEmail.emailId = header.id;
                                                    newEmail.attachmentCount = cache.countMatches(((short) 1), header);
                                                }
                                            }
                                            if ((item1 = mailStore.findItemById(account.providerId)) != null) {
                                                newEmail.providerDisplayName = item1.baseKey;
                                            }
                                            // These recent-email fields are copied from the
                                            // application account record (keyName, login, size,
                                            // secureConnection), not from the message header read
                                            // above.
                                            newEmail.recentEmailFrom = acc.keyName;
                                            newEmail.recentEmailSubject = acc.login;
                                            newEmail.recentEmailDate = acc.size;
                                            newEmail.hasAttachments = acc.secureConnection;
                                        } else {
                                            newEmail.newMailCount = -1;
                                        }
                                    }
                                    encoder.putStart(14, "new_mail_info");
                                    newEmail.encode(encoder);
                                    encoder.putEnd(14, "new_mail_info");
                                    break;
                                case 4:
                                    SendEmailRequest emailInfo = null;

                                    encoder.put(13, "name", "emailstatechangednotify");

                                    changeType = providerId;
                                    String fromId = emailId;
                                    if (account != null) {
                                        synchronized (accountLock) {
                                            updateAccountStore(accountId, (short) 1, 6);
                                            // the side the account was opened on: the primary one while the client is in front
                                            short side = folderMgr.findFolderSide(accountId);
                                            header = folderMgr.findMessage(side, 0, fromId);
                                            if (header != null) {
                                                // skip messages the subscriber's filter rejects
                                                if (!matchesFilter(header, s.status)) {
                                                    // continue leaves the synchronized block and jumps
                                                    // to the next subscriber, so this subscriber
                                                    // receives no frame and is not counted.
                                                    continue;
                                                }
                                                // The body is fetched from the attachment cache
                                                // using the name of the folder at position 0 on that
                                                // side. Its result is cast to PagedBody and combined
                                                // with the header into the email_info payload.
                                                emailInfo = SendEmailRequest.create(accountId, header, (PagedBody) cache.fetchItem(side, 0, fromId, (folderMgr.getFolderAt(side, 0)).name), (short) 1);
                                            } else {
                                                // A message missing from the store is still reported
                                                // for Deleted and Moved changes, with an empty
                                                // email_info. Any other change type is dropped for
                                                // this subscriber.
                                                if (!changeType.equalsIgnoreCase("Deleted") && !changeType.equalsIgnoreCase("Moved")) {
                                                    continue;
                                                }
                                            }
                                        }
                                    }
                                    encoder.put(10, "change_type", changeType);
                                    encoder.put(10, "email_id", fromId);
                                    encoder.putStart(15, "email_info");
                                    if (emailInfo != null) {
                                        emailInfo.encode(encoder);
                                    }
                                    encoder.putEnd(15, "email_info");
                                    break;
                                case 8:
                                    encoder.put(13, "name", "capabilitieschangednotify");
                                    // Capabilities come from the ClientConfig that MailStore
                                    // reports as its owner. getcapabilities replies use the same
                                    // source, so both report the same values.
                                    EmailClientInfo clientInfo = EmailClientInfo.create((ClientConfig) mailStore.getOwner());
                                    encoder.putStart(14, "capabilities_info");
                                    clientInfo.encode(encoder);
                                    encoder.putEnd(14, "capabilities_info");
                                    break;
                                case 16:
                                    encoder.put(13, "name", "providerslistchangednotify");
                                    encoder.putStart(16, "provider_infos");
                                    ProviderInfo prov;
                                    // Providers are listed in the order getItemsSortedByDate
                                    // returns them. The same order appears in getproviders
                                    // replies.
                                    Vector vProviders = mailStore.getItemsSortedByDate();
                                    int len = vProviders.size();

                                    for (int i2 = 0; i2 < len; i2++) {
                                        prov = ProviderInfo.create((AccountDescriptor) vProviders.elementAt(i2));
                                        encoder.putStart(14, "provider_info");
                                        prov.encode(encoder);
                                        encoder.putEnd(14, "provider_info");
                                    }
                                    encoder.putEnd(16, "provider_infos");
                                    break;
                                default:
                                    break;
                            }
                            encoder.putEnd(14, "event");
                            data = encoder.getData();
                            // The frame and the counter update share sendLock, so concurrent
                            // dispatches write their frames one at a time and do not interleave
                            // their counter writes.
                            synchronized (sendLock) {
                                connection = handler.getConnection();
                                connection.send(data, 0, data.length);
                                // The window restarts at this send and every counter goes back to
                                // 0, so frames sent while bNeedReset is true are not counted.
                                if (bNeedReset) {
                                    lastRequestTime = System.currentTimeMillis();
                                    requestsSinceReset = 0;
                                    // reset all per-event counters
                                    keysEnum = requestCounts.keys();
                                    while (keysEnum != null && keysEnum.hasMoreElements()) {
                                        if ((key = (String) keysEnum.nextElement()) != null) {
                                            requestCounts.put(key, new Integer(0));
                                        }
                                    }
                                } else {
                                    // Within a running window each sent frame adds to the global
                                    // count and updates the per-type entry for this event type.
                                    requestsSinceReset++;
                                    if (reqCount != null) {
                                        requestCounts.put(key, new Integer(reqCount.intValue() + 1));
                                    }
                                }
                                // count counts only frames actually handed to the connection. A
                                // subscriber skipped by a filter or a failed send does not raise
                                // it.
                                count++;
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return count;
    }

    /**
     * Drops the detached session's subscription so that later dispatches no longer try to reach
     * it.
     */
    protected final void detachSession(LocalConnectionHandler handler) {
        // remove client subscription
        removeSubscription(handler.getSessionId());
    }

    /**
     * Deregisters and disconnects the listener and drops the reference. After that isBusy is false
     * and flush does nothing.
     */
    protected final void onStop() {
        if (listener != null) {
            listener.deregisterClient();
            listener.disconnect(true);
            listener = null;
        }
    }

    /**
     * Reads the outer event struct and its name. Names are matched after toLowerCase, so
     * "SendEmail" and "sendemail" are the same request. The five *notify names are checked first
     * and depend only on the connection being marked, not on the service state. A malformed
     * envelope gets no reply, and the method always returns 0.
     */
    protected final int handleData(byte[] data, int len, LocalConnectionHandler handler) {
        DataDecoder decoder;
        String type = null;

        try {
            decoder = new DataDecoder("Conv-BEB", data, 0, len);
            decoder.getStart(14);
            type = decoder.getString(13);
            type = type.toLowerCase();

            // __nmsemailnotify is accepted from any connection in any state, and it is what marks
            // a connection for the notify events below.
            if (type.equals("__nmsemailnotify")) {
                handleEmailNotify(decoder, handler);
            } else if (type.equals("accountstatechangednotify")) {
                // isCloseRequested becomes true after handleEmailNotify calls requestClose on this
                // connection. Other connections get a NotAllowed error for every notify name.
                if (handler.isCloseRequested()) {
                    handleAccountStateChanged(decoder);
                } else {
                    sendErrorStatus(handler, "NotAllowed");
                }
            } else if (type.equals("newemailnotify")) {
                if (handler.isCloseRequested()) {
                    decodeCapabilities(decoder);
                } else {
                    sendErrorStatus(handler, "NotAllowed");
                }
            } else if (type.equals("emailstatechangednotify")) {
                if (handler.isCloseRequested()) {
                    decodeEmail(decoder);
                } else {
                    sendErrorStatus(handler, "NotAllowed");
                }
            } else if (type.equals("capabilitieschangednotify")) {
                if (handler.isCloseRequested()) {
                    decodeCapabilitiesChanged(decoder);
                } else {
                    sendErrorStatus(handler, "NotAllowed");
                }
            } else if (type.equals("providerslistchangednotify")) {
                if (handler.isCloseRequested()) {
                    decodeProviders(decoder);
                } else {
                    sendErrorStatus(handler, "NotAllowed");
                }
            } else if (getState() == RUNNING) {
                if (type.equals("launchemail")) {
                    handleLaunchEmail(decoder, handler);
                } else if (type.equals("launchemailnotify")) {
                    handleLaunchEmailNotify(decoder);
                } else if (type.equals("sendemail")) {
                    handleSendEmail(decoder, handler);
                } else if (type.equals("sendemailnotify")) {
                    handleSendEmailNotify(decoder);
                } else if (type.equals("getaccounts")) {
                    handleGetAccounts(decoder, handler);
                } else if (type.equals("getproviders")) {
                    handleGetProviders(decoder, handler);
                } else if (type.equals("getcapabilities")) {
                    handleGetCapabilities(decoder, handler);
                } else if (type.equals("getemailidlist")) {
                    handleGetEmailIdList(decoder, handler);
                } else if (type.equals("getemailbody")) {
                    handleGetEmailBody(decoder, handler);
                } else if (type.equals("subscribe")) {
                    handleSubscribe(decoder, handler);
                } else if (type.equals("unsubscribe")) {
                    handleUnsubscribe(decoder, handler);
                } else if (type.equalsIgnoreCase("Common")) {
                    LocalMessageCodec.decodeMessageVersion(data, len, decoder, type);
                } else {
                    sendErrorStatus(handler, "MethodNotRecognized");
                }
            } else {
                // Until the base service reaches RUNNING, every request other than the notify
                // events is answered with ProtocolVersionNotNegotiated.
                sendErrorStatus(handler, "ProtocolVersionNotNegotiated");
            }
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Error replies are a Common event wrapping an Error message that carries only the status
     * string. No trans_id is included, and send failures are swallowed.
     */
    private void sendErrorStatus(LocalConnectionHandler handler, String status)
    {
        DataEncoder encoder = null;
        LocalMessageProtocolConnection connection = null;
        byte[] data = null;

        synchronized (sendLock) {
            try {
                connection = handler.getConnection();
                encoder = new DataEncoder("Conv-BEB");
                encoder.putStart(14, "event");
                encoder.put(13, "name", "Common");
                encoder.putStart(14, "message");
                encoder.put(13, "name", "Error");
                encoder.put(10, "status", status);
                encoder.putEnd(14, "message");
                encoder.putEnd(14, "event");
                data = encoder.getData();
                connection.send(data, 0, data.length);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Cached Class for NotificationClient, filled lazily by loadClass the first time either notify
     * path needs it and shared by all instances.
     */
    private static Class handlerClass = null;

    /**
     * Handles the foreground's registration frame. It reads the pending request id and a status
     * string, marks the connection so it may send notify events, and keeps it as client. The
     * connection then gets either an Ok acknowledgement or the queued compose request.
     */
    private int handleEmailNotify(DataDecoder decoder, LocalConnectionHandler handler) {
        DataEncoder encoder;
        LocalMessageProtocolConnection connection;
        byte[] data;
        String status = null;

        if (Log.getInstance().hasHandler()) {
            Log.getInstance().log(LogLevel.TCPCIR, "S: NMS Email notify in process...");
        }
        try {
            // If decoding fails before these assignments, pendingRequestId keeps its earlier value
            // and the connection is neither marked nor stored as client.
            pendingRequestId = decoder.getInteger(6);
            status = decoder.getString(10);
            decoder.getEnd(14);

            handler.requestClose();
            this.client = handler;
        } catch (Exception ex) {
        }

        // A request id of -1 means the peer reports no request in progress, so it only receives
        // the Ok acknowledgement.
        if (pendingRequestId == -1) {
            // respond Ok
            try {
                encoder = new DataEncoder("Conv-BEB");
                encoder.putStart(14, "event");
                encoder.put(13, "name", "__nmsemailnotify");
                encoder.put(10, "status", "Ok");
                encoder.putEnd(14, "event");
                data = encoder.getData();
                connection = handler.getConnection();
                connection.send(data, 0, data.length);
            } catch (Exception ex) {
            }
        } else {
            // forward the pending send request
            if (pendingEmail != null) {
                // The queued email is forwarded only when the peer asks for it with status
                // "sendemail", otherwise it stays queued. Once forwarding is attempted it is
                // cleared, even if the send failed.
                if (StringUtils.isNotEmpty(status) && status.equals("sendemail")) {
                    try {
                        encoder = new DataEncoder("Conv-BEB");
                        encoder.putStart(14, "event");
                        encoder.put(13, "name", "sendemail");
                        encoder.putStart(15, "email_info");
                        pendingEmail.encode(encoder);
                        encoder.putEnd(15, "email_info");
                        encoder.putEnd(14, "event");
                        data = encoder.getData();
                        connection = handler.getConnection();
                        connection.send(data, 0, data.length);
                    } catch (Exception ex) {
                    }
                    pendingEmail = null;
                }
            }
        }
        // A real request id stamps clientConfig.lastCheck with the current time and asks
        // ServiceRegistry for the NotificationClient service class.
        if (pendingRequestId != -1) {
            ClientConfig clientConfig = ((ClientConfig) MailStore.getInstance().getOwner());
            clientConfig.lastCheck = System.currentTimeMillis();

            if (handlerClass == null) {
                handlerClass = loadClass("email40.app.notify.NotificationClient");
            }
            ServiceRegistry.getService(handlerClass);
        }
        return 0;
    }

    /**
     * Handles an account-state notification. It decodes the account id, the change type and an
     * optional account_info struct into a local model, then updates local state according to the
     * change type, and finally always passes the change on to subscribers as event type 1.
     */
    private int handleAccountStateChanged(DataDecoder decoder) {
        String accountId = null, changeType = null;
        boolean bInboxViewed = false;
        boolean bNewAccount = false;
        boolean bRemovedAccount = false;

        try {
            accountId = decoder.getString(10);
            changeType = decoder.getString(10);
            decoder.getStart(15);

            // decode optional account data
            email40.app.model.AccountInfo accountModel = new email40.app.model.AccountInfo();

            // account_data may be an empty list, as sent for a deleted account. When present, the
            // fields are read in a fixed order with fixed wire types, and the nested provider
            // struct is decoded by ProviderInfo.
            if (decoder.listHasMoreItems()) {
                decoder.getStart(14);

                accountModel.accountId = decoder.getString(10);
                accountModel.emailAddress = decoder.getString(10);
                accountModel.displayName = decoder.getString(11);
                accountModel.inboxCookie = decoder.getString(10);
                accountModel.composeCookie = decoder.getString(10);
                accountModel.notificationStatus = decoder.getBoolean();
                accountModel.totalMailCount = (int) decoder.getInteger(5);
                accountModel.newMailCount = (int) decoder.getInteger(5);
                accountModel.unreadMailCount = (int) decoder.getInteger(5);

                decoder.getStart(14);
                accountModel.providerInfo.decode(decoder);
                decoder.getEnd(14);

                decoder.getEnd(14);
            }
            decoder.getEnd(15);
            decoder.getEnd(14);
        } catch (Exception ignore) {
        }
        try {
            unlockCache();
            // Turning notifications on or off only refreshes that account through EmailLogic; the
            // listener is not updated for these two change types.
            if (StringUtils.isNotEmpty(changeType) &&
                    (changeType.equals("NotificationsEnabled") ||
                    changeType.equals("NotificationsDisabled"))) {
                AccountInfo account = SyncManager.getInstance().getStore().findAccountByName(accountId);
                if (account != null) {
                    EmailLogic.getInstance().refreshAccount(account.sessionId);
                }
            } else  if (listener != null) {
                if (changeType.equals("InboxViewed")) {
                    bInboxViewed = true;
                } else if (changeType.equals("AccountCreated")) {
                    bNewAccount = true;
                } else if (changeType.equals("AccountDeleted")) {
                    bRemovedAccount = true;
                }
                listener.updateState(accountId, bNewAccount, bRemovedAccount, bInboxViewed, false, false, false);
                listener.notifyStatus(accountId);
            }
        } catch (Exception ignore) {
        }
        // Subscribers are informed in every case. With a null or empty accountId,
        // dispatchToSubscribers skips each of them because type 1 needs an account.
        dispatchToSubscribers(1, accountId, changeType, null);
        return 0;
    }

    /**
     * Decodes a new_mail_info struct. Account id, address and count come first in a fixed order,
     * followed by a dict of optional fields matched by both name and wire type. An entry with an
     * unexpected name or type is skipped with LocalMessageCodec.skipValue, which keeps the decoder
     * aligned with the next entry.
     */
    private int decodeCapabilities(DataDecoder decoder) {
        NewEmailDetails newEmail = new NewEmailDetails();
        int type;
        String key;

        try {
            decoder.getStart(14);

            newEmail.accountId = decoder.getString(10);
            newEmail.emailAddress = decoder.getString(10);
            newEmail.newMailCount = (int) decoder.getInteger(4);

            decoder.getStart(15);
            while (decoder.listHasMoreItems()) {
                boolean bSkip = false;
                key = decoder.getName();

                // Example: a "recent_email_date" entry of type 7 is read as an integer, while the
                // same name arriving as type 10 fails the name check in that branch and is
                // skipped.
                if ((type = decoder.getType()) == 10) {
                    if (key.equalsIgnoreCase("email_id")) {
                        newEmail.emailId = decoder.getString(10);
                    } else {
                        bSkip = true;
                    }
                } else if (type == 11) {
                    if (key.equalsIgnoreCase("recent_email_from")) {
                        newEmail.recentEmailFrom = decoder.getString(11);
                    } else if (key.equalsIgnoreCase("recent_email_subject")) {
                        newEmail.recentEmailSubject = decoder.getString(11);
                    } else if (key.equalsIgnoreCase("provider_display_name")) {
                        newEmail.providerDisplayName = decoder.getString(11);
                    } else {
                        bSkip = true;
                    }
                } else if (type == 7) {
                    if (key.equalsIgnoreCase("recent_email_date")) {
                        newEmail.recentEmailDate = decoder.getInteger(7);
                    } else {
                        bSkip = true;
                    }
                } else if (type == 5) {
                    if (key.equalsIgnoreCase("attachment_count")) {
                        newEmail.attachmentCount = (int) decoder.getInteger(5);
                    } else {
                        bSkip = true;
                    }
                } else if (type == 0) {
                    if (key.equalsIgnoreCase("has_attachments")) {
                        newEmail.hasAttachments = decoder.getBoolean();
                    } else {
                        bSkip = true;
                    }
                } else  {
                    bSkip = true;
                }
                if (bSkip) {
                    LocalMessageCodec.skipValue(decoder, type);
                }
            }
            decoder.getEnd(15);
            decoder.getEnd(14);
            // The three end markers close the dict, the new_mail_info struct and the outer event,
            // in that order.
            decoder.getEnd(14);
        } catch (Exception ignore) {
        }
        // Runs even if decoding failed part way, using whatever account id was read. An unknown or
        // null id is then ignored by updateState.
        updateState(newEmail.accountId, true, true);
        return 0;
    }

    /**
     * Does nothing for an unknown account. With bDispatch it passes the unlockCache wait point,
     * reopens the account stores when bRecordFlags is set, and sends a type 2 event. Separately, a
     * busy listener gets a per-account state update followed by a status refresh.
     */
    public final void updateState(String accountId, boolean bRecordFlags, boolean bDispatch) {
        AccountInfo account = SyncManager.getInstance().getStore().findAccountByName(accountId);

        if (account != null) {
            if (bDispatch) {
                unlockCache();
                if (bRecordFlags) {
                    updateAccountStore(accountId, (short) 1, 6);
                }
                dispatchToSubscribers(2, accountId, null, null);
            }
            if (isBusy()) {
                listener.updateState(accountId, false, false, false, true, false, false);
                listener.notifyStatus(accountId);
            }
        }
    }

    /**
     * Decodes an email-state notification: change type, email id and an email_info struct. Only
     * the account id inside the struct decides whether anything is dispatched; the change type and
     * email id are passed along for the subscribers' frames.
     */
    private int decodeEmail(DataDecoder decoder) {
        String changeType = null, emailId = null;
        SendEmailRequest emailMsg = new SendEmailRequest();

        try {
            changeType = decoder.getString(10);
            emailId = decoder.getString(10);
            decoder.getStart(15);
            emailMsg.decode(decoder);
            decoder.getEnd(15);
            decoder.getEnd(14);
        } catch (Exception ignore) {
        }
        if (StringUtils.isNotEmpty(emailMsg.accountId)) {
            dispatchToSubscribers(4, emailMsg.accountId, changeType, emailId);
        }
        return 0;
    }

    /**
     * Decodes a capabilities notification: three counts, an uncounted list of protocol type
     * strings, names, icon path and icon MIME type, followed by a reset flag outside the struct.
     */
    private int decodeCapabilitiesChanged(DataDecoder decoder) {
        EmailClientInfo clientInfo = new EmailClientInfo();
        boolean bReset = false;

        try {
            decoder.getStart(14);
            clientInfo.attachmentCount = (int) decoder.getInteger(5);
            clientInfo.maxAttachmentSize = (int) decoder.getInteger(5);
            clientInfo.maxTotalAttachmentsSize = (int) decoder.getInteger(5);

            decoder.getStart(16);
            // The list carries no count, so strings are read until getString throws IOException;
            // getEnd(16) then checks that the list really ended. Any other failure falls through
            // to the outer catch and leaves bReset false.
            for (boolean bEnd = false; !bEnd;) {
                try {
                    clientInfo.providerProtocolTypes.addElement(decoder.getString(10));
                } catch (IOException ignore) {
                    bEnd = true;
                    // check list end for errors
                    decoder.getEnd(16);
                }
            }
            clientInfo.clientName = decoder.getString(11);
            clientInfo.clientDisplayName = decoder.getString(11);
            clientInfo.clientIconPath = decoder.getString(11);
            clientInfo.clientIconMimeType = decoder.getString(10);
            decoder.getEnd(14);
            bReset = decoder.getBoolean();
            decoder.getEnd(14);
        } catch (Exception ignore) {
        }
        // When the reset flag is set, subscribers get no capabilities event. Either way the
        // NotificationClient service is requested and every account in the store is refreshed
        // through EmailLogic.
        lockCache();
        if (!bReset) {
            dispatchToSubscribers(8, null, null, null);
        } else {
            unlockCache();
        }
        if (handlerClass == null) {
            handlerClass = loadClass("email40.app.notify.NotificationClient");
        }
        ServiceRegistry.getService(handlerClass);

        SyncManager syncMgr = SyncManager.getInstance();
        AccountManager accMgr = syncMgr.getStore();
        AccountInfo account;

        for (int i = 0; i < accMgr.getAccountCount(); i++) {
            account = accMgr.getAccount(i);
            if (account != null) {
                EmailLogic.getInstance().refreshAccount(account.sessionId);
            }
        }
        return 0;
    }

    /**
     * Consumes a provider list. Items are read until an IOException marks the end of the list, and
     * getEnd(16) confirms it. Every descriptor in MailStore then recomputes its signature before
     * subscribers get a type 16 event built from those descriptors.
     */
    private int decodeProviders(DataDecoder decoder) {
        ProviderInfo provider;
        AccountDescriptor acc;

        try {
            decoder.getStart(16);
            for (boolean bEnd = false; !bEnd;) {
                provider = new ProviderInfo();
                try {
                    decoder.getStart(14);
                    provider.decode(decoder);
                    decoder.getEnd(14);
                } catch (IOException ignore) {
                    bEnd = true;
                    // check list end for errors
                    decoder.getEnd(16);
                }
            }
            decoder.getEnd(14);
        } catch (Exception ignore) {
        }
        lockCache();

        // refresh provider descriptors
        Vector v = MailStore.getInstance().getItemsSortedByDate();
        int size = v.size();

        for (int i = 0; i < size; i++) {
            if ((acc = (AccountDescriptor) v.elementAt(i)) != null) {
                acc.computeSignature();
            }
        }
        dispatchToSubscribers(16, null, null, null);
        return 0;
    }

    /**
     * Handles a launch request. It checks the cookie while the foreground is inactive, queues the
     * request for BaseController, waits for the foreground to start and report, and then replies
     * with status and request_id. A launchemailnotify follows when the launch is confirmed.
     */
    private int handleLaunchEmail(DataDecoder decoder, LocalConnectionHandler handler) {
        DataEncoder encoder = null;
        LocalMessageProtocolConnection connection = null;
        byte[] data = null;
        long requestId = 0;
        int nSceneId = -1;
        String cookie = null;
        String status = "Ok";
        boolean success = true, bLaunched = false;

        try {
            nSceneId = (int) decoder.getInteger(5);
            cookie = decoder.getString(10);
            decoder.getEnd(14);
            // The requesting session id doubles as request_id, so a later launchemailnotify from
            // the foreground can find this session again with findSession.
            requestId = handler.getSessionId();

            // verify cookie
            if (!isReady()) {
                String url = null;

                boolean bVerified = false;
                int pos1 = -1, pos2 = -1, pos3 = -1, pos4 = -1, pos5 = -1;

                if (StringUtils.isNotEmpty(url = cookie)) {
                    String scheme, id;
                    String command, target, point1, val1;

                    // Accepted shape: scheme/id?command=target, optionally followed by &id=value.
                    // Example: "account/H?view=inbox" splits into scheme "account", id "H",
                    // command "view" and target "inbox", and is accepted when H passes
                    // MailUtil.isMd5Hash.
                    pos1 = url.indexOf('/');
                    pos2 = url.indexOf('?', pos1);
                    pos3 = url.indexOf('=', pos2);
                    pos4 = url.indexOf('&', pos3);

                    // A cookie without '/', or without '?' or '=' after it, is rejected. An
                    // unmatched scheme or id also leaves bVerified false.
                    if (pos1 == -1 || pos2 == -1 || pos3 == -1) {
                        bVerified = false;
                    } else {
                        scheme = url.substring(0, pos1);
                        id = url.substring(pos1 + 1, pos2);
                        // The scheme may only be "account" or "provider", in any case, and the
                        // part between '/' and '?' must pass MailUtil.isMd5Hash.
                        if ((scheme.equalsIgnoreCase("account") ||
                                scheme.equalsIgnoreCase("provider"))
                                && MailUtil.isMd5Hash(id)) {
                            command = url.substring(pos2 + 1, pos3);
                            target = pos4 == -1 ? url.substring(pos3 + 1) : url.substring(pos3 + 1, pos4);
                            // The command must be view or create, and the target one of inbox,
                            // content, account or email; all are compared ignoring case.
                            if (!(command.equalsIgnoreCase("view") ||
                                    command.equalsIgnoreCase("create")) ||
                                    !(target.equalsIgnoreCase("inbox") ||
                                    target.equalsIgnoreCase("content") ||
                                    target.equalsIgnoreCase("account") ||
                                    target.equalsIgnoreCase("email"))) {
                                bVerified = false;
                            } else if (pos4 != -1) {
                                // optional "id" parameter must be a valid hash
                                if ((pos5 = url.indexOf('=', pos4)) != -1) {
                                    point1 = url.substring(pos4 + 1, pos5);
                                    val1 = url.substring(pos5 + 1);
                                    if (point1.equalsIgnoreCase("id") && MailUtil.isMd5Hash(val1)) {
                                        bVerified = true;
                                    } else {
                                        bVerified = false;
                                    }
                                }
                            } else {
                                bVerified = true;
                            }
                        }
                    }
                } else {
                    // An empty or null cookie skips all checks and is accepted.
                    bVerified = true;
                }
                if (!bVerified) {
                    status = "ErrorInvalidCookie";
                    success = false;
                }
            } else {
                status = "Busy";
                success = false;
            }
            if (success) {
                // Queues "launchemail|<requestId>|<cookie>" for the controller. If checkUrl
                // rejects it, the reply is Error and no waiting happens.
                if (!recordEvent(cookie, requestId, null)) {
                    status = "Error";
                    success = false;
                }
            }
        } catch (Exception ex) {
            status = "Error";
            success = false;
        }
        if (success) {
            try {
                try {
                    // Polls once a second with no upper bound until the foreground becomes active.
                    // nWaitMs is only used in the log line.
                    for (int nWaitMs = 0; !isReady();) {
                        Log.getInstance().debug("S: waiting FG to start... (" + nWaitMs + ")");
                        Thread.sleep(1000);
                        nWaitMs += 1000;
                    }
                } catch (InterruptedException ex) {
                }

                String result;
                // An empty result keeps status "Ok" but sends no launchemailnotify. "Busy" is
                // returned when the foreground reported a different request id.
                if (StringUtils.isNotEmpty(result = waitForRequestResult(requestId))) {
                    status = result;
                    if (result.equals("Ok")) {
                        bLaunched = true;
                    }
                }
            } catch (Exception ex) {
                status = "Error";
            }
        }

        try {
            encoder = new DataEncoder("Conv-BEB");
            encoder.putStart(14, "event");
            encoder.put(13, "name", "launchemail");
            encoder.put(5, "trans_id", nSceneId);
            encoder.put(10, "status", status);
            encoder.put(7, "request_id", requestId);
            encoder.putEnd(14, "event");
            data = encoder.getData();
            synchronized (sendLock) {
                connection = handler.getConnection();
                connection.send(data, 0, data.length);
            }
        } catch (Exception ign) {
        }
        // After a confirmed launch, a launchemailnotify with exit code Terminated follows right
        // away on the same connection.
        if (bLaunched) {
            try {
                encoder = new DataEncoder("Conv-BEB");
                encoder.putStart(14, "event");
                encoder.put(13, "name", "launchemailnotify");
                encoder.put(10, "exit_code", "Terminated");
                encoder.put(7, "request_id", requestId);
                encoder.putEnd(14, "event");
                data = encoder.getData();
                synchronized (sendLock) {
                    connection = handler.getConnection();
                    connection.send(data, 0, data.length);
                }
            } catch (Exception ign) {
            }
        }
        return 0;
    }

    /**
     * Publishes "launchemail|<requestId>|<cookie>" in BaseController.pendingUrl and returns what
     * the active controller's checkUrl says about url. Being synchronized, it waits while another
     * thread is inside waitForRequestResult.
     */
    public final synchronized boolean recordEvent(String cookie, long requestId, String url) {
        Vector v = new Vector();
        boolean bSuccess = false;

        // queue the launch request for the controller
        v.addElement("launchemail");
        v.addElement(Long.toString(requestId));
        v.addElement(cookie);
        BaseController.pendingUrl = LocalMessageCodec.joinStrings(v, '|');
        if ((BaseController.activeController).checkUrl(url)) {
            bSuccess = true;
        }
        return bSuccess;
    }

    /**
     * Polls once a second while no request id has arrived and the foreground is still active.
     * Afterwards, no id or the caller's own id gives "Ok" only if the foreground has gone
     * inactive, and null otherwise; any other id gives "Busy". Example: a caller with request 7
     * sees "Busy" when pendingRequestId became 9. The instance monitor is held throughout the
     * wait.
     */
    private synchronized String waitForRequestResult(long requestId) {
        String result = null;

        try {
            for (; pendingRequestId == -1 && isReady();) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException ign1) {
        }
        if (pendingRequestId < 0 || requestId == pendingRequestId) {
            if (!isReady()) {
                result = "Ok";
            }
        } else {
            result = "Busy";
        }
        return result;
    }

    /**
     * Relays the foreground's exit code to the session whose id equals request_id. If that session
     * no longer exists, the failed lookup is swallowed and nothing is sent.
     */
    private int handleLaunchEmailNotify(DataDecoder decoder) {
        DataEncoder encoder = null;
        LocalMessageProtocolConnection connection = null;
        LocalConnectionHandler handler = null;
        byte[] data = null;
        String exitCode = "";
        long requestId = 0;
        int pos = -1;

        try {
            exitCode = decoder.getString(10);
            requestId = decoder.getInteger(7);
            decoder.getEnd(14);
        } catch (Exception ex) {
        }
        try {
            pos = findSession((int) requestId);
            handler = (LocalConnectionHandler) sessions.elementAt(pos);
        } catch (Exception ex) {
        }
        try {
            if (handler != null) {
                encoder = new DataEncoder("Conv-BEB");
                encoder.putStart(14, "event");
                encoder.put(13, "name", "launchemailnotify");
                encoder.put(10, "exit_code", exitCode);
                encoder.put(7, "request_id", requestId);
                encoder.putEnd(14, "event");
                data = encoder.getData();
                synchronized (sendLock) {
                    connection = handler.getConnection();
                    connection.send(data, 0, data.length);
                }
            }
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Handles a compose or send request. It decodes the email, checks it against accounts,
     * recipients and interaction type while the foreground is inactive, queues it as pendingEmail
     * with a new sentEmailId, waits like handleLaunchEmail, and replies with status, account_id
     * and email_id.
     */
    private int handleSendEmail(DataDecoder decoder, LocalConnectionHandler handler) {
        DataEncoder encoder = null;
        LocalMessageProtocolConnection connection = null;
        byte[] data = null;
        long requestId = 0;
        int nSceneId = -1;
        String status = "Ok";
        boolean success = true, bLaunched = false, bBypassFG = false;
        ClientConfig clientConfig = ((ClientConfig) MailStore.getInstance().getOwner());
        String[] toAddrs = null, ccAddrs = null, bccAddrs = null;
        String url = null;
        Vector v = new Vector();
        SendEmailRequest emailMsg = new SendEmailRequest();

        try {
            nSceneId = (int) decoder.getInteger(5);
            decoder.getStart(15);
            emailMsg.decode(decoder);
            decoder.getEnd(15);
            decoder.getEnd(14);
        } catch (Exception ignore) {
            // error code 3 still lets the request continue
            if (emailMsg.getErrorCode() == 3) {
                bBypassFG = true;
            }
            status = "Error";
            success = bBypassFG;
        }
        try {
            requestId = handler.getSessionId();
            FolderManager folderMgr = SyncManager.getInstance().getIndexStore();

            if (!isReady()) {
                // verify email data, account and referenced email
                AccountInfo info = null;

                toAddrs = ccAddrs = bccAddrs = null;

                unlockCache();
                // An omitted account id defaults to the single account when exactly one exists;
                // with zero or several accounts it stays empty.
                if (!StringUtils.isNotEmpty(emailMsg.accountId) && (SyncManager.getInstance().getStore()).getAccountCount() == 1) {
                    emailMsg.accountId = (SyncManager.getInstance().getStore()).getAccount(0).sessionId;
                }
                if ((info = (SyncManager.getInstance().getStore()).findAccountByName(emailMsg.accountId)) != null) {
                    (MailStore.getInstance()).findItemById(info.providerId);
                }
                // Reply, replyall and forward need a reference email id, a known account and that
                // message present at position 1 of the reopened account. Otherwise the status is
                // ErrorMissingData, ErrorNoAccount or ErrorNotFound.
                if (emailMsg.sendType.equalsIgnoreCase("reply") ||
                        emailMsg.sendType.equalsIgnoreCase("replyall") ||
                        emailMsg.sendType.equalsIgnoreCase("forward")) {
                    if (StringUtils.isNotEmpty(emailMsg.referenceEmailId)) {
                        if (info != null) {
                            synchronized (accountLock) {
                                updateAccountStore(info.sessionId, (short) 1, 6);
                                if (folderMgr.findMessage((short) 1, 0, emailMsg.referenceEmailId) == null) {
                                    status = "ErrorNotFound";
                                    success = false;
                                }
                            }
                        } else {
                            status = "ErrorNoAccount";
                            success = false;
                        }
                    } else {
                        status = "ErrorMissingData";
                        success = false;
                    }
                }
                if (success) {
                    // The three recipient lists are split and each address must pass
                    // EmailUtils.allValid before any count limits are applied.
                    toAddrs = MailUtil.splitAddresses(emailMsg.toAddresses, true);
                    ccAddrs = MailUtil.splitAddresses(emailMsg.ccAddresses, true);
                    bccAddrs = MailUtil.splitAddresses(emailMsg.bccAddresses, true);

                    boolean tv = EmailUtils.allValid(toAddrs);
                    boolean cv = EmailUtils.allValid(ccAddrs);
                    boolean bv = EmailUtils.allValid(bccAddrs);

                    int tlen, clen, blen, total;

                    tlen = toAddrs != null ? toAddrs.length : 0;
                    clen = ccAddrs != null ? ccAddrs.length : 0;
                    blen = bccAddrs != null ? bccAddrs.length : 0;
                    // The sum of all recipients is limited by clientConfig.maxCacheSize and each
                    // single list by clientConfig.timeoutSeconds. Example: with limits 10 and 5,
                    // to=4, cc=3, bcc=2 passes (sum 9); to=6 fails even though the sum is within
                    // 10.
                    if (tv && cv && bv) {
                        if ((total = tlen + clen + blen) <= clientConfig.maxCacheSize) {
                            if (tlen <= clientConfig.timeoutSeconds &&
                                    clen <= clientConfig.timeoutSeconds &&
                                    blen <= clientConfig.timeoutSeconds) {
                            } else {
                                status = "ErrorTooManyRecipients";
                                success = false;
                            }
                        } else {
                            status = "ErrorTooManyRecipients";
                            success = false;
                        }
                    } else {
                        status = "ErrorInvalidData";
                        success = false;
                    }
                }
                if (success) {
                    // The validated lists are joined back into the request, so the queued
                    // pendingEmail carries the normalised addresses.
                    emailMsg.toAddresses = MailUtil.joinList(toAddrs);
                    emailMsg.ccAddresses = MailUtil.joinList(ccAddrs);
                    emailMsg.bccAddresses = MailUtil.joinList(bccAddrs);

                    if (!StringUtils.isNotEmpty(emailMsg.interactionType)) {
                        emailMsg.interactionType = "ShowComposer";
                    }
                    if (!StringUtils.isNotEmpty(emailMsg.sendType)) {
                        emailMsg.sendType = "new";
                    }
                    // ShowComposer needs nothing more. ShowProgressAnimation needs an account id,
                    // at least one To address and an account found in the store. Any other
                    // interaction type is ErrorInvalidData.
                    if (emailMsg.interactionType.equalsIgnoreCase("ShowComposer")) {
                    } else if (emailMsg.interactionType.equalsIgnoreCase("ShowProgressAnimation")) {
                        if (StringUtils.isNotEmpty(emailMsg.accountId) &&
                                StringUtils.isNotEmpty(emailMsg.toAddresses)) {
                            if (info == null) {
                                status = "ErrorNoAccount";
                                success = false;
                            }
                        } else {
                            status = "ErrorMissingData";
                            success = false;
                        }
                    } else {
                        status = "ErrorInvalidData";
                        success = false;
                    }
                }
            } else {
                status = "Busy";
                success = false;
            }
            if (success) {
                // A new sentEmailId is issued and the request is kept as pendingEmail until the
                // foreground asks for it through __nmsemailnotify with status "sendemail".
                sentEmailId = MailUtil.generateId();
                pendingEmail = emailMsg;
                // queue the compose request for the controller
                v.addElement("sendemail");
                v.addElement(Long.toString(requestId));
                // Example queued string: "sendemail|<requestId>|account/<accountId>?create=email".
                url = new StringBuffer().append("account/")
                            .append(emailMsg.accountId).append("?").append("create")
                            .append("=").append("email").toString();
                v.addElement(url);
                BaseController.pendingUrl = LocalMessageCodec.joinStrings(v, '|');
                // checkUrl is called with null; the queued request itself lives in
                // BaseController.pendingUrl.
                if (!(BaseController.activeController).checkUrl(null)) {
                    status = "Error";
                    success = false;
                }
            }
        } catch (Exception ex) {
            status = "Error";
            success = false;
        }
        if (success) {
            try {
                try {
                    for (int nWaitMs = 0; !isReady();) {
                        Log.getInstance().debug("S: waiting FG to start... (" + nWaitMs + ")");
                        Thread.sleep(1000);
                        nWaitMs += 1000;
                    }
                } catch (InterruptedException ex) {
                }

                String result;
                if (StringUtils.isNotEmpty(result = waitForRequestResult(requestId))) {
                    status = result;
                    if (result.equals("Ok")) {
                        bLaunched = true;
                    }
                }
            } catch (Exception ex) {
                status = "Error";
            }
        }
        try {
            encoder = new DataEncoder("Conv-BEB");
            encoder.putStart(14, "event");
            encoder.put(13, "name", "sendemail");
            encoder.put(5, "trans_id", nSceneId);
            encoder.put(10, "status", status);
            encoder.put(10, "account_id", emailMsg.accountId);
            encoder.put(10, "email_id", sentEmailId);
            encoder.putEnd(14, "event");
            data = encoder.getData();
            synchronized (sendLock) {
                connection = handler.getConnection();
                connection.send(data, 0, data.length);
            }
        } catch (Exception ign) {
        }
        // After a confirmed launch, an immediate sendemailnotify with status Error and exit code
        // Terminated is sent. The send state is then cleared so a later request starts fresh.
        if (bLaunched) {
            try {
                data = null;
                encoder = new DataEncoder("Conv-BEB");
                encoder.putStart(14, "event");
                encoder.put(13, "name", "sendemailnotify");
                encoder.put(10, "status", "Error");
                encoder.put(10, "exit_code", "Terminated");
                encoder.put(10, "account_id", emailMsg.accountId);
                encoder.put(10, "email_id", sentEmailId);
                encoder.putEnd(14, "event");
                data = encoder.getData();
                synchronized (sendLock) {
                    connection = handler.getConnection();
                    connection.send(data, 0, data.length);
                }
                sentEmailId = "";
                pendingEmail = null;
            } catch (Exception ign) {
            }
        }
        return 0;
    }

    /**
     * Relays a send result from the foreground to the session whose id equals request_id. The
     * fifth string field is read only to keep the decoder aligned before the end marker.
     */
    private int handleSendEmailNotify(DataDecoder decoder) {
        DataEncoder encoder = null;
        LocalMessageProtocolConnection connection = null;
        LocalConnectionHandler handler = null;
        byte[] data = null;
        String exitCode = "", status = "", accountId = "";
        long requestId = 0;
        int pos = -1;

        try {
            requestId = decoder.getInteger(7);
            status = decoder.getString(10);
            exitCode = decoder.getString(10);
            accountId = decoder.getString(10);
            // trailing field is read and ignored
            decoder.getString(10);
            decoder.getEnd(14);
        } catch (Exception ex) {
        }
        // Clearing the id lets the next waitForRequestResult wait for a fresh report instead of
        // matching this request's id.
        pendingRequestId = -1;
        try {
            pos = findSession((int) requestId);
            handler = (LocalConnectionHandler) sessions.elementAt(pos);
        } catch (Exception ex) {
        }
        try {
            if (handler != null) {
                encoder = new DataEncoder("Conv-BEB");
                encoder.putStart(14, "event");
                encoder.put(13, "name", "sendemailnotify");
                encoder.put(10, "status", status);
                encoder.put(10, "exit_code", exitCode);
                encoder.put(10, "account_id", accountId);
                encoder.put(10, "email_id", sentEmailId);
                encoder.putEnd(14, "event");
                data = encoder.getData();
                synchronized (sendLock) {
                    connection = handler.getConnection();
                    connection.send(data, 0, data.length);
                }
                // The send state is cleared only when the reply was sent. If the session is gone,
                // pendingEmail and sentEmailId remain set.
                sentEmailId = "";
                pendingEmail = null;
            }
        } catch (Exception ignore) {
        }
        return 0;
    }

    /**
     * Builds one account_info entry per account by opening its folder index at position 1 and
     * counting messages there. Mode and notify weight come from the application account record.
     */
    private int handleGetAccounts(DataDecoder decoder, LocalConnectionHandler handler) {
        DataEncoder encoder = null;
        LocalMessageProtocolConnection connection = null;
        byte[] data = null;
        int nSceneId = -1;
        String status = "Ok";
        Vector v = new Vector();

        try {
            nSceneId = (int) decoder.getInteger(5);
            decoder.getEnd(14);
            SyncManager syncMgr = SyncManager.getInstance();
            AccountManager accMgr = syncMgr.getStore();
            FolderManager folderMgr = syncMgr.getIndexStore();
            AccountInfo acc;
            email40.app.config.AccountInfo cfg;
            int mode;
            short notifyWeight;
            int nMsgCount;

            unlockCache();
            for (int nCount = accMgr.getAccountCount(), i = 0; i < nCount; i++) {
                if ((acc = accMgr.getAccount(i)) != null) {
                    cfg = (email40.app.config.AccountInfo) acc.getApplicationAccount();
                    synchronized (accountLock) {
                        // The open, the count and the reads of the two config fields share one
                        // accountLock section, so all three belong to the same account.
                        updateAccountStore(acc.sessionId, (short) 1, 2);
                        nMsgCount = folderMgr.countMessages((short) 1, 0);
                        mode = cfg.mode;
                        notifyWeight = cfg.weight;
                    }
                    v.addElement(email40.app.model.AccountInfo.create(acc, nMsgCount, notifyWeight, mode));
                }
            }
        } catch (Exception ex) {
            // An exception part way through the loop still returns the accounts gathered so far,
            // with status Error.
            status = "Error";
        }
        try {
            encoder = new DataEncoder("Conv-BEB");
            encoder.putStart(14, "event");
            encoder.put(13, "name", "getaccounts");
            encoder.put(5, "trans_id", nSceneId);
            encoder.put(10, "status", status);
            encoder.putStart(16, "account_infos");
            for (int i = 0; i < v.size(); i++) {
                encoder.putStart(14, "account_info");
                ((email40.app.model.AccountInfo) v.elementAt(i)).encode(encoder);
                encoder.putEnd(14, "account_info");
            }
            encoder.putEnd(16, "account_infos");
            encoder.putEnd(14, "event");
            data = encoder.getData();
            synchronized (sendLock) {
                connection = handler.getConnection();
                connection.send(data, 0, data.length);
            }
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Lists every provider descriptor MailStore holds as provider_info entries. A failure returns
     * Error with the entries built before it.
     */
    private int handleGetProviders(DataDecoder decoder, LocalConnectionHandler handler) {
        DataEncoder encoder = null;
        LocalMessageProtocolConnection connection = null;
        byte[] data = null;
        int nSceneId = -1;
        String status = "Ok";
        Vector v = new Vector();

        try {
            nSceneId = (int) decoder.getInteger(5);
            decoder.getEnd(14);
            MailStore mailStore = MailStore.getInstance();
            Vector items = mailStore.getItemsSortedByDate();
            int size = items.size();
            for (int i = 0; i < size; i++) {
                v.addElement(ProviderInfo.create((AccountDescriptor) items.elementAt(i)));
            }
        } catch (Exception ex) {
            status = "Error";
        }
        try {
            encoder = new DataEncoder("Conv-BEB");
            encoder.putStart(14, "event");
            encoder.put(13, "name", "getproviders");
            encoder.put(5, "trans_id", nSceneId);
            encoder.put(10, "status", status);
            encoder.putStart(16, "provider_infos");
            for (int i = 0; i < v.size(); i++) {
                encoder.putStart(14, "provider_info");
                ((ProviderInfo) v.elementAt(i)).encode(encoder);
                encoder.putEnd(14, "provider_info");
            }
            encoder.putEnd(16, "provider_infos");
            encoder.putEnd(14, "event");
            data = encoder.getData();
            synchronized (sendLock) {
                connection = handler.getConnection();
                connection.send(data, 0, data.length);
            }
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * On failure the reply still carries an empty capabilities_info struct, so the frame keeps the
     * same shape with status Error.
     */
    private int handleGetCapabilities(DataDecoder decoder, LocalConnectionHandler handler) {
        DataEncoder encoder = null;
        LocalMessageProtocolConnection connection = null;
        byte[] data = null;
        int nSceneId = -1;
        String status = "Ok";
        EmailClientInfo clientInfo = null;

        try {
            nSceneId = (int) decoder.getInteger(5);
            decoder.getEnd(14);
            clientInfo = EmailClientInfo.create(((ClientConfig) MailStore.getInstance().getOwner()));
        } catch (Exception ex) {
            status = "Error";
        }
        try {
            encoder = new DataEncoder("Conv-BEB");
            encoder.putStart(14, "event");
            encoder.put(13, "name", "getcapabilities");
            encoder.put(5, "trans_id", nSceneId);
            encoder.put(10, "status", status);
            encoder.putStart(14, "capabilities_info");
            if (clientInfo != null) {
                clientInfo.encode(encoder);
            }
            encoder.putEnd(14, "capabilities_info");
            encoder.putEnd(14, "event");
            data = encoder.getData();
            synchronized (sendLock) {
                connection = handler.getConnection();
                connection.send(data, 0, data.length);
            }
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Returns the ids of messages at position 1 of the given account that pass the decoded filter.
     * A decode failure sets ErrorInvalidData, but the lookup still runs and its outcome can
     * replace that status.
     */
    private int handleGetEmailIdList(DataDecoder decoder, LocalConnectionHandler handler) {
        DataEncoder encoder = null;
        LocalMessageProtocolConnection connection = null;
        byte[] data = null;
        int nSceneId = -1;
        String status = "Ok";
        // A maxCount of -1 returns every matching id. A maxCount of 0 returns none.
        final int UNLIMITED = -1;
        String accountId = "";
        int maxCount = 0;
        MailStatus emailMsg = new MailStatus();
        Vector v = new Vector();

        try {
            nSceneId = (int) decoder.getInteger(5);
            accountId = decoder.getString(10);
            maxCount = (int) decoder.getInteger(4);
            decoder.getStart(15);
            emailMsg.decode(decoder);
            decoder.getEnd(15);
            decoder.getEnd(14);
        } catch (Exception ex) {
            status = "ErrorInvalidData";
        }
        try {
            SyncManager syncMgr = SyncManager.getInstance();
            AccountManager accMgr = syncMgr.getStore();
            FolderManager folderMgr = syncMgr.getIndexStore();
            unlockCache();

            AccountInfo account = accMgr.findAccountByName(accountId);
            if (account != null) {
                synchronized (accountLock) {
                    updateAccountStore(account.sessionId, (short) 1, 2);
                    String[] ids = folderMgr.listMessageNames((short) 1, 0);
                    if (ids != null) {
                        HeaderInfo header;
                        for (int i = 0; i < ids.length; i++) {
                            header = folderMgr.findMessage((short) 1, 0, ids[i]);
                            // An id whose header cannot be found fails matchesFilter, because all
                            // three of its flags stay false, and is skipped.
                            if (!matchesFilter(header, emailMsg)) {
                                continue;
                            }
                            // Example: maxCount 2 with five matching ids returns the first two in
                            // the order listMessageNames returns them.
                            if (maxCount == UNLIMITED || (maxCount != UNLIMITED && v.size() < maxCount)) {
                                v.addElement(ids[i]);
                            }
                        }
                    }
                }
            } else {
                // An unknown account id that passes isMd5Hash is reported as ErrorNotFound, while
                // any other id is reported as ErrorInvalidData. Store exceptions are reported as
                // ErrorDataNotAvailableOffline.
                if (MailUtil.isMd5Hash(accountId)) {
                    status = "ErrorNotFound";
                } else {
                    status = "ErrorInvalidData";
                }
            }
        } catch (Exception ignore) {
            status = "ErrorDataNotAvailableOffline";
        }
        try {
            encoder = new DataEncoder("Conv-BEB");
            encoder.putStart(14, "event");
            encoder.put(13, "name", "getemailidlist");
            encoder.put(5, "trans_id", nSceneId);
            encoder.put(10, "status", status);
            encoder.putStart(16, "entries");
            for (int i = 0; i < v.size(); i++) {
                encoder.put(10, "", ((String) v.elementAt(i)));
            }
            encoder.putEnd(16, "entries");
            encoder.putEnd(14, "event");
            data = encoder.getData();
            synchronized (sendLock) {
                connection = handler.getConnection();
                connection.send(data, 0, data.length);
            }
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Returns one message's header and body as email_info after reopening the account's stores at
     * position 1. Not-found statuses follow the same isMd5Hash rule as getemailidlist.
     */
    private int handleGetEmailBody(DataDecoder decoder, LocalConnectionHandler handler) {
        DataEncoder encoder = null;
        LocalMessageProtocolConnection connection = null;
        byte[] data = null;
        int nSceneId = -1;
        String status = "Ok";
        SendEmailRequest emailMsg = null;
        String accountId = "";
        String emailId = "";

        try {
            nSceneId = (int) decoder.getInteger(5);
            accountId = decoder.getString(10);
            emailId = decoder.getString(10);
            decoder.getEnd(14);
        } catch (Exception ex) {
            status = "ErrorInvalidData";
        }
        try {
            HeaderInfo header = null;
            PagedBody body = null;
            FolderInfo folder = null;

            SyncManager syncMgr = SyncManager.getInstance();
            AccountManager accMgr = syncMgr.getStore();
            FolderManager folderMgr = syncMgr.getIndexStore();
            AttachmentCache cache = syncMgr.getSyncState();

            unlockCache();

            AccountInfo account;
            if ((account = accMgr.findAccountByName(accountId)) != null) {
                synchronized (accountLock) {
                    updateAccountStore(account.sessionId, (short) 1, 6);
                    header = folderMgr.findMessage((short) 1, 0, emailId);
                    folder = folderMgr.getFolderAt((short) 1, 0);
                    // The body is fetched from the attachment cache under the name of the folder
                    // at position 0. When that folder is missing the body is null and the message
                    // counts as not found.
                    body = folder != null ? (PagedBody) cache.fetchItem((short) 1, 0, emailId, folder.name) : null;
                    if (header != null && folder != null) {
                        emailMsg = SendEmailRequest.create(accountId, header, body, (short) 1);
                    } else {
                        if (MailUtil.isMd5Hash(emailId)) {
                            status = "ErrorNotFound";
                        } else {
                            status = "ErrorInvalidData";
                        }
                    }
                }
            } else {
                if (MailUtil.isMd5Hash(accountId)) {
                    status = "ErrorNotFound";
                } else {
                    status = "ErrorInvalidData";
                }
            }
        } catch (Exception ignore) {
            status = "ErrorDataNotAvailableOffline";
        }
        try {
            encoder = new DataEncoder("Conv-BEB");
            encoder.putStart(14, "event");
            encoder.put(13, "name", "getemailbody");
            encoder.put(5, "trans_id", nSceneId);
            encoder.put(10, "status", status);
            encoder.put(10, "email_id", emailId);
            encoder.putStart(15, "email_info");
            if (emailMsg != null) {
                emailMsg.encode(encoder);
            }
            encoder.putEnd(15, "email_info");
            encoder.putEnd(14, "event");
            data = encoder.getData();
            synchronized (sendLock) {
                connection = handler.getConnection();
                connection.send(data, 0, data.length);
            }
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Registers the session's subscription: event mask, account id and message filter. An empty
     * account id subscribes to all accounts; a non-empty one must name a known account.
     */
    private int handleSubscribe(DataDecoder decoder, LocalConnectionHandler handler) {
        DataEncoder encoder = null;
        LocalMessageProtocolConnection connection = null;
        byte[] data = null;
        int nSceneId = -1;
        String status = "Ok";
        MailStatus filter = new MailStatus();
        ResultEntry subscription;
        int eventType;

        try {
            nSceneId = (int) decoder.getInteger(5);
            eventType = (int) decoder.getInteger(5);
            String accountId = decoder.getString(10);
            decoder.getStart(15);
            filter.decode(decoder);
            decoder.getEnd(15);
            decoder.getEnd(14);

            unlockCache();
            AccountInfo account = SyncManager.getInstance().getStore().findAccountByName(accountId);
            if (account != null || !StringUtils.isNotEmpty(accountId)) {
                subscription = new ResultEntry(handler.getSessionId(), accountId, eventType, filter);

                synchronized (subscriptionsLock) {
                    // remove all existing subscriptions for given Session ID
                    int session = subscription.kind;

                    // The session's earlier entry is removed before the new one is added, under
                    // the same lock, so a repeated subscribe replaces the old settings instead of
                    // adding a second entry.
                    removeSubscription(session);
                    subscriptions.addElement(subscription);
                }
            } else {
                if (MailUtil.isMd5Hash(accountId)) {
                    status = "ErrorNotFound";
                } else {
                    status = "ErrorInvalidData";
                }
            }
        } catch (Exception ex) {
            status = "Error";
        }
        try {
            encoder = new DataEncoder("Conv-BEB");
            encoder.putStart(14, "event");
            encoder.put(13, "name", "subscribe");
            encoder.put(5, "trans_id", nSceneId);
            encoder.put(10, "status", status);
            encoder.putEnd(14, "event");
            data = encoder.getData();
            synchronized (sendLock) {
                connection = handler.getConnection();
                connection.send(data, 0, data.length);
            }
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Removes the calling session's subscription. A session without one gets ErrorNotFound.
     */
    private int handleUnsubscribe(DataDecoder decoder, LocalConnectionHandler handler) {
        DataEncoder encoder = null;
        LocalMessageProtocolConnection connection = null;
        byte[] data = null;
        int nSceneId = -1, sessionId = 0;
        String status = "Ok";

        try {
            nSceneId = (int) decoder.getInteger(5);
            decoder.getEnd(14);

            sessionId = Integer.parseInt(Integer.toString(handler.getSessionId()));
            if (!removeSubscription(sessionId)) {
                status = "ErrorNotFound";
            }
        } catch (Exception ex) {
            status = "Error";
        }
        try {
            encoder = new DataEncoder("Conv-BEB");
            encoder.putStart(14, "event");
            encoder.put(13, "name", "unsubscribe");
            encoder.put(5, "trans_id", nSceneId);
            encoder.put(10, "status", status);
            encoder.putEnd(14, "event");
            data = encoder.getData();
            synchronized (sendLock) {
                connection = handler.getConnection();
                connection.send(data, 0, data.length);
            }
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Returns true only when the status, sender and date checks all pass. A null header or null
     * filter leaves all three false, so nothing matches. An unrecognised messageStatus also fails,
     * while an empty one accepts any status.
     */
    private static boolean matchesFilter(HeaderInfo header, MailStatus filter) {
        boolean bMatchAll = true, bStatus = false, bEmail = false, bDate = false;

        if (header != null && filter != null) {
            if (StringUtils.isNotEmpty(filter.messageStatus)) {
                if (filter.messageStatus.equalsIgnoreCase("Read")) {
                    bStatus = header.readState == 1;
                } else if (filter.messageStatus.equalsIgnoreCase("Unread")) {
                    bStatus = header.readState == 0;
                } else if (filter.messageStatus.equalsIgnoreCase("New")) {
                    bStatus = header.read;
                } else if (filter.messageStatus.equalsIgnoreCase("Deleted") ||
                        filter.messageStatus.equalsIgnoreCase("Moved") ||
                        filter.messageStatus.equalsIgnoreCase("Any")) {
                    bStatus = true;
                }
            } else {
                bStatus = true;
            }
            if (StringUtils.isNotEmpty(filter.emailAddress)) {
                // The sender test is a case-insensitive comparison of the whole from address, not
                // a substring match.
                bEmail = filter.emailAddress.equalsIgnoreCase(header.fromAddress);
            } else {
                bEmail = true;
            }
            // A zero bound is open and both bounds are inclusive. Example: with startDate 100 and
            // endDate 0, timestamp 150 passes and 50 fails. A header timestamp of -1 always passes
            // the date test.
            if (header.timestamp != -1 && (filter.startDate != 0 || filter.endDate != 0)) {
                if (filter.startDate != 0 && filter.endDate != 0) {
                    bDate = header.timestamp >= filter.startDate && header.timestamp <= filter.endDate;
                } else if (filter.startDate != 0) {
                    bDate = (header.timestamp >= filter.startDate);
                } else {
                    bDate = (header.timestamp <= filter.endDate);
                }
            } else {
                // no timestamp verification required
                bDate = true;
            }
        }
        if (bStatus != false && bEmail != false && bDate != false) {
            bMatchAll = true;
        } else {
            bMatchAll = false;
        }
        return bMatchAll;
    }

    /**
     * Resolves the class by name. A ClassNotFoundException is rethrown as NoClassDefFoundError
     * carrying the same message, so callers get an unchecked error instead of a null Class.
     */
    private static Class loadClass(String className) {
        Class nClass = null;
        String errMsg;

        try {
            nClass = Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            errMsg = cnfe.getMessage();
            throw new NoClassDefFoundError(errMsg);
        }
        return nClass;
    }
}
