/*
 * Checks that a provider record and a mail account survive a restart of the store. It saves a
 * provider with two server entries and the roaming flag, then adds an account and sets its
 * credential. It then scans every file under the store's parent folder to assert the credential
 * text is absent. A second StoreFixture.start builds a fresh store from the files, and the
 * assertions compare the read-back provider, its entries in order, and the account's settings,
 * with the credential recovered through getCredential.
 */
package email40.app.account3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import email40.app.config.AccountDescriptor;
import email40.app.config.ServerEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Vector;

import org.junit.Test;

public class AccountSaveTest {

    @Test
    public void accountWithProviderIsReadBackAfterRestart() throws Exception {
        // Starts from an empty folder, so the single account counted at the end is the one added
        // here.
        StoreFixture.wipe();
        MailStore store = StoreFixture.start();
        AccountDescriptor provider = new AccountDescriptor();
        provider.accountKey = "prov1";
        provider.description = "Example mail";
        provider.primaryType = true;
        // the server keeps \Flagged: the star stays offered after a restart
        provider.allowFlag = true;
        provider.entries = new Vector();
        ServerEntry imap = new ServerEntry();
        imap.host = "imap.example.org";
        imap.port = 993;
        imap.protocol = 0;
        provider.entries.addElement(imap);
        ServerEntry smtp = new ServerEntry();
        smtp.host = "smtp.example.org";
        smtp.port = 587;
        smtp.protocol = 2;
        provider.entries.addElement(smtp);
        store.addItem(provider);
        store.roamingEnabled = true;
        // The provider is saved before addAccount, which creates and saves a bare prov1 only when
        // the store has none, so this full record is the one kept.
        assertTrue(store.save());
        AccountInfo saved = StoreFixture.addAccount("bob");
        ((email40.app.config.AccountInfo) saved.getApplicationAccount()).setCredential("pw-of-bob");
        // The list is saved again because addAccount saved it before setCredential ran.
        SyncManager.getInstance().getStore().saveAccounts(null);
        // the saved password is not kept as plain text
        Iterator<Path> files = Files.walk(StoreFixture.dir("").getParentFile().toPath()).iterator();
        while (files.hasNext()) {
            Path file = files.next();
            if (Files.isRegularFile(file)) {
                assertTrue(file.toString(), new String(Files.readAllBytes(file), "ISO-8859-1").indexOf("pw-of-bob") < 0);
            }
        }

        MailStore restarted = StoreFixture.start();
        // Makes sure the assertions below read a newly loaded store and not the object that was
        // saved.
        assertNotSame(store, restarted);
        AccountDescriptor read = (AccountDescriptor) restarted.findItemById("prov1");
        assertEquals("Example mail", read.description);
        assertTrue(restarted.roamingEnabled);
        assertTrue(read.primaryType);
        assertTrue(read.allowFlag);
        assertEquals(2, read.entries.size());
        assertEquals("imap.example.org", ((ServerEntry) read.entries.elementAt(0)).host);
        assertEquals(993, ((ServerEntry) read.entries.elementAt(0)).port);
        assertEquals("smtp.example.org", ((ServerEntry) read.entries.elementAt(1)).host);
        assertEquals(2, ((ServerEntry) read.entries.elementAt(1)).protocol);

        AccountManager accounts = SyncManager.getInstance().getStore();
        assertEquals(1, accounts.getAccountCount());
        AccountInfo account = accounts.findAccountByName(saved.sessionId);
        // Looked up by its session id, the account must be a different object, read back from the
        // files.
        assertNotSame(saved, account);
        assertEquals("bob", account.userId);
        assertEquals("bob@example.org", account.emailAddr);
        assertEquals("prov1", account.providerId);
        email40.app.config.AccountInfo settings = (email40.app.config.AccountInfo) account.getApplicationAccount();
        assertEquals("imap.example.org", settings.server);
        assertEquals("bob", settings.login);
        assertEquals(993, settings.port);
        assertEquals("pw-of-bob", settings.getCredential());
    }
}
