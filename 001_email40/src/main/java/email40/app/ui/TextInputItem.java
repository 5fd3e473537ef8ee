package email40.app.ui;

import email40.app.account2.AppUtils;
import email40.app.account2.TextEditorItem;
import email40.app.html.BaseController;
import email40.app.icons.IconCache;
import email40.app.log2.Log;
import email40.app.util.StringUtils;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Single- and multi-line text input item with multi-tap key entry, caret
 * movement and a native TextBox for full editing.
 */
public class TextInputItem extends FormItem2 {
	/** Stores the number of visible rows in the text box */
	protected int visibleRows = 2;
	/**
	 * Stores the starting index of each line of text. When the text is wrapped,
	 * this array represents the text as an array of strings.
	 */
	protected Vector lineStarts = null;
	/**
	 * Represents the starting line number. Only used when the number of lines
	 * is greater than the number visible.
	 */
	protected int scrollRow = 0;
	/**
	 * Represents the logical line index at which the caret is currently located
	 */
	private int lineIndex = 0;
	/**
	 * Represents the offset within a line at which the caret is currently
	 * located
	 */
	private int caretInLine = 0;
	/** Stores the x pixel coordinate of the caret */
	private int caretPixelX = 3;
	/** Stores a flag enabling or disabling the caret from drawing */
	private boolean caretVisible = true;
	/**
	 * Stores a value indicating whether or not the hide text feature has been
	 * set to reveal only the most recent character typed
	 */
	private boolean keepLastCharVisible = false;
	/** Stores the current character index in the multitap cycle */
	private int multiTapIndex = 0;
	/** Stores value of the last key pressed */
	private int lastKey = -9999;
	/**
	 * Stores the last time that a key was pressed. Used to calculate multitap
	 * key press delay.
	 */
	private long lastKeyTime = -1L;
	/**
	 * Stores the time that a character was most recently added to or removed
	 * from the text box
	 */
	private long lastEditTime = -1L;
	/** Stores a bitmask flag representing the state of the input area */
	private int stateFlags;
	private boolean pendingFlag = false;
	/** Counts automatic capitalization cycles */
	private int cycleCount = 0;
	/** Index of the current input mode */
	private int inputMode;
	/** Marks that the mode was switched away from the capitalized mode */
	private int modeSubState = -1;
	/** Stores the maximum length defined by the user. */
	protected int maxLength = 50;
	/**
	 * Represents a shared instance of TextBox used to interface with the native
	 * OS
	 */
	private static TextBox sharedTextBox = null;
	/** Stores a label for a single line text field */
	private String label;
	/**
	 * Represents the amount of scrolling that has occurred on the x coordinate
	 * (single line text box only)
	 */
	private int scrollX;
	/** Stores the width available for the text (single line text box only) */
	private int maxWidth;
	/** Set while a multi-tap character is waiting to be confirmed */
	private boolean keyPending = false;
	/** Indicates whether the input mode was switched with the # key */
	private boolean hashPressed = false;
	/** Stores the IDs of the icons drawn next to the title */
	private int[] imageIds;
	private boolean changed = false;
	private boolean initialized = false;
	/**
	 * Indicates whether or not existing text should be removed when text is
	 * typed from a keyboard
	 */
	protected boolean clearOnInput = false;
	/** Stores the size of the input mode indicator */
	protected Size sizeMetrics = new Size();
	public int layoutX = 0;
	public int layoutY = 0;
	/** Labels of the input modes, indexed by the input mode */
	private static char[][] multiTapChars = { { 'A', 'b', 'c' }, { 'a', 'b', 'c' }, { 'A', 'B', 'C' }, { '1', '2', '3' },
			{ 'n', 'a', 't', 'i', 'v', 'e' } };
	/** Index of the T9 input mode, or -1 if there is none */
	private static int t9ModeIndex;
	/** Index of the native input mode, or -1 if there is none */
	private static int indexPredict;
	private Image iconImage;
	/** Number of input modes */
	private static int modeCount;

	static {
		// Mode indices are counted upward from 3, the numeric mode, in the order of knownModes,
		// and only for names found among the mode labels. With the labels shown, only "native"
		// matches, so indexPredict becomes 4, t9ModeIndex stays -1 and modeCount is 5.
		char[][] knownModes = { { 'T', '9' }, { 's', 'y', 'm' }, { 'n', 'a', 't', 'i', 'v', 'e' }, { 'i', 'T', 'A', 'P' } };
		Vector modeNames = new Vector();
		for (int i = 0; multiTapChars != null && i < multiTapChars.length; i++) {
			modeNames.addElement(new String(multiTapChars[i]).toLowerCase());
		}
		int index = 3;
		int t9Index = -1;
		int nativeIndex = -1;
		for (int i = 0; i < knownModes.length; i++) {
			if (modeNames.contains(new String(knownModes[i]).toLowerCase())) {
				switch (i) {
				case 0:
					index++;
					t9Index = index;
					break;
				case 1:
					index++;
					break;
				case 2:
					index++;
					nativeIndex = index;
					break;
				case 3:
					index++;
					break;
				default:
					break;
				}
			}
		}
		t9ModeIndex = t9Index;
		indexPredict = nativeIndex;
		modeCount = multiTapChars != null ? multiTapChars.length : 0;
	}

	protected TextInputItem(ItemScreen screen) {
		super(screen);
		lastEditTime = lastKeyTime = System.currentTimeMillis();
		layoutStyle = 1;
		font = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());

		// Size the mode indicator to the widest mode label
		int indicatorWidth = 0;
		// The indicator is as wide as the widest mode label plus 6 px.
		for (int i = 0; i < multiTapChars.length; i++) {
			char[] chars = multiTapChars[i];
			indicatorWidth = Math.max(labelFont.charsWidth(chars, 0, chars.length) + 6, indicatorWidth);
		}
		sizeMetrics.width = indicatorWidth;
		sizeMetrics.height = labelFont.getHeight();
	}

	protected final void paint(Graphics g, boolean focused, boolean size) {
		switch (type) {
		case 2:
		case 3:
		case 16:
			// Paint the background and text
			paintBackground(g, focused);
			break;
		default:
			break;
		}
	}

	protected final void setFocused(boolean focused) {
		switch (type) {
		case 2:
		case 3:
		case 16:
			boolean hasFocus = focused;

			long now = System.currentTimeMillis();

			// Confirm a pending multi-tap character once the key delay has passed
			if (hasFocus && keyPending && now > getDeadline() && !isRecentKey(now, false) && (lastKey >= 48) && (lastKey <= 58)) {
				char[] chars = getCharsForKey(lastKey - 48);

				if (chars != null) {
					int[] charIndex = CHAR_TABLE[lastKey - 48][(inputMode == 3) ? 2 : 0];

					deleteCharBefore();
					insertChar((charIndex != null) ? chars[charIndex[multiTapIndex]] : chars[multiTapIndex]);
					caretVisible = true;
					lastKeyTime = now;
					lastEditTime = now;
					keyPending = false;
					requestRepaint();
				}
			} else if ((hasFocus) && ((!isRecentKey(System.currentTimeMillis(), hasFlag(65536))))) {
				// Blink the caret
				caretVisible = !caretVisible;

				requestRepaint();
			}

			if (hasFlag(65536) && !hasFlag(524288)) {
				caption.length();
			}
			break;
		default:
			break;
		}
	}

	protected boolean acceptKeyDown(int keyCode) {
		boolean result = false;

		if (type == 2 || type == 3 || type == 16) {
			// Reset the delay time
			result = resetKeyTimer();
		}

		return result;
	}

	protected boolean acceptKeyUp(int keyCode) {
		return processKey(keyCode, false);
	}

	protected boolean acceptKeyRepeat(int keyCode) {
		return processKey(keyCode, true);
	}

	protected Command getSecondaryCommand() {
		return null;
	}

	/**
	 * Opens the native TextBox for keys typed in the native input mode,
	 * otherwise passes the key to the key handler.
	 * 
	 * @param keyCode
	 *            The key code
	 * @param forceAutoComplete
	 *            Indicates whether or not the key was repeated
	 */
	private boolean processKey(int keyCode, boolean forceAutoComplete) {
		boolean isNumericalInput = false;

		// In the native mode, digit keys open the native TextBox instead of typing with multi-tap.
		if (inputMode == indexPredict) {
			// Flag 268435456 is set by updateSymbolState for text beyond Latin Extended-B. Left
			// and right then open the TextBox too, * and # are used up, and the soft keys clear
			// the text.
			if (hasFlag(268435456)) {
				// Up and down in a multi-line item go back to the screen unhandled.
				if (type == 16 && (keyCode == -1 || keyCode == -2)) {
					return false;
				}

				if ((keyCode == 42) || (keyCode == 35)) {
					return true;
				}

				if (keyCode == -8 || keyCode == -7) {
					setText2("");
					return true;
				}

				isNumericalInput = (keyCode >= 48 && keyCode <= 57) || keyCode == -3 || keyCode == -4;
			} else {
				isNumericalInput = keyCode >= 48 && keyCode <= 57;
			}
		}

		if (isNumericalInput) {
			openTextBox();
			return true;
		}

		return handleKeyEvent(keyCode, forceAutoComplete);
	}

	/**
	 * Creates and returns a vector of key actions for this item.
	 */
	protected Vector getCommands() {
		Vector result = new Vector();

		return result;
	}

	protected Command getDefaultCommand() {
		if (type != 2 && type != 16) {
			if (type == 3 && getText().length() > 0) {
				// The delete command is offered only when there is text and the caret is not at
				// the very start.
				if ((lineIndex == 0) && (caretInLine == 0)) {
					return null;
				}
				return ItemScreen.cmdPrevious;
			}
		} else if ((getText().length() > 0) && !hasFlag(33554432)) {
			if ((lineIndex == 0) && (caretInLine == 0)) {
				return null;
			}
			return ItemScreen.cmdPrevious;
		}

		return null;
	}

	/**
	 * Called by ItemScreen when focus is gained on this item.
	 */
	protected void onSelect(int cursorType) {
		Log.getInstance().logRaw("ItemTextField.itemSelected()");
		super.onSelect(cursorType);

		requestRepaint();
	}

	/**
	 * Called by ItemScreen when focus is lost on this item.
	 */
	protected void onDeselect(int cursorType) {
		super.onDeselect(cursorType);

		requestRepaint();
	}

	protected boolean handleCommand(Command command) {
		boolean result = false;

		if (command == ItemScreen.cmdPrevious) {
			deleteCharBefore();
			result = true;
		}

		return result;
	}

	/**
	 * Handles the commands of the native TextBox.
	 * 
	 * @param c
	 * @param d
	 */
	public void commandAction(Command c, Displayable d) {
		// The TextBox content is read before the screen is popped.
		String newText = null;

		if (sharedTextBox != null) {
			newText = sharedTextBox.getString();
		}

		if (type != 2 && type != 3 && type != 4) {
			if (type == 16 && c == ItemScreen.cmdConfirm) {
				setText2(newText);
			}
		} else if (c == ItemScreen.cmdConfirm) {
			if (type == 3) {
				// Remove the line breaks
				newText = StringUtils.replaceChars('\n', ' ', newText);
			}

			setText2(newText);
		}

		// The TextBox is closed for both confirm and cancel.
		BaseController.activeController.resume();
		DisplayManager.getInstance().show(screen);

		// Set the caret to the new position (cannot handle cancel)
		if (sharedTextBox != null && c == ItemScreen.cmdConfirm) {
			int position = sharedTextBox.getCaretPosition();

			if (position >= 0) {
				// If this is a multi-line text box
				if (type == 16) {
					// Calculate the row and column from the new pointer index
					for (int i = 0; (lineStarts != null) && (i < lineStarts.size()); i++) {
						int value = ((Integer) lineStarts.elementAt(i)).intValue();

						if (value <= position) {
							if ((i + 1) >= lineStarts.size()) {
								caretInLine = position - value;
								lineIndex = i;
								return;
							}

							int nextStart = ((Integer) lineStarts.elementAt(i + 1)).intValue();

							if (nextStart > position) {
								caretInLine = position - value;
								lineIndex = i;
								return;
							}
						}
					}
					return;
				}

				// For a single line, the caret column is the TextBox position, and its pixel x is
				// measured with the 3 px left margin.
				if ((type == 2) && (caption != null) && (position <= caption.length())) {
					caretPixelX = ((caption.length() == 0) ? 0 : AppUtils.stringWidth(labelFont, caption.toString().substring(0, position))) + 3;
					caretInLine = position;
				}
			}
		}
	}

	/**
	 * Creates a text editor item.
	 */
	public static FormItem2 createTextItem(ItemScreen screen, String data, String value, int type, int flag, int action) {
		TextEditorItem result = null;
		result = new TextEditorItem(screen, data, value, type, flag, true, true, action);

		return result;
	}

	/**
	 * Wraps the text when it will not fit on a single line. This function will
	 * only wrap from the beginning of the specified row through the rest of the
	 * content.
	 * 
	 * @param startRow
	 *            The row where the text is to begin wrapping.
	 */
	public final synchronized void wrapText(int startRow) {
		System.currentTimeMillis();

		// Get the width of the widest character from the font
		int widestChar = 1;
		// widestChar starts at 1 so the division below never divides by zero.
		String text = caption.toString();

		if ((text != null) && (text.length() > 0)) {
			for (int i = text.length() - 1; i >= 0; i--) {
				int charWidth = labelFont.charWidth(text.charAt(i));

				if (charWidth > widestChar) {
					widestChar = charWidth;
				}
			}
		}

		// Width available for a row and the maximum number of characters per row
		// before the first layout the form is as wide as the usable screen
		int rowPixels = (screen.getViewport().width > 0 ? screen.getViewport().width : DisplayManager.getInstance().getUsableSize().width) - 6 - 5;
		int charsPerRow = rowPixels / widestChar;

		String remaining = caption.toString();
		int offset = 0;
		int caretIndex = -1;

		// The caret is saved as an absolute text offset before the rows are rebuilt, so it can be
		// mapped back to a row and column afterwards.
		if (hasFlag(134217728) && (lineStarts != null) && (lineIndex < lineStarts.size())) {
			caretIndex = ((Integer) lineStarts.elementAt(lineIndex)).intValue() + caretInLine;
		}

		// If we are not starting at the beginning
		if ((startRow > 0) && (startRow < lineStarts.size())) {
			if (hasFlag(134217728) && --startRow < 0) {
				startRow = 0;
			}

			offset = ((Integer) lineStarts.elementAt(startRow)).intValue();
			lineStarts.setSize(startRow);

			remaining = remaining.substring(offset);
		} else {
			lineStarts = new Vector();
		}

		// While there are more characters to read through
		while (StringUtils.isNotEmpty(remaining)) {
			lineStarts.addElement(new Integer(offset));

			int carriageReturnIndex = -1;

			if (remaining.length() > 0) {
				carriageReturnIndex = remaining.indexOf("\n");
			}

			String rowText;

			if (carriageReturnIndex > -1) {
				rowText = remaining.substring(0, carriageReturnIndex + 1);
				remaining = remaining.substring(carriageReturnIndex + 1);
			} else if (charsPerRow < remaining.length()) {
				rowText = remaining.substring(0, charsPerRow);
				remaining = remaining.substring(charsPerRow);
			} else {
				rowText = remaining;
				remaining = "";
			}

			int rowWidth = AppUtils.stringWidth(labelFont, rowText);

			if ((rowWidth < rowPixels) && (carriageReturnIndex < 0)) {
				// Append characters while they fit on this line
				while ((StringUtils.isNotEmpty(remaining)) && ((rowWidth + labelFont.charWidth(remaining.charAt(0))) < rowPixels)) {
					int step = 1;

					// The row grows one character at a time, or by (free pixels / widestChar) when
					// more than 15 px are free. Such a chunk is at most as wide as the free space.
					// It falls back to 1 when the chunk would take all the remaining text.
					if ((rowPixels - rowWidth) > 15 && (step = (rowPixels - rowWidth) / widestChar) >= remaining.length()) {
						step = 1;
					}

					rowText += remaining.substring(0, step);
					rowWidth = AppUtils.stringWidth(labelFont, rowText);

					if (remaining.length() > 1) {
						remaining = remaining.substring(step);
						continue;
					}

					remaining = "";
				}
			} else if (rowWidth > rowPixels) {
				// Move characters back to the remaining text while the row is too wide
				for (; rowWidth > rowPixels; rowWidth = AppUtils.stringWidth(labelFont, rowText)) {
					int length = rowText.length();
					int step = 1;

					if (rowWidth - rowPixels > 15) {
						step = (rowWidth - rowPixels) / widestChar;

						// length equals rowText.length(), so this holds only when step is 0 or
						// less. Falling back to 1 makes sure every pass moves at least one
						// character back.
						if (length - step >= rowText.length()) {
							step = 1;
						}
					}

					remaining = rowText.substring(length - step) + remaining;
					rowText = rowText.substring(0, length - step);
				}
			}

			// Break the row at the last space, comma or semicolon
			if (hasFlag(134217728) && (carriageReturnIndex < 0) && (rowText.length() > 0)) {
				char lastChar = rowText.charAt(rowText.length() - 1);

				if (remaining.length() > 0) {
					char nextChar = remaining.charAt(0);

					if ((lastChar != ' ') && (lastChar != ',') && (lastChar != ';') && (nextChar != ' ')) {
						String tmpStr = rowText.substring(0);
						int index = tmpStr.lastIndexOf(' ');

						if (index == -1) {
							index = tmpStr.lastIndexOf(',');
						}

						if (index == -1) {
							index = tmpStr.lastIndexOf(';');
						}

						if ((index > -1) && ((index + 1) < tmpStr.length())) {
							rowText = tmpStr.substring(0, index + 1);
							remaining = tmpStr.substring(index + 1) + remaining;
						}
					}
				}
			}

			AppUtils.stringWidth(labelFont, rowText);

			// Set the row offset
			int length = rowText.length();
			// The offset advances by at least 1 so an empty row cannot repeat forever.
			offset += (length > 0) ? length : 1;
		}

		// Add a blank row if there were no rows or the text ends with a line break
		if (lineStarts.size() == 0 || caption.toString().charAt(caption.toString().length() - 1) == '\n') {
			lineStarts.addElement(new Integer(offset));
		}

		if (hasFlag(134217728)) {
			// Find the row that holds the previous caret index
			int lastStart = 0;
			int total = lineStarts.size();
			int row;
			int start;

			// Picks the last row whose start is at or before the saved caret offset.
			for (row = 0; row < total && (start = ((Integer) lineStarts.elementAt(row)).intValue()) <= caretIndex; row++) {
				lastStart = start;
			}

			if (--row < 0) {
				row = 0;
			}

			lineIndex = row;
			caretInLine = caretIndex - lastStart;

			if (caretInLine < 0) {
				caretInLine = 0;
			}
		} else {
			if (lineIndex >= lineStarts.size()) {
				lineIndex = lineStarts.size() - 1;

				if (caretInLine == 0) {
					// Move the caret position to the end of the text
					caretInLine = caption.length() - ((Integer) lineStarts.elementAt(lineIndex)).intValue();

					if (caretInLine < 0) {
						caretInLine = 0;
					}
				}
			}

			int start = ((Integer) lineStarts.elementAt(lineIndex)).intValue();
			int end = caption.length();

			if (lineIndex + 1 < lineStarts.size()) {
				end = ((Integer) lineStarts.elementAt(lineIndex + 1)).intValue();
			}

			int lineLength = end - start;

			// Keep the caret within the line
			if (caretInLine >= lineLength) {
				caretInLine = lineLength;
			}
		}

		// When the text is empty or the caret is at the very start, the default mode comes back,
		// unless the user chose a mode with #.
		if (((caption.length() <= 0) || ((lineIndex == 0) && (caretInLine == 0))) && !hashPressed) {
			cycleInputMode(true);
		}
	}

	/**
	 * Resets the lineIndex, caretInLine, scrollRow and caret pixel position.
	 */
	public void computeCacheKey() {
		if (caption.length() > 0) {
			lineIndex = 0;
			caretInLine = 0;
			scrollRow = 0;
			caretPixelX = 3;
		}
	}

	/**
	 * Moves the caret to the end of the text.
	 */
	public final void moveCaretToEnd() {
		// If there is text
		if (caption.length() > 0 && lineStarts != null) {
			int value;

			// Set the index to the last row
			lineIndex = lineStarts.size() - 1;

			value = ((Integer) lineStarts.elementAt(lineIndex)).intValue();

			// Set the caret number to the number remaining on the line
			caretInLine = (caption.length() - value);

			// Scroll so that the last row is visible
			scrollRow = lineIndex - (visibleRows - 1);

			// Prevent the possibility of a negative scroll row
			if (scrollRow < 0) {
				scrollRow = 0;
			}
			return;
		}

		if (caption.length() == 0) {
			caretInLine = 0;
			lineIndex = 0;
		}
	}

	protected boolean isSingleLine() {
		return false;
	}

	/**
	 * Updates the parent display referenced internally for this object.
	 * 
	 * @param display
	 */
	public void setScreen(ItemScreen display) {
		screen = display;
	}

	/**
	 * Creates a text editor item.
	 */
	public static FormItem2 createInputItem(ItemScreen display, String caption, String heading, boolean value, boolean yesno, Command cmd) {
		TextEditorItem retVal = null;
		retVal = new TextEditorItem(display, caption, heading, 0, 150, value, yesno, 1);

		return retVal;
	}

	/**
	 * Creates a text editor item.
	 */
	public static FormItem2 createNumericItem(ItemScreen screen, String data, String value, int type, int flagg) {
		TextEditorItem result = null;
		result = new TextEditorItem(screen, data, value, type, flagg, true, true, 1);

		return result;
	}

	/**
	 * Creates a single-line item without line breaks.
	 */
	public static FormItem2 createLabeledItem(ItemScreen screen, String containerType, String name, String value, int type, int flagg) {
		return (TextInputItem) createItemWithMode(screen, containerType, value, type, flagg, true);
	}

	/**
	 * Creates a single-line item without line breaks.
	 * 
	 * @param display
	 *            The display where this object is to be added.
	 * @param name
	 *            The title of the item.
	 * @param heading
	 *            The initial text.
	 * @param type
	 *            The input flags.
	 * @param flag
	 *            The maximum length of the text.
	 * @param multiLine
	 * @return The created item.
	 */
	public static FormItem2 createItemWithMode(ItemScreen display, String name, String heading, int type, int flag, boolean multiLine) {
		TextInputItem item = new TextEditorItem(display, name, heading, type, 150, multiLine, true, 1);

		item.type = 3;
		item.setMaxLength(flag);
		item.fullWidth = true;
		item.setPadding(16);

		item.updateSymbolState();

		return item;
	}

	/**
	 * Returns the caret position within the whole text.
	 */
	public int getCaretOffset() {
		int lineStart = 0;

		if (lineStarts != null) {
			lineStart = ((Integer) lineStarts.elementAt(lineIndex)).intValue();
		}

		return lineStart + caretInLine;
	}

	/**
	 * Places the caret at the text offset, on the row that holds it.
	 */
	public final void setCaret(int position) {
		lineIndex = 0;
		for (int i = 1; lineStarts != null && i < lineStarts.size()
				&& ((Integer) lineStarts.elementAt(i)).intValue() <= position; i++) {
			lineIndex = i;
		}
		caretInLine = position - ((lineStarts != null && lineStarts.size() > 0)
				? ((Integer) lineStarts.elementAt(lineIndex)).intValue() : 0);
	}

	/**
	 * Applies a rendering style through the editor item.
	 * 
	 * @param rendering
	 */
	public final void applyStyle(int rendering) {
		setInputState(rendering);
	}

	/**
	 * Starting an edit pops up the native TextBox, unless the item already edits in place.
	 */
	public final void setEditing(boolean editing) {
		if (editing && !isEditing()) {
			openTextBox();
		}
	}

	/**
	 * Pops up the native TextBox for editing the text.
	 */
	private void openTextBox() {
		if ((type == 16 || type == 2 || type == 3) && !hasFlag(1) && !hasFlag(65536)) {
			int style = 2097152;

			if ((type == 16 || type == 2 || type == 3) && !hasFlag(1) && !hasFlag(65536)) {
				// caption must not be longer than maxLength, because a TextBox rejects initial
				// text longer than its maximum size.
				sharedTextBox = new TextBox(title, caption.toString(), maxLength, style);

				int index = getCaretIndex();

				if (index != -1) {
					// Move the caret to the current position
					sharedTextBox.insert("", index);
				}

				// Set this class as the listener for the popup interface
				sharedTextBox.addCommand(ItemScreen.cmdConfirm);
				sharedTextBox.addCommand(ItemScreen.cmdAction);
				// Confirm and cancel from the TextBox arrive in commandAction.
				sharedTextBox.setCommandListener(this);

				BaseController.suspend();
				DisplayManager.getInstance().show(new DisplayableItem(sharedTextBox));
			}
		}
	}

	/**
	 * Inserts characters, truncated to the maximum length.
	 * 
	 * @param character
	 *            The input characters.
	 * @param pointerIndex
	 *            The index in the text where the characters are inserted
	 */
	public void insertChars(char[] character, int pointerIndex) {
		// if the input is empty or null, do nothing
		if ((character == null) || (character.length == 0)) {
			return;
		}
		// Characters beyond maxLength are dropped. For example, with maxLength 50 and 48
		// characters present, only the first 2 of 5 are inserted.
		if ((caption.length() + character.length) >= maxLength) {
			if (caption.length() < maxLength) {
				char[] newPlace = new char[(maxLength - caption.length())];
				for (int m = 0; m < newPlace.length; m++) {
					newPlace[m] = character[m];
				}
				insertCharsAt(newPlace, pointerIndex);
			}
			return;
		}
		insertCharsAt(character, pointerIndex);
		return;
	}

	/**
	 * Makes a call to insertChars by transforming the String s into a char
	 * array, inserting at position zero.
	 * 
	 * @param s
	 *            The input characters
	 * @param pointerIndex
	 */
	public void insertString(String s, int pointerIndex) {
		insertChars(s.toCharArray(), 0);
	}

	/**
	 * Sets the stateFlags and selects the input mode they require.
	 * 
	 * @param rendering
	 *            The state flags.
	 */
	public void setInputState(int rendering) {
		stateFlags = rendering;

		if (!hasFlag(2097152) && !hasFlag(4194304)) {
			if (hasFlag(131072)) {
				inputMode = 3;
			}
			return;
		}

		inputMode = 0;
	}

	/**
	 * Sets the maximum length of this item. Values outside 1..999 become 999.
	 * 
	 * @param length
	 *            The maximum length.
	 * @return The maximum length that was set.
	 */
	public int setMaxLength(int length) {
		// Any value outside 1..999 becomes 999; for example, both 0 and 1000 give 999.
		if ((length > 0) && (length <= 999)) {
			maxLength = length;
		} else {
			maxLength = 999;
		}

		return maxLength;
	}

	/**
	 * Sets the text, truncated to the maximum length, and moves the caret to
	 * its end.
	 */
	public void setText2(String text) {
		if (text.length() > maxLength) {
			caption = new StringBuffer(text.substring(0, maxLength));
		} else {
			setText(text);
		}

		updateSymbolState();

		// Calculate the caret coordinates and offsets
		caretPixelX = ((caption.length() == 0) ? 0 : AppUtils.stringWidth(labelFont, caption.toString())) + 3;
		caretInLine = caption.length();

		// wrapText must run before moveCaretToEnd, because that method reads lineStarts.
		if (type == 16) {
			wrapText(0);
			moveCaretToEnd();
		}

		// If this text field has been added to the screen
		if (screen != null) {
			requestRepaint();
		}
	}

	/**
	 * Performs the insertion of a single character into the text box.
	 * 
	 * @param character
	 *            The character to insert.
	 */
	protected void insertChar(char character) {
		// Verify that the text can be inserted
		if (caption.length() >= maxLength) {
			return;
		}

		// For a single line caretInLine is already the absolute index. For multiple lines the row
		// start is added.
		int insertIndex = caretInLine;

		// If this is a multi-line text area
		if (type == 16) {
			int value = ((Integer) lineStarts.elementAt(lineIndex)).intValue();

			insertIndex = value + caretInLine;
		}

		if (caretInLine == caption.length()) {
			caption.append(character);
		} else {
			caption.insert(insertIndex, character);
		}

		// If this is a multi-line text area
		if (type == 16) {
			// Re-format the text to ensure it can be displayed properly
			wrapText(lineIndex);

			// Move the caret to the right
			moveCaret(-4, false);
			return;
		}

		caretInLine++;

		// Update the pixel position of the caret
		caretPixelX = AppUtils.stringWidth(labelFont, caption.toString().substring(0, caretInLine)) + 3;
	}

	/**
	 * Inserts a chunk of text at the specified point
	 * 
	 * @param chars
	 *            Input characters.
	 * @param pointerIndex
	 *            Index in the text where the characters are inserted.
	 */
	private void insertCharsAt(char[] chars, int pointerIndex) {
		if ((caretInLine == caption.length()) || (pointerIndex >= caption.length())) {
			caption.append(chars);
		} else {
			caption.insert(pointerIndex, chars);
		}
		caretInLine += chars.length;
		caretPixelX = AppUtils.stringWidth(labelFont, caption.toString().substring(0, caretInLine)) + 3;
	}

	/**
	 * Performs the deletion of a single character from the text box.
	 * 
	 * @return True if the character is deleted. False otherwise.
	 */
	private boolean deleteCharBefore() {
		// If the caret is beyond the beginning
		if (caretInLine > 0) {
			if (caption == null) {
				return true;
			}

			caretPixelX = AppUtils.stringWidth(labelFont, caption.toString().substring(0, --caretInLine)) + 3;

			// Delete the character to the left
			caption.deleteCharAt(caretInLine);

			int totalWidth = AppUtils.stringWidth(labelFont, caption.toString());

			if (StringUtils.isNotEmpty(label) && ((totalWidth + AppUtils.stringWidth(labelFont, label)) + 3) > maxWidth && caretPixelX > maxWidth) {
				scrollX = AppUtils.stringWidth(labelFont, label) + 3;
			} else {
				scrollX = 0;
			}

			return true;
		}

		return false;
	}

	/**
	 * Moves the caret to the left by 1 character, wrapping to the end.
	 */
	private void moveCaretLeft() {
		int parentPixel = 0;
		if (caretInLine > 0) {
			caretPixelX = AppUtils.stringWidth(labelFont, caption.toString().substring(0, --caretInLine)) + 3;
		} else {
			if (caption != null) {
				caretInLine = caption.length();
				parentPixel = (caption == null) ? 0 : AppUtils.stringWidth(labelFont, caption.toString());
				caretPixelX = parentPixel + 3;

				if (StringUtils.isNotEmpty(label) && (parentPixel + AppUtils.stringWidth(labelFont, label)) + 3 > maxWidth && caretPixelX > maxWidth) {
					scrollX = AppUtils.stringWidth(labelFont, label) + 3;
				}
			}
		}
	}

	/**
	 * Moves the caret to the right by 1 character, wrapping to the start.
	 */
	private void moveCaretRight() {
		if (caretInLine < caption.length()) {
			caretInLine++;

			caretPixelX = AppUtils.stringWidth(labelFont, caption.toString().substring(0, caretInLine)) + 3;
		} else {
			// Set the caret to the initial position
			caretInLine = 0;
			caretPixelX = 3;
		}
	}

	/**
	 * Selects the input mode based on the current state flags, either the
	 * default one or the next one in the cycle.
	 * 
	 * @param startWithDefault
	 *            A flag indicating whether or not the default initial input
	 *            mode should be used.
	 */
	private void cycleInputMode(boolean startWithDefault) {
		// Flags 4 and 131072 force numeric mode 3. Flag 262144 toggles between modes 3 and 1.
		if (!hasFlag(4) && !hasFlag(131072)) {
			if (hasFlag(262144)) {
				if (startWithDefault || inputMode != 3) {
					inputMode = 3;
				} else {
					inputMode = 1;
				}
			} else if (hasFlag(2)) {
				if (!startWithDefault) {
					if (++inputMode == modeCount) {
						inputMode = 1;
					}

					// Skip the capitalized and T9 modes
					while (inputMode == 0 || inputMode == t9ModeIndex) {
						inputMode++;

						if (inputMode == modeCount) {
							inputMode = 1;
						}
					}
				} else {
					inputMode = 1;
				}
			} else if (!startWithDefault) {
				if (++inputMode == modeCount) {
					inputMode = 0;
				}

				// Without flags 1, 2 or 65536 the cycle covers every mode and wraps to 0.
				while ((hasFlag(1) || hasFlag(2) || hasFlag(65536)) && (inputMode == 0 || inputMode == t9ModeIndex)) {
					inputMode++;

					if (inputMode == modeCount) {
						inputMode = 0;
					}
				}
			} else if (hasFlag(4194304)) {
				inputMode = 0;
				hashPressed = false;
			} else if (hasFlag(1) || hasFlag(65536) || hasFlag(2)) {
				inputMode = 1;
			} else {
				inputMode = 1;
			}
		} else {
			inputMode = 3;
		}

		modeSubState = -1;

		// Skip the native mode when the flags do not allow it
		if (inputMode == indexPredict
				&& (hasFlag(1) || hasFlag(2) || hasFlag(4) || hasFlag(8) || hasFlag(65536) || hasFlag(131072) || hasFlag(33554432))
				&& ++inputMode == modeCount) {
			inputMode = 0;
		}
	}

	/**
	 * Resets the key timer when the last key press is no longer recent or the
	 * numeric mode is active, and clears the pending key.
	 */
	protected boolean resetKeyTimer() {
		// Setting lastKeyTime to -1 makes the next isRecentKey false, so the next tap starts a new
		// character. In numeric mode this always happens, because digits never cycle.
		if (!isRecentKey(System.currentTimeMillis(), false) || (inputMode == 3)) {
			if (inputMode == 3) {
				System.currentTimeMillis();
			}

			lastKeyTime = -1L;
		}

		// No keys are pending
		keyPending = false;

		return true;
	}

	/**
	 * Handles the key event action.
	 * 
	 * @param keyCode
	 *            The key code to be processed
	 * @param shouldAdvance
	 *            Indicates whether or not the key was repeated
	 */
	protected boolean handleKeyEvent(int keyCode, boolean shouldAdvance) {
		boolean deleted = false;
		boolean result;
		boolean recentKeyPress = false;

		long eventTime = System.currentTimeMillis();
		// Cache the length of the text before the handler is executed
		int oldLength = caption.length();
		int lineStart = 0;
		int caretIndex;
		int originalCaret = caretIndex = caretInLine;

		// Clear the default text on the first key
		if (clearOnInput && (keyCode != -1) && (keyCode != -2) && (keyCode != -4)) {
			setFlag(65536, true);

			clearOnInput = false;
			setText2("");

			if (keyCode == -3 || keyCode == -7 || keyCode == -8) {
				return true;
			}
		}

		// Only -6 can pass this test. It returns false so the key goes back to the screen.
		if (type == 3 && keyCode != -8 && keyCode == -6) {
			return false;
		}

		keepLastCharVisible = false;

		if (type == 16) {
			// Absolute caret index within the text
			caretIndex = (lineStart = ((Integer) lineStarts.elementAt(lineIndex)).intValue()) + caretInLine;
		}

		// Counts as recent only when the last key was a digit key pressed less than 1000 ms ago.
		// In that case left and right only end the multi-tap cycle and do not move the caret.
		if (((lastKey - 48) >= 0) && ((lastKey - 48) < KEY_MAP.length) && isRecentKey(eventTime, false)) {
			recentKeyPress = true;
		}

		char[] chars;

		// If this is a character key
		if ((chars = getCharsForKey(keyCode - 48)) != null && !hasFlag(33554432)) {
			// With flag 524288 the first typed character replaces the whole text.
			if (hasFlag(524288)) {
				setFlag(524288, false);
				caretInLine = 0;
				caretPixelX = 3;
				caption.setLength(0);
			}

			int[] charIndex = null;

			// Numeric mode takes the character order from CHAR_TABLE row 2 and the other modes
			// from row 0. In the T9 mode the key goes to the native TextBox instead.
			if ((keyCode != 42) && (keyCode != 35)) {
				if (inputMode == 3) {
					charIndex = CHAR_TABLE[keyCode - 48][2];
				} else {
					if (inputMode == t9ModeIndex) {
						screen.onKey(keyCode);
						openTextBox();

						return true;
					}

					charIndex = CHAR_TABLE[keyCode - 48][0];
				}
			}

			// If this is not a multi-line textarea, leave out line breaks
			if (type != 16) {
				if (charIndex != null) {
					int linePosition = -1;

					for (int i = 0; i < charIndex.length; i++) {
						if (chars[charIndex[i]] == '\n') {
							linePosition = i;

							break;
						}
					}

					if (linePosition != -1) {
						int[] tmpIndex = charIndex;
						charIndex = new int[charIndex.length - 1];

						for (int i = 0; i < charIndex.length; i++) {
							if (i < linePosition) {
								charIndex[i] = tmpIndex[i];
							} else {
								charIndex[i] = tmpIndex[i + 1];
							}
						}
					}
				} else {
					int linePosition = -1;

					for (int i = 0; i < chars.length; i++) {
						if (chars[i] == '\n') {
							linePosition = i;

							break;
						}
					}

					if (linePosition != -1) {
						charIndex = new int[chars.length - 1];

						for (int i = 0; i < charIndex.length; i++) {
							if (i < linePosition) {
								charIndex[i] = i;
							} else {
								charIndex[i] = i + 1;
							}
						}
					}
				}
			}

			int charCount = (charIndex != null) ? charIndex.length : chars.length;
			result = true;

			// If the same key was pressed again, cycle through its characters
			if ((charCount > 1) && (lastKey == keyCode) && (shouldAdvance || isRecentKey(eventTime, false))) {
				// Remove the previously typed character
				if (type != 16) {
					deleteCharBefore();
				} else {
					if (caretIndex - 1 >= 0) {
						caption.deleteCharAt(caretIndex - 1);
					}

					moveCaret(-3, false);

					caretIndex = lineStart + caretInLine;
				}

				if (shouldAdvance) {
					multiTapIndex = 0;

					if ((keyCode != 42) && (keyCode != 35)) {
						charCount = (charIndex = CHAR_TABLE[keyCode - 48][2]).length;
					}
				} else {
					multiTapIndex++;

					// The index wraps after the last character; with three characters the taps
					// give 0, 1, 2, 0.
					if (charCount == multiTapIndex) {
						multiTapIndex = 0;
					}
				}
			} else {
				multiTapIndex = 0;

				// In mode 0 the first character keeps capitals (cycleCount 1). The next different
				// key, or a pause, switches to lower case through updateMode(false), so only one
				// capital is typed. The characters are fetched again because their case depends on
				// inputMode.
				if (inputMode == 0) {
					if (cycleCount > 0) {
						if ((lastKey != keyCode) || !isRecentKey(eventTime, hasFlag(589824))) {
							cycleCount = 0;
							updateMode(false);
							chars = getCharsForKey(keyCode - 48);
						}
					} else {
						cycleCount++;

						updateMode(true);
						chars = getCharsForKey(keyCode - 48);
					}
				} else if (modeSubState == 0 && !hasFlag(589824) && (caption.length() > 0) && (caretInLine > 0)
						&& (".!?\u00bf\u00a1".indexOf(caption.charAt(caretInLine - 1)) > -1)) {
					// Capitalize after the end of a sentence
					cycleCount++;

					updateMode(true);
					chars = getCharsForKey(keyCode - 48);
				}
			}

			// This check comes after the previous character was removed, so cycling still works
			// when the text is at maxLength.
			if (caption.length() >= maxLength || charCount < 1) {
				return true;
			}

			if (type == 16) {
				char currentCharacter = ((charIndex != null) ? chars[charIndex[multiTapIndex]] : chars[multiTapIndex]);

				if (caption.length() < maxLength) {
					if (caretIndex >= caption.length()) {
						caption.append(currentCharacter);
					} else {
						caption.insert(caretIndex, currentCharacter);
					}
				}

				// Format the text for rendering
				wrapText(lineIndex);

				moveCaret(-4, true);
			} else {
				insertChar((charIndex != null) ? chars[charIndex[multiTapIndex]] : chars[multiTapIndex]);
			}

			// Disable the caret animation
			caretVisible = false;
			keyPending = true;
		} else if (type != 2 && type != 3 && type != 4) {
			// Multi-line text area
			result = true;
			multiTapIndex = 0;

			switch (keyCode) {
			case -8:
			case -7:
				if (caretIndex - 1 >= 0) {
					caption.deleteCharAt(caretIndex - 1);

					deleted = true;
				}

				if (caretIndex == 1 && caption.length() == 1 && caption.charAt(0) == '\n') {
					caption.deleteCharAt(0);

					deleted = true;
				}

				if (deleted) {
					moveCaret(-3, false);
					wrapText(lineIndex);

					if (scrollRow > lineIndex) {
						scrollRow = lineIndex;
					}
				}

				// A held key reports the event as handled even when nothing was deleted, so the
				// repeat goes on.
				if (shouldAdvance) {
					result = true;
				} else {
					result = deleted;
				}

				caretVisible = true;
				break;

			case -4:
				if (recentKeyPress) {
					multiTapIndex = 0;
				} else {
					moveCaret(-4, false);
				}

				caretVisible = true;
				break;

			case -3:
				if (recentKeyPress) {
					multiTapIndex = 0;
				} else {
					moveCaret(-3, false);
				}

				caretVisible = true;
				break;

			// Returns false on the last row so the screen can handle the key.
			case -2: {
				lineIndex++;

				if (lineIndex >= lineStarts.size()) {
					lineIndex--;
					result = false;
					break;
				}

				if (lineIndex >= (scrollRow + visibleRows)) {
					scrollRow++;
				}

				caretVisible = true;

				int nextStart;

				if (lineIndex < (lineStarts.size() - 1)) {
					nextStart = ((Integer) lineStarts.elementAt(lineIndex + 1)).intValue();
				} else {
					int lastStart = ((Integer) lineStarts.elementAt(lineIndex)).intValue();
					nextStart = caption.toString().substring(lastStart).length();
				}

				int start = ((Integer) lineStarts.elementAt(lineIndex)).intValue();

				caretInLine = nextStart - ((caretIndex > nextStart) ? start : 0);

				if (lineIndex == (lineStarts.size() - 1)) {
					caretInLine = nextStart;
					break;
				}

				if (caretInLine > nextStart - start) {
					caretInLine = nextStart - ((Integer) lineStarts.elementAt(lineIndex)).intValue();
				}
				break;
			}

			// Returns false on the first row so the screen can handle the key.
			case -1: {
				lineIndex--;

				if (lineIndex < 0) {
					lineIndex++;
					result = false;
					break;
				}

				if (scrollRow > lineIndex) {
					scrollRow = lineIndex;
				}

				caretVisible = true;

				// lineIndex was just decremented from a valid row, so lineIndex + 1 always exists.
				int lineEnd = ((Integer) lineStarts.elementAt(lineIndex + 1)).intValue() - 1;

				// Place the caret at the end of the previous line
				if (caretIndex > lineEnd) {
					caretInLine = lineEnd - ((Integer) lineStarts.elementAt(lineIndex)).intValue() + 1;
				}
				break;
			}

			// hashPressed keeps wrapText and deletion from resetting the chosen mode.
			case 35:
				hashPressed = true;

				// Determine the next input mode
				cycleInputMode(false);
				break;

			case 42:
				screen.onKey(keyCode);
				openTextBox();
				break;

			default:
				// No valid key has been pressed
				result = false;
				break;
			}

			// Skip carriage returns
			if (caretInLine > 0) {
				int start = ((Integer) lineStarts.elementAt(lineIndex)).intValue();

				if (caption.charAt(start + caretInLine - 1) == '\n') {
					caretInLine--;
				}
			} else {
				caretInLine = 0;
			}

			if (result) {
				resetDeadline();
			}
		} else {
			// Single line text field
			result = true;
			multiTapIndex = 0;

			switch (keyCode) {
			case -8:
			case -7:
				caretVisible = true;

				// If there is text and the text may be modified
				if ((caption.length() > 0) && !hasFlag(33554432)) {
					if (hasFlag(524288)) {
						setFlag(524288, false);

						caretInLine = 0;
						caretPixelX = 3;
						caption.setLength(0);

						deleted = true;
					} else {
						deleted = deleteCharBefore();

						caretVisible = false;
					}
				}

				if ((caption.length() <= 0) && !hashPressed && !hasFlag(524288)) {
					cycleInputMode(true);
				}

				if (shouldAdvance) {
					result = true;
					break;
				}

				result = deleted;
				break;

			case -4:
				if (caption != null && caption.length() > 0) {
					if (recentKeyPress) {
						multiTapIndex = 0;
					} else if (StringUtils.isNotEmpty(label) && (caretInLine >= caption.length())) {
						if (0 > maxWidth) {
							scrollX += labelFont.charWidth(label.charAt(0));
						} else {
							scrollX = 0;
							moveCaretRight();
						}
					} else {
						moveCaretRight();
					}

					caretVisible = true;
					keepLastCharVisible = hasFlag(65536);

					resetDeadline();
					break;
				}

				result = false;
				break;

			case -3:
				if (caption != null && caption.length() > 0) {
					if (recentKeyPress) {
						multiTapIndex = 0;
					} else if (StringUtils.isNotEmpty(label) && (scrollX > 0) && (caretPixelX < (scrollX + 6))) {
						scrollX -= labelFont.charWidth(label.charAt(0));

						if (scrollX < 0) {
							scrollX = 0;
						}
					} else {
						moveCaretLeft();
					}

					caretVisible = true;
					keepLastCharVisible = hasFlag(65536);

					resetDeadline();
					break;
				}

				result = false;
				break;

			case 35:
				hashPressed = true;

				// Determine the next input mode
				cycleInputMode(false);
				break;

			case 42:
				if (!hasFlag(33554432)) {
					screen.onKey(keyCode);
					openTextBox();
				}
				break;

			default:
				// No valid key has been pressed
				result = false;
				break;
			}
		}

		// Keys -5, -6 and -7 leave the key and edit times unchanged, so they do not restart the
		// 1000 ms window.
		if (keyCode != -7 && keyCode != -6 && keyCode != -5) {
			lastKeyTime = eventTime;
			lastEditTime = eventTime;
		}

		// lastKey is always updated, so any other key in between ends a multi-tap cycle.
		lastKey = keyCode;

		// Notify the parent when the text became empty or non-empty, or the
		// caret moved to or away from the start
		if (((oldLength == 0 && caption.length() > 0) || (oldLength > 0 && caption.length() == 0)
				|| (caretInLine == 0 && originalCaret > 0) || (originalCaret == 0 && caretInLine > 0)) && screen != null) {
			screen.notifyItemEvent(this, 4);
		}

		requestRepaint();

		return result;
	}

	private int getCaretIndex() {
		int retVal = 0;

		// A missing row gives -1, so openTextBox leaves the caret where the TextBox puts it.
		try {
			if (type == 16) {
				retVal = ((Integer) lineStarts.elementAt(lineIndex)).intValue() + caretInLine;
			} else if (type == 2) {
				retVal = caretInLine;
			}
		} catch (Exception e) {
			// Set the caret number to an invalid value
			retVal = -1;
		}

		return retVal;
	}

	/**
	 * Moves the caret of a multi-line text area by one character.
	 * 
	 * @param keyCode
	 *            -3 to move left, otherwise right
	 * @param checkArea
	 *            Whether to skip past the first character of the next line
	 *            when wrapping
	 */
	private void moveCaret(int keyCode, boolean checkArea) {
		// Check for invalid line number
		if (lineIndex >= lineStarts.size()) {
			lineIndex = lineStarts.size() - 1;
			String lineText = caption.toString();
			caretInLine = lineText.substring(((Integer) lineStarts.elementAt(lineIndex)).intValue()).length();

			return;
		}

		// Store the start location of the line
		int value = ((Integer) lineStarts.elementAt(lineIndex)).intValue();

		if (keyCode == -3) {
			caretInLine--;

			// If the caret is beyond the beginning of the line
			if (caretInLine < 0) {
				lineIndex--;

				// If the caret is beyond the beginning of the contents
				if (lineIndex < 0) {
					lineIndex = 0;
					caretInLine = 0;
					scrollRow = 0;

					return;
				}

				// Shift the caret to the end of the previous row
				int previousStart = ((Integer) lineStarts.elementAt(lineIndex)).intValue();

				caretInLine = (((Integer) lineStarts.elementAt(lineIndex + 1)).intValue() - previousStart) - 1;

				if (caretInLine < 0) {
					caretInLine = 0;
				} else if ((previousStart + caretInLine) > caption.length()) {
					caretInLine = caption.length() - previousStart;
				}

				// Scrolls so the row above the caret row stays visible when possible.
				if (scrollRow >= lineIndex) {
					scrollRow = lineIndex - 1;
				}

				if (scrollRow < 0) {
					scrollRow = 0;
				}

				return;
			}
		} else {
			caretInLine++;

			if ((lineIndex + 1) < lineStarts.size()) {
				int lineEnd = ((Integer) lineStarts.elementAt(lineIndex + 1)).intValue() - 1;

				// If the end of the line was reached, move to the next row
				if (value + caretInLine > lineEnd) {
					caretInLine = 0;

					lineIndex++;

					if (checkArea && caption.length() > (lineEnd + 1)) {
						caretInLine++;
					}
				}
			} else {
				String lineText = caption.toString().substring(((Integer) lineStarts.elementAt(lineIndex)).intValue());

				// If the caret is beyond the text
				if (caretInLine > lineText.length()) {
					caretInLine = lineText.length();
				}
			}

			// If the caret is beyond the visible area
			if (lineIndex >= (scrollRow + visibleRows)) {
				scrollRow++;
			}
		}
	}

	/**
	 * Draws the label of the current input mode.
	 * 
	 * @param g
	 *            The display graphics object.
	 * @param hintX
	 *            The X coordinate of the label.
	 * @param hintY
	 *            The Y coordinate of the label.
	 */
	protected void paintHint(Graphics g, int hintX, int hintY) {
		char[] chars = multiTapChars[inputMode];

		g.drawChars(chars, 0, chars.length, hintX + 3, hintY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the text of a single line with the caret.
	 */
	protected void paintText(Graphics g, int top, int clipWidth, boolean hasFocus, int caretXAdvance, int caretIndex) {
		int textY = top + 2;

		if (caption != null) {
			String text;

			// If password mode is set
			if (hasFlag(65536) && caption.length() > 0) {
				StringBuffer maskedText = new StringBuffer(caption.length());

				// Mask all but the last character
				for (int i = 0; i < caption.length() - 1; i++) {
					maskedText.append('*');
				}

				// Reveal the last character shortly after it was typed
				if (hasFocus && (!caretVisible || keepLastCharVisible) && isRecentKey(System.currentTimeMillis(), false)) {
					maskedText.append(caption.charAt(caption.length() - 1));
				} else {
					maskedText.append('*');
				}

				text = maskedText.toString();

				// The caret position is measured on the masked string, because '*' is not as wide
				// as the real characters.
				caretXAdvance = 3 + AppUtils.stringWidth(labelFont, text.substring(0, caretIndex));
			} else {
				text = caption.toString();
			}

			// Keep only the line holding the caret
			int lineBreak;

			// Only the line holding the caret is drawn, and caretIndex is rebased onto it. For
			// example, "ab\ncd" with caret 4 draws "cd" with caret 1.
			if ((lineBreak = text.indexOf('\n')) > -1) {
				if (caretIndex >= lineBreak) {
					while (caretIndex > lineBreak) {
						text = text.substring(lineBreak + 1);
						caretIndex -= lineBreak + 1;

						if ((lineBreak = text.indexOf('\n')) == -1) {
							break;
						}
					}

					if (lineBreak > -1) {
						text = text.substring(0, lineBreak);
					}

					caretXAdvance = 3 + AppUtils.stringWidth(labelFont, text.substring(0, caretIndex));
				} else {
					caretXAdvance = 3 + AppUtils.stringWidth(labelFont, text.substring(0, caretIndex));
					text = text.substring(0, lineBreak);
				}
			}

			int mask = 0;

			// If the caret lies beyond the visible width, scroll the text
			if (caretXAdvance > clipWidth) {
				mask = caretXAdvance - clipWidth;
			}

			int lineHeight = labelFont.getHeight();
			int lineStart = 0;

			// Draw the text before the caret
			if ((caretIndex - 1) >= 0 && text.length() > 0) {
				// With more than 255 characters before the caret, drawing starts at index 127, and
				// caretXAdvance and mask are measured from there.
				if (caretIndex > 255) {
					lineStart = 127;
					mask = (caretXAdvance = 3 + AppUtils.stringWidth(labelFont, text.substring(127, caretIndex))) - clipWidth;
				}

				String dispText = text.substring(lineStart, caretIndex);
				int x = 3 - mask;
				int y = textY + 2;

				paintSelection(g, x, y, AppUtils.stringWidth(labelFont, dispText), lineHeight);
				g.drawString(dispText, x, y, Graphics.TOP | Graphics.LEFT);
			}

			// Draw at most 127 characters after the caret
			if ((caretIndex + 1) <= text.length()) {
				int end = text.length();

				// At most 127 characters after the caret are drawn.
				if (caretIndex + 127 < end) {
					end = caretIndex + 127;
				}

				String dispText = text.substring(caretIndex, end);
				int x = caretXAdvance;
				int y = textY + 2;

				paintSelection(g, x, y, AppUtils.stringWidth(labelFont, dispText), lineHeight);
				g.drawString(dispText, x, y, Graphics.TOP | Graphics.LEFT);
			}

			// Highlight the character just typed
			if (isRecentKey(System.currentTimeMillis(), false) && hasFocus && !hasFlag(524288)) {
				g.setColor(ItemScreen.highlightColor);
			}

			// Draws the character before the caret again, in the highlight color when it was just
			// typed.
			if ((caretIndex - 1) < text.length() && (caretIndex - 1) >= 0 && !hasFlag(268435456)) {
				int x = 3 + AppUtils.stringWidth(labelFont, text.substring(lineStart, caretIndex - 1));

				g.drawChar(text.charAt(caretIndex - 1), x - mask, textY + 2, Graphics.TOP | Graphics.LEFT);
			}

			// Reset the foreground color
			g.setColor(ItemScreen.borderColor);
		}

		// Draw the caret
		if (this.visible && hasFocus && caretVisible && !hasFlag(33554432) && !hasFlag(268435456)) {
			int y = textY + 2;
			// The caret is clamped to the clip width, matching the text scrolled by mask.
			int x = (caretXAdvance > clipWidth) ? clipWidth : caretXAdvance;

			g.drawLine(x, y, x, y + labelFont.getHeight());
		}
	}

	/**
	 * Paints the title, the input mode indicator, the frame, the icons and the
	 * text.
	 */
	private void paintBackground(Graphics g, boolean activeKey) {
		if (StringUtils.isNotEmpty(title)) {
			g.setColor(ItemScreen.borderColor);
			g.setFont(font);

			// In RTL layouts the title goes on the left, otherwise on the right.
			if (ItemScreen.isRtlLayout()) {
				g.drawString(title, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(title, bounds.width - 1, 0, Graphics.TOP | Graphics.RIGHT);
			}
		}

		g.setFont(labelFont);

		// Draw the input mode indicator
		if (this.visible && activeKey && !hasFlag(33554432)) {
			g.setFont(labelFont);
			g.setColor(ItemScreen.cursorColor);

			// The border is 2 px thick while visible. Focus draws two nested rectangles.
			int spanFlags = this.visible ? 2 : 0;
			int x = 0;

			if (ItemScreen.isRtlLayout()) {
				x = bounds.width - sizeMetrics.width - spanFlags;
			}

			// The mode indicator sits at the bottom of the header band.
			int y = getContentHeight() - getLineHeight() + 1;

			g.fillRoundRect(x, y, sizeMetrics.width, sizeMetrics.height, 4, 4);

			g.setColor(ItemScreen.focusBorderColor);
			paintHint(g, x, y);
		}

		// Draw the frame of the input area
		int spanFlags = this.visible ? 2 : 0;
		g.setFont(labelFont);

		int y = getContentHeight();
		int width = bounds.width - spanFlags - (spanFlags - 1);
		int height = bounds.height - y;

		g.setColor(ItemScreen.backgroundColor);
		g.fillRoundRect(spanFlags - 1, y, width, height - spanFlags, 4, 4);

		if (this.visible && activeKey) {
			g.setColor(ItemScreen.focusBorderColor);

			for (int i = 0; i < spanFlags; i++) {
				g.drawRoundRect(i, y + i, bounds.width - 1 - i * 2, height - 1 - i * 2, 4, 4);
			}
		} else {
			g.setColor(ItemScreen.borderColor);
			g.drawRoundRect(spanFlags - 1, y, width, height - spanFlags, 4, 4);
		}

		// Draw the icons next to the title
		if (imageIds != null) {
			for (int i = 0; i < imageIds.length; i++) {
				Image image;
				if ((image = IconCache.getIcon(imageIds[i])) != null) {
					int offset = 0;

					if (StringUtils.isNotEmpty(title)) {
						if (ItemScreen.isRtlLayout()) {
							offset = font.stringWidth(title) + 2;
						} else {
							offset = bounds.width - font.stringWidth(title) - 2;
						}
					}

					g.drawImage(image, offset, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		if (hasFlag(33554432)) {
			g.setColor(ItemScreen.activeColor);
		} else {
			g.setColor(ItemScreen.cursorColor);
		}

		int parentX = this.visible ? 2 : 0;
		width = bounds.width - parentX * 2 - 6;

		paintText(g, getContentHeight(), width, activeKey, caretPixelX, caretInLine);
	}

	private int getLineHeight() {
		return labelFont.getHeight() + 1;
	}

	public final int getContentHeight() {
		// Get the icon and title height
		int iconHeight = 0;

		if (imageIds != null) {
			for (int i = 0; i < imageIds.length; i++) {
				Image image;
				if ((image = IconCache.getIcon(imageIds[i])) != null) {
					iconHeight = Math.max(iconHeight, image.getHeight());
				}
			}
		}

		int maxHeight = Math.max(0, iconHeight);
		int textHeight = 0;

		if (StringUtils.isNotEmpty(title)) {
			textHeight = font.getHeight() + 2;
		}

		// The header is at least one text line plus 1 px high, and as tall as the title plus 2 px
		// or the tallest icon. The input frame starts below it.
		return Math.max(Math.max(maxHeight, textHeight), getLineHeight());
	}

	private void updateMode(boolean cycleLimit) {
		// The T9 and numeric modes are never changed automatically
		if (inputMode != t9ModeIndex && inputMode != 3) {
			// cycleLimit true switches to mode 0 unless flag 2 is set. false switches to mode 1
			// and notes in modeSubState whether mode 0 was left.
			if (cycleLimit) {
				if (hasFlag(2)) {
					return;
				}

				// Switch to the capitalized mode
				inputMode = 0;
				modeSubState = -1;
				return;
			}

			if (inputMode == 0) {
				modeSubState = 0;
			} else {
				modeSubState = -1;
			}

			// Switch to the lower case mode
			inputMode = 1;

			hashPressed = false;
		}
	}

	/**
	 * Tests whether all bits of a flag are set.
	 * 
	 * @param flag
	 * @return
	 */
	private boolean hasFlag(int flag) {
		// All bits must be set. hasFlag(589824) is true only when both 524288 and 65536 are set.
		if ((stateFlags & flag) == flag) {
			return true;
		} else {
			return false;
		}
	}

	public void setFlag(int bitRemoveIN, boolean setFlag) {
		if (setFlag) {
			stateFlags |= bitRemoveIN;
		} else if (hasFlag(bitRemoveIN)) {
			// The bits are subtracted only when all of them are set, so no other bit is touched.
			stateFlags -= bitRemoveIN;
		}

		// Clearing 524288 restarts the edit time.
		if ((bitRemoveIN == 524288) && !setFlag) {
			lastEditTime = System.currentTimeMillis();
		}
	}

	/**
	 * Sets the label shown beside the text.
	 * 
	 * @param key
	 */
	public void createSubItemsItem(String key) {
		this.label = key;
	}

	/**
	 * Returns the label shown beside the text.
	 */
	public String getLabel2() {
		return label;
	}

	/**
	 * Gets the array of characters mapped to the desired key.
	 * 
	 * @param key
	 *            The key offset from '0'.
	 * @return The character list used for this key.
	 */
	private char[] getCharsForKey(int key) {
		char[] result = null;

		if ((key >= 0) && (key < KEY_MAP.length)) {
			// Every mode except 1 gets an upper-case copy, so KEY_MAP is never changed. Digits are
			// not affected by toUpperCase.
			if (inputMode == 1) {
				// Lower case mode
				result = KEY_MAP[key];
			} else {
				result = KEY_MAP[key];

				if ((result != null) && (result.length != 0)) {
					char[] tmpArray = new char[result.length];

					for (int i = 0; i < tmpArray.length; i++) {
						tmpArray[i] = Character.toUpperCase(result[i]);
					}

					result = tmpArray;
				} else {
					result = null;
				}
			}
		} else if (key + 48 == 42) {
			result = SYMBOL_KEYS;
		} else if (key + 48 == 35) {
			result = KEY_SYMBOLS;
		}

		return result;
	}

	/**
	 * Returns a flag indicating if a key was pressed within the key time
	 * delay.
	 * 
	 * @param eventTime
	 *            The time to check
	 * @param readOnly
	 *            Whether the longer delay is used
	 * @return True if the key press is recent
	 */
	private boolean isRecentKey(long eventTime, boolean readOnly) {
		int timeDelay = 1000;

		if (readOnly) {
			timeDelay = 3000;
		}

		// A lastKeyTime of -1 is always more than 3000 ms in the past, so it is never recent.
		if ((eventTime - lastKeyTime) < timeDelay) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the height of a single-line item.
	 * 
	 * @return The height.
	 */
	protected final int getBodyHeight() {
		int flags, offset, size;
		flags = 4;
		offset = 4;
		size = getContentHeight();

		return size + ((flags) + labelFont.getHeight() + offset);
	}

	/**
	 * Fills the background behind text while the native mode is active.
	 */
	private void paintSelection(Graphics g, int x, int y, int width, int height) {
		if (hasFlag(268435456)) {
			g.setColor(ItemScreen.borderColor);
			g.fillRect(x, y, width + 12, height);

			g.setColor(ItemScreen.separatorColor);
		}
	}

	/**
	 * Switches to the native input mode when the text holds characters beyond
	 * Latin Extended-B, and back otherwise.
	 */
	private void updateSymbolState() {
		boolean isApplicable = this.type == 2 || this.type == 3 || this.type == 4 || this.type == 16;

		if (!isApplicable) {
			return;
		}

		if (iconImage == null) {
			try {
				this.iconImage = IconCache.getIcon(1124352);
			} catch (Exception p) {
			}
		}

		boolean symbolHas = false;
		String stringText = getText();

		if (StringUtils.isNotEmpty(stringText)) {
			char[] characters = stringText.toCharArray();

			for (int i = 0; i < characters.length; i++) {
				if (characters[i] > '\u024f') {
					symbolHas = true;
				}
			}
		}

		if (symbolHas) {
			if (indexPredict > -1) {
				inputMode = indexPredict;
				setFlag(268435456, true);
				return;
			}
		} else if (inputMode == indexPredict) {
			setFlag(268435456, false);
			cycleInputMode(true);
		}
	}

	/**
	 * Sets the IDs of the icons drawn next to the title; IDs that are not
	 * positive are ignored.
	 * 
	 * @param actionIds
	 *            The icon IDs.
	 */
	public final void setImageIds(int[] actionIds) {
		int filteredAction = 0;

		// The IDs are counted first so the stored array has exactly the positive IDs.
		for (int i = 0; i < actionIds.length; i++) {
			if (actionIds[i] > 0) {
				filteredAction++;
			}
		}

		boolean initializing = imageIds == null;

		if (filteredAction > 0) {
			int index = 0;

			this.imageIds = new int[filteredAction];

			for (int i = 0; i < actionIds.length; i++) {
				if (actionIds[i] > 0) {
					this.imageIds[index++] = actionIds[i];
				}
			}
		} else {
			this.imageIds = null;
		}

		// Re-layout when icons were added or removed
		if (initializing != (this.imageIds == null)) {
			screen.relayout();
			return;
		}

		requestRepaint();
	}

	/**
	 * Returns the value for this Control field.
	 * 
	 * @return String The value of this Control field.
	 */
	public String getText() {
		// While clearOnInput is set, the initial text counts as empty.
		if (clearOnInput) {
			return "";
		}

		return super.getText();
	}

	public Size computeSize() {
		int width = AppUtils.stringWidth(font, title);
		int height = 0;

		switch (type) {
		case 2:
		case 3:
			height = getBodyHeight();
			break;
		case 16:
			// For example, 2 visible rows, a 16 px title font and a 14 px label font give 4 + 16 +
			// 32 + 12 = 60.
			height = 4 + font.getHeight() + (labelFont.getHeight() + 2) * visibleRows + 4 + 4;
			break;
		default:
			break;
		}

		return new Size(width, height);
	}

	/**
	 * Lays out the item and calculates the width available for the text.
	 * 
	 * @param clip
	 *            The clip region for this item.
	 */
	public void setBounds(Rect clip) {
		super.setBounds(clip);

		int t = (title != null ? 2 : 3);

		// The width left for the text is the clip width minus 1, and minus 4 with a title or 6
		// without one.
		maxWidth = clip.width - 1 - (t * 2);
	}

	public Size getInsets() {
		return new Size(7, 0);
	}

	public void onKeyIgnored(int key) {
	}

	public void onVisibilityChanged(boolean visible) {
	}

	protected final boolean isMovable() {
		// The item can move only without a title and icons.
		if (!StringUtils.isNotEmpty(title) && (imageIds == null)) {
			return true;
		}
		return false;
	}

	protected final Point newOffset() {
		int adjustOffset = this.visible ? 2 : 0;

		return new Point(0, getContentHeight() - adjustOffset);
	}

}
