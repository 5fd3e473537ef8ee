/*
 * Holds the shared state and default behaviour for items laid out on an ItemScreen: visibility and
 * focus flags, bounds and size hints, neighbour and parent links, a repeat timer and an optional
 * off-screen image cache. Subclasses supply paint, setFocused and computeSize, and override
 * whichever key, command, selection and caching hooks they need. paintWithCache either calls paint
 * directly or renders into an image stored under a key built from the class, the focus state and
 * appendCacheKey. requestRepaint converts bounds to screen coordinates and asks the owning screen
 * to redraw that area, so it does nothing until screen is set.
 */
package email40.app.ui;

import com.nokia.mid.ui.DirectUtils;

import email40.app.log2.Log;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class FormItem
{
	/**
	 * Guards renderToImage so only one thread at a time paints into a new cache image for this
	 * item.
	 */
	private Object cacheLock;
	/**
	 * Computed on the first cached paint and reused until refreshCacheKey runs, so the focus digit
	 * inside it reflects focus at the time it was computed.
	 */
	private String cacheKey;
	protected short type;
	String link;
	protected Object userData;
	protected boolean visible;
	protected boolean fullWidth;
	protected boolean focusable;
	/**
	 * -1 means nothing is saved yet; otherwise 1 or 0 records focusable as it was before
	 * rememberFocusable forced it on.
	 */
	private int savedFocusable;
	protected boolean dirty;
	protected boolean needsLayout;
	protected boolean timed;
	int yOffset;
	public int layoutStyle;
	protected int delay;
	/**
	 * Milliseconds since the epoch at which the timer next expires; -1 until resetDeadline runs.
	 */
	private long deadline;
	protected ItemScreen screen;
	public FormItem parent;
	public FormItem child;
	public int tag;
	protected Rect bounds;
	private Size layoutSize;
	public short priority;
	public FormItem previousItem;
	public FormItem nextItem;
	private int padding;
	protected Size preferredSize;

	public FormItem()
	{
		padding = 20;
		tag = 0;
		preferredSize = new Size(0, 0);
		cacheKey = null;
		cacheLock = new Object();
		visible = true;
		fullWidth = true;
		focusable = false;
		savedFocusable = -1;
		dirty = false;
		needsLayout = false;
		timed = false;
		delay = 1000;
		deadline = -1L;
		bounds = new Rect();
		layoutSize = null;
		priority = (short)0;
		previousItem = null;
		nextItem = null;
	}

	public final short getType()
	{
		return type;
	}

	public final void setType(short type)
	{
		this.type = type;
	}

	public final boolean isVisible2()
	{
		return visible;
	}

	public void setVisible2(boolean aVisible)
	{
		visible = aVisible;
	}

	final boolean isFullWidth()
	{
		return fullWidth;
	}

	public final void setFullWidth(boolean aFullWidth)
	{
		fullWidth = aFullWidth;
	}

	public final int getPadding()
	{
		return padding;
	}

	public final void setPadding(int padding)
	{
		this.padding = padding;
	}

	public final void markLayoutDirty(boolean bool)
	{
		needsLayout = true;
	}

	public final boolean isFocusable()
	{
		return focusable;
	}

	public final void setFocusable(boolean aFocusable)
	{
		focusable = aFocusable;
	}

	/**
	 * Only the first call records the original focusable value and makes the item focusable; later
	 * calls change nothing while savedFocusable holds 1 or 0.
	 */
	public final void rememberFocusable(boolean bool)
	{
		if (savedFocusable == -1)
		{
			savedFocusable = focusable ? 1 : 0;
			focusable = true;
		}
	}

	final boolean isTimed()
	{
		return timed;
	}

	protected final void startTimer(int delay)
	{
		timed = true;
		this.delay = delay;
		resetDeadline();
	}

	final int getDelay()
	{
		return delay;
	}

	public final long getDeadline()
	{
		return deadline;
	}

	/**
	 * Next expiry is now plus delay, e.g. delay 1000 at time T gives T + 1000; startTimer stores
	 * the new delay before calling this, so the deadline uses it.
	 */
	protected final void resetDeadline()
	{
		deadline = System.currentTimeMillis() + delay;
	}

	final boolean isDirty()
	{
		return dirty;
	}

	public final String getLink()
	{
		return link;
	}

	public final void setLink(String link)
	{
		if (type == 10)
		{
			int i = link.indexOf("://");

			if (i != -1)
			{
				String prefix = link.substring(0, i).toLowerCase();
				String suffix = link.substring(i);
				link = prefix + suffix;
			}
		}

		this.link = link;
	}

	public final Object getUserData()
	{
		return userData;
	}

	public final void setUserData(Object t)
	{
		userData = t;
	}

	protected boolean acceptKeyDown(int itemScreenWidth)
	{
		return false;
	}

	protected boolean acceptKeyUp(int itemScreenWidth)
	{
		return false;
	}

	protected boolean acceptKeyRepeat(int itemScreenWidth)
	{
		return false;
	}

	// paint
	protected abstract void paint(Graphics gc, boolean focused, boolean itemScreenEnabled);

	// setFocused
	protected abstract void setFocused(boolean b);

	/**
	 * Paints directly when the subclass is not cacheable, caching is disallowed during scrolling,
	 * no screen is attached or the bounds are empty. On every path through this method, paint
	 * receives false as its last argument.
	 */
	protected final void paintWithCache(Graphics gc, boolean focused, boolean itemScreenEnabled)
	{
		if (!isCacheable() || !isCacheAllowed() || screen == null || bounds.width <= 0 || bounds.height <= 0)
		{
			paint(gc, focused, false);
			return;
		}

		if (cacheKey == null)
			cacheKey = computeCacheKey();

		String key = cacheKey;
		Image image = ItemScreen.getCachedImage(key);

		if (image == null)
			image = renderToImage(gc, focused, false, key);

		gc.drawImage(image, 0, 0, 20);
		// After drawing, the key is removed from the screen cache, so the next paint looks it up
		// again and renders anew if nothing is stored.
		ItemScreen.removeCachedImage(key);
	}

	/**
	 * Creates an image the size of bounds and copies colour, font, grey level and stroke style
	 * from the target context, so the subclass paints from the same starting state. The image goes
	 * into the screen cache only when a screen is attached.
	 */
	private Image renderToImage(Graphics gc, boolean focused, boolean b, String key)
	{
		synchronized (cacheLock)
		{
			int width = bounds == null ? 0 : bounds.width;
			int height = bounds == null ? 0 : bounds.height;
			Image image = DirectUtils.createImage(width, height, 16777215);
			Graphics g = image.getGraphics();

			if (gc != null)
			{
				g.setColor(gc.getColor());
				g.setFont(gc.getFont());
				g.setGrayScale(gc.getGrayScale());
				g.setStrokeStyle(gc.getStrokeStyle());
			}

			paint(g, focused, b);

			if (screen != null)
				ItemScreen.cacheImage(key, image);

			return image;
		}
	}

	public final void refreshCacheKey()
	{
		cacheKey = computeCacheKey();
	}

	/**
	 * Key is the class hash code, then a focus digit (1 when this is the screen's focus item, 0
	 * otherwise) only for visible items on a screen, then whatever appendCacheKey adds, by default
	 * this object's hash code.
	 */
	private String computeCacheKey()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(getClass().hashCode());

		if (visible)
			if (screen != null)
				sb.append(screen.getFocusItem() == this ? 1 : 0);

		appendCacheKey(sb);
		return sb.toString();
	}

	protected void appendCacheKey(StringBuffer sb)
	{
		sb.append(hashCode());
	}

	protected boolean isCacheable()
	{
		return false;
	}

	/**
	 * While the screen scrolls, the focused and the previously focused items are painted directly;
	 * every other case allows the cache.
	 */
	protected boolean isCacheAllowed()
	{
		if (screen != null && screen.isScrolling())
			if ((screen.getFocusItem() == this) || (screen.getPreviousFocusItem() == this))
				return false;

		return true;
	}

	protected Vector getCommands()
	{
		Vector v = new Vector();
		return v;
	}

	protected Command getDefaultCommand()
	{
		return null;
	}

	protected Command getSecondaryCommand()
	{
		return null;
	}

	protected boolean handleCommand(Command arg0)
	{
		return false;
	}

	protected boolean isEditing()
	{
		return false;
	}

	/**
	 * Sends event 1 and repaints only with a screen attached; onDeselect also sends event 1 but
	 * calls requestRepaint unconditionally, which itself does nothing without a screen.
	 */
	protected void onSelect(int direction)
	{
		Log.getInstance().logRaw("Item.itemSelected()");

		if (screen != null)
		{
			screen.notifyItemEvent(this, 1);
			requestRepaint();
		}
	}

	protected void onDeselect(int direction)
	{
		Log.getInstance().logRaw("Item.itemDESelected()");

		if (screen != null)
			screen.notifyItemEvent(this, 1);

		requestRepaint();
	}

	public final Rect getBounds()
	{
		return bounds;
	}

	public void setBounds(Rect bounds)
	{
		this.bounds = bounds;
	}

	public Rect createBounds()
	{
		return new Rect();
	}

	public abstract Size computeSize();

	public final void setLayoutSize(Size layoutSize)
	{
		this.layoutSize = layoutSize;
	}

	/**
	 * Never returns null: an unset layout size yields a new Size() on each call rather than a
	 * stored one.
	 */
	public final Size getLayoutSize()
	{
		if (layoutSize == null)
			return new Size();
		else
			return layoutSize;
	}

	public Size getPreferredSize()
	{
		return preferredSize;
	}

	public final void setPreferredSize(Size preferredSize)
	{
		this.preferredSize = preferredSize;
	}

	public final FormItem getParent()
	{
		return parent;
	}

	public void setScreen(ItemScreen screen)
	{
	}

	/**
	 * Shifts bounds to screen coordinates before the redraw. For full-width items x moves by 7
	 * unless isRtlLayout() is true, and y moves up by the scroll offset, e.g. bounds at y 100 with
	 * offset 40 redraw from y 60.
	 */
	public final void requestRepaint()
	{
		Rect r = bounds;

		if (screen != null)
		{
			r = bounds.intersection(r);

			if (fullWidth)
			{
				r.translate(ItemScreen.isRtlLayout() ? 0 : 7, -screen.getScrollOffset());
			}

			screen.redrawIn(r);
		}
	}

	public void onFocusGained(boolean arg0)
	{
	}

	protected boolean isMovable()
	{
		return false;
	}

	protected Point newOffset()
	{
		return new Point();
	}

	public void onDetach()
	{
	}

	/**
	 * Reverses the whole pixel array, so pixel (x, y) ends up at (width-1-x, height-1-y): a 2 by 2
	 * image with pixels A B / C D becomes D C / B A. A null source returns null, and the new image
	 * keeps alpha.
	 */
	public static Image mirrorImage(Image src)
	{
		Image mirroredImage = null;

		if (src != null)
		{
			int srcWidth = src.getWidth();
			int srcHeight = src.getHeight();
			int srcRGB[] = new int[srcWidth * srcHeight];
			src.getRGB(srcRGB, 0, srcWidth, 0, 0, srcWidth, srcHeight);

			int mirroredRGB[] = new int[srcWidth * srcHeight];

			for (int k = 0; k < srcWidth * srcHeight; k++)
				mirroredRGB[k] = srcRGB[srcRGB.length - 1 - k];

			mirroredImage = Image.createRGBImage(mirroredRGB, srcWidth, srcHeight, true);
		}

		return mirroredImage;
	}

	public static void drawText(Graphics gc, String str, int x, int y, int anchor)
	{
		if (gc != null && str != null)
			gc.drawString(str, x, y, anchor);
	}

	/**
	 * Intersects the current clip with the item rectangle at the origin, draws, then restores the
	 * exact previous clip so later drawing by the caller is not limited to this item. Does nothing
	 * when gc is null.
	 */
	protected final void drawTextClipped(Graphics gc, String str, int x, int y, int anchor)
	{
		Rect clip = new Rect(0, 0, bounds.width, bounds.height);

		if (gc != null)
		{
			int clipX = gc.getClipX();
			int clipY = gc.getClipY();
			int clipW = gc.getClipWidth();
			int clipH = gc.getClipHeight();
			gc.clipRect(0, 0, clip.width, clip.height);
			drawText(gc, str, x, y, anchor);
			gc.setClip(clipX, clipY, clipW, clipH);
		}
	}
}
