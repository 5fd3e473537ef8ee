package email40.app.html;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.SocketConnection;

import email40.app.account3.AccountInfo;
import email40.app.account3.AccountManager;
import email40.app.account3.SyncManager;
import email40.app.imap.ImapConstants;
import email40.app.util.StringUtils;

/**
 * Keeps idle-mode accounts connected and polled in the background.
 */
public final class MailPoller {

    public static final byte[] emptyBuffer = ImapConstants.byeLowerMarker;

    public static final byte[] emptyKey = ImapConstants.byeMarker;

    public Object lock = new Object();

    private Vector pollers = new Vector();

    private Hashtable sockets = new Hashtable();

    private Hashtable inputStreams = new Hashtable();

    private Hashtable outputStreams = new Hashtable();

    private Hashtable pollTasks = new Hashtable();

    private static MailPoller instance = null;

    private static int counter = 0;

    private String currentAccount = null;

    /**
     * Singleton.
     */
    private MailPoller() {
    }

    /**
     * Get an instance of MailPoller.
     *
     * @return A MailPoller.
     */
    public static MailPoller getInstance() {
        if (instance == null) {
            instance = new MailPoller();
        }
        return instance;
    }

    /**
     * Start polling for active accounts identified by 'accountName'.
     *
     * @param accountName The name of the account.
     */
    public synchronized void startPoll(final String accountName) {
        AccountInfo account = SyncManager.getInstance().getStore().findAccountByName(accountName);
        if (account != null) {
            startPolling(account);
        }
    }

    /**
     * Stop polling operation for an active account identified by 'sessionId'.
     * @param sessionId The sessionId of the active account.
     */
    public synchronized void stop(final String sessionId) {
        if (StringUtils.isNotEmpty(sessionId)) {
            synchronized (lock) {
                lock.notify();
            }

            cancelTask(sessionId);
            closeConnection(sessionId);
            removeAccount(sessionId);
        }
    }

    /**
     * Stop all active polling operations.
     */
    public synchronized void stopAll() {
        while (pollers.size() > 0) {
            AccountInfo account = (AccountInfo) pollers.elementAt(0);
            if (isActive(account.sessionId)) {
                stop(account.sessionId);
            }
        }
    }

    /**
     * Test whether the account with the id 'accountId' is being polled.
     *
     * @param accountId The id assigned to the account in the SyncManager.
     * @return <em>true</em> if the account is active, <em>false</em> if not.
     */
    public boolean isActive(final String accountId) {
        boolean test = false;
        AccountInfo account = null;
        for (int i = 0; i < pollers.size(); i++) {
            if (StringUtils.equalsNullSafe(accountId,
                    ((AccountInfo) pollers.elementAt(i)).sessionId)) {
                test = true;
                break;
            }
        }
        return test;
    }

    /**
     * Start all active, idle-mode accounts.
     */
    public static void startActivePollers() {
        AccountManager store = SyncManager.getInstance().getStore();

        int size = store.getAccountCount();
        for (int i = 0; i < size; i++) {
            AccountInfo active = store.getAccount(i);

            if (active != null) {
                email40.app.config.AccountInfo appAccount =
                    (email40.app.config.AccountInfo)active.getApplicationAccount();

                // Level 3 accounts with a saved password, auto sync and no refresh interval.
                if (appAccount.levelA == 3
                        && active.savePassword
                        && active.autoSync
                        && active.refreshIntervalMinutes == 0) {
                    if (!MailPoller.getInstance().isActive(active.sessionId)) {
                        MailPoller.getInstance().startPoll(active.sessionId);
                    }
                }
            }
        }
    }

    /**
     * Stop all polling.
     */
    public void shutdown() {
        stopAll();
    }

    /**
     * Locate a polling account.
     *
     * @param accountId The ID of an account managed by this background syncer.
     * @return The matching AccountInfo; the last polled one if none matches,
     *         or null if none is polled.
     */
    private synchronized AccountInfo findAccount(final String accountId) {
        AccountInfo account = null;
        for (int i = 0; i < pollers.size(); i++) {
            account = (AccountInfo) pollers.elementAt(i);
            if (StringUtils.equalsNullSafe(accountId, account.sessionId)) {
                break;
            }
        }
        return account;
    }

    /**
     * Start polling an application account identified by 'account'.
     *
     * @param account The account description.
     */
    private synchronized void startPolling(final AccountInfo account) {
        pollers.addElement(account);
        SyncWorker task = new SyncWorker(this, account.sessionId);
        pollTasks.put(account.sessionId, task);
        task.start();
    }

    /**
     * Remove an account from the managed collection of accounts.
     *
     * @param accountId The ID of an account polled by this MailPoller.
     */
    private synchronized void removeAccount(final String accountId) {
        int size = pollers.size();
        for (int i = 0; i < size; i++) {
            if (StringUtils.equalsNullSafe(accountId,
                    ((AccountInfo) pollers.elementAt(i)).sessionId)) {
                pollers.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Close an open connection
     * @param accountId The ID of an account polled by this MailPoller.
     */
    private synchronized void closeConnection(final String accountId) {
        SocketConnection connection =
            (SocketConnection) sockets.get(accountId);
        InputStream pis = (InputStream) inputStreams.get(accountId);
        OutputStream pos = (OutputStream) outputStreams.get(accountId);
        try {
            if (connection != null) {
                connection.close();
            }
            if (pis != null) {
                pis.close();
            }
            if (pos != null) {
                pos.close();
            }
        } catch (Exception ioe) {
            // Ignore failures while closing.
        }
        sockets.remove(accountId);
        inputStreams.remove(accountId);
        outputStreams.remove(accountId);
    }

    /**
     * Cancel this account's asynchronous login / poll task.
     *
     * @param accountId The ID of an account managed by this MailPoller.
     */
    private synchronized void cancelTask(final String accountId) {
        SyncWorker task = (SyncWorker) pollTasks.get(accountId);
        if (task != null) {
            task.stopped = true;

            if (task.timer != null)	{
                // Cancel current task.
                task.timer.cancel();
            }
            pollTasks.remove(accountId);
        }
    }

    /**
     * Stop the schedule task and re-queue it if required.
     *
     * @param account The account to re-queue.
     * @param requeue If <em>true</em>, login() after cancel.
     *         If <em>false</em>, restart keep-alive task.
     */
    private synchronized void rescheduleTask(final SyncWorker account,
                                             final boolean requeue) {

        if (requeue) {
            closeConnection(account.accountName);

            InterruptedException ex = null;

            try {
                // Give the connection a moment to close.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                ex = e;
                e.printStackTrace();
            }

            SyncWorker.queueLogin(account);
        } else {

            if (account.timer != null) {
                // Stop the old task.
                account.timer.cancel();

                account.timer = null;
                account.keepAliveTask = null;
            }

            account.timer = new Timer();
            account.keepAliveTask = new FlushTask(this);
            account.keepAliveTask.setPage(account);

            account.timer.schedule(account.keepAliveTask,
                900000, // 15min
                900000); // 15min
        }
    }

    static Hashtable tasksOf(final MailPoller mp) {
        return mp.pollTasks;
    }

    static void closeConnectionOf(final MailPoller mp, final String accountId) {
        mp.closeConnection(accountId);
    }

    static Hashtable connectionsOf(final MailPoller mp) {
        return mp.sockets;
    }

    static AccountInfo findAccountOf(final MailPoller mp, String accountId) {
        return mp.findAccount(accountId);
     }

    static Hashtable inputsOf(final MailPoller mp) {
        return mp.inputStreams;
    }

    static Hashtable outputsOf(final MailPoller mp) {
        return mp.outputStreams;
    }

    static int nextCounter() {
        return ++counter;
    }

    static void scheduleOf(final MailPoller mp,
                           final SyncWorker task,
                           final boolean restart) {
        mp.rescheduleTask(task, restart);
    }

}
