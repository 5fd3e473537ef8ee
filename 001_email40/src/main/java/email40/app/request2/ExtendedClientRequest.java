package email40.app.request2;

import email40.app.contacts.Contact2;
import email40.app.request.ClientRequest;
import email40.app.request.HttpRequest;

import java.util.Vector;

/**
 * An address book request to the contact server: the book (kind2) it works on, the contact it
 * carries and the search or load parameters. recipients holds the search words, attachments2 the
 * contacts found.
 */
public class ExtendedClientRequest extends HttpRequest {

	public short serial;
	public short kind2;
	public short weight;
	public short limit;
	public int rank;
	public short lowerBound;
	public short upperBound;
	public short lowerLimit;
	public short upperLimit;
	public short fieldFlags;
	public boolean verified;
	public boolean closed;
	public boolean hidden;
	public String title;
	public String address;
	public String label;
	public Contact2 account;
	public ClientRequest parent;
	public Vector recipients = new Vector();
	public Vector attachments2 = new Vector();
	public Vector groups;

	public ExtendedClientRequest(short typeCode) {
		super(null, null, typeCode);
	}
}
