/*
 * Runs a MIDlet under the headless emulator that prepares the store, controller, fonts, theme and
 * display manager in the client's order, and gives UI tests helpers to show a screen, press keys
 * and count pixels. start launches it only while instance is null, and startApp sets instance, so
 * one MIDlet serves every test in the JVM. show and key then act through the shared
 * DisplayManager.
 */
package email40.app.ui;

import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.oz.mobile.device.email40.j2me.application.AppController;

import email40.app.account2.AppUtils;
import email40.app.account3.MailStore;
import email40.app.codec.AppStorage;
import email40.app.config.ClientConfig;
import email40.app.html.BaseController;
import email40.app.html.ClientCallbacks;
import email40.app.html.ThemeResources;
import testsupport.Midp;

/**
 * Test-only MIDlet: sets up the store, the controller, fonts and theme as the e-mail MIDlet does,
 * then shows a sample form of items.
 */
public class UiTestMidlet extends MIDlet {

	/**
	 * Set by startApp; start checks it so that a second MIDlet is never launched.
	 */
	static UiTestMidlet instance;

	protected void startApp() {
		instance = this;
		// The store is created before the mail store gets its listener and before any screen is
		// built.
		new AppStorage(new ClientConfig());
		MailStore.getInstance().setListener(new ClientCallbacks());
		BaseController.midlet = this;
		// The controller and its display are set here because show calls setCurrent on
		// activeController.display.
		BaseController.activeController = new AppController();
		BaseController.activeController.display = Display.getDisplay(this);
		prepareDisplay();
		show(new Sample().form);
	}

	/** Themes, layout, fonts, image cache and display manager, as the client's start-up sets them. */
	public static void prepareDisplay() {
		ThemeResources.getInstance();
		ItemScreen.detectLayout();
		ItemScreen.setFonts(AppUtils.getProportionalBoldFont(), AppUtils.getSmallPlainFont(), AppUtils.getSmallFont(),
				AppUtils.getSmallDefaultFont(), AppUtils.getSmallBoldFont(), AppUtils.getProportionalFont(),
				AppUtils.getBoldSystemFont(), AppUtils.getBoldDefaultFont(), AppUtils.getBoldFont());
		ItemScreen.initFonts();
		ItemScreen.createImageCache();
		DisplayManager.getInstance();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	static synchronized void start() throws Exception {
		if (instance == null) {
			Midp.start(UiTestMidlet.class.getName(), new Properties());
		}
	}

	/**
	 * Puts the screen on the display manager, then makes the manager's canvas the current
	 * displayable, and answers the screen.
	 */
	static ItemScreen show(ItemScreen screen) {
		DisplayManager.getInstance().show(screen);
		BaseController.activeController.display.setCurrent(DisplayManager.getInstance().getCanvas());
		return screen;
	}

	/** Presses and releases a key on the top widget, as the canvas does. */
	static void key(int code) {
		DisplayManager.getInstance().keyPressed(code);
		DisplayManager.getInstance().keyReleased(code);
	}

	/** Counts the pixels of the colour inside the area. */
	static int countColor(Image image, int rgb, Rect area) {
		// The area is in image coordinates; getRGB fills the buffer row by row, with a scan length
		// equal to the area's width.
		int[] px = new int[area.width * area.height];
		image.getRGB(px, 0, area.width, area.x, area.y, area.width, area.height);
		int n = 0;
		for (int i = 0; i < px.length; i++) {
			// Alpha is masked off on both sides, so a pixel of 0xFF112233 matches rgb 0x112233.
			if ((px[i] & 0xFFFFFF) == (rgb & 0xFFFFFF)) {
				n++;
			}
		}
		return n;
	}

	/** A form of items whose listener offers three commands and records what the form reports. */
	static final class Sample implements FormListener {
		/**
		 * open and about are kept so that tests can compare invoked commands by identity; Delete
		 * is made new on every getCommands call.
		 */
		final Command open = new Command("Open", Command.SCREEN, 1);
		final Command about = new Command("About", Command.SCREEN, 3);
		final Vector invoked = new Vector();
		final Vector events = new Vector();
		/**
		 * The form is created before the items below, which take it as their owner.
		 */
		final ItemScreen form = new ItemScreen(this, "UiTestForm");
		final TextItem label = FormItem2.newTextItem(form, "Account settings", false, true);
		final FormItem2 input = FormItem2.createItemWithMode(form, "Name", "Ann", 0, 40, true);
		final CheckItem check = CheckItem.create(form, "Sync", new String[] { "On" }, new int[] { 1125153, 1125152 });
		final TableItem[] rows = new TableItem[12];

		Sample() {
			form.addItem(label);
			form.addItem(input);
			form.addItem(check);
			form.addItem(RadioGroup.create(form, "Interval", new String[] { "15 min", "1 hour", "Never" },
					new String[] { "", "", "" }, new int[] { 1117250, 1117251 }));
			for (int i = 0; i < rows.length; i++) {
				// Each row holds one text cell and is made focusable, so focus steps through all
				// twelve.
				rows[i] = TableItem.create(form, new String[] { "Row " + i }, null, new int[] { 0 }, false, false,
						new short[] { 4 }, null);
				rows[i].setFocusable(true);
				form.addItem(rows[i]);
			}
		}

		public void onItemEvent(FormItem item, int type) {
			// An item reported with type 4 is recorded as the item's toString followed by "/4",
			// which is the form ItemScreenTest looks for.
			events.addElement(item + "/" + type);
		}

		public Vector getCommands(FormItem item, ItemScreen screen) {
			Vector v = new Vector();
			v.addElement(open);
			v.addElement(new Command("Delete", Command.SCREEN, 2));
			v.addElement(about);
			return v;
		}

		public void onCommand(Command command, FormItem item, ItemScreen screen) {
			invoked.addElement(command);
		}

		public void setFocused(boolean focused) {
		}
	}
}
