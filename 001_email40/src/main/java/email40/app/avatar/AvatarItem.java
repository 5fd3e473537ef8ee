/*
 * Shows one file entry as a list row with an icon or thumbnail, a name cut to fit, and an optional
 * size line, and fetches thumbnails in the background. Construction picks a first image from a
 * stored path or a type icon. load asks a thumbnail service for image files, and onValueChanged
 * applies the result when the service calls back. A pending table shared between rows prevents a
 * second request for an entry while one is in flight, and an optional FileCache remembers the
 * thumbnail path for each entry path.
 */
package email40.app.avatar;

import email40.app.config.ClientConfig;
import email40.app.account2.AppUtils;
import email40.app.account3.MailStore;
import email40.app.util.AppUtil;
import email40.app.icons.FileUtils;
import email40.app.icons.IconCache;
import email40.app.account4.Account;
import email40.app.account4.Callback;
import email40.app.account4.Handler;
import email40.app.registry.ServiceRegistry;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.ItemScreen;
import email40.app.ui.Rect;
import email40.app.ui.Size;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AvatarItem extends FormItem implements Callback {
	private FileEntry contact;
	private Image image;
	private Font font;
	/**
	 * The name cut to the row width; it stays null until setBounds runs, and until then no name is
	 * drawn.
	 */
	private String label = null;
	/**
	 * Formatted file size; left null when the entry reports size -1.
	 */
	private String subtitle;
	/**
	 * Icon ids indexed 0 for directories, 1 for files and 2 for inaccessible entries.
	 */
	private int[] iconIds;
	private boolean selected = false;
	private int textColor;
	private int backgroundColor = 1128208;
	/**
	 * In-flight thumbnail requests shared across rows, keyed and valued by the entry; every access
	 * locks on the table itself.
	 */
	private Hashtable pending = null;
	private FileCache imageCache = null;
	/**
	 * Set only after a thumbnail callback has been applied; reset clears it, and LoadTask reloads
	 * rows that are not ready.
	 */
	private boolean ready;
	private static Class pluginClass;

	/**
	 * With no pending table or cache, every callback result is applied, and forceReload true may
	 * start a thumbnail request at once.
	 */
	public AvatarItem(FileEntry contact, ItemScreen screen, int[] iconIds, boolean forceReload) {
		this.screen = screen;
		this.contact = contact;
		this.iconIds = iconIds;
		this.ready = false;
		this.image = chooseImage(contact, false, forceReload);
		this.textColor = ItemScreen.itemColor;
		this.font = AppUtils.getProportionalBoldFont();
		markLayoutDirty(true);
		if (contact.getSize() != -1L) {
			this.subtitle = AppUtils.formatFileSize(contact.getSize());
		}
	}

	/**
	 * This form shares the pending table and path cache with other rows and never requests a
	 * thumbnail while constructing.
	 */
	public AvatarItem(FileEntry contact, ItemScreen screen, int[] iconIds, Hashtable pending, FileCache imageCache) {
		this.screen = screen;
		this.contact = contact;
		this.iconIds = iconIds;
		this.ready = false;
		this.pending = pending;
		this.imageCache = imageCache;
		this.image = chooseImage(contact, false, false);
		this.textColor = ItemScreen.itemColor;
		this.font = AppUtils.getProportionalBoldFont();
		if (contact.getSize() != -1L) {
			this.subtitle = AppUtils.formatFileSize(contact.getSize());
		}
	}

	/**
	 * With check set, the stored image is skipped; when nothing loads, the icon for the entry's
	 * state is used, or null if iconIds is null.
	 */
	private Image chooseImage(FileEntry contact, boolean check, boolean forceReload) {
		int state = 0;
		Image selected = null;
		if (!check) {
			selected = loadImage(contact, forceReload);
		}
		if (selected == null && iconIds != null) {
			if (!contact.isAccessible()) {
				state = iconIds[2];
			} else if (contact.isDirectory()) {
				state = iconIds[0];
			} else {
				state = iconIds[1];
			}
			selected = IconCache.getIcon(state);
		}
		return selected;
	}

	/**
	 * A path cached for this entry's path wins over the entry's own label, and a read or decode
	 * failure gives null. A request is sent only when forceReload is set and the entry is an
	 * accessible image file that is not a directory; even then this returns null, so the caller
	 * shows the icon until the callback.
	 */
	private Image loadImage(FileEntry contact, boolean forceReload) {
		Object body = null;
		String label = contact.getLabel();
		if (imageCache != null) {
			CacheEntry existing = imageCache.getEntry(contact.getPath());
			if (existing != null) {
				label = existing.path;
			}
		}
		if (label != null && label.length() > 0) {
			try {
				byte[] data = FileUtils.readFileBytes(label);
				return Image.createImage(data, 0, data.length);
			} catch (Exception ignored) {
				return null;
			}
		}
		if (!forceReload || contact.isDirectory() || !contact.isAccessible() || !AppUtil.isImageFile(contact.getPath())) {
			if (contact.isDirectory()) {
				return IconCache.getIcon(1050624);
			}
			return null;
		}
		// the thumbnail service is looked up by class name
		Handler plugin = (Handler) ServiceRegistry.getService(pluginClass == null ? (pluginClass = loadClass("email40.app.account4.Handler")) : pluginClass);
		if (plugin == null) {
			return null;
		}
		try {
			Account request = new Account();
			request.incomingPort = 1;
			request.host = contact.getPath();
			request.authType = 40;
			request.serverType = 40;
			// The result comes back to this row through onValueChanged.
			request.callback = this;
			// Recorded as pending before submitting, so load() does not request again while the
			// request is in flight.
			if (pending != null) {
				synchronized (pending) {
					pending.put(this.contact, this.contact);
				}
			}
			plugin.addAccount(request);
		} catch (Exception ignored) {
			// A failed submit must drop the pending mark, or load would skip this entry from then
			// on.
			if (pending != null) {
				synchronized (pending) {
					pending.remove(this.contact);
				}
			}
		}
		return null;
	}

	/**
	 * Only event type 1 is handled, and its context's host is taken as the thumbnail path. If
	 * reset removed the pending mark meanwhile, the path is still cached but not applied to the
	 * row.
	 */
	public final void onValueChanged(int eventType, Object context) {
		boolean duplicate = false;
		if (pending != null) {
			synchronized (pending) {
				if (!pending.contains(contact)) {
					duplicate = true;
				} else {
					pending.remove(contact);
				}
			}
		}
		if (eventType == 1) {
			String label = ((Account) context).host;
			if (imageCache != null) {
				imageCache.putEntry(contact.getPath(), label);
			}
			if (duplicate) {
				return;
			}
			contact.setLabel(label);
			image = chooseImage(contact, false, false);
			if (isCacheable()) {
				refreshCacheKey();
			}
			requestRepaint();
			ready = true;
		}
	}

	protected final void setFocused(boolean isFocused) {
	}

	/**
	 * Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT in the MIDP Graphics constants; outside RTL the
	 * icon and name are right-anchored and the size sits left at x 3, and RTL mirrors this.
	 */
	protected final void paint(Graphics g, boolean isFocused, boolean isTouched) {
		if (isFocused) {
			FormItem2.paintFrame(g, 0, 0, bounds.width, bounds.height, isFocused, isTouched);
		}
		int anchor = 24;
		int labelAnchor = 20;
		int iconWidth = 0;
		if (!ItemScreen.isRtlLayout()) {
			if (image != null) {
				// With a 16-pixel-wide image the icon goes at width minus 14; drawIcon returns 40,
				// so the name ends at width minus 44, the slot computeSize and setBounds reserve.
				iconWidth = drawIcon(g, bounds.width - (20 - image.getWidth() / 2) - 2, 24);
			}
			int labelRight = bounds.width - iconWidth - 2;
			if (image != null) {
				labelRight -= 2;
			}
			drawLabel(g, labelRight, anchor);
			if (subtitle != null) {
				drawSubtitle(g, 3, 20);
			}
		} else {
			if (image != null) {
				iconWidth = drawIcon(g, 20 - image.getWidth() / 2 + 2, labelAnchor);
			}
			int labelLeft = iconWidth + 2;
			if (image != null) {
				labelLeft += 2;
			}
			drawLabel(g, labelLeft, labelAnchor);
			if (subtitle != null) {
				drawSubtitle(g, bounds.width - 2, anchor);
			}
		}
	}

	/**
	 * Centres the image vertically on y 22 and returns a fixed 40-pixel slot whatever the image
	 * width.
	 */
	private int drawIcon(Graphics g, int x, int anchor) {
		int y = 20 - image.getHeight() / 2 + 2;
		g.drawImage(image, x, y, anchor);
		return 40;
	}

	private void drawLabel(Graphics g, int x, int anchor) {
		g.setFont(font);
		g.setColor(textColor);
		// The name is centred on the upper quarter line of the row and the subtitle on the
		// three-quarter line.
		int y = bounds.height / 4 - font.getHeight() / 2;
		if (label != null) {
			g.drawString(AppUtils.identity(label), x, y, anchor);
		}
	}

	private void drawSubtitle(Graphics g, int x, int anchor) {
		int y = bounds.height * 3 / 4 - font.getHeight() / 2;
		g.drawString(AppUtils.identity(subtitle), x, y, anchor);
	}

	public final FileEntry getEntry() {
		return contact;
	}

	/**
	 * Reserves 44 pixels of width for the icon slot; height is two text lines plus 4, so a
	 * 14-pixel font gives 32, raised to 44 when there is an image.
	 */
	public final Size computeSize() {
		int width = 0;
		if (image != null) {
			width += 44;
		}
		width += AppUtils.stringWidth(font, contact.getName());
		int height = 2 * font.getHeight() + 4;
		if (image != null) {
			height = Math.max(height, 44);
		}
		return new Size(width, height);
	}

	public final Size getMargin() {
		return new Size(7, 0);
	}

	/**
	 * The name is cut to the width less 4 and less the 44-pixel icon slot, so each bounds change
	 * refits it.
	 */
	public final void setBounds(Rect bounds) {
		super.setBounds(bounds);
		int maxWidth = bounds.width - 4;
		if (image != null) {
			maxWidth -= 44;
		}
		label = ItemScreen.fitText(font, contact.getName(), maxWidth);
	}

	public final boolean isReady() {
		return ready;
	}

	/**
	 * Drops the pending mark and falls back to the type icon without reading any stored path.
	 */
	public final void reset() {
		if (pending != null) {
			synchronized (pending) {
				pending.remove(contact);
			}
		}
		image = chooseImage(contact, true, false);
		ready = false;
		if (isCacheable()) {
			refreshCacheKey();
		}
	}

	/**
	 * Does nothing while a request for this entry is in flight; otherwise it loads the stored
	 * image or starts a thumbnail request.
	 */
	public final void load() {
		if (pending != null) {
			synchronized (pending) {
				if (pending.get(contact) != null) {
					return;
				}
			}
		}
		image = chooseImage(contact, false, true);
		if (isCacheable()) {
			refreshCacheKey();
		}
		requestRepaint();
	}

	protected final boolean isCacheable() {
		ClientConfig config = (ClientConfig) MailStore.getInstance().getOwner();
		return config.useCache;
	}

	/**
	 * The key includes the image hash, so a new image gives a new key; for this reason each image
	 * change calls refreshCacheKey.
	 */
	protected final void appendCacheKey(StringBuffer builder) {
		if (contact != null) {
			builder.append(contact.hashCode());
		}
		if (image != null) {
			builder.append(image.hashCode());
		}
		builder.append(textColor);
		if (font != null) {
			builder.append(font.hashCode());
		}
	}

	/**
	 * A missing class is raised as NoClassDefFoundError rather than a checked exception.
	 */
	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
