package email40.app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import jakarta.mail.internet.MimeMessage;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.nokia.mid.ui.lcdui.LCDUIUtils;

import email40.app.account3.AccountInfo;
import email40.app.html.BaseController;
import testsupport.Midp;

/** A deep link with action share opens compose filled in with its recipient and file; sending it ends the client. */
public class DeepLinkComposeTest {
	private final GreenMail server = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));

	@After
	public void stop() {
		System.clearProperty("NokiaDeepLink");
		server.stop();
	}

	@Test(timeout = 90000)
	public void sharedFileIsSentFromTheLinksComposerAndTheClientEnds() throws Exception {
		Properties jad = new Properties();
		jad.setProperty("byPassCds", "true");
		MIDlet midlet = RunningClient.start(jad);
		// a signed-in account with its password kept
		AccountInfo account = RunningClient.account(server, true);
		// its inbox opened once from the account list
		BaseScreen list = RunningClient.open(2, new ExtendedProfile());
		RunningClient.press(list, "openCommand", RunningClient.item(list, account.sessionId));
		assertTrue(String.valueOf(RunningClient.screen()), RunningClient.await(FolderScreen.class) instanceof FolderScreen);
		Files.write(new File(Midp.fileSystem(), "root1/pic.jpg").toPath(), "picture".getBytes("UTF-8"));

		final Display display = Display.getDisplay(midlet);
		final Displayable shown = display.getCurrent();
		RunningClient.toBackground();
		// another app's link; the client comes to the front and its start reads it
		System.setProperty("NokiaDeepLink", "action=share&to=ann@example.org&file=root1/pic.jpg");
		RunningClient.run(new Runnable() {
			public void run() {
				LCDUIUtils.setCurrentNoWaitForForeground(display, shown);
			}
		});
		BaseScreen compose = RunningClient.await(ComposeScreen.class);
		assertTrue(String.valueOf(compose), compose instanceof ComposeScreen);
		RunningClient.press(compose, "sendCommand", null);

		assertTrue("nothing sent", server.waitForIncomingEmail(30000, 1));
		MimeMessage got = server.getReceivedMessages()[0];
		assertEquals("ann@example.org", got.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getWholeMessage(got), GreenMailUtil.getWholeMessage(got).indexOf("pic.jpg") >= 0);
		// the composer was put over the exit screen: the client ends once it is sent
		for (int i = 0; i < 100 && BaseController.activeController.getState() != 5; i++) {
			Thread.sleep(100);
		}
		assertEquals(5, BaseController.activeController.getState());
	}
}
