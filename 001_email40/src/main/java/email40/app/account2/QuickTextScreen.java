/*
 * Shows seven canned reply texts as rows of a form and lets the user send one at once as a reply
 * to the original message, open it in the compose screen, clear it, edit it in a prompt, or move
 * it to the top. Each text is read and written per row index through account's cached values, and
 * lines of localized string 706 serve as defaults. rebuildItems builds the title and rows, and
 * computeSize then creates the commands on that form; computeCacheKey reruns both after a reorder.
 * The editing flag, editIndex and editingItem carry state from selectCommand to saveCommand or
 * cancelCommand. Every row stores its index as a decimal link string, which the handlers parse
 * back.
 */
package email40.app.account2;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import email40.app.account3.AbstractItem;
import email40.app.account3.AccountInfo;
import email40.app.account3.AccountManager;
import email40.app.account3.FolderInfo;
import email40.app.account3.FolderManager;
import email40.app.account3.HeaderInfo;
import email40.app.account3.MailStore;
import email40.app.account3.SyncManager;
import email40.app.lang.LanguageStrings;
import email40.app.lang.LocalizedStrings;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.message.NavigationController;
import email40.app.html.ThemeResources;
import email40.app.request2.EmailClientRequest;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.TableItem;
import email40.app.ui.TextItem;
import email40.app.util.StringUtils;

public final class QuickTextScreen extends BaseScreen implements FormListener {
  private Command backCommand12;
  private Command sendCommand;
  private Command replyCommand;
  private Command editCommand;
  private Command moveToTopCommand;
  private Command selectCommand;
  private Command[] itemCommands;
  private Command saveCommand;
  /**
   * True from the moment selectCommand opens the edit prompt until save or cancel; while set,
   * getCommands offers only saveCommand and skips key-driven focus moves.
   */
  private boolean editing = false;
  /**
   * Row whose text is open in the edit prompt, or -1 when none; saveCommand writes to this index
   * and then resets it.
   */
  private int editIndex = -1;
  /**
   * The item whose text is being edited.
   */
  private FormItem editingItem = null;
  /**
   * Row 0, kept as the starting point of the digit-key focus walk in getCommands.
   */
  private TableItem firstItem = null;
  /**
   * Lines of localized string 702, one per row; both rebuildItems and computeSize index it from 0
   * to 6, so it needs at least seven lines.
   */
  private String[] labelPrefixes = null;
  /**
   * QWERTY letter keys that stand in for the digit keys 1 to 9.
   */
  private int[] keyCodes = { 114, 116, 121, 102, 103, 104, 118, 98, 110 };

  /**
   * The prefixes must be split before rebuildItems uses them for row labels, and computeSize must
   * follow because it creates its commands on the form that rebuildItems makes.
   */
  public QuickTextScreen(IntMap args, IntMap extraArgs) {
    super(21, args, extraArgs);
    labelPrefixes = splitLines((short) 702);
    rebuildItems();
    computeSize();
  }

  /**
   * Rebuilds the whole form from the cached texts; it can run again after a reorder, so any old
   * form is emptied of items and commands first.
   */
  private void rebuildItems() {
    ProfileData data = (ContactSaveRequest) this.params;

    // remove old form items before performing layout
    if (currentForm != null) {
      currentForm.clearItems();
      currentForm.clearCommands();
    }
    AccountInfo accountInfo;
    // When an account with the request's name exists, its provider's version flag is switched on
    // in the theme resources before the new form is laid out.
    if ((accountInfo = store.getStore().findAccountByName(data.name)) != null) {
      AbstractItem configInfo = session.findItemById(accountInfo.providerId);
      ThemeResources.getInstance().setFlag(configInfo.version, true);
    }

    currentForm = new ItemScreen(this, "QuickTextScreenUI");
    currentForm.setPageSize(250);

    TextItem titleItem;
    titleItem = FormItem2.newTextItemColored(currentForm,
        LocalizedStrings.getString((short) 704),
        false, true, ItemScreen.titleColor, true, false);
    this.currentForm.addItem(titleItem);

    // Seven rows, one per slot; getItemText runs with fallback on, so a blank slot shows
    // placeholder string 701 rather than an empty label.
    for (short row = 0; row < 7; row++) {
      String text = getItemText(row, true);
      short slot = row;
      QuickTextScreen screen = this;
      int[] maxCounts = { 1 };
      int[] minCounts = { 0 };
      short[] spans = { 4 };
      int[] sizes = { 90 };
      Font baseFont;
      int style = (baseFont = ItemScreen.baseFont)
          .getStyle() | Font.STYLE_BOLD;
      Font font = Font.getFont(baseFont.getFace(), style,
          Font.SIZE_SMALL);
      String[] labels = {
          new StringBuffer().append(screen.labelPrefixes[slot]).append(
              text).toString() };
      TableItem item;
      (item = TableItem.create(screen.currentForm, labels,
          minCounts, maxCounts, true, false, spans, sizes)).setFont(font);
      item.setColumns
          (-6, 1, 0, 0);
      // The link carries the row index as text, for example "3" for the fourth row; every command
      // handler parses it to find the slot.
      item.setLink(Integer.toString(slot));
      TableItem rowItem = item;
      if (row == 0) {
        firstItem = rowItem;
      }
      this.currentForm.addItem(rowItem);
    }
  }

  /**
   * Picks the row text in this order: a cached value with text; for a cached but blank value,
   * placeholder 701 when fallback is on, else ""; for no cached value, the matching default line
   * of string 706, then the placeholder or "". Example: index 2 with nothing cached and three
   * default lines gives the third line.
   */
  private String getItemText(int index, boolean fallback) {
    String value = account.getCachedValue(index);
    String[] lines = splitLines((short) 706);
    Object placeholder = null;
    String result;
    if (value != null) {
      if (StringUtils.hasText(value)) {
        result = value;
      } else if (fallback) {
        result = LocalizedStrings
            .getString((short) 701);
      } else {
        result = "";
      }
    } else if (index < lines.length) {
      result = lines[index];
    } else if (fallback) {
      result = LocalizedStrings
          .getString((short) 701);
    } else {
      result = "";
    }
    return result;
  }

  /**
   * Splits a localized string into its lines.
   */
  private static String[] splitLines(short key) {
    String rest = LocalizedStrings.getString(key);
    Vector vector = new Vector();
    int indexOf;
    // Splits at each newline (char 10) only while it is past position 0, so a leading newline ends
    // the loop and stays in the last piece: "a\nb" gives ["a","b"], but "\nb" gives ["\nb"].
    while ((indexOf = rest.indexOf(10)) > 0) {
      vector.addElement(rest.substring(0, indexOf));
      rest = rest.substring(indexOf + 1);
    }
    // The remainder is always added, so the array has at least one element, and text ending in a
    // newline yields an empty last element.
    vector.addElement(rest);

    String[] lines = new String[vector.size()];
    vector.copyInto(lines);
    return lines;
  }

  public final void computeSize() {
    String label = LocalizedStrings
        .getString((short) 725);
    backCommand12 = this.currentForm.createBackCommand(label);
    currentForm.setRightCommand(backCommand12);

    replyCommand = currentForm
        .createBackCommand(LocalizedStrings.getString((short) 743),
            LocalizedStrings.getString((short) 509));
    sendCommand = currentForm
        .createCommand(LocalizedStrings.getString((short) 505));

    selectCommand = currentForm
        .createCommand(LocalizedStrings
            .getString((short) 700));
    editCommand = this.currentForm
        .createCommand(LocalizedStrings.getString((short) 731));
    moveToTopCommand = currentForm
        .createCommand(LocalizedStrings.getString((short) 705));
    saveCommand = this.currentForm
        .createCommand(LocalizedStrings.getString((short) 802));
    itemCommands = new Command[7];
    // Each shortcut command is bound to the first character of its row's label prefix; firing one
    // reaches the final branch of onCommand, which sends that row through replyWith.
    for (int index = 0; index < 7; index++) {
      this.itemCommands[index] = this.currentForm.createCommand("");
      currentForm.bindKey(
          itemCommands[index], labelPrefixes[index]
              .charAt(0));
    }
  }

  /**
   * Sends the text as a reply to the original message.
   */
  private boolean refreshFolder(String msgContent) {
    // With no free space, it posts event 474 and returns false so no dialog opens; handleEvent
    // answers 474 with message 50040.
    if (!BaseScreen.hasFreeSpace()) {
      EmailClientRequest request = new EmailClientRequest();
      Envelope envelope = Envelope.ofValue(474,
          201, request);

      NavigationController.getInstance().postEvent(envelope);
      return false;
    }

    ContactSaveRequest data = (ContactSaveRequest) this.params;
    String newMsgContent = msgContent;
    // Non-blank text gets a newline and, when the account lookup succeeds, a second newline and
    // the application account's name; if the lookup throws, the text keeps just the one newline.
    // Blank text is sent unchanged.
    if (StringUtils.hasText(msgContent)) {
      newMsgContent = new StringBuffer().append(msgContent)
          .append("\n").toString();
      try {
        AccountManager accountManager;
        AccountInfo accountInfo;
        email40.app.config.AccountInfo appAccount = (email40.app.config.AccountInfo)
            (accountInfo = (accountManager = SyncManager
                .getInstance().getStore())
                .findAccountByName(SyncManager.getInstance()
                    .getAccountName())).getApplicationAccount();
        newMsgContent = new StringBuffer()
            .append(newMsgContent).append("\n").append(
                appAccount.name).toString();
      } catch (Exception ex) {
      }
    }
    FolderManager folderManager;
    HeaderInfo header;
    // The reply is sent only when both original fields have text and the message is found in
    // folder 0; the result is then processFolder's, otherwise false.
    if (StringUtils.hasText(data.originalName)
        && StringUtils.hasText(data.originalId)
        && (header = (folderManager = SyncManager
            .getInstance().getIndexStore())
            .findMessageIn((short) 0, data.originalId, data.originalName)) != null) {
      sendMessage(header.from, "", "",
          new StringBuffer().append(
              LocalizedStrings
                  .getCurrentString(LanguageStrings.codeTable3))
              .append(AppUtils.stripPrefixes(header.subject))
              .toString(), newMsgContent, data.items, true,
          data.fontStyle, data.alignStyle, data.composeType,
          data.originalName, data.originalId, (short) 0,
          data.name);

      return processFolder(data.name);
    }
    return false;
  }

  /**
   * Send reply message
   */
  private void replyWith(String msgContent) {
    ContactSaveRequest data;
    if ((data = (ContactSaveRequest) this.params).canReply) {
      if (StringUtils.hasText(data.originalName)
          && StringUtils.hasText(data.originalId)) {
        FolderManager folderManager;
        // The folder is located by originalId and the message inside it by originalName; without
        // text in both fields nothing happens.
        int index = (folderManager = SyncManager
            .getInstance().getIndexStore())
            .indexOfFolder((short) 0, data.originalId);

        FolderInfo configInfo = folderManager
            .getFolderAt((short) 0, index);

        // The reply address comes from replyTo when it has text, falling back to from.
        HeaderInfo header = folderManager.findMessage(
            (short) 0, index, data.originalName);
        if (header != null) {
          ContactSaveRequest reply;
          (reply = new ContactSaveRequest()).editable = false;
          reply.originalName = header.id;
          reply.originalId = configInfo.name;
          reply.name = ((ContactSaveRequest) this.params).name;
          reply.screenId = 6;
          reply.body = msgContent;

          reply.canReply = data.canReply;
          reply.composeType = 2;

          if (StringUtils.hasText(header.replyTo)) {
            reply.recipient = header.replyTo;
          } else {
            reply.recipient = header.from;
          }
          reply.subject = new StringBuffer().append(
              LocalizedStrings
                  .getCurrentString(LanguageStrings.codeTable3))
              .append(AppUtils.stripPrefixes(header.subject))
              .toString();
          this.navigator.navigateWithParams(
              7, reply);
        } else {
          // The message is gone: the text opens in a new mail of the same account.
          ContactSaveRequest compose = new ContactSaveRequest();
          compose.name = data.name;
          compose.body = msgContent;
          this.navigator.navigateWithParams(7, compose);
        }
      }
    } else {
      // When replying is not allowed, the text goes into the current params as the text to
      // insert, and screen 7 opens with them unchanged otherwise.
      data.insertText = msgContent;
      this.navigator
          .navigateTo(7);
    }
  }

  public final void onCommand(Command command, FormItem item,
      ItemScreen screen) {
    boolean[] handled;
    // When the base class handled the command, alerts 11 and 12 also close this screen.
    if ((handled = super.handleCommand(command))[0]) {
      switch (alertId) {
      case 11:
      case 12:
        getDefaultCommand();
        this.navigator.goBack();
        break;
      default:
        break;
      }
      getDefaultCommand();
    }
    if (command == this.backCommand12) {
      this.navigator.goBack();
    } else if (command == replyCommand) {
      if (item instanceof TableItem) {
        TableItem item1;
        // Fallback is off, so a blank row sends an empty body instead of the placeholder text.
        String msgContent = getItemText(Integer
            .parseInt((item1 = (TableItem) item).getLink()), false);

        if (refreshFolder(msgContent)) {
          String text;
          // The progress text depends on the mail listener: one string when it is disconnected
          // with a sync pending, another otherwise.
          if (!MailStore.getInstance().getListener()
              .isConnected()
              && MailStore.getInstance().getListener()
                  .hasPendingSync()) {
            text = LocalizedStrings
                .getCurrentString(LanguageStrings.codeTable131);
          } else {
            text = LocalizedStrings
                .getCurrentString(LanguageStrings.codeTable132);
          }
          Object placeholder = null;
          ItemScreen dialog = DialogFactory
              .createProgressDialog((short) 2, null, this,
                  true, text);
          // The dialog's right command is created once and reused; choosing it runs the branch
          // below, which finishes the pending operation and goes back.
          if (extraCommand == null) {
            extraCommand = new Command(LocalizedStrings
                .getString((short) 728), 1, 1);

          }
          dialog.setRightCommand(extraCommand);
          BaseScreen.confirmPending = true;
          this.showForm(dialog);
        }
      }
    } else if (command == this.extraCommand) {
      finishPending(true);
      this.navigator.goBack();
    } else if (command == sendCommand) {
      if (item instanceof TableItem) {
        TableItem item1;
        String msgContent = getItemText(Integer
            .parseInt((item1 = (TableItem) item).getLink()), false);

        replyWith(msgContent);
      }
    } else if (command == editCommand) {
      if (item instanceof TableItem) {
        TableItem item1;
        int index = Integer
            .parseInt((item1 = (TableItem) item).getLink());
        // Clears the stored text and relabels the row in place as its 1-based number plus the
        // placeholder, e.g. index 2 becomes "3. " followed by string 701.
        account.setCachedValue(index, "");
        item1.setItems(new String[] { new StringBuffer()
            .append(Integer.toString(index + 1)).append(
                ". ").append(
                LocalizedStrings.getString((short) 701)).toString() });
        super.setActive(1, false);
      }
    } else if (command == moveToTopCommand) {
      if (item instanceof TableItem) {
        TableItem item1;
        int index = Integer
            .parseInt((item1 = (TableItem) item).getLink());
        String text = getItemText(index, false);
        // Shifts rows 0 to index-1 down by one, then writes the chosen text to row 0. For index 3:
        // row 3 takes row 2, row 2 takes row 1, row 1 takes row 0, row 0 takes the old row 3.
        // Defaults read from string 706 are stored as cached values along the way.
        for (int pos = index; pos > 0; pos--) {
          String prev = getItemText(pos - 1, false);
          account.setCachedValue(pos, prev);
        }
        // Move to the top
        account.setCachedValue(0, text);
        // Rebuild items after moving
        this.computeCacheKey();
      }
    } else if (command == selectCommand) {
      if (item instanceof TableItem) {
        editIndex = Integer.parseInt(((TableItem) item)
            .getLink());
        showList(1, true, null, LocalizedStrings.getString((short) 728), -1);
        FormItem2 prompt = FormItem2.createItemWithMode(listScreen,
            LocalizedStrings.getString((short) 703),
            getItemText(editIndex, false), 0, 150, true);
        this.listScreen.addItem(prompt);
        listScreen.setFocus(prompt);

        // The row item is kept so that saveCommand can relabel it without a full rebuild.
        editingItem = item;
        getCommands();
        editing = true;
        this.listScreen.addExtraObject(saveCommand);
      }
    } else if (command == saveCommand) {
      Object[] values;
      // The value is stored only when the prompt returned a String and a row is being edited.
      if ((values = listScreen.collectValues())[0] instanceof String
          && editIndex >= 0) {
        account.setCachedValue(editIndex, (String) values[0]);
      }
      editing = false;
      getSecondaryCommand();

      // The row label becomes the 1-based number and the new text, e.g. "2. See you soon" for
      // editIndex 1.
      String[] lines = new String[] { new StringBuffer()
          .append(Integer.toString(editIndex + 1)).append(
              ". ").append((String) values[0])
          .toString() };

      ((TableItem) this.editingItem).setItems(lines);
      super.setActive(1, false);
      editingItem = null;
      editIndex = -1;
    } else if (command == this.cancelCommand) {
      editing = false;
      getSecondaryCommand();
    } else if (command == null || command == okCommand) {
      clearForm(true);
      this.navigator.goBack();
    } else {
      for (int index = 0; index < 7; index++) {
        if (command == itemCommands[index]) {
          String msgContent = getItemText(index, false);
          replyWith(msgContent);
          break;
        }
      }
    }
  }

  public final Vector getCommands(FormItem item, ItemScreen screen) {
    ContactSaveRequest data = (ContactSaveRequest) this.params;
    if (!editing) {
      int key = screen.lastKeyCode;
      QuickTextScreen self = this;
      int found;
      label40: {
        // Maps a letter key to a digit code: the match at index idx gives idx + 49, so the first
        // entry becomes 49, the code for '1'; an unmatched key leaves -1.
        if (key >= 0) {
          for (int idx = 0; idx < self.keyCodes.length; idx++) {
            if (key == self.keyCodes[idx]) {
              found = idx + 49;
              break label40;
            }
          }
        }
        found = -1;
      }
      int digit = found;
      if (digit > 0) {
        screen.lastKeyCode = digit;
      }
      // For codes 49 to 57 the focus walks from firstItem through parent links once per step,
      // lastKeyCode - 49 times; code 51 takes two steps.
      if (screen.lastKeyCode >= 49 && screen.lastKeyCode <= 57) {
        FormItem cursor = firstItem;
        for (int step = screen.lastKeyCode - 49; step > 0; step--) {
          cursor = (TableItem) cursor.parent;
        }
        currentForm.setFocus(cursor);
      }
    }
    Vector commands = new Vector();
    if (editing) {
      commands.addElement(saveCommand);
    } else {
      // The reply command is offered only when the request allows replying; the other four are
      // always present outside editing.
      if (data.canReply) {
        commands.addElement(replyCommand);
      }
      commands.addElement(sendCommand);
      commands.addElement(selectCommand);
      commands.addElement(this.editCommand);
      commands.addElement(moveToTopCommand);
    }
    return commands;
  }

  public final void onStart(IntMap args) {
  }

  public final boolean handleEvent(Envelope event) {
    boolean handled = false;
    // Events with count 1 are ignored unless their request payload equals the shared cached data,
    // and the method then returns before the 474 check.
    if (event.count == 1) {
      EmailClientRequest request;
      if (!(request = (EmailClientRequest) event.payload).payload
          .equals(BaseScreen.cachedData)) {
        return false;
      }
      // Type 200 closes the screen; type 208 clears the form and resets the shared static state.
      if (event.type == 200) {
        handled = true;
        this.navigator.goBack();
      } else if (event.type == 208) {
        handled = true;
        clearForm(true);
        BaseScreen.resetStatics();
      }
    }
    // Event 474 shows message 50040 but leaves handled unchanged, so it is still reported as
    // unhandled.
    if (event.type == 474) {
      showMessageById(50040);
    }
    return handled;
  }

  public final void onItemEvent(FormItem item, int index) {
  }

  /**
   * Frees memory before the full rebuild, then recreates the commands and reactivates the screen,
   * since rebuildItems replaced the form.
   */
  protected final void computeCacheKey() {
    System.gc();
    rebuildItems();
    computeSize();
    super.setActive(1, false);
  }
}
