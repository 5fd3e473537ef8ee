package email40.app.account2;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.icegreen.greenmail.util.GreenMail;
import com.nokia.mid.ui.lcdui.LCDUIUtils;

import email40.app.account3.AccountInfo;
import email40.app.account3.MailStore;
import email40.app.account3.SyncManager;
import email40.app.config.AccountDescriptor;
import email40.app.config.ServerEntry;
import email40.app.html.BaseController;
import email40.app.message.NavigationController;
import email40.app.message.c;
import email40.app.registry.ServiceRegistry;
import email40.app.ui.FormItem;
import email40.app.ui.ItemScreen;
import testsupport.Midp;

/**
 * The e-mail MIDlet started from its JAD (with the given properties changed), its screens opened
 * as the client opens them and their commands chosen as a user chooses them, on the display thread.
 */
public final class RunningClient {
	private static Display display;

	private RunningClient() {
	}

	public static MIDlet start(Properties changes) throws Exception {
		Properties jad = new Properties();
		jad.load(new FileInputStream("001_email40/Email.jad"));
		jad.putAll(changes);
		Midp.fileSystem();
		ServiceRegistry.unregister(c.class);
		MIDlet midlet = Midp.start("com.oz.mobile.device.email40.j2me.application.MobileClient", jad);
		display = Display.getDisplay(midlet);
		LCDUIUtils.setCurrentNoWaitForForeground(display, Midp.current(midlet));
		// the UI start (467) opens the first screen again: wait for it and the screen it pushes
		for (int i = 0; i < 100 && (BaseController.activeController == null || BaseController.activeController.getState() != 3); i++) {
			Thread.sleep(100);
		}
		Midp.current(midlet);
		Midp.current(midlet);
		for (int i = 0; i < 100 && screen() == null; i++) {
			Thread.sleep(100);
		}
		return midlet;
	}

	/** A signed-in account of joe@localhost.test on the server, which this starts (IMAP, SMTP beside it), its password kept or not. */
	public static AccountInfo account(GreenMail server, boolean keepPassword) {
		server.setUser("joe@localhost.test", "joe", "secret");
		server.start();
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
		account.savePassword = keepPassword;
		account.setPassword("secret");
		account.isVerified = true;
		SyncManager.getInstance().getStore().addAccount(account);
		return account;
	}

	/** Another app comes to the front: waits until the client has gone to the background (its 468 teardown has run). */
	public static void toBackground() throws Exception {
		LCDUIUtils.setCurrentNoWaitForForeground(display, null);
		for (int i = 0; i < 100 && BaseController.activeController.getState() != 8; i++) {
			Thread.sleep(100);
		}
	}

	/** Opens the screen with the params and answers it once it shows (waits up to 10 s). */
	public static BaseScreen open(final int id, final ProfileData params) throws Exception {
		BaseScreen before = screen();
		run(new Runnable() {
			public void run() {
				NavigationController.getInstance().navigateWithParams(id, params);
			}
		});
		for (int i = 0; i < 100 && screen() == before; i++) {
			Thread.sleep(100);
		}
		return screen();
	}

	/** Chooses the screen's command (a field of the screen) on the item. */
	public static void press(BaseScreen screen, String command, final FormItem item) throws Exception {
		final Command cmd = (Command) field(screen, command);
		final ItemScreen form = screen.currentForm;
		run(new Runnable() {
			public void run() {
				form.dispatchCommand(cmd, item, form);
			}
		});
	}

	/** The first item of the screen's form whose link is the given one. */
	public static FormItem item(BaseScreen screen, String link) {
		for (FormItem item = screen.currentForm.getFirstItem(); item != null; item = item.parent) {
			if (link.equals(item.getLink())) {
				return item;
			}
		}
		return null;
	}

	/** Waits up to 10 s for a screen of the class. */
	public static BaseScreen await(Class<?> k) throws Exception {
		for (int i = 0; i < 100 && !k.isInstance(screen()); i++) {
			Thread.sleep(100);
		}
		return screen();
	}

	public static BaseScreen screen() throws Exception {
		Field current = c.class.getDeclaredField("currentScreen");
		current.setAccessible(true);
		return c.getInstance() == null ? null : (BaseScreen) current.get(c.getInstance());
	}

	public static void run(Runnable r) throws Exception {
		display.callSerially(r);
		display.callSerially(new Runnable() {
			public void run() {
			}
		});
		Thread.sleep(200);
	}

	public static Object field(Object owner, String name) throws Exception {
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
}
