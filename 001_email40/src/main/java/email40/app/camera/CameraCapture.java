package email40.app.camera;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The phone camera as a session service: offered only where the platform can capture video. The
 * viewfinder is an MMAPI capture player drawn straight onto the application canvas.
 */
public final class CameraCapture {
	private Player player;
	private VideoControl video;
	private Canvas canvas;
	private int x, y, width, height;
	private int captureWidth, captureHeight;

	/**
	 * True when the platform supports capture (MMAPI "supports.video.capture").
	 */
	public final boolean isVisible() {
		return "true".equals(System.getProperty("supports.video.capture"));
	}

	public final boolean isSupported() {
		return isVisible();
	}

	/**
	 * True when a capture player with a viewfinder can be opened.
	 */
	public final boolean isEnabled() {
		return open() != null;
	}

	/**
	 * True while the viewfinder is shown.
	 */
	public final boolean isFocused() {
		return player != null && player.getState() == Player.STARTED;
	}

	private VideoControl open() {
		if (video == null) {
			try {
				player = Manager.createPlayer("capture://video");
				player.realize();
				video = (VideoControl) player.getControl("VideoControl");
				if (video == null) {
					player.close();
					player = null;
				} else if (canvas != null) {
					video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
					place();
				}
			} catch (Exception e) {
				if (player != null) {
					player.close();
				}
				player = null;
				video = null;
			}
		}
		return video;
	}

	/**
	 * Draws the viewfinder on the given canvas.
	 */
	public final void attach(Canvas target) {
		if (canvas != target) {
			canvas = target;
			if (video != null) {
				hide();
			}
			open();
		}
	}

	/**
	 * The viewfinder takes no part in the phone's display hooks.
	 */
	public final void detach(Object listener) {
	}

	public final void setBounds(int left, int top, int w, int h) {
		x = left;
		y = top;
		width = w;
		height = h;
		place();
	}

	private void place() {
		if (video != null && width > 0 && height > 0) {
			try {
				video.setDisplayLocation(x, y);
				video.setDisplaySize(width, height);
			} catch (Exception e) {
			}
		}
	}

	public final void show() throws Exception {
		if (open() == null) {
			throw new Exception("camera unavailable");
		}
		video.setVisible(true);
		player.start();
	}

	/**
	 * Takes the viewfinder down and releases the camera; show opens it again.
	 */
	public final void hide() {
		if (player != null) {
			try {
				video.setVisible(false);
				player.stop();
			} catch (Exception e) {
			}
			player.close();
		}
		player = null;
		video = null;
	}

	/**
	 * The first snapshot encoding the platform lists, e.g. "encoding=jpeg".
	 */
	public final String getEncoding() {
		String encodings = System.getProperty("video.snapshot.encodings");
		if (encodings == null || encodings.trim().length() == 0) {
			return "encoding=jpeg";
		}
		encodings = encodings.trim();
		int end = encodings.indexOf(' ');
		String first = end < 0 ? encodings : encodings.substring(0, end);
		end = first.indexOf('&');
		return end < 0 ? first : first.substring(0, end);
	}

	/**
	 * The snapshot sizes the platform lists, as pairs [w0, h0, w1, h1, ...].
	 */
	public final int[] getColors(short kind) {
		String encodings = System.getProperty("video.snapshot.encodings");
		java.util.Vector sizes = new java.util.Vector();
		int start = 0;
		while (encodings != null && start < encodings.length()) {
			int end = encodings.indexOf(' ', start);
			if (end < 0) {
				end = encodings.length();
			}
			String entry = encodings.substring(start, end);
			int w = parameter(entry, "width=");
			int h = parameter(entry, "height=");
			if (w > 0 && h > 0) {
				sizes.addElement(new int[]{w, h});
			}
			start = end + 1;
		}
		int[] pairs = new int[sizes.size() * 2];
		for (int i = 0; i < sizes.size(); i++) {
			int[] size = (int[]) sizes.elementAt(i);
			pairs[2 * i] = size[0];
			pairs[2 * i + 1] = size[1];
		}
		return pairs;
	}

	private static int parameter(String entry, String name) {
		int at = entry.indexOf(name);
		if (at < 0) {
			return 0;
		}
		at += name.length();
		int end = entry.indexOf('&', at);
		try {
			return Integer.parseInt(entry.substring(at, end < 0 ? entry.length() : end));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Sets the size of the next snapshot.
	 */
	public final void setColor(int w, int h, short kind) {
		captureWidth = w;
		captureHeight = h;
	}

	/**
	 * Takes a snapshot in the given encoding; null when the camera is not open.
	 */
	public final byte[] readImage(String encoding, int w, int h) throws Exception {
		if (open() == null) {
			return null;
		}
		setColor(w, h, (short) 1);
		String type = encoding;
		if (captureWidth > 0 && captureHeight > 0) {
			type = encoding + "&width=" + captureWidth + "&height=" + captureHeight;
		}
		return video.getSnapshot(type);
	}

	/**
	 * Zoom levels of the viewfinder. MMAPI alone offers no zoom, so there is one level.
	 */
	public final int measure(boolean optical) {
		return 1;
	}

	/**
	 * Steps the zoom in (1) or out (2); with one level there is nothing to step.
	 */
	public final void measureWith(int direction, boolean optical) {
	}

	/**
	 * The viewfinder's position [x, y].
	 */
	public final int[] getSizes() {
		return new int[]{x, y};
	}

	/**
	 * The viewfinder's size [width, height].
	 */
	public final int[] getPositions() {
		return new int[]{width, height};
	}
}
