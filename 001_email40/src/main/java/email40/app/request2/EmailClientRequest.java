package email40.app.request2;

import email40.app.account3.StoreHandle;
import email40.app.request.ClientRequest;
import email40.app.request.RequestCodeResolver;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A mail protocol request: the folder, the messages and the state of the protocol step it is at.
 */
public class EmailClientRequest extends ClientRequest {

	public String title;
	public String folderName;
	public String folderId;
	public String replyTo;

	public short serial;
	public short kind;
	public int pageIndex;
	public int attachmentIndex;
	public int timeout;

	public boolean confirmed;
	public boolean seen;
	public boolean succeeded;

	public Vector parts;
	public Vector recipients;
	public Vector messageIds;
	public Vector attachments;
	public Vector events;

	public Hashtable messageNames;
	public Hashtable headers;

	public EmailClientRequest() {
		super();
	}

	/**
	 * kind is the folder side (account slot) the request works on.
	 */
	public EmailClientRequest(String name, RequestCodeResolver resolver, short typeCode, Object handle, short kind) {
		super(name, resolver, typeCode);
		this.kind = kind;
	}

	/**
	 * The retry stands in for this request (a login before it), so it answers under the same
	 * reply code, account and folder.
	 */
	public ClientRequest createRetry(RequestCodeResolver resolver, short typeCode, StoreHandle handle) {
		EmailClientRequest request = new EmailClientRequest(name, resolver, typeCode, handle, kind);
		copyIdTo(request);
		request.status = 104;
		request.retryLimit = 10;
		request.replyCode = replyCode;
		request.sequenceNo = sequenceNo;
		request.serial = serial;
		request.title = title;
		request.folderName = folderName;
		request.folderId = folderId;
		request.attributes = new Hashtable(8);
		return request;
	}
}
