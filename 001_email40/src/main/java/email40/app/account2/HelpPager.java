/*
 * Shows one localized tip per page inside a form item. layout word-wraps each tip into lines,
 * computeSize reserves room for the longest page plus a page counter, paint draws the current
 * page, and the down and up keys step through the pages. layout must run before paint draws
 * anything or the down key moves, since both check that pages was built.
 */
package email40.app.account2;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import email40.app.lang.LocalizedStrings;
import email40.app.ui.FormItem;
import email40.app.ui.ItemScreen;
import email40.app.ui.Size;

/**
 * A card of sign-in tips shown one page at a time; the down and up keys turn the pages.
 */
public final class HelpPager extends FormItem {
	private static final short[] TIPS = { 844, 685, 933 };
	private final int width;
	private final Font font;
	/**
	 * One Vector of wrapped lines per tip, in TIPS order; null until layout runs.
	 */
	private Vector[] pages;
	private int page;

	private HelpPager(ItemScreen screen, int width) {
		this.screen = screen;
		this.width = width;
		this.font = ItemScreen.baseFont;
		this.focusable = true;
	}

	public static HelpPager create(ItemScreen screen, int width) {
		return new HelpPager(screen, width);
	}

	/**
	 * Breaks each tip into lines that fit the card.
	 */
	public final void layout() {
		pages = new Vector[TIPS.length];
		for (int i = 0; i < TIPS.length; i++) {
			pages[i] = new Vector();
			String text = LocalizedStrings.getString(TIPS[i]);
			StringBuffer line = new StringBuffer();
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf(' ', start);
				String word = text.substring(start, end < 0 ? text.length() : end + 1);
				// Each word keeps its trailing space, and a line breaks only when it already holds
				// text, so a word wider than width - 8 still gets a line of its own; the 8 matches
				// the 4-pixel inset on each side.
				if (line.length() > 0 && font.stringWidth(line.toString() + word) > width - 8) {
					pages[i].addElement(line.toString());
					line.setLength(0);
				}
				line.append(word);
				start = end < 0 ? text.length() : end + 1;
			}
			pages[i].addElement(line.toString());
		}
		page = 0;
	}

	public final Size computeSize() {
		int lines = 1;
		for (int i = 0; pages != null && i < pages.length; i++) {
			lines = Math.max(lines, pages[i].size());
		}
		// One extra line for the page counter plus 8 pixels of padding: with 3 lines on the
		// longest page and a 12-pixel font, (3 + 1) * 12 + 8 = 56.
		return new Size(width, (lines + 1) * font.getHeight() + 8);
	}

	protected final void paint(Graphics g, boolean focused, boolean itemScreenEnabled) {
		if (pages == null) {
			return;
		}
		g.setFont(font);
		g.setColor(ItemScreen.itemColor);
		int y = 4;
		for (int i = 0; i < pages[page].size(); i++) {
			g.drawString((String) pages[page].elementAt(i), 4, y, Graphics.TOP | Graphics.LEFT);
			y += font.getHeight();
		}
		g.setColor(ItemScreen.detailColor);
		g.drawString((page + 1) + "/" + pages.length, width - 4, y, Graphics.TOP | Graphics.RIGHT);
	}

	protected final void setFocused(boolean b) {
	}

	protected final boolean acceptKeyDown(int itemScreenWidth) {
		// True means the key turned a page; on the last page the key is not consumed.
		if (pages != null && page < pages.length - 1) {
			page++;
			return true;
		}
		return false;
	}

	protected final boolean acceptKeyUp(int itemScreenWidth) {
		if (page > 0) {
			page--;
			return true;
		}
		return false;
	}
}
