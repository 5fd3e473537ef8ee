/*
 * Envelopes passed to deliverEvent from any thread are appended to a queue in order. Each one also
 * asks the display to call run, which takes one envelope off the front and passes it to
 * handleEvent on the event thread. The queue is the only state shared between threads, and its own
 * lock guards it.
 */
package email40.app.controller;

import email40.app.contacts.AppPropertyProvider;
import email40.app.message.Envelope;
import email40.app.message.NavigationController;
import email40.app.registry.ServiceRegistry;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The registered navigation controller: envelopes are queued and handled one at a time on the
 * display's event thread.
 */
public final class ControllerInterface extends NavigationController implements Runnable
{
    private final Vector queue = new Vector();

    public ControllerInterface()
    {
    }

    protected void deliverEvent(Envelope body)
    {
        synchronized (queue) {
            queue.addElement(body);
        }
        // The MIDlet is looked up in the registry under the property-provider interface, and one
        // serial call is requested per envelope, so each run removes one.
        Display.getDisplay((MIDlet) ServiceRegistry.getService(AppPropertyProvider.class)).callSerially(this);
    }

    public void run()
    {
        Envelope next;
        synchronized (queue) {
            if (queue.size() == 0) {
                return;
            }
            next = (Envelope) queue.elementAt(0);
            queue.removeElementAt(0);
        }
        // handleEvent runs outside the lock, so other threads can queue envelopes while one is
        // being handled.
        handleEvent(next);
    }
}
