package email40.app.account2;

import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Properties;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import org.junit.BeforeClass;
import org.junit.Test;

import email40.app.account3.AccountInfo;
import email40.app.account3.MailStore;
import email40.app.account3.SyncManager;
import email40.app.config.AccountDescriptor;
import email40.app.contacts.Contact2;
import email40.app.html.AccountStore;
import email40.app.html.BaseController;
import email40.app.lang.LanguageStrings;
import email40.app.lang.LocalizedStrings;
import email40.app.ui.FormItem;
import email40.app.ui.ItemScreen;
import email40.app.ui.TextInputItem;

/** The address-book jobs through the screens of the running e-mail MIDlet, on the phone's book. */
public class AddressBookScreensTest {
	private static String account;

	@BeforeClass
	public static void start() throws Exception {
		RunningClient.start(new Properties());
		// the session services, as the client puts them in place once its start is through
		RunningClient.run(new Runnable() {
			public void run() {
				BaseController.activeController.showScreen();
			}
		});
		AccountDescriptor provider = new AccountDescriptor();
		provider.accountKey = "book1";
		MailStore.getInstance().addItem(provider);
		email40.app.config.AccountInfo settings = new email40.app.config.AccountInfo();
		settings.login = "ann";
		AccountInfo info = new AccountInfo(settings);
		info.userId = "ann";
		info.userName = "ann";
		info.providerId = "book1";
		SyncManager.getInstance().getStore().addAccount(info);
		account = info.sessionId;
		// the account open, as choosing it in the account list leaves it
		SyncManager.getInstance().setAccountName(account);
		AccountStore.getInstance().openAccount(account);
		ContactList list = (ContactList) PIM.getInstance().openPIMList(1, 3);
		Contact c = list.createContact();
		c.addStringArray(Contact.NAME, 0, new String[] { "Rivera", "Maria", null, null, null });
		c.addString(Contact.EMAIL, 0, "maria@example.org");
		c.commit();
		list.close();
	}

	/** A contact picked from the phone's book through the address-book screens lands in To. */
	@Test
	public void pickedRecipientLandsInCompose() throws Exception {
		ContactSaveRequest params = new ContactSaveRequest();
		params.name = account;
		params.activeField = 2;
		RunningClient.open(7, params);
		BaseScreen compose = RunningClient.await(ComposeScreen.class);
		assertTrue(String.valueOf(compose), compose instanceof ComposeScreen);
		RunningClient.press(compose, "pickRecipientCommand", null);
		final BaseScreen menu = RunningClient.await(AddressbookMenuScreen.class);
		assertTrue(String.valueOf(menu), menu instanceof AddressbookMenuScreen);
		RunningClient.run(new Runnable() {
			public void run() {
				menu.currentForm.setFocus(RunningClient.item(menu, "2"));
			}
		});
		RunningClient.press(menu, "selectCommand", null);
		final BaseScreen book = RunningClient.await(AddressbookScreen.class);
		assertTrue(String.valueOf(book), book instanceof AddressbookScreen);
		// the phone's book offers no Clear search in its menu, only Show all once a search is made
		assertTrue(!book.currentForm.hasExtraObject(RunningClient.field(book, "cmdHide")));
		FormItem maria = null;
		for (int i = 0; i < 100 && maria == null; i++) {
			Thread.sleep(100);
			for (FormItem item = book.currentForm.getFirstItem(); item != null; item = item.parent) {
				if (item.getUserData() instanceof Contact2
						&& "maria@example.org".equals(((Contact2) item.getUserData()).getAddress())) {
					maria = item;
				}
			}
		}
		assertTrue(MailScreens.text(book.currentForm), maria != null);
		// the row's select key picks the address for the message
		final FormItem row = maria;
		final java.util.Vector[] offered = new java.util.Vector[1];
		RunningClient.run(new Runnable() {
			public void run() {
				offered[0] = book.getCommands(row, book.currentForm);
			}
		});
		assertTrue(offered[0].contains(RunningClient.field(book, "cmdSend")));
		RunningClient.press(book, "cmdSend", maria);
		BaseScreen back = RunningClient.await(ComposeScreen.class);
		assertTrue(String.valueOf(back), back instanceof ComposeScreen);
		String to = ((ContactSaveRequest) RunningClient.field(back, "params")).toText;
		assertTrue(to, to != null && to.indexOf("maria@example.org") >= 0);
	}

	/** A recipient typed in part is completed from the phone's book through the quick-find list. */
	@Test
	public void typedRecipientIsCompleted() throws Exception {
		ContactSaveRequest params = new ContactSaveRequest();
		params.name = account;
		RunningClient.open(7, params);
		final ComposeScreen compose = (ComposeScreen) RunningClient.await(ComposeScreen.class);
		final TextInputItem to = (TextInputItem) RunningClient.field(compose, "toField");
		final java.util.Vector[] offered = new java.util.Vector[1];
		RunningClient.run(new Runnable() {
			public void run() {
				compose.currentForm.setFocus(to);
				to.setText2("mar");
				offered[0] = compose.getCommands(to, compose.currentForm);
			}
		});
		assertTrue(offered[0].contains(RunningClient.field(compose, "addRecipientCommand")));
		RunningClient.press(compose, "addRecipientCommand", to);
		ItemScreen picker = null;
		for (int i = 0; i < 100 && picker == null; i++) {
			Thread.sleep(100);
			picker = (ItemScreen) RunningClient.field(compose, "recipientPicker");
		}
		assertTrue(picker != null);
		final FormItem maria = picker.getFirstItem();
		final ItemScreen list = picker;
		RunningClient.run(new Runnable() {
			public void run() {
				compose.getCommands(maria, list);
			}
		});
		RunningClient.press(compose, "doneCommand", maria);
		assertTrue(to.getText(), to.getText().indexOf("maria@example.org;") >= 0);
		// with the list closed, compose's menu is its own again
		Object menu = RunningClient.field(email40.app.ui.DisplayManager.getInstance().getRoot(), "menuItems");
		assertTrue(String.valueOf(menu), !((java.util.Vector) menu).contains(RunningClient.field(compose, "doneCommand")));
	}

	/** A contact saved with no name gets the screen's own message. */
	@Test
	public void contactWithoutNameIsRefused() throws Exception {
		ProfileData params = new ProfileData();
		params.name = account;
		params.dirty = true;
		params.contact = new Contact2("other=5;MAX=5", "home=5;MAX=5");
		RunningClient.open(14, params);
		BaseScreen edit = RunningClient.await(ContactEditScreen.class);
		assertTrue(String.valueOf(edit), edit instanceof ContactEditScreen);
		RunningClient.press(edit, "saveCommand", null);
		String shown = MailScreens.text(edit.alertForm);
		assertTrue(shown, shown.indexOf(LocalizedStrings.getString(LanguageStrings.nameRequiredMessage)) >= 0);
	}

	/** A contact created on the edit screen lands in the phone's book. */
	@Test
	public void createdContactLandsInPhoneBook() throws Exception {
		ProfileData params = new ProfileData();
		params.name = account;
		params.dirty = true;
		params.contact = new Contact2("other=5;MAX=5", "home=5;MAX=5");
		RunningClient.open(14, params);
		final BaseScreen edit = RunningClient.await(ContactEditScreen.class);
		RunningClient.run(new Runnable() {
			public void run() {
				try {
					((TextInputItem) RunningClient.field(edit, "nameField")).insertString("Kim", 0);
					((TextInputItem) RunningClient.field(edit, "surnameField")).insertString("Young", 0);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		RunningClient.press(edit, "saveCommand", null);
		boolean found = false;
		for (int i = 0; i < 50 && !found; i++) {
			Thread.sleep(100);
			ContactList list = (ContactList) PIM.getInstance().openPIMList(1, 1);
			for (Enumeration e = list.items(); e.hasMoreElements();) {
				String[] name = ((Contact) e.nextElement()).getStringArray(Contact.NAME, 0);
				found |= "Young".equals(name[0]) && "Kim".equals(name[1]);
			}
			list.close();
		}
		assertTrue(found);
		// the timed "saved" notice closes by itself
		Object notice = null;
		for (int i = 0; i < 50 && notice == null; i++) {
			Thread.sleep(100);
			notice = RunningClient.field(edit, "alertForm");
		}
		for (int i = 0; i < 50 && RunningClient.field(edit, "alertForm") != null; i++) {
			Thread.sleep(100);
		}
		assertTrue(notice != null && RunningClient.field(edit, "alertForm") == null);
	}

	/** From a contact's details the number is called and the address written to. */
	@Test
	public void contactDetailCallsAndWrites() throws Exception {
		ProfileData params = new ProfileData();
		params.name = account;
		params.authType = 4;
		params.contact = new Contact2("other=5;MAX=5", "home=5;MAX=5");
		// as the phone's book gives it: the full name, family name first
		params.contact.name = "Rivera Maria";
		params.contact.emails.add("other", "maria@example.org");
		params.contact.phones.add("home", "+3581234");
		RunningClient.open(13, params);
		BaseScreen detail = RunningClient.await(ContactDetailScreen.class);
		assertTrue(String.valueOf(detail), detail instanceof ContactDetailScreen);
		// a phone contact's details offer Copy to phone in their menu: a new phone contact with the name
		// in its own fields and the number
		assertTrue(detail.currentForm.hasExtraObject(RunningClient.field(detail, "phoneCommand")));
		RunningClient.press(detail, "phoneCommand", null);
		BaseScreen target = RunningClient.await(AddressbookScreen.class);
		RunningClient.press(target, "cmdSend", RunningClient.item(target, LocalizedStrings.getString(LanguageStrings.TARGET_LINK_LOCAL)));
		String copy = MailScreens.text(RunningClient.await(ContactEditScreen.class).currentForm);
		assertTrue(copy, copy.indexOf("Maria Rivera") >= 0 && copy.indexOf("+3581234") >= 0);
		detail = RunningClient.open(13, params);
		testsupport.Midp.platformRequests.clear();
		RunningClient.press(detail, "callCommand", RunningClient.item(detail, "Phone:+3581234"));
		assertTrue(testsupport.Midp.platformRequests.toString(), testsupport.Midp.platformRequests.contains("tel:+3581234"));
		RunningClient.press(detail, "editPhoneCommand", RunningClient.item(detail, "Email:maria@example.org"));
		BaseScreen compose = RunningClient.await(ComposeScreen.class);
		assertTrue(String.valueOf(compose), compose instanceof ComposeScreen);
		assertTrue(MailScreens.text(compose.currentForm), MailScreens.text(compose.currentForm).indexOf("maria@example.org") >= 0);
	}
}
