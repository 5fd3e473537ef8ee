/*
 * Runs the client's IMAP jobs against the GreenMail server held by MailFixture. Requests go
 * through MailFetchHandler and EmailLogic, and the tests then check both the local index kept by
 * SyncManager and GreenMail's own folders. Each test builds its own fixture, delivers mail and
 * calls refresh to sign in and sync, waiting on the fixture for the job's event before asserting.
 * stop shuts the fixture down after every test. Local messages are found by subject through
 * header, which walks folder 0 on side 0.
 */
package email40.app.imap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;

import email40.app.account3.FolderInfo;
import email40.app.account3.FolderManager;
import email40.app.account3.HeaderInfo;
import email40.app.account3.PagedBody;
import email40.app.account3.SyncManager;
import email40.app.html.EmailLogic;
import email40.app.service.MailFixture;

import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import testsupport.Midp;

/**
 * The IMAP jobs through MailFetchHandler, the communication manager and ImapProtocolHandler.
 */
public class ImapJobsTest {
	/**
	 * Side 0 is used for every index and sync call; bodyIsFetchedAndAttachmentSaved also opens
	 * side 1 to read back what was stored.
	 */
	private static final short SIDE = 0;
	/**
	 * Null until a test builds it, which is why stop checks it first.
	 */
	private MailFixture fixture;

	@After
	public void stop() {
		if (fixture != null) {
			fixture.stop();
		}
	}

	/**
	 * The fixture account's session id, passed to every request below.
	 */
	private String session() {
		return fixture.account.sessionId;
	}

	private void deliver(String subject, String body) {
		fixture.deliver(subject, body);
	}

	private FolderManager folders() {
		return SyncManager.getInstance().getIndexStore();
	}

	/**
	 * Linear scan of folder 0's message names that returns the first header with an equal subject.
	 * It returns null when nothing matches or the names array is null.
	 */
	private HeaderInfo header(String subject) {
		FolderManager folders = folders();
		String[] names = folders.listMessageNames(SIDE, 0);
		for (int i = 0; names != null && i < names.length; i++) {
			HeaderInfo h = folders.findMessage(SIDE, 0, names[i]);
			if (h != null && subject.equals(h.subject)) {
				return h;
			}
		}
		return null;
	}

	/**
	 * Reads GreenMail's own mailbox for the fixture user, so flags and counts are checked on the
	 * server rather than on the client's copy.
	 */
	private MailFolder serverFolder(String name) throws Exception {
		GreenMailUser user = fixture.server.getUserManager().getUser(MailFixture.USER);
		return fixture.server.getManagers().getImapHostManager().getFolder(user, name);
	}

	/**
	 * Starts a refresh of the account and blocks on the fixture's event 200 with count 5; the
	 * first call in a test is also the sign-in.
	 */
	private void refresh() throws Exception {
		MailFetchHandler.getInstance().requestRefresh(session(), SIDE);
		fixture.await(200, 5);
	}

	@Test
	public void quotedPasswordSignsIn() throws Exception {
		// a password with a space, a quote and a backslash goes as one quoted string
		fixture = new MailFixture(true, "my \"pa\\ss");
		// GreenMail's user gets the identical string, so the login below must carry the space,
		// quote and backslash intact to match.
		fixture.server.getUserManager().getUser(MailFixture.USER).setPassword("my \"pa\\ss");
		refresh();
	}

	@Test
	public void syncBringsNewHeadersAndOlderMailOnRequest() throws Exception {
		fixture = new MailFixture(true, MailFixture.PASSWORD);
		deliver("m1", "body 1");
		deliver("m2", "body 2");
		// This first refresh syncs m1 and m2; the 28 mails delivered after it, m3 to m30, are not
		// yet known to the client.
		refresh();
		for (int i = 3; i <= 30; i++) {
			deliver("m" + i, "body " + i);
		}
		// the inbox's update brings the newest 25 above the two held, older mail fills the gap between
		EmailLogic.getInstance().requestWithFlag(session(), "Inbox", SIDE, false);
		fixture.await(200, 10);
		// 27 = the 2 held plus the newest 25 of the 28 new mails (m6 to m30), so m3, m4 and m5 are
		// left out for now.
		assertEquals(27, folders().countMessages(SIDE, 0));
		// the server lists IDLE, so push is offered for the account
		assertTrue(fixture.account.autoSync);
		assertNotNull(header("m30"));
		assertEquals(null, header("m5"));

		// The three missing mails m3 to m5 arrive, so 27 + 3 = 30, and m1 is still held.
		MailFetchHandler.getInstance().requestOlder(session(), SIDE);
		fixture.await(200, 34);
		assertEquals(30, folders().countMessages(SIDE, 0));
		assertNotNull(header("m1"));
		// newest first, the older mail below
		String[] names = folders().listMessageNames(SIDE, 0);
		// Positions 0 to 24 hold m30 down to m6, so m5 sits at index 25, directly after them.
		assertEquals("m30", folders().findMessage(SIDE, 0, names[0]).subject);
		assertEquals("m5", folders().findMessage(SIDE, 0, names[25]).subject);

		deliver("m31", "body 31");
		refresh();
		assertEquals(31, folders().countMessages(SIDE, 0));
		// A mail that is new since the last refresh starts with readState 0.
		assertEquals(0, header("m31").readState);
	}

	/** The account's count of unread mail, once it is the one expected (a check sets it as it ends) or after 5 s. */
	private int unread(int expected) throws InterruptedException {
		// The config package's AccountInfo, not account3's; its mode field is what this helper
		// reads as the unread count.
		email40.app.config.AccountInfo counted = (email40.app.config.AccountInfo) fixture.account.getApplicationAccount();
		// Polls up to 50 × 100 ms and returns the last value read even if it never matched, so the
		// caller's assert shows the real count.
		for (int i = 0; i < 50 && counted.mode != expected; i++) {
			Thread.sleep(100);
		}
		return counted.mode;
	}

	@Test
	public void unreadCountFollowsTheInbox() throws Exception {
		fixture = new MailFixture(true, MailFixture.PASSWORD);
		deliver("one", "1");
		deliver("two", "2");
		// the sign-in's check and each later one set the count of the unread mails held
		refresh();
		assertEquals(2, unread(2));
		// the accounts as the sign-in keeps them
		SyncManager.getInstance().getStore().saveAccounts(null);
		// read and marked unread from the mail's view
		EmailLogic.getInstance().sendWithCodes(session(), "Inbox", header("one").id, SIDE, (short) 1, (short) 0);
		// The call with codes (1, 0) leaves 1 unread; the later call with (0, 1) brings the count
		// back to 2.
		assertEquals(1, unread(1));
		// kept with the account, which a reload of the accounts reads again
		SyncManager.getInstance().getStore().reload();
		// unread reads fixture.account, so the account is looked up again after reload; otherwise
		// the old object from before the reload would be read.
		fixture.account = SyncManager.getInstance().getStore().findAccountByName(session());
		assertEquals(1, unread(1));
		EmailLogic.getInstance().sendWithCodes(session(), "Inbox", header("one").id, SIDE, (short) 0, (short) 1);
		assertEquals(2, unread(2));
		deliver("three", "3");
		refresh();
		assertEquals(3, unread(3));
		// a mail marked read twice is counted once
		for (int i = 0; i < 2; i++) {
			MailFetchHandler.getInstance().markSeen(session(), "Inbox", header("three").id, SIDE, true, false);
			fixture.await(200, 6);
		}
		// unread(1) waits the full 5 s for a count of 1 and must still read 2. Marking the same
		// mail seen twice subtracts once: 3 - 1 = 2.
		assertEquals(2, unread(1));
	}

	@Test
	public void bodyIsFetchedAndAttachmentSaved() throws Exception {
		fixture = new MailFixture(true, MailFixture.PASSWORD);
		// Builds a two-part mail by hand, a text part and a 10-byte attachment named data.bin, and
		// sends it through the fixture's SMTP session.
		MimeMessage m = new MimeMessage(GreenMailUtil.getSession(fixture.smtp));
		m.setFrom("bob@localhost");
		m.setRecipients(Message.RecipientType.TO, MailFixture.ADDRESS);
		m.setSubject("With attachment");
		MimeMultipart parts = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("see the attached data");
		parts.addBodyPart(text);
		MimeBodyPart data = new MimeBodyPart();
		data.setContent(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, "application/octet-stream");
		data.setFileName("data.bin");
		parts.addBodyPart(data);
		m.setContent(parts);
		GreenMailUtil.sendMimeMessage(m);
		refresh();
		HeaderInfo header = header("With attachment");

		MailFetchHandler.getInstance().fetchPartial(session(), "Inbox", header.id, 0, SIDE);
		fixture.await(200, 3);
		PagedBody body = (PagedBody) SyncManager.getInstance().getSyncState().fetchItem(SIDE, 0, header.id, "Inbox");
		// After the partial fetch, the sync state holds a PagedBody for the message, and the title
		// of its first page contains the text part.
		assertTrue(body.getPage(session(), 0).title.indexOf("see the attached data") >= 0);
		// kept in the store, where the local service reads it for another app
		folders().openFolder((short) 1, session(), false);
		SyncManager.getInstance().getSyncState().openFile((short) 1, session(), false);
		assertTrue(((PagedBody) SyncManager.getInstance().getSyncState().fetchItem((short) 1, 0, header.id, "Inbox")).modified);

		File saved = new File(new File(Midp.fileSystem(), "root1"), "saved");
		saved.mkdirs();
		new File(saved, "data.bin").delete();
		assertNotNull(MailFetchHandler.getInstance().createEntry(session(), SIDE, "Inbox", header.id, "data.bin",
				"file:///root1/saved/", false, false));
		fixture.await(200, 15);
		// The saved file must equal the 10 attached bytes in order.
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, Files.readAllBytes(new File(saved, "data.bin").toPath()));
	}

	@Test
	public void flagsMoveAndDeleteReachTheServer() throws Exception {
		fixture = new MailFixture(true, MailFixture.PASSWORD);
		deliver("one", "1");
		deliver("two", "2");
		deliver("three", "3");
		GreenMailUser user = fixture.server.getUserManager().getUser(MailFixture.USER);
		// Archive is created on the server before the refresh. A local FolderInfo with the same
		// name then goes to flagUnreadFolders in the vector of added folders, before moveMessages
		// targets it.
		fixture.server.getManagers().getImapHostManager().createMailbox(user, "Archive");
		refresh();
		FolderInfo archive = new FolderInfo();
		archive.name = "Archive";
		Vector added = new Vector();
		added.addElement(archive);
		folders().flagUnreadFolders(SIDE, added);
		// The server INBOX is fetched once and its message list is read again after each job, with
		// index 0 and 1 checked as "one" and "two".
		MailFolder inbox = serverFolder("INBOX");

		MailFetchHandler.getInstance().markSeen(session(), "Inbox", header("one").id, SIDE, true, false);
		fixture.await(200, 6);
		// Checked on GreenMail's copy, so the flag change is seen on the server, not only in the
		// local index.
		assertTrue(inbox.getMessages().get(0).getFlags().contains(Flags.Flag.SEEN));
		MailFetchHandler.getInstance().markSeen(session(), "Inbox", header("one").id, SIDE, false, false);
		fixture.await(200, 6);
		assertFalse(inbox.getMessages().get(0).getFlags().contains(Flags.Flag.SEEN));

		MailFetchHandler.getInstance().setFollowUp(session(), "Inbox", header("two").id, SIDE, (short) 2, (short) 0);
		fixture.await(200, 29);
		// setFollowUp with (2, 0) is expected to set \Flagged on "two".
		assertTrue(inbox.getMessages().get(1).getFlags().contains(Flags.Flag.FLAGGED));

		MailFetchHandler.getInstance().moveMessages(session(), SIDE, "Inbox", new String[] { header("two").id }, "Archive");
		fixture.await(200, 20);
		// The move leaves Archive with 1 message and INBOX with 3 - 1 = 2.
		assertEquals(1, serverFolder("Archive").getMessageCount());
		assertEquals(2, inbox.getMessageCount());

		MailFetchHandler.getInstance().deleteMessages(session(), "Inbox", new String[] { header("three").id }, SIDE);
		fixture.await(200, 4);
		// Deleting "three" leaves only "one", since "two" was already moved out.
		assertEquals(1, inbox.getMessageCount());
		assertEquals("one", inbox.getMessages().get(0).getMimeMessage().getSubject());
	}
}
