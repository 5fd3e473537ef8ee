package email40.app.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import email40.app.account3.MailStore;
import email40.app.ccs.CcsDataCodec;
import email40.app.codec.ByteCodec;
import email40.app.codec.AppStorage;
import email40.app.config.AccountDescriptor;
import email40.app.config.ClientConfig;
import email40.app.config.ServerEntry;
import email40.app.contacts.AppPropertyProvider;
import email40.app.message.Envelope;
import email40.app.message.NavigationController;
import email40.app.message.c;
import email40.app.registry.ServiceRegistry;
import email40.app.request.HttpRequest;
import email40.app.sim.SimInfo;
import stubs.providerserver.ProviderServer;
import testsupport.Midp;

/**
 * The provider jobs against the stand-in provider server: the reply travels through the CCS codec
 * into ProviderLookup as the communication layer hands it over.
 */
public class ProviderLookupTest {

	private static ProviderServer server;
	private static final List<Envelope> events = new ArrayList<Envelope>();
	private static final CcsDataCodec codec = new CcsDataCodec();
	private ProviderLookup lookup;

	@BeforeClass
	public static void startServer() throws Exception {
		Midp.setUp();
		Midp.fileSystem();
		ByteCodec.getInstance();
		server = new ProviderServer(0);
		server.start();
		System.setProperty("com.nokia.mid.imsi", "244911234567890");
		ServiceRegistry.register(AppPropertyProvider.class, new AppPropertyProvider() {
			public String getAppProperty(String key) {
				return "CcsServerAddress".equals(key) ? server.getUrl() : null;
			}
		});
		ServiceRegistry.register(c.class, new NavigationController() {
			protected void deliverEvent(Envelope body) {
				events.add(body);
			}
		});
		new TestController();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void freshStore() throws Exception {
		new AppStorage(new ClientConfig());
		MailStore.getInstance().setBaseUrl("file:///root1/");
		MailStore.getInstance().setListener(new SimInfo(null));
		events.clear();
		lookup = new ProviderLookup(System.getProperty("com.nokia.mid.imsi"), codec.nextId());
	}

	/** E2: the providers of the SIM's operator are stored, listed for this SIM, with "Other". */
	@Test
	public void operatorProvidersAreListed() throws Exception {
		lookup.resolveCode(exchange(531, "preferredServiceProviders&platformType=s40&mcc=244&mnc=91"));

		assertEquals(Boolean.TRUE, lastEvent(529).payload);
		AccountDescriptor local = (AccountDescriptor) MailStore.getInstance().findItemById("localmail");
		assertEquals("Local Mail", local.baseKey);
		assertTrue(local.listed);
		assertTrue(local.isAllowed("244911234567890"));
		assertNotNull(MailStore.getInstance().findItemById("ovi"));
		assertNotNull(MailStore.getInstance().findItemById("Other"));
		assertNull(MailStore.getInstance().findItemById("operatormail"));
	}

	/** E3: the sign-up provider carries its creation URL and the parameters to fill. */
	@Test
	public void signUpProviderCarriesCreationUrl() throws Exception {
		lookup.resolveCode(exchange(531, "preferredServiceProviders&platformType=s40&mcc=244&mnc=91"));

		AccountDescriptor ovi = (AccountDescriptor) MailStore.getInstance().findItemById("ovi");
		assertEquals(9, ovi.type);
		assertEquals("https://accounts.provider.example/?%1service=xinge1&%2%3", ovi.template);
		assertEquals("mcc=%mcc%&", ovi.urlPartB);
		assertEquals("mnc=%mnc%", ovi.urlPartC);
	}

	/** E4: a known domain gets the server's settings; an unknown one gets no servers. */
	@Test
	public void addressIsConfiguredFromServer() throws Exception {
		lookup.resolveCode(exchange(533, "determineAccount&platformType=s40&password=&address=anna@localmail.test&mcc=244&mnc=91"));

		AccountDescriptor known = (AccountDescriptor) lastEvent(530).payload;
		assertEquals("localmail", known.accountKey);
		assertEquals("socket://127.0.0.1:3143", known.extraKey);
		ServerEntry smtp = (ServerEntry) known.entries.lastElement();
		assertEquals(1, smtp.type);
		assertEquals(3025, smtp.port);

		lookup.resolveCode(exchange(533, "determineAccount&platformType=s40&password=&address=bob@unknown.test&mcc=244&mnc=91"));
		assertNull(((AccountDescriptor) lastEvent(530).payload).entries);
	}

	/** E31: an older version is offered the served JAD; the newest one is not. */
	@Test
	public void updateCheckFindsNewerVersion() throws Exception {
		assertEquals(1, checkUpdate("3.1"));
		assertEquals(0, checkUpdate("3.2.0"));
	}

	private static int checkUpdate(String version) throws Exception {
		MailStore store = MailStore.getInstance();
		long before = MailStore.lastSaveTime;
		store.mode = 0;
		store.runInBackground(MailStore.buildUpdateUrl(server.getUrl() + "/update", "Email", version));
		for (int i = 0; i < 100 && MailStore.lastSaveTime == before; i++) {
			Thread.sleep(50);
		}
		assertFalse(MailStore.lastSaveTime == before);
		return store.mode;
	}

	/**
	 * What the communication layer does with a request on the CCS codec: GET the URL the codec
	 * renders, keep the status, hand the body to the codec.
	 */
	private HttpRequest exchange(int code, String operation) throws Exception {
		HttpRequest req = new HttpRequest(null, lookup, (short) code);
		req.typeCode = (short) code;
		req.attributes = new java.util.Hashtable();
		req.host = server.getUrl() + "/api/v4/rest/?operation=ccds.provider." + operation;
		HttpConnection conn = (HttpConnection) Connector.open(codec.render(null, req));
		try {
			req.retryCount = conn.getResponseCode();
			InputStream in = conn.openInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1;) {
				body.write(b);
			}
			codec.saveBytes(body.toByteArray(), req, null);
		} finally {
			conn.close();
		}
		return req;
	}

	private static Envelope lastEvent(int count) {
		for (int i = events.size() - 1; i >= 0; i--) {
			if (events.get(i).count == count) {
				return events.get(i);
			}
		}
		throw new AssertionError("no event " + count);
	}

	/** The running controller; the lookup only reports a field to it. */
	private static final class TestController extends BaseController {
		TestController() {
			activeController = this;
		}
		public int getScreenId() { return 0; }
		public void showScreen() { }
		public int getItemCount() { return 0; }
		public int getSelectedIndex() { return 0; }
		public void refresh() { }
		public boolean checkUrl(String url) { return false; }
		public void hideScreen() { }
		public void setMode(int mode) { }
		public void setSize(int width, int height) { }
		public void setVisible(boolean visible) { }
		public void showMessage(String message) { }
		public void setStatus(String status, boolean flag) { }
		public void setData(Object data) { }
		public void addField(String label, String value, short first, short second) { }
		public void selectItem(short index) { }
		public void setText(String key, String text) { }
		public void setLabel(int index, String label) { }
		public void saveState() { }
		public void onActivate() { }
	}
}
