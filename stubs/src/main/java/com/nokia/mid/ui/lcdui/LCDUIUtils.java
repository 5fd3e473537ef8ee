// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.lcdui): sets the current Displayable and tells the display's listener when it comes to or leaves the foreground.
package com.nokia.mid.ui.lcdui;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class LCDUIUtils {

    private static final Hashtable listeners = new Hashtable();
    private static final Hashtable active = new Hashtable();

    /**
     * Registers the listener; the display counts as in the foreground once it shows a Displayable,
     * and the listener is told so then.
     */
    public static void setDisplayStateListener(final Display display, DisplayStateListener listener) {
        synchronized (listeners) {
            listeners.put(display, listener);
            active.remove(display);
        }
        new Thread() {
            public void run() {
                while (display.getCurrent() == null) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                changed(display, true);
            }
        }.start();
    }

    /** The foreground is always there to take, so this never throws. */
    public static void setCurrent(Display display, Displayable displayable, String message) throws ForegroundUnavailableException {
        setCurrentNoWaitForForeground(display, displayable);
    }

    /** A null Displayable sends the MIDlet to the background. */
    public static void setCurrentNoWaitForForeground(Display display, Displayable displayable) {
        display.setCurrent(displayable);
        changed(display, displayable != null);
    }

    /** In the foreground: last set so through this class, else showing a Displayable. */
    public static boolean isDisplayActive(Display display) {
        Object state;
        synchronized (listeners) {
            state = active.get(display);
        }
        return state == null ? display.getCurrent() != null : state == Boolean.TRUE;
    }

    private static void changed(Display display, boolean foreground) {
        DisplayStateListener listener;
        synchronized (listeners) {
            if (active.get(display) == (foreground ? Boolean.TRUE : Boolean.FALSE)) {
                return;
            }
            active.put(display, foreground ? Boolean.TRUE : Boolean.FALSE);
            listener = (DisplayStateListener) listeners.get(display);
        }
        if (listener == null) {
            return;
        }
        if (foreground) {
            listener.displayActive(display);
        } else {
            listener.displayInactive(display);
        }
    }
}
