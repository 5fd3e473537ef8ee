package email40.app.protocol;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import email40.app.account3.AbstractItem;
import email40.app.account3.MailStore;
import email40.app.config.ClientConfig;
import email40.app.mail.RequestContext;
import email40.app.mail.Store;
import email40.app.request.ClientRequest;

/**
 * The plain HTTP protocol: a request is one GET to the URL the store renders for it, sent over the
 * HTTP transport without a session; the reply body is handed to the request's resolver.
 */
public class HttpProtocol implements Store {

	public short nextId() {
		return (short) 1;
	}

	public final boolean exists(String header) {
		return false;
	}

	public final Hashtable getHeaders(ClientRequest req) {
		return null;
	}

	/** 1 selects GET. */
	public final int sizeOf(ClientRequest req) {
		return 1;
	}

	public final void exportMessage(OutputStream os, ClientRequest req) {
	}

	public final void remove(ClientRequest req) {
	}

	public final byte[] readBytes(InputStream is, long size, ClientRequest req) {
		return null;
	}

	public final boolean isReadOnly() {
		return false;
	}

	public final boolean isOpen() {
		return true;
	}

	public final ClientRequest load(ClientRequest req, RequestContext ctx) {
		return req;
	}

	public final short findId(ClientRequest req, RequestContext ctx) {
		return 0;
	}

	public final short allocate(RequestContext ctx) {
		return 0;
	}

	public final short save(ClientRequest req, RequestContext ctx) {
		return 0;
	}

	public short saveBytes(byte[] bytes, ClientRequest req, RequestContext ctx) {
		return (short) (bytes == null ? 0 : bytes.length);
	}

	/** 1 selects the HTTP transport. */
	public final int count() {
		return 1;
	}

	/** The client's sync URL. */
	public String render(AbstractItem item, ClientRequest req) {
		ClientConfig config = (ClientConfig) MailStore.getInstance().getOwner();
		return config != null ? config.syncUrl : null;
	}

	public final void writeAttachment(OutputStream os, ClientRequest req) {
	}
}
