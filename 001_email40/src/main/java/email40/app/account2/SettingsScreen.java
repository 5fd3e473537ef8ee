/*
 * Shows a settings list with a general entry at the top, then one row per mail account, or only
 * the account named by the profile's token when one is set. Each account row carries the account's
 * session id as its link, which drives both focus restoring and the edit command. createBounds
 * stores the focused link in ProfileData so the next showView can focus the same row again. Edit
 * opens the general override settings from the top entry, or the account details for an account
 * with sync enabled.
 */
package email40.app.account2;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.account3.AbstractItem;
import email40.app.account3.AccountInfo;
import email40.app.account3.AccountManager;
import email40.app.account3.SyncManager;
import email40.app.comm2.CommunicationManager;
import email40.app.html.ThemeResources;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.icons.IconCache;
import email40.app.lang.LocalizedStrings;
import email40.app.ui.DisplayManager;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.TextItem2;
import email40.app.util.StringUtils;

public final class SettingsScreen extends BaseScreen implements FormListener
{
    private FormItem2 tmpStr = null;
    private String tmpCh = null;
    /**
     * Maps each added account's session id to its position in the account list; it is sized 1 when
     * a single account is shown.
     */
    private Hashtable dateFormat = null;

    private Command editCommand;
    private Command backCommand5;

    private AccountManager accounts;

    public SettingsScreen(IntMap params, IntMap owner)
    {
        super(26, params, owner);
        // Without parameters, a fresh ProfileData is used, so token and name start empty.
        if(this.params == null) this.params = new ProfileData();

        accounts = SyncManager.getInstance().getStore();
        showView();
    }

    private void showView()
    {
        ProfileData profile = (ProfileData)this.params;
        dateFormat = null;

        ThemeResources.getInstance().setFlag(-1, true);
        currentForm = new ItemScreen(this, "SettingsSelectorScreenUI");
        ItemScreen.setDefaultLayoutMode(((short)0));
        currentForm.enableWrap(true);
        currentForm.setIconId(1115392);
        currentForm.addItem(FormItem2.createImageItem(currentForm, 1119232, "", false));

        TextItem2 title = TextItem2.create(currentForm, LocalizedStrings.getString(((short)363)), 2);
        currentForm.addItem(title);

        // The top entry and every account row share this one state array.
        boolean[] choiceStates = new boolean[]{true, false};

        tmpStr = FormItem2.createChoiceItemWithStates(currentForm, new String[]{LocalizedStrings.getString(((short)715))}, new int[]{1129728}, new int[]{0, 2}, false, false, 4, ItemScreen.itemColor, choiceStates);
        tmpStr.onRepaint(8);
        currentForm.addItem(tmpStr);

        int count = accounts == null ? 0 : accounts.getAccountCount();

        if(accounts != null && count > 0)
        {
            AccountInfo account = null;

            // A token limits the list to the one account found by that name. addSettingRow skips a
            // null result, so an unknown name leaves only the top entry.
            if(StringUtils.hasText(profile.token))
            {
                dateFormat = new Hashtable(1);
                account = store.getStore().findAccountByName(profile.token);
                addSettingRow(account, 0, ((short)4), choiceStates);
            }
            else
            {
                dateFormat = new Hashtable(count);

                for(int index = 0; index < count; ++index)
                {
                    account = accounts.getAccount(index);
                    addSettingRow(account, index, ((short)4), choiceStates);
                }
            }
        }

        editCommand = currentForm.createCommand(LocalizedStrings.getString(((short)807)));

        backCommand5 = currentForm.createBackCommand(LocalizedStrings.getString(((short)725)));
        currentForm.setLeftCommand(backCommand5);

        // A name saved by createBounds is focused if an item matches it; otherwise focus falls
        // back to the top entry. Without a saved name, the first item gets focus.
        if(StringUtils.hasText(profile.name))
        {
            if(currentForm.focusItemByName(profile.name))
            {
                return;
            }

            currentForm.setFocus(tmpStr);
            return;
        }

        currentForm.setFocus(currentForm.getFirstItem());
    }

    /**
     * Rows whose provider lookup fails are not guarded here; a null account is the only input
     * skipped.
     */
    private void addSettingRow(AccountInfo item, int index, short style, boolean[] choiceStates)
    {
        if(item == null) return;

        AbstractItem provider = session.findItemById(item.providerId);
        int version = provider.version;

        String[] labels = new String[]{item.acctName};
        int[] icons = new int[]{IconCache.makeIconCode(1050112, version)};
        int[] layout = new int[]{3, 2};
        int iconWidth = IconCache.getIcon(icons[0]).getWidth() + 20;
        int screenWidth = DisplayManager.getInstance().getUsableSize().width;
        // Column widths are percentages of the usable width. A 240-wide screen with a 20-wide icon
        // gives iconWidth 40, widths 83 and 16 after integer division.
        int[] widths = new int[]{((screenWidth - iconWidth) * 100) / screenWidth, (iconWidth * 100) / screenWidth};

        FormItem2 row = FormItem2.createChoiceItemWithKeys(currentForm, labels, icons, layout, false, false, 4, widths, false);
        row.onRepaint(8);
        row.setChoiceStates(choiceStates);
        ((FormItem)row).setLink(item.sessionId);
        // Accounts with sync disabled get the inactive selection colour.
        if(!item.syncEnabled) row.setSelection(ItemScreen.inactiveColor);

        currentForm.addItem(row);
        dateFormat.put(item.sessionId, new Integer(index));
    }

    /**
     * Rebuilds the whole form in place without destroying the base screen, then activates it.
     */
    protected final void computeCacheKey()
    {
        clearState(true);
        showView();
        computeSize();
        super.setActive(1, false);
    }

    /**
     * Only FormItem2 items are remembered. For an item without a link, "." is stored, so the name
     * is never empty and showView still takes the name branch.
     */
    public final void createBounds()
    {
        ProfileData profile = (ProfileData)this.params;
        FormItem focused = currentForm.getFocusItem();

        if(!(focused instanceof FormItem2)) return;

        String link = focused.getLink();

        if(StringUtils.hasText(link))
        {
            profile.name = link;
        }
        else
        {
            profile.name = ".";
        }
    }

    public final void onStart(IntMap params)
    {
    }

    public final boolean handleEvent(Envelope event)
    {
        return false;
    }

    public final void onCommand(Command c, FormItem f, ItemScreen fm)
    {
        super.onCommand(c, f, fm);
        // The selected item's link is captured before dispatch, and the edit branch uses it to
        // find the account.
        tmpCh = f == null ? null : f.getLink();

        if(c == backCommand5)
        {
            navigator.goBack();
        }
        else
        {
            if(c == editCommand)
            {
                IconCache.clearCaches();

                if(f == tmpStr)
                {
                    OverrideSettings overrideSettings = new OverrideSettings();
                    navigator.navigateWithParams(6, overrideSettings);
                }
                else if(tmpCh != null)
                {
                    // The list index goes to CommunicationManager, but only accounts with sync
                    // enabled continue. The store is pointed at the account's provider and session
                    // before the details screen opens.
                    short accountIndex = accounts.indexOfAccount(tmpCh);

                    AccountInfo account = accounts.findAccountByName(tmpCh);

                    if(account != null && account.syncEnabled)
                    {
                        CommunicationManager.getInstance().onConnectionChange(false, accountIndex);

                        store.setServerName(account.providerId);
                        store.setAccountName(account.sessionId);

                        AccountDetails details = new AccountDetails();
                        details.accountKey = tmpCh;
                        details.dirty2 = true;

                        navigator.navigateWithParams(15, details);
                    }
                }
            }
        }
    }

    /**
     * Every non-null item gets the edit command. Its link is remembered so that a later edit knows
     * which account was targeted.
     */
    public final Vector getCommands(FormItem item, ItemScreen form)
    {
        String link = null;
        Vector commands = new Vector();
        link = item == null ? null : item.getLink();

        if(StringUtils.hasText(link)) tmpCh = link;
        if(item != null) commands.addElement(editCommand);

        return commands;
    }

    public final void onItemEvent(FormItem item, int eventType)
    {
    }

    protected final void destroy()
    {
        clearState(false);
    }

    /**
     * With false, as from destroy, it also runs the base cleanup and drops the account manager.
     * With true, for a rebuild, both are kept, and in either case the form references are cleared
     * and a garbage collection is requested.
     */
    private void clearState(boolean listener)
    {
        if(!listener)
        {
            super.destroy();
            accounts = null;
        }

        tmpStr = null;
        tmpCh = null;
        dateFormat = null;
        editCommand = null;

        System.gc();
    }
}
