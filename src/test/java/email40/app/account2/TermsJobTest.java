package email40.app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import email40.app.html.BaseController;
import email40.app.lang.LocalizedStrings;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.ItemScreen;
import testsupport.Midp;

/**
 * The first start of the e-mail MIDlet from its JAD shows the terms of use; the terms document
 * opens in the browser, and declining the terms ends the application.
 */
public class TermsJobTest {

	@Test
	public void firstStartShowsTermsViewOpensThemAndDeclineExits() throws Exception {
		Midp.platformRequests.clear();
		MIDlet midlet = RunningClient.start(new Properties());
		final Display display = Display.getDisplay(midlet);
		final BaseScreen terms = RunningClient.screen();
		assertTrue(String.valueOf(terms), terms instanceof TermsScreen);

		final ItemScreen form = (ItemScreen) RunningClient.field(terms, "currentForm");
		// "Yes" lists the two documents; confirming opens the terms of use
		final Command accept = (Command) RunningClient.field(terms, "acceptCommand");
		final FormItem yes = (FormItem) RunningClient.field(terms, "yesButton");
		assertTrue(form.containsItem(yes) && form.containsItem((FormItem) RunningClient.field(terms, "noButton")));
		display.callSerially(new Runnable() {
			public void run() {
				form.dispatchCommand(accept, yes, form);
			}
		});
		Midp.current(midlet);
		final Command ok = (Command) RunningClient.field(terms, "okCommand");
		final ItemScreen list = (ItemScreen) RunningClient.field(terms, "listScreen");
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

		final Command decline = (Command) RunningClient.field(terms, "declineCommand");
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
}
