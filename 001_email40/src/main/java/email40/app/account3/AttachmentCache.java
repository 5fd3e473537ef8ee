package email40.app.account3;

import email40.app.cache.SlidingCache;
import email40.app.registry.ServiceRegistry;
import email40.app.util.StringUtils;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Per-account attachment index with persistent storage.
 *
 * <p>Maintains two <em>slots</em> (0 and 1), each backed by a
 * {@link ServiceContentInfo} entry that is loaded from and saved to the
 * {@link MailStore}.  A static byte cache keeps loaded file contents in
 * memory and evicts the oldest entries when free memory runs short.
 *
 * <p>Also provides static maintenance utilities: {@link #purge(String)}
 * deletes the files of a folder; {@link #cleanStale(String, Vector, Vector)}
 * removes attachment files whose backing messages no longer exist.
 */
public final class AttachmentCache {

    /**Guards the cache state.*/
    private static Object lock = new Object();

    /**Total length of the byte arrays held in the byte cache.*/
    private static long cachedBytes;

    /**In-memory file contents keyed by title.*/
    private static Hashtable byteCache;

    /**Titles in the byte cache, oldest first, and the remembered paths.*/
    private static Vector cacheKeys, recentPaths;

    /**Format version written at the start of each saved slot.*/
    private int version = 1;

    /**
     * Slot 0. closeFile sets it to null, and openFile always leaves a non-null entry here.
     */
    private ServiceContentInfo primaryEntry = new ServiceContentInfo();

    /**
     * Slot 1. openFile also empties it when its folder is opened into slot 0.
     */
    private ServiceContentInfo secondaryEntry = new ServiceContentInfo();

    /**
     * Passed unchanged to getMessageList by fetchItem and saveItem, and set only by setConfig.
     */
    private short quality, kind, level, limit;

    /**
     * Looked up once by readBytes on its first out-of-memory error and reused afterwards.
     */
    private static Class cachedClass;

    static {
        // The lock is static, so all instances share one monitor and one byte cache.
        synchronized (lock) {
            cachedBytes = 0;
            byteCache = new Hashtable(5);
            cacheKeys = new Vector(5);
            recentPaths = new Vector(5);
        }
    }

    /**
     * Sets the parameters passed on when message lists are requested.
     */
    public void setConfig(short qual, short kind1, short level1, short lim) {
        kind = kind1;
        level = level1;
        quality = qual;
        limit = lim;
    }

    /**
     * Opens the folder into the primary (0) or secondary (1) slot, saving
     * whatever the slot held before.
     *
     * @param slot The slot number of the entry instance.
     * @param discardFirst Currently unused.
     * @return False if the slot already holds this folder.
     */
    public boolean openFile(short slot, String folderName, boolean discardFirst) {
        synchronized (lock) {
            ServiceContentInfo entry = primaryEntry;

            // Here only slot 1 selects the secondary entry, while entryFor treats every slot but 0
            // as secondary.
            if (slot == 1) {
                entry = secondaryEntry;
            }

            if (entry != null) {
                // Reopening the folder the slot already holds returns false and keeps its loaded
                // entries.
                if (entry.name.equals(folderName)) {
                    return false;
                }

                // The slot's previous folder is saved before its entry is replaced below.
                reload(slot);
            }

            // Opening into slot 0 a folder held by slot 1 saves slot 1 and empties it, so the
            // folder is loaded into one slot only.
            if (secondaryEntry != null && secondaryEntry.name.equals(folderName) && slot == 0) {
                reload((short) 1);
                secondaryEntry = null;
            }

            if (slot == 1) {
                // openEntry never returns null. It falls back to an empty entry, and the path is
                // set on it below because saves and lookups rely on it.
                secondaryEntry = openEntry(folderName, false);

                if (secondaryEntry == null) {
                    secondaryEntry = new ServiceContentInfo();
                }

                secondaryEntry.name = folderName;
                secondaryEntry.releaseEntries();
            } else {
                primaryEntry = openEntry(folderName, false);

                if (primaryEntry == null) {
                    primaryEntry = new ServiceContentInfo();
                }

                primaryEntry.name = folderName;
                primaryEntry.releaseEntries();
            }
        }

        return true;
    }

    /**
     * Closes the primary or secondary slot, saving it first unless discard is set.
     *
     * @param slot The slot number of the entry instance.
     */
    public void closeFile(short slot, boolean discard) {
        synchronized (lock) {
            ServiceContentInfo entry;

            if ((entry = (slot == 0) ? primaryEntry : secondaryEntry) != null) {
                // With discard set, the slot is emptied without being written back.
                if (!discard) {
                    reload(slot);
                }
            }

            // The slot is emptied whether or not the save succeeded.
            if (slot == 0) {
                primaryEntry = null;
            } else {
                secondaryEntry = null;
            }
        }
    }

    /**
     * Gets the folder path of the slot, or "" if the slot is empty.
     *
     * @param slot The slot number of the entry instance.
     */
    private String nameOf(short slot) {
        synchronized (lock) {
            ServiceContentInfo entry;

            if ((entry = entryFor(slot)) != null) {
                return entry.name;
            }

            return "";
        }
    }

    /**
     * Writes the primary or secondary slot back to the store and then releases
     * its loaded entries.
     *
     * @param slot The slot number of the entry instance.
     * @return False if the slot could not be saved.
     */
    public boolean reload(short slot) {
        boolean re = true;
        StoreHandle familyHandle = null;

        synchronized (lock) {
            try {
                // An empty slot or blank path is neither saved nor released, because this returns
                // before the release at the end.
                if (!StringUtils.hasText(nameOf(slot))) {
                    return false;
                }

                // Only folders named after a known account are saved.
                AccountInfo account = SyncManager.getInstance().getStore().findAccountByName(nameOf(slot));

                if (account == null) {
                    return false;
                }

                familyHandle = MailStore.getInstance().openPath(nameOf(slot));

                ObjectWriter out = familyHandle.openOptions();

                if (out == null) {
                    re = false;
                } else {
                    try {
                        // Saved layout is the format version int first, then the entry. openEntry
                        // reads and skips this int before reading the entry.
                        out.writeInt(version);

                        // Java monitors are reentrant, so this nested block on the same lock
                        // cannot block.
                        synchronized (lock) {
                            ServiceContentInfo entry;

                            // The slot's currently loaded content goes to its own .dat file before
                            // the entry itself is written.
                            if ((entry = entryFor(slot)) != null && entry.content != null) {
                                storeItem(slot, entry, entry.content, entry.key, entry.content.title);
                            }

                            entry.write(out);
                            familyHandle.equalsHandle(MailStore.getInstance().openTrash(nameOf(slot)));
                        }
                    } catch (IOException e) {
                        re = false;
                    }
                }
            } catch (Exception ex) {
                // Any other failure, including lookups or opening the path, reports false instead
                // of propagating.
                re = false;
            } finally {
                // The handle is closed on every exit once it has been opened.
                if (familyHandle != null) {
                    familyHandle.close();
                }
            }

            // The release also runs after a failed save.
            if (slot == 0 && primaryEntry != null) {
                primaryEntry.releaseEntries();
            } else if (slot == 1 && secondaryEntry != null) {
                secondaryEntry.releaseEntries();
            }

            return re;
        }
    }

    /**
     * Deletes all files listed for the given folder, then the folder itself
     * if it had any.
     *
     * @param folderName The folder in which to purge files.
     */
    public static void purge(String folderName) {
        Vector items;

        synchronized (lock) {
            // Each listed handle is synced and closed. A failure on one is swallowed so the rest
            // are still processed.
            items = MailStore.getInstance().listFolders(folderName);

            for (int i = 0; i < items.size(); i++) {
                try {
                    StoreHandle trash = (StoreHandle) items.elementAt(i);
                    if (trash != null) {
                        trash.sync();
                        trash.close();
                    }
                } catch (Exception e) {
                }
            }

            StoreHandle trash = MailStore.getInstance().openStream(MailStore.getInstance().getBaseUrl() + folderName);

            int cnt = items.size();

            // The folder handle itself is synced only when the folder listed at least one item.
            if (cnt > 0) {
                try {
                    trash.sync();
                    trash.close();
                } catch (Exception ee) {
                } finally {
                    trash.close();
                }
            } else {
                trash.close();
            }
        }
    }

    /**
     * Deletes the ".dat" files of the folder whose messages are no longer known.
     *
     * @param folderName The name of the folder to clean.
     * @param filesToCompareWithCache The stored file paths to check.
     * @param idsAlsoToCompareWithCache Ids whose files directly under the folder are kept.
     */
    public static void cleanStale(String folderName, Vector filesToCompareWithCache, Vector idsAlsoToCompareWithCache) {
        // A null folder name does nothing.
        if (folderName == null) {
            return;
        }

        synchronized (lock) {
            FolderManager manager = SyncManager.getInstance().getIndexStore();

            short folderIndex = manager.setPrimaryFolder(folderName);
            boolean deleteIt;

            // Every name starts marked for deletion and is kept only when a check below shows it
            // still belongs. Blank names are skipped entirely.
            for (int i = 0; i < filesToCompareWithCache.size(); i++) {
                String encodedFileName = (String) filesToCompareWithCache.elementAt(i);

                deleteIt = true;

                if (StringUtils.hasText(encodedFileName)) {
                    StoreHandle sh = MailStore.getInstance().openStream(encodedFileName);
                    int elem = encodedFileName.indexOf(folderName);
                    int elem2;

                    // For folder "Inbox", "base/Inbox/sub/m1.dat" puts elem2 at the '/' after
                    // "Inbox". The exact substring test rejects "base/Inbox2/x.dat". Names failing
                    // any test here stay marked and are deleted.
                    if (elem >= 0 && encodedFileName.endsWith(".dat")
                            && (elem2 = encodedFileName.indexOf('/', elem + 1)) != -1
                            && folderName.equals(encodedFileName.substring(elem, elem2))) {
                        int elem3 = encodedFileName.lastIndexOf('/');

                        // A last '/' equal to elem2 means no further separator, so the file lies
                        // directly under the folder.
                        if (elem3 == elem2) {
                            elem3 = -1;
                        }

                        // File in a sub folder: keep it while the message exists.
                        if (elem3 != -1) {
                            // For "base/Inbox/sub/m1.dat" this gives subFolderName "sub" and
                            // itemUri "m1". A blank part leaves the file marked for deletion.
                            int dot = encodedFileName.indexOf(".dat", elem3 + 1);
                            String subFolderName = encodedFileName.substring(elem2 + 1, elem3);
                            String itemUri = encodedFileName.substring(elem3 + 1, dot);

                            if (!(!StringUtils.hasText(subFolderName) || !StringUtils.hasText(itemUri))) {
                                deleteIt = !manager.containsMessage(folderIndex, subFolderName, itemUri);
                            }
                        }

                        // File directly under the folder: keep it if its name is one of the ids.
                        else if (idsAlsoToCompareWithCache.size() > 0) {
                            // lostName keeps the ".dat" suffix, e.g. "m1.dat" from
                            // "base/Inbox/m1.dat", so an id matches only if it includes it. With
                            // an empty id list every such file is deleted.
                            String lostName = encodedFileName.substring(elem2 + 1);

                            for (int j = 0; j < idsAlsoToCompareWithCache.size(); j++) {
                                String globalId = (String) idsAlsoToCompareWithCache.elementAt(j);

                                if (lostName != null && globalId != null && lostName.equals(globalId)) {
                                    deleteIt = false;
                                    break;
                                }
                            }
                        }
                    }

                    // Deletion is the sync on the handle. A failing close afterwards is ignored.
                    if (deleteIt) {
                        sh.sync();

                        try {
                            sh.close();
                        } catch (Exception e) {
                        }
                    } else {
                        sh.close();
                    }
                }
            }
        }
    }

    /**
     * Removes the slot item with fileUri.
     *
     * @param slot The slot number of the entry instance.
     * @param fileUri The uri of the item to remove.
     * @param keepFiles If false the item's local files are deleted too.
     */
    public boolean removeItem(short slot, String fileUri, boolean keepFiles) {
        synchronized (lock) {
            ServiceContentInfo entry;
            int i = -1;

            // False when the slot is empty or no item has this title.
            if ((entry = entryFor(slot)) == null || ((i = indexOfItem(slot, fileUri)) < 0)) {
                return false;
            }

            // The files are deleted while the item is still in the list, then the item is removed.
            if (!keepFiles) {
                ((FileInfo) entry.entries.elementAt(i)).deleteFile();
                ((FileInfo) entry.entries.elementAt(i)).deleteTemp();
            }

            entry.entries.removeElementAt(i);
            return true;
        }
    }

    /**
     * Answers if the content is attached.
     *
     * @param f The content to check, may be null.
     */
    public static boolean isAttached(PagedBody f) {
        if (f == null) {
            return false;
        }

        return f.attached;
    }

    /**
     * Answers the slot entry child index of fileUri, or -1.
     *
     * @param slot The slot number of the entry instance.
     * @param fileUri The uri of the child item.
     */
    public int indexOfItem(short slot, String fileUri) {
        int index = -1;

        synchronized (lock) {
            ServiceContentInfo entry;

            if ((entry = entryFor(slot)) != null) {
                for (int i = 0; i < entry.entries.size(); i++) {
                    FileInfo c = (FileInfo) entry.entries.elementAt(i);

                    // The first item with an exactly equal title wins. Case matters.
                    if (c.title.equals(fileUri)) {
                        index = i;
                        break;
                    }
                }
            }
        }

        return index;
    }

    /**
     * Answers the slot entry child at index, or null.
     *
     * @param slot The slot number of the entry instance.
     * @param i The index position of the child item.
     */
    public FileInfo getItem(short slot, int i) {
        // A negative index, as indexOfItem returns for a miss, yields null instead of an
        // exception.
        if (i < 0) {
            return null;
        }

        synchronized (lock) {
            ServiceContentInfo entry;

            if ((entry = entryFor(slot)) != null) {
                if (i < entry.entries.size()) {
                    return (FileInfo) entry.entries.elementAt(i);
                }
            }

            return null;
        }
    }

    /**
     * Answers the item titled itemUri.  When i is 0 it is loaded through the
     * folder's message list, otherwise it is searched among the slot's entries.
     *
     * @param slot The slot number of the entry instance.
     * @param i 0 to load from the store, else search in memory.
     * @param itemUri The title of the item.
     * @param folderName The folder of the item.
     */
    public ContentInfo fetchItem(short slot, int i, String itemUri, String folderName) {
        FolderManager manager = SyncManager.getInstance().getIndexStore();

        synchronized (lock) {
            ServiceContentInfo entry;

            if ((entry = entryFor(slot)) != null) {
                Vector attachments = null;

                SlidingCache cache = null;

                // With i == 0 the attachments stay null, so only the store branch below can
                // answer.
                if (i == 0) {
                    cache = manager.getMessageList(slot, manager.indexOfFolder(slot, folderName), quality, kind, level, limit);
                } else {
                    attachments = entry.entries;
                }

                if (entry != null) {
                    // Search the in-memory entries.
                    if (attachments != null && attachments.size() > 0) {
                        for (int j = 0; j < attachments.size(); j++) {
                            ContentInfo f = (ContentInfo) attachments.elementAt(j);

                            if (itemUri.equals(f.title)) {
                                return f;
                            }
                        }

                        // A miss in memory returns null and never falls back to the store.
                        return null;
                    } // Load the item matching the listing from the store.
                    else if (cache != null) {
                        // cache.get may give null for an unknown title, and fetchFromStore then
                        // returns null.
                        return fetchFromStore(slot, entry, (HeaderInfo) cache.get(itemUri), folderName, itemUri);
                    }
                }
            }

            return null;
        }
    }

    /**
     * Answers the slot's current content if it matches the header and folder,
     * otherwise saves that content and loads the requested one from the store.
     *
     * @param slot The slot number of the entry instance.
     * @param f The header of the requested content.
     * @param folderName The folder of the content.
     * @param itemUri The title of the content.
     */
    private ContentInfo fetchFromStore(short slot, ServiceContentInfo entry, HeaderInfo f, String folderName, String itemUri) {
        PagedBody pc = null;

        synchronized (lock) {
            if (entry != null) {
                if (f != null && StringUtils.hasText(f.id) && StringUtils.hasText(folderName)) {
                    // Same content as requested.
                    boolean same = entry.content != null && f.id.equals(entry.content.title) && folderName.equals(entry.key);

                    // A hit needs both the title and the folder key to match, so the same title in
                    // another folder is reloaded.
                    if (same) {
                        pc = entry.content;
                    } else {
                        // Save the content currently loaded.
                        if (entry.content != null) {
                            // The current content is written back before another one is loaded
                            // into the entry.
                            storeItem(slot, entry, entry.content, entry.key, entry.content.title);
                        }

                        // No header is passed, so the sanitized name is not recorded here.
                        StoreHandle familyHandle = MailStore.getInstance().openStream(buildPath(entry.name, folderName, itemUri, null));

                        try {
                            if (entry.openContent(familyHandle, folderName)) {
                                pc = entry.content;
                            }
                        } catch (IOException e) {
                        }

                        // An IOException leaves pc null. The handle is closed either way.
                        familyHandle.close();
                    }
                }
            }
        }

        return pc;
    }

    /**
     * Writes the content to its file under the slot's path, if the account and
     * the message are known.
     *
     * @param slot The slot number of the entry instance.
     * @param f The content to write.
     * @param folderName The folder of the content.
     * @param uri The title of the content.
     */
    private void storeItem(short slot, ServiceContentInfo entry, PagedBody f, String folderName, String uri) {
        synchronized (lock) {
            if (entry != null) {
                if (f != null) {
                    // Nothing is written unless the slot path names a known account and the index
                    // holds a header for the message.
                    AccountInfo account = SyncManager.getInstance().getStore().findAccountByName(entry.name);
                    HeaderInfo header = SyncManager.getInstance().getIndexStore().findMessageIn(slot, folderName, uri);

                    if (account == null || header == null) {
                        return;
                    }

                    // buildPath records the sanitized file name on this header.
                    StoreHandle familyHandle = MailStore.getInstance().openStream(buildPath(entry.name, folderName, uri, header));

                    try {
                        // Write failures are ignored, and callers get no signal.
                        ServiceContentInfo.writeContentTo(familyHandle, f);
                    } catch (IOException e) {
                    }

                    familyHandle.close();
                }
            }
        }
    }

    /**
     * Builds the store path of a content file, base/path/folderName/name.dat,
     * and records the sanitized name on the header if one is given.
     *
     * @param path The slot's folder path.
     * @param folderName The folder of the content.
     * @param itemUri The title of the content.
     * @param header Receives the sanitized name, may be null.
     * @return The path, or null if any part is blank.
     */
    private static String buildPath(String path, String folderName, String itemUri, HeaderInfo header) {
        String url = null;

        // With path "acct", folder "Inbox" and a title sanitized to "m1", the result is the base
        // URL followed by "acct/Inbox/m1.dat".
        if (StringUtils.hasText(path) && StringUtils.hasText(folderName) && StringUtils.hasText(itemUri)) {
            String safeName = StringUtils.sanitize(itemUri, true);

            if (header != null) {
                header.locale = safeName;
            }

            StringBuffer buf = new StringBuffer();

            // The base URL is prepended as is, with no separator added after it.
            buf.append(MailStore.getInstance().getBaseUrl());
            buf.append(path).append('/');
            buf.append(folderName).append('/');
            buf.append(safeName);
            buf.append(".dat");
            url = buf.toString();
        }

        return url;
    }

    /**
     * Writes the content to the store if the folder has a message list.
     *
     * @param slot The slot number of the entry instance.
     * @param direction Unused.
     * @param folderName The folder of the content.
     * @param f The content to write.
     * @return Always -1.
     */
    public int saveItem(short slot, short direction, String folderName, ContentInfo f) {
        FolderManager manager = SyncManager.getInstance().getIndexStore();

        synchronized (lock) {
            ServiceContentInfo entry;

            if ((entry = entryFor(slot)) != null && f != null) {
                SlidingCache cache;

                // The message list is only checked for existence, so a folder without one is not
                // written.
                if ((cache = manager.getMessageList(slot, manager.indexOfFolder(slot, folderName), quality, kind, level, limit)) != null) {
                    storeItem(slot, entry, (PagedBody) f, folderName, f.title);
                }
            }
        }

        return -1;
    }

    /**
     * Answers the number of items in slot 1 whose titles the header matches,
     * or -1 if there is no such slot or header.
     *
     * @param slot Unused, slot 1 is always counted.
     * @param header The header to match.
     */
    public int countMatches(short slot, HeaderInfo header) {
        int cnt = -1;

        synchronized (lock) {
            ServiceContentInfo entry;

            // -1 means no slot 1 entry or no header, while 0 means the entry was searched and
            // nothing matched.
            if ((entry = entryFor((short) 1)) != null && header != null) {
                FileInfo objectInfo;
                cnt = 0;

                int size = entry.entries.size();

                for (int i = 0; i < size; i++) {
                    if ((objectInfo = (FileInfo) entry.entries.elementAt(i)) != null && header.hasFlag(objectInfo.title)) {
                        cnt++;
                    }
                }
            }
        }

        return cnt;
    }

    /**
     * Answers all items of the slot whose titles the header matches.
     *
     * @param slot The slot number of the entry instance.
     * @param header The header to match.
     */
    public Vector findMatches(short slot, HeaderInfo header) {
        Vector items = new Vector();

        synchronized (lock) {
            ServiceContentInfo entry;

            if ((entry = entryFor(slot)) != null && header != null) {
                FileInfo objectInfo;

                int size = entry.entries.size();

                for (int i = 0; i < size; i++) {
                    if ((objectInfo = (FileInfo) entry.entries.elementAt(i)) != null && header.hasFlag(objectInfo.title)) {
                        items.addElement(objectInfo);
                    }
                }
            }
        }

        return items;
    }

    /**
     * Answers the index of item in the slot, adding it if not found.
     *
     * @param slot The slot number of the entry instance.
     * @param item The item to find or add.
     */
    public int addItem(short slot, FileInfo item) {
        ServiceContentInfo entry = entryFor(slot);
        // -1 when the slot is empty.
        int index = -1;

        synchronized (lock) {
            if (entry != null) {
                // contains and indexOf use equals, so an equal item already listed is not added
                // twice and its position is returned.
                if (!entry.entries.contains(item)) {
                    index = entry.entries.size();
                    entry.entries.addElement(item);
                } else {
                    index = entry.entries.indexOf(item);
                }
            }
        }

        return index;
    }

    /**
     * Returns the total size of the distinct local files of the items in slot 0.
     *
     * @param slot Unused, slot 0 is always measured.
     */
    public long totalSize(short slot) {
        FileInfo q;
        Hashtable items = null;
        long size = 0;
        StoreHandle familyHandle;

        ServiceContentInfo entry = entryFor((short) 0);

        if (entry == null) {
            return size;
        }

        // items is allocated only when there are entries, and the loop below runs only then.
        int cnt = entry.entries.size();

        if (cnt > 0) {
            items = new Hashtable();
        }

        for (int i = 0; i < cnt; i++) {
            q = (FileInfo) entry.entries.elementAt(i);

            if (StringUtils.hasText(q.location) && StringUtils.hasText(q.fileName)) {
                // Files are deduplicated by file name alone, so two items with the same name in
                // different locations count once.
                if (!items.containsKey(q.fileName)) {
                    familyHandle = MailStore.getInstance().openStream(q.location + q.fileName);
                    long fileSize = familyHandle.getSize();

                    // A size of -1 marks a missing file and adds nothing.
                    if (fileSize > -1) {
                        size += familyHandle.getSize();
                    }

                    familyHandle.close();

                    items.put(q.fileName, "");
                }
            }
        }

        return size;
    }

    /**
     * Returns the current size of the store's base path, or -1 if it has none.
     */
    public static long currentSize() {
        long len = -1;
        String path = MailStore.getInstance().getBaseUrl();

        // -1 when no base URL is set, otherwise whatever getDirectorySize reports.
        if (StringUtils.hasText(path)) {
            StoreHandle folderHandle = MailStore.getInstance().openStream(path);

            len = folderHandle.getSize();
            folderHandle.close();
        }

        return len;
    }

    /**
     * Loads the slot entry stored at name.  If it cannot be read an empty entry
     * is returned and the index store's pending updates for slot 0 are cleared.
     *
     * @param name The path of the entry to open.
     * @param discardFirst Unused.
     */
    private static ServiceContentInfo openEntry(String name, boolean discardFirst) {
        ServiceContentInfo entry = null;

        synchronized (lock) {
            StoreHandle familyHandle = null;
            DataReader in = null;

            // Every failure while reading is swallowed and leaves entry null.
            try {
                familyHandle = MailStore.getInstance().openPath(name);
                in = familyHandle.openReader();

                if (in != null) {
                    // Skip the stored format version.
                    in.readInt();
                    // The skipped version value is never checked.
                    entry = new ServiceContentInfo();
                    entry.read(in);
                }
            } catch (Exception ex) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }

                if (familyHandle != null) {
                    familyHandle.close();
                }
            }
        }

        if (entry == null) {
            entry = new ServiceContentInfo();
            SyncManager.getInstance().getIndexStore().clearPendingUpdates((short) 0);
        }

        return entry;
    }

    /**
     * Answers the entry of the slot: 0 is the primary, any other the secondary.
     *
     * @param slot The slot number of the entry instance.
     */
    private ServiceContentInfo entryFor(short slot) {
        return (slot == 0) ? primaryEntry : secondaryEntry;
    }

    /**
     * Reads the local file of the item into memory.
     *
     * @param file the item whose location and file name are read.
     * @return The bytes, or null if the file is empty or missing.
     */
    public static byte[] readBytes(FileInfo file) {
        byte[] bytes = null;
        DataInputStream is = null;
        StoreHandle fromFile = MailStore.getInstance().openStream(file.location + file.fileName);

        try {
            is = fromFile.openInput();

            // The store size is cast to int. A size of 0 or -1 leaves bytes null, so an empty or
            // missing file returns null.
            int len = (int) fromFile.getSize();

            if (len > 0) {
                if (is != null) {
                    bytes = new byte[len];
                    is.readFully(bytes);
                }
            }
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError is not rethrown as such. After the service lookup a plain
            // Exception is thrown in its place, undeclared.
            ServiceRegistry.getService(cachedClass == null ? (cachedClass = findClass("email40.app.account3.AttachmentCache")) : cachedClass);
            throw sneakyThrow(new Exception());
        } catch (Exception e) {
            // Checked exceptions escape through sneakyThrow although the method declares none.
            throw sneakyThrow(e);
        } finally {
            // Both closes are quiet, so a close failure cannot replace an exception already in
            // flight.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }

            try {
                fromFile.close();
            } catch (Exception e) {
            }
        }

        return bytes;
    }

    /**
     * Remembers the pair, replacing an earlier pair with the same first value.
     *
     * @param response The first value, compared ignoring case.
     * @param folderName The second value.
     */
    public static void rememberPath(String response, String folderName) {
        String s = null;

        // Keys compare case-insensitively. A match is removed, so the new pair goes to the end and
        // the newest is last.
        for (int i = 0; i < recentPaths.size(); i++) {
            Object[] o = null;

            o = (Object[]) recentPaths.elementAt(i);
            s = (String) o[0];

            if (s.equalsIgnoreCase(response)) {
                recentPaths.removeElementAt(i);
                break;
            }
        }

        // Trimming happens before the add and only past 50, so the list holds at most 51 pairs.
        // The oldest is dropped first.
        if (recentPaths.size() > 50) {
            recentPaths.removeElementAt(0);
        }

        recentPaths.addElement(new Object[] {response, folderName});
    }

    /**
     * Loads the stored file of the slot 0 item with title into the byte cache,
     * evicting the oldest cached files while free memory would fall short.
     *
     * @param slot Unused, slot 0 is always used.
     * @param title The title of the item.
     * @return The number of bytes loaded, 0 if none.
     */
    public int loadIntoMemory(short slot, String title) {
        // thresh is 80% of the memory free before this load. With 10,000,000 bytes free it is
        // 8,000,000.
        int loaded = 0;

        // 80% of the currently free memory.
        int thresh = (int) Math.floor(Runtime.getRuntime().freeMemory() * 0.80);

        synchronized (lock) {
            // The title is looked up in slot 0, and the file read is the item's stored copy
            // (storeFolder and storeName), not its local file.
            FileInfo t = getItem((short) 0, indexOfItem((short) 0, title));

            if (t == null) {
                return 0;
            }

            FileInfo q = new FileInfo();

            q.location = t.storeFolder;
            q.fileName = t.storeName;

            byte[] bytes;

            // validate runs on the temporary FileInfo, so a missing stored copy clears only fields
            // of q, never of the listed item.
            if (q.validate() && (bytes = readBytes(q)) != null) {
                loaded = bytes.length;
                // Example: thresh 8,000,000 with 7,500,000 bytes cached leaves 500,000 free, so a
                // 1,000,000-byte file evicts the oldest entries until their lengths add up to at
                // least 500,000.
                long free = thresh - cachedBytes;

                if (cacheKeys.size() > 0 && byteCache.size() > 0) {
                    try {
                        // If evicting every entry still leaves too little room, firstElement
                        // throws on the empty list and the catch below clears the whole cache. The
                        // new bytes are added anyway.
                        while (free < loaded) {
                            String firstKey = (String) cacheKeys.firstElement();

                            free += ((byte[]) byteCache.get(firstKey)).length;
                            byteCache.remove(firstKey);
                            cacheKeys.removeElementAt(0);
                        }
                    } catch (Exception e) {
                        synchronized (lock) {
                            cacheKeys.removeAllElements();
                            byteCache.clear();
                        }
                    }
                }

                // Keys are appended in load order, so the front of cacheKeys holds the oldest
                // title and is evicted first.
                cacheKeys.removeElement(title);
                cacheKeys.addElement(title);
                byteCache.put(title, bytes);

                // The total is recomputed from the table instead of adjusted, so replacing the
                // bytes of a title already cached is not counted twice.
                cachedBytes = 0;

                for (Enumeration it = byteCache.elements(); it.hasMoreElements(); ) {
                    cachedBytes += ((byte[]) it.nextElement()).length;
                }
            }
        }

        return loaded;
    }

    /**
     * Answers the cached bytes for title, or null.
     *
     * @param title The title of the item.
     */
    public static byte[] getCachedBytes(String title) {
        synchronized (lock) {
            return (byte[]) byteCache.get(title);
        }
    }

    /**
     * Answers true if the bytes of title are in memory.
     *
     * @param title The title of the item.
     */
    public static boolean isCached(String title) {
        synchronized (lock) {
            return cacheKeys.contains(title);
        }
    }

    /**
     * Deletes the local files of every item in slot 0 and revalidates the items.
     *
     * @param slot Unused, slot 0 is always flushed.
     */
    public void flushItems(short slot) {
        FileInfo f = null;
        int cnt = 0;

        ServiceContentInfo entry = entryFor((short) 0);
        cnt = entry.entries.size();

        // Local, temp and stored copies are removed, then validate clears the file fields of any
        // item whose local file no longer exists.
        for (int i = 0; i < cnt; i++) {
            f = (FileInfo) entry.entries.elementAt(i);
            f.deleteFile();
            f.deleteTemp();
            f.deleteStore();
            f.validate();
        }
    }

    /**
     * Writes the content to the store under the given folder.
     *
     * @param slot The slot number of the entry instance.
     * @param title The folder of the content.
     * @param f The content to write.
     */
    public void setItem(short slot, String title, PagedBody f) {
        synchronized (AttachmentCache.lock) {
            ServiceContentInfo entry;

            // title is the folder the content is stored under. The file name comes from f.title.
            if ((entry = entryFor(slot)) != null) {
                if (f != null) {
                    storeItem(slot, entry, f, title, f.title);
                }
            }
        }
    }

    /**
     * A missing class surfaces as NoClassDefFoundError, an Error, so callers need no checked
     * handling.
     */
    private static Class findClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /** Rethrows any exception unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast a no-op, so a checked exception leaves without a throws clause.
        // The RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
