/*
 * Maps keys to CacheEntry records that name files on storage, and deletes the old file when a key
 * gets a new path. All map access goes through one static lock shared by every instance, and
 * FlushTask takes the same lock while it prunes the map on its own thread. flushAsync starts at
 * most one such thread at a time through the scheduled flag. While a flush is scheduled,
 * requestFlush sets dirty so that the running flush stops early.
 */
package email40.app.avatar;

import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileCache {
	private Hashtable entries = new Hashtable();
	private boolean scheduled = false;
	private boolean dirty = false;
	private static Object lock = new Object();

	/**
	 * Replacing an existing key deletes the old path's file before the new path is stored.
	 */
	public final void putEntry(String key, String path) {
		synchronized (lock) {
			if (entries.containsKey(key)) {
				CacheEntry existing = (CacheEntry) entries.get(key);
				if (existing != null) {
					deleteFile(existing.path);
					existing.path = path;
					return;
				}
			}
			entries.put(key, new CacheEntry(this, path));
		}
	}

	public final CacheEntry getEntry(String key) {
		synchronized (lock) {
			return (CacheEntry) entries.get(key);
		}
	}

	public final void markStale(String key) {
		synchronized (lock) {
			CacheEntry entry = (CacheEntry) entries.get(key);
			if (entry != null) {
				entry.stale = true;
			}
		}
	}

	/**
	 * Starts at most one flush thread; later calls return at once until FlushTask clears
	 * scheduled.
	 */
	public final void flushAsync(boolean force) {
		synchronized (this) {
			if (scheduled) {
				return;
			}
			scheduled = true;
		}
		new Thread(new FlushTask(this, force)).start();
	}

	/**
	 * Has effect only while a flush is scheduled; the running FlushTask then stops before its next
	 * key.
	 */
	public final void requestFlush() {
		if (scheduled) {
			dirty = true;
		}
	}

	/**
	 * Returns true only when an existing writable regular file was deleted; an empty path or any
	 * exception gives false.
	 */
	private static boolean deleteFile(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		FileConnection conn = null;
		try {
			conn = (FileConnection) Connector.open(path, Connector.READ_WRITE);
			if (conn == null) {
				return false;
			}
			if (conn.exists() && !conn.isDirectory() && conn.canWrite()) {
				conn.delete();
				return true;
			}
			conn.close();
			return false;
		} catch (Exception ignored) {
			return false;
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ignored) {
			}
		}
	}

	static Object getLock() {
		return lock;
	}

	static Hashtable getEntries(FileCache cache) {
		return cache.entries;
	}

	static boolean isDirty(FileCache cache) {
		return cache.dirty;
	}

	static boolean clearDirty(FileCache cache, boolean value) {
		cache.dirty = false;
		return false;
	}

	static boolean deleteEntry(FileCache cache, String path) {
		return deleteFile(path);
	}

	static boolean clearScheduled(FileCache cache, boolean value) {
		synchronized (cache) {
			cache.scheduled = false;
		}
		return false;
	}
}
