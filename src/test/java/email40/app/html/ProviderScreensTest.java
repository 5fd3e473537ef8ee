/*
 * Drives the running client's provider and update screens against a ProviderServer that serves the
 * shipped providers.xml. Class set-up fixes the SIM's IMSI and network code as system properties,
 * starts the server and starts the client with JAD properties that point both the provider address
 * and the update server at it, so all three tests share one client and one server. Tests poll
 * MailStore for background results, then open screens by number, press named commands and check
 * either the screen awaited next or the URLs recorded in Midp.platformRequests.
 */
package email40.app.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import email40.app.account2.AboutScreen;
import email40.app.account2.AccountSetupScreen;
import email40.app.account2.AppUtils;
import email40.app.account2.BaseScreen;
import email40.app.account2.ProfileData;
import email40.app.account2.ProviderScreen;
import email40.app.account2.RunningClient;
import email40.app.account2.SigninCreateAccountScreen;
import email40.app.account2.TermsScreen;
import email40.app.account3.MailStore;
import email40.app.config.AccountDescriptor;
import email40.app.config.ClientConfig;
import email40.app.registry.ServiceRegistry;
import stubs.providerserver.ProviderServer;
import testsupport.Midp;

/**
 * The provider jobs through the screens of the running e-mail MIDlet, whose provider and update
 * server is the stand-in provider server.
 */
public class ProviderScreensTest {
	/**
	 * Shared by all tests; started in start and stopped in stop.
	 */
	private static ProviderServer server;

	@BeforeClass
	public static void start() throws Exception {
		// The sign-up URL asserted later carries mcc=244 and mnc=91, which match the leading
		// digits of these two values.
		System.setProperty("com.nokia.mid.imsi", "244911234567890");
		System.setProperty("com.nokia.mid.mnc", "24491");
		server = new ProviderServer(0, new FileInputStream("stubs/src/main/resources/stubs/providerserver/providers.xml"));
		server.start();
		Properties jad = new Properties();
		// Both keys point at the same server: it answers provider requests, and under /update it
		// answers the version check that aboutOffersNewerVersion waits for.
		jad.setProperty("CcsServerAddress", server.getUrl());
		jad.setProperty("Update-Server", server.getUrl() + "/update");
		RunningClient.start(jad);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/** The operator's providers are listed and one is picked; the sign-up one opens its filled link. */
	@Test
	public void providerListAndSignUpLink() throws Exception {
		((ProviderLookup) ServiceRegistry.getService(ProviderLookup.class)).fetchPreferredProviders();
		// fetchPreferredProviders works in the background, so this polls up to 100 × 100 ms = 10 s
		// until "ovi" is stored. It goes on even on a miss, and the asserts below then report it.
		for (int i = 0; i < 100 && MailStore.getInstance().findItemById("ovi") == null; i++) {
			Thread.sleep(100);
		}
		BaseScreen list = RunningClient.open(1, new ProfileData());
		assertTrue(String.valueOf(list), list instanceof ProviderScreen);
		assertNotNull(RunningClient.item(list, "ovi"));

		// Cleared so the contains check below sees only requests made by this sign-up flow.
		Midp.platformRequests.clear();
		RunningClient.press(list, "selectCommand", RunningClient.item(list, "ovi"));
		BaseScreen signup = RunningClient.await(SigninCreateAccountScreen.class);
		assertTrue(String.valueOf(signup), signup instanceof SigninCreateAccountScreen);
		RunningClient.press(signup, "secondaryCommand", null);
		assertTrue(Midp.platformRequests.toString(), Midp.platformRequests.contains(
				"http://127.0.0.1:8080/account/?service=xinge1&mcc=244&mnc=91"));

		// A fresh list is opened for the second pick; choosing localmail leads straight to
		// AccountSetupScreen, with no sign-up screen in between.
		list = RunningClient.open(1, new ProfileData());
		RunningClient.press(list, "selectCommand", RunningClient.item(list, "localmail"));
		BaseScreen setup = RunningClient.await(AccountSetupScreen.class);
		assertTrue(String.valueOf(setup), setup instanceof AccountSetupScreen);
	}

	/** A provider's own terms, once accepted, open its sign-in, which goes on to the inbox. */
	@Test
	public void providerTermsOpenItsSignIn() throws Exception {
		((ClientConfig) MailStore.getInstance().getOwner()).setFlag(true);
		// Only accountKey and version are set, and the provider is added to the store before the
		// action naming it is posted.
		final AccountDescriptor live = new AccountDescriptor();
		live.accountKey = "livemail";
		live.version = 1;
		MailStore.getInstance().addItem(live);
		// The action is posted from inside RunningClient.run, and the terms screen it leads to is
		// then awaited by its class.
		RunningClient.run(new Runnable() {
			public void run() {
				AppUtils.postAction(live, 1, null, null);
			}
		});
		RunningClient.press(RunningClient.await(TermsScreen.class), "okCommand4", null);
		BaseScreen setup = RunningClient.await(AccountSetupScreen.class);
		assertTrue(live.readOnly);
		// The screen's params are read with RunningClient.field, and layoutMode 4 is asserted for
		// this provider's sign-in.
		assertEquals(4, ((ProfileData) RunningClient.field(setup, "params")).layoutMode);
		// the allow-sync box is the provider's own choice, not its accepted terms
		assertNull(RunningClient.field(setup, "verifyCertCheckbox"));
	}

	/** With a newer version served, About's update command opens the update. */
	@Test
	public void aboutOffersNewerVersion() throws Exception {
		// The update check runs in the background, so this waits up to 10 s. ProviderLookupTest's
		// checkUpdate shows mode 1 when an older version than the served one asks, as with 3.1.0.
		for (int i = 0; i < 100 && MailStore.getInstance().mode != 1; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, MailStore.getInstance().mode);
		BaseScreen about = RunningClient.open(9, new ProfileData());
		assertTrue(String.valueOf(about), about instanceof AboutScreen);
		Midp.platformRequests.clear();
		// Exactly one platform request is expected, and only its start is fixed: the update base
		// URL from the JAD.
		RunningClient.press(about, "retryCommand", null);
		assertEquals(1, Midp.platformRequests.size());
		assertTrue(Midp.platformRequests.get(0), Midp.platformRequests.get(0).startsWith(server.getUrl() + "/update"));
	}
}
