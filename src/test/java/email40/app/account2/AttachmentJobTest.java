package email40.app.account2;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

import email40.app.service.MailFixture;
import email40.app.ui.DisplayManager;
import email40.app.ui.FormItem;
import email40.app.ui.ItemScreen;
import testsupport.Midp;
import javax.microedition.lcdui.Command;

/** E12: a received image attachment is downloaded from the viewer after the size prompt. */
public class AttachmentJobTest {
	private MailScreens screens;

	@After
	public void stop() {
		screens.stop();
	}

	private static byte[] png() throws Exception {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	@Test
	public void downloadsTheAttachmentAfterThePrompt() throws Exception {
		screens = new MailScreens();
		byte[] png = png();
		MimeMessage mail = new MimeMessage(GreenMailUtil.getSession(screens.mail.smtp));
		mail.setFrom(new InternetAddress("bob@localhost"));
		mail.setRecipient(Message.RecipientType.TO, new InternetAddress(MailFixture.ADDRESS));
		mail.setSubject("Photo");
		MimeMultipart parts = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("Text of Photo");
		parts.addBodyPart(text);
		MimeBodyPart image = new MimeBodyPart();
		image.setContent(png, "image/png");
		image.setFileName("pic.png");
		parts.addBodyPart(image);
		mail.setContent(parts);
		mail.saveChanges();
		GreenMailUtil.sendMimeMessage(mail);
		MessageViewerScreen viewer = screens.open(screens.inbox(new String[0]), "Photo");
		MailScreens.await(viewer, "Text of Photo");
		Thread.sleep(2000);
		FormItem attachment = viewer.currentForm.getFirstItem();
		while (!"pic.png".equals(attachment.getLink())) {
			attachment = attachment.parent;
		}
		MailScreens.command(viewer, "openAttachmentCommand", attachment);
		ItemScreen prompt = (ItemScreen) DisplayManager.getInstance().getTop();
		assertTrue(MailScreens.text(prompt).indexOf("pic.png") >= 0);
		prompt.dispatchCommand((Command) MailScreens.field(viewer, "confirmCommand"), null, prompt);
		// the attachment request (type 15) finishes and its file is stored
		screens.mail.await(200, 15);
		File file = new File(Midp.fileSystem(), "root1/mail/tmp/pic.png");
		assertTrue(Arrays.equals(png, Files.readAllBytes(file.toPath())));
	}
}
