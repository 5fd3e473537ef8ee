/*
 * Handles the commands of a dialog on a BaseScreen. Every command hands the owner's form to the
 * active controller and clears the owner's dialog. Only closeCommand also finishes pending work
 * with false and caches the owner config's extraData under key 50036 when it is non-empty.
 */
package email40.app.account2;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.config.ClientConfig;
import email40.app.html.BaseController;
import email40.app.account3.MailStore;
import email40.app.ui.FormItem;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.util.StringUtils;

final class LogoutListener implements FormListener
{
  private final BaseScreen owner;
  public final void  onCommand(Command cmd, FormItem fi, ItemScreen form)
  {
      BaseController.activeController.setData(owner.currentForm);
      BaseScreen.clearDialog(owner, null);
      if (cmd == closeCommand) {
          owner.finishPending(false);
          ClientConfig config = (ClientConfig)MailStore.getInstance().getOwner();
          // A missing config yields null, so nothing is cached.
          String data = (config != null) ? config.extraData : null;
          if (StringUtils.isNotEmpty(data)) {
              owner.cache.put(new Integer(50036), data);
          }
      }
  }
  public final Vector getCommands(FormItem fi, ItemScreen form)
  {
    return null;
  }
  public final void  onItemEvent(FormItem item, int type) {
  }
  public final void setFocused(boolean value) {
  }
  
  private final Command closeCommand;

  LogoutListener(BaseScreen a, Command closeCommand)
  {
    owner = a;this.closeCommand = closeCommand; }
}
