package email40.app.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import email40.app.account3.MailStore;
import email40.app.ccs.CcsDataCodec;
import email40.app.codec.ByteCodec;
import email40.app.config.AccountDescriptor;
import email40.app.config.ServerEntry;
import email40.app.contacts.AppPropertyProvider;
import email40.app.imap.MailFetchHandler;
import email40.app.mail.MailUtil;
import email40.app.message.Envelope;
import email40.app.registry.ServiceRegistry;
import email40.app.service.MailFixture;
import email40.app.util.Account;
import stubs.providerserver.ProviderServer;

/**
 * The provider jobs: ProviderLookup's requests go through the communication manager and the CCS
 * codec to the stand-in provider server; mail accounts are served by GreenMail.
 */
public class ProviderLookupTest {
	private static final String IMSI = "244911234567890";
	private static String ccsAddress;
	private ProviderServer server;
	private MailFixture fixture;
	private ProviderLookup lookup;

	@Before
	public void start() throws Exception {
		fixture = new MailFixture(true, MailFixture.PASSWORD);
		ByteCodec.getInstance();
		// the shipped provider data, its servers moved to where this GreenMail listens
		String data = new String(Files.readAllBytes(Paths.get("stubs/src/main/resources/stubs/providerserver/providers.xml")), "UTF-8")
				.replace("\"3143\"", "\"" + fixture.server.getImap().getPort() + "\"")
				.replace("\"3025\"", "\"" + fixture.server.getSmtp().getPort() + "\"");
		server = new ProviderServer(0, new ByteArrayInputStream(data.getBytes("UTF-8")));
		server.start();
		ccsAddress = server.getUrl();
		ServiceRegistry.register(AppPropertyProvider.class, new AppPropertyProvider() {
			public String getAppProperty(String key) {
				return "CcsServerAddress".equals(key) ? ccsAddress : null;
			}
		});
		final Account device = MailStore.getInstance().getListener();
		MailStore.getInstance().setListener((Account) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { Account.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						return method.getName().equals("getImsi") ? IMSI : method.invoke(device, args);
					}
				}));
		lookup = new ProviderLookup(IMSI, MailUtil.register(new CcsDataCodec()));
	}

	@After
	public void stop() {
		fixture.stop();
		server.stop();
	}

	/** The providers of the SIM's operator are stored, listed for this SIM, with "Other". */
	@Test
	public void operatorProvidersAreListed() throws Exception {
		lookup.fetchPreferredProviders();

		assertEquals(Boolean.TRUE, awaitCount(529).payload);
		AccountDescriptor local = (AccountDescriptor) MailStore.getInstance().findItemById("localmail");
		assertEquals("Local Mail", local.baseKey);
		assertTrue(local.listed);
		assertTrue(local.isAllowed(IMSI));
		assertNotNull(MailStore.getInstance().findItemById("Other"));
		assertNull(MailStore.getInstance().findItemById("operatormail"));
	}

	/** The sign-up provider carries its creation URL and the parameters to fill. */
	@Test
	public void signUpProviderCarriesCreationUrl() throws Exception {
		lookup.fetchPreferredProviders();
		awaitCount(529);

		AccountDescriptor ovi = (AccountDescriptor) MailStore.getInstance().findItemById("ovi");
		assertEquals(9, ovi.version);
		assertEquals("https://accounts.provider.example/?%1service=xinge1&%2%3", ovi.template);
		assertEquals("mcc=%mcc%&", ovi.urlPartB);
		assertEquals("mnc=%mnc%", ovi.urlPartC);
	}

	/** An address at a known domain is configured from the server's answer and signs in. */
	@Test
	public void knownAddressIsConfiguredAndSignsIn() throws Exception {
		lookup.determineAccount(MailFixture.ADDRESS);

		AccountDescriptor provider = (AccountDescriptor) awaitCount(530).payload;
		assertEquals("localmail", provider.accountKey);
		assertEquals("socket://127.0.0.1:" + fixture.server.getImap().getPort(), provider.extraKey);
		assertTrue(provider.primaryType);
		assertEquals(fixture.server.getSmtp().getPort(), ((ServerEntry) provider.entries.lastElement()).port);
		MailStore.getInstance().addItem(provider);
		fixture.account.providerId = provider.accountKey;
		MailFetchHandler.getInstance().requestRefresh(fixture.account.sessionId, (short) 0);
		fixture.await(200, 5);
	}

	/** An unknown domain gets no servers, which sends the set-up to the manual wizard. */
	@Test
	public void unknownAddressGetsNoServers() throws Exception {
		lookup.determineAccount("bob@unknown.test");

		assertNull(((AccountDescriptor) awaitCount(530).payload).entries);
	}

	/** An unreachable provider server gives the communication error 50002. */
	@Test
	public void unreachableServerGivesError() throws Exception {
		ccsAddress = "http://127.0.0.1:1";
		lookup.determineAccount(MailFixture.ADDRESS);

		Envelope failed = await(201, 533);
		assertEquals(50002, failed.flags);
	}

	/** An older version is offered the served JAD; the newest one is not. */
	@Test
	public void updateCheckFindsNewerVersion() throws Exception {
		assertEquals(1, checkUpdate("3.1.0"));
		assertEquals(0, checkUpdate("3.2.0"));
	}

	private int checkUpdate(String version) throws Exception {
		MailStore store = MailStore.getInstance();
		long before = MailStore.lastSaveTime;
		store.mode = 0;
		store.runInBackground(MailStore.buildUpdateUrl(server.getUrl() + "/update", "s40", version));
		for (int i = 0; i < 100 && MailStore.lastSaveTime == before; i++) {
			Thread.sleep(50);
		}
		assertFalse(MailStore.lastSaveTime == before);
		return store.mode;
	}

	private Envelope awaitCount(int count) throws InterruptedException {
		return await(Integer.MIN_VALUE, count);
	}

	/** The first event with the type (any type for MIN_VALUE) and count, waited for up to 30 s. */
	private Envelope await(int type, int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		synchronized (fixture.events) {
			while (true) {
				for (int i = 0; i < fixture.events.size(); i++) {
					Envelope e = fixture.events.get(i);
					if (e.count == count && (type == Integer.MIN_VALUE || e.type == type)) {
						return e;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new AssertionError("no event " + type + "/" + count);
				}
				fixture.events.wait(left);
			}
		}
	}
}
