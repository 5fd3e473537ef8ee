package email40.app.contacts;

import email40.app.account3.DataReader;
import email40.app.account3.ObjectWriter;
import email40.app.util.QuotaTable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An address-book entry of the phone book, the online book or a local list: names, and e-mail
 * addresses and phone numbers grouped by type, each group capped by a "type=n;...;MAX=n" spec.
 */
public class Contact2 {
	public static final String[] DEFAULT_TYPES = { "work", "personal", "other" };
	public static final String[] EMAIL_TYPES = DEFAULT_TYPES;
	public static final String[] ACCOUNT_TYPES = DEFAULT_TYPES;
	public static final String[] PHONE_TYPES = { "home", "work", "other", "pager", "personalmobile", "workmobile" };

	public String id = "";
	public String name = "";
	public String displayName = "";
	public String firstName = "";
	public String lastName = "";
	public String middleName = "";
	public String nickname = "";
	public String title = "";
	public String selfUrl = "";
	public String editUrl = "";
	public String baseUrl = "";
	/** How often the entry was used. */
	public int defaultType;
	/** The entry is complete: loaded from its book, or made from a known address. */
	public boolean starred;
	/** The book the entry came from. */
	public short sortOrder;
	public QuotaTable emails = new QuotaTable();
	public QuotaTable phones = new QuotaTable();

	public Contact2(String emailSpec, String phoneSpec) {
		emails.parse(emailSpec);
		phones.parse(phoneSpec);
	}

	public Contact2(Contact2 other) {
		emails.parse(other.emails.source);
		phones.parse(other.phones.source);
		copyFrom(other);
	}

	public final void copyFrom(Contact2 other) {
		id = other.id;
		name = other.name;
		displayName = other.displayName;
		firstName = other.firstName;
		lastName = other.lastName;
		middleName = other.middleName;
		nickname = other.nickname;
		title = other.title;
		selfUrl = other.selfUrl;
		editUrl = other.editUrl;
		baseUrl = other.baseUrl;
		defaultType = other.defaultType;
		starred = other.starred;
		sortOrder = other.sortOrder;
		copyValues(other.emails, emails);
		copyValues(other.phones, phones);
	}

	private static void copyValues(QuotaTable from, QuotaTable to) {
		to.clear();
		Enumeration keys = from.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Vector values = from.get(key);
			for (int i = 0; values != null && i < values.size(); i++) {
				to.add(key, values.elementAt(i));
			}
		}
	}

	/** Fills the names the other book keeps: the full name, and first and last names (a phone's full name reads family name first). */
	public final void normalize(boolean familyFirst) {
		buildFullName();
		int i = name.indexOf(' ');
		if (familyFirst && i > 0 && firstName.length() == 0 && lastName.length() == 0) {
			name = name.substring(i + 1).trim() + " " + name.substring(0, i);
		}
		splitFullName();
	}

	/** The full name from the first, middle and last names, when it is empty. */
	public final void buildFullName() {
		if (name.length() > 0) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		String[] parts = { firstName, middleName, lastName };
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != null && parts[i].trim().length() > 0) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(parts[i].trim());
			}
		}
		name = sb.toString();
	}

	/** First and last names from the full name: the last word is the last name. */
	public final void splitFullName() {
		if (name.length() == 0 || firstName.length() > 0 || lastName.length() > 0) {
			return;
		}
		String full = name.trim();
		int i = full.lastIndexOf(' ');
		if (i < 0) {
			firstName = full;
		} else {
			firstName = full.substring(0, i).trim();
			lastName = full.substring(i + 1);
		}
	}

	/** The names from a display name such as "Ann Lee". */
	public final void parseName() {
		name = displayName.trim();
		firstName = "";
		lastName = "";
		splitFullName();
	}

	/** The name shown for the entry: the full name, else the first address. */
	public final void deriveName() {
		buildFullName();
		if (name.length() == 0) {
			name = getAddress();
		}
	}

	public final int addressCount() {
		return emails.size2();
	}

	/** The first e-mail address, in type order; "" when there is none. */
	public final String getAddress() {
		for (int i = 0; i < DEFAULT_TYPES.length; i++) {
			Vector values = emails.get(DEFAULT_TYPES[i]);
			if (values != null && values.size() > 0) {
				return (String) values.elementAt(0);
			}
		}
		Enumeration keys = emails.keys();
		while (keys.hasMoreElements()) {
			Vector values = emails.get(keys.nextElement());
			if (values != null && values.size() > 0) {
				return (String) values.elementAt(0);
			}
		}
		return "";
	}

	/** How many e-mail addresses of the type the entry may hold. */
	public final int emailIndex(String type) {
		return capOf(emails, type);
	}

	public final int phoneIndex(String type) {
		return capOf(phones, type);
	}

	private static int capOf(QuotaTable table, String type) {
		Object cap = table.limits != null ? table.limits.get(type) : null;
		return cap instanceof Integer ? ((Integer) cap).intValue() : 0;
	}

	public final void writeTo(ObjectWriter out) {
		try {
			out.writeString(id);
			out.writeString(name);
			out.writeString(displayName);
			out.writeString(firstName);
			out.writeString(lastName);
			out.writeString(middleName);
			out.writeString(nickname);
			out.writeString(title);
			out.writeString(selfUrl);
			out.writeString(editUrl);
			out.writeString(baseUrl);
			out.writeInt(defaultType);
			out.writeBoolean(starred);
			out.writeShort(sortOrder);
			writeTable(out, emails);
			writeTable(out, phones);
		} catch (IOException e) {
		}
	}

	private static void writeTable(ObjectWriter out, QuotaTable table) throws IOException {
		out.writeString(table.source);
		Vector keys = new Vector();
		Enumeration e = table.keys();
		while (e.hasMoreElements()) {
			keys.addElement(e.nextElement());
		}
		out.writeInt(keys.size());
		for (int i = 0; i < keys.size(); i++) {
			out.writeString((String) keys.elementAt(i));
			out.writeObject(table.get(keys.elementAt(i)));
		}
	}

	public final void readFrom(DataReader in) {
		id = text(in);
		name = text(in);
		displayName = text(in);
		firstName = text(in);
		lastName = text(in);
		middleName = text(in);
		nickname = text(in);
		title = text(in);
		selfUrl = text(in);
		editUrl = text(in);
		baseUrl = text(in);
		defaultType = in.readInt();
		starred = in.readBoolean();
		sortOrder = in.readShort();
		readTable(in, emails);
		readTable(in, phones);
	}

	private static String text(DataReader in) {
		String s = in.readString();
		return s != null ? s : "";
	}

	private static void readTable(DataReader in, QuotaTable table) {
		table.clear();
		table.parse(in.readString());
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			String key = in.readString();
			Vector values = (Vector) in.readObject();
			for (int j = 0; values != null && j < values.size(); j++) {
				table.add(key, values.elementAt(j));
			}
		}
	}
}
