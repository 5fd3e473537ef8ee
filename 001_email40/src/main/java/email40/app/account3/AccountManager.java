/*
 * Keeps the in-memory list of accounts and persists it through MailStore handles, all under the
 * shared static lock. addAccount derives each account's sessionId, and the lookup methods search
 * the list by index, sessionId, user id or signature and footer. saveAccounts writes a version
 * header of 4 and then the sessionId list through write(), while refresh reloads it through
 * loadAccounts and read(), falling back to the temporary store when the default one cannot be
 * read. removeInactiveAccounts drops unverified accounts and hands each one to an AccountRemover
 * thread, which clears its data and saves again.
 */
package email40.app.account3;

import email40.app.registry.ServiceRegistry;
import email40.app.util.Crypto;
import email40.app.util.StringUtils;
import java.io.IOException;
import java.util.Vector;

public final class AccountManager implements Record {
    /**
     * Guarded by lock in every public method, but loadAccounts may swap in a whole new Vector from
     * the page-list provider.
     */
    private Vector accounts = new Vector();
    /**
     * Set only by saveAccounts just before write(); when it has text, only the account with this
     * sessionId gets syncAccountState, otherwise every account does.
     */
    private String selectedName = null;
    /**
     * One static monitor shared by all instances and by the static clearAccountData, so
     * account-list changes and store file access are serialized together.
     */
    public static Object lock = new Object();
    /**
     * Set by loadAccounts when accounts were taken from the page-list provider; refresh checks it
     * afterwards to persist that list once.
     */
    private boolean reloadPending = false;
    /**
     * Lazily filled by loadClass and reused as service-registry keys in loadAccounts.
     */
    private static Class mailStoreClass;
    private static Class pageListProviderClass;
    private static Class accountInfoClass;

    public final String getTypeName() {
        return "AccountManager4";
    }

    /**
     * The sessionId is the MD5 hex of userId, then the provider item's signature, then the imsi if
     * it has text; for userId "a", signature "b" and no imsi it is md5Hex("ab"). providerId must
     * resolve to a MailStore item, because its signature is read directly.
     */
    public final int addAccount(AccountInfo accountInfo) {
        int idx;
        AccountInfo accountInfo2 = accountInfo;
        AbstractItem item = MailStore.getInstance().findItemById(accountInfo2.providerId);
        String identity = new StringBuffer().append(accountInfo2.userId).append(item.signature).toString();
        if (StringUtils.hasText(accountInfo2.imsi)) {
            identity = new StringBuffer().append(identity).append(accountInfo2.imsi).toString();
        }
        accountInfo.sessionId = Crypto.md5Hex(identity);

        synchronized (lock) {
            // Appending and reading the size under one lock makes the returned index the position
            // of this element even with concurrent adds.
            this.accounts.addElement(accountInfo);
            idx = this.accounts.size() - 1;
        }

        return idx;
    }

    /**
     * Returns false for an out-of-range index or a null slot; otherwise stores the given object if
     * it differs from the current one and saves with its sessionId, so write() syncs only that
     * account.
     */
    public final boolean updateAccount(int idx, AccountInfo accountInfo) {
        AccountInfo existing;
        synchronized (lock) {
            if (idx >= 0 && idx < this.accounts.size() && ((AccountInfo) this.accounts.elementAt(idx)) != null) {
                existing = (AccountInfo) this.accounts.elementAt(idx);
                if (existing != accountInfo) {
                    this.accounts.setElementAt(accountInfo, idx);
                    existing = accountInfo;
                }
                return saveAccounts(existing.sessionId);
            } else {
                return false;
            }
        }
    }

    public final int getAccountCount() {
        int sz;
        synchronized (lock) {
            sz = this.accounts.size();
        }
        return sz;
    }

    public final AccountInfo getAccount(int idx) {
        AccountInfo accountInfo = null;
        synchronized (lock) {
            if (idx >= 0 && idx < this.accounts.size()) {
                accountInfo = (AccountInfo) this.accounts.elementAt(idx);
            }
        }
        return accountInfo;
    }

    /**
     * Linear scan returning the first account whose sessionId equals the argument; null or blank
     * input and entries with a null sessionId never match.
     */
    public final AccountInfo findAccountByName(String sessionId) {
        AccountInfo accountInfo;
        synchronized (lock) {
            AccountInfo accountInfo2 = null;
            if (StringUtils.hasText(sessionId)) {
                short i = 0;
                while (true) {
                    short i2 = i;
                    if (i2 < this.accounts.size()) {
                        accountInfo2 = (AccountInfo) this.accounts.elementAt(i2);
                        if (accountInfo2.sessionId == null || !accountInfo2.sessionId.equals(sessionId)) {
                            i = (short) (i2 + 1);
                        } else {
                            accountInfo = accountInfo2;
                            break;
                        }
                    } else {
                        accountInfo = null;
                        break;
                    }
                }
            } else {
                accountInfo = null;
            }
        }
        return accountInfo;
    }

    /**
     * Same search as findAccountByName but returns the position, or -1 when blank or absent; the
     * index is a short, so it is only meaningful for lists within short range.
     */
    public final short indexOfAccount(String sessionId) {
        short s;
        synchronized (lock) {
            if (StringUtils.hasText(sessionId)) {
                short i = 0;
                while (true) {
                    short i2 = i;
                    if (i2 >= this.accounts.size()) {
                        s = -1;
                        break;
                    } else {
                        if (((AccountInfo) this.accounts.elementAt(i2)).sessionId.equals(sessionId)) {
                            s = i2;
                            break;
                        }
                        i = (short) (i2 + 1);
                    }
                }
            } else {
                s = -1;
            }
        }
        return s;
    }

    /**
     * Returns the first index whose sessionId equals sessionId, or whose user id matches regId
     * ignoring case; -1 if none.
     */
    public final int findAccountIndex(String sessionId, String accountId, String regId) {
        int index = -1;
        synchronized (lock) {
            String sessionId2 = sessionId;
            // getAccountCount takes the same lock again, which Java's reentrant monitors allow;
            // the count is read once before the loop.
            int nAccounts = getAccountCount();
            String recipient = regId;
            char[] regcs = null;
            // When accountId names an item with a non-empty label, its characters are used with
            // mapChars on both regId and each userId, so both sides are compared in the same
            // mapped form; otherwise raw userId is compared with raw regId.
            if (accountId != null) {
                AbstractItem item = MailStore.getInstance().findItemById(accountId);
                if (item != null && StringUtils.hasText(item.label)) {
                    regcs = item.label.toCharArray();
                    recipient = StringUtils.mapChars(regcs, regId);
                }
            }
            for (int i = 0; i < nAccounts; i++) {
                AccountInfo accountInfo = (AccountInfo) this.accounts.elementAt(i);
                boolean emailMaps = false;
                String email = regcs != null ? StringUtils.mapChars(regcs, accountInfo.userId) : accountInfo.userId;
                // A blank mapped email never matches, even if regId is also blank.
                if (StringUtils.hasText(email) && email.equalsIgnoreCase(recipient)) {
                    emailMaps = true;
                }

                if (accountInfo.sessionId.equals(sessionId2) || emailMaps) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * False for an index outside the list; otherwise whatever the account's isConnected reports.
     */
    public final boolean isAccountActive(int i) {
        boolean isConnected;
        synchronized (lock) {
            AccountInfo accountInfo = getAccount(i);
            isConnected = accountInfo != null ? accountInfo.isConnected() : false;
        }
        return isConnected;
    }

    /**
     * Looks the account up by sessionId; returns false when none matches, else the result of
     * hasAccount on the found account.
     */
    public final boolean deleteAccount(String str) {
        boolean hasAccount = false;
        synchronized (lock) {
            AccountInfo accountInfo = findAccountByName(str);
            if (accountInfo != null) {
                hasAccount = accountInfo.hasAccount(accountInfo);
            }
        }
        return hasAccount;
    }

    /**
     * Out-of-range index gives 0; otherwise the account's countItems(true) result.
     */
    public final int getAccountStatus(int i, boolean z) {
        int countItems;
        synchronized (lock) {
            AccountInfo account = getAccount(i);
            if (account != null) {
                countItems = account.countItems(true);
            } else {
                countItems = 0;
            }
        }
        return countItems;
    }

    /**
     * Removes every account whose isVerified is false and starts one AccountRemover thread per
     * removed account, passing its sessionId.
     */
    public final void removeInactiveAccounts() {
        synchronized (lock) {
            int i = 0;
            while (i < this.accounts.size()) {
                AccountInfo accountInfo = (AccountInfo) this.accounts.elementAt(i);
                if (!accountInfo.isVerified) {
                    this.accounts.removeElementAt(i);
                    // Stepping back cancels the i++ below, so after removal the element that moved
                    // into slot i is still examined.
                    i--;
                    AccountRemover accountRemover = new AccountRemover(this, accountInfo.sessionId);
                    // The remover runs outside this lock's scope and later takes lock itself
                    // through clearAccountData and saveAccounts.
                    new Thread(accountRemover).start();
                }
                i++;
            }
        }
    }

    /**
     * No bounds check here; an invalid index throws from Vector.removeElementAt.
     */
    public final void removeAccountAt(int index) {
        synchronized (lock) {
            this.accounts.removeElementAt(index);
        }
    }

    /**
     * Syncs and closes both the account's main file and its backup; each step's exceptions are
     * swallowed on their own, so a failure on the first does not skip the second.
     */
    public static void clearAccountData(String sessionId) {
        synchronized (lock) {
            StoreHandle openFile = MailStore.getInstance().openFile(sessionId);
            try {
                openFile.sync();
                openFile.close();
            } catch (Exception e) {
            }
            StoreHandle openBackupNamed = MailStore.getInstance().openBackupNamed(sessionId);
            try {
                openBackupNamed.sync();
                openBackupNamed.close();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Reads the accounts again from the store; a failed read keeps the ones in memory.
     */
    public final void reload() {
        try {
            refresh();
        } catch (IOException e) {
        }
    }

    public final void refresh() throws IOException {
        boolean accounts;
        // Cleared before loading because loadAccounts sets it only when it takes accounts from the
        // page-list provider.
        this.reloadPending = false;
        synchronized (lock) {
            StoreHandle store = null;
            try {
                store = MailStore.getInstance().openDefault();
                // Any exception from opening or loading counts as a failed read, including the
                // RuntimeException thrown when no page-list provider is registered.
                accounts = loadAccounts(store);
            } catch (Exception e) {
                accounts = false;
            }
            if (!accounts) {
                if (store != null) {
                    try {
                        store.close();
                        store.sync();
                    } catch (Exception e2) {
                    }
                }

                // The default store could not be read, so load from the temporary one
                StoreHandle store2 = null;
                try {
                    store2 = MailStore.getInstance().openTemp();
                    // A failure here closes the temp handle and propagates to the caller, which
                    // reload() swallows.
                    loadAccounts(store2);
                    store2.equalsHandle(MailStore.getInstance().openDefault());
                } catch (Throwable th) {
                    if (store2 != null) {
                        try {
                            store2.close();
                        } catch (Exception e4) {
                        }
                    }
                    throw th;
                }

                try {
                    store2.close();
                } catch (Exception e5) {
                }

            }
        }

        // Persists accounts taken from the page-list provider, with no selection so write() syncs
        // every account.
        if (this.reloadPending) {
            saveAccounts(null);
            this.reloadPending = true;
        }
    }

    /**
     * Returns false when the default store cannot be opened, has no options writer, or throws; the
     * header 4 written first is the value loadAccounts checks for.
     */
    public final boolean saveAccounts(String selected) {
        boolean z = true;
        synchronized (lock) {
            StoreHandle store = null;
            try {
                store = MailStore.getInstance().openDefault();
                store.equalsHandle(MailStore.getInstance().openTemp());

                ObjectWriter openOptions = store.openOptions();
                if (openOptions == null) {
                    z = false;
                }
                if (z) {
                    try {
                        openOptions.writeInt(4);
                        if (StringUtils.hasText(selected)) {
                            // Must be set before write(), which reads it to decide which accounts
                            // to sync.
                            this.selectedName = selected;
                        } else {
                            this.selectedName = null;
                        }
                        write(openOptions);
                    } catch (IOException e) {
                    }
                }
            } catch (Exception e2) {
                z = false;
            } finally {
                // The default store is closed on every path, success or failure.
                if (store != null) {
                    try {
                        store.close();
                    } catch (Exception e4) {
                    }
                }

            }
        }
        return z;
    }

    /**
     * Returns false when the handle or its reader is missing; otherwise reads and returns true,
     * and the finally block closes both reader and handle, so callers get a closed handle back.
     */
    private boolean loadAccounts(StoreHandle handle) throws IOException {
        DataReader openReader;
        if (handle != null) {
            openReader = handle.openReader();
        } else {
            openReader = null;
        }
        if (openReader == null) {
            return false;
        }
        try {
            MailStore mailStore = (MailStore) ServiceRegistry.getService(mailStoreClass == null ? (mailStoreClass = loadClass("email40.app.account3.MailStore")) : mailStoreClass);
            // Only a header of 4, while the MailStore service reports not available, leads to
            // read(); any other header or state takes the page-list branch instead.
            if (4 == openReader.readInt() && !mailStore.isAvailable()) {
                synchronized (lock) {
                    read(openReader);
                }
            } else {
                PageListProvider pageListProvider = (PageListProvider) ServiceRegistry.getService(pageListProviderClass == null ? (pageListProviderClass = loadClass("email40.app.account3.PageListProvider")) : pageListProviderClass);
                if (pageListProvider == null) {
                    throw new RuntimeException();
                }
                if (accountInfoClass == null) {
                    accountInfoClass = loadClass("email40.app.account3.AccountInfo");
                }
                Vector pageList = pageListProvider.getPageList();
                if (pageList != null) {
                    // Replaces the whole list object, not its contents, and marks the list for
                    // saving in refresh.
                    this.accounts = pageList;
                    this.reloadPending = true;
                } else if (accountInfoClass == null) {
                    accountInfoClass = loadClass("email40.app.account3.AccountInfo");
                }
            }
            return true;
        } catch (IOException e) {
            throw e;
        } finally {
            if (openReader != null) {
                openReader.close();
            }
            if (handle != null) {
                handle.close();
            }
        }
    }

    /**
     * Reads a count and that many strings, rebuilding each account through restoreAccount; the
     * existing list is cleared first, so the count fully defines the result.
     */
    public final void read(DataReader dataReader) throws IOException {
        {
            int readInt = dataReader.readInt();
            this.accounts.removeAllElements();
            for (int i = 0; i < readInt; i++) {
                AccountInfo accountInfo = new AccountInfo(null);
                accountInfo.restoreAccount(dataReader.readString());
                this.accounts.addElement(accountInfo);
            }
        }
    }

    /**
     * Writes the account count, then each sessionId as a tagged object; accounts are copied into a
     * fresh Vector first so the count matches the items written.
     */
    public final void write(ObjectWriter objectWriter) throws IOException {
        try {
            Vector vector = new Vector();
            for (int i = 0; i < this.accounts.size(); i++) {
                vector.addElement((AccountInfo) this.accounts.elementAt(i));
            }
            objectWriter.writeInt(vector.size());
            for (int i2 = 0; i2 < vector.size(); i2++) {
                AccountInfo accountInfo = (AccountInfo) vector.elementAt(i2);
                objectWriter.writeObject(accountInfo.sessionId);
                // With no selectedName every account is synced; with one, only the account whose
                // sessionId equals it.
                if (!StringUtils.hasText(this.selectedName) || this.selectedName.equals(accountInfo.sessionId)) {
                    accountInfo.syncAccountState();
                }
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Returns the first account whose signature equals str and footer equals str2; null if either
     * argument is blank or nothing matches.
     */
    public final AccountInfo findAccountByNames(String str, String str2) {
        AccountInfo accountInfo = null;
        if (StringUtils.hasText(str) && StringUtils.hasText(str2)) {
            synchronized (lock) {
                short i = 0;
                while (true) {
                    short i2 = i;
                    if (i2 < this.accounts.size()) {
                        AccountInfo accountInfo2 = (AccountInfo) this.accounts.elementAt(i2);
                        if (str.equals(accountInfo2.signature) && str2.equals(accountInfo2.footer)) {
                            accountInfo = accountInfo2;
                            break;
                        } else {
                            i = (short) (i2 + 1);
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        return accountInfo;
    }

    /**
     * Turns a missing class into a NoClassDefFoundError carrying the original message.
     */
    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
