/*
 * Shows a status line for one of several predefined kinds, either as text alone (mode2 1) or as a
 * two-frame icon animation (mode2 2). The constructor picks localized texts and the two icons from
 * the kind, and create starts the timer. paint fits texts to the width on demand and keeps the
 * results in cachedTitle and cachedSubtitle. setMode clears that cache whenever the mode changes.
 * setFocused advances the animation frame, and appendCacheKey folds mode, kind, frame and cached
 * texts into the item's cache key, so each visible change produces a different key.
 */
package email40.app.ui;

import email40.app.account3.MailStore;
import email40.app.config.ClientConfig;
import email40.app.icons.IconCache;
import email40.app.lang.LocalizedStrings;
import email40.app.util.StringUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Item showing a status text, optionally with an animated icon.
 */
public final class StatusItem extends MessageItem
{
	/** Creates and launches animation for the StatusItem with the particular <tt>argScreen</tt> and <tt>argMode</tt>. */
	public static StatusItem create(ItemScreen argScreen, short argMode, int argStyle)
	{
		// The second argument becomes kind, not mode2; every new item starts in text-only mode.
		StatusItem status = new StatusItem(argScreen, argMode, argStyle);
		// animate every 150 ms
		status.startTimer(150);
		return status;
	}

    public final short computeTextX()
    {
        // Returns the kind chosen at construction.
        return this.kind;
    }

	protected final void paint(Graphics g, boolean argPassiveSelected, boolean argActiveSelected)
	{
		int x = g.getTranslateX();
		int y = g.getTranslateY();

        try
        {
		    int height = this.bounds.height;
            int width = this.bounds.width;
            // The item is split into two halves: the first line is centred in the upper half and
            // the second line is drawn one half lower.
            int center = height >> 1;
            Font font;
            int flags;
            int ofs;
            int lineHeight;
            
            if(argPassiveSelected)
            {
                // Any exception while painting is swallowed by the surrounding catch, which leaves
                // the item partly or wholly unpainted.
                FormItem2.paintFrameAtOrigin(g, 0, 0, this.bounds.width, this.bounds.height, argPassiveSelected, argActiveSelected);
            }
            
            g.setColor(ItemScreen.itemColor);
    
            // text only
            if (this.mode2 == 1)
            {
                font = this.titleFont;
                if (ItemScreen.isRtlLayout())
                {
                    flags = Graphics.LEFT | Graphics.TOP;
                    lineHeight = 8;
                }
                else
                {
                    flags = Graphics.RIGHT | Graphics.TOP;
                    // lineHeight holds the text x position: 8 pixels from the anchored edge.
                    lineHeight = width - 8;
                }

                // The subtraction binds before the shift, so this is (center - fontHeight) / 2.
                // For example, a 40-pixel item with a 12-pixel font gives center 20 and ofs 4.
                ofs = center - font.getHeight() >> 1;
                g.setFont(font);
                // Text is fitted to the width minus the 8-pixel margin and 2 pixels on each side.
                int textWidth = width - 8 - 2 /* left space */- 2 /*space right*/;
                g.setColor(0);
    
                if (this.title != null)
                {
                    // The fitted text is computed once and reused; it is recomputed only after
                    // setMode clears it.
                    if (! StringUtils.isNotEmpty(this.cachedTitle))
                    {
                        this.cachedTitle = ItemScreen.fitText(font, this.title, textWidth);
                    }
                    this.drawTextClipped(g, this.cachedTitle, lineHeight, ofs, flags);
                }
    
                // The constructor sets detailed, so the second line is drawn while that flag stays
                // true, whatever the focus state.
                if (this.detailed || this.focused && this.expandable)
                {
                    g.setColor(this.dimmedColor);
                    if (this.subtitle != null)
                    {
                        // second line below the first one
                        if (! StringUtils.isNotEmpty(this.cachedSubtitle))
                        {
                            this.cachedSubtitle = ItemScreen.fitText(font, this.subtitle, textWidth);
                        }
                        this.drawTextClipped(g, this.cachedSubtitle, lineHeight, ofs + center, flags);
                    }
                }
            }
            // icon animation and text
            else if (this.mode2 == 2)
            {
                font = this.titleFont;
                // In this mode the title is not drawn, only the icon and the detail line.
                int iconY = center - this.icon.getHeight() >> 1;
                ofs = center - font.getHeight() >> 1;
    
                int iconX;
                
                if (ItemScreen.isRtlLayout())
                {
                    lineHeight = 8;
                    iconX = width - this.icon.getWidth() >> 1;
                    flags = Graphics.LEFT | Graphics.TOP;
                }
                else
                {
                    lineHeight = width - 8;
                    // Both branches centre the icon horizontally. For width 100 and a 20-pixel
                    // icon, the first gives x 40 with a left anchor, and this one gives 100 - 40 =
                    // 60 with a right anchor; both cover pixels 40 to 60.
                    iconX = width - (width - this.icon.getWidth() >> 1);
                    flags = Graphics.RIGHT | Graphics.TOP;
                }
    
                g.setFont(font);
                int textWidth = width - 8 - 2 /* left space */- 2 /*space right*/;
    
                // Frame 0 shows icon and frame 1 shows altIcon.
                if (this.frame == 0)
                {
                    g.drawImage(this.icon, iconX, iconY, flags);
                }
                else
                {
                    g.drawImage(this.altIcon, iconX, iconY, flags);
                }
    
                if (this.detailed || this.focused && this.expandable)
                {
                    g.setColor(this.dimmedColor);
                    if (this.detail != null)
                    {
                        // second line below the first one
                        if (! StringUtils.isNotEmpty(this.cachedSubtitle))
                        {
                            // cachedSubtitle holds the subtitle in text mode and the detail in
                            // animation mode, which is why setMode must clear it on a switch.
                            this.cachedSubtitle = ItemScreen.fitText(font, this.detail, textWidth);
                        }
                        this.drawTextClipped(g, this.cachedSubtitle, lineHeight, ofs + center, flags);
                    }
                }
            }
        }catch (Exception e){}
	}

	/** Switches item to the particular <tt>argMode</tt>. */
	public final void setMode(short argMode)
	{
		// init everything
		if (this.mode2 != argMode)
		{
			this.cachedTitle = null;
			this.cachedSubtitle = null;
			this.mode2 = argMode;
			if (this.isCacheable())
			{
				this.refreshCacheKey();
			}
		}
	}

	public final short getIconAreaWidth()
	{
		// Returns the current mode (1 or 2), not a width.
		return this.mode2;
	}

	/**
	 * In icon animation mode switches to the next frame.
	 */
	protected final void setFocused(boolean argIsSelected)
	{
		if (this.mode2 == 2)
		{
			// Toggles the frame 0 to 1 to 0; the focus argument is ignored, and nothing happens in
			// text mode.
			this.frame = (short) (this.frame + 1 < 2 ? this.frame + 1 : 0);
			if (this.isCacheable())
			{
				// The key changes with the frame, so it is refreshed before the repaint.
				this.refreshCacheKey();
			}
			this.requestRepaint();
		}
	}

	protected final boolean acceptKeyUp(int key)
	{
		return false;
	}

	protected final boolean acceptKeyDown(int key)
	{
		return false;
	}

	protected final boolean isCacheable()
	{
	    // Caching depends on the useCache setting of the ClientConfig that owns the mail store.
	    return ((ClientConfig) MailStore.getInstance().getOwner()).useCache;
	}

	protected final void appendCacheKey(StringBuffer argBuf)
	{
		// The texts enter the key only through their hash codes, and only once paint has fitted
		// them.
		argBuf.append(this.mode2);
		argBuf.append(this.kind);
		argBuf.append(this.frame);
		
		if (this.cachedTitle != null)
		{
			argBuf.append(this.cachedTitle.hashCode());
		}
		if (this.cachedSubtitle != null)
		{
			argBuf.append(this.cachedSubtitle.hashCode());
		}
	}

	private short frame = 0;

	private Image icon = null;

	private Image altIcon = null;

	/**
	 * Determines state (display or animate) .
	 */
	private short mode2 = 1;

	/** Determines which text is displayed */
	private short kind;
	
	private String cachedTitle = null;

	private String cachedSubtitle = null;

	private String title = null;

	private String subtitle = null;

	private String detail = null;
	
	private StatusItem(ItemScreen argScreen, short argKind, int argStyle)
	{
		super(argScreen, null, argStyle, false, false);

		this.kind = argKind;
		// set focused anytime
		this.detailed = true;

		switch (this.kind)
		{
			case 1:
			case 3:

				// Kinds 1 and 3 share the same layout with different localized strings, and each
				// gets a title, subtitle, detail and both animation icons.
				this.title = this.kind == 1 ? LocalizedStrings.getString((short) 860) : 
														LocalizedStrings.getString((short) 413) ;
				
				this.subtitle = this.kind == 1 ? 
								LocalizedStrings.getString((short) 857) : 
								LocalizedStrings.getString((short) 855) ;
				
				this.detail = this.kind == 1 ? LocalizedStrings.getString((short) 858) : LocalizedStrings.getString((short) 856);
				this.icon = IconCache.getIcon(1125648);
                this.altIcon = IconCache.getIcon(1125904);
			    return;

            case 2:

				// Kind 2 has its own strings but the same two icons.
				this.title = LocalizedStrings.getString((short) 883);
				this.subtitle = LocalizedStrings.getString((short) 884);
				this.detail = LocalizedStrings.getString((short) 846);
				this.icon = IconCache.getIcon(1125648);
                this.altIcon = IconCache.getIcon(1125904);
				return;
                
			case 4:

				// Kind 4 sets only a subtitle and no icons; any other kind leaves every text and
				// icon null.
				this.subtitle = LocalizedStrings.getString((short) 910);
				break;

			default:
				break;
		}
	}
}
