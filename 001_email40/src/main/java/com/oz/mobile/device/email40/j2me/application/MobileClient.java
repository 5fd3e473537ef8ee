/*
 * MIDlet entry point. The constructor wires the shared singletons and registries, and startApp
 * launches one worker thread whose run method finishes startup. Construction sets
 * BaseController.midlet and activeController, registers descriptors and protocol config entries,
 * loads the MailStore, and starts the NmsEmailHandler sync service, publishing it in
 * BaseController.pendingData and the ServiceRegistry. run then handles the launch cookie,
 * registers the IMAP, POP3 and SMTP handlers, calls updateSlots on each stored account, resets the
 * settings, attaches an ActiveStandbyClient if it connects, and sets progress to 60. Exit commands
 * and a conditional destroy both go to activeController.onChanged.
 */
package com.oz.mobile.device.email40.j2me.application;

import com.nokia.mid.s40.bg.BGUtils;

import email40.app.account2.AppUtils;
import email40.app.account3.LruTableCache;
import email40.app.account3.MailStore;
import email40.app.config.AccountDescriptor;
import email40.app.config.ClientConfig;
import email40.app.config.ServerEntry;
import email40.app.codec.AppStorage;
import email40.app.codec.ByteCodec;
import email40.app.contacts.AppPropertyProvider;
import email40.app.html.BaseController;
import email40.app.html.ClientCallbacks;
import email40.app.html.ThemeResources;
import email40.app.imap.ImapProtocolHandler;
import email40.app.jobs.Pop3ProtocolHandler;
import email40.app.mail.MailUtil;
import email40.app.notify.ActiveStandbyClient;
import email40.app.notify.NmsEmailHandler;
import email40.app.registry.ServiceRegistry;
import email40.app.callback2.StatusListener;
import email40.app.sim.SimInfo;
import email40.app.smtp.SmtpProtocolHandler;
import email40.app.ui.DisplayManager;
import email40.app.ui.FormItem;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.util.Account;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MobileClient extends MIDlet
    implements AppPropertyProvider, FormListener, Runnable, CommandListener {
	private NmsEmailHandler syncService = null;
	private Thread workerThread;
	private AppController controller;

    /**
     * activeController has to be assigned before its display field is set, so the controller is
     * created first.
     */
    public MobileClient() 
    {
        // Register this MIDlet as the application property provider.
        ServiceRegistry.register(AppPropertyProvider.class, this);
        BaseController.pendingData = null;
        
		BaseController.midlet = this;
		this.controller = new AppController();
		BaseController.activeController = this.controller;
		BaseController.activeController.display = Display.getDisplay(BaseController.midlet);
		
		ByteCodec.getInstance();
		ServiceRegistry.registerDescriptors(new LruTableCache(0));
		final ClientConfig clientConfig = new ClientConfig();
		ServiceRegistry.registerDescriptors(clientConfig);
		ServiceRegistry.registerDescriptors(new AccountDescriptor());
		ServiceRegistry.registerDescriptors(new ServerEntry());

		clientConfig.loadDefaults();
		clientConfig.addEntry("IMAP");
		clientConfig.addEntry("SyncML");
		clientConfig.addEntry("MMT");
		clientConfig.addEntry("POP3");
		clientConfig.addEntry("ActiveSync");
		new AppStorage(clientConfig);

        String accountName;
        // The update property is used as is when present and non-empty. Otherwise a URL is built
        // from Update-Server, MIDlet-Variant-Name and MIDlet-Version.
        if ((accountName = getAppProperty("Nokia-Update")) == null || accountName.length() < 1) {
            accountName = MailStore.buildUpdateUrl
	            (getAppProperty("Update-Server"), getAppProperty("MIDlet-Variant-Name"),
	                 getAppProperty("MIDlet-Version") );
        }
        MailStore.getInstance().setAccountName(accountName);

        final Account simInfo = new SimInfo
                    (new ClientCallbacks());
        MailStore.getInstance().setListener(simInfo);
        MailStore.getInstance().setBaseUrl(simInfo.getServerUrl());
        ServiceRegistry.register(Account.class, MailStore.getInstance().getListener());
		// A failing register or load is swallowed, so construction continues with whatever state
		// MailStore holds.
		try {
			ServiceRegistry.register(MailStore.class, MailStore.getInstance());
            // Load settings
			MailStore.getInstance().load();
		}
		catch (Exception ex) {
			;
		}

		// Create the sync service
		syncService = new NmsEmailHandler();
		// The service is started before it is published in pendingData and registered as the
		// StatusListener.
		syncService.start();
        BaseController.pendingData = syncService; 
        ServiceRegistry.register(StatusListener.class, syncService);

		clientConfig.lastStartTime = System.currentTimeMillis();
        ItemScreen.initFonts();
        ItemScreen.setFonts(AppUtils.getProportionalBoldFont(), AppUtils.getSmallPlainFont(), AppUtils.getSmallFont(), AppUtils.getSmallDefaultFont(), AppUtils.getSmallBoldFont(), AppUtils.getProportionalFont(), AppUtils.getBoldSystemFont(), AppUtils.getBoldDefaultFont(), AppUtils.getBoldFont() ); 
        // Setup screen-state controller
		ThemeResources.getInstance();
        simInfo.setTarget(BaseController.activeController.display);
        BGUtils.getArgs();
        // Check memory
        long totalMemoryKb = Runtime.getRuntime().totalMemory() / 1024;
        // totalMemory is the current heap size in bytes. For example, a 512 KB heap gives 512 and
        // shows the main screen here, while 400 or less skips it.
        if (totalMemoryKb > 400)
        {
        	DisplayManager.getInstance();
        	((AppController)BaseController.activeController).showMainScreen(true);
        }
    }

    public void run()
    {
		MailStore settings = MailStore.getInstance();
		Vector accountList;
		final String[] folderList = { "Inbox", "outbox", "sent", "drafts", "trash", "spam", "logs", "other" };
        int i, totalItems, curId;

		// Handle any startup cookie
	    LaunchCookieHandler cookieHandler = new LaunchCookieHandler();
	    cookieHandler.parseCookieParts();
	    AppController.controller = cookieHandler;
	    // getItemCount is called only when the active screen id is 1, before the accounts are
	    // read.
	    curId = BaseController.activeController.getScreenId();
	    if (curId == 1) 
	    {
	    	BaseController.activeController.getItemCount();
	    }
	    // Null entries in the sorted account list are skipped. The protocol handlers are
	    // registered before any updateSlots call.
	    totalItems = (accountList = settings.getItemsSortedByDate()).size();
		MailUtil.register(ImapProtocolHandler.getInstance());
		MailUtil.register(Pop3ProtocolHandler.getInstance());
		MailUtil.register(SmtpProtocolHandler.getInstance());
	    for (i = 0; i < totalItems; i++)
	    {
	    	AccountDescriptor account;
	    	if ((account = (AccountDescriptor)accountList.elementAt(i)) != null)
	    	{
	    		account.updateSlots();
	    	}
	    }
    	
	    // Reset last fetch, and next update time
	    settings.reset();
		
		// registerClient is called only when connect succeeds. Otherwise listener is set back to
		// null, so a failed connect leaves no standby client on the service.
		syncService.listener = new ActiveStandbyClient();
	    if (syncService.listener.connect(null))
	    	syncService.listener.registerClient();
	    else
	    	syncService.listener = null;
	    syncService.notifyProvidersChanged();
	    ((AppController)BaseController.activeController).setProgress(60); 
    }
    
    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        // The cookie controller is told "Terminated" first. An unconditional destroy then quits
        // the controller; otherwise onChanged is called.
        if (AppController.controller != null) {
            AppController.controller.complete("Terminated");
        }
        if (unconditional)
		{
		    (BaseController.activeController).quit();
		}
		else
		{
		    (BaseController.activeController).onChanged();
		}
    }
    
    public void commandAction(final Command command, final Displayable displayable) {
    	if (command == ItemScreen.cmdExit) {
    		BaseController.activeController.onChanged();
    	}
    }

    public final void onCommand(final Command command, final FormItem formItem, final ItemScreen itemScreen) {
    	if (command == ItemScreen.cmdExit) {
    		BaseController.activeController.onChanged();
    	}
    }
    
    public final void setFocused(final boolean focused) {
    }

    public final Vector getCommands(final FormItem formItem, final ItemScreen itemScreen) {
    	return null;
    }

    public final void onItemEvent(final FormItem formItem, final int n) {
    }
    
    /**
     * The platform may call startApp again after pauseApp; the null check keeps it to a single
     * worker thread running run.
     */
    public void startApp()
    {
        if (this.workerThread == null) {
			(this.workerThread = new Thread(this)).start();
		}
    }
    
    static {
    	new Object();
    }
}
