package email40.app.account2;

/**
 * The Class SettingsSyncThread.
 */
final class SettingsSyncThread extends Thread {

    /** The owner. */
    private final AccountSyncScreen owner;

    /**
     * Instantiates a new settings sync thread.
     * 
     * @param owner
     *            the owner
     */
    SettingsSyncThread(final AccountSyncScreen owner) {
        this.owner = owner;
    }

    /*
     * @see java.lang.Thread#run()
     */
    public final void run() {
        // Settings are loaded, status and busy are reset, then saved; setDone comes last so done
        // means saved.
        AccountSyncScreen.loadSettings(owner);
        AccountSyncScreen.setStatus(owner, (short) 0);
        owner.setBusy(false);
        AccountSyncScreen.saveSettings(owner);
        owner.setDone(true);
    }

}
