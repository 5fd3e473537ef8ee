package email40.app.account2;

import java.util.Timer;

import javax.microedition.lcdui.Command;

import email40.app.icons.IconCache;
import email40.app.lang.LanguageStrings;
import email40.app.lang.LocalizedStrings;
import email40.app.ui.DisplayManager;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.Rect;
import email40.app.ui.Size;
import email40.app.ui.TextItem;
import email40.app.util.StringUtils;

/** UI helper methods for dialogs and popups. */
public final class DialogFactory {

	/**
	 * Creates a dialog, either as a popup or as a full dialog.
	 * 
	 * @param imageId ID of image to place in the dialog.
	 * @param popin Text resource to place in the dialog.
	 * @param popout Null or text resource to place above the text.
	 * @param listener Form listener.
	 * @param parsetags True to parse tags.
	 * @param smallimage True to omit the banner icon of a full dialog.
	 * @param smalls Unused.
	 * @param ispopup True to build a popup.
	 * @return Form dialog.
	 */
	public static ItemScreen createPopUp(int imageId, String popin,
			String popout, FormListener listener, boolean parsetags,
			boolean smallimage, boolean smalls, boolean ispopup) {

		// Popup layout.

		if (ispopup) {

			boolean parse = parsetags;
			FormListener formlistener = listener;

			String popoutstring = popout;
			String popinstring = popin;

			// Convert icon to its big variant

			switch (imageId) {
			// Small icon ids are swapped for their big variants before the popup-mode check. As a
			// result, those three ids also put the form in popup mode.
			case 1114672:
				imageId = 1123651;
				break;
			case 1114673:
				imageId = 1123649;
				break;
			case 1114674:
				imageId = 1123648;
				break;
			}

			// Message

			FormItem es;
			FormItem[] mes = null;
			ItemScreen form = new ItemScreen(formlistener,
					"createBasePopUpDialog");
			int icon = imageId;
			if (icon == 1123651 || icon == 1123649
					|| icon == 1123650
					|| icon == 1123648) {
				form.resetIcon();
			}

			// Narrow and center the bounds

			Rect rc = form.getBounds();
			// The popup is 90% of the current width and centred. For example, a width of 240 gives
			// 216 wide at x = 12.
			int width = rc.width * 9 / 10;
			int x = (rc.width - width) / 2;
			form.setBounds(new Rect(x, rc.y, width, rc.height));

			form.clearItems();
			form.setLayoutFlags(1);

			// Info

			es = null;
			FormItem[] items = null;
			// A negative imageId means no icon.
			if (imageId > -1) {

				// Big icon

				es = FormItem2.createImageItem(form, imageId, "", true);
				es.setPadding(1);
				es.setFullWidth(false);
			}

			// Title

			if (StringUtils.hasText(popoutstring)) {
				items = FormItem2.splitText(form, popoutstring, false, true, -1,
						true, 0, false);
				for (int i = 0; i < items.length; i++) {
					items[i].setFullWidth(false);
				}
			}

			// Text

			if (!parse) {
				FormItem[] textItems = null;
				textItems = FormItem2.splitText(form, popinstring, false, true,
						-1, false, 0, false);

				if (textItems != null) {
					for (int i = 0; i < textItems.length; i++) {
						textItems[i].setFullWidth(false);
					}
				}
				mes = textItems;
			} else {
				// A null popin with parsing on produces no text items, so only the icon and title
				// are packed.
				if (popinstring != null) {
					StringBuffer mesBuffer = new StringBuffer();

					// The 0xe003 character is placed before the normalized text that buildItems
					// receives.
					StringUtils.appendChar(mesBuffer, (char) 0xe003,
							(short) 0);

					mesBuffer.append((Object) StringUtils.normalize(
							popinstring.toCharArray(), true));
					mes = AppUtils.buildItems(form, mesBuffer.toString()
							.toCharArray(), false, true, ItemScreen.baseFont);
					for (int i = 0; i < mes.length; i++) {
						mes[i].setFullWidth(false);
					}
				}
			}

			// Packing

			FormItem eleref = null;
			if (es != null) {

				form.addItem(FormItem2.createSpacer(form, 6, true));
				form.addItem(es);
				es = FormItem2.createSpacer(form, 6, true);
				form.addItem(es);
				eleref = es;
			}

			if (items != null) {
				form.addItems(items);
				eleref = items[items.length - 1];
			}
			if (mes != null) {
				form.addItems(mes);
				eleref = mes[mes.length - 1];
			}

			// Add footer

			if (items != null || mes != null) {
				// A trailing spacer follows the texts and becomes the item the footer sizes.
				es = FormItem2.createSpacer(form, 6, true);
				form.addItem(es);
				eleref = es;
			}

			setDialogFooter(form, eleref);

			return form;
		} else {
			FormListener formlistener = listener;
			boolean parse = parsetags;
			String popoutstring = popout;
			String popinstring = popin;
			boolean big = smallimage;

			ItemScreen form = new ItemScreen(formlistener, "createBaseDialog");
			int im = imageId;
			if (im == 1114672 || im == 1114673
					|| im == 1114674) {
				form.resetIcon();
			}

			// Passing smallimage as true skips both the layout reset and the banner.
			if (!big) {
				form.clearItems();

				// Banner icon

				form.addItem(FormItem2.createImageItem(form,
						1115136, "", false));
			}

			int i = imageId;
			if (i > -1) {
				FormItem es = FormItem2.createImageItem(form, imageId, "", true);
				// The icon sits centred in a 40 px band. A 24 px icon gets 8 px spacers above and
				// below, and an icon taller than 40 px gets none.
				int padding = Math.max(0, (40 - IconCache.getIcon(imageId).getHeight()) / 2);
				form.addItem(FormItem2.createSpacer(form, padding, true));
				form.addItem(es);
				form.addItem(FormItem2.createSpacer(form, padding, true));
			}

			// Texts

			if (StringUtils.hasText(popoutstring)) {
				form.addItems(FormItem2.splitText(form, popoutstring, false,
						true, -1, true, 0, false));
			}

			if (!parse) {
				form.addItems(FormItem2.splitText(form, popinstring, false,
						false, -1, false, 0, false));
			} else {
				StringBuffer sb = new StringBuffer();

				StringUtils.appendChar(sb, (char) 0xe003, (short) 0);

				// In this branch popin must not be null when parse is true. The popup branch
				// instead skips a null popin.
				sb.append((Object) StringUtils.normalize(popinstring.toCharArray(), true));
				FormItem[] itemsA = AppUtils.buildItems(form, sb.toString().toCharArray(),
						false, false, ItemScreen.baseFont);
				form.addItems(itemsA);
			}

			return form;
		}
	}

	private static void setDialogFooter(ItemScreen form, FormItem eleref) {
		DisplayManager mgr = DisplayManager.getInstance();
		// The item is sized to 90% of the usable width, matching the narrowed popup. For example,
		// 320 becomes 288.
		int poppw = mgr.getUsableSize().width * 9 / 10;
		form.fitBounds(eleref, new Size(poppw, 0));
		form.setLayoutFlags(33);
	}

	/**
	 * Creates a confirmation popup.
	 * 
	 * @param imageId ID of image to place in the dialog.
	 * @param popin Text resource to place in the popup.
	 * @param listener Form listener.
	 * @param okcommand Null or confirm command.
	 * @param cancelcommand Null or cancel command.
	 * @param parsetags True to parse tags.
	 * @return Form dialog.
	 */
	public static ItemScreen createConfirmDialog(int imageId, String popin,
			FormListener listener, Command okcommand, Command cancelcommand,
			boolean parsetags) {

		FormListener formlistener = listener;
		boolean parse = parsetags;
		String popinstring = popin;

		ItemScreen form = createPopUp(imageId, popinstring, null, formlistener,
				parse, false, false, true);
		if (okcommand != null) {
			// The second argument is true only when no cancel command is supplied.
			form.addExtraObject((Object) okcommand, (cancelcommand == null));
		}
		if (cancelcommand != null) {
			form.addExtraObject(cancelcommand);
		}

		return form;
	}

	/**
	 * Creates a popup with two commands.
	 * 
	 * @param str Text resource to place in the popup.
	 * @param lcommand First command.
	 * @param rcommand Second command.
	 * @param listener Form listener.
	 * @param imageId ID of image to place in the dialog.
	 */
	public static ItemScreen createCommandDialog(String str, Command lcommand,
			Command rcommand, FormListener listener, int imageId, boolean popup,
			boolean parse, boolean tempframe) {

		FormListener formlistener = listener;
		String popinstring = str;
		// lcommand is registered with setCommand and rcommand with addCommand. The text is never
		// tag-parsed here.
		Command leftcommand = rcommand;
		Command rightcommand = lcommand;

		ItemScreen form = createPopUp(imageId, popinstring, null,
				formlistener, false, false, false, true);
		form.addExtraObject((Object) rightcommand, false);
		form.addExtraObject(leftcommand);

		return form;
	}

	/** Box to edit a line. */
	public static ItemScreen createEditorDialog(String label,
			String defaultvalue, FormListener listener, Command okcommand,
			Command cancelcommand, int icon128) {

		FormListener formlistener = listener;

		Command leftcommand = cancelcommand;
		Command rightcommand = okcommand;

		// Message

		ItemScreen form = new ItemScreen(formlistener,
				"createEditorPopupDialog");
		form.resetIcon();

		form.clearItems();
		form.setLayoutFlags(1);
		FormItem2 es;

		// Info

		es = FormItem2.createImageItem(form, 1123649, "", true);

		es.setPadding(1);
		es.setFullWidth(false);
		es.computeSize();

		form.addItem(FormItem2.createSpacer(form, 6, true));
		form.addItem(es);
		form.addItem(FormItem2.createSpacer(form, 6, true));

		es = FormItem2.createItemWithMode(form, label, defaultvalue, 4, 300, true);
		es.priority = 1;
		form.addItem(es);

		FormItem spacer = FormItem2.createSpacer(form, 6, true);
		form.addItem(spacer);
		setDialogFooter(form, spacer);

		form.setLayoutFlags(33);

		form.addExtraObject((Object) rightcommand, false);
		form.addExtraObject(leftcommand);

		return form;
	}

	public static ItemScreen createSimpleProgressDialog(String message,
			String progress, FormListener listener) {

		ItemScreen form = new ItemScreen(listener, "ProgressDialog");

		DisplayManager mgr = DisplayManager.getInstance();
		int h = mgr.getUsableSize().height;
		// The dialog starts a third of the way down, with a height of h / 1.25. For h = 300, that
		// gives y = 100 and height 240.
		form.setBounds(new Rect(0, h / 3, mgr.getUsableSize().width,
				(int) (h / 1.25)));

		form.setLayoutFlags(32);
		form.clearItems();
		form.setLayoutFlags(1);

		form.addItem(FormItem2.createSpacer(form, ItemScreen.baseFont.getHeight() * 5, false));

		FormItem status = FormItem2.createStatusItem(form, (short) 0, progress);
		status.setPadding(1);
		status.setFocusable(false);
		status.setLink(message);
		form.addItem(status);
		return form;
	}

	/** Item showing the current progress frame. */
	private static FormItem2 progressItem;

	private static String[][] frames = null;

	private static int frameCursor;

	private static int frameIndex;

	private static Timer timer = null;

	private static long lastUpdateTime;

	private static ItemScreen progressDialog;

	/**
	 * Creates a progress dialog.
	 * 
	 * @param type
	 *            Type of progression.
	 * @param header
	 *            Text resource to place in the dialog.
	 * @param listener
	 *            Form listener.
	 * @param smallicon
	 *            True to omit the banner icon.
	 * @param g
	 *            Extra text data, depending on the type.
	 * @return The form of the progress dialog.
	 */
	public static ItemScreen createProgressDialog(short type, String header,
			FormListener listener, boolean smallicon, Object g) {
		ItemScreen form = new ItemScreen(listener, "ProgressDialog");

		// A type outside 0 to 4, or type 2 with g neither String nor String[], returns a bare
		// form. That form is not recorded as the progress dialog.
		if (type == 0) {
			form.clearItems();
			if (!StringUtils.hasText(header)) {
				header = "Progress Dialog: TODO";
			}
			form.addItem(FormItem2.newTextItem(form, header, false, true));
		} else if (type == 1) {
			String status = (String) g;
			boolean smallIcon = smallicon;
			form.setLayoutFlags(3);
			form.resetIcon();
			if (!smallIcon) {
				form.clearItems();

				// Banner icon

				form.addItem(FormItem2.createImageItem(form,
						1115136, "", false));
			}

			form.setLayoutFlags(1);

			form.addItem(FormItem2.createSpacer(form, ItemScreen.baseFont.getHeight(), false));

			// Status

			String s = ItemScreen.fitText(status, form.getBounds().width - 4);
			// The status is truncated to the form width minus 4 before it becomes the single
			// string argument.
			String[] p = { s };
			FormItem[] items = FormItem2.splitText(form, LocalizedStrings
					.getCurrentStringWithArgs(LanguageStrings.codeTable133, p), false, true,
					ItemScreen.itemColor, false, 0, false);

			form.addItems(items);

			int last = 0;
			frameCursor = 0;
			frameIndex = 0;

			// The frames come from one ';'-separated string, and frameIndex is advanced before the
			// first read. With four entries, the first frame shown is index 1. With one entry, it
			// is index 0.
			frames = new String[][] { StringUtils.split(LocalizedStrings.getString((short) 187), ';', false) };
			frameIndex = (frameIndex + 1) % frames[last].length;
			String frame = frames[last][frameIndex];

			form.addItem(FormItem2.createSpacer(form, DisplayManager.getInstance().getUsableSize().height/10+2, false));
			
			FormItem eg = FormItem2.createBold(form, 1123072, 8, 0, 0, 100, false, LocalizedStrings.getString((short) 188), 15, true);
			form.addItem(eg);
			FormItem spacer = FormItem2.createSpacer(form, 3, false);
			form.addItem(spacer);
			FormItem2 e = FormItem2.createSingleChoice(form, frame);
			e.setFocusable(true);
			form.addItem(e);
			progressItem = e;

			// Restart the frame refresh

			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (progressItem != null) {
				timer = new Timer();
				timer.scheduleAtFixedRate(new RefreshTimerTask(), 5000, 5000);
				lastUpdateTime = System.currentTimeMillis();
			}
			progressDialog = form;
		} else if (type == 2) {
			if (g instanceof String[]) {
				form = addTextLines(form, (String[]) g);
				return progressDialog = form;
			} else if (g instanceof String) {
				form = addWrappedText(form, (String) g);
				return progressDialog = form;
			}
		} else if (type == 3) {
			String delays = (String) g;
			form = createMessageDialog(form, header, delays);
			return progressDialog = form;
		} else if (type == 4) {

			// Message

			String s = header;

			form.setLayoutFlags(3);
			form.resetIcon();
			form.clearItems();

			// Banner icon

			form.addItem(FormItem2.createImageItem(form, 1115136, "", false));

			int sz;
			FormItem2 e = (FormItem2) form.getSpecialItem();
			if (e!=null)
				sz = e.computeSize().height;
			else
				sz = 20;
			
			// The spacer height is the special item's height plus 2, or 22 when there is no
			// special item.
			sz += 2;
			form.addItem(FormItem2.createSpacer(form, sz, false));
			FormItem[] items2 = FormItem2.splitText(form, s, false, true,
					ItemScreen.itemColor, false, 0,
					false);
			form.addItems(items2);
			form.addItem(FormItem2.createSpacer(form, sz, false));
			
			FormItem eg = FormItem2.createFrameSequence(form, 1123072, 8, 0, 0, 100, false);
			form.addItem(eg);

			progressDialog = form;
		}

		return form;
	}

	/**
	 * Sets up a progress dialog with a gauge, a header and a text.
	 * 
	 * @param form
	 *            Form dialog.
	 * @param header
	 *            Header.
	 * @param detail
	 *            Text placed below the separator.
	 * @return The form dialog.
	 */
	private static ItemScreen createMessageDialog(ItemScreen form, String header,
			String detail) {
		form.resetIcon();
		form.clearItems();

		// Banner icon

		form.addItem(FormItem2.createImageItem(form,
				1115136, "", false));

		form.setLayoutFlags(1);

		form
				.addItem(FormItem2.createSpacer(form, ItemScreen.baseFont.getHeight(),
						false));

		FormItem eg = FormItem2.createFrameSequence(form, 1123072, 8, 0, 0, 100, false);
		eg.setPadding(1);
		eg.setFocusable(true);
		form.addItem(eg);

		FormItem[] items2 = FormItem2.splitText(form, header, false, true,
				ItemScreen.itemColor, false, 0,
				false);
		for (int i = 0; i < items2.length; i++) {
			((TextItem) items2[i]).setPadding(17);
		}
		form.addItems(items2);
		
		// The separator is 1 px high and 16 px narrower than the usable width.
		Size size = new Size(DisplayManager.getInstance().getUsableSize().width-16, 1);
		// Spacer
		FormItem spacer = FormItem2.createBox(form, size, true);
		form.addItem(spacer);
		
		form.addItems(FormItem2.splitText(form, detail,
				false, false, -1, false, 0, false));

		return form;
	}

	private static ItemScreen addTextLines(ItemScreen form, String[] str) {

		// Message

		int ps = 1123072;

		DisplayManager mgr = DisplayManager.getInstance();
		form.setBounds(new Rect(0, mgr.getUsableSize().height/4,
				mgr.getUsableSize().width,
				mgr.getUsableSize().height * 3/4));

		form.setLayoutFlags(32);

		form.clearItems();
		form.setLayoutFlags(1);

		form.addItem(FormItem2.createSpacer(form, ItemScreen.baseFont.getHeight() << 1, false));

		// Indefinite gauge

		FormItem eg = FormItem2.createBold(form, ps, 8, 0, 0, 100, false, "",
				15, true);
		eg.setPadding(1);
		eg.setFocusable(true);
		form.addItem(eg);
		form.addItem(FormItem2.newTextItem(form, "", false, true));

		for (int i = 0; i < str.length; i += 1) {
			// The margin is 1/32 of the width. For a width of 320, lines wrap at 310. The caller's
			// array entries are overwritten with their wrapped text.
			int margin = form.getBounds().width / 32;
			int w = form.getBounds().width - margin;
			str[i] = ItemScreen.fitText(ItemScreen.baseFont, str[i], w);
			form.addItem(FormItem2.newTextItem(form, str[i], false, true));
		}
		return form;
	}

	private static ItemScreen addWrappedText(ItemScreen form, String desc) {

		// Message

		int ps = 1123072;

		DisplayManager mgr = DisplayManager.getInstance();
		form.setBounds(new Rect(0, mgr.getUsableSize().height/4,
				mgr.getUsableSize().width,
				mgr.getUsableSize().height * 3/4));

		form.setLayoutFlags(32);

		form.clearItems();
		form.setLayoutFlags(1);

		form.addItem(FormItem2.createSpacer(form, ItemScreen.baseFont.getHeight() << 1, false));

		// Indefinite gauge

		FormItem eg = FormItem2.createBold(form, ps, 8, 0, 0, 100, false, "",
				15, true);
		eg.setPadding(1);
		eg.setFocusable(true);
		form.addItem(eg);
		form.addItem(FormItem2.newTextItem(form, "", false, true));
		FormItem[] items;
		items = FormItem2.splitText(form, desc, false, false, 0, false,
				0, false);
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				((TextItem)items[i]).setPadding(17);
			}
			form.addItems(items);
		}
		return form;
	}

	/**
	 * Updates the text of the progress item.
	 * 
	 * @param progressInfo
	 *            Progress status.
	 */
	public synchronized static void updateProgress(String progressInfo) {
		// This does nothing when no progress item exists. Synchronization orders it against
		// hideProgress.
		if (progressItem != null) {
			progressItem.setSubItemsText(progressInfo);
			lastUpdateTime = System.currentTimeMillis();
		}
	}

	/** Releases the progress dialog and its progress item. */
	public static void hideProgress(boolean showalert) {
		// When a progress item exists and under 2000 ms have passed since the last update, the
		// thread sleeps for the rest of the 2000 ms before clearing. An interrupt ends the wait early.
		long timeToWait;
		boolean hasItem;
		synchronized (DialogFactory.class) {
			timeToWait = 2000 - (System.currentTimeMillis() - lastUpdateTime);
			hasItem = progressItem != null;
		}
		if (hasItem && timeToWait > 0) {
			try {
				Thread.sleep(timeToWait);
			} catch (InterruptedException e) {
			}
		}
		synchronized (DialogFactory.class) {
			progressDialog = null;
			progressItem = null;
		}
	}

	static FormItem2 getProgressItem() {
		return progressItem;
	}
	
	/**
	 * The value is returned so the assignment can be used inside an expression.
	 */
	static int setFrameIndex(int value) {
		frameIndex = value;
		return value;
	}

	static int getFrameIndex() {
		return frameIndex;
	}
	
	static String[][] getFrames() {
		return frames;
	}

	static int getDefaultValue() {
		return 0;
	}

	static Timer getTimer() {
		return timer;
	}

	/**
	 * The argument is not read. Only the static reference is dropped and null returned, and no
	 * cancel call is made here.
	 */
	static Timer clearTimer(Timer timer) {
		DialogFactory.timer = null;
		return null;
	}
}
