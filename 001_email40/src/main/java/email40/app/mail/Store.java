/*
 * Contract for a message store that can be registered in MailUtil's handler table. Its operations
 * take the current ClientRequest and, where a RequestContext is passed, work within that
 * per-operation state. Reading, saving, counting, rendering and export are all routed through it.
 * Several operations return short values, like the ids that MailUtil.register and lookup use.
 */
package email40.app.mail;

import email40.app.account3.AbstractItem;
import email40.app.request.ClientRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public interface Store {
	
	/**
	 * MailUtil.register uses this value as the table slot, so it must be 0 to 8 for registration
	 * to succeed.
	 */
	public short nextId();

	public boolean exists(String path);

	public Hashtable getHeaders(ClientRequest req);

	public int sizeOf(ClientRequest req);

	public void exportMessage(OutputStream os, ClientRequest stateful);

	public void remove(ClientRequest item);

	public byte[] readBytes(InputStream is, long skipNum, ClientRequest req) throws IOException;

	public boolean isReadOnly();

	public boolean isOpen();

	public ClientRequest load(ClientRequest req, RequestContext ctx);

	public short findId(ClientRequest req, RequestContext ctx);

	public short allocate(RequestContext ctx);

	public short save(ClientRequest req, RequestContext ctx);

	public short saveBytes(byte[] bytes, ClientRequest req, RequestContext ctx);

	public int count();

	public String render(AbstractItem item, ClientRequest req);

	public void writeAttachment(OutputStream os, ClientRequest req);
}
