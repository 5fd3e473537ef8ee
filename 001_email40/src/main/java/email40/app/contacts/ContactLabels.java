package email40.app.contacts;

/**
 * A named group of an account's contacts; the group named "default" is the account's address
 * book.
 */
public class ContactLabels {

	public String name;
	/** The contact server's links of the book: search, add, and the base the others resolve against. */
	public String searchUrl = "";
	public String addUrl = "";
	public String baseUrl = "";
	public String function;
}
