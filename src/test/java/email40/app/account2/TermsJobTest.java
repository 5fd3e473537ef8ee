package email40.app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.nokia.mid.ui.lcdui.LCDUIUtils;

import email40.app.html.BaseController;
import email40.app.lang.LocalizedStrings;
import email40.app.message.c;
import email40.app.registry.ServiceRegistry;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.ItemScreen;
import testsupport.Midp;

/**
 * E1: the first start of the e-mail MIDlet from its JAD shows the terms of use; the terms document
 * opens in the browser, and declining the terms ends the application.
 */
public class TermsJobTest {

	@Test
	public void firstStartShowsTermsViewOpensThemAndDeclineExits() throws Exception {
		Midp.fileSystem();
		Midp.platformRequests.clear();
		ServiceRegistry.unregister(c.class);
		MIDlet midlet = Midp.start("com.oz.mobile.device.email40.j2me.application.MobileClient",
				"001_email40/Email.jad");
		final Display display = Display.getDisplay(midlet);
		// the phone tells the MIDlet its display came to the foreground
		LCDUIUtils.setCurrentNoWaitForForeground(display, Midp.current(midlet));
		// the UI start (467) opens the terms again: wait for it and the screen it pushes
		for (int i = 0; i < 100 && (BaseController.activeController == null || BaseController.activeController.getState() != 3); i++) {
			Thread.sleep(100);
		}
		Midp.current(midlet);
		Midp.current(midlet);

		final BaseScreen terms = waitForScreen();
		assertTrue(String.valueOf(terms), terms instanceof TermsScreen);

		final ItemScreen form = (ItemScreen) field(terms, "currentForm");
		// "Yes" lists the two documents; confirming opens the terms of use
		final Command accept = (Command) field(terms, "acceptCommand");
		final FormItem yes = (FormItem) field(terms, "yesButton");
		assertTrue(form.containsItem(yes) && form.containsItem((FormItem) field(terms, "noButton")));
		// the two buttons share the wider one's width
		assertEquals(yes.getBounds().width, ((FormItem) field(terms, "noButton")).getBounds().width);
		display.callSerially(new Runnable() {
			public void run() {
				form.dispatchCommand(accept, yes, form);
			}
		});
		Midp.current(midlet);
		final Command ok = (Command) field(terms, "okCommand");
		final ItemScreen list = (ItemScreen) field(terms, "listScreen");
		final String termsRow = LocalizedStrings.getString((short) 467);
		// the user moves to the terms of use row (once the list holds it) and confirms
		FormItem found = null;
		for (int i = 0; i < 300 && found == null; i++) {
			for (FormItem row = list.getFirstItem(); row != null && found == null; row = row.parent) {
				found = row instanceof FormItem2 && termsRow.equals(((FormItem2) row).getText()) ? row : null;
			}
			Thread.sleep(found == null ? 100 : 0);
		}
		final FormItem row = found;
		display.callSerially(new Runnable() {
			public void run() {
				list.setFocus(row);
				list.dispatchCommand(ok, null, list);
			}
		});
		Midp.current(midlet);
		assertEquals("[http://terms.example]", Midp.platformRequests.toString());

		final Command decline = (Command) field(terms, "declineCommand");
		display.callSerially(new Runnable() {
			public void run() {
				form.dispatchCommand(decline, null, form);
			}
		});
		for (int i = 0; i < 50 && BaseController.activeController.getState() != 5; i++) {
			Thread.sleep(100);
		}
		assertEquals(5, BaseController.activeController.getState());
	}

	private static BaseScreen waitForScreen() throws Exception {
		Field current = c.class.getDeclaredField("currentScreen");
		current.setAccessible(true);
		Object screen = null;
		for (int i = 0; i < 100 && screen == null; i++) {
			Thread.sleep(100);
			if (c.getInstance() != null) {
				screen = current.get(c.getInstance());
			}
		}
		return (BaseScreen) screen;
	}

	private static Object field(Object owner, String name) throws Exception {
		for (Class<?> k = owner.getClass(); k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
