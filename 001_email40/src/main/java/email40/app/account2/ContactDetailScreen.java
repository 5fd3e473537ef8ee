/*
 * Shows one contact's details and lets the user add, edit, delete, call or message its email
 * addresses and phone numbers. The constructor resolves the contact, then getType builds the form
 * and computeSize creates the commands; computeSize must run second because it attaches commands
 * to the form getType creates. Each email and phone item carries a link of the form "Email:value"
 * or "Phone:value", and later commands recover the kind from its first five characters and the
 * value from index 6 on. onCommand, getCommands and handleEvent share the editing and pending
 * flags, which decide how the next command or store event is treated.
 */
package email40.app.account2;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import email40.app.account3.AbstractItem;
import email40.app.account3.AccountInfo;
import email40.app.config.AccountDescriptor;
import email40.app.contacts.Contact2;
import email40.app.html.BaseController;
import email40.app.html.AccountStore;
import email40.app.html.EmailUtils;
import email40.app.lang.LanguageStrings;
import email40.app.lang.LocalizedStrings;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.pim.ContactSyncWorker;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.RadioGroup;
import email40.app.ui.TextItem;
import email40.app.ui.TwoLineItem;
import email40.app.util.QuotaTable;
import email40.app.util.StringUtils;

/**
 * Passes itself as the listener of every ItemScreen it builds, and reads its ProfileData from
 * params by cast, so params must always be a ProfileData.
 */
public final class ContactDetailScreen extends BaseScreen implements FormListener
{
    /**
     * All commands stay null until computeSize runs; the ones created only when autoConfig is
     * false stay null otherwise, so onCommand's identity tests never match them.
     */
    private Command backCommand3 = null;
    private Command editEmailCommand = null;
    private Command composeCommand = null;
    private Command addEmailDetailCommand = null;
    private Command addEmailCommand = null;
    private Command addPhoneCommand = null;
    private Command deleteCommand = null;
    private Command phoneCommand = null;
    private Command editPhoneCommand = null;
    private Command callCommand = null;
    private Command saveCommand = null;
    private Command removeCommand = null;
    /**
     * Set when a save is refused with an alert; the next onCommand call, whatever its command,
     * only clears it, restores the default command and hides the list.
     */
    private boolean pendingSave = false;
    /**
     * True while the add-value list is open; getCommands then offers only saveCommand on that
     * list.
     */
    private boolean editingMode = false;
    /**
     * Exactly one of this and phoneListEditing is set when an add list opens; saving uses them to
     * pick the validation rule and the table that receives the value.
     */
    private boolean emailListEditing = false;
    private boolean phoneListEditing = false;
    /**
     * Set by handleEvent after a store result; the next handled alert response clears it and
     * navigates to the profile's status when that is non-zero.
     */
    private boolean pendingAction = false;
    
    /**
     * intMap must be a ProfileData. A missing contact is looked up by authType and displayName
     * before the form is built, so getType can list it. When intMap2 is also a ProfileData, its
     * sslEnabled and serverList are carried over; getCommands later shows a progress dialog once
     * from them.
     */
    public ContactDetailScreen(final IntMap intMap, final IntMap intMap2) {
        super(13, intMap, intMap2);
        final ProfileData profileData2;
        if ((profileData2 = (ProfileData)intMap).contact == null) {
            profileData2.contact = AccountStore.getInstance().findEntryByKey(profileData2.authType, profileData2.displayName, (short)18);
        }
        getType();
        computeSize();
        if (intMap2 instanceof ProfileData) {
            final ProfileData profileData3 = (ProfileData)intMap2;
            profileData2.sslEnabled = profileData3.sslEnabled;
            profileData2.serverList = profileData3.serverList;
        }
    }
    
    /**
     * Rebuilds the form from nothing. The old form's commands and items are cleared first, so a
     * rebuild through computeCacheKey leaves no stale entries behind.
     */
    private void getType() {
        if (this.currentForm != null) {
            this.currentForm.clearCommands();
            this.currentForm.clearItems();
        }
        this.currentForm = new ItemScreen(this, "AddressbookContactDetailScreenUI");
        final ProfileData profileData3 = (ProfileData)this.params;
        final AccountInfo accountInfo;
        // Opens the account's session only when an account with the profile's name exists;
        // otherwise nothing is opened and the form is still built.
        if ((accountInfo = this.store.getStore().findAccountByName(profileData3.name)) != null) {
            final AbstractItem lookup = this.session.findItemById(accountInfo.providerId);
            AccountStore.getInstance().openAccount(accountInfo.sessionId);
        }
        final TextItem textItem;
        (textItem = FormItem2.newTextItemColored(this.currentForm, LocalizedStrings.getCurrentString(LanguageStrings.codeTable57), false, true, ItemScreen.titleColor, true, false)).setBold(true);
        this.currentForm.addItem(textItem);
        final Font defaultFont;
        final int n3 = (defaultFont = ItemScreen.baseFont).getStyle() | 0x1;
        Font.getFont(defaultFont.getFace(), n3, 8);
        // This flag selects the label mode passed to every OptionMatcher call on this screen.
        final boolean b3 = profileData3.authType == 4;
        // With no contact, the form holds only the title.
        if (profileData3.contact != null) {
            profileData3.contact.buildFullName();
            // Keeps a margin of one 32nd of the viewport width: a width of 240 gives 7, so texts
            // are fitted to 233 pixels.
            final int n4 = this.currentForm.getViewport().width / 32;
            // The fitted text replaces contact.name, so later messages built from contact.name
            // show the fitted form.
            profileData3.contact.name = ItemScreen.fitText(ItemScreen.baseFont, profileData3.contact.name, this.currentForm.getViewport().width - n4);
            final FormItem nameItem;
            (nameItem = TwoLineItem.create(this.currentForm, LocalizedStrings.getCurrentString(LanguageStrings.codeTable62), profileData3.contact.name)).setVisible2(false);
            nameItem.setFocusable(true);
            this.currentForm.addItem(nameItem);
            this.currentForm.addItem(FormItem2.createSeparator(this.currentForm));
            // Adds one item per stored address under each type key, labelled from that key. The
            // link keeps the full address, while the visible text is the fitted copy.
            final Enumeration keys = profileData3.contact.emails.keys();
            final String[] defaultTypes = Contact2.DEFAULT_TYPES;
            while (keys.hasMoreElements()) {
                final String s4 = (String)keys.nextElement();
                final Vector vector2;
                final int size2 = (vector2 = profileData3.contact.emails.get(s4)).size();
                for (int i = 0; i < size2; ++i) {
                    final String s5 = (String)vector2.elementAt(i);
                    final String wrapText = ItemScreen.fitText(ItemScreen.baseFont, s5, this.currentForm.getViewport().width - n4);
                    final FormItem emailItem;
                    (emailItem = TwoLineItem.create(this.currentForm, OptionMatcher.labelForSelection(defaultTypes, s4, b3), wrapText)).setLink("Email:" + s5);
                    emailItem.setVisible2(true);
                    this.currentForm.addItem(emailItem);
                }
            }
            // Phone items are visible only when autoConfig is false, and get an empty label when
            // the type key yields none.
            final Enumeration keys2 = profileData3.contact.phones.keys();
            final String[] phoneTypes = Contact2.PHONE_TYPES;
            while (keys2.hasMoreElements()) {
                final String key = (String)keys2.nextElement();
                final Vector vector3;
                final int size3 = (vector3 = profileData3.contact.phones.get(key)).size();
                for (int j = 0; j < size3; ++j) {
                    final String s6 = (String)vector3.elementAt(j);
                    final String wrapText2 = ItemScreen.fitText(ItemScreen.baseFont, s6, this.currentForm.getViewport().width - n4);
                    final String labelForSort = OptionMatcher.labelForSort(phoneTypes, key, b3);
                    final FormItem phoneItem;
                    (phoneItem = TwoLineItem.create(this.currentForm, StringUtils.isNotEmpty(labelForSort) ? labelForSort : "", wrapText2)).setVisible2(!profileData3.autoConfig);
                    // The link carries the stored number, so callers that strip "Phone:" receive
                    // the full value, not the text as wrapped for display.
                    phoneItem.setLink("Phone:" + s6);
                    this.currentForm.addItem(phoneItem);
                }
            }
        }
    }
    
    /**
     * Creates every command for the current form. Back, edit-email, save and remove are always
     * created. The add, compose, phone, delete, edit-phone and call commands exist only when
     * autoConfig is false. Back becomes the left command last.
     */
    public final void computeSize() {
        final String string = LocalizedStrings.getString((short)725);
        this.backCommand3 = this.currentForm.createBackCommand(string);
        this.editEmailCommand = this.currentForm.createCommand(LocalizedStrings.getString((short)807));
        final ProfileData profileData;
        if (!(profileData = (ProfileData)this.params).autoConfig) {
            this.addEmailDetailCommand = this.currentForm.createCommand(LocalizedStrings.getCurrentString(LanguageStrings.codeTable58));
            this.addEmailCommand = this.currentForm.createCommand(LocalizedStrings.getCurrentString(LanguageStrings.codeTable39));
            this.addPhoneCommand = this.currentForm.createCommand(LocalizedStrings.getCurrentString(LanguageStrings.codeTable40));
            final Vector vector;
            (vector = new Vector()).addElement(this.addEmailDetailCommand);
            vector.addElement(this.addPhoneCommand);
            vector.addElement(this.addEmailCommand);
            // Attaches the three add commands as extra objects in the order they were added to the
            // vector.
            for (int i = 0; i < vector.size(); ++i) {
                this.currentForm.addExtraObject(vector.elementAt(i), false);
            }
            this.composeCommand = this.currentForm.createCommand(LocalizedStrings.getCurrentString(LanguageStrings.codeTable61));
            this.phoneCommand = this.currentForm.createMenuCommand(LocalizedStrings.getCurrentString(LanguageStrings.codeTable60));
            // For authType 8, the phone command is taken off the form again right after it is
            // created.
            if (profileData.authType == 8) {
                this.currentForm.removeExtraObject(this.phoneCommand, false);
            }
            this.deleteCommand = this.currentForm.createCommand(LocalizedStrings.getCurrentString(LanguageStrings.codeTable59));
            this.editPhoneCommand = this.currentForm.createCommand(LocalizedStrings.getString((short)739));
            this.callCommand = this.currentForm.createCommand(LocalizedStrings.getString((short)726));
        }
        this.saveCommand = this.currentForm.createCommand(LocalizedStrings.getString((short)802));
        this.removeCommand = this.currentForm.createCommand(LocalizedStrings.getString((short)718));
        this.currentForm.setLeftCommand(this.backCommand3);
    }
    
    /**
     * The order of the checks matters: a pending refused save is handled first, then save, then
     * alert responses, then the remaining commands. The account must exist, because its providerId
     * is read at once.
     */
    public final void onCommand(final Command command, final FormItem formItem, final ItemScreen itemScreen) {
        final ProfileData profileData = (ProfileData)this.params;
        // Used below as: element 0 marks the command as an alert response, and element 1 chooses
        // the update branch over restoring the default command.
        final boolean[] handleCommand = super.handleCommand(command);
        final AccountInfo accountInfo = this.store.getStore().findAccountByName(profileData.name);
        final AccountDescriptor accountDescriptor = (AccountDescriptor)this.session.findItemById(accountInfo.providerId);
        if (this.pendingSave) {
            this.pendingSave = false;
            this.getDefaultCommand();
            this.setListVisible(false);
            return;
        }
        if (command == this.saveCommand) {
            int int1 = 0;
            String string = "";
            final Object[] selection = this.listScreen.collectValues();
            for (int i = 0; i < selection.length; ++i) {
                final Object o;
                if ((o = selection[i]) instanceof Integer) {
                    int1 = ((Integer)o).intValue();
                }
                else if (o instanceof String) {
                    string = o.toString();
                }
            }
            // An empty email passes this check and reaches the add, while a non-empty invalid one
            // raises an alert and sets pendingSave.
            if (this.emailListEditing && StringUtils.isNotEmpty(string) && !EmailUtils.isValidAddress(string)) {
                this.pendingSave = true;
                this.showAlert(1114673, LocalizedStrings.getCurrentString(LanguageStrings.codeTable73), LocalizedStrings.getString((short)778), null, 0);
                return;
            }
            // A phone value, unlike an email, must not be empty.
            if (this.phoneListEditing && !StringUtils.isNotEmpty(string)) {
                this.pendingSave = true;
                this.showAlert(1114673, LocalizedStrings.getCurrentString(LanguageStrings.codeTable75), LocalizedStrings.getString((short)778), null, 0);
                return;
            }
            // The list is dropped before the store is touched, so a failed add below still leaves
            // the list closed.
            this.editingMode = false;
            this.getDefaultCommand();
            this.listScreen = null;
            // Works on a fresh copy of the entry from the store rather than on
            // profileData.contact; the entry must exist, since its tables are used directly.
            final Contact2 entry2 = AccountStore.getInstance().findEntryByKey(profileData.authType, profileData.displayName, (short)18);
            final boolean b2 = profileData.authType == 4;
            boolean addedOk = true;
            if (this.emailListEditing) {
                // Maps the radio index through the same selectedSearchTexts array that built the
                // radio group, so index and label line up.
                final String keyForLabel = OptionMatcher.keyForLabel(b2, OptionMatcher.selectedSearchTexts(b2, accountDescriptor)[int1], entry2);
                if (!entry2.emails.add(keyForLabel, string)) {
                    // the chosen type is full, fall back to the first type with room
                    final String key = OptionMatcher.findFirstUnsatisfied(entry2);
                    if (!entry2.emails.add(key, string)) {
                        addedOk = false;
                    }
                }
                // Saves only the email table, updating with type 8; a failed second add shows an
                // alert and sets alertId to 0.
                if (addedOk) {
                    AccountStore.getInstance().updateEntry(profileData.authType, (short)8, entry2.id, entry2);
                }
                else {
                    this.showAlert(1114673, LocalizedStrings.getCurrentString(LanguageStrings.codeTable92), LocalizedStrings.getString((short)778), null, 0);
                    this.alertId = 0;
                }
            }
            else if (this.phoneListEditing) {
                // Same two-step add as for email, using the option texts that built the phone
                // radio group; success updates with type 16.
                final String key2 = OptionMatcher.optionKeyForText(b2, OptionMatcher.selectedOptionTexts(b2, accountDescriptor)[int1]);
                if (!entry2.phones.add(key2, string)) {
                    final String key3 = OptionMatcher.findFirstUnsatisfiedSecond(entry2);
                    if (!entry2.phones.add(key3, string)) {
                        addedOk = false;
                    }
                }
                if (addedOk) {
                    AccountStore.getInstance().updateEntry(profileData.authType, (short)16, entry2.id, entry2);
                }
                else {
                    this.showAlert(1114673, LocalizedStrings.getCurrentString(LanguageStrings.codeTable83), LocalizedStrings.getString((short)778), null, 0);
                    this.alertId = 0;
                }
            }
            // On success the name is rebuilt and a progress dialog names the contact followed by
            // "...".
            if (addedOk) {
                entry2.buildFullName();
                final String stringWithArgs = LocalizedStrings.getCurrentStringWithArgs(LanguageStrings.codeTable116, new String[] { entry2.name + "..." });
                this.showForm(DialogFactory.createProgressDialog((short)2, null, this, true, new String[] { stringWithArgs }));
            }
            return;
        }
        // Alert responses are routed by alertId, which removeCommand sets to 1 or 2 through
        // showAlert's last argument. Both cases reset alertId to -1.
        if (handleCommand[0]) {
            short b3 = 0;
            switch (this.alertId) {
                case 1: {
                    if (handleCommand[1]) {
                        // Works on a copy of the contact and merges missing entries into it. The
                        // merge uses emails with type 8 when the contact has any email, and phones
                        // with type 16 otherwise.
                        final Contact2 entry3 = new Contact2(profileData.contact);
                        int type;
                        if (profileData.contact.emails.size2() > 0) {
                            type = 8;
                            OptionMatcher.mergeMissingEntries(profileData.contact.emails, entry3.emails, true);
                        }
                        else {
                            type = 16;
                            OptionMatcher.mergeMissingEntries(profileData.contact.phones, entry3.phones, false);
                        }
                        AccountStore.getInstance().updateEntry(profileData.authType, (short)type, entry3.id, entry3);
                        final String stringWithArgs2 = LocalizedStrings.getCurrentStringWithArgs(LanguageStrings.codeTable116, new String[] { profileData.contact.name + "..." });
                        this.showForm(DialogFactory.createProgressDialog((short)2, null, this, true, new String[] { stringWithArgs2 }));
                    }
                    else {
                        this.getDefaultCommand();
                    }
                    this.alertId = -1;
                    break;
                }
                case 2: {
                    if (handleCommand[1]) {
                        // Builds the update type from what the contact holds: 8 for emails, 16 for
                        // phones, so both give 24 and neither gives 0.
                        if (profileData.contact.emails.size2() > 0) {
                            b3 = 8;
                        }
                        if (profileData.contact.phones.size2() > 0) {
                            b3 |= 0x10;
                        }
                        final Contact2 entry4;
                        (entry4 = new Contact2(profileData.contact)).name = profileData.contact.name;
                        entry4.id = profileData.contact.id;
                        AccountStore.getInstance().updateEntry(profileData.authType, b3, entry4.id, entry4);
                        final String stringWithArgs3 = LocalizedStrings.getCurrentStringWithArgs(LanguageStrings.codeTable116, new String[] { profileData.contact.name + "..." });
                        this.showForm(DialogFactory.createProgressDialog((short)2, null, this, true, new String[] { stringWithArgs3 }));
                    }
                    else {
                        this.getDefaultCommand();
                    }
                    this.alertId = -1;
                    break;
                }
                default:
                    break;
            }
            // After a store event has set pendingAction, the next handled response moves to the
            // stored status screen, but only when status is non-zero.
            if (this.pendingAction) {
                this.pendingAction = false;
                if (profileData.status != 0) {
                    this.navigator.navigateTo(profileData.status);
                }
            }
            this.getDefaultCommand();
            return;
        }
        if (command == this.backCommand3) {
            this.navigator.goBack();
            return;
        }
        // Acts only for a dirty profile or one that requires auth. Profiles checked on startup get
        // the alert that answers as case 2; others get case 1, worded by whether the contact has
        // emails.
        if (command == this.removeCommand) {
            if (profileData.dirty || profileData.requiresAuth) {
                final String[] array3 = { profileData.contact.name };
                if (profileData.checkedOnStartup) {
                    this.showAlert(1114673, LocalizedStrings.getCurrentStringWithArgs(LanguageStrings.codeTable91, array3), LocalizedStrings.getString((short)827), LocalizedStrings.getString((short)777), 2);
                    return;
                }
                String s;
                if (profileData.contact.emails.size2() > 0) {
                    s = LocalizedStrings.getCurrentStringWithArgs(LanguageStrings.codeTable41, array3);
                }
                else {
                    s = LocalizedStrings.getCurrentStringWithArgs(LanguageStrings.codeTable42, array3);
                }
                this.showAlert(1114673, s, LocalizedStrings.getString((short)827), LocalizedStrings.getString((short)777), 1);
            }
        }
        else if (command == this.editEmailCommand) {
            // Only TwoLineItems react. Stripping "Email:".length(), which is 6 like "Phone:",
            // yields the value for either kind of link. The value is stored in signature before
            // going to screen 7.
            if (formItem instanceof TwoLineItem) {
                profileData.signature = ((TwoLineItem)formItem).getLink().substring("Email:".length());
                this.navigator.navigateTo(7);
                return;
            }
        }
        else {
            // Builds a new profile with authType 4, dirty, and status 13, the number this screen
            // gives its superclass. The contact is a fresh copy sized by the account's type lists.
            if (command == this.composeCommand) {
                final ProfileData profileData2;
                (profileData2 = new ProfileData()).name = profileData.name;
                profileData2.accountId = profileData.accountId;
                profileData2.autoConfig = profileData.autoConfig;
                profileData2.authType = 4;
                profileData2.dirty = true;
                profileData2.domain = LocalizedStrings.getCurrentString(LanguageStrings.codeTable100);
                profileData2.contact = new Contact2(accountDescriptor.emailTypeList, accountDescriptor.phoneTypeList);
                profileData2.contact.copyFrom(profileData.contact);
                profileData2.status = 13;
                final String link;
                final String substring = (link = formItem.getLink()).substring(0, 5);
                String s6;
                QuotaTable quotaTable;
                if (substring.compareTo("Email:".substring(0, 5)) == 0) {
                    quotaTable = profileData2.contact.emails;
                    s6 = Contact2.DEFAULT_TYPES[2];
                }
                else {
                    quotaTable = profileData2.contact.phones;
                    s6 = Contact2.PHONE_TYPES[2];
                }
                // Of the tapped kind only the tapped value is kept, under type index 2; the other kind
                // is copied whole.
                quotaTable.clear();
                quotaTable.add(s6, link.substring(6));
                this.navigator.navigateWithParams(11, profileData2);
                return;
            }
            // Copies the contact into one created from ContactSyncWorker.capacityInfo and a spec
            // string with five types at 5 each and MAX=5. It normalizes the copy for authType 4
            // and marks it checkedOnStartup.
            if (command == this.phoneCommand) {
                final ProfileData profileData3;
                (profileData3 = new ProfileData()).name = profileData.name;
                profileData3.accountId = profileData.accountId;
                profileData3.autoConfig = profileData.autoConfig;
                profileData3.authType = 4;
                profileData3.dirty = true;
                profileData3.checkedOnStartup = true;
                profileData3.domain = LocalizedStrings.getCurrentString(LanguageStrings.codeTable100);
                profileData3.status = 13;
                profileData3.contact = new Contact2(ContactSyncWorker.capacityInfo, "home=5;work=5;personalmobile=5;workmobile=5;other=5;MAX=5");
                profileData3.contact.copyFrom(profileData.contact);
                profileData3.contact.normalize(profileData.authType == 4);
                this.navigator.navigateWithParams(11, profileData3);
                return;
            }
            // Before opening the list, refuses when the table's limits hold an Integer under "MAX"
            // and size2 has reached it. For example, MAX 5 with 5 entries shows the full alert. A
            // missing entry or limit skips this check.
            if (command == this.addEmailCommand || command == this.addPhoneCommand) {
                final Contact2 entry5;
                if ((entry5 = AccountStore.getInstance().findEntryByKey(profileData.authType, profileData.displayName, (short)18)) != null) {
                    QuotaTable emails = null;
                    if (command == this.addEmailCommand) {
                        emails = entry5.emails;
                    }
                    else if (command == this.addPhoneCommand) {
                        emails = entry5.phones;
                    }
                    final Object value;
                    if (emails != null && emails.limits != null && (value = emails.limits.get("MAX")) instanceof Integer) {
                        final Integer integer = (Integer)value;
                        if (emails.size2() >= integer.intValue()) {
                            String string2 = null;
                            if (command == this.addEmailCommand) {
                                string2 = LocalizedStrings.getCurrentString(LanguageStrings.codeTable92);
                            }
                            else if (command == this.addPhoneCommand) {
                                string2 = LocalizedStrings.getCurrentString(LanguageStrings.codeTable83);
                            }
                            if (string2 != null) {
                                this.showAlert(1114673, string2, LocalizedStrings.getString((short)778), null, 0);
                            }
                            return;
                        }
                    }
                }
                this.editingMode = true;
                // Opens the add list, then fills it with a title, a text field of up to 100
                // characters, a label and a radio group of type names with the first one checked.
                // Email and phone use different text-field modes.
                this.showList(2, true, null, LocalizedStrings.getString((short)728), -1);
                String s7;
                if (command == this.addEmailCommand) {
                    s7 = LocalizedStrings.getCurrentString(LanguageStrings.codeTable39);
                }
                else {
                    s7 = LocalizedStrings.getCurrentString(LanguageStrings.codeTable40);
                }
                final TextItem titleItem;
                (titleItem = FormItem2.newTextItemColored(this.listScreen, s7, false, true, ItemScreen.titleColor, true, false)).setBold(true);
                this.listScreen.addItem(titleItem);
                String[] array4;
                if (command == this.addEmailCommand) {
                    this.listScreen.addItem(FormItem2.createItemWithMode(this.listScreen, LocalizedStrings.getCurrentString(LanguageStrings.codeTable110), "", 4098, 100, true));
                    this.phoneListEditing = false;
                    this.emailListEditing = true;
                    this.listScreen.addItem(FormItem2.newTextItemColored(this.listScreen, LocalizedStrings.getCurrentString(LanguageStrings.codeTable74), false, true, ItemScreen.labelColor, true, false));
                    array4 = OptionMatcher.selectedSearchTexts(profileData.authType == 4, accountDescriptor);
                }
                else {
                    this.listScreen.addItem(FormItem2.createItemWithMode(this.listScreen, LocalizedStrings.getCurrentString(LanguageStrings.codeTable113), "", 4, 100, true));
                    this.phoneListEditing = true;
                    this.emailListEditing = false;
                    this.listScreen.addItem(FormItem2.newTextItemColored(this.listScreen, LocalizedStrings.getCurrentString(LanguageStrings.codeTable69), false, true, ItemScreen.labelColor, true, false));
                    array4 = OptionMatcher.selectedOptionTexts(profileData.authType == 4, accountDescriptor);
                }
                // The second array for the radio group has the same length as the labels and holds
                // only nulls.
                final String[] array5 = new String[array4.length];
                final int[] array6 = { 1117250, 1117251 };
                final RadioGroup create;
                (create = RadioGroup.create(this.listScreen, null, array4, array5, array6)).setChecked(0, true);
                this.listScreen.addItem(create);
                this.getCommands();
                return;
            }
            if (command == this.deleteCommand) {
                this.removeEntry(formItem);
                return;
            }
            // getCommands offers this command on items whose link starts with "Email:", so the
            // value from index 6 passed as recipient comes from that kind of link.
            if (command == this.editPhoneCommand) {
                final String substring2 = formItem.getLink().substring(6);
                final ContactSaveRequest params;
                (params = new ContactSaveRequest()).name = profileData.name;
                params.accountId = profileData.accountId;
                params.authType = profileData.authType;
                params.autoConfig = profileData.autoConfig;
                params.recipient = substring2;
                this.navigator.navigateWithParams(7, params);
                return;
            }
            // Dials through the platform with a "tel:" URI built from the stored number. If the
            // platform cannot handle it, the exception ends the method without any message.
            if (command == this.callCommand) {
                final TwoLineItem twoLineItem;
                final String substring3 = (twoLineItem = (TwoLineItem)formItem).getLink().substring("Phone:".length());
                try {
                    BaseController.midlet.platformRequest("tel:" + substring3);
                    return;
                }
                catch (ConnectionNotFoundException ex) {
                    return;
                }
            }
            // Any other command resets all editing flags, lays out the form again and leaves
            // through navigateBack.
            if (this.editingMode) {
                this.editingMode = false;
                this.emailListEditing = false;
                this.phoneListEditing = false;
            }
            if (this.currentForm != null) {
                this.currentForm.relayout();
            }
            this.navigateBack();
        }
    }
    
    /**
     * Removes the first stored value equal to the link's value, searching the table for the link's
     * kind. The store is updated, with 8 for emails or 16 for phones, and the progress dialog
     * shown even when no value matched.
     */
    private void removeEntry(final FormItem formItem) {
        final String link;
        final String substring = (link = formItem.getLink()).substring(0, 5);
        final String substring2 = link.substring(6);
        final ProfileData profileData = (ProfileData)this.params;
        int n;
        QuotaTable quotaTable;
        if (substring.compareTo("Email:".substring(0, 5)) == 0) {
            quotaTable = profileData.contact.emails;
            n = 8;
        }
        else {
            quotaTable = profileData.contact.phones;
            n = 16;
        }
        final Enumeration keys = quotaTable.keys();
        boolean b2 = false;
        // The flag stops the outer loop after the first removal, so duplicates under other keys
        // are kept.
        while (keys.hasMoreElements() && !b2) {
            final String s = (String)keys.nextElement();
            final Vector vector = quotaTable.get(s);
            for (int i = 0; i < vector.size(); ++i) {
                final String s2;
                if ((s2 = (String)vector.elementAt(i)).compareTo(substring2) == 0) {
                    quotaTable.remove(s, i);
                    b2 = true;
                    break;
                }
            }
        }
        AccountStore.getInstance().updateEntry(profileData.authType, (short)n, profileData.contact.id, profileData.contact);
        final String stringWithArgs = LocalizedStrings.getCurrentStringWithArgs(LanguageStrings.codeTable116, new String[] { profileData.contact.name + "..." });
        this.showForm(DialogFactory.createProgressDialog((short)2, null, this, true, new String[] { stringWithArgs }));
    }
    
    /**
     * Builds the menu for the focused item. A dirty profile or one that requires auth gets only
     * removeCommand. In editing mode, save is added to the list once. Otherwise the item's link
     * prefix picks edit or call, and authType 8 without autoConfig adds compose and delete.
     */
    public final Vector getCommands(final FormItem formItem, final ItemScreen itemScreen) {
        final Vector vector = new Vector();
        final ProfileData profileData;
        if (!(profileData = (ProfileData)this.params).dirty && !profileData.requiresAuth) {
            if (this.editingMode) {
                if (this.listScreen != null) {
                    this.listScreen.collectValues();
                    StringUtils.isNotEmpty(null);
                    if (!this.listScreen.hasExtraObject(this.saveCommand)) {
                        this.listScreen.addExtraObject(this.saveCommand);
                    }
                }
            }
            else {
                // The carried-over progress dialog is shown on the first non-editing call only,
                // because the flag is cleared right after.
                if (profileData.sslEnabled) {
                    this.showForm(DialogFactory.createProgressDialog((short)2, null, this, true, profileData.serverList));
                    profileData.sslEnabled = false;
                }
                if (profileData.contact != null) {
                    if (profileData.autoConfig) {
                        vector.addElement(this.editEmailCommand);
                    }
                    else {
                        final String link;
                        if ((link = formItem.getLink()).indexOf("Email:") == 0) {
                            vector.addElement(this.editPhoneCommand);
                        }
                        else {
                            vector.addElement(this.callCommand);
                        }
                    }
                }
                if (!profileData.autoConfig && profileData.authType == 8) {
                    vector.addElement(this.composeCommand);
                    vector.addElement(this.deleteCommand);
                }
            }
        }
        else {
            vector.addElement(this.removeCommand);
        }
        return vector;
    }
    
    /**
     * Frees memory, then rebuilds the form and its commands in the same order as the constructor
     * before activating with the same arguments as navigateBack.
     */
    protected final void computeCacheKey() {
        System.gc();
        getType();
        computeSize();
        super.setActive(1, false);
    }
    
    /**
     * Reacts only to envelopes with count 4, and returns true only for types 415 and 416. Each of
     * those sets pendingAction, rebuilds the screen and shows a timed alert naming the text chosen
     * by authType. The account must exist, as its providerId is read at once.
     */
    public final boolean handleEvent(final Envelope envelope) {
        boolean b = false;
        final ProfileData profileData = (ProfileData)this.params;
        final AccountInfo accountInfo = this.store.getStore().findAccountByName(profileData.name);
        this.session.findItemById(accountInfo.providerId);
        if (envelope.count == 4) {
            this.getDefaultCommand();
            String[] array;
            if (profileData.authType == 8) {
                array = new String[] { LocalizedStrings.getCurrentString(LanguageStrings.codeTable118) };
            }
            else {
                array = new String[] { LocalizedStrings.getCurrentString(LanguageStrings.codeTable119) };
            }
            if (envelope.type == 415) {
                b = true;
                this.pendingAction = true;
                this.computeCacheKey();
                this.showTimedAlert(1123650, LocalizedStrings.getCurrentStringWithArgs(LanguageStrings.codeTable115, array), 2, 0);
            }
            else if (envelope.type == 416) {
                b = true;
                this.pendingAction = true;
                this.computeCacheKey();
                this.showTimedAlert(1114674, LocalizedStrings.getCurrentStringWithArgs(LanguageStrings.codeTable114, array), 2, 0);
            }
        }
        return b;
    }
    
    public final void onStart(final IntMap intMap) {
    }
    
    /**
     * Only activates with the same arguments as the last step of computeCacheKey.
     */
    private void navigateBack() {
        super.setActive(1, false);
    }
    
    public final void onItemEvent(final FormItem formItem, final int n) {
    }
}
