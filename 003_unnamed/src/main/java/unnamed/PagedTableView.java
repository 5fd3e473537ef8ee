/*
 * Shows a cell grid as pages of 16 cells, four rows of four columns, with a scroll bar drawn
 * beside them. The constructor fixes screen coordinates for the SMALL and LARGE layouts and adds
 * 32 cells, giving two pages. Inherited navigation is extended so that crossing a page edge, or
 * pressing the star key, changes pageIndex, wrapping at both ends. scrollOffset moves by four cell
 * heights per page; paint translates by it and places the scroll bar window from the same offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PagedTableView extends CellGrid {

	/**
	 * Height of one cell, taken from the first cell; a page spans four of these.
	 */
	private final int itemHeight;
	
	/**
	 * Zero or negative: minus four cell heights for each page past the first.
	 */
	private int scrollOffset = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int frameX = 0;
	private int frameY = 0;
	private int trackWidth = 0;
	private int trackX = 0;
	private int barWidth = 0;
	private int barThickness = 0;
	private int barX = 0;
	
	private int pageCount = 0;
	private int pageIndex = 0;
	
	public PagedTableView(ScreenLayout location) {
		super(location);
		
		// Layouts other than SMALL and LARGE keep zero for all geometry set here.
		if (location == ScreenLayout.SMALL) {
			width = 124;
			height = 56;
			left = 1;
			top = 57;
			margin = 0;
			
			frameWidth = 2;
			frameHeight = 56;
			frameX = 125;
			frameY = 57;
			trackWidth = 2;
			trackX = 125;	
			barWidth = 2;
			barThickness = 1;
			barX = 125;
		}
		else if (location == ScreenLayout.LARGE) {		
			width = 238;
			height = 120;
			left = 2;
			top = 126;
			margin = 0;
			
			frameWidth = 3;
			frameHeight = 120;
			frameX = 234;
			frameY = 126;
			trackWidth = 5;
			trackX = 233;
			barWidth = 3;
			barThickness = 1;
			barX = 234;
		}
		
		// Add cells
		addCell(0);
		addCell(1);
		addCell(2);
		addCell(3);
		addCell(20);
		addCell(21);
		addCell(24);
		addCell(4);
		addCell(8);
		addCell(5);
		addCell(25);
		addCell(27);
		addCell(6);
		addCell(7);
		addCell(26);
		addCell(28);
		addCell(22);
		addCell(23);
		addCell(16);
		addCell(19);
		addCell(9);
		addCell(10);
		addCell(11);
		addCell(4);
		addCell(12);
		addCell(13);
		addCell(14);
		addCell(27);
		addCell(18);
		addCell(17);
		addCell(15);
		addCell(28);

		// Needs at least one cell; with the 32 cells above, pageCount is 32/16 = 2 with no
		// remainder.
		itemHeight = ((Cell) cells.firstElement()).getHeight();
		pageCount = cells.size() / 16;
		if (cells.size() % 16 != 0) {
			pageCount += 1;
		}
	}

	public final void paint(Graphics g) {

		super.paint(g);
		
		// A page holds 16 cells
		int fromIndex = pageIndex << 4;
		// Page 1 paints indices 16 to 31; paint expects every page to be full, which the 32 cells
		// added here satisfy.
		int toIndex = (pageIndex + 1 << 4) - 1;
		
		// The negative offset lifts the current page's rows into view; it is undone before the
		// scroll bar is drawn at fixed coordinates.
		g.translate(0, scrollOffset);
		Cell cell;
		for (int index = fromIndex; index <= toIndex; index++) {
			cell = (Cell) cells.elementAt(index);
			cell.paint(g);		
		} 
		g.translate(0, -scrollOffset);

		// Clear scroll bar
		g.setColor(0x00FFFFFF);
		g.fillRect(frameX, frameY, frameWidth, frameHeight);
		
		// Draw scroll bar frame
		g.setColor(0x00000000);
		g.drawRect(frameX, frameY, frameWidth - 1, frameHeight - 1);
		
		int virtualFrameHeight = rowCount * itemHeight;
		int scrollWeight = rowCount - 1;
		int virtualScrollingExtent = virtualFrameHeight + 0/*supplement*/;
		
		// Calculate position of scroll bar display window
		int windowHeight = frameHeight / 2;
		// The window is half the frame and slides with the scrolled fraction. For example, with 8
		// rows of 14 pixels and the 56-pixel SMALL frame, page 1 has scrollOffset −56, so windowY
		// = 56·28/(112−56) = 28, the lower half.
		int windowY = -scrollOffset * (frameHeight - windowHeight) / (virtualScrollingExtent - frameHeight);		
		
		// Draw scroll bar
		g.setColor(0x00000000);
		g.fillRect(barX, frameY + windowY, barWidth, barThickness);
		g.fillRect(trackX, frameY + windowY + barThickness, trackWidth, windowHeight - barThickness * 2);
		g.fillRect(barX, frameY + windowY + windowHeight - barThickness, barWidth, barThickness);
		
		// Clear scroll bar interior
		g.setColor(0x00FFFFFF);
		g.fillRect(trackX + 1 , 
				frameY + windowY + barThickness + 1, 
				trackWidth - 2,
				windowHeight - barThickness * 2 - 2);
		g.fillRect(frameX + 1,
				frameY + windowY + 1,
				frameWidth - 2,
				windowHeight - 2);
	}
	
	public final void handleKey(int keyCode, int repeatCount) {
		super.handleKey(keyCode, repeatCount);
		
		// The star key (42) turns to the next page
		if (keyCode == 42) {
			advancePage(true);
		}
	}

	protected final void moveUp() {
		super.moveUp();
		// After the inherited move, a current row that is a multiple of 4, the first row of a
		// page, turns back a page.
		if (currentRow % 4 == 0) {
			retreatPage();
		}
	}
	
	protected final void moveRight() {
		super.moveRight();
		// Only the bottom-right slot of a page, row 3 of 4 and column 3, advances the page here.
		if (currentRow % 4 == 3 && currentColumn == 3) {
			advancePage(false);
		}
	}

	protected final void moveDown() {
		super.moveDown();
		if (currentRow % 4 == 3) {
			advancePage(false);
		}
	}
	
	protected final void moveLeft() {
		super.moveLeft();
		if (currentRow % 4 == 0 && currentColumn == 0) {
			retreatPage();
		}
	}

	/**
	 * @param keepAreaAt determines whether the selected cell keeps its
	 * 	position on the new page.
	 */
	private void advancePage(boolean keepAreaAt) {
		if (pageIndex < pageCount - 1) {
			pageIndex += 1;
			scrollOffset -= 4 * itemHeight;
			
			if (keepAreaAt) {
				selectedCell.setSelected(false);
				// Same slot one page later: index 5 becomes 21.
				selectedIndex += 16;
				selectedCell = (Cell) cells.elementAt(selectedIndex);
				selectedCell.setSelected(true);
			}
		}
		else if (pageIndex == pageCount - 1) {
			pageIndex = 0;
			scrollOffset = 0;
			
			if (keepAreaAt) {
				selectedCell.setSelected(false);
				// Maps the index back to its slot on page 0: 21 becomes (21 + 16) % 16 = 5.
				selectedIndex = (selectedIndex + 16) % 16;
				selectedCell = (Cell) cells.elementAt(selectedIndex);
				selectedCell.setSelected(true);
			}
		}
	}
	
	private void retreatPage() {
		if (pageIndex > 0) {
			pageIndex -= 1;
			scrollOffset += 4 * itemHeight;
		}
		else if (pageIndex == 0) {
			pageIndex = pageCount - 1;
			// With two pages this wraps to page 1 with an offset of −4·itemHeight, the same state
			// advancePage reaches from page 0.
			scrollOffset = -pageIndex * (4 * itemHeight);
		}
	}
}
