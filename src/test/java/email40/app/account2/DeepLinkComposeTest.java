package email40.app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.oz.mobile.device.email40.j2me.application.MessageFactory;

import email40.app.message.IntMap;
import email40.app.message.NavigationController;
import email40.app.message.Screen;
import email40.app.message.d;
import email40.app.registry.ServiceRegistry;
import email40.app.service.MailFixture;

/** E27: a deep link with action share opens compose filled in with its recipient and file; leaving it ends the client. */
public class DeepLinkComposeTest {
	private MailScreens screens;

	@After
	public void stop() {
		System.clearProperty("NokiaDeepLink");
		AppUtils.resetDeepLink();
		screens.stop();
	}

	@Test
	public void shareLinkOpensFilledCompose() throws Exception {
		screens = new MailScreens();
		screens.inbox(new String[] { "Hi" });
		// a signed-in account with its password kept
		screens.mail.account.savePassword = true;
		screens.mail.account.isVerified = true;
		screens.mail.account.setMaskedPassword(MailFixture.PASSWORD);
		System.setProperty("NokiaDeepLink", "action=share&to=ann@example.org&file=root1/pic.jpg");
		AppUtils.parseDeepLink();
		// the compose screen the account list opens is taken note of, not built
		final ContactSaveRequest[] compose = new ContactSaveRequest[1];
		final StringBuffer built = new StringBuffer();
		ServiceRegistry.register(d.class, new d() {
			public Screen createScreen(int id, IntMap params, IntMap start) {
				built.append(id).append(' ');
				if (id == 7) {
					compose[0] = (ContactSaveRequest) params;
					return null;
				}
				return new MessageFactory().createScreen(id, params, start);
			}
		});
		// as the start-up does with accounts and an action of compose or share
		NavigationController.getInstance().navigateWithParams(27, new ExtendedProfile());
		ServiceRegistry.unregister(d.class);
		assertTrue("compose not opened", compose[0] != null);
		assertEquals("ann@example.org", compose[0].recipient);
		assertEquals(1, compose[0].attachments.size());
		// the composer is put over the exit screen: leaving it ends the client
		assertTrue(built.toString(), built.toString().endsWith(" 100 7 "));
	}
}
