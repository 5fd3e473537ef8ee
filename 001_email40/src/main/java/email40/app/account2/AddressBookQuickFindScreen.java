/*
 * Builds a quick-find list of at most three contact email addresses. The constructor walks the
 * contacts, then each email type key, then each address of that type, and skips blank addresses.
 * Each kept address becomes a two-line item linked to that address. One shared count ends all
 * three loops at the third item. The form is then sized to the last item, the back command is
 * attached when one is given, and the viewport is shifted by the scroll offset.
 */
package email40.app.account2;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.contacts.Contact2;
import email40.app.lang.LocalizedStrings;
import email40.app.lang.LanguageStrings;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.Rect;
import email40.app.ui.Size;
import email40.app.ui.TwoLineItem;
import email40.app.util.StringUtils;

public final class AddressBookQuickFindScreen extends ItemScreen {


  private Command backCommand = null;

  private Vector items = null;

  private int startIndex = 0;

  /**
   * Address of the first item added, or the empty string when no non-blank address was found.
   */
  public String firstMatch = "";


  public AddressBookQuickFindScreen(Vector contacts, int scrollOffset, FormListener listener, Command command) {
    super(listener, "AddressBookQuickFindUI");
    backCommand = command;
    items = contacts;
    startIndex = scrollOffset;
    enableWrap(true);
    int shown = 0;
    TwoLineItem lastItem = null;
    if (items != null) {
      for (int contactIndex = 0; contactIndex < items.size(); ++contactIndex) {
        Contact2 contact = (Contact2) items.elementAt(contactIndex);
        // Lets the third item end the email-type loop as well; the break below only leaves the
        // address loop.
        boolean done = false;
        Enumeration enumeration = contact.emails.keys();
        while (enumeration.hasMoreElements() && !done) {
          String type = (String) enumeration.nextElement();
          Vector addresses;
          int count = (addresses = contact.emails.get((Object) type)).size();
          for (int addressIndex = 0; addressIndex < count; ++addressIndex) {
            String address;
            if (StringUtils.isNotBlank(address = (String) addresses.elementAt(addressIndex))) {
              String name;
              // A contact with a blank name gets a localized fallback for the item's first line.
              if (!StringUtils.isNotBlank(name = contact.name)) {
                name = LocalizedStrings.getCurrentString(LanguageStrings.codeTable90);
              }
              String label = OptionMatcher.labelForSelection(Contact2.DEFAULT_TYPES, type, contact.sortOrder == 4);
              TwoLineItem item;
              (item = TwoLineItem.create(this, name, new StringBuffer().append(label).append(" ").append(address).toString())).setLink(address);
              lastItem = item;
              if (firstMatch.length() == 0) {
                firstMatch = address;
              }
              addItem(item);
              if (++shown == 3) {
                done = true;
                break;
              }
            }
          }
        }
        if (shown == 3) {
          break;
        }
      }
    }
    // lastItem is still null here when no address was added.
    fitBounds(lastItem, new Size());
    if (backCommand != null) {
      addExtraObject(backCommand);
    }
    Rect viewport;
    (viewport = getViewport()).translate(0, startIndex);
    setBounds(viewport);
  }

}
