/*
 * Queues client requests per account index and processes them on two threads that share this
 * Runnable. The comm thread waits until nextRequest reports work and then calls processPending.
 * The watchdog thread wakes every 10 seconds to check how long each account's session has been
 * idle. Requests enter through dispatch and enqueue, which may reject them by posting an event and
 * otherwise hand them to onRequestDone. The queueing and processing hooks are empty here and left
 * to subclasses. Byte transfer for the current request (sendBytes, readResponse, writeRequest)
 * goes through the Store looked up by the request's parentId.
 */
package email40.app.comm2;

import email40.app.account3.AccountInfo;
import email40.app.account3.SyncManager;
import email40.app.log2.Log;
import email40.app.mail.MailUtil;
import email40.app.mail.RequestContext;
import email40.app.mail.Store;
import email40.app.message.Envelope;
import email40.app.message.EventListener;
import email40.app.message.c;
import email40.app.request.ClientRequest;
import email40.app.util.BaseHandler;
import email40.app.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class CommunicationManager implements EventListener, Runnable {

    // Watchdog Time
    protected long lastWatchdogTime = -1;

    // Singleton instance
    protected static CommunicationManager instance = null;

    // Threads
    protected Thread commThread = null;
    /**
     * run compares the calling thread with these two fields to choose its loop, so both threads
     * must be built over this object. run and notifyCommThread also synchronize on these Thread
     * objects, so they must be non-null first.
     */
    protected Thread watchdogThread = null;

    // State
    protected boolean running = false;

    // Protocol sessions - one per account index (0-8)
    protected RequestContext[] sessions = new RequestContext[9];

    // Session timestamps for inactivity tracking
    private long[] sessionTimestamps = new long[9];

    // Protocol lock for thread safety
    protected Object sessionLock = new Object();

    // Current request being processed
    private ClientRequest currentRequest;

    // Request queue and lock
    protected Vector queue = new Vector();
    /**
     * requestLock serializes setCurrentRequest and completeIfCurrent. getCurrentRequest and the
     * watchdog read currentRequest without it.
     */
    protected Object requestLock = new Object();

    // Pending key for completion matching
    private Object pendingKey = null;

    protected CommunicationManager() {
    }

    public static CommunicationManager getInstance() {
        return instance;
    }

    public synchronized void shutdown() {
    }

    /**
     * Envelopes whose payload is not a ClientRequest are ignored. The account index comes from
     * looking up the request's name, and the request's keepAlive and verbose become the sticky and
     * retriable arguments.
     */
    public final void dispatch(Envelope envelope) {
        if (envelope.payload instanceof email40.app.request.ClientRequest) {
            ClientRequest clientRequest = (ClientRequest) envelope.payload;
            short accountId = SyncManager.getInstance().getStore().indexOfAccount(clientRequest.name);
            enqueue(clientRequest.keepAlive, clientRequest.verbose, accountId, clientRequest);
        }
    }

    public void run() {
        if (Thread.currentThread() == commThread) {
            while (running) {
                try {
                    synchronized (commThread) {
                        // The check and the wait share one commThread monitor, and
                        // notifyCommThread takes that same monitor. A notify therefore cannot land
                        // between finding no request and starting to wait.
                        if (nextRequest(false) == null) {
                            commThread.wait();
                        }
                    }
                } catch (InterruptedException ie) {
                }
                // Rechecking running means that clearing it and then notifying ends the loop
                // without a further processPending pass. Exceptions are swallowed so the thread
                // keeps serving.
                if (running) {
                    try {
                        processPending();
                    } catch (Exception e) {
                    }
                }
            }
            if (Log.getInstance().hasHandler()) {
                Log.getInstance().log(null, "CommunicationManager::Run: Exiting Comm thread");
            }
        } else if (Thread.currentThread() == watchdogThread) {
            while (running) {
                try {
                    // Wait for 10 seconds
                    synchronized (watchdogThread) {
                        // Wakes after at most 10 seconds, or earlier if notified, so idle timeouts
                        // are detected with up to about 10 s of delay.
                        watchdogThread.wait(10000);
                    }

                    // Do the watchdog work -- that is, see if any protocol sessions are inactive
                    synchronized (sessionLock) {
                        for (int s = 0; s < 9; s++) {
                            if (sessionTimestamps[s] != 0) {
                                // Example: a session touched at t=0 and last checked at t=40000
                                // gets store.allocate. At the first check after t=60000 (for
                                // example t=70000) it is closed.
                                if ((sessionTimestamps[s] + 60000) < System.currentTimeMillis()) {
                                    // Time to make the session go away
                                    sessionTimestamps[s] = 0;
                                    closeSession(s);

                                    // If the current request belongs to this session, hand it to its store
                                    ClientRequest req = currentRequest;
                                    if (req != null) {
                                        // Only the request currently running on the expired
                                        // account is handed to its store and passed to matches.
                                        // Requests for other accounts are left alone.
                                        if (req.parentId == s) {
                                            Store store = MailUtil.lookup(req.parentId);
                                            if (store != null) {
                                                store.save(req, sessions[s]);
                                            }
                                            matches(req.payload);
                                        }
                                    }
                                } else if ((sessionTimestamps[s] + 30000) < System.currentTimeMillis()) {
                                    Store store = MailUtil.lookup((short) s);
                                    if (store != null) {
                                        store.allocate(sessions[s]);
                                    }
                                }
                            }
                        }
                    }

                    if ((lastWatchdogTime != -1) && (lastWatchdogTime + 180000) < System.currentTimeMillis()) {
                        lastWatchdogTime = System.currentTimeMillis();
                    }
                } catch (InterruptedException ie) {
                } catch (Exception e) {
                }
            }
            if (Log.getInstance().hasHandler()) {
                Log.getInstance().log(null, "CommunicationManager::Run: Exiting WatchDog Thread");
            }
        }
    }

    /**
     * Wakes the comm thread if it is waiting. A notify sent while it is busy is not kept, but the
     * loop calls nextRequest again before it waits.
     */
    public final void notifyCommThread() {
        synchronized (commThread) {
            commThread.notify();
        }
    }

    /**
     * sticky and retriable are copied onto the request as keepAlive and verbose. storeKey is the
     * account index used to look up the account and its queue status.
     */
    public final void enqueue(boolean sticky, boolean retriable, int storeKey, ClientRequest cr) {
        // Reject requests that cannot be queued in the current handler state
        if (BaseHandler.getInstance().isHidden()) {
            // While the handler is hidden, a non-retryable request is dropped. If it is sticky, an
            // event with code 101 carrying the request is posted first.
            if (!cr.isRetryable()) {
                if (sticky) {
                    Envelope envelope = Envelope.ofValue(101, cr.typeCode, (Object) cr);
                    c.getInstance().postEvent(envelope);
                }
                return;
            } else {
                // Reject the request once the queue for this account is full
                if (SyncManager.getInstance().getStore().getAccountStatus(storeKey, true) >= 20) {
                    Envelope envelope = Envelope.ofValue(102, cr.typeCode, (Object) cr);
                    c.getInstance().postEvent(envelope);
                    return;
                }
            }
        }

        // Use the account's session name as the request's name
        AccountInfo accInfo = SyncManager.getInstance().getStore().getAccount(storeKey);
        // If there is no account at storeKey, the request keeps the name it already had.
        if (accInfo != null) {
            if (cr != null) {
                cr.name = accInfo.sessionId;
            }
        }

        // If we have a request, apply the parameters
        if (cr != null) {
            cr.verbose = retriable;
            cr.keepAlive = sticky;
        }

        if (Log.getInstance().hasHandler()) {
            Log.getInstance().log(null, new StringBuffer()
                    .append("CommunicationManager::SendMsg: Adding message to queue: ")
                    .append(cr != null ? cr.describeType() : "null")
                    .toString());
            Log.getInstance().log(null, new StringBuffer()
                    .append("CommunicationManager::SendMsg() aRequest - ")
                    .append(cr)
                    .toString());
            Log.getInstance().log(null, new StringBuffer()
                    .append("CommunicationManager::SendMsg() aRequest.mCurrentApplicationRequestId - ")
                    .append(cr.typeCode)
                    .toString());
            Log.getInstance().log(null, new StringBuffer()
                    .append("CommunicationManager::SendMsg() aClientRequest.mProtocolMessageId. - ")
                    .append(cr.sessionState)
                    .toString());
        }

        // The request is handed on with restDown set to sticky and idleTimmer set to false. The
        // base onRequestDone does nothing, so actual queueing depends on an override.
        onRequestDone(cr, sticky, false);
    }

    /**
     * Linear scan comparing each element's replyCode with id. Null entries are skipped, and
     * elements must be ClientRequest objects or the cast throws.
     */
    protected static boolean containsRequestId(Vector vector, short id) {
        int pos;
        for (pos = 0; pos < vector.size(); pos++) {
            ClientRequest cr = ((ClientRequest) vector.elementAt(pos));
            if (cr != null) {
                if (cr.replyCode == id) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean matches(Object key) {
        return false;
    }

    /**
     * Acts only when the request's payload equals pendingKey. The cancelled flag makes the store
     * callback and the 204 event happen at most once. pendingKey is cleared even when the request
     * was already cancelled.
     */
    public final void completeRequest(ClientRequest cr) {
        if ((cr != null) && (cr.payload != null)) {
            if (cr.payload.equals(pendingKey)) {
                if (!cr.cancelled) {
                    cr.cancelled = true;
                    // Let the store handle the cancelled request and notify listeners
                    Store store = MailUtil.lookup(cr.parentId);
                    if (store != null) {
                        // Passing false means an existing session is reused but none is created,
                        // so the store may receive null.
                        RequestContext session = getOrCreateSession(cr.parentId, cr, false);
                        store.findId(cr, session);
                    }

                    Envelope envelope = Envelope.ofFullValue(-1, 204, cr.replyCode, (Object) cr, 0);
                    c.getInstance().postEvent(envelope);
                }
                pendingKey = null;
            }
        }
    }

    /**
     * Stores pending as pendingKey before checking, so an unmatched key stays recorded for
     * isPendingKey and later completeRequest calls. Example: pending "A" with current payload "A"
     * completes the request and returns true. With payload "B" it returns false and pendingKey
     * stays "A".
     */
    protected final boolean completeIfCurrent(Object pending) {
        boolean result = false;
        if (pending != null) {
            synchronized (requestLock) {
                pendingKey = pending;
                ClientRequest request = currentRequest;
                if (request != null && request.payload != null && request.payload.equals(pending)) {
                    result = true;
                    completeRequest(request);
                }
            }
        }
        return result;
    }

    public final boolean isPendingKey(Object key) {
        boolean match = false;
        // Read once into a local so the null check and equals see the same value even if another
        // thread clears the field.
        Object pk = pendingKey;
        if (key != null && pk != null && pk.equals(key)) {
            match = true;
        }
        return match;
    }

    public static boolean isOffline() {
        return BaseHandler.getInstance().isHidden();
    }

    public void onSessionStatus(final AccountInfo account) {
    }

    public void onConnectionChange(boolean connected, int index) {
    }

    public boolean onRetry(ClientRequest request, int index) {
        return true;
    }

    /**
     * Retries only while verbose is set and flags is negative, moving flags one step toward zero
     * each time. Example: with flags at -2, two calls reach onRetry. The third clears verbose and
     * returns false, as do all later calls.
     */
    public final boolean resendRequest(final ClientRequest cr, int storeKey) {
        if (cr.verbose && cr.flags < 0) {
            cr.flags++;
            return this.onRetry(cr, storeKey);
        }
        cr.verbose = false;
        return false;
    }

    /**
     * Out-of-range indexes are ignored. A valid index gets a nonzero stamp, which makes the
     * watchdog track that slot.
     */
    public final void touchSession(int index) {
        if ((index < 0) || (index >= 9)) {
            return;
        }
        synchronized (sessionLock) {
            sessionTimestamps[index] = System.currentTimeMillis();
        }
    }

    /**
     * Resets the context but leaves it in the array, so getOrCreateSession can still return it.
     * The index is not range-checked, and values outside 0..8 throw
     * ArrayIndexOutOfBoundsException.
     */
    public synchronized void closeSession(int index) {
        RequestContext pc = sessions[index];
        if (pc != null) {
            if (Log.getInstance().hasHandler()) {
                Log.getInstance().log(null, new StringBuffer().append("CommunicationManager: Closing protocol session ").append(index).toString());
            }
            pc.reset();
        }
    }

    protected final RequestContext getOrCreateSession(short index, ClientRequest cr, boolean doTouch) {
        RequestContext pc = sessions[index];
        if (pc != null) {
            // Check if account name has changed (incompatible session reuse)
            if (!StringUtils.equalsSafe(pc.label, cr.name)) {
                // The same account index is now used for another account; close the session
                pc.reset();
                sessions[index] = null;
                pc = null;
            }
        }

        // If we don't have a saved protocol context, then create it
        Store store;
        // A context is created only when doTouch is true, a store exists for the index, and that
        // store is not open. Otherwise the result may be null. Every call in this class passes
        // false.
        if ((pc == null) && (doTouch) && ((store = MailUtil.lookup(index)) != null) && (!store.isOpen())) {
            sessions[index] = new RequestContext(index, cr.name);
        }

        return sessions[index];
    }

    public boolean isSessionOpen(short id) {
        return false;
    }

    protected void onSessionIdle(int accountId) {
    }

    protected void onRequestDone(ClientRequest request, boolean restDown, boolean idleTimmer) {
    }

    protected final void notifySessionIdle(int accountId) {
        onSessionIdle(accountId);
    }

    protected void processPending() {
    }

    protected ClientRequest nextRequest(boolean next) {
        return null;
    }

    /**
     * Returns 0 when there is no current request or no store for its parentId. Otherwise it
     * returns the size reported by saveBytes, and the request's resolver runs after the save.
     */
    protected final int sendBytes(byte[] altContent) {
        int size = 0;
        ClientRequest request = currentRequest;
        if (request != null) {
            short parent = request.parentId;
            Store store = MailUtil.lookup(parent);
            if (store != null) {
                size = store.saveBytes(altContent, request, getOrCreateSession(parent, request, false));
                if (request.resolver != null) {
                    request.resolver.resolveCode(request);
                }
            }
        }
        return size;
    }

    protected final byte[] readResponse(InputStream response, long size) {
        try {
            ClientRequest currentRequest = this.currentRequest;
            short parent = currentRequest.parentId;
            Store store = MailUtil.lookup(parent);
            byte[] out = null;
            if (response != null) {
                // Read-only stores read the stream themselves, and the request is then removed
                // from that store.
                if (store.isReadOnly()) {
                    out = store.readBytes(response, size, currentRequest);
                    store.remove(currentRequest);
                } else {
                    // Read the response into a byte buffer
                    if (size > 1024) {
                        // The chunk size is clamped to 1..1024. For example, 4096 becomes 1024, -1
                        // becomes 512, and 300 stays 300.
                        size = 1024;
                    }
                    if (size < 1) // the null size won't be 0, but some numbers like -1
                    {
                        size = 512;
                    }
                    ByteArrayOutputStream outBytes = new ByteArrayOutputStream((int) size);

                    byte[] readBytes = new byte[(int) size];
                    int bytesRead = 0;
                    response.available();
                    // Reads until the stream reports end of data with -1. Every positive read is
                    // appended in order.
                    while ((bytesRead = response.read(readBytes, 0, readBytes.length)) > -1) {
                        // write bytes to output stream if gets something new
                        if (bytesRead > 0) {
                            outBytes.write(readBytes, 0, bytesRead);
                        }
                        if (bytesRead <= 0) {
                            try {
                                this.wait(10);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    outBytes.close();
                    out = outBytes.toByteArray();
                }
            }
            return out;
        } catch (Throwable t) {
            // Any throwable, checked or not, is rethrown unchanged without being declared.
            throw rethrow(t);
        }
    }

    protected final void writeRequest(OutputStream output) {
        ClientRequest req = currentRequest;
        short parent = req.parentId;
        Store store = MailUtil.lookup(parent);
        // The store writes the current request to output. A null current request or a missing
        // store makes this throw.
        store.exportMessage(output, req);
    }

    protected final ClientRequest getCurrentRequest() {
        return currentRequest;
    }

    protected final void setCurrentRequest(ClientRequest currentRequest) {
        if (Log.getInstance().hasHandler()) {
            Log.getInstance().log(null, new StringBuffer()
                    .append("CommunicationManager::SetCurrentRequest(): CURRENT: m_pcurrentRequest = ")
                    .append(this.currentRequest)
                    .toString());
        }
        synchronized (requestLock) {
            // Replacing one current request with a different one is allowed but logged as a
            // warning. Passing null clears it.
            if ((this.currentRequest != null) && (currentRequest != null) && (currentRequest != this.currentRequest)) {
                if (Log.getInstance().hasHandler()) {
                    Log.getInstance().log(null, "CommunicationManager::SetCurrentRequest(): [WARNING] a request will be set even if there is already one current request!!");
                }
            }
            this.currentRequest = currentRequest;
            if (Log.getInstance().hasHandler()) {
                Log.getInstance().log(null, new StringBuffer()
                        .append("CommunicationManager::SetCurrentRequest(): NEW: m_pcurrentRequest = ")
                        .append(this.currentRequest)
                        .toString());
            }
        }
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked Throwable escapes without a throws clause. The
        // return type lets callers write throw rethrow(t) so the compiler sees the branch end.
        throw (T) thrown;
    }
}
