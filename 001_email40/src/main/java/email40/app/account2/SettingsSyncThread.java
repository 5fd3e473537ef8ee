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
        // The pages are rendered, the view state and commands reset, the loaders restored; the
        // overlay is cleared last, once the page is in place.
        MessageViewerScreen.renderPagesOf(owner);
        MessageViewerScreen.clearViewState(owner, (short) 0);
        owner.updateCommands(false);
        MessageViewerScreen.restoreLoadersOf(owner);
        owner.clearForm(true);
    }

}
