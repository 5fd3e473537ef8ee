/*
 * Drives the client's own form widgets through UiTestMidlet. A sample form holds a label, a text
 * input, a check item, a radio group and twelve focusable table rows; it is laid out, painted,
 * scrolled and keyed, and the commands reach the sample's listener, which records them. Before
 * each test the MIDlet is started if it is not yet running, and a fresh sample form is shown, so
 * the sample's invoked and events vectors start empty.
 */
package email40.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import email40.app.account2.DialogFactory;
import email40.app.account2.TextEditorItem;
import email40.app.html.ThemeResources;

public class ItemScreenTest {

	private UiTestMidlet.Sample sample;

	@Before
	public void start() throws Exception {
		UiTestMidlet.start();
		sample = new UiTestMidlet.Sample();
		UiTestMidlet.show(sample.form);
	}

	@Test
	public void formLaysOutDrawsScrollsMovesFocusAndRunsMenuCommand() {
		ItemScreen form = sample.form;
		assertSame(form, DisplayManager.getInstance().getTop());
		int bottom = -1;
		// Follows each item's parent link from the first item; every item must start below the
		// previous item's bottom and have a width.
		for (FormItem item = form.getFirstItem(); item != null; item = item.parent) {
			assertTrue(item.getBounds().y > bottom && item.getBounds().width > 0);
			bottom = item.getBounds().getBottom();
		}
		// Sixteen items do not fit on the screen, and the scrolling checks below depend on that.
		assertTrue(form.isOverflowing());

		Image image = Image.createImage(form.getBounds().width, form.getBounds().height);
		form.paint(image.getGraphics());
		// Painting into an offscreen image of the form's size and finding the item colour inside
		// the label's bounds shows the label was drawn where layout placed it.
		assertTrue(UiTestMidlet.countColor(image, ItemScreen.itemColor, sample.label.getBounds()) > 0);

		assertSame(sample.input, form.getFocusItem());
		UiTestMidlet.key(-2);
		assertSame(sample.check, form.getFocusItem());
		// From the check item there are at most thirteen more focus steps (the radio group and
		// twelve rows), so twenty presses end on the last row: focus stays there rather than
		// wrapping, and the form has scrolled.
		for (int i = 0; i < 20; i++) {
			UiTestMidlet.key(-2);
		}
		assertSame(sample.rows[11], form.getFocusItem());
		assertTrue(form.getScrollOffset() > 0);
		UiTestMidlet.key(-1);
		assertSame(sample.rows[10], form.getFocusItem());

		// Key -6 puts another screen on top and key -7 brings the form back; then -6 again, one
		// step down with -2 and -5 runs About, the one command recorded.
		UiTestMidlet.key(-6);
		assertTrue(DisplayManager.getInstance().getTop() != form);
		UiTestMidlet.key(-7);
		assertSame(form, DisplayManager.getInstance().getTop());
		UiTestMidlet.key(-6);
		UiTestMidlet.key(-2);
		UiTestMidlet.key(-5);
		assertSame(form, DisplayManager.getInstance().getTop());
		assertEquals(1, sample.invoked.size());
		assertSame(sample.about, sample.invoked.elementAt(0));

		// the select command stays off the back key
		Command back = new Command("Back", Command.BACK, 1);
		form.setCommand(new Command("Reply", Command.SCREEN, 1));
		form.setLeftCommand(back);
		UiTestMidlet.key(-7);
		assertSame(back, sample.invoked.lastElement());

		// a command row runs its command on the select key, whose label is then that command
		Command add = new Command("Add", Command.SCREEN, 1);
		FormItem2 row = FormItem2.createCommandItem(form, sample, add, 0, "Add", true);
		form.addItem(row);
		form.setRightCommand(sample.about);
		form.setFocus(row);
		assertSame(add, DisplayManager.getInstance().getRoot().getCommandForKey(-5));
	}

	/** Words wrapped into text items keep the spaces between them. */
	@Test
	public void wrappedTextKeepsItsSpaces() {
		String text = "By using this application you agree to the terms of use and the privacy policy.";
		// The pieces are joined back with no separator, so a space dropped at a wrap point would
		// glue two words together; trim allows for space at the start or end of the pieces.
		FormItem[] items = FormItem2.splitTextLines(sample.form, text, false, true, true, ItemScreen.itemColor, false, 7, false);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < items.length; i++) {
			joined.append(((TextItem) items[i]).text);
		}
		assertEquals(text, joined.toString().trim());
	}

	@Test
	public void textInputHandsTextToItsScreenAndDialogReturnsAnswer() {
		TextEditorItem input = (TextEditorItem) sample.input;
		assertEquals("Ann", input.getText());
		// Inserting one character at offset 3 and calling inputAction hands the text on, and the
		// listener receives the input item with type 4.
		input.insertChars("e".toCharArray(), 3);
		input.inputAction(null, 1);
		assertEquals("Anne", input.getText());
		assertTrue(sample.events.contains(input + "/4"));

		Command yes = new Command("Yes", Command.OK, 1);
		Command no = new Command("No", Command.CANCEL, 1);
		ItemScreen dialog = DialogFactory.createConfirmDialog(-1, "Delete the message?", sample, yes, no, false);
		UiTestMidlet.show(dialog);
		assertSame(dialog, DisplayManager.getInstance().getTop());
		// Key -5 answers yes and key -6 answers no, and both reach the listener in that order.
		UiTestMidlet.key(-5);
		UiTestMidlet.key(-6);
		assertEquals(2, sample.invoked.size());
		assertSame(yes, sample.invoked.elementAt(0));
		assertSame(no, sample.invoked.elementAt(1));

		// a dialog's third choice, as compose's leave dialog adds it, is on the right soft key
		Command third = new Command("Discard", Command.SCREEN, 1);
		ItemScreen popup = DialogFactory.createPopUp(1114673, "Save the message?", null, sample, false, false, false, true);
		popup.addExtraObject(yes, false);
		popup.addExtraObject(third, false);
		popup.setRightCommand(no);
		UiTestMidlet.show(popup);
		UiTestMidlet.key(-7);
		assertSame(third, sample.invoked.lastElement());
	}

	@Test
	public void themeColoursAndFontsApplyToItems() {
		assertEquals(ThemeResources.getColor(12), ItemScreen.itemColor);
		assertSame(ItemScreen.baseFont, sample.label.font);

		TableItem row = sample.rows[0];
		Image image = Image.createImage(row.getBounds().width, row.getBounds().height);
		row.paint(image.getGraphics(), true, false);
		Rect all = new Rect(0, 0, image.getWidth(), image.getHeight());
		assertTrue(UiTestMidlet.countColor(image, ThemeResources.getColor(8), all) > 0);
		assertTrue(UiTestMidlet.countColor(image, ThemeResources.getColor(42), all) > 0);
	}
}
