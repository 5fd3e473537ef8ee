/*
 * Builds storage handles for the mail client. Each handle is a DataFile whose name is a base
 * location plus a category word ("accounts", "clientcfg", "ccscfg", "service", "content",
 * "servicectx" or "page_"), optional qualifiers such as "primary", "other" or "_backup", and
 * usually ".dat". The constructor registers the object as the MailStore singleton, so listFolders
 * and listMessages, which call back through MailStore.getInstance(), reach these same methods. The
 * class also builds the client id string in fetchVersion, checks the stored obsolete-version key
 * in isAvailable, and computes the client version once, caching it in a static field.
 */
package email40.app.codec;

import email40.app.util.Account;
import email40.app.util.StringUtils;
import email40.app.config.ClientConfig;
import email40.app.account3.MailStore;
import email40.app.account3.RecordStoreCache;
import email40.app.account3.StoreHandle;
import email40.app.registry.ServiceRegistry;
import email40.app.storage.DataFile;

import java.util.Vector;

public final class AppStorage extends MailStore {
    /**
     * Class objects for registry lookups, loaded by loadClass the first time each is needed and
     * reused after that.
     */
    private static Class appDescriptorClass;
    private static Class profileInfoClass;
    /**
     * Starts empty, which tells getClientVersion to compute the value on its next call.
     */
    private static String clientVersion;
    static {
        clientVersion = "";
    }

    public AppStorage(ClientConfig config) {
        super(config);
        // The constructor registers the new object as the shared store, and every
        // MailStore.getInstance() call in this class relies on that.
        MailStore.setInstance(this);
    }

    public final StoreHandle openStream(String name) {
        return new DataFile(name);
    }

    public final StoreHandle openDefault() {
        // Uses the two-argument DataFile constructor with false, like the other fixed-name
        // handles; openStream, openNamed, openPath and the path-based variants use the
        // one-argument form.
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("accounts").append(".dat").toString(), false);
    }

    public final StoreHandle openTemp() {
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("accounts").append("_backup").append(".dat").toString(), false);
    }

    public final StoreHandle openNamed(String service) {
        // The location comes from resolveUrl(service) rather than getBaseUrl(), and the service
        // name is also part of the file name, so "x" gives resolveUrl("x") + "servicex.dat".
        return new DataFile(new StringBuffer().append(resolveUrl(service)).append("service").append(service).append(".dat").toString());
    }

    public final StoreHandle openPath(String path) {
        return new DataFile(new StringBuffer().append(resolveUrl(path)).append("content").append(path).append(".dat").toString());
    }

    public final StoreHandle openRoot() {
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("clientcfg").append("DebugMode").append(".dat").toString(), false);
    }

    public final StoreHandle openStore() {
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("clientcfg").append(".dat").toString(), false);
    }

    public final StoreHandle openBackup() {
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("clientcfg").append("_backup").append(".dat").toString(), false);
    }

    public final StoreHandle openLegacy() {
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("ccscfg").append(".dat").toString(), false);
    }

    public final StoreHandle openIndex() {
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("ccscfg").append("_backup").append(".dat").toString(), false);
    }

    public final StoreHandle openWithKey(String base, String name, int page) {
        // Unlike the other handles, this name has no ".dat" suffix: page 3 ends in "_3". The name
        // passes through StringUtils.replaceChars with a null set and '_' before it is appended.
        return new DataFile(new StringBuffer().append(resolveUrl(base)).append("page_").append(StringUtils.replaceChars(name, (char[])null, '_')).append("_").append(page).toString());
    }

    public final StoreHandle openWithKeyAlt(String base, String name, int page) {
        // Builds the same name as openWithKey but uses the two-argument DataFile constructor with
        // false.
        return new DataFile(new StringBuffer().append(resolveUrl(base)).append("page_").append(StringUtils.replaceChars(name, (char[])null, '_')).append("_").append(page).toString(), false);
    }

    public final StoreHandle openSlot(int slot) {
        // For slot 2 the name is base + "servicectx_2.dat"; openSlotAlt builds the identical name
        // and constructor call.
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("servicectx").append("_").append(slot).append(".dat").toString(), false);
    }

    public final StoreHandle openSlotAlt(int slot) {
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("servicectx").append("_").append(slot).append(".dat").toString(), false);
    }

    protected final String fetchVersion() {
        // The template is passed to StringUtils.format along with eight arguments; it is also the
        // fallback result when no account listener exists.
        String template = "OZ%7$NOK@NOK.%8.Embd";
        String[] args = new String[8];
        // Index 6 holds a fixed version string, indexes 0 to 5 take the account's client id
        // fields, and index 7 takes getClientVersion().
        args[6] = "2.2.1";
        String result = "OZ%7$NOK@NOK.%8.Embd";
        Account account = MailStore.getInstance().getListener();
        if (account != null) {
            // The copy reads fields[0] to fields[5], so getClientIdFields must return at least six
            // entries or the loop throws ArrayIndexOutOfBoundsException.
            String[] fields = account.getClientIdFields();
            for (int i = 0; i < 6; i++) {
                args[i] = fields[i];
            }
            args[7] = AppStorage.getClientVersion();
            result = StringUtils.format(template, args);
        }
        email40.app.contacts.AppPropertyProvider descriptor = (email40.app.contacts.AppPropertyProvider) ServiceRegistry.getService(appDescriptorClass == null ? (appDescriptorClass = AppStorage.loadClass("email40.app.contacts.AppPropertyProvider")) : appDescriptorClass);
        // A non-empty "ClientId" application property takes priority over the formatted result.
        String appProperty = descriptor.getAppProperty("ClientId");
        if (!StringUtils.isNotEmpty(appProperty)) {
            return result;
        }
        return appProperty;
    }

    public final boolean isAvailable() {
        // A fresh cache over the shared store is refreshed first, so the lookup sees the current
        // stored values.
        RecordStoreCache cache = new RecordStoreCache(MailStore.getInstance());
        cache.refresh();
        String minVersion = (String) cache.get(null, "forced.upgrade.obsolete.ver");
        // When the key is absent, false is returned without consulting the application descriptor.
        if (minVersion == null) {
            return false;
        }
        email40.app.contacts.AppPropertyProvider descriptor = (email40.app.contacts.AppPropertyProvider) ServiceRegistry.getService(appDescriptorClass == null ? (appDescriptorClass = AppStorage.loadClass("email40.app.contacts.AppPropertyProvider")) : appDescriptorClass);
        String currentVersion = descriptor.getAppProperty("MIDlet-Version");
        // Returns true whenever the running MIDlet-Version differs from the stored value: stored
        // "1.0" and running "1.1" give true, while equal strings give false.
        return !currentVersion.equals(minVersion);
    }

    public final StoreHandle openFile(String path) {
        // For path "x" the name is base + "accountsx.dat"; openBackupNamed adds "_backup" before
        // ".dat".
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("accounts").append(path).append(".dat").toString());
    }

    public final StoreHandle openBackupNamed(String path) {
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("accounts").append(path).append("_backup").append(".dat").toString());
    }

    public final StoreHandle openMain() {
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("clientcfg").append("QuickText_backup").append(".dat").toString());
    }

    public final StoreHandle openCache() {
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("clientcfg").append("QuickText.dat").toString());
    }

    public final StoreHandle openLegacyNamed(String path) {
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("service").append("_backup").append(path).append(".dat").toString());
    }

    public final StoreHandle openIndexNamed(String path) {
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("service").append("primary").append(path).append(".dat").toString());
    }

    public final StoreHandle openAlias(String path) {
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("service").append("primary").append("_backup").append(path).append(".dat").toString());
    }

    public final StoreHandle openFolder(String path) {
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("service").append("other").append(path).append(".dat").toString());
    }

    public final StoreHandle openMainNamed(String path) {
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("service").append("other").append("_backup").append(path).append(".dat").toString());
    }

    public final StoreHandle openCacheNamed(String path) {
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("content").append("primary").append(path).append(".dat").toString());
    }

    public final StoreHandle openArchive(String path) {
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("content").append("primary").append("_backup").append(path).append(".dat").toString());
    }

    public final StoreHandle openDraft(String path) {
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("content").append("other").append(path).append(".dat").toString());
    }

    public final StoreHandle openSent(String path) {
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("content").append("other").append("_backup").append(path).append(".dat").toString());
    }

    public final StoreHandle openTrash(String path) {
        return new DataFile(new StringBuffer().append(getBaseUrl()).append("content").append("_backup").append(path).append(".dat").toString());
    }

    public final Vector listFolders(String path) {
        Vector folders = new Vector();
        // Adds six handles in a fixed order: content, content_backup, contentprimary,
        // contentprimary_backup, contentother and contentother_backup. Only the first uses
        // resolveUrl; the rest use getBaseUrl.
        folders.addElement(MailStore.getInstance().openPath(path));
        folders.addElement(MailStore.getInstance().openTrash(path));
        folders.addElement(MailStore.getInstance().openCacheNamed(path));
        folders.addElement(MailStore.getInstance().openArchive(path));
        folders.addElement(MailStore.getInstance().openDraft(path));
        folders.addElement(MailStore.getInstance().openSent(path));
        return folders;
    }

    public final Vector listMessages(String path) {
        Vector msgVec = new Vector();
        // Same pattern for the "service" family: service, service_backup, serviceprimary,
        // serviceprimary_backup, serviceother and serviceother_backup, with only the first using
        // resolveUrl.
        msgVec.addElement(MailStore.getInstance().openNamed(path));
        msgVec.addElement(MailStore.getInstance().openLegacyNamed(path));
        msgVec.addElement(MailStore.getInstance().openIndexNamed(path));
        msgVec.addElement(MailStore.getInstance().openAlias(path));
        msgVec.addElement(MailStore.getInstance().openFolder(path));
        msgVec.addElement(MailStore.getInstance().openMainNamed(path));
        return msgVec;
    }

    public final void reset() {
        // When there is no owner config, nothing happens; otherwise cleanup is left entirely to
        // ClientConfig.cleanupStorage.
        ClientConfig c = getOwner();
        if (c != null) {
            c.cleanupStorage();
        }
    }

    public static String getClientVersion() {
        // The value is computed only while the cached string is empty, so if formatVersion returns
        // an empty string the lookup runs again on every call.
        if (StringUtils.isEmpty(clientVersion)) {
            email40.app.util.BaseHandler info = (email40.app.util.BaseHandler) ServiceRegistry.getService(
                profileInfoClass == null
                ? (profileInfoClass = AppStorage.loadClass("email40.app.util.BaseHandler"))
                : profileInfoClass);
            String ver = info.getTitle();
            // The handler's title is normalized, formatted by MailStore.formatVersion, and stored
            // in the static field shared by all instances.
            clientVersion = MailStore.formatVersion(StringUtils.normalize(ver));
        }
        return clientVersion;
    }

    private static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            // Rethrowing as NoClassDefFoundError turns the checked exception into an Error, so the
            // lazy Class lookups above need no try block.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
