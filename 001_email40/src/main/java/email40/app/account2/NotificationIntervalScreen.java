/*
 * Edits the date range held in an AccountDetails params object, with created-at as the start and
 * last-sync-at as the end. One date-time field sits between a title and wrapped text. Save copies
 * both dates back into params, shows a timed confirmation and stays on the screen. Any other
 * command the base screen does not handle leaves without writing anything. After a save, the next
 * command the base screen handles also navigates back.
 */
package email40.app.account2;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.lang.LocalizedStrings;
import email40.app.message.IntMap;
import email40.app.message.Envelope;
import email40.app.ui.DateTimeField;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.TextItem2;

public final class NotificationIntervalScreen extends BaseScreen implements FormListener {


  private Command saveCommand = null;

  private Command cancelCommand = null;

  private DateTimeField intervalPicker;

  /**
   * Set only by Save; until then, a command handled by the base screen keeps this screen open.
   */
  private boolean changed = false;


  public NotificationIntervalScreen(IntMap params, IntMap results) {
    super(16, params, results);
    LocalizedStrings.getString((short) 272);
    LocalizedStrings.getString((short) 302);
    AccountDetails settings;
    Date from = (settings = (AccountDetails) this.params).createdAt;
    Date until = settings.lastSyncAt;
    currentForm = new ItemScreen(this, "NotificationIntervalScreenUI");
    currentForm.enableWrap(true);
    TextItem2 title = TextItem2.create(currentForm, LocalizedStrings.getString((short) 360), 2);
    currentForm.addItem(title);
    // The picker is seeded with the two dates read from params above.
    intervalPicker = DateTimeField.create(currentForm, LocalizedStrings.getString((short) 394), 4, 1, true, from, until);
    currentForm.addItem(intervalPicker);
    FormItem[] choices = FormItem2.splitText(currentForm, LocalizedStrings.getString((short) 438), false, true, ItemScreen.itemColor, false, 0, false);
    currentForm.addItems(choices);
    computeSize();
  }


  /**
   * Creates the Save and Cancel commands and attaches both to the form; the constructor calls it
   * last, once all items are added.
   */
  public final void computeSize() {
    saveCommand = new Command(LocalizedStrings.getString((short) 778), 4, 1);
    cancelCommand = new Command(LocalizedStrings.getString((short) 728), 2, 1);
    currentForm.addExtraObject((Object) saveCommand, false);
    currentForm.addExtraObject(cancelCommand);
  }


  public final void onStart(IntMap params) {
  }


  public final boolean handleEvent(Envelope event) {
    return false;
  }


  public final void onCommand(Command command, FormItem item, ItemScreen screen) {
    boolean[] handled;
    if ((handled = super.handleCommand(command))[0]) {
      getDefaultCommand();
      if (changed) {
        navigator.goBack();
      }
    }
    else {
      AccountDetails settings = (AccountDetails) this.params;
      if (command == saveCommand) {
        settings.createdAt = intervalPicker.getStartDate();
        settings.lastSyncAt = intervalPicker.getEndDate();
        showTimedAlert(1123650, LocalizedStrings.getString((short) 591), 2, 0);
        changed = true;
      }
      else {
        // Any command other than Save that reaches here returns without touching params.
        navigator.goBack();
      }
    }
  }


  public final Vector getCommands(FormItem item, ItemScreen screen) {
    return null;
  }


  public final void onItemEvent(FormItem item, int event) {
  }

}
