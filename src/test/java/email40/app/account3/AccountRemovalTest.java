/*
 * Builds a store with two accounts, marks the first verified and fills the second's inbox, then
 * removes inactive accounts. It checks that only the unverified account's files and directory go,
 * and that a restarted store lists just the kept account.
 */
package email40.app.account3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Removing an account removes its folders, headers, bodies and files.
 */
public class AccountRemovalTest {

    @Test
    public void removedAccountLeavesNoFiles() throws Exception {
        StoreFixture.wipe();
        StoreFixture.start();
        String kept = StoreFixture.addAccount("kim").sessionId;
        // Index 0 is kim, the first account added. Marking it verified keeps it through the
        // removal.
        SyncManager.getInstance().getStore().getAccount(0).isVerified = true;
        String removed = StoreFixture.addAccount("ann").sessionId;
        StoreFixture.fillInbox(removed);
        assertTrue(StoreFixture.dir(removed).isDirectory());
        assertTrue(StoreFixture.files(removed) > 0);

        SyncManager.getInstance().getStore().removeInactiveAccounts();
        // The files are deleted after the call returns, so the loop polls up to 100 times, 50 ms
        // apart (5 s).
        for (int i = 0; i < 100 && StoreFixture.files(removed) > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, StoreFixture.files(removed));
        assertFalse(StoreFixture.dir(removed).exists());
        assertTrue(StoreFixture.files(kept) > 0);

        // Starting again reloads the accounts from storage, which proves the removal was
        // persisted.
        StoreFixture.start();
        AccountManager accounts = SyncManager.getInstance().getStore();
        assertEquals(1, accounts.getAccountCount());
        assertEquals(kept, accounts.getAccount(0).sessionId);
    }
}
