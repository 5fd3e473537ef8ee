package email40.app.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.oz.mobile.device.email40.j2me.application.AppController;

import email40.app.account3.FolderManager;
import email40.app.account3.HeaderInfo;
import email40.app.account3.SyncManager;
import email40.app.callback2.StatusListener;
import email40.app.imap.MailFetchHandler;
import email40.app.lang.LanguageStrings;
import email40.app.message.Envelope;
import email40.app.notify.NmsEmailHandler;
import email40.app.notify.Phone;
import email40.app.registry.ServiceRegistry;
import email40.app.service.MailFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Mail delivered while the client waits, in IMAP IDLE (MailPoller/SyncWorker) or for its timed
 * check (TaskScheduler), reaches the client without a refresh.
 */
public class BackgroundCheckTest {
	private MailFixture fixture;
	private NmsEmailHandler service;
	private LocalMessageProtocolConnection app;

	@After
	public void stop() {
		if (fixture != null) {
			MailPoller.getInstance().stopAll();
			fixture.stop();
		}
		if (service != null) {
			service.stop();
		}
	}

	/** An IMAP account, the client's local service nokia_email as its start runs it, and another app subscribed there to the account's new mail. */
	@Before
	public void start() throws Exception {
		fixture = new MailFixture(true, MailFixture.PASSWORD);
		LanguageStrings.loadLanguage();
		service = new NmsEmailHandler();
		service.start();
		BaseController.pendingData = service;
		ServiceRegistry.register(StatusListener.class, service);
		app = Phone.connect();
		DataEncoder subscribe = new DataEncoder("Conv-BEB");
		subscribe.putStart(14, "event");
		subscribe.put(13, "name", "subscribe");
		subscribe.put(5, "trans_id", 3);
		subscribe.put(5, "event_type", 2);
		subscribe.put(10, "account_id", fixture.account.sessionId);
		subscribe.putStart(15, "filter");
		subscribe.putEnd(15, "filter");
		subscribe.putEnd(14, "event");
		app.send(subscribe.getData(), 0, subscribe.getData().length);
		String reply = Phone.receive(app);
		assertTrue(reply, reply.contains("status=Ok;"));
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

	@Test(timeout = 120000)
	public void mailArrivingDuringIdleIsSeen() throws Exception {
		deliver("first");
		MailPoller.getInstance().startPoll(fixture.account.sessionId);
		waitForTotal(1);
		deliver("second");
		waitForTotal(2);
		// the check the push starts stores the pushed mail first in the inbox, whose id the notice tells
		FolderManager folders = SyncManager.getInstance().getIndexStore();
		short side = folders.setPrimaryFolder(fixture.account.sessionId);
		for (int i = 0; i < 300 && (folders.getFirstMessage(side, 0) == null || !"second".equals(folders.getFirstMessage(side, 0).subject)); i++) {
			Thread.sleep(100);
		}
		// the subscriber is told of the pushed mail with the id of the mail just fetched
		String notice = Phone.receive(app);
		while (notice.indexOf("recent_email_subject=second;") < 0) {
			notice = Phone.receive(app);
		}
		assertTrue(notice, notice.startsWith("name=newemailnotify;account_id=" + fixture.account.sessionId + ";"));
		assertTrue(notice, notice.indexOf("email_id=" + folders.getFirstMessage(side, 0).id + ";") >= 0);
	}

	@Test(timeout = 120000)
	public void timedCheckBringsNewHeaders() throws Exception {
		deliver("first");
		String session = fixture.account.sessionId;
		MailFetchHandler.getInstance().requestRefresh(session, (short) 0);
		fixture.await(200, 5);
		// the client leaves the front: its teardown closes the account slots
		new AppController().dispatch(Envelope.ofValueWithMode(0, 468, 0, new Integer(0)));
		// a push the phone was told of waits for its mail (the push worker keeps the envelope's date)
		((email40.app.config.AccountInfo) fixture.account.getApplicationAccount()).token = "Mon, 1 Jan 2024 10:00:00 +0000";
		TaskScheduler.getInstance().startTimer(session, 1);
		try {
			// a check that finds no new mail ends that wait
			fixture.await(200, 38);
			deliver("second");
			fixture.await(200, 38);
		} finally {
			TaskScheduler.getInstance().stopTimer(session);
		}
		// the inbox opens its account again
		SyncManager.getInstance().getIndexStore().openFolder((short) 0, session, false);
		SyncManager.getInstance().getSyncState().openFile((short) 0, session, false);
		FolderManager folders = SyncManager.getInstance().getIndexStore();
		assertEquals(2, folders.countMessages((short) 0, 0));
		String second = null;
		String[] names = folders.listMessageNames((short) 0, 0);
		for (int i = 0; i < names.length; i++) {
			HeaderInfo h = folders.findMessage((short) 0, 0, names[i]);
			second = h != null && "second".equals(h.subject) ? h.id : second;
			// each listed mail has its body entry, which the viewer needs
			assertTrue(names[i], SyncManager.getInstance().getSyncState().fetchItem((short) 0, 0, names[i], "Inbox") != null);
		}
		assertTrue(second != null);
		// the subscriber is told of one new mail, the one the check fetched
		String notice = Phone.receive(app);
		assertTrue(notice, notice.startsWith("name=newemailnotify;account_id=" + session + ";"));
		assertTrue(notice, notice.indexOf("new_mail_count=1;") >= 0 && notice.indexOf("email_id=" + second + ";") >= 0);
		// and the phone is told as of any timed check's mail: its notice opens the inbox
		assertEquals("launchemail|0|account/" + session + "?view=inbox", BaseController.pendingUrl);
	}
}
