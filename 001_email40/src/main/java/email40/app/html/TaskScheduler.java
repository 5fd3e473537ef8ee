/*
 * Keeps two independent kinds of scheduled work: one repeating java.util.Timer per address, each
 * running a ProviderLookupTask, and a FIFO queue of ClientRequest objects for the communication
 * thread. Timers live in a Hashtable keyed by address and are used without locking. The queue is
 * guarded by lock, and every enqueue wakes the communication thread through CommunicationManager.
 * getInstance creates the single instance lazily.
 */
package email40.app.html;

import email40.app.comm2.CommunicationManager;
import email40.app.request.ClientRequest;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public final class TaskScheduler {
    private static TaskScheduler instance;
    private Hashtable timers = new Hashtable();
    private Object lock = new Object();
    private Vector pending = new Vector();

    private TaskScheduler() {
    }

    public static TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }

        return instance;
    }

    /**
     * Starts at most one timer per address; a second call for the same address is ignored, even
     * with a different interval. The first run and each repeat are intervalSeconds * 1000 ms
     * apart, so 30 gives 30000 ms, and Timer.schedule rejects a period of zero or less.
     */
    public final void startTimer(String address, int intervalSeconds) {
        if (this.timers == null) {
            this.timers = new Hashtable();
        }

        if (!this.timers.containsKey(address)) {
            Timer timer = new Timer();
            ProviderLookupTask task = new ProviderLookupTask(this);
            task.setAddress(address);
            task.resetState((short)0);
            timer.schedule(task, intervalSeconds * 1000, intervalSeconds * 1000);
            this.timers.put(address, timer);
        }

    }

    public final void stopTimer(String address) {
        if (this.timers != null && this.timers.containsKey(address)) {
            Timer timer = (Timer)this.timers.get(address);
            timer.cancel();
            this.timers.remove(address);
        }

    }

    public final boolean isTimerRunning(String address) {
        boolean running = false;
        if (this.timers != null) {
            running = this.timers.containsKey(address);
        }

        return running;
    }

    /**
     * Cancels every timer while enumerating and clears the table only afterwards, so no entry is
     * removed while the enumeration is still running.
     */
    public final void stopAllTimers() {
		if (this.timers != null) {
            Enumeration keys = this.timers.keys();

            while(true) {
                if (!keys.hasMoreElements()) {
                    this.timers.clear();
                    break;
                }

                String key = (String)keys.nextElement();
                Timer timer = (Timer)this.timers.get(key);
                timer.cancel();

            }
        }

    }

    /**
     * Adds the request unless one with the same name is already queued; the communication thread
     * is notified in both cases.
     */
    public final void enqueue(ClientRequest request) {

        synchronized(this.lock) {
            boolean found = false;

            for (int index = 0; index < this.pending.size(); ++index) {
                ClientRequest queued = (ClientRequest)this.pending.elementAt(index);
                if (queued.name.equals(request.name)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                this.pending.addElement(request);
            }

            CommunicationManager.getInstance().notifyCommThread();
        }
    }

    public final boolean isEmpty() {
        int empty;
        synchronized(this.lock) {
            if (this.pending.size() == 0) {
                empty = 1;
            } else {
                empty = 0;
            }

        }

        return empty != 0;
    }

    /**
     * Returns the oldest request, or null when the queue is empty; with remove false it only
     * peeks.
     */
    public final ClientRequest dequeue(boolean remove) {
        ClientRequest request = null;
        synchronized(this.lock) {
            if (this.pending.size() > 0) {
                request = (ClientRequest)this.pending.elementAt(0);
                if (remove) {
                    this.pending.removeElementAt(0);
                }
            }

            return request;
        }
    }
}
