/*
 * Lets the user choose between two options for the current account, kept in the params as
 * AccountDetails.sequence. The second option is the value 3 and shows an interval row built from
 * retryCount2. Edits change only the params object; the save command alone copies them to the
 * stored account, persists it and starts or stops MailPoller and TaskScheduler to match. The
 * screen turns read-only when BaseHandler reports closed without roaming, or when another account
 * already uses value 3. Envelopes 215 and 216 rebuild the whole form through computeCacheKey, and
 * onEvent swaps the header icons.
 */
package email40.app.account2;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.account3.AccountInfo;
import email40.app.account3.AccountManager;
import email40.app.account3.SyncManager;
import email40.app.config.ClientConfig;
import email40.app.html.MailPoller;
import email40.app.html.TaskScheduler;
import email40.app.lang.LocalizedStrings;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.message.NavigationController;
import email40.app.ui.AnimatedIconItem;
import email40.app.ui.BoldLabelItem;
import email40.app.ui.FormItem;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.RadioGroup;
import email40.app.util.BaseHandler;

public final class UpdateInboxScreen extends BaseScreen implements EventListener, FormListener {


    /**
     * Header item whose icons onEvent sets or clears; destroy drops the reference.
     */
    private AnimatedIconItem group;

    /**
     * Interval row, present only while the second option is selected. getCommands removes it and
     * nulls this field, or creates it and inserts it again.
     */
    private BoldLabelItem checkBox;

    private RadioGroup choice;

    private Command saveCommand = null;

    private Command selectCommand = null;

    /**
     * Set by a save, so that a later command consumed by the superclass also leaves the screen.
     */
    private boolean changed = false;

    /**
     * True when an account other than the current one has levelA 3. It forces read-only mode and
     * enables the alert on envelope 6.
     */
    private boolean hasUpdate = false;

    private String tag = "";


    public UpdateInboxScreen(IntMap params, IntMap returnParams) {
        super(18, params, returnParams);

        buildForm();
        computeSize();
    }

    /**
     * The code for creating the form content.
     */
    private void buildForm() {
        AccountDetails session = (AccountDetails) this.params;

        this.currentForm = new ItemScreen(this, "UpdateInboxScreenUI");
        this.currentForm.enableWrap(true);

        short val = session.sequence.shortValue();


        group = AnimatedIconItem.create(currentForm, LocalizedStrings.getString((short) 364), 2, null, true);
        group.setPadding(1);

        currentForm.addItem(group);

        SyncManager sm = SyncManager.getInstance();
        AccountManager am = sm.getStore();
        int accountCount = am.getAccountCount();
        hasUpdate = false;
        // This loop must run before any isReadOnly call below, because isReadOnly reads hasUpdate.
        // It stops at the first matching account, so tag holds that account's address.
        for (int i = 0; i < accountCount; ++i) {
            AccountInfo tmp = am.getAccount(i);
            if (tmp != null && !sm.getAccountName().equals(tmp.sessionId) && tmp.getApplicationAccount() != null) {
                email40.app.config.AccountInfo tmpa = (email40.app.config.AccountInfo) tmp.getApplicationAccount();
                if (tmpa != null && tmpa.levelA == 3) {
                    hasUpdate = true;
                    tag = tmp.emailAddr;
                    break;
                }
            }
        }

        String[] graphs = {LocalizedStrings.getString((short) 889), LocalizedStrings.getString((short) 430)};

        // Only the selected option shows its info line: the first option's text when val is not 3,
        // the second option's text when it is. Read-only mode blanks both lines.
        String infoA = val == 3 ? "" : LocalizedStrings.getString((short) 891);
        String infoB = val == 3 ? LocalizedStrings.getString((short) 885) : "";

        if (isReadOnly()) {
            infoA = "";
            infoB = "";
        }

        String[] infoStr = {infoA, infoB};

        int[] s = {1117250, 1117251};

        choice = RadioGroup.create(currentForm, "", graphs, infoStr, s);
        choice.setEnabled(!isReadOnly());

        currentForm.addItem(choice);

        if (val == 3) {
            String title = LocalizedStrings.getString((short) 847);

            checkBox = BoldLabelItem.create(currentForm, title, true);
            checkBox.setSubtitle(AppUtils.getIntervalLabel(session.retryCount2));
            checkBox.setFlag(1, isReadOnly());
            currentForm.addItem(checkBox, false);

            choice.setChecked(0, false);
            choice.setChecked(1, true);
        } else {
            choice.setChecked(1, false);
            choice.setChecked(0, true);
        }

        // Registers this screen for onEvent callbacks under the account key; destroy removes the
        // same registration.
        addListener(this, session.accountKey);
    }

    public final void computeSize() {
        // Editable mode gets an OK-typed save command plus a BACK-typed command that discards
        // edits. Read-only mode gets only the shared back command.
        if (!isReadOnly()) {
            String str = LocalizedStrings.getString((short) 778);
            saveCommand = new Command(str, Command.OK, 1);
            this.currentForm.addExtraObject((Object) saveCommand, false);

            String label = LocalizedStrings.getString((short) 728);
            selectCommand = new Command(label, Command.BACK, 1);
            this.currentForm.setLeftCommand(selectCommand);
        } else {
            this.currentForm.setLeftCommand(ItemScreen.cmdBack);
        }
    }

    public final void onStart(IntMap params) {
    }

    public final boolean handleEvent(Envelope event) {
        boolean res = false;

        // 215 rebuilds the form and posts a type 6 envelope, the same type handled below. Only
        // this branch returns true.
        if (event.type == 215) {
            computeCacheKey();
            Envelope msg = Envelope.ofValueOnly(6);
            NavigationController.getInstance().postEvent(msg);
            res = true;
        } else if (event.type == 216) {
            computeCacheKey();
        } else if (event.type == 6) {
            BaseHandler sess = BaseHandler.getInstance();
            if (sess.isClosed() && session.roamingEnabled) {
                String text = LocalizedStrings.getString((short) 593);
                String title = LocalizedStrings.getString((short) 778);

                int type = 1123648;

                showAlert(type, text, title, null, -1);
            } else if (hasUpdate) {
                String[] arguments = {tag};
                String text2 = LocalizedStrings.getStringWithArgs((short) 594, arguments);

                String title2 = LocalizedStrings.getString((short) 778);

                int type2 = 1123648;

                showAlert(type2, text2, title2, null, -1);
            }
        }
        return res;
    }

    public final void onCommand(Command cmd, FormItem item, ItemScreen form) {

        boolean[] outFlags;
        // When the superclass consumes the command, the screen closes only if a save already
        // happened.
        if ((outFlags = super.handleCommand(cmd))[0]) {
            getDefaultCommand();
            if (changed) {
                navigator.goBack();
            }
            return;
        }
        // Discards edits by reloading sequence and retryCount2 from the stored account into params
        // before leaving.
        if (cmd == selectCommand) {
            SyncManager mgr = SyncManager.getInstance();
            AccountManager base = mgr.getStore();
            AccountInfo account = base.findAccountByName(mgr.getAccountName());
            email40.app.config.AccountInfo appData = (email40.app.config.AccountInfo) account.getApplicationAccount();

            AccountDetails session = (AccountDetails) this.params;
            session.sequence = new Short(appData.levelA);
            session.retryCount2 = account.refreshIntervalMinutes;

            navigator.goBack();
        } else if (cmd == ItemScreen.cmdBack) {
            navigator.goBack();
            return;
        } else if (cmd == saveCommand) {

            SyncManager syncMgr = SyncManager.getInstance();
            AccountInfo accObj = syncMgr.getStore().findAccountByName(syncMgr.getAccountName());
            email40.app.config.AccountInfo appAcc = (email40.app.config.AccountInfo) accObj.getApplicationAccount();

            AccountDetails sess2 = (AccountDetails) this.params;

            // Nothing is written or rescheduled unless the option or the interval differs from the
            // stored account. changed is set in either case.
            boolean updated = (appAcc.levelA != sess2.sequence.shortValue());
            updated |= (accObj.refreshIntervalMinutes != sess2.retryCount2);

            if (updated) {
                appAcc.levelA = sess2.sequence.shortValue();
                accObj.refreshIntervalMinutes = sess2.retryCount2;

                SyncManager.getInstance().getStore().saveAccounts(accObj.sessionId);
                // Value 3 with interval 0 runs MailPoller and stops the timer. A positive interval
                // stops the poller and restarts the timer at minutes times 60, so 15 gives 900.
                // Value 0 stops both, and any other value leaves them as they are.
                if (appAcc.levelA == 3) {
                    if (accObj.refreshIntervalMinutes == 0) {
                        TaskScheduler.getInstance().stopTimer(accObj.sessionId);
                        if (!MailPoller.getInstance().isActive(accObj.sessionId))
                            MailPoller.getInstance().startPoll(accObj.sessionId);
                    } else {
                        if (MailPoller.getInstance().isActive(accObj.sessionId))
                            MailPoller.getInstance().stop(accObj.sessionId);
                        TaskScheduler.getInstance().stopTimer(accObj.sessionId);
                        TaskScheduler.getInstance().startTimer(accObj.sessionId, accObj.refreshIntervalMinutes * 60);
                    }
                } else if (appAcc.levelA == 0) {
                    if (MailPoller.getInstance().isActive(accObj.sessionId))
                        MailPoller.getInstance().stop(accObj.sessionId);
                    if (TaskScheduler.getInstance().isTimerRunning(accObj.sessionId))
                        TaskScheduler.getInstance().stopTimer(accObj.sessionId);
                }
            }
            changed = true;
            navigator.goBack();
            return;
        } else if (cmd == ItemScreen.cmdHelp && item == checkBox) {
            // The help screen receives this screen's own params object.
            navigator.navigateWithParams(28, this.params);
            return;
        }
    }
    // implementation from FormListener


    public final Vector getCommands(FormItem item, ItemScreen form) {
        // This method follows option changes. Selecting the first option sets sequence to 0 and
        // removes the interval row; selecting the second sets sequence to 3 and inserts the row
        // after choice. It returns null in every case.
        if (item == choice && choice.isEnabled()) {
            if (choice.computeCacheKey() == 0) {
                AccountDetails session;
                if (checkBox != null && this.currentForm.isItemVisible(checkBox)) {
                    session = (AccountDetails) this.params;

                    session.sequence = new Short((short) 0);

                    currentForm.removeItem(checkBox, false);
                    currentForm.relayout(true);

                    checkBox = null;
                }
            } else if (choice.computeCacheKey() == 1) {
                AccountDetails detail;
                // The null test comes first because removing the row sets checkBox to null. Each
                // time the row reappears, its label is rebuilt from retryCount2.
                if (checkBox == null || !this.currentForm.isItemVisible(checkBox)) {
                    detail = (AccountDetails) this.params;
                    detail.sequence = new Short((short) 3);
                    checkBox = BoldLabelItem.create(currentForm, LocalizedStrings.getString((short) 847), true);
                    checkBox.setSubtitle(AppUtils.getIntervalLabel(detail.retryCount2));
                    checkBox.setFlag(1, isReadOnly());
                    currentForm.insertAfter(choice, checkBox, false);
                    currentForm.relayout(true);
                }
            }
        }


        return null;
    }

    /**
     * The item event listener.
     *
     * @param item  The item on which the action was evoked.
     */
    public final void onItemEvent(FormItem item, int event) {

        if (item == choice && choice.isEnabled()) {

            // Moves the info text to the selected option and blanks the other, matching the layout
            // buildForm creates.
            if (choice.getSelectedIndex() == 0) {
                choice.setItem(0, LocalizedStrings.getString((short) 889), LocalizedStrings.getString((short) 891), 1117250);
                choice.setItem(1, LocalizedStrings.getString((short) 430), "", 1117251);
            } else if (choice.getSelectedIndex() == 1) {
                choice.setItem(1, LocalizedStrings.getString((short) 430), LocalizedStrings.getString((short) 885), 1117251);
                choice.setItem(0, LocalizedStrings.getString((short) 889), "", 1117250);
            }

            currentForm.relayout(true);
            return;
        } else if (item == checkBox && this.currentForm.getFocusItem() == checkBox) {
            // With the interval row focused, both info lines are cleared. The selected option gets
            // 1117251 and the other gets 1117250; for example, key 1 gives s0 1117250 and s1
            // 1117251.
            int s0 = choice.computeCacheKey() == 0 ? 1117251 : 1117250;
            int s1 = choice.computeCacheKey() == 1 ? 1117251 : 1117250;
            choice.setItem(0, LocalizedStrings.getString((short) 889), "", s0);
            choice.setItem(1, LocalizedStrings.getString((short) 430), "", s1);
            currentForm.relayout(true);
        }
    }

    /**
     * Listener that will be notified about observed events.
     */
    public final void onEvent(int id, int state, int retryCounter) {
        // Only id 2 matters. State 1 sets the icon only when ClientConfig.debugEnabled is true,
        // state 0 clears the icons, and the count is ignored.
        if (id == 2) {
            if (state == 1) {
                if (ClientConfig.debugEnabled) {
                    group.setIcons(new int[]{1126160});
                    return;
                }
            } else if (state == 0) {
                group.setIcons((int[]) null);
            }
        }
    }

    protected final void computeCacheKey() {
        // destroy runs first, so the previous registration is removed before buildForm adds a new
        // one. The form, tag and hasUpdate are then all recomputed.
        destroy();
        buildForm();
        computeSize();

        super.setActive(1, false);
    }

    protected final void destroy() {
        BaseScreen.removeListener(this, ((AccountDetails) this.params).accountKey);
        group = null;
    }

    private boolean isReadOnly() {
        // For example, closed with roaming disabled gives read-only. Closed with roaming enabled
        // stays editable unless hasUpdate is true.
        return ((BaseHandler.getInstance().isClosed() && !session.roamingEnabled) || hasUpdate);
    }
}
