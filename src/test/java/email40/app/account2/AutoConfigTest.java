package email40.app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import email40.app.account3.AccountInfo;
import email40.app.account3.AccountManager;
import email40.app.account3.MailStore;
import email40.app.account3.SyncManager;
import email40.app.html.ProviderLookup;
import email40.app.lang.LocalizedStrings;
import email40.app.notify.Phone;
import email40.app.registry.ServiceRegistry;
import email40.app.ui.TextInputItem;
import stubs.providerserver.ProviderServer;

/**
 * On the sign-in of "Other" in the running client: an address at a domain the provider server
 * knows is set up from the server's answer and signs in to GreenMail, an unknown domain goes on to
 * the manual wizard, and an unreachable provider server is reported on the screen.
 */
public class AutoConfigTest {
	private static final String ADDRESS = "joe@localmail.test";
	private static final GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
	private static ProviderServer server;
	private static byte[] data;

	@BeforeClass
	public static void start() throws Exception {
		mail.setUser(ADDRESS, ADDRESS, "secret");
		mail.setUser("amy@localmail.test", "amy@localmail.test", "secret");
		mail.start();
		// the shipped provider data, its servers moved to where this GreenMail listens
		data = new String(Files.readAllBytes(Paths.get("stubs/src/main/resources/stubs/providerserver/providers.xml")), "UTF-8")
				.replace("\"3143\"", "\"" + mail.getImap().getPort() + "\"")
				.replace("\"3025\"", "\"" + mail.getSmtp().getPort() + "\"").getBytes("UTF-8");
		server = new ProviderServer(0, new ByteArrayInputStream(data));
		server.start();
		System.setProperty("com.nokia.mid.imsi", "244911234567890");
		Properties jad = new Properties();
		jad.setProperty("CcsServerAddress", server.getUrl());
		RunningClient.start(jad);
		((ProviderLookup) ServiceRegistry.getService(ProviderLookup.class)).fetchPreferredProviders();
		for (int i = 0; i < 100 && MailStore.getInstance().findItemById("Other") == null; i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stop() {
		server.stop();
		mail.stop();
	}

	@Test
	public void knownDomainSignsInUnknownGoesToWizard() throws Exception {
		AccountSetupScreen setup = signIn("bob@unknown.test");
		// the progress stays up for at least two seconds before the alert
		for (int i = 0; i < 50 && RunningClient.field(setup, "alertForm") == null; i++) {
			Thread.sleep(100);
		}
		MailScreens.answerAlert(setup);
		assertEquals(0, RunningClient.field(setup, "currentStep"));

		signIn(ADDRESS);
		assertTrue(String.valueOf(RunningClient.screen()), awaitScreen(FolderScreen.class) instanceof FolderScreen);
		AccountInfo account = SyncManager.getInstance().getStore().getAccount(0);
		assertEquals(ADDRESS, account.emailAddr);
		assertTrue(account.isVerified);
	}

	/** A listed provider that carries no servers gets them from the provider server on sign-in. */
	@Test
	public void listedProviderSignsIn() throws Exception {
		signIn("localmail", "amy@localmail.test");
		assertTrue(String.valueOf(RunningClient.screen()), awaitScreen(FolderScreen.class) instanceof FolderScreen);
		AccountManager accounts = SyncManager.getInstance().getStore();
		AccountInfo account = accounts.getAccount(accounts.findAccountIndex("", "localmail", "amy@localmail.test"));
		assertEquals("localmail", account.providerId);
		assertTrue(account.isVerified);
		// another app asking for the accounts is told the protocols of the provider's servers
		LocalMessageProtocolConnection app = Phone.connect();
		byte[] ask = Phone.event("getaccounts", new Object[] { "trans_id", 1 });
		app.send(ask, 0, ask.length);
		String reply = Phone.receive(app);
		assertTrue(reply, reply.matches(".*email_address=amy@localmail.test;.*provider_id=localmail;.*provider_protocol_type=IMAP.*"));
	}

	@Test
	public void unreachableServerIsReported() throws Exception {
		int port = server.getPort();
		server.stop();
		try {
			AccountSetupScreen setup = signIn("ann@localmail.test");
			for (int i = 0; i < 200 && RunningClient.field(setup, "alertForm") == null; i++) {
				Thread.sleep(100);
			}
			// the communication error's text (50002), shown wrapped in lines
			String alert = MailScreens.answerAlert(setup).replaceAll("\\s", "");
			assertTrue(alert, alert.indexOf(LocalizedStrings.getString((short) 317).replaceAll("\\s", "")) >= 0);
		} finally {
			server = new ProviderServer(port, new ByteArrayInputStream(data));
			server.start();
		}
	}

	private static AccountSetupScreen signIn(String address) throws Exception {
		return signIn("Other", address);
	}

	/** Picks the provider from the provider list, types the address and password and signs in. */
	private static AccountSetupScreen signIn(String provider, String address) throws Exception {
		BaseScreen providers = RunningClient.open(1, new ProfileData());
		RunningClient.press(providers, "selectCommand", RunningClient.item(providers, provider));
		AccountSetupScreen setup = (AccountSetupScreen) awaitScreen(AccountSetupScreen.class);
		type(setup, "addressField", address);
		type(setup, "passwordField", "secret");
		RunningClient.press(setup, "signInCommand", null);
		return setup;
	}

	private static BaseScreen awaitScreen(Class<?> k) throws Exception {
		for (int i = 0; i < 200 && !k.isInstance(RunningClient.screen()); i++) {
			Thread.sleep(100);
		}
		return RunningClient.screen();
	}

	private static void type(final BaseScreen screen, String field, final String text) throws Exception {
		final TextInputItem item = (TextInputItem) RunningClient.field(screen, field);
		RunningClient.run(new Runnable() {
			public void run() {
				screen.currentForm.setFocus(item);
				item.setText2(text);
			}
		});
	}
}
