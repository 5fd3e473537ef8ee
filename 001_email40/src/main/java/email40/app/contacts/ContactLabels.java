package email40.app.contacts;

/**
 * A named group of an account's contacts; the group named "default" is the account's address
 * book.
 */
public class ContactLabels {

	public String name;
}
