package email40.app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Test;

import com.nokia.mid.ui.Clipboard;

import email40.app.message.NavigationController;
import email40.app.ui.DisplayManager;
import email40.app.ui.FormItem;
import email40.app.ui.ItemScreen;
import email40.app.ui.TextInputItem;
import testsupport.Midp;

/** E13: links in a message's text open in the browser, dial, are copied, start a mail to the address or add it to a contact. */
public class MessageLinksTest {
	private MailScreens screens;

	@After
	public void stop() {
		screens.stop();
	}

	private static FormItem link(ItemScreen form, String target) {
		for (FormItem item = form.getFirstItem(); item != null; item = item.parent) {
			if (target.equals(item.getLink())) {
				return item;
			}
		}
		throw new AssertionError("no link " + target + " in " + MailScreens.text(form));
	}

	/** Focuses the item and chooses the command, as the user does from the item's menu. */
	private static void choose(ItemScreen form, FormItem item, Command command) throws Exception {
		form.setFocus(item);
		Method route = ItemScreen.class.getDeclaredMethod("routeCommand", Command.class);
		route.setAccessible(true);
		route.invoke(form, command);
	}

	@Test
	public void opensDialsCopiesAndWrites() throws Exception {
		screens = new MailScreens();
		screens.mail.deliver("Links", "See www.example.org or call 5551234567 or write to carl@example.org today");
		MessageViewerScreen viewer = screens.open(screens.inbox(new String[0]), "Links");
		MailScreens.await(viewer, "today");
		ItemScreen form = viewer.currentForm;

		choose(form, link(form, "www.example.org"), ItemScreen.cmdSecondary);
		assertEquals("http://www.example.org", Midp.platformRequests.get(Midp.platformRequests.size() - 1));

		choose(form, link(form, "www.example.org"), ItemScreen.cmdCopy);
		Field clip = Clipboard.class.getDeclaredField("text");
		clip.setAccessible(true);
		assertEquals("www.example.org", clip.get(null));

		choose(form, link(form, "5551234567"), ItemScreen.cmdView);
		ItemScreen dial = (ItemScreen) DisplayManager.getInstance().getTop();
		Object listener = MailScreens.field(dial, "listener");
		dial.dispatchCommand((Command) MailScreens.field(listener, "okCommand"), null, dial);
		assertEquals("tel:5551234567", Midp.platformRequests.get(Midp.platformRequests.size() - 1));

		choose(form, link(form, "carl@example.org"), ItemScreen.cmdTertiary);
		ComposeScreen compose = (ComposeScreen) MailScreens.current();
		assertTrue(((TextInputItem) MailScreens.field(compose, "toField")).getText().indexOf("carl@example.org") >= 0);

		// Add e-mail opens the phone book to pick the contact that gets the address
		NavigationController.getInstance().goBack();
		MailScreens.await(MailScreens.current(), "today");
		form = MailScreens.current().currentForm;
		choose(form, link(form, "carl@example.org"), ItemScreen.addEmailCommand);
		ProfileData book = (ProfileData) MailScreens.field(MailScreens.current(), "params");
		assertTrue(String.valueOf(MailScreens.current()), MailScreens.current() instanceof AddressbookScreen && book.authType == 4 && book.dirty);
		assertEquals("carl@example.org", book.contact.getAddress());
	}
}
