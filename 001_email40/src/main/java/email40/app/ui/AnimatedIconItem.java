package email40.app.ui;

import email40.app.icons.IconCache;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A TextItem2 with icons and/or animation support.
 * 
 */
public final class AnimatedIconItem extends TextItem2
{

	/**
	 * Creates an item with the given text. The id and data arguments are not
	 * used; the item starts with style 2 and without frames.
	 * 
	 * @param screen
	 *            the associated screen
	 * @param text
	 *            the text
	 * @param id
	 *            the id
	 * @param data
	 *            the data
	 * @param tag
	 *            the user-defined flag
	 * 
	 * @return the new item
	 */
	public static AnimatedIconItem create(ItemScreen screen, String text, int id, int[] data,
			boolean tag)
	{
		// The id and data arguments are ignored. Items start in style 2 without frames, so nothing
		// animates until setFrames is called.
		return new AnimatedIconItem(screen, text, 2, null, tag);
	}

	/** The static icons. */
	private int staticIcons[] = null;

	/** The frame ids. */
	private int frameIds[] = null;
	
	/** The frame index. */
	private int frameIndex = 0;
	
	/** The frame timer. */
	private int frameTimer = 0;

	/**
	 * Instantiates a new animated icon item. More than one frame starts a
	 * timed animation.
	 * 
	 * @param screen
	 *            the screen
	 * @param text
	 *            the text item
	 * @param style
	 *            the style
	 * @param frames
	 *            the frames
	 * @param tag
	 *            the tag
	 */
	private AnimatedIconItem(ItemScreen screen, String text, int style, int[] frames, boolean tag)
	{
		super(screen, text, style, tag);

		this.frameIds = frames;

		// No frames or one frame shows a still icon; more frames advance every 200 ms.
		if (this.frameIds == null || this.frameIds.length == 1)
		{
			this.timed = false;
		} else
		{
			this.timed = true;
			this.delay = 200;
			resetDeadline();
		}
	}

	protected final void paint(Graphics g, boolean hasMouseOver, boolean hasFocus)
	{
		super.paint(g, hasMouseOver, hasFocus);
			
		if (frameIds == null || frameIds.length <= 0)
		{
			if (staticIcons == null || staticIcons.length <= 0)
				return;
		}

		// Frames take precedence over static icons, which show again only after the frames are
		// cleared.
		int icons[] = frameIds != null ? frameIds : staticIcons;

		int y = this.bounds.height / 2;
		int x, alignment;
		
		// Right-to-left layout anchors the icon 2 pixels from the right edge, otherwise 2 from the
		// left, vertically centred.
		if (ItemScreen.isRtlLayout())
		{
			x = this.bounds.width - 2;
			alignment = Graphics.RIGHT | Graphics.VCENTER;
		} else
		{
			x = 2;
			alignment = Graphics.LEFT | Graphics.VCENTER;
		}
		
		Image ico;
		if (icons.length == 1)
			ico = IconCache.getIcon(icons[0]);
		else
			ico = IconCache.getIcon(icons[frameIndex]);

		g.drawImage(ico, x, y, alignment);
	}

	protected final void setFocused(boolean focus)
	{
		// Count down a timed display and drop the frames once it runs out
		if (frameTimer != 0)
		{
			// Each call counts down by delay. For example, 3 frames with 2 secs drop 2000 by 200
			// per step and clear the frames after 10 steps.
			frameTimer -= delay;
			if (frameTimer <= 0)
			{
				frameIds = null;
				frameIndex = 0;
				frameTimer = 0;
				screen.requestRedraw();
				this.requestRepaint();
			}
		}
		
		if (frameIds != null && frameIds.length > 1)
		{
			// The frame index wraps to 0 after the last frame.
			if (frameIndex < (frameIds.length - 1))
				frameIndex++;
			else
				frameIndex = 0;

			screen.requestRedraw();
			requestRepaint();
		}
	}

	/**
	 * Sets the icons.
	 * 
	 * @param icons
	 *            the icons to set
	 */
	public final void setIcons(int[] icons)
	{
		this.staticIcons = icons;
		requestRepaint();
	}

	/**
	 * Sets the frames.
	 * 
	 * @param frames
	 *            the frames to set
	 * @param secs
	 *            the secs
	 */
	public final void setFrames(int[] frames, int secs)
	{
		this.frameIds = frames;
		this.frameIndex = 0;
		// Secs of 0 keeps the frames until they are replaced. With one frame and secs above 0, the
		// delay equals the whole period, so the first step clears it.
		this.frameTimer = secs * 1000;
		if (this.frameIds != null && this.frameIds.length > 1)
		{
			this.timed = true;
			this.delay = 200;
		} else 
		{
			if (secs > 0)
			{
				this.timed = true;
				this.delay = secs * 1000;
			} else
			{
				this.timed = false;
				this.delay = 0;
			}
		}
		
		// Registration follows the new timed flag, and the deadline restarts with the new delay.
		screen.setVisibleItem(this, timed);
		this.resetDeadline();
		screen.requestRedraw();
		requestRepaint();
	}
	
	public final Size computeSize()
	{
		Size ret = super.computeSize();
		
		final int minHeight = 23;
		
		Image icon = null;
		
		if (this.frameIds != null && this.frameIds.length > 0)
			icon = IconCache.getIcon(this.frameIds[0]);
		
		// Style 2 is at least 23 pixels high, other styles font height plus 4. Either grows to the
		// first frame's icon height; static icons do not count.
		if (style == 2)
		{
			ret = new Size(ret.width, Math.max(minHeight, (icon != null ? icon.getHeight() : 0)));
		} else
		{	
			int h = Math.max(font.getHeight() + 4, (icon != null ? icon.getHeight() : 0));
			ret = new Size(ret.width, h);
		}

		return ret;
	}
}
