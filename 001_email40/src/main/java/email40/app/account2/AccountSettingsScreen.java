/*
 * Shows and edits the current account's settings: sync interval, quiet hours, push notification
 * and signature. The form starts from the stored settings, but any values that were saved into the
 * page params before leaving for a help page override them. The constructor and reset both build
 * the form with getType and then add commands with computeSize. onCommand either writes edited
 * values back into the account and calls saveAccounts, or copies the live UI values into the
 * params and navigates to a help page. The dirty flag is set by handleEvent and onCommand. It
 * decides whether saving or backing out leaves the screen at once.
 */
package email40.app.account2;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.account3.AccountInfo;
import email40.app.account3.MailStore;
import email40.app.account3.SyncManager;
import email40.app.html.ThemeResources;
import email40.app.config.AccountDescriptor;
import email40.app.config.ClientConfig;
import email40.app.html.BaseController;
import email40.app.html.EmailLogic;
import email40.app.lang.LanguageStrings;
import email40.app.lang.LocalizedStrings;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.message.NavigationController;
import email40.app.ui.AnimatedIconItem;
import email40.app.ui.BoldLabelItem;
import email40.app.ui.CheckItem;
import email40.app.ui.DateTimeField;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.Size;
import email40.app.ui.TextInputItem;
import email40.app.util.BaseHandler;

/**
 * The Class AccountSettingsScreen.
 */
public final class AccountSettingsScreen extends BaseScreen implements EventListener, FormListener {

    // ui items
    /** The interval choice. */
    private BoldLabelItem intervalChoice;
    /** The quiet hours toggle. */
    private CheckItem quietHoursToggle;
    /** The quiet hours range. */
    private DateTimeField quietHoursRange;
    /** The notify toggle. */
    private CheckItem notifyToggle;
    /** The signature field. */
    private TextInputItem signatureField;
    /** The notice item. */
    private AnimatedIconItem noticeItem;

    // commands
    /** The save command. */
    private Command saveCommand = null;
    /** The help command5. */
    private Command helpCommand5 = null;
    /** The dirty. */
    private boolean dirty = false;

    /**
     * Instantiates a new account settings screen.
     *
     * @param pageParams the page params
     * @param navigationContext the navigation context
     */
    public AccountSettingsScreen(final IntMap pageParams, final IntMap navigationContext) {
        // getType must run before computeSize, because computeSize adds the save command to the
        // currentForm that getType creates.
        super(15, pageParams, navigationContext);
        getType();
        computeSize();
    }

    /**
     * Builds the form items from the account settings and the saved page state.
     */
    private void getType() {

        // get params
        AccountDetails p = (AccountDetails) params;

        // get some variables
        final SyncManager mgr = SyncManager.getInstance();
        // The account is looked up by the sync manager's current account name. Its application
        // account holds the stored values this form edits.
        final AccountInfo acct = mgr.getStore().findAccountByName(mgr.getAccountName());
        final email40.app.config.AccountInfo settings = (email40.app.config.AccountInfo) acct.getApplicationAccount();
        // The provider's muted flag decides whether the quiet-hours items exist at all, so every
        // later use of quietHoursToggle or quietHoursRange is guarded by the same flag.
        final AccountDescriptor provider = (AccountDescriptor) session.findItemById(acct.providerId);
        final BaseHandler notifier = BaseHandler.getInstance();
        final boolean isClosed = notifier.isClosed();
        final boolean screenOff = notifier.isHidden();
        short autoSync = settings.levelA;
        boolean quietHours = settings.flagZ;
        boolean notify = settings.notify;
        String signature = settings.name;
        final Calendar c1 = Calendar.getInstance();
        c1.setTime(new Date(System.currentTimeMillis()));
        // levelB holds minutes since midnight on today's date, so 1350 becomes hour 22, minute 30.
        // Seconds and milliseconds are kept from the current time.
        c1.set(Calendar.HOUR_OF_DAY, settings.levelB / 60);
        c1.set(Calendar.MINUTE, settings.levelB % 60);
        Date start = c1.getTime();
        final Calendar c2 = Calendar.getInstance();
        c2.setTime(new Date(System.currentTimeMillis()));
        // levelC uses the same minutes-since-midnight encoding for the end of quiet hours.
        c2.set(Calendar.HOUR_OF_DAY, settings.levelC / 60);
        c2.set(Calendar.MINUTE, settings.levelC % 60);
        Date end = c2.getTime();

        // restore ui state
        if (p.sequence != null) autoSync = p.sequence.shortValue();
        // Like the interval above, each non-null field saved by onCommand before a help navigation
        // replaces the stored value, so unsaved edits survive the round trip. A null field keeps
        // the stored value.
        if (p.enabled3 != null) quietHours = p.enabled3.booleanValue();
        if (p.createdAt != null) start = p.createdAt;
        if (p.lastSyncAt != null) end = p.lastSyncAt;
        if (p.syncEnabled != null) notify = p.syncEnabled.booleanValue();
        if (p.signature2 != null) signature = p.signature2;

        // refresh if needed
        if (p.dirty2) {
            ThemeResources.getInstance().setFlag(provider.version, true);
        }

        // build the ui
        Size fieldMin;
        // A new form is created on every call, so reset gets fresh items rather than reusing the
        // old ones.
        currentForm = new ItemScreen(this, "AccountSettingsScreenUI");
        currentForm.enableWrap(true);

        // account notice icon
        noticeItem = AnimatedIconItem.create(currentForm, acct.acctName, 2, null, true);
        noticeItem.setPadding(1);
        currentForm.addItem(noticeItem);

        // register for ui events
        BaseScreen.addListener(this, p.accountKey);

        // on/off options
        final String[] options = new String[]{
            LocalizedStrings.getString((short) 249),
            LocalizedStrings.getString((short) 250)};
        final int[] formats = new int[]{1125153, 1125152};

        // automatic online sync
        if (!MailStore.getInstance().getListener().isOffline()) {
            // The interval item is created only when the listener is online. onCommand repeats
            // this check before reading intervalChoice, which is otherwise null.
            intervalChoice = BoldLabelItem.create(currentForm, LocalizedStrings.getString((short) 888), true);
            // "Blocked" means the notifier is closed and roaming is off. When blocked, or when
            // autoSync is 0, string 889 is shown. autoSync 3 shows 430, and any other value shows
            // 889. Example: autoSync 3, not closed, gives 430; autoSync 3, closed, roaming off,
            // gives 889.
            intervalChoice.setSubtitle(autoSync != 0 && (!isClosed || session.roamingEnabled) ? (autoSync == 3 ? LocalizedStrings.getString((short) 430) : LocalizedStrings.getString((short) 889)) : LocalizedStrings.getString((short) 889));
            // While blocked, the item's data is 0 whatever autoSync holds.
            intervalChoice.setData(new Short(isClosed && !session.roamingEnabled ? (short) 0 : autoSync));
            // Flag 1 follows the same blocked condition as the data and subtitle.
            intervalChoice.setFlag(1, isClosed && !session.roamingEnabled);
            currentForm.addItem(intervalChoice);
        }

        // quiet hours
        if (provider.muted) {
            quietHoursToggle = CheckItem.create(currentForm, LocalizedStrings.getString((short) 393), options, formats);
            // The toggle is forced unchecked, and made inactive on the next line, when sync is
            // blocked or the notifier reports hidden.
            quietHoursToggle.setChecked(isClosed && !session.roamingEnabled || screenOff ? false : quietHours, false);
            quietHoursToggle.setActive(2, isClosed && !session.roamingEnabled || screenOff);
            currentForm.addItem(quietHoursToggle);
            quietHoursRange = DateTimeField.create(currentForm, LocalizedStrings.getString((short) 394), 4, 2, true, start, end);
            fieldMin = new Size(7, 0);
            quietHoursRange.setPreferredSize(fieldMin);
            // The range carries flag 2 while the toggle is unchecked. onItemEvent flips the same
            // flag when the toggle changes.
            quietHoursRange.setFlag(2, !quietHoursToggle.isChecked());
            currentForm.addItem(quietHoursRange);
        }

        // push notification
        notifyToggle = CheckItem.create(currentForm, LocalizedStrings.getString((short) 457), options, formats);
        notifyToggle.setChecked(notify, false);
        currentForm.addItem(notifyToggle);

        // signature
        signatureField = (TextInputItem) FormItem2.createTextItem(currentForm, LocalizedStrings.getString((short) 435), signature, 138412032, 256, 5);
        // The caret starts after the existing signature text.
        signatureField.moveCaretToEnd();
        currentForm.addItem(signatureField);
    }

    /**
     * Creates the screen commands.
     */
    public final void computeSize() {

        // create commands
        saveCommand = new Command(LocalizedStrings.getString((short) 725), Command.BACK, 1);

        // set commands
        currentForm.addExtraObject(saveCommand);

        // special help commands
        helpCommand5 = ItemScreen.createCommand("", "", 1);
    }

    /*
     * @see email40.app.account2.BaseScreen#destroy()
     */
    protected final void destroy() {

        // unregister events
        BaseScreen.removeListener(this, ((AccountDetails) params).accountKey);

        // destroy object's members
        noticeItem = null;
    }

    /*
     * @see email40.app.account2.BaseScreen#onStart(email40.app.message.IntMap)
     */
    public final void onStart(IntMap p) {
    }

    /*
     * @see email40.app.account2.EventListener#handleEvent(email40.app.message.Envelope)
     */
    public final boolean handleEvent(Envelope evt) {
        // set defaults
        boolean handled = false;

        // is this an event in the page scope?
        if (evt.count == 16) {

            // process events
            if (evt.type == 200) {
                // Events with count 16 belong to this page and are the only ones reported as
                // handled. Setting dirty keeps a later save on this screen and makes the base back
                // path navigate away.
                handled = true;
                clearForm(true);
                showTimedAlert(1123650, LocalizedStrings.getCurrentString(LanguageStrings.codeTable38), 3, 0);
                dirty = true;
            } else if (evt.type == 201) {
                handled = true;
                clearForm(true);
                // The message to show comes from the event's intValue.
                showMessageById(evt.intValue);
                dirty = true;
            }

            // rebuild the page and post a follow-up event
        } else if (evt.type == 215) {
            // The page is rebuilt before the follow-up event built from value 6 is posted.
            reset();
            Envelope idle = Envelope.ofValueOnly(6);
            NavigationController.getInstance().postEvent(idle);

            // rebuild the page
        } else if (evt.type == 216) {
            // Type 216 only rebuilds the page, with no follow-up event.
            reset();

        } else if (evt.type == 6) {
            BaseHandler notifier = BaseHandler.getInstance();
            // The alert appears only when online, the notifier is closed and roaming is enabled.
            // This is the state where sync was not forced off in getType.
            if (!MailStore.getInstance().getListener().isOffline() && notifier.isClosed() && session.roamingEnabled) {
                showAlert(1123648, LocalizedStrings.getString((short) 593), LocalizedStrings.getString((short) 778), null, -1);
            }
        }

        // all done
        return handled;
    }

    /*
     * @see email40.app.account2.BaseScreen#onCommand(javax.microedition.lcdui.Command, email40.app.ui.FormItem, email40.app.ui.ItemScreen)
     */
    public final void onCommand(final Command c, final FormItem item, final ItemScreen context) {

        // handle base commands
        boolean[] result = super.handleCommand(c);

        // determine what to do
        if (result[0]) {
            // When the base handler consumed the command, the screen leaves only if dirty was set.
            // Otherwise it stays.
            getDefaultCommand();
            if (dirty) {
                navigator.goBack();
            }

        } else {

            // get params
            AccountDetails p = (AccountDetails) params;

            // get some variables
            final SyncManager mgr = SyncManager.getInstance();
            // The lookups are repeated on each command, so they use whichever account is current
            // at that moment. Here the provider comes from MailStore rather than the session.
            final AccountInfo acct = mgr.getStore().findAccountByName(mgr.getAccountName());
            final email40.app.config.AccountInfo settings = (email40.app.config.AccountInfo) acct.getApplicationAccount();
            final AccountDescriptor provider = (AccountDescriptor) MailStore.getInstance().findItemById(acct.providerId);

            // determine what to do
            if (c == saveCommand) {
                // Each check is ORed in, so any single difference sets ruleChanged. Notify and
                // signature are written back even when they are unchanged.
                boolean ruleChanged = false;

                // determine what changed
                ruleChanged |= settings.notify != notifyToggle.isChecked();
                settings.notify = notifyToggle.isChecked();
                // compareTo returns 0 only for equal text, so any edit to the signature counts as
                // a change.
                ruleChanged |= settings.name.compareTo(signatureField.getText()) != 0;
                settings.name = signatureField.getText();

                // sync task
                if (!MailStore.getInstance().getListener().isOffline()) {
                    // The same online check as getType guarantees intervalChoice exists. A
                    // non-Short value leaves levelA untouched.
                    final Object autoSync = intervalChoice.computeCacheKey();
                    if (autoSync instanceof Short) {
                        ruleChanged |= settings.levelA != ((Short) autoSync).shortValue();
                        settings.levelA = ((Short) autoSync).shortValue();
                    }
                }

                // quiet hours
                if (provider.muted) {
                    Calendar t1 = Calendar.getInstance();
                    t1.setTime(quietHoursRange.getStartDate());
                    // This converts back to minutes since midnight: 22:30 gives 22*60+30 = 1350,
                    // and the largest value 1439 fits in a short.
                    short start = (short) (t1.get(Calendar.HOUR_OF_DAY) * 60 + t1.get(Calendar.MINUTE));
                    Calendar t2 = Calendar.getInstance();
                    t2.setTime(quietHoursRange.getEndDate());
                    short end = (short) (t2.get(Calendar.HOUR_OF_DAY) * 60 + t2.get(Calendar.MINUTE));
                    // A change counts if the start, the end or the enabled state differs from what
                    // is stored.
                    ruleChanged |= settings.levelB != start || settings.levelC != end || settings.flagZ != quietHoursToggle.isChecked();

                    // check if we switched on or off and update accordingly
                    if (EmailLogic.getInstance().applyEntry(acct, quietHoursToggle.isChecked(), start, end)) {

                        // show progress spinner
                        showForm(DialogFactory.createProgressDialog((short) 2, null, this, true, new String[]{LocalizedStrings.getCurrentString(LanguageStrings.codeTable27)}));

                        // commit changes now
                        dirty = true;
                        // The quiet-hours values are stored only when applyEntry returned true.
                        // Otherwise the old values stay, even though ruleChanged may already be
                        // true. Setting dirty here keeps the screen open and suppresses the timed
                        // alert below.
                        settings.levelB = start;
                        settings.levelC = end;
                        settings.flagZ = quietHoursToggle.isChecked();
                    }
                }

                // did anything change
                if (ruleChanged) {
                    // The success alert is shown at most once. It is skipped when the quiet-hours
                    // path or an earlier event already set dirty.
                    if (!dirty) {
                        showTimedAlert(1123650, LocalizedStrings.getCurrentString(LanguageStrings.codeTable38), 3, 0);
                        dirty = true;
                    }
                    // Registering the field and saving the accounts both happen only when at least
                    // one value changed.
                    BaseController.activeController.addField(acct.sessionId, null, (short) 5, (short) 11);
                    SyncManager.getInstance().getStore().saveAccounts(acct.sessionId);
                }

                // return
                if (!dirty) {
                    // With nothing pending, the screen leaves at once. Otherwise it stays until an
                    // event or the base back path moves on.
                    navigator.goBack();
                }

            } else if (provider.muted && c == ItemScreen.cmdHelp && item == quietHoursRange) {
                // While the range is being edited, an alert replaces the navigation to the help
                // page.
                if (quietHoursRange.isEditing()) {
                    showAlert(1123651, LocalizedStrings.getString((short) 586), LocalizedStrings.getString((short) 778), null, 0);

                } else {
                    // Every live UI value is copied into the params before navigating, so getType
                    // restores the user's unsaved edits when the form is rebuilt from them.
                    if (!MailStore.getInstance().getListener().isOffline()) {
                        // This is guarded because intervalChoice exists only when online.
                        p.sequence = (Short) intervalChoice.computeCacheKey();
                    }
                    p.enabled3 = new Boolean(quietHoursToggle.isChecked());
                    p.createdAt = quietHoursRange.getStartDate();
                    p.lastSyncAt = quietHoursRange.getEndDate();
                    p.syncEnabled = new Boolean(notifyToggle.isChecked());
                    p.signature2 = signatureField.getText();
                    navigator.navigateWithParams(16, p);
                }

            } else if (c == ItemScreen.cmdHelp && item == intervalChoice && !MailStore.getInstance().getListener().isOffline()) {
                // Quiet-hours values are copied only when the provider is muted, since only then
                // do those items exist. The account's refresh interval is also passed on in
                // retryCount2.
                p.sequence = (Short) intervalChoice.computeCacheKey();
                if (provider.muted) {
                    p.enabled3 = new Boolean(quietHoursToggle.isChecked());
                    p.createdAt = quietHoursRange.getStartDate();
                    p.lastSyncAt = quietHoursRange.getEndDate();
                }
                p.syncEnabled = new Boolean(notifyToggle.isChecked());
                p.signature2 = signatureField.getText();
                p.retryCount2 = acct.refreshIntervalMinutes;
                navigator.navigateWithParams(18, p);
            }
        }
    }

    /*
     * @see email40.app.ui.FormListener#getCommands(email40.app.ui.FormItem, email40.app.ui.ItemScreen)
     */
    public final Vector getCommands(final FormItem item, final ItemScreen context) {
        // The notify toggle gets no left command, the signature field gets helpCommand5, and other
        // items keep whatever left command they had. The method always returns null.
        if (item == notifyToggle) {
            currentForm.setLeftCommand((Command) null, false);

        } else if (item == signatureField) {
            currentForm.setLeftCommand(helpCommand5, false);
        }

        return null;
    }

    /*
     * @see email40.app.ui.FormListener#onItemEvent(email40.app.ui.FormItem, int)
     */
    public final void onItemEvent(FormItem item, int event) {

        // get some variables
        final SyncManager mgr = SyncManager.getInstance();
        final AccountInfo acct = mgr.getStore().findAccountByName(mgr.getAccountName());
        final AccountDescriptor provider = (AccountDescriptor) MailStore.getInstance().findItemById(acct.providerId);

        // handle change of quiet hours
        if ((provider.muted) && (item == quietHoursToggle) && (event != 16) && (item != null)) {
            if (quietHoursToggle.isChecked()) {
                quietHoursRange.setFlag(2, false);
                showAlert(1123650, LocalizedStrings.getString((short) 585), LocalizedStrings.getString((short) 778), null, 0);
                return;
            }
            quietHoursRange.setFlag(2, true);
        }
    }

    /*
     * @see email40.app.account2.EventListener#onEvent(int, int, int)
     */
    public final void onEvent(final int type, final int code, final int category) {

        // handle customized progress messages
        if (type == 2) {

            // show the busy icon when started
            if (code == 1) {
                // The busy icon appears only when debugging is enabled, but code 0 clears the
                // icons in every case. Other types and codes are ignored.
                if (ClientConfig.debugEnabled) {
                    noticeItem.setIcons(new int[]{1126160});
                }

            } else if (code == 0) {
                noticeItem.setIcons((int[]) null);
            }
        }
    }

    /*
     * @see email40.app.account2.BaseScreen#reset()
     */
    protected final void reset() {
        // destroy unregisters the listener before getType registers it again, so registrations
        // stay paired across rebuilds. Afterwards setActive(1, false) runs on the rebuilt form.
        destroy();
        getType();
        computeSize();
        setActive(1, false);
    }

}
