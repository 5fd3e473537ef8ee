/*
 * Drives the compose screen through MailScreens and checks what the fixture's GreenMail server
 * receives. Each test builds a fresh MailScreens, opens compose from the inbox list, types into
 * its fields by name, presses send and then waits in received for the expected number of
 * deliveries. Drafts are checked by keeping a message and reopening it with keepAndReopen.
 * Deferred sending is checked by toggling MailFixture.offline and then dispatching an envelope to
 * the active controller.
 */
package email40.app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;

import com.oz.mobile.device.email40.j2me.application.AppController;

import email40.app.account3.MailStore;
import email40.app.avatar.FileBrowser;
import email40.app.config.AccountDescriptor;
import email40.app.config.AccountInfo;
import email40.app.html.BaseController;
import email40.app.lang.LocalizedStrings;
import email40.app.message.Envelope;
import email40.app.service.MailFixture;
import email40.app.ui.FormItem;
import email40.app.ui.TextInputItem;
import testsupport.Midp;

/** Composing and sending mail, with signature, read receipt, drafts and sending later. */
public class ComposeSendTest {
	/**
	 * Created at the start of each test and shut down by stop after it.
	 */
	private MailScreens screens;

	@After
	public void stop() {
		screens.stop();
	}

	private ComposeScreen compose() throws Exception {
		// from the message list, where the compose screen goes back to
		MailScreens.command(screens.list("Inbox"), "composeCommand", null);
		return (ComposeScreen) MailScreens.current();
	}

	/**
	 * Polls up to 150 times at 100 ms, about 15 seconds, until at least count messages have
	 * arrived. It then asserts the exact count, so an extra delivery also fails. It returns the
	 * first message received, which need not be for any particular recipient.
	 */
	private MimeMessage received(int count) throws Exception {
		for (int i = 0; i < 150 && screens.mail.server.getReceivedMessages().length < count; i++) {
			Thread.sleep(100);
		}
		assertEquals(count, screens.mail.server.getReceivedMessages().length);
		return screens.mail.server.getReceivedMessages()[0];
	}

	@Test
	public void composedMessageArrivesAndEmptyRecipientsAreRefused() throws Exception {
		screens = new MailScreens();
		ComposeScreen compose = compose();
		MailScreens.type(compose, "bodyField", "Lunch");
		MailScreens.command(compose, "sendCommand", null);
		// Sending with an empty To field raises an alert containing string 337, and the same
		// compose screen is filled in afterwards.
		assertTrue(MailScreens.answerAlert(compose).indexOf(LocalizedStrings.getString((short) 337)) >= 0);

		MailScreens.type(compose, "toField", "bob@example.org");
		MailScreens.command(compose, "showCcBccCommand", null);
		// Cc and Bcc stand between To and the subject
		FormItem item = compose.currentForm.getFirstItem();
		while (item != null && item != MailScreens.field(compose, "ccField")) {
			item = item.parent;
		}
		assertTrue(item != null && item.parent == MailScreens.field(compose, "bccField") && item.parent.parent == MailScreens.field(compose, "bodyField"));
		MailScreens.type(compose, "ccField", "carl@example.org");
		MailScreens.type(compose, "bccField", "dan@example.org");
		MailScreens.type(compose, "quoteField", "At noon?");
		MailScreens.command(compose, "sendCommand", null);
		// one delivery per recipient, Bcc included
		received(3);
		// received returns whichever copy arrived first, so Bob's copy is looked up by his address
		// to check the Cc header.
		MimeMessage got = screens.mail.server.getReceivedMessagesForDomain("bob@example.org")[0];
		assertEquals("Lunch", got.getSubject());
		assertEquals("carl@example.org", got.getRecipients(Message.RecipientType.CC)[0].toString());
		assertTrue(String.valueOf(got.getContent()).indexOf("At noon?") >= 0);
	}

	@Test
	public void theAccountSignatureIsSent() throws Exception {
		screens = new MailScreens();
		((AccountInfo) screens.mail.account.getApplicationAccount()).name = "Joe, on the road";
		ComposeScreen compose = compose();
		MailScreens.type(compose, "toField", "bob@example.org");
		MailScreens.type(compose, "bodyField", "Late");
		MailScreens.command(compose, "sendCommand", null);
		assertTrue(String.valueOf(received(1).getContent()).indexOf("Joe, on the road") >= 0);
	}

	@Test
	public void aReadReceiptIsAskedFor() throws Exception {
		screens = new MailScreens();
		((AccountDescriptor) MailStore.getInstance().findItemById(screens.mail.account.providerId)).readReceipts = true;
		ComposeScreen compose = compose();
		MailScreens.type(compose, "toField", "bob@example.org");
		MailScreens.type(compose, "bodyField", "Contract");
		// no text: still a UTF-8 text part that parses
		MailScreens.type(compose, "quoteField", "");
		MailScreens.command(compose, "sendCommand", null);
		// Each received(1) call polls again and asserts that exactly one message arrived, so a
		// second delivery would fail here.
		assertEquals(MailFixture.ADDRESS, received(1).getHeader("Disposition-Notification-To")[0]);
		assertEquals("text/plain; charset=UTF-8", received(1).getContentType());
		assertEquals("", received(1).getContent());
	}

	@Test
	public void aSavedDraftReopensFilled() throws Exception {
		screens = new MailScreens();
		ComposeScreen compose = compose();
		MailScreens.type(compose, "toField", "bob@example.org");
		MailScreens.type(compose, "bodyField", "Plan");
		MailScreens.type(compose, "quoteField", "Meet at five");
		// The reopened compose screen replaces the one that was kept, and all later checks read
		// its fields.
		compose = screens.keepAndReopen(compose);
		assertEquals("bob@example.org", ((TextInputItem) MailScreens.field(compose, "toField")).getText().trim());
		assertEquals("Plan", ((TextInputItem) MailScreens.field(compose, "bodyField")).getText());
		// Checked with indexOf, since the quote field may hold more than the typed text.
		assertTrue(((TextInputItem) MailScreens.field(compose, "quoteField")).getText().indexOf("Meet at five") >= 0);
	}

	@Test
	public void aSavedDraftKeepsItsAttachment() throws Exception {
		screens = new MailScreens();
		// The file is written into the emulated phone root before it is picked, so its bytes can
		// be compared after sending.
		Files.write(new File(Midp.fileSystem(), "root1/plan.txt").toPath(), "Meet at five".getBytes());
		ComposeScreen compose = compose();
		// the file browser's pick
		((TransferQueue) MailScreens.field(compose, "attachmentHelper")).onItemSelected(FileBrowser.createEntry("plan.txt", "file:///root1/plan.txt"));
		MailScreens.type(compose, "toField", "bob@example.org");
		MailScreens.type(compose, "bodyField", "Plan");
		compose = screens.keepAndReopen(compose);
		MailScreens.command(compose, "sendCommand", null);
		// Part 0 is the text body and part 1 is the attachment.
		BodyPart attachment = ((Multipart) received(1).getContent()).getBodyPart(1);
		assertEquals("plan.txt", attachment.getFileName());
		assertEquals("Meet at five", String.valueOf(attachment.getContent()));
	}

	@Test
	public void sentWhenTheNetworkIsBack() throws Exception {
		screens = new MailScreens();
		// Set before sending, so the send fails and the alert with string 209 appears.
		MailFixture.offline = true;
		ComposeScreen compose = compose();
		MailScreens.type(compose, "toField", "bob@example.org");
		MailScreens.type(compose, "bodyField", "Later");
		MailScreens.command(compose, "sendCommand", null);
		// the alert wraps the text over lines
		assertTrue(MailScreens.answerAlert(compose).replaceAll("\\s+", " ").indexOf(LocalizedStrings.getString((short) 209)) >= 0);
		// The half-second wait gives a wrongly sent message time to arrive before the count is
		// checked.
		Thread.sleep(500);
		assertEquals(0, screens.mail.server.getReceivedMessages().length);

		MailFixture.offline = false;
		((AppController) BaseController.activeController).dispatch(Envelope.ofValueOnly(439));
		assertEquals("Later", received(1).getSubject());
	}
}
