package email40.app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;

import com.oz.mobile.device.email40.j2me.application.FileRequestQueue;

import email40.app.account4.Handler;
import email40.app.avatar.AvatarItem;
import email40.app.html.BaseController;
import email40.app.lang.LocalizedStrings;
import email40.app.message.NavigationController;
import email40.app.registry.ServiceRegistry;
import email40.app.ui.DisplayManager;
import email40.app.ui.FormItem;
import email40.app.ui.ItemScreen;
import testsupport.Midp;

/**
 * A big picture picked with the file browser is shrunk to the size chosen, attached to a new
 * mail, and arrives with it.
 */
public class ComposeAttachTest {
	private MailScreens screens;

	@After
	public void stop() {
		System.clearProperty("microedition.media.version");
		System.clearProperty("supports.video.capture");
		screens.stop();
	}

	@Test
	public void aCameraThatCannotCaptureShowsTheClientsError() throws Exception {
		// the phone says it has MMAPI video capture; the emulator's player cannot open the camera
		System.setProperty("microedition.media.version", "1.1");
		System.setProperty("supports.video.capture", "true");
		screens = new MailScreens();
		ContactSaveRequest params = new ContactSaveRequest();
		params.name = screens.mail.account.sessionId;
		NavigationController.getInstance().navigateWithParams(7, params);
		ComposeScreen compose = (ComposeScreen) MailScreens.current();
		MailScreens.command(compose, "recordCommand", null);
		CameraScreen camera = (CameraScreen) MailScreens.current();
		// the alert wraps the text over lines
		assertTrue(MailScreens.answerAlert(camera).replaceAll("\\s+", " ").indexOf(LocalizedStrings.getString((short) 328)) >= 0);
		assertTrue(MailScreens.current() instanceof ComposeScreen);
	}

	@Test
	public void pickedPictureIsShrunkAndArrivesWithTheMail() throws Exception {
		screens = new MailScreens();
		MailScreens.phone();
		// the image service's client, as the client's start-up registers it
		ServiceRegistry.register(Handler.class, new FileRequestQueue());
		// a 300x300 picture of noise, over the client's 70 KB limit for images, in the phone's one root
		BufferedImage noise = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int i = 0; i < 300 * 300; i++) {
			noise.setRGB(i % 300, i / 300, random.nextInt());
		}
		ImageIO.write(noise, "png", new File(Midp.fileSystem(), "root1/big.png"));

		ContactSaveRequest params = new ContactSaveRequest();
		params.name = screens.mail.account.sessionId;
		NavigationController.getInstance().navigateWithParams(7, params);
		ComposeScreen compose = (ComposeScreen) MailScreens.current();
		MailScreens.type(compose, "toField", "bob@example.org");
		MailScreens.type(compose, "bodyField", "Garden");
		MailScreens.command(compose, "photoCommand", null);

		ItemScreen browser = (ItemScreen) DisplayManager.getInstance().getTop();
		FormItem file = null;
		for (int i = 0; i < 100 && file == null; i++) {
			Thread.sleep(100);
			for (FormItem item = browser.getFirstItem(); item != null; item = item.parent) {
				if (item instanceof AvatarItem && "big.png".equals(((AvatarItem) item).getEntry().getName())) {
					file = item;
				}
			}
		}
		Object picker = MailScreens.field(browser, "listener");
		browser.dispatchCommand((Command) MailScreens.field(picker, "chooseCommand"), file, browser);

		// the size list: the first choice, 50 KB
		ItemScreen sizes = (ItemScreen) MailScreens.field(compose, "listScreen");
		FormItem choice = sizes.getFirstItem();
		while (choice.getType() != 9) {
			choice = choice.parent;
		}
		sizes.setFocus(choice);
		// OK pressed as a key is: on the display's thread, where the shrunk picture's reply is handled too
		final FormItem chosen = choice;
		final Command ok = (Command) MailScreens.field(compose, "okCommand");
		BaseController.activeController.display.callSerially(new Runnable() {
			public void run() {
				sizes.dispatchCommand(ok, chosen, sizes);
			}
		});
		// the compose screen back with the picture, its progress dialog gone and its rebuild done
		for (int i = 0; i < 100 && (params.items == null || MailScreens.field(compose, "activeForm") != null); i++) {
			Thread.sleep(100);
		}
		Midp.current(BaseController.midlet);
		MailScreens.command(compose, "sendCommand", null);
		for (int i = 0; i < 150 && screens.mail.server.getReceivedMessages().length < 1; i++) {
			Thread.sleep(100);
		}
		MimeMessage got = screens.mail.server.getReceivedMessages()[0];
		assertEquals("Garden", got.getSubject());
		BodyPart attachment = ((Multipart) got.getContent()).getBodyPart(1);
		assertEquals("big.png", attachment.getFileName());
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		attachment.getDataHandler().writeTo(sent);
		assertTrue(sent.size() <= 50 * 1024);
	}
}
