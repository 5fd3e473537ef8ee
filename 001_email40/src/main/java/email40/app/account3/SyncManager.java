/*
 * Single shared holder of the account, folder and attachment stores plus network flags. initialize
 * must run before the getters return stores; shutdown flushes them in a fixed order and nulls
 * them, so getters then return null and a second shutdown does nothing.
 */
package email40.app.account3;

import email40.app.util.BaseHandler;
import java.util.Vector;

public final class SyncManager {
    public int 				connectedState 		= 1;
    public int 				metered 			= 0;
    public Object 			lock				= new Object();
    
    public Vector 			pending 			= new Vector();
    private static SyncManager instance    		= new SyncManager();
    private AccountManager   store             	= null;
    private String        	accountName        	= null;
    private String        	serverName         	= "";
    private FolderManager	indexStore			= null;
    private AttachmentCache syncState			= null;
    
    public static SyncManager getInstance() {
        return instance;
    }
    
    /**
     * If refresh throws, the partly loaded manager is replaced by a new AccountManager that is not
     * refreshed, and startup still returns true.
     */
    public final boolean initialize() {
        store = new AccountManager();
        if (store == null)
            return false;
        
        try {
        	store.refresh();
        } catch (Exception e) {
            store = new AccountManager();
        }

        indexStore = new FolderManager();
        syncState = new AttachmentCache();
        return true;
    }
    
    public final boolean refreshNetworkState() {
        // connectedState becomes 1 when BaseHandler reports hidden and 0 otherwise; metered
        // becomes 1 when it reports closed. Always returns true.
        connectedState = BaseHandler.getInstance().isHidden() ? 1 : 0;
        metered = BaseHandler.getInstance().isClosed() ? 1 : 0;
        return true;
    }
    
    /**
     * Releases the attachment cache, then the folder store, then saves accounts; a step is skipped
     * when its store is already null.
     */
    public final boolean shutdown() {
    	
        if (syncState != null) {
            this.syncState.reload((short) 0);
            this.syncState.reload((short) 1);
            this.syncState = null;
        }
        
        if (indexStore != null) {
            this.indexStore.syncFolder((short) 0);
            this.indexStore.syncFolder((short) 1);
            this.indexStore = null;
        }
        
        if (store != null) {
            this.store.saveAccounts(null);
            this.store = null;
        }
        
        return true;
    }
    
    
    public final AccountManager getStore() {
        return this.store;
    }
    
    public final void setAccountName(String name) {
        this.accountName = name;
    }
    
    /**
     * Read by PagedBody.getPageOffset as the store name for loading a page.
     */
    public final String getAccountName() {
        return this.accountName;
    }

    public final String getServerName() {
        return serverName;
    }

    public final void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public final FolderManager getIndexStore() {
        return indexStore;
    }

    public final AttachmentCache getSyncState() {
        return syncState;
    }
}
