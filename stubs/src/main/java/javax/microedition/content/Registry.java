// Stand-in for the phone's Content Handler API (JSR-211 javax.microedition.content): handlers and requests between applications in this VM; each application's class name is its handler ID.
package javax.microedition.content;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Registry {

    private static final Hashtable registries = new Hashtable();
    private static final Hashtable servers = new Hashtable();

    final String classname;
    private final Vector responses = new Vector();

    private Registry(String classname) {
        this.classname = classname;
    }

    public static Registry getRegistry(String classname) {
        synchronized (registries) {
            Registry registry = (Registry) registries.get(classname);
            if (registry == null) {
                registry = new Registry(classname);
                registries.put(classname, registry);
            }
            return registry;
        }
    }

    /** The application's own handler, registered under its class name on first use. */
    public static ContentHandlerServer getServer(String classname) throws ContentHandlerException {
        synchronized (servers) {
            Server server = (Server) servers.get(classname);
            if (server == null) {
                server = new Server(classname);
                servers.put(classname, server);
            }
            return server;
        }
    }

    /** Exact: the handler with this ID; else one whose ID starts with it or that it starts with. */
    public ContentHandler forID(String ID, boolean exact) {
        synchronized (servers) {
            for (Enumeration e = servers.elements(); e.hasMoreElements();) {
                Server server = (Server) e.nextElement();
                if (server.id.equals(ID) || !exact && (server.id.startsWith(ID) || ID.startsWith(server.id))) {
                    return server;
                }
            }
        }
        return null;
    }

    /** Hands the request to the handler with its ID; returns false as this application need not exit. */
    public boolean invoke(Invocation invocation) throws IOException {
        Server server = (Server) forID(invocation.getID(), true);
        if (server == null) {
            throw new ContentHandlerException("no content handler " + invocation.getID());
        }
        invocation.invoker = this;
        invocation.status = Invocation.ACTIVE;
        server.add(invocation);
        return false;
    }

    /** The next finished request that wanted a response, waiting for one if wait is true. */
    public Invocation getResponse(boolean wait) {
        return take(responses, wait);
    }

    static Invocation take(Vector queue, boolean wait) {
        synchronized (queue) {
            while (wait && queue.isEmpty()) {
                try {
                    queue.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            if (queue.isEmpty()) {
                return null;
            }
            Invocation next = (Invocation) queue.elementAt(0);
            queue.removeElementAt(0);
            return next;
        }
    }

    private static final class Server implements ContentHandlerServer {

        final String id;
        private final Vector requests = new Vector();
        private RequestListener listener;

        Server(String id) {
            this.id = id;
        }

        public String getID() {
            return id;
        }

        public String getAuthority() {
            return null;
        }

        void add(Invocation invocation) {
            synchronized (requests) {
                requests.addElement(invocation);
                requests.notifyAll();
            }
            notifyListener();
        }

        public Invocation getRequest(boolean wait) {
            return take(requests, wait);
        }

        public boolean finish(Invocation invocation, int status) {
            invocation.status = status;
            if (invocation.responseRequired && invocation.invoker != null) {
                Vector queue = invocation.invoker.responses;
                synchronized (queue) {
                    queue.addElement(invocation);
                    queue.notifyAll();
                }
            }
            return false;
        }

        /** A listener set while requests wait is told at once. */
        public void setListener(RequestListener listener) {
            this.listener = listener;
            notifyListener();
        }

        private void notifyListener() {
            RequestListener current = listener;
            if (current != null && !requests.isEmpty()) {
                current.invocationRequestNotify(this);
            }
        }
    }
}
