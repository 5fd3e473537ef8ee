package email40.app.jobs;

import static org.junit.Assert.assertEquals;

import email40.app.account3.SyncManager;
import email40.app.html.EmailLogic;
import email40.app.message.Envelope;
import email40.app.service.MailFixture;

import org.junit.After;
import org.junit.Test;

/**
 * POP3 login through JobManager, the communication manager and Pop3ProtocolHandler.
 */
public class Pop3LoginTest {
	private MailFixture fixture;

	@After
	public void stop() {
		if (fixture != null) {
			fixture.stop();
		}
	}

	@Test
	public void logsInAndReadsTheMailbox() throws Exception {
		fixture = new MailFixture(false, MailFixture.PASSWORD);
		fixture.deliver("first", "text");
		JobManager.getInstance().requestRefresh(fixture.account.sessionId, (short) 0);
		Envelope done = fixture.await(200, 5);
		assertEquals(5, done.count);
		// the refresh after set-up fetches the inbox too
		assertEquals(1, SyncManager.getInstance().getIndexStore().countMessages((short) 0, 0));
		// the unread mail counted once the check's end is handled; read from its view, it counts no more,
		// though the server keeps no flags
		email40.app.config.AccountInfo counted = (email40.app.config.AccountInfo) fixture.account.getApplicationAccount();
		for (int i = 0; i < 50 && counted.mode != 1; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, counted.mode);
		String id = SyncManager.getInstance().getIndexStore().listMessageNames((short) 0, 0)[0];
		EmailLogic.getInstance().sendWithCodes(fixture.account.sessionId, "Inbox", id, (short) 0, (short) 1, (short) 0);
		assertEquals(0, counted.mode);
	}

	@Test
	public void wrongPasswordGivesTheLoginError() throws Exception {
		fixture = new MailFixture(false, "wrong");
		JobManager.getInstance().requestRefresh(fixture.account.sessionId, (short) 0);
		Envelope failed = fixture.await(303, 0);
		assertEquals(56002, failed.flags);
		assertEquals(5, failed.count);
	}
}
