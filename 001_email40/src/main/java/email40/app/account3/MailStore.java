package email40.app.account3;

import email40.app.config.AccountDescriptor;
import email40.app.config.ClientConfig;
import email40.app.util.Account;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The application store: client settings, provider descriptors and the files every job keeps its
 * data in. The subclass names the files.
 */
public abstract class MailStore {
    public static final int formatVersion = 1;
    public static long lastSaveTime = 0L;
    public static long lastRetryTime = 0L;
    public static boolean initialized = false;
    private static MailStore instance = null;

    public int mode = 0;
    public String folderId = "unassigned";
    public String keyName = "token";
    public String accountName = null;
    public Hashtable extras = new Hashtable();
    public boolean loaded = false;
    public boolean verified = false;
    /** False while an offered update is pending its download. */
    public boolean online = true;
    /** Set once the sign-in prompt for the phone's own account has been offered. */
    public boolean locked = false;
    public int retryCount = 0;
    /** Automatic updates also run while roaming. */
    public boolean roamingEnabled = false;
    /** An alert asks before a message is deleted. */
    public boolean confirmDelete = true;
    /** An alert with the size asks before an attachment is downloaded. */
    public boolean confirmDownload = true;

    private final ClientConfig owner;
    private Account listener = null;
    private String baseUrl = null;
    private String versionString = null;
    private Vector items = new Vector();

    protected MailStore(ClientConfig owner) {
        this.owner = owner;
    }

    public static MailStore getInstance() {
        return instance;
    }

    public static void setInstance(MailStore store) {
        instance = store;
    }

    public final ClientConfig getOwner() {
        return owner;
    }

    public final Account getListener() {
        return listener;
    }

    public final void setListener(Account listener) {
        this.listener = listener;
    }

    public final String getBaseUrl() {
        return baseUrl;
    }

    public final void setBaseUrl(String url) {
        if (url != null && !url.endsWith("/")) {
            url = url + "/";
        }
        baseUrl = url;
    }

    /**
     * The folder that holds the files of one account or service key.
     */
    protected final String resolveUrl(String key) {
        return new StringBuffer().append(getBaseUrl()).append(key).append('/').toString();
    }

    public final String getTempDir() {
        return new StringBuffer().append(getBaseUrl()).append("tmp/").toString();
    }

    public final void setAccountName(String name) {
        accountName = name;
    }

    public final void runInBackground(String url) {
        new UpgradeChecker(this, url).start();
    }

    public static String buildUpdateUrl(String server, String variant, String version) {
        if (server == null || server.length() == 0) {
            return null;
        }
        return new StringBuffer().append(server).append("?variant=").append(variant)
            .append("&version=").append(version).toString();
    }

    /**
     * Keeps the numeric parts of a version and the dots between them: "v2.2.1 beta" gives
     * "2.2.1".
     */
    public static String formatVersion(String version) {
        StringBuffer sb = new StringBuffer();
        if (version != null) {
            for (int i = 0; i < version.length(); i++) {
                char c = version.charAt(i);
                if ((c >= '0' && c <= '9') || (c == '.' && sb.length() > 0)) {
                    sb.append(c);
                } else if (sb.length() > 0) {
                    break;
                }
            }
        }
        return sb.toString();
    }

    public final String getVersionString() {
        if (versionString == null) {
            versionString = fetchVersion();
        }
        return versionString;
    }

    /**
     * The client's protocol entry for a server kind (0 IMAP, 3 POP3: the order the MIDlet adds them
     * to its config), or -1 when it has none.
     */
    public final short lookupShort(short kind) {
        return owner != null && kind < owner.getEntries().size() ? kind : (short) -1;
    }

    public final AbstractItem findItemById(String id) {
        if (id == null) {
            return null;
        }
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                AbstractItem item = (AbstractItem) items.elementAt(i);
                if (item instanceof AccountDescriptor && id.equals(((AccountDescriptor) item).accountKey)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * A descriptor with the id of a stored one replaces it; any other is appended.
     */
    public final void addItem(AbstractItem item) {
        synchronized (items) {
            int index = item instanceof AccountDescriptor
                ? items.indexOf(findItemById(((AccountDescriptor) item).accountKey)) : -1;
            if (index >= 0) {
                items.setElementAt(item, index);
            } else {
                items.addElement(item);
            }
        }
    }

    public final void updateItem(AccountDescriptor item) {
        addItem(item);
    }

    public final AbstractItem findItemByName(String name) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                AbstractItem item = (AbstractItem) items.elementAt(i);
                if (name != null && name.equals(item.baseKey)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * A provider is listed for the SIM whose IMSI it holds.
     */
    public static void applyCdsFlag(AbstractItem item) {
        AccountDescriptor provider = (AccountDescriptor) item;
        provider.listed = provider.isAllowed(getInstance().getListener().getImsi());
    }

    /**
     * The descriptor at index in the order they were added, or null when there is none.
     */
    public final AbstractItem firstItem(int index) {
        return index < items.size() ? (AbstractItem) items.elementAt(index) : null;
    }

    public final int itemCount() {
        return items.size();
    }

    /**
     * The descriptors in the order they were added.
     */
    public final Vector getItemsSortedByDate() {
        return items;
    }

    /**
     * Reads the settings and descriptors from the store file, or from its backup when the store
     * file gives nothing.
     */
    public final void load() throws IOException {
        StoreHandle handle = openStore();
        if (!loadFrom(handle)) {
            handle.sync();
            handle = openBackup();
            loadFrom(handle);
            handle.equalsHandle(openStore());
            handle.close();
        }
        loaded = true;
    }

    private boolean loadFrom(StoreHandle handle) throws IOException {
        DataReader reader = handle.openReader();
        if (reader == null) {
            handle.close();
            return false;
        }
        try {
            if (reader.readInt() != formatVersion) {
                return false;
            }
            reader.readObject();
            Vector stored = (Vector) reader.readObject();
            folderId = reader.readString();
            roamingEnabled = reader.readBoolean();
            synchronized (items) {
                items.removeAllElements();
                for (int i = 0; i < stored.size(); i++) {
                    items.addElement(stored.elementAt(i));
                }
            }
            return true;
        } finally {
            reader.close();
            handle.close();
        }
    }

    /**
     * Writes the settings record, the descriptors, the device id and the roaming setting; the backup is made equal on
     * close.
     */
    public final boolean save() {
        StoreHandle handle = openStore();
        try {
            handle.equalsHandle(openBackup());
            ObjectWriter writer = handle.openOptions();
            if (writer == null) {
                return false;
            }
            writer.writeInt(formatVersion);
            writer.writeObject(owner);
            synchronized (items) {
                writer.writeObject(items);
            }
            writer.writeObject(folderId);
            writer.writeBoolean(roamingEnabled);
            lastSaveTime = System.currentTimeMillis();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            handle.close();
        }
    }

    public abstract void reset();

    public abstract boolean isAvailable();

    protected abstract String fetchVersion();

    public abstract StoreHandle openStream(String name);

    public abstract StoreHandle openDefault();

    public abstract StoreHandle openTemp();

    public abstract StoreHandle openNamed(String service);

    public abstract StoreHandle openPath(String path);

    public abstract StoreHandle openRoot();

    public abstract StoreHandle openStore();

    public abstract StoreHandle openBackup();

    public abstract StoreHandle openLegacy();

    public abstract StoreHandle openIndex();

    public abstract StoreHandle openWithKey(String base, String name, int page);

    public abstract StoreHandle openWithKeyAlt(String base, String name, int page);

    public abstract StoreHandle openSlot(int slot);

    public abstract StoreHandle openSlotAlt(int slot);

    public abstract StoreHandle openFile(String path);

    public abstract StoreHandle openBackupNamed(String path);

    public abstract StoreHandle openMain();

    public abstract StoreHandle openCache();

    public abstract StoreHandle openLegacyNamed(String path);

    public abstract StoreHandle openIndexNamed(String path);

    public abstract StoreHandle openAlias(String path);

    public abstract StoreHandle openFolder(String path);

    public abstract StoreHandle openMainNamed(String path);

    public abstract StoreHandle openCacheNamed(String path);

    public abstract StoreHandle openArchive(String path);

    public abstract StoreHandle openDraft(String path);

    public abstract StoreHandle openSent(String path);

    public abstract StoreHandle openTrash(String path);

    public abstract Vector listFolders(String path);

    public abstract Vector listMessages(String path);
}
