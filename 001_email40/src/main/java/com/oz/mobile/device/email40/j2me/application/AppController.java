/*
 * Runs the mail client's lifecycle over a shared service registry and a message queue. getScreenId
 * registers the startup services, loads the stores and schedules a fetch for each account. setMode
 * then posts a 456 event back to this listener, reposted until the inherited state reaches 2, and
 * after that a 467 event. On 467, dispatch builds the UI, creates the static launch-cookie handler
 * and has processPendingEvents choose the first screen. Inter-app requests (459 to 461) wait in
 * pendingEvent until the UI runs. hideScreen and a posted 468 tear the UI down, and
 * getSelectedIndex shuts everything down once.
 */
package com.oz.mobile.device.email40.j2me.application;

import com.nokia.mid.ui.lcdui.ForegroundUnavailableException;
import com.nokia.mid.ui.lcdui.LCDUIUtils;

import email40.app.util.AppUtil;
import email40.app.util.StringUtils;
import email40.app.util.BaseHandler;
import email40.app.util.Account;
import email40.app.account2.SettingsState;
import email40.app.account2.BaseScreen;
import email40.app.account2.ExtendedProfile;
import email40.app.account2.ProfileData;
import email40.app.account2.AppUtils;
import email40.app.account2.SigninModel;
import email40.app.account3.BodyPage;
import email40.app.account3.MailStore;
import email40.app.account3.ContentInfo;
import email40.app.account3.HeaderInfo;
import email40.app.account3.AccountManager;
import email40.app.account3.PagedBody;
import email40.app.account3.SyncManager;
import email40.app.account3.AbstractItem;
import email40.app.account3.AttachmentCache;
import email40.app.account3.FileInfo;
import email40.app.account3.ActionItem;
import email40.app.account3.FolderManager;
import email40.app.account3.AccountInfo;
import email40.app.ui.Widget;
import email40.app.ui.ItemScreen;
import email40.app.ui.DisplayManager;
import email40.app.registry.ServiceRegistry;
import email40.app.html.EmailLogic;
import email40.app.html.BaseController;
import email40.app.html.TaskRunner;
import email40.app.html.MailPoller;
import email40.app.html.AccountStore;
import email40.app.html.EmailUtils;
import email40.app.html.ProviderLookup;
import email40.app.html.ImsiException;
import email40.app.html.ThemeResources;
import email40.app.message.NavigationController;
import email40.app.message.EventListener;
import email40.app.message.Envelope;
import email40.app.config.ClientConfig;
import email40.app.config.AccountDescriptor;
import email40.app.sim.ProfileState;
import email40.app.device.PhoneStatus;
import email40.app.device.ProductInfoRequest;
import email40.app.profiles.ProfileSync;
import email40.app.status.StatusSubscription;
import email40.app.account.AccountService;
import email40.app.file.Jsr75File;
import email40.app.storage.DataFile;
import email40.app.protocol.HttpProtocol;
import email40.app.mail.MailUtil;
import email40.app.addressbook.AddressBookLogic;
import email40.app.imap.MailFetchHandler;
import email40.app.jobs.JobManager;
import email40.app.icons.IconCache;
import email40.app.icons.PhoneInfo;
import email40.app.lang.LocalizedStrings;
import email40.app.contacts.AppPropertyProvider;
import email40.app.logging.LogHandler;
import email40.app.account4.Handler;
import email40.app.camera.CameraCapture;
import email40.app.callback.ResultHandler;
import email40.app.pim.ContactSyncWorker;
import email40.app.notify.NmsEmailHandler;
import email40.app.index.ProfileStore;
import email40.app.resources.ResourceLoader;
import email40.app.ccs.CcsDataCodec;
import email40.app.controller.ControllerInterface;
import email40.app.comm2.CommunicationManager;
import email40.app.request.ClientRequest;
import email40.app.request.HttpRequest;
import email40.app.request2.EmailClientRequest;
import email40.app.request2.BodyClientRequest;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.content.Invocation;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;

/**
 * The Class AppController.
 *
 */
public final class AppController extends AbstractInvocationHandler implements EventListener {

	/**
	 * Set by the first full pass of getSelectedIndex. It keeps that shutdown from running twice
	 * and stops onActivate from posting once the client is going away.
	 */
	private boolean destroyed = false;

	/**
	 * Set at the end of getScreenId and processPendingEvents and cleared by releaseResources.
	 * getSelectedIndex releases resources only while it is set, and onActivate posts only while it
	 * is set.
	 */
	private boolean started = false;
	
	/**
	 * Makes showScreen register its services once per session. releaseResources clears it so that
	 * the next session registers them again.
	 */
	private boolean sessionOpen = false;
		
	private ItemScreen screenManager = null;
	
	/**
	 * The 459, 460 or 461 envelope kept by dispatch until processPendingEvents acts on it and
	 * clears it. checkUrl also reads it to repost the request while the foreground is unavailable.
	 */
	private Envelope pendingEvent = null;
	
	/**
	 * Set by checkAccountChange to a 412, 413 or 414 event. A 467 posts it once after the UI has
	 * started, and a 468 drops it.
	 */
	private Envelope deferredEvent = null;
	
	/**
	 * Static, so every instance sees the same handler. A 467 creates it and releaseResources nulls
	 * it. addField, selectItem, setText and setLabel do nothing while it is null.
	 */
	public static LaunchCookieHandler controller;
	
	/**
	 * Bound on the retry count carried in a 456 payload. Once the incremented count reaches it,
	 * dispatch stops reposting.
	 */
	private static int maxRetries = 327;
	
	/**
	 * Listener id that registerController obtains for "OZI_APPCONTROLLERINTF_ID". The 456, 467 and
	 * 468 envelopes this class posts to itself carry it as their first argument.
	 */
	private int interfaceId;
	
	/**
	 * Startup progress in the range 0 to 100. setProgress only lets it rise.
	 */
	private int progress = 0;
	
	/**
	 * The local part of the sign-in target address, as returned first by EmailUtils.splitAddress.
	 * dispatchToEntry reads it and clears it after handing it on.
	 */
	public String targetAddress = null;
	
	/**
	 * The second part of the split sign-in address. dispatchToEntry appends it after "@" when the
	 * chosen provider has a domain.
	 */
	public String targetPath = null;
	
	/**
	 * The password or URL path handed to the sign-in. It is kept between navigateToUrl or
	 * processPendingEvents and dispatchToEntry, even across the first-start terms screen.
	 */
	private String targetData = null;
	
	/**
	 * The provider version that dispatchToEntry matches against each descriptor. The value -1
	 * means no target is waiting.
	 */
	private int targetKind = -1;
	
	/**
	 * This field and the Class fields below are registry keys, loaded lazily through loadClass2 in
	 * the form "field == null ? (field = loadClass2(name)) : field", so each name is looked up at
	 * most once per field.
	 */
	private static Class baseClass;
	
	private static Class midletClass;
	
	private static Class cdsEngineClass;
	
	private static Class resourceNameClass;
	
	private static Class imageNameClass;
	
	private static Class listenerClass;
	
	private static Class streamNameClass;
	
	private static Class cleanupClass;
	
	private static Class timerCleanupClass;
	
	private static Class listenerCleanupClass;
	
	private static Class eventClass;
	
	private static Class sessionClass;
	
	private static Class cdsClass;
	
	private static Class appPropsClass;
	
	private static Class securityClass;
	
	private static Class networkClass;
	
	private static Class screenClass;
	
	private static Class controllerIntfClass;
	
	/**
	 * Startup entry point. It registers descriptors and services, prepares the stores and pollers,
	 * schedules a fetch for each account, and sets the inherited state to 1 so that a later 456
	 * keeps retrying until state 2.
	 */
	public final int getScreenId() {
		setProgress(5);
		// This instance is registered under two service keys, so code that looks up either of them
		// reaches this controller.
		ServiceRegistry.register(baseClass == null ? (baseClass = loadClass2("email40.app.html.BaseController")) : baseClass, this);
		ServiceRegistry.register(midletClass == null ? (midletClass = loadClass2("email40.app.contacts.ContactObserver")) : midletClass, this);
		// Obtains interfaceId early, because the envelopes posted later carry it.
		registerController();
		ItemScreen.detectLayout();
		ServiceRegistry.registerDescriptors(new email40.app.config.AccountInfo());
		ServiceRegistry.registerDescriptors(new FileInfo());
		ServiceRegistry.registerDescriptors(new HeaderInfo());
		ServiceRegistry.registerDescriptors(new PagedBody());
		ServiceRegistry.registerDescriptors(new ContentInfo());
		ServiceRegistry.registerDescriptors(new BodyPage());
		ServiceRegistry.registerDescriptors(new ActionItem());
		ServiceRegistry.registerDescriptors(new ClientRequest());
		ServiceRegistry.registerDescriptors(new HttpRequest());
		ServiceRegistry.registerDescriptors(new EmailClientRequest());
		ServiceRegistry.registerDescriptors(new BodyClientRequest());
		MailStore mailStore = MailStore.getInstance();
		// The default BaseHandler is built from the device-status, profile and account services.
		// It is registered under the BaseHandler key just below and gets the debug flag
		// afterwards.
		BaseHandler defaultConfig = ProfileState.create(new PhoneStatus(), new ProfileSync(), new ProductInfoRequest(), new StatusSubscription(), new AccountService(), null);
		ServiceRegistry.register(cdsEngineClass == null ? (cdsEngineClass = loadClass2("email40.app.util.BaseHandler")) : cdsEngineClass, defaultConfig);
		// The file and storage services are registered with the names of their implementation
		// classes, which are passed to their constructors.
		ServiceRegistry.register(resourceNameClass == null ? (resourceNameClass = loadClass2("email40.app.io.FileInfo")) : resourceNameClass, new Jsr75File((imageNameClass == null ? (imageNameClass = loadClass2("email40.app.file.Jsr75File")) : imageNameClass).getName()));
		ServiceRegistry.register(listenerClass == null ? (listenerClass = loadClass2("email40.app.account3.StoreHandle")) : listenerClass, new DataFile((streamNameClass == null ? (streamNameClass = loadClass2("email40.app.storage.DataFile")) : streamNameClass).getName()));
		// initialize must run before getIndexStore and getSyncState below, which read the stores
		// it prepares.
		SyncManager.getInstance().initialize();
		FolderManager folderManager = SyncManager.getInstance().getIndexStore();
		AttachmentCache attachmentCache = SyncManager.getInstance().getSyncState();
		ClientConfig config = (ClientConfig) MailStore.getInstance().getOwner();
		defaultConfig.setEnabled(ClientConfig.debugEnabled);
		// With debugging off, the mail store is marked as not loaded, and a 440 event then skips
		// suspending the pollers.
		if (!ClientConfig.debugEnabled) {
			mailStore.loaded = false;
		}
		// The folder store and the attachment cache receive the same four limits from the client
		// config, in the same order.
		folderManager.setSortOptions(config.maxMessages, config.maxAttachments, config.maxRecipients, config.maxRecents);
		attachmentCache.setConfig(config.maxMessages, config.maxAttachments, config.maxRecipients, config.maxRecents);
		HttpProtocol httpProtocol = new HttpProtocol();
		// The id returned for the HTTP protocol ties the TaskRunner registered below to that
		// protocol.
		short protocolId = MailUtil.register(httpProtocol);
		TaskRunner envelopeStore = new TaskRunner(protocolId);
		ServiceRegistry.register(screenClass == null ? (screenClass = loadClass2("email40.app.html.TaskRunner")) : screenClass, envelopeStore);
		AddressBookLogic.getInstance();
		email40.app.service.CommunicationManager startupWorker = new email40.app.service.CommunicationManager();
		startupWorker.start();
		// Inactive accounts are removed before navigation is set up, so the fetch loop below and
		// the first screen see only the remaining accounts.
		SyncManager.getInstance().getStore().removeInactiveAccounts();
		NavigationController.getInstance().initialize(false, new MessageFactory());
		// A failing onStart is ignored, so that startup goes on.
		try {
			BaseHandler.getInstance().onStart();
		} catch(Exception ex) {
		}
		SyncManager.getInstance().refreshNetworkState();
		// The device account check needs a ready listener. Otherwise checkAccountChange runs
		// later, when a 467 arrives.
		if (MailStore.getInstance().getListener().isReady()) {
			checkAccountChange();
		}
		EmailLogic.getInstance();
		EmailLogic.setHandlers(MailFetchHandler.getInstance(), JobManager.getInstance(), null);
		BaseHandler.getInstance().setIndex(NavigationController.getInstance().getListenerId("EMAIL_LOGIC_ID"));
		// Stores the paths and MIME types of four icons in the config. Each code matches a case in
		// saveAppValue's switch.
		saveAppValue(1114112);
		saveAppValue(1128960);
		saveAppValue(1126672);
		saveAppValue(1126928);
		AccountManager accountManager = SyncManager.getInstance().getStore();
		int accountCount = accountManager.getAccountCount();
		// A fetch is scheduled for every account slot that holds an account. Null slots are
		// skipped.
		for(int i = 0; i < accountCount; i++) {
			AccountInfo accountInfo = null;
			if ((accountInfo = accountManager.getAccount(i)) != null) {
				EmailLogic.getInstance();
				EmailLogic.scheduleFetch(accountInfo);
			}
		}
		AttachmentCache.currentSize();
		// The handler exists only if a 467 has already run, so a first start leaves the pending
		// work to dispatch.
		if (controller != null && MailStore.getInstance().getListener().isReady()) {
			processPendingEvents();
		}
		startListening();
		started = true;
		// State 1 is below 2, so a 456 handled from now on keeps reposting itself until
		// getItemCount raises the state.
		state = 1;
		return getState();
	}
	
	/**
	 * Process pending events.
	 */
	private void processPendingEvents() {
		MailStore mailStore = MailStore.getInstance();
		controller.handlePendingLaunch();
		AppUtils.parseDeepLink();
		// 4: a pending launch event, 3: a launch cookie was handled, 0: normal start
		int actionType = pendingEvent != null ? 4 : (controller.handleLaunchCookie2() ? 3 : 0);
		// A normal start with CDS shows settings screen 1025. The mode is 4 when accounts exist, 3
		// when only providers exist and 5 when there are neither. For example, with no accounts
		// and two providers, the mode is 3.
		if (actionType == 0) {
			ClientConfig clientConfig = (ClientConfig) mailStore.getOwner();
			if (!clientConfig.isBypassCds()) {
				SettingsState settingsState = new SettingsState();
				settingsState.screenId = 1025;
				settingsState.mode = SyncManager.getInstance().getStore().getAccountCount() > 0 ? 4 : (mailStore.itemCount() > 0 ? 3 : 5);
				settingsState.profileEvent = 1;
				NavigationController.getInstance().navigateWithParams(20, settingsState);
			} else {
				int accountCount = SyncManager.getInstance().getStore().getAccountCount();
				if (accountCount > 0) {
					ExtendedProfile extendedProfile = new ExtendedProfile();
					if (AppUtils.isComposeAction() || AppUtils.isShareAction()) {
						NavigationController.getInstance().navigateWithParams(27, extendedProfile);
					} else {
						NavigationController.getInstance().navigateWithParams(2, extendedProfile);
					}
				} else {
					ProfileData profileData = new ProfileData();
					NavigationController.getInstance().navigateWithParams(1, profileData);
				}
				// In debug mode, a closed BaseHandler gets a 409 event posted to all listeners
				// (-1).
				if (ClientConfig.debugEnabled) {
					if (BaseHandler.getInstance().isClosed()) {
						Envelope dateTaskEnvelope = Envelope.ofValueWithMode(-1, 409, 0, null);
						NavigationController.getInstance().postEvent(dateTaskEnvelope);
					}
				}
			}
		} else if (actionType == 3) {
			// A launch cookie was handled, so only the session services are set up.
			showScreen();
		} else {
			if (pendingEvent != null) {
				if (pendingEvent.type == 459) {
					// Inter-app sign-in. Ready providers whose serviceProviderCode matches collect their
					// accountKey in names. Sync-enabled accounts whose user id matches and whose
					// providerId is in names go into cached. The first cached account wins.
					if (pendingEvent.payload instanceof Hashtable) {
						Hashtable hashtable = (Hashtable) pendingEvent.payload;
						String sessionId = (String) hashtable.get("interapp-userid");
						String password = (String) hashtable.get("interapp-password");
						String providerId = (String) hashtable.get("interapp-provider-id");
						// The user id used for matching is the "interapp-userid" value.
						String userId = sessionId;
						ClientConfig config = (ClientConfig) MailStore.getInstance().getOwner();
						AccountManager store = SyncManager.getInstance().getStore();
						SyncManager sync = SyncManager.getInstance();
						MailStore mailStore2 = MailStore.getInstance();
						// A missing or empty password is replaced with "", so the password fields
						// set below are never null.
						if (!StringUtils.isNotEmpty(password)) {
							password = "";
						}
						Vector cached = new Vector();
						Vector names = new Vector();
						// Providers are checked in date order, so the entries in names keep that
						// order, and dispatch below uses the first of them.
						Vector items = mailStore2.getItemsSortedByDate();
						int size = items.size();
						for(int i = 0; i < size; i++) {
							AccountDescriptor descriptor = null;
							if (((descriptor = (AccountDescriptor) items.elementAt(i)) != null) && descriptor.ready) {
								if (descriptor.serviceProviderCode != null && providerId.compareTo(descriptor.serviceProviderCode) == 0) {
									names.addElement(descriptor.accountKey);
								}
							}
						}
						if (names.size() > 0) {
							int accountCount2 = store.getAccountCount();
							for(int i = 0; i < accountCount2; i++) {
								AccountInfo accountInfo = store.getAccount(i);
								if (accountInfo != null && accountInfo.syncEnabled) {
									String userId2 = accountInfo.userId;
									AccountDescriptor desc2 = (AccountDescriptor) mailStore2.findItemById(accountInfo.providerId);
									// When the provider has a domain and the account has an email
									// address, the full address is matched instead of the stored
									// user id.
									if (desc2 != null && StringUtils.isNotEmpty(desc2.domain) && StringUtils.isNotEmpty(accountInfo.emailAddr)) {
										userId2 = accountInfo.emailAddr;
									}
									boolean found = false;
									if (userId2 != null && userId2.compareTo(userId) == 0) {
										found = true;
									}
									if (found) {
										String accountKey = accountInfo.providerId;
										for(int k = 0; k < names.size(); k++) {
											if (found && accountKey != null && accountKey.compareTo((String) names.elementAt(k)) == 0) {
												cached.addElement(new Integer(i));
											}
										}
									}
								}
							}
						}
						// An existing account matches, so its inbox (screen 2) opens with the
						// account's session id and the given password locked in.
						if (cached.size() > 0) {
							AccountInfo accountInfo = store.getAccount(((Integer) cached.elementAt(0)).intValue());
							ExtendedProfile extendedProfile = new ExtendedProfile();
							extendedProfile.name = accountInfo.sessionId;
							extendedProfile.originalLabel = password;
							extendedProfile.locked2 = true;
							NavigationController.getInstance().navigateWithParams(2, extendedProfile);
						} else if (names.size() > 0) {
							// The provider is known but no account matches. At the account limit,
							// screen 2 shows string 305 with the limit. Otherwise the address is
							// split and stored as the target for dispatchToEntry.
							if (store.getAccountCount() >= config.maxAccounts) {
								ExtendedProfile extendedProfile = new ExtendedProfile();
								extendedProfile.isDefault = true;
								extendedProfile.displayLabel = LocalizedStrings.getStringWithArgs((short) 305, new String[] { String.valueOf(config.maxAccounts) });
								NavigationController.getInstance().navigateWithParams(2, extendedProfile);
							} else {
								AccountDescriptor descriptor = (AccountDescriptor) mailStore2.findItemById((String) names.elementAt(0));
								// The theme flag and the server name are set from the chosen
								// provider before the sign-in starts.
								ThemeResources.getInstance().setFlag(descriptor.version, false);
								sync.setServerName(descriptor.accountKey);
								String[] userParts = EmailUtils.splitAddress(userId);
								this.targetAddress = userParts[0];
								this.targetPath = userParts[1];
								this.targetData = password;
								this.targetKind = descriptor.version;
								dispatchToEntry();
							}
						} else {
							ClientConfig config2 = (ClientConfig) mailStore2.getOwner();
							if (!config2.isBypassCds()) {
								showFirstTerms();
							} else {
								onChanged();
							}
						}
					}
				} else if (pendingEvent.type == 460) {
					// The payload is two strings, an identifier and a URL path, in that order.
					String[] values = (String[]) pendingEvent.payload;
					navigateToUrl(values[0], values[1]);
				} else if (pendingEvent.type == 461) {
					// The debug log is written: the client goes back behind the app that asked for it.
					LCDUIUtils.setCurrent(activeController.display, null, null);
				}
				// Cleared after any of the three types is handled.
				pendingEvent = null;
			}
		}
		LogHandler log = new LogHandler(false);
		if (log.isEnabled()) {
			log.flush();
		}
		EmailLogic.getInstance();
		// setProgress(40) takes effect only if the progress is still below 40.
		started = true;
		setProgress(40);
		try {
			// 604800000 ms is seven days. A negative difference, from a clock set back, also
			// counts as too old.
			long ms = System.currentTimeMillis() - MailStore.lastSaveTime;
			if (ms > 604800000L || ms < 0L) {
				// The background run starts only when the store mode is not 1, and it is given the
				// store's account name.
				if (MailStore.getInstance().mode != 1) {
					String storeName = MailStore.getInstance().accountName;
					MailStore.getInstance().runInBackground(storeName);
				}
			}
		} catch(Exception ex) {
			// On any failure, the save time is set to now, so the check passes on the next run.
			MailStore.lastSaveTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Release resources.
	 */
	private void releaseResources() {
		// After controller is cleared here, addField, setText, setLabel and
		// setResultCode do nothing until 467 creates a new handler.
		if (controller != null) {
			controller.complete("");
		}
		controller = null;
		Handler queue = (Handler) ServiceRegistry.getService(cleanupClass == null ? (cleanupClass = loadClass2("email40.app.account4.Handler")) : cleanupClass);
		if (queue != null) {
			queue.disconnect();
			ServiceRegistry.unregister(cleanupClass == null ? (cleanupClass = loadClass2("email40.app.account4.Handler")) : cleanupClass);
		}
		CameraCapture picker = (CameraCapture) ServiceRegistry.getService(timerCleanupClass == null ? (timerCleanupClass = loadClass2("email40.app.camera.CameraCapture")) : timerCleanupClass);
		if (picker != null) {
			picker.hide();
			ServiceRegistry.unregister(timerCleanupClass == null ? (timerCleanupClass = loadClass2("email40.app.camera.CameraCapture")) : timerCleanupClass);
		}
		ResultHandler verifier = (ResultHandler) ServiceRegistry.getService(listenerCleanupClass == null ? (listenerCleanupClass = loadClass2("email40.app.callback.ResultHandler")) : listenerCleanupClass);
		if (verifier != null) {
			verifier.reset();
			ServiceRegistry.unregister(listenerCleanupClass == null ? (listenerCleanupClass = loadClass2("email40.app.callback.ResultHandler")) : listenerCleanupClass);
		}
		// Clearing sessionOpen lets the next showScreen register its services again.
		started = false;
		sessionOpen = false;
	}

	/**
	 * Sets the progress.
	 * 
	 * @param progress the new value
	 */
	public final void setProgress(int progress) {
		if (progress < 0 || progress > 100) {
			return;
		}
		if (this.progress >= progress) {
			return;
		}
		this.progress = progress;
	}
	
	/**
	 * Show main screen.
	 * 
	 * @param value the value
	 */
	public final void showMainScreen(boolean value) {
		if (midlet == null) {
			return;
		}
		try {
			display.setCurrent(new ProgressCanvas(this, value));
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Opens a session's services once. The FileRequestQueue is registered under the Handler key,
	 * where releaseResources later disconnects it. The camera is registered only when visible. Any
	 * error while registering the callback services is ignored.
	 */
	public final void showScreen() {
		if (sessionOpen) {
			return;
		}
		sessionOpen = true;
		ServiceRegistry.register(cleanupClass == null ? (cleanupClass = loadClass2("email40.app.account4.Handler")) : cleanupClass, new FileRequestQueue());
		CameraCapture camera = new CameraCapture();
		if (camera.isVisible()) {
			ServiceRegistry.register(timerCleanupClass == null ? (timerCleanupClass = loadClass2("email40.app.camera.CameraCapture")) : timerCleanupClass, camera);
		}
		try {
			ServiceRegistry.register(eventClass == null ? (eventClass = loadClass2("email40.app.callback.CredentialVerifier")) : eventClass, AccountStore.getInstance());
			ServiceRegistry.register(listenerCleanupClass == null ? (listenerCleanupClass = loadClass2("email40.app.callback.ResultHandler")) : listenerCleanupClass, new ContactSyncWorker());
		} catch (Throwable ex) {
		}
		// The mail store is reset after the session services are in place.
		MailStore.getInstance().reset();
	}
	
	/**
	 * Save app value.
	 * 
	 * @param value the value
	 */
	private static void saveAppValue(int value) {
		ClientConfig config = (ClientConfig) MailStore.getInstance().getOwner();
		String basePath = MailStore.getInstance().getListener().getStorePath();
		String rawPath = IconCache.getIconPath(value);
		String fileName = AppUtil.fileNameOf(rawPath, false);
		String fullPath = new StringBuffer().append(basePath).append(fileName).toString();
		if (((PhoneInfo) MailStore.getInstance().getListener()).matches(rawPath, fullPath)) {
			switch(value) {
				case 1126672:
					config.urlA = fullPath;
					config.urlAType = AppUtil.mimeTypeOf(fullPath);
					break;
				case 1128960:
					config.urlC = fullPath;
					config.urlCType = AppUtil.mimeTypeOf(fullPath);
					break;
				case 1126928:
					config.urlD = fullPath;
					config.urlDType = AppUtil.mimeTypeOf(fullPath);
					break;
				case 1114112:
					config.iconPath = fullPath;
					config.iconMimeType = AppUtil.mimeTypeOf(fullPath);
					break;
			}
		}
	}
	
	/**
	 * Save state.
	 */
	public final void saveState() {
		MailStore mailStore = MailStore.getInstance();
		Vector items = mailStore.getItemsSortedByDate();
		String basePath = mailStore.getListener().getStorePath();
		int size = items.size();
		for(int i = 0; i < size; i++) {
			AccountDescriptor descriptor = (AccountDescriptor) items.elementAt(i);
			// The icon code depends on the provider's version, so providers of the same version
			// share one icon.
			int code = IconCache.makeIconCode(1050112, descriptor.version);
			String rawPath = IconCache.getIconPath(code);
			String ext = AppUtil.extensionOf(rawPath, true);
			String providerName = descriptor.baseKey;
			if (!StringUtils.isNotEmpty(descriptor.baseKey)) {
				providerName = "generic";
			}
			String fullPath = new StringBuffer().append(basePath).append(providerName).append(ext).toString();
			if (((PhoneInfo) MailStore.getInstance().getListener()).matches(rawPath, fullPath)) {
				descriptor.providerIconPath = fullPath;
				descriptor.providerIconMimeType = AppUtil.mimeTypeOf(fullPath);
			}
		}
	}
	
	/**
	 * Raising the state to 2 lets a waiting 456 call setMode, which then posts a 467 that builds
	 * the UI.
	 */
	public final int getItemCount() {
		state = 2;
		return getState();
	}

	public final int getSelectedIndex() {
		// Not runnable from here on, so a launch request waiting for the client to leave the
		// foreground ends and frees the local service before the service is stopped below.
		state = 5;
		stopListening();
		// The shutdown runs only once. The store is saved before the services that use it are
		// stopped.
		if (!destroyed) {
			MailStore mailStore = MailStore.getInstance();
			mailStore.save();
			// A session released already when the client went to the background (started cleared)
			// is not released again: its handler is done.
			if (started) {
				releaseResources();
			}
			// Shutdown order: communication first, then the BaseHandler stop (failures ignored),
			// then navigation, notifications and sync.
			CommunicationManager.getInstance().shutdown();
			try {
				BaseHandler.getInstance().onStop();
			} catch (Exception ex) {
			}
			NavigationController.getInstance().dispose();
			ServiceRegistry.getService(sessionClass == null ? (sessionClass = loadClass2("email40.app.notify.NmsEmailHandler")) : sessionClass);
			((NmsEmailHandler) pendingData).stop();
			SyncManager.getInstance().shutdown();
			destroyed = true;
		}
		state = 5;
		return getState();
	}
	
	/**
	 * Adds the field.
	 * 
	 * @param label the label
	 * @param text the text
	 * @param fieldType the field type
	 * @param actionType the action type
	 */
	public final void addField(String label, String text, short fieldType, short actionType) {
		if (controller == null) {
			return;
		}
		if (fieldType == 1) {
			switch(actionType) {
				case 3:
					controller.launcher.addTextField(label, text);
					break;
				case 4:
					controller.launcher.addNumberField(label, text);
					break;
				case 5:
					controller.launcher.addPasswordField(label, text);
					break;
				case 6:
					controller.launcher.addDateField(label, text);
					break;
				default:
					break;
			}
		} else if (fieldType == 2) {
			switch(actionType) {
				case 1:
					controller.launcher.selectRow(label);
					break;
				case 2:
					controller.launcher.moveRow(label);
					break;
				case 3:
					controller.launcher.removeItem(label);
					break;
				case 7:
					controller.launcher.clearRow(label);
					break;
				case 8:
					controller.launcher.setRowVisible(label, true);
					break;
				case 9:
					controller.launcher.setRowVisible(label, false);
					break;
				default:
					break;
			}
		} else if (fieldType == 3) {
			controller.launcher.showLabel(label);
		} else if (fieldType == 4) {
			controller.launcher.resetLayout();
		} else if (fieldType == 5) {
			if (actionType == 10) {
				controller.launcher.submitForm();
			} else {
				controller.launcher.refreshView();			
			}
		}
	}
	
	/**
	 * Sets the result code.
	 * 
	 * @param resultCode the new result code
	 */
	public final void selectItem(short resultCode) {
		if (controller == null) {
			return;
		}
		controller.setResultCode(resultCode);
	}
	
	/**
	 * Sets the text.
	 * 
	 * @param labelKey the label key
	 * @param status the status
	 */
	public final void setText(String labelKey, String status) {
		if (controller == null) {
			return;
		}
		if (StringUtils.isNotEmpty(labelKey)) {
			controller.accountName = labelKey;
		}
		if (StringUtils.isNotEmpty(status)) {
			controller.status = status;
		}
	}
	
	/**
	 * Sets the label.
	 * 
	 * @param actionCode the action code
	 * @param labelValue the label value
	 */
	public final void setLabel(int actionCode, String labelValue) {
		if (controller == null) {
			return;
		}
		if (!StringUtils.isNotEmpty(labelValue)) {
			return;
		}
		FolderManager store = SyncManager.getInstance().getIndexStore();
		if (actionCode == 3) {
			short sideType = store.findFolderSide(labelValue);
			if (sideType != -1) {
				AccountManager accountManager = SyncManager.getInstance().getStore();
				AccountInfo accountInfo = accountManager.findAccountByName(labelValue);
				if (accountInfo == null) {
					return;
				}
				Envelope dataEnvelope = Envelope.ofValueWithMode(-1, 405, -1, labelValue);
				NavigationController.getInstance().postEvent(dataEnvelope);
			}
		}
	}
	
	/**
	 * Refresh.
	 */
	public final void refresh() {
		Account listener = MailStore.getInstance().getListener();
		listener.refreshSession();
	}
	
	/**
	 * Check url.
	 * 
	 * @param url the url
	 * 
	 * @return true, if successful
	 */
	public final boolean checkUrl(String url) {
		boolean result = true;
		try {
			if (StringUtils.isNotEmpty(url)) {
				LCDUIUtils.setCurrent(activeController.display, DisplayManager.getInstance().getCanvas(), url);
			} else {
				LCDUIUtils.setCurrentNoWaitForForeground(activeController.display, DisplayManager.getInstance().getCanvas());
			}
		} catch (ForegroundUnavailableException fuex) {
			result = false;
			// The pending request is reposted with its count raised by one after 500 ms, and only
			// while the count is below 20. For example, count 19 is reposted as 20, and a count of
			// 20 is dropped, so there are at most 20 retries.
			if (pendingEvent != null && pendingEvent.count < 20) {
				try {
					Thread.sleep(500);
				} catch (Exception ex) {
				}
				Envelope envelope = Envelope.ofValueWithMode(interfaceId, pendingEvent.type, pendingEvent.count + 1, pendingEvent.payload);
				NavigationController.getInstance().postEvent(envelope);
			}
		} catch(Exception ex) {
		}
		return result;
	}
	
	/**
	 * Moves the client to the background. It stops the pollers, releases the session and the
	 * display, restarts the active pollers, and posts a 468 to itself to finish saving and
	 * freeing.
	 */
	public final void hideScreen() {
		AppUtils.resetDeepLink();
		MailPoller.getInstance().shutdown();
		registerController();
		MailStore mailStore = MailStore.getInstance();
		// On a multi-SIM device, a fetch waiting on a screen is scheduled here once. It is then
		// cleared and session 7 is closed.
		if (mailStore.getListener().hasMultipleSims() && BaseScreen.pendingFetch) {
			EmailLogic.getInstance();
			EmailLogic.scheduleFetch(BaseScreen.pendingAccount);
			BaseScreen.pendingFetch = false;
			BaseScreen.pendingAccount = null;
			CommunicationManager.getInstance().closeSession(7);
		}
		try {
			// Setting state 7 comes first. An exception in these steps is ignored, so the pollers
			// still restart and the 468 is still posted.
			state = 7;
			DisplayManager.getInstance().getCanvas().serviceRepaints();
			AccountStore.getInstance().clearEntries((short) 15);
			releaseResources();
			NavigationController.getInstance().reset();
			DisplayManager.getInstance().dispose();
		} catch(Exception ex) {	        
		}
		MailPoller.getInstance();
		MailPoller.startActivePollers();
		Envelope dataEnvelope = Envelope.ofValueWithMode(interfaceId, 468, 0, new Integer(0));
		NavigationController.getInstance().postEvent(dataEnvelope);
	}
	
	/**
	 * Swap identities.
	 * 
	 * @param enable the enable
	 */
	private static void swapIdentities(boolean enable) {
		FolderManager folderManager = SyncManager.getInstance().getIndexStore();
		AttachmentCache attachmentCache = SyncManager.getInstance().getSyncState();
		String fileName0 = folderManager.getFolderName((short)0);
		String fileName1 = folderManager.getFolderName((short)1);
		if (StringUtils.isNotEmpty(fileName1)) {
			if (StringUtils.isNotEmpty(fileName0)) {
				if (fileName1.equals(fileName0)) {
					folderManager.closeFolder((short)1, false);
					attachmentCache.closeFile((short)1, false);
				} else {
					folderManager.closeFolder((short)0, false);
					attachmentCache.closeFile((short)0, false);
					folderManager.closeFolder((short)1, false);
					attachmentCache.closeFile((short)1, false);
				}
			} else {
				folderManager.closeFolder((short)1, false);
				attachmentCache.closeFile((short)1, false);
				folderManager.closeFolder((short)0, true);
				attachmentCache.closeFile((short)0, true);
			}
		} else {
			folderManager.closeFolder((short)0, false);
			attachmentCache.closeFile((short)0, false);
			folderManager.closeFolder((short)1, true);
			attachmentCache.closeFile((short)1, true);
		}
		FolderManager.enabled = enable;
	}
	
	/**
	 * Check account change.
	 */
	private void checkAccountChange() {
		if (MailStore.getInstance().getListener().hasMultipleSims()) {
			MailStore.getInstance().getListener().updateSimInfo();
		}
		Object sdkRef = null;
		MailStore mailStore = MailStore.getInstance();
		String activeDevice = mailStore.folderId;
		String prevDevice = MailStore.getInstance().getListener().getUserName();
		ClientConfig config = (ClientConfig) MailStore.getInstance().getOwner();
		if (!StringUtils.isBlank(config.defaultServiceId)) {
			prevDevice = config.defaultServiceId;
		}
		if (MailStore.getInstance().getListener().isReady() || !MailStore.getInstance().getListener().hasMultipleSims()) {
			// A missing active device is stored as "unassigned", so the comparison below always
			// has a value.
			if (activeDevice == null) {
				activeDevice = "unassigned";
				mailStore.folderId = "unassigned";
			}
			if (!((sdkRef = ServiceRegistry.getService(appPropsClass == null ? (appPropsClass = loadClass2("email40.app.contacts.AppPropertyProvider")) : appPropsClass)) instanceof AppPropertyProvider) || !StringUtils.isTrue(((AppPropertyProvider) sdkRef).getAppProperty("byPassCds"))) {
				if (!activeDevice.equals(prevDevice)) {
					// The deferred event is 414 when the previous device was "unassigned". It is
					// 412 when CDS is in use and an IMSI is saved. It is 413 when CDS is bypassed
					// and the previous device differs from the saved IMSI.
					if (prevDevice.equals("unassigned")) {
						deferredEvent = Envelope.ofValueWithMode(-1, 414, 0, null);
					} else {
						// The store now takes the current device before the event is chosen.
						mailStore.folderId = prevDevice;
						if (!config.isBypassCds()) {
							if (StringUtils.isNotEmpty(config.imsi)) {
								deferredEvent = Envelope.ofValueWithMode(-1, 412, 0, null);
								setupCdsConfig();
							}
						} else if (!prevDevice.equals(config.imsi)) {
							deferredEvent = Envelope.ofValueWithMode(-1, 413, 0, null);
							setupCdsConfig();
						}
					}
				}
			}
		}
		sdkRef = null;
		// When no ResourceLoader is registered yet, CDS is set up here. Once setupCdsConfig has
		// registered it, later calls skip this step.
		if ((sdkRef = ServiceRegistry.getService(cdsClass == null ? (cdsClass = loadClass2("email40.app.resource2.ResourceLoader")) : cdsClass)) == null) {
			setupCdsConfig();
		}
	}
	
	/**
	 * Shows the progress screen and makes sure the listener is registered. Before state 2 it posts
	 * a 456 that carries the mode as its count and a retry count of 0. From state 2 on, it posts a
	 * 467 that starts the UI.
	 */
	public final void setMode(int mode) {
		showMainScreen(false);
		Envelope dataEnvelope = null;
		registerController();
		if (state < 2) {
			dataEnvelope = Envelope.ofValueWithMode(interfaceId, 456, mode, new Integer(0));
			NavigationController.getInstance().postEvent(dataEnvelope);
		} else {
			dataEnvelope = Envelope.ofValueWithMode(interfaceId, 467, 0, new Integer(0));
			NavigationController.getInstance().postEvent(dataEnvelope);
		}
	}
	
	/**
	 * Resizes the display only when one has been created.
	 */
	public final void setSize(int width, int height) {
		if (DisplayManager.isCreated()) {
			DisplayManager.getInstance().setSize(width, height);
		}
	}
	
	/**
	 * Passes the focus change on only when a display exists and the account listener is ready.
	 */
	public final void setVisible(boolean enabled) {
		Account account = MailStore.getInstance().getListener();
		if (DisplayManager.isCreated()) {
			if (account != null && account.isReady()) {
				DisplayManager.getInstance().setFocusState(enabled);
			}
		}
	}
	
	/**
	 * The data must be a Widget, or the cast throws ClassCastException.
	 */
	public final void setData(Object data) {
		DisplayManager.getInstance().show((Widget) data);
	}
	
	/**
	 * Posts event 5 to all listeners on activation, but only after startup and before shutdown.
	 */
	public final void onActivate() {
		NavigationController navigationController;
		if (!destroyed && started) {
			if ((navigationController = NavigationController.getInstance()) != null) {
				navigationController.postEvent(Envelope.ofValueWithMode(-1, 5, 0, null));
			}
		}
	}

	/**
	 * Setup cds config.
	 */
	private void setupCdsConfig() {
		String userAgent = new StringBuffer().append("ozmail:").append(MailStore.getInstance().getVersionString()).toString();
		Account account = MailStore.getInstance().getListener();
		String networkId = "networkid";
		String homeNetworkId = "networkid";
		String mnc = "operatorid";
		String mcc = "countryid";
		StringUtils.checkNotEmpty(account.getHomeNetworkId(), networkId);
		StringUtils.checkNotEmpty(account.getNetworkId(), homeNetworkId);
		StringUtils.checkNotEmpty(account.getMnc(), mnc);
		StringUtils.checkNotEmpty(account.getMcc(), mcc);
		String deviceId = "emulator";
		String[] slotIds = account.getSlotNames();
		if (slotIds.length > 1) {
			deviceId = slotIds[1];
		} else {
			String platformName = null;
			AppPropertyProvider appPropsSdkRef = (AppPropertyProvider) ServiceRegistry.getService(appPropsClass == null ? (appPropsClass = loadClass2("email40.app.contacts.AppPropertyProvider")) : appPropsClass);
			if (!StringUtils.isEmpty(platformName = appPropsSdkRef.getAppProperty("DevicePlatform"))) {
				deviceId = platformName;
			}
		}
		String storePath = account.getStorePath();
		ClientConfig clientConfig = (ClientConfig) MailStore.getInstance().getOwner();
		String url = clientConfig.getUrl(null, 1);
		if (url.length() > 0) {
			url.indexOf("://");
		}
		AppPropertyProvider appPropsSdkRef = (AppPropertyProvider) ServiceRegistry.getService(appPropsClass == null ? (appPropsClass = loadClass2("email40.app.contacts.AppPropertyProvider")) : appPropsClass);
		String clientId = appPropsSdkRef.getAppProperty("CdsClientId");
		StringUtils.isEmpty(clientId);
		String homeNetwork = appPropsSdkRef.getAppProperty("CdsHomeNetworkId");
		StringUtils.isEmpty(homeNetwork);
		String cdsUrl = null;
		if (!StringUtils.isEmpty(cdsUrl = appPropsSdkRef.getAppProperty("CdsUrl"))) {
			"NONE".equals(cdsUrl);
		}
		String minFrequencyStr;
		if (!StringUtils.isEmpty(minFrequencyStr = appPropsSdkRef.getAppProperty("CdsMinCheckFrequency"))) {
			try {
				Long.parseLong(minFrequencyStr);
			} catch(NumberFormatException nfex) {
			}
		}
		String maxFrequencyStr;
		if (!StringUtils.isEmpty(maxFrequencyStr = appPropsSdkRef.getAppProperty("CdsMaxCheckFrequency"))) {
			try {
				Long.parseLong(maxFrequencyStr);
			} catch (NumberFormatException nfex) {
			}
		}
		String failurePeriodStr;
		if (!StringUtils.isEmpty(failurePeriodStr = appPropsSdkRef.getAppProperty("CdsFailureValidityPeriod"))) {
			try {
				Long.parseLong(failurePeriodStr);
			} catch (NumberFormatException nfex) {
			}
		}
		String contentPeriodStr;
		if (!StringUtils.isEmpty(contentPeriodStr = appPropsSdkRef.getAppProperty("CdsContentValidityPeriod"))) {
			try {
				Long.parseLong(contentPeriodStr);
			} catch (NumberFormatException nfex) {
			}
		}
		ProfileStore bundleIndex = new ProfileStore(storePath, false);
		ResourceLoader bundle = new ResourceLoader(bundleIndex);
		// After this registration, the check at the end of checkAccountChange no longer calls this
		// method.
		ServiceRegistry.register(securityClass == null ? (securityClass = loadClass2("email40.app.resource2.ResourceLoader")) : securityClass, bundle);
		ServiceRegistry.register(cdsClass == null ? (cdsClass = loadClass2("email40.app.resource2.ResourceLoader")) : cdsClass, bundle);
		short codecId = MailUtil.register(new CcsDataCodec());
		try {
			String userId = account.getUserName();
			ClientConfig config = (ClientConfig) MailStore.getInstance().getOwner();
			if (config != null && StringUtils.isNotEmpty(config.defaultServiceId)) {
				userId = config.defaultServiceId;
			}
			// If the lookup throws ImsiException, no ProviderLookup is registered, and the rest of
			// the setup stays in place.
			ProviderLookup networkSelector = new ProviderLookup(userId, codecId);
			ServiceRegistry.register(networkClass == null ? (networkClass = loadClass2("email40.app.html.ProviderLookup")) : networkClass, networkSelector);
		} catch (ImsiException ex) {
		}
	}
	
	/**
	 * Opens the provider's URL after first going to screen 1.
	 */
	public final void showMessage(String url) {
		setStatus(url, true);
	}
	
	/**
	 * Opens the URL template of the provider with this id, after going to screen 1 when flag is
	 * set. For version 9, placeholders %1 to %3 are filled from the three URL parts, and a part
	 * with %mcc% or %mnc% gets the network code or is left empty. For example, a part "c=%mcc%"
	 * with mcc 244 becomes "c=244".
	 */
	public final void setStatus(String labelKey, boolean flag) {
		if (flag) {
			ProfileData profileData = new ProfileData();
			NavigationController.getInstance().navigateWithParams(1, profileData);
		}
		AccountDescriptor descriptor = null;
		if ((descriptor = (AccountDescriptor) MailStore.getInstance().findItemById(labelKey)) != null) {
			String url = MailUtil.decodeEntities2(descriptor.template);
			if (descriptor.version == 9) {
				String[] replacements = new String[] { descriptor.urlPartA, descriptor.urlPartB, descriptor.urlPartC };
				String[] fragments = new String[3];
				for(int i = 0; i < 3; i++) {
					if (url.indexOf(new StringBuffer().append("%").append(i + 1).toString()) > -1) {
						// %jsr211% is replaced with "false" only while the inherited enabled flag
						// is off. Otherwise the fragment stays empty.
						if (replacements[i].indexOf("%jsr211%") > -1) {
							fragments[i] = "";
							if (!super.enabled) {
								fragments[i] = StringUtils.replace(replacements[i], "%jsr211%", "false");
							}
						} else if (replacements[i].indexOf("%mcc%") > -1) {
							fragments[i] = "";
							Account account = null;
							String mcc = null;
							if ((account = MailStore.getInstance().getListener()) != null && StringUtils.isNotEmpty(mcc = account.getMcc())) {
								fragments[i] = StringUtils.replace(replacements[i], "%mcc%", mcc);
							}
						} else if (replacements[i].indexOf("%mnc%") > -1) {
							fragments[i] = "";
							Account account = null;
							String mnc = null;
							if ((account = MailStore.getInstance().getListener()) != null && StringUtils.isNotEmpty(mnc = account.getMnc())) {
								fragments[i] = StringUtils.replace(replacements[i], "%mnc%", mnc);
							}
						}
					}
				}
				url = StringUtils.fillPlaceholders(url, fragments);
			}
			openUrl(url);
		}
	}
	
	/**
	 * Navigate to url.
	 * 
	 * @param identifier the identifier
	 * @param urlPath the url path
	 * 
	 * @return the boolean
	 */
	public final boolean navigateToUrl(String identifier, String urlPath) {
		try {
			platformRequest("appcommand://nativebrowser:close");
		} catch (ConnectionNotFoundException ex) {
		}
		ClientConfig config = (ClientConfig) MailStore.getInstance().getOwner();
		if (!StringUtils.isNotEmpty(identifier)) {
			return false;
		}
		AccountManager store = SyncManager.getInstance().getStore();
		// At the account limit, screen 2 shows string 305 with the limit instead.
		if (store.getAccountCount() >= config.maxAccounts) {
			ExtendedProfile extendedProfile = new ExtendedProfile();
			extendedProfile.isDefault = true;
			extendedProfile.displayLabel = LocalizedStrings.getStringWithArgs((short) 305, new String[] { String.valueOf(config.maxAccounts) });
			NavigationController.getInstance().navigateWithParams(2, extendedProfile);
			return true;
		}
		// The target is stored before the terms step, because dispatchToEntry reads it later.
		String[] userParts = EmailUtils.splitAddress(identifier);
		this.targetAddress = userParts[0];
		this.targetPath = userParts[1];
		this.targetData = urlPath;
		this.targetKind = 9;
		if (MailStore.getInstance().itemCount() == 0 && !config.isBypassCds()) {
			// No provider list yet (a first start): the terms come first, and once they are accepted
			// and the list is fetched, dispatchToEntry goes on with the target kept here.
			showFirstTerms();
			return true;
		}
		dispatchToEntry();
		return true;
	}

	/**
	 * Shows the terms of a start with no provider list, which go on to fetch the list.
	 */
	private static void showFirstTerms() {
		SettingsState settingsState = new SettingsState();
		settingsState.screenId = 1025;
		settingsState.mode = 5;
		settingsState.profileEvent = 1;
		NavigationController.getInstance().navigateWithParams(20, settingsState);
	}

	/**
	 * Dispatch to entry.
	 */
	public final void dispatchToEntry() {
		MailStore mailStore = MailStore.getInstance();
		Vector items = mailStore.getItemsSortedByDate();
		int size = items.size();
		AccountDescriptor descriptor = null;
		for(int i = 0; i < size; i++) {
			if ((descriptor = (AccountDescriptor) items.elementAt(i)) != null) {
				if (descriptor.version == this.targetKind) {
					break;
				} else {
					descriptor = null;
				}
			}
		}
		if (descriptor == null) {
			ProfileData profileData = new ProfileData();
			NavigationController.getInstance().navigateWithParams(1, profileData);
		} else {
			String userId = this.targetAddress;
			// A provider with a domain gets the full address. For example, target parts "a" and
			// "b" give "a@b".
			if (StringUtils.isNotEmpty(descriptor.domain)) {
				userId = new StringBuffer().append(userId).append("@").append(this.targetPath).toString();
			}
			// When postAction returns true, nothing more happens here and the target fields are
			// kept. Otherwise the sign-in screen opens and the target is cleared.
			boolean closed = AppUtils.postAction(descriptor, 1, userId, this.targetData);
			if (!closed) {
				SigninModel signinModel = new SigninModel();
				signinModel.accountId = descriptor.accountKey;
				signinModel.mode = 1;
				// The sign-in goes on to the inbox, as one from the provider list does
				signinModel.layoutMode = 4;
				signinModel.emailAddress = userId;
				signinModel.password = this.targetData;
				this.targetAddress = null;
				this.targetPath = null;
				this.targetData = null;
				this.targetKind = -1;
				NavigationController.getInstance().navigateWithParams(3, signinModel);
			}
		}
	}
	
    /**
     * Load an image.
     * 
     * @param path
     *            path of the image in the jar file
     * @return loaded image
     */
	private Image loadClass(String path) {
        Image loadImage = null;
        if (StringUtils.isEmpty(path)) 
        	return null;
        email40.app.io.FileInfo file = new Jsr75File(path);
        MailStore mailStore = MailStore.getInstance();
        String resPath = null;
        Hashtable extras = null;
        if ((extras = mailStore.extras) != null) {
	        Object retValue = null;
	        retValue = extras.get(file.getParentPath());
	        if (retValue != null) {
	        	if (retValue instanceof String) {
	        		resPath = (String) retValue;
	        	}
	        }
        }
        InputStream bis = null;
        boolean canRead = false;
        try {
        	bis = this.getClass().getResourceAsStream(resPath);
        	canRead = bis != null;
        } catch (Exception ex) {
        } finally {
        	if (bis != null) {
                try {
                	bis.close();
                } catch (Exception ex) {
                }
        	}
		}
		// resources not bundled in the jar are read from the file system instead
		if (StringUtils.isNotEmpty(resPath) && !canRead && new Jsr75File(resPath).canRead()) {
			DataInputStream is = null;
	        DataFile dataFile = new DataFile(resPath);
	        is = dataFile.openInput();
	        // A size of -1 gives an empty array, so nothing is read and the jar fallback below is
	        // used.
	        int streamSize = (int) dataFile.getSize();
	        byte[] imageData = streamSize > -1 ? new byte[streamSize] : new byte[0];
	        try {
	            if (imageData.length >  0) {
	            	is.readFully(imageData);
	            	loadImage = Image.createImage(imageData, 0, imageData.length);
	            	if (extras != null && loadImage != null) {
	            		extras.put(file.getParentPath(), resPath);
	            	}
	            }
	        } catch (Exception ex) {
	        } finally {
	        	if (is != null) {
                    try {
                    	is.close();
                    } catch (IOException ex) {
                    }
	        	}
	            dataFile.close();
			}
		}
        // The fallback runs whenever the earlier steps gave no image. An IOException leaves the
        // result null.
        try {
        	if (loadImage == null) {
        		loadImage = Image.createImage(path);
        		if (extras != null) {
        			extras.put(file.getParentPath(), path);
        		}
        	}
        } catch (IOException ex) {
        }
        return loadImage;		
	}
	
	/**
	 * Delegates to the inherited invocation handling.
	 */
	public final boolean handleInvocation(Invocation invocation) {
		return super.handleInvocation(invocation);
	}
	
	/**
	 * Register controller.
	 */
	private void registerController() {
		synchronized ("OZI_APPCONTROLLERINTF_ID") {
			if (ServiceRegistry.getService(controllerIntfClass == null ? (controllerIntfClass = loadClass2("email40.app.message.c")) : controllerIntfClass) == null) {
				ControllerInterface controllerInterface = new ControllerInterface();
				ServiceRegistry.register(controllerIntfClass == null ? (controllerIntfClass = loadClass2("email40.app.message.c")) : controllerIntfClass, controllerInterface);
				NavigationController.getInstance().registerListener("OZI_APPCONTROLLERINTF_ID", this);
				interfaceId = NavigationController.getInstance().getListenerId("OZI_APPCONTROLLERINTF_ID");
			}
		}
	}
	
	/**
	 * Dispatch.
	 * 
	 * @param message the message
	 */
	public final void dispatch(Envelope message) {
		if (message == null) {
			return;
		}
		// The payload counts retries. For example, a payload of 0 is reposted as 1. With a limit
		// of 327, at most 326 reposts happen, with 100 ms sleeps in between. Once the state
		// reaches 2, setMode is called with the envelope's count.
		if (message.type == 456) {
			int retryCount = ((Integer) message.payload).intValue();
			int pendingCount = ++retryCount;
			if (pendingCount < maxRetries) {
				if (state < 2) {
					Envelope dataEnvelope = Envelope.ofValueWithMode(interfaceId, 456, 0, new Integer(retryCount));
					NavigationController.getInstance().postEvent(dataEnvelope);
					try {
						Thread.sleep(100);
					} catch(InterruptedException ex) {
					}
				} else if (state == 2) {
					setMode(message.count);
				}
			}
		} else if (message.type == 467) {
			// Builds the UI at state 3: layout, account check, theme, slots, navigation, a new
			// launch handler, then the first screen. Any exception is ignored.
			try {
				state = 3;
				ItemScreen.detectLayout();
				checkAccountChange();
				ItemScreen.resetLayoutFlags();
				DisplayManager.getInstance().reset();
				ThemeResources.getInstance().setFlag(-1, true);
				swapIdentities(false);
				NavigationController.getInstance().initialize(false, new MessageFactory());
				controller = new LaunchCookieHandler();
				controller.start2();
				processPendingEvents();
				String address = null;
				// When the account store has an address, one query is run for it.
				if (StringUtils.isNotEmpty(address = AccountStore.getInstance().getAddress())) {
					Vector addresses = new Vector();
					addresses.addElement(address);
					AccountStore.getInstance().queryEntries((short)4, (short)12, addresses, false, (short)12, (short)4, (short)1, true, false, (short)32767, false);
				}
				if (deferredEvent != null) {
					NavigationController.getInstance().postEvent(deferredEvent);
					deferredEvent = null;
				}
			} catch(Exception ex) {
			}
		} else if (message.type == 468) {
			// The background cleanup that hideScreen posts. It clears the caches, saves and resets
			// the store, closes the slots with true, reloads the strings and drops any deferred
			// event. It then sets state 8 and closes sessions 4 and 6.
			try {
				IconCache.clearCaches();
				if (((ClientConfig) MailStore.getInstance().getOwner()).pendingRefresh) {
					ItemScreen.clearImageCache();
				}
				MailStore.getInstance().save();
				MailStore.getInstance().reset();
				swapIdentities(true);
				LocalizedStrings.reload();
				deferredEvent = null;
				System.gc();
				state = 8;
				BaseScreen.clearState();
				CommunicationManager.getInstance().closeSession(4);
				CommunicationManager.getInstance().closeSession(6);
			} catch(Exception ex) {
			}
		} else if (message.type == 459 || message.type == 460 || message.type == 461) {
			// The request is kept first, because checkUrl reposts it when the foreground is
			// unavailable.
			pendingEvent = message;
			checkUrl(null);
			// Already in the foreground (UI started by 467), so no 467 follows: act on it now.
			if (state == 3) {
				processPendingEvents();
			}
		} else if (message.type == 408) {
			// Marks the connection state as 0 and wakes the communication thread. When the
			// listener is ready, the event is posted again to all listeners.
			SyncManager.getInstance().connectedState = 0;
			CommunicationManager.getInstance().notifyCommThread();
			if (MailStore.getInstance().getListener().isReady()) {
				Envelope dataEnvelope = Envelope.ofValueWithMode(-1, 408, 0, null);
				NavigationController.getInstance().postEvent(dataEnvelope);
			}
		} else if (message.type == 407) {
			// Marks the connection state as 1 and posts the event to all listeners once the
			// listener is ready.
			SyncManager.getInstance().connectedState = 1;
			if (MailStore.getInstance().getListener().isReady()) {
				Envelope dataEnvelope = Envelope.ofValueWithMode(-1, 407, 0, null);
				NavigationController.getInstance().postEvent(dataEnvelope);
			}
		} else if (message.type == 440) {
			// Suspends the controllers and stops the pollers only when the store is marked as
			// loaded.
			if (MailStore.getInstance().loaded) {
				BaseController.suspend();
				MailPoller.getInstance().stopAll();
			}
		} else if (message.type == 441) {
			// Schedules a fetch for every account slot that holds an account.
			int accountCount = SyncManager.getInstance().getStore().getAccountCount();
			for(int i = 0; i < accountCount; i++) {
				AccountInfo accountInfo = null;
				if ((accountInfo = SyncManager.getInstance().getStore().getAccount(i)) != null) {
					EmailLogic.getInstance();
					EmailLogic.scheduleFetch(accountInfo);
				}
			}
		} else if (message.type == 439) {
			// the network is back: the first message waiting in the drafts is sent
			for (int i = 0; i < SyncManager.getInstance().getStore().getAccountCount(); i++) {
				AccountInfo accountInfo = SyncManager.getInstance().getStore().getAccount(i);
				if (accountInfo != null) {
					EmailLogic.getInstance().getPreview(accountInfo.sessionId);
				}
			}
		}
	}
	
	/**
	 * Load class2.
	 * 
	 * @param className the class name
	 * 
	 * @return the class
	 */
	private static Class loadClass2(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException cnfex) {
			NoClassDefFoundError ncdf = new NoClassDefFoundError(cnfex.getMessage());
			throw ncdf;
		}
	}
	
	/**
	 * Loads an image through the given controller.
	 */
	static Image loadImage(AppController appController, String path) {
		return appController.loadClass(path);
	}
	
	/**
	 * Returns the progress of the given controller.
	 */
	static int getProgress(AppController appController) {
		return appController.progress;
	}
	
	/**
	 * Advances the progress of the given controller by two.
	 */
	static int advanceProgress(AppController appController, int step) {
		return appController.progress += 2;
	}
	
}
