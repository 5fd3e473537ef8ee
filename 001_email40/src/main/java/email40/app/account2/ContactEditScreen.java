/*
 * Drives a form for creating or editing one address-book contact. It copies the profile's contact
 * into a working Contact2, builds one text field per name, email and phone value, and writes field
 * edits back into that copy whenever getCommands runs for a field. Each email and phone field
 * carries a link of the form 'Email:key:index' or 'Phone:key:index', which getCommands, the remove
 * command and the phone normaliser all parse to find the matching slot in contact.emails or
 * contact.phones. Adding, removing or cancelling goes through computeCacheKey, which rebuilds the
 * whole form and its commands from the working copy, so buildForm is always followed by
 * computeSize. Adding a value opens a list screen whose typed text and radio index become a typed
 * entry on confirm. Saving validates the fields and hands the contact to AccountStore, and
 * handleEvent turns later events of types 415 and 416 into alerts that the next command consumes.
 */
package email40.app.account2;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.config.AccountDescriptor;
import email40.app.contacts.Contact2;
import email40.app.html.ThemeResources;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.html.AccountStore;
import email40.app.html.EmailUtils;
import email40.app.account3.AbstractItem;
import email40.app.account3.AccountInfo;
import email40.app.account3.AccountManager;
import email40.app.account3.Setting;
import email40.app.pim.ContactSyncWorker;
import email40.app.lang.LanguageStrings;
import email40.app.lang.LocalizedStrings;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.RadioGroup;
import email40.app.ui.TextInputItem;
import email40.app.ui.TextItem;
import email40.app.util.QuotaTable;
import email40.app.util.StringUtils;

public final class ContactEditScreen extends BaseScreen implements FormListener {
    private FormItem2 nameField;
    private FormItem2 surnameField;
    /**
     * Refers only to the last email field built, because each loop pass in buildForm overwrites
     * it.
     */
    private FormItem2 emailField;
    /**
     * Like emailField, refers only to the most recently built phone field.
     */
    private FormItem2 phoneField;
    private Command saveCommand;
    private Command clearCommand;
    /**
     * cancelCommand7 is the left soft key and backCommand8 a menu entry, and both lead to
     * navigator.goBack in onCommand.
     */
    private Command backCommand8;
    private Command cancelCommand7;
    private Command addMenuCommand;
    private Command addEmailCommand;
    private Command addPhoneCommand;
    /**
     * confirmCommand is attached to the list screen by getCommands rather than to the main form,
     * and removeCommand is only offered through getCommands for linked fields.
     */
    private Command confirmCommand;
    private Command removeCommand;
    /**
     * Tell confirmCommand which kind of value the open list screen is adding; the add commands set
     * one and clear the other.
     */
    private boolean addingEmail = false;
    private boolean addingPhone = false;
    private Contact2 contact = null;

    /**
     * Set when a save attempt fails, so that the following cancel does not navigate away after the
     * failure alert; the cancel path clears it again.
     */
    private boolean saveFailed = false;
    /**
     * Set by handleEvent when it shows an error alert, and consumed by the next onCommand call.
     */
    private boolean showingError = false;
    /**
     * pendingDialog and pendingCommand let the first command after a validation or limit alert
     * hide the list screen and restore cancelCommand.
     */
    private boolean pendingDialog = false;
    private Command pendingCommand = null;
    /**
     * Keeps a second save command from re-entering the save path; the finally block resets it on
     * every exit from the save try block, including early returns.
     */
    private boolean saving = false;

    /**
     * The form is built first because computeSize attaches its commands to currentForm.
     */
    public ContactEditScreen(IntMap map, IntMap payload) {
        super(14, map, payload);
        this.buildForm();
        this.computeSize();
    }

    /**
     * Creates a fresh ItemScreen on each call but reuses the existing contact copy, so edits
     * survive rebuilds through computeCacheKey. The dirty flag picks both the title and the type
     * lists: dirty profiles use ContactSyncWorker.capacityInfo and a fixed phone list, and other
     * profiles use the account descriptor's email and phone type lists.
     */
    private void buildForm() {
        ProfileData data = (ProfileData)this.params;
        AccountManager store = this.store.getStore();
        AccountInfo account = store.findAccountByName(data.name);
        // Only the first call copies data.contact, so later rebuilds keep the working copy with
        // its edits.
        if (contact == null) {
            contact = new Contact2(data.contact);
        }
        AccountDescriptor accountDescriptor = null;
        // The account's provider descriptor is flagged in ThemeResources before the form is built.
        if (account != null) {
            accountDescriptor = (AccountDescriptor)this.session.findItemById(account.providerId);
            ThemeResources.getInstance().setFlag(accountDescriptor.version, true);
        }
        this.currentForm = new ItemScreen(this, "AddressbookNewContactScreenUI");
        this.currentForm.setPageSize(250);
        String titleText = null;
        if (data.dirty) {
            titleText = LocalizedStrings.getCurrentString(LanguageStrings.codeTable98);
            contact.emails.parse(ContactSyncWorker.capacityInfo);
            contact.phones.parse("home=5;work=5;personalmobile=5;workmobile=5;other=5;MAX=5");
        } else {
            titleText = LocalizedStrings.getCurrentString(LanguageStrings.codeTable99);
            contact.emails.parse(accountDescriptor.emailTypeList);
            contact.phones.parse(accountDescriptor.phoneTypeList);
        }
        TextItem title = FormItem2.newTextItemColored(this.currentForm, titleText, false, true, ItemScreen.titleColor, true, false);
        title.setBold(true);
        this.currentForm.addItem(title);
        // authType 4 selects the isLDAP variant of every OptionMatcher label lookup below.
        boolean isLDAP = (data.authType == 4);
        // No link is set on the name fields, so getCommands recognises them by identity rather
        // than by link.
        this.nameField = FormItem2.createNumericItem(this.currentForm, LocalizedStrings.getCurrentString(LanguageStrings.codeTable102), "", 4194304, 100);
        ((TextInputItem)this.nameField).insertString(contact.firstName, 0);
        this.currentForm.addItem(this.nameField);
        this.surnameField = FormItem2.createNumericItem(this.currentForm, LocalizedStrings.getCurrentString(LanguageStrings.codeTable103), "", 4194304, 100);
        ((TextInputItem)this.surnameField).insertString(contact.lastName, 0);
        this.currentForm.addItem(this.surnameField);
        // Builds one field per stored email value, in the table's key order; the index i within a
        // key goes into the link, so later edits land in the same slot.
        Enumeration emailKeys = contact.emails.keys();
        String[] types = Contact2.DEFAULT_TYPES;
        while (emailKeys.hasMoreElements()) {
            String key = (String)emailKeys.nextElement();
            Vector entries = (Vector)contact.emails.get(key);
            int count = entries.size();
            for (int i = 0; i < count; ++i) {
                String value = (String)entries.elementAt(i);
                String formattedKey = OptionMatcher.labelForSelection(types, key, isLDAP);
                // The link is 'Email:' + key + ':' + i, for example 'Email:work:1'. Readers take
                // the key from between the prefix and the last two characters and the index from
                // the final character only, so they rely on a single-digit index.
                this.emailField = FormItem2.createNumericItem(this.currentForm, formattedKey, "", 4096, 100);
                ((TextInputItem)this.emailField).insertString(value, 0);
                ((FormItem)this.emailField).setLink("Email:" + key + ':' + Integer.toString(i));
                this.currentForm.addItem(this.emailField);
            }

        }
        Enumeration phoneKeys = contact.phones.keys();
        String[] entries = Contact2.PHONE_TYPES;
        while (phoneKeys.hasMoreElements()) {
            String key = (String)phoneKeys.nextElement();
            Vector entry = (Vector)contact.phones.get(key);
            int count = entry.size();
            for (int i = 0; i < count; ++i) {
                String phoneNumber = (String)entry.elementAt(i);
                String formattedKey = OptionMatcher.labelForSort(entries, key, isLDAP);
                this.phoneField = FormItem2.createNumericItem(this.currentForm, formattedKey, "", 4, 100);
                ((FormItem)this.phoneField).setLink("Phone:" + key + ':' + Integer.toString(i));
                // A phone value that normalizePhone changes is written back to the contact, so the
                // stored number matches what the field shows. The slot comes from the link set
                // just above: for 'Phone:home:0', listName is 'home' and idx is 0.
                String raw = phoneNumber;
                String cleaned = StringUtils.normalizePhone(phoneNumber);
                if ((raw != null) && !raw.equals(cleaned)) {
                    String link = ((FormItem)this.phoneField).getLink();
                    if (link.indexOf("Phone:") == 0) {
                        String listName = link.substring("Phone:".length(), link.length() - 2);
                        int idx = Integer.parseInt(link.substring(link.length() - 1));
                        Vector list = (Vector)contact.phones.get(listName);
                        list.setElementAt(cleaned, idx);
                    }
                }
                ((TextInputItem)this.phoneField).insertString(cleaned, 0);
                this.currentForm.addItem(this.phoneField);
            }

        }

    }

    /**
     * Creates the form's commands and places them on currentForm. It must run after each
     * buildForm, because the new ItemScreen starts without commands. clearCommand, confirmCommand
     * and removeCommand are created here but are only offered later through getCommands.
     */
    public final void computeSize() {
        this.cancelCommand7 = this.currentForm.createBackCommand(LocalizedStrings.getString((short)725));
        this.currentForm.setLeftCommand(this.cancelCommand7, false);
        this.saveCommand = this.currentForm.createCommand(LocalizedStrings.getString((short)802));
        this.currentForm.setRightCommand(this.saveCommand);
        this.currentForm.addExtraObject(this.saveCommand, false);
        this.clearCommand = this.currentForm.createCommand(LocalizedStrings.getString(LanguageStrings.clearLabel));
        this.backCommand8 = this.currentForm.createCommand(LocalizedStrings.getString((short)728));
        this.currentForm.addExtraObject(this.backCommand8, false);
        Vector commands = new Vector();
        this.addMenuCommand = this.currentForm.createCommand(LocalizedStrings.getString(LanguageStrings.addLabel));
        this.addEmailCommand = this.currentForm.createCommand(LocalizedStrings.getString(LanguageStrings.addEmailLabel));
        this.addPhoneCommand = this.currentForm.createCommand(LocalizedStrings.getString(LanguageStrings.addPhoneLabel));
        commands.addElement(this.addMenuCommand);
        commands.addElement(this.addPhoneCommand);
        commands.addElement(this.addEmailCommand);
        for (int i = 0; i < commands.size(); ++i) {
            this.currentForm.addExtraObject(commands.elementAt(i), false);
        }
        // Uses the same string as saveCommand, but is attached only to the list screen.
        this.confirmCommand = this.currentForm.createCommand(LocalizedStrings.getString((short)802));
        this.removeCommand = this.currentForm.createCommand(LocalizedStrings.getString(LanguageStrings.removeLabel));
    }

    /**
     * Called for the item in focus. With no list screen open, it first copies the field's text
     * back into the working contact, then returns the context commands for that item: clear when
     * it has text and remove when it has a link. With the list screen open, it returns an empty
     * vector and instead makes sure confirmCommand is on the list screen.
     */
    public final Vector getCommands(FormItem item, ItemScreen form) {
        String text = null;
        Vector commands = new Vector();
        if (this.listScreen == null) {
            if (item == this.nameField) {
                this.contact.firstName = ((FormItem2)item).getText();
            } else if (item == this.surnameField) {
                this.contact.lastName = ((FormItem2)item).getText();
            } else {
                String link = item.getLink();
                text = ((FormItem2)item).getText();
                if (link.indexOf("Phone:") == 0) {
                    String listName = link.substring("Phone:".length(), link.length() - 2);
                    int idx = Integer.parseInt(link.substring(link.length() - 1));
                    Vector list = (Vector)this.contact.phones.get(listName);
                    list.setElementAt(text, idx);
                } else {
                    String listName = link.substring("Email:".length(), link.length() - 2);
                    int idx = Integer.parseInt(link.substring(link.length() - 1));
                    Vector list = (Vector)this.contact.emails.get(listName);
                    list.setElementAt(text, idx);
                }
            }
        }

        if (this.listScreen != null) {
            this.listScreen.collectValues();
            StringUtils.hasText(null);
            // The check keeps repeated calls from adding confirmCommand twice.
            if (!this.listScreen.hasExtraObject(this.confirmCommand)) {
                this.listScreen.addExtraObject(this.confirmCommand);
            }
        } else {
            if (item instanceof FormItem2) {
                FormItem2 textItem = (FormItem2)item;
                if (StringUtils.hasText(textItem.getText())) {
                    commands.addElement(this.clearCommand);
                }
            }
            // Remove is offered only for items with a link, which buildForm sets on each email and
            // phone field.
            if (item.getLink() != null) {
                commands.addElement(this.removeCommand);
            }
        }

        return commands;
    }

    /**
     * An outstanding alert state (pendingDialog, then showingError) is consumed before the command
     * itself is examined, so the first command after an alert only dismisses that alert, except
     * that an error with a non-zero status navigates.
     */
    public final void onCommand(Command cmd, FormItem item, ItemScreen form) {
        ProfileData data = (ProfileData)this.params;
        // handled[0] is read only on the cancel path, where it decides whether to navigate.
        boolean[] handled = super.handleCommand(cmd);
        // Follows a validation or limit alert shown over the list screen: it hides the list and
        // puts back the cancelCommand saved before the alert.
        if (this.pendingDialog) {
            this.pendingDialog = false;
            this.getDefaultCommand();
            this.setListVisible(false);
            this.cancelCommand = this.pendingCommand;
            this.pendingCommand = null;
        } else if (this.showingError) {
            this.showingError = false;
            this.getDefaultCommand();
            if (data.status != 0) {
                this.navigator.navigateTo(data.status);
                return;
            }
        } else {
            // Removing a value shifts the later values of that key down one slot, so the form is
            // rebuilt at once to renumber every link.
            if (cmd == this.removeCommand) {
                String link = item.getLink();
                if (link.indexOf("Phone:") == 0) {
                    String listName = link.substring("Phone:".length(), link.length() - 2);
                    int idx = Integer.parseInt(link.substring(link.length() - 1));
                    Vector list = (Vector)this.contact.phones.get(listName);
                    list.removeElementAt(idx);
                } else {
                    String listName = link.substring("Email:".length(), link.length() - 2);
                    int idx = Integer.parseInt(link.substring(link.length() - 1));
                    Vector list = (Vector)this.contact.emails.get(listName);
                    list.removeElementAt(idx);
                }
                this.computeCacheKey();
                return;
            }

            if (cmd == this.confirmCommand) {
                String text = "";
                // Holds the radio index for both email and phone adds.
                int phoneIndex = 0;
                Object[] values = this.listScreen.collectValues();
                for (int j = 0; j < values.length; ++j) {
                    Object value = values[j];
                    if (value instanceof Integer) {
                        phoneIndex = (Integer)value;
                    } else if (value instanceof String) {
                        text = value.toString();
                    }
                }
                // An email must be non-empty and pass isValidAddress, while a phone only needs to
                // be non-empty.
                if (this.addingEmail && ((StringUtils.hasText(text) && !EmailUtils.isValidAddress(text)) || !StringUtils.hasText(text))) {
                    this.pendingDialog = true;
                    this.pendingCommand = this.cancelCommand;
                    this.showAlert(1114673, LocalizedStrings.getString(LanguageStrings.invalidEmailMessage), LocalizedStrings.getString((short)778), null, 0);
                    return;
                }
                if (this.addingPhone && !StringUtils.hasText(text)) {
                    this.pendingDialog = true;
                    this.pendingCommand = this.cancelCommand;
                    this.showAlert(1114673, LocalizedStrings.getString(LanguageStrings.invalidPhoneMessage), LocalizedStrings.getString((short)778), null, 0);
                    return;
                }
                if (StringUtils.hasText(text)) {
                    boolean ldap = (data.authType == 4);
                    AccountInfo account = this.store.getStore().findAccountByName(data.name);
                    AccountDescriptor accountDescriptor = (AccountDescriptor)this.session.findItemById(account.providerId);
                    boolean success = true;
                    if (this.addingEmail) {
                        // options comes from the same OptionMatcher call that filled the add list,
                        // so phoneIndex picks the label the user saw. If adding under the chosen
                        // type returns false, the key from findFirstUnsatisfied is tried once
                        // before the add is counted as failed.
                        String[] options = OptionMatcher.selectedSearchTexts(ldap, accountDescriptor);
                        String key = OptionMatcher.keyForLabel(ldap, options[phoneIndex], this.contact);
                        boolean stored = this.contact.emails.add(key, text);
                        if (!stored) {
                            key = OptionMatcher.findFirstUnsatisfied(this.contact);
                            stored = this.contact.emails.add(key, text);
                            if (!stored) {
                                success = false;
                            }
                        }
                    } else if (this.addingPhone) {
                        // The phone path mirrors the email path, using selectedOptionTexts for the
                        // options and findFirstUnsatisfiedSecond for the fallback key.
                        String[] options = OptionMatcher.selectedOptionTexts(ldap, accountDescriptor);
                        String key = OptionMatcher.optionKeyForText(ldap, options[phoneIndex]);
                        boolean stored = this.contact.phones.add(key, text);
                        if (!stored) {
                            key = OptionMatcher.findFirstUnsatisfiedSecond(this.contact);
                            stored = this.contact.phones.add(key, text);
                            if (!stored) {
                                success = false;
                            }
                        }
                    }

                    // On success, getSecondaryCommand leaves the list screen and the form is
                    // rebuilt to show the new field.
                    if (success) {
                        this.getSecondaryCommand();
                        this.computeCacheKey();
                    } else {
                        String message = null;
                        if (this.addingEmail) {
                            message = LocalizedStrings.getString(LanguageStrings.emailLimitMessage);
                        } else if (this.addingPhone) {
                            message = LocalizedStrings.getString(LanguageStrings.phoneLimitMessage);
                        }

                        // The alert is shown only when one of the add flags is set, and
                        // pendingDialog makes the next command close the list.
                        if (message != null) {
                            this.pendingCommand = this.cancelCommand;
                            this.pendingDialog = true;
                            this.showAlert(1114673, message, LocalizedStrings.getString((short)778), null, 0);
                        }
                    }
                }
            } else if (cmd == this.okCommand) {
                this.getDefaultCommand();
            } else if (cmd == this.cancelCommand) {
                this.getSecondaryCommand();
                if ((handled[0]) && (!this.saveFailed)) {
                    if (data.status == 0) {
                        this.navigator.navigateTo(12);
                    } else {
                        this.navigator.navigateTo(data.status);
                    }
                }
                this.saveFailed = false;
                this.computeCacheKey();
            } else if (cmd == this.cancelCommand7) {
                this.navigator.goBack();
            } else if (cmd == this.saveCommand) {
                // While saving is set, further save commands are ignored.
                if (!this.saving) {
                    try {
                        String firstName = this.nameField.getText();
                        String lastName = this.surnameField.getText();
                        // A save with both names empty is blocked; both focus checks then pass, so
                        // focus ends on surnameField.
                        if ((!StringUtils.hasText(firstName)) && (!StringUtils.hasText(lastName))) {
                            if (!StringUtils.hasText(firstName)) {
                                this.currentForm.setFocus(this.nameField);
                            }
                            if (!StringUtils.hasText(lastName)) {
                                this.currentForm.setFocus(this.surnameField);
                            }
                            this.showAlert(1114673, LocalizedStrings.getString(LanguageStrings.nameRequiredMessage), LocalizedStrings.getString((short)778), null, 0);
                            return;
                        }
                        // Set only after the name check, and the finally block clears it on every
                        // way out.
                        this.saving = true;
                        // Walks every form item through getParent and checks the typed values as
                        // the fields show them, rather than the contact copy.
                        FormItem entry = this.currentForm.getFirstItem();
                        while (entry != null) {
                            String link = entry.getLink();
                            if (StringUtils.hasText(link)) {
                                if (link.indexOf("Phone:") == 0) {
                                    String phoneNumber = ((FormItem2)entry).getText();
                                    if ((!StringUtils.hasText(phoneNumber))) {
                                        this.currentForm.setFocus(entry);
                                        this.showAlert(1114673, LocalizedStrings.getString(LanguageStrings.invalidPhoneMessage), LocalizedStrings.getString((short)778), null, 0);
                                        return;
                                    }
                                } else if (link.indexOf("Email:") == 0) {
                                    String email = ((FormItem2)entry).getText();
                                    if ((!StringUtils.hasText(email)) || (!EmailUtils.isValidAddress(email))) {
                                        this.currentForm.setFocus(entry);
                                        this.showAlert(1114673, LocalizedStrings.getString(LanguageStrings.invalidEmailMessage), LocalizedStrings.getString((short)778), null, 0);
                                        return;
                                    }
                                }
                            }
                            entry = entry.getParent();
                        }

                        // mask starts at 3, becomes 19 when any phone is stored and gains 8 when
                        // any email is, so a contact with both gives 27.
                        short mask = 3;
                        if (contact.phones.size2() > 0) {
                            mask = 19;
                        }
                        if (contact.emails.size2() > 0) {
                            mask |= 0x8;
                        }
                        contact.firstName = firstName;
                        contact.lastName = lastName;
                        // The name is emptied first so buildFullName derives it from the new
                        // names.
                        contact.name = "";
                        contact.buildFullName();
                        // The same dirty flag that chose buildForm's title and type lists selects
                        // storeEntry flag 4 for dirty profiles and 8 otherwise.
                        short flag = data.dirty ? (short)4 : (short)8;
                        boolean stored = AccountStore.getInstance().storeEntry(flag, mask, contact);
                        // The progress dialog appears only when the entry was stored and the
                        // profile requires auth.
                        if ((stored) && (data.requiresAuth)) {
                            this.showForm(DialogFactory.createProgressDialog((short)2, null, this, true, new String[] {
                                    LocalizedStrings.getString(LanguageStrings.savingMessage)
                            }));
                        }
                        // A failed store shows the generic message for dirty profiles and a
                        // message naming the provider's label otherwise. It also sets saveFailed,
                        // so the following cancel does not navigate.
                        if (!stored) {
                            if (data.dirty) {
                                this.showTimedAlert(1123648, LocalizedStrings.getString(LanguageStrings.saveFailedMessage), 2, 0);
                            } else {
                                AccountInfo account = this.store.getStore().findAccountByName(data.name);
                                AbstractItem descriptor = this.session.findItemById(account.providerId);
                                this.showTimedAlert(1114674, LocalizedStrings.getStringWithArgs(LanguageStrings.accountSaveFailedMessage, new String[] {
                                        descriptor.label
                                }), 2, 0);
                            }
                            this.saveFailed = true;
                        } else {
                            // After a successful store, the contact is recorded as a Setting whose
                            // value is the full name and whose name is every address followed by
                            // ';'.
                            Setting train = new Setting();
                            train.value = this.contact.name;
                            Enumeration emails = this.contact.emails.keys();
                            while (emails.hasMoreElements()) {
                                String listName = (String)emails.nextElement();
                                Vector list = (Vector)this.contact.emails.get(listName);
                                for (int j = 0; j < list.size(); ++j) {
                                    train.name = train.name + list.elementAt(j) + ';';
                                }
                            }

                            if (train.name.length() > 0) {
                                train.name = train.name.substring(0, train.name.length() - 1);
                                AccountInfo account = this.store.getStore().findAccountByName(data.name);
                                account.recentAddresses.addElement(train);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception during the save is shown as the generic save failure and
                        // marks saveFailed.
                        this.saveFailed = true;
                        this.showTimedAlert(1123648, LocalizedStrings.getString(LanguageStrings.saveFailedMessage), 2, 0);
                        this.saving = false;
                        return;
                    } finally {
                        this.saving = false;
                    }
                }
            } else if (cmd == this.clearCommand) {
                // Only text input items are cleared, and the return skips everything after the
                // dispatch.
                if (item instanceof TextInputItem) {
                    TextInputItem clearField = (TextInputItem)item;
                    clearField.setText2("");
                    return;
                }
            } else if (cmd == this.backCommand8) {
                this.navigator.goBack();
            } else if ((cmd == this.addEmailCommand) || (cmd == this.addPhoneCommand)) {
                this.addingPhone = false;
                this.addingEmail = false;
                QuotaTable quotas = null;
                if (cmd == this.addEmailCommand) {
                    quotas = this.contact.emails;
                } else if (cmd == this.addPhoneCommand) {
                    quotas = this.contact.phones;
                }
                Object limit = null;
                if (quotas != null && quotas.limits != null) {
                    limit = quotas.limits.get("MAX");
                    if (limit instanceof Integer) {
                        Integer limitValue = (Integer)limit;
                        if (quotas.size2() >= limitValue.intValue()) {
                            String message = null;
                            if (cmd == this.addEmailCommand) {
                                message = LocalizedStrings.getString(LanguageStrings.emailLimitMessage);
                            } else if (cmd == this.addPhoneCommand) {
                                message = LocalizedStrings.getString(LanguageStrings.phoneLimitMessage);
                            }
                            if (message != null) {
                                this.showAlert(1114673, message, LocalizedStrings.getString((short)778), null, 0);
                            }
                            return;
                        }
                    }
                }
                // Opens the list screen that confirmCommand later reads: a header, a text field, a
                // type label and a radio group of type names with the first option checked.
                this.showList(2, true, null, LocalizedStrings.getString((short)728), -1);
                Object value = null;
                if (cmd == this.addEmailCommand) {
                    value = LocalizedStrings.getString(LanguageStrings.addEmailLabel);
                } else {
                    value = LocalizedStrings.getString(LanguageStrings.addPhoneLabel);
                }
                TextItem header = FormItem2.newTextItemColored(this.listScreen, (String)value, false, true, ItemScreen.titleColor, true, false);
                header.setBold(true);
                this.listScreen.addItem(header);
                value = null;
                AccountInfo accountInfo = this.store.getStore().findAccountByName(data.name);
                AccountDescriptor accountDescriptor = (AccountDescriptor)this.session.findItemById(accountInfo.providerId);
                String[] options = null;
                if (cmd == this.addEmailCommand) {
                    this.listScreen.addItem(FormItem2.createItemWithMode(this.listScreen, LocalizedStrings.getString(LanguageStrings.emailFieldLabel), "", 0, 100, true));
                    this.addingEmail = true;
                    this.addingPhone = false;
                    header = FormItem2.newTextItemColored(this.listScreen, LocalizedStrings.getString(LanguageStrings.emailTypeLabel), false, true, ItemScreen.labelColor, true, false);
                    this.listScreen.addItem(header);
                    options = OptionMatcher.selectedSearchTexts(data.authType == 4, accountDescriptor);
                } else {
                    this.listScreen.addItem(FormItem2.createItemWithMode(this.listScreen, LocalizedStrings.getString(LanguageStrings.phoneFieldLabel), "", 4, 100, true));
                    this.addingPhone = true;
                    this.addingEmail = false;
                    header = FormItem2.newTextItemColored(this.listScreen, LocalizedStrings.getString(LanguageStrings.phoneTypeLabel), false, true, ItemScreen.labelColor, true, false);
                    this.listScreen.addItem(header);
                    options = OptionMatcher.selectedOptionTexts(data.authType == 4, accountDescriptor);
                }
                // labels is an array of nulls with the same length as options.
                String[] labels = new String[options.length];
                int[] ids = new int[] {
                        1117250, 1117251
                };
                RadioGroup group = RadioGroup.create(this.listScreen, null, options, labels, ids);
                group.setChecked(0, true);
                this.listScreen.addItem(group);
                this.getCommands();
            }
        }
    }

    /**
     * Nothing happens on start, because the form is built in the constructor.
     */
    public final void onStart(IntMap params) {
    }

    /**
     * Only events with count 3 are considered, and these always clear the form first. For types
     * 415 and 416, a timed alert is shown and showingError is set, so the next command takes the
     * error path; dirty profiles get the generic messages, and other profiles get messages filled
     * with the server label. Any other type returns false after the form has been cleared.
     */
    public final boolean handleEvent(Envelope evt) {
        boolean handled = false;
        ProfileData data = (ProfileData)this.params;
        if (evt.count == 3) {
            String[] args = {
                LocalizedStrings.getString(LanguageStrings.serverLabel)
            };
            this.clearForm(true);
            if (data.dirty) {
                if (evt.type == 415) {
                    handled = true;
                    this.showingError = true;
                    this.showTimedAlert(1123650, LocalizedStrings.getString(LanguageStrings.saveErrorMessage), 2, 0);
                } else if (evt.type == 416) {
                    handled = true;
                    this.showingError = true;
                    this.showTimedAlert(1123648, LocalizedStrings.getString(LanguageStrings.saveFailedMessage), 2, 0);
                }
            } else if (evt.type == 415) {
                handled = true;
                this.showingError = true;
                this.showTimedAlert(1123650, LocalizedStrings.getStringWithArgs(LanguageStrings.accountSaveErrorMessage, args), 2, 0);
            } else if (evt.type == 416) {
                handled = true;
                this.showingError = true;
                this.showTimedAlert(1114674, LocalizedStrings.getStringWithArgs(LanguageStrings.accountSaveFailedMessage, args), 2, 0);
            }
        }
        return handled;
    }

    /**
     * Item events need no handling, because field edits are read in getCommands.
     */
    public final void onItemEvent(FormItem item, int event) {
    }

    /**
     * Rebuilds the screen from the working contact: System.gc is requested, buildForm makes a new
     * form, and computeSize reattaches the commands before setActive shows the result.
     */
    protected final void computeCacheKey() {
        System.gc();
        this.buildForm();
        this.computeSize();
        this.setActive(1, false);
    }
}
