/*
 * Runnable that deletes one account's local data in a fixed order. It opens folder 0 of the index
 * store for the account, clears that folder's pending updates and messages, and purges cached
 * attachments. It then removes the account's folders, clears the account data and saves the
 * account list. Last, it reports the account name to the active controller.
 */
package email40.app.account2;

import email40.app.account3.AccountManager;
import email40.app.account3.AttachmentCache;
import email40.app.account3.FolderManager;
import email40.app.account3.SyncManager;
import email40.app.html.BaseController;

final class AccountCleanupTask implements Runnable {


  private Account owner;

  private String accountName;


  public AccountCleanupTask(Account account, String name) {
    owner = account;
    accountName = name;
  }


  public final void run() {
    FolderManager folders;
    (folders = SyncManager.getInstance().getIndexStore()).openFolder((short) 0, accountName, false);
    folders.clearPendingUpdates((short) 0);
    folders.clearMessages((short) 0);
    AttachmentCache.purge(accountName);
    owner.folderStore.getManager().removeFolders(accountName);
    AccountManager accounts = SyncManager.getInstance().getStore();
    AccountManager.clearAccountData(accountName);
    accounts.saveAccounts(null);
    BaseController.activeController.addField(accountName, null, (short) 2, (short) 3);
  }
}
