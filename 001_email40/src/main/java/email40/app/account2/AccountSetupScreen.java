/*
 * Runs the screen for signing in to a mail account and for setting one up by hand. It has five
 * steps: a sign-in form for a provider (step 3), a three-page wizard for entering servers (steps 0
 * to 2), a server picker (step 4) and a login-name form (step 5). The constructor opens step 0
 * when the model has no account id and step 3 otherwise, and showStep rebuilds the whole form for
 * a step. Commands validate input and start requests whose handle is kept in pendingData.
 * handleEvent matches replies against that handle and either finishes or shows an error and sets
 * pendingStep, which onCommand rebuilds later. The SigninModel in params and the incomingServer
 * and outgoingServer slots carry values between forms.
 */
package email40.app.account2;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.account.Account;
import email40.app.account3.AbstractItem;
import email40.app.account3.AccountInfo;
import email40.app.account3.AccountManager;
import email40.app.account3.MailStore;
import email40.app.account3.SyncManager;
import email40.app.config.AccountDescriptor;
import email40.app.config.ServerEntry;
import email40.app.comm2.CommunicationManager;
import email40.app.config.WapConnectivity;
import email40.app.html.ThemeResources;
import email40.app.lang.LanguageStrings;
import email40.app.lang.LocalizedStrings;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.message.NavigationController;
import email40.app.html.BaseController;
import email40.app.html.EmailLogic;
import email40.app.html.EmailUtils;
import email40.app.registry.ServiceRegistry;
import email40.app.request.ClientRequest;
import email40.app.request2.EmailClientRequest;
import email40.app.ui.CheckItem;
import email40.app.ui.DisplayManager;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.TableItem;
import email40.app.ui.TextItem2;
import email40.app.ui.RadioGroup;
import email40.app.ui.Size;
import email40.app.ui.TextInputItem;
import email40.app.ui.TextItem;
import email40.app.util.StringUtils;

/**
 * Receives form callbacks through FormListener: getCommands picks the soft keys for the focused
 * item, onCommand handles the key pressed, and onItemEvent reacts to checkbox and radio changes
 * and to edits in the wizard.
 */
public final class AccountSetupScreen extends BaseScreen implements FormListener {
    /**
     * True when the model arrived without an account id. The wizard then allows 80 characters for
     * the address and adds its own password input. handleSoftKey recomputes this flag on sign-in,
     * and the manual-setup command sets it to true before opening step 0.
     */
    private boolean isNewAccount = false;
    /**
     * Length limits copied from the provider descriptor in buildLoginForm and passed to the
     * address, login, domain, server and password inputs of the sign-in form. They stay 0 until
     * that form has been built once.
     */
    private int loginMaxLength;
    private int passwordMaxLength;

    private TextInputItem domainField;
    private TextInputItem addressField;
    private TextInputItem userNameField;
    private TextInputItem passwordField;
    private TextInputItem loginField;
    private TextInputItem serverField;

    private FormItem2 secureOption;

    /**
     * Values shown when the sign-in form was last filled. handleSoftKey compares the current
     * inputs with userNameText, domainText and passwordText to set settingsChanged and
     * passwordChanged. It first overwrites them with a saved account's credentials when model.name
     * finds one.
     */
    private String passwordText;
    private String userNameText;
    private String domainText;
    private String loginText;
    private String serverText;

    /**
     * Recomputed on every soft key in handleSoftKey. passwordChanged is the argument saveAccount
     * receives when sign-in or a 530 event completes a provider other than "Other".
     */
    private boolean settingsChanged;
    private boolean passwordChanged;

    /**
     * Going by use: verifyCertCheckbox mirrors model.syncEnabled and the saved allowSync flag, and
     * sslCheckbox holds the save-password choice (model.savePassword). certCheckbox fills
     * model.useSsl for descriptors of version 11.
     */
    private CheckItem verifyCertCheckbox;
    private CheckItem sslCheckbox;
    private CheckItem certCheckbox;

    /**
     * Starting state for sslCheckbox. buildLoginForm resets it from model.savePassword, and
     * onItemEvent forces it on or off together with the sync checkbox.
     */
    private boolean verifyCertFlag;

    /**
     * Set once onItemEvent has shown its security notice for a descriptor whose validationState is
     * neither 0 nor 2. Such a descriptor therefore warns at most once per screen, while
     * validationState 2 never sets the flag and warns on every tick.
     */
    private boolean securityWarningShown = false;
    private boolean hostEdited = false;

    private FormItem[] serverFields;
    private TextItem serverHeader;
    private TextItem[] serverFieldLabels;
    private FormItem2 tlsOption;

    private FormItem2 protocolField;
    private FormItem2 incomingHostField;
    private FormItem2 incomingPortField;
    private FormItem2 incomingSecurityField;
    private FormItem2 outgoingHostField;
    private FormItem2 outgoingPortField;
    private FormItem2 outgoingSecurityField;
    private FormItem2 outgoingAuthField;

    private TextItem domainHeader;
    private TextItem[] domainFields;
    private FormItem[] domainList;

    private TextItem extraField;

    /**
     * True when the descriptor's baseKey is "Other". Such a provider gets the manual-setup button,
     * sends the typed address to the provider lookup on sign-in, and submits its server slots
     * through submitAccount instead of saveAccount.
     */
    private boolean isOtherProvider = true;

    /**
     * Set after the wizard creates a generic provider for a new account. When onCommand next
     * handles an alert, model.accountId is pointed back at the "Other" descriptor's key and the
     * flag is cleared.
     */
    private boolean pendingReset = false;

    private Command tipsCommand;
    private Command signInCommand;
    private Command exitCommand;
    private Command refreshCommand;
    private Command continueCommand;
    private Command manualSetupCommand;
    private Command helpCommand;
    private Command cancelHelpCommand;
    private Command closeHelpCommand;
    private Command saveNameCommand;

    private TextInputItem accountNameField;
    private FormItem2 accountNameButton;

    private Command tipsCloseCommand;
    private ItemScreen tipsOverlay;
    /**
     * Shared by all instances and rewritten by initCommands on each construction. stepTitles holds
     * the titles of wizard steps 0 to 2, and onCommand compares commands against whichever objects
     * were created last.
     */
    private static String[] stepTitles;
    private static Command doneCommand;
    private static Command backCommand;
    private static Command nextCommand;
    private FormItem2 emailField;
    private FormItem2 loginNameField;
    private RadioGroup protocolChoice;
    private FormItem2 emailNextButton;
    private TextInputItem popHostField;
    private TextInputItem popPortField;
    private RadioGroup popSecurityChoice;
    private FormItem2 popNextButton;
    private TextInputItem smtpHostField;
    private TextInputItem smtpPortField;
    private RadioGroup smtpSecurityChoice;
    private CheckItem smtpAuthCheckbox;
    private FormItem2 smtpNextButton;
    // 0-2: manual server wizard, 3: login form, 4: server list, 5: account name
    private int currentStep;

    /**
     * The part of the typed address after '@', kept by updateFieldState to guess server host
     * names. It keeps its previous value when the address has no '@' after the first character.
     */
    private String emailDomain;

    /**
     * Step to rebuild after an error or notice; -1 means none. handleEvent sets it while an alert
     * is on screen. onCommand calls showStep with it, then resets it, once super.handleCommand
     * reports its first flag.
     */
    private int pendingStep = -1;

    /**
     * Set when a 303 reply sends the user back to the sign-in form in manual mode. While it holds,
     * sign-in goes straight to submitAccount and handleSoftKey keeps model.loginName instead of
     * clearing it. A 19/200 wizard reply clears it.
     */
    private boolean resetOnReturn = false;

    private Command selectCommand;
    private Command backSelectCommand;

    /**
     * Slots 0 and 1 of model.accounts, shared by reference with the model. The wizard writes host,
     * port, security and credentials into them, and buildAccountFromForm and submitAccount read
     * them back.
     */
    private WapConnectivity incomingServer;
    private WapConnectivity outgoingServer;
    /**
     * True when the incoming slot already has type 2. saveAccount then skips its other paths and
     * submits the server slots with the typed address and password.
     */
    private boolean hasDomainOverride;
    private WapConnectivity primaryServer;
    /**
     * Cached class for ServiceRegistry lookups of ProviderLookup, filled through classForName on
     * first use.
     */
    private static Class providerLookupClass;

    /**
     * Creates two empty server slots when the model has none, so that submitAccount has indexes 0
     * and 1 to write. The slots are then shared by reference with incomingServer, outgoingServer
     * and primaryServer. initCommands must run before showStep, because the wizard pages read
     * stepTitles and the shared commands.
     */
    public AccountSetupScreen(IntMap extra, IntMap cfg) {
        super(3, extra, cfg);
        SigninModel model = (SigninModel) params;

        initCommands();

        isNewAccount = StringUtils.isEmpty(model.accountId);
        if (model.accounts == null) {
            model.accounts = new WapConnectivity[2];
            for (int i = 0; model.accounts != null && i < model.accounts.length; i++) {
                model.accounts[i] = new WapConnectivity();
            }
        }

        SigninModel mgr = model;
        AccountSetupScreen screen = this;

        if (mgr != null) {
            screen.incomingServer = mgr.accounts != null && mgr.accounts.length > 0 ? mgr.accounts[0] : null;
            screen.outgoingServer = mgr.accounts != null && mgr.accounts.length > 1 ? mgr.accounts[1] : null;
            screen.hasDomainOverride = screen.incomingServer != null && screen.incomingServer.type == 2;
            screen.primaryServer = mgr.accounts != null && mgr.accounts.length > 0 ? mgr.accounts[0] : null;
        }

        // A new account starts at wizard step 0. An existing one first records its id as the
        // store's server name, which submitAccount later reads as the provider id, and then opens
        // the sign-in form.
        if (isNewAccount) {
            showStep(0);
            return;
        }
        store.setServerName(model.accountId);
        showStep(3);
    }

    /**
     * Builds a fresh ItemScreen for the given step and makes it current, and only then releases
     * the previous form, clearing its listener and commands after the replacement exists and
     * setActive has run. Steps 0 to 2 go to showProviderSteps and step 3 to buildLoginForm. If
     * buildLoginForm finds no descriptor it returns without a form, and currentForm stays null.
     */
    private void showStep(int step) {
        this.currentStep = step;
        ItemScreen previous = this.currentForm;
        this.currentForm = null;

        if (this.currentStep == 3) {
            buildLoginForm();
        } else if (this.currentStep == 4) {
            SigninModel model = (SigninModel) params;
            AccountInfo info = store.getStore().findAccountByName(model.name);
            AbstractItem provider = session.findItemById(info.providerId);
            ThemeResources.getInstance().setFlag(provider.version, true);

            // Server picker: the descriptor's theme is applied first, then one TableItem per
            // server name is listed under a title. The select command is hidden, and only the back
            // command sits on the left key.
            currentForm = new ItemScreen(this, "ListSelectionScreenUI");

            TextItem header = FormItem2.newTextItemColored(currentForm, LocalizedStrings.getString((short) 937), false, false,
                    ItemScreen.titleColor, true, false);
            header.setPadding(1);
            currentForm.addItem(header);

            Vector serverNames = null;
            for (int i = 0; i < serverNames.size(); i++) {
                int[] types = {1};
                short[] tags = {4};
                String[] labels = {(String) serverNames.elementAt(i)};
                TableItem entry = TableItem.create(currentForm, labels, null, types, false, false, tags, null);
                // The row's link is its index as text. onCommand parses it back with
                // Integer.parseInt to take the server name at the same index.
                entry.setLink(Integer.toString(i));
                currentForm.addItem(entry);
            }

            backSelectCommand = currentForm.createExitCommand(LocalizedStrings.getString((short) 725));
            selectCommand = currentForm.createCommand(LocalizedStrings.getCurrentString(LanguageStrings.codeTable125));
            currentForm.setItemVisible(selectCommand, false);
            currentForm.setLeftCommand(backSelectCommand);
        } else if (this.currentStep == 5) {
            SigninModel model = (SigninModel) params;

            // Step 5 asks for the login name. For an existing provider, its theme version and
            // secure flag set the look. A new account uses theme 3 and, with no provider, layout
            // mode 0.
            AbstractItem provider = null;
            if (!isNewAccount) {
                provider = (AccountDescriptor) session.findItemById(model.accountId);
                ThemeResources.getInstance().setFlag(provider.version, true);
            } else {
                ThemeResources.getInstance().setFlag(3, true);
            }

            if (provider != null && provider.isSecure()) {
                ItemScreen.setDefaultLayoutMode((short) 2);
            } else {
                ItemScreen.setDefaultLayoutMode((short) 0);
            }

            currentForm = new ItemScreen(this, "buildAccountNameWizardUI");
            currentForm.enableWrap(true);

            TextItem greetingText = FormItem2.newTextItem(currentForm, "", false, true);
            currentForm.addItem(greetingText);

            String intro = LocalizedStrings.getString((short) 844);
            FormItem[] infoItems = FormItem2.splitTextLines(currentForm, intro, false, true, true,
                    ItemScreen.itemColor, false, 7, false);

            // Each wrapped line of the intro text becomes a non-focusable coloured label.
            // extraField ends up holding only the last one, which destroy detaches.
            for (int i = 0; i < infoItems.length; i++) {
                extraField = FormItem2.newTextItemColored(currentForm, ((TextItem) infoItems[i]).getText(), false, true,
                        ItemScreen.itemColor, true, false);
                extraField.setFocusable(false);
                currentForm.addItem(extraField);
            }

            String label = LocalizedStrings.getString((short) 946);
            String name = "";
            if (!StringUtils.isEmpty(model.loginName)) {
                name = model.loginName;
            } else if (!StringUtils.isEmpty(model.emailAddress)) {
                int emailSplit = model.emailAddress.indexOf("@");
                if (emailSplit > 0) {
                    name = model.emailAddress.substring(0, emailSplit);
                }
            }

            continueCommand = currentForm.createCommand(LocalizedStrings.getString((short) 807));
            // The name input accepts up to 128 characters. saveNameCommand (the input's soft key
            // and the button's command) and continueCommand both reach the same save branch in
            // onCommand, which trims the text and rejects it when empty.
            accountNameField = (TextInputItem) FormItem2.createNumericItem(currentForm, label, name, 2, 128);
            saveNameCommand = currentForm.createCommand(LocalizedStrings.getString((short) 745));

            String buttonLabel = LocalizedStrings.getString((short) 745);
            accountNameButton = FormItem2.createCommandItem(currentForm, this, saveNameCommand, FormItem2.NO_ID,
                    buttonLabel, true);
            accountNameButton.setPadding(1);
            accountNameButton.setPreferredSize(new Size(80, 1));

            currentForm.addItem(FormItem2.createSpacer(currentForm, 5, true));
            currentForm.addItem(accountNameField);
            currentForm.addItem(FormItem2.createSpacer(currentForm, 5, true));
            currentForm.addItem(accountNameButton);

            TextItem spacer = FormItem2.newTextItem(currentForm, "", false, true);
            currentForm.addItem(spacer);

            currentForm.setLeftCommand(backCommand);
            currentForm.setFocus(accountNameField);
        } else {
            showProviderSteps();
        }

        setActive(1, false);

        // The previous form is torn down only after the new one has been built and setActive
        // called, so the old form's listener and commands stay in place until the replacement is
        // active.
        if (previous != null) {
            previous.clearListener();
            previous.clearCommands();
            previous.clearListener();
            System.gc();
        }
    }

    /**
     * Fills the sign-in form from one of two sources. The first is a saved account found by
     * model.name, which also supplies address, login name and stored settings; failing that, it
     * uses the provider descriptor named by model.accountId. The mode sets the layout: mode 0
     * shows read-only server details and extra name inputs, while modes 1 and 2 show an editable
     * address with a sign-in button. Items are created first and added afterwards in a fixed
     * order, then focus goes to the first input that still needs typing.
     */
    private void buildLoginForm() {
        SigninModel model = (SigninModel) params;
        AccountDescriptor account = null;
        AccountInfo info = null;
        email40.app.config.AccountInfo serverData = null;

        if (StringUtils.hasText(model.name)) {
            if ((info = store.getStore().findAccountByName(model.name)) != null) {
                account = (AccountDescriptor) session.findItemById(info.providerId);
                model.emailAddress = info.emailAddr;
                model.loginName = info.userName;
                serverData = (email40.app.config.AccountInfo) info.getApplicationAccount();
            }
        } else if (StringUtils.hasText(model.accountId)) {
            account = (AccountDescriptor) session.findItemById(model.accountId);
        }

        // Without a descriptor no form is built and currentForm stays null; showStep still goes on
        // to activate and release forms.
        if (account == null) {
            return;
        }

        ThemeResources.getInstance().setFlag(account.version, true);

        ItemScreen.setDefaultLayoutMode((short) 0);

        loginMaxLength = account.maxLoginLength;
        passwordMaxLength = account.maxPasswordLength;

        currentForm = new ItemScreen(this, "LoginScreenUI");

        if (account.isSecure()) {
            ItemScreen.setDefaultLayoutMode((short) 2);
        } else {
            ItemScreen.setDefaultLayoutMode((short) 0);
        }
        currentForm.enableWrap(true);

        refreshCommand = currentForm.createCommand(LocalizedStrings.getString((short) 762));

        tipsCommand = currentForm.createMenuCommand(LocalizedStrings.getString((short) 813));
        currentForm.setItemVisible(tipsCommand, false);

        helpCommand = currentForm.createMenuCommand(LocalizedStrings.getString((short) 512));
        // The help entry is hidden when the provider has instruction text and the model is not in
        // manual setup.
        if (account != null && StringUtils.hasText(account.instructionText) && !model.manualSetup) {
            currentForm.setItemVisible(helpCommand, false);
        }

        isOtherProvider = "Other".equals(account.baseKey);

        // Outside modes 1 and 2, a text line heads the form and the sign-in key gets a different
        // label. The manual-setup command is created only for the "Other" provider in modes 1 and
        // 2, and both getCommands and the manual-setup button use it.
        if (model.mode != 1 && model.mode != 2) {
            currentForm.addItem(TextItem2.create(currentForm, LocalizedStrings.getString((short) 167), 2));
            signInCommand = currentForm.createCommand(LocalizedStrings.getString((short) 802));
        } else {
            signInCommand = currentForm.createCommand(LocalizedStrings.getCurrentString(LanguageStrings.codeTable125));

            if (isOtherProvider) {
                manualSetupCommand = currentForm.createCommand(LocalizedStrings.getString((short) 807));
            }
        }

        if (account.isSecure()) {
            ItemScreen.setDefaultLayoutMode((short) 2);
        }

        String backLabel;
        // Mode 0 shows the provider's servers read-only. Defaults are IMAP on 143 with no security
        // and SMTP on 25, and each preferred entry overwrites them: protocol 0 as IMAP, 3 as POP3
        // and 4 as outgoing, with ssl 1 shown as "SSL" and 2 as "TLS". When two preferred incoming
        // entries exist, the later one wins.
        if (model.mode == 0) {
            backLabel = LocalizedStrings.getString((short) 728);

            boolean[] choiceStates = {true, false};

            String incomingProtocol = "imap";
            String incomingHost = "";
            int incomingPort = 143;
            String incomingSecurity = "none";
            String outgoingHost = "";
            int outgoingPort = 25;
            String outgoingSecurity = "none";
            String outgoingAuth = LocalizedStrings.getString((short) 777);

            int servCount;
            if (account.entries != null && (servCount = account.entries.size()) > 0) {
                for (int i = 0; i < servCount; i++) {
                    ServerEntry servEntry = (ServerEntry) account.entries.elementAt(i);
                    if (servEntry.preferred == 1) {
                        if (servEntry.protocol == 0) {
                            incomingProtocol = "imap";
                            incomingHost = servEntry.host;
                            incomingPort = servEntry.port;
                            if (servEntry.ssl == 1) {
                                incomingSecurity = "SSL";
                            } else if (servEntry.ssl == 2) {
                                incomingSecurity = "TLS";
                            }
                        } else if (servEntry.protocol == 3) {
                            incomingProtocol = "pop3";
                            incomingHost = servEntry.host;
                            incomingPort = servEntry.port;
                            if (servEntry.ssl == 1) {
                                incomingSecurity = "SSL";
                            } else if (servEntry.ssl == 2) {
                                incomingSecurity = "TLS";
                            }
                        } else if (servEntry.protocol == 4) {
                            outgoingHost = servEntry.host;
                            outgoingPort = servEntry.port;
                            if (servEntry.ssl == 1) {
                                outgoingSecurity = "SSL";
                            } else if (servEntry.ssl == 2) {
                                outgoingSecurity = "TLS";
                            }
                            outgoingAuth = servEntry.auth == 1 ? LocalizedStrings.getString((short) 827)
                                    : LocalizedStrings.getString((short) 777);
                        }
                    }
                }
            }

            // Without a test address, the saved user name (or the account name when that is empty)
            // is wrapped into lines for display under a heading. These lines are added to the form
            // only in mode 0.
            if (StringUtils.isEmpty(account.testAddress)) {
                domainList = FormItem2.splitText(currentForm,
                        StringUtils.hasText(info.userName) ? info.userName : info.acctName, false, true,
                        -1, true, 0, false);

                domainHeader = FormItem2.newTextItemColored(currentForm, LocalizedStrings.getString((short) 946), false,
                        true, ItemScreen.itemColor, true, false);

                domainFields = new TextItem[domainList.length];
                for (int i = 0; i < domainList.length; i++) {
                    domainFields[i] = FormItem2.newTextItemColored(currentForm, ((TextItem) domainList[i]).getText(), false,
                            true, ItemScreen.detailColor, false, false);
                }
            }

            // Each server detail is a single-choice row whose only sub-item is the value found
            // above, giving a labelled read-only display. getCommands still offers sign-in on
            // these rows.
            protocolField = FormItem2.createSingleChoice(currentForm, LocalizedStrings.getString((short) 939));
            protocolField.setChoiceStates(choiceStates);
            protocolField.setSubItems(new String[]{incomingProtocol});
            protocolField.showSubItems(true);

            incomingHostField = FormItem2.createSingleChoice(currentForm, LocalizedStrings.getString((short) 926));
            incomingHostField.setChoiceStates(choiceStates);
            incomingHostField.setSubItems(new String[]{incomingHost});
            incomingHostField.showSubItems(true);

            incomingPortField = FormItem2.createSingleChoice(currentForm, LocalizedStrings.getString((short) 924));
            incomingPortField.setChoiceStates(choiceStates);
            incomingPortField.setSubItems(new String[]{String.valueOf(incomingPort)});
            incomingPortField.showSubItems(true);

            incomingSecurityField = FormItem2.createSingleChoice(currentForm, LocalizedStrings.getString((short) 925));
            incomingSecurityField.setChoiceStates(choiceStates);
            incomingSecurityField.setSubItems(new String[]{incomingSecurity});
            incomingSecurityField.showSubItems(true);

            outgoingHostField = FormItem2.createSingleChoice(currentForm, LocalizedStrings.getString((short) 930));
            outgoingHostField.setChoiceStates(choiceStates);
            outgoingHostField.setSubItems(new String[]{outgoingHost});
            outgoingHostField.showSubItems(true);

            outgoingPortField = FormItem2.createSingleChoice(currentForm, LocalizedStrings.getString((short) 928));
            outgoingPortField.setChoiceStates(choiceStates);
            outgoingPortField.setSubItems(new String[]{String.valueOf(outgoingPort)});
            outgoingPortField.showSubItems(true);

            outgoingSecurityField = FormItem2.createSingleChoice(currentForm, LocalizedStrings.getString((short) 929));
            outgoingSecurityField.setChoiceStates(choiceStates);
            outgoingSecurityField.setSubItems(new String[]{outgoingSecurity});
            outgoingSecurityField.showSubItems(true);

            outgoingAuthField = FormItem2.createSingleChoice(currentForm, LocalizedStrings.getString((short) 932));
            outgoingAuthField.setChoiceStates(choiceStates);
            outgoingAuthField.setSubItems(new String[]{outgoingAuth});
            outgoingAuthField.showSubItems(true);
        } else {
            backLabel = LocalizedStrings.getString((short) 725);
        }

        exitCommand = currentForm.createExitCommand(backLabel);
        currentForm.setLeftCommand(exitCommand);

        // userNameText and domainText start from the model. Text left in the wizard's email field
        // replaces the address, and the field reference is dropped once it has been read.
        userNameText = StringUtils.hasText(model.emailAddress) ? model.emailAddress : "";
        domainText = StringUtils.hasText(model.domain) ? model.domain : "";

        if (emailField != null) {
            String typed;
            if ((typed = emailField.getText()) != null) {
                userNameText = typed;
            }
            emailField = null;
        }

        boolean editable = true;
        int inputMode = 2;
        // Mode 0 and manual setup show the address as text lines instead of an input. The address
        // field is still created, non-editable, and read later by saveState and the sign-in path,
        // but in these cases it is not added to the form.
        if (model.mode == 0 || model.manualSetup) {
            editable = false;
            inputMode = 33554434;

            serverFields = FormItem2.splitText(currentForm, userNameText + domainText, false, true,
                    -1, true, 0, false);

            serverHeader = FormItem2.newTextItemColored(currentForm,
                    LocalizedStrings.getCurrentString(LanguageStrings.codeTable21), false, true, ItemScreen.itemColor,
                    true, false);

            serverFieldLabels = new TextItem[serverFields.length];
            for (int i = 0; i < serverFields.length; i++) {
                serverFieldLabels[i] = FormItem2.newTextItemColored(currentForm, ((TextItem) serverFields[i]).getText(),
                        false, true, ItemScreen.detailColor, false, false);
            }
        }

        // Version 11 descriptors get extra domain and server inputs with fixed starting values,
        // and a plain input mode for the address. saveAccount later joins domain and user name
        // with a backslash for this version.
        if (account.version == 11) {
            domainField = (TextInputItem) FormItem2.createItemWithMode(currentForm, "domain", "devserver.example",
                    inputMode, loginMaxLength, editable);
            userNameText = "test.user";
            inputMode = 0;
        }

        addressField = (TextInputItem) FormItem2.createItemWithMode(currentForm,
                LocalizedStrings.getCurrentString(LanguageStrings.codeTable21), userNameText, inputMode, loginMaxLength,
                editable);

        // An empty address with a known domain keeps the domain as the field's user data, which
        // saveState copies back into model.domain.
        if (!StringUtils.hasText(userNameText) && StringUtils.hasText(model.domain)) {
            addressField.setUserData(model.domain);
        }

        addressField.computeCacheKey();

        passwordText = StringUtils.hasText(model.password) ? model.password : "";
        int passwordMode = 536936448;

        if (!StringUtils.hasText(account.passwordText)) {
            LocalizedStrings.getString((short) 388);
        }

        if (account.version == 11) {
            passwordText = "<password>";
        }

        passwordField = (TextInputItem) FormItem2.createLabeledItem(currentForm,
                LocalizedStrings.getString((short) 389), null, passwordText, passwordMode, passwordMaxLength);

        // Outside modes 1 and 2, a prefilled password sets flag 524288 on the field. saveAccount
        // and the "Other" lookup path set the same flag before sending.
        if (model.mode != 1 && model.mode != 2 && StringUtils.hasText(passwordText)) {
            passwordField.setFlag(524288, true);
        }

        if (account.version == 11) {
            serverText = "10.4.76.126";
            serverField = (TextInputItem) FormItem2.createItemWithMode(currentForm, "server", serverText, inputMode,
                    loginMaxLength, editable);
        }

        if (model.showLoginName) {
            loginText = StringUtils.hasText(model.loginName) ? model.loginName : "";
            loginField = (TextInputItem) FormItem2.createItemWithMode(currentForm,
                    LocalizedStrings.getString((short) 946), loginText, 2, loginMaxLength, true);
        }

        // Modes 1 and 2 get a sign-in button bound to signInCommand. When the manual-setup button
        // is also built, the sign-in button takes that button's computed size, so both have the
        // same width.
        if (model.mode == 1 || model.mode == 2) {
            String label = LocalizedStrings.getCurrentString(LanguageStrings.codeTable121);
            secureOption = FormItem2.createCommandItem(currentForm, this, signInCommand, FormItem2.NO_ID, label, true);
            secureOption.setPadding(1);
            secureOption.setPreferredSize(new Size(80, 1));
        }

        if (model.mode != 0 && isOtherProvider) {
            String label = LocalizedStrings.getString((short) 67);
            tlsOption = FormItem2.createCommandItem(currentForm, this, manualSetupCommand, FormItem2.NO_ID, label, true);
            tlsOption.setPadding(1);
            tlsOption.setPreferredSize(new Size(80, 1));

            secureOption.setPreferredSize(tlsOption.computeSize());
        }

        // Mode 0 also offers the saved user name for editing; saveAccount and readFieldsIntoModel
        // read it back.
        if (model.mode == 0) {
            userNameField = (TextInputItem) FormItem2.createNumericItem(currentForm,
                    LocalizedStrings.getString((short) 387),
                    StringUtils.hasText(model.userName) ? model.userName : "", 0, loginMaxLength);
            FormItem2.createNumericItem(currentForm, LocalizedStrings.getString((short) 390),
                    StringUtils.hasText(null) ? null : "", 2, loginMaxLength);
        }

        // The two option labels and tags are shared by every checkbox on this form. sslCheckbox is
        // first set from verifyCertFlag, then reset from model.savePassword after all items are
        // added. The sync checkbox exists only when the descriptor has verifyCert, and it starts
        // from the saved allowSync.
        String[] optionPack = {LocalizedStrings.getString((short) 249), LocalizedStrings.getString((short) 250)};
        int[] tagPack = {1125153, 1125152};

        sslCheckbox = CheckItem.create(currentForm, LocalizedStrings.getCurrentString(LanguageStrings.codeTable7),
                optionPack, tagPack);
        sslCheckbox.setChecked(verifyCertFlag, false);
        sslCheckbox.setPreferredSize(new Size(7, 0));

        if (account.verifyCert) {
            boolean allowSync = false;
            if (serverData != null) {
                allowSync = serverData.allowSync;
            }

            verifyCertCheckbox = CheckItem.create(currentForm,
                    LocalizedStrings.getCurrentString(LanguageStrings.codeTable6), optionPack, tagPack);
            verifyCertCheckbox.setChecked(allowSync, false);
            verifyCertCheckbox.setPreferredSize(new Size(7, 0));
        }

        if (account.version == 11) {
            certCheckbox = CheckItem.create(currentForm, "Uses SSL", optionPack, tagPack);
            certCheckbox.setChecked(false, false);
            certCheckbox.setPreferredSize(new Size(7, 0));
        }

        if (account.version == 11) {
            currentForm.addItem(domainField, false);
        }

        // Address area: the read-only text lines unless the mode is 1 or 2 without manual setup,
        // in which case it is the editable address field.
        if (model.mode != 1 && model.mode != 2 || model.manualSetup) {
            currentForm.addItem(serverHeader);
            for (int i = 0; i < serverFieldLabels.length; i++) {
                currentForm.addItem(serverFieldLabels[i]);
            }
        } else {
            currentForm.addItem(addressField);
        }

        if (model.mode == 0 && StringUtils.isEmpty(account.testAddress)) {
            currentForm.addItem(domainHeader);
            for (int i = 0; i < domainFields.length; i++) {
                currentForm.addItem(domainFields[i]);
            }
        }

        currentForm.addItem(passwordField);

        if (model.showLoginName && loginField != null) {
            currentForm.addItem(loginField);
        }

        if (account.version == 11) {
            currentForm.addItem(certCheckbox, false);
        }

        if (model.mode == 1 || model.mode == 2) {
            currentForm.addItem(secureOption);
        }

        if ((model.mode == 1 || model.mode == 2) && isOtherProvider) {
            currentForm.addItem(tlsOption);
        }

        if (sslCheckbox != null) {
            currentForm.addItem(sslCheckbox);
        }

        if (account.verifyCert && verifyCertCheckbox != null) {
            currentForm.addItem(verifyCertCheckbox);
        }

        verifyCertFlag = model.savePassword;
        if (sslCheckbox != null) {
            sslCheckbox.setChecked(verifyCertFlag, false);
        }

        if (model.mode == 0) {
            currentForm.addItem(userNameField);
        }

        if (account.version == 11) {
            currentForm.addItem(certCheckbox, false);
        }

        if (model.mode == 0) {
            currentForm.addItem(protocolField);
            currentForm.addItem(incomingHostField);
            currentForm.addItem(incomingPortField);
            currentForm.addItem(incomingSecurityField);
            currentForm.addItem(outgoingHostField);
            currentForm.addItem(outgoingPortField);
            currentForm.addItem(outgoingSecurityField);
            currentForm.addItem(outgoingAuthField);
        }

        // Focus goes to the first field still needing input. Outside mode 0, an editable form
        // focuses the address unless mode 2 already holds one, and a read-only address focuses the
        // login field when it is shown. Every other case, mode 0 included, focuses the password.
        if (model.mode != 0) {
            if (editable) {
                if (model.mode != 2 || !StringUtils.hasText(userNameText)) {
                    currentForm.setFocus(addressField);
                    return;
                }
            } else if (model.showLoginName && loginField != null) {
                currentForm.setFocus(loginField);
                return;
            }
        }

        currentForm.setFocus(passwordField);
    }

    /**
     * Builds one page of the manual server wizard for currentStep 0, 1 or 2. Step 0 takes address,
     * login name, password and incoming protocol; step 1 takes incoming host, port and security;
     * step 2 takes the outgoing ones plus an authentication switch. Each page ends with a button
     * bound to continueCommand, hides one of the shared OK commands and puts backCommand on the
     * left key. Radio choices start from the values already held in incomingServer and
     * outgoingServer, so moving back and forth keeps earlier answers.
     */
    private void showProviderSteps() {
        SigninModel model = (SigninModel) params;

        AccountDescriptor account = null;
        if (!isNewAccount) {
            account = (AccountDescriptor) session.findItemById(model.accountId);
        } else {
            ThemeResources.getInstance().setFlag(3, true);
        }

        // stepTitles has exactly three entries, so this method only serves steps 0 to 2. The step
        // number is appended to the form name.
        ItemScreen.setDefaultLayoutMode((short) 2);
        ItemScreen.setTitleText(stepTitles[currentStep]);

        currentForm = new ItemScreen(this, "WhiteLabelWizardScreenUI sub" + currentStep);
        currentForm.enableWrap(true);

        TextItem greetingText = FormItem2.newTextItem(currentForm, "", false, true);
        currentForm.addItem(greetingText);

        continueCommand = currentForm.createCommand(LocalizedStrings.getString((short) 807));

        if (currentStep == 0) {
            String loadData = LocalizedStrings.getString((short) 933);
            FormItem[] infoItems = FormItem2.splitText(currentForm, loadData, false, true,
                    -1, true, 0, false);

            for (int i = 0; i < infoItems.length; i++) {
                // The intro text is wrapped into lines. The last line becomes the label of the
                // email input and the earlier lines are shown as text. A new account allows 80
                // characters, an existing one the descriptor's limit.
                if (i == infoItems.length - 1) {
                    int maxLength = isNewAccount ? 80 : account.maxLoginLength;
                    if (StringUtils.isEmpty(model.emailAddress)) {
                        model.emailAddress = "";
                    }

                    emailField = FormItem2.createNumericItem(currentForm, ((TextItem) infoItems[i]).getText(),
                            model.emailAddress, 2, maxLength);
                } else {
                    String text = ((TextItem) infoItems[i]).getText();
                    TextItem line = FormItem2.newTextItemColored(currentForm, text, false, true, ItemScreen.itemColor,
                            true, false);
                    currentForm.addItem(line);
                }
            }

            if (emailField != null) {
                currentForm.addItem(emailField);
            }

            loadData = LocalizedStrings.getString((short) 418);

            int emailSplit;
            if (StringUtils.isEmpty(model.loginName) && !StringUtils.isEmpty(model.emailAddress)
                    && (emailSplit = model.emailAddress.indexOf("@")) > 0) {
                model.emailAddress.substring(0, emailSplit);
            }

            loginNameField = FormItem2.createNumericItem(currentForm, loadData, "", 2, 80);
            currentForm.addItem(loginNameField);

            // Only a new account gets a password input on this page. It starts from passwordText,
            // which the manual-setup command fills from the sign-in form.
            if (isNewAccount) {
                passwordField = (TextInputItem) FormItem2.createLabeledItem(currentForm,
                        LocalizedStrings.getString((short) 389), null, passwordText, 536936448, 80);
                currentForm.addItem(passwordField);
            }

            int[] tags = {1117250, 1117251};

            loadData = LocalizedStrings.getString((short) 939);

            String[] protocolLabels = new String[EmailUtils.getIncomingProtocols(true).length];
            // The radio starts on the protocol held by the incoming slot, or on the first entry
            // when nothing matches. updateFieldState later maps the checked index back to a
            // protocol name.
            int buttonIndex = 0;
            String[] protocols = EmailUtils.getIncomingProtocols(true);
            for (int i = 0; i < protocols.length; i++) {
                String current = incomingServer != null ? incomingServer.service : null;
                if (protocols[i].equals(current)) {
                    buttonIndex = i;
                    break;
                }
            }

            protocolChoice = RadioGroup.create(currentForm, loadData, EmailUtils.getIncomingProtocols(true),
                    protocolLabels, tags);
            protocolChoice.setChecked(buttonIndex, true);

            TextItem spacer = FormItem2.newTextItem(currentForm, "", false, true);
            currentForm.addItem(spacer);

            currentForm.addItem(FormItem2.createSpacer(currentForm, 5, true));
            currentForm.addItem(protocolChoice);

            loadData = LocalizedStrings.getString((short) 762);
            emailNextButton = FormItem2.createCommandItem(currentForm, this, continueCommand, FormItem2.NO_ID, loadData,
                    true);
            emailNextButton.setPadding(1);
            emailNextButton.setPreferredSize(new Size(80, 1));
            currentForm.addItem(emailNextButton);

            spacer = FormItem2.newTextItem(currentForm, "", false, true);
            currentForm.addItem(spacer);

            currentForm.setFocus(emailField);
            currentForm.setItemVisible(doneCommand, false);
        } else if (currentStep == 1) {
            String loadData = LocalizedStrings.getString((short) 926);
            String host = incomingServer != null ? incomingServer.addr : "";
            popHostField = (TextInputItem) FormItem2.createNumericItem(currentForm, loadData, host, 0, 128);

            loadData = LocalizedStrings.getString((short) 924);
            String port = incomingServer != null ? incomingServer.port : "";
            // Port inputs hold at most five characters; isInvalidPort checks them when the page is
            // left.
            popPortField = (TextInputItem) TextInputItem.createItemWithMode(currentForm, loadData, port, 131072, 5,
                    true);

            int[] tags = {1117250, 1117251};

            String[] securityLabels = new String[EmailUtils.getProtocolNames().length];
            int buttonIndex = 0;
            String[] securities = EmailUtils.getProtocolNames();
            for (int i = 0; i < securities.length; i++) {
                String current = incomingServer != null ? incomingServer.security : null;
                if (securities[i].equals(current)) {
                    buttonIndex = i;
                    break;
                }
            }

            // The security choice starts from the slot's current value and defaults to the first
            // name from getProtocolNames when nothing matches.
            popSecurityChoice = RadioGroup.create(currentForm, " ", EmailUtils.getProtocolLabels(), securityLabels,
                    tags);
            popSecurityChoice.setChecked(buttonIndex, true);
            // The row ticked at first is the security held, so a typed port stays until another is ticked
            incomingServer.security = securities[buttonIndex];

            currentForm.addItem(popHostField);
            currentForm.addItem(FormItem2.createSpacer(currentForm, 5, true));
            currentForm.addItem(popPortField);
            currentForm.addItem(FormItem2.createSpacer(currentForm, 5, true));
            currentForm.addItem(popSecurityChoice);

            loadData = LocalizedStrings.getString((short) 762);
            popNextButton = FormItem2.createCommandItem(currentForm, this, continueCommand, FormItem2.NO_ID, loadData,
                    true);
            popNextButton.setPadding(1);
            popNextButton.setPreferredSize(new Size(80, 1));
            currentForm.addItem(popNextButton);

            TextItem spacer = FormItem2.newTextItem(currentForm, "", false, true);
            currentForm.addItem(spacer);

            currentForm.setFocus(popHostField);
            currentForm.setItemVisible(doneCommand, false);
        } else if (currentStep == 2) {
            String loadData = LocalizedStrings.getString((short) 930);
            String host = outgoingServer != null ? outgoingServer.addr : "";
            smtpHostField = (TextInputItem) FormItem2.createNumericItem(currentForm, loadData, host, 0, 128);

            loadData = LocalizedStrings.getString((short) 928);
            String port = outgoingServer != null ? outgoingServer.port : "";
            smtpPortField = (TextInputItem) TextInputItem.createItemWithMode(currentForm, loadData, port, 131072,
                    5, true);

            int[] tags = {1117250, 1117251};

            String[] securityLabels = new String[EmailUtils.getProtocolNames().length];
            int buttonIndex = 0;
            String[] securities = EmailUtils.getProtocolNames();
            for (int i = 0; i < securities.length; i++) {
                String current = outgoingServer != null ? outgoingServer.security : "";
                if (securities[i].equals(current)) {
                    buttonIndex = i;
                    break;
                }
            }

            smtpSecurityChoice = RadioGroup.create(currentForm, "", EmailUtils.getProtocolLabels(), securityLabels,
                    tags);
            smtpSecurityChoice.setChecked(buttonIndex, true);
            outgoingServer.security = securities[buttonIndex];

            int[] authTags = {1125153, 1125152};
            String[] authLabels = {LocalizedStrings.getString((short) 932), LocalizedStrings.getString((short) 932)};

            // The authentication box keeps its previous tick across rebuilds of this page, because
            // the old item is read before it is replaced. On the first visit it starts ticked.
            boolean selected = true;
            if (smtpAuthCheckbox != null) {
                selected = smtpAuthCheckbox.isChecked();
            }

            smtpAuthCheckbox = CheckItem.create(currentForm, "", authLabels, authTags);
            smtpAuthCheckbox.setChecked(selected, false);

            currentForm.addItem(smtpHostField);
            currentForm.addItem(FormItem2.createSpacer(currentForm, 5, true));
            currentForm.addItem(smtpPortField);
            currentForm.addItem(FormItem2.createSpacer(currentForm, 5, true));
            currentForm.addItem(smtpSecurityChoice);
            currentForm.addItem(FormItem2.createSpacer(currentForm, 5, true));
            currentForm.addItem(smtpAuthCheckbox);

            loadData = LocalizedStrings.getCurrentString(LanguageStrings.codeTable121);
            smtpNextButton = FormItem2.createCommandItem(currentForm, this, continueCommand, FormItem2.NO_ID, loadData,
                    true);
            smtpNextButton.setPadding(1);
            smtpNextButton.setPreferredSize(new Size(80, 1));
            currentForm.addItem(smtpNextButton);

            TextItem spacer = FormItem2.newTextItem(currentForm, "", false, true);
            currentForm.addItem(spacer);

            currentForm.setFocus(smtpHostField);
            currentForm.setItemVisible(nextCommand, false);
        }

        currentForm.setLeftCommand(backCommand);
    }

    /**
     * Copies what the sign-in inputs hold back into the model, skipping any input that was never
     * built. model.domain comes from the address field's user data, set in buildLoginForm.
     */
    public final void saveState() {
        SigninModel model = (SigninModel) params;

        if (addressField != null) {
            model.emailAddress = addressField.getText();
            model.domain = (String) addressField.getUserData();
        }

        if (loginField != null) {
            model.loginName = loginField.getText();
        }

        if (passwordField != null) {
            model.password = passwordField.getText();
        }

        if (sslCheckbox != null) {
            model.savePassword = sslCheckbox.isChecked();
        }
    }

    public final void onStart(IntMap cfg) {
    }

    /**
     * Returns true when the screen must be redrawn. Events are checked in this order: wizard or
     * step 4 replies keyed by event.count, provider results (count 530), replies to this screen's
     * own request, unmatched failures, and last the domain-suggestion and 474 notices. Most
     * failures show an error and set pendingStep instead of rebuilding at once.
     */
    public final boolean handleEvent(Envelope event) {
        boolean redraw = false;

        String curId = store.getAccountName();
        String caredId = null;
        Object payload = null;
        // Only ClientRequest payloads carry the account name and inner payload used to recognise a
        // reply to pendingData; for other payloads both stay null.
        if (event != null && event.payload != null && event.payload instanceof ClientRequest) {
            ClientRequest data = (ClientRequest) event.payload;
            caredId = data.name;
            payload = data.payload;
        }

        SigninModel model = (SigninModel) params;

        // Outside the wizard and when the count is not 19, only step 4 consumes events here. Type
        // 201 clears the chosen server and 303 switches to manual setup; both return to the
        // sign-in form once the error has been handled.
        if (event.count != 19 && currentStep != 0 && currentStep != 1 && currentStep != 2) {
            if (currentStep == 4) {
                boolean consumed = false;
                if (event.count == 5) {
                    if (event.type == 201 || event.type == 303) {
                        clearForm(true);
                    }

                    if (event.type == 201) {
                        model.serverId = null;
                        pendingStep = 3;
                    } else if (event.type == 303) {
                        model.manualSetup = true;
                        pendingStep = 3;
                    }

                    if (event.type == 201 || event.type == 303) {
                        store.getStore().reload();
                        showErrorFor(event);
                        consumed = true;
                    }
                }

                if (consumed) {
                    return true;
                }
            }
        } else {
            boolean consumed = false;
            if (event.count == 19) {
                // Count 19 with type 200 completes the wizard. The entered servers become a
                // provider descriptor, a saved account with the same address is pointed at it, and
                // a full account update is requested for the server id of the account named in the
                // reply.
                if (event.type == 200) {
                    clearForm(false);
                    String providerId = buildAccountFromForm();

                    AccountManager manager;
                    int pos;
                    // findAccountIndex returns a negative index when no saved account matches;
                    // then only the new descriptor is recorded.
                    if ((pos = (manager = store.getStore()).findAccountIndex("", store.getServerName(),
                            emailField.getText())) >= 0) {
                        AccountInfo scratch;
                        (scratch = manager.getAccount(pos)).providerId = providerId;
                        manager.saveAccounts(scratch.sessionId);
                    }

                    store.setServerName(providerId);

                    ClientRequest data = (EmailClientRequest) event.payload;
                    AccountInfo created = store.getStore().findAccountByName(data.name);
                    model.serverId = ((email40.app.config.AccountInfo) created.getApplicationAccount()).serverId;

                    store.getStore().reload();

                    resetOnReturn = false;
                    pendingData = EmailLogic.getInstance().updateAccountFull(model.emailAddress, model.emailAddress,
                            model.password, model.savePassword, false, model.loginName, model.serverId, false);

                    // A null handle means no request was sent, so the result is handled at once.
                    // Otherwise a progress dialog waits for the reply, and its extra command
                    // returns to the sign-in form through onCommand.
                    if (pendingData == null) {
                        handleRequest(params, true);
                    } else {
                        ItemScreen dialog = DialogFactory.createProgressDialog((short) 1, null, this, false,
                                model.emailAddress);
                        extraCommand = new Command(LocalizedStrings.getString((short) 728), Command.SCREEN, 1);
                        dialog.setRightCommand(extraCommand);
                        showForm(dialog);
                    }
                    consumed = true;
                } else if (event.type == 201) {
                    clearForm(true);
                    showErrorFor(event);
                    consumed = true;
                } else if (event.type == 303) {
                    clearForm(true);
                    store.getStore().reload();
                    model.manualSetup = true;
                    resetOnReturn = true;
                    pendingStep = 3;
                    showErrorFor(event);
                    consumed = true;
                }
            }

            if (consumed) {
                return true;
            }
        }

        // Count 530 carries a provider descriptor. With server entries it becomes the store's
        // server name. If it has no test address and no login name is known, step 5 asks for one;
        // otherwise a provider other than "Other" goes through saveAccount and an "Other" provider
        // submits the typed values. Without a descriptor or entries, the user is sent to wizard
        // step 0 after an error.
        if (event.count == 530) {
            AccountDescriptor account;
            if (event.payload != null && (account = (AccountDescriptor) event.payload).entries != null) {
                store.setServerName(account.accountKey);
                if (StringUtils.isEmpty(account.testAddress) && StringUtils.isEmpty(model.loginName)) {
                    if (isOtherProvider) {
                        String name = addressField.getText().trim();
                        int emailSplit = name.indexOf(64);
                        model.emailAddress = name;
                        model.domain = name.substring(emailSplit + 1, name.length());
                        model.password = passwordField.getText();
                    }
                    clearForm(true);
                    showStep(5);
                    return true;
                }

                if (!isOtherProvider) {
                    saveAccount(passwordChanged);
                    return true;
                }

                String name = addressField.getText().trim();
                int emailSplit = name.indexOf(64);
                model.emailAddress = name;
                model.domain = name.substring(emailSplit + 1, name.length());
                model.password = passwordField.getText();
                submitAccount();
                return true;
            }

            clearForm(true);
            showErrorFor(Envelope.ofFullValue(-1, 305, 19, null, 50029));
            store.getStore().reload();
            readFieldsIntoModel();
            pendingStep = 0;
            return true;
        }

        // A reply belongs to this screen only when its account name equals the store's current one
        // and its payload equals the handle kept in pendingData.
        if (curId != null && caredId != null && curId.equals(caredId) && pendingData != null
                && pendingData.equals(payload)) {
            // Success: the account is marked verified and saved, and the controller is told about
            // it only the first time it becomes verified.
            if (event.type == 200) {
                handleRequest(params, false);
                clearForm(false);

                ClientRequest data = (ClientRequest) event.payload;
                AccountInfo seller;
                if ((seller = store.getStore().findAccountByName(data.name)) != null) {
                    boolean created = !seller.isVerified;
                    seller.isVerified = true;
                    store.getStore().saveAccounts(seller.sessionId);
                    if (created) {
                        BaseController.activeController.addField(seller.sessionId, null, (short) 2, (short) 1);
                    }
                }
            } else if (event.type == 201) {
                // Failure: a password error is not reported here, the inputs are copied into the
                // model, and the cache gets an entry keyed and valued 19. After the alert, an
                // existing account returns to the sign-in form and a new one to the wizard.
                redraw = true;
                clearForm(true);

                if (!BaseScreen.isPasswordError(event)) {
                    showErrorFor(event);
                }

                readFieldsIntoModel();
                store.getStore().reload();
                cache.put(new Short((short) 19), new Short((short) 19));

                if (!isNewAccount) {
                    pendingStep = 3;
                } else {
                    pendingStep = 0;
                }
            } else if (event.type == 300 || event.type == 301 || event.type == 303) {
                redraw = true;
                clearForm(true);
                showErrorFor(event);
                readFieldsIntoModel();
                store.getStore().reload();
                pendingStep = 3;
            } else if (event.type == 304) {
                redraw = true;
                clearForm(true);
                showErrorFor(event);
                store.getStore().reload();
                readFieldsIntoModel();

                int emailSplit;
                if (model.emailAddress != null && (emailSplit = model.emailAddress.indexOf("@")) > 0
                        && StringUtils.isEmpty(model.loginName)) {
                    model.loginName = model.emailAddress.substring(0, emailSplit);
                }

                model.showLoginName = true;
                model.manualSetup = true;
                pendingStep = 3;
            } else if (event.type != 305) {
                // 306 offers a server choice: the reply's account name is stored in model.name and
                // step 4 is shown at once, without waiting for an alert.
                if (event.type == 306) {
                    redraw = true;
                    clearForm(true);
                    model.name = ((EmailClientRequest) event.payload).name;
                    readFieldsIntoModel();
                    showStep(4);
                } else if (event.type == 101) {
                    redraw = true;
                    clearForm(true);
                    showAlert(1123648, LocalizedStrings.getString((short) 864),
                            LocalizedStrings.getString((short) 778), null, -1);
                    readFieldsIntoModel();
                    store.getStore().reload();
                    cache.put(new Short((short) 19), new Short((short) 19));

                    if (!isNewAccount) {
                        pendingStep = 3;
                    } else {
                        pendingStep = 0;
                    }
                }
            } else {
                // 305 returns to wizard step 0 after the error.
                redraw = true;
                clearForm(true);
                showErrorFor(event);
                store.getStore().reload();
                readFieldsIntoModel();
                pendingStep = 0;
            }
        } else if ((curId == null || caredId == null) && event.type == 201) {
            redraw = true;
            clearForm(true);

            if (!BaseScreen.isPasswordError(event)) {
                showErrorFor(event);
            }

            readFieldsIntoModel();
            store.getStore().reload();
            cache.put(new Short((short) 19), new Short((short) 19));

            if (!isNewAccount) {
                pendingStep = 3;
            } else {
                pendingStep = 0;
            }
        }

        // an empty address field offers the provider's domains as suffixes
        if (event.type == 6 && !StringUtils.hasText(addressField != null ? addressField.getText() : null)) {
            String[] domains = null;

            if (!isNewAccount) {
                AccountDescriptor item = (AccountDescriptor) session.findItemById(model.accountId);
                domains = item.getServiceNames();
            }

            // One domain fills the address field with "@" plus the domain at once. Several open
            // list 1001, whose options onCommand turns back into an address.
            if (domains != null) {
                if (domains.length == 1) {
                    String domainName = "@" + domains[0];
                    addressField.setText2(domainName);
                    addressField.computeCacheKey();
                } else {
                    showList(1, false, LocalizedStrings.getString((short) 807),
                            LocalizedStrings.getString((short) 725), 1001);
                    FormItem[] header = FormItem2.splitText(listScreen, LocalizedStrings.getString((short) 185),
                            false, true, ItemScreen.titleColor, true, 0, false);

                    for (int i = 0; i < header.length; i++) {
                        listScreen.addItem(header[i]);
                    }

                    // At most three domains are offered, followed by one extra option. The full
                    // domain array is stored as the list's user data for onCommand.
                    for (int i = 0; i < domains.length && i < 3; i++) {
                        listScreen.addItem(FormItem2.createSingleChoice(listScreen, domains[i]));
                    }

                    listScreen.addItem(FormItem2.createSingleChoice(listScreen, LocalizedStrings.getString((short) 698)));

                    setListVisible(true);

                    listScreen.setUserData(domains);
                }
            }
        }

        // 474 is also the value the offline branch of sign-in in handleSoftKey builds its envelope
        // from.
        if (event.type == 474) {
            showMessageById(50040);
        }

        return redraw;
    }

    /**
     * Turns the wizard answers into a generic provider descriptor keyed by the address's domain,
     * saves it and returns the key. The incoming and outgoing slots become two ServerEntry records
     * that use the same numeric codes buildLoginForm reads: protocol 0 IMAP, 3 POP3, 4 SMTP, ssl 1
     * SSL and 2 TLS. An existing descriptor with the same key is updated in place instead of being
     * added again.
     */
    private String buildAccountFromForm() {
        String address = emailField.getText();
        String host = address.substring(address.indexOf("@") + 1, address.length());

        String providerFolder = host + ".other.manual";

        boolean created = false;

        AccountDescriptor account;
        if ((account = (AccountDescriptor) MailStore.getInstance().findItemById(providerFolder)) == null) {
            account = new AccountDescriptor();
            created = true;
        }

        account.baseKey = "Other";
        account.providerDomain = host;
        account.accountKey = providerFolder;
        account.autoConfig = false;
        account.credentials = null;
        account.generic = true;
        account.syncEnabled = false;

        email40.app.html.ProviderLookup lookup;
        // The provider type comes from the lookup service when one is registered; otherwise the
        // descriptor keeps its current version, which then drives the flags below.
        if ((lookup = (email40.app.html.ProviderLookup) ServiceRegistry.getService(providerLookupClass == null
                ? (providerLookupClass = classForName("email40.app.html.ProviderLookup")) : providerLookupClass)) != null) {
            account.version = lookup.identifyProviderType("GENERIC", account.providerDomain);
        }

        // Types 2, 8 and 9 set usesOauth. Type 1 sets verifyCert. Every other type sets
        // neither.
        if (account.version != 2 && account.version != 8 && account.version != 9) {
            if (account.version == 1) {
                account.verifyCert = true;
            }
        } else {
            account.usesOauth = true;
        }

        // Without a login name, "test@" plus the domain is stored as test address. The sign-in
        // path and the 530 handler treat an empty test address as a reason to ask for a login
        // name.
        account.testAddress = "";
        String loginName = loginNameField != null ? loginNameField.getText().trim() : "";
        if (StringUtils.isEmpty(loginName)) {
            account.testAddress = "test@" + host;
        }

        account.tlsOnly = false;
        account.hasPassword = false;
        account.legacy = false;

        account.entries = new Vector();

        // The incoming entry is type 2 and preferred, matching the preferred filter in
        // buildLoginForm. "pop3" selects protocol 3 and anything else 0, which in turn sets
        // secondaryType or primaryType on the descriptor.
        ServerEntry server = new ServerEntry();
        server.type = 2;
        if ("pop3".equals(incomingServer.service)) {
            server.protocol = 3;
        } else {
            server.protocol = 0;
        }
        // Integer.parseInt throws for a non-numeric port; from step 2, onCommand has checked both
        // ports with isInvalidPort before this runs.
        server.port = Integer.parseInt(incomingServer.port);
        server.host = incomingServer.addr;
        server.preferred = 1;
        server.ssl = 0;
        if ("SSL".equals(incomingServer.security)) {
            server.ssl = 1;
        } else if ("TLS".equals(incomingServer.security)) {
            server.ssl = 2;
        }

        // authType "none" maps to auth 0, and any other value, null included, to 1.
        if ("none".equals(incomingServer.authType)) {
            server.auth = 0;
        } else {
            server.auth = 1;
        }

        if (server.protocol == 0) {
            account.primaryType = true;
        } else if (server.protocol == 3) {
            account.secondaryType = true;
        }

        if (server.ssl == 1) {
            account.extraKey = "ssl://" + server.host + ":" + server.port;
        } else {
            account.extraKey = "socket://" + server.host + ":" + server.port;
        }

        account.entries.addElement(server);

        // The outgoing entry is type 1 with protocol 4 and status 1; its security and
        // authentication use the same mappings as the incoming one.
        ServerEntry smtp = new ServerEntry();
        smtp.type = 1;
        smtp.protocol = 4;
        smtp.port = Integer.parseInt(outgoingServer.port);
        smtp.host = outgoingServer.addr;
        smtp.status = 1;
        smtp.ssl = 0;
        if ("SSL".equals(outgoingServer.security)) {
            smtp.ssl = 1;
        } else if ("TLS".equals(outgoingServer.security)) {
            smtp.ssl = 2;
        }

        if ("none".equals(outgoingServer.authType)) {
            smtp.auth = 0;
        } else {
            smtp.auth = 1;
        }

        // An empty outgoing host marks the descriptor as having no outgoing server, but the entry
        // is still stored.
        account.hasOutgoing = true;
        if (StringUtils.isEmpty(smtp.host)) {
            account.hasOutgoing = false;
        }

        account.entries.addElement(smtp);

        account.updateSlots();

        // A newly created descriptor is signed, allowed for the id returned by getImsi from the
        // store's listener, and added. The store is saved in both cases.
        if (created) {
            account.computeSignature();
            String userId = MailStore.getInstance().getListener().getImsi();
            if (!account.allowed.contains(userId)) {
                account.allowed.addElement(userId);
            }

            MailStore.getInstance().addItem(account);
        }

        MailStore.getInstance().save();

        return account.accountKey;
    }

    /**
     * Handles every soft key and button of the forms this screen owns. Base-class handling runs
     * first, then in order: the domain list, a handled alert (which may save and rebuild
     * pendingStep), the progress dialog's extra command, and last the current step. Steps 3 and
     * higher are checked first and return; the wizard steps 0 to 2 are handled at the end, and
     * only for commands from currentForm.
     */
    public final void onCommand(Command cmd, FormItem item, ItemScreen screen) {
        SigninModel model = (SigninModel) params;

        boolean[] result = super.handleCommand(cmd);

        // List 1001 is the domain chooser opened by handleEvent. OK writes the picked domain into
        // the address field, and cancel leaves the screen.
        if (pendingId == 1001) {
            if (cmd == okCommand) {
                Object[] values = listScreen.collectValues();
                String[] labels = (String[]) listScreen.getUserData();
                getSecondaryCommand();

                int first;
                int shown = Math.min(labels.length, 3);
                // The list holds the header lines, then one option per domain (at most three), then
                // one final extra option. So the options start at values.length - (shown + 1). For
                // example, with 2 header lines and 2 domains there are 5 values and the options
                // start at index 2. Picking the extra option (index 4) gives an offset of 2, which
                // is not below shown, so the address field is set to "".
                for (int i = first = values.length - (shown + 1); i < values.length; i++) {
                    if (values[i] instanceof Boolean && ((Boolean) values[i]).booleanValue()) {
                        String edited = "";
                        if (i - first < shown) {
                            edited = "@" + labels[i - first];
                        }

                        addressField.setText2(edited);
                        addressField.computeCacheKey();
                        break;
                    }
                }
            } else if (cmd == cancelCommand) {
                getSecondaryCommand();
                navigator.goBack();
            }
        }

        // When the base class reports its first flag, alert 2 with the second flag set saves with
        // a password reset. A pending generic-provider switch is then applied, and any step
        // recorded by handleEvent is rebuilt before pendingStep is cleared.
        if (result[0]) {
            switch (alertId) {
                case 2:
                    if (result[1]) {
                        getDefaultCommand();
                        saveAccount(true);
                    }
                    break;
                default:
                    break;
            }

            if (pendingReset) {
                pendingReset = false;
                model.accountId = ((AccountDescriptor) MailStore.getInstance().findItemById("Other")).accountKey;
            }

            getDefaultCommand();

            if (pendingStep != -1) {
                showStep(pendingStep);
                pendingStep = -1;
            }
        }

        // The progress dialog's extra command calls commitPending and returns to the sign-in form,
        // with the current inputs copied into the model first.
        if (cmd == extraCommand) {
            commitPending();
            readFieldsIntoModel();
            showStep(3);
        }

        if (currentStep != 0 && currentStep != 1 && currentStep != 2) {
            if (currentStep == 4) {
                if (screen == currentForm) {
                    if (cmd == selectCommand) {
                        store.getStore().findAccountByName(model.name);

                        if (currentForm.getFocusItem() != null) {
                            Vector serverNames = null;
                            int index = -1;
                            try {
                                String tag;
                                // The focused row's link holds its index as text; a missing link
                                // leaves the index at -1.
                                if (StringUtils.hasText(tag = currentForm.getFocusItem().getLink())) {
                                    index = Integer.parseInt(tag);
                                }

                                if (index > -1) {
                                    model.serverId = (String) serverNames.elementAt(index);
                                }
                            } catch (Exception e) {
                            }

                            model.serverId = (String) serverNames.elementAt(index);

                            store.getStore().reload();
                            model.name = null;

                            // Choosing a server clears model.name and requests a full update with
                            // the chosen server id. As in the wizard, a null handle is handled at
                            // once, and otherwise a progress dialog waits for the reply.
                            pendingData = EmailLogic.getInstance().updateAccountFull(model.emailAddress,
                                    model.emailAddress, model.password, model.savePassword, false, model.loginName,
                                    model.serverId, false);

                            if (pendingData != null) {
                                ItemScreen dialog = DialogFactory.createProgressDialog((short) 1, null, this, false,
                                        model.emailAddress);
                                extraCommand = new Command(LocalizedStrings.getString((short) 728), Command.SCREEN,
                                        1);
                                dialog.setRightCommand(extraCommand);
                                showForm(dialog);
                                return;
                            }

                            handleRequest(params, true);
                        }
                    } else if (cmd == backSelectCommand) {
                        showStep(3);
                        return;
                    }
                } else if (cmd == extraCommand) {
                    model.serverId = null;
                    store.getStore().reload();
                    showStep(3);
                }
                return;
            }

            // The tips overlay is discarded on close, so handleSoftKey builds a new one the next
            // time tips are requested.
            if (cmd == tipsCloseCommand) {
                tipsOverlay = null;
                setActive(1, false);
                return;
            }

            if (currentStep == 5) {
                if (screen == currentForm) {
                    if (cmd != saveNameCommand && cmd != continueCommand) {
                        // Back from step 5 leaves the screen when this is a new account and there
                        // are no saved items or accounts; otherwise it returns to the sign-in
                        // form.
                        if (cmd == backCommand) {
                            Vector accounts = MailStore.getInstance().getItemsSortedByDate();
                            if (isNewAccount && (accounts.size() == 0 || store.getStore().getAccountCount() == 0)) {
                                getSecondaryCommand();
                                navigator.goBack();
                                return;
                            }
                            showStep(3);
                        }
                    } else {
                        // Saving the login name needs both server slots. The trimmed name is
                        // written into both slots and the model before the empty check. Then an
                        // "Other" provider submits the slots, and any other provider goes through
                        // saveAccount.
                        if (incomingServer == null || outgoingServer == null) {
                            return;
                        }

                        String name = accountNameField.getText().trim();
                        outgoingServer.userName = name;
                        incomingServer.userName = name;
                        model.loginName = name;

                        if (StringUtils.isEmpty(model.loginName)) {
                            showAlert(1123648, LocalizedStrings.getString((short) 947),
                                    LocalizedStrings.getString((short) 778), null, -1);
                            return;
                        }

                        if (!isOtherProvider) {
                            saveAccount(passwordChanged);
                        } else {
                            submitAccount();
                        }
                    }
                }
                return;
            }

            // Step 3, the sign-in form, is handled by handleSoftKey.
            handleSoftKey(cmd, screen);
            return;
        }

        if (screen == currentForm) {
            // Every command on step 0 first copies the typed values into the server slots,
            // guessing hosts and ports from the address.
            if (currentStep == 0) {
                updateFieldState(emailField, true);
                updateFieldState(passwordField, true);
                updateFieldState(protocolChoice, true);
                updateFieldState(loginNameField, true);

                if (cmd != doneCommand && cmd != continueCommand) {
                    if (cmd == backCommand) {
                        Vector accounts = MailStore.getInstance().getItemsSortedByDate();
                        // Back goes to the sign-in form unless this is a new account with no saved
                        // items or accounts, in which case the screen is left.
                        if (!isNewAccount || accounts.size() != 0 && store.getStore().getAccountCount() > 0) {
                            showStep(3);
                            return;
                        }
                        getSecondaryCommand();
                        navigator.goBack();
                    }
                } else {
                    // Continue checks the address (present, then well-formed) and then the
                    // password. Each failure shows one alert and stays on step 0.
                    String address = emailField.getText().trim();

                    String backRef = null;
                    if (!StringUtils.hasText(address)) {
                        backRef = LocalizedStrings.getCurrentString(LanguageStrings.codeTable10);
                    } else if (!EmailUtils.isValidAddress(address)) {
                        backRef = LocalizedStrings.getStringWithArgs((short) 334, new String[]{address});
                    }

                    boolean skip;
                    if (backRef != null) {
                        showAlert(1123648, backRef, LocalizedStrings.getString((short) 778), null, -1);
                        skip = true;
                    } else {
                        skip = false;
                    }

                    if (!skip) {
                        String password = passwordField.getText().trim();
                        String passwordError = null;
                        if (!StringUtils.hasText(password)) {
                            passwordError = LocalizedStrings.getString((short) 346);
                        }

                        boolean passwordSkip;
                        if (passwordError != null) {
                            showAlert(1123648, passwordError, LocalizedStrings.getString((short) 778), null, -1);
                            passwordSkip = true;
                        } else {
                            passwordSkip = false;
                        }

                        if (!passwordSkip) {
                            showStep(1);
                            return;
                        }
                    }
                }
            } else if (currentStep == 1) {
                // Step 1 stores the chosen security, host and port before validating. A host needs
                // a dot that is neither first nor last, and a port must be digits up to 65535.
                updateFieldState(popSecurityChoice, true);

                if (cmd == doneCommand || cmd == continueCommand) {
                    if (isInvalidHost(popHostField.getText())) {
                        String message = LocalizedStrings.getString((short) 923);
                        currentForm.setFocus(popHostField);
                        showAlert(1123648, message, LocalizedStrings.getString((short) 778), null, -1);
                        return;
                    }

                    if (isInvalidPort(popPortField.getText())) {
                        String message = LocalizedStrings.getString((short) 922);
                        currentForm.setFocus(popPortField);
                        showAlert(1123648, message, LocalizedStrings.getString((short) 778), null, -1);
                        return;
                    }

                    showStep(2);
                }

                if (cmd == backCommand) {
                    showStep(0);
                    return;
                }
            } else if (currentStep == 2) {
                // Step 2 repeats the step 1 checks for the outgoing server.
                updateFieldState(smtpSecurityChoice, true);

                if (cmd == nextCommand || cmd == continueCommand) {
                    if (isInvalidHost(smtpHostField.getText())) {
                        String message = LocalizedStrings.getString((short) 923);
                        currentForm.setFocus(smtpHostField);
                        showAlert(1123648, message, LocalizedStrings.getString((short) 778), null, -1);
                        return;
                    }

                    if (isInvalidPort(smtpPortField.getText())) {
                        String message = LocalizedStrings.getString((short) 922);
                        currentForm.setFocus(smtpPortField);
                        showAlert(1123648, message, LocalizedStrings.getString((short) 778), null, -1);
                        return;
                    }

                    // Finishing step 2 creates the generic provider and makes it the store's
                    // server name. For a new account it also becomes model.accountId, a generic
                    // entry is added through the lookup service and pendingReset is set; then the
                    // slots are submitted.
                    String providerId = buildAccountFromForm();
                    store.setServerName(providerId);

                    if (isNewAccount) {
                        model.accountId = providerId;
                        email40.app.html.ProviderLookup lookup = (email40.app.html.ProviderLookup) ServiceRegistry.getService(
                                providerLookupClass == null
                                        ? (providerLookupClass = classForName("email40.app.html.ProviderLookup"))
                                        : providerLookupClass);
                        lookup.addGenericProvider();
                        pendingReset = true;
                    }

                    submitAccount();
                }

                if (cmd == backCommand) {
                    showStep(1);
                }
            }
        }
    }

    /**
     * Returns the context commands for the focused item. Sign-in is offered on the sign-in form's
     * inputs (the password only on step 3), on the sign-in button and when nothing is focused.
     * Each wizard button gets continueCommand, the account-name input gets saveNameCommand and its
     * button continueCommand.
     */
    public final Vector getCommands(FormItem item, ItemScreen screen) {
        SigninModel model = (SigninModel) params;
        session.findItemById(model.accountId);

        Vector result = new Vector();

        boolean change = item == addressField
                || item == userNameField
                || item == loginField
                || (item == passwordField && currentStep == 3)
                || item == sslCheckbox
                || item == verifyCertCheckbox
                || item == protocolField
                || item == incomingHostField
                || item == incomingPortField
                || item == incomingSecurityField
                || item == outgoingHostField
                || item == outgoingPortField
                || item == outgoingSecurityField
                || item == outgoingAuthField;
        boolean changed = change || item == secureOption;
        boolean flip = changed || item == null;

        if (flip) {
            result.addElement(signInCommand);
        }

        if (item == tlsOption) {
            result.addElement(manualSetupCommand);
        }

        if (item == emailNextButton) {
            result.addElement(continueCommand);
        }

        if (item == popNextButton) {
            result.addElement(continueCommand);
        }

        if (item == smtpNextButton) {
            result.addElement(continueCommand);
        }

        if (item == accountNameField) {
            result.addElement(saveNameCommand);
        }

        if (item == accountNameButton) {
            result.addElement(continueCommand);
        }

        return result;
    }

    /**
     * Keeps the two checkboxes of the sign-in form consistent and reacts to wizard edits. Events
     * of type 2 drive the checkbox rules: sync on forces save-password on, and save-password off
     * forces sync off. On steps 0 to 2, edits to the address, login name or radios update the
     * server slots without saving.
     */
    public final void onItemEvent(FormItem item, int eventType) {
        SigninModel model = (SigninModel) params;
        AccountDescriptor account = (AccountDescriptor) session.findItemById(model.accountId);

        // Turning sync on when it was off shows a warning first. When the descriptor uses
        // verifyCert, sync also ticks save-password and sets model.savePassword.
        if (item == verifyCertCheckbox && item != null && eventType == 2) {
            if (!model.syncEnabled && verifyCertCheckbox.isChecked()) {
                showAlert(1123650, LocalizedStrings.getCurrentString(LanguageStrings.codeTable8),
                        LocalizedStrings.getString((short) 778), null, -1);
            }

            model.syncEnabled = verifyCertCheckbox.isChecked();

            if (account.verifyCert && model.syncEnabled) {
                verifyCertFlag = true;
                sslCheckbox.setChecked(verifyCertFlag, true);
                model.savePassword = true;
            }
            return;
        }

        // Unticking save-password while sync and savePassword are both on clears both flags and
        // unticks sync.
        if (item == sslCheckbox && verifyCertCheckbox != null && item != null && eventType == 2
                && model.savePassword && !sslCheckbox.isChecked() && model.syncEnabled) {
            model.savePassword = false;
            model.syncEnabled = false;
            verifyCertFlag = false;
            verifyCertCheckbox.setChecked(false, true);
        }

        if (item == sslCheckbox && eventType == 2) {
            model.savePassword = sslCheckbox != null && sslCheckbox.isChecked();
        }

        if (currentStep != 0 && currentStep != 1 && currentStep != 2) {
            if (currentStep == 4) {
                return;
            }

            if (item == sslCheckbox && item != null && eventType == 2) {
                if (!sslCheckbox.isChecked() && account.verifyCert && verifyCertCheckbox != null
                        && verifyCertCheckbox.isChecked()) {
                    verifyCertCheckbox.setChecked(false, true);
                    model.syncEnabled = verifyCertCheckbox.isChecked();
                }

                AccountDescriptor current = (AccountDescriptor) session.findItemById(model.accountId);
                // The security notice appears when save-password is ticked for a descriptor with a
                // non-zero validationState; securityWarningShown limits how often.
                if (sslCheckbox.isChecked() && current != null && current.validationState != 0
                        && !securityWarningShown) {
                    if (current.validationState != 2) {
                        securityWarningShown = true;
                    }
                    showAlert(1123650, LocalizedStrings.getCurrentString(LanguageStrings.codeTable9),
                            LocalizedStrings.getString((short) 778), null, -1);
                }
            }

            FormItem activeItem;
            // An event of type 256 without an item puts a focused text input into edit mode.
            if (item == null && eventType == 256
                    && (activeItem = currentForm.getFocusItem()) instanceof TextInputItem) {
                ((TextInputItem) activeItem).setEditing(true);
            }
            return;
        }

        if (item != null) {
            if (item == emailField || item == loginNameField || item == protocolChoice
                    || item == popSecurityChoice || item == smtpSecurityChoice) {
                updateFieldState(item, false);
                return;
            }

            // Unticking the outgoing authentication box warns the user, unless the event type is
            // 128 or 64.
            if (item == smtpAuthCheckbox && !smtpAuthCheckbox.isChecked() && eventType != 128 && eventType != 64) {
                showAlert(1123648, LocalizedStrings.getString((short) 931), LocalizedStrings.getString((short) 778),
                        null, -1);
            }
        }
    }

    /**
     * Moves wizard input into incomingServer and outgoingServer. For the security radios it resets
     * the port only when the choice changes, and with save also stores host and port. For the
     * authentication box it sets authType. For the address, password and login name it rebuilds
     * both slots from the address, replacing any host and port typed earlier on steps 1 and 2.
     * Returns without change when the item or a needed slot is null.
     */
    private void updateFieldState(FormItem item, boolean save) {
        if (item == null) {
            return;
        }

        SigninModel model = (SigninModel) params;

        if (item != emailField && item != passwordField && item != loginNameField) {
            if (item == popSecurityChoice) {
                if (incomingServer == null) {
                    return;
                }

                // computeCacheKey is used as the index of the checked radio row. A changed choice
                // takes the port from EmailUtils.getPort for that security and the slot's service,
                // and shows it in the port field.
                int variant = popSecurityChoice.computeCacheKey();
                String[] names = EmailUtils.getProtocolNames();
                for (int i = 0; i < names.length; i++) {
                    if (variant == i && incomingServer.security != names[i]) {
                        incomingServer.security = names[i];
                        incomingServer.port = EmailUtils.getPort(names[i], String.valueOf(incomingServer.service))
                                + "";
                        popPortField.setText2(incomingServer.port);
                    }
                }

                if (save) {
                    incomingServer.addr = popHostField.getText();
                    incomingServer.port = popPortField.getText();
                }
                return;
            }

            if (item == smtpSecurityChoice) {
                if (outgoingServer == null) {
                    return;
                }

                int variant = smtpSecurityChoice.computeCacheKey();
                String[] names = EmailUtils.getProtocolNames();
                for (int i = 0; i < names.length; i++) {
                    if (variant == i && outgoingServer.security != names[i]) {
                        outgoingServer.security = names[i];
                        outgoingServer.port = EmailUtils.getPort(names[i], String.valueOf(outgoingServer.service))
                                + "";
                        smtpPortField.setText2(outgoingServer.port);
                    }
                }

                if (save) {
                    outgoingServer.addr = smtpHostField.getText();
                    outgoingServer.port = smtpPortField.getText();
                }
                return;
            }

            if (item == smtpAuthCheckbox) {
                outgoingServer.authType = "none";
                if (smtpAuthCheckbox.isChecked()) {
                    outgoingServer.authType = "login";
                }
            }
            return;
        }

        if (incomingServer != null && outgoingServer != null) {
            String address = emailField.getText().trim();
            outgoingServer.emailAddress = address;
            incomingServer.emailAddress = address;

            String loginName = loginNameField != null ? loginNameField.getText().trim() : "";

            int pos;
            // The login name falls back to the part before '@', and emailDomain takes the part
            // after it. Both need the '@' after at least one character.
            if ((pos = address.indexOf("@")) > 0) {
                if (StringUtils.isEmpty(loginName)) {
                    loginName = address.substring(0, pos);
                }

                emailDomain = address.substring(pos + 1);
            }

            outgoingServer.userName = loginName;
            incomingServer.userName = loginName;

            // With save, the model also takes the address, login name and password. The incoming
            // address set here is replaced by the guessed host below.
            if (save) {
                model.emailAddress = address;
                passwordText = model.password = passwordField.getText();
                incomingServer.addr = address;
                model.loginName = loginName;
            }

            // The protocol comes from the checked row of the step 0 radio, and defaults to "pop3"
            // when that radio has not been built.
            String protocol = "pop3";
            int selected = protocolChoice != null ? protocolChoice.computeCacheKey() : 0;
            String[] services = EmailUtils.getIncomingProtocols(true);
            for (int i = 0; i < services.length; i++) {
                if (selected == i) {
                    protocol = services[i];
                    break;
                }
            }

            String incomingHost;
            String incomingPort;
            if (protocol.equalsIgnoreCase("pop3")) {
                incomingHost = StringUtils.replace(protocol, "3", "") + "." + emailDomain;
                incomingPort = String.valueOf(110);
            } else {
                incomingHost = protocol + "." + emailDomain;
                incomingPort = String.valueOf(143);
            }

            // When the security radios exist, their checked rows set each slot's security and
            // replace the guessed ports with EmailUtils.getPort values.
            if (popSecurityChoice != null) {
                int variant = popSecurityChoice.computeCacheKey();
                String[] names = EmailUtils.getProtocolNames();
                for (int i = 0; i < names.length; i++) {
                    if (variant == i) {
                        incomingServer.security = names[i];
                        incomingPort = EmailUtils.getPort(names[i], String.valueOf(incomingServer.service)) + "";
                        popPortField.setText2(incomingServer.port);
                    }
                }
            }

            String outgoingPort = String.valueOf(25);
            if (smtpSecurityChoice != null) {
                int variant = smtpSecurityChoice.computeCacheKey();
                String[] names = EmailUtils.getProtocolNames();
                for (int i = 0; i < names.length; i++) {
                    if (variant == i) {
                        outgoingServer.security = names[i];
                        outgoingPort = EmailUtils.getPort(names[i], String.valueOf(outgoingServer.service)) + "";
                        smtpPortField.setText2(outgoingServer.port);
                    }
                }
            }

            // In this branch the outgoing slot becomes SMTP at "smtp." plus the domain, and both
            // slots use "login" authentication. An empty outgoing port falls back to 25.
            incomingServer.service = protocol;
            incomingServer.addr = incomingHost;
            incomingServer.port = incomingPort;
            incomingServer.authType = "login";

            outgoingServer.service = "smtp";
            outgoingServer.addr = "smtp." + emailDomain;
            outgoingServer.port = outgoingPort;
            if (outgoingServer.port == null || "".equals(outgoingServer.port)) {
                outgoingServer.port = String.valueOf(25);
            }

            outgoingServer.authType = "login";
        }
    }

    private static String appendDomain(String query, String domain) {
        String result = query;
        if (StringUtils.hasText(result) && result.indexOf(64) == -1 && StringUtils.hasText(domain)) {
            result = result + domain;
        }
        return result;
    }

    /**
     * Handles the soft keys of the sign-in form (step 3). Before dispatching, it refreshes the
     * snapshot from a saved account, recomputes settingsChanged and passwordChanged, and clears
     * model.loginName unless a manual-setup return is in progress. Sign-in validates and then
     * either submits directly, asks for a login name, saves, or starts a provider lookup with a
     * progress dialog.
     */
    private void handleSoftKey(Command command, ItemScreen screen) {
        SigninModel model = (SigninModel) params;

        AccountInfo account = store.getStore().findAccountByName(model.name);
        AccountDescriptor descriptor = (AccountDescriptor) session.findItemById(model.accountId);

        if (account != null) {
            userNameText = account.userName;
            passwordText = account.getPassword();
            loginText = account.userName;
        }

        String typed;
        if ((typed = addressField.getText()) == null) {
            typed = "";
        }

        String address = appendDomain(typed.trim(), model.domain);

        settingsChanged = !address.equals(appendDomain(userNameText, domainText));
        String previousUserName = userNameText;

        // With no previous password, the change flag stays false.
        passwordChanged = passwordText != null ? !passwordText.equals(passwordField.getText()) : false;

        // model.loginName survives only while resetOnReturn and manualSetup are both set;
        // otherwise it is cleared before each command is handled.
        if (!resetOnReturn || !model.manualSetup) {
            model.loginName = null;
        }

        if (command == tipsCommand) {
            if (tipsOverlay == null) {
                // The tips overlay is built once and reused until closed. Its card is nine tenths
                // of the usable width, for example 216 for a usable width of 240.
                int width = DisplayManager.getInstance().getUsableSize().width * 9 / 10;

                tipsOverlay = new ItemScreen(this, "LoginTipsOverlay");
                tipsOverlay.enableWrap(true);

                FormItem2 tipText = FormItem2.createImageItem(tipsOverlay, 1123651, "", true);
                tipText.setPadding(1);
                tipText.setFullWidth(false);

                tipsOverlay.addItem(FormItem2.createSpacer(tipsOverlay, 6, true));
                tipsOverlay.addItem(tipText);
                tipsOverlay.addItem(FormItem2.createSpacer(tipsOverlay, 6, true));

                HelpPager card = HelpPager.create(tipsOverlay, width);
                tipsOverlay.addItem(card);
                card.layout();

                tipsCloseCommand = tipsOverlay.createExitCommand(LocalizedStrings.getString((short) 734));
                tipsOverlay.setRightCommand(tipsCloseCommand);

                tipText.computeSize();
                tipsOverlay.fitBounds(card, new Size(width, 0));

                tipsOverlay.setLayoutFlags(33);
            }

            // The overlay is handed to the controller only when the display does not already hold
            // it, so repeated presses do not add it twice.
            if (!DisplayManager.getInstance().contains(tipsOverlay)) {
                BaseController.activeController.setData(tipsOverlay);
            }
            return;
        }

        if (command == helpCommand) {
            ItemScreen dialog = DialogFactory.createCommandDialog(LocalizedStrings.getString((short) 685),
                    null, null, this, 1114673, false, false, true);

            closeHelpCommand = new Command(LocalizedStrings.getString((short) 728), Command.SCREEN, 1);
            cancelHelpCommand = new Command(LocalizedStrings.getString((short) 778), Command.SCREEN, 1);

            dialog.setItemVisible(cancelHelpCommand, false);
            dialog.setRightCommand(closeHelpCommand);

            BaseController.activeController.setData(dialog);
            return;
        }

        if (command == cancelHelpCommand) {
            BaseController.activeController.showMessage(model.accountId);
            return;
        }

        if (command == closeHelpCommand) {
            setActive(1, false);
            return;
        }

        // Manual setup switches to the wizard as a new account, carrying the typed address and the
        // trimmed password into its first page.
        if (command == manualSetupCommand) {
            isNewAccount = true;
            model.emailAddress = address;
            model.password = passwordField.getText().trim();
            passwordText = model.password;
            showStep(0);
            return;
        }

        if (command == signInCommand) {
            // Offline, no validation runs: an envelope built from 474 and a fresh
            // EmailClientRequest is posted instead.
            if (CommunicationManager.isOffline()) {
                Envelope request = Envelope.ofValue(474, 201, new EmailClientRequest());
                NavigationController.getInstance().postEvent(request);
                return;
            }

            String error = null;
            AccountManager manager = store.getStore();
            AccountDescriptor current = (AccountDescriptor) session.findItemById(model.accountId);

            String entered;
            if ((entered = addressField.getText()) == null) {
                entered = "";
            }
            entered = entered.trim();

            // In modes 1 and 2, the first failing check among empty address, empty password and
            // malformed address sets the message; the address format is not checked for
            // descriptors with hasPassword or version 11. After that, an already verified account
            // with the same address replaces any message when the model has no account index.
            if (model.mode == 1 || model.mode == 2) {
                if (!StringUtils.hasText(entered)) {
                    error = LocalizedStrings.getCurrentString(LanguageStrings.codeTable10);
                } else if (!StringUtils.hasText(passwordField.getText())) {
                    error = LocalizedStrings.getString((short) 346);
                } else if (!current.hasPassword && current.version != 11
                        && !EmailUtils.isValidAddress(entered)) {
                    error = LocalizedStrings.getStringWithArgs((short) 334, new String[]{entered});
                }

                int pos;
                AccountInfo existing;
                if (model.accountIndex < 0 && (pos = manager.findAccountIndex("", model.accountId, entered)) >= 0
                        && (existing = manager.getAccount(pos)) != null && existing.isVerified) {
                    error = LocalizedStrings.getString((short) 306);
                }
            }

            boolean okay;
            if (error != null) {
                showAlert(1123648, error, LocalizedStrings.getString((short) 778), null, -1);
                okay = false;
            } else {
                okay = true;
            }

            if (okay) {
                userNameText = address;
                domainText = model.domain;
                passwordText = model.password = passwordField.getText();
                model.emailAddress = address;

                if (settingsChanged && model.accountIndex != -1) {
                    StringUtils.hasText(previousUserName);
                }

                // After a 303 reply, the servers are submitted directly with the current password.
                if (resetOnReturn) {
                    model.password = passwordField.getText();
                    submitAccount();
                    return;
                }

                boolean passwordWasChanged = this.passwordChanged;
                AccountInfo selected = null;
                isNewAccount = StringUtils.isEmpty(model.accountId);
                if (StringUtils.hasText(model.name)) {
                    selected = store.getStore().findAccountByName(model.name);
                }

                // providers without configured servers are looked up first
                boolean noServers = descriptor != null && (descriptor.entries == null || descriptor.entries.size() <= 0);
                email40.app.html.ProviderLookup lookup = (email40.app.html.ProviderLookup) ServiceRegistry.getService(providerLookupClass == null
                        ? (providerLookupClass = classForName("email40.app.html.ProviderLookup")) : providerLookupClass);

                // A provider with server entries asks for a login name when neither the
                // descriptor's test address nor the saved account supplies one, and otherwise
                // saves. A descriptor without entries and with a registered lookup service starts
                // a lookup, by typed address for "Other" and by account key otherwise. Without
                // entries and without the service, nothing happens.
                if (!noServers || lookup == null) {
                    if (!noServers || lookup != null) {
                        if (StringUtils.isEmpty(descriptor.testAddress)
                                && (selected == null || StringUtils.isEmpty(selected.userName))) {
                            showStep(5);
                            return;
                        }

                        if (selected != null) {
                            model.loginName = selected.userName;
                        }

                        saveAccount(passwordWasChanged);
                    }
                    return;
                }

                if (isOtherProvider) {
                    pendingData = lookup.determineAccount(addressField.getText());
                    passwordField.setFlag(524288, true);
                } else {
                    pendingData = lookup.checkAccountProvider(descriptor.accountKey);
                }

                ItemScreen dialog = DialogFactory.createProgressDialog((short) 1, null, this, descriptor.state != 1,
                        addressField.getText());
                extraCommand = new Command(LocalizedStrings.getString((short) 728), Command.SCREEN, 1);
                dialog.setRightCommand(extraCommand);
                showForm(dialog);
            }
        } else {
            // Exit in mode 2 just goes back. Otherwise the store is reloaded, and the screen goes
            // back when no account remains or navigates to target 2 with a new ExtendedProfile.
            if (command == exitCommand) {
                if (model.mode == 2) {
                    navigator.goBack();
                    return;
                }

                store.getStore().reload();

                if (store.getStore().getAccountCount() == 0) {
                    navigator.goBack();
                    return;
                }

                navigator.navigateWithParams(2, new ExtendedProfile());
                return;
            }

            // Refresh yields the thread once and forces a relayout of the form.
            if (command == refreshCommand) {
                Thread.yield();
                currentForm.relayout(true);
            }
        }
    }

    /**
     * Saves the sign-in form. Mode 0 with a saved account updates password, save-password, sync
     * and user name locally, then goes back without sending a request. Otherwise a domain-override
     * slot or a version 11 descriptor submits the server slots, and any other descriptor requests
     * a full account update. A request handle opens a progress dialog that is passed the saved
     * account name or the address.
     */
    private void saveAccount(boolean resetPassword) {
        SigninModel model = (SigninModel) params;
        AbstractItem source = session.findItemById(model.accountId);

        String save;
        if ((save = addressField.getText()) == null) {
            save = "";
        }

        String emailAddress = save.trim();

        // The login name comes from the login input when shown, else from the model, and otherwise
        // stays null.
        String loginName = null;
        if (model.showLoginName && loginField != null) {
            String typed;
            if ((typed = loginField.getText()) == null) {
                typed = "";
            }
            loginName = typed.trim();
        } else if (!StringUtils.isEmpty(model.loginName)) {
            loginName = model.loginName;
        }

        // The index found for this provider and address selects the saved account, if any; its
        // name, or the address, is passed to the progress dialog.
        int pos = store.getStore().findAccountIndex("", model.accountId, emailAddress);

        AccountInfo account;
        String prefix;
        if ((account = store.getStore().getAccount(pos)) != null && StringUtils.hasText(account.acctName)) {
            prefix = account.acctName;
        } else {
            prefix = emailAddress;
        }

        if (model.mode == 0 && account != null) {
            String userName = userNameField.getText();
            String password = passwordField.getText();

            boolean savePass = sslCheckbox == null ? false : sslCheckbox.isChecked();

            email40.app.config.AccountInfo existing = (email40.app.config.AccountInfo) account.getApplicationAccount();

            // Keeping the password requires one unless the descriptor's passwordPolicy is 1. Not
            // keeping it resets the stored settings and stores an empty password.
            if (!StringUtils.hasText(password) && savePass && source.passwordPolicy != 1) {
                showAlert(1114674, LocalizedStrings.getString((short) 346), LocalizedStrings.getString((short) 778),
                        null, 1);
                return;
            }

            if (!savePass) {
                existing.reset();
                password = "";
            }

            account.setPassword(password);
            account.savePassword = savePass;

            if (savePass && verifyCertCheckbox != null) {
                existing.allowSync = verifyCertCheckbox.isChecked();
            }

            // A changed user name is saved and reported to the controller only when both the old
            // and the new name have text.
            if (StringUtils.hasText(account.userName) && StringUtils.hasText(userName)
                    && !account.userName.equals(userName)) {
                account.userName = userName;
                BaseController.activeController.addField(model.name, null, (short) 2, (short) 2);
            }

            SyncManager.getInstance().getStore().saveAccounts(account.sessionId);
            navigator.goBack();
            return;
        }

        AbstractItem provider = session.findItemById(model.accountId);

        if (hasDomainOverride) {
            String email = addressField.getText();
            String password = passwordField.getText();

            if (StringUtils.hasText(email)) {
                model.emailAddress = email;
            }

            if (StringUtils.hasText(password)) {
                model.password = password;
            }

            submitAccount();
            return;
        }

        if (provider.version == 11) {
            // The login is the domain and user joined by a backslash, for example domain "corp"
            // and user "mail" give "corp\mail"; it becomes both login name and address.
            String email = domainField.getText() + '\\' + addressField.getText();
            String password = passwordField.getText();
            String host = serverField.getText();

            if (StringUtils.hasText(email)) {
                model.loginName = email;
                model.emailAddress = email;
            }

            if (StringUtils.hasText(password)) {
                model.password = password;
            }

            if (StringUtils.hasText(host)) {
                model.serverHost = host;
            }

            model.useSsl = certCheckbox.isChecked();

            if (primaryServer != null) {
                String name;
                if (StringUtils.hasText(name = StringUtils.hasText(model.loginName) ? model.loginName
                        : model.emailAddress)) {
                    primaryServer.emailAddress = name;
                    primaryServer.userName = name;
                }

                primaryServer.password = model.password;
                primaryServer.addr = model.serverHost;
                // The first slot is filled from the model, with "SSL" security when the checkbox
                // is ticked and "none" otherwise, and written back as model.accounts[0].
                primaryServer.security = model.useSsl ? "SSL" : "none";
                model.accounts[0] = primaryServer;

                Object request = EmailLogic.getInstance().callStatic(model.accountId, model.savePassword,
                        model.accounts, (short) 0);
                AbstractItem current = session.findItemById(model.accountId);
                if (request != null) {
                    pendingData = request;
                    ItemScreen dialog = DialogFactory.createProgressDialog((short) 1, null, this,
                            current != null ? current.state != 1 : false, model.emailAddress);
                    extraCommand = new Command(LocalizedStrings.getString((short) 728), Command.SCREEN, 1);
                    dialog.setRightCommand(extraCommand);
                    showForm(dialog);
                }
            }
            return;
        }

        // Only mode 0 sends a user name. Save-password and sync come from the checkboxes, and are
        // false when a box was not built.
        String userName = model.mode == 0 ? userNameField.getText() : null;

        boolean savePassword = sslCheckbox == null ? false : sslCheckbox.isChecked();
        boolean allowSync = verifyCertCheckbox == null ? false : verifyCertCheckbox.isChecked();

        pendingData = EmailLogic.getInstance().updateAccountFull(emailAddress, userName, passwordField.getText(),
                savePassword, true, loginName, model.serverId, allowSync);

        if (pendingData == null) {
            handleRequest(params, true);
            return;
        }

        passwordField.setFlag(524288, true);

        ItemScreen dialog = DialogFactory.createProgressDialog((short) 1, null, this, provider.state != 1, prefix);
        extraCommand = new Command(LocalizedStrings.getString((short) 728), Command.SCREEN, 1);
        dialog.setRightCommand(extraCommand);
        showForm(dialog);
    }

    /**
     * Releases form items and cached texts after the base-class cleanup. Inputs are detached from
     * their parent, the last intro label from its screen, and command and overlay references are
     * dropped. The static commands and titles stay for the next instance.
     */
    protected final void destroy() {
        super.destroy();

        if (addressField != null) {
            addressField.setParent(null);
            addressField = null;
        }

        if (passwordField != null) {
            passwordField.setParent(null);
            passwordField = null;
        }

        if (userNameField != null) {
            userNameField.setParent(null);
            userNameField = null;
        }

        if (accountNameField != null) {
            accountNameField.setParent(null);
            accountNameField = null;
        }

        if (loginNameField != null) {
            loginNameField.setParent(null);
            loginNameField = null;
        }

        if (extraField != null) {
            extraField.setScreen(null);
            extraField = null;
        }

        secureOption = null;

        passwordText = null;
        userNameText = null;
        domainText = null;
        loginText = null;
        serverText = null;

        sslCheckbox = null;
        verifyCertCheckbox = null;

        serverFields = null;
        serverHeader = null;
        serverFieldLabels = null;

        tipsCommand = null;
        signInCommand = null;
        exitCommand = null;
        refreshCommand = null;
        helpCommand = null;
        cancelHelpCommand = null;
        closeHelpCommand = null;
        tipsCloseCommand = null;
        tipsOverlay = null;
        saveNameCommand = null;
        System.gc();
    }

    /**
     * Returns true unless the trimmed text is only digits with a value up to 65535. "993" and "0"
     * pass; "", "99a" and "70000" fail.
     */
    private static boolean isInvalidPort(String text) {
        if (text == null) {
            return true;
        }

        String trimmed;
        if (!StringUtils.hasText(trimmed = text.trim())) {
            return true;
        }

        if (!StringUtils.containsOnly(trimmed, new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'})) {
            return true;
        }

        if (Integer.parseInt(trimmed) > 65535) {
            return true;
        }

        return false;
    }

    /**
     * Returns true unless the trimmed text has a first dot that is neither its first nor its last
     * character. "mail.example.com" passes, while "localhost", ".com" and "host." fail. Only the
     * first dot is checked, so "a.b." passes.
     */
    private static boolean isInvalidHost(String text) {
        if (text == null) {
            return true;
        }

        String trimmed;
        if (!StringUtils.hasText(trimmed = text.trim())) {
            return true;
        }

        int pos;
        if ((pos = trimmed.indexOf(".")) == -1) {
            return true;
        }

        if (pos != 0 && pos != trimmed.length() - 1) {
            return false;
        }

        return true;
    }

    /**
     * Sends the server slots as the account definition. Both slots get the login name (or the
     * address when none is set), the address and the password, and are stored back into
     * model.accounts. The request uses the store's server name as provider id. Does nothing
     * without an incoming slot, and shows no dialog when no request handle comes back.
     */
    private void submitAccount() {
        SigninModel model = (SigninModel) params;

        if (incomingServer == null) {
            return;
        }

        String name = StringUtils.hasText(model.loginName) ? model.loginName : model.emailAddress;

        incomingServer.userName = name;
        incomingServer.emailAddress = model.emailAddress;
        incomingServer.password = model.password;

        // model.accounts needs at least two slots; the constructor creates two when none were
        // given.
        model.accounts[0] = incomingServer;

        if (outgoingServer != null) {
            outgoingServer.emailAddress = model.emailAddress;
            outgoingServer.userName = name;
            outgoingServer.password = model.password;

            model.accounts[1] = outgoingServer;
        }

        String id = store.getServerName();

        AbstractItem provider;
        if ((provider = session.findItemById(id)) != null && "Other".equals(provider.baseKey)) {
            id = store.getServerName();
            provider = session.findItemById(id);
        }

        Object payload;
        if ((payload = EmailLogic.getInstance().callStatic(id, model.savePassword, model.accounts, (short) 0)) != null) {
            pendingData = payload;

            ItemScreen dialog = DialogFactory.createProgressDialog((short) 1, null, this,
                    provider != null ? provider.state != 1 : false, name);
            extraCommand = new Command(LocalizedStrings.getString((short) 728), Command.SCREEN, 1);
            dialog.setRightCommand(extraCommand);
            showForm(dialog);
        }
    }

    /**
     * Recreates the shared OK, next and back commands and the three wizard titles from the current
     * language on each construction. Because they are static, they replace the objects any earlier
     * instance compares against.
     */
    private static final synchronized void initCommands() {
        doneCommand = new Command(LocalizedStrings.getString((short) 762), Command.OK, 1);
        nextCommand = new Command(LocalizedStrings.getCurrentString(LanguageStrings.codeTable125), Command.OK, 1);
        backCommand = new Command(LocalizedStrings.getString((short) 725), Command.BACK, 1);

        stepTitles = new String[3];
        stepTitles[0] = LocalizedStrings.getString((short) 942);
        stepTitles[1] = LocalizedStrings.getString((short) 943);
        stepTitles[2] = LocalizedStrings.getString((short) 944);
    }

    /**
     * Copies the current inputs into the model before a form is rebuilt after an error. A new
     * account reads the address from the wizard field, and any other account from the sign-in
     * field. Any exception, such as a field missing on the current form, ends the copy at that
     * point and is ignored, so later values keep what the model held.
     */
    private void readFieldsIntoModel() {
        SigninModel model = (SigninModel) params;

        try {
            model.emailAddress = isNewAccount ? emailField.getText() : addressField.getText();

            if (model.emailAddress == null) {
                model.emailAddress = "";
            }

            model.emailAddress = model.emailAddress.trim();

            model.password = passwordField.getText();

            model.savePassword = sslCheckbox == null ? false : sslCheckbox.isChecked();

            if (model.showLoginName && loginField != null) {
                model.loginName = loginField.getText();

                if (model.loginName == null) {
                    model.loginName = "";
                }

                model.loginName = model.loginName.trim();
            } else if (!StringUtils.hasText(model.loginName)) {
                if (model.loginName == null) {
                    model.loginName = "";
                }

                model.loginName = model.loginName.trim();
            }

            model.userName = model.mode == 0 ? userNameField.getText() : null;
        } catch (Exception e) {
        }
    }

    /**
     * Resolves a class by name for ServiceRegistry lookups, turning ClassNotFoundException into
     * NoClassDefFoundError so callers need no checked handler.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
