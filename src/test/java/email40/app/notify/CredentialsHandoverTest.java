/*
 * Checks that a content-handler invocation carrying a sign-in URL reaches the running client and
 * fills its sign-in state. The client is started and waited on until its terms screen shows. A
 * provider record keyed "oz" is then put in the mail store, and a caller registry invokes the
 * client with the URL and expects status OK. Finally the screen's params are polled for up to
 * about ten seconds.
 */
package email40.app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import email40.app.account2.RunningClient;
import email40.app.account2.SettingsState;
import email40.app.account2.TermsScreen;
import email40.app.account3.MailStore;
import email40.app.config.AccountDescriptor;

import java.util.Properties;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import org.junit.Test;

/** Another app hands over credentials while the client is in front; sign-in starts with them. */
public class CredentialsHandoverTest {

	@Test
	public void credentialsOpenSignInInTheForeground() throws Exception {
		RunningClient.start(new Properties());
		assertTrue(String.valueOf(RunningClient.screen()), RunningClient.await(TermsScreen.class) instanceof TermsScreen);
		AccountDescriptor provider = new AccountDescriptor();
		provider.accountKey = "oz";
		provider.version = 9;
		provider.domain = "example.org";
		// The store holds provider "oz" before the request is made, and the test expects that key
		// back as the sign-in state's account id.
		MailStore.getInstance().addItem(provider);

		// The true flag asks for a response, which getResponse reads after invoke; the action is
		// left null.
		Invocation request = new Invocation("email:signin?u=ann%40example.org&p=secret", "application/x-ozemail",
				"com.oz.mobile.device.email40.j2me.application.MobileClient", true, null);
		Registry caller = Registry.getRegistry("caller");
		caller.invoke(request);
		assertEquals(Invocation.OK, caller.getResponse(false).getStatus());
		Object signIn = null;
		// Polls at most 100 times at 100 ms each and stops only once params is a SettingsState
		// whose title is non-null, so a state seen before it is filled does not end the wait.
		for (int i = 0; i < 100 && !(signIn instanceof SettingsState && ((SettingsState) signIn).title != null); i++) {
			Thread.sleep(100);
			signIn = RunningClient.field(RunningClient.screen(), "params");
		}
		assertTrue(String.valueOf(signIn), signIn instanceof SettingsState);
		SettingsState settings = (SettingsState) signIn;
		// The URL's u and p arrive as title and text, with %40 decoded to @.
		assertEquals("oz", settings.accountId);
		assertEquals("ann@example.org", settings.title);
		assertEquals("secret", settings.text);
	}
}
