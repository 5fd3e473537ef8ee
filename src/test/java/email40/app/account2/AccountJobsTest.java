package email40.app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import email40.app.account3.AccountInfo;
import email40.app.account3.SyncManager;
import email40.app.comm2.CommunicationManager;
import email40.app.html.EmailUtils;
import email40.app.notify.Phone;
import email40.app.ui.CheckItem;
import email40.app.ui.FormItem;
import email40.app.ui.ItemScreen;
import email40.app.ui.RadioGroup;
import email40.app.ui.TextInputItem;
import testsupport.Midp;

/**
 * In the running e-mail MIDlet a new user sets up an IMAP account on GreenMail with the
 * manual wizard, reads the inbox list, refreshes it and loads older mail, opens a message, edits the
 * account's password, re-enters it when the server rejects it, opens the inbox from the account list
 * and removes the account with its mail; another app subscribed to the client's service hears of the
 * message read and the account removed.
 */
public class AccountJobsTest {
	private static final String ADDRESS = "joe@localhost.test";
	private final GreenMail server = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
	private final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

	@After
	public void stop() {
		server.stop();
	}

	private void deliver(String subject) {
		GreenMailUtil.sendTextEmail(ADDRESS, "bob@localhost.test", subject, "Text of " + subject,
				new ServerSetup(server.getSmtp().getPort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
	}

	@Test
	public void setUpReadEditAndRemoveAnAccount() throws Exception {
		server.setUser(ADDRESS, "joe", "secret");
		server.start();
		for (int i = 1; i <= 28; i++) {
			deliver("m" + i);
		}
		Properties jad = new Properties();
		jad.setProperty("byPassCds", "true");
		RunningClient.start(jad);
		BaseScreen providers = RunningClient.await(ProviderScreen.class);
		assertTrue(String.valueOf(providers), providers instanceof ProviderScreen);
		// "Other" opens the manual wizard
		RunningClient.press(providers, "selectCommand", RunningClient.item(providers, "Other"));
		AccountSetupScreen setup = (AccountSetupScreen) RunningClient.await(AccountSetupScreen.class);

		// step 0: address, password, IMAP
		type(setup, "emailField", ADDRESS);
		type(setup, "loginNameField", "joe");
		type(setup, "passwordField", "secret");
		choose(setup, "protocolChoice", EmailUtils.getIncomingProtocols(true), "imap");
		RunningClient.press(setup, "continueCommand", (FormItem) RunningClient.field(setup, "emailNextButton"));
		// step 1: incoming server, no security (ticked at first); moving through its rows keeps the typed port
		type(setup, "popHostField", "127.0.0.1");
		type(setup, "popPortField", String.valueOf(server.getImap().getPort()));
		final AccountSetupScreen wizard = setup;
		final FormItem rows = (FormItem) RunningClient.field(setup, "popSecurityChoice");
		RunningClient.run(new Runnable() {
			public void run() {
				wizard.onItemEvent(rows, 4);
			}
		});
		RunningClient.press(setup, "continueCommand", (FormItem) RunningClient.field(setup, "popNextButton"));
		// step 2: outgoing server
		choose(setup, "smtpSecurityChoice", EmailUtils.getProtocolNames(), "none");
		type(setup, "smtpHostField", "127.0.0.1");
		type(setup, "smtpPortField", String.valueOf(server.getSmtp().getPort()));
		RunningClient.press(setup, "continueCommand", (FormItem) RunningClient.field(setup, "smtpNextButton"));

		// signed in, the inbox lists the newest mail
		assertNotNull(listed("m28"));
		final AccountInfo account = SyncManager.getInstance().getStore().getAccount(0);
		assertEquals(ADDRESS, account.emailAddr);
		assertTrue(account.isVerified);

		// another app subscribes to every kind of notice: of accounts, new mail and mail
		listen();

		// new mail after refresh, older mail on request, a message opens (the inbox list holds 30 headers)
		assertEquals(null, MailScreens.header("m1"));
		deliver("m29");
		RunningClient.press(RunningClient.screen(), "refreshCommand", null);
		assertNotNull(listed("m29"));
		RunningClient.press(RunningClient.screen(), "olderCommand", null);
		assertNotNull(listed("m1"));
		String opened = MailScreens.header("m29").id;
		RunningClient.press(RunningClient.screen(), "openCommand", listed("m29"));
		assertTrue(String.valueOf(RunningClient.screen()),
				RunningClient.await(MessageViewerScreen.class) instanceof MessageViewerScreen);
		hear("name=emailstatechangednotify;change_type=Read;email_id=" + opened + ";");

		// the account's login edited from the account list: a new password, kept on the phone
		BaseScreen list = signInAgain(account, "wrong", true);
		assertTrue(String.valueOf(list), list instanceof AccountListScreen);
		assertEquals("wrong", account.getPassword());
		assertTrue(account.savePassword);

		// the connection closed (as while the client is in the background), the server
		// rejects the new password on opening the account; the password asked for opens the inbox
		CommunicationManager.getInstance().closeSession(4);
		RunningClient.press(list, "openCommand", RunningClient.item(list, account.sessionId));
		ItemScreen prompt = null;
		for (int i = 0; i < 200 && prompt == null; i++) {
			Thread.sleep(100);
			prompt = (ItemScreen) RunningClient.field(list, "promptScreen");
		}
		assertNotNull("no password prompt", prompt);
		final ItemScreen entry = prompt;
		RunningClient.run(new Runnable() {
			public void run() {
				TextInputItem password = null;
				for (FormItem item = entry.getFirstItem(); item != null; item = item.parent) {
					if (item instanceof TextInputItem) {
						password = (TextInputItem) item;
					}
				}
				entry.setFocus(password);
				password.setText2("secret");
			}
		});
		final Command confirm = (Command) RunningClient.field(RunningClient.field(entry, "listener"), "confirmCommand");
		RunningClient.run(new Runnable() {
			public void run() {
				entry.dispatchCommand(confirm, null, entry);
			}
		});
		assertNotNull(listed("m29"));
		assertEquals("secret", account.getPassword());

		// With no password kept: signed in again with Save password off, the sign-in form asks for it before the account connects
		list = signInAgain(account, "secret", false);
		RunningClient.press(list, "openCommand", RunningClient.item(list, account.sessionId));
		assertTrue(String.valueOf(RunningClient.screen()), RunningClient.await(AccountSetupScreen.class) instanceof AccountSetupScreen);

		// the account removed from the list, its mail with it
		assertTrue(files(account.sessionId) > 0);
		list = RunningClient.open(2, new ExtendedProfile());
		// what earlier steps told has been heard
		while (heard.poll(2, TimeUnit.SECONDS) != null) {
		}
		RunningClient.press(list, "removeCommand", RunningClient.item(list, account.sessionId));
		// answered on the display thread, as a key press is
		final BaseScreen removing = list;
		RunningClient.run(new Runnable() {
			public void run() {
				try {
					MailScreens.answerAlert(removing);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		for (int i = 0; i < 100 && SyncManager.getInstance().getStore().getAccountCount() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, SyncManager.getInstance().getStore().getAccountCount());
		for (int i = 0; i < 100 && files(account.sessionId) > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, files(account.sessionId));
		FormItem row = RunningClient.item(RunningClient.screen(), account.sessionId);
		for (int i = 0; i < 100 && row != null; i++) {
			Thread.sleep(100);
			row = RunningClient.item(RunningClient.screen(), account.sessionId);
		}
		assertEquals(null, row);
		// told as a removed account, and not as new mail
		String told = hear("name=accountstatechangednotify;account_id=" + account.sessionId + ";change_type=AccountDeleted;");
		assertFalse(told, told.contains("newemailnotify"));
	}

	/** Another app subscribed to the client's service for every kind of notice, what it hears as it comes. */
	private void listen() throws Exception {
		final LocalMessageProtocolConnection app = Phone.connect();
		DataEncoder subscribe = new DataEncoder("Conv-BEB");
		subscribe.putStart(14, "event");
		subscribe.put(13, "name", "subscribe");
		subscribe.put(5, "trans_id", 1);
		subscribe.put(5, "event_type", 7);
		subscribe.put(10, "account_id", "");
		subscribe.putStart(15, "filter");
		subscribe.putEnd(15, "filter");
		subscribe.putEnd(14, "event");
		byte[] data = subscribe.getData();
		app.send(data, 0, data.length);
		new Thread() {
			public void run() {
				try {
					while (true) {
						heard.add(Phone.receive(app));
					}
				} catch (IOException closed) {
				}
			}
		}.start();
	}

	/** What the subscribed app heard until it heard the text, waited for up to 10 s. */
	private String hear(String text) throws InterruptedException {
		StringBuilder told = new StringBuilder();
		for (String notice; (notice = heard.poll(10, TimeUnit.SECONDS)) != null;) {
			told.append(notice).append('\n');
			if (notice.contains(text)) {
				return told.toString();
			}
		}
		throw new AssertionError("not heard: " + text + " in " + told);
	}

	/** How many files of the phone's file system have the name in their path. */
	private static int files(String name) throws Exception {
		return count(Midp.fileSystem(), name);
	}

	private static int count(File f, String name) {
		File[] children = f.listFiles();
		int n = children == null && f.getPath().indexOf(name) >= 0 ? 1 : 0;
		for (int i = 0; children != null && i < children.length; i++) {
			n += count(children[i], name);
		}
		return n;
	}

	/** The inbox list's item of the mail with the subject, waited for up to 20 s. */
	private static FormItem listed(String subject) throws Exception {
		FormItem item = null;
		for (int i = 0; i < 200 && item == null; i++) {
			BaseScreen screen = RunningClient.screen();
			if (screen instanceof FolderScreen && MailScreens.header(subject) != null) {
				item = RunningClient.item(screen, MailScreens.header(subject).id);
			}
			if (item == null) {
				Thread.sleep(100);
			}
		}
		return item;
	}

	/** The account's login edited from the account list: the password typed, Save password set to keep, signed in; the list it closes to. */
	private static BaseScreen signInAgain(AccountInfo account, String password, final boolean keep) throws Exception {
		BaseScreen list = RunningClient.open(2, new ExtendedProfile());
		RunningClient.press(list, "editCommand", RunningClient.item(list, account.sessionId));
		final AccountSetupScreen edit = (AccountSetupScreen) RunningClient.await(AccountSetupScreen.class);
		type(edit, "passwordField", password);
		final CheckItem save = (CheckItem) RunningClient.field(edit, "sslCheckbox");
		RunningClient.run(new Runnable() {
			public void run() {
				save.setChecked(keep, true);
				edit.onItemEvent(save, 2);
			}
		});
		RunningClient.press(edit, "signInCommand", null);
		return RunningClient.await(AccountListScreen.class);
	}

	/** Moves the focus to the field, as the user does before typing, and types the text. */
	private static void type(final BaseScreen screen, String field, final String text) throws Exception {
		final TextInputItem item = (TextInputItem) RunningClient.field(screen, field);
		RunningClient.run(new Runnable() {
			public void run() {
				screen.currentForm.setFocus(item);
				item.setText2(text);
			}
		});
	}

	/** Picks the option as a user does: ticks its radio button alone, which the screen is told of. */
	private static void choose(final BaseScreen screen, String field, final String[] options, String option) throws Exception {
		final RadioGroup group = (RadioGroup) RunningClient.field(screen, field);
		final int index = Arrays.asList(options).indexOf(option);
		assertTrue(option, index >= 0);
		RunningClient.run(new Runnable() {
			public void run() {
				for (int i = 0; i < options.length; i++) {
					group.setChecked(i, i == index);
				}
				((AccountSetupScreen) screen).onItemEvent(group, 2);
			}
		});
	}
}
