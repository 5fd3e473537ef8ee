package email40.app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;
import com.nokia.mid.ui.lcdui.LCDUIUtils;

import email40.app.account2.RunningClient;
import email40.app.account3.AccountInfo;
import email40.app.account3.MailStore;
import email40.app.account3.SyncManager;
import email40.app.config.AccountDescriptor;
import email40.app.config.ServerEntry;

import java.util.Properties;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;

/** E26: another app asks the running client's service nokia_email to send an e-mail; it arrives. */
public class SendEmailRequestTest {
	private final GreenMail server = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));

	@After
	public void stop() {
		server.stop();
	}

	@Test(timeout = 60000)
	public void sentWithProgressAnimationArrives() throws Exception {
		server.setUser("joe@localhost.test", "joe", "secret");
		server.start();
		Properties jad = new Properties();
		jad.setProperty("byPassCds", "true");
		Display display = Display.getDisplay(RunningClient.start(jad));
		AccountDescriptor provider = new AccountDescriptor();
		provider.accountKey = "local";
		provider.primaryType = true;
		provider.extraKey = "socket://127.0.0.1:" + server.getImap().getPort();
		ServerEntry outgoing = new ServerEntry();
		outgoing.type = 1;
		outgoing.host = "127.0.0.1";
		outgoing.port = server.getSmtp().getPort();
		provider.entries = new Vector();
		provider.entries.addElement(outgoing);
		MailStore.getInstance().addItem(provider);
		AccountInfo account = new AccountInfo(new email40.app.config.AccountInfo());
		account.userId = "joe";
		account.emailAddr = "joe@localhost.test";
		account.providerId = "local";
		account.setPassword("secret");
		account.isVerified = true;
		SyncManager.getInstance().getStore().addAccount(account);
		// the other app is in front
		LCDUIUtils.setCurrentNoWaitForForeground(display, null);

		LocalMessageProtocolConnection app = (LocalMessageProtocolConnection) Connector.open("localmsg://nokia_email");
		DataEncoder out = new DataEncoder("Conv-BEB");
		out.putStart(14, "event");
		out.put(13, "name", "Common");
		out.putStart(14, "message");
		out.put(13, "name", "ProtocolVersion");
		out.put(10, "version", "1.0");
		out.putEnd(14, "message");
		out.putEnd(14, "event");
		send(app, out);
		receive(app);
		out = new DataEncoder("Conv-BEB");
		out.putStart(14, "event");
		out.put(13, "name", "sendemail");
		out.put(5, "trans_id", 7);
		out.putStart(15, "email_info");
		out.put(10, "account_id", account.sessionId);
		out.put(11, "to_addresses", "bob@localhost.test");
		out.put(11, "subject", "From the gallery");
		out.put(11, "body", "A picture");
		out.put(10, "interaction_type", "ShowProgressAnimation");
		out.putEnd(15, "email_info");
		out.putEnd(14, "event");
		send(app, out);
		String reply = receive(app);
		assertTrue(reply, reply.startsWith("name=sendemail;trans_id=7;status=Ok;account_id=" + account.sessionId));

		for (int i = 0; i < 300 && server.getReceivedMessages().length == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, server.getReceivedMessages().length);
		assertEquals("From the gallery", server.getReceivedMessages()[0].getSubject());
		// done, the client leaves the front and tells the caller so
		LCDUIUtils.setCurrentNoWaitForForeground(display, null);
		reply = receive(app);
		assertTrue(reply, reply.startsWith("name=sendemailnotify;status=Ok;"));
	}

	private static void send(LocalMessageProtocolConnection app, DataEncoder out) throws Exception {
		byte[] data = out.getData();
		app.send(data, 0, data.length);
	}

	private static String receive(LocalMessageProtocolConnection app) throws Exception {
		LocalMessageProtocolMessage msg = app.newMessage(null);
		app.receive(msg);
		return Phone.read(msg.getData(), msg.getLength());
	}
}
