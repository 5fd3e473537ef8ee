/*
 * Runs on its own thread under the FileCache lock, deleting each entry's file and removing the
 * entry; a forced run keeps entries marked stale. When dirty is set it clears dirty and stops,
 * then always clears scheduled so another flush can start.
 */
package email40.app.avatar;

import java.util.Enumeration;

final class FlushTask implements Runnable {
	private final FileCache cache;
	private final boolean force;

	FlushTask(FileCache cache, boolean force) {
		this.cache = cache;
		this.force = force;
	}

	public final void run() {
		synchronized (FileCache.getLock()) {
			Enumeration keys = FileCache.getEntries(cache).keys();
			while (keys.hasMoreElements()) {
				if (FileCache.isDirty(cache)) {
					FileCache.clearDirty(cache, false);
					break;
				}
				String key = (String) keys.nextElement();
				CacheEntry entry = (CacheEntry) FileCache.getEntries(cache).get(key);
				if (entry == null) {
					FileCache.getEntries(cache).remove(key);
					continue;
				}
				if (force && entry.stale) {
					continue;
				}
				FileCache.deleteEntry(cache, entry.path);
				FileCache.getEntries(cache).remove(key);
			}
			FileCache.clearScheduled(cache, false);
		}
	}
}
