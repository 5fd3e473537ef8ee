package email40.app.mime;

import static org.junit.Assert.assertEquals;

import email40.app.account3.AccountInfo;
import email40.app.account3.AttachmentCache;
import email40.app.account3.BodyPage;
import email40.app.account3.FileInfo;
import email40.app.account3.FolderManager;
import email40.app.account3.HeaderInfo;
import email40.app.account3.LruTableCache;
import email40.app.account3.MailStore;
import email40.app.account3.PagedBody;
import email40.app.account3.StoreHandle;
import email40.app.account3.SyncManager;
import email40.app.codec.AppStorage;
import email40.app.comm.MidpCommunicationManager;
import email40.app.comm2.CommunicationManager;
import email40.app.config.AccountDescriptor;
import email40.app.config.ClientConfig;
import email40.app.config.ServerEntry;
import email40.app.file.Jsr75File;
import email40.app.registry.ServiceRegistry;
import email40.app.storage.DataFile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.Vector;

import org.junit.Test;

import testsupport.Midp;

public class MimeParserTest {
    /**
     * Root of every stored file; the directory emptied in inboxWithHeader is its file-system side.
     */
    private static final String BASE = "file:///root1/mail/";

    /** Starts the store as the MIDlet does and puts the header of message "m1" in a new account's inbox. */
    private static String inboxWithHeader() throws Exception {
        // Emptied first so the store loads nothing left over from an earlier run.
        File dir = new File(new File(Midp.fileSystem(), "root1"), "mail");
        delete(dir);
        dir.mkdirs();
        ClientConfig config = new ClientConfig();
        // One instance of each stored type is registered as its factory before the store loads.
        Object[] factories = {new LruTableCache(0), config, new AccountDescriptor(), new ServerEntry(),
                new email40.app.config.AccountInfo(), new HeaderInfo(), new FileInfo(), new PagedBody(), new BodyPage()};
        for (int i = 0; i < factories.length; i++) {
            ServiceRegistry.registerDescriptors((email40.app.factory.ObjectFactory) factories[i]);
        }
        // The store, its data file and its file service all share BASE as their root.
        MailStore store = new AppStorage(config);
        store.setBaseUrl(BASE);
        ServiceRegistry.register(MailStore.class, store);
        ServiceRegistry.register(StoreHandle.class, new DataFile(BASE));
        ServiceRegistry.register(email40.app.io.FileInfo.class, new Jsr75File(BASE));
        store.load();
        // Initialised only after store.load(), once the services above are registered.
        SyncManager.getInstance().initialize();
        // Created only when no instance exists; the anonymous subclass's initializer sets the
        // inherited instance field to itself.
        if (CommunicationManager.getInstance() == null) {
            new MidpCommunicationManager() { { instance = this; } };
        }
        AccountDescriptor provider = new AccountDescriptor();
        provider.accountKey = "prov1";
        store.addItem(provider);
        // An account3 AccountInfo wrapping a fresh config AccountInfo; its sessionId is read once
        // the account has been added and saved.
        AccountInfo account = new AccountInfo(new email40.app.config.AccountInfo());
        account.userId = "ann";
        account.providerId = "prov1";
        SyncManager.getInstance().getStore().addAccount(account);
        SyncManager.getInstance().getStore().saveAccounts(null);
        String name = account.sessionId;
        SyncManager.getInstance().getSyncState().openFile((short) 0, name, false);
        FolderManager folders = SyncManager.getInstance().getIndexStore();
        folders.setSortOptions((short) 10, (short) 10, (short) 10, (short) 10);
        folders.openFolder((short) 0, name, false);
        HeaderInfo header = new HeaderInfo();
        header.id = "m1";
        // m1 is the id the parser is given later, so its output belongs to this header.
        folders.addMessage((short) 0, 0, false, header);
        return name;
    }

    /**
     * Deletes children before their directory, since File.delete removes only empty directories;
     * listFiles gives null for a plain file, which ends the recursion.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    @Test
    public void multipartMessageGivesBodyTextAndAttachmentFile() throws Exception {
        String name = inboxWithHeader();
        // The text part is quoted-printable with a soft line break, the HTML part is its
        // alternative, the attachment is base64 with an encoded name, and the message ends with a
        // line holding a single dot.
        String message = "From: a@example.org\r\nSubject: =?UTF-8?Q?Gr=C3=BC=C3=9Fe?=\r\n"
                + "Content-Type: multipart/mixed; boundary=\"XYZ\"\r\n\r\npreamble\r\n"
                + "--XYZ\r\nContent-Type: multipart/alternative; boundary=ALT\r\n\r\n"
                + "--ALT\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
                + "Caf=C3=A9 soft=\r\nbreak\r\n"
                + "--ALT\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n<p>html copy</p>\r\n--ALT--\r\n"
                + "--XYZ\r\nContent-Type: application/octet-stream; name=\"=?UTF-8?Q?K=C3=B6ln.txt?=\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\nSGVsbG8sIHdvcmxkIQ==\r\n--XYZ--\r\n.\r\n";
        MimeParser parser = new MimeParser(name, (short) 0, "m1", "Inbox");
        // ISO-8859-1 maps each char of this ASCII-only text to one byte unchanged.
        parser.parse(new ByteArrayInputStream(message.getBytes("ISO-8859-1")), (short) 6);

        PagedBody body = (PagedBody) SyncManager.getInstance().getSyncState().fetchItem((short) 0, 0, "m1", "Inbox");
        // The plain alternative becomes the body, and quoted-printable decoding gives Café and
        // joins "soft=" CRLF "break" into softbreak.
        assertEquals("Café softbreak\r\n", body.loadPage(name, 0, false).title);
        Vector parts = parser.getPartInfos();
        // Only the attachment is listed as a part; the text parts end up in the body instead.
        assertEquals(1, parts.size());
        FileInfo part = (FileInfo) parts.elementAt(0);
        // The name is decoded from its encoded-word form.
        assertEquals("Köln.txt", part.fileName);
        // The attachment is read from the store's temp directory under its decoded name.
        DataInputStream in = MailStore.getInstance().openStream(MailStore.getInstance().getTempDir() + part.fileName).openInput();
        // 13 bytes is the length of "Hello, world!", the decoded base64 payload; readFully fails
        // if fewer were saved.
        byte[] data = new byte[13];
        in.readFully(data);
        in.close();
        assertEquals("Hello, world!", new String(data, "US-ASCII"));
    }
}
