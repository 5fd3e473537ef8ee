package email40.app.request;

import email40.app.request2.ExtendedClientRequest;

/**
 * An address-book request as the screens and the contact server's handler see it: the search,
 * load or save of ExtendedClientRequest, with the contact server's reply details.
 */
public class ContactRequest extends ExtendedClientRequest {
	/** A save failed because the contact exists already. */
	public boolean duplicate;
	/** The number after the dot of the x-mm-subcode reply header, as in "200.1". */
	public int subCode;
	public String method = "";
	public String httpVersion;
	public String userAgent;
	/** The connection the request is sent on, while one is open. */
	public Object connection;

	public ContactRequest(short typeCode) {
		super(typeCode);
	}
}
