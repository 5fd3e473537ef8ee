/*
 * Draws one row of cells whose order and kind come from the kinds array: kind 2 cells show the
 * next icon, and kinds 0, 1 and 3 show the next label, with kind 3 taking a fixed share of the
 * width from widthPercents. The constructor copies the labels, resolves the icons and fixes
 * rowHeight. setBounds must run before text is drawn: it picks one flexible text column, gives it
 * whatever width the other cells leave, and fills displayLabels, which paint reads. setItems
 * clears displayLabels again. When scrolls is set the item is timed, and repeated setFocused calls
 * slide the first label across as a marquee.
 */
package email40.app.ui;

import email40.app.account2.AppUtils;
import email40.app.icons.IconCache;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TableItem extends FormItem
{
	private int widthPercents[];
	private StringBuffer labels[];
	private StringBuffer displayLabels[];
	private int kinds[];
	private int iconIds[];
	private Image icons[];
	private short alignments[];
	private int rowFactor;
	private int leftInset;
	private int rightInset;
	private int normalColor;
	private int focusColor;
	private boolean wrapped;
	private boolean showDivider;
	private String spare[];
	private Font font;
	private Font labelFont;
	private boolean focused;
	private boolean scrolls;
	private int scrollStep;
	private int scrollOffset;
	private boolean pressed;
	private int rowHeight;
	private int pad;
	private boolean hasDivider;
	private int dividerHeight;
	private int dividerColor;
	private Command command;
	private String caption;

	/**
	 * paint tests the low byte and the high byte of each alignments entry separately; a text
	 * column without its own entry falls back to the first one.
	 */
	public TableItem(ItemScreen ilist, String items[], int icons[], int dimension[], boolean scrolls, boolean wrapped, short alignments[])
	{
		this.scrolls = false;
		rowHeight = 0;
		font = ItemScreen.titleFont;
		labelFont = ItemScreen.detailFont;
		iconIds = null;
		this.icons = null;
		normalColor = -1;
		focusColor = -1;
		this.wrapped = false;
		showDivider = false;
		spare = null;
		this.alignments = (new short[] {
			4
		});
		focused = false;
		scrollStep = 1;
		scrollOffset = 0;
		pressed = false;
		pad = 0;
		hasDivider = false;
		dividerHeight = 1;
		dividerColor = ItemScreen.accentColor;
		command = null;
		caption = null;
		rowFactor = 10;
		leftInset = 0;
		rightInset = 0;
		visible = true;
		fullWidth = true;
		focusable = true;
		type = 9;
		labels = new StringBuffer[items.length];
		displayLabels = null;
		screen = ilist;
		needsLayout = true;
		setLayoutSize(new Size(1, 0));

		for (int i = 0; i < labels.length; i++)
			labels[i] = new StringBuffer(items[i]);

		iconIds = icons;

		if (iconIds != null && iconIds.length > 0)
		{
			this.icons = new Image[iconIds.length];

			for (int j = 0; j < iconIds.length; j++)
			{
				int iconID = iconIds[j];

				// Only in this combination is the icon built by mirroring another cached icon; it
				// is stored under its id as a name, so later lookups under that name can reuse it.
				if (!ItemScreen.isRtlLayout() && FormItem2.debugMode && iconID == 1179152)
				{
					String imgKey = Integer.toString(iconID);
					this.icons[j] = IconCache.getNamedImage(imgKey);

					if (this.icons[j] == null)
					{
						if (iconID == 1179152)
						{
							Image icon = IconCache.getIcon(1121296);
							this.icons[j] = FormItem.mirrorImage(icon);
						}

						IconCache.putNamedImage(this.icons[j], imgKey);
					}
				}
				else
				{
					this.icons[j] = IconCache.getIcon(iconID);
				}
			}
		}

		kinds = dimension;
		this.alignments = alignments;

		// A scrolling item becomes timed with a 200 ms delay; setFocused later switches the delay
		// to 250 ms.
		if (scrolls)
		{
			this.scrolls = scrolls;
			timed = true;
			delay = 200;
			resetDeadline();
		}

		// Font height plus 2 px above and below, scaled in tenths by rowFactor: a 16 px font with
		// rowFactor 10 gives 20, and with 15 gives 30.
		rowHeight = ((2 + font.getHeight() + 2) * rowFactor) / 10;
	}
	
	/**
	 * widthPercents needs one entry per kind 3 column, in column order, before setBounds or paint
	 * reach such a column.
	 */
	public static TableItem create(ItemScreen ilist, String items[], int icons[], int dimension[], boolean b, boolean b2, short a[], int peices[])
	{
		TableItem item = new TableItem(ilist, items, icons, dimension, b, false, a);
		item.widthPercents = peices;
		return item;
	}

	protected final Vector getCommands()
	{
		Vector cmds = new Vector();
		return cmds;
	}

	protected final void paint(Graphics graphics, boolean f, boolean focusable)
	{
		int width = bounds.width;
		
		if (hasDivider)
		{
			graphics.setColor(dividerColor);
			graphics.fillRect(0, bounds.height - dividerHeight, width, dividerHeight);
		}

		int rightedge = 0;
		int leftedge = 0;

		try
		{
			graphics.setFont(font);

			// Top of a font-high band centred in the item; rowAdj below adds half the spare row
			// space, rounded up, e.g. rowHeight 20 and a 15 px font give 2 + 1 = 3.
			int rowTop = bounds.height / 2 - font.getHeight() / 2;

			// Focused rows use focusColor unless it is negative, and unfocused rows use
			// normalColor unless it is negative; the constructor's -1 selects the screen defaults.
			if (f)
			{
				FormItem2.paintFrameAtOrigin(graphics, 0, 0, bounds.width, bounds.height, f, focusable);
				
				if (focusColor >= 0)
					graphics.setColor(focusColor);
				else
					graphics.setColor(ItemScreen.separatorColor);
			}
			else if (normalColor >= 0)
			{
				graphics.setColor(normalColor);
			}
			else
			{
				graphics.setColor(ItemScreen.itemColor);
			}

			// leftedge advances as start-aligned cells are drawn and rightedge retreats as
			// end-aligned cells are drawn, so cells fill inwards from both sides.
			rightedge = width - 1;
			leftedge = 2;

			if (ItemScreen.isRtlLayout())
			{
				rightedge = rightedge - 2;
			}
			else
			{
				rightedge = rightedge - 3;
				leftedge = leftedge + 1;
			}

			int someHeight = font.getHeight();
			int rowAdj = ((rowHeight - graphics.getFont().getHeight()) >> 1) + (rowHeight - graphics.getFont().getHeight()) % 2;
			int rowBottom = rowTop + rowAdj;
			int offset = 0;
			int i = -1;

			int iconID = 0;
			int j = 0;
			int k = 0;
			short alignment = alignments[0];
			int availableWidth = 0;
			int spacebetweenwords = 0;
			int h = 0;

			while (h < kinds.length)
			{
				boolean truecheck = true;

				if (kinds[h] == 2)
				{
					// The icon in the last column gets placement code 0x800 in the high byte while
					// its low byte is kept.
					if (h == kinds.length - 1)
						alignment = (short)(alignment & 0xFF | 0x800);

					if (icons != null && icons[iconID] != null)
					{
						Image icon = icons[iconID];
						int a = (rowHeight - icon.getHeight()) >> 1;
						int b = ((rowHeight - icon.getHeight()) >> 1) + (rowHeight - icon.getHeight()) % 2;
						int imgTop = rowTop + b;

						if (visible)
							imgTop++;

						// Because 0x400 has no bits in the low byte, this is true exactly when the
						// low byte of alignment is zero. It is forced false when isRtlLayout() is
						// true, and right placement (0x800) counts only in that case.
						boolean center = ((alignment ^ 0x400) & 0xFF) == 0;

						if (ItemScreen.isRtlLayout())
							center = false;

						boolean right;

						if (ItemScreen.isRtlLayout())
							right = (alignment & 0xFF00) == 2048;
						else
							right = false;

						// Right or centre placement draws the icon right-anchored at rightedge
						// minus the inset, vertically centred; 0x100 centres it in the clip space
						// right of leftedge; anything else draws it at leftedge. Each case moves
						// its edge past the icon plus 2 px.
						if (right || center)
						{
							imgTop = bounds.height / 2 - icon.getHeight() / 2;
							rightedge = rightedge - getRightInset();
							graphics.drawImage(icon, rightedge, imgTop, 24);
							rightedge = rightedge - (icon.getWidth() + 2);
						}
						else if ((alignment & 0xFF00) == 256)
						{
							int i1 = leftedge + (graphics.getClipWidth() - leftedge) / 2;
							graphics.drawImage(icon, i1, imgTop, 17);
							leftedge = i1 + (icon.getWidth() + 2);
						}
						else
						{
							if (!ItemScreen.isRtlLayout())
							{
								imgTop = bounds.height / 2 - icon.getHeight() / 2;
								leftedge = leftedge + getLeftInset();
							}

							graphics.drawImage(icon, leftedge, imgTop, 20);
							leftedge = leftedge + (icon.getWidth() + 2);
						}

						iconID++;
					}
				}
				else if (kinds[h] == 0 || kinds[h] == 1 || kinds[h] == 3)
				{
					short textAlignment = alignments[0];

					if (alignments.length > h)
						textAlignment = alignments[h];

					truecheck = true;
					// end-aligned text: low byte 4 in left-to-right layout, 8 in right-to-left layout
					boolean alignEndLtr = (textAlignment & 0xFF) == 4;
					boolean alignEndRtl = (textAlignment & 0xFF) == 8;

					if (!ItemScreen.isRtlLayout())
						alignEndRtl = false;

					if (ItemScreen.isRtlLayout())
						alignEndLtr = false;
					
					if (alignEndRtl || alignEndLtr)
					{
						if (alignEndLtr)
							rightedge = rightedge - getRightInset();

						// End-aligned text is drawn with its right edge at rightedge, then narrows
						// rightedge instead of advancing leftedge.
						drawTextClipped(graphics, displayLabels[j].toString(), rightedge, rowBottom, 24);
						truecheck = false;
					}
					else if ((textAlignment & 0xFF) == 1)
					{
						leftedge = graphics.getClipWidth() / 2;
						drawTextClipped(graphics, displayLabels[j].toString(), leftedge, rowBottom, 17);
					}
					else if (f && scrolls)
					{
						// While focused, a scrolling item draws the full stored label from
						// scrollOffset on, not the fitted display text.
						drawTextClipped(graphics, labels[j].toString().substring(scrollOffset), leftedge, rowBottom, 20);

						if (i == -1)
							i = leftedge;
					}
					else
					{
						drawTextClipped(graphics, displayLabels[j].toString(), leftedge + getLeftInset(), rowBottom, 20);

						if (i == -1)
							i = leftedge;
					}

					int a = 0;
					
					// Kind 3 advances by its share of the width, e.g. 25 percent of 200 is 50;
					// other text advances by its measured display width. j counts text columns and
					// offset counts only kind 3 columns.
					if (kinds[h] == 3)
					{
						a = width * widthPercents[offset] / 100;
						offset++;
					}
					else
					{
						a = AppUtils.stringWidth(graphics.getFont(), displayLabels[j].toString());
					}

					if (truecheck)
						leftedge = leftedge + a;
					else
						rightedge = rightedge - a;

					j++;
				}

				h++;
			}

			k = labelFont.getHeight();
			someHeight = font.getHeight();
		}
		catch (Exception exception)
		{
			// Any exception, including one raised while displayLabels is still null before
			// setBounds, ends painting silently and leaves whatever was already drawn.
			return;
		}
	}

	/**
	 * The insets swap roles with layout direction: this returns leftInset when isRtlLayout() is
	 * true and rightInset otherwise, and getRightInset does the reverse.
	 */
	private int getLeftInset()
	{
		if (ItemScreen.isRtlLayout())
			return leftInset;
		else
			return rightInset;
	}

	private int getRightInset()
	{
		if (ItemScreen.isRtlLayout())
			return rightInset;
		else
			return leftInset;
	}

	/**
	 * With scrolling active, each call with f true moves the first label by one character per
	 * step. Once the remaining text fits in width - 4 the step turns to -1, and when the offset
	 * falls below 0 it restarts at 1 going forward. An item that was not focused before restarts
	 * from offset 0; a label that already fits, and the non-scrolling branch, reset offset 0 and
	 * step 1.
	 */
	protected final void setFocused(boolean f)
	{
		if (scrolls && f && displayLabels != null && displayLabels[0] != null)
		{
			// The delay and the screen rate change only on the first scrolling call; later calls
			// skip this because delay already equals 250.
			if (delay != 250)
			{
				delay = 250;
				resetDeadline();
				screen.setRate(delay);
			}

			int width = bounds.width;
			String label = labels[0].toString();

			if (AppUtils.stringWidth(font, label) < width - 4)
			{
				focused = f;
				scrollStep = 1;
				scrollOffset = 0;
			}
			else
			{
				int newOffset = 0;

				if (!focused)
				{
					scrollStep = 1;
					scrollOffset = 0;
				}

				newOffset = scrollOffset + scrollStep;
				scrollOffset = newOffset;

				if (scrollOffset < 0)
				{
					scrollStep = 1;
					scrollOffset = 1;
				}

				label = labels[0].toString().substring(scrollOffset);

				if (AppUtils.stringWidth(font, label) < width - 4)
					scrollStep = -1;

				focused = f;
				requestRepaint();
			}
		}
		else
		{
			focused = f;
			scrollStep = 1;
			scrollOffset = 0;
		}
	}

	/**
	 * Stores the row factor and the two insets; rowHeight is computed from rowFactor only in the
	 * constructor.
	 */
	public final void setColumns(int column, int rowFactor, int leftInset, int rightInset)
	{
		this.rowFactor = rowFactor;
		this.leftInset = leftInset;
		this.rightInset = rightInset;
	}

	public final void setFont(Font font)
	{
		this.font = font;
	}

	/**
	 * Arrays of a different length are ignored. Clearing displayLabels means setBounds has to run
	 * again to rebuild it for paint.
	 */
	public final void setItems(String items[])
	{
		if (labels.length != items.length)
			return;

		for (int i = 0; i < labels.length; i++)
			labels[i] = new StringBuffer(items[i]);

		displayLabels = null;
	}

	public final void setColors(int normalColor, int focusColor)
	{
		this.normalColor = normalColor;
		this.focusColor = focusColor;
	}

	/**
	 * Repaints and sends event 1 only on the change from not pressed to pressed, so repeated
	 * selects notify once; onDeselect does the same for the reverse change and also requires a
	 * screen.
	 */
	protected final void onSelect(int id)
	{
		boolean oldPressed = pressed;
		pressed = true;

		if (oldPressed != pressed)
		{
			requestRepaint();
			screen.notifyItemEvent(this, 1);
		}
	}

	protected final void onDeselect(int id)
	{
		boolean oldPressed = pressed;
		pressed = false;

		if (oldPressed != pressed && screen != null)
		{
			requestRepaint();
			screen.notifyItemEvent(this, 1);
		}
	}

	/**
	 * Sums icon widths plus 2 each (plus 3 and rightInset more when the first alignment has
	 * placement 0x800), kind 0 and 1 label widths plus 2 each, and bare kind 3 label widths.
	 * Height is rowHeight or, if at least as tall, the tallest icon, which also raises the stored
	 * rowHeight used by paint; add 2 when visible, e.g. rowHeight 20 and a 24 px icon give 26.
	 */
	public final Size computeSize()
	{
		int width = 0;
		int imageIndex = 0;
		short alignment = alignments[0];
		int labelIndex = 0;
		
		for (int j = 0; j < kinds.length; j++)
		{
			if (kinds[j] == 2)
			{
				if (icons != null && icons[imageIndex] != null)
				{
					width += icons[imageIndex].getWidth() + 2;

					if ((alignment & 0xFF00) == 2048)
						width += 3 + rightInset;

					imageIndex++;
				}
			}
			else if (kinds[j] == 0 || kinds[j] == 1)
			{
				if (labels != null && labels.length > labelIndex)
				{
					width += 2 + AppUtils.stringWidth(font, labels[labelIndex].toString());
					labelIndex++;
				}
			}
			else if (kinds[j] == 3 && labels != null && labels.length > labelIndex)
			{
				width += AppUtils.stringWidth(font, labels[labelIndex].toString());
				labelIndex++;
			}
		}

		int height = rowHeight;

		if (icons != null)
		{
			int maxIconHeight = 0;

			for (int k = 0; k < icons.length; k++)
			{
				Image image = null;

				if (icons[k] != null)
				{
					image = icons[k];

					if (image != null && image.getHeight() > maxIconHeight)
						maxIconHeight = image.getHeight();
				}
			}

			if (maxIconHeight >= rowHeight)
			{
				rowHeight = maxIconHeight;
				height = maxIconHeight;
			}
		}

		if (visible)
			height += 2;

		return new Size(width, height);
	}

	public final Size getPreferredSize()
	{
		return new Size(7, 0);
	}

	/**
	 * Picks the flexible column: the last kind 1 column if there is one, otherwise the first kind
	 * 0 column. Other cells are measured at text width + 4, or icon width + 2, and summed into l
	 * for cells before it and m for cells after it.
	 */
	public final void setBounds(Rect r)
	{
		super.setBounds(r);
		int legathCol = -1;

		for (int k = 0; k < kinds.length; k++)
		{
			if (kinds[k] == 1)
			{
				legathCol = k;
			}
			else if (kinds[k] == 0 && legathCol == -1)
			{
				legathCol = k;
			}
		}

		int l = 0;
		int m = 0;
		int n = 0;
		int labelIndex = 0;
		int percentIndex = 0;
		int o = -1;

		for (int p = 0; p < kinds.length; p++)
		{
			if (kinds[p] == 0 || kinds[p] == 1 || kinds[p] == 3)
			{
				if (labels != null && labels.length > labelIndex)
				{
					String s = labels[labelIndex].toString();
					int q = 4 + AppUtils.stringWidth(font, s);

					if (kinds[p] == 3)
					{
						int percentWidth = (r.width * widthPercents[percentIndex]) / 100;

						// A kind 3 share narrower than the text width plus 8 truncates the label
						// with fitText to the share minus 4 and writes it back into labels, so
						// later layouts start from the shortened text.
						if (percentWidth < q + 4)
						{
							q = percentWidth;
							labels[labelIndex] = new StringBuffer(ItemScreen.fitText(font, labels[labelIndex].toString(), percentWidth - 4));
						}

						percentIndex++;
					}

					if (p < legathCol)
						l += q;
					else if (p > legathCol)
						m += q;

					if (p == legathCol)
						o = labelIndex;

					labelIndex++;
				}
			}
			else if (icons != null)
			{
				Image image = icons[n];
				int iconWidth = 0;

				if (image != null)
					iconWidth = image.getWidth() + 2;

				// Icons at or before the flexible column count on the left; with no flexible
				// column (-1), every cell counts on the right.
				if (p <= legathCol)
					l += iconWidth;
				else if (p > legathCol)
					m += iconWidth;

				n++;
			}
		}

		displayLabels = new StringBuffer[labels.length];

		for (int i = 0; i < labels.length; i++)
		{
			if (i == o)
			{
				// The flexible label gets the remaining width, e.g. 240 wide with l 40 and m 60
				// leaves 140; no room at all leaves it empty. Every other entry shares the
				// StringBuffer held in labels.
				int width = r.width - l - m;

				if (width > 0)
				{
					String s = labels[i].toString();
					displayLabels[i] = new StringBuffer(ItemScreen.fitText(font, s, width));
				}
				else
				{
					displayLabels[i] = new StringBuffer("");
				}
			}
			else
			{
				displayLabels[i] = labels[i];
			}
		}
	}
}
