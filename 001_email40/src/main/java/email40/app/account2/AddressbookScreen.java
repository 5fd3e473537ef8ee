/*
 * Drives one address-book list screen. The constructor lays out a title, an optional target-choice
 * row and a search field, then rebuildList turns the contacts Vector into two-line rows placed
 * after listItem. getCommands picks the soft commands for each focused item and, for authType 4,
 * starts a live search whenever the field text changes. onCommand either navigates to another
 * screen (7, 11, 13, 14 or a return screen) or starts an AccountStore request and shows a progress
 * dialog. handleEvent takes the store's replies, sorted by event.count, and either refills
 * contacts and rebuilds the list or finishes a copy or merge save. Confirmations come back through
 * onCommand as alertId plus the answer from handleCommand, and fields such as selectedEntry,
 * addNew and pendingSave carry state from one step to the next.
 */
package email40.app.account2;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.contacts.Contact2;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.lang.LanguageStrings;
import email40.app.lang.LocalizedStrings;
import email40.app.account3.AccountInfo;
import email40.app.pim.ContactSyncWorker;
import email40.app.config.AccountDescriptor;
import email40.app.request.ContactRequest;
import email40.app.html.AccountStore;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.TextItem;
import email40.app.ui.Size;
import email40.app.ui.TextInputItem;
import email40.app.ui.TwoLineItem;
import email40.app.util.StringUtils;

/**
 * Contact list for the account named in the ProfileData params. With authType below 4 the list
 * comes from the store and rows link to their joined addresses. With 4 or 8 a search field is
 * added and rows link to the contact id. requiresAuth or dirty turns the screen into a chooser for
 * the contact that contact is copied into.
 */
public final class AddressbookScreen extends BaseScreen implements FormListener {

    /**
     * Result cap for text searches run by copyVectorDialog: 20 when authType is 4 or more, else
     * 10.
     */
    private short rowLimit;
    private TextInputItem searchField;
    private String searchText;
    /**
     * Last field text that getCommands searched for, compared case-insensitively, so refocusing an
     * unchanged field does not query again.
     */
    private String lastSearch;
    /**
     * All commands are made in computeSize, and several names differ from their labels:
     * cmdSendMail is the delete command, cmdClearSearch shows all, cmdCopy clears the field,
     * cmdHide clears the search, cmdForward copies to the phone book and cmdAddAddress copies to
     * the remote book.
     */
    private Command cmdOpen;
    private Command cmdSend;
    private Command cmdRemove;
    private Command cmdEdit;
    private Command cmdSendMail;
    private Command cmdAddAddress;
    private Command cmdForward;
    private Command cmdHide;
    private Command cmdReply;
    private Command cmdSendMessage;
    private Command cmdClearSearch;
    private Command cmdCopy;
    private Command cmdDone;
    /**
     * Command last passed to onCommand, nulled once a confirmation is answered; handleEvent reads
     * it to name the book in an unavailable-book alert.
     */
    private Command pendingCommand;
    /**
     * Contact2 list behind the rows; in target mode each non-null entry gets a row in order, so a
     * row's position minus entryOffset indexes this Vector.
     */
    private Vector contacts;
    /**
     * Row acted on by cmdSendMail; its link becomes displayName when the count 5 reply arrives
     * with addNew false.
     */
    private FormItem pendingItem;
    /**
     * Index of the first contact row, equal to the number of fixed items added by the constructor.
     */
    private int entryOffset;
    /**
     * Last fixed item; rebuildList removes every item after it before adding rows.
     */
    private FormItem listItem;
    /**
     * Set by a successful count 4 save; the next confirmation handled in onCommand then leaves the
     * screen.
     */
    private boolean pendingSave;
    /**
     * True while a delete-then-save (replace, or add with no emails) waits for its count 5 reply,
     * which then merges and saves the returned contact.
     */
    private boolean addNew;
    private boolean hasAllContacts;
    private FormItem allItem;
    /**
     * True when the screen was opened with a description to search for, so rebuildList must not
     * load the store's list over the pending search.
     */
    private boolean searchPrefilled;
    /**
     * Contact picked in target mode as the merge, add or replace target; its phones and emails
     * receive missing entries from pd.contact after a save.
     */
    private Contact2 selectedEntry;
    private Contact2 focusedEntry;
    /**
     * Link of the last row whose focus updated focusedEntry, so refocusing the same row leaves it
     * alone.
     */
    private String lastFocusedText;
    /**
     * Set when the constructor starts a query; setActive then shows its progress dialog, once.
     */
    private boolean showResultsAfterShow;
    /**
     * Search dialog made in the constructor for a prefilled authType 8 screen and shown by
     * setActive.
     */
    private ItemScreen pendingResult;

    public AddressbookScreen(IntMap params, IntMap extras) {
        super(11, params, extras);
        searchField = null;
        searchText = "";
        lastSearch = "";
        cmdOpen = null;
        cmdSend = null;
        cmdRemove = null;
        cmdEdit = null;
        cmdSendMail = null;
        cmdAddAddress = null;
        cmdForward = null;
        cmdHide = null;
        cmdReply = null;
        cmdSendMessage = null;
        cmdClearSearch = null;
        cmdCopy = null;
        cmdDone = null;
        pendingCommand = null;
        contacts = null;
        pendingItem = null;
        entryOffset = -1;
        listItem = null;
        pendingSave = false;
        addNew = false;
        hasAllContacts = false;
        allItem = null;
        searchPrefilled = false;
        selectedEntry = null;
        focusedEntry = null;
        lastFocusedText = null;
        showResultsAfterShow = false;
        pendingResult = null;
        ProfileData pd = (ProfileData) this.params;
        if (this.params instanceof ProfileData) {
            // For example, authType 8 gives 20 and authType 2 gives 10. copyVectorDialog passes
            // this as the query limit except when showing all entries.
            rowLimit = (short) (pd.authType >= 4 ? 20 : 10);
        }
        entryOffset = 0;
        // Only in normal mode is the field prefilled: authType 4 uses the stored address, which
        // alertId 3 clears, and authType 8 uses the display name.
        if (!pd.dirty && !pd.requiresAuth) {
            switch (pd.authType) {
                case 4:
                    searchText = AccountStore.getInstance().getAddress();
                    break;
                case 8:
                    searchText = AccountStore.getInstance().getDisplayName();
                    break;
                default:
                    break;
            }
        }
        AccountInfo info = this.store.getStore().findAccountByName(pd.name);
        AccountDescriptor def = (AccountDescriptor) this.session.findItemById(info.providerId);
        // The show-all-contacts row only appears on a normal authType 4 list whose provider is
        // syncable.
        hasAllContacts = pd.authType == 4 && def.syncable && !pd.requiresAuth && !pd.dirty;
        // Compared with the untrimmed searchText. For example, description "ann" against
        // searchText "" gives true, so the field shows "ann" and rebuildList skips the store load.
        // A null description or one equal to searchText gives false.
        searchPrefilled = pd.description != null && !pd.description.equals(searchText);
        searchText = searchText.trim();
        currentForm = new ItemScreen(this, "AddressbookScreen Search");
        if (hasAllContacts) {
            // Created but not added here; rebuildList removes it and appends it again after the
            // rows, so it always stays last.
            allItem = TwoLineItem.createAlternate(currentForm, LocalizedStrings.getString((short) 838), LocalizedStrings.getString((short) 837));
        }
        TextItem itm = FormItem2.newTextItemColored(currentForm, pd.domain, false, true, ItemScreen.titleColor, true, false);
        itm.setPadding(1);
        currentForm.addItem(itm);
        // Target mode drops the search text and adds one choice row whose link is its own label;
        // cmdSend tells this row from contact rows by comparing links with the two labels.
        if (pd.requiresAuth || pd.dirty) {
            searchText = "";
            String showLabel;
            if (pd.requiresAuth) {
                showLabel = LocalizedStrings.getString(LanguageStrings.TARGET_LINK_REMOTE);
            } else {
                showLabel = LocalizedStrings.getString(LanguageStrings.TARGET_LINK_LOCAL);
            }
            FormItem2 fi = FormItem2.createChoiceItem(currentForm, new String[]{showLabel}, new int[]{1117440}, new int[]{2, 0}, false, false, 4, ItemScreen.labelColor);
            ((FormItem) fi).setLink(showLabel);
            currentForm.addItem(fi);
        }
        if (pd.authType >= 4) {
            currentForm.addItem(FormItem2.createFrames(currentForm, 1125392, "", 1, 0, false, false, true));
            // The search field exists only when authType is 4 or more; copyVectorDialog reads it
            // without a null check.
            searchField = (TextInputItem) FormItem2.createNumericItem(currentForm, "", "", 4096, 300);
            if (searchPrefilled) {
                searchField.insertString(pd.description, 0);
            } else {
                searchField.insertString(searchText, 0);
            }
            ((FormItem) searchField).setUserData(new Size(3, 0));
            currentForm.addItem(searchField);
        }
        // Taken after all fixed items are added, so it counts them and marks where the contact
        // rows begin.
        entryOffset = currentForm.getItemCount();
        listItem = currentForm.lastItem;
        // computeSize must come first: rebuildList may call copyVectorDialog(cmdClearSearch), and
        // getType adds or removes cmdClearSearch, and both would see null commands otherwise.
        computeSize();
        rebuildList();
        getType();
        // An authType 4 list that is still empty is queried for the stored address. With no stored
        // address the entries are reset and "" is queried with Short.MAX_VALUE as the count. The
        // dialog waits for setActive through showResultsAfterShow.
        if (pd.authType == 4 && contacts == null) {
            short numToReport = rowLimit;
            Vector tmp = new Vector();
            if (StringUtils.hasText(AccountStore.getInstance().getAddress())) {
                tmp.addElement(AccountStore.getInstance().getAddress());
            } else {
                tmp.addElement("");
                numToReport = Short.MAX_VALUE;
                AccountStore.getInstance().resetEntries((short) 4, true);
            }
            pendingData = AccountStore.getInstance().queryEntries(pd.authType, (short) 12, tmp, false, (short) 12, (short) 4, (short) 1, true, false, numToReport, false);
            showResultsAfterShow = pendingData != null;
            return;
        }
        // Clearing searchPrefilled before the search lets later rebuildList calls reload from the
        // store; the dialog for the field text waits in pendingResult.
        if (pd.authType == 8 && contacts == null && searchPrefilled) {
            searchPrefilled = false;
            pendingResult = copyVectorDialog(cmdEdit);
        }
    }

    protected final void setActive(int state, boolean first) {
        // The progress dialog for a constructor query takes priority; pendingResult stays queued
        // until a later activation finds showResultsAfterShow cleared.
        super.setActive(state, first);
        if (showResultsAfterShow) {
            showResultsAfterShow = false;
            String[] lines = {LocalizedStrings.getString((short) 836)};
            // A fresh cancelCommand for each dialog; onCommand matches it by identity to abandon
            // pendingData and refocus the search field.
            cancelCommand = new Command(LocalizedStrings.getString((short) 728), 1, 1);
            ItemScreen dialog;
            (dialog = DialogFactory.createProgressDialog((short) 2, null, this, true, lines)).addExtraObject(cancelCommand);
            showForm(dialog);
            return;
        }
        if (pendingResult != null) {
            showForm(pendingResult);
            pendingResult = null;
        }
    }

    // Shows the "show all" command only while a search text is set
    private void getType() {
        // Only authType 4 lists offer cmdClearSearch; other types never get it added by this
        // method.
        ProfileData pd = (ProfileData) this.params;
        if (pd.authType == 4) {
            if (StringUtils.hasText(searchText)) {
                if (!currentForm.hasExtraObject((Object) cmdClearSearch)) {
                    currentForm.addExtraObject((Object) cmdClearSearch);
                    return;
                }
            } else if (currentForm.hasExtraObject((Object) cmdClearSearch)) {
                currentForm.removeExtraObject(cmdClearSearch);
            }
        }
    }

    private void rebuildList() {
        ProfileData pd = (ProfileData) this.params;
        // Clearing after listItem removes old rows and any empty-list text, so repeated calls
        // never stack rows.
        currentForm.removeItemsAfter(listItem);
        if (hasAllContacts) {
            currentForm.removeItem(allItem, true);
        }
        // The list is loaded from the store only when no result is held and no prefilled search is
        // pending; types 1 and 2 keep the loaded elements in a Vector of their own.
        if (contacts == null && !searchPrefilled) {
            contacts = AccountStore.getInstance().loadEntries(pd.authType, (short) 8, (short) 1, true, 150);
            if (pd.authType == 1 || pd.authType == 2) {
                contacts = copyOf(contacts);
            }
            ItemScreen dialog;
            // An authType 4 list also starts a show-all query, and copyVectorDialog sets contacts
            // back to null while the reply is pending.
            if (pd.authType == 4 && (dialog = copyVectorDialog(cmdClearSearch)) != null) {
                showForm(dialog);
            }
        }
        if (contacts != null && contacts.size() > 0) {
            Vector items = new Vector();
            for (int i = 0; i < contacts.size(); i++) {
                Contact2 entry = null;
                // Outside target mode, contacts with no email entries get no row.
                if (contacts != null) {
                    entry = (Contact2) contacts.elementAt(i);
                }
                if (entry != null) {
                    String name;
                    if (!StringUtils.hasText(name = entry.name)) {
                        name = LocalizedStrings.getString(LanguageStrings.NO_NAME);
                    }
                    if (entry.emails.size2() >= 1 || pd.requiresAuth || pd.dirty) {
                        String joined = "";
                        Enumeration keys = entry.emails.keys();
                        while (keys.hasMoreElements()) {
                            String key = (String) keys.nextElement();
                            Vector values;
                            int size = (values = entry.emails.get((Object) key)).size();
                            for (int k = 0; k < size; k++) {
                                joined = new StringBuffer().append(joined).append((String) values.elementAt(k)).append(", ")
                                        .toString();
                            }
                        }
                        // The length check skips the trim when no email was joined, as for an
                        // email-less contact in target mode, which leaves "".
                        if (joined.length() > 2) {
                            joined = joined.substring(0, joined.length() - 2);
                        }
                        // Each text is cut to the viewport width less a margin. At width 240 the
                        // detail gets 240-7=233 and the title 240-24=216.
                        int detailMargin = currentForm.getViewport().width / 32;
                        String detail = ItemScreen.fitText(ItemScreen.detailFont, joined, currentForm.getViewport().width - detailMargin);
                        int titleMargin = currentForm.getViewport().width / 10;
                        String title = ItemScreen.fitText(ItemScreen.detailFont, name, currentForm.getViewport().width - titleMargin);
                        FormItem row = TwoLineItem.create(currentForm, title, detail);
                        // Searchable lists link a row by contact id, which getCommands and
                        // cmdSendMail use; other lists link by the joined addresses, which cmdSend
                        // and cmdSendMessage use as the recipient.
                        if (pd.authType >= 4) {
                            row.setLink(entry.id);
                        } else {
                            row.setLink(joined);
                        }
                        row.setUserData(entry);
                        items.addElement(row);
                    }
                }
            }
            // Rows are gathered first and added as one array.
            FormItem[] rows = new FormItem[items.size()];
            items.copyInto(rows);
            items.removeAllElements();
            currentForm.addItems(rows);
        } else if (pd.authType >= 4) {
            TextItem label;
            label = FormItem2.newTextItem(currentForm, LocalizedStrings.getString(LanguageStrings.NO_RESULTS_TITLE), false, false);
            currentForm.addItem(label);
            String text = LocalizedStrings.getString(LanguageStrings.NO_RESULTS_TEXT);
            StringBuffer buffer;
            StringUtils.appendIcon(buffer = new StringBuffer(), '\ue003', (short) 0);
            buffer.append((Object) StringUtils.wrap(text.toCharArray(), true));
            FormItem[] rows = AppUtils.buildItems(currentForm, buffer.toString().toCharArray(), false, false, ItemScreen.detailFont);
            currentForm.addItems(rows);
        } else {
            String[] args = {pd.domain};
            String text = LocalizedStrings.getStringWithArgs(LanguageStrings.EMPTY_LIST_TEXT, args);
            StringBuffer buffer;
            StringUtils.appendIcon(buffer = new StringBuffer(), '\ue003', (short) 0);
            buffer.append((Object) StringUtils.wrap(text.toCharArray(), true));
            FormItem[] rows = AppUtils.buildItems(currentForm, buffer.toString().toCharArray(), false, false, ItemScreen.detailFont);
            currentForm.addItems(rows);
        }
        if (hasAllContacts && !currentForm.containsItem(allItem)) {
            currentForm.addItem(allItem);
        }
    }

    public final void computeSize() {
        // Called once from the constructor before any other method reads the command fields.
        ProfileData pd = (ProfileData) this.params;
        // All commands are created here. Only the back and menu commands are added to the form. The
        // rest are handed out per item by getCommands.
        cmdOpen = currentForm.createBackCommand(LocalizedStrings.getString((short) 725));
        cmdSend = currentForm.createCommand(LocalizedStrings.getString((short) 807));
        cmdRemove = currentForm.createCommand(LocalizedStrings.getString((short) 756));
        cmdEdit = currentForm.createCommand(LocalizedStrings.getString((short) 805));
        cmdSendMail = currentForm.createBackCommand(LocalizedStrings.getString(LanguageStrings.CMD_DELETE_LABEL), LocalizedStrings.getString(LanguageStrings.CMD_DELETE_TITLE));
        String bookName = LocalizedStrings.getString(LanguageStrings.REMOTE_BOOK_NAME);
        cmdAddAddress = currentForm.createCommand(LocalizedStrings.getStringWithArgs(LanguageStrings.CMD_COPY_TO, new String[]{bookName}));
        cmdForward = currentForm.createCommand(LocalizedStrings.getString(LanguageStrings.CMD_COPY_TO_PHONE));
        cmdHide = currentForm.createMenuCommand(LocalizedStrings.getString(LanguageStrings.CMD_CLEAR_SEARCH));
        cmdReply = currentForm.createCommand(LocalizedStrings.getString(LanguageStrings.CMD_EXTRA));
        cmdSendMessage = currentForm.createCommand(LocalizedStrings.getString((short) 739));
        cmdClearSearch = currentForm.createCommand(LocalizedStrings.getString(LanguageStrings.CMD_SHOW_ALL));
        cmdCopy = currentForm.createCommand(LocalizedStrings.getString(LanguageStrings.CMD_CLEAR_FIELD));
        cmdDone = currentForm.createCommand(LocalizedStrings.getString((short) 728));
        // The clear-search menu command is hidden for searchable lists and in target mode. The
        // show-all one joins the menu while a search text is set (getType).
        if (pd.authType >= 4 || pd.requiresAuth || pd.dirty) {
            currentForm.setItemVisible(cmdHide, false);
        }
        currentForm.addExtraObject(cmdOpen);
    }

    public final Vector getCommands(FormItem item, ItemScreen form) {
        // Runs for the focused item, so for searchable lists it also tracks the focused contact
        // and may start a query as a side effect.
        Vector commands = new Vector();
        ProfileData pd = (ProfileData) this.params;
        AccountInfo info = this.store.getStore().findAccountByName(pd.name);
        AccountDescriptor def = (AccountDescriptor) this.session.findItemById(info.providerId);
        // focusedEntry changes only when a non-field row with a new link gains focus, so the later
        // address checks refer to the row last focused.
        if (searchField != item && pd.authType >= 4 && item.getLink() != null && (lastFocusedText == null || item.getLink().compareTo(lastFocusedText) != 0)) {
            focusedEntry = (Contact2) item.getUserData();
            lastFocusedText = item.getLink();
        }
        // Typing in an authType 4 field queries the store with the new text and no practical
        // limit. The reply comes back to handleEvent under count 6.
        if (item == searchField && pd.authType == 4) {
            String text = searchField.getText();
            if (!lastSearch.equalsIgnoreCase(text)) {
                lastSearch = text;
                Vector terms;
                (terms = new Vector()).addElement(searchField.getText());
                int filter = 0;
                if (!pd.dirty && !pd.requiresAuth) {
                    filter = 12;
                }
                pendingData = AccountStore.getInstance()
                        .queryEntries((short) 16, (short) 12, terms, false, (short) filter, (short) 4, (short) 1, true, false,
                        (short) 32767, true);
            }
        }
        // First the main action: normal lists get send or compose, searchable lists get search,
        // show-all or per-contact actions, and target mode gets search on the field and cmdSend on
        // every other row.
        if (!pd.requiresAuth && !pd.dirty) {
            if (pd.authType < 4 && currentForm.getItemCount() > 1) {
                if (!pd.pickMode) {
                    commands.addElement(cmdSendMessage);
                } else {
                    commands.addElement(cmdSend);
                }
            } else if (pd.authType >= 4) {
                // An item count of 2 or fewer means the form holds too few items for search or row
                // commands, so the field gets nothing here.
                if (searchField == item || currentForm.getItemCount() <= 2) {
                    if (searchField == item && currentForm.getItemCount() > 2) {
                        if (pd.authType == 4) {
                            commands.addElement(cmdRemove);
                        }
                        if (pd.authType == 8) {
                            commands.addElement(cmdEdit);
                        }
                    }
                } else if (hasAllContacts && item == allItem) {
                    commands.addElement(cmdEdit);
                } else if (focusedEntry != null && focusedEntry.addressCount() >= 1) {
                    if (!pd.pickMode) {
                        if (focusedEntry.addressCount() == 1) {
                            commands.addElement(cmdSendMessage);
                        } else {
                            commands.addElement(cmdSendMail);
                        }
                    } else if (focusedEntry.addressCount() != 1) {
                        commands.addElement(cmdSendMail);
                    } else {
                        commands.addElement(cmdSend);
                    }
                }
            }
        } else if (searchField == item) {
            if (pd.dirty) {
                commands.addElement(cmdRemove);
            } else if (pd.requiresAuth) {
                commands.addElement(cmdEdit);
            }
        } else {
            commands.addElement(cmdSend);
        }
        // Then secondary actions: copy commands for normal lists, plus a clear command on a
        // non-empty field. Target mode also gets cmdDone.
        if (!pd.requiresAuth && !pd.dirty) {
            if (pd.authType < 4) {
                commands.addElement(cmdForward);
                if (def.syncable) {
                    commands.addElement(cmdAddAddress);
                }
            } else if (pd.authType >= 4 && searchField != item && item != allItem) {
                // The contains check keeps cmdSendMail from being offered twice when the first
                // step already added it.
                if (focusedEntry != null && focusedEntry.emails.size2() >= 1 && !commands.contains(cmdSendMail)) {
                    commands.addElement(cmdSendMail);
                }
                // The copy goes to the other book: authType 8 lists copy to the phone book, and
                // authType 4 lists copy to the remote book only when the provider is syncable.
                if (pd.authType != 4) {
                    commands.addElement(cmdForward);
                } else if (def.syncable) {
                    commands.addElement(cmdAddAddress);
                }
            } else if (pd.authType == 8 && searchField == item && searchField.getText().length() > 0) {
                commands.addElement(cmdCopy);
            }
        } else if (searchField == item && searchField.getText().length() > 0) {
            commands.addElement(cmdCopy);
            commands.addElement(cmdDone);
        }
        return commands;
    }

    public final void onCommand(Command command, FormItem item, ItemScreen form) {
        ProfileData pd = (ProfileData) this.params;
        AccountInfo info = this.store.getStore().findAccountByName(pd.name);
        AccountDescriptor def = (AccountDescriptor) this.session.findItemById(info.providerId);
        // Recorded before handleCommand so a pending confirmation and handleEvent both see which
        // command started the flow.
        pendingCommand = command;
        boolean[] answer;
        // While a confirmation is pending, the answer is handled here. alertId 1 is merge or
        // add, 2 is replace, 3 is clear search.
        if ((answer = super.handleCommand(command))[0]) {
            switch (alertId) {
                case 1:
                    if (answer[1]) {
                        // Works on a new Contact2 built from selectedEntry, with type limits
                        // parsed for the book being written: the fixed phone limits and
                        // capacityInfo for authType 4, the provider's lists otherwise.
                        Contact2 entry = new Contact2(selectedEntry);
                        if (pd.authType == 4) {
                            entry.emails.parse(ContactSyncWorker.capacityInfo);
                            entry.phones.parse("home=5;work=5;personalmobile=5;workmobile=5;other=5;MAX=5");
                        } else {
                            entry.emails.parse(def.emailTypeList);
                            entry.phones.parse(def.phoneTypeList);
                        }
                        getDefaultCommand();
                        // With emails to add, missing ones are merged in and the entry is updated
                        // directly. With none, the entry is removed first and addNew makes the
                        // count 5 reply finish the save.
                        if (pd.contact.emails.size2() > 0) {
                            OptionMatcher.mergeMissingEntries(pd.contact.emails, entry.emails, true);
                            AccountStore.getInstance().updateEntry(pd.authType, (short) 8, entry.id, entry);
                            addNew = false;
                        } else {
                            AccountStore.getInstance().findEntryByKey(pd.authType, entry.id, (short) 18);
                            addNew = true;
                        }
                        showForm(DialogFactory.createProgressDialog((short) 2, null, this, true,
                                new String[]{LocalizedStrings.getStringWithArgs(LanguageStrings.SAVING_CONTACT,
                                new String[]{new StringBuffer().append(selectedEntry.name).append("...").toString()})}));
                    } else {
                        getDefaultCommand();
                    }
                    alertId = -1;
                    break;
                case 2:
                    if (answer[1]) {
                        // Replace deletes the chosen entry first. The delete result (event type 5,
                        // with addNew set) then merges contact into the returned contact and
                        // saves it.
                        AccountStore.getInstance().findEntryByKey(pd.authType, selectedEntry.id, (short) 18);
                        addNew = true;
                        showForm(DialogFactory.createProgressDialog((short) 2, null, this, true,
                                new String[]{LocalizedStrings.getStringWithArgs(LanguageStrings.SAVING_CONTACT,
                                new String[]{new StringBuffer().append(selectedEntry.name).append("...").toString()})}));
                    } else {
                        getDefaultCommand();
                    }
                    alertId = -1;
                    break;
                case 3:
                    if (answer[1]) {
                        // Clearing also empties the stored address that the constructor prefills
                        // from. Focus goes to null and back so the field sees a focus change.
                        searchText = "";
                        AccountStore.getInstance().setAddress(searchText);
                        if (searchField != null && searchField.getText().length() > 0) {
                            searchField.setText2("");
                            currentForm.setFocus((FormItem) null);
                            currentForm.setFocus(searchField);
                            AccountStore.getInstance().resetEntries(pd.authType, true);
                        }
                        getDefaultCommand();
                    } else {
                        getDefaultCommand();
                    }
                    alertId = -1;
                    break;
                default:
                    getDefaultCommand();
                    break;
            }
            pendingCommand = null;
            // Exits in order: returnToList goes to 12, a returnScreen of 0 goes to 13, and any
            // other value goes to that screen.
            if (pendingSave) {
                pendingSave = false;
                if (pd.returnToList) {
                    this.navigator.navigateTo(12);
                    return;
                }
                if (pd.returnScreen == 0) {
                    this.navigator.navigateTo(13);
                    return;
                }
                this.navigator.navigateTo(pd.returnScreen);
            }
            return;
        }
        if (command == cmdOpen) {
            // Saving the field text before goBack keeps what the user typed in searchText.
            if (searchField != null) {
                searchText = searchField.getText();
            }
            this.navigator.goBack();
            return;
        }
        // The non-null check keeps a null command from matching while no dialog has created
        // cancelCommand yet.
        if (command == cancelCommand && command != null) {
            AccountStore.getInstance().isValid(pendingData);
            currentForm.setFocus((FormItem) null);
            currentForm.setFocus(searchField);
            return;
        }
        if (command == cmdSend) {
            String link;
            // In normal mode a contact row sends to its address. Searchable lists take it from the
            // Contact2, other lists from the joined link, and an empty link gets a no-address
            // alert.
            if ((link = item.getLink()).compareTo(LocalizedStrings.getString(LanguageStrings.TARGET_LINK_REMOTE)) != 0
                    && link.compareTo(LocalizedStrings.getString(LanguageStrings.TARGET_LINK_LOCAL)) != 0 && !pd.dirty && !pd.requiresAuth && !pd.replaceMode) {
                if (pd.authType >= 4) {
                    Contact2 contact;
                    if ((contact = (Contact2) item.getUserData()) != null) {
                        pd.selectedAddress = contact.getAddress();
                        this.navigator.navigateTo(7);
                    }
                } else if (link.length() > 0) {
                    pd.selectedAddress = link;
                    this.navigator.navigateTo(7);
                } else {
                    showAlert(1114674, LocalizedStrings.getString(LanguageStrings.NO_ADDRESS), LocalizedStrings.getString((short) 778), null, -1);
                }
            } else {
                if (link.compareTo(LocalizedStrings.getString(LanguageStrings.TARGET_LINK_REMOTE)) != 0
                        && link.compareTo(LocalizedStrings.getString(LanguageStrings.TARGET_LINK_LOCAL)) != 0) {
                    // In target mode a contact row becomes selectedEntry and is confirmed as merge
                    // or add (alertId 1) or as replace (alertId 2), depending on replaceMode and
                    // whether pd.contact has emails.
                    if (pd.dirty || pd.requiresAuth) {
                        // position of the chosen row among the form items
                        int index = 0;
                        FormItem cursor = form.getFirstItem();
                        while (cursor != item) {
                            cursor = cursor.parent;
                            index++;
                        }
                        // Rows follow contacts one to one in target mode, so position minus
                        // entryOffset indexes contacts.
                        selectedEntry = (Contact2) contacts.elementAt(index - entryOffset);
                        if (!StringUtils.hasText(selectedEntry.name)) {
                            selectedEntry.deriveName();
                        }
                        String[] args = {selectedEntry.name};
                        if (!pd.replaceMode) {
                            String message;
                            if (pd.contact.emails.size2() > 0) {
                                message = LocalizedStrings.getStringWithArgs(LanguageStrings.CONFIRM_MERGE, args);
                            } else {
                                message = LocalizedStrings.getStringWithArgs(LanguageStrings.CONFIRM_ADD, args);
                            }
                            showAlert(1114673, message, LocalizedStrings.getString((short) 827), LocalizedStrings.getString((short) 777), 1);
                            return;
                        }
                        showAlert(1114673, LocalizedStrings.getStringWithArgs(LanguageStrings.CONFIRM_REPLACE, args), LocalizedStrings.getString((short) 827),
                                LocalizedStrings.getString((short) 777), 2);
                    }
                    return;
                }
                // Reached only through the target-choice row: the new contact is edited on screen
                // 14 with the copied target settings.
                searchText = "";
                ProfileData next;
                (next = new ProfileData()).name = pd.name;
                next.accountId = pd.accountId;
                next.requiresAuth = pd.requiresAuth;
                next.dirty = pd.dirty;
                next.contact = pd.contact;
                next.replaceMode = pd.replaceMode;
                next.returnToList = pd.returnToList;
                next.returnScreen = pd.returnScreen;
                // The edit screen reads the screen to go back to, once its save ends, as status: the
                // one this book returns to, else the one its request named (the contact's details).
                next.status = pd.returnScreen != 0 ? pd.returnScreen : pd.status;
                next.authType = pd.authType;
                this.navigator.navigateWithParams(14, next);
            }
        } else {
            if (command == cmdSendMail) {
                // Deletes the focused contact by its id link and keeps the row so the count 5
                // reply can pass its link on.
                AccountStore.getInstance().findEntryByKey(pd.authType, item.getLink(), (short) 18);
                this.pendingItem = item;
                showForm(DialogFactory.createProgressDialog((short) 2, null, this, true, new String[]{LocalizedStrings.getString(LanguageStrings.DELETING)}));
                return;
            }
            if (command == cmdEdit || command == cmdRemove || command == cmdClearSearch) {
                // Show all on the authType 4 list opens another screen 11 on the remote book
                // (authType 8). Its description is the field text, so that screen starts as a
                // prefilled search.
                if (hasAllContacts && item == allItem) {
                    ProfileData next;
                    (next = new ProfileData()).name = pd.name;
                    next.accountId = pd.accountId;
                    next.pickMode = pd.pickMode;
                    LocalizedStrings.getString(LanguageStrings.REMOTE_BOOK_NAME);
                    next.domain = LocalizedStrings.getString((short) 839);
                    next.authType = 8;
                    next.description = searchField.getText();
                    this.navigator.navigateWithParams(11, next);
                    return;
                }
                ItemScreen dialog;
                // Otherwise the command runs a search. A null dialog means nothing started, either
                // because the field is empty or because no query was issued.
                if ((dialog = copyVectorDialog(command)) != null) {
                    showForm(dialog);
                }
                return;
            }
            if (command == cmdHide) {
                showAlert(1114673, LocalizedStrings.getString(LanguageStrings.CONFIRM_CLEAR), LocalizedStrings.getString((short) 827),
                        LocalizedStrings.getString((short) 777), 3);
                return;
            }
            if (command == cmdSendMessage) {
                ContactSaveRequest compose;
                (compose = new ContactSaveRequest()).name = pd.name;
                compose.accountId = pd.accountId;
                compose.authType = pd.authType;
                compose.pickMode = pd.pickMode;
                Contact2 contact;
                if ((contact = (Contact2) item.getUserData()) != null) {
                    compose.recipient = contact.getAddress();
                    this.navigator.navigateWithParams(7, compose);
                } else {
                    compose.recipient = item.getLink();
                    if (compose.recipient.length() <= 0) {
                        showAlert(1114674, LocalizedStrings.getString(LanguageStrings.NO_ADDRESS), LocalizedStrings.getString((short) 778), null, -1);
                        return;
                    }
                    this.navigator.navigateWithParams(7, compose);
                }
            } else {
                if (command == cmdAddAddress || command == cmdForward) {
                    Contact2 contact;
                    // Copying opens screen 11 in target mode on the other book, with the contact
                    // converted to that book's type lists and normalized by the source type.
                    // returnToList makes a finished save come back to 12.
                    if ((contact = (Contact2) item.getUserData()) != null) {
                        ProfileData next;
                        (next = new ProfileData()).name = pd.name;
                        next.accountId = pd.accountId;
                        next.pickMode = pd.pickMode;
                        next.returnScreen = 12;
                        next.authType = command == cmdForward ? (short) 4 : (short) 8;
                        next.returnToList = true;
                        String types;
                        String limits;
                        if (command == cmdAddAddress) {
                            next.requiresAuth = true;
                            String[] args = {LocalizedStrings.getString(LanguageStrings.REMOTE_BOOK_NAME)};
                            next.domain = LocalizedStrings.getStringWithArgs(LanguageStrings.COPY_REMOTE_TITLE, args);
                            types = def.emailTypeList;
                            limits = def.phoneTypeList;
                        } else {
                            next.dirty = true;
                            next.domain = LocalizedStrings.getString(LanguageStrings.COPY_LOCAL_TITLE);
                            types = ContactSyncWorker.capacityInfo;
                            limits = "home=5;work=5;personalmobile=5;workmobile=5;other=5;MAX=5";
                        }
                        next.contact = new Contact2(types, limits);
                        next.contact.copyFrom(contact);
                        next.contact.normalize(pd.authType == 4);
                        this.navigator.navigateWithParams(11, next);
                    }
                    return;
                }
                if (command != cmdReply) {
                    if (command == cmdCopy) {
                        // Clears the field without querying. The list keeps its current rows.
                        searchText = "";
                        searchField.setText2("");
                        return;
                    }
                    if (command == cmdDone) {
                        this.navigator.goBack();
                    }
                }
            }
        }
    }

    // Starts a search with the field text (or all entries) and returns its progress dialog
    private ItemScreen copyVectorDialog(Command command) {
        // Expects searchField to exist, so authType must be 4 or more. Returns null when the
        // account is unknown, when a text search has empty text, or when the store issues no
        // query.
        ProfileData pd = (ProfileData) this.params;
        AccountInfo info;
        if ((info = this.store.getStore().findAccountByName(pd.name)) != null) {
            searchText = searchField.getText();
            if (command != cmdClearSearch && !StringUtils.hasText(searchText)) {
                return null;
            }
            searchText = StringUtils.hasText(searchText) ? searchText : "";
            // contacts is nulled so the count 6 reply decides what rebuildList shows.
            contacts = null;
            int filter = 0;
            if (!pd.dirty && !pd.requiresAuth) {
                filter = 12;
            }
            Vector terms = new Vector();
            short limit = rowLimit;
            // Show all resets and reloads the store's entries and then queries "" with limit
            // 32767. A text search queries the field text with rowLimit.
            if (command == cmdClearSearch) {
                searchText = "";
                terms.addElement(searchText);
                searchField.setText2("");
                limit = 32767;
                AccountStore.getInstance().resetEntries(pd.authType, true);
                AccountStore.getInstance().loadEntries(pd.authType, (short) 8, (short) 1, true, 150);
            } else {
                terms.addElement(searchText);
            }
            pendingData = AccountStore.getInstance()
                    .queryEntries(pd.authType, (short) 12, terms, false, (short) filter, (short) 4, (short) 1, true, false, (short) limit,
                    true);
            if (pendingData != null) {
                String[] lines;
                if (command == cmdClearSearch) {
                    lines = new String[]{LocalizedStrings.getString((short) 836)};
                } else {
                    lines = new String[]{LocalizedStrings.getStringWithArgs(LanguageStrings.SEARCHING_FOR,
                            new String[]{new StringBuffer().append("\"").append(searchText).append("\"...").toString()})};
                }
                cancelCommand = new Command(LocalizedStrings.getString((short) 728), 1, 1);
                ItemScreen dialog;
                (dialog = DialogFactory.createProgressDialog((short) 2, null, this, true, lines)).addExtraObject(cancelCommand);
                return dialog;
            }
            // No query was started, so the entries are reset and no dialog is shown.
            AccountStore.getInstance().resetEntries(pd.authType, true);
        }
        return null;
    }

    public final boolean handleEvent(Envelope event) {
        // Returns true only where a branch sets it; the kind2 16 branch of count 6 rebuilds the
        // list but returns false.
        boolean handled = false;
        ProfileData pd = (ProfileData) this.params;
        // Count 3 replies name the book in the unavailable-book alert: the phone book after
        // cmdForward, the provider's baseKey after cmdAddAddress, and "" otherwise.
        if (event.count == 3) {
            String[] args;
            if (pendingCommand == cmdForward) {
                args = new String[]{LocalizedStrings.getString(LanguageStrings.PHONE_BOOK_NAME)};
            } else if (pendingCommand == cmdAddAddress) {
                AccountInfo info = this.store.getStore().findAccountByName(pd.name);
                AccountDescriptor provider = (AccountDescriptor) this.session.findItemById(info.providerId);
                args = new String[]{provider.baseKey};
            } else {
                args = new String[]{""};
            }
            if (event.type == 415) {
                handled = true;
                showAlert(1114672, LocalizedStrings.getStringWithArgs(LanguageStrings.BOOK_UNAVAILABLE, args), LocalizedStrings.getString((short) 778), null, -1);
            } else if (event.type == 416) {
                handled = true;
                showErrorFor(event);
            }
        } else if (event.count == 1 && pd.authType != 8 && pd.authType != 4) {
            if (event.type == 415) {
                if (event.payload instanceof ContactRequest) {
                    contacts = copyOf(((ContactRequest) event.payload).attachments2);
                }
                handled = true;
                rebuildList();
            } else if (event.type == 416) {
                handled = true;
            }
        } else if (event.count == 6) {
            ContactRequest request;
            if ((request = (ContactRequest) event.payload).kind2 == 16) {
                if (event.type == 422) {
                    contacts = request.attachments2;
                    rebuildList();
                    getType();
                }
            } else if (pd.authType == 4) {
                if (event.type == 422) {
                    if (event.payload instanceof ContactRequest) {
                        contacts = request.attachments2;
                        handled = true;
                        rebuildList();
                        getType();
                        if (request.attachments2.size() == 0 && StringUtils.hasText((String) request.recipients.elementAt(0)) && request.keepAlive) {
                            showTimedAlert(1114674, LocalizedStrings.getString(LanguageStrings.NO_MATCHES), 2, 0);
                        } else {
                            clearForm(true);
                        }
                        if (currentForm.getFocusItem() == searchField) {
                            searchField.onVisibilityChanged(true);
                        }
                        if (request.hidden && event.type == 422 && StringUtils.hasText((String) request.recipients.elementAt(0))) {
                            showTimedAlert(1114674, LocalizedStrings.getString(LanguageStrings.TOO_MANY_RESULTS), 2, 0);
                        }
                    }
                } else if (event.type == 416) {
                    handled = true;
                }
            } else if (event.payload instanceof ContactRequest) {
                Object subcode = request.parameters.get("x-mm-subcode");
                int limited = 0;
                if (subcode instanceof String) {
                    limited = ((String) subcode).compareTo("200.1") == 0 ? 1 : 0;
                }
                rebuildList();
                if (limited != 0) {
                    handled = true;
                    showTimedAlert(1114674, LocalizedStrings.getString(LanguageStrings.TOO_MANY_RESULTS), 2, 0);
                } else {
                    clearForm(true);
                }
                if (request.attachments2.size() == 0) {
                    handled = true;
                    showTimedAlert(1114674, LocalizedStrings.getString(LanguageStrings.NO_MATCHES), 2, 0);
                }
            }
        } else if (event.count == 5) {
            if (event.type == 415) {
                handled = true;
                // Without addNew the reply follows a cmdSendMail delete and opens screen 13 for
                // that row. With addNew it finishes a replace or add by merging pd.contact into
                // the returned contact and saving it.
                if (!addNew) {
                    ProfileData next;
                    (next = new ProfileData()).name = pd.name;
                    next.accountId = pd.accountId;
                    next.authType = pd.authType;
                    next.pickMode = pd.pickMode;
                    next.displayName = pendingItem.getLink();
                    next.requiresAuth = pd.requiresAuth;
                    next.dirty = pd.dirty;
                    next.replaceMode = pd.replaceMode;
                    next.contact = pd.contact;
                    next.returnScreen = pd.returnScreen;
                    this.navigator.navigateWithParams(13, next);
                } else if (event.payload instanceof ContactRequest) {
                    ContactRequest request;
                    Contact2 saved = (request = (ContactRequest) event.payload).account;
                    OptionMatcher.mergeMissingEntries(pd.contact.phones, saved.phones, false);
                    OptionMatcher.mergeMissingEntries(pd.contact.emails, saved.emails, true);
                    AccountStore.getInstance().updateEntry(pd.authType, (short) 24, saved.id, saved);
                    addNew = false;
                }
            }
        } else if (event.count == 4) {
            // Count 4 is the save result. Success marks pendingSave and merges pd.contact into
            // selectedEntry; failure explains itself, with a separate text for a duplicate.
            clearForm(true);
            if (event.type == 415) {
                handled = true;
                pendingSave = true;
                showTimedAlert(1123650, LocalizedStrings.getString(LanguageStrings.CONTACT_SAVED), 2, 0);
                OptionMatcher.mergeMissingEntries(pd.contact.phones, selectedEntry.phones, false);
                OptionMatcher.mergeMissingEntries(pd.contact.emails, selectedEntry.emails, true);
            } else if (event.type == 416) {
                handled = true;
                String message = LocalizedStrings.getString(LanguageStrings.SAVE_FAILED);
                if (event.payload instanceof ContactRequest && ((ContactRequest) event.payload).duplicate) {
                    message = LocalizedStrings.getString(LanguageStrings.SAVE_FAILED_DUPLICATE);
                }
                showAlert(1114674, message, LocalizedStrings.getString((short) 778), null, 1);
            }
            // Setting alertId to 0 sends the dismissal of this notice or alert through the
            // default branch of onCommand, which closes the dialog and, once pendingSave is set,
            // leaves the screen.
            alertId = 0;
        } else if (event.count == 2) {
            if (event.type == 416) {
                getDefaultCommand();
                handled = true;
                showMessageById(50002);
            }
        } else if (event.payload instanceof ContactRequest && event.type == 416 && event.flags == 50002) {
            clearForm(true);
            showMessageById(event.flags);
        }
        return handled;
    }

    protected final void onPause() {}

    protected final void destroy() {
        // The search field is detached from its screen and dropped; System.gc only asks for a
        // collection.
        super.destroy();
        if (searchField != null) {
            searchField.setScreen((ItemScreen) null);
            searchField = null;
        }
        System.gc();
    }

    /**
     * Shallow copy into a new Vector holding the same elements in order. A null source gives an
     * empty Vector, so copyOf(null).size() is 0.
     */
    private static Vector copyOf(Vector source) {
        Vector copy = new Vector();
        for (int i = 0; source != null && i < source.size(); i++) {
            copy.addElement(source.elementAt(i));
        }
        return copy;
    }

    public final void onItemEvent(FormItem item, int state) {}

    public final void onStart(IntMap data) {}
}
