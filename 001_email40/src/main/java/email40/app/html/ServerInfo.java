/*
 * Keeps one process-wide server name, loaded from the mail store when the single instance is built
 * and written back by sendInfo. Loading tries the legacy store first and then the index store, and
 * the name becomes the empty string when both fail. Loading and saving hold the private lock, and
 * readServerName takes it again inside isReachable; Java monitors are reentrant, so this nesting
 * does not block.
 */
package email40.app.html;

import java.io.IOException;

import email40.app.account3.DataReader;
import email40.app.account3.MailStore;
import email40.app.account3.ObjectWriter;
import email40.app.account3.StoreHandle;

public final class ServerInfo
{
    /**
     * Guards serverName during loads and saves; getServerName and setServerName do not take it.
     */
    private Object lock = new Object();
    private static ServerInfo instance = new ServerInfo();
    private String serverName;
    
    static {
        (new String[1])[0] = "CcsServerInfo2012";
    }
    
    /**
     * A successful load has already set serverName, so only a failed load needs the empty default.
     */
    private ServerInfo() {
        if (!this.isReachable()) {
            this.serverName = "";
        }
    }
    
    public static ServerInfo getInstance() {
        return ServerInfo.instance;
    }
    
    /**
     * Returns false when the options writer is null or any step throws, and true otherwise; the
     * legacy handle is closed in every case, and close failures are ignored.
     */
    public final boolean sendInfo() {
        final boolean b = true;
        ObjectWriter openWriter = null;
        StoreHandle storeHandle = null;
        try {
            storeHandle = MailStore.getInstance().openLegacy();
            storeHandle.equalsHandle(MailStore.getInstance().openIndex());
            if ((openWriter = storeHandle.openOptions()) == null) {
                return false;
            }
            try {
                synchronized (this.lock) {
                    openWriter.writeObject(this.serverName);
                }
            }
            catch (IOException ex) {
                return false;
            }
        }
        catch (Exception ex2) {
            return false;
        }
        finally {
            if (storeHandle != null) {
                try {
                    storeHandle.close();
                }
                catch (Exception ex3) {}
            }
        }
        return b;
    }
    
    /**
     * Returns true when the legacy store yields a name, or failing that the index store does; it
     * returns false if the index read reports nothing or throws an Exception, and rethrows any
     * other Throwable after closing the index handle.
     */
    public final boolean isReachable() {
        StoreHandle storeHandle = null;
        int n = 0;
        boolean b2 = true;
        synchronized (this.lock) {
            boolean read;
            try {
                storeHandle = MailStore.getInstance().openLegacy();
                read = this.readServerName(storeHandle);
            }
            catch (Exception ex) {
                read = false;
            }
            // A false result and an exception are handled alike: the legacy handle is closed and
            // synced before the fallback is tried.
            if (!read) {
                if (storeHandle != null) {
                    try {
                        storeHandle.close();
                        storeHandle.sync();
                    }
                    catch (Exception ex2) {}
                }
                // fall back to the index store
                StoreHandle storeHandle2 = null;
                try {
                    storeHandle2 = MailStore.getInstance().openIndex();
                    if (this.readServerName(storeHandle2)) {
                        n = 1;
                    }
                }
                catch (Exception ex3) {
                    if (storeHandle2 != null) {
                        try {
                            storeHandle2.close();
                        }
                        catch (Exception ex4) {}
                        storeHandle2.sync();
                    }
                    return false;
                }
                catch (Throwable ex5) {
                    if (storeHandle2 != null) {
                        try {
                            storeHandle2.close();
                        }
                        catch (Exception ex6) {}
                        storeHandle2.sync();
                    }
                    throw ex5;
                }
                try {
                    storeHandle2.close();
                }
                catch (Exception ex7) {}
                storeHandle2.sync();
                // n stays 0 when readServerName returned false, for example when the index store
                // gives no reader.
                if (n == 0) {
                    b2 = false;
                }
            }
        }
        return b2;
    }
    
    public final String getServerName() {
        return this.serverName;
    }
    
    public final void setServerName(final String serverName) {
        this.serverName = serverName;
    }
    
    /**
     * Returns false without reading when the handle or its reader is null; otherwise it stores the
     * string read and returns true. Reader and handle are closed even when readString throws, and
     * the IOException then reaches the caller.
     */
    private boolean readServerName(final StoreHandle storeHandle) throws IOException {
        final DataReader reader = (storeHandle != null) ? storeHandle.openReader() : null;
        if (reader == null) {
            return false;
        }
        try {
            synchronized (this.lock) {
                this.serverName = reader.readString();
            }
        }
        finally {
            if (reader != null) {
                reader.close();
            }
            if (storeHandle != null) {
                storeHandle.close();
            }
        }
        return true;
    }
}
