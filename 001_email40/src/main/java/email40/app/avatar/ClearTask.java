/*
 * Resets every item held in the browser's name cache and empties it, under the cache lock that
 * LoadTask also takes.
 */
package email40.app.avatar;

import java.util.Enumeration;

final class ClearTask implements Runnable {
	private final FileBrowser owner;

	ClearTask(FileBrowser owner) {
		this.owner = owner;
	}

	public final void run() {
		synchronized (FileBrowser.getCacheLock()) {
			for (Enumeration e = owner.nameCache.elements(); e.hasMoreElements();) {
				AvatarItem item = (AvatarItem) e.nextElement();
				item.reset();
			}
			owner.nameCache.clear();
		}
	}
}
