/*
 * Abstract base for MIDlet screen controllers, with static state shared by all of them: the
 * running MIDlet, the active controller, pending data and URL, and a start-time stamp with suspend
 * flags. Subclasses implement the screen operations. The static helpers reach the platform through
 * midlet and the current screen through activeController, so startTimer, platformRequest and getId
 * need those assigned first. onChanged turns a contact-change notification into either a refresh
 * of the active controller or an application shutdown.
 */
package email40.app.html;

import email40.app.account3.MailStore;
import email40.app.contacts.ContactObserver;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class BaseController implements ContactObserver, Runnable {
    protected int state;
    private static Thread workerThread;
    public Display display;
    public static MIDlet midlet;
    public static Object pendingData;
    public static BaseController activeController;
    public static String pendingUrl;
    private static long startTime;
    private static boolean timeoutReached;
    private static boolean suspended;
    private static boolean disabled;

    static {
        System.gc();
        pendingData = null;
        pendingUrl = null;
        suspended = false;
        disabled = false;
    }

    public final int getState() {
        return this.state;
    }

    public final boolean isRunnable() {
        boolean runnable;
        // States 5, 6, 7 and 8 are not runnable; any other value, for example 4, gives true.
        if (this.state != 6 && this.state != 5 && this.state != 7 && this.state != 8) {
            runnable = true;
        } else {
            runnable = false;
        }

        return runnable;
    }

    public abstract int getScreenId();

    public abstract void showScreen();

    public abstract int getItemCount();

    public abstract int getSelectedIndex();

    public abstract void refresh();

    public abstract boolean checkUrl(String url);

    public abstract void hideScreen();

    public abstract void setMode(int mode);

    public abstract void setSize(int width, int height);

    public abstract void setVisible(boolean visible);

    public abstract void showMessage(String message);

    public abstract void setStatus(String status, boolean flag);

    /**
     * Refreshes the active controller while the MailStore listener reports enabled, otherwise
     * quits; a MIDletStateChangeException from quit is ignored.
     */
    public final void onChanged() {
        try {
            if (MailStore.getInstance().getListener().isEnabled()) {
                activeController.refresh();
                return;
            }

            this.quit();
        } catch (MIDletStateChangeException e) {
        }

    }

    /**
     * Reads the active controller's selected index and discards it, then notifies the platform of
     * destruction; each step is skipped when its reference is null.
     */
    public final void quit() throws MIDletStateChangeException {
        if (activeController != null) {
            activeController.getSelectedIndex();
        }

        if (midlet != null) {
            midlet.notifyDestroyed();
        }

    }

    public void run() {
        try {
            Thread current = Thread.currentThread();
            if (current != null) {
                return;
            }

            Thread.sleep(1L);
            workerThread = null;
        } catch (Exception e) {
        }

    }

    public abstract void setData(Object data);

    public abstract void addField(String label, String value, short first, short second);

    public abstract void selectItem(short index);

    public abstract void setText(String key, String text);

    public abstract void setLabel(int index, String label);

    public abstract void saveState();

    /**
     * Any exception from the platform request, including one from a null midlet, is swallowed, so
     * callers get no signal of failure.
     */
    public static void openUrl(String url) {
        try {
            platformRequest(url);
        } catch (Exception e) {
        }

    }

    public static void platformRequest(String url) throws ConnectionNotFoundException {
        midlet.platformRequest(url);
    }

    public abstract void onActivate();

    /**
     * Does nothing while disabled; otherwise stamps the current time, clears the timeout flag and
     * calls onActivate on activeController, which must be non-null.
     */
    public static void startTimer() {
        if (!disabled) {
            startTime = System.currentTimeMillis();
            timeoutReached = false;
            activeController.onActivate();
        }

    }

    public static long getStartTime() {
        return startTime;
    }

    /**
     * Clears the suspended flag before restarting the timer, so isSuspended already reports false
     * when onActivate runs.
     */
    public final void resume() {
        suspended = false;
        startTimer();
    }

    public static void suspend() {
        suspended = true;
    }

    public static boolean isSuspended() {
        return suspended;
    }

    public final String getId() {
        return ((Object) midlet).getClass().getName();
    }

    public final String getDisplayName() {
        return "OZI_APPCONTROLLERINTF_ID";
    }
}
