/*
 * Shows a focusable label with a bold title and an optional subtitle drawn one title line below,
 * indented by 6 pixels. Items come only from create, which swaps the base font for its bold form.
 * setBounds wraps both texts to the item width, and paint draws only those wrapped strings, so
 * nothing appears before the first layout. setSubtitle and setData ask the screen to lay out
 * again. The help command goes to the screen unless flag 1 is set.
 */
package email40.app.ui;

import email40.app.account2.AppUtils;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BoldLabelItem extends FormItem
{
	/**
	 * Creates a label item with a bold title.
	 */
	public static BoldLabelItem create(ItemScreen argScreen, String argTitle, boolean argFullWidth)
	{
		BoldLabelItem item = new BoldLabelItem(argScreen);
		item.type = 0;
		item.title = argTitle;
		item.focusable = true;
		item.fullWidth = argFullWidth;
		item.visible = true;
		// At this point titleFont still holds its initializer, ItemScreen.baseFont, so the bold
		// font keeps the base face and size.
		item.titleFont = Font.getFont(item.titleFont.getFace(), Font.STYLE_BOLD, item.titleFont.getSize());
		return item;
	}

	protected final void setFocused(boolean argIsSelected)
	{
	}

	/**
	 * Paints the frame, the title and the subtitle.
	 */
	protected final void paint(Graphics g, boolean argPassiveSelected, boolean argIsSelected)
	{
		Point pos = new Point();

		boolean isSelected = argPassiveSelected;
		boolean isInFocus = argIsSelected;
		if (this.visible && isSelected)
		{
			// The frame is drawn only when the passive-selection argument is true; the other
			// argument only changes how that frame looks.
			FormItem2.paintFrame(g, 0, 0, this.bounds.width, this.bounds.height, isSelected, isInFocus);
		}

		// paint title, subtitle below it
		int yOffset;
		// The title sits at y 2 and the subtitle starts one title height lower, shifted 6 pixels
		// away from the anchor edge. For a 100-pixel-wide item in the second branch, the title is
		// anchored at x 98 and the subtitle at x 92.
		if (ItemScreen.isRtlLayout())
		{
			pos.x = 2;
			pos.y = 2;
			yOffset = this.paintTitle(g, pos, Graphics.LEFT | Graphics.TOP);
			pos.x += 6;
			pos.y += yOffset;
			this.paintSubtitle(g, pos, Graphics.LEFT | Graphics.TOP);
		}
		else
		{
			pos.x = this.bounds.width - 2;
			pos.y = 2;
			yOffset = this.paintTitle(g, pos, Graphics.RIGHT | Graphics.TOP);
			pos.x -= 6;
			pos.y += yOffset;
			this.paintSubtitle(g, pos, Graphics.RIGHT | Graphics.TOP);
		}
	}

	/**
	 * Paints item title and returns the height the title uses
	 */
	private int paintTitle(Graphics g, Point pos, int argAnchor)
	{
		int result = 0;
		if (this.wrappedTitle == null)
		{
			// Returning 0 here lets the subtitle start at y 2 when there is no wrapped title.
			return result;
		}
		g.setColor(color);
		g.setFont(this.titleFont);
		this.drawTextClipped(g, this.wrappedTitle, pos.x, pos.y, argAnchor);
	    result += this.titleFont.getHeight();
		
		return result;
	}

	private void paintSubtitle(Graphics g, Point pos, int argAnchor)
	{
		if (this.wrappedSubtitle == null)
		{
			return;
		}
		// With flag 1 the subtitle uses the highlight color; otherwise it keeps the color left by
		// paintTitle.
		if (this.hasFlag(1))
		{
			g.setColor(ItemScreen.highlightColor);
		}
		g.setFont(this.subtitleFont);
		this.drawTextClipped(g, this.wrappedSubtitle, pos.x, pos.y, argAnchor);		
	}

	/** Labels have only help command */
	protected final Vector getCommands()
	{
		Vector list = new Vector();
		list.addElement(ItemScreen.cmdHelp);
		return list;
	}

	/**
	 * Passes the help command to the screen unless flag 1 is set; other commands are not handled.
	 */
	protected final boolean handleCommand(Command argCmd)
	{
		if (argCmd == ItemScreen.cmdHelp)
		{
			if (!this.hasFlag(1))
			{
				this.screen.dispatchCommand(argCmd, this, this.screen);
			}
			// Help is reported as handled even when flag 1 suppresses the dispatch, so the command
			// is consumed either way.
			return true;
		}
		return false;
	}

	public final void setSubtitle(String argSubtitle)
	{
		// wrappedSubtitle is recomputed only in setBounds, not here.
		this.subtitle = argSubtitle;
		this.screen.relayout();
	}

	public final Object computeCacheKey()
	{
		// The data object itself serves as the cache key, so replacing it through setData yields a
		// new key.
		return this.data;
	}

	public final void setData(Object argData)
	{
		this.data = argData;
		this.screen.relayout();
	}

	private boolean hasFlag(int argFlag)
	{
		// True only when every bit of argFlag is set.
		if ((this.flags & argFlag) == argFlag)
		{
			return true;
		}
		return false;
	}

	public final void setFlag(int argFlag, boolean argOn)
	{
		if (argOn)
		{
			this.flags |= 1;
		}
		else if (this.hasFlag(1))
		{
			this.flags--;
		}
	}

	/**
	 * Gets optimal item size.
	 */
	public final Size computeSize()
	{
		int width = 0 ;
	    // The subtitle width includes its 6-pixel indent. Example: a 50-pixel title and a 40-pixel
	    // subtitle give max(50, 46) + 4 = 54. The height always reserves both lines, even when
	    // title or subtitle is null.
	    width += Math.max(this.title != null ? AppUtils.stringWidth(this.titleFont, this.title) : 0, 
                                    this.subtitle != null ? AppUtils.stringWidth(this.subtitleFont, this.subtitle) + 6 : 0);
		width += 4;
		int height =  2 + this.subtitleFont.getHeight() + 2 + this.titleFont.getHeight() + 2;
		
		return new Size(width, height);
	}

	public final Size getPreferredSize()
	{
		return new Size(7, 0);
	}

	private String title;

	/** Item data. */
	private Object data = null;

	private BoldLabelItem(ItemScreen argScreen)
	{
		this.screen = argScreen;
	}

	/**
	 * Wraps title and subtitle to the new bounds.
	 */
	public final void setBounds(Rect argBounds)
	{
		super.setBounds(argBounds);
		if (this.title != null)
		{
			this.wrappedTitle = ItemScreen.fitText(this.titleFont, this.title, argBounds.width);
		}
		if (this.subtitle != null)
		{
			// The subtitle is wrapped 3 pixels narrower than the title.
			this.wrappedSubtitle = ItemScreen.fitText(this.subtitleFont, this.subtitle, argBounds.width - 3);
		}
		else
		{
			// Clearing this here means a subtitle set to null stops painting after the next
			// layout.
			this.wrappedSubtitle = null;
		}
	}

	/**
	 * Color used for the title; the subtitle either inherits it or switches to the highlight
	 * color.
	 */
	private int color = ItemScreen.itemColor;

	private Font titleFont = ItemScreen.baseFont;

	private Font subtitleFont = ItemScreen.baseFont;

	private String subtitle;

	/** Item flags. */
	private int flags;

    private String wrappedSubtitle = null;

	/** Wrapped title text. */
	private String wrappedTitle = null;	
}
