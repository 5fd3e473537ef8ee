package email40.app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import org.junit.After;
import org.junit.Test;

import com.nokia.mid.ui.Clipboard;

import email40.app.addressbook.AddressBookLogic;
import email40.app.callback.ResultHandler;
import email40.app.contacts.Contact2;
import email40.app.html.BaseController;
import email40.app.message.NavigationController;
import email40.app.registry.ServiceRegistry;
import email40.app.ui.DisplayManager;
import email40.app.ui.FormItem;
import email40.app.ui.ItemScreen;
import email40.app.ui.TextInputItem;
import testsupport.Midp;

/** Links in a message's text open in the browser, dial, are copied, start a mail to the address or add it to a contact. */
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
		// the phone-book logic and session services, as the client's start puts them in place
		AddressBookLogic.getInstance();
		BaseController.activeController.showScreen();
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
		// Carl is in the phone's book, without an address
		ContactList phone = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, 3);
		Contact carl = phone.createContact();
		carl.addStringArray(Contact.NAME, 0, new String[] { "Berg", "Carl", null, null, null });
		carl.commit();
		phone.close();
		// the phone book's worker answers once the screen asking has shown its wait, as on the display thread
		Object worker = MailScreens.field(ServiceRegistry.getService(ResultHandler.class), "queueLock");
		synchronized (worker) {
			choose(form, link(form, "carl@example.org"), ItemScreen.addEmailCommand);
		}
		BaseScreen book = MailScreens.current();
		FormItem row = null;
		for (int i = 0; i < 100 && row == null; i++) {
			Thread.sleep(100);
			for (row = book.currentForm.getFirstItem(); row != null && !(row.getUserData() instanceof Contact2);) {
				row = row.parent;
			}
		}
		assertTrue(MailScreens.text(book.currentForm), row != null);
		MailScreens.command(book, "cmdSend", row);
		synchronized (worker) {
			MailScreens.answerAlert(book);
		}
		for (int i = 0; i < 50 && carl.countValues(Contact.EMAIL) == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals("carl@example.org", carl.countValues(Contact.EMAIL) > 0 ? carl.getString(Contact.EMAIL, 0) : null);
	}
}
