/*
 * Schedules client requests over a global queue and per-account primary and secondary queues
 * (getQueue(true) and getQueue(false)), all changed under requestLock. start may first run the
 * TaskRunner service, then starts two threads that share this object as their Runnable; shutdown
 * clears running. Requests enter through onRetry (at a queue head) and onRequestDone (head or tail
 * by status), and nextRequest picks one in a fixed order: global queue, active account, other
 * accounts, then TaskScheduler. processPending takes that request, resolves its URL and store,
 * loads it and sends it over HTTP or a socket; onSessionIdle turns a state code into a retry, a
 * resend or a posted failure event.
 */
package email40.app.service;

import email40.app.util.Account;
import email40.app.util.StringUtils;
import email40.app.config.ClientConfig;
import email40.app.mail.RequestContext;
import email40.app.mail.MailUtil;
import email40.app.mail.Store;
import email40.app.message.Envelope;
import email40.app.message.c;
import email40.app.account3.AbstractItem;
import email40.app.account3.AccountInfo;
import email40.app.account3.AccountManager;
import email40.app.account3.MailStore;
import email40.app.account3.SyncManager;
import email40.app.html.EmailLogic;
import email40.app.html.TaskScheduler;
import email40.app.html.TaskRunner;
import email40.app.registry.ServiceRegistry;
import email40.app.request.ClientRequest;
import email40.app.lang.LocalizedStrings;
import email40.app.comm.MidpCommunicationManager;

import java.util.Vector;

public final class CommunicationManager extends MidpCommunicationManager {
    /**
     * Caches the Class looked up in start, so Class.forName runs only while this is still null.
     */
    private static Class filterClass;

    public CommunicationManager() {
        // Publishes this object through a static field of the comm2 manager; each new instance
        // replaces the one stored before it.
        email40.app.comm2.CommunicationManager.instance = this;
    }

    public final synchronized void start() {
        // Stamped before either thread starts.
        this.lastWatchdogTime = System.currentTimeMillis();
        c.getInstance().registerListener("COMMUNICATION_MANAGER_ID", this);
        // Both threads take this object as their Runnable, so both execute this class's run
        // method.
        this.commThread = new Thread(this);
        this.watchdogThread = new Thread(this);
        String serverName = null;
        MailStore mailStore = MailStore.getInstance();
        ClientConfig config = (ClientConfig) mailStore.getOwner();
        Account listener = mailStore.getListener();
        boolean launch;
        // With an empty syncUrl the server check is skipped and TaskRunner never runs. Example:
        // syncUrl set, listener null and defaultUrl empty leave serverName null, so launch becomes
        // true.
        if (StringUtils.isNotEmpty(config.syncUrl)) {
            if (listener != null) {
                serverName = listener.getServerName();
            }
            if (!StringUtils.isNotEmpty(serverName)) {
                serverName = config.defaultUrl;
            }
            // launch only when neither the listener nor the config supplies a server
            launch = !StringUtils.isNotEmpty(serverName);
        } else {
            launch = false;
        }
        if (launch) {
            if (filterClass == null) {
                filterClass = loadClass("email40.app.html.TaskRunner");
            }
            // The service runs on the caller's thread while start still holds this object's
            // monitor, before either thread is started.
            TaskRunner filter = (TaskRunner) ServiceRegistry.getService(filterClass);
            filter.run();
        }
        // Set before the threads start, so it is already true when either of them first reads it.
        this.running = true;
        this.commThread.start();
        this.watchdogThread.start();
    }

    /**
     * Does not wait for either thread to finish; it only clears running and calls
     * notifyCommThread.
     */
    public final synchronized void shutdown() {
        c.getInstance().unregisterListener("COMMUNICATION_MANAGER_ID");
        this.running = false;
        this.notifyCommThread();
    }

    /**
     * Sets the queue-locked flag on the indexed account; nextRequest skips locked queues, and
     * isSessionOpen skips them for the active account. An unknown index changes nothing, but
     * notifyCommThread is still called.
     */
    public final void onConnectionChange(boolean locked, int accountIndex) {
        synchronized (this.requestLock) {
            AccountInfo account;
            if ((account = SyncManager.getInstance().getStore().getAccount(accountIndex)) != null) {
                ((email40.app.config.AccountInfo) account.getApplicationAccount()).setQueueLocked(locked);
            }
        }
        // Called after requestLock is released.
        this.notifyCommThread();
    }

    /**
     * Returns false for a null request, or when isOffline() is true and the request is
     * not retryable; otherwise the request goes to the head of its queue so it runs before waiting
     * work.
     */
    public final boolean onRetry(ClientRequest request, int accountIndex) {
        if (request == null) {
            return false;
        }
        if (email40.app.comm2.CommunicationManager.isOffline() && !request.isRetryable()) {
            return false;
        }
        AccountInfo account;
        if ((account = SyncManager.getInstance().getStore().getAccount(accountIndex)) != null) {
            // The request is renamed to the account's sessionId, the name that processPending,
            // onSessionIdle and onRequestDone later look accounts up by.
            request.name = account.sessionId;
            // keepAlive picks the queue: true goes to the primary queue, false to the secondary
            // one.
            Vector accountQueue = ((email40.app.config.AccountInfo) account.getApplicationAccount()).getQueue(request.keepAlive);
            synchronized (this.requestLock) {
                accountQueue.insertElementAt(request, 0);
            }
        } else {
            // With no account at this index the request goes to the global queue, which
            // nextRequest checks before any account queue.
            Vector globalQueue = this.queue;
            synchronized (this.requestLock) {
                globalQueue.insertElementAt(request, 0);
            }
        }
        // Because non-retryable requests already returned false while offline, this refresh is
        // reached only for a retryable request with a known account. onRetry itself does not call
        // notifyCommThread.
        if (account != null && email40.app.comm2.CommunicationManager.isOffline()) {
            EmailLogic.getInstance().refreshAccount(account.sessionId);
        }
        return true;
    }

    /**
     * Runs only when isOffline() is false, no request is current and nextRequest(true)
     * removes one; the current request is cleared at the end of every normal path.
     */
    public final void processPending() {
        String url = null;
        int result = 0;
        ClientRequest request;
        if (!email40.app.comm2.CommunicationManager.isOffline() && this.getCurrentRequest() == null && (request = this.nextRequest(true)) != null) {
            this.lastWatchdogTime = System.currentTimeMillis();
            this.setCurrentRequest(request);
            // completeRequest is called, yet processing still goes on to the cancelled check
            // below.
            if (isPendingKey(request.payload)) {
                this.completeRequest(request);
            }
            if (!request.cancelled) {
                short accountIndex;
                // A name that matches an account takes its URL from that account's provider item;
                // an unknown name uses firstItem(0). A known index whose getAccount returns null
                // leaves url null.
                if ((accountIndex = SyncManager.getInstance().getStore().indexOfAccount(request.name)) >= 0) {
                    AccountInfo account;
                    if ((account = SyncManager.getInstance().getStore().getAccount(accountIndex)) != null) {
                        AbstractItem item = MailStore.getInstance().findItemById(account.providerId);
                        url = ClientConfig.resolveUrl(item, 0, request);
                    }
                } else {
                    AbstractItem item = MailStore.getInstance().firstItem(0);
                    url = ClientConfig.resolveUrl(item, 0, request);
                }
                short storeId;
                // The store is keyed by parentId; with no store nothing is sent, result stays 0
                // and no idle notification follows.
                Store store = MailUtil.lookup(storeId = request.parentId);
                if (store != null) {
                    RequestContext response = null;
                    // A session is fetched or created only for a store that is not open; an open
                    // store gets a null response in load.
                    if (!store.isOpen()) {
                        response = this.getOrCreateSession(storeId, request, true);
                    }
                    // Set before the event is built, so the posted event carries status 103.
                    request.status = 103;
                    Envelope event = Envelope.ofValueWithMode(request.sequenceNo, request.status, request.typeCode, request);
                    c.getInstance().postEvent(event);
                    ClientRequest loaded = store.load(request, response);
                    synchronized (this.sessionLock) {
                        this.touchSession((int) storeId);
                    }
                    // The loaded request replaces the current one; when load returns null nothing
                    // is sent.
                    this.setCurrentRequest(loaded);
                    if (loaded != null) {
                        loaded.status = 103;
                        if (!MailStore.getInstance().getListener().isReady()) {
                            LocalizedStrings.reload();
                        }
                        int transport;
                        // A count of 1 sends over HTTP with a URL resolved again from the loaded
                        // request and a null item; 0 sends over the socket with the url resolved
                        // earlier; any other count sends nothing and leaves result at 0.
                        if ((transport = store.count()) == 1) {
                            result = this.sendServerMsgHTTP(ClientConfig.resolveUrl(null, 0, loaded));
                        } else if (transport == 0) {
                            result = this.sendOverSocket(url, storeId);
                        }
                    }
                }
                // Only a nonzero send result is passed on to notifySessionIdle.
                if (result != 0) {
                    this.notifySessionIdle(result);
                }
            }
        }
        // Also reached when the guard above fails, so a request that was already current is
        // cleared too.
        this.setCurrentRequest((ClientRequest) null);
    }

    protected final void onSessionIdle(int state) {
        // Any Throwable is swallowed, so a failure anywhere below ends the call without an event.
        try {
            ClientRequest request;
            if ((request = this.getCurrentRequest()) == null) {
                return;
            }
            if (SyncManager.getInstance() == null) {
                return;
            }
            AccountManager accountManager;
            if ((accountManager = SyncManager.getInstance().getStore()) == null) {
                return;
            }
            // Computed once, before the branches; states 3 and 6 both use it.
            short accountIndex = accountManager.indexOfAccount(request.name);
            // State 3 resets the session and clears the current request before trying
            // resendRequest; a successful resend unlocks the account's queue through
            // onConnectionChange, which also calls notifyCommThread, while a failed one posts a
            // 201 event with 50002.
            if (state == 3) {
                if (this.getCurrentRequest() == null) {
                    return;
                }
                c navigation;
                if ((navigation = c.getInstance()) != null && !request.cancelled) {
                    navigation.postEvent(Envelope.ofValue(202, request.typeCode, request));
                }
                short storeId;
                RequestContext response;
                if (MailUtil.lookup(storeId = request.parentId) != null && (response = this.getOrCreateSession(storeId, request, false)) != null) {
                    response.reset();
                }
                this.setCurrentRequest((ClientRequest) null);
                if (this.resendRequest(request, accountManager.indexOfAccount(request.name))) {
                    this.onConnectionChange(false, accountIndex);
                    return;
                }
                if (navigation != null) {
                    navigation.postEvent(Envelope.ofFullValue(request.sequenceNo, 201, request.replyCode, request, 50002));
                }
            } else if (state == 6) {
                // The result of onRetry is ignored, so a null or, while offline, non-retryable
                // request is dropped without an event.
                this.onRetry(request, accountIndex);
            } else if (state == 7) {
                c navigation;
                if ((navigation = c.getInstance()) != null) {
                    navigation.postEvent(Envelope.ofFullValue(request.sequenceNo, 201, request.replyCode, request, 50033));
                }
            } else if (state == 9) {
                c navigation;
                if ((navigation = c.getInstance()) != null) {
                    navigation.postEvent(Envelope.ofFullValue(request.sequenceNo, 201, request.replyCode, request, 50022));
                }
            } else {
                // Every state other than 3, 6, 7, 9 and 10 posts the generic 50002 failure, except
                // for cancelled requests and replyCode 38.
                if (state != 10) {
                    c navigation;
                    if ((navigation = c.getInstance()) != null && !request.cancelled && request.replyCode != 38) {
                        navigation.postEvent(Envelope.ofFullValue(request.sequenceNo, 201, request.replyCode, request, 50002));
                    }
                    return;
                }
                c navigation;
                if ((navigation = c.getInstance()) != null) {
                    // State 10 is the only branch that posts 107 instead of 201.
                    navigation.postEvent(Envelope.ofFullValue(request.sequenceNo, 107, request.replyCode, request, 50042));
                }
            }
        } catch (Throwable e) {
        }
    }

    protected final void onRequestDone(ClientRequest request, boolean keepAlive, boolean retried) {
        ClientRequest current;
        // The request is not queued again while the current request has the same name and typeCode
        // 34.
        if ((current = this.getCurrentRequest()) != null && request.name != null && request.name.equals(current.name) && current.typeCode == 34) {
            return;
        }
        synchronized (this.requestLock) {
            AccountInfo account;
            // Looked up by name; a name with no account sends the request to the global queue.
            if ((account = SyncManager.getInstance().getStore().findAccountByName(request.name)) != null) {
                Vector accountQueue = ((email40.app.config.AccountInfo) account.getApplicationAccount()).getQueue(keepAlive);
                // Any status other than 100 puts the request at the head, ahead of waiting work;
                // status 100 appends it. Example: a request returned with status 103 runs before
                // everything already queued for that account.
                if (request != null && request.status != 100) {
                    accountQueue.insertElementAt(request, 0);
                } else {
                    accountQueue.addElement(request);
                }
            } else {
                Vector globalQueue = this.queue;
                if (request != null && request.status != 100) {
                    globalQueue.insertElementAt(request, 0);
                } else {
                    globalQueue.addElement(request);
                }
            }
        }
        this.notifyCommThread();
    }

    /**
     * Empties both of the account's queues; the global queue and the current request are left
     * alone.
     */
    public final void onSessionStatus(AccountInfo account) {
        synchronized (this.requestLock) {
            ((email40.app.config.AccountInfo) account.getApplicationAccount()).getQueue(true).removeAllElements();
            ((email40.app.config.AccountInfo) account.getApplicationAccount()).getQueue(false).removeAllElements();
        }
    }

    /**
     * Returns the first request found in priority order; with remove false it only peeks and
     * leaves every queue unchanged.
     */
    protected final ClientRequest nextRequest(boolean remove) {
        ClientRequest request = null;
        synchronized (this.requestLock) {
            String accountName = SyncManager.getInstance().getAccountName();
            // The global queue is always checked first, whatever the queue locks say.
            if (this.queue.size() > 0) {
                request = (ClientRequest) this.queue.elementAt(0);
                if (remove) {
                    this.queue.removeElementAt(0);
                }
            }
            // the active account is served first, from its primary queue and then its secondary one
            AccountInfo current;
            if (request == null && accountName != null && (current = SyncManager.getInstance().getStore().findAccountByName(accountName)) != null
                    && !((email40.app.config.AccountInfo) current.getApplicationAccount()).isQueueLocked() && current.syncEnabled) {
                Vector primary;
                if ((primary = ((email40.app.config.AccountInfo) current.getApplicationAccount()).getQueue(true)).size() > 0) {
                    request = (ClientRequest) primary.elementAt(0);
                    if (remove) {
                        primary.removeElementAt(0);
                    }
                } else {
                    Vector secondary;
                    if ((secondary = ((email40.app.config.AccountInfo) current.getApplicationAccount()).getQueue(false)).size() > 0) {
                        request = (ClientRequest) secondary.elementAt(0);
                        if (remove) {
                            secondary.removeElementAt(0);
                        }
                    }
                }
            }
            // Other accounts are tried in index order, skipping the active one and any locked
            // queue, and the loop stops at the first request found.
            if (request == null) {
                int accountCount = SyncManager.getInstance().getStore().getAccountCount();
                short currentIndex = SyncManager.getInstance().getStore().indexOfAccount(SyncManager.getInstance().getAccountName());
                for (int i = 0; i < accountCount && request == null; i++) {
                    AccountInfo account;
                    if (i != currentIndex && (account = SyncManager.getInstance().getStore().getAccount(i)) != null
                            && !((email40.app.config.AccountInfo) account.getApplicationAccount()).isQueueLocked()) {
                        Vector primary;
                        if ((primary = ((email40.app.config.AccountInfo) account.getApplicationAccount()).getQueue(true)).size() > 0) {
                            // accounts without sync are served from the end of their queue
                            int index = account.syncEnabled ? 0 : primary.size() - 1;
                            request = (ClientRequest) primary.elementAt(index);
                            // For an account without sync, the last request is returned in every
                            // case but removed only when account.supports accepts it, so an
                            // unsupported request stays queued and can be returned again on the
                            // next call.
                            if ((account.syncEnabled || account.supports(request)) && remove) {
                                primary.removeElementAt(index);
                            }
                        } else {
                            Vector secondary;
                            // The secondary queue of an account without sync is never served.
                            if (account.syncEnabled && (secondary = ((email40.app.config.AccountInfo) account.getApplicationAccount()).getQueue(false)).size() > 0) {
                                request = (ClientRequest) secondary.elementAt(0);
                                if (remove) {
                                    secondary.removeElementAt(0);
                                }
                            }
                        }
                    }
                }
            }
            // TaskScheduler is consulted only when no queue yielded a request.
            if (request == null && !TaskScheduler.getInstance().isEmpty()) {
                request = TaskScheduler.getInstance().dequeue(remove);
            }
        }
        return request;
    }

    /**
     * Checks only the current request and the active account's queues, and those only when they
     * are unlocked and sync is enabled; the global queue and other accounts are not searched.
     */
    public final boolean isSessionOpen(short replyCode) {
        synchronized (this.requestLock) {
            ClientRequest current;
            if ((current = this.getCurrentRequest()) != null && current.replyCode == replyCode) {
                return true;
            }
            String accountName = SyncManager.getInstance().getAccountName();
            AccountInfo account;
            if ((account = SyncManager.getInstance().getStore().findAccountByName(accountName)) != null
                    && !((email40.app.config.AccountInfo) account.getApplicationAccount()).isQueueLocked() && account.syncEnabled) {
                if (email40.app.comm2.CommunicationManager.containsRequestId(((email40.app.config.AccountInfo) account.getApplicationAccount()).getQueue(true), replyCode)) {
                    return true;
                }
                if (email40.app.comm2.CommunicationManager.containsRequestId(((email40.app.config.AccountInfo) account.getApplicationAccount()).getQueue(false), replyCode)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A null key returns false. The key is used only by completeIfCurrent; the queue scans test
     * each payload with isPendingKey, complete and remove every match, and scan the global queue
     * only when nothing was found before.
     */
    public final boolean matches(Object key) {
        boolean found = false;
        if (key != null && !(found = this.completeIfCurrent(key))) {
            synchronized (this.requestLock) {
                String accountName = SyncManager.getInstance().getAccountName();
                short accountIndex = SyncManager.getInstance().getStore().indexOfAccount(accountName);
                AccountInfo account;
                // The active account's primary queue is scanned only when getAccountStatus reports
                // a value above 0.
                if (SyncManager.getInstance().getStore().getAccountStatus(accountIndex, true) > 0
                        && (account = SyncManager.getInstance().getStore().getAccount(accountIndex)) != null) {
                    Vector accountQueue;
                    int size = (accountQueue = ((email40.app.config.AccountInfo) account.getApplicationAccount()).getQueue(true)).size();
                    for (int i = 0; i < size; i++) {
                        ClientRequest request;
                        if ((request = (ClientRequest) accountQueue.elementAt(i)) != null && isPendingKey(request.payload)) {
                            this.completeRequest(request);
                            // After a removal the next element shifts into slot i, so i and size
                            // both drop by one. Example: with size 3, removing index 1 moves the
                            // old index 2 to index 1, which is checked next.
                            accountQueue.removeElementAt(i);
                            found = true;
                            i--;
                            size--;
                        }
                    }
                }
                if (!found) {
                    Vector globalQueue;
                    int size = (globalQueue = this.queue).size();
                    for (int i = 0; i < size; i++) {
                        ClientRequest request;
                        // Unlike the account scan, this one also skips requests with a null
                        // payload.
                        if ((request = (ClientRequest) globalQueue.elementAt(i)) != null && request.payload != null && isPendingKey(request.payload)) {
                            this.completeRequest(request);
                            globalQueue.removeElementAt(i);
                            found = true;
                            i--;
                            size--;
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Rewraps the checked ClassNotFoundException as NoClassDefFoundError, an Error, so start
     * declares no checked exception.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
