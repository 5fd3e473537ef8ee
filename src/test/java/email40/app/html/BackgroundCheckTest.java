package email40.app.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oz.mobile.device.email40.j2me.application.AppController;

import email40.app.account3.FolderManager;
import email40.app.account3.HeaderInfo;
import email40.app.account3.SyncManager;
import email40.app.imap.MailFetchHandler;
import email40.app.message.Envelope;
import email40.app.service.MailFixture;

import org.junit.After;
import org.junit.Test;

/**
 * Mail delivered while the client waits, in IMAP IDLE (MailPoller/SyncWorker) or for its timed
 * check (TaskScheduler), reaches the client without a refresh.
 */
public class BackgroundCheckTest {
	private MailFixture fixture;

	@After
	public void stop() {
		if (fixture != null) {
			MailPoller.getInstance().stopAll();
			fixture.stop();
		}
	}

	private void deliver(String subject) {
		fixture.deliver(subject, "text");
	}

	private void waitForTotal(int total) throws InterruptedException {
		long end = System.currentTimeMillis() + 90000;
		while (fixture.account.totalCount != total && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertEquals(total, fixture.account.totalCount);
	}

	@Test
	public void mailArrivingDuringIdleIsSeen() throws Exception {
		fixture = new MailFixture(true, MailFixture.PASSWORD);
		deliver("first");
		MailPoller.getInstance().startPoll(fixture.account.sessionId);
		waitForTotal(1);
		deliver("second");
		waitForTotal(2);
		email40.app.config.AccountInfo last = (email40.app.config.AccountInfo) fixture.account.getApplicationAccount();
		assertEquals("bob@localhost", last.keyName);
		assertEquals("second", last.login);
		// the check the push starts stores the pushed mail first in the inbox, whose id the notice tells
		FolderManager folders = SyncManager.getInstance().getIndexStore();
		short side = folders.setPrimaryFolder(fixture.account.sessionId);
		for (int i = 0; i < 300 && (folders.getFirstMessage(side, 0) == null || !"second".equals(folders.getFirstMessage(side, 0).subject)); i++) {
			Thread.sleep(100);
		}
		assertEquals("second", folders.getFirstMessage(side, 0).subject);
	}

	@Test
	public void timedCheckBringsNewHeaders() throws Exception {
		fixture = new MailFixture(true, MailFixture.PASSWORD);
		deliver("first");
		String session = fixture.account.sessionId;
		MailFetchHandler.getInstance().requestRefresh(session, (short) 0);
		fixture.await(200, 5);
		deliver("second");
		// the client leaves the front: its teardown closes the account slots
		new AppController().dispatch(Envelope.ofValueWithMode(0, 468, 0, new Integer(0)));
		TaskScheduler.getInstance().startTimer(session, 1);
		try {
			fixture.await(200, 38);
		} finally {
			TaskScheduler.getInstance().stopTimer(session);
		}
		// the new-mail notice tells the mail the check found
		email40.app.config.AccountInfo last = (email40.app.config.AccountInfo) fixture.account.getApplicationAccount();
		assertEquals("second", last.login);
		assertEquals(1, last.weight);
		// the inbox opens its account again
		SyncManager.getInstance().getIndexStore().openFolder((short) 0, session, false);
		SyncManager.getInstance().getSyncState().openFile((short) 0, session, false);
		FolderManager folders = SyncManager.getInstance().getIndexStore();
		assertEquals(2, folders.countMessages((short) 0, 0));
		boolean found = false;
		String[] names = folders.listMessageNames((short) 0, 0);
		for (int i = 0; i < names.length; i++) {
			HeaderInfo h = folders.findMessage((short) 0, 0, names[i]);
			found |= h != null && "second".equals(h.subject);
			// each listed mail has its body entry, which the viewer needs
			assertTrue(names[i], SyncManager.getInstance().getSyncState().fetchItem((short) 0, 0, names[i], "Inbox") != null);
		}
		assertTrue(found);
	}
}
