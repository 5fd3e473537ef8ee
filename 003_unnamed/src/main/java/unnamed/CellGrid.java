package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Cells in rows of four, filled in the order added, in an area showing four rows. The arrow keys
 * move the selection one cell and wrap from end to start.
 */
abstract class CellGrid {

	private static final int COLUMNS = 4;

	private static final int VISIBLE_ROWS = 4;

	private final Font font;

	/** The area; subclasses set it before adding cells. */
	protected int width;
	protected int height;
	protected int left;
	protected int top;
	protected int margin;

	protected final Vector cells = new Vector();

	protected int rowCount;

	/** Row and column of the selection when the key being handled came in. */
	protected int currentRow;
	protected int currentColumn;

	protected Cell selectedCell;
	protected int selectedIndex;

	CellGrid(ScreenLayout layout) {
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				layout == ScreenLayout.LARGE ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
	}

	protected final void addCell(int id) {
		int index = cells.size();
		int cellWidth = (width - 2 * margin) / COLUMNS;
		int cellHeight = (height - 2 * margin) / VISIBLE_ROWS;
		Cell cell = new Cell(id, left + margin + (index % COLUMNS) * cellWidth,
				top + margin + (index / COLUMNS) * cellHeight, cellWidth, cellHeight, font);
		cells.addElement(cell);
		rowCount = (cells.size() + COLUMNS - 1) / COLUMNS;
		if (selectedCell == null) {
			selectedCell = cell;
			cell.setSelected(true);
		}
	}

	/**
	 * Clears the area; subclasses paint the cells they show.
	 */
	public void paint(Graphics g) {
		g.setColor(0x00FFFFFF);
		g.fillRect(left, top, width, height);
	}

	/**
	 * Handles the arrow keys' codes -1 up, -2 down, -3 left, -4 right.
	 */
	public void handleKey(int keyCode, int repeatCount) {
		currentRow = selectedIndex / COLUMNS;
		currentColumn = selectedIndex % COLUMNS;
		switch (keyCode) {
		case -1:
			moveUp();
			break;
		case -2:
			moveDown();
			break;
		case -3:
			moveLeft();
			break;
		case -4:
			moveRight();
			break;
		}
	}

	protected void moveUp() {
		int index = selectedIndex - COLUMNS;
		if (index < 0) {
			index += rowCount * COLUMNS;
			if (index >= cells.size()) {
				index -= COLUMNS;
			}
		}
		select(index);
	}

	protected void moveDown() {
		select((selectedIndex + COLUMNS) % cells.size());
	}

	protected void moveLeft() {
		select((selectedIndex - 1 + cells.size()) % cells.size());
	}

	protected void moveRight() {
		select((selectedIndex + 1) % cells.size());
	}

	private void select(int index) {
		selectedCell.setSelected(false);
		selectedIndex = index;
		selectedCell = (Cell) cells.elementAt(index);
		selectedCell.setSelected(true);
	}
}
