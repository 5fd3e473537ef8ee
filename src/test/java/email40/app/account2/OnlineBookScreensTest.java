/*
 * Exercises the online address book through the client's screens against two local servers: a
 * contact server holding one contact for "ann", and a provider server whose provider data points
 * at that contact server. The static start method starts both servers and the client, walks the
 * provider lookup, registers a signed-in account and puts one contact on the phone. The single
 * test then searches the server book, saves a server contact to the phone, and copies the phone
 * contact to the server. The helpers and the test read the static fields, so start must have run
 * first.
 */
package email40.app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import email40.app.account3.AccountInfo;
import email40.app.account3.MailStore;
import email40.app.account3.SyncManager;
import email40.app.config.AccountDescriptor;
import email40.app.contacts.Contact2;
import email40.app.html.AccountStore;
import email40.app.html.BaseController;
import email40.app.html.ProviderLookup;
import email40.app.lang.LanguageStrings;
import email40.app.lang.LocalizedStrings;
import email40.app.registry.ServiceRegistry;
import email40.app.ui.FormItem;
import email40.app.ui.TextInputItem;
import stubs.contactserver.ContactServer;
import stubs.providerserver.ProviderServer;

/** The online address book through the screens, for an account whose provider has a contact service. */
public class OnlineBookScreensTest {
	/**
	 * Holds ann's server-side contacts; the test reads them back to confirm the copy from the
	 * phone arrived.
	 */
	private static ContactServer contacts;
	private static ProviderServer providers;
	/**
	 * Session id of the account added in start; book passes it as the profile name when opening
	 * the menu screen.
	 */
	private static String account;

	@BeforeClass
	public static void start() throws Exception {
		// Both properties are set before RunningClient.start, so the client sees them from its
		// first read.
		System.setProperty("com.nokia.mid.imsi", "244911234567890");
		System.setProperty("com.nokia.mid.mnc", "24491");
		contacts = new ContactServer(0);
		// The login and password match those given to the account in start, and Lee's work address
		// and mobile number are what the detail and copy screens are later checked for.
		contacts.addAccount("ann", "secret");
		ContactServer.Contact lee = new ContactServer.Contact();
		lee.given = "Lee";
		lee.family = "Hart";
		lee.emails.add(new String[] { "work", "lee@example.org" });
		lee.phones.add(new String[] { "mobile", "+358503334444" });
		contacts.store("ann", lee);
		contacts.start();
		// the shipped provider data, its contact service moved to where this stand-in listens
		String data = new String(Files.readAllBytes(Paths.get("stubs/src/main/resources/stubs/providerserver/providers.xml")), "UTF-8")
				.replace("http://127.0.0.1:8081/mmt", contacts.getUrl());
		// The provider server gets the patched text from memory. The replace only has an effect
		// where the file holds that exact URL.
		providers = new ProviderServer(0, new ByteArrayInputStream(data.getBytes("UTF-8")));
		providers.start();
		Properties jad = new Properties();
		// RunningClient.start loads Email.jad and then overlays these properties, so this entry
		// replaces the JAD's own value.
		jad.setProperty("CcsServerAddress", providers.getUrl());
		RunningClient.start(jad);
		RunningClient.run(new Runnable() {
			public void run() {
				BaseController.activeController.showScreen();
			}
		});
		// the provider as the set-up gets it: listed for the SIM, then configured for the address
		ProviderLookup lookup = (ProviderLookup) ServiceRegistry.getService(ProviderLookup.class);
		// The loop polls at most 100 times, 100 ms apart (10 s), until the store holds the
		// localmail descriptor. It does not fail on timeout; the cast in the next loop reads that
		// descriptor's entries.
		lookup.fetchPreferredProviders();
		for (int i = 0; i < 100 && MailStore.getInstance().findItemById("localmail") == null; i++) {
			Thread.sleep(100);
		}
		SyncManager.getInstance().setServerName("localmail");
		// The next loop waits until the descriptor's entries are filled in for this address.
		lookup.determineAccount("ann@localmail.test");
		for (int i = 0; i < 100 && ((AccountDescriptor) MailStore.getInstance().findItemById("localmail")).entries == null; i++) {
			Thread.sleep(100);
		}
		email40.app.config.AccountInfo settings = new email40.app.config.AccountInfo();
		settings.login = "ann";
		// The app-level AccountInfo wraps the config settings. Every identity field is "ann" to
		// match the contact server account, and providerId ties the account to the localmail
		// descriptor found above.
		AccountInfo info = new AccountInfo(settings);
		info.userId = "ann";
		info.userName = "ann";
		info.setPassword("secret");
		info.providerId = "localmail";
		SyncManager.getInstance().getStore().addAccount(info);
		// The session id is read only after the store has the account; it is then used as the
		// account name and to open the account.
		account = info.sessionId;
		SyncManager.getInstance().setAccountName(account);
		AccountStore.getInstance().openAccount(account);
		// Arguments 1 and 3 are PIM.CONTACT_LIST and PIM.READ_WRITE, so the phone's contact list
		// is opened for writing.
		ContactList phone = (ContactList) PIM.getInstance().openPIMList(1, 3);
		Contact maria = phone.createContact();
		// The NAME array follows the JSR 75 field order: index 0 is the family name and 1 the
		// given name, with the rest unset. The test later expects "Rivera" and "Maria" in the
		// server's family and given fields.
		maria.addStringArray(Contact.NAME, 0, new String[] { "Rivera", "Maria", null, null, null });
		maria.addString(Contact.EMAIL, 0, "maria@example.org");
		maria.addString(Contact.TEL, Contact.ATTR_MOBILE, "+3581234");
		// The contact is committed and the list closed before any test runs, so the phone book
		// screen can list Maria.
		maria.commit();
		phone.close();
	}

	@AfterClass
	public static void stop() {
		providers.stop();
		contacts.stop();
	}

	/** The row of the screen whose contact has the address, waiting up to 10 s for it. */
	private static FormItem row(BaseScreen screen, String address) throws Exception {
		for (int i = 0; i < 100; i++) {
			// The form's items form a chain that starts at getFirstItem and continues through each
			// item's parent field. A row matches when its user data is a Contact2 with the given
			// address. The whole chain is rescanned every 100 ms, and on timeout the failure
			// message carries the form's text.
			for (FormItem item = screen.currentForm.getFirstItem(); item != null; item = item.parent) {
				if (item.getUserData() instanceof Contact2 && address.equals(((Contact2) item.getUserData()).getAddress())) {
					return item;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError(MailScreens.text(screen.currentForm));
	}

	/** Opens the menu entry at the index. */
	private static BaseScreen book(int index) throws Exception {
		ProfileData params = new ProfileData();
		params.name = account;
		// Screen 12 is the address-book menu for the named account. Its entries are linked by
		// their index as text, so book(3) looks for the link "3". The test uses 3 for the online
		// book and 2 for the phone book.
		final BaseScreen menu = RunningClient.open(12, params);
		final FormItem entry = RunningClient.item(menu, Integer.toString(index));
		assertNotNull(MailScreens.text(menu.currentForm), entry);
		RunningClient.run(new Runnable() {
			public void run() {
				menu.currentForm.setFocus(entry);
			}
		});
		// Focus is set on the display thread first, because selectCommand is dispatched with a
		// null item and acts on the focused entry.
		RunningClient.press(menu, "selectCommand", null);
		return RunningClient.await(AddressbookScreen.class);
	}

	/** Online: the book is offered, a search lists the server's contact by name and opens its details, a phone contact copied lands on the server. */
	@Test
	public void onlineBookSearchAndCopy() throws Exception {
		final BaseScreen online = book(3);
		final TextInputItem search = (TextInputItem) RunningClient.field(online, "searchField");
		RunningClient.run(new Runnable() {
			public void run() {
				search.setText2("hart");
			}
		});
		// Sending cmdEdit on the search field starts the search for the text "hart"; row then
		// waits for Lee's entry to appear.
		RunningClient.press(online, "cmdEdit", search);
		final FormItem lee = row(online, "lee@example.org");
		// The row's label is the given name followed by the family name.
		assertEquals("Lee Hart", RunningClient.field(lee, "label"));
		RunningClient.run(new Runnable() {
			public void run() {
				online.currentForm.setFocus(lee);
			}
		});
		RunningClient.press(online, "cmdSendMail", lee);
		BaseScreen detail = RunningClient.await(ContactDetailScreen.class);
		// The detail rows load after the screen shows, so the loop waits up to 10 s for Lee's
		// email row, which is linked by type and address.
		for (int i = 0; i < 100 && RunningClient.item(detail, "Email:lee@example.org") == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(MailScreens.text(detail.currentForm), RunningClient.item(detail, "Email:lee@example.org"));
		// the details offer Save to phone for the focused row, not the list's Copy to phone
		assertTrue(!detail.currentForm.hasExtraObject(RunningClient.field(detail, "phoneCommand")));
		// the focused address saved to the phone as a new contact with the numbers the details show, the form closes back to them
		RunningClient.press(detail, "composeCommand", RunningClient.item(detail, "Email:lee@example.org"));
		BaseScreen phoneTarget = RunningClient.await(AddressbookScreen.class);
		// The target rows are found by their localized text, so this stays correct in any language
		// the strings resolve to.
		RunningClient.press(phoneTarget, "cmdSend", RunningClient.item(phoneTarget, LocalizedStrings.getString(LanguageStrings.TARGET_LINK_LOCAL)));
		BaseScreen copy = RunningClient.await(ContactEditScreen.class);
		final String copied = MailScreens.text(copy.currentForm);
		assertTrue(copied, copied.indexOf("lee@example.org") >= 0 && copied.indexOf("+358503334444") >= 0);
		RunningClient.press(copy, "saveCommand", null);
		// await returns whatever screen is current after 10 s, so the instanceof check is what
		// fails if the details never come back.
		assertTrue(String.valueOf(RunningClient.screen()), RunningClient.await(ContactDetailScreen.class) instanceof ContactDetailScreen);

		final BaseScreen local = book(2);
		final FormItem maria = row(local, "maria@example.org");
		RunningClient.run(new Runnable() {
			public void run() {
				local.currentForm.setFocus(maria);
			}
		});
		RunningClient.press(local, "cmdAddAddress", maria);
		BaseScreen target = local;
		// cmdAddAddress shows no known screen class, so the loop waits only until the current
		// screen is something other than the phone book.
		for (int i = 0; i < 100 && target == local; i++) {
			Thread.sleep(100);
			target = RunningClient.screen();
		}
		RunningClient.press(target, "cmdSend", RunningClient.item(target, LocalizedStrings.getString(LanguageStrings.TARGET_LINK_REMOTE)));
		BaseScreen edit = RunningClient.await(ContactEditScreen.class);
		RunningClient.press(edit, "saveCommand", null);
		ContactServer.Contact stored = null;
		for (int i = 0; i < 100 && stored == null; i++) {
			Thread.sleep(100);
			List<ContactServer.Contact> all = contacts.contacts("ann");
			// Only the newest contact is examined. The list is never empty, because Lee was stored
			// first, so for Maria's copy it matches once the first email is her address.
			ContactServer.Contact last = all.get(all.size() - 1);
			stored = last.emails.size() > 0 && "maria@example.org".equals(last.emails.get(0)[1]) ? last : null;
		}
		assertNotNull(stored);
		// the phone's family-first name goes to its own fields, and the number goes with the contact
		assertTrue(stored.name(), "Rivera".equals(stored.family) && "Maria".equals(stored.given));
		// Exactly one phone is expected, meaning the mobile number went over without duplicates.
		assertTrue(stored.phones.size() == 1 && "+3581234".equals(stored.phones.get(0)[1]));
		// once saved, the form closes to the address-book menu
		assertTrue(String.valueOf(RunningClient.screen()), RunningClient.await(AddressbookMenuScreen.class) instanceof AddressbookMenuScreen);
	}
}
