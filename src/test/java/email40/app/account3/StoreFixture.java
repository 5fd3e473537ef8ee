package email40.app.account3;

import email40.app.codec.AppStorage;
import email40.app.config.AccountDescriptor;
import email40.app.config.ClientConfig;
import email40.app.config.ServerEntry;
import email40.app.file.Jsr75File;
import email40.app.registry.ServiceRegistry;
import email40.app.storage.DataFile;

import java.io.File;
import java.io.IOException;

import testsupport.Midp;

/**
 * Starts the mail store as the MIDlet does, on MicroEmulator's JSR-75 file system.
 */
public final class StoreFixture {
    static final String BASE = "file:///root1/mail/";

    /** A body of three pages. */
    static final String BODY;
    static {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 2500; i++) {
            text.append((char) ('a' + i % 26));
        }
        BODY = text.toString();
    }

    private StoreFixture() {
    }

    /** Removes every file the store keeps. */
    static void wipe() throws IOException {
        delete(new File(new File(Midp.fileSystem(), "root1"), "mail"));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    /** The files under the account's folder and the store's own folder, by name. */
    static File dir(String name) throws IOException {
        return new File(new File(new File(Midp.fileSystem(), "root1"), "mail"), name);
    }

    /** How many files under the store's folder have the name in their path. */
    static int files(String name) throws IOException {
        return count(dir(""), name);
    }

    private static int count(File f, String name) {
        File[] children = f.listFiles();
        int n = children == null && f.getPath().indexOf(name) >= 0 ? 1 : 0;
        for (int i = 0; children != null && i < children.length; i++) {
            n += count(children[i], name);
        }
        return n;
    }

    /**
     * Puts three headers in the account's inbox, a body for m1 and an attachment record, and
     * saves them. The attachment list opens first: opening it with no file clears the headers.
     */
    static void fillInbox(String name) {
        AttachmentCache files = SyncManager.getInstance().getSyncState();
        files.openFile((short) 0, name, false);
        FolderManager folders = SyncManager.getInstance().getIndexStore();
        folders.setSortOptions((short) 10, (short) 10, (short) 10, (short) 10);
        folders.openFolder((short) 0, name, false);
        for (int i = 0; i < 3; i++) {
            HeaderInfo header = new HeaderInfo();
            header.id = "m" + i;
            header.subject = "Subject " + i;
            header.timestamp = 1000L * i;
            folders.addMessage((short) 0, 0, false, header);
        }
        PagedBody body = new PagedBody();
        body.title = "m1";
        body.addContentPage2(name, BODY, true, BODY.length());
        files.saveItem((short) 0, (short) 0, "Inbox", body);
        FileInfo attachment = new FileInfo();
        attachment.title = "att1";
        attachment.fileName = "photo.jpg";
        attachment.mimeType = "image/jpeg";
        files.addItem((short) 0, attachment);
        files.reload((short) 0);
        folders.syncFolder((short) 0);
    }

    /** The store on base as the client's start-up makes it: its record types and its files registered. */
    public static MailStore open(String base) {
        ServiceRegistry.registerDescriptors(new LruTableCache(0));
        ClientConfig config = new ClientConfig();
        ServiceRegistry.registerDescriptors(config);
        ServiceRegistry.registerDescriptors(new AccountDescriptor());
        ServiceRegistry.registerDescriptors(new ServerEntry());
        ServiceRegistry.registerDescriptors(new email40.app.config.AccountInfo());
        ServiceRegistry.registerDescriptors(new HeaderInfo());
        ServiceRegistry.registerDescriptors(new FileInfo());
        ServiceRegistry.registerDescriptors(new PagedBody());
        ServiceRegistry.registerDescriptors(new BodyPage());
        MailStore store = new AppStorage(config);
        store.setBaseUrl(base);
        ServiceRegistry.register(MailStore.class, store);
        ServiceRegistry.register(StoreHandle.class, new DataFile(base));
        ServiceRegistry.register(email40.app.io.FileInfo.class, new Jsr75File(base));
        return store;
    }

    /** A (re)start: registrations, the store loaded from its files, then the account list. */
    static MailStore start() throws IOException {
        Midp.fileSystem();
        new File(new File(Midp.fileSystem(), "root1"), "mail").mkdirs();
        MailStore store = open(BASE);
        store.load();
        SyncManager.getInstance().initialize();
        return store;
    }

    /** Adds an account of provider "prov1" and saves the list. */
    static AccountInfo addAccount(String user) {
        if (MailStore.getInstance().findItemById("prov1") == null) {
            AccountDescriptor provider = new AccountDescriptor();
            provider.accountKey = "prov1";
            MailStore.getInstance().addItem(provider);
            MailStore.getInstance().save();
        }
        email40.app.config.AccountInfo settings = new email40.app.config.AccountInfo();
        settings.server = "imap.example.org";
        settings.login = user;
        settings.port = 993;
        AccountInfo account = new AccountInfo(settings);
        account.userId = user;
        account.providerId = "prov1";
        account.emailAddr = user + "@example.org";
        AccountManager accounts = SyncManager.getInstance().getStore();
        accounts.addAccount(account);
        accounts.saveAccounts(null);
        return account;
    }
}
