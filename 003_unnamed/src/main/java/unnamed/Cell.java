/*
 * Draws one key of the function table: the constructor takes the label by id and fixes the key's
 * bounds and font, setSelected flips a flag, and paint fills, frames and centres the label,
 * swapping black and white while selected.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One key of the function table: a framed label, drawn inverted while selected.
 */
final class Cell {

	/** Labels by function id. */
	private static final String[] LABELS = {
		"sin", "cos", "tan", "x^y", "(", "asin", "acos", "atan", "sqrt", "ln",
		"log", "e^x", "10^x", "x^2", "1/x", "n!", "pi", "e", "%", "+/-",
		"deg", "rad", "M+", "MR", "MC", "abs", "int", ")", "DEL"
	};

	private final String label;
	private final int x;
	private final int y;
	private final int width;
	private final int height;
	private final Font font;

	private boolean selected;

	Cell(int id, int x, int y, int width, int height, Font font) {
		// The id must index LABELS, 0 to 28; any other id throws ArrayIndexOutOfBoundsException.
		this.label = LABELS[id];
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.font = font;
	}

	int getHeight() {
		return height;
	}

	void setSelected(boolean selected) {
		this.selected = selected;
	}

	void paint(Graphics g) {
		g.setColor(selected ? 0x00000000 : 0x00FFFFFF);
		g.fillRect(x, y, width, height);
		g.setColor(0x00000000);
		// One is taken off each size because drawRect covers one pixel more than its width and
		// height, which keeps the frame inside the filled area.
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(selected ? 0x00FFFFFF : 0x00000000);
		g.setFont(font);
		// Centres the text vertically; for example, height 20 and font height 14 put its top at y
		// + 3.
		g.drawString(label, x + width / 2, y + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
	}
}
