package email40.app.ccs;

import email40.app.account3.AbstractItem;
import email40.app.mail.RequestContext;
import email40.app.protocol.HttpProtocol;
import email40.app.request.ClientRequest;
import email40.app.request.HttpRequest;

/**
 * The provider-server (CCS) exchange: a GET to the URL the request carries in host. The reply body
 * is kept in the request's attributes under "ccs_data" (the HTTP status is already in retryCount)
 * for its resolver to parse.
 */
public final class CcsDataCodec extends HttpProtocol {

	/** 8: no chunked body and no gzip, so the XML arrives as sent. */
	public final short nextId() {
		return (short) 8;
	}

	public final short saveBytes(byte[] bytes, ClientRequest req, RequestContext ctx) {
		if (bytes != null) {
			req.attributes.put("ccs_data", bytes);
		}
		return super.saveBytes(bytes, req, ctx);
	}

	public final String render(AbstractItem item, ClientRequest req) {
		return ((HttpRequest) req).host;
	}
}
