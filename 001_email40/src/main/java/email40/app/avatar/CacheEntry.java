/*
 * Holds one cached file path and its stale flag.
 */
package email40.app.avatar;

public final class CacheEntry {
	String path;
	boolean stale;

	public CacheEntry(FileCache owner, String path) {
		this.path = path;
		this.stale = false;
	}
}
