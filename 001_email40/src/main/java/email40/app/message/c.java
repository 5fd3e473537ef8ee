/*
 * Controls screen navigation: it keeps a stack of HistoryEntry records, builds screens through a d
 * factory and routes Envelope events. The public navigation methods wrap their arguments in an
 * Envelope and pass it to the subclass's deliverEvent. handleEvent acts on the type: 1 goes back
 * (to a given screen id when positive), 2 pushes a screen, 3 opens a screen over a suspended one,
 * 4 closes it, and other types go to a listener or the current screen. Each step runs between
 * beginNavigation and endNavigation, which share static state: pendingEntry, entryHandled,
 * reorderStack and the deferral flag.
 */
package email40.app.message;

import email40.app.log2.Log;
import email40.app.registry.ServiceRegistry;

import java.util.Hashtable;
import java.util.Stack;

public abstract class c
{
    /**
     * Screen last made current; activate destroys the one it replaces, and clearState destroys
     * this one.
     */
    private Screen currentScreen;
    /**
     * Screen covered by one from enterScreen; only one is held at a time, and enterScreen throws
     * if one already is.
     */
    private Screen suspendedScreen;
    /**
     * Null until initialize and set back to null by clearState, so initialize must run before
     * navigating and again after reset or dispose.
     */
    private Stack history = null;
    private boolean animated;
    private d screenFactory;
    /**
     * listenerIds maps a uuid to an Integer id, and listenersById maps that id to the listener;
     * registerListener and unregisterListener keep the two in step.
     */
    private Hashtable listenersById = new Hashtable();
    private Hashtable listenerIds = new Hashtable();
    /**
     * Ids only increase and are never reused, even after unregistering.
     */
    private int nextListenerId = 0;

    /**
     * These are static, so every instance and every nested begin/end pair shares them; an inner
     * beginNavigation clears the outer call's pendingEntry and deferral.
     */
    private static boolean busy = false;
    private static HistoryEntry pendingEntry = null;
    private static boolean transitionsDeferred = false;
    private static boolean entryHandled = false;
    private static Stack reorderStack = null;
    
    /**
     * Class objects loaded by name on first use and then cached for registry lookups.
     */
    private static Class controllerClass;
    private static Class applicationClass;
    private static Class screenFactoryClass;

    protected c()
    {
    }

    public static c getInstance()
    {
        // Returns null when no controller is registered, and activate then returns null without
        // changing the current screen.
        return (c) ServiceRegistry.getService(controllerClass == null ? (controllerClass = loadClass("email40.app.message.c")) : controllerClass);
    }

    public void initialize(boolean animated, d screenFactory)
    {
        // Each call starts an empty history; a null factory keeps the one already set, though
        // clearState will have dropped it.
        history = new Stack();

        this.animated = animated;
        if (screenFactory != null) {
            this.screenFactory = screenFactory;
        }
    }

    public void dispose()
    {
        // Destroys the current screen and drops the history and factory before emptying the
        // listener tables; reset does the same but keeps the listeners.
        clearState();
        if (listenersById != null) {
            listenersById.clear();
            listenersById = null;
        }
        if (listenerIds != null) {
            listenerIds.clear();
            listenerIds = null;
        }
    }

    public final void reset()
    {
        clearState();
    }

    public final void clearHistory()
    {
        // Empties the entries only; the current and suspended screens stay as they are.
        if (history != null) {
            history.removeAllElements();
        }
    }

    private void clearState()
    {
        if (currentScreen != null) {
            currentScreen.destroy();
        }
        currentScreen = null;

        if (history != null) {
            history.removeAllElements();
            history = null;
        }

        screenFactory = null;
    }

    public final void navigateWithParams(int screenId, IntMap params)
    {
        // Clears pendingEntry and any deferral before the event is handed on.
        beginNavigation();
        deliverEvent(Envelope.ofKindAndListener(screenId, params));
    }

    public final void goBack()
    {
        navigateTo(0);
    }

    public final void navigateTo(int nextScreenId)
    {
        beginNavigation();
        deliverEvent(Envelope.ofKind(nextScreenId));
    }

    protected abstract void deliverEvent(Envelope body);

    public final void postEvent(Envelope body)
    {
        // Hands the envelope on without the beginNavigation reset that the navigation methods do.
        deliverEvent(body);
    }

    protected final void handleEvent(Envelope msg)
    {
        // A null envelope is ignored.
        if (msg != null) {
            switch (msg.type) {
                case 1:

                int screenId = msg.intValue;

                // Example: history A(1), B(2), C(3) with C on top and target 1. C is popped into
                // reorderStack, the loop pops B and stops at A, and screen 1 is rebuilt from A's
                // params with C's as start params. endNavigation pushes B and then C back, giving
                // A, B, C; if deferTransitions runs in between, only A remains.
                if (screenId > 0) {

                    HistoryEntry peek = null;
                    HistoryEntry prev = null;

                    beginNavigation();
                    // Replaces the shared static reorderStack; every endNavigation empties it and
                    // sets it to null.
                    reorderStack = new Stack();
                    try {
                        // A pinned top stays on the stack and is not recorded in reorderStack.
                        // Unwound entries collect there: endNavigation pushes them back in their
                        // original order, or discards them if deferTransitions was called in
                        // between.
                        if (history.size() > 0) {
                            peek = (HistoryEntry) history.peek();
                            if (peek != null && !peek.pinned) {
                                history.pop();
                                if (history.size() > 0) {
                                    prev = (HistoryEntry) history.peek();
                                }
                                reorderStack.push(peek);
                            }
                        }

                        // unwind the history down to the requested screen, stopping at a pinned entry
                        while (history.size() > 0 && prev != null && prev.screenId != screenId && prev != null && !prev.pinned) {
                            history.pop();
                            reorderStack.push(prev);
                            if (history.size() > 0) {
                                prev = (HistoryEntry) history.peek();
                            } else {
                                prev = null;
                            }
                        }

                        // Target found: its screen is rebuilt and activated, while its entry stays
                        // on the stack and is not recorded again.
                        if (prev != null && prev.screenId == screenId) {
                            Screen oldScreen = findScreen(prev.screenId, prev.params, peek.params);
                            activate(oldScreen, animated, false);
                        } else if (prev != null && prev.screenId != screenId) {
                            pushScreen(screenId, null);
                        } else {

                            // backstack is empty => this should happen in very rare case
                            Log.getInstance().warn("Controller reach empty stack when " + "navigating previous! This should happens in very " + "rare cases.");
                            // Nothing below the top matched: the target is built with the old
                            // top's params as start params, and its entry is left in pendingEntry,
                            // which endNavigation records only if entryHandled is set.
                            IntMap activeParam = peek != null ? peek.params : null;
                            IntMap newIntentParam = null;

                            Screen newScreen = findScreen(screenId, newIntentParam, activeParam);
                            IntMap newParam = newScreen.getParams();
                            HistoryEntry historyEntry = new HistoryEntry();
                            historyEntry.screenId = newScreen.getScreenId();
                            historyEntry.params = newParam;
                            historyEntry.pinned = newScreen.pinned;
                            pendingEntry = historyEntry;
                            activate(newScreen, animated, false);
                        }
                    } finally {
                        endNavigation();
                    }

                    break;
                }

                // we constantly peek the top of the stack and jump to previous screen
                beginNavigation();
                // The entry being returned to is already on the stack, so endNavigation must not
                // push it again.
                entryHandled = false;
                try {

                    HistoryEntry peek;
                    // Needs at least two entries so that one remains after the pop; a pinned top
                    // is kept and pendingEntry stays null, so nothing changes.
                    if (history.size() > 1) {
                        peek = (HistoryEntry) history.peek();
                        if (peek != null && !peek.pinned) {
                            history.pop();
                            pendingEntry = (HistoryEntry) history.peek();
                        }

                        if (pendingEntry != null) {

                            // The previous screen is rebuilt, with the closed entry's params as
                            // its start params.
                            Screen oldScreen = findScreen(pendingEntry.screenId, pendingEntry.params, peek.params);
                            activate(oldScreen, animated, false);
                        }
                    } else {

                        // no previous screen, hand over to the application
                        email40.app.contacts.ContactObserver app;
                        // With one entry or none, the application service found in the registry is
                        // notified instead.
                        app = (email40.app.contacts.ContactObserver) ServiceRegistry.getService(applicationClass == null ? (applicationClass = loadClass("email40.app.contacts.ContactObserver")) : applicationClass);
                        app.onChanged();
                    }
                } finally {
                    endNavigation();
                }
                break;

                case 2:
                // For this type the listener field carries the IntMap of screen params.
                pushScreen(msg.intValue, msg.listener);
                break;

                case 3:

                // open a screen on top of the current one, which stays suspended
                screenId = msg.intValue;
                IntMap params = msg.listener;
                HistoryEntry topEntry;
                HistoryEntry newEntry;
                Screen newScreen;
                beginNavigation();
                try {
                    if (history.size() > 0 && currentScreen != null) {
                        topEntry = (HistoryEntry) history.peek();
                    }
                    newScreen = findScreen(screenId, params, null);
                    if (newScreen != null) {

                        // The covered screen runs createBounds before the new one is entered; the
                        // entry is pushed here at once instead of through pendingEntry, so
                        // endNavigation neither records nor rebuilds anything.
                        if (history.size() > 0 && currentScreen != null) {
                            topEntry = (HistoryEntry) history.peek();
                            currentScreen.createBounds();
                        }

                        newEntry = new HistoryEntry();
                        newEntry.params = params;
                        newEntry.screenId = newScreen.getScreenId();
                        newEntry.pinned = newScreen.pinned;
                        history.push(newEntry);
                        enterScreen(newScreen);
                    }
                } finally {
                    endNavigation();
                }
                break;

                case 4:
                HistoryEntry previous = null;
                beginNavigation();
                try {
                    // Only a non-pinned top with at least one entry below it is closed;
                    // restoreScreen throws IllegalStateException if the suspended screen's id
                    // differs from the new top, and the finally block still runs endNavigation.
                    if (history.size() > 1) {

                        HistoryEntry peek = (HistoryEntry) history.peek();
                        if (peek != null && !peek.pinned) {
                            history.pop();
                            previous = (HistoryEntry) history.peek();
                        }

                        if (previous != null) {

                            // return to the screen that was suspended by the one just removed
                            restoreScreen();
                        }
                    }
                } finally {
                    endNavigation();
                }
                break;

                default:

                // try the listener registered for this envelope first
                boolean dispatched = false;
                // A non-negative mode is read as an id from registerListener; -1, which
                // getListenerId returns for unknown uuids, skips the lookup.
                if (msg.mode >= 0) {

                    int listenerId = msg.mode;
                    EventListener listener = null;
                    // Integer keys compare by value, so a fresh Integer finds the stored entry.
                    if (listenersById.containsKey(new Integer(listenerId))) {
                        listener = (EventListener) listenersById.get(new Integer(listenerId));
                    }

                    if (listener != null) {
                        listener.dispatch(msg);
                        dispatched = true;
                    }
                }

                // The current screen gets the envelope only when no listener took it; with no
                // current screen the envelope is dropped.
                if (!dispatched) {

                    Screen scr = currentScreen;
                    if (!dispatched && scr != null) {

                        // sending back to the current screen only
                        scr.handleMessage(msg);
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds the screen, lets the current one run createBounds, and activates the new one with
     * refresh set. The entry goes into pendingEntry, so endNavigation pushes it and then rebuilds
     * the top screen; if findScreen returns null, nothing is recorded or shown.
     */
    private void pushScreen(int screenId, IntMap params)
    {
        beginNavigation();
        // entryHandled decides whether endNavigation records pendingEntry. Both paths push it
        // only when the flag is set.
        entryHandled = true;
        try {
            HistoryEntry topEntry;
            HistoryEntry newEntry;
            Screen newScreen;
            if (history.size() > 0 && currentScreen != null) {
                topEntry = (HistoryEntry) history.peek();
            }
            newScreen = findScreen(screenId, params, null);
            if (newScreen != null) {

                if (history.size() > 0 && currentScreen != null) {
                    topEntry = (HistoryEntry) history.peek();
                    currentScreen.createBounds();
                }

                newEntry = new HistoryEntry();
                newEntry.params = params;
                newEntry.screenId = newScreen.getScreenId();
                newEntry.pinned = newScreen.pinned;
                // skipHistory is checked only on endNavigation's deferred path; the normal path
                // records the entry regardless.
                newEntry.skipHistory = false;
                pendingEntry = newEntry;
                activate(newScreen, animated, true);
            }
        } finally {
            endNavigation();
        }
    }

    /**
     * creates the Screen for the given id, return the new screen
     */
    private Screen findScreen(int screenId, IntMap params, IntMap startParams)
    {
        Screen screen = null;
        d screenFactory;
        // A factory registered in ServiceRegistry takes precedence over the one given to
        // initialize; with neither, or for id 0, the result is null.
        if ((screenFactory = (d) ServiceRegistry.getService(screenFactoryClass == null ? (screenFactoryClass = loadClass("email40.app.message.d")) : screenFactoryClass)) == null) {
            screenFactory = this.screenFactory;
        }
        if (screenFactory != null && screenId != 0) {
            screen = screenFactory.createScreen(screenId, params, startParams);
        }

        return screen;
    }

    /**
     * activate a Screen on top of stack, return the current screen
     */
    private Screen activate(Screen newScreen, boolean animated, boolean refreshNeeded)
    {
        // currentScreen is set before setActive, so the screen is already current during that
        // call; any exception leads to navigateTo(0), and the previous screen is destroyed
        // afterwards unless it is the same object.
        Screen previousScreen = currentScreen;
        if (newScreen != null && getInstance() != null) {
            try {

                // this is the new current screen
                currentScreen = newScreen;

                // Without animation the screen gets transition 1 and an extra envelope goes out
                // through deliverEvent; with animation it gets transition 0 and nothing is sent
                // here.
                if (!animated) {

                    currentScreen.setActive(1, refreshNeeded);
                    Envelope msg = Envelope.ofValueWithMode(-1, 6, 0, null);
                    this.deliverEvent(msg);
                } else {
                    currentScreen.setActive(0, refreshNeeded);
                }
            } catch (Exception e) {
                if (currentScreen != null) {
                    this.navigateTo(0);
                }
            }
            if (previousScreen != null && previousScreen != currentScreen) {
                previousScreen.destroy();
            }

            return currentScreen;
        }
        return null;
    }

    /**
     * Enter a screen on top of other screens.
     */
    private Screen enterScreen(Screen newScreen)
    {
        // Only one overlay level is allowed: a second enterScreen before restoreScreen throws.
        if (suspendedScreen != null) {
            throw new IllegalStateException();
        }
        // keep the covered screen so it can be restored later
        suspendedScreen = currentScreen;
        if (newScreen != null && getInstance() != null) {
            try {

                // this is the new current screen
                newScreen.setActive(1, true);
                currentScreen = newScreen;
            } catch (Exception e) {
                if (currentScreen != null) {
                    this.navigateTo(0);
                }
            }
            return currentScreen;
        }
        return null;
    }

    /**
     * Restore backward a suspended screen.
     */
    private Screen restoreScreen()
    {

        // Preconditions: a suspended screen exists and its id matches the history top, which case
        // 4 has just exposed by popping the overlay's entry.
        if (suspendedScreen == null) {
            throw new IllegalStateException();
        }

        HistoryEntry topEntry;
        topEntry = (HistoryEntry) history.peek();

        if (suspendedScreen.getScreenId() != topEntry.screenId) {
            throw new IllegalStateException();
        }

        Screen newScreen = suspendedScreen;
        // Cleared here, so enterScreen can be used again afterwards.
        suspendedScreen = null;

        if (newScreen != null && getInstance() != null) {
            Screen overlayScreen = currentScreen;
            try {

                // this is the new current screen
                currentScreen = newScreen;
            } catch (Exception e) {
                if (currentScreen != null) {
                    this.navigateTo(0);
                }
            }
            // the overlay screen being closed is released once the suspended one is current again
            if (overlayScreen != null && overlayScreen != currentScreen) {
                overlayScreen.destroy();
            }
            return currentScreen;
        }
        return null;
    }

    /**
     * Re-registering a uuid drops its old id and issues a new one: registering x, y and then x
     * again returns 0, 1 and 2, and id 0 no longer dispatches.
     */
    public final int registerListener(String uuid, EventListener listener)
    {
        if (listenerIds.containsKey(uuid)) {
            Integer cid = (Integer) listenerIds.get(uuid);
            listenersById.remove(cid);
            listenerIds.remove(uuid);
        }
        int id = nextListenerId++;
        listenerIds.put(uuid, new Integer(id));
        listenersById.put(new Integer(id), listener);
        return id;
    }

    public final void unregisterListener(String uuid)
    {
        if (listenerIds.containsKey(uuid)) {
            Integer cid = (Integer) listenerIds.get(uuid);
            listenersById.remove(cid);
            listenerIds.remove(uuid);
        }
    }

    public final int getListenerId(String uuid)
    {
        if (listenerIds.containsKey(uuid)) {
            return ((Integer) listenerIds.get(uuid)).intValue();
        }
        // An unknown uuid gives -1, which handleEvent's default branch never looks up.
        return -1;
    }

    private void beginNavigation()
    {
        // Marks navigation as running and clears pendingEntry and the deferral flag; each caller
        // sets entryHandled itself.
        busy = true;
        pendingEntry = null;
        transitionsDeferred = false;
    }

    private void endNavigation()
    {
        // Deferred path: records pendingEntry only when entryHandled is set and skipHistory is
        // not, and discards reorderStack without restoring it. Normal path: records pendingEntry
        // when entryHandled is set, rebuilds the top screen in a nested begin/end pair with
        // entryHandled cleared so that pair records nothing, then pushes the unwound entries back.
        busy = false;
        if (transitionsDeferred) {
            if (pendingEntry != null) {
                if (entryHandled && !pendingEntry.skipHistory) {
                    history.push(pendingEntry);
                }
                pendingEntry = null;
            }
            if (reorderStack != null) {
                reorderStack.removeAllElements();
                reorderStack = null;
            }
            transitionsDeferred = false;
            return;
        } else {
            if (pendingEntry != null) {
                if (entryHandled) {
                    history.push(pendingEntry);
                }
                pendingEntry = null;
                if (history != null) {

                    HistoryEntry peek;
                    // activate the screen now on top of the history
                    beginNavigation();
                    entryHandled = false;
                    pendingEntry = null;
                    try {
                        if (history.size() > 0) {
                            peek = (HistoryEntry) history.peek();
                            if (peek != null) {
                                Screen oldScreen = findScreen(peek.screenId, peek.params, null);
                                activate(oldScreen, animated, false);
                            }
                        }
                    } finally {
                        endNavigation();
                    }
                }
            }
            if (reorderStack != null) {
                while (reorderStack.size() > 0) {
                    history.push(reorderStack.pop());
                }
                reorderStack.removeAllElements();
                reorderStack = null;
            }
        }
    }

    public static boolean isNavigating()
    {
        // True from beginNavigation until the start of the next endNavigation; because it is
        // static, it covers any instance.
        return busy;
    }

    public static void deferTransitions()
    {
        // Takes effect only when called after beginNavigation, which clears the flag, and before
        // the matching endNavigation.
        transitionsDeferred = true;
    }

    public String toString()
    {
        return super.toString();
    }
    
    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class becomes NoClassDefFoundError, an unchecked error, so the lazy
            // lookups above need no throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
