/*
 * Lets the user pick the account's sync interval, stored as retryCount2 in the AccountDetails
 * params, from a radio list built by buildUi. A 0 option comes first only when the account has
 * autoSync on. Choosing a different value writes it and goes back. The screen registers as a
 * listener under the account key and sets or clears the title item's icon on source-2 events.
 * Events 215 and 216 rebuild the whole form through reloadScreen.
 */
package email40.app.account2;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.account3.AccountInfo;
import email40.app.account3.SyncManager;
import email40.app.config.ClientConfig;
import email40.app.lang.LocalizedStrings;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.message.NavigationController;
import email40.app.ui.AnimatedIconItem;
import email40.app.ui.FormItem;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.RadioGroup;
import email40.app.util.BaseHandler;

public final class UpdateIntervalScreen extends BaseScreen implements EventListener, FormListener {


  private Command backCommand = null;

  private AnimatedIconItem intervalList;

  private boolean dirty = false;

  private RadioGroup intervalChoice;

  /**
   * Interval values in radio order; onItemEvent turns the checked index back into a value through
   * this list.
   */
  private Vector intervalOptions = new Vector();


  public UpdateIntervalScreen(IntMap params, IntMap results) {
    super(28, params, results);
    buildUi();
    computeSize();
  }


  private void buildUi() {
    currentForm = new ItemScreen(this, "UpdateIntervalScreenUI");
    currentForm.enableWrap(true);
    intervalList = AnimatedIconItem.create(currentForm, LocalizedStrings.getString((short) 847), 2, null, true);
    intervalList.setPadding(1);
    currentForm.addItem(intervalList);
    SyncManager sync;
    AccountInfo account = (sync = SyncManager.getInstance()).getStore().findAccountByName(sync.getAccountName());
    intervalOptions.removeAllElements();
    // The optional 0 entry shifts every later index by one, so an index only has meaning against
    // this list.
    if (account.autoSync) {
      intervalOptions.addElement(new Integer(0));
    }
    intervalOptions.addElement(new Integer(15));
    intervalOptions.addElement(new Integer(20));
    intervalOptions.addElement(new Integer(30));
    intervalOptions.addElement(new Integer(60));
    intervalOptions.addElement(new Integer(120));
    intervalOptions.addElement(new Integer(240));
    intervalOptions.addElement(new Integer(720));
    intervalOptions.addElement(new Integer(1440));
    int selected = 0;
    String[] labels = new String[intervalOptions.size()];
    AccountDetails settings = (AccountDetails) this.params;
    // If the stored interval matches no option, the first one stays checked: a stored 45 checks
    // index 0.
    for (int index = 0; index < intervalOptions.size(); ++index) {
      Integer interval = (Integer) intervalOptions.elementAt(index);
      labels[index] = AppUtils.getIntervalLabel(interval.intValue());
      if (settings.retryCount2 == interval.intValue()) {
        selected = index;
      }
    }
    String[] descriptions = new String[intervalOptions.size()];
    int[] icons = new int[]{1117250, 1117251};
    intervalChoice = RadioGroup.create(currentForm, "", labels, descriptions, icons);
    boolean closed = BaseHandler.getInstance().isClosed();
    // The choice is disabled while the BaseHandler instance is closed, unless the session has
    // roaming enabled.
    intervalChoice.setEnabled(!closed || session.roamingEnabled);
    currentForm.addItem(intervalChoice);
    intervalChoice.setChecked(selected, true);
    // Paired with removeListener in detachListeners; reloadScreen detaches before calling buildUi
    // again.
    BaseScreen.addListener(this, settings.accountKey);
  }


  public final void computeSize() {
    backCommand = new Command(LocalizedStrings.getString((short) 490), 2, 1);
    currentForm.addExtraObject(backCommand);
  }


  public final void onCommand(Command command, FormItem item, ItemScreen screen) {
    boolean[] handled;
    if ((handled = super.handleCommand(command))[0]) {
      getDefaultCommand();
      return;
    }
    if (command == backCommand) {
      navigator.goBack();
      return;
    }
  }


  public final Vector getCommands(FormItem item, ItemScreen screen) {
    return null;
  }


  public final void onItemEvent(FormItem item, int event) {
    if (item == intervalChoice) {
      int selected = intervalChoice.computeCacheKey();
      Integer interval = (Integer) intervalOptions.elementAt(selected);
      AccountDetails settings;
      // Nothing is written when the checked value equals the stored one or while navigation is in
      // progress.
      if ((settings = (AccountDetails) this.params).retryCount2 != interval.intValue() && !NavigationController.isNavigating()) {
        settings.retryCount2 = interval.intValue();
        navigator.goBack();
      }
    }
  }


  public final boolean handleEvent(Envelope event) {
    boolean handled = false;
    // Type 215 rebuilds the form and posts event 6, and it is the only type reported as handled;
    // 216 only rebuilds.
    if (event.type == 215) {
      reloadScreen();
      int selected = 0;
      Envelope refresh = Envelope.ofValueOnly(6);
      NavigationController.getInstance().postEvent(refresh);
      handled = true;
    }
    else if (event.type == 216) {
      reloadScreen();
    }
    else {
      BaseHandler handler;
      // Shows an alert in the same case in which buildUi keeps the choice enabled: the BaseHandler
      // instance is closed and roaming is on.
      if (event.type == 6 && (handler = BaseHandler.getInstance()).isClosed() && session.roamingEnabled) {
        showAlert(1123648, LocalizedStrings.getString((short) 593), LocalizedStrings.getString((short) 778), null, -1);
      }
    }
    return handled;
  }


  protected final void onStart(IntMap params) {
  }


  /**
   * Only source 2 is acted on: state 1 sets the title item's icon when debugging is enabled, and
   * state 0 clears it.
   */
  public final void onEvent(int source, int state, int value) {
    if (source == 2) {
      if (state == 1) {
        if (ClientConfig.debugEnabled) {
          intervalList.setIcons(new int[]{1126160});
          return;
        }
      }
      else if (state == 0) {
        intervalList.setIcons((int[]) null);
      }
    }
  }


  /**
   * First the listener and title item are dropped. Then buildUi creates a new form and registers
   * again, computeSize attaches a new Back command, and the screen is made active again.
   */
  protected final void reloadScreen() {
    detachListeners();
    buildUi();
    computeSize();
    super.setActive(1, false);
  }


  protected final void detachListeners() {
    BaseScreen.removeListener(this, ((AccountDetails) params).accountKey);
    intervalList = null;
  }
}
