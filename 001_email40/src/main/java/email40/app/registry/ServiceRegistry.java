/*
 * Process-wide registry of service objects keyed by class name, plus a table that maps names to
 * ObjectFactory descriptors. Writers lock the class and swap in an updated copy of the services
 * table, so getService reads it without locking. Both lookups can retry once when their
 * in-progress flag is set; they clear the flag for the nested call and restore it afterwards.
 */
package email40.app.registry;

import email40.app.factory.ObjectFactory;
import email40.app.log2.Log;
import email40.app.util.Listener;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ServiceRegistry
{
    /**
     * Keys are Class.getName() values, so classes with equal names share one entry.
     */
    private static Hashtable services = new Hashtable();
    private static final Hashtable serviceDescriptors = new Hashtable(8);
    private static volatile Listener primaryService = null;
    private static volatile boolean primaryInProgress = false;
    private static volatile Listener fallbackService = null;
    private static volatile boolean fallbackInProgress = false;
    
    private ServiceRegistry()
    {
    }

    public static void register(Class cls, Object obj)
    {
        synchronized (ServiceRegistry.class) {
            // A non-empty table is copied and the copy swapped in, so a reader holding the old
            // table never sees it change; the first entry goes straight into the empty table.
            if (services.size() > 0) {
                Hashtable data = copyTable(services);
                data.put(cls.getName(), obj);
                services = data;
            } else {
                services.put(cls.getName(), obj);
            }
        }
    }

    private static Hashtable copyTable(Hashtable src)
    {
        Hashtable ht = new Hashtable();
        Enumeration keys = src.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            ht.put(key, src.get(key));
        }
        return ht;
    }

    public static void unregister(Class cls)
    {
        synchronized (ServiceRegistry.class) {
            Hashtable data = copyTable(services);
            data.remove(cls.getName());
            services = data;
        }
    }

    public static Object getService(Class cls)
    {
        // Stays null for a null class, for an unknown name, or when an exception is raised, which
        // is logged instead of thrown.
        Object ret = null;
        try {
            if ((cls != null) && ((ret = services.get(cls.getName())) == null) && primaryInProgress) {
                synchronized (services) {
                    // With primaryInProgress cleared, the nested getService call cannot take this
                    // branch again, so the retry goes at most one level deep.
                    primaryInProgress = false;
                    try {
                        if (cls != null) {
                            ret = services.get(cls.getName());
                        }
                        ret = getService(cls);
                    } finally {
                        primaryInProgress = true;
                    }
                }
            }
        } catch (Exception e) {
            Log.getInstance().warn("SyncServiceRegistry.getService() - " + e);
        }
        return ret;
    }

    public static void registerDescriptors(ObjectFactory of)
    {
        String names[] = of.getNames();
        synchronized (serviceDescriptors) {
            // A later factory replaces an earlier one for any name both list.
            for (int i = 0; i < names.length; i++) {
                serviceDescriptors.put(names[i], of);
            }
        }
    }

    public static ObjectFactory findDescriptor(String className)
    {
        Object ret = null;

        if (className != null) {
            synchronized (serviceDescriptors) {
                // The same one-level retry as in getService, here under the descriptor table's
                // lock, which the nested call can take again because Java locks are reentrant.
                if (((ret = serviceDescriptors.get(className)) == null) && fallbackInProgress) {
                    fallbackInProgress = false;
                    try {
                        ret = findDescriptor(className);
                    } finally {
                        fallbackInProgress = true;
                    }
                }
            }
        }

        return (ObjectFactory) ret;
    }
}
