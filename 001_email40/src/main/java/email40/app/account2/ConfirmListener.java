/*
 * Handles the commands of a confirmation alert on behalf of a BaseScreen. With confirmed set, only
 * confirmCommand acts. It shows an offline alert or a progress dialog, then sets the owner's state
 * to 2. Without confirmed, any command sets state 2 and hands the held pendingEvent back to the
 * owner's handleMessage. Item events on the owner's alert form remove confirmCommand from it.
 */
package email40.app.account2;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.message.Envelope;
import email40.app.lang.LocalizedStrings;
import email40.app.comm2.CommunicationManager;
import email40.app.ui.FormItem;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.util.BaseHandler;

final class ConfirmListener
implements FormListener
{
  private final BaseScreen owner;
  private final Command confirmCommand;
  private final Envelope pendingEvent;
  private final boolean confirmed;

  ConfirmListener(BaseScreen a, Command confirmCommand, Envelope pendingEvent, boolean confirmed)
  {
    this.owner = a;
    this.confirmCommand = confirmCommand;
    this.pendingEvent = pendingEvent;
    this.confirmed = confirmed;
  }
  public final void  onCommand(Command cmd, FormItem fi, ItemScreen form)
  {
    if (this.confirmed) {
      owner.getDefaultCommand();
      if (cmd == confirmCommand) {
        if (CommunicationManager.isOffline()) {
          // The offline message depends on whether the handler is in read-only mode: 322 if so,
          // otherwise 901.
          String msg = LocalizedStrings.getString((BaseHandler.getInstance().isReadOnly()) ? (short) 322 : (short) 901);
          owner.showAlertWithOptions(1123648, msg, 
                  LocalizedStrings.getString((short) 778), null, true, -1);
        } else {
           ItemScreen form2 = DialogFactory.createProgressDialog(
                        (short) 3,
                        LocalizedStrings.getString((short) 916), this, false, "");
            owner.showForm(form2);
        }
        // In confirmed mode the state changes only for confirmCommand; other commands only restore
        // the default command.
        owner.state = 2;
      }
    } else {
      owner.getDefaultCommand();
      owner.state = 2;
      owner.handleMessage(pendingEvent);
    }
  }
  public final Vector getCommands(FormItem fi, ItemScreen form)
  {
    return null;
  }

  public final void setFocused(boolean value) {
  }

  public final void  onItemEvent(FormItem item, int type)
  {
    // Does nothing when no alert form is up or when in unconfirmed mode.
    if ((owner.alertForm == null) || (!this.confirmed)) {
      return;
    }
    if (type == 1) {
      ItemScreen form = owner.alertForm;
      // Type 1 removes the confirm command as an extra object when the event's item has focus;
      // otherwise it removes it as a key command.
      if (form.getFocusItem() == item) {
        form.removeExtraObject(confirmCommand);
      } else {
        form.removeKeyCommand(confirmCommand);
      }
    }
  }
}
