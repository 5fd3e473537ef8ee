package email40.app.account3;

import email40.app.cache.CacheCursor;
import email40.app.cache.SlidingCache;
import email40.app.mail.MailUtil;
import email40.app.util.StringUtils;
import java.io.IOException;
import java.util.Vector;

// Manages mail service window state
public final class FolderManager
{
    // default side
    public static short defaultSide = 0;
    
    // sorting settings
    private short sortField;
    private short sortOrder;
    private short sortMode;
    private short sortFlags;

    // cached service state
    private ServiceInfo primaryState = null;
    /**
     * getFolderState returns this for side 1 and primaryState for any other side.
     */
    private ServiceInfo secondaryState = null;

    // internal locker
    private Object lock = new Object();
        
    // defaults
    public static boolean enabled = false;
    /**
     * syncFolder writes this as the leading version int of each snapshot.
     */
    private static int defaultFlag = 1;

    
    // set sorting options
    //    field - sort field
    //    order - sort order
    //    mode - sort mode
    //    flags - sort flags
    public final void setSortOptions(short field, short order, short mode, short flags)
    {
        // Every list lookup in this class passes these four values, so later lookups use the new
        // ones.
        sortField = field;
        sortOrder = order;
        sortMode = mode;
        sortFlags = flags;
    }

    
    // get service info
    //    side - window side
    //    return - service info
    public final ServiceInfo getFolderState(short side)
    {
        // Any side other than 1, negative values included, maps to the primary state; null when
        // that side is not open.
        ServiceInfo service = primaryState;
        if (side == 1) {
            service = secondaryState;
        }
        return service;
    }
    
    
    // load service info
    //    name - service name
    //    reset - reset state flag
    //    return - service info
    private ServiceInfo loadFolderState(String name, boolean reset) throws IOException
    {
        ServiceInfo service = null;
        synchronized (lock) {
            boolean[] failed = new boolean[1];
            // open snapshot stream
            service = readFolderState(MailStore.getInstance().openNamed(name), failed);
            if (failed[0]) {
                // An unreadable snapshot is read from the backup copy that syncFolder keeps; only
                // when that fails too is the part read from the snapshot used.
                boolean[] backupFailed = new boolean[1];
                ServiceInfo backup = readFolderState(MailStore.getInstance().openLegacyNamed(name), backupFailed);
                if ((backup != null) && !backupFailed[0]) {
                    service = backup;
                }
            }
        }
        // create default state if needed
        if (service == null) {
            service = new ServiceInfo();
            // With a non-null source the side argument is not used; the folders go straight into
            // this new state.
            addDefaultFolders((short) 1, service);
        }
        return service;
    }


    // read service info from a snapshot
    //    stream - snapshot stream, closed here
    //    failed - set when reading throws
    //    return - service info, null without a snapshot
    private ServiceInfo readFolderState(StoreHandle stream, boolean[] failed)
    {
        ServiceInfo service = null;
        DataReader reader = null;
        try {                    
            if (stream != null) {
                // open reader
                reader = stream.openReader();
                if (reader != null) {
                    // skip version and read folder state
                    reader.readInt();
                    service = new ServiceInfo();
                    service.read(reader);
                }
            }
        }
        catch (Exception e) {
            failed[0] = true;
        }
        finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException e) {}
            }
            if (stream != null) {
                stream.close();
            }
        }
        return service;
    }

    
    // open service stream
    //    side - window side
    //    name - service name
    //    reset - reset state flag
    //    return - success flag
    public final boolean openFolder(short side, String name, boolean reset)
    {
        boolean success = true;
        synchronized (lock) {
            ServiceInfo service = primaryState;
            if (side == 1) {
                service = secondaryState;
            }
            // check state
            if (service != null) { 
                // same service?
                if (service.name.equals(name)) {
                    // Reopening the name already shown returns false with no sync and no reload.
                    return false;
                }
                else {
                    // sync folder
                    syncFolder(side);
                }
            }
            // Opening a name on the primary side while the secondary side holds it syncs and drops
            // the secondary, so one name is not open on both sides. Opening on side 1 has no such
            // check.
            if ((secondaryState != null) && secondaryState.name.equals(name) && (side == 0)) {
                // sync folder
                syncFolder((short) 1);
                // discard right service
                secondaryState = null;
            }
            // setup right source
            if (side == 1) {
                try {
                    secondaryState = loadFolderState(name, false);
                }
                catch (IOException e) {
                    success = false;
                }
                if (secondaryState == null) {
                    secondaryState = new ServiceInfo();
                }
                // The name comes from the argument, overriding whatever the snapshot read may have
                // set.
                secondaryState.name = name;
            }
            else {
                // load state
                try {
                    primaryState = loadFolderState(name, false);
                }
                catch (IOException e) {
                    success = false;
                }
                // set default state
                if (primaryState == null) {
                    primaryState = new ServiceInfo();
                }
                primaryState.name = name;
            }
            return success;
        }
    }

    
    // close service stream
    //    side - window side
    //    sync - skip persisting state when set
    public final void closeFolder(short side, boolean sync)
    {
        synchronized (lock) {
            ServiceInfo service;
            // get service state
            service = (side == 0) ? primaryState : secondaryState;
            // close stream?
            if (service != null) {
                // sync?
                if (!sync) {
                    // persist state
                    syncFolder(side);
                }
            }
            // clear details
            if (side == 0) {
                // The state is dropped even when nothing was persisted.
                primaryState = null;
            }
            else {
                secondaryState = null;
            }
        }
    }

    
    // get service name
    //    side - window side
    //    return - service name
    public final String getFolderName(short side)
    {
        synchronized (lock) {
            ServiceInfo service;
            // get service state
            service = getFolderState(side);
            // if valid stream 
            if (service != null) {
                return service.name;
            }
            else {
                // Empty string, not null, when the side has no state, so callers can call equals
                // on the result.
                return "";
            }
        }
    }

    
    // set primary service
    //    name - service name
    //    return - side used
    public final short setPrimaryFolder(String name)
    {
        // Opens on the primary side when it is empty or already shows this name, in which case
        // openFolder changes nothing. Otherwise the name goes to side 1, and the side used is
        // returned.
        int index = 0;
        synchronized (lock) {
            // any service?
            if ((getFolderState((short) 0) != null) && !name.equals(getFolderName((short) 0))) {
                index = 1;
            }
            // open service
            openFolder((short) index, name, false);
        }
        return (short) index;
    }
 
    
    // find service side
    //    name - service name
    //    return - side index
    public final short findFolderSide(String name)
    {
        // Returns -1 for a null or empty name or a name open on neither side. The primary side
        // wins if both hold it.
        int index = -1;
        if (StringUtils.isNotEmpty(name)) {
            if (name.equals(getFolderName((short) 0))) {
                index = 0;
            }
            else if (name.equals(getFolderName((short) 1))) {
                index = 1;
            }
        }
        return (short) index;
    }

    
    // sync service state
    //    side - window side
    //    return - success flag
    public final boolean syncFolder(short side)
    {
        boolean success = false;
        StoreHandle stream = null;
        synchronized (lock) {
            // nothing to sync without a name
            if (!StringUtils.isNotEmpty(getFolderName(side))) {
                return false;
            }
            try {
                SyncManager engine = SyncManager.getInstance();
                // open folder in the sync store
                AccountInfo stream2 = engine.getStore().findAccountByName(getFolderName(side));
                // check error
                if (stream2 == null) {
                    return false;
                }
                String name = getFolderName(side);
                stream = MailStore.getInstance().openNamed(name);
                if (stream != null) {
                    // open output
                    ObjectWriter writer = stream.openOptions();
                    if (writer != null) {
                        // write version
                        writer.writeInt(defaultFlag);
                        // Java monitors are re-entrant, so taking lock again while holding it does
                        // not block.
                        synchronized (lock) {
                            ServiceInfo service;
                            // get folder state
                            service = getFolderState(side);                     
                        
                            // write folder state
                            if (service != null) {
                                service.write(writer);
                                // True only once the state was written. An exception before that
                                // leaves false, and the entry is closed in finally either way.
                                success = true;
                            }
                            
                            String name2 = getFolderName(side);
                            StoreHandle stream3 = MailStore.getInstance().openLegacyNamed(name2);
                            stream.equalsHandle(stream3);
                        }
                    }
                }
            }
            catch (Exception e) {}
            finally {
                if (stream != null) {
                    stream.close();
                }
            }
        }
        return success;
    }

    
    // sync and release all streams of a name
    //    name - store name
    public final void releaseStreams(String name)
    {
        synchronized (lock) {
            Vector streamArray = MailStore.getInstance().listMessages(name);
            StoreHandle stream;
            // Each handle is synced before it is closed. An exception on one handle is swallowed
            // and the loop goes on with the next.
            for (int i = 0; i < streamArray.size(); i++) {
                try {
                    // get next stream
                    stream = (StoreHandle) streamArray.elementAt(i);
                    // if valid stream 
                    if (stream != null) {
                        stream.sync();
                        stream.close();
                    }
                }
                catch (Exception e) {}
            }
        }
    }

    
    // clear service folders
    //    side - window side
    public final void clearMessages(short side)
    {
        synchronized (lock) {
            ServiceInfo service;
            // get service state
            service = getFolderState(side);
            if (service != null) {
                // remove all elements
                service.actions.removeAllElements();
                service.actions.trimToSize();
            }
        }
    }

    
    // remove service folder
    //    side - window side
    //    index - folder index
    public final void removeMessageAt(short side, int index)
    {
        synchronized (lock) {
            ServiceInfo service;
            // get service state
            service = getFolderState(side);
            if (service != null) {
                // remove folder specified
                service.actions.removeElementAt(index);
                service.actions.trimToSize();
            }
        }
    }
        
    
    // keep only the system folders
    //    side - window side
    public final void trimMessages(short side)
    {
        synchronized (lock) {
            ServiceInfo service;
            // get service state
            service = getFolderState(side);
            if (service != null) {
                // remove folders after the system ones
                while ((service.actions.size() > FolderInfo.SYSTEM_COUNT)) {
                    service.actions.removeElementAt(FolderInfo.SYSTEM_COUNT);
                }
                service.actions.trimToSize();
            }
        }
    }

    
    // get service folder by index
    //    side - window side
    //    index - folder index
    //    returm - folder info
    public final FolderInfo getFolderAt(short side, int index)
    {
        // Null for a negative index, an index past the end, or a side with no state.
        if (index < 0) {
            return null;
        }
        synchronized (lock) {
            ServiceInfo service;
            FolderInfo folder = null;
            // get service state
            service = getFolderState(side);
            if ((service != null) && (index < service.actions.size())) {
                folder = (FolderInfo) service.actions.elementAt(index);
            }
            return folder;
        }
    }

    
    // find folder in service
    //    side - window side
    //    name - folder name
    //    return - folder info
    public final FolderInfo findFolderByName(short side, String name)
    {
        synchronized (lock) {
            ServiceInfo service;
            FolderInfo folder;
            // get service state
            service = getFolderState(side);
            if (service != null) {
                // Names are compared with StringUtils.isSameText, and the first match wins when
                // names repeat.
                for (int i = 0; i < service.actions.size(); i++) {
                    // get next folder
                    folder = (FolderInfo) service.actions.elementAt(i);
                    // if matched
                    if (StringUtils.isSameText(name, folder.name)) {
                        return folder;
                    }
                }
            }
            return null;
        }
    }

    
    // find folder index in service
    //    side - window side
    //    name - folder name
    //    return - folder index
    public final int indexOfFolder(short side, String name)
    {
        synchronized (lock) {
            ServiceInfo service;
            int index = -1;
            // get service state
            service = getFolderState(side);
            if (service != null) {
                // Returns -1 when the side has no state or no name matches; the first match wins.
                for (int i = 0; i < service.actions.size(); i++) {
                    // if matched
                    if (StringUtils.isSameText(name, ((FolderInfo) service.actions.elementAt(i)).name)) {
                        // set index
                        index = i;
                        break;
                    }
                }
            }
            return index;
        }
    }

    
    // get service folders count
    //    side - window side
    //    return - folders count
    public final int countFolders(short side)
    {
        synchronized (lock) {
            ServiceInfo state;
            int count = 0;
            // get service state
            state = getFolderState(side);
            if (state != null) {
                count = state.actions.size();
            }
            return count;
        }
    }

    
    // add service folder
    //    side - window side
    //    folder - folder info
    //    return - index of added folder
    private int addFolder(short side, FolderInfo folder)
    {
        synchronized (lock) {
            ServiceInfo state;
            int index = -1;
            // get service state
            state = getFolderState(side);
            if (state != null) {
                // The size before adding is the new folder's index. -1 means there is no state and
                // the folder was not added.
                index = state.actions.size();
                // add folder to service
                state.actions.addElement(folder);
            }
            return index;
        }
    }

    
    // init mail folders
    //    side - window side
    public final void initDefaultFolders(short side)
    {
        addDefaultFolders(side, null);
    }

    
    // add mail system folders
    //    side - window side
    //    source - state to fill, or null for the side's state
    private void addDefaultFolders(short side, ServiceInfo source)
    {
        FolderInfo folder;
        
        // setup inbox
        folder = new FolderInfo();
        folder.description = "Inbox";
        folder.displayName = "Inbox";
        // Inbox has no path, so its name is a literal; the others take their name from their path.
        folder.name = "Inbox";
        folder.subscribed = true;
        if (source != null) {
            source.actions.addElement(folder);
        }
        else {
            addFolder(side, folder);
        }
        
        // setup sent
        folder = new FolderInfo();
        folder.description = "sent";
        folder.displayName = "Sent";
        folder.hidden = true;
        folder.path = "./Mailbox/Sent";
        folder.name = MailUtil.fileNameOf(folder.path);
        folder.visible = false;
        if (source != null) {
            source.actions.addElement(folder);
        }
        else {
            addFolder(side, folder);
        }
        
        // setup outbox
        folder = new FolderInfo();
        folder.description = "outbox";
        folder.displayName = "Outbox";
        folder.hidden = true;
        folder.path = "./Mailbox/Outbox";
        folder.name = MailUtil.fileNameOf(folder.path);
        folder.visible = false;
        if (source != null) {
            source.actions.addElement(folder);
        }
        else {
            addFolder(side, folder);
        }
        
        // setup drafts
        folder = new FolderInfo();
        folder.description = "drafts";
        folder.displayName = "Drafts";
        folder.hidden = true;
        folder.path = "./Mailbox/Drafts";
        folder.name = MailUtil.fileNameOf(folder.path);
        folder.visible = false;
        if (source != null) {
            source.actions.addElement(folder);
        }
        else {
            addFolder(side, folder);
        }
        
        // logs
        folder = new FolderInfo();
        folder.description = "logs";
        folder.displayName = "Logs";
        folder.hidden = true;
        folder.path = "./Mailbox/Logs";
        folder.name = MailUtil.fileNameOf(folder.path);
        folder.visible = false;
        if (source != null) {
            source.actions.addElement(folder);
        }
        else {
            addFolder(side, folder);
        }
    }

    
    // add folders, flagging those that hold messages
    public final void flagUnreadFolders(short side, Vector folders)
    {
        FolderInfo folder;
        // Each folder is appended to the side, and a failed add gives -1, which countMessages
        // turns into 0. A non-system folder has a count only when its name equals the side's
        // current address, since getMessageList returns null for other non-system folders.
        for (int i = 0; i < folders.size(); i++) {
            // get next folder
            folder = (FolderInfo) folders.elementAt(i);
            // if folder has messages
            if (countMessages(side, addFolder(side, folder)) > 0) {
                // Folders with messages get hidden set to true; the others keep their value.
                folder.hidden = true;
            }
        }
    }

    
    // get index of current folder in primary service
    //    side - window side
    //    return - folder index
    public final int indexOfInbox(short side)
    {
        synchronized (lock) {
            ServiceInfo service;
            // Always uses the primary state, whatever side is passed. Gives -1 when there is no
            // primary state or its address matches no folder.
            int index = -1;
            // get service state
            service = getFolderState((short) 0);
            if (service != null) {
                // get index of folder
                index = indexOfFolder((short) 0, service.address);
            }
            return index;
        }
    }

    
    // change folder in service
    //    index - index of folder
    //    return - operation status
    public final boolean switchFolder(short side, int index, SlidingCache anchor)
    {
        // Always acts on the primary state; side is not used. Returns true only when a different
        // non-system folder becomes current.
        boolean success = false;
        
        synchronized (lock) {
            ServiceInfo service;
            FolderInfo folder;
            
            // get service state
            service = getFolderState((short) 0);
            if ((service != null) && (index >= 0) && (index < service.actions.size())) {
                // system folder -- reset current folder
                if ((index == 0) || (index == FolderInfo.DRAFTS_INDEX) || (index == FolderInfo.OUTBOX_INDEX)
                        || (index == FolderInfo.LOGS_INDEX) || (index == FolderInfo.SENT_INDEX)) {
                    // unflag current folder
                    folder = findFolderByName((short) 0, service.address);
                    if (folder != null) {
                        folder.hidden = false;
                    }                  
                    // flag as uninitialized
                    service.address = "";
                }
                else {
                    folder = (FolderInfo) service.actions.elementAt(index);
                    // if different folder
                    if (!folder.name.equals(service.address)) {
                        // get list of current folder
                        getMessageList((short) 0, indexOfFolder((short) 0, service.address),  sortField,  sortOrder,  sortMode,  sortFlags);
                        // update messages
                        service.setBody(anchor);
                        service.address = folder.name;
                        success = true;
                    }
                }
            }
            return success;
        }
    }

    
    // select service folder
    //    side - window side
    //    index - folder index
    //    return - operation status
    public final boolean selectFolderAt(short side, int index)
    {
        boolean success = false;
    
        synchronized (lock) {
            ServiceInfo service;
            FolderInfo folder;
            
            // get service state
            service = getFolderState(side);
            if ((service != null) && (index >= 0) && (index < service.actions.size())) {
                // if it's a system folder -- skip it
                if ((index == 0) || (index == FolderInfo.DRAFTS_INDEX) || (index == FolderInfo.OUTBOX_INDEX)
                        || (index == FolderInfo.LOGS_INDEX) || (index == FolderInfo.SENT_INDEX)) {
                    return false;
                }
                folder = (FolderInfo) service.actions.elementAt(index);
                // if different folder
                if (!folder.name.equals(service.address)) {
                    // get list of current folder
                    getMessageList(side, indexOfFolder(side, service.address), sortField, sortOrder, sortMode, sortFlags);
                    // update messages
                    service.resetBody();
                    service.address = folder.name;
                    success = true;
                }
            }
            return success;
        }
    }

    
    // clear service pending updates
    //    side - window side
    public final void clearPendingUpdates(short side)
    {
        synchronized (lock) {
            ServiceInfo service;
            // get service state
            service = getFolderState(side);
            if (service != null) {
                // rebalance streams
                if ((service.headerRange != null) && (service.headerRange.size() > 0)) {
                    service.headerRange.rebalance(2);
                }
                if ((service.listRange != null) && (service.listRange.size() > 0)) {
                    service.listRange.rebalance(2);
                }
                if ((service.footerRange != null) && (service.footerRange.size() > 0)) {
                    service.footerRange.rebalance(2);
                }
                if ((service.bottomRange != null) && (service.bottomRange.size() > 0)) {
                    service.bottomRange.rebalance(2);
                }
                if ((service.bodyRange != null) && (service.bodyRange.size() > 0)) {
                    service.bodyRange.rebalance(2);
                }
            }
        }
    }

    
    // clear service updates
    //    side - window side
    //    index - item index
    public final void clearUpdates(short side, int index)
    {
        synchronized (lock) {
            ServiceInfo service;
            // get service state
            service = getFolderState(side);
            if (service != null) {
                // Index 0 rebalances only the header range; any other index rebalances only the
                // body range.
                if (index == 0) {
                    if ((service.headerRange != null) && (service.headerRange.size() > 0)) {
                        service.headerRange.rebalance(2);
                    }
                }
                else
                    if ((service.bodyRange != null) && (service.bodyRange.size() > 0)) {
                        service.bodyRange.rebalance(2);
                    }
            }
        }
    }

    
    // get folder messages
    //    side - window side
    //    index - folder index
    //    return - list of messges
    public final SlidingCache getMessageList(short side, int index, short field, short order, short mode, short flags)
    {
        // Not synchronized itself; the callers in this class hold lock when calling it.
        ServiceInfo info;
        SlidingCache anchor = null;
        // get service state
        info = getFolderState(side);
        // Null for no state or for an index outside the folder list.
        if ((info == null) || (index < 0) || (index >= info.actions.size())) {
            return null;
        }
        // get messages list
        anchor = info.slotFor(index, field, order, mode, flags);
        
        // non-system folder that is not the current one has no list
        if ((index != 0)
            && (index != FolderInfo.DRAFTS_INDEX)
            && (index != FolderInfo.LOGS_INDEX)
            && (index != FolderInfo.OUTBOX_INDEX)
            && (index != FolderInfo.SENT_INDEX)) {
            FolderInfo folder = (FolderInfo) info.actions.elementAt(index);
            // check for same folder
            if (!folder.name.equals(info.address)) {
                index = indexOfFolder(side, info.address);
                // drop list
                anchor = null;
            }
        }
        return anchor;
    }

    
    // count folder messages
    //    side - window side
    //    index - folder index
    //    returm - messages count
    public final int countMessages(short side, int index)
    {
        synchronized (lock) {
            SlidingCache anchor;
            int count = 0;
            // get messages list
            anchor = getMessageList(side, index, sortField, sortOrder, sortMode, sortFlags);
            if (anchor != null) {
                count = anchor.size();
            }
            return count;
        }
    }

    
    // count unread messages
    //    side - window side
    //    index - folder index
    //    return - count of unread messages
    public final int countNew(short side, int index)
    {
        synchronized (lock) {
            CacheCursor cursor;
            // Counts unread headers (readState 0). Null headers are skipped, and a missing list
            // gives 0.
            int count = 0;
            HeaderInfo header;
            boolean end;
            // get messages iterator
            cursor = getMessageCursor(side, index, false);
            if (cursor != null) {
                end = !cursor.hasNext();
                while (!end) {
                    header = (HeaderInfo) cursor.current();
                    // if valid header
                    if (header != null) {
                        // check read state
                        if (header.readState == 0) {
                            ++count;
                        }
                    }
                    // The loop ends when moveNext returns null; hasNext is only consulted before
                    // the first header.
                    end = (cursor.moveNext() == null);
                }
            }
            return count;
        }
    }

    
    // reset header flags
    //    side - window side
    //    index - folder index
    public final void clearRecentFlags(short side, int index)
    {
        synchronized (lock) {
            CacheCursor cursor;
            HeaderInfo header;
            boolean end;
            // process inbox only
            if (index == 0) {
                // get messages iterator
                cursor = getMessageCursor((short) 0, index, false);
                if (cursor != null) {
                    // process all headers
                    end = !cursor.hasNext();
                    while (!end) {
                        header = (HeaderInfo) cursor.current();
                        // if valid header
                        if (header != null) {
                            // if message is new
                            if (header.read) {
                                // remove flag
                                header.read = false;
                            }
                        }
                        end = (cursor.moveNext() == null);
                    }
                }
            }
        }
    }

    
    // check message presence
    //    side - window side
    //    folder1 - folder name
    //    msg - message locale value
    //    return - operation result
    public final boolean containsMessage(short side, String folder1, String msg)
    {
        synchronized (lock) {
            // An unknown folder gives index -1, no cursor and so false. msg must be non-null once
            // the folder holds a header.
            int index = indexOfFolder(side, folder1);
            CacheCursor cursor;
            HeaderInfo header;
            boolean end;
            // get messages list
            cursor = getMessageCursor(side, index, false);
            if (cursor != null) {
                end = !cursor.hasNext();
                while (!end) {
                    header = (HeaderInfo) cursor.current();
                    // check for unique message
                    if (header != null) {
                        if (msg.equals(header.locale)) {
                            return true;
                        }
                    }
                    end = (cursor.moveNext() == null);
                }
            }
            return false;
        }
    }

    
    // load message info
    //    side - window side
    //    index - folder index
    //    name - message name
    //    returm - operation result
    public final HeaderInfo findMessage(short side, int index, String name)
    {
        // check input
        if ((index < 0) || !StringUtils.isNotEmpty(name)) {
            // A negative index or a null or empty name returns null before the lock is taken.
            return null;
        }

        synchronized (lock) {
            SlidingCache anchor;
            HeaderInfo header = null;
            // get message list
            anchor = getMessageList(side, index, sortField, sortOrder, sortMode, sortFlags);
            // if any list
            if (anchor != null) {
                // get message
                header = (HeaderInfo) anchor.get(name);
            }
            return header;
        }
    }

    
    // get first list message
    //    side - window side
    //    index - folder index
    //    returm - message header
    public final HeaderInfo getFirstMessage(short side, int index)
    {
        synchronized (lock) {
            SlidingCache anchor;
            CacheCursor cursor;
            HeaderInfo  header = null;
            // get message list
            anchor = getMessageList(side, index, sortField, sortOrder, sortMode, sortFlags);
            // if any list
            if (anchor != null) {
                // get cursor
                cursor = anchor.cursor((short) 2);
                // if cursor open
                if (cursor.hasNext()) {
                    // get header
                    header = (HeaderInfo) cursor.current();
                }
            }
            return header;
        }
    }

    
    // load message info
    //    side - window side
    //    name1 - folder name
    //    name2 - message name
    //    returm - operation result
    public final HeaderInfo findMessageIn(short side, String name1, String name2)
    {
        if (StringUtils.isNotEmpty(name1) && StringUtils.isNotEmpty(name2)) {
            return findMessage(side, indexOfFolder(side, name1), name2);
        }
        return null;
    }

    
    // get array of message names
    //    side - window side
    //    index - folder index
    //    returm - list of names
    public final String[] listMessageNames(short side, int index)
    {
        synchronized (lock) {
            SlidingCache anchor;
            CacheCursor cursor = null;
            HeaderInfo header;
            String[] items = null;
            boolean end;
            // get message list
            anchor = getMessageList(side, index, sortField, sortOrder, sortMode, sortFlags);
            // if any list
            if (anchor != null) {
                // get cursor
                cursor = null;
                int i = 0;
                // The array length is the size before iterating. If the cursor yields fewer
                // headers the tail stays null, and no list gives null rather than an empty array.
                // Every header must be non-null.
                int length = anchor.size();
                // open cursor
                cursor = anchor.cursor((short) 2);
                items = new String[length];
                
                end = !cursor.hasNext();
                while (!end && (i < length)) {
                    header = (HeaderInfo) cursor.current();
                    // store element
                    items[i++] = header.id;
                    // set moveNext
                    end = (cursor.moveNext() == null);
                }
            }
            return items;
        }
    }

    
    // internal message cursor
    //    side - window side
    //    index - folder index
    //    backward - iterator direction
    //    return - messages cursor
    public final CacheCursor getMessageCursor(short side, int index, boolean backward)
    {
        synchronized (lock) {
            SlidingCache anchor;
            CacheCursor cursor = null;
            // get service state
            anchor = getMessageList(side, index, sortField, sortOrder, sortMode, sortFlags);
            // if any list
            if (anchor != null) {
                // get cursor
                if (backward && (anchor.getBackCount(1) > 0) && !anchor.isContiguous()) {
                    cursor = anchor.cursor((short) 1);
                }
                else {
                    cursor = anchor.cursor((short) 2);
                }
            }
            return cursor;
        }
    }

    
    // check empty service
    //    side - window side
    //    index - folder index
    //    return - operation result
    public final boolean isFolderEmpty(short side, int index)
    {
        synchronized (lock) {
            SlidingCache anchor;
            // True when there is no list; otherwise the list's isContiguous result.
            boolean   modified = true;
            // get service state
            anchor = getMessageList(side, index, sortField, sortOrder, sortMode, sortFlags);
            // if any list
            if (anchor != null) {
                modified = anchor.isContiguous();
            }
            return modified;
        }
    }

    
    // checks loaded state
    //    side - window side
    //    index - folder index
    //    return - load status
    public final boolean isFolderLoaded(short side, int index)
    {
        synchronized (lock) {
            SlidingCache anchor;
            // get service state
            anchor = getMessageList(side, index, sortField, sortOrder, sortMode, sortFlags);
            // if any list
            if (anchor != null) {
                // Returns the list's modified flag; false when there is no list.
                return anchor.isModified();
            } 
            else {
                return false;
            }
        }
    }

    
    // delete message
    //    side - window side
    //    index - folder index
    //    folder - message name
    //    return - operation result
    public final boolean deleteMessage(short side, int index, String folder)
    {
        synchronized (lock) {
            SlidingCache anchor;
            HeaderInfo header;
            boolean   deleted = false;
            // get messages list
            anchor = getMessageList(side, index, sortField, sortOrder, sortMode, sortFlags);
            if (anchor != null) {
                // get message for later use
                header = (HeaderInfo) anchor.get(folder);
                if (header != null) {
                    // remove header
                    anchor.remove(header.id);
                    deleted = true;
                }
            }
            return deleted;
        }
    }

    
    // check message presence by name
    //    side - window side
    //    index - folder index
    //    name - message name
    //    return - operation result
    public final boolean removeMessageNamed(short side, int index, String name)
    {
        synchronized (lock) {
            SlidingCache updates = null;
            boolean     removed;
            // get messages list
            updates = getMessageList(side, index, sortField, sortOrder, sortMode, sortFlags);
            removed = false;
            if (updates != null) {
                // return operation result
               removed = updates.containsKey(name);
            }
            return removed;
        }
    }

    
    // store header object
    //    side - window side
    //    index - folder index
    //    info - header object
    public final void storeMessage(short side, int index, HeaderInfo info)
    {
        synchronized (lock) {
            SlidingCache anchor;
            // get service state
            anchor = getMessageList(side, index, sortField, sortOrder, sortMode, sortFlags);
            // if any list
            if (anchor != null && info != null) {
                // put header
                anchor.replace(info.id, info);
            }
        }
    }

    
    // add message to front of list
    //    side - window side
    //    index - folder index
    //    info - message object
    //    return - operation result
    public final boolean addMessage(short side, int index, boolean backward, HeaderInfo info)
    {
        synchronized (lock) {
            SlidingCache anchor;
            // get messages list
            anchor = getMessageList(side, index, sortField, sortOrder, sortMode, sortFlags);
            if (anchor != null) {
                // info must be non-null; false comes only from a missing list.
                anchor.pushFront(info.id, info);
            }
            else {
                return false;
            }
            return true;
        }
    }

    
    // add message to list
    //    side - window side
    //    index - folder index
    //    common - name of neighbour message
    //    info - message object
    //    reverse - add to front
    //    return - operation result
    public final boolean putMessage(short side, int index, String common, HeaderInfo info, boolean reverse)
    {
        synchronized (lock) {
            SlidingCache anchor;
            // get messages list
            anchor = getMessageList(side, index, sortField, sortOrder, sortMode, sortFlags);
            if (anchor != null) {
                // check for input
                if (info != null) {
                    if (StringUtils.isNotEmpty(common)) {
                        // With a neighbour name the message is placed next to it. Otherwise
                        // reverse picks pushFront, and false replaces by subject.
                        anchor.putNear(common, info.id, info);
                    }
                    else {
                        if (reverse) {
                            anchor.pushFront(info.id, info);
                        }
                        else {
                            anchor.replace(info.id, info);
                        }
                    }
                }
            }
            // True even when there is no list or info is null.
            return true;
        }
    }

    
    // replace message in list
    //    side - window side
    //    index - folder index
    //    common - name of neighbour message
    //    info - message object
    public final void replaceMessage(short side, int index, String common, HeaderInfo info)
    {
        synchronized (lock) {
            SlidingCache anchor;
            // get messages list
            anchor = getMessageList(side, index, sortField, sortOrder, sortMode, sortFlags);
            if (anchor != null) {
                // remove existing entry
                if (anchor.get(info.id) != null) {
                    anchor.remove(info.id);
                }
                if (StringUtils.isNotEmpty(common)) {
                    anchor.putNear(common, info.id, info);
                }
                else {
                    anchor.pushFront(info.id, info);
                }
            }
        }
    }

    
    // change service flags
    //    side - window side
    //    index - folder index
    //    modified - modify status
    //    compact - compact status
    public final void setFolderFlags(short side, int index, boolean modified, boolean compact)
    {
        synchronized (lock) {
            SlidingCache anchor;
            // get service state
            anchor = getMessageList(side, index, sortField, sortOrder, sortMode, sortFlags);
            // if any state
            if (anchor != null) {
                // change flag
                anchor.setModified(modified);
                // compact if any count
                if (!modified && compact) {
                    anchor.rebalance(1);
                }
            }
        }
    }
}
