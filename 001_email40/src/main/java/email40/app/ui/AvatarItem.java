/*
 * Shows a file attachment as an image in a form, falling back to an icon of the given size.
 * resolveImage first decodes bytes read from the file's tempPath cache entry. Failing that, for a
 * downloaded image file it posts a request to the Handler service with this item as callback.
 * onValueChanged then stores the returned path, resolves the image again and repaints.
 */
package email40.app.ui;

import email40.app.account3.AttachmentCache;
import email40.app.account3.FileInfo;
import email40.app.account3.SyncManager;
import email40.app.icons.IconCache;
import email40.app.account4.Account;
import email40.app.account4.Callback;
import email40.app.account4.Handler;
import email40.app.registry.ServiceRegistry;
import email40.app.util.AppUtil;
import email40.app.util.StringUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AvatarItem extends FormItem implements Callback {

	public AvatarItem(FileInfo argInfo, int argSize, ItemScreen argScreen) {
		this.screen = argScreen;
		this.fileInfo = argInfo;
		this.size = argSize;
		this.image = this.resolveImage(this.fileInfo);
	}

	private Image resolveImage(FileInfo argInfo) {
		Image result;
		if ((result = this.requestImage(argInfo)) != null) {
			return result;
		} else {
			return IconCache.getIcon(this.size);
		}
	}

	private Image requestImage(FileInfo argInfo) {

		boolean imageAccessed = false;

		Image result = null;

		// try cache first
		if (StringUtils.isNotEmpty(argInfo.tempPath)) {
			try {
				// read file entry
				byte[] cachedImage = null;
				FileInfo ref = new FileInfo();
				ref.location = argInfo.tempPath;
				// Any failure reading the entry or decoding its bytes is caught below and falls
				// through to the service request.
				cachedImage = AttachmentCache.readBytes(ref);

				// convert to Image
				result = Image.createImage(cachedImage, 0, cachedImage.length);

				// indicate image was accessed successfully
				imageAccessed = true;
				return result;
			} catch (Exception e) {
				// ignore
			}
		}

		// try image service otherwise
		if (!imageAccessed && fileInfo.downloadSuccess && fileInfo.validate()) {
			if (AppUtil.isImageFile(fileInfo.fileName)) {
				// The Handler class is looked up once and kept in imageServiceClass; a missing
				// class surfaces as NoClassDefFoundError, which the catch below does not
				// intercept.
				Handler svc = (Handler) ServiceRegistry.getService(imageServiceClass == null ? (imageServiceClass = classForName("email40.app.account4.Handler")) : imageServiceClass);
				if (svc != null) {
					try {
						Account cfg = new Account();
						cfg.incomingPort = 1;

						// The request carries the full path as host and this item as callback; the
						// answer arrives later through onValueChanged, so this branch returns null
						// and the icon is shown meanwhile.
						cfg.host = fileInfo.location + fileInfo.fileName;
						cfg.authType = 40;
						cfg.serverType = 40;
						cfg.callback = this;

						svc.addAccount(cfg);
					} catch (Exception e) {
					}
				}
			}
		}
		return null;
	}

	public final void onValueChanged(int argField, Object argValue) {
		if (argField == 1) {
			this.fileInfo.cached = true;
			// argValue must be an Account here; its host becomes the cache path that the following
			// resolveImage reads. Other field values are ignored.
			this.fileInfo.tempPath = ((Account) argValue).host;

			SyncManager.getInstance().getSyncState().reload((short) 0);

			// resolve image
			this.image = this.resolveImage(this.fileInfo);

			// repaint
			requestRepaint();
		}
	}

	protected final void setFocused(boolean argFocused) {
	}

	protected void paint(Graphics g, boolean argHighlight, boolean argFocused) {
		// paint image if valid
		Image img;
		if ((img = this.image) != null) {
			int imgX = 1;
			if (img.getWidth() < DEFAULT_SIZE) {
				// Narrow images are centred in the 40-pixel area: a 30-pixel-wide image gets imgX
				// = 20 + 1 - 15 = 6.
				imgX = DEFAULT_SIZE / 2 + 1 - img.getWidth() / 2;
			}

			// Larger images are not scaled: only their top-left 40 by 40 region is drawn, at x 1,
			// y 1.
			int width = img.getWidth();
			int height = img.getHeight();
			if (width > DEFAULT_SIZE) {
				width = DEFAULT_SIZE;
			}
			if (height > DEFAULT_SIZE) {
				height = DEFAULT_SIZE;
			}

			g.drawRegion(img, 0, 0, width, height, Sprite.TRANS_NONE, imgX, 1,
					Graphics.LEFT | Graphics.TOP);
		}
	}

	public Size computeSize() {
		// Width is fixed at 42 whatever the image width, while height follows the full image
		// height plus 4 rather than the cropped 40.
		return new Size(DEFAULT_SIZE + 2, image.getHeight() + 4);
	}

	protected FileInfo fileInfo;

	protected Image image;

	private int size = 0;

	// maximum painted dimension of the image
	private static final int DEFAULT_SIZE = 40;

	private static Class imageServiceClass;

	private static Class classForName(String argName) {
		try {
			return Class.forName(argName);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
