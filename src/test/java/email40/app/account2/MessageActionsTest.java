/*
 * Drives the mail client's message viewer against a GreenMail IMAP account built by MailScreens,
 * and checks each action where it lands: the flags and message counts of the server's INBOX and
 * Archive folders, the mail the server received, and the client's own folder index. Each test
 * builds its own MailScreens, delivers mail, opens the message and waits for its text before
 * acting, and the After method stops that fixture. The inbox, flag and await helpers read the
 * server's copy of the mail. Every wait is a polling loop of 100 ms steps, followed by an
 * assertion that fails if the loop ran out.
 */
package email40.app.account2;

import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;

import javax.microedition.lcdui.Command;

import jakarta.mail.Flags;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;

import com.nokia.mid.ui.lcdui.LCDUIUtils;

import email40.app.account3.FolderInfo;
import email40.app.account3.MailStore;
import email40.app.account3.SyncManager;
import email40.app.html.BaseController;
import email40.app.html.ClientCallbacks;
import email40.app.lang.LocalizedStrings;
import email40.app.service.MailFixture;
import email40.app.sim.SimInfo;
import email40.app.ui.FormItem;
import email40.app.ui.ItemScreen;
import email40.app.ui.TextInputItem;

/** From the viewer a message is marked unread and starred, replied to, forwarded and deleted, on the server too. */
public class MessageActionsTest {
	/**
	 * Set anew by each test, so every test works on its own server fixture; stop ends it after the
	 * test.
	 */
	private MailScreens screens;

	@After
	public void stop() {
		screens.stop();
	}

	/**
	 * Looks up the test user's INBOX on the server, so assertions see the server's state rather
	 * than the client's index.
	 */
	private MailFolder inbox() throws Exception {
		return screens.mail.server.getManagers().getImapHostManager()
				.getFolder(screens.mail.server.getUserManager().getUser(MailFixture.USER), "INBOX");
	}

	/**
	 * Reads only the first message of the server's INBOX; the tests that call it deliver one
	 * message, so index 0 is the one shown in the viewer.
	 */
	private boolean flag(Flags.Flag flag) throws Exception {
		return inbox().getMessages().get(0).getFlags().contains(flag);
	}

	/**
	 * Polls up to 100 times, about 10 s, then asserts so that a timeout fails with the flag and
	 * the expected value in its message.
	 */
	private void await(Flags.Flag flag, boolean set) throws Exception {
		for (int i = 0; i < 100 && flag(flag) != set; i++) {
			Thread.sleep(100);
		}
		assertTrue(flag + " " + set, flag(flag) == set);
	}

	@Test
	public void marksRepliesAndDeletes() throws Exception {
		screens = new MailScreens();
		MessageViewerScreen viewer = screens.open(screens.inbox(new String[] { "Plan" }), "Plan");
		MailScreens.await(viewer, "Text of Plan");
		// Opening the message in the viewer has to set \Seen on the server before marking it new
		// can be seen to clear it.
		await(Flags.Flag.SEEN, true);
		MailScreens.command(viewer, "markNewCommand", null);
		await(Flags.Flag.SEEN, false);
		// the server keeps \Flagged, so the star is offered
		assertTrue(viewer.currentForm.hasExtraObject(MailScreens.field(viewer, "markStarredCommand")));
		MailScreens.command(viewer, "markStarredCommand", null);
		await(Flags.Flag.FLAGGED, true);

		MailScreens.command(viewer, "replyCommand", null);
		ComposeScreen reply = (ComposeScreen) MailScreens.current();
		// The reply's To field must hold the original sender, bob@localhost, as the fixture
		// delivered it.
		assertTrue(((TextInputItem) MailScreens.field(reply, "toField")).getText().indexOf("bob@localhost") >= 0);

		// Reopens the message from a fresh inbox list, because the reply's compose screen is
		// current now.
		viewer = screens.open(screens.list("Inbox"), "Plan");
		MailScreens.await(viewer, "Text of Plan");
		MailScreens.command(viewer, "moveCommand", null);
		// The delete may ask for confirmation; any open alert is answered with its first button.
		if (MailScreens.field(viewer, "alertForm") != null) {
			MailScreens.answerAlert(viewer);
		}
		for (int i = 0; i < 100 && inbox().getMessageCount() > 0; i++) {
			Thread.sleep(100);
		}
		assertTrue(inbox().getMessageCount() == 0);
	}

	@Test
	public void movesToAFolderOfTheServer() throws Exception {
		screens = new MailScreens();
		// Archive exists on the server before the inbox is fetched, so it is already there when
		// the move reaches the server.
		screens.mail.server.getManagers().getImapHostManager().createMailbox(screens.mail.server.getUserManager().getUser(MailFixture.USER), "Archive");
		MessageViewerScreen viewer = screens.open(screens.inbox(new String[] { "Trip" }), "Trip");
		MailScreens.await(viewer, "Text of Trip");
		moveToArchive(viewer);
		MailFolder archive = screens.mail.server.getManagers().getImapHostManager()
				.getFolder(screens.mail.server.getUserManager().getUser(MailFixture.USER), "Archive");
		// Up to 150 rounds, about 15 s, until the message has arrived in Archive and left the
		// INBOX.
		for (int i = 0; i < 150 && (archive.getMessageCount() == 0 || inbox().getMessageCount() > 0); i++) {
			Thread.sleep(100);
		}
		assertTrue(archive.getMessageCount() == 1 && inbox().getMessageCount() == 0);
		// the folder's own list, updated there, holds its mail, a header ending in its subject too
		archive.appendMessage(new MimeMessage(null, new java.io.ByteArrayInputStream("From: bob@localhost\r\nSubject: Kept\r\n\r\nText\r\n".getBytes())), new Flags(), new java.util.Date());
		MailScreens.command(screens.list("Archive"), "refreshCommand", null);
		email40.app.account3.FolderManager folders = SyncManager.getInstance().getIndexStore();
		int index = folders.indexOfFolder((short) 0, "Archive");
		// Polls the client's index, not the server, until Archive holds both the moved and the
		// appended message.
		for (int i = 0; i < 150 && folders.countMessages((short) 0, index) < 2; i++) {
			Thread.sleep(100);
		}
		String[] names = folders.listMessageNames((short) 0, index);
		assertTrue(names.length == 2 && "Kept".equals(folders.findMessage((short) 0, index, names[0]).subject));
	}

	/**
	 * Walks the target list kept in the viewer's listScreen field through parent links until an
	 * item links to Archive, then focuses it and confirms with the viewer's okCommand; with no
	 * such item the walk reaches null and throws.
	 */
	private static void moveToArchive(MessageViewerScreen viewer) throws Exception {
		MailScreens.command(viewer, "moveToCommand", null);
		ItemScreen targets = (ItemScreen) MailScreens.field(viewer, "listScreen");
		FormItem target = targets.getFirstItem();
		while (!"Archive".equals(target.getLink())) {
			target = target.parent;
		}
		targets.setFocus(target);
		targets.dispatchCommand((Command) MailScreens.field(viewer, "okCommand"), target, targets);
	}

	@Test
	public void aRefusedMoveIsKeptInTheOutbox() throws Exception {
		screens = new MailScreens();
		GreenMailUser user = screens.mail.server.getUserManager().getUser(MailFixture.USER);
		screens.mail.server.getManagers().getImapHostManager().createMailbox(user, "Archive");
		MessageViewerScreen viewer = screens.open(screens.inbox(new String[] { "Trip" }), "Trip");
		MailScreens.await(viewer, "Text of Trip");
		// the folder is gone from the server when the move reaches it
		screens.mail.server.getManagers().getImapHostManager().deleteMailbox(user, "Archive");
		moveToArchive(viewer);
		email40.app.account3.FolderManager folders = SyncManager.getInstance().getIndexStore();
		// The refused move has to stay in the client's Outbox while the message remains in the
		// server's INBOX.
		for (int i = 0; i < 150 && folders.countMessages((short) 0, FolderInfo.OUTBOX_INDEX) == 0; i++) {
			Thread.sleep(100);
		}
		assertTrue(folders.countMessages((short) 0, FolderInfo.OUTBOX_INDEX) == 1 && inbox().getMessageCount() == 1);
	}

	@Test
	public void aSentReplyLeavesCompose() throws Exception {
		screens = new MailScreens();
		MessageViewerScreen viewer = screens.open(screens.inbox(new String[] { "Plan" }), "Plan");
		MailScreens.await(viewer, "Text of Plan");
		// the phone, as the client's start-up sets it
		MailStore.getInstance().setListener(new SimInfo(new ClientCallbacks()));
		MailScreens.command(viewer, "replyCommand", null);
		ComposeScreen reply = (ComposeScreen) MailScreens.current();
		// the client takes no address without a dotted domain
		MailScreens.type(reply, "toField", "bob@example.org");
		MailScreens.type(reply, "quoteField", "Friday works");
		// kept as a draft, opened again from the drafts and sent
		reply = screens.keepAndReopen(reply);
		MailScreens.command(reply, "sendCommand", null);
		// Waits until compose has been left and the server has received the reply, whichever comes
		// last.
		for (int i = 0; i < 150 && (MailScreens.current() == reply || screens.mail.server.getReceivedMessagesForDomain("example.org").length == 0); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(500);
		assertTrue(screens.mail.server.getReceivedMessagesForDomain("example.org").length == 1 && MailScreens.current() != reply);
		// the typed text and the quoted original, with the client still in the foreground
		String text = String.valueOf(screens.mail.server.getReceivedMessagesForDomain("example.org")[0].getContent());
		// The typed text anywhere, and the original body after the start, where the quote follows
		// the reply.
		assertTrue(text, text.indexOf("Friday works") >= 0 && text.indexOf("Text of Plan") > 0);
		assertTrue(LCDUIUtils.isDisplayActive(BaseController.activeController.display));
		// the sent mail is kept under Sent
		assertTrue(SyncManager.getInstance().getIndexStore().countMessages((short) 0, FolderInfo.SENT_INDEX) == 1);
	}

	@Test
	public void forwardCarriesTheOriginal() throws Exception {
		screens = new MailScreens();
		MessageViewerScreen viewer = screens.open(screens.inbox(new String[] { "Plan" }), "Plan");
		MailScreens.await(viewer, "Text of Plan");
		MimeMessage got = screens.forward(viewer);
		String text = String.valueOf(got.getContent());
		// Offset of the localized marker that opens the forwarded original; the From and Subject
		// labels and the body are searched only from there on, so matches in the forward's own
		// header do not count.
		int original = text.indexOf(LocalizedStrings.getString((short) 441));
		// the original's From and Subject lines, then its text
		assertTrue(text, original >= 0 && text.indexOf(LocalizedStrings.getString((short) 426) + "bob@localhost", original) > 0
				&& text.indexOf(LocalizedStrings.getString((short) 465) + "Plan", original) > 0
				&& text.indexOf("Text of Plan", original) > 0);
	}
}
