package email40.app.smtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import email40.app.account3.FileInfo;
import email40.app.account3.SyncManager;
import email40.app.html.MailOperationBase;
import email40.app.imap.MailFetchHandler;
import email40.app.service.MailFixture;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import testsupport.Midp;

/**
 * Sending a composed message with an attachment through SmtpProtocolHandler (AUTH LOGIN).
 */
public class SmtpSendTest {
	/**
	 * The same side value goes to createSentMail and to fetchAttachments.
	 */
	private static final short SIDE = 0;
	private MailFixture fixture;

	@After
	public void stop() {
		if (fixture != null) {
			fixture.stop();
		}
	}

	@Test
	public void messageWithAttachmentArrives() throws Exception {
		fixture = new MailFixture(true, MailFixture.PASSWORD);
		fixture.server.setUser("bob@localhost", "bob@localhost", "pw");
		String session = fixture.account.sessionId;

		File dir = new File(new File(Midp.fileSystem(), "root1"), "att");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "note.txt"));
		out.write("hello attachment".getBytes("US-ASCII"));
		out.close();
		FileInfo file = new FileInfo();
		file.location = "file:///root1/att/";
		file.fileName = "note.txt";
		file.displayName = "note.txt";
		file.mimeType = "text/plain";
		Vector attachments = new Vector();
		attachments.addElement(file);

		// Answers the new message's id, which the next call takes together with the same session
		// and side.
		String id = MailOperationBase.createSentMail((short) 1, session, SIDE, MailFixture.ADDRESS, "", "", "Hi Bob",
				"bob@localhost", null, null, "Hello Bob", false, (short) 0, (short) 0, (short) 0, attachments,
				null, null, false);
		MailFetchHandler.getInstance().fetchAttachments(session, SIDE, id);
		fixture.await(200, 1);

		// Waits up to 5000 ms for one message to reach the server.
		assertTrue(fixture.server.waitForIncomingEmail(5000, 1));
		MimeMessage got = fixture.server.getReceivedMessagesForDomain("bob@localhost")[0];
		assertEquals("Hi Bob", got.getSubject());
		MimeMultipart parts = (MimeMultipart) got.getContent();
		boolean found = false;
		for (int i = 0; i < parts.getCount(); i++) {
			BodyPart part = parts.getBodyPart(i);
			if ("note.txt".equals(part.getFileName())) {
				InputStream in = part.getInputStream();
				// One read into 64 bytes is enough for the 16-byte text; n is the count actually
				// read, so the string is built from n bytes only.
				byte[] b = new byte[64];
				int n = in.read(b);
				assertEquals("hello attachment", new String(b, 0, n, "US-ASCII"));
				found = true;
			}
		}
		assertTrue(found);
	}
}
