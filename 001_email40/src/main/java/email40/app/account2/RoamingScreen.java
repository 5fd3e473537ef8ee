/*
 * Lets the user turn roaming on or off for the OverrideSettings passed as params, using a
 * two-option radio group: option 0 means enabled and option 1 means disabled. The choice is
 * written back when the group reports event 2 or when Save arrives through onCommand, and both
 * paths then leave the screen.
 */
package email40.app.account2;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.lang.LocalizedStrings;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.RadioGroup;
import email40.app.ui.TextItem2;

public final class RoamingScreen extends BaseScreen implements FormListener {


  private Command saveCommand = null;

  private Command cancelCommand = null;

  private RadioGroup roamingChoice;


  public RoamingScreen(IntMap params, IntMap results) {
    super(19, params, results);
    OverrideSettings settings = (OverrideSettings) this.params;
    currentForm = new ItemScreen(this, "RoamingScreenUI");
    currentForm.enableWrap(true);
    currentForm.enableWrap(true);
    currentForm.addItem(FormItem2.createImageItem(currentForm, 1115136, "", false));
    boolean roaming = settings.roamingEnabled;
    TextItem2 title = TextItem2.create(currentForm, LocalizedStrings.getString((short) 361), 2);
    currentForm.addItem(title);
    String[] labels = new String[]{LocalizedStrings.getString((short) 876), LocalizedStrings.getString((short) 873)};
    String[] descriptions = new String[]{LocalizedStrings.getString((short) 877), LocalizedStrings.getString((short) 874)};
    int[] icons = new int[]{1117250, 1117251};
    roamingChoice = RadioGroup.create(currentForm, null, labels, descriptions, icons);
    // Preselects the option that matches the stored flag: true checks 0, false checks 1.
    roamingChoice.setChecked(roaming ? 0 : 1, true);
    currentForm.addItem(roamingChoice);
    computeSize();
  }


  public final void computeSize() {
    saveCommand = new Command(LocalizedStrings.getString((short) 778), 4, 1);
    cancelCommand = new Command(LocalizedStrings.getString((short) 728), 2, 1);
    currentForm.addExtraObject(cancelCommand);
  }


  public final void onStart(IntMap params) {
  }


  public final boolean handleEvent(Envelope event) {
    return false;
  }


  public final void onCommand(Command command, FormItem item, ItemScreen screen) {
    // The call to the base screen does not stop processing, so every command ends in goBack below.
    super.onCommand(command, item, screen);
    OverrideSettings settings = (OverrideSettings) this.params;
    if (command == saveCommand) {
      // The group's computeCacheKey value is read as the checked index and mapped to the flag as
      // in the constructor.
      short selected = (short) roamingChoice.computeCacheKey();
      settings.roamingEnabled = new Boolean(selected == 0);
    }
    navigator.goBack();
  }


  public final Vector getCommands(FormItem item, ItemScreen screen) {
    return null;
  }


  public final void onItemEvent(FormItem item, int event) {
    // Event 2 from the radio group commits the choice at once, so picking an option both saves it
    // and closes the screen.
    if (item == roamingChoice && 2 == event) {
      OverrideSettings settings = (OverrideSettings) this.params;
      short selected = (short) roamingChoice.computeCacheKey();
      settings.roamingEnabled = new Boolean(selected == 0);
      navigator.goBack();
    }
  }

}
