/*
 * Per-operation state: a label, a status code with detail text, and client requests kept by
 * integer id.
 */
package email40.app.mail;

import email40.app.log2.Log;
import email40.app.request.ClientRequest;

import java.util.Hashtable;

public final class RequestContext {

	public String label = null;
	/**
	 * Ids are boxed to Integer because Hashtable keys must be objects.
	 */
	private Hashtable requests = new Hashtable();

	public RequestContext(short someCode, String someLabel) {
		label = someLabel;
	}

	public short status = 1;
	public String detail = null;

	/**
	 * A null Request removes the entry for that id. A new Request is stored only if the id is
	 * free, and gets retryLimit 10. A second request for a taken id is not stored, and is logged
	 * when the log has a handler.
	 */
	public final void setRequest(ClientRequest Request, int requestId) {
		Integer objIndex = new Integer(requestId);
		if (Request == null) {
			requests.remove(objIndex);
		} else {
			// To store a request the requestId must be empty.
			if (requests.get(objIndex) == null) {
				requests.put(objIndex, Request);
				Request.retryLimit = 10;
			} else {
				// Too late because the request was already set.
				if (Log.getInstance().hasHandler())
					Log.getInstance().log(null, "setOriginalClientRequest cannot overwrite mOriginalClientRequest");
			}
		}
	}

	public final ClientRequest getRequest(int requestId) {
		return (ClientRequest) requests.get(new Integer(requestId));
	}

	/**
	 * Restores status and detail only; the stored requests stay.
	 */
	public final void reset() {
		status = 1;
		detail = null;
	}
}
