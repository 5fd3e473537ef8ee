package email40.app.account3;

import email40.app.html.BaseController;

final class AccountRemover implements Runnable {
    private String accountName;
    private final AccountManager owner;

    public AccountRemover(AccountManager accountManager, String str) {
        this.owner = accountManager;
        this.accountName = str;
    }

    /**
     * Runs on its own thread. It clears folder 0 for the account, purges attachments and streams,
     * clears stored data, then saves without a selection and informs the active controller.
     */
    public final void run() {
        FolderManager indexStore = SyncManager.getInstance().getIndexStore();
        indexStore.openFolder((short) 0, this.accountName, false);
        indexStore.clearPendingUpdates((short) 0);
        indexStore.clearMessages((short) 0);
        AttachmentCache.purge(this.accountName);
        SyncManager.getInstance().getIndexStore().releaseStreams(this.accountName);
        AccountManager.clearAccountData(this.accountName);
        this.owner.saveAccounts(null);
        BaseController.activeController.addField(this.accountName, null, (short) 2, (short) 3);
    }
}
