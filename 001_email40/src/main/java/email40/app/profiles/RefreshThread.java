package email40.app.profiles;

/**
 * Re-reads the profiles on a separate thread.
 */
final class RefreshThread extends Thread {

    private final ProfileSync owner;

    RefreshThread(ProfileSync owner) {
        this.owner = owner;
    }

    /**
     * Fetch on its own thread so the caller of start() is not held up by the send.
     */
    public final void run() {
        owner.fetchProfiles();
    }

}
