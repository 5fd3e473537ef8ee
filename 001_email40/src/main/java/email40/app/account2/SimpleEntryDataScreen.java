/*
 * Provides a secondary ItemScreen for short entry lists. The constructor wires up to two commands
 * and, in mode 1, a strip the full usable width. layoutItems gives every unselected radio group a
 * selection and sizes mode-1 screens, and collectValues reports one value per item for the
 * listener. refreshCommands hands out numbers from a counter shared by all instances, and
 * onDestroy releases media, commands, items and user data.
 */
package email40.app.account2;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.html.ThemeResources;
import email40.app.account3.AbstractItem;
import email40.app.account3.AccountInfo;
import email40.app.account3.AccountManager;
import email40.app.account3.MailStore;
import email40.app.account3.SyncManager;
import email40.app.ui.DisplayManager;
import email40.app.ui.FormItem;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.RadioGroup;
import email40.app.ui.Rect;
import email40.app.ui.Size;
import email40.app.ui.TextInputItem;

public final class SimpleEntryDataScreen extends ItemScreen {
    private Command primaryCommand;
    private Command secondaryCommand;
    private int mode;
    private boolean highlightCurrent;

    /**
     * Shared by all instances; refreshCommands returns it and then increments it, so the first
     * call yields 1.
     */
    private static int counter = 1;

    public SimpleEntryDataScreen(FormListener listener, int mode, boolean highlightCurrent, Command primary, Command secondary) {
        super(listener, "SimpleEntryDataScreenUI");
        this.mode = mode;
        this.highlightCurrent = highlightCurrent;
        this.primaryCommand = primary;
        this.secondaryCommand = secondary;
        // Mode 1 fixes the bounds at the full usable width by 20 pixels. relayout must run
        // after setBounds so the items are placed against the new bounds.
        if (this.mode == 1) {
            this.setBounds(new Rect(0, 0, DisplayManager.getInstance().getUsableSize().width, 20));
            this.relayout();
        }
        // highlightCurrent looks up the current account, follows its sessionId to a second
        // account, and flags that account's provider descriptor version in ThemeResources; the
        // flag is set only when both the session account and its descriptor are found.
        if (this.highlightCurrent) {
            String identityName = SyncManager.getInstance().getAccountName();
            AccountManager store = SyncManager.getInstance().getStore();
            String session = null;
            if (store != null) {
                AccountInfo info = store.findAccountByName(identityName);
                if (info != null) {
                    session = info.sessionId;
                }
            }
            AccountInfo sessionInfo = (store != null) ? store.findAccountByName(session) : null;
            String providerId = null;
            if (sessionInfo != null) {
                providerId = sessionInfo.providerId;
            }
            AbstractItem descriptor = MailStore.getInstance().findItemById(providerId);
            if ((sessionInfo != null) && (descriptor != null)) {
                ThemeResources.getInstance().setFlag(descriptor.version, true);
            }
        }
        // The second argument is true only when there is no secondary command.
        if (this.primaryCommand != null) {
            this.addExtraObject(this.primaryCommand, (this.secondaryCommand == null));
        }
        if (this.secondaryCommand != null) {
            this.setLeftCommand(this.secondaryCommand);
        }
        this.setLayoutFlags(32);
    }

    public final void layoutItems() {
        this.layoutItems(true);
    }

    /**
     * Walks the item chain through parent. With toFirst set, any RadioGroup still at index -1 gets
     * its first option checked, so every radio group has a selection after layout. The last item
     * is kept for mode 1, which fits the bounds within 160 wide and two thirds of the usable
     * height; for example, a height of 320 gives (320 << 1) / 3 = 213.
     */
    public final void layoutItems(boolean toFirst) {
        FormItem last = null;
        for (FormItem item = this.getFirstItem(); item != null; item = item.parent) {
            if ((toFirst) && (item instanceof RadioGroup) && (((RadioGroup) item).getSelectedIndex() == -1)) {
                ((RadioGroup) item).setChecked(0, true);
            }
            last = item;
        }
        if (this.mode == 1) {
            this.setLayoutFlags(33);
            this.fitBounds(last, new Size(160, (DisplayManager.getInstance().getUsableSize().height << 1) / 3));
        }
    }

    /**
     * Returns one entry per item in chain order: the text for type 3 items, the selected index as
     * an Integer for type 5, a Boolean telling whether a type 9 item has focus, and null for every
     * other type, so positions stay aligned with the items. The casts rely on type 3 items being
     * TextInputItem and type 5 items being RadioGroup.
     */
    public final Object[] collectValues() {
        Vector data = new Vector();
        for (FormItem item = this.getFirstItem(); item != null; item = item.parent) {
            switch (item.getType()) {
                case 0:
                    data.addElement(null);
                    break;

                case 1:
                    data.addElement(null);
                    break;

                case 2:
                    data.addElement(null);
                    break;

                case 3:
                    TextInputItem text = (TextInputItem)item;
                    data.addElement(text.getText());
                    break;

                case 4:
                    data.addElement(null);
                    break;

                case 5:
                    RadioGroup group = (RadioGroup)item;
                    data.addElement(new Integer(group.getSelectedIndex()));
                    break;

                case 6:
                    data.addElement(null);
                    break;

                case 7:
                    data.addElement(null);
                    break;

                case 8:
                    data.addElement(null);
                    break;

                case 9:
                    if (this.getFocusItem() == item) {
                        data.addElement(new Boolean(true));
                    } else {
                        data.addElement(new Boolean(false));
                    }
                    break;

                case 10:
                    data.addElement(null);
                    break;

                case 11:
                    data.addElement(null);
                    break;

                case 12:
                    data.addElement(null);
                    break;

                case 13:
                    data.addElement(null);
                    break;

                case 16:
                    data.addElement(null);
                    break;

                case 18:
                    data.addElement(null);
                    break;

                case 21:
                    data.addElement(null);
                    break;

                case 22:
                    data.addElement(null);
                    break;

                case 23:
                    data.addElement(null);
                    break;

                case 24:
                    data.addElement(null);
                    break;

                case 25:
                    data.addElement(null);
                    break;

                case 26:
                    data.addElement(null);
                    break;

                case 27:
                    data.addElement(null);
                    break;

                default:
                    data.addElement(null);
                    break;
            }
        }

        Object[] values = new Object[data.size()];
        data.copyInto(values);
        return values;
    }

    public static int refreshCommands() {
        return counter++;
    }

    /**
     * Stops media items before the items are cleared, and drops both command references and the
     * user data.
     */
    public final void onDestroy() {
        this.stopMediaItemsNow();
        this.primaryCommand = null;
        this.secondaryCommand = null;
        this.setUserData(null);
        this.clearItems();
        this.clearCommands();
    }
}
