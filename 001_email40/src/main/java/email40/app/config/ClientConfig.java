/*
 * Holds the mail client's settings as one persisted record named "EmailClientConfig1", plus
 * helpers that read other stores and files through the same shared MailStore instance. create
 * fills the store's owner object through read. read and write walk the same fixed field sequence,
 * so any field added to one must go into the other at the same position. A separate seven-slot
 * string cache is loaded lazily from a cache store, falling back to the main store, and is
 * rewritten as a whole on each setCachedValue. The remaining methods resolve server URLs, keep
 * per-account bypass flags and per-folder key tables, and trim the file system against the known
 * accounts and a byte limit.
 */
package email40.app.config;

import email40.app.account3.AbstractItem;
import email40.app.account3.AccountInfo;
import email40.app.account3.AttachmentCache;
import email40.app.account3.DataReader;
import email40.app.account3.LruTableCache;
import email40.app.account3.MailStore;
import email40.app.account3.ObjectWriter;
import email40.app.account3.Record;
import email40.app.account3.StoreHandle;
import email40.app.account3.SyncManager;
import email40.app.codec.ByteCodec;
import email40.app.factory.ObjectFactory;
import email40.app.file.Jsr75File;
import email40.app.io.FileInfo;
import email40.app.log2.Log;
import email40.app.mail.MailUtil;
import email40.app.mail.Store;
import email40.app.registry.ServiceRegistry;
import email40.app.request.ClientRequest;
import email40.app.util.AppUtil;
import email40.app.util.BaseHandler;
import email40.app.util.StringUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ClientConfig implements Record, ObjectFactory {

    /**
     * The one record name this factory handles; getNames returns it, and create and getTypeName
     * use the same literal.
     */
    private static final String[] configNames = new String[] {
            "EmailClientConfig1",
    };
    public int maxRetries = 10;
    public int bufferSize = 2048;
    public int maxCacheSize = 10240;
    public int timeoutSeconds = 30;
    public int pollIntervalSeconds = 30;
    private String productName = "Example Mail Client";
    private String shortProductName = "Example Mail";
    public int pageSize = 10;
    /**
     * Message counts of the mail handlers: a first inbox fetch, a special or other folder, a
     * refresh or older-mail page, the step added for a folder not yet synced, and the most a
     * POP3 fetch takes.
     */
    public short inboxFetchCount = 20;
    public short specialFetchCount = 20;
    public short defaultFetchCount = 20;
    public short mailFetchCount = 25;
    public short refreshFetchCount = 25;
    public short fetchIncrement = 10;
    public int mailFetchLimit = 25;
    /**
     * Sync server; when set and no server is known, the communication manager starts the
     * launch task.
     */
    public String syncUrl = "";
    public String defaultUrl = "";
    public String hostName = "";
    public String hostAddress = "";
    public String hostAlias = "";
    public String proxyUrl = "";
    public String userName = "";
    public String locale = "";
    public String region = "";
    public String brand = "";
    public boolean useDefaults = false;
    public boolean sslEnabled = true;
    private boolean autoSync = true;
    public boolean notifyEnabled = true;
    public String accessKey = "";
    public long lastUpdate = -1L;
    public long lastCheck = -1L;
    /**
     * Stays null until the first getCachedValue, which allocates seven slots, so setCachedValue
     * and saveCache need that call to have happened first or they hit a NullPointerException.
     */
    private String[] cachedValues = null;
    public int threadCount = 5;
    private boolean compressed = false;
    public String vendorName = "";
    public String vendorCode = "";
    private int version = 3;
    private int maxStorageBytes = 2048000;
    /**
     * The same entries, in the same order, as the initial serviceIds; unlike serviceIds, this
     * static copy is never replaced by loadDefaults or read.
     */
    public static final String[] SERVICE_IDS = new String[] {"AOL", "windows_live", "YMail", "generic", "SBCYahoo"
                                                ,"AIM", "bellsouth", "rogers", "gmail", "ovi", "googlemail", "activesync", "163", "126",
                                               "139", "qq", "sina", "sohu", "tom", "WO", "itelcel" };
    /**
     * Replaced as a whole by loadDefaults and by read; write stores its length as a short,
     * followed by each entry.
     */
    public String[] serviceIds = new String[] {"AOL", "windows_live", "YMail", "generic", "SBCYahoo", "AIM",
            "bellsouth", "rogers", "gmail", "ovi", "googlemail", "activesync", "163", "126", "139", "qq", "sina",
            "sohu", "tom", "WO", "itelcel" };
    /**
     * Set by loadDefaults to a lowercased, comma-separated list of resource paths, and persisted
     * as one string.
     */
    private String colorsPath = null;
    /**
     * Maps an account name to a Boolean bypass flag; setFlag and isBypassCds key it by the
     * application account, and read swaps a null it loads for an empty table.
     */
    private Hashtable flagMap = new Hashtable();
    /**
     * Maps a folder-derived key string to an LruTableCache created with recordCapacity entries;
     * addRecord fills it and read restores it.
     */
    private Hashtable recordsByKey = new Hashtable();
    private int recordCapacity = 3;
    public boolean active = true;
    public short offsetMinutes = 0;
    public short workdayStart = 540;
    public short workdayEnd = 1320;
    public long lastFetchTime = -1L;
    public long lastSyncStamp = -1L;
    public boolean forceRefresh = false;
    public boolean useCache = true;
    public long refreshMillis = 60000L;
    public int maxAttempts = 5;
    public int sessionTimeoutMillis = 7200000;
    public boolean silent = false;
    public int idleMillis = 600000;
    private short retryLimit = 3;
    public short maxFolders = 10;
    public short maxMessages = 10;
    public short maxAttachments = 20;
    public short maxRecipients = 20;
    public short maxRecents = 20;
    public short maxSearchResults = 10;
    public boolean showPreview = true;
    /** The most accounts the client keeps. */
    public int maxAccounts = 5;
    /** When the application last started, in milliseconds. */
    public long lastStartTime = -1L;
    /** The image cache is dropped when the application goes to the background. */
    public boolean pendingRefresh = false;
    /** Data the server sends with a forced sign-out. */
    public String extraData = "";
    /** A message list item opens its preview when it takes the focus. */
    public boolean previewOnFocus = false;
    /** The online address book is offered in the address-book menu. */
    public boolean hasFeature = true;
    public int iconSize = 16;
    public long dataExpiryMillis = 86400000L;
    public long indexExpiryMillis = 86400000L;
    public String defaultServiceId = "";
    /** The SIM the provider list was fetched for. */
    public String imsi = "";
    public String imsiSource = "";
    public String iconPath = "";
    public String iconMimeType = "";
    public String urlA = "";
    public String urlAType = "";
    public String urlC = "";
    public String urlCType = "";
    public String urlD = "";
    public String urlDType = "";
    public String termsUrl = "http://terms.example";
    public String privacyUrl = "http://privacy.example";
    public String defaultAccount = null;
    private String termsVersion = null;
    private String privacyVersion = null;
    private boolean termsAccepted = false;
    private boolean cdsEnabled = true;
    /**
     * These server strings are static but are read and written per record, so loading any record
     * replaces the values for the whole class.
     */
    private static String cdsProdUrl = "https://cds-prod.example/cds";
    private static String cdsStagingUrl = "https://cds-staging.example/cds";
    private static String cdsPartnerUrl = "https://cds-partner.example/cds";
    private static String cdsPartnerBackupUrl = "https://cds-partner.example/cds";
    private static String cdsFuncUrl = "https://cds-functest.example/cds";
    private static String cdsFuncBackupUrl = "https://cds-functest.example/cds";
    private static String notifServer = "socket://notif-prod.example:3717";
    private static String notifServerStaging = "notif-staging.example:3717";
    private static String notifServerAlt = "";
    private static String alphaServer = "alpha.example:80";
    private static String serverAddressPrimary = "203.0.113.36:8008";
    private static String serverAddressSecondary = "203.0.113.102:8008";
    /**
     * Static like the server strings, and likewise overwritten class-wide whenever a record is
     * read.
     */
    public static long cacheTtlMillis = 21600000L;
    public static long pollMillis = 900000L;
    public static long syncMillis = 900000L;
    public static long retentionMillis = 2419200000L;
    public String deviceKey = "";
    public boolean flagZ = false;
    public short levelA = 0;
    public short levelB = 0;
    public short levelC = 0;
    public static boolean debugEnabled = true;
    /**
     * Persisted as a single object; getMatrix and setMatrix hand out and take the array itself,
     * not a copy.
     */
    private int[][] periodMatrix;
    /**
     * The persisted list, which is distinct from entryList; addEntry and getEntries work only on
     * entryList, which is never written.
     */
    private Vector entries;
    /**
     * read always builds a fresh two-element array, and write creates a zeroed one first if it is
     * still null.
     */
    public int[] pairCounts;
    private Vector entryList = new Vector();
    /**
     * Caches the provider class after the first lookup in isBypassCds, so Class.forName runs only
     * once.
     */
    private static Class configClass;

    /**
     * Does not build a new object: for the matching name it reads the stream into the MailStore
     * owner and returns it. Any other name returns null and leaves the reader untouched.
     */
    public final Record create(String recordName, DataReader reader) throws IOException {
        Record record = null;
        if ("EmailClientConfig1".equals(recordName)) {
            record = (Record) MailStore.getInstance().getOwner();
            record.read(reader);
        }
        return record;
    }

    public final String[] getNames() {
        return configNames;
    }

    /**
     * Splits the built-in service list on commas into serviceIds; if the split yields nothing,
     * serviceIds becomes an empty array rather than null.
     */
    public final void loadDefaults() {
        String services = "AOL,windows_live,YMail,generic,SBCYahoo,AIM,bellsouth,rogers,gmail,ovi,googlemail,"
                + "activesync,163,126,139,qq,sina,sohu,tom,WO,itelcel";
        String colors =
                "email40\\data\\${brand.WO.folder}\\colors.xml,email40\\data\\126\\colors.xml,email40\\data\\139\\colors.xml,email40\\data\\163\\colors.xml,email40\\data\\AIM\\colors.xml,email40\\data\\AOL\\colors.xml,email40\\data\\YMail\\colors.xml,email40\\data\\colors.xml,email40\\data\\generic\\colors.xml,email40\\data\\gmail\\colors.xml,email40\\data\\googlemail\\colors.xml,email40\\data\\itelcel\\colors.xml,email40\\data\\ovi\\colors.xml,email40\\data\\qq\\colors.xml,email40\\data\\sina\\colors.xml,email40\\data\\sohu\\colors.xml,email40\\data\\tom\\colors.xml,email40\\data\\windows_live\\colors.xml,"
                + "email40\\icons\\126\\db.png,email40\\icons\\126\\s_icon.png,email40\\icons\\139\\db.png,email40\\icons\\139\\s_icon.png,email40\\icons\\163\\db.png,email40\\icons\\163\\s_icon.png,email40\\icons\\WO\\db.png,email40\\icons\\WO\\s_icon.png,email40\\icons\\YMail\\db.png,email40\\icons\\YMail\\icons.png,email40\\icons\\YMail\\n_icon.png,email40\\icons\\YMail\\s_icon.png,"
                + "email40\\icons\\ac_icon.png,email40\\icons\\ad_icon.png,email40\\icons\\add_account.png,email40\\icons\\an_icon.png,email40\\icons\\anim_f1.png,email40\\icons\\anim_f2.png,email40\\icons\\app.png,email40\\icons\\arrow_left.png,email40\\icons\\arrow_right.png,email40\\icons\\arrows.png,email40\\icons\\bg.png,email40\\icons\\button.png,email40\\icons\\button_custom.png,email40\\icons\\cb_rb.png,email40\\icons\\collapse.png,email40\\icons\\comm_failure.png,email40\\icons\\comm_offline.png,email40\\icons\\comm_process.png,email40\\icons\\comm_send.png,"
                + "email40\\icons\\comm_send_frm3.png,email40\\icons\\comm_success.png,email40\\icons\\dlg_popup.png,email40\\icons\\downloaded.png,email40\\icons\\expand.png,email40\\icons\\file_browser.png,"
                + "email40\\icons\\general_settings.png,email40\\icons\\generic\\db.png,email40\\icons\\generic\\folder.png,email40\\icons\\generic\\icons.png,email40\\icons\\generic\\icons_followup.png,email40\\icons\\generic\\icons_foward_reply.png,email40\\icons\\generic\\icons_priority.png,email40\\icons\\generic\\icons_sensitivity.png,email40\\icons\\generic\\icons_stars.png,email40\\icons\\generic\\n_icon.png,email40\\icons\\generic\\s_icon.png,"
                + "email40\\icons\\gmail\\db.png,email40\\icons\\gmail\\n_icon.png,email40\\icons\\gmail\\s_icon.png,"
                + "email40\\icons\\googlemail\\db.png,email40\\icons\\googlemail\\n_icon.png,email40\\icons\\googlemail\\s_icon.png,email40\\icons\\icons_addbook.png,email40\\icons\\itelcel\\db.png,email40\\icons\\itelcel\\s_icon.png,"
                + "email40\\icons\\on_off_icons.png,email40\\icons\\op_logo.png,email40\\icons\\ovi\\db.png,email40\\icons\\ovi\\icons.png,email40\\icons\\ovi\\n_icon.png,email40\\icons\\ovi\\s_icon.png,email40\\icons\\ovi\\softnote.png,email40\\icons\\ovi\\status.png,email40\\icons\\ovi\\wm.png,email40\\icons\\progress_bar.png,email40\\icons\\qq\\db.png,email40\\icons\\qq\\s_icon.png,"
                + "email40\\icons\\remove.png,email40\\icons\\roaming.png,email40\\icons\\search_20x20_24.png,email40\\icons\\shortcuts.png,email40\\icons\\signin.png,email40\\icons\\sina\\db.png,email40\\icons\\sina\\s_icon.png,email40\\icons\\sohu\\db.png,"
                + "email40\\icons\\sohu\\s_icon.png,email40\\icons\\splashscr.png,email40\\icons\\tom\\db.png,email40\\icons\\tom\\s_icon.png,"
                + "email40\\icons\\windows_live\\db.png,email40\\icons\\windows_live\\folder.png,email40\\icons\\windows_live\\icons.png,"
                + "email40\\icons\\windows_live\\n_icon.png,email40\\icons\\windows_live\\s_icon.png,"
                + "email40\\icons\\zoom.png,"
                + "email40\\lang\\generic\\lang.xx,";

        Vector vec = null;
        String[] sids = new String[0];

        if (StringUtils.isNotEmpty(services)) {
            vec = MailUtil.splitByString(services, ",", true, null, (short) 0);
        }

        // set services
        if (vec != null && vec.size() > 0) {
            sids = new String[vec.size()];
            vec.copyInto(sids);
        }
        serviceIds = sids;

        // The whole list is lowercased first, so mixed-case folders such as YMail or windows_live
        // appear in lowercase in the stored path. After that, each doubled backslash is collapsed
        // to a single one.
        colorsPath = StringUtils.replace(colors.toLowerCase(), "\\\\", "\\");
        useDefaults = true;
        sslEnabled = true;
    }

    /**
     * Each non-null item from the descriptor array gets its signature computed before it is added,
     * so the store never receives an unsigned item; a null array adds nothing.
     */
    public final void applyTo(MailStore mailStore) {
        AbstractItem[] items = AccountDescriptor.newArray();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                AbstractItem message = items[i];
                if (message != null) {
                    message.computeSignature();
                    mailStore.addItem(message);
                }
            }
        }
    }

    /**
     * Returns the index of the entry just appended, so the first call returns 0 and the third
     * returns 2.
     */
    public final int addEntry(String entry) {
        entryList.addElement(entry);
        return entryList.size() - 1;
    }

    public final Vector getEntries() {
        return entryList;
    }

    /**
     * Passes no request, so type 0 always resolves to null here; only types 1 and 2 give a URL.
     */
    public final String getUrl(
    	 AbstractItem message,
         int type
        ) {
        return resolveUrl(message, type, null);
    }

    /**
     * For type 0 with a request whose parent store is found, the store renders the URL. Types 1
     * and 2 then take fixed server strings, and because type 0 has no case in the switch, the
     * rendered value survives. Any other type, or type 0 without a store, returns null.
     */
    public static String resolveUrl(AbstractItem message, int type, ClientRequest req) {
    	Store store; 
    	
    	String url = null;

        if (type == 0 && req != null && (store = MailUtil.lookup(req.parentId)) != null) {
            url = store.render(message, req);
        }

        switch (type) {
        case 1:
            url = cdsProdUrl;
            break;
        case 2:
            url = notifServer;
            break;
        }
        // Logs only when a handler is attached, so no string is built when logging is off.
        if (Log.getInstance().hasHandler()) {
            Log.getInstance().log(null, (new StringBuffer()).append("getURL(): url = ").append(url)
                .toString());
        }
        return url;
    }

    /**
     * On the first call it allocates the slots and loads them, trying the cache store first. The
     * main store is used only when the cache store gave no reader or threw. An IOException from
     * the main store is swallowed and the array stays allocated, so later calls return null slots
     * without trying to load again. An index outside 0 to 6 throws ArrayIndexOutOfBoundsException.
     */
    public final String getCachedValue(int cacheIndex) {
        if (cachedValues == null) {
            cachedValues = new String[7];
            ClientConfig self = this;
            StoreHandle handle = null;
            try {
                boolean is = false;
                try {
                    handle = MailStore.getInstance().openCache();
                    is = self.loadCache(handle);
                } catch (Exception exception) {}
                // The flag stays false if either openCache or loadCache threw, and also when
                // loadCache found no reader. A version mismatch still counts as loaded, so it does
                // not fall back.
                if (!is) {
                    if (handle != null) {
                        try {
                            // The cache handle is closed before the main store is opened, and
                            // errors from close or sync are ignored so the fallback still runs.
                            handle.close();
                            handle.sync();
                        } catch (Exception exception) {}
                    }
                    handle = null;
                    try {
                        handle = MailStore.getInstance().openMain();
                        self.loadCache(handle);
                    } finally {
                        if (handle != null) {
                            try {
                                handle.close();
                            } catch (Exception exception) {}
                        }
                    }
                }
            } catch (IOException ioexception) {
                // Do nothing
            }
        }
        return cachedValues[cacheIndex];
    }

    /**
     * Writes the whole array back on every change; a failed save is not reported, and the new
     * value stays in memory either way.
     */
    public final void setCachedValue(int cacheIndex, String value) {
        cachedValues[cacheIndex] = value;
        saveCache();
    }

    /**
     * Layout: the store format version as an int, a short count of the non-null slots, then one
     * short index and its value for each such slot. For example, with only slots 0 and 4 set it
     * writes the version, 2, 0, value0, 4, value4. It returns false on any failure and closes the
     * handle in every case.
     */
    private boolean saveCache() {
        boolean saved = false;
        StoreHandle handle = null;
        try {
            handle = MailStore.getInstance().openCache();
            handle.equalsHandle(MailStore.getInstance().openMain());
            ObjectWriter writer = handle.openOptions();
            if (writer != null) {
                try {
                    writer.writeInt(MailStore.formatVersion);
                    // The count pass must come first, because loadCache reads the count before the
                    // pairs and loops exactly that many times.
                    short count = 0;
                    for (int i = 0; i < cachedValues.length; i++) {
                        if (cachedValues[i] != null) {
                            count++;
                        }
                    }
                    writer.writeShort(count);
                    for (int i = 0; i < cachedValues.length; i++) {
                        if (cachedValues[i] != null) {
                            writer.writeShort((short) i);
                            writer.writeObject(cachedValues[i]);
                        }
                    }
                    saved = true;
                } catch (IOException ioexception) {
                }
            }
        } catch (Exception exception) {
            saved = false;
        } finally {
            if (handle != null) {
                handle.close();
            }
        }
        return saved;
    }

    /**
     * Returns false only when there is no handle or no reader. A stored version that differs from
     * MailStore.formatVersion returns true with nothing loaded. Each stored key indexes
     * cachedValues directly, so a key of 7 or more throws. The reader and handle are closed in all
     * cases.
     */
    private boolean loadCache(StoreHandle handle) throws IOException {
        DataReader reader = handle != null ? handle.openReader() : null;
        if (reader == null) {
            return false;
        }
        try {
            int version = reader.readInt();
            if (MailStore.formatVersion == version) {
                short count = reader.readShort();
                for (int i = 0; i < count; i++) {
                    short key = reader.readShort();
                    cachedValues[key] = reader.readString();
                }
            }
        }
        finally {
            if (reader != null) {
                reader.close();
            }
            if (handle != null) {
                handle.close();
            }
        }
        return true;
    }

    public final String getTypeName() {
        return "EmailClientConfig1";
    }

    /**
     * The reads must follow write's order exactly, because each value is taken positionally from
     * the stream. Fields missing from this sequence, such as the fetch counts and host strings,
     * are never persisted and keep their initial values.
     */
    public final void read(DataReader reader) throws IOException {
        try {
            version = reader.readInt();
            maxRetries = reader.readInt();
            bufferSize = reader.readInt();
            maxCacheSize = reader.readInt();
            timeoutSeconds = reader.readInt();
            pollIntervalSeconds = reader.readInt();
            productName = reader.readString();
            shortProductName = reader.readString();
            useDefaults = reader.readBoolean();
            sslEnabled = reader.readBoolean();
            autoSync = reader.readBoolean();
            accessKey = reader.readString();
            lastCheck = reader.readLong();
            lastUpdate = reader.readLong();
            compressed = reader.readBoolean();
            vendorName = reader.readString();
            vendorCode = reader.readString();
            flagMap = (Hashtable) reader.readObject();
            active = reader.readBoolean();
            offsetMinutes = reader.readShort();
            workdayStart = reader.readShort();
            workdayEnd = reader.readShort();
            lastSyncStamp = reader.readLong();
            forceRefresh = reader.readBoolean();
            useCache = reader.readBoolean();
            refreshMillis = reader.readLong();
            maxAttempts = reader.readInt();
            sessionTimeoutMillis = reader.readInt();
            silent = reader.readBoolean();
            idleMillis = reader.readInt();
            dataExpiryMillis = reader.readLong();
            indexExpiryMillis = reader.readLong();
            pageSize = reader.readInt();
            defaultAccount = reader.readString();
            termsVersion = reader.readString();
            privacyVersion = reader.readString();
            notifyEnabled = reader.readBoolean();
            periodMatrix = (int[][]) (int[][]) reader.readObject();
            retryLimit = reader.readShort();
            maxFolders = reader.readShort();
            cdsEnabled = reader.readBoolean();
            maxMessages = reader.readShort();
            maxAttachments = reader.readShort();
            maxRecipients = reader.readShort();
            maxRecents = reader.readShort();
            maxSearchResults = reader.readShort();
            notifServer = reader.readString();
            notifServerStaging = reader.readString();
            notifServerAlt = reader.readString();
            alphaServer = reader.readString();
            serverAddressPrimary = reader.readString();
            serverAddressSecondary = reader.readString();
            termsUrl = reader.readString();
            privacyUrl = reader.readString();
            termsAccepted = reader.readBoolean();
            // The service list is length-prefixed with a short and is sized exactly to that count,
            // so a stored count of 0 yields an empty array.
            short count = reader.readShort();
            serviceIds = new String[count];
            for (int i = 0; i < count; i++) {
                serviceIds[i] = reader.readString();
            }
            colorsPath = reader.readString();
            syncMillis = reader.readLong();
            retentionMillis = reader.readLong();
            pollMillis = reader.readLong();
            cacheTtlMillis = reader.readLong();
            cdsProdUrl = reader.readString();
            cdsStagingUrl = reader.readString();
            cdsPartnerUrl = reader.readString();
            cdsPartnerBackupUrl = reader.readString();
            cdsFuncUrl = reader.readString();
            cdsFuncBackupUrl = reader.readString();
            entries = (Vector) reader.readObject();
            maxStorageBytes = reader.readInt();
            pairCounts = new int[2];
            pairCounts[0] = reader.readInt();
            pairCounts[1] = reader.readInt();
            threadCount = reader.readInt();
            deviceKey = reader.readString();
            recordsByKey = (Hashtable) reader.readObject();
            imsi = reader.readString();
        } finally {
            if (flagMap == null) {
                flagMap = new Hashtable();
            }
            if (entries == null) {
                entries = new Vector(10);
            }
            if (recordsByKey == null) {
                recordsByKey = new Hashtable();
            }
        }
    }

    /**
     * Mirrors read field for field; changing the order or types here without the same change in
     * read would shift every later value.
     */
    public final void write(ObjectWriter writer) throws IOException {
        writer.writeInt(version);
        writer.writeInt(maxRetries);
        writer.writeInt(bufferSize);
        writer.writeInt(maxCacheSize);
        writer.writeInt(timeoutSeconds);
        writer.writeInt(pollIntervalSeconds);
        writer.writeObject(productName);
        writer.writeObject(shortProductName);
        writer.writeBoolean(useDefaults);
        writer.writeBoolean(sslEnabled);
        writer.writeBoolean(autoSync);
        writer.writeObject(accessKey);
        writer.writeLong(lastCheck);
        writer.writeLong(lastUpdate);
        writer.writeBoolean(compressed);
        writer.writeObject(vendorName);
        writer.writeObject(vendorCode);
        writer.writeObject(flagMap);
        writer.writeBoolean(active);
        writer.writeShort(offsetMinutes);
        writer.writeShort(workdayStart);
        writer.writeShort(workdayEnd);
        writer.writeLong(lastSyncStamp);
        writer.writeBoolean(forceRefresh);
        writer.writeBoolean(useCache);
        writer.writeLong(refreshMillis);
        writer.writeInt(maxAttempts);
        writer.writeInt(sessionTimeoutMillis);
        writer.writeBoolean(silent);
        writer.writeInt(idleMillis);
        writer.writeLong(dataExpiryMillis);
        writer.writeLong(indexExpiryMillis);
        writer.writeInt(pageSize);
        writer.writeObject(defaultAccount);
        writer.writeObject(termsVersion);
        writer.writeObject(privacyVersion);
        writer.writeBoolean(notifyEnabled);
        writer.writeObject(periodMatrix);
        writer.writeShort(retryLimit);
        writer.writeShort(maxFolders);
        writer.writeBoolean(cdsEnabled);
        writer.writeShort(maxMessages);
        writer.writeShort(maxAttachments);
        writer.writeShort(maxRecipients);
        writer.writeShort(maxRecents);
        writer.writeShort(maxSearchResults);
        writer.writeObject(notifServer);
        writer.writeObject(notifServerStaging);
        writer.writeObject(notifServerAlt);
        writer.writeObject(alphaServer);
        writer.writeObject(serverAddressPrimary);
        writer.writeObject(serverAddressSecondary);
        writer.writeObject(termsUrl);
        writer.writeObject(privacyUrl);
        writer.writeBoolean(termsAccepted);
        writer.writeShort((short) serviceIds.length);
        for (int i = 0; i < serviceIds.length; i++) {
            writer.writeObject(serviceIds[i]);
        }
        writer.writeObject(colorsPath);
        writer.writeLong(syncMillis);
        writer.writeLong(retentionMillis);
        writer.writeLong(pollMillis);
        writer.writeLong(cacheTtlMillis);
        writer.writeObject(cdsProdUrl);
        writer.writeObject(cdsStagingUrl);
        writer.writeObject(cdsPartnerUrl);
        writer.writeObject(cdsPartnerBackupUrl);
        writer.writeObject(cdsFuncUrl);
        writer.writeObject(cdsFuncBackupUrl);
        writer.writeObject(entries);
        writer.writeInt(maxStorageBytes);
        // Writes zeros for both counts when read never ran, so the stream length stays fixed.
        if (pairCounts == null) {
            pairCounts = new int[2];
        }
        writer.writeInt(pairCounts[0]);
        writer.writeInt(pairCounts[1]);
        writer.writeInt(threadCount);
        writer.writeObject(deviceKey);
        writer.writeObject(recordsByKey);
        writer.writeObject(imsi);
    }

    /**
     * Stores the flag under the current application account, replacing any earlier flag for that
     * account.
     */
    public final void setFlag(boolean flag) {
        String account = MailStore.getInstance().getListener().getApplicationAccount();
        flagMap.get(account);
        flagMap.put(account, new Boolean(flag));
    }

    /**
     * Bypass is true when the current account's stored flag is true, or when the registered
     * property provider reports "byPassCds" as true. The provider can only turn bypass on and
     * never clears a stored true. If the provider class is missing, loadClass throws
     * NoClassDefFoundError.
     */
    public final boolean isBypassCds() {
        boolean bypass = false;
        String account = MailStore.getInstance().getListener().getApplicationAccount();
        Boolean bool = (Boolean) flagMap.get(account);
        if (bool != null) {
            bypass = bool.booleanValue();
        }
        Object obj = ServiceRegistry.getService(configClass != null ? configClass : (configClass = loadClass("email40.app.contacts.AppPropertyProvider")));
        if (obj instanceof email40.app.contacts.AppPropertyProvider && StringUtils
            .isTrue(((email40.app.contacts.AppPropertyProvider) obj).getAppProperty("byPassCds"))) {
            bypass = true;
        }
        return bypass;
    }

    /**
     * Tables are grouped by a key string made from the store's folder id, transformed by
     * ByteCodec, or from fixed default bytes when the folder id is empty. Returns true when the
     * key was newly stored. An existing key is neither overwritten nor reported as added.
     */
    public final boolean addRecord(String key, String value) {
        byte[] prefix = new byte[]{78, 79, 73, 77, 83, 73};
        String folderId = MailStore.getInstance().folderId;
        if (StringUtils.isNotEmpty(folderId)) {
            prefix = ByteCodec.getInstance().transform(folderId.getBytes(), true);
        }
        String cacheKey = new String(prefix);
        LruTableCache table = (LruTableCache) recordsByKey.get(cacheKey);
        boolean added = false;
        if (table == null) {
            // A new table gets recordCapacity entries, 3 by default, and is registered only after
            // its first pair is in place.
            table = new LruTableCache(recordCapacity);
            table.put(key, value);
            recordsByKey.put(cacheKey, table);
            added = true;
        } else if (!table.containsKey(key)) {
            table.put(key, value);
            added = true;
        }
        return added;
    }

    public final int[][] getMatrix() {
        return periodMatrix;
    }

    public final void setMatrix(int[][] matrix) {
        periodMatrix = matrix;
    }

    /**
     * Returns 2 when there is no handler. It returns 1 when the handler is not read-only and is
     * either hidden, or closed while the mail store is verified. Otherwise it returns 0. For
     * example, a closed, visible, writable handler with verified false gives 0.
     */
    public static int getNetworkState() {
        BaseHandler handler = BaseHandler.getInstance();
        if (handler == null) {
            return 2;
        }
        if (!handler.isReadOnly() && (handler.isHidden() || handler.isClosed()) &&
            (handler.isHidden() || !handler.isClosed() || MailStore.getInstance().verified)) {
            return 1;
        }
        return 0;
    }

    public final void cleanupStorage() {
        // The storage limit comes from the store owner, not from this instance, so the owner's
        // persisted maxStorageBytes decides trimming.
        ClientConfig self = (ClientConfig) MailStore.getInstance().getOwner();
        int total = SyncManager.getInstance().getStore().getAccountCount();
        Vector vec = null;
        // Session ids of all existing accounts; they serve as file-name suffixes below, and a null
        // entry is skipped.
        if (total > 0) {
            vec = new Vector();
            for (int i = 0; i < total; i++) {
                AccountInfo entry = SyncManager.getInstance().getStore().getAccount(i);
                if (entry != null) {
                    vec.addElement(entry.sessionId);
                }
            }
        }
        if (Jsr75File.isSupported()) {
            FileInfo[] files = new Jsr75File(MailStore.getInstance().getBaseUrl()).listFiles();

            if (vec != null && vec.size() > 0 && files != null && files.length > 0) {
                Enumeration index = vec.elements();
                while (index.hasMoreElements()) {
                    String suffix = (String) index.nextElement();
                    // For suffix "7" these build names such as "content7.dat" and
                    // "service_backup7.dat". The accounts backup puts the suffix before "_backup",
                    // giving "accounts7_backup.dat".
                    String contentFile = (new StringBuffer()).append("content").append(suffix).append(".dat").toString();
                    String contentBackup = (new StringBuffer()).append("content_backup").append(suffix).append(".dat").toString();
                    String serviceFile = (new StringBuffer()).append("service").append(suffix).append(".dat").toString();
                    String serviceBackup = (new StringBuffer()).append("service_backup").append(suffix).append(".dat").toString();
                    String contentPrimary = (new StringBuffer()).append("contentprimary").append(suffix).append(".dat").toString();
                    String contentPrimaryBackup = (new StringBuffer()).append("contentprimary_backup").append(suffix).append(".dat").toString();
                    String contentOther = (new StringBuffer()).append("contentother").append(suffix).append(".dat").toString();
                    String contentOtherBackup = (new StringBuffer()).append("contentother_backup").append(suffix).append(".dat").toString();
                    String servicePrimary = (new StringBuffer()).append("serviceprimary").append(suffix).append(".dat").toString();
                    String servicePrimaryBackup = (new StringBuffer()).append("serviceprimary_backup").append(suffix).append(".dat").toString();
                    String serviceOther = (new StringBuffer()).append("serviceother").append(suffix).append(".dat").toString();
                    String serviceOtherBackup = (new StringBuffer()).append("serviceother_backup").append(suffix).append(".dat").toString();
                    String accountsFile = (new StringBuffer()).append("accounts").append(suffix).append(".dat").toString();
                    String accountsBackup = (new StringBuffer()).append("accounts").append(suffix).append("_backup").append(".dat").toString();

                    // Files of known accounts are kept out of the deletion list
                    FileInfo[] filteredFiles = filterFiles(files, contentFile);
                    filteredFiles = filterFiles(filteredFiles, contentBackup);
                    filteredFiles = filterFiles(filteredFiles, serviceFile);
                    filteredFiles = filterFiles(filteredFiles, serviceBackup);
                    filteredFiles = filterFiles(filteredFiles, contentPrimary);
                    filteredFiles = filterFiles(filteredFiles, contentPrimaryBackup);
                    filteredFiles = filterFiles(filteredFiles, contentOther);
                    filteredFiles = filterFiles(filteredFiles, contentOtherBackup);
                    filteredFiles = filterFiles(filteredFiles, servicePrimary);
                    filteredFiles = filterFiles(filteredFiles, servicePrimaryBackup);
                    filteredFiles = filterFiles(filteredFiles, serviceOther);
                    filteredFiles = filterFiles(filteredFiles, serviceOtherBackup);
                    filteredFiles = filterFiles(filteredFiles, accountsFile);
                    filteredFiles = filterFiles(filteredFiles, accountsBackup);
                    // The shrinking list carries over to the next account, so after the loop it
                    // holds only files matching no account's names.
                    files = filteredFiles;

                    Vector keepList = new Vector();
                    StoreHandle handle = null;
                    handle = MailStore.getInstance().openStream((new StringBuffer())
                        .append(MailStore.getInstance().getBaseUrl()).append(suffix).toString());
                    // The collected paths are reduced to bare file names to test the "page_"
                    // prefix. The full entries are kept, and matching ones are dropped from what
                    // goes to AttachmentCache.cleanStale.
                    handle.setItems(keepList);
                    Vector filtered = new Vector();
                    for (int i = 0; i < keepList.size(); i++) {
                        String path = (String) keepList.elementAt(i);
                        int pos = path.lastIndexOf('/');
                        if (pos != -1) {
                            path = path.substring(pos + 1);
                        }
                        if (!path.startsWith("page_")) {
                            filtered.addElement(keepList.elementAt(i));
                        }
                    }
                    keepList = filtered;

                    // The content and service file names of this account are passed along as
                    // prefixes that cleanStale is to retain.
                    Vector retainPrefixes = new Vector();
                    retainPrefixes.addElement(contentFile);
                    retainPrefixes.addElement(serviceFile);
                    AttachmentCache.cleanStale(suffix, keepList, retainPrefixes);
                }
            }

            // Among the leftover files, those whose path starts with "content" or "service" get
            // canWrite called. An "accounts" file gets the call only when it is longer than 35
            // bytes.
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    Jsr75File file = (Jsr75File) files[i];
                    if (file.getPath().startsWith("content") || file.getPath().startsWith("service")) {
                        file.canWrite();
                    } else if (file.getPath().startsWith("accounts") && files[i].getLength() > 35) {
                        file.canWrite();
                    }
                }
            }

            Vector sizedFiles = null;
            Jsr75File cacheDir = new Jsr75File(MailStore.getInstance().getTempDir());
            if (cacheDir.canRead()) {
                FileInfo[] cachedFiles = cacheDir.listFiles();
                if (cachedFiles != null && cachedFiles.length > 0) {
                    // The total is summed over all temp files before sorting, and each file is
                    // added to the list for AppUtil.sortVector to order.
                    long totalSize = 0L;
                    sizedFiles = new Vector();
                    for (int i = 0; i < cachedFiles.length; i++) {
                        Jsr75File item = (Jsr75File) cachedFiles[i];
                        long size = item.getLength();
                        sizedFiles.addElement(item);
                        totalSize += size;
                    }
                    AppUtil.sortVector(sizedFiles);
                    Object[] entriesArr = new Object[sizedFiles.size()];
                    sizedFiles.copyInto(entriesArr);
                    sizedFiles.removeAllElements();

                    // Walks the sorted files, calling canWrite on each and subtracting its length,
                    // and stops once the total falls below the limit. For example, with a limit of
                    // 2048000 and a total of 2500000, files of 300000 and 200000 bring it to
                    // 2200000 and then 2000000, where the walk stops.
                    if (totalSize > 0 && totalSize >= self.maxStorageBytes) {
                        for (int i = 0; i < entriesArr.length && totalSize >= self.maxStorageBytes; i++) {
                            Jsr75File fileObj = (Jsr75File) entriesArr[i];
                            long size = fileObj.getLength();
                            fileObj.canWrite();
                            totalSize -= size;
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps every file whose path differs exactly from the target. For example, [content7.dat,
     * accounts7.dat] filtered by "content7.dat" gives [accounts7.dat]. It returns an empty array
     * rather than null when nothing is left, and each entry must be a Jsr75File or the cast
     * throws.
     */
    private static FileInfo[] filterFiles(FileInfo[] list, String targetName) {
        Vector filtered = new Vector();
        for (int i = 0; i < list.length; i++) {
            Jsr75File file = (Jsr75File) list[i];
            if (!file.getPath().equals(targetName)) {
                filtered.addElement(file);
            }
        }
        if (filtered.size() > 0) {
            Jsr75File[] result = new Jsr75File[filtered.size()];
            filtered.copyInto(result);
            return result;
        }
        return new Jsr75File[0];
    }

    /**
     * Turns a missing class into NoClassDefFoundError with the same message, so callers need no
     * checked-exception handling.
     */
    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException exception) {
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }
}
