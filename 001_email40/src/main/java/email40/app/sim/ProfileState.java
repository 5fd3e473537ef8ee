/*
 * Tracks state reported by up to five DiscoveryClient connections through one shared handler, and
 * turns changes in that state into events posted via NavigationController. create builds the
 * single instance. onStart connects each present client and then calls requestStop on each
 * connected one; every public getter runs it first through refresh. handleUpdate reads the
 * attributes picked by a bit mask, caches them in value/known field pairs, and posts events when
 * the hidden, closed, status or data values change. Getters return a cached value, fetch it when
 * the client is ready, or poll once through waitFor before fetching.
 */
package email40.app.sim;

import email40.app.account3.MailStore;
import email40.app.event.DiscoveryClient;
import email40.app.message.Envelope;
import email40.app.message.NavigationController;
import email40.app.registry.ServiceRegistry;
import email40.app.util.BaseHandler;
import email40.app.util.Callback;
import email40.app.util.StringUtils;

public final class ProfileState extends BaseHandler
{
    /**
     * Private, so instances come only from create; any client may be null, and every getter then
     * skips that client and returns its default.
     */
    private ProfileState(DiscoveryClient mainHandler, DiscoveryClient netHandler, DiscoveryClient smsHandler, DiscoveryClient callHandler, DiscoveryClient dataHandler)
    {
        this.mainHandler = mainHandler;
        this.netHandler = netHandler;
        this.smsHandler = smsHandler;
        this.callHandler = callHandler;
        this.dataHandler = dataHandler;
    }

    /**
     * Synchronized so two first calls cannot both build an instance; once BaseHandler.instance is
     * set, later calls ignore their arguments and return the stored object.
     */
    public synchronized static BaseHandler create(DiscoveryClient mainHandler, DiscoveryClient netHandler, DiscoveryClient smsHandler, DiscoveryClient callHandler, DiscoveryClient dataHandler, Callback timer)
    {
        if(BaseHandler.instance == null)
            BaseHandler.instance = new ProfileState(mainHandler, netHandler, smsHandler, callHandler, dataHandler);
        return BaseHandler.instance;
    }

    public final void onStart()
    {
        try
        {
            // Every getter calls this through refresh, so holding lock keeps overlapping calls
            // from connecting or stopping the same client twice at once.
            synchronized(lock)
            {
                NavigationController controller;
                // A missing controller becomes an exception; when the call came from refresh, that
                // exception leads to onStop disconnecting all clients.
                if((controller = NavigationController.getInstance()) == null)
                    throw new Exception((new StringBuffer()).append("Controller.getInstance(): ").append(controller).toString());
                // Registers only when the controller reports -1 for this id, so repeated onStart
                // calls do not add duplicate registrations.
                if(controller.getListenerId("DS_LOGIC_ID") == -1)
                    controller.registerListener("DS_LOGIC_ID", this);
                // Each client gets this handler as its listener; a null client is skipped, so a
                // handler built with fewer clients still starts.
                if(mainHandler != null && !mainHandler.isConnected())
                    mainHandler.connect(this);
                if(netHandler != null && !netHandler.isConnected())
                    netHandler.connect(this);
                if(smsHandler != null && !smsHandler.isConnected())
                    smsHandler.connect(this);
                if(callHandler != null && !callHandler.isConnected())
                    callHandler.connect(this);
                if(dataHandler != null && !dataHandler.isConnected())
                    dataHandler.connect(this);
                // These checks run after all the connect calls, so a client connected just above
                // also gets requestStop in the same pass.
                if(mainHandler != null && mainHandler.isConnected())
                    mainHandler.requestStop();
                if(netHandler != null && netHandler.isConnected())
                    netHandler.requestStop();
                if(smsHandler != null && smsHandler.isConnected())
                    smsHandler.requestStop();
                if(callHandler != null && callHandler.isConnected())
                    callHandler.requestStop();
                if(dataHandler != null && dataHandler.isConnected())
                    dataHandler.requestStop();
            }
        }
        catch(Throwable thrown)
        {
            // rethrow lets a checked Throwable leave this method unchanged, without a throws
            // clause or a wrapper.
            throw rethrow(thrown);
        }
    }

    /**
     * Called from refresh when onStart fails; only clients that report being connected are
     * disconnected, and no lock is held here.
     */
    public final void onStop()
    {
        if(mainHandler != null && mainHandler.isConnected())
            mainHandler.disconnect(true);
        if(netHandler != null && netHandler.isConnected())
            netHandler.disconnect(true);
        if(smsHandler != null && smsHandler.isConnected())
            smsHandler.disconnect(true);
        if(callHandler != null && callHandler.isConnected())
            callHandler.disconnect(true);
        if(dataHandler != null && dataHandler.isConnected())
            dataHandler.disconnect(true);
    }

    /**
     * The mask from the caller is passed on unchanged, so several properties can be refreshed in
     * one call.
     */
    public final void onIndexChanged(int properties)
    {
        handleUpdate(properties);
    }

    /**
     * Each mask bit selects the attribute with the same number on one client: 0x40 on netHandler;
     * 1, 2, 4, 8, 16 and 32 on mainHandler; 0x100 on smsHandler; 0x80 on callHandler; 0x400 or
     * 0x1000 on dataHandler. A null attribute leaves the cached value and its known flag
     * untouched.
     */
    private void handleUpdate(int properties)
    {
        boolean forced = false;
        if(netHandler != null)
        {
            Object editableObj;
            if((properties & 0x40) != 0 && (editableObj = netHandler.getAttribute(64)) != null)
            {
                editableKnown = true;
                editable = ((Boolean)editableObj).booleanValue();
            }
            Object forcedObj;
            // Attribute 0x4000 is read on every call, whatever the mask, and when it is true it
            // forces hidden to true below; it stays false when netHandler is null or the attribute
            // is null.
            if((forcedObj = netHandler.getAttribute(0x4000)) != null)
                forced = ((Boolean)forcedObj).booleanValue();
        }
        if(mainHandler != null)
        {
            Object signalObj;
            if((properties & 1) != 0 && (signalObj = mainHandler.getAttribute(1)) != null)
            {
                signalKnown = true;
                // The attribute is a Byte, so the level is signed and can be negative.
                signalLevel = ((Byte)signalObj).byteValue();
            }
            Object hiddenObj;
            if((properties & 4) != 0 && (hiddenObj = mainHandler.getAttribute(4)) != null)
            {
                hiddenKnown = true;
                boolean wasHidden = hidden;
                // Example: forced false, a level of 7 and isReadOnly() false make hidden true; a
                // level of 11 makes it false. isReadOnly runs refresh and can call handleUpdate(8)
                // again before this assignment finishes.
                hidden = forced || ((Byte)hiddenObj).byteValue() <= 10 && !isReadOnly();
                if(hidden != wasHidden)
                {
                    // Events fire only on a change, so the first known value posts an event only
                    // if it differs from the initial false.
                    int eventId = hidden ? 438 : 439;
                    // The observer class is loaded once and cached in a static field; the
                    // observer's display name is turned into a listener id, so the envelope goes
                    // to that listener.
                    email40.app.contacts.ContactObserver observer = (email40.app.contacts.ContactObserver)ServiceRegistry.getService(observerClass == null ? (observerClass = loadClass("email40.app.contacts.ContactObserver")) : observerClass);
                    Envelope envelope = Envelope.ofValueWithMode(NavigationController.getInstance().getListenerId(observer.getDisplayName()), eventId, 0, null);
                    NavigationController.getInstance().postEvent(envelope);
                }
            }
            Object flag16Obj;
            if((properties & 0x10) != 0 && (flag16Obj = mainHandler.getAttribute(16)) != null)
                ((Boolean)flag16Obj).booleanValue();
            Object readOnlyObj;
            if((properties & 8) != 0 && (readOnlyObj = mainHandler.getAttribute(8)) != null)
            {
                readOnlyKnown = true;
                readOnly = ((Boolean)readOnlyObj).booleanValue();
            }
            Object flag32Obj;
            if((properties & 0x20) != 0 && (flag32Obj = mainHandler.getAttribute(32)) != null)
                ((Boolean)flag32Obj).booleanValue();
            Object closedObj;
            if((properties & 2) != 0 && (closedObj = mainHandler.getAttribute(2)) != null)
            {
                closedKnown = true;
                boolean wasClosed = closed;
                closed = ((Boolean)closedObj).booleanValue();
                if(closed != wasClosed)
                {
                    int eventId;
                    // On a change the same event id is posted twice: first as a value-only
                    // envelope, then addressed to the observer's listener.
                    Envelope envelope = Envelope.ofValueOnly(eventId = closed ? 440 : 441);
                    NavigationController.getInstance().postEvent(envelope);
                    email40.app.contacts.ContactObserver observer = (email40.app.contacts.ContactObserver)ServiceRegistry.getService(observerClass == null ? (observerClass = loadClass("email40.app.contacts.ContactObserver")) : observerClass);
                    Envelope observerEnvelope = Envelope.ofValueWithMode(NavigationController.getInstance().getListenerId(observer.getDisplayName()), eventId, 0, null);
                    NavigationController.getInstance().postEvent(observerEnvelope);
                }
            }
        }
        // The status text is cached only when bit 0x100 is set and the attribute is present;
        // getTitle returns it from then on without asking the client again.
        if(smsHandler != null && (properties & 0x100) != 0)
        {
            Object objS;
            if((objS = smsHandler.getAttribute(256)) != null)
            {
                statusTextKnown = true;
                statusText = (String)objS;
            }
        }
        if(callHandler != null && (properties & 0x80) != 0)
        {
            Object objC;
            if((objC = callHandler.getAttribute(128)) != null)
            {
                String last = lastStatus;
                lastStatus = (String)objC;
                // The first value is stored without an event. Example: null then "A" posts
                // nothing, "A" then "B" posts 411, "B" then "B" posts nothing.
                if(last != null && !last.equals(lastStatus))
                {
                    Envelope envelope = Envelope.ofValueWithMode(index, 411, 0, null);
                    NavigationController.getInstance().postEvent(envelope);
                }
            }
        }
        // The else-if means that when both 0x400 and 0x1000 are set, only the 0x400 result is
        // handled in this call.
        if(dataHandler != null)
            if((properties & 0x400) != 0)
            {
                Object resultObj = dataHandler.getAttribute(1024);
                // Marked known even when the attribute is null, so getDescription then returns
                // null without reading the client again.
                resultTextKnown = true;
                resultText = (String)resultObj;
                Envelope envelope = Envelope.ofValueWithMode(index, 0x1ce, 0, null);
                NavigationController.getInstance().postEvent(envelope);
            } else
            if((properties & 0x1000) != 0)
            {
                Object errorObj = dataHandler.getAttribute(4096);
                int eventId = 0;
                // Example: "Cancelled" maps to 0x1d0; null or any other text such as "Timeout"
                // maps to 0x1d2.
                if("OK".equals(errorObj))
                    eventId = 0x1cf;
                else
                if("Cancelled".equals(errorObj))
                    eventId = 0x1d0;
                else
                if("NetworkError".equals(errorObj))
                    eventId = 0x1d1;
                else
                    eventId = 0x1d2;
                if(eventId != -1)
                {
                    Envelope envelope = Envelope.ofValueWithMode(index, eventId, 0, null);
                    NavigationController.getInstance().postEvent(envelope);
                }
            }
    }

    /**
     * Reports whether the signal level is at most 10, using the cache first, then a fetch when
     * mainHandler is ready, then a single wait.
     */
    public final boolean isReady()
    {
        refresh();
        // Starting at -1 makes the result true when mainHandler is null or no level could be
        // fetched.
        byte level = -1;
        boolean needFetch = false;
        if(mainHandler != null)
        {
            if(signalKnown)
                level = signalLevel;
            else
            if(mainHandler.isReady())
                needFetch = true;
            else
            if(!requested && waitFor(1) != null)
                needFetch = true;
            if(needFetch)
            {
                // waitFor's own return value is not used here; handleUpdate reads the attribute
                // again and fills the cache.
                handleUpdate(1);
                level = signalLevel;
            }
        }
        // Example: a level of 8 or any negative byte gives true, and 25 gives false.
        return level <= 10;
    }

    public final boolean isClosed()
    {
        refresh();
        // idle is set by setEnabled(false), and this makes the method report false without
        // touching any client.
        if(idle)
            return false;
        refresh();
        boolean result = false;
        boolean needFetch = false;
        String mode;
        // The mail store's folderId uses the same "unassigned" marker that SimInfo returns for
        // empty SIM properties; with that value this method reports false.
        if(StringUtils.isNotEmpty(mode = MailStore.getInstance().folderId) && mode.equals("unassigned"))
            return false;
        if(mainHandler != null)
        {
            if(closedKnown)
                result = closed;
            else
            if(mainHandler.isReady())
                needFetch = true;
            else
            if(!closedRequested && waitFor(2) != null)
                needFetch = true;
            if(needFetch)
            {
                handleUpdate(2);
                result = closed;
            }
        }
        return result;
    }

    public final boolean isEditable()
    {
        refresh();
        // Defaults to true when netHandler is null or no value could be obtained, unlike the other
        // boolean getters, which default to false.
        boolean result = true;
        boolean needFetch = false;
        if(netHandler != null)
        {
            if(editableKnown)
                result = editable;
            else
            if(netHandler.isReady())
                needFetch = true;
            else
            if(!editableRequested && waitFor(64) != null)
                needFetch = true;
            if(needFetch)
            {
                handleUpdate(64);
                result = editable;
            }
        }
        return result;
    }

    public final boolean isHidden()
    {
        refresh();
        boolean result = false;
        boolean needFetch = false;
        if(mainHandler != null)
        {
            if(hiddenKnown)
                result = hidden;
            else
            if(mainHandler.isReady())
                needFetch = true;
            else
            if(!hiddenRequested && waitFor(4) != null)
                needFetch = true;
            if(needFetch)
            {
                handleUpdate(4);
                result = hidden;
            }
        }
        // A read-only state always clears the result. Example: hidden true with read-only true
        // returns false, and hidden true with read-only false returns true.
        boolean readOnlyState = isReadOnly();
        if(result && readOnlyState)
            result = !readOnlyState;
        return result;
    }

    public final boolean isReadOnly()
    {
        refresh();
        boolean result = false;
        boolean needFetch = false;
        if(mainHandler != null)
        {
            if(readOnlyKnown)
                result = readOnly;
            else
            if(mainHandler.isReady())
                needFetch = true;
            else
            if(!readOnlyRequested && waitFor(8) != null)
                needFetch = true;
            if(needFetch)
            {
                handleUpdate(8);
                result = readOnly;
            }
        }
        return result;
    }

    public final String getTitle()
    {
        refresh();
        // Starts at null rather than the field's "", so an absent smsHandler or an unobtainable
        // value gives null.
        String text = null;
        boolean needFetch = false;
        if(smsHandler != null)
        {
            if(statusTextKnown)
                text = statusText;
            else
            if(smsHandler.isReady())
                needFetch = true;
            else
            if(!statusTextRequested && waitFor(256) != null)
                needFetch = true;
            if(needFetch)
            {
                handleUpdate(256);
                text = statusText;
            }
        }
        return text;
    }

    /**
     * Not cached: attribute 512 is read from dataHandler on every call, and null is returned when
     * dataHandler is absent.
     */
    public final Object getValue()
    {
        Object resultObj = null;
        refresh();
        Object obj;
        if(dataHandler != null && (obj = dataHandler.getAttribute(512)) != null)
            resultObj = obj;
        return resultObj;
    }

    public final String getDescription()
    {
        String result = null;
        refresh();
        Object obj;
        // Once bit 0x400 has been handled, the cached text wins; before that, attribute 1024 is
        // read directly.
        if(dataHandler != null)
            if(resultTextKnown)
                result = resultText;
            else
            if((obj = dataHandler.getAttribute(1024)) != null)
                result = (String)obj;
        return result;
    }

    /**
     * Polls the client that owns a single property number until it returns a non-null attribute or
     * the time runs out. It first sets that property's requested flag, which the getters use so
     * they wait only once.
     */
    private Object waitFor(int properties)
    {
        Object result = null;
        int time = 0;
        boolean targetMain = false;
        boolean targetSms = false;
        boolean targetNet = false;
        boolean targetCall = false;
        // Properties 16, 32 and 128 get a target client but no flag. Any other number selects no
        // client, so result stays null until the time limit.
        switch(properties)
        {
        case 1:
            requested = true;
            targetMain = true;
            break;

        case 2:
            closedRequested = true;
            targetMain = true;
            break;

        case 4:
            hiddenRequested = true;
            targetMain = true;
            break;

        case 8:
            readOnlyRequested = true;
            targetMain = true;
            break;

        case 16:
            targetMain = true;
            break;

        case 32:
            targetMain = true;
            break;

        case 64:
            editableRequested = true;
            targetNet = true;
            break;

        case 128:
            targetCall = true;
            break;

        case 256:
            statusTextRequested = true;
            targetSms = true;
            break;
        }
        try
        {
            // Poll the handler every 200 ms until a value arrives or 2.5 s have passed
            do
            {
                // Checked at the top so the loop stops right after a non-null poll, even though
                // the while condition would keep going.
                if(result != null) 
                    break;
                Thread.sleep(200L);
                // Time rises by 200 per pass and is tested against 2500, so a value that never
                // arrives costs 13 sleeps, 2600 ms in all.
                time += 200;
                if(targetMain)
                    result = mainHandler.getAttribute(properties);
                else
                if(targetSms)
                    result = smsHandler.getAttribute(properties);
                else
                if(targetNet)
                    result = netHandler.getAttribute(properties);
                else
                if(targetCall)
                    result = callHandler.getAttribute(properties);
            } while(time < 2500 || result != null);
        }
        catch(InterruptedException e)
        {
            // Restores the interrupt status for callers and clears the requested flag, so a later
            // getter call may wait again.
            Thread.currentThread().interrupt();
            switch(properties)
            {
            case 1: requested = false; break;
            case 2: closedRequested = false; break;
            case 4: hiddenRequested = false; break;
            case 8: readOnlyRequested = false; break;
            case 64: editableRequested = false; break;
            case 256: statusTextRequested = false; break;
            }
        }
        return result;
    }

    /**
     * Run at the start of every getter so clients are connected before they are queried; if
     * onStart throws an Exception, all clients are disconnected and the getter goes on with cached
     * values.
     */
    private void refresh()
    {
        try
        {
            onStart();
        }
        catch(Exception e)
        {
            try
            {
                // Failures while disconnecting are ignored, so refresh never throws an Exception
                // to the getter.
                onStop();
            }
            catch(Exception exception) { }
        }
    }

    /**
     * Disabling sets idle, which makes isClosed report false right after its first refresh.
     */
    public final void setEnabled(boolean enabled)
    {
        idle = !enabled;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, so a failed lookup surfaces as an Error and
     * is not caught by refresh's catch of Exception.
     */
    private static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * The unchecked cast to T lets any Throwable be thrown without being declared; the
     * RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable)
        throws T
    {
        throw (T)throwable;
    }

    /**
     * Most properties use three fields: the value, a known flag set once it has been read from a
     * client, and a requested flag set once waitFor has polled for it. signalLevel pairs with
     * signalKnown and requested.
     */
    private byte signalLevel;
    private boolean signalKnown;
    private boolean requested;
    private boolean closed;
    private boolean closedKnown;
    private boolean closedRequested;
    /**
     * True after setEnabled(false); only isClosed reads it.
     */
    private boolean idle;
    private boolean hidden;
    private boolean hiddenKnown;
    private boolean hiddenRequested;
    private boolean readOnly;
    private boolean readOnlyKnown;
    private boolean readOnlyRequested;
    private boolean editable;
    private boolean editableKnown;
    private boolean editableRequested;
    private String statusText;
    private boolean statusTextKnown;
    private boolean statusTextRequested;
    private String resultText;
    private boolean resultTextKnown;
    private DiscoveryClient mainHandler;
    private DiscoveryClient netHandler;
    private DiscoveryClient smsHandler;
    private DiscoveryClient callHandler;
    private DiscoveryClient dataHandler;
    /**
     * Holds the last call status seen, so handleUpdate can tell a change from the first value.
     */
    private String lastStatus;
    /**
     * Guards onStart; it is created in the initializer below, before the constructor body runs.
     */
    private Object lock;
    private static Class observerClass;

    {
        // This initializer runs before the constructor body, so the handler fields set null here
        // are then replaced by the constructor's arguments.
        signalLevel = 0;
        signalKnown = false;
        requested = false;
        closed = false;
        closedKnown = false;
        closedRequested = false;
        idle = false;
        hidden = false;
        hiddenKnown = false;
        hiddenRequested = false;
        readOnly = false;
        readOnlyKnown = false;
        readOnlyRequested = false;
        editable = false;
        editableKnown = false;
        editableRequested = false;
        statusText = "";
        statusTextKnown = false;
        statusTextRequested = false;
        resultText = "";
        resultTextKnown = false;
        mainHandler = null;
        netHandler = null;
        smsHandler = null;
        callHandler = null;
        dataHandler = null;
        lastStatus = null;
        lock = new Object();
    }
}
