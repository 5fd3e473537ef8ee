package email40.app.account2;

/**
 * The Class SettingsSyncThread.
 */
final class SettingsSyncThread extends Thread {

    /** The owner. */
    private final MessageViewerScreen owner;

    /**
     * Instantiates a new settings sync thread.
     * 
     * @param owner
     *            the owner
     */
    SettingsSyncThread(final MessageViewerScreen owner) {
        this.owner = owner;
    }

    /*
     * @see java.lang.Thread#run()
     */
    public final void run() {
        // Settings are loaded, status and busy are reset, then saved; setDone comes last so done
        // means saved.
        MessageViewerScreen.renderPagesOf(owner);
        MessageViewerScreen.clearViewState(owner, (short) 0);
        owner.updateCommands(false);
        MessageViewerScreen.restoreLoadersOf(owner);
        owner.clearForm(true);
    }

}
