/*
 * Thread that clears the browser's paused flag, then loads its directory.
 */
package email40.app.avatar;

final class InitThread extends Thread {
	private final FileBrowser owner;

	InitThread(FileBrowser owner) {
		this.owner = owner;
	}

	public final void run() {
		FileBrowser.clearPaused(owner, false);
		FileBrowser.loadDirectory(owner);
	}
}
