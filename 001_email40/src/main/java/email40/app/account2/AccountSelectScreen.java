/*
 * Shows the configured mail accounts as a list and opens the one the user picks. The chosen
 * account goes to sign-in, to a progress dialog while it updates, or to a new message. The
 * constructor builds the form through getType, and onResume clears the screen and builds it again.
 * Commands and focus changes copy the focused row's link into selectedName, which selectAccount
 * and handleEvent then use to find the account. reset clears the selection and the select command;
 * only destroy also drops the account manager.
 */
package email40.app.account2;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

import com.oz.mobile.device.email40.j2me.application.AppController;

import email40.app.config.AccountDescriptor;
import email40.app.html.BaseController;
import email40.app.html.EmailLogic;
import email40.app.html.EmailUtils;
import email40.app.html.ThemeResources;
import email40.app.account3.AccountInfo;
import email40.app.account3.AccountManager;
import email40.app.account3.FolderInfo;
import email40.app.account3.MailStore;
import email40.app.account3.SyncManager;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.message.NavigationController;
import email40.app.icons.IconCache;
import email40.app.lang.LocalizedStrings;
import email40.app.comm2.CommunicationManager;
import email40.app.request.ClientRequest;
import email40.app.registry.ServiceRegistry;
import email40.app.ui.DisplayManager;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.TextItem2;
import email40.app.util.StringUtils;

public final class AccountSelectScreen
extends BaseScreen
implements FormListener {

    private Command selectCommand;
    private AccountManager accounts;

    /**
     * Session id of the focused or chosen account. indexOfAccount and findAccountByName look
     * accounts up by it, so it must be set before selectAccount or a sync event runs.
     */
    private String selectedName = null;

    public AccountSelectScreen(IntMap initData, IntMap cached) {
        super(27, initData, cached);
        if (params == null) {
            params = new ExtendedProfile();
        }
        // Must be assigned before getType, which reads the account count and entries from it.
        accounts = SyncManager.getInstance().getStore();
        getType();
        EmailLogic.getInstance();
        MailStore store = MailStore.getInstance();
        // In mode 1, with an account name starting with "http", the store is marked offline and an
        // event (424, 17) is posted to the navigation controller.
        if (store.mode == 1 && store.accountName != null && store.accountName.startsWith("http")) {
            store.online = false;
            Envelope data = Envelope.ofFullValue(-1, 424, 17, new ClientRequest(), 0);
            NavigationController.getInstance().postEvent(data);
        }
    }

    private void getType() {
        ExtendedProfile ep = (ExtendedProfile)params;
        ThemeResources.getInstance().setFlag(-1, true);
        ItemScreen screen = new ItemScreen(this, "AccountSelectScreenUI");
        currentForm = screen;
        ItemScreen.setDefaultLayoutMode((short) 0);
        screen.enableWrap(true);
        screen.setIconId(1115392);
        screen.addItem(FormItem2.createImageItem(screen, 1119232, "", false));
        FormItem2 first = null;
        if (accounts != null) {
            //The total number of accounts defined
            int managedAccounts = accounts.getAccountCount();
            // With exactly one account it is selected at once and the method returns early. The
            // select command is not yet created and the exit command is not yet set, so
            // selectAccount receives null here.
            if (managedAccounts == 1) {
                //If there is just one account read it as already selected and use as default
                selectedName = accounts.getAccount(0).sessionId;
                selectAccount(selectCommand, null);
                return;
            }
            if (managedAccounts != 0) {
                // Each account becomes one row with a label column and an icon column.
                int natCount = managedAccounts;
                screen.addItem(TextItem2.create(screen, LocalizedStrings.getString((short) 451),
                            2));

                for (int i = 0; i < natCount; ++i) {
                    AccountInfo account = accounts.getAccount(i);
                    // The account's retryCount serves as the icon code, combined with the base
                    // icon by makeIconCode.
                    int iconCode = account.retryCount;
                    String label = ThemeResources.resolveValue(account.providerId, -1);
                    int delim = label.indexOf(".");
                    // Keeps only the part before the first dot, so "abc.def" becomes "abc". A
                    // leading dot (delim 0) or no dot leaves the label whole.
                    if (delim > 0 && delim < label.length()) {
                        label = label.substring(0, delim);
                    }
                    String[] labels = new String[]{label};
                    int fullIcon = IconCache.makeIconCode(1050112, iconCode);
                    int[] icons = new int[]{fullIcon};
                    int[] flags = new int[]{3, 2};
                    // Width of the icon column in pixels: the icon width plus 20 of padding.
                    int iconWidth = IconCache.getIcon(icons[0]).getWidth() + 20;
                    int screenWidth = DisplayManager.getInstance().getUsableSize().width;
                    // Both columns are given as integer percentages of the usable width. For
                    // example, width 240 and iconWidth 40 give 100*200/240 = 83 and 100*40/240 =
                    // 16.
                    int[] colSizes = new int[]{100 * (screenWidth-iconWidth) /screenWidth, 100*iconWidth/screenWidth};
                    boolean[] states = new boolean[]{true, false};
                    FormItem2 item = FormItem2.createChoiceItemWithKeys(screen, labels, icons, flags, false, false, 4, colSizes, true);
                    item.onRepaint(8);
                    item.setChoiceStates(states);
                    ((FormItem) item).setLink(account.sessionId);
                    // Disabled accounts are drawn in the inactive color; choosing one later brings
                    // up an alert in selectAccount instead of opening it.
                    if (!account.syncEnabled) {
                        item.setSelection(ItemScreen.inactiveColor);
                    }
                    String an = account.acctName;
                    item.setSubItems(new String[]{an});
                    item.showSubItems(true);
                    screen.addItem(item);
                    if(i == 0) {
                        first = item;
                    }
                }
            }
        }
        selectCommand  = ItemScreen.createCommand(LocalizedStrings.getString((short) 807), LocalizedStrings.getString((short) 566), 1);
        screen.setLeftCommand(ItemScreen.cmdExit);
        // A name saved in params is focused again. If focusing succeeds and locked2 is set, that
        // account is selected at once with originalLabel as the password label. Both fields are
        // then cleared so the next rebuild does not select it again.
        if (StringUtils.isNotEmpty(ep.name)) {
            if (screen.focusItemByName(ep.name) && ep.locked2) {
                    selectedName = ep.name;
                     selectAccount(selectCommand, ep.originalLabel);
                     ep.locked2 = false;
                     ep.originalLabel = null;
            }
        } else {
            screen.setFocus(first);
        }
        Object service;
        // Only when the profile is not visible and the registered AppPropertyProvider service is a
        // MIDlet is the byPassCds application property read.
        if (!ep.visible && (service = ServiceRegistry.getService(email40.app.contacts.AppPropertyProvider.class)) instanceof MIDlet) {
            MIDlet midlet = (MIDlet)service;
            StringUtils.setBypassCds(midlet.getAppProperty("byPassCds"));
        }
    }

    protected final void onResume() {
        // Passing true keeps the account manager and clears only the selection and the command, so
        // getType can rebuild the form from the same accounts.
        reset(true);
        getType();
        computeSize();
        super.setActive(1, false);
    }

  public final void saveSelection() {
        ExtendedProfile ep = (ExtendedProfile)params;
        FormItem fi = currentForm.getFocusItem();
        if (fi instanceof FormItem2) {
            String accountId = fi.getLink();
            // An empty link is saved as ".". That is non-empty, so the next getType takes the
            // focusItemByName path and does not fall back to focusing the first row.
            if (StringUtils.isNotEmpty(accountId)) {
                ep.name = accountId;
            } else {
                ep.name = ".";
            }
        }
    }

    public final void onStart(IntMap ip) {
        // Only the name is carried over, and only when both maps are ProfileData.
        if (ip instanceof ProfileData && params instanceof ProfileData) {
            ProfileData p = (ProfileData)ip;
            ProfileData np = (ProfileData)params;
            np.name = p.name;
        }
    }

    public final boolean  handleEvent(Envelope data) {
        boolean eventHandled = false;
        if (data.count == 5
            || data.count == 17
               || data.count == 19
                  || data.count == 18) {
            // On sync event 200, the folder screen (4) opens only if the screen is cacheable and
            // the account being synced is the selected account. The profile then carries the name
            // of folder 0 when there is one.
            if (data.type == 200) {
                eventHandled = true;
                String syncAccount = SyncManager.getInstance().getAccountName();
                AccountInfo account = accounts.findAccountByName(selectedName);
                FolderInfo folder = store.getIndexStore()
                                         .getFolderAt((short) 0, 0);
                if (isCacheable()) {
                    if (StringUtils.isNotEmpty(syncAccount) &&
                            StringUtils.isNotEmpty(selectedName) &&
                                syncAccount.equals(selectedName) && account != null) {
                        ProfileData _profile = new ProfileData();
                        _profile.locked = true;
                        if (folder != null) {
                            _profile.userName = folder.name;
                        }
                        _profile.name = account.sessionId;
                        _profile.accountId = account.providerId;
                        navigator.navigateWithParams(4, _profile);
                    }
                }
            }
        } else if (data.count == 16 
            && data.type != 103) {
            try {
                Thread.sleep(4000);
            } catch(Exception x) {};
            clearForm(true);
            eventHandled = true;
        } else if (data.type == 6) {
            ExtendedProfile ep = (ExtendedProfile)params;
            // Shows the pending default-account message once, then clears the flag and the text so
            // it is not shown again.
            if (ep.isDefault && StringUtils.isNotEmpty(ep.displayLabel)) {
                showAlert(1123648, ep.displayLabel, LocalizedStrings.getString((short) 778), null, -1);
                ep.isDefault = false;
                ep.displayLabel = null;
            }
        } else if (data.type == 452 && alertId == 2010) {
            eventHandled = true;
            alertId = -1;
            onCommand(selectCommand, currentForm.getFocusItem(), currentForm);
        }
        return eventHandled;
    }

    public final void  onCommand(Command cmd, FormItem item, ItemScreen form) {
        if (item != null) {
            // The row's link replaces the selection before the command is handled, so
            // selectAccount works on the row the command came from.
            selectedName = item.getLink();
        }
        boolean results[] = super.handleCommand(cmd);
        if (results[0]) {
            getDefaultCommand();
        }
        if (cmd == ItemScreen.cmdExit) {
            BaseController.activeController.onChanged();
        } else if (cmd == null) {
            getDefaultCommand();
        } else if (cmd == extraCommand) {
            if (!commitPending())
                onDetach();
            onResume();
        } else if (cmd == selectCommand) {
            IconCache.clearCaches();
            selectAccount(cmd, null);
        }
    }


    public final Vector getCommands(FormItem item, ItemScreen form) {
        Vector cmds = new Vector();
        String accountId = null;
        if (item != null) {
            accountId = item.getLink();
        }
        if (StringUtils.isNotEmpty(accountId)) {
            selectedName = accountId;
        }
        // Offers the select command only when the selection resolves to an account.
        if (accounts.getAccountCount() > 0) {
            short idx = accounts.indexOfAccount(selectedName);
            AccountInfo account = accounts.getAccount(idx);
            if (account != null) {
                EmailUtils.splitAddress(account.acctName);
                cmds.addElement(selectCommand);
            }
        }
        return cmds;
    }

    /**
     * The sign-in form's model for the account at idx. mode 1 marks that the select command led
     * there, which also fills the password to sign in with.
     */
    static SigninModel signinModel(AccountInfo account, short idx, boolean select, String label) {
        MailStore store = MailStore.getInstance();
        // The server descriptor is read only in the select branch, to check whether it uses OAuth.
        AccountDescriptor server = (AccountDescriptor)store.findItemById(account.providerId);
        SigninModel _profile = new SigninModel();
        _profile.accountIndex = idx;
        _profile.accountId = account.providerId;
        _profile.name = account.sessionId;
        _profile.mode = select ? 1 : 0;
        if (select) {
            _profile.savePassword = account.savePassword;
            // The label is taken first as the password; for servers without OAuth the branch below
            // replaces it.
            _profile.password = (StringUtils.isNotEmpty(label)) ? label : null;
            _profile.syncEnabled = true;
            // For servers that need a password, password is replaced by the saved
            // password, or by null when none is saved.
            if (!server.usesOauth) {
                if (account.savePassword) {
                    _profile.password = account.getPassword();
                } else {
                    _profile.password = null;
                }
            }
        }
        return _profile;
    }

    private boolean selectAccount(Command cmd, String label) {
        boolean status = false;
        ExtendedProfile ep = (ExtendedProfile)params;
        // Returns true only when the account exists and has sync enabled; every other case returns
        // false.
        short idx = accounts.indexOfAccount(selectedName);
        AccountInfo account = accounts.getAccount(idx);
        if(account == null)
        {
            return status;
        }
        if (account.syncEnabled) {
            status = true;
            // Drops this account's connection and makes its provider the current one before it is
            // opened again.
            CommunicationManager.getInstance().onConnectionChange(false, idx);
            this.store.setServerName(account.providerId);
            BaseController.activeController.setText(account.sessionId, null);
            if (!ep.visible) {
                // When deleteAccount returns false, the sign-in screen (3) opens with a model
                // built from this account. When it returns true, the account is updated instead.
                if (!accounts.deleteAccount(account.sessionId)) {
                    SigninModel _profile = signinModel(account, idx, cmd == selectCommand, label);
                    _profile.origin = ep.origin;
                    navigator.navigateWithParams(3, _profile);
                } else {
                    pendingData = EmailLogic.getInstance().updateAccount(account, true);
                    // A null result from updateAccount means nothing is pending. A message is then
                    // composed only if a recipient or attached files are present; otherwise
                    // nothing more happens.
                    if(pendingData == null) {
                        // open a new message carrying the shared content
                        if (StringUtils.isNotEmpty(AppUtils.getRecipient()) || AppUtils.getAttachedFiles().size() > 0) {
                            ContactSaveRequest compose = new ContactSaveRequest();
                            compose.code = 5;
                            compose.skipConfirm = false;
                            compose.name = account.sessionId;
                            compose.recipient = AppUtils.getRecipient();
                            compose.attachments = AppUtils.getAttachedFiles();
                            email40.app.config.AccountInfo accountProfile = (email40.app.config.AccountInfo)account.getApplicationAccount();
                            // The body is two newlines followed by the account profile's name.
                            compose.body = new StringBuffer().append("\n\n").append(accountProfile.name).toString();
                            // Leaving the composer ends the client, as for another module's request.
                            navigator.navigateWithParams(100, new ProfileData());
                            navigator.navigateWithParams(7, compose);
                        }
                    } else {
                        // The progress dialog names the account by userId, or by emailAddr when
                        // userId is empty. Its right command becomes extraCommand, which onCommand
                        // handles.
                        ItemScreen form = DialogFactory.createProgressDialog((short) 1,
                           null, this, false, (StringUtils.isNotEmpty(account.userId)) ? account.userId : account.emailAddr);
                        extraCommand = new Command(LocalizedStrings.getString((short) 728), Command.SCREEN, 1);
                        form.setRightCommand(extraCommand);
                        showForm(form);
                    }
                }
            } else {
                // When the profile is visible, the account is updated with false and the result is
                // not kept.
                EmailLogic.getInstance().updateAccount(account, false);
                if (ep.origin == 1) {
                    postEvent(100, new ProfileData());
                }
                // Layout mode 7 hands the session id back to the parent profile and the
                // controller's targetPath, then posts the parent profile.
                if (ep.layoutMode == 7) {
                    ep.parent.name = account.sessionId;
                    ((AppController) BaseController.activeController).targetPath = account.sessionId;
                    postEvent(ep.layoutMode, ep.parent);
                }
            }
        }
        else if(account != null && !account.syncEnabled)
        {
            showAlert(1123648, LocalizedStrings.getString((short) 320), 
                    LocalizedStrings.getString((short) 778), null, -1);
        }
        return status;
    }

    public final void onItemEvent(FormItem item, int type) {

    }

    protected final void destroy() {
        reset(false);
    }

    /**
     * False means full teardown: the base screen is destroyed and the account manager dropped.
     * True keeps the accounts for a rebuild.
     */
    private void reset(boolean paint) {
        if (!paint) {
            super.destroy();
            accounts = null;
        }
        selectedName = null;
        selectCommand = null;
        System.gc();
    }

}
