/*
 * Exercises the phone book through AccountStore against the emulator's JSR-75 PIM contact list.
 * start runs BookFixture and seeds the contact Rivera Maria, checking first so that reruns on the
 * same list do not add it twice. find looks a contact up by its joined name fields. The tests
 * search, save, or open and update through AccountStore, wait for the screen event with
 * BookFixture.next, and then read the PIM list directly to see what was written.
 */
package email40.app.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import email40.app.contacts.Contact2;
import email40.app.html.AccountStore;
import email40.app.message.Envelope;
import email40.app.request.ContactRequest;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The phone book (authType 4) as the address-book screens use it, on the device's PIM list. */
public class PhoneBookTest {

	@BeforeClass
	public static void start() throws Exception {
		BookFixture.start("http://127.0.0.1:9/mmt");
		if (find("Rivera Maria") == null) {
			// In JSR-75 constants, 1 and 3 are PIM.CONTACT_LIST and PIM.READ_WRITE.
			ContactList list = (ContactList) PIM.getInstance().openPIMList(1, 3);
			Contact c = list.createContact();
			// NAME array slots 0 and 1 are the family and given names, which find joins in that
			// order, so this contact matches "Rivera Maria".
			c.addStringArray(Contact.NAME, 0, new String[] { "Rivera", "Maria", null, null, null });
			c.addString(Contact.EMAIL, 0, "maria@example.org");
			c.addString(Contact.TEL, Contact.ATTR_MOBILE, "+3581234");
			c.commit();
			list.close();
		}
	}

	@AfterClass
	public static void stop() {
		BookFixture.stop();
	}

	private static Contact find(String name) throws Exception {
		// Opened with mode 1, PIM.READ_ONLY, since find only reads.
		ContactList list = (ContactList) PIM.getInstance().openPIMList(1, 1);
		try {
			for (Enumeration e = list.items(); e.hasMoreElements();) {
				Contact c = (Contact) e.nextElement();
				if (c.countValues(Contact.NAME) > 0) {
					String[] n = c.getStringArray(Contact.NAME, 0);
					// Joins family then given name with a space; trim removes the edge space when
					// one part is empty.
					if (name.equals((n[0] + " " + n[1]).trim())) {
						return c;
					}
				}
			}
			return null;
		} finally {
			// Closing in finally also covers the early return on a match.
			list.close();
		}
	}

	/** Typing a name in the phone book's search field finds the phone's contact. */
	@Test
	public void searchFindsPhoneContact() throws Exception {
		Vector terms = new Vector();
		terms.addElement("mar");
		BookFixture.events.clear();
		AccountStore.getInstance().queryEntries((short) 4, (short) 12, terms, false, (short) 12, (short) 4, (short) 1, true, false, (short) 20, false);
		Envelope e = BookFixture.next(6);
		// This search's event has type 422, while the other calls in these tests get 415.
		assertEquals(422, e.type);
		Vector found = ((ContactRequest) e.payload).attachments2;
		assertEquals(1, found.size());
		Contact2 maria = (Contact2) found.elementAt(0);
		assertEquals("Rivera Maria", maria.name);
		assertEquals("maria@example.org", maria.getAddress());
	}

	/** A contact saved to the phone book lands in the device's PIM list. */
	@Test
	public void savedContactLandsInPhoneBook() throws Exception {
		Contact2 contact = new Contact2("other=5;MAX=5", "home=5;work=5;personalmobile=5;workmobile=5;other=5;MAX=5");
		contact.firstName = "Kim";
		contact.lastName = "Young";
		contact.emails.add("other", "kim@example.org");
		contact.phones.add("home", "+3585555");
		BookFixture.events.clear();
		assertTrue(AccountStore.getInstance().storeEntry((short) 4, (short) 24, contact));
		Envelope e = BookFixture.next(3);
		assertEquals(415, e.type);
		// find joins family then given name, so Kim Young is looked up as "Young Kim".
		Contact kim = find("Young Kim");
		assertTrue(kim != null);
		assertEquals("kim@example.org", kim.getString(Contact.EMAIL, 0));
		// TEL index 0 is the single number the contact was saved with.
		assertEquals("+3585555", kim.getString(Contact.TEL, 0));
	}

	/** A phone contact opened from the list gets its numbers; an added address is written to the phone. */
	@Test
	public void openedContactGetsAddressInPhoneBook() throws Exception {
		BookFixture.events.clear();
		Vector terms = new Vector();
		terms.addElement("mar");
		AccountStore.getInstance().queryEntries((short) 4, (short) 12, terms, false, (short) 12, (short) 4, (short) 1, true, false, (short) 20, false);
		Contact2 listed = (Contact2) ((ContactRequest) BookFixture.next(6).payload).attachments2.elementAt(0);
		BookFixture.events.clear();
		AccountStore.getInstance().findEntryByKey((short) 4, listed.id, (short) 18);
		Envelope e = BookFixture.next(5);
		assertEquals(415, e.type);
		Contact2 opened = ((ContactRequest) e.payload).account;
		// The seeded number, stored with ATTR_MOBILE, comes back under the personalmobile slot.
		assertEquals("+3581234", opened.phones.get("personalmobile").elementAt(0));
		opened.emails.add("other", "maria@work.example.org");
		BookFixture.events.clear();
		assertTrue(AccountStore.getInstance().updateEntry((short) 4, (short) 8, opened.id, opened));
		assertEquals(415, BookFixture.next(4).type);
		// The added address follows the seeded one, so it is read at EMAIL index 1.
		assertEquals("maria@work.example.org", find("Rivera Maria").getString(Contact.EMAIL, 1));
	}
}
