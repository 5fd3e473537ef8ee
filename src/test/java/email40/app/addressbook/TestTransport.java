/*
 * Replaces the communication manager for the address-book tests. Each finished request is handed
 * to one worker thread, which looks up the request's protocol handler with MailUtil.lookup, has it
 * build an HttpRequest, and performs that with HttpURLConnection. The calls follow the order the
 * MIDP transport uses: load, method and headers, request body, response code and headers, then
 * body. install and uninstall swap this object and its BaseHandler into the shared instance fields
 * and back again.
 */
package email40.app.addressbook;

import email40.app.comm2.CommunicationManager;
import email40.app.mail.MailUtil;
import email40.app.mail.Store;
import email40.app.message.NavigationController;
import email40.app.request.ClientRequest;
import email40.app.request.HttpRequest;
import email40.app.registry.ServiceRegistry;
import email40.app.util.BaseHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends queued requests over HTTP through their protocol handler, in the order the MIDP
 * transport calls it: load, method and headers, request body, response code and headers, body.
 */
final class TestTransport extends CommunicationManager {
	/**
	 * One thread sends requests one at a time, in the order they finish.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	private Object transportBefore;
	private Object handlerBefore;
	private final BaseHandler handler = new BaseHandler() {
		public String getTitle() {
			return "1.0.0";
		}

		public void setEnabled(boolean enabled) {
		}
	};

	TestTransport() {
		NavigationController.getInstance().registerListener("COMMUNICATION_MANAGER_ID", this);
		ServiceRegistry.register(BaseHandler.class, handler);
	}

	/** Becomes the communication manager, until uninstall puts back the one before. */
	void install() {
		// The previous manager and handler are kept so that uninstall can restore them.
		transportBefore = instance;
		handlerBefore = Handlers.get();
		instance = this;
		Handlers.set(handler);
	}

	void uninstall() {
		instance = (CommunicationManager) transportBefore;
		Handlers.set((BaseHandler) handlerBefore);
	}

	/** Reaches BaseHandler's instance field. */
	private static abstract class Handlers extends BaseHandler {
		static BaseHandler get() {
			return instance;
		}

		static void set(BaseHandler handler) {
			instance = handler;
		}
	}

	protected void onRequestDone(final ClientRequest request, boolean sticky, boolean idle) {
		// Sending on the worker lets the caller return at once; the response reaches the handler
		// later through saveBytes.
		worker.execute(new Runnable() {
			public void run() {
				send(request);
			}
		});
	}

	private static void send(ClientRequest request) {
		try {
			Store store = MailUtil.lookup(request.parentId);
			HttpRequest http = (HttpRequest) store.load(request, null);
			HttpURLConnection con = (HttpURLConnection) new URL(http.url).openConnection();
			// The sizeOf result picks the method: 1 sends GET and any other value sends POST, and
			// only 0 also writes a request body below.
			con.setRequestMethod(store.sizeOf(http) == 1 ? "GET" : "POST");
			Hashtable headers = store.getHeaders(http);
			for (Enumeration e = headers.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				con.setRequestProperty(key, (String) headers.get(key));
			}
			if (store.sizeOf(http) == 0) {
				con.setDoOutput(true);
				OutputStream out = con.getOutputStream();
				store.writeAttachment(out, http);
				store.exportMessage(out, http);
				out.close();
			}
			// The status code goes into retryCount. Header names are lowercased and only the first
			// value of each is kept; the status line's null key is skipped.
			http.retryCount = con.getResponseCode();
			http.parameters = new Hashtable();
			for (Map.Entry<String, List<String>> h : con.getHeaderFields().entrySet()) {
				if (h.getKey() != null) {
					http.parameters.put(h.getKey().toLowerCase(), h.getValue().get(0));
				}
			}
			// For codes 400 and up the body comes from the error stream, which can be null, and
			// then an empty array is passed on.
			InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
			byte[] body = in == null ? new byte[0] : store.readBytes(in, -1L, http);
			store.remove(http);
			store.saveBytes(body, http, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
