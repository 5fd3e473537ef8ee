package email40.app.callback;

import email40.app.contacts.Contact2;

import java.util.Vector;

/**
 * A command for the phone address book worker: load (1), update (2), search (3) or add (4) a
 * contact.
 */
public final class ActionCommand {
	public int action;
	/** Search: the name fields to match, 0x1 first, 0x2 last, 0x4 full name, 0x8 e-mail. */
	public short searchFields;
	/** Search: the words; the first is the query text. */
	public Vector arguments;
	/** Search: how a word matches, 1 anywhere, 2 at the start. */
	public short matchMode;
	public short resultFields;
	public int maxResults;
	public Contact2 contact;
	/** Update: write the e-mail addresses, and the phone numbers. */
	public boolean updateEmails, updatePhones;
}
