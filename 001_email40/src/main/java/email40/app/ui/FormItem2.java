/*
 * Implements one form item whose sizing, layout, painting and key handling all switch on the
 * integer type that a static factory sets: image or frame animation (6), command button (7),
 * progress bar (8), multi-column choice row (9), spacers (18, 22), filled box (20), wrapped lines
 * (23) and icon button (24). For choice rows, setBounds must run before painting, because it
 * builds the fitted labels that paint reads. Static helpers wrap text into TextItem objects by
 * paragraph, word and pixel width, and chain together the parts of one link. init merges the
 * shared key tables, and the cache-key methods describe choice-row rendering when caching is on.
 */
package email40.app.ui;

import email40.app.account2.AppUtils;
import email40.app.account3.MailStore;
import email40.app.config.ClientConfig;
import email40.app.html.BaseController;
import email40.app.icons.IconCache;
import email40.app.util.StringUtils;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * commandAction, the CommandListener callback, does not look at the command. It hands control back
 * to the active controller, with this item's screen as data.
 */
public class FormItem2 extends FormItem implements CommandListener {

	public static boolean debugMode = false;

	/**
	 * This is the per-item half of the caching switch; isCacheable also needs the global useCache
	 * setting. Only createChoiceItemWithKeys sets it.
	 */
	private boolean cacheable = false;
	/** the button background image id, -1 for the default background */
	private int iconId = -1;

	/** the item title */
	protected String title;
	/** the caption */
	protected StringBuffer caption;

	/** the image id in the resource file*/
	private int imageId = NO_ID;

	/** the image */
	private Image image = null;

	/** the image name */
	private String imageName = null;

	/** the alternate image id, used when the item is highlighted */
	private int altImageId = NO_ID;

	/** the font to use for text items */
	protected Font font = ItemScreen.baseFont;

	/** the label font */
	protected Font labelFont = ItemScreen.baseFont;

	/** array of internal captions */
	private StringBuffer[] choiceTexts;

	/** array of captions fitted to the layout width */
	private StringBuffer[] choiceLabels;

	/** array of choice width percentages */
	private int[] choiceWeights;

	/** array of choice icon ids */
	private int[] choiceIconIds = null;

	/** array of choice types */
	private int[] choiceTypes = null;

	/** the selected item index */
	private int selectedIndex = 0;

	/** the normal color */
	private int normalColor = -1;

	/** the selection color */
	private int focusColor = -1;

	/** the justification constants */
	private int alignFlags = Graphics.LEFT;

	/** the choice item font */
	private Font choiceFont = ItemScreen.plainFont;

	/** the secondary information font */
	private Font detailFont = ItemScreen.plainFont;

	/** the text color of icon buttons */
	private int highlightColor = ItemScreen.itemColor;

	/** text layout padding */
	private int textPadding = 0;

	private short flags = 0;

	/** key chars for text input */
	protected static final char[][] KEY_MAP = {
		{'m', '0'}, {'r', '1'}, {'t', '2'}, {'y', '3', 'z'}, {'f', '4'}, {'g', '5'}, {'h', '6'}, {'v', '7'}, {'b', '8'}, {'n', '9'}
	};

	/** symbol keys */
	protected static char[] SYMBOL_KEYS = {
		'u', '*'
	};

	/** key digits */
	protected static char[] KEY_SYMBOLS = {
		'j', '#'
	};

	/** the character index sets of each key */
	protected static final int[][][] CHAR_TABLE = {
		{null, {0, 1}, {1}},
		{null, {0, 1}, {1}},
		{null, {0, 1}, {1}},
		{null, {0, 1}, {1}},
		{null, {0, 1}, {1}},
		{null, {0, 1}, {1}},
		{null, {0, 1}, {1}},
		{null, {0, 1}, {1}},
		{null, {0, 1}, {1}},
		{null, {0, 1}, {1}}
	};

	/** symbol characters */
	private static char[] SYMBOL_CHARS = {
		'.', ',', '\'', '?', '!', '"', '-', '(', ')', '@', '/', ':', '_', ';', '+', '&', '%', '*', '=',
		'<', '>', '\u00a3', '\u20ac', '$', '\u00a5', '\u00a4', '[', ']', '{', '}', '\\', '~', '^', '\u00a1',
		'\u00bf', '\u00a7', '#', '|'
	};

	/** the index sets of the symbol characters */
	private static int[][] SYMBOL_SETS = {null, {0, 4, 6, 7, 8}, new int[0]};

	/** characters of the numeric key set */
	private static char[] KEYS = {
		'!', '@', '#', '$', '%', '^', '&', '*', '-', '_', '+', '=', '[', ']', '{', '}', '|', '\\', ':',
		'\'', ',', '.', '?', '/', '`', '~', '"', '<', '>', '(', ')', ';', ' '
	};

	/** the index sets of the numeric key set */
	private static int[][] NUM_SETS = {null, {1, 8, 9, 18, 21}, new int[0]};

	/** characters merged into the symbol characters */
	private static char[] ALT_CHARS = {
		'!', '@', '#', '$', '%', '^', '&', '*', '-', '_', '+', '=', '[', ']', '{', '}', '|', '\\', ':',
		'\'', ',', '.', '?', '/', '`', '~', '"', '<', '>', '(', ')', ';', ' '
	};

	/** the index sets of the merged characters */
	private static int[][] ALT_SETS = {null, {1, 8, 9, 18, 21}, new int[0]};

	/** the caption alignment */
	private int alignment = Graphics.LEFT;

	/** the layout flags to use for image or icon items */
	private int layoutFlags = Graphics.HCENTER;

	/** the image x offset */
	private int indent = 0;

	private int offset = 0;

	/** the image name/key */
	private String imageKey;

	/** the number of frames in the image */
	private int frameCount = 1;

	/** the first frame to display */
	private int frameStart = 0;

	/** the number of frames skipped at the end */
	private int frameEnd = 0;

	/** the visible frame index */
	private int frameIndex = 0;

	private boolean active = false;

	/** the listener for command action events */
	FormListener commandHandler;

	/** the associated command, if the item shows a command button */
	Command command;

	/**
	 * Computed once when the class loads, as 60 percent of the base font height in integer math,
	 * so a 20-pixel font gives a 12-pixel bar. Both paintProgress and the type 8 size use it.
	 */
	private static int barHeight = ItemScreen.baseFont.getHeight() * 60 / 100;
	/** the current progress, between 0 and 100 */
	private short progress = 0;

	private boolean pending = false;

	/** text for the first progress line */
	private String line1;
	/** text for the second progress line */
	private String line2;

	/** text for the third progress line */
	private String line3;

	private boolean hidden = false;

	private boolean wrapped = false;

	/** 
	 * The lines of text when in "text" mode.
	 */
	private String[] lines = null;

	/** enables scrolling of the first choice text while focused */
	private boolean editable = false;

	/** x scroll offset */
	private int scrollOffset = 0;

	/** scroll state */
	private boolean scrolling = false;

	/** scroll step */
	private int scrollStep = 1;

	/** scroll position */
	private int scrollPos = 0;

	/** indicates that the item is pressed */
	private boolean pressed = false;

	/** the bold states of the texts */
	private boolean[] choiceStates = null;

	/**
	 * Shared by every instance. setFocused resets it to 0 whenever an animation wraps back to its
	 * first frame.
	 */
	private static int frameTick;

	/** 
	 * Indicates whether the choice item has additional info lines.
	 */
	private boolean hasSubItems = false;

	/**
	 * Indicates whether the additional info lines are always displayed.
	 */
	private boolean subItemsHidden = false;

	/** the additional info lines */
	private String[] subItems = null;

	/** available width for wrapped sub items */
	private int subItemsWidth = -1;

	/** wrapped sub-items */
	private String[] wrappedSubItems = null;

	/** the size of a filled box item */
	private Size size = null;

	/** the size of a spacer item */
	private Size fixedSize;

	/**
	 * Marks the absence of a resource image, and differs from -1. The image branches test imageId
	 * >= 0, so both values count as no id there, while the command button paint and size test
	 * imageId != NO_ID.
	 */
	public static int NO_ID = -2;

	/**
	 * Creates a new form item owned by the specified screen.
	 */
	protected FormItem2(ItemScreen parent) {
		super();
		// Stored in the base class. setProgress, setLines, showSubItems and the select handlers
		// reach the screen through it.
		super.screen = parent;
	}

	/**
	 * Sets the owner/parent screen.
	 */
	public void setParent(ItemScreen parent) {
		// Replaces the owner, so later relayout and item-event calls go to the new screen.
		super.screen = parent;
	}

	/**
	 * Prepares the linked character maps.
	 */
	public static final void init() {
		// handle symbol-specific map
		Object[] ret = mergeKeySets(SYMBOL_CHARS, SYMBOL_SETS, ALT_CHARS, ALT_SETS);
		// The symbol characters gain every ALT_CHARS entry they lack, with the ALT_SETS indexes
		// renumbered to the new positions. Duplicates are skipped, so a second call to init finds
		// nothing new and leaves every table as it is.
		SYMBOL_CHARS = (char[]) ret[0];
		SYMBOL_SETS = (int[][]) ret[1];
		// handle numeric key set
		ret = mergeKeySets(KEY_MAP[1], CHAR_TABLE[1], KEYS, NUM_SETS);
		// Key 1 gets the KEYS characters it lacks. CHAR_TABLE[1] has the same three set slots as
		// NUM_SETS, which the merge requires.
		KEY_MAP[1] = (char[]) ret[0];
		CHAR_TABLE[1] = (int[][]) ret[1];
		// handle symbol key set in number mode
		ret = mergeKeySets(KEY_MAP[1], CHAR_TABLE[1], SYMBOL_CHARS, SYMBOL_SETS);
		// Must follow the first merge, because it appends the already enlarged symbol table. Key 1
		// ends up with its own characters, then the new KEYS characters, then any symbol
		// characters still missing, in that index order.
		KEY_MAP[1] = (char[]) ret[0];
		CHAR_TABLE[1] = (int[][]) ret[1];
	}

	/** Merges two character sequence data sets */
	private static final Object[] mergeKeySets(char[] chars1, int[][] sets1, char[] chars2, int[][] sets2) {
		// The first n1 positions of the result are chars1 unchanged, and new characters are only
		// appended after them, so the indexes already in sets1 stay valid.
		int n1 = chars1.length;
		int k = sets2.length;
		// Slot j of one set list is merged with slot j of the other, so both lists need the same
		// number of slots. On a mismatch the message is printed and a NullPointerException is
		// thrown.
		if (sets1.length != k) {
			System.out.println("OZUI_ItemMisc.unionKeysSets: Integrity check failed");
			throw new NullPointerException("Integrity check failed");
		}
		// Scratch space sized for the worst case, where every character of chars2 is new; n2
		// counts how many really are.
		char[] tmpChars2 = new char[chars2.length];
		int n2 = 0;
		boolean[][] tmpSets2 = new boolean[k][];
		for (int j = 0; j < k; j++) {
			tmpSets2[j] = new boolean[tmpChars2.length];
		}
		for (int i = 0; i < chars2.length; i++) {
			char c = chars2[i];
			// found is true while c is absent from chars1. A match sets it false, and that
			// duplicate character is dropped together with its set memberships.
			boolean found = true;
			for (int j = 0; j < n1; j++) {
				if (c == chars1[j]) {
					found = false;
					break;
				}
			}
			if (found) {
				tmpChars2[n2] = c;
				for (int j = 0; j < k; j++) {
					// Membership is looked up by c's position i in chars2 and recorded against its
					// new compact position n2.
					if (containsIndex(sets2[j], i)) {
						tmpSets2[j][n2] = true;
					}
				}
				n2++;
			}
		}
		// Example: chars1 {'m','0'} and chars2 {'0','x'} with sets2[1] = {1}. The '0' is dropped,
		// 'x' becomes index 2, and slot 1 receives 2 appended to its sets1 entry.
		if (n2 > 0) {
			char[] chars = new char[n1 + n2];
			for (int i = 0; i < n1; i++) {
				chars[i] = chars1[i];
			}
			int[][] sets = new int[k][];
			for (int j = 0; j < k; j++) {
				// The slot arrays are shared at first. appendIndex allocates a new array, so the
				// arrays inside sets1 are never modified.
				sets[j] = sets1[j];
			}
			for (int i = 0; i < n2; i++) {
				int idx = n1 + i;
				chars[idx] = tmpChars2[i];
				for (int j = 0; j < k; j++) {
					if (tmpSets2[j][i]) {
						sets[j] = appendIndex(sets[j], idx);
					}
				}
			}
			return new Object[]{chars, sets};
		}
		// When nothing is new, the very arrays passed in are returned, not copies.
		return new Object[]{chars1, sets1};
	}

	/** Returns true if the set contains the specified index */
	private static final boolean containsIndex(int[] set, int idx) {
		// A null set holds no index, so the result is false.
		if (set != null) {
			for (int i = 0; i < set.length; i++) {
				if (set[i] == idx) {
					return true;
				}
			}
		}
		return false;
	}

	/** Adds the specified index to the specified set. */
	private static final int[] appendIndex(int[] set, int idx) {
		// A null set, as in slot 0 of the tables, becomes a one-element set.
		if (set == null) {
			int[] ret = new int[]{idx};
			return ret;
		}
		// Copies into an array one element longer and leaves the given array unchanged.
		int[] ret = new int[set.length + 1];
		for (int i = 0; i < set.length; i++) {
			ret[i] = set[i];
		}
		ret[set.length] = idx;
		return ret;
	}

	/** 
	 * Sets the choice states, which specify which texts are drawn bold.
	 */
	public final void setChoiceStates(boolean[] states) {
		// The array is kept by reference, so later changes by the caller show on the next paint.
		// The cache key is rebuilt only when caching is active, because appendCacheKey encodes
		// these states.
		this.choiceStates = states;
		if (isCacheable()) {
			refreshCacheKey();
		}
	}

	/**
	 * Creates a text item with the specified text.
	 */
	public static TextItem newTextItem(ItemScreen screen, String text,
			boolean selectable, boolean first) {
		TextItem tif = new TextItem(screen, text, selectable, first);
		return tif;
	}

	/**
	 * Creates a full-width text item.
	 */
	public static TextItem newFullWidthTextItem(ItemScreen screen, 
			String text, boolean selectable, boolean focusable,
			boolean first) {
		TextItem tif = new TextItem(screen, text, false, true);
		tif.fullWidth = true;
		return tif;
	}

	/**
	 * Creates a text item with the specified text and color.
	 */
	public static TextItem newTextItemColored(ItemScreen screen, String text,
			boolean selectable, boolean first, int textColor,
			boolean fullWidth, boolean isLastItem) {
		// Style 0 reaches the default branch of newTextItemStyledFull, which gives the base font
		// and an unselected item.
		return newTextItemStyledFull(screen, text, 0, selectable, first,
				false, textColor, fullWidth, false);
	}

	/**
	 * Creates a single text item with the specified value
	 * and attributes.
	 */
	private static TextItem newTextItemFull(ItemScreen screen, String text,
			boolean selectable, boolean first, boolean centered,
			int textColor, boolean fullWidth, boolean isLastItem) {
		return newTextItemStyledFull(screen, text, 0, selectable, first,
				centered, textColor, fullWidth, isLastItem);
	}

	/**
	 * Creates a text item with the specified text and style.
	 */
	public static TextItem newTextItemStyled(ItemScreen screen, String text,
			int style, boolean selectable, boolean first, int textColor,
			boolean fullWidth, boolean isLastItem) {
		return newTextItemStyledFull(screen, text, style,
				selectable, first, false, 
				textColor, fullWidth, isLastItem);
	}

	/**
	 * Creates a single text item with the specified value
	 * and attributes.
	 */
	private static TextItem newTextItemStyledFull(ItemScreen screen, String text,
			int style, boolean selectable, boolean first, boolean centered,
			int textColor, boolean fullWidth, boolean isLastItem) {
		// Builds the item through newTextItem, then overrides fields; the style picks the type,
		// the font and the fallback color.
		TextItem tif = newTextItem(screen, text, selectable, first);
		tif.centered = centered;
		// A negative textColor means no explicit color. The item then keeps its constructor color,
		// unless a style below supplies the item color.
		if (textColor >= 0) {
			tif.textColor = textColor;
		}
		if (isLastItem) {
			// Adds 19 pixels of trailing padding. addTextItems adds the same 19 to measured widths
			// when lastItem is set, and lineWidth counts padding3, so wrapping and drawing agree.
			tif.padding3 = 19;
		}
		// Every styled type stays selected; only the default branch clears the flag.
		tif.selected = true;
		switch (style) {
			case 10:
				tif.type = 10;
				tif.font = ItemScreen.subtitleFont;
				if (textColor < 0) {
					tif.textColor = ItemScreen.itemColor;
				}
				break;
			case 11:
				tif.type = 11;
				tif.font = ItemScreen.detailFont;
				if (textColor < 0) {
					tif.textColor = ItemScreen.itemColor;
				}
				break;
			case 12:
				tif.type = 12;
				tif.font = ItemScreen.titleFont;
				if (textColor < 0) {
					tif.textColor = ItemScreen.itemColor;
				}
				break;
			// Unlike styles 10 to 12, style 21 always uses the item color, even when a textColor
			// was given.
			case 21:
				tif.type = 21;
				tif.font = ItemScreen.titleFont;
				tif.textColor = ItemScreen.itemColor;
				break;
			default:
				tif.type = 0;
				tif.font = ItemScreen.baseFont;
				tif.selected = false;
				break;
		}
		// addTextItems passes its bold flag in this fullWidth position, so bold text gets its bold
		// face here. OR-ing keeps the other styles, so an italic font becomes bold italic.
		if (fullWidth) {
			// add bold font style
			int style_ = Font.STYLE_BOLD | tif.font.getStyle();
			tif.font = Font.getFont(tif.font.getFace(), style_,
					tif.font.getSize());
		}
		return tif;
	}

	/**
	 * This and the four create methods after it forward their arguments unchanged to TextInputItem
	 * and return its result.
	 */
	public static FormItem2 createTextItem(ItemScreen screen, String label, String value,
			int style, int size, int flags) {
		return TextInputItem.createTextItem(screen, label, value, style, size, flags);
	}

	public static FormItem2 createInputItem(ItemScreen screen, String label,
			String value, boolean scrollable, boolean editable, 
			Command command) {
		return TextInputItem.createInputItem(screen, label, value, scrollable, editable, command);
	}

	public static FormItem2 createNumericItem(ItemScreen screen, String label, String value,
			int size, int maxLen) {
		return TextInputItem.createNumericItem(screen, label, value, size, maxLen);
	}

	public static FormItem2 createLabeledItem(ItemScreen itemScreen, String label, String value,
			String caption, int size, int constraint) {
		return TextInputItem.createLabeledItem(itemScreen, label, value, caption, size, constraint);
	}

	public static FormItem2 createItemWithMode(ItemScreen screen, String label,
			String value, int size, int constraint, boolean immutable) {
		return TextInputItem.createItemWithMode(screen, label, value, size, constraint, immutable);
	}

	/** Aligns the item to the right */
	public final void onRepaint(int layoutFlags) {
		// set the layout flag
		this.layoutFlags = Graphics.RIGHT;
		// Whatever is passed, layoutFlags becomes Graphics.RIGHT, which type 9 sizing and painting
		// read when placing icons. The cache key is refreshed only when caching is on.
		if (isCacheable()) {
			refreshCacheKey();
		}
	}

	/**
	 * Creates an image item with the specified image id and caption.
	 */
	public static FormItem2 createImageItem(ItemScreen screen, int imageId, String label,
			boolean centered) {
		// Here visible selects the framed look: when it is true, paint shifts the image by one
		// pixel and computeSize adds two pixels of padding each way.
		FormItem2 item = new FormItem2(screen);
		item.visible = false;
		// centered only sets fullWidth; the caption is centered through alignment below in every
		// case.
		item.fullWidth = centered;
		item.focusable = true;
		item.imageId = imageId;
		item.setText(label);
		item.type = 6;
		item.alignment = Graphics.HCENTER;
		return item;
	}

	/**
	 * Creates an image item showing the specified image.
	 */
	public static FormItem2 createBitmapItem(ItemScreen screen, Image image,
			String label, boolean centered) {
		FormItem2 item = new FormItem2(screen);
		item.visible = false;
		item.fullWidth = true;
		item.focusable = true;
		item.image = image;
		// -1 is not a resource id, so paint skips the resource branches and draws the given image.
		// That image is never re-centered the way wide frames are.
		item.imageId = -1;
		item.setText(null);
		item.type = 6;
		item.alignment = Graphics.HCENTER;
		item.layoutFlags = Graphics.HCENTER;
		return item;
	}

	/**
	 * Creates an icon item showing the image with the specified key.
	 */
	public static FormItem2 createIconItem(ItemScreen screen, String imageKey,
			String label, boolean focusable, boolean visible, boolean cacheable) {
		// An imageKey takes precedence over every id in paint and computeSize, so the NO_ID passed
		// here is never looked up. The item shows frame 0 of a single frame.
		FormItem2 item = createFrames(screen, (short) NO_ID, label, 0, 1, true, false, true);
		item.imageKey = imageKey;
		return item;
	}

	/**
	 * Creates an image item that shows one frame of a multi-frame image.
	 */
	public static FormItem2 createFrames(ItemScreen screen, int imageId, String caption,
			int frame, int frameCount, boolean focusable, boolean visible, boolean fullWidth) {
		FormItem2 item = createImageItem(screen, imageId, caption, fullWidth);
		// Clamped to at least 1 because paint and computeSize divide the image width by
		// frameCount; a count of 0 becomes 1.
		item.frameCount = (frameCount < 1) ? 1 : frameCount;
		// A single-frame item always shows frame 0, whatever frame was asked for.
		item.frameIndex = (item.frameCount > 1) ? frame : 0;
		item.focusable = focusable;
		item.visible = visible;
		return item;
	}

	/**
	 * indent shifts the image right in paint and widens computeSize by the same amount. The
	 * wide-frame centering in paint overrides it.
	 */
	public final void setIndent(int indent) {
		this.indent = indent;
	}

	/**
	 * Creates an animated image item that cycles through the image frames.
	 */
	public static FormItem2 createFrameSequence(ItemScreen screen, int imageId,
			int frameCount, int frameStart, int frameEnd, int frequency, boolean animated) {
		FormItem2 item = createImageItem(screen, imageId, null, true);
		// startTimer is called only when there is more than one frame.
		if (frameCount > 1) {
			item.startTimer(frequency);
		}
		item.frameCount = (frameCount < 1) ? 1 : frameCount;
		item.frameStart = frameStart;
		// setFocused wraps the index to frameStart when it reaches frameCount - frameEnd. With 8
		// frames, start 2 and end 1, it wraps on reaching 7, so after the first pass it cycles
		// through 2 to 6.
		item.frameEnd = frameEnd;
		item.fullWidth = false;
		item.active = animated;
		return item;
	}

	/**
	 * Creates an animated image item with an optional bold caption.
	 */
	public static FormItem2 createBold(ItemScreen screen, int imageId,
			int frameCount, int frameStart, int frameEnd, int interval,
			boolean cacheable, String caption, int width, boolean selectable) {
		// The frame arguments are not forwarded. The sequence always has 8 frames starting at 0
		// with none skipped, frequency 100, and is not animated.
		FormItem2 item = createFrameSequence(screen, imageId, 8, 0, 0, 100, false);
		if (caption != null) {
			item.caption = new StringBuffer(caption);
			// Puts 15 pixels between the frame and the caption. paint places the caption after
			// frameWidth + textPadding, and computeSize adds textPadding to the width.
			item.textPadding = 15;
			// add bold font style
			int style_ = Font.STYLE_BOLD | item.labelFont.getStyle();
			item.labelFont = Font.getFont(item.labelFont.getFace(), style_,
					item.labelFont.getSize());
		}
		return item;
	}

	/**
	 * Creates a command button item. The item looks just like a widget button.
	 */
	public static FormItem2 createCommandItem(ItemScreen screen,
			FormListener commandHandler, Command command, int imageId,
			String title, boolean selectable) {
		FormItem2 item = new FormItem2(screen);
		item.visible = true;
		item.fullWidth = true;
		item.focusable = selectable;
		item.imageId = imageId;
		// A blank title leaves caption null, so paint draws no text and computeSize sizes the item
		// from its images alone.
		if (!StringUtils.isBlank(title)) {
			item.caption = new StringBuffer(title);
		}
		item.type = 7;
		item.command = command;
		item.commandHandler = commandHandler;
		item.frameCount = 1;
		item.frameIndex = 0;
		return item;
	}

	public static FormItem2 createIconCommandItem(ItemScreen screen,
			FormListener commandHandler, Command command, int imageId,
			String title, boolean showFully, int iconId) {
		FormItem2 commandItem = FormItem2.createCommandItem(screen,
				commandHandler, command, imageId, title, false);
		// iconId replaces the default background image id in both paint and computeSize. The item
		// is created not focusable.
		commandItem.iconId = iconId;
		return commandItem;
	}

	/** Creates a progress status item with the specified text */
	public static FormItem2 createStatusItem(ItemScreen screen, short progress,
			String text) {
		FormItem2 item = new FormItem2(screen);
		item.visible = false;
		item.fullWidth = false;
		item.focusable = true;
		item.hidden = false;
		item.type = 8;
		item.setPadding(32);
		// Starts at 0 whatever progress was passed; only setProgress changes it.
		item.progress = 0;
		// split the text into lines, up to 3 are used
		FormItem[] progressItems = splitText(screen, text, false, false, -1, false, 0, false);
		if (progressItems != null) {
			if (progressItems.length > 0) {
				item.line1 = ((TextItem) progressItems[0]).text.toString();
			}
			if (progressItems.length > 1) {
				item.line2 = ((TextItem) progressItems[1]).text.toString();
			}
			if (progressItems.length > 2) {
				item.line3 = ((TextItem) progressItems[2]).text.toString();
			}
		}
		return item;
	}

	/** Sets the progress and message */
	public final void setProgress(short progress, String text) {
		// update progress
		this.progress = progress;
		// Clamped to 0..100 because paintProgress scales the bar as progress * width / 100; 150
		// becomes 100 and -5 becomes 0.
		if (this.progress < 0) {
			this.progress = 0;
		}
		if (this.progress > 100) {
			this.progress = 100;
		}
		// update text
		if (text != null) {
			// A null text keeps the old lines, and so does a split that yields no items. Otherwise
			// lines beyond the new count are cleared, so old text does not linger.
			FormItem[] ret = 
					splitText(super.screen, text, false, false, -1, false, 0, false);
			if (ret != null) {
				if (ret.length > 0) {
					this.line1 = ((TextItem) ret[0]).text.toString();
				} else {
					this.line1 = null;
				}
				if (ret.length > 1) {
					this.line2 = ((TextItem) ret[1]).text.toString();
				} else {
					this.line2 = null;
				}
				if (ret.length > 2) {
					this.line3 = ((TextItem) ret[2]).text.toString();
				} else {
					this.line3 = null;
				}
			}
		}
		// Repaints on every call, even when text is null.
		requestRepaint();
	}

	/**
	 * Creates a choice item with a single text.
	 */
	public static FormItem2 createSingleChoice(ItemScreen screen, String label) {
		// One plain text column (type 0) with no icon (-1); the overlayed flag turns scrolling on.
		return createChoiceGroup(screen, new String[]{label}, 
				new int[]{-1}, new int[]{0}, true, Graphics.LEFT);
	}

	/**
	 * Creates a choice item with the specified color and bold states.
	 */
	public static FormItem2 createChoiceItemWithStates(ItemScreen screen, String[] choices, 
			int[] choiceIconIds, 
			int[] choiceTypes,
			boolean overlayed, 
			boolean multipleChoice, 
			int textColor, 
			int pressedColor,
			boolean[] choiceStates) {
		FormItem2 item = createChoiceGroup(screen, choices, choiceIconIds,
				choiceTypes, false, Graphics.LEFT);
		// pressedColor becomes the unfocused text color.
		item.setNormalColor(pressedColor);
		// Set directly with no cache refresh; the new item is not cacheable at this point.
		item.choiceStates = choiceStates;
		return item;
	}

	/**
	 * Creates a choice item with the specified color.
	 */
	public static FormItem2 createChoiceItem(ItemScreen screen, String[] choices, 
			int[] choiceIconIds, 
			int[] choiceTypes,
			boolean overlayed, 
			boolean multipleChoice, 
			int textColor, 
			int pressedColor) {
		FormItem2 item = createChoiceGroup(screen, choices, choiceIconIds, choiceTypes, 
				false, Graphics.LEFT);
		item.setNormalColor(pressedColor);
		return item;
	}

	/**
	 * Creates a choice item with width percentages for the weighted texts.
	 */
	public static FormItem2 createChoiceItemWithKeys(ItemScreen screen, 
			String[] choices, int[] iconIds, int[] choiceTypes, 
			boolean overlayed, boolean multipleChoice, int alignment, 
			int[] choiceWeights, boolean cacheable) {
		FormItem2 item = createChoiceGroup(screen, choices, iconIds, choiceTypes,
				false, alignment);
		// Needs one percentage per type 3 column, in column order. computeSize, setBounds and
		// paintChoices all index it with a counter that advances only at type 3 columns.
		item.choiceWeights = choiceWeights;
		item.cacheable = cacheable;
		return item;
	}

	/**
	 * Creates a choice item from the given texts, icons and types.
	 */
	public static FormItem2 createChoiceGroup(ItemScreen screen, 
			final String[] choices, final int[] choiceIconIds, 
			final int[] choiceTypes, 
			boolean overlayed, final int alignment) {
		FormItem2 item = new FormItem2(screen);
		item.visible = true;
		item.fullWidth = true;
		item.focusable = true;
		item.type = 9;
		item.needsLayout = true;
		// create the texts
		item.choiceTexts = new StringBuffer[choices.length];
		item.choiceLabels = null;
		for (int i = 0; i < item.choiceTexts.length; i++) {
			item.choiceTexts[i] = new StringBuffer(choices[i]);
		}
		// The three arrays are walked together. choiceTypes gives the column order; type 2 columns
		// take the next icon id, and the icon counter advances only past ids other than -1; types
		// 0, 1 and 3 take the next text.
		item.choiceIconIds = choiceIconIds;
		item.choiceTypes = choiceTypes;
		item.selectedIndex = 0;
		// choiceIconIds must be non-null with at least one entry here, even though later code
		// allows a null array.
		item.imageId = choiceIconIds[0];
		item.setLayoutSize(new Size(1, 0));
		item.alignFlags = alignment;
		item.layoutFlags = alignment;
		// Overlayed rows scroll a long first text: the item becomes timed with a delay of 200,
		// which setFocused later raises to 250.
		if (overlayed) {
			item.editable = overlayed;
			item.timed = true;
			item.delay = 200;
			item.resetDeadline();
		}
		return item;
	}

	/** Sets the color of the item when not selected */
	private void setNormalColor(int color) {
		normalColor = color;
		if (isCacheable()) {
			refreshCacheKey();
		}
	}

	/** Sets the color to display in both selected and normal state */
	public final void setSelection(int selectionColor) {
		// Sets both colors, so the row looks the same focused and unfocused. A value of -1 falls
		// back to the screen colors in paintChoices.
		focusColor = selectionColor;
		normalColor = selectionColor;
		if (isCacheable()) {
			refreshCacheKey();
		}
	}

	/** Creates a spacer item with the specified height and parent. */
	public static FormItem2 createSpacer(ItemScreen screen, int height, boolean selectable) {
		FormItem2 item = new FormItem2(screen);
		// Only the height counts. computeSize returns fixedSize as it is, and paint draws nothing.
		item.fixedSize = new Size(0, height);
		item.visible = false;
		item.type = 18;
		// selectable is stored as fullWidth; the spacer is focusable in every case.
		item.fullWidth = selectable;
		item.focusable = true;
		return item;
	}

	/** Creates a spacer item with the specified width and parent. */
	public static FormItem2 createWidthSpacer(ItemScreen screen, int width, boolean selectable) {
		FormItem2 item = new FormItem2(screen);
		// Width-only counterpart: type 22 is sized and painted like type 18.
		item.fixedSize = new Size(width, 0);
		item.visible = false;
		item.type = 22;
		item.fullWidth = true;
		return item;
	}

	/** Paints the progress bar and its text lines */
	private void paintProgress(Graphics g) {
		// The bar spans the item width minus 20 pixels on each side. Example: width 240 gives 200,
		// and progress 50 fills 100 pixels.
		int twait = super.bounds.width - 2 * 20;
		// draw progressbar
		g.setColor(ItemScreen.scrollTrackColor);
		// Draws the track fill, then the outline in the item color, then the filled part in that
		// same color.
		g.fillRect(20, 2 + labelFont.getHeight(), twait, barHeight);
		g.setColor(ItemScreen.itemColor);
		g.drawRect(20, 2 + labelFont.getHeight(), twait, barHeight);
		// indicate progress
		g.fillRect(20, 2 + labelFont.getHeight(), progress * twait / 100, barHeight);
		// draw titles
		int y = 2 + barHeight + 2;
		g.setFont(labelFont);
		// y starts 4 pixels plus the bar height down. It moves up one font height for line1, one
		// for line2 and two for line3, then each later line steps down one height.
		if (line1 != null) {
			y -= labelFont.getHeight();
			if (line2 != null) {
				y -= labelFont.getHeight();
			}
			if (line3 != null) {
				y -= 2 * labelFont.getHeight();
			}
			// Centered: x is half the unused width, so a line wider than the item gets a negative
			// x.
			int x = (super.bounds.width - AppUtils.stringWidth(labelFont, line1)) / 2;
			drawTextClipped(g, line1, x, y, Graphics.TOP | Graphics.LEFT);
		}
		if (line2 != null) {
			y += labelFont.getHeight();
			int x = (super.bounds.width - AppUtils.stringWidth(labelFont, line2)) / 2;
			drawTextClipped(g, line2, x, y, Graphics.TOP | Graphics.LEFT);
		}
		if (line3 != null) {
			y += labelFont.getHeight();
			int x = (super.bounds.width - AppUtils.stringWidth(labelFont, line3)) / 2;
			drawTextClipped(g, line3, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Types 7 and 9 set pressed before notifying; painting reads it, and for type 9 sizing reads
	 * it too.
	 */
	protected void onSelect(int repeats) {
		super.onSelect(repeats);
		switch (super.type) {
			case 7:
				pressed = true;
				if (super.screen != null) {
					super.screen.notifyItemEvent(this, 1);
					requestRepaint();
				}
				break;
			case 9:
				// pressed must be set before relayout, because computeSize adds the sub-item lines
				// only while pressed, so the row grows on selection.
				pressed = true;
				if (super.screen != null) {
					if (hasSubItems && subItems != null) {
						super.screen.relayout();
					}
					// Sends the same event code 1 that deselection sends.
					super.screen.notifyItemEvent(this, 1);
					requestRepaint();
					return;
				}
				break;
			default:
				break;
		}
	}

	protected void onDeselect(int key) {
		super.onDeselect(key);
		switch (super.type) {
			case 7:
				pressed = false;
				if (super.screen != null) {
					super.screen.notifyItemEvent(this, 1);
					requestRepaint();
				}
				break;
			case 9:
				// Clearing pressed and relaying out shrinks the row back to one line when the
				// sub-items were shown only while pressed.
				pressed = false;
				if (hasSubItems && subItems != null && super.screen != null) {
					super.screen.relayout();
				}
				if (super.screen != null) {
					super.screen.notifyItemEvent(this, 1);
				}
				// Unlike type 7, this type repaints even when there is no screen.
				requestRepaint();
				return;
			default:
				break;
		}
	}

	protected void paint(Graphics g, boolean isVisibleView, boolean isFullView) {
		switch (super.type) {
			case 6: {
				int x_ = this.indent;
				int y_ = 0;
				// Framed items are drawn one pixel in from the edge, matching the 2 pixels that
				// computeSize adds.
				if (visible) {
					x_++;
					y_++;
				}
				int width_ = bounds.width;
				int height_ = bounds.height;
				// isVisibleView selects the focused look here and in paintChoices: it draws the
				// frame and lets altImageId replace the image.
				if (isVisibleView) {
					if (!StringUtils.hasText(imageKey)) {
						if (imageId >= 0) {
							IconCache.getIcon(imageId).getWidth();
						} else if (image != null) {
							image.getWidth();
						} else if (StringUtils.hasText(imageName)) {
							IconCache.getNamedImage(imageName).getWidth();
						}
					}
					paintFrame(g, x_ - 1, y_ - 1, width_, height_, isVisibleView, false);
				}
				// get the image
				Image icon = null;
				boolean parametric = false;
				// Source order: imageKey, then altImageId while focused, then a resource id of 0
				// or more, then the given Image, then a named image. computeSize checks the named
				// image before the given Image.
				if (StringUtils.hasText(imageKey)) {
					icon = IconCache.loadImage(imageKey);
				} else if (altImageId != NO_ID && isVisibleView) {
					icon = IconCache.getIcon(altImageId);
				} else if (imageId >= 0) {
					icon = IconCache.getIcon(imageId);
				} else if (image != null) {
					icon = image;
					// parametric marks a caller-supplied Image, which is never re-centered.
					parametric = true;
				} else if (StringUtils.hasText(imageName)) {
					icon = IconCache.getNamedImage(imageName);
				}
				if (icon != null) {
					int ix = x_;
					int iw;
					// center a frame that is wider than the item
					if (!parametric && (iw = icon.getWidth() / frameCount) > bounds.width) {
						ix = -(iw - bounds.width) / 2;
					}
					if (frameCount > 1) {
						// draw only the current frame
						int frameWidth = icon.getWidth() / frameCount;
						// The clip is saved because clipRect only narrows it; setClip restores it
						// after the frame is drawn.
						int clipX = g.getClipX();
						int clipY = g.getClipY();
						int clipWidth = g.getClipWidth();
						int clipHeight = g.getClipHeight();
						// Clipping to one frame and shifting the strip left shows only frame
						// frameIndex. Example: 16-pixel frames with frameIndex 3 draw the strip at
						// ix - 48.
						int frameX = frameIndex * frameWidth;
						g.clipRect(ix, y_, frameWidth, icon.getHeight());
						g.drawImage(icon, ix - frameX, y_, Graphics.TOP | Graphics.LEFT);
						g.setClip(clipX, clipY, clipWidth, clipHeight);
					} else {
						g.drawImage(icon, ix, y_, Graphics.TOP | Graphics.LEFT);
					}
				}
				if (caption != null && caption.length() > 0) {
					// paint the items caption
					Font prevFont = g.getFont();
					g.setFont(labelFont);
					int x = 3;
					int js = alignment;
					// The caption sits on the bottom text line of the item.
					int y = height_ - labelFont.getHeight();
					int width = 0;
					// The caption starts after the image: the frame width plus textPadding for
					// strips, the image width plus 2 otherwise, and 0 without an image.
					if (icon != null && frameCount > 1) {
						width = icon.getWidth() / frameCount + textPadding;
					} else if (icon != null) {
						width = icon.getWidth() + 2;
					}
					// alignment is also the anchor. HCENTER centers the caption in the space right
					// of the image, so width 40 in a 200-pixel item puts the center at 120; RIGHT
					// anchors it 2 pixels from the right edge.
					if (alignment == Graphics.HCENTER) {
						x = width + (bounds.width - width) / 2;
					} else if (alignment == Graphics.RIGHT) {
						x = bounds.width - 2;
					} else if (alignment == Graphics.LEFT) {
						x = width + 2;
					}
					g.setColor(ItemScreen.itemColor);
					g.setFont(labelFont);
					drawTextClipped(g, caption.toString(), x, y, js | Graphics.TOP);
					// Restores the previous font for whatever draws after this item.
					g.setFont(prevFont);
				}
				return;
			}

			case 7: {
				Image background;
				// -1 means no custom background, so the fixed default icon id is used instead.
				if (-1 == iconId) {
					background = IconCache.getIcon(1127936);
				} else {
					background = IconCache.getIcon(iconId);
				}
				if (background != null) {
					int backgroundWidth = background.getWidth();
					int innerWidth = bounds.width - 4;
					// A pressed button gets a filled rounded rectangle behind it before the
					// background slices are drawn.
					if (pressed) {
						g.setColor(ItemScreen.borderColor);
						g.fillRoundRect(0, 0, bounds.width, bounds.height, 5, 5);
					}
					// left edge, repeated middle part and right edge of the background
					g.drawRegion(background, 0, 0, 8, background.getHeight(), 0, 2,
							bounds.height / 2 - background.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
					// The background is stretched as three slices: its left 8 pixels, its 8-pixel
					// middle repeated, and its right end. Example: width 60 gives innerWidth 56;
					// middles go at x 10, 18, 26 and 34, the loop ends at step 5, and the right 16
					// pixels go at x 42, covering up to 58.
					int step;
					for (step = 1; step << 3 < innerWidth - 16; step++) {
						g.drawRegion(background, 8, 0, 8, background.getHeight(), 0, (step << 3) + 2,
								bounds.height / 2 - background.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
					}
					// The right slice is cut from the background's right edge, so the background
					// must be at least rest pixels wide.
					int rest = innerWidth - (step << 3);
					g.drawRegion(background, backgroundWidth - rest, 0, rest, background.getHeight(), 0,
							innerWidth - rest + 2, bounds.height / 2 - background.getHeight() / 2,
							Graphics.TOP | Graphics.LEFT);
					if (imageId != NO_ID) {
						Image icon;
						// This id is drawn from a mirrored copy of another icon. The copy is built
						// with FormItem.mirrorImage when the lookup returns null and is stored
						// under the id as a named image, so later paints reuse it.
						if (imageId == 1179408) {
							// the mirrored icon is created once and cached under the icon id
							String key;
							if ((icon = IconCache.getNamedImage(key = Integer.toString(imageId))) == null) {
								if (imageId == 1179408) {
									icon = FormItem.mirrorImage(IconCache.getIcon(1121024));
								}
								IconCache.putNamedImage(icon, key);
							}
						} else {
							icon = IconCache.getIcon(imageId);
						}
						if (icon != null) {
							g.drawImage(icon, bounds.width / 2, bounds.height / 2,
									Graphics.HCENTER | Graphics.VCENTER);
						}
					}
					if (caption != null) {
						int x = bounds.width / 2;
						// Vertically centered on the symbol font, 2 pixels low.
						int y = 2 + bounds.height / 2 - ItemScreen.symbolFont.getHeight() / 2;
						g.setColor(ItemScreen.itemColor);
						g.setFont(ItemScreen.symbolFont);
						drawTextClipped(g, caption.toString(), x, y, Graphics.TOP | Graphics.HCENTER);
					}
				}
				return;
			}

			case 8:
				paintProgress(g);
				return;

			case 9:
				paintChoices(g, isVisibleView, isFullView);
				return;

			// Types 17, 18 and 22 draw nothing; spacers only take up space.
			case 17:
				return;

			case 18:
			case 22:
				return;

			case 20:
				// Fills the item's width and leaves 2 pixels above and below, matching the 4
				// pixels that computeSize adds to the height.
				g.setColor(ItemScreen.subtitleColor);
				// draw background
				g.fillRect(0, 2, bounds.width, bounds.height - 4);
				return;

			case 23: {
				if (lines != null) {
					// Draws a top rule, then each line on its own font-height row starting 4
					// pixels down; computeSize reserves 4 plus one height per line.
					g.drawLine(0, 0, bounds.width - 1, 0);
					int x;
					int anchor;
					// In right-to-left layout the lines are anchored left at 8; otherwise they are
					// anchored right, 8 pixels in from the edge. The 16 that computeSize adds
					// keeps that margin.
					if (ItemScreen.isRtlLayout()) {
						x = 8;
						anchor = Graphics.TOP | Graphics.LEFT;
					} else {
						x = bounds.width - 1 - 8;
						anchor = Graphics.TOP | Graphics.RIGHT;
					}
					int y = 4;
					g.setFont(labelFont);
					for (int i = 0; i < lines.length; i++) {
						drawTextClipped(g, AppUtils.identity(lines[i]), x, y, anchor);
						y += labelFont.getHeight();
					}
				}
				break;
			}

			case 24: {
				Image icon_;
				// The icon for imageId must exist, because its size is read at once; caption must
				// be non-null as well.
				int imageHeight_ = (icon_ = IconCache.getIcon(imageId)).getHeight();
				int imageWidth_ = icon_.getWidth();
				Font prevFont_ = g.getFont();
				int prevColor_ = g.getColor();
				g.setFont(labelFont);
				g.setColor(highlightColor);
				int textHeight_ = labelFont.getHeight();
				int cw_ = g.getClipWidth();
				int height_ = Math.max(imageHeight_, textHeight_);
				// visible together with focus picks the raised style with a double border;
				// otherwise the item gets a flat fill with one border.
				if (visible && isVisibleView) {
					g.setColor(ItemScreen.labelColor);
					g.fillRoundRect(3, 2, cw_ - 6, height_ + 4, 2, 2);
					g.setColor(ItemScreen.borderColor);
					g.drawRoundRect(3, 2, cw_ - 6, height_ + 4, 2, 2);
					g.drawRoundRect(2, 1, cw_ - 6, height_ + 4 + 2, 2, 2);
				} else {
					g.setColor(ItemScreen.titleColor);
					g.fillRoundRect(3, 2, cw_ - 6, height_ + 4, 2, 2);
					g.setColor(ItemScreen.subtitleColor);
					g.drawRoundRect(3, 2, cw_ - 6, height_ + 4, 2, 2);
				}
				// The caption is wrapped to the clip width less the icon and 6 pixels, keeping
				// empty lines. The first line goes beside the icon and the rest are centered below
				// it.
				FormItem[] item_ = splitTextToWidth(null, caption.toString(), labelFont, false,
						-1, false, false, false, cw_ - icon_.getWidth() - 6, false, true);
				String text_ = ((TextItem) item_[0]).text.toString();
				int titleWidth_ = AppUtils.stringWidth(labelFont, text_);
				int x_;
				// HCENTER centers the icon, a 2-pixel gap and the first line within the clip width
				// less 4; other alignments start at textPadding.
				if (alignment == Graphics.HCENTER) {
					x_ = (g.getClipWidth() - 4 - (imageWidth_ + titleWidth_ + 2)) / 2;
				} else {
					x_ = textPadding;
				}
				// odd spaces are added below the text and the image
				int y_ = 2 + (height_ - textHeight_) / 2 + (height_ - textHeight_) % 2;
				// As with y_ just above, the odd leftover pixel goes on top. With height_ 21 and a
				// 16-pixel item the offset is 2 + 2 + 1 = 5, which leaves 3 pixels above and 2
				// below within the 21.
				int imageY_ = 2 + (height_ - imageHeight_) / 2 + (height_ - imageHeight_) % 2;
				g.drawImage(icon_, x_ + 2, imageY_, Graphics.TOP | Graphics.LEFT);
				drawTextClipped(g, text_, x_ + icon_.getWidth() + 4, y_, Graphics.TOP | Graphics.LEFT);
				if (item_.length > 1) {
					int y__ = y_;
					// Each extra line steps down by the font height plus 2 and is centered in the
					// clip width.
					for (int i = 1; i < item_.length; i++) {
						y__ += 2 + labelFont.getHeight();
						String line = ((TextItem) item_[i]).text.toString();
						drawTextClipped(g, line,
								(g.getClipWidth() - 4 - AppUtils.stringWidth(labelFont, line)) / 2 + 2, y__,
								Graphics.TOP | Graphics.LEFT);
					}
				}
				g.setFont(prevFont_);
				g.setColor(prevColor_);
				return;
			}

			default:
				break;
		}
	}

	/** Advances the animation frame or the scrolling of the first choice text */
	protected void setFocused(boolean focused) {
		switch (super.type) {
			case 6:
				// Acts as the animation tick. The index advances and wraps to frameStart once it
				// reaches frameCount - frameEnd, and the shared frameTick is reset at each wrap.
				frameIndex++;
				if (frameIndex == frameCount - frameEnd) {
					frameTick = 0;
					frameIndex = frameStart;
				}
				requestRepaint();
				return;

			case 9:
				// Scrolling needs an overlayed row, focus, and the fitted labels from setBounds;
				// otherwise the state is reset below.
				if (editable && focused && choiceLabels[0] != null) {
					// While the delay is not yet 250, it is raised to 250, the deadline is reset,
					// and the new value is passed to the screen as its rate.
					if (delay != 250) {
						delay = 250;
						resetDeadline();
						screen.setRate(delay);
					}
					int width = bounds.width;
					// check if the option is already fully shown
					if (AppUtils.stringWidth(ItemScreen.plainFont, choiceTexts[0].toString()) < width - 4) {
						scrolling = focused;
						scrollStep = 1;
						scrollPos = 0;
						break;
					}
					// Coming from an unscrolled state, scrolling restarts at the beginning.
					if (!scrolling) {
						scrollStep = 1;
						scrollPos = 0;
					}
					// scroll
					scrollPos += scrollStep;
					// Bouncing back past the start turns forward again from position 1.
					if (scrollPos < 0) {
						scrollStep = 1;
						scrollPos = 1;
					}
					// reverse once the end of the text is visible
					if (AppUtils.stringWidth(ItemScreen.plainFont,
							choiceTexts[0].toString().substring(scrollPos)) < width - 4) {
						// Example: a text of 8 equal-width characters of which 5 fit. Positions
						// run 1, 2, 3; at 3 the rest fits, so the step turns to -1; then 2, 1, 0
						// and -1, which resets to 1 going forward.
						scrollStep = -1;
					}
					scrolling = focused;
					requestRepaint();
					return;
				}
				// Unfocused or non-scrolling rows return to the start, so the next focus begins at
				// position 0.
				scrolling = focused;
				scrollStep = 1;
				scrollPos = 0;
				break;

			case 17:
				break;

			default:
				break;
		}
	}

	/**
	 * Key down and key repeat are never consumed by this item.
	 */
	protected boolean acceptKeyDown(int keyCode) {
		return false;
	}

	protected boolean acceptKeyRepeat(int keyCode) {
		return false;
	}

	/**
	 * Only icon buttons (24) and command buttons (7) react, and only to key code -5 when a handler
	 * is set; returning true consumes the key. Every other key and type returns false.
	 */
	protected boolean acceptKeyUp(int keyCode) {
		if (super.type == 24) {
			if (keyCode == -5 && commandHandler != null) {
				commandHandler.onCommand(command, this, super.screen);
				return true;
			}
			return false;
		}
		if (super.type == 7) {
			if (keyCode == -5 && commandHandler != null) {
				commandHandler.onCommand(command, this, super.screen);
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Icon buttons expose their command; every other type returns an empty vector.
	 */
	protected Vector getCommands() {
		Vector cmds = new Vector();
		if (super.type == 24) {
			cmds.addElement(command);
		}
		return cmds;
	}

	protected Command getDefaultCommand() {
		return null;
	}

	protected boolean handleCommand(Command cmd) {
		return false;
	}

	public void commandAction(Command cmd, Displayable d) {
		// BaseController.activeController must be set when a command arrives. It is resumed first,
		// then given the screen as data.
		BaseController.activeController.resume();
		BaseController.activeController.setData(super.screen);
	}

	/** 
	 * Returns the text of the item, the first choice text for choice items.
	 * 
	 * @return String the current value of the text field
	 */
	public String getText() {
		// Choice rows report their first text, which setBounds may already have shortened for a
		// weighted column. Other types report the caption, or null when none was set.
		StringBuffer item_ = (super.type == 9) ? choiceTexts[0] : caption;
		return (item_ == null) ? null : item_.toString();
	}

	/**
	 * Splits the text into text items fitting the screen width minus the margin.
	 */
	public static FormItem[] splitText(ItemScreen screen, String text, boolean selectable,
			boolean centered, int textColor, boolean bold, int margin, boolean lastItem) {
		// margin is subtracted from the screen's bounds width, so screen must not be null. The
		// result is null when the text yields no items.
		return splitTextWithFont(screen, text, ItemScreen.baseFont, false, textColor, centered, bold,
				false, screen.getBounds().width - margin, false);
	}

	public static FormItem[] splitTextLines(ItemScreen screen, String text, boolean selectable,
			boolean centered, boolean bold, int textColor, boolean lastItem, int margin,
			boolean continueLine) {
		// Every paragraph ends a line, and the last item comes back focusable.
		return createTextItems(screen, text, ItemScreen.baseFont, false, textColor, true, true,
				false, false, screen.getBounds().width - margin, false, false);
	}

	public static FormItem[] splitTextWithFont(ItemScreen screen, String text, Font font,
			boolean selectable, int textColor, boolean centered, boolean bold, boolean lastItem,
			int width, boolean continueLine) {
		return createTextItems(screen, text, font, selectable, textColor, centered, false, bold,
				lastItem, width, false, false);
	}

	private static FormItem[] splitTextToWidth(ItemScreen screen, String text, Font font,
			boolean selectable, int textColor, boolean focusable, boolean centered, boolean bold,
			int width, boolean lastItem, boolean keepEmpty) {
		// Only font, width, focusable and keepEmpty are passed on. screen may be null, as the icon
		// button paint shows.
		return createTextItems(screen, text, font, false, -1, focusable, false, false, false, width,
				false, keepEmpty);
	}

	/**
	 * Splits the text into paragraphs and words and wraps them into text items.
	 */
	private static FormItem[] createTextItems(ItemScreen screen, String text, Font font,
			boolean selectable, int textColor, boolean focusable, boolean centered, boolean bold,
			boolean lastItem, int width, boolean continueLine, boolean keepEmpty) {
		Vector items = new Vector();
		Vector lineItems = new Vector();
		String[] paragraphs;
		// keepEmpty is handed to the paragraph split; a null split returns null at once.
		if ((paragraphs = StringUtils.split(text, '\n', keepEmpty)) == null) {
			return null;
		}
		for (int i = 0; i < paragraphs.length; i++) {
			// Each paragraph is measured on its own: addTextItems sees only this paragraph's
			// items, so its first word always starts a fresh line.
			lineItems.removeAllElements();
			String[] words;
			if ((words = StringUtils.split(paragraphs[i], ' ', true)) != null) {
				for (int j = 0; j < words.length; j++) {
					// The last word of a paragraph breaks the line, except the last word of the
					// last paragraph in a non-focusable result.
					boolean lineBreak = j == words.length - 1 && (focusable || i != paragraphs.length - 1);
					addTextItems(screen, lineItems, font, words[j], selectable, textColor, lineBreak,
							centered, bold, lastItem, 0, false, width, '\0', continueLine, false, false);
				}
			}
			// rememberFocusable(true) is the call this code uses to end a line, and lineWidth
			// stops summing at an item whose focusable flag is set.
			if (lineItems.size() > 0 && (i < paragraphs.length - 1 || focusable)) {
				((FormItem) lineItems.lastElement()).rememberFocusable(true);
			}
			for (int j = 0; j < lineItems.size(); j++) {
				items.addElement(lineItems.elementAt(j));
			}
		}
		if (items.size() > 0) {
			// Every item made here is a TextItem, so the typed copy holds. The last item's
			// focusable flag is overwritten with the requested value.
			TextItem[] result = new TextItem[items.size()];
			items.copyInto(result);
			result[result.length - 1].focusable = focusable;
			return result;
		}
		// No items at all gives null rather than an empty array; callers test for null.
		return null;
	}

	public static int addText(ItemScreen screen, Vector items, Font font, String text,
			boolean selectable, int textColor, boolean lineBreak, boolean centered, boolean bold,
			int indent, boolean newItem, int width, char marker, boolean continueLine) {
		// The plain form of addTextItems: lastItem, continueLine, textOnly and forceBreak are all
		// false.
		return addTextItems(screen, items, font, text, selectable, textColor, lineBreak, false,
				centered, false, indent, newItem, width, marker, false, false, false);
	}

	public static int addTextContinued(ItemScreen screen, Vector items, Font font, String text,
			boolean selectable, int textColor, boolean lineBreak, boolean centered, boolean bold,
			int indent, boolean newItem, int width, char marker, boolean continueLine,
			boolean textOnly) {
		// Continues the current line. continueLine makes the first chunk's room shrink by the
		// width already used; textOnly measures that width by text alone, without earlier image
		// items; newItem keeps the remaining text out of the previous item.
		return addTextItems(screen, items, font, text, false, 0, false, false, false, false,
				indent, true, width, '\0', true, true, false);
	}

	/**
	 * Wraps the text into text items that fit the width and appends them to the vector.
	 * Link markers create linked items, parts of the same link are chained together.
	 *
	 * @return the number of created items
	 */
	public static int addTextItems(ItemScreen screen, Vector items, Font font, String text,
			boolean selectable, int textColor, boolean lineBreak, boolean centered, boolean bold,
			boolean lastItem, int indent, boolean newItem, int width, char marker,
			boolean continueLine, boolean textOnly, boolean forceBreak) {
		String rest = text;
		String link = null;
		int linkType = 0;
		int count = 0;
		int lineWidth = 0;
		FormItem last = null;
		Font itemFont;
		// Bold derives a bold face from font, keeping its face and size, and every width below is
		// measured with it.
		if (bold) {
			int style = font.getStyle() | Font.STYLE_BOLD;
			itemFont = Font.getFont(font.getFace(), style, font.getSize());
		} else {
			itemFont = font;
		}
		if (marker == '\ue001' || marker == '\ue002' || marker == '\ue005') {
			link = text;
			switch (marker) {
				case '\ue001':
					linkType = 12;
					break;
				case '\ue002': {
					linkType = 10;
					int sepIndex;
					int endIndex;
					// Tagged form: for "<URLSTART>a<URLSEP>b<URLEND>" the link is "a" and the
					// shown text is "b"; text after the end tag is dropped.
					if (rest.startsWith("<URLSTART>") && (sepIndex = rest.indexOf("<URLSEP>")) > -1
							&& (endIndex = rest.indexOf("<URLEND>", sepIndex)) > -1) {
						link = rest.substring("<URLSTART>".length(), sepIndex);
						rest = rest.substring(sepIndex + "<URLSEP>".length(), endIndex);
						break;
					}
					int dollarIndex;
					// Otherwise the first '$' splits the target from the text, so "a$b" gives link
					// "a" and text "b". With no '$', both stay the whole text.
					if ((dollarIndex = rest.indexOf("$")) != -1) {
						link = rest.substring(0, dollarIndex);
						rest = rest.substring(dollarIndex + "$".length());
					}
					break;
				}
				case '\ue005':
					linkType = 11;
					break;
				default:
					break;
			}
		}
		// One pixel is reserved on every line. available is reduced by indent for the first line
		// only; the loop's update resets it to the full width.
		width--;
		int available = width - indent;
		// An existing last item means the text continues that item's line, so the width already
		// used counts against the first chunk.
		if (items != null && items.size() > 0) {
			last = (FormItem) items.elementAt(items.size() - 1);
			lineWidth = 0 + lineWidth(last, items, textOnly);
		}
		// Widths include padding: 19 for a last item, matching padding3, and 2 otherwise.
		int textWidth = AppUtils.stringWidth(itemFont, rest) + (lastItem ? 19 : 2);
		// Loops while text remains that does not fit beside the current line with 8 pixels spare;
		// each pass cuts off one chunk.
		for (; StringUtils.hasText(rest) && textWidth > available - lineWidth - 8;
				available = width, textWidth = AppUtils.stringWidth(itemFont, rest) + (lastItem ? 19 : 2)) {
			// If the text would fit on a fresh line, the previous line is ended so that the text
			// starts there.
			if (textWidth < available && last != null && !continueLine) {
				last.rememberFocusable(true);
			} else if (textWidth >= available && last != null && !last.isFocusable()
					&& (last.getPreferredSize().width & 2) != 2 || continueLine) {
				// Otherwise, when the previous item leaves its line open and bit 2 of its
				// preferred width is clear, or when continuing a line, the chunk shares the line
				// and its room shrinks by the width used.
				available -= lineWidth;
			}
			// Continuation applies to the first chunk only.
			continueLine = false;
			// estimate the fitting length and shorten until it fits
			String part = rest;
			int partWidth = AppUtils.stringWidth(itemFont, part) + (lastItem ? 19 : 2);
			// Estimates the share that fits, adds 4 characters, then shortens one character at a
			// time. Example: 300 pixels of text into 200 gives percent 67, so 60 characters start
			// at 44; trimming stops once width plus padding fits within available less 8.
			int percent = 100 - (partWidth - available) * 100 / partWidth;
			int length = Math.min(part.length() * percent / 100 + 4, part.length());
			int tries = 0;
			boolean shortened = false;
			// If the estimate is 0 or less, part stays the whole rest and becomes one item.
			if (length > 0) {
				do {
					// shortened records that the estimate was too long, which forces a line end
					// after this chunk.
					if (tries > 0) {
						shortened = true;
					}
					part = part.substring(0, length--);
					tries++;
				} while (length > 0 && AppUtils.stringWidth(itemFont, part) + (lastItem ? 19 : 2) > available - 8);
			}
			rest = rest.substring(part.length(), rest.length());
			if (StringUtils.hasText(part)) {
				FormItem item;
				// Link chunks use the link type as their style, are selectable and carry the
				// target. Consecutive chunks of the same link are chained through nextItem and
				// previousItem, so they act as one link across lines.
				if (linkType != 0) {
					(item = newTextItemStyled(screen, part, linkType, true, false, textColor, bold, lastItem))
							.setLink(link);
					if (last != null && last.type == linkType && last.getLink().equals(link)) {
						last.nextItem = item;
						item.previousItem = last;
					}
				} else {
					item = newTextItemFull(screen, part, selectable, false, centered, textColor, bold, lastItem);
				}
				items.addElement(item);
				last = item;
				// The line ends when it is full to within 8 pixels, when a single forced break is
				// pending, or when the chunk was trimmed, but only if text remains.
				if (((lineWidth = lineWidth(item, items, false)) >= width - 8 || forceBreak || shortened)
						&& StringUtils.hasText(rest)) {
					forceBreak = false;
					last.rememberFocusable(true);
					lineWidth = 0;
				}
			} else {
				// A blank chunk adds no item but still ends the line, which needs an earlier item
				// in the vector.
				last.rememberFocusable(true);
				lineWidth = 0;
			}
			newItem = false;
			// count also includes passes that made no item.
			count++;
		}
		// Whatever remains fits on the current line.
		if (StringUtils.hasText(rest)) {
			// Plain text joins a plain previous item, and link text joins a previous part of the
			// same link, as long as that item leaves its line open and newItem is false. A join is
			// not counted.
			if (last != null && !last.focusable && !newItem && items.size() > 0
					&& (last.type == 0 && last.type == linkType
							|| last.type == linkType && last.getLink().equals(link))) {
				// append to the previous item
				TextItem textItem = (TextItem) last;
				textItem.text = new StringBuffer().append(textItem.text).append(rest).toString();
				if (lineBreak) {
					last.rememberFocusable(lineBreak);
				}
			} else {
				FormItem item;
				if (linkType != 0) {
					(item = newTextItemStyled(screen, rest, linkType, true, false, textColor, bold, lastItem))
							.setLink(link);
					if (last != null && last.type == linkType && last.getLink().equals(link)) {
						last.nextItem = item;
						item.previousItem = last;
					}
				} else {
					// For plain text, lineBreak is passed as the constructor's first flag.
					item = newTextItemFull(screen, rest, selectable, lineBreak, centered, textColor, bold, lastItem);
				}
				count++;
				// A newline inside the remaining text ends the line after this item.
				for (int i = 0; i < rest.length(); i++) {
					if (rest.charAt(i) == '\n') {
						item.rememberFocusable(true);
					}
				}
				items.addElement(item);
			}
		}
		FormItem tail;
		// If the last item is a link of type 10 or 12, every earlier part reached through
		// previousItem is marked dirty so the whole link is laid out again; type 11 links are not
		// walked.
		if (items.size() > 0 && ((tail = (FormItem) items.elementAt(items.size() - 1)).getType() == 10
				|| tail.getType() == 12)) {
			// mark all earlier parts of the link
			while ((tail = tail.previousItem) != null) {
				tail.markLayoutDirty(true);
			}
		}
		return count;
	}

	/** Returns the width used by the item and the preceding items on its line */
	private static int lineWidth(FormItem item, Vector items, boolean textOnly) {
		if (item == null) {
			return 0;
		}
		int width = 0;
		// The item's own width: images by computeSize, and text by its measured width plus 1, plus
		// padding3 unless textOnly is set.
		if (item.type == 6) {
			width = 0 + item.computeSize().width;
		} else if (textOnly) {
			width = 0 + (AppUtils.stringWidth(((TextItem) item).font, ((TextItem) item).text.toString()) + 1);
		} else if (item instanceof TextItem && StringUtils.hasText(((TextItem) item).text)) {
			width = 0 + (AppUtils.stringWidth(((TextItem) item).font, ((TextItem) item).text.toString())
					+ ((TextItem) item).padding3 + 1);
		}
		FormItem current = item;
		FormItem prev = null;
		// item is taken to be the last element of items, so the walk starts at the element before
		// it. Without a vector of two or more, the walk follows the child chain of text, link or
		// image items instead.
		if (items != null && items.size() > 1) {
			prev = (FormItem) items.elementAt(items.size() - 2);
		} else if (current.child != null
				&& (current.child.type == 0 || current.child.type == 10 || current.child.type == 12
						|| current.child.type == 11 || current.child.type == 6)) {
			prev = current.child;
		}
		int index = 0;
		if (items != null) {
			index = items.size() - 2;
		}
		// Sums backwards until an item with focusable set, which marks an ended line. Example: for
		// items A (focusable), B and C with C passed, the result is C plus B, and A is not
		// counted.
		while (prev != null && !prev.focusable) {
			if (prev.type == 6) {
				// With textOnly, earlier image items add nothing.
				if (!textOnly) {
					width += prev.computeSize().width;
				}
			} else if (textOnly) {
				width += AppUtils.stringWidth(((TextItem) prev).font, ((TextItem) prev).text.toString()) + 1;
			} else {
				width += AppUtils.stringWidth(((TextItem) prev).font, ((TextItem) prev).text.toString())
						+ ((TextItem) prev).padding3 + 1;
			}
			FormItem done = prev;
			if (items != null && items.size() > 0) {
				if (--index >= 0) {
					prev = (FormItem) items.elementAt(index);
					continue;
				}
				prev = null;
				continue;
			}
			if (done.child != null
					&& (done.child.type == 0 || done.child.type == 10 || done.child.type == 12
							|| done.child.type == 11 || done.child.type == 6)) {
				prev = done.child;
				continue;
			}
			prev = null;
		}
		return width;
	}

	public final void setHasSubItems(boolean enabled) {
		hasSubItems = enabled;
	}

	public final void setSubItems(String[] subItems) {
		this.subItems = subItems;
		if (isCacheable()) {
			refreshCacheKey();
		}
	}

	public final void showSubItems(boolean show) {
		// subItemsHidden becomes true only when showing and sub-items exist. computeSize and
		// paintChoices then show the sub-items without needing pressed.
		if (show && subItems != null) {
			subItemsHidden = true;
		} else {
			subItemsHidden = false;
		}
		if (isCacheable()) {
			refreshCacheKey();
		}
		// A relayout is needed because the row height depends on this flag, so screen must be set.
		super.screen.relayout();
		requestRepaint();
	}

	/**
	 * Sets the sub-items' text and lays them out again, as showSubItems does.
	 */
	public final void setSubItemsText(String text) {
		subItems = new String[] { text };
		// The fitted lines are made again for the new text.
		subItemsWidth = -1;
		showSubItems(true);
	}

	/** Creates an item showing the text as wrapped lines */
	public static FormItem2 createLinesItem(ItemScreen screen, String text) {
		FormItem2 item = new FormItem2(screen);
		item.visible = false;
		item.fullWidth = false;
		item.type = 23;
		FormItem[] items;
		// Wrapped to the content width less 16, matching the 8-pixel margins in paint and the 16
		// added in computeSize. If nothing comes back, lines stays null and paint draws nothing,
		// but computeSize reads lines.length, so sizing needs at least one line.
		if ((items = splitTextToWidth(screen, text, item.labelFont, false, -1, true, false, false,
				screen.getContentWidth() - 16, false, false)) != null) {
			item.lines = new String[items.length];
			for (int i = 0; i < items.length; i++) {
				item.lines[i] = ((TextItem) items[i]).text.toString();
			}
		}
		return item;
	}

	public final void setLines(String text) {
		FormItem[] items;
		// A null split keeps the previous lines; relayout and repaint run either way.
		if ((items = splitTextToWidth(super.screen, text, labelFont, false, -1, true, false, false,
				super.screen.getContentWidth() - 16, false, false)) != null) {
			lines = new String[items.length];
			for (int i = 0; i < items.length; i++) {
				lines[i] = ((TextItem) items[i]).text.toString();
			}
		}
		super.screen.relayout();
		requestRepaint();
	}

	/** Creates a filled box item of the specified size */
	public static FormItem2 createBox(ItemScreen screen, Size size, boolean selectable) {
		FormItem2 item = new FormItem2(screen);
		item.visible = false;
		item.type = 20;
		item.fullWidth = true;
		// computeSize reads size as the width and as the height plus 4, so it must be set before
		// sizing.
		item.size = size;
		// Marked with rememberFocusable(true), the same call the text wrapping uses to end a line.
		item.rememberFocusable(true);
		return item;
	}

	/** Creates a filled separator item */
	public static FormItem2 createSeparator(ItemScreen screen) {
		FormItem2 item = new FormItem2(screen);
		item.visible = false;
		item.type = 20;
		item.size = new Size(100, 1);
		// 7 x 0 is the same value that getPreferredSize returns for types 8 and 9.
		item.setPreferredSize(new Size(7, 0));
		item.rememberFocusable(true);
		return item;
	}

	/**
	 * Sets the caption, or the first choice text for choice items.
	 * @param text the new caption
	 */
	protected final void setText(String text) {
		if (super.type != 9) {
			// A null text gives an empty caption rather than null, so the default branch of
			// computeSize can still measure it.
			if (text != null) {
				caption = new StringBuffer(text);
				return;
			}
			caption = new StringBuffer();
		} else {
			// choice type - set the value to the first choice
			if (text == null) {
				choiceTexts[0] = new StringBuffer();
			} else {
				choiceTexts[0] = new StringBuffer(text);
			}
			// The fitted label stays null until the next setBounds. Until then setFocused does not
			// scroll, and paintChoices needs a rebuilt label for this column.
			choiceLabels[0] = null;
		}
	}

	/**
	 * Exposes the String value setter.
	 * @param value the new text/value
	 */
	public final void setTextValue(String value) {
		setText(value);
	}

	/** Computes the size of the item. */
	public Size computeSize() {
		int xLayout = 0;
		int yLayout = 0;
		switch (super.type) {
			case 6: {
				Image icon = null;
				// Source order here is imageKey, then resource id, then named image, then the
				// given Image.
				if (!StringUtils.hasText(imageKey)) {
					if (imageId >= 0) {
						icon = IconCache.getIcon(imageId);
					} else if (StringUtils.hasText(imageName)) {
						icon = IconCache.getNamedImage(imageName);
					} else if (image != null) {
						icon = image;
					}
				} else {
					icon = IconCache.loadImage(imageKey);
				}
				if (icon != null) {
					// Uses one frame's width, and framed items add 2 each way. Example: a 64-pixel
					// strip of 4 frames, visible, with indent 3 gives 16 + 2 + 3 = 21 wide.
					int frameWidth = icon.getWidth() / frameCount;
					yLayout = icon.getHeight();
					if (super.visible) {
						// allow padding
						yLayout += 2;
						frameWidth += 2;
					}
					xLayout = frameWidth + indent;
				}
				if (caption != null && caption.length() > 0) {
					// The caption is laid beside the image, separated by textPadding.
					xLayout = xLayout + AppUtils.stringWidth(labelFont, caption.toString()) + textPadding;
				}
				break;
			}

			case 7: {
				if (caption != null) {
					// The text needs its width plus 12. The result is at least the background's
					// size and the icon's width plus 4, then 4 more each way. Example: text 50
					// wide and a 40-pixel background give 62 + 4 = 66.
					xLayout = AppUtils.stringWidth(ItemScreen.symbolFont, caption.toString()) + 12;
					yLayout = ItemScreen.symbolFont.getHeight();
				}
				Image background;
				if (-1 == iconId) {
					background = IconCache.getIcon(1127936);
				} else {
					background = IconCache.getIcon(iconId);
				}
				if (background != null) {
					xLayout = Math.max(xLayout, background.getWidth());
					yLayout = Math.max(yLayout, background.getHeight());
				}
				if (imageId != NO_ID) {
					Image icon;
					// In left-to-right layout, this id is sized by the icon that paint mirrors it
					// from.
					if (!ItemScreen.isRtlLayout() && imageId == 1179408) {
						icon = IconCache.getIcon(1121024);
					} else {
						icon = IconCache.getIcon(imageId);
					}
					if (icon != null) {
						xLayout = Math.max(xLayout, icon.getWidth() + 4);
					}
				}
				// add padding
				xLayout += 4;
				yLayout += 4;
				break;
			}

			case 8:
				// full width, fixed height
				xLayout = super.screen.getContentWidth();
				yLayout = 2 + barHeight + 2 + 2 * labelFont.getHeight();
				// add 3rd line height, if necessary
				if (line3 != null) {
					yLayout += labelFont.getHeight();
				}
				break;

			case 9: {
				// Walks the columns as paintChoices does, starting 5 pixels in. Icons add their
				// width plus 2; with RIGHT flags x first jumps to the right edge, and with HCENTER
				// it moves halfway toward it. Weighted columns add their share of the current
				// bounds width, so the result depends on the bounds set earlier.
				int x = 5;
				int iconIndex = 0;
				int textIndex = 0;
				int weightIndex = 0;
				for (int i = 0; i < choiceTypes.length; i++) {
					if (choiceTypes[i] == 2) {
						if (choiceIconIds != null && choiceIconIds[iconIndex] != -1) {
							Image icon = IconCache.getIcon(choiceIconIds[iconIndex]);
							if ((layoutFlags & Graphics.RIGHT) == Graphics.RIGHT) {
								x = super.bounds.width - 2 - 1;
							} else if ((layoutFlags & Graphics.HCENTER) == Graphics.HCENTER) {
								x += (super.bounds.width - x) / 2;
							}
							x += icon.getWidth() + 2;
							iconIndex++;
						}
					} else if (choiceTypes[i] == 0 || choiceTypes[i] == 1 || choiceTypes[i] == 3) {
						if (choiceTypes[i] == 3) {
							x += super.bounds.width * choiceWeights[weightIndex] / 100;
							weightIndex++;
						} else {
							x += AppUtils.stringWidth(choiceFont, choiceTexts[textIndex].toString());
						}
						textIndex++;
					}
				}
				xLayout = x;
				int rowHeight;
				// The row height is the font plus 2 above and below, or the tallest icon when that
				// is at least as tall.
				yLayout = rowHeight = 2 + choiceFont.getHeight() + 2;
				if (choiceIconIds != null) {
					// find max icon height
					int maxY = 0;
					for (int i = 0; i < choiceIconIds.length; i++) {
						Image icon;
						if (choiceIconIds[i] != -1 && (icon = IconCache.getIcon(choiceIconIds[i])) != null
								&& icon.getHeight() > maxY) {
							maxY = icon.getHeight();
						}
					}
					if (maxY >= rowHeight) {
						rowHeight = maxY;
						yLayout = maxY;
					}
				}
				// Sub-item lines add height when a visible, pressed row has them, or whenever
				// subItemsHidden is set. Example: row 24 and font 16 give topy 4; two 14-pixel
				// detail lines add 32, so the height is max(24, 4 + 16 + 32 + 2) = 54.
				if (super.visible && hasSubItems && subItems != null && pressed || subItemsHidden) {
					// position the text starting from the top
					int space;
					int topy = ((space = rowHeight - choiceFont.getHeight()) >> 1) + space % 2;
					int sy = subItems.length * (detailFont.getHeight() + 2);
					yLayout = Math.max(yLayout, topy + choiceFont.getHeight() + sy + 2);
				}
				break;
			}

			case 18:
			case 22:
				// A spacer without fixedSize measures 0 x 0.
				if (fixedSize != null) {
					xLayout = fixedSize.width;
					yLayout = fixedSize.height;
				}
				break;

			case 20:
				xLayout = size.width;
				// The 4 extra pixels give the 2-pixel gaps that paint leaves above and below the
				// fill.
				yLayout = size.height + 4;
				break;

			case 23:
				for (int i = 0; i < lines.length; i++) {
					String line = lines[i];
					xLayout = Math.max(xLayout, AppUtils.stringWidth(labelFont, line) + 16);
				}
				// One font height per line plus 4, the offset paint starts drawing from.
				yLayout = lines.length * labelFont.getHeight() + 3 + 1;
				break;

			case 24: {
				Image icon;
				int h = (icon = IconCache.getIcon(imageId)).getHeight();
				int ht = labelFont.getHeight();
				// Width is the wider of the caption and the icon; height is 4 more than the taller
				// of the icon and the font.
				xLayout = Math.max(AppUtils.stringWidth(labelFont, caption.toString()), icon.getWidth());
				yLayout = 4 + Math.max(h, ht);
				break;
			}

			default:
				// Default size: one caption line plus 2. caption must be non-null.
				yLayout = labelFont.getHeight() + 2;
				xLayout = AppUtils.stringWidth(labelFont, caption.toString()) + textPadding;
				break;
		}
		return new Size(xLayout, yLayout);
	}

	/** Returns the preferred size of the item. */
	public Size getPreferredSize() {
		// Progress and choice rows return a new 7 x 0 size on each call; other types return the
		// stored preferred size.
		Size pref = super.preferredSize;
		switch (super.type) {
			case 8:
			case 9:
				pref = new Size(7, 0);
				break;
			default:
				break;
		}
		return pref;
	}

	public void setBounds(Rect rect) {
		super.setBounds(rect);
		switch (super.type) {
			case 9: {
				// the text column that takes the remaining width
				int freeColumnIndex = -1;
				for (int i = 0; i < choiceTypes.length; i++) {
					if (choiceTypes[i] == 1) {
						freeColumnIndex = i;
					} else if (choiceTypes[i] == 0 && freeColumnIndex == -1) {
						freeColumnIndex = i;
					}
				}
				int firstColumnWidth = 0;
				int secondColumnWidth = 0;
				int iconIndex = 0;
				int choiceIndex = 0;
				int weightIndex = 0;
				int freeIndex = -1;
				// Every other column's width is summed on the side of the free column where it
				// sits; with no free column, all widths go to the second sum.
				for (int i = 0; i < choiceTypes.length; i++) {
					if (choiceTypes[i] != 0 && choiceTypes[i] != 1 && choiceTypes[i] != 3) {
						if (choiceIconIds != null && choiceIconIds[iconIndex] != -1) {
							// image item
							Image image;
							int imageWidth = (image = IconCache.getIcon(choiceIconIds[iconIndex])).getWidth() + 2;
							if (i <= freeColumnIndex) {
								firstColumnWidth += imageWidth;
							} else if (i > freeColumnIndex) {
								secondColumnWidth += imageWidth;
							}
							iconIndex++;
						}
					} else {
						// Text columns count their measured width plus 4.
						int tlen = AppUtils.stringWidth(choiceFont, choiceTexts[choiceIndex].toString()) + 4;
						if (choiceTypes[i] == 3) {
							int p;
							// A weighted column wider than its share is cut. With rect width 200
							// and weight 30 the share is 60, so a 74-pixel text is refitted to 56
							// pixels and counts as 60. choiceTexts itself is replaced, so a later,
							// wider layout starts from the shortened text.
							if ((p = rect.width * choiceWeights[weightIndex] / 100) < tlen + 4) {
								tlen = p;
								choiceTexts[choiceIndex] = new StringBuffer(
										ItemScreen.fitText(choiceFont, choiceTexts[choiceIndex].toString(), p - 4));
							}
							weightIndex++;
						}
						if (i < freeColumnIndex) {
							firstColumnWidth += tlen;
						} else if (i > freeColumnIndex) {
							secondColumnWidth += tlen;
						}
						if (i == freeColumnIndex) {
							freeIndex = choiceIndex;
						}
						choiceIndex++;
					}
				}
				// With exactly two states, the second one sets the font style used for fitting;
				// paintChoices resets the style from the first state before drawing.
				if (choiceStates != null && choiceStates.length == 2) {
					choiceFont = Font.getFont(choiceFont.getFace(),
							choiceStates[1] ? Font.STYLE_BOLD : Font.STYLE_PLAIN, choiceFont.getSize());
				}
				// fit the free column into the remaining width
				choiceLabels = new StringBuffer[choiceTexts.length];
				for (int i = 0; i < choiceTexts.length; i++) {
					if (i == freeIndex) {
						int p;
						if ((p = rect.width - firstColumnWidth - secondColumnWidth) > 0) {
							choiceLabels[i] = new StringBuffer(
									ItemScreen.fitText(choiceFont, choiceTexts[i].toString(), p));
						} else {
							choiceLabels[i] = new StringBuffer("");
						}
					} else {
						choiceLabels[i] = choiceTexts[i];
					}
				}
				break;
			}

			default:
				break;
		}
	}

	/** Paints the choice items */
	private void paintChoices(Graphics g, boolean isVisibleView, boolean isFullView) {
		// The first state sets the base style for the whole row.
		if (choiceStates != null) {
			choiceFont = Font.getFont(choiceFont.getFace(),
					choiceStates[0] ? Font.STYLE_BOLD : Font.STYLE_PLAIN, choiceFont.getSize());
		}
		g.setFont(choiceFont);
		// Any sub-item data moves the text toward the top of the row instead of centering it in
		// the bounds.
		boolean showAdditionalInfo = (subItems != null) || subItemsHidden;
		// start cursors for the right and the left side of the item
		int secondItemX = super.bounds.width - 2 - 1;
		int firstItemX = 5;
		// Focused rows draw the frame and use focusColor, or else the selected color; unfocused
		// rows use normalColor, or else the item color. -1 means unset.
		if (isVisibleView) {
			paintFrame(g, 0, 0, super.bounds.width, super.bounds.height,
					isVisibleView, isFullView);
			if (focusColor >= 0) {
				g.setColor(focusColor);
			} else {
				g.setColor(ItemScreen.selectedColor);
			}
		} else if (normalColor >= 0) {
			g.setColor(normalColor);
		} else {
			g.setColor(ItemScreen.itemColor);
		}
		int itemHeight = choiceFont.getHeight();
		// Same row height rule as computeSize: the font plus 4, raised to the tallest icon.
		int yLayout = 2 + choiceFont.getHeight() + 2;
		if (choiceIconIds != null) {
			for (int i = 0; i < choiceIconIds.length; i++) {
				Image icon;
				if (choiceIconIds[i] != -1 && (icon = IconCache.getIcon(choiceIconIds[i])) != null) {
					yLayout = Math.max(yLayout, icon.getHeight());
				}
			}
		}
		int topy;
		if (showAdditionalInfo) {
			// Centered in the row with the odd pixel above; without sub-item data, the text is
			// centered in the whole bounds.
			topy = ((yLayout - itemHeight) >> 1) + (yLayout - itemHeight) % 2;
		} else {
			topy = (super.bounds.height - itemHeight) / 2;
		}
		int leftColumnLog = -1;
		int iconIndex = 0;
		int textIndex = 0;
		int weightIndex = 0;
		for (int i = 0; i < choiceTypes.length; i++) {
			if (choiceTypes[i] == 2) {
				if (choiceIconIds != null && choiceIconIds[iconIndex] != -1) {
					Image icon = IconCache.getIcon(choiceIconIds[iconIndex]);
					int y;
					if (showAdditionalInfo) {
						// With sub-item data, icons are centered in the row like the text, one
						// pixel lower; otherwise they are centered in the bounds.
						y = ((yLayout - icon.getHeight()) >> 1) + (yLayout - icon.getHeight()) % 2 + 1;
					} else {
						y = (super.bounds.height - icon.getHeight()) / 2;
					}
					// LEFT flags in left-to-right layout, or RIGHT in right-to-left, stack icons
					// leftward from the right cursor; other flags advance from the left cursor.
					if ((layoutFlags & Graphics.RIGHT) == Graphics.RIGHT && ItemScreen.isRtlLayout()
							|| (layoutFlags & Graphics.LEFT) == Graphics.LEFT && !ItemScreen.isRtlLayout()) {
						g.drawImage(icon, secondItemX, y, Graphics.TOP | Graphics.RIGHT);
						secondItemX -= icon.getWidth() + 2;
					} else {
						g.drawImage(icon, firstItemX, y, Graphics.TOP | Graphics.LEFT);
						firstItemX += icon.getWidth() + 2;
					}
					iconIndex++;
				}
			} else if (choiceTypes[i] == 0 || choiceTypes[i] == 1 || choiceTypes[i] == 3) {
				Font lf = g.getFont();
				// Each column is bold or plain from choiceStates when the array has an entry for
				// this text index; the previous font is restored after the column.
				if (choiceStates != null && textIndex < choiceStates.length) {
					g.setFont(Font.getFont(lf.getFace(),
							choiceStates[textIndex] ? Font.STYLE_BOLD : Font.STYLE_PLAIN, lf.getSize()));
				}
				// Same side rule as for icons, decided by alignFlags.
				if ((alignFlags & Graphics.RIGHT) == Graphics.RIGHT && ItemScreen.isRtlLayout()
						|| (alignFlags & Graphics.LEFT) == Graphics.LEFT && !ItemScreen.isRtlLayout()) {
					drawTextClipped(g, choiceLabels[textIndex].toString(),
							secondItemX, topy, Graphics.TOP | Graphics.RIGHT);
				} else if (isVisibleView && editable) {
					// scrolled text of the focused item
					drawTextClipped(g, choiceTexts[textIndex].toString().substring(scrollPos), firstItemX, topy,
							Graphics.TOP | Graphics.LEFT);
					// A focused scrolling row draws the full text from scrollPos instead of the
					// fitted label. leftColumnLog keeps the x of the first text drawn from the
					// left, where the sub-items align.
					if (leftColumnLog == -1) {
						leftColumnLog = firstItemX;
					}
				} else {
					drawTextClipped(g, choiceLabels[textIndex].toString(),
							firstItemX, topy, Graphics.TOP | Graphics.LEFT);
					if (leftColumnLog == -1) {
						leftColumnLog = firstItemX;
					}
				}
				// Weighted columns move their cursor by their share of the width; other columns
				// move it by their label width in the current font.
				if (choiceTypes[i] == 3) {
					if ((alignFlags & Graphics.RIGHT) == Graphics.RIGHT && !ItemScreen.isRtlLayout()
							|| (alignFlags & Graphics.LEFT) == Graphics.LEFT && ItemScreen.isRtlLayout()) {
						firstItemX += super.bounds.width * choiceWeights[weightIndex] / 100;
					} else {
						secondItemX -= super.bounds.width * choiceWeights[weightIndex] / 100;
					}
					weightIndex++;
				} else if ((alignFlags & Graphics.RIGHT) == Graphics.RIGHT && !ItemScreen.isRtlLayout()
						|| (alignFlags & Graphics.LEFT) == Graphics.LEFT && ItemScreen.isRtlLayout()) {
					firstItemX += AppUtils.stringWidth(g.getFont(), choiceLabels[textIndex].toString());
				} else {
					secondItemX -= AppUtils.stringWidth(g.getFont(), choiceLabels[textIndex].toString());
				}
				g.setFont(lf);
				textIndex++;
			}
		}
		// paint sub-items below the texts
		if (pressed && hasSubItems && this.subItems != null || subItemsHidden) {
			// Sub-item lines start 2 pixels below the row's text and step down by the detail font
			// height plus 2.
			int y = topy + choiceFont.getHeight() + 2;
			int servicey = detailFont.getHeight();
			g.setFont(detailFont);
			String[] lines = this.subItems;
			// When no text was drawn from the left, leftColumnLog is still -1 and the area is the
			// full width plus 1.
			int textAreaWidth = super.bounds.width - leftColumnLog;
			String[] wrappedLines;
			// Fitted lines are cached by width, and setSubItemsText resets subItemsWidth to -1 to
			// force a refit.
			if (subItemsWidth != textAreaWidth) {
				// regenerate the fitted lines only when the width changes
				String[] v = new String[lines.length];
				for (int i = 0; i < lines.length; i++) {
					v[i] = ItemScreen.fitText(detailFont, lines[i], textAreaWidth);
				}
				wrappedSubItems = v;
				subItemsWidth = textAreaWidth;
				wrappedLines = v;
			} else {
				wrappedLines = wrappedSubItems;
			}
			for (int i = 0; i < wrappedLines.length; i++) {
				// Line i takes its style from choiceStates[i + 1], so the states array needs one
				// more entry than there are sub-item lines.
				if (choiceStates != null) {
					Font font;
					g.setFont(Font.getFont((font = g.getFont()).getFace(),
							choiceStates[i + 1] ? Font.STYLE_BOLD : Font.STYLE_PLAIN, font.getSize()));
				}
				// Right-to-left layout starts the lines at leftColumnLog, anchored left; otherwise
				// the lines are anchored to the right edge.
				if (ItemScreen.isRtlLayout()) {
					drawTextClipped(g, wrappedLines[i], leftColumnLog, y, Graphics.TOP | Graphics.LEFT);
				} else {
					drawTextClipped(g, wrappedLines[i], super.bounds.width, y, Graphics.TOP | Graphics.RIGHT);
				}
				y += servicey + 2;
			}
		}
	}

	/** Paints the two-color background and the border of an item */
	public static void paintFrame(Graphics g, int x, int y, int width, int height,
			boolean focused, boolean pressed) {
		// The fill sits inside the 1-pixel border. With height 21, half is 10: the top color
		// covers rows y+1..y+10 and the bottom color rows y+11..y+19, which leaves rows y and y+20
		// for the border.
		int half = height >> 1;
		int topColor = ItemScreen.gradientStartColor;
		int bottomColor = ItemScreen.gradientEndColor;
		g.setColor(topColor);
		g.fillRect(x + 1, y + 1, width - 2, half);
		g.setColor(bottomColor);
		g.fillRect(x + 1, y + half + 1, width - 2, half - 1);
		paintBorder(g, x, y, width, height, focused);
	}

	public static void paintFrameAtOrigin(Graphics g, int x, int y, int width, int height,
			boolean focused, boolean pressed) {
		// Draws at the origin, whatever x and y are.
		paintFrame(g, 0, 0, width, height, focused, pressed);
	}

	/** Paints a border with cut corners */
	public static void paintBorder(Graphics g, int x, int y, int width, int height, boolean focused) {
		// Each of the four lines stops one pixel short of its ends, so the corner pixels stay
		// undrawn and the corners look cut.
		g.setColor(focused ? ItemScreen.focusBorderColor : ItemScreen.subtitleColor);
		g.drawLine(x + 1, y, x + width - 2, y);
		g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
		g.drawLine(x, y + 1, x, y + height - 2);
		g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
	}

	/**
	 * Determines whether the item is cacheable, which should be based on
	 * application settings and the item-specific setting.
	 */
	protected final boolean isCacheable() {
		// Both switches must be on: this item's flag, and useCache on the ClientConfig that owns
		// the MailStore instance.
		if (cacheable
				&& ((ClientConfig) MailStore.getInstance().getOwner()).useCache) {
			return true;
		}
		return false;
	}

	/**
	 * Appends a cache key to the specified buffer. The cache key includes
	 * unique properties that affect the rendering of the item.
	 */
	protected final void appendCacheKey(StringBuffer buf) {
		// Only cacheable choice rows build their own key; everything else defers to the base
		// class.
		if (cacheable && (super.type == 9)) {
			// The key lists whether sub-item data exists, each state, a 0, then the hashes and
			// icon ids, the editable flag and both colors.
			buf.append((subItems != null || subItemsHidden) ? 1 : 0);
			if (choiceStates != null) {
				for (int i = 0; i < choiceStates.length; i++) {
					buf.append((choiceStates[i]) ? 1 : 0);
				}
			}
			buf.append(0);
			if (choiceFont != null) {
				buf.append(choiceFont.hashCode());
			}
			if (choiceTexts != null) {
				// StringBuffer does not override hashCode, so these values identify the buffer
				// objects, not their contents. setText and the weighted-column fit in setBounds
				// replace buffers, which changes the key.
				for (int i = 0; i < choiceTexts.length; i++) {
					if (choiceTexts[i] != null) {
						buf.append(choiceTexts[i].hashCode());
					}
				}
			}
			if (subItems != null) {
				for (int i = 0; i < subItems.length; i++) {
					if (subItems[i] != null) {
						// String hashes follow content, so equal sub-item texts give equal key
						// parts.
						buf.append(subItems[i].hashCode());
					}
				}
			}
			if (choiceIconIds != null) {
				for (int i = 0; i < choiceIconIds.length; i++) {
					// Icon ids of -1 are left out of the key.
					if (choiceIconIds[i] != -1) {
						buf.append(choiceIconIds[i]);
					}
				}
			}
			buf.append((editable) ? 1 : 0);
			buf.append(focusColor);
			buf.append(normalColor);
			return;
		}
		super.appendCacheKey(buf);
	}
}
