/*
 * Reads the function table's state from its pixels. The screen paints into an off-screen image,
 * and the 124 x 56 block at (1, 57) holds 4 columns of 31 and 4 rows of 14, so slot = row * 4 +
 * column. Keys go straight to keyPressed, and page turns show up as a changed block of pixels.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import common.control.CalculatorMIDlet;
import testsupport.Midp;

/**
 * The function table screen on the default device (176 wide, so the SMALL layout: cells 31 x 14
 * from (1, 57)), read from what it paints.
 */
public class FunctionTableTest {

	/**
	 * The negative codes are passed to keyPressed as they stand; 42 is the character code of '*'.
	 */
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42;

	private FunctionScreen screen;

	@Before
	public void start() {
		CalculatorMIDlet midlet = (CalculatorMIDlet) Midp.start("common.control.CalculatorMIDlet", "003_unnamed/Calculator.jad");
		screen = (FunctionScreen) midlet.getSecondModeScreen();
	}

	@Test
	public void movingPastAPageEdgeOrStarTurnsThePage() {
		press(RIGHT);
		assertEquals(1, selectedSlot());
		int[] page0 = grid();
		// From slot 1 (row 0, column 1), three downs reach row 3, column 1: slot 13.
		press(DOWN, DOWN, DOWN);
		assertEquals(13, selectedSlot());

		// A down from the bottom row keeps the column and lands on the next page's top row.
		press(DOWN);
		assertEquals(1, selectedSlot());
		int[] page1 = grid();
		assertFalse("another page of cells", Arrays.equals(page0, page1));

		press(STAR);
		assertArrayEquals(page0, grid());
		press(STAR);
		assertArrayEquals(page1, grid());
	}

	@Test
	public void pagesWrapBothWays() {
		// Left from slot 0 of the first page wraps back to the last cell of the last page.
		press(LEFT);
		assertEquals(15, selectedSlot());
		int[] lastPage = grid();
		press(RIGHT);
		assertEquals(0, selectedSlot());
		int[] firstPage = grid();
		assertFalse(Arrays.equals(firstPage, lastPage));

		// Up from the top row goes to the previous page's bottom row in the same column: slot 12,
		// and Down brings back the first page.
		press(UP);
		assertEquals(12, selectedSlot());
		press(DOWN);
		assertArrayEquals(firstPage, grid());
		// From slot 0, three rights reach 3 and three downs reach 15; the final right wraps to 0.
		press(RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, RIGHT);
		assertEquals(0, selectedSlot());
		press(LEFT);
		assertEquals(15, selectedSlot());
		press(DOWN);
		assertEquals(3, selectedSlot());
		press(UP);
		assertEquals(15, selectedSlot());
	}

	private void press(int... keys) {
		for (int key : keys) {
			screen.keyPressed(key);
		}
	}

	private int[] grid() {
		Image image = Image.createImage(screen.getWidth(), screen.getHeight());
		screen.paint(image.getGraphics());
		int[] rgb = new int[124 * 56];
		// With scan length 124, each row of the region lands at rgb[y * 124 + x].
		image.getRGB(rgb, 0, 124, 1, 57, 124, 56);
		return rgb;
	}

	/** The one of the 16 shown cells drawn selected (filled black). */
	private int selectedSlot() {
		int[] rgb = grid();
		int found = -1;
		for (int slot = 0; slot < 16; slot++) {
			// Samples the pixel 2 in from each cell's top left; for slot 13 that is y = 3 * 14 + 2
			// = 44, x = 31 + 2 = 33, index 5489. The mask drops alpha, so only black counts.
			if ((rgb[(slot / 4 * 14 + 2) * 124 + slot % 4 * 31 + 2] & 0xFFFFFF) == 0) {
				// A second black cell fails here, so exactly one is allowed.
				assertEquals("one selected cell shown", -1, found);
				found = slot;
			}
		}
		assertTrue("a selected cell shown", found >= 0);
		return found;
	}
}
