package email40.app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;

import email40.app.lang.LocalizedStrings;
import email40.app.message.NavigationController;

/** E14: a message composed with To, Cc and Bcc is sent and arrives; no recipient gives the client's notice. */
public class ComposeSendTest {
	private MailScreens screens;

	@After
	public void stop() {
		screens.stop();
	}

	@Test
	public void composedMessageArrivesAndEmptyRecipientsAreRefused() throws Exception {
		screens = new MailScreens();
		ContactSaveRequest params = new ContactSaveRequest();
		params.name = screens.mail.account.sessionId;
		NavigationController.getInstance().navigateWithParams(7, params);
		ComposeScreen compose = (ComposeScreen) MailScreens.current();
		MailScreens.type(compose, "bodyField", "Lunch");
		MailScreens.command(compose, "sendCommand", null);
		assertTrue(MailScreens.answerAlert(compose).indexOf(LocalizedStrings.getString((short) 337)) >= 0);

		MailScreens.type(compose, "toField", "bob@example.org");
		MailScreens.command(compose, "showCcBccCommand", null);
		MailScreens.type(compose, "ccField", "carl@example.org");
		MailScreens.type(compose, "bccField", "dan@example.org");
		MailScreens.type(compose, "quoteField", "At noon?");
		MailScreens.command(compose, "sendCommand", null);
		for (int i = 0; i < 150 && screens.mail.server.getReceivedMessages().length < 3; i++) {
			Thread.sleep(100);
		}
		MimeMessage got = screens.mail.server.getReceivedMessagesForDomain("bob@example.org")[0];
		assertEquals("Lunch", got.getSubject());
		assertEquals("carl@example.org", got.getRecipients(Message.RecipientType.CC)[0].toString());
		assertTrue(String.valueOf(got.getContent()).indexOf("At noon?") >= 0);
		// one delivery per recipient, Bcc included
		assertEquals(3, screens.mail.server.getReceivedMessages().length);
	}
}
