/*
 * Handles the password prompt for the store's current account. Confirm takes the last collected
 * field as the new password and stores it on that account. It then drops the account's connection,
 * saves the accounts and posts an event built from 452, which AccountSelectScreen answers by
 * selecting the account again. Confirm and cancel both remove the prompt and clear promptScreen;
 * other commands leave it open.
 */
package email40.app.account2;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.account3.AccountInfo;
import email40.app.message.Envelope;
import email40.app.comm2.CommunicationManager;
import email40.app.ui.DisplayManager;
import email40.app.ui.FormItem;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.util.StringUtils;

final class DeleteAccountListener
  implements FormListener {
  private final BaseScreen owner;
  private final Command confirmCommand;
  private final Command cancelCommand;

  DeleteAccountListener(BaseScreen a, Command confirmCommand, Command cancelCommand) {
    this.owner = a;
    this.confirmCommand = confirmCommand; this.cancelCommand = cancelCommand;
  }
  public final void  onCommand(Command cmd, FormItem fi, ItemScreen cli) {
    if (cmd == confirmCommand) {
      Object[] command = owner.promptScreen.collectValues();
      // The password is expected in the last field the prompt collects.
      String pwd = (String)(String)command[command.length - 1];
      String accountName = owner.store.getAccountName();
      // With no current account name or no matching account, nothing is saved or posted, but the
      // prompt is still closed below.
      if (StringUtils.isNotEmpty(accountName)) {
          short idx = owner.store.getStore().indexOfAccount(accountName);
          AccountInfo account = owner.store.getStore().getAccount(idx);
          if (account != null) {
            account.setPassword(pwd);
            CommunicationManager.getInstance().onConnectionChange(false, idx);
            owner.store.getStore().saveAccounts(accountName);
            Envelope data = Envelope.ofValue(452, 0, null);
             owner.navigator.postEvent(data);
          } 
      }
      DisplayManager.getInstance().remove(owner.promptScreen);
      owner.promptScreen = null;
    } else if (cmd == cancelCommand) {
      DisplayManager.getInstance().remove(owner.promptScreen);
      owner.promptScreen = null;
    }
  }
  public final Vector getCommands(FormItem fi, ItemScreen cli) {
    // Only the confirm command is offered; cancel is reached some other way.
    Vector v = new Vector(1);
    v.addElement(confirmCommand);
    return v;
  }
  public final void setFocused(boolean value) {}
  public final void onItemEvent(FormItem fi, int value) {}
}
