package email40.app.addressbook;

import email40.app.account3.AccountInfo;
import email40.app.account3.FileInfo;
import email40.app.account3.MailStore;
import email40.app.account3.StoreFixture;
import email40.app.account3.StoreHandle;
import email40.app.account3.SyncManager;
import email40.app.callback.CredentialVerifier;
import email40.app.callback.ResultHandler;
import email40.app.comm2.CommunicationManager;
import email40.app.config.AccountDescriptor;
import email40.app.contacts.AppPropertyProvider;
import email40.app.sim.SimInfo;
import email40.app.html.AccountStore;
import email40.app.message.Envelope;
import email40.app.message.NavigationController;
import email40.app.message.c;
import email40.app.pim.ContactSyncWorker;
import email40.app.registry.ServiceRegistry;
import email40.app.util.BaseHandler;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import testsupport.Midp;

/**
 * The address-book logic started as the MIDlet starts it, with one mail account whose provider
 * points at a contact server. Events meant for the screens are queued in {@link #events}.
 */
final class BookFixture {
	static final String BASE = "file:///root1/book/";
	static final LinkedBlockingQueue<Envelope> events = new LinkedBlockingQueue<Envelope>();
	private static String accountKey;

	/** Hands listener events to their listener and queues those for the current screen. */
	static final class Controller extends NavigationController {
		protected void deliverEvent(Envelope body) {
			if (body.mode >= 0) {
				handleEvent(body);
			} else {
				events.add(body);
			}
		}
	}

	private BookFixture() {
	}

	private static final Class[] SERVICES = { MailStore.class, StoreHandle.class, email40.app.io.FileInfo.class,
			c.class, AppPropertyProvider.class, CredentialVerifier.class, ResultHandler.class, BaseHandler.class };
	private static final Object[] ours = new Object[SERVICES.length];
	private static final Object[] before = new Object[SERVICES.length];
	private static CommunicationManager transport;

	/** Puts the address-book services in place; the store and account are made once per VM. */
	static synchronized String start(String serverUrl) throws Exception {
		for (int i = 0; i < SERVICES.length; i++) {
			before[i] = ServiceRegistry.getService(SERVICES[i]);
		}
		if (accountKey == null) {
			Midp.setUp();
			new File(new File(Midp.fileSystem(), "root1"), "book").mkdirs();
			MailStore store = StoreFixture.open(BASE);
			store.setListener(new SimInfo(null));
			ServiceRegistry.register(AppPropertyProvider.class, new AppPropertyProvider() {
				public String getAppProperty(String key) {
					return null;
				}
			});
			store.load();
			SyncManager.getInstance().initialize();
			ServiceRegistry.register(c.class, new Controller());

			AccountDescriptor provider = new AccountDescriptor();
			provider.accountKey = "book1";
			store.addItem(provider);
			email40.app.config.AccountInfo settings = new email40.app.config.AccountInfo();
			settings.login = "ann";
			AccountInfo account = new AccountInfo(settings);
			// as sign-in leaves it: the user name empty, the user id the login
			account.userId = "ann";
			account.setPassword("secret");
			account.providerId = "book1";
			SyncManager.getInstance().getStore().addAccount(account);
			accountKey = account.sessionId;

			AddressBookLogic.getInstance();
			ServiceRegistry.register(CredentialVerifier.class, AccountStore.getInstance());
			ServiceRegistry.register(ResultHandler.class, new ContactSyncWorker());
			AccountStore.getInstance().openAccount(accountKey);
			transport = new TestTransport();
			for (int i = 0; i < SERVICES.length; i++) {
				ours[i] = ServiceRegistry.getService(SERVICES[i]);
			}
		}
		for (int i = 0; i < SERVICES.length; i++) {
			ServiceRegistry.register(SERVICES[i], ours[i]);
		}
		((TestTransport) transport).install();
		((AccountDescriptor) MailStore.getInstance().findItemById("book1")).endpoint = serverUrl;
		return accountKey;
	}

	/** Puts back the services other tests had. */
	static synchronized void stop() {
		for (int i = 0; i < SERVICES.length; i++) {
			if (before[i] != null) {
				ServiceRegistry.register(SERVICES[i], before[i]);
			} else {
				ServiceRegistry.unregister(SERVICES[i]);
			}
		}
		((TestTransport) transport).uninstall();
	}

	/** The next screen event of the given result type (envelope count), skipping others. */
	static Envelope next(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			Envelope e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (e != null && e.count == count && e.type >= 415) {
				return e;
			}
		}
		throw new AssertionError("no event for " + count);
	}
}
