package email40.app.account2;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;

import jakarta.mail.internet.MimeMessage;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.oz.mobile.device.email40.j2me.application.AppController;
import com.oz.mobile.device.email40.j2me.application.MessageFactory;

import email40.app.account3.ActionItem;
import email40.app.account3.ContentInfo;
import email40.app.account3.FolderInfo;
import email40.app.account3.FolderManager;
import email40.app.account3.HeaderInfo;
import email40.app.account3.LruTableCache;
import email40.app.account3.MailStore;
import email40.app.account3.SyncManager;
import email40.app.html.BaseController;
import email40.app.util.BaseHandler;
import email40.app.registry.ServiceRegistry;
import email40.app.html.EmailLogic;
import email40.app.icons.PhoneInfo;
import email40.app.lang.LanguageStrings;
import email40.app.message.NavigationController;
import email40.app.message.c;
import email40.app.service.MailFixture;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.ItemScreen;
import email40.app.ui.TextInputItem;
import email40.app.ui.UiTestMidlet;
import email40.app.ui.TextItem;
import testsupport.Midp;

/**
 * The client's screens over a GreenMail account: the device, fonts and theme as the MIDlet sets
 * them up, navigation with the client's screen factory, and a user's commands on the screens.
 */
final class MailScreens {
	private static MIDlet midlet;
	final MailFixture mail;

	MailScreens() throws Exception {
		this(true);
	}

	/** imap: an IMAP account, else POP3. */
	MailScreens(boolean imap) throws Exception {
		if (midlet == null) {
			midlet = Midp.start("email40.app.notify.TestMidlet", new Properties());
		}
		mail = new MailFixture(imap, MailFixture.PASSWORD);
		BaseController.midlet = midlet;
		BaseController.activeController = new AppController();
		BaseController.activeController.display = Display.getDisplay(midlet);
		// records of the body pages, registered as the client's start-up does
		ServiceRegistry.registerDescriptors(new ActionItem());
		ServiceRegistry.registerDescriptors(new ContentInfo());
		LanguageStrings.loadLanguage();
		UiTestMidlet.prepareDisplay();
		NavigationController.getInstance().initialize(false, new MessageFactory());
		// the account chosen, as the account list does
		SyncManager.getInstance().setServerName(mail.account.providerId);
	}

	/** Delivers the mails and opens the inbox list once the client has fetched them. */
	FolderScreen inbox(String[] subjects) throws Exception {
		for (int i = 0; i < subjects.length; i++) {
			mail.deliver(subjects[i], "Text of " + subjects[i]);
		}
		EmailLogic.getInstance().requestValue(mail.account.sessionId, "Inbox", (short) 0);
		mail.await(200, 2);
		return list("Inbox");
	}

	/** Keeps compose as a draft (answering its dialog), then opens the newest draft from the Drafts list again. */
	ComposeScreen keepAndReopen(ComposeScreen compose) throws Exception {
		command(compose, "backCommand2", null);
		answerAlert(compose);
		FolderScreen drafts = list(SyncManager.getInstance().getIndexStore().getFolderAt((short) 0, FolderInfo.DRAFTS_INDEX).name);
		command(drafts, "openCommand", drafts.currentForm.getFirstItem().parent);
		return (ComposeScreen) current();
	}

	/** Forwards the viewer's message to carl@example.org and returns it as the server got it (waits up to 15 s). */
	MimeMessage forward(MessageViewerScreen viewer) throws Exception {
		command(viewer, "forwardCommand", null);
		ComposeScreen forward = (ComposeScreen) current();
		type(forward, "toField", "carl@example.org");
		command(forward, "sendCommand", null);
		for (int i = 0; i < 150 && mail.server.getReceivedMessagesForDomain("example.org").length == 0; i++) {
			Thread.sleep(100);
		}
		return mail.server.getReceivedMessagesForDomain("example.org")[0];
	}

	/** Opens the message list of the folder. */
	FolderScreen list(String folder) throws Exception {
		ProfileData list = new ProfileData();
		list.name = mail.account.sessionId;
		list.userName = folder;
		NavigationController.getInstance().navigateWithParams(4, list);
		return (FolderScreen) current();
	}

	/** Opens the message of the list item with the subject, as "open" does. */
	MessageViewerScreen open(FolderScreen list, String subject) throws Exception {
		String id = header(subject).id;
		for (FormItem item = list.currentForm.getFirstItem(); item != null; item = item.parent) {
			if (id.equals(item.getLink())) {
				command(list, "openCommand", item);
				for (int i = 0; i < 100 && !(current() instanceof MessageViewerScreen); i++) {
					Thread.sleep(100);
				}
				return (MessageViewerScreen) current();
			}
		}
		throw new AssertionError("no list item " + subject);
	}

	static HeaderInfo header(String subject) {
		FolderManager folders = SyncManager.getInstance().getIndexStore();
		String[] names = folders.listMessageNames((short) 0, 0);
		for (int i = 0; names != null && i < names.length; i++) {
			HeaderInfo h = folders.findMessage((short) 0, 0, names[i]);
			if (h != null && subject.equals(h.subject)) {
				return h;
			}
		}
		return null;
	}

	static BaseScreen current() throws Exception {
		Field f = c.class.getDeclaredField("currentScreen");
		f.setAccessible(true);
		return (BaseScreen) f.get(c.getInstance());
	}

	/** Chooses the screen's command (a field of the screen) on the item. */
	static void command(BaseScreen screen, String name, FormItem item) throws Exception {
		Command command = (Command) field(screen, name);
		if (command == null) {
			throw new AssertionError(name + " not offered");
		}
		screen.currentForm.dispatchCommand(command, item, screen.currentForm);
	}

	/** The text shown on the form. */
	static String text(ItemScreen form) {
		StringBuffer b = new StringBuffer();
		for (FormItem item = form.getFirstItem(); item != null; item = item.parent) {
			b.append(text(item)).append(' ');
		}
		return b.toString();
	}

	private static String text(FormItem item) {
		return item instanceof TextItem ? ((TextItem) item).getText() : item instanceof FormItem2 ? ((FormItem2) item).getText() : String.valueOf(item);
	}

	/** Waits up to 30 s until the form shows the text and, on the viewer, its body request (key 3) has ended. */
	static void await(BaseScreen screen, String text) throws Exception {
		for (int i = 0; i < 300 && (text(screen.currentForm).indexOf(text) < 0
				|| screen instanceof MessageViewerScreen && ((LruTableCache) field(screen, "cache")).containsKey(new Short((short) 3))); i++) {
			Thread.sleep(100);
		}
		Midp.current(midlet);
		if (text(screen.currentForm).indexOf(text) < 0) {
			throw new AssertionError("not shown: " + text + " in " + text(screen.currentForm));
		}
	}

	/** The text of the screen's open alert, which is then answered with its first button. */
	static String answerAlert(BaseScreen screen) throws Exception {
		ItemScreen alert = (ItemScreen) field(screen, "alertForm");
		if (alert == null) {
			throw new AssertionError("no alert");
		}
		String text = text(alert);
		alert.dispatchCommand((Command) field(screen, "okCommand"), null, alert);
		return text;
	}

	/** Types the text into the screen's input field (a field of the screen). */
	static void type(BaseScreen screen, String name, String text) throws Exception {
		((TextInputItem) field(screen, name)).setText2(text);
	}

	static Object field(Object owner, String name) throws Exception {
		for (Class<?> k = owner.getClass(); k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * The phone as the client sees it: its details, the JSR-75 roots, and root1/photos/ ("Images")
	 * as the picture folder.
	 */
	static void phone() throws Exception {
		PhoneInfo phone = new PhoneInfo(MailStore.getInstance().getListener()) {
			public int getCount() {
				return 0;
			}
		};
		MailStore.getInstance().setListener(phone);
		// the phone's details, as the client's start-up registers them
		ServiceRegistry.register(email40.app.util.Account.class, phone);
		ServiceRegistry.register(BaseHandler.class, BaseHandler.getInstance());
		System.setProperty("fileconn.dir.photos", "file:///root1/photos/");
		System.setProperty("fileconn.dir.photos.name", "Images");
		new File(Midp.fileSystem(), "root1/photos").mkdirs();
	}

	void stop() {
		mail.stop();
	}
}
