package email40.app.service;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import email40.app.account3.AccountInfo;
import email40.app.account3.AccountManager;
import email40.app.account3.MailStore;
import email40.app.account3.StoreFixture;
import email40.app.account3.SyncManager;
import email40.app.callback2.StatusListener;
import email40.app.config.AccountDescriptor;
import email40.app.config.ServerEntry;
import email40.app.html.BaseController;
import email40.app.html.EmailLogic;
import email40.app.imap.ImapProtocolHandler;
import email40.app.imap.MailFetchHandler;
import email40.app.jobs.JobManager;
import email40.app.jobs.Pop3ProtocolHandler;
import email40.app.mail.MailUtil;
import email40.app.message.Envelope;
import email40.app.message.c;
import email40.app.registry.ServiceRegistry;
import email40.app.request.ClientRequest;
import email40.app.smtp.SmtpProtocolHandler;
import email40.app.util.BaseHandler;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import testsupport.Midp;

/**
 * One mail account of the client, served by GreenMail on loopback, with the client's
 * communication manager running. Every event the pipeline posts is recorded.
 */
public final class MailFixture {
	public static final String USER = "joe@localhost";
	public static final String PASSWORD = "secret";
	public static final String ADDRESS = "joe@localhost";
	private static final String BASE = "file:///root1/mail/";

	/** On ports of its own, so that test runs side by side do not meet. */
	public final GreenMail server = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.ALL));
	/** Where to hand in mail for the account. */
	public ServerSetup smtp;
	/** Every event posted since this fixture started, in order. */
	public final List<Envelope> events = EVENTS;
	private static final List<Envelope> EVENTS = new ArrayList<Envelope>();
	private static Recorder recorder;
	public AccountInfo account;

	/** Navigation stand-in: events reach their listeners on the posting thread and are kept. */
	private static final class Recorder extends email40.app.message.NavigationController {
		protected void deliverEvent(Envelope body) {
			synchronized (EVENTS) {
				EVENTS.add(body);
				EVENTS.notifyAll();
			}
			handleEvent(body);
		}
	}

	/** No network coverage: the phone's network state the client asks for. */
	public static boolean offline;

	private static final class Handler extends BaseHandler {
		Handler() {
			instance = this;
		}

		public boolean isHidden() {
			return offline;
		}

		public void setEnabled(boolean enabled) {
		}
	}

	/** imap: an IMAP account (else POP3), password: the one the client keeps for it. */
	public MailFixture(boolean imap, String password) throws Exception {
		server.setUser(ADDRESS, USER, PASSWORD);
		server.start();
		smtp = new ServerSetup(server.getSmtp().getPort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
		File dir = new File(new File(Midp.fileSystem(), "root1"), "mail");
		delete(dir);
		dir.mkdirs();
		offline = false;
		new Handler();
		BaseController.activeController = new IdleController();
		synchronized (EVENTS) {
			EVENTS.clear();
		}
		if (recorder == null) {
			recorder = new Recorder();
			ServiceRegistry.register(c.class, recorder);
		}
		MailStore store = StoreFixture.open(BASE);
		store.load();
		store.setListener((email40.app.util.Account) standIn(email40.app.util.Account.class));
		Object status = standIn(StatusListener.class);
		ServiceRegistry.register(StatusListener.class, status);
		BaseController.pendingData = status;
		SyncManager.getInstance().initialize();
		// list sizes of the folder caches (front, back, sent, drafts), as the client's start-up sets them
		SyncManager.getInstance().getIndexStore().setSortOptions((short) 50, (short) 50, (short) 50, (short) 50);
		SyncManager.getInstance().getSyncState().setConfig((short) 50, (short) 50, (short) 50, (short) 50);

		AccountDescriptor provider = new AccountDescriptor();
		provider.accountKey = "local";
		provider.domain = "localhost";
		provider.primaryType = imap;
		provider.secondaryType = !imap;
		provider.extraKey = "socket://127.0.0.1:" + (imap ? server.getImap().getPort() : server.getPop3().getPort());
		provider.entries = new Vector();
		ServerEntry outgoing = new ServerEntry();
		outgoing.type = 1;
		outgoing.host = "127.0.0.1";
		outgoing.port = server.getSmtp().getPort();
		provider.entries.addElement(outgoing);
		store.addItem(provider);

		email40.app.config.AccountInfo settings = new email40.app.config.AccountInfo();
		account = new AccountInfo(settings);
		account.userId = USER;
		account.userName = USER;
		account.emailAddr = ADDRESS;
		account.providerId = provider.accountKey;
		account.setPassword(password);
		AccountManager accounts = SyncManager.getInstance().getStore();
		accounts.addAccount(account);
		SyncManager.getInstance().setAccountName(account.sessionId);
		SyncManager.getInstance().getIndexStore().openFolder((short) 0, account.sessionId, false);
		SyncManager.getInstance().getSyncState().openFile((short) 0, account.sessionId, false);

		EmailLogic.getInstance();
		EmailLogic.setHandlers(MailFetchHandler.getInstance(), JobManager.getInstance(), null);
		MailUtil.register(ImapProtocolHandler.getInstance());
		MailUtil.register(Pop3ProtocolHandler.getInstance());
		MailUtil.register(SmtpProtocolHandler.getInstance());
		new CommunicationManager().start();
	}

	/**
	 * A phone-side service that reports ready and enabled and otherwise does nothing: the
	 * notification and status-indicator services of the device.
	 */
	private static Object standIn(Class<?> type) {
		return Proxy.newProxyInstance(MailFixture.class.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				Class<?> result = method.getReturnType();
				if (result == boolean.class) {
					return Boolean.valueOf(method.getName().equals("isReady") || method.getName().equals("isEnabled"));
				}
				if (result == int.class) {
					return Integer.valueOf(0);
				}
				if (result == short.class) {
					return Short.valueOf((short) 0);
				}
				if (result == long.class) {
					return Long.valueOf(0);
				}
				return null;
			}
		});
	}

	/** Hands a text mail for the account to the server. */
	public void deliver(String subject, String body) {
		GreenMailUtil.sendTextEmail(ADDRESS, "bob@localhost", subject, body, smtp);
	}

	/** The first pipeline event of the given type answering the request type, waited for up to 30 s. */
	public Envelope await(int type, int requestType) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		synchronized (events) {
			while (true) {
				for (int i = 0; i < events.size(); i++) {
					Envelope e = events.get(i);
					// mode -1: a handler's repost of an event already seen
					if (e.mode >= 0 && e.type == type && e.payload instanceof ClientRequest
							&& ((ClientRequest) e.payload).typeCode == requestType) {
						events.remove(i);
						return e;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new AssertionError("no event " + type + " for request " + requestType + ": " + describe());
				}
				events.wait(left);
			}
		}
	}

	private String describe() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < events.size(); i++) {
			Envelope e = events.get(i);
			b.append(" [type ").append(e.type).append(" count ").append(e.count).append(" flags ").append(e.flags);
			if (e.payload instanceof ClientRequest) {
				ClientRequest r = (ClientRequest) e.payload;
				b.append(" request ").append(r.typeCode).append(" status ").append(r.status).append(" ").append(r.message);
			}
			b.append(']');
		}
		return b.toString();
	}

	public void stop() {
		email40.app.comm2.CommunicationManager.getInstance().shutdown();
		email40.app.comm2.CommunicationManager.getInstance().closeSession(4);
		email40.app.comm2.CommunicationManager.getInstance().closeSession(6);
		email40.app.comm2.CommunicationManager.getInstance().closeSession(7);
		server.stop();
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}
}
