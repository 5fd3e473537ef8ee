package email40.app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import email40.app.account3.MailStore;
import email40.app.account3.StoreFixture;
import email40.app.account3.SyncManager;
import email40.app.codec.ByteCodec;
import email40.app.html.EmailLogic;
import email40.app.service.MailFixture;

/**
 * A long message is read page by page, then the next message is opened from the viewer; a
 * message fetched before the client restarts is read after it; a message of a POP3 account is
 * read, and new mail of a POP3 account is listed after a refresh; mail pushed (IMAP IDLE) while the
 * inbox list is shown is listed.
 */
public class MessageReadTest {
	private MailScreens screens;

	@After
	public void stop() {
		screens.stop();
	}

	@Test
	public void readsPageByPageAndStepsToNextMessage() throws Exception {
		screens = new MailScreens();
		StringBuffer body = new StringBuffer();
		for (int i = 1000; i < 2000; i++) {
			body.append('w').append(i).append(' ');
		}
		screens.mail.deliver("Long", body.toString());
		// the short one a second newer, as the list orders by date to the second
		Thread.sleep(1100);
		MessageViewerScreen viewer = screens.open(screens.inbox(new String[] { "Short" }), "Long");
		MailScreens.await(viewer, "1000");
		MailScreens.await(viewer, "1300");
		// the sender above the text, and the first page shown once
		String shown = MailScreens.text(viewer.currentForm);
		assertTrue(shown, shown.indexOf("bob@localhost") >= 0 && shown.indexOf(" 1000 ") == shown.lastIndexOf(" 1000 "));
		assertTrue(MailScreens.text(viewer.currentForm).indexOf("1999") < 0);
		for (int i = 0; i < 20 && MailScreens.text(viewer.currentForm).indexOf("1999") < 0; i++) {
			Thread.sleep(500);
			MailScreens.command(viewer, "loadNextCommand", null);
		}
		MailScreens.await(viewer, "1999");

		// the list shows the newest first: the next message is the older one
		viewer = screens.open(screens.list("Inbox"), "Short");
		MailScreens.await(viewer, "Text of Short");
		// the first message offers the next one and no previous one
		Vector menu = (Vector) MailScreens.field(viewer.currentForm, "extraObjects");
		assertTrue(menu.contains(MailScreens.field(viewer, "nextMessageCommand")) && !menu.contains(MailScreens.field(viewer, "prevMessageCommand")));
		MailScreens.command(viewer, "nextMessageCommand", null);
		for (int i = 0; i < 300 && !MailScreens.header("Long").id.equals(((ProfileData) MailScreens.field(viewer, "params")).messageId); i++) {
			Thread.sleep(100);
		}
		assertEquals(MailScreens.header("Long").id, ((ProfileData) MailScreens.field(viewer, "params")).messageId);
		MailScreens.await(viewer, "1000");
	}

	@Test
	public void readsAMessageAfterTheSettingsOfAnotherAccount() throws Exception {
		screens = new MailScreens();
		screens.inbox(new String[] { "Mine" });
		// the settings make the account they open the current one; back at the list, its own is
		email40.app.message.NavigationController.getInstance().navigateWithParams(26, new ProfileData());
		SyncManager.getInstance().setAccountName("another");
		MailScreens.command(MailScreens.current(), "backCommand5", null);
		MailScreens.await(screens.open((FolderScreen) MailScreens.current(), "Mine"), "Text of Mine");
	}

	@Test
	public void readsAMessageFetchedBeforeARestart() throws Exception {
		screens = new MailScreens();
		screens.inbox(new String[] { "Kept" });
		// a signed-in account, saved with its password as the client keeps it
		ByteCodec.getInstance();
		screens.mail.account.savePassword = true;
		screens.mail.account.isVerified = true;
		screens.mail.account.setMaskedPassword(MailFixture.PASSWORD);
		MailStore old = MailStore.getInstance();
		old.save();
		SyncManager.getInstance().getStore().saveAccounts(null);
		// the client starts again on its files, and the account is chosen from the list
		email40.app.comm2.CommunicationManager.getInstance().closeSession(4);
		MailStore store = StoreFixture.open(old.getBaseUrl());
		store.setListener(old.getListener());
		store.load();
		// the start's clean-up of files no longer needed
		store.reset();
		SyncManager.getInstance().initialize();
		SyncManager.getInstance().getIndexStore().setSortOptions((short) 50, (short) 50, (short) 50, (short) 50);
		SyncManager.getInstance().getSyncState().setConfig((short) 50, (short) 50, (short) 50, (short) 50);
		EmailLogic.getInstance().updateAccount(SyncManager.getInstance().getStore().getAccount(0), false);
		MailScreens.await(screens.open(screens.list("Inbox"), "Kept"), "Text of Kept");
	}

	@Test
	public void readsAMessageOfAPop3Account() throws Exception {
		screens = new MailScreens(false);
		screens.mail.deliver("Pop", "Text of Pop");
		// the POP3 inbox fetch
		EmailLogic.getInstance().requestWithFlag(screens.mail.account.sessionId, "Inbox", (short) 0, false);
		screens.mail.await(200, 10);
		MailScreens.await(screens.open(screens.list("Inbox"), "Pop"), "Text of Pop");
	}

	@Test
	public void refreshListsNewMailOfAPop3Account() throws Exception {
		screens = new MailScreens(false);
		FolderScreen list = screens.list("Inbox");
		screens.mail.deliver("Late", "Text of Late");
		MailScreens.command(list, "refreshCommand", null);
		screens.mail.await(200, 10);
		MailScreens.await(screens.open(screens.list("Inbox"), "Late"), "Text of Late");
	}

	@Test
	public void mailPushedWhileTheInboxIsShownIsListed() throws Exception {
		screens = new MailScreens();
		FolderScreen list = screens.inbox(new String[] { "First" });
		email40.app.html.MailPoller.getInstance().startPoll(screens.mail.account.sessionId);
		try {
			screens.mail.deliver("Pushed", "Text of Pushed");
			for (int i = 0; i < 600 && (MailScreens.header("Pushed") == null || RunningClient.item(list, MailScreens.header("Pushed").id) == null); i++) {
				Thread.sleep(100);
			}
			assertTrue(MailScreens.header("Pushed") != null && RunningClient.item(list, MailScreens.header("Pushed").id) != null);
		} finally {
			email40.app.html.MailPoller.getInstance().stopAll();
		}
	}
}
