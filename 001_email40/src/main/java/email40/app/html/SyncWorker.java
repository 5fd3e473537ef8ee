/*
 * Runs one IMAP session for a single account on its own thread, driven by a queue of Params
 * commands whose tag selects LOGIN, SELECT, FETCH, IDLE or DONE. Each reply is checked in run and
 * passed to handleResponse, which queues or sends the next command, so the session walks from
 * LOGIN through SELECT, a UID check of the newest message and a full FETCH of a new message, then
 * back to IDLE. Connections and streams live in per-account tables on the shared MailPoller,
 * reused across commands and closed through closeConnectionOf on failure. Workers take turns
 * through the session lock: a worker pauses all others while it talks, and releases them on
 * failure or while idling.
 */
package email40.app.html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.pki.CertificateException;

import email40.app.account3.AccountInfo;
import email40.app.account3.MailStore;
import email40.app.account3.SyncManager;
import email40.app.config.AccountDescriptor;
import email40.app.io.BufferedInput;
import email40.app.log2.Log;
import email40.app.push.Params;
import email40.app.tls.ProtocolConstants;
import email40.app.tls.TlsStreamPair;
import email40.app.util.StringUtils;

final class SyncWorker implements Runnable
{
    private Thread thread;
    /**
     * Checked only at the top of each loop in run, so a worker waiting for commands sees it only
     * after its next wakeup.
     */
    public boolean stopped;
    public String accountName;
    /**
     * First-in first-out list of Params commands; enqueue adds to the end under the thread's
     * monitor and run takes from the front.
     */
    private Vector pendingCommands;
    /**
     * Fires keepAliveTask every 15 minutes once start has run.
     */
    public Timer timer;
    FlushTask keepAliveTask;
    /**
     * Result of the current command: 0 means success, 1 means a connection or read failure that
     * closes the account's connection, and 2 means the server ended the tagged command without OK.
     */
    private short status;
    /**
     * Set by another worker that is talking to its server; run then waits on the session lock
     * until releaseOthers clears it.
     */
    private boolean paused;

    private final MailPoller session;

    /**
     * Builds the worker without starting anything; the thread and the keep-alive timer start only
     * in start, and the FlushTask is tied to this worker through setPage.
     */
    public SyncWorker(final MailPoller session, final String accountName) {
        this.session = session;
        this.thread = null;
        this.stopped = false;
        this.accountName = null;
        this.pendingCommands = new Vector();
        this.timer = null;
        this.keepAliveTask = null;
        this.status = 0;
        this.paused = false;
        this.thread = new Thread(this);
        this.accountName = accountName;
        this.timer = new Timer();
        this.keepAliveTask = new FlushTask(session);
        this.keepAliveTask.setPage(this);
    }
    
    /**
     * LOGIN is queued before the thread starts, so the first loop finds work; 900000 ms is both
     * the first delay and the period, that is 15 minutes.
     */
    public final void start() {
        final Params command;
        (command = new Params()).value = this.accountName;
        command.tag = 0;
        this.enqueue(command);
        if (this.thread != null) {
            this.thread.start();
        }
        if (this.timer != null) {
            this.timer.schedule(this.keepAliveTask, 900000L, 900000L);
        }
    }
    
    public final void run() {
        try {
            while (!this.stopped) {
                try {
                // Sleeps until enqueue notifies; an interrupted or spurious wakeup falls through
                // to the size check below.
                synchronized (this.thread) {
                    if (this.pendingCommands.size() <= 0) {
                        try {
                            this.thread.wait();
                        }
                        catch (InterruptedException ex) {}
                    }
                }
                if (this.pendingCommands.size() > 0) {
                    // Waits at most once; releaseOthers notifies a single waiter, and a worker
                    // woken here goes on and then pauses the others itself.
                    synchronized (this.session.lock) {
                        if (this.paused) {
                            try {
                                this.session.lock.wait();
                            }
                            catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                        // pause every other account's worker while this one talks to its server
                        final Enumeration elements = MailPoller.tasksOf(this.session).keys();
                        while (elements.hasMoreElements()) {
                            String str;
                            if (!StringUtils.equalsText(str = (String) elements.nextElement(), this.accountName)) {
                                ((SyncWorker) MailPoller.tasksOf(this.session).get(str)).paused = true;
                            }
                        }
                    }
                    // Takes the oldest command; handleResponse may add the next one while this one
                    // is being processed.
                    final Params command = (Params) this.pendingCommands.firstElement();
                    this.pendingCommands.removeElementAt(0);
                    // Status 0 here means a live connection, either reused or newly opened.
                    this.status = this.openConnection(command);
                    if (this.status == 0) {
                        this.sendCommand(command);
                    }
                    ResponseData response = null;
                    if (this.status == 0) {
                        try {
                            response = this.readResponse(command);
                        }
                        catch (IOException ex) {
                            this.status = 1;
                        }
                        catch (Exception ex) {
                            this.status = 1;
                        }
                    }
                    String text = null;
                    if (this.status == 0) {
                        byte[] data;
                        // An empty or missing reply counts as a connection failure.
                        if ((data = response.getData()) == null || data.length == 0) {
                            this.status = 1;
                        }
                        // readResponse always reports done, since end of stream counts too, so
                        // this check always runs. A reply without OK, including one cut off before
                        // its tagged line, marks the command with bits 7 and status 2, which skips
                        // handleResponse but keeps the connection; an OK reply that starts with
                        // the prefixes readResponse rejects as BYE is treated as a dropped
                        // connection.
                        if (response.isDone()) {
                            if (!response.isOk()) {
                                command.bits = 7;
                                this.status = 2;
                            }
                            else if (StringUtils.startsWithEither(data, 0, MailPoller.emptyBuffer, MailPoller.emptyKey)) {
                                this.status = 1;
                            }
                        }
                        // ISO-8859-1 maps each byte to one char, so offsets found in text match
                        // positions in the bytes.
                        text = StringUtils.decodeBytes(data, 0, data.length, "ISO-8859-1");
                    }
                    if (this.status == 0) {
                        try {
                            this.handleResponse(command, text);
                        }
                        catch (Exception ex) {
                            this.status = 1;
                        }
                    }
                    // Only status 1 closes the connection; status 2 leaves it open for later
                    // commands, and both let the paused workers go.
                    if (this.status == 1) {
                        MailPoller.closeConnectionOf(this.session, this.accountName);
                    }
                    if (this.status != 0) {
                        this.releaseOthers();
                    }
                    try {
                        // The 5 second pause follows every processed command, whether it succeeded
                        // or not.
                        Thread.sleep(5000L);
                    }
                    catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                }
                catch (Exception ex) {
                    // Anything else thrown in the loop closes the connection and frees the other
                    // workers, and the loop goes on with the next command.
                    MailPoller.closeConnectionOf(this.session, this.accountName);
                    this.releaseOthers();
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Wakes one worker waiting on the session lock and clears paused on every worker, this one
     * included.
     */
    private void releaseOthers() {
        synchronized (this.session.lock) {
            this.session.lock.notify();
            final Enumeration elements = MailPoller.tasksOf(this.session).keys();
            while (elements.hasMoreElements()) {
                final String key = (String) elements.nextElement();
                ((SyncWorker) MailPoller.tasksOf(this.session).get(key)).paused = false;
            }
        }
    }

    /**
     * Adding and notifying under the thread's monitor pairs with the check and wait in run, so a
     * command added while run is checking the queue still wakes it.
     */
    private void enqueue(final Params command) {
        synchronized (this.thread) {
            this.pendingCommands.addElement(command);
            this.thread.notify();
        }
    }
    
    /**
     * Returns 0 when the account already has a connection or a new one opens with both streams,
     * and 1 on any failure; a new connection and its streams go into the per-account tables only
     * after all three exist.
     */
    private short openConnection(final Params command) {
        final SocketConnection socketConnection = (SocketConnection)MailPoller.connectionsOf(this.session).get(command.value);
        OutputStream outputStream = null;
        int n = 0;
        if (socketConnection == null) {
            BufferedInput bufferedInput;
            final AccountInfo accountInfo = MailPoller.findAccountOf(this.session, command.value);
            // The descriptor's extraKey holds the URL passed to Connector.open.
            final String serverUrl = ((AccountDescriptor)MailStore.getInstance().findItemById(accountInfo.providerId)).extraKey;
            try {
                final String identifier = serverUrl;
                boolean tling = false;
                SocketConnection connection;
                try {
                    connection = (SocketConnection)Connector.open(identifier, 3, true);
                }
                catch (ConnectionNotFoundException ex) {
                    throw ex;
                }
                catch (CertificateException ex) {
                    // a certificate the phone refuses is never passed over
                    throw ex;
                }
                catch (Exception ex) {
                    if (!identifier.startsWith("ssl://")) {
                        throw ex;
                    }
                    connection = (SocketConnection)Connector.open("socket" + identifier.substring(3), 3, true);
                    tling = true;
                }
                try {
                connection.setSocketOption((byte)1, 5);
                if (tling) {
                    final TlsStreamPair tlsStreamPair;
                    (tlsStreamPair = new TlsStreamPair(((InputConnection)connection).openInputStream(), ((OutputConnection)connection).openOutputStream())).start(new ProtocolConstants());
                    outputStream = tlsStreamPair.getOutputStream();
                    bufferedInput = new BufferedInput(tlsStreamPair.getInputStream());
                }
                else {
                    outputStream = ((OutputConnection)connection).openOutputStream();
                    bufferedInput = new BufferedInput(((InputConnection)connection).openInputStream());
                }
                }
                catch (Exception ex) {
                    // Closes the half-built connection when a stream or the TLS handshake fails;
                    // the exception then ends as result 1.
                    connection.close();
                    throw ex;
                }
                MailPoller.connectionsOf(this.session).put(command.value, connection);
                MailPoller.inputsOf(this.session).put(command.value, bufferedInput);
                MailPoller.outputsOf(this.session).put(command.value, outputStream);
            }
            catch (ConnectionNotFoundException ex) {
                n = 1;
            }
            catch (CertificateException ex) {
                n = 1;
            }
            catch (Exception ex) {
                n = 1;
            }
        }
        return (short)n;
    }
    
    /**
     * Fills the template for command.tag, putting the values of array in place of %1 and %2, and
     * writes it to the account's output stream; an unknown tag only logs a warning, and a write
     * failure sets status 1.
     */
    private void sendCommand(final Params command) {
        this.status = 0;
        String s = null;
        String[] array = null;
        switch (command.tag) {
            case 0: {
                final AccountInfo account = MailPoller.findAccountOf(this.session, command.value);
                // LOGIN sends userName when it is not empty, else userId.
                array = new String[] { StringUtils.isNotEmpty(account.userName) ? account.userName : account.userId, account.getPassword() };
                s = "LOGIN %1 %2\r\n";
                break;
            }
            case 1: {
                array = new String[] { MailPoller.findAccountOf(this.session, command.value).defaultFolder };
                s = "SELECT \"%1\"\r\n";
                break;
            }
            case 2: {
                // offset is a message sequence number such as an EXISTS count, so this asks for
                // the UID and flags of the newest message.
                array = new String[] { String.valueOf(command.offset) };
                s = "FETCH %1 (UID FLAGS)\r\n";
                break;
            }
            case 3: {
                s = "IDLE\r\n";
                break;
            }
            case 4: {
                s = "DONE\r\n";
                break;
            }
            case 5: {
                array = new String[] { String.valueOf(command.offset) };
                s = "FETCH %1 ALL\r\n";
                break;
            }
            case 6: {
                s = "DONE\r\n";
                break;
            }
            default:
                break;
        }
        final OutputStream outputStream = (OutputStream)MailPoller.outputsOf(this.session).get(command.value);
        try {
            if (StringUtils.isNotEmpty(s)) {
                byte[] bytes = null;
                if (s != null) {
                    final StringBuffer sb = new StringBuffer(256);
                    String formatted = StringUtils.format(s, array);
                    if (formatted == null) {
                        formatted = "";
                    }
                    // DONE continues an IDLE and carries no tag
                    if (command.tag != 4 && command.tag != 6) {
                        // The tag is kept in command.charset so readResponse can spot the tagged
                        // completion line; with counter value 17 and offset 42 the bytes are A17
                        // FETCH 42 (UID FLAGS) and CRLF. A DONE made from an IDLE command in place
                        // keeps the IDLE's tag there.
                        final String generateTag = this.generateTag();
                        if (generateTag != null) {
                            sb.append(generateTag);
                            sb.append(' ');
                            command.charset = generateTag;
                        }
                    }
                    sb.append(formatted);
                    bytes = StringUtils.toBytes(sb.toString(), "ISO-8859-1");
                }
                outputStream.write(bytes);
                return;
            }
            if (Log.getInstance().hasHandler()) {
                Log.getInstance().log(null, "sendRequest(): [WARNING] template is empty!!");
            }
        }
        catch (IOException e) {
            this.status = 1;
        }
    }

    /**
     * Builds A followed by the next value of the shared MailPoller counter, such as A17; the lock
     * is this worker only.
     */
    private synchronized String generateTag() {
        final StringBuffer sb = new StringBuffer(8);
        sb.append('A');
        sb.append(MailPoller.nextCounter());
        return sb.toString();
    }
    
    /**
     * Reads byte by byte until a line starts with the command's tag or the stream ends, and
     * returns every byte read; done and ok describe only the last complete line.
     */
    private ResponseData readResponse(final Params command) throws IOException {
        final InputStream inputStream = (InputStream)MailPoller.inputsOf(this.session).get(command.value);
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        final ResponseData responseData = new ResponseData(this.session);
        try {
            int n1 = 0;
            boolean done = false;
            boolean ok = false;
            while (!done && (n1 = inputStream.read()) != -1) {
                line.write(n1);
                received.write(n1);
                // A line ends at each LF, and the tag test runs only then, on the line with its
                // CRLF.
                if (n1 == 10) {
                    // a line starting with the command's tag ends the response
                    final String tag = command.charset;
                    if (StringUtils.isEmpty(tag)) {
                        done = false;
                    }
                    else {
                        // The tag must be followed by a space, in either case, so tag A1 does not
                        // end the read on a line beginning A17.
                        done = StringUtils.startsWithEither(line.toByteArray(), 0, StringUtils.toBytes(tag.toLowerCase() + ' ', "ISO-8859-1"), StringUtils.toBytes(tag.toUpperCase() + ' ', "ISO-8859-1"));
                    }
                    if (!done) {
                        ok = false;
                    }
                    else if (StringUtils.isEmpty(tag)) {
                        ok = false;
                    }
                    else {
                        // For tag A17, the line A17 OK SELECT completed gives done and ok, while
                        // A17 NO with any text gives done without ok.
                        ok = StringUtils.startsWithEither(line.toByteArray(), 0, StringUtils.toBytes(tag.toLowerCase() + ' ' + "ok", "ISO-8859-1"), StringUtils.toBytes(tag.toUpperCase() + ' ' + "OK", "ISO-8859-1"));
                    }
                    // These prefixes end the read with an IOException, which run turns into status
                    // 1.
                    if (StringUtils.startsWithEither(line.toByteArray(), 0, MailPoller.emptyBuffer, MailPoller.emptyKey)) {
                        throw new IOException("Server closed connection with BYE");
                    }
                    final String s = StringUtils.fromBytes(line.toByteArray(), "ISO-8859-1");
                    // While idling, an EXISTS line is handled at once: handleResponse sends DONE
                    // and turns the command into tag 4, so later lines skip this branch and the
                    // read goes on until the IDLE's tagged completion.
                    if (StringUtils.indexOf(s, "exists", 0) >= 0 && command.tag == 3) {
                        this.handleResponse(command, s);
                        MailPoller.scheduleOf(this.session, this, false);
                    }
                    line.reset();
                    // While still in IDLE, each line lets the paused workers go, so other accounts
                    // can talk while this one waits for mail.
                    if (command.tag == 3) {
                        this.releaseOthers();
                    }
                }
            }
            responseData.setData(received.toByteArray());
            // Reaching end of stream also counts as done, with ok left false.
            responseData.setDone(done || n1 == -1);
            responseData.setOk(ok);
        }
        finally {
            received.close();
            line.close();
        }
        return responseData;
    }
    
    /**
     * Moves the session on by queueing or sending the next command; every tag except IDLE acts
     * only when bits is 8, and a reply lacking the expected text queues nothing.
     */
    private void handleResponse(final Params command, final String s) {
        switch (command.tag) {
            case 0: {
                if (command.bits == 8) {
                    final Params next;
                    (next = new Params()).value = command.value;
                    next.tag = 1;
                    this.enqueue(next);
                    break;
                }
                break;
            }
            case 1: {
                if (command.bits == 8) {
                    final int index;
                    if ((index = StringUtils.indexOf(s, "exists", 0)) >= 0) {
                        final String head = s.substring(0, index);
                        // The count sits between the last * before EXISTS and EXISTS itself: * 42
                        // EXISTS gives 42, which queues FETCH 42 (UID FLAGS), while 0 goes
                        // straight to IDLE.
                        final int count = Integer.parseInt(s.substring(StringUtils.lastIndexOf("*", head.length() - 1, head) + 1, index).trim());
                        if (count > 0) {
                            final Params next2;
                            (next2 = new Params()).value = command.value;
                            next2.tag = 2;
                            next2.offset = count;
                            this.enqueue(next2);
                            break;
                        }
                        final Params next3;
                        (next3 = new Params()).value = command.value;
                        next3.tag = 3;
                        this.enqueue(next3);
                        break;
                    }
                }
                break;
            }
            case 2: {
                if (command.bits == 8) {
                    // the UID item may come before or after FLAGS
                    final String afterUid = s.substring(StringUtils.indexOf(s, "uid", 0) + 3).trim();
                    // For * 42 FETCH (UID 1057 FLAGS (\Seen)), afterUid begins with 1057, the run
                    // of digits is 4 long, and uid is 1057.
                    int digits = 0;
                    while (digits < afterUid.length() && Character.isDigit(afterUid.charAt(digits))) {
                        digits++;
                    }
                    final int uid = Integer.parseInt(afterUid.substring(0, digits));
                    final AccountInfo account = MailPoller.findAccountOf(this.session, command.value);
                    int n;
                    // The UID is compared with the stored total, or with the unread count when the
                    // total is 0; case 5 later stores the fetched UID as the total. Against 1050,
                    // uid 1057 queues FETCH 42 ALL with 1057 in length, while a uid of 1050 or
                    // less goes back to IDLE.
                    if (account.totalCount == 0) {
                        n = account.unreadCount;
                    }
                    else {
                        n = account.totalCount;
                    }
                    final int n2 = n;
                    if (uid > n2) {
                        final Params next4;
                        (next4 = new Params()).value = command.value;
                        next4.tag = 5;
                        next4.offset = command.offset;
                        next4.length = uid;
                        this.enqueue(next4);
                    }
                    else {
                        final Params next5;
                        (next5 = new Params()).value = command.value;
                        next5.tag = 3;
                        this.enqueue(next5);
                    }
                    break;
                }
                break;
            }
            case 3: {
                final int index2 = StringUtils.indexOf(s, "expunge", 0);
                final int index3 = StringUtils.indexOf(s, "exists", 0);
                // A line that mentions EXPUNGE, or lacks EXISTS, leaves the IDLE running.
                if (index2 >= 0 || index3 < 0) {
                    break;
                }
                // The number before the last EXISTS, searched in the lowercased line, becomes
                // offset; * 43 EXISTS gives 43.
                final String head = s.substring(0, StringUtils.lastIndexOf("exists", s.length() - 1, s.toLowerCase()));
                final String trim = head.substring(StringUtils.lastIndexOf("*", head.length() - 1, head) + 1).trim();
                // The IDLE command is turned into DONE in place and sent at once, while
                // readResponse is still reading the IDLE's reply.
                command.tag = 4;
                command.offset = Integer.parseInt(trim);
                this.sendCommand(command);
                break;
            }
            case 4: {
                // A finished IDLE goes on to fetch the UID of message offset.
                if (command.bits == 8) {
                    final Params next6;
                    (next6 = new Params()).value = command.value;
                    next6.tag = 2;
                    next6.offset = command.offset;
                    next6.length = command.length;
                    this.enqueue(next6);
                    break;
                }
                break;
            }
            case 5: {
                if (command.bits == 8) {
                    final AccountInfo account = MailPoller.findAccountOf(this.session, command.value);
                    final email40.app.config.AccountInfo applicationAccount = (email40.app.config.AccountInfo) account.getApplicationAccount();
                    // the envelope's date and subject: a server may put INTERNALDATE's quoted date before the envelope
                    final String afterFirstQuote = s.substring(StringUtils.indexOf(s, "\"", StringUtils.indexOf(s, "ENVELOPE", 0)) + 1);
                    final int index4 = StringUtils.indexOf(afterFirstQuote, "\"", 0);
                    applicationAccount.token = afterFirstQuote.substring(0, index4);
                    final String rest = afterFirstQuote.substring(index4 + 1);
                    final int n3 = StringUtils.indexOf(rest, "\"", 0) + 1;
                    final String second = rest.substring(n3);
                    applicationAccount.login = second.substring(0, StringUtils.indexOf(second, "\"", 0));
                    final String address = s.substring(StringUtils.indexOf(s, "((", 0) + 2, StringUtils.indexOf(s, "))", 0));
                    final String[] split = StringUtils.split(address, " ");
                    String s2 = split[split.length - 2];
                    if (StringUtils.startsWith(s2, "\"".toCharArray())) {
                        s2 = s2.substring(1);
                    }
                    if (StringUtils.endsWith(s2, "\"".toCharArray())) {
                        s2 = s2.substring(0, s2.length() - 1);
                    }
                    applicationAccount.keyName = s2 + "@";
                    String s3 = split[split.length - 1];
                    if (StringUtils.startsWith(s3, "\"".toCharArray())) {
                        s3 = s3.substring(1);
                    }
                    if (StringUtils.endsWith(s3, "\"".toCharArray())) {
                        s3 = s3.substring(0, s3.length() - 1);
                    }
                    applicationAccount.keyName += s3;
                    applicationAccount.secure = true;
                    applicationAccount.active = false;
                    // The changed account is saved under its store index before EmailLogic is told
                    // of the change.
                    final short keyOf = SyncManager.getInstance().getStore().indexOfAccount(command.value);
                    SyncManager.getInstance().getStore().updateAccount(keyOf, account);
                    EmailLogic.getInstance().onAccountChanged(command.value);
                    // the pushed mail is fetched by a check, which tells the subscribers of it and its id
                    EmailLogic.getInstance().getValue(command.value, (short) 0);
                    final AccountInfo updated = MailPoller.findAccountOf(this.session, command.value);
                    // The fetched UID becomes the new total, so the next UID check compares
                    // against it, and the session returns to IDLE.
                    updated.totalCount = command.length;
                    final Params next7;
                    (next7 = new Params()).value = command.value;
                    next7.tag = 3;
                    this.enqueue(next7);
                    break;
                }
                break;
            }
            case 6: {
                // After an OK, a DONE under tag 6 just goes back to IDLE.
                if (command.bits == 8) {
                    final Params next8;
                    (next8 = new Params()).value = command.value;
                    next8.tag = 3;
                    this.enqueue(next8);
                    break;
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Queues a new LOGIN for the worker, which restarts the sequence from LOGIN.
     */
    static void queueLogin(final SyncWorker syncWorker) {
        final Params command;
        (command = new Params()).value = syncWorker.accountName;
        command.tag = 0;
        syncWorker.enqueue(command);
    }
    
    /**
     * Only replaces the stored task and returns it; the timer's schedule is not changed.
     */
    static FlushTask setKeepAliveTask(final SyncWorker syncWorker, final FlushTask keepAliveTask) {
        syncWorker.keepAliveTask = keepAliveTask;
        return keepAliveTask;
    }
    
    static FlushTask getKeepAliveTask(final SyncWorker syncWorker) {
        return syncWorker.keepAliveTask;
    }
}
