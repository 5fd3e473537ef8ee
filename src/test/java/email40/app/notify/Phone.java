/*
 * Brings the client up once per JVM without screens and offers helpers for talking to its
 * nokia_email service. start must run first. It builds the MIDlet, a background controller, an
 * event recorder, the mail store under BASE and the started NmsEmailHandler, in that order.
 * addAccount then writes an account with one inbox message into the stores, while event, connect,
 * receive and read encode requests and decode replies in the Conv-BEB format.
 */
package email40.app.notify;


import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import email40.app.account3.AccountInfo;
import email40.app.account3.AccountManager;
import email40.app.account3.AttachmentCache;
import email40.app.account3.FolderManager;
import email40.app.account3.HeaderInfo;
import email40.app.account3.MailStore;
import email40.app.account3.StoreFixture;
import email40.app.account3.PagedBody;
import email40.app.account3.SyncManager;
import email40.app.callback2.StatusListener;
import email40.app.config.AccountDescriptor;
import email40.app.contacts.ContactObserver;
import email40.app.html.BaseController;
import email40.app.html.ClientCallbacks;
import email40.app.lang.LanguageStrings;
import email40.app.message.Envelope;
import email40.app.message.NavigationController;
import email40.app.service.IdleController;
import email40.app.registry.ServiceRegistry;
import email40.app.sim.ProfileState;
import email40.app.sim.SimInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;

import testsupport.Midp;

/**
 * The client as the phone's services see it, without its screens: the mail store on MicroEmulator's
 * JSR-75 files with the SIM as its listener, a controller in the background, and the events posted.
 */
public final class Phone {
	/**
	 * Root of the store's files; start creates the matching root1/notify directory in the emulator
	 * file system, and DebugLogTest writes its log there.
	 */
	static final String BASE = "file:///root1/notify/";
	/**
	 * Every event the registered NavigationController delivers, in order; writers and readers hold
	 * its lock because events arrive on the posting thread.
	 */
	static final List<Envelope> events = new ArrayList<Envelope>();
	/**
	 * Non-null once start has got past creating it, which is the guard that makes start build
	 * everything only once.
	 */
	static Controller controller;
	static NmsEmailHandler service;

	private Phone() {
	}

	/** The app's controller; state 5 keeps it in the background. */
	static final class Controller extends IdleController {
		Controller() {
			state = 5;
		}

		/**
		 * Makes the inherited startListening callable from tests in this package, which call it
		 * before invoking the client through the content-handler registry.
		 */
		void listen() {
			startListening();
		}
	}

	/**
	 * Synchronized and guarded by controller, so tests in several classes can all call it and only
	 * the first call builds anything. If a later step throws after controller is set, every
	 * following call returns at once with the rest left undone.
	 */
	static synchronized void start() throws IOException {
		if (controller != null) {
			return;
		}
		Properties jad = new Properties();
		jad.setProperty("MIDlet-Name", "Email");
		jad.setProperty("MIDlet-Vendor", "Tester");
		// Midp.start creates TestMidlet, which registers itself as the client's
		// AppPropertyProvider, with these JAD properties.
		BaseController.midlet = Midp.start(TestMidlet.class.getName(), jad);
		controller = new Controller();
		controller.display = Display.getDisplay(BaseController.midlet);
		BaseController.activeController = controller;
		ServiceRegistry.register(ContactObserver.class, controller);
		// Posted events are only stored here, not handed to listeners; MailFixture's recorder, by
		// contrast, also calls handleEvent.
		ServiceRegistry.register(email40.app.message.c.class, new NavigationController() {
			protected void deliverEvent(Envelope body) {
				synchronized (events) {
					events.add(body);
				}
			}
		});
		ProfileState.create(null, null, null, null, null, null);
		LanguageStrings.loadLanguage();

		// Creates the directory behind BASE in the emulator's file system before the store under
		// it is opened.
		new File(new File(Midp.fileSystem(), "root1"), "notify").mkdirs();
		MailStore store = StoreFixture.open(BASE);
		store.setListener(new SimInfo(new ClientCallbacks()));
		store.load();
		SyncManager.getInstance().initialize();
		service = new NmsEmailHandler();
		service.start();
		// The service is also set as pendingData and registered as the StatusListener, so status
		// reports from the client go to it.
		BaseController.pendingData = service;
		ServiceRegistry.register(StatusListener.class, service);
	}

	/** Adds an account of provider "prov1" with one message m1 "Hello" in its inbox, stored as fetched mail is. */
	static AccountInfo addAccount(String user) {
		// The provider prov1 is added and saved only on the first call, since every account made
		// here refers to it.
		if (MailStore.getInstance().findItemById("prov1") == null) {
			AccountDescriptor provider = new AccountDescriptor();
			provider.accountKey = "prov1";
			provider.version = 1;
			MailStore.getInstance().addItem(provider);
			MailStore.getInstance().save();
		}
		email40.app.config.AccountInfo settings = new email40.app.config.AccountInfo();
		settings.login = user;
		AccountInfo account = new AccountInfo(settings);
		account.userId = user;
		account.acctName = user;
		account.providerId = "prov1";
		account.emailAddr = user + "@example.org";
		AccountManager accounts = SyncManager.getInstance().getStore();
		accounts.addAccount(account);
		accounts.saveAccounts(null);

		// The account's sessionId names both its file cache and its folder index.
		String name = account.sessionId;
		AttachmentCache files = SyncManager.getInstance().getSyncState();
		files.openFile((short) 0, name, false);
		FolderManager folders = SyncManager.getInstance().getIndexStore();
		folders.setSortOptions((short) 10, (short) 10, (short) 10, (short) 10);
		folders.openFolder((short) 0, name, false);
		HeaderInfo header = new HeaderInfo();
		header.id = "m1";
		header.subject = "Greeting";
		header.fromName = "Carl";
		header.fromAddress = "carl@example.org";
		header.to = account.emailAddr;
		// The header and the body are written separately: the header into folder index 0, the body
		// into file cache 0 under "Inbox". reload and syncFolder follow the writes.
		folders.addMessage((short) 0, 0, false, header);
		PagedBody body = new PagedBody();
		body.title = "m1";
		body.addContentPage2(name, "Hello", true, 5);
		files.saveItem((short) 0, (short) 0, "Inbox", body);
		files.reload((short) 0);
		folders.syncFolder((short) 0);
		return account;
	}

	/** Every value element of a message as "name=value;", structures walked through. */
	public static String read(byte[] data, int length) throws IOException {
		// Walks the Conv-BEB data element by element, with structure names left out of the text.
		// For example, an event holding name "x" and an Integer trans_id 2 reads back as
		// "name=x;trans_id=2;".
		DataDecoder in = new DataDecoder("Conv-BEB", data, 0, length);
		StringBuilder out = new StringBuilder();
		while (true) {
			// The check for more items comes before getType, so at the end of a structure the type
			// read belongs to its end marker, which getEnd consumes.
			boolean more = in.listHasMoreItems();
			int type;
			try {
				type = in.getType();
			} catch (IOException end) {
				return out.toString();
			}
			if (!more) {
				in.getEnd(type);
				continue;
			}
			String name = in.getName();
			// Types 14 to 16 open structures, whose members are then read in turn.
			if (type >= 14 && type <= 16) {
				in.getStart(type);
			} else if (type >= 10 && type <= 13) {
				out.append(name).append('=').append(in.getString(type)).append(';');
			} else if (type >= 1 && type <= 7) {
				out.append(name).append('=').append(in.getInteger(type)).append(';');
			} else if (type == 0) {
				out.append(name).append('=').append(in.getBoolean()).append(';');
			} else {
				// Any other type is read as a byte array and dropped, so decoding stays in step.
				in.getByteArray();
			}
		}
	}

	/** An event with the given name and string fields (name, value, name, value...). */
	public static byte[] event(String name, Object[] fields) throws IOException {
		DataEncoder out = new DataEncoder("Conv-BEB");
		out.putStart(14, "event");
		out.put(13, "name", name);
		// The fields alternate name and value, so an odd length throws
		// ArrayIndexOutOfBoundsException, and a value that is neither Integer nor String throws
		// ClassCastException.
		for (int i = 0; i < fields.length; i += 2) {
			Object value = fields[i + 1];
			if (value instanceof Integer) {
				out.put(5, (String) fields[i], ((Integer) value).intValue());
			} else {
				out.put(10, (String) fields[i], (String) value);
			}
		}
		out.putEnd(14, "event");
		return out.getData();
	}

	/** Another app's connection to the client's service nokia_email, the protocol version agreed. */
	public static LocalMessageProtocolConnection connect() throws IOException {
		LocalMessageProtocolConnection app = (LocalMessageProtocolConnection) Connector.open("localmsg://nokia_email");
		DataEncoder out = new DataEncoder("Conv-BEB");
		out.putStart(14, "event");
		out.put(13, "name", "Common");
		out.putStart(14, "message");
		out.put(13, "name", "ProtocolVersion");
		out.put(10, "version", "1.0");
		out.putEnd(14, "message");
		out.putEnd(14, "event");
		byte[] data = out.getData();
		app.send(data, 0, data.length);
		// The handshake reply is read and dropped, so the caller's first receive gets the answer
		// to its own request.
		receive(app);
		return app;
	}

	/** The next message the app receives, read. */
	public static String receive(LocalMessageProtocolConnection app) throws IOException {
		LocalMessageProtocolMessage msg = app.newMessage(null);
		app.receive(msg);
		return read(msg.getData(), msg.getLength());
	}
}
