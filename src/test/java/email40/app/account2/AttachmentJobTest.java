package email40.app.account2;

import static org.junit.Assert.assertEquals;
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

import email40.app.icons.IconCache;
import email40.app.service.MailFixture;
import email40.app.ui.DisplayManager;
import email40.app.ui.FormItem;
import email40.app.ui.ItemScreen;
import testsupport.Midp;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * A received image attachment, which comes with its message, is shown scaled by the phone's image
 * service and saved to the phone's picture folder, under its name or another; one no longer on the phone
 * is downloaded again from the viewer after the size prompt.
 */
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

	/** Delivers a mail with a 400x300 picture and opens it; answers the viewer. */
	private MessageViewerScreen delivered() throws Exception {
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
		return viewer;
	}

	/** Opens the picture of the delivered mail from the viewer. */
	private static void openPicture(MessageViewerScreen viewer) throws Exception {
		FormItem attachment = viewer.currentForm.getFirstItem();
		while (!"pic.png".equals(attachment.getLink())) {
			attachment = attachment.parent;
		}
		// a received picture offers to be saved
		assertTrue(viewer.getCommands(attachment, viewer.currentForm).contains(MailScreens.field(viewer, "saveAttachmentCommand")));
		MailScreens.command(viewer, "openAttachmentCommand", attachment);
	}

	/** Delivers a mail with a 400x300 picture, opens it and then the picture, which came with the message; answers the viewer. */
	private MessageViewerScreen opened() throws Exception {
		MessageViewerScreen viewer = delivered();
		openPicture(viewer);
		return viewer;
	}

	@Test
	public void downloadsTheAttachmentAfterThePrompt() throws Exception {
		MessageViewerScreen viewer = delivered();
		// the part the message brought is gone from the phone, so it is fetched again
		File file = new File(Midp.fileSystem(), "root1/mail/tmp/pic.png");
		assertTrue(file.delete());
		openPicture(viewer);
		ItemScreen prompt = (ItemScreen) DisplayManager.getInstance().getTop();
		assertTrue(MailScreens.text(prompt).indexOf("pic.png") >= 0);
		prompt.dispatchCommand((Command) MailScreens.field(viewer, "confirmCommand"), null, prompt);
		// the attachment request (type 15) finishes and its file is stored
		screens.mail.await(200, 15);
		assertTrue(Arrays.equals(png(), Files.readAllBytes(file.toPath())));
	}

	/** The image viewer the downloaded picture opens in. */
	private static ItemScreen viewer(MessageViewerScreen viewer) throws Exception {
		for (int i = 0; i < 100 && MailScreens.field(viewer, "imageViewer") == null; i++) {
			Thread.sleep(100);
		}
		return (ItemScreen) MailScreens.field(viewer, "imageViewer");
	}

	@Test
	public void viewsTheImageScaled() throws Exception {
		MessageViewerScreen viewer = opened();
		ItemScreen images = viewer(viewer);
		assertEquals(images, DisplayManager.getInstance().getTop());
		Image shown = IconCache.loadImage((String) images.getUserData());
		assertTrue(shown.getWidth() <= DisplayManager.getInstance().getScreenSize().width * 95 / 100);
		assertEquals(shown.getWidth() * 3 / 4, shown.getHeight());
	}

	/** Saves the picture from the image viewer under the given name; answers the file it lands in. */
	private File save(String name) throws Exception {
		MessageViewerScreen viewer = opened();
		MailScreens.phone();
		ItemScreen images = viewer(viewer);
		images.dispatchCommand((Command) MailScreens.field(viewer, "imageSaveCommand"), null, images);
		ItemScreen dialog = (ItemScreen) MailScreens.field(viewer, "editScreen");
		if (name != null) {
			MailScreens.type(viewer, "nameField", name);
		}
		dialog.dispatchCommand((Command) MailScreens.field(viewer, "saveNameCommand"), null, dialog);
		File file = new File(Midp.fileSystem(), "root1/photos/" + (name == null ? "pic" : name) + ".png");
		for (int i = 0; i < 100 && file.length() < png().length; i++) {
			Thread.sleep(100);
		}
		return file;
	}

	@Test
	public void savesThePictureToTheFileSystem() throws Exception {
		assertTrue(Arrays.equals(png(), Files.readAllBytes(save(null).toPath())));
	}

	@Test
	public void savesThePictureUnderAnotherName() throws Exception {
		assertTrue(Arrays.equals(png(), Files.readAllBytes(save("holiday").toPath())));
	}

	@Test
	public void forwardCarriesThePictureNeverOpened() throws Exception {
		MessageViewerScreen viewer = delivered();
		MimeMultipart got = (MimeMultipart) screens.forward(viewer).getContent();
		assertEquals("pic.png", got.getBodyPart(got.getCount() - 1).getFileName());
	}

	@Test
	public void showsTheDetailsOfTheDownloadedAttachment() throws Exception {
		MessageViewerScreen viewer = opened();
		// showing the sender's details keeps the attachment list
		MailScreens.command(viewer, "expandCommand", (FormItem) MailScreens.field(viewer, "multipleToggle"));
		FormItem attachment = viewer.currentForm.getFirstItem();
		while (!"pic.png".equals(attachment.getLink())) {
			attachment = attachment.parent;
		}
		MailScreens.command(viewer, "viewAttachmentCommand", attachment);
		ItemScreen details = (ItemScreen) DisplayManager.getInstance().getTop();
		assertEquals(MailScreens.field(viewer, "detailsViewer"), details);
		assertTrue(MailScreens.text(details).indexOf("pic.png") >= 0);
		assertTrue(MailScreens.text(details).indexOf(AppUtils.formatFileSize(png().length)) >= 0);
	}
}
