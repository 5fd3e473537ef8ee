package email40.app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import email40.app.account2.AccountSetupScreen;
import email40.app.account2.BaseScreen;
import email40.app.account2.ComposeScreen;
import email40.app.account2.RunningClient;
import email40.app.account3.AccountInfo;
import email40.app.html.BaseController;
import email40.app.ui.TextInputItem;

import java.util.Arrays;
import java.util.Properties;

import javax.microedition.io.Connector;

import org.junit.After;
import org.junit.Test;

/** Other apps ask the running client's service nokia_email to send an e-mail or open the client. */
public class SendEmailRequestTest {
	private final GreenMail server = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
	private LocalMessageProtocolConnection app;

	@After
	public void stop() {
		server.stop();
	}

	@Test(timeout = 90000)
	public void requestsOfThreeAppsAreServedAndSendingEndsTheClient() throws Exception {
		Properties jad = new Properties();
		jad.setProperty("byPassCds", "true");
		RunningClient.start(jad);
		AccountInfo account = RunningClient.account(server, false);
		// the other app is in front
		RunningClient.toBackground();

		// a launch request opens the account from the account list: no password is kept, so its sign-in form
		app = Phone.connect();
		byte[] launch = Phone.event("launchemail", new Object[] { "trans_id", 8, "cookie", "account/" + account.sessionId + "?view=inbox" });
		app.send(launch, 0, launch.length);
		assertTrue(String.valueOf(RunningClient.screen()), RunningClient.await(AccountSetupScreen.class) instanceof AccountSetupScreen);
		// the user stays until the service, which looks for the client in front once a second, has seen it there and
		// waits for the result; then leaves
		while (Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getMethodName().equals("waitForRequestResult"))) {
			Thread.sleep(100);
		}
		RunningClient.toBackground();
		String reply = Phone.receive(app);
		assertTrue(reply, reply.startsWith("name=launchemail;trans_id=8;status=Ok;"));

		// ShowComposer opens the compose screen filled in and sends nothing
		reply = request(account.sessionId, "Draft", "ShowComposer");
		assertTrue(reply, reply.startsWith("name=sendemail;trans_id=7;status=Ok;"));
		BaseScreen compose = RunningClient.await(ComposeScreen.class);
		assertEquals("bob@localhost.test;", text(compose, "toField"));
		assertEquals("Draft", text(compose, "bodyField"));
		assertTrue(text(compose, "quoteField").startsWith("A picture"));
		// the asking app comes back to the front; its request has ended
		RunningClient.toBackground();
		reply = Phone.receive(app);
		assertTrue(reply, reply.startsWith("name=sendemailnotify;status=Ok;"));

		// a later app's ShowProgressAnimation request is served and sent once; the client then ends
		reply = request(account.sessionId, "From the gallery", "ShowProgressAnimation");
		assertTrue(reply, reply.startsWith("name=sendemail;trans_id=7;status=Ok;account_id=" + account.sessionId));
		for (int i = 0; i < 300 && BaseController.activeController.getState() != 5; i++) {
			Thread.sleep(100);
		}
		assertEquals(5, BaseController.activeController.getState());
		reply = Phone.receive(app);
		assertTrue(reply, reply.startsWith("name=sendemailnotify;status=Ok;"));
		server.waitForIncomingEmail(30000, 1);
		assertEquals(1, server.getReceivedMessages().length);
		assertEquals("From the gallery", server.getReceivedMessages()[0].getSubject());
	}

	/** A new app asks for a mail to bob; the reply. */
	private String request(String account, String subject, String interaction) throws Exception {
		app = Phone.connect();
		DataEncoder out = new DataEncoder("Conv-BEB");
		out.putStart(14, "event");
		out.put(13, "name", "sendemail");
		out.put(5, "trans_id", 7);
		out.putStart(15, "email_info");
		out.put(10, "account_id", account);
		out.put(11, "to_addresses", "bob@localhost.test");
		out.put(11, "subject", subject);
		out.put(11, "body", "A picture");
		out.putStart(16, "attachment_paths");
		out.putEnd(16, "attachment_paths");
		out.put(10, "interaction_type", interaction);
		out.putEnd(15, "email_info");
		out.putEnd(14, "event");
		send(app, out);
		return Phone.receive(app);
	}

	private static String text(BaseScreen screen, String field) throws Exception {
		return ((TextInputItem) RunningClient.field(screen, field)).getText();
	}

	private static void send(LocalMessageProtocolConnection app, DataEncoder out) throws Exception {
		byte[] data = out.getData();
		app.send(data, 0, data.length);
	}
}
