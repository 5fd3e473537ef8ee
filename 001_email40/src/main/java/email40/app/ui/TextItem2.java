package email40.app.ui;

import email40.app.account2.AppUtils;
import email40.app.util.StringUtils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Single label; style 2 draws over the gradient with a fixed height and vertically centered text.
 */
public class TextItem2 extends FormItem
{
	public static TextItem2 create(ItemScreen argScreen, String argText, int argStyle)
	{
		return new TextItem2(argScreen, argText, argStyle, true);
	}

	protected TextItem2(ItemScreen argScreen, String argText, int argStyle, boolean argIsStatic)
	{
		this.screen = argScreen;
        this.fullWidth = false;
        this.focusable = true;
        this.visible = false;
		this.text = argText;
		this.centered = argIsStatic;
		this.wrappedText = null;
		// Style 2 uses defaultFont, every other style mediumFont.
		this.font = argStyle == 2 ? ItemScreen.baseFont : ItemScreen.labelFont;
		this.type = 1;

		this.style = argStyle;
	}

	protected void paint(Graphics g, boolean pFalse, boolean isSelected)
	{
		// paint only if there is wrapped text
		if (StringUtils.isNotEmpty(this.wrappedText))
		{

		int width = this.bounds.width;
		int height = this.bounds.height;
		int background = ItemScreen.backgroundColor;
		int foreground = ItemScreen.itemColor;
		int yPos = 2;
		if (this.style == 2)
		{
			background = ItemScreen.dimmedColor;
			foreground = ItemScreen.highlightColor;
			// center label vertically
			yPos = (height - this.font.getHeight()) / 2;
		}

		if (this.style == 2)
		{
			GradientFill imageCache;
			// Without a gradient the background is left unfilled and only the text color is set.
			if ((imageCache = ItemScreen.getGradientFill()) != null)
			{
				// get size
				Rect pos = new Rect(new Point(0, 0), this.bounds.getSize());
				// paint background
				imageCache.paint(pos.x, pos.y, pos.width, pos.height, g);
			}
			// paint foreground
			g.setColor(foreground);
		}
		else
		{
			// fill background
			g.setColor(background);
			g.fillRect(0, 0, width, height);
			// set foreground
			g.setColor(foreground);
		}
		g.setFont(this.font);

		// paint item's text
		if (this.centered)
		{
			this.drawTextClipped(g, this.wrappedText, width / 2, yPos, Graphics.HCENTER | Graphics.TOP);
		}
		else
		{
			int flags;
			int offset;

			if (ItemScreen.isRtlLayout())
			{
				flags = Graphics.LEFT | Graphics.TOP;
				// Text is inset by width/32 from the anchored edge, e.g. width 160 gives 5px.
				offset = width / 32;
			}
			else
			{
				flags = Graphics.RIGHT | Graphics.TOP;
				offset = width - width / 32;
			}
			this.drawTextClipped(g, this.wrappedText, offset, yPos, flags);
		}

		}
	}

	protected void setFocused(boolean argIsSelected)
	{
	}

	// TextItem doesn't handle any commands
	protected final boolean handleCommand(Command argCmd)
	{
		return false;
	}

	/**
	 * Sets label item's text.
	 */
	public void setText(String pText)
	{
		this.text = pText;
		this.wrappedText = null;
		/* item needs bounds etc., if it was updated the text will be wrapped in setBounds */
		if (!this.bounds.isEmpty())
		{
			// Same wrap width as setBounds so both paths wrap identically.
			int width = this.bounds.width - this.bounds.width / 32;
			this.wrappedText = ItemScreen.fitText(this.font, this.text, width);
		}
        this.requestRepaint();
	}

	/**
	* Gets optimal item size.
	*/
	public Size computeSize()
	{
		int width = 0;
		// Single-line width of the unwrapped text, without any inset.
		width += AppUtils.stringWidth(this.font, this.text);

		int height = 0;
		
		if( this.style == 2 )
		{
			// Style 2 has a fixed 23px height; others add 2px above and below the font height.
			height = 23; 
		}
		else
		{
			height = font.getHeight() + 4;
		}

		return new Size(width, height);
	}

	public final void setBounds(Rect argBounds)
	{
		super.setBounds(argBounds);

		int width = argBounds.width - argBounds.width / 32;
		this.wrappedText = ItemScreen.fitText(this.font, this.text, width);
	}

	public final Size getPreferredSize()
	{
		return new Size(7, 0);
	}

	private String text = null;

	/** Font of the label text. */
	protected Font font = null;

	private String wrappedText = null;

	/** Whether label text is drawn centered. */
	private boolean centered = true;

	protected int style = 0;
}
