/*
 * Shows a labelled two-state toggle: a bold label line above an on/off icon, followed by the
 * choice text for the current state (choices[0] when off, choices[1] when on). create resolves
 * both icons and pre-wraps every choice to find the largest line count any choice needs, and
 * computeSize uses that count for the height. The help command flips the state unless flag 2 has
 * been set through setActive. Each flip repaints and then sends item events 2 and 4, in that
 * order, to the owning screen.
 */
package email40.app.ui;

import email40.app.account2.AppUtils;
import email40.app.icons.IconCache;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckItem extends FormItem
{
	private boolean checked;
	private String label;
	private int flags;
	private Font labelFont;
	private Font valueFont;
	private String choices[];
	private String wrappedLines[];
	private int iconIds[];
	private Image onImage;
	private Image offImage;

	private CheckItem(ItemScreen ilist)
	{
		labelFont = ItemScreen.baseFont;
		valueFont = ItemScreen.baseFont;
		screen = ilist;
	}

	/**
	 * Expects iconIds to hold at least two entries, the off icon first and the on icon second, and
	 * choices to hold at least two strings, because drawValue indexes choices by the checked
	 * state.
	 */
	public static CheckItem create(ItemScreen itemScreen, String text, String choices[], int iconIds[])
	{
		CheckItem checkItem = new CheckItem(itemScreen);
		checkItem.visible = true;
		checkItem.fullWidth = true;
		checkItem.focusable = true;
		checkItem.label = text;
		checkItem.choices = choices;
		checkItem.iconIds = iconIds;
		checkItem.type = 25;
		checkItem.labelFont = ItemScreen.baseFont;
		// Style value 1 is Font.STYLE_BOLD, so the label uses the bold variant of the base font
		// with the same face and size.
		checkItem.labelFont = Font.getFont(checkItem.labelFont.getFace(), 1, checkItem.labelFont.getSize());
		
		Image icon = IconCache.getIcon(checkItem.iconIds[0]);
		// Width left for value text beside the icon is the content width minus 6, minus the icon
		// width plus 4; e.g. 240 wide with a 16 px icon gives 240 - 6 - 20 = 214.
		int width = itemScreen.getContentWidth() - 6 - (icon.getWidth() + 4);
		for (int i = 0; i < choices.length; i++)
		{
			String lines[] = AppUtils.wrapText(choices[i], checkItem.valueFont, width);
			// Keeps the wrapping of whichever choice needs the most lines; only its line count is
			// used later, by computeSize.
			if (checkItem.wrappedLines == null || lines.length > checkItem.wrappedLines.length)
				checkItem.wrappedLines = lines;
		}

		checkItem.offImage = IconCache.getIcon(checkItem.iconIds[0]);
		checkItem.onImage = IconCache.getIcon(checkItem.iconIds[1]);
		return checkItem;
	}

	/**
	 * Lays out top to bottom: the label at y 2, the icon 2 px below the label, and the value text
	 * 6 px beside the icon. With isRtlLayout() true, everything is anchored top-left from x 2;
	 * otherwise it is anchored top-right from bounds.width - 2 and moves leftwards.
	 */
	protected final void paint(Graphics gc, boolean focused, boolean itemScreenEnabled)
	{
		int i = 0;
		Size o = null;
		int k = 0;
		Point p = new Point();
		
		gc.setColor(ItemScreen.itemColor);
		// The frame is drawn only for a visible, focused item.
		if (visible && focused)
		{
			FormItem2.paintFrame(gc, 0, 0, bounds.width, bounds.height, focused, itemScreenEnabled);
		}

		if (ItemScreen.isRtlLayout())
		{
			p.x = p.x + 2;
			p.y = p.y + 2;
			int m = drawLabel(gc, p, 20);
			p.y = p.y + (m + 2);
			o = drawIcon(gc, p, 20);
			p.x = p.x + (o.width + 6);
			// Centres the value text vertically on the icon: a 16 px icon with a 12 px font moves
			// the text down by 2.
			p.y = p.y + (o.height - valueFont.getHeight()) / 2;
			drawValue(gc, p, 20);
		}
		else
		{
			p.x = p.x + (bounds.width - 2);
			p.y = p.y + 2;
			int m = drawLabel(gc, p, 24);
			p.y = p.y + (m + 2);
			o = drawIcon(gc, p, 24);
			p.x = p.x - (o.width + 6);
			p.y = p.y + (o.height - valueFont.getHeight()) / 2;
			drawValue(gc, p, 24);
		}
	}

	/**
	 * Returns the height used, which is the label font height or 0 without a label, so the caller
	 * knows where to place the icon.
	 */
	private int drawLabel(Graphics graphics, Point point, int i)
	{
		int yShift = 0;
		graphics.setColor(ItemScreen.itemColor);

		if (label != null)
		{
			String value = label;
			graphics.setFont(labelFont);
			int yIncr = labelFont.getHeight();
			drawTextClipped(graphics, value, point.x, point.y, i);
			yShift = yShift + yIncr;
		}

		return yShift;
	}

	/**
	 * Always reports the off image size, even when the on image is drawn, so layout follows the
	 * off icon whichever image is shown.
	 */
	private Size drawIcon(Graphics graphics, Point point, int anchor)
	{
		Size size = new Size(0, 0);
		Image toolState = null;

		toolState = checked ? onImage : offImage;
		graphics.drawImage(toolState, point.x, point.y, anchor);
		size.width = offImage.getWidth();
		size.height = offImage.getHeight();
		return size;
	}

	private void drawValue(Graphics gc, Point pointer, int anchor)
	{
		gc.setFont(valueFont);

		// Flag 2, set through setActive, switches the value text to the highlight colour.
		if (hasFlag(2))
			gc.setColor(ItemScreen.highlightColor);

		drawTextClipped(gc, choices[checked ? 1 : 0], pointer.x, pointer.y, anchor);
	}

	protected final boolean acceptKeyRepeat(int itemScreenWidth)
	{
		return false;
	}

	protected final boolean acceptKeyUp(int itemScreenWidth)
	{
		return false;
	}

	protected final Vector getCommands()
	{
		Vector commands = new Vector();
		commands.addElement(ItemScreen.cmdHelp);
		return commands;
	}

	protected final Command getDefaultCommand()
	{
		return null;
	}

	protected final void onSelect(int id)
	{
		requestRepaint();
	}

	protected final void onDeselect(int id)
	{
		requestRepaint();
	}

	/**
	 * Consumes cmdHelp and returns true even when flag 2 blocks the toggle; every other command
	 * returns false.
	 */
	protected final boolean handleCommand(Command cmd)
	{
		boolean b2 = false;

		if (cmd == ItemScreen.cmdHelp)
		{
			if (!hasFlag(2))
			{
				checked = !checked;
				requestRepaint();
				screen.notifyItemEvent(this, 2);
				screen.notifyItemEvent(this, 4);
			}

			b2 = true;
		}
		return b2;
	}

	protected final void setFocused(boolean f)
	{
	}

	protected final boolean acceptKeyDown(int itemScreenWidth)
	{
		return false;
	}

	public final boolean isChecked()
	{
		return checked;
	}

	/**
	 * Unlike the command path, this sends only event 2, and only when selected is true; the
	 * repaint happens either way.
	 */
	public final void setChecked(boolean b, boolean selected)
	{
		checked = b;

		if (selected)
			screen.notifyItemEvent(this, 2);

		requestRepaint();
	}

	private boolean hasFlag(int i)
	{
		if ((flags & i) == i)
			return true;
		return false;
	}

	public final void setActive(int i, boolean b)
	{
		if (b)
		{
			flags = flags | 0x2;
		}
		else if (hasFlag(2))
			flags = flags - 2;
	}

	/**
	 * Width is label width + 10 + off icon width. Height is the label height (if there is a label)
	 * + 2 + the larger of the icon height and line height times wrapped line count, + 4, plus 2
	 * when visible; e.g. 14 px label, 16 px icon, two 14 px lines: 14 + 2 + 28 + 4 + 2 = 50.
	 */
	public final Size computeSize()
	{
		int w = 0;
		int h = 0;
		String t = null;
		Image toolState = null;
		t = label;

		w = w + AppUtils.stringWidth(labelFont, t);
		
		w = w + 10;
		w = w + offImage.getWidth();
		int a = 0;

		if (label != null)
			a = a + labelFont.getHeight() * 1;

		toolState = null;

		if (iconIds != null && iconIds.length > 0)
		{
			toolState = IconCache.getIcon(iconIds[0]);
		}

		int b = wrappedLines.length;
		int c = valueFont.getHeight();
		int d = 0;

		if (toolState != null)
		{
			d = d + toolState.getHeight();
		}

		a = a + 2;
		a = a + Math.max(d, c * b);
		a = a + 4;

		if (visible)
		{
			a = a + 2;
		}

		return new Size(w, a);
	}

	public final Size getPreferredSize()
	{
		return new Size(7, 0);
	}
}
