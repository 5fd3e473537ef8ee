/*
 * Exercises the online address book through AccountStore against a local ContactServer that holds
 * the account ann with one contact. BookFixture.start points the book1 provider at the server's
 * URL and installs TestTransport, which carries each request over HTTP. Each test clears the
 * queued screen events, issues a call, and waits in BookFixture.next for the event of the expected
 * count. It then checks the event's payload or the contacts the server now stores.
 */
package email40.app.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import email40.app.contacts.Contact2;
import email40.app.html.AccountStore;
import email40.app.message.Envelope;
import email40.app.request.ContactRequest;

import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.contactserver.ContactServer;

/** The online address book (authType 8) against the contact server stand-in. */
public class OnlineBookTest {
	private static ContactServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new ContactServer(0);
		server.addAccount("ann", "secret");
		ContactServer.Contact lee = new ContactServer.Contact();
		lee.given = "Lee";
		lee.family = "Hart";
		lee.emails.add(new String[] { "work", "lee@example.org" });
		// The contact is stored before the server starts, so the first search already finds it.
		server.store("ann", lee);
		server.start();
		BookFixture.start(server.getUrl());
	}

	@AfterClass
	public static void stop() {
		BookFixture.stop();
		server.stop();
	}

	private static Vector search(String term) throws Exception {
		Vector terms = new Vector();
		terms.addElement(term);
		// Clearing first keeps an event left from an earlier call from being taken as this
		// search's result.
		BookFixture.events.clear();
		AccountStore.getInstance().queryEntries((short) 8, (short) 12, terms, false, (short) 12, (short) 4, (short) 1, true, false, (short) 20, false);
		Envelope e = BookFixture.next(6);
		assertEquals(415, e.type);
		// attachments2 carries the listed Contact2 entries.
		return ((ContactRequest) e.payload).attachments2;
	}

	/** A search in the online book lists the server's contact of that account. */
	@Test
	public void searchListsServerContact() throws Exception {
		Vector found = search("hart");
		assertEquals(1, found.size());
		Contact2 lee = (Contact2) found.elementAt(0);
		assertEquals("Lee Hart", lee.name);
		assertEquals("lee@example.org", lee.getAddress());
	}

	/** A contact saved to the online book appears on the server. */
	@Test
	public void savedContactAppearsOnServer() throws Exception {
		Contact2 contact = new Contact2("work=5;personal=5;other=5;MAX=5", "home=5;work=5;personalmobile=5;workmobile=5;other=5;MAX=5");
		contact.firstName = "Noor";
		contact.lastName = "Sami";
		contact.emails.add("personal", "noor@example.org");
		// A search runs before the store; its events are cleared on the next line, so only the
		// store's result is awaited.
		search("");
		BookFixture.events.clear();
		assertTrue(AccountStore.getInstance().storeEntry((short) 8, (short) 27, contact));
		Envelope e = BookFixture.next(3);
		assertEquals(415, e.type);
		List<ContactServer.Contact> stored = server.contacts("ann");
		// The new contact is taken as the last one in the server's list for ann.
		ContactServer.Contact noor = stored.get(stored.size() - 1);
		assertEquals("Noor", noor.given);
		assertEquals("Sami", noor.family);
		assertEquals("noor@example.org", noor.emails.get(0)[1]);
	}

	/** A contact opened from the online book is fetched whole; an added number is written to the server. */
	@Test
	public void openedContactGetsNumberOnServer() throws Exception {
		Contact2 listed = (Contact2) search("hart").elementAt(0);
		BookFixture.events.clear();
		// The listed entry is opened by its id, and the fetched contact arrives in the payload's
		// account field.
		AccountStore.getInstance().findEntryByKey((short) 8, listed.id, (short) 18);
		Envelope e = BookFixture.next(5);
		assertEquals(415, e.type);
		Contact2 lee = ((ContactRequest) e.payload).account;
		assertEquals("Lee", lee.firstName);
		assertEquals("Hart", lee.lastName);
		lee.phones.add("work", "+3587777");
		BookFixture.events.clear();
		assertTrue(AccountStore.getInstance().updateEntry((short) 8, (short) 16, lee.id, lee));
		e = BookFixture.next(4);
		assertEquals(415, e.type);
		ContactServer.Contact stored = server.contacts("ann").get(0);
		assertEquals("+3587777", stored.phones.get(0)[1]);
		// The email the server already had is still present after the update that added only a
		// phone number.
		assertEquals("lee@example.org", stored.emails.get(0)[1]);
	}
}
