/*
 * Offers a menu of up to four entries, each a row whose link is its index as a string. Choosing
 * one copies the incoming profile and opens screen 11. The copy carries the entry's label as
 * domain and an authType bit chosen by index: 1, 2, 4 or 8. The constructor looks up the account
 * named in params; the last entry appears only when that account's server is syncable. The entry
 * at focusIndex appears only when the owner config has the feature. getCommands records the
 * focused index in params, and the constructor reads it back to restore focus.
 */
package email40.app.account2;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import email40.app.config.ClientConfig;
import email40.app.config.AccountDescriptor;
import email40.app.html.ThemeResources;
import email40.app.account3.AccountInfo;
import email40.app.account3.AccountManager;
import email40.app.account3.MailStore;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.lang.LanguageStrings;
import email40.app.lang.LocalizedStrings;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.TableItem;
import email40.app.ui.TextItem;

public final class AddressbookMenuScreen extends BaseScreen implements FormListener {

    /**
     * Index of the menu entry that is shown only when the owner config reports hasFeature.
     */
    private short focusIndex = 3;

    // Dynamically created commands
    private Command selectCommand;
    private Command backCommand11;
    /**
     * Labels resolved once per screen. Their positions match the row links and the authType
     * mapping in onCommand.
     */
    private String[] menuLabels = {
        LocalizedStrings.getCurrentString(LanguageStrings.codeTable95),
        LocalizedStrings.getCurrentString(LanguageStrings.codeTable97),
        LocalizedStrings.getCurrentString(LanguageStrings.codeTable96),
        LocalizedStrings.getString((short) 839)
    };

    public AddressbookMenuScreen(IntMap ip, IntMap cached) {
        super(12, ip, cached);
        ProfileData p = (ProfileData)this.params;
        AccountManager manager = store.getStore();
        AccountInfo account = manager.findAccountByName(p.name);
        ClientConfig owner = (ClientConfig)MailStore.getInstance().getOwner();
        AccountDescriptor server = null;
        // The server stays null when no account matches, which leaves out the last entry below.
        if (account != null) {
            server = (AccountDescriptor)session.findItemById(account.providerId);
            ThemeResources.getInstance().setFlag(server.version, true);
        }
        ItemScreen screen = new ItemScreen(this, "AddressbookMenuScreenUI");
        currentForm = screen;
        TextItem label = FormItem2.newTextItemColored(screen, LocalizedStrings.getString(LanguageStrings.str_Select_a_Web_Host),
                false, true, ItemScreen.titleColor, true, false);
        label.setPadding(1);
        screen.addItem(label);
        for (int i = 0; i < menuLabels.length; ++i) {
            int[] fonts = {3, 2};
            int[] icons = new int[1];
            switch (i) {
                case 0:
                    icons[0] = 1124928;
                    break;
                case 1:
                    icons[0] = 1124929;
                    break;
                case 2:
                    icons[0] = 1124930;
                    break;
                case 3:
                    icons[0] = 1124931;
                    break;
                default:
                    break;
            }
            // The entry at index 3 is last, so break drops only that entry when the server is
            // missing or not syncable.
            if(icons[0] == 1124931 && (server == null || !server.syncable)) {
                break;
            }
            short[] flags = {4};

            int[] sizes = new int[]{80, 20};
            Font f = Font.getFont(0, 0, 8);
            TableItem item = null;
            String labels[] = new String[]{menuLabels[i]};
            if (i != focusIndex) {
                item = TableItem.create(screen, labels, icons, fonts, false, false, flags, sizes);
            } else if (owner.hasFeature) {
                item = TableItem.create(screen, labels, icons, fonts, false, false, flags, sizes);
            }
            if (item != null) {
                item.setFont(f);
                // The index is stored as text and parsed back in onCommand and getCommands.
                item.setLink(Integer.toString(i));
                item.setColumns(10, 13, 10, 10);
                screen.addItem(item);
                // Focus returns to the row whose index getCommands saved last time; -1 when
                // nothing was saved, so nothing is focused.
                if (i == p.getIntOrDefault("mLastFocusedItemIndex", -1)) {
                    screen.setFocus(item);
                }
            }
        }
        computeSize();
    }

    /**
     * Creates new back and select commands each time it runs. onCommand compares commands by
     * identity, so only the latest pair is recognised.
     */
    public final void computeSize() {
        String backLabel = LocalizedStrings.getString((short) 725);
        backCommand11 = currentForm.createBackCommand(backLabel);
        currentForm.setLeftCommand(backCommand11);        
        selectCommand = currentForm.createCommand(LocalizedStrings.getString((short) 807));
    }
    public final void  onCommand(Command cmd, FormItem fi, ItemScreen form) {
        boolean results[] = super.handleCommand(cmd);
        // When the base handler takes the command, the default command is restored and nothing
        // else is done.
        if (results[0]) {
            getDefaultCommand();
            return;
        }
        ProfileData data = null;
        if (cmd == backCommand11) {
            navigator.goBack();
        } else if (cmd == selectCommand) {
            data = new ProfileData();
            ProfileData ep = (ProfileData)this.params;
            data.name = ep.name;
            data.accountId = ep.accountId;
            data.autoConfig = ep.autoConfig;
            data.pickMode = ep.pickMode;
            String accountId = currentForm.getFocusItem().getLink();
            // The focused row's link is its index. For example, "2" gives the third label as
            // domain and authType 4.
            int item = Integer.parseInt(accountId);
            data.domain = menuLabels[item];
            switch (item) {
                case 0:
                    data.authType = 1;
                    break;
                case 1:
                    data.authType = 2;
                    break;
                case 2:
                    data.authType = 4;
                    break;
                case 3:
                    data.authType = 8;
                    break;
                default:
                    break;
            }
            navigator.navigateWithParams(11, data);
        }
    }
    public final Vector getCommands(FormItem fi, ItemScreen form)
    {
        Vector v = new Vector();
        v.addElement(selectCommand);
        ProfileData p = (ProfileData)this.params;
        // Called when commands are requested, which also saves the focused index for the next
        // construction.
        p.put("mLastFocusedItemIndex", Integer.parseInt(currentForm.getFocusItem().getLink()));
        return v;
    }
    public final void  onStart(IntMap ip) {
    }
    public final boolean  handleEvent(Envelope data) {
        return false;
    }
    public final void  onItemEvent(FormItem item, int type) {
    }
}
