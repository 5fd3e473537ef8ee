/*
 * Chooses the rows around a given row and loads their thumbnails, under the browser's cache lock
 * shared with ClearTask. It walks back along parent links from the row itself, taking up to 11
 * rows whose entries are image files and not directories. It then walks forward from the row's
 * child, taking up to 10 rows whose entries are not directories. Rows left in the name cache but
 * not chosen are removed and reset, and each chosen row that is not cached or not ready is cached
 * and told to load. Every loop stops as soon as a clear is requested.
 */
package email40.app.avatar;

import email40.app.util.AppUtil;
import email40.app.ui.FormItem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class LoadTask implements Runnable {
	private final FileBrowser loader;
	private final AvatarItem owner;

	LoadTask(FileBrowser loader, AvatarItem owner) {
		this.loader = loader;
		this.owner = owner;
	}

	public final void run() {
		synchronized (FileBrowser.getCacheLock()) {
			FileBrowser.setClearing(loader, false);
			Hashtable visible = new Hashtable();
			Vector ordered = new Vector();
			int spacing = 11;
			FormItem item = owner;
			while (!FileBrowser.isClearRequested(loader)) {
				if (item instanceof AvatarItem) {
					AvatarItem target = (AvatarItem) item;
					if (target.getEntry() != null && !target.getEntry().isDirectory() && AppUtil.isImageFile(target.getEntry().getName())) {
						ordered.addElement(item);
						visible.put(target, target);
						spacing--;
					}
				}
				if (item.parent == null) {
					break;
				}
				item = item.parent;
				if (spacing <= 0) {
					break;
				}
			}
			item = owner.child;
			int budget = 10;
			while (item != null && budget > 0 && !FileBrowser.isClearRequested(loader)) {
				if (item instanceof AvatarItem) {
					AvatarItem entry = (AvatarItem) item;
					if (entry.getEntry() != null && !entry.getEntry().isDirectory()) {
						ordered.addElement(item);
						visible.put(entry, entry);
						budget--;
					}
				}
				item = item.child;
			}
			Enumeration stale = loader.nameCache.elements();
			while (stale.hasMoreElements() && !FileBrowser.isClearRequested(loader)) {
				AvatarItem entry = (AvatarItem) stale.nextElement();
				if (!visible.contains(entry)) {
					loader.nameCache.remove(entry);
					entry.reset();
				}
			}
			int count = ordered.size();
			for (int index = 0; index < count && !FileBrowser.isClearRequested(loader); index++) {
				AvatarItem entry = (AvatarItem) ordered.elementAt(index);
				// Hashtable.contains checks values, and here the values are the rows themselves.
				if (!loader.nameCache.contains(entry) || !entry.isReady()) {
					loader.nameCache.put(entry, entry);
					entry.load();
				}
			}
		}
	}
}
