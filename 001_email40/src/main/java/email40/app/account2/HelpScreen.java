/*
 * Builds a static information screen from the ProfileData passed as params. The screen holds an
 * image item, a heading taken from folderName and the alias text split into several form items,
 * all added to one ItemScreen that reports back to this class as its FormListener. The constructor
 * fills the form and then calls computeSize, which creates a localized close command and sets it
 * as the left command. onCommand reacts only to that command and goes back through the navigator.
 * handleEvent, getCommands, onStart and onItemEvent add no behaviour of their own.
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
import email40.app.ui.TextItem2;
import email40.app.util.StringUtils;

public final class HelpScreen extends BaseScreen implements FormListener {

    private Command closeCommand;

    public HelpScreen(IntMap params, IntMap returnParams) {
        super(10, params, returnParams);

        BaseScreen mainScreen = this;
        // The cast fails with ClassCastException unless this.params is a ProfileData.
        ProfileData session = (ProfileData) this.params;

        mainScreen.currentForm = new ItemScreen(mainScreen, "HelpScreenUI");
        mainScreen.currentForm.enableWrap(true);
        mainScreen.currentForm.addItem(FormItem2.createImageItem(mainScreen.currentForm, 1119232, "", false));

        String heading = session.folderName;
        TextItem2 headingItem = TextItem2.create(mainScreen.currentForm, heading, 2);
        mainScreen.currentForm.addItem(headingItem);

        // The alias comes back as an array of items, and addItems adds them in order.
        FormItem[] fields = FormItem2.splitText(mainScreen.currentForm, session.alias, false, false, -1, false, 13, false);
        mainScreen.currentForm.addItems(fields);

        String accessKey = "";
        String linkUrl = "";
        String linkName = "";
        String footerText = "";

        if (StringUtils.hasText(linkUrl) || StringUtils.hasText(footerText)) {
            boolean hasLink = StringUtils.hasText(linkUrl);

            FormItem[] footerSpacer = FormItem2.splitText(
                    mainScreen.currentForm, LocalizedStrings.getString((short) 365), false, false, -1, false, 0, false);
            footerSpacer[footerSpacer.length - 1].setFocusable(true);
            mainScreen.currentForm.addItems(footerSpacer);

            if (StringUtils.hasText(accessKey)) {
                FormItem[] dataRow = FormItem2.splitText(mainScreen.currentForm, accessKey, false, false, -1, false, 0, false);
                dataRow[dataRow.length - 1].setFocusable(true);
                mainScreen.currentForm.addItems(dataRow);
            }

            if (StringUtils.hasText(footerText)) {
                FormItem footerItem = FormItem2.newTextItemStyled(mainScreen.currentForm, footerText, 11, true, false, -1, false, false);
                footerItem.setLink(footerText);
                footerItem.setFocusable(true);
                mainScreen.currentForm.addItem(footerItem);
            }

            // the link shows its name if there is one, else the address itself
            String linkLabel = null;
            if (StringUtils.hasText(linkName)) {
                linkLabel = new String(linkName);
            } else if (hasLink) {
                linkLabel = new String(linkUrl);
            }

            if (hasLink) {
                FormItem linkItem = FormItem2.newTextItemStyled(mainScreen.currentForm, linkLabel, 10, true, false, -1, false, false);
                linkItem.setLink(linkUrl);
                linkItem.setFocusable(true);
                mainScreen.currentForm.addItem(linkItem);
            }
        }

        // computeSize needs a non-null currentForm, so it runs only after the form and all its
        // items exist.
        computeSize();
    }

    public final void computeSize() {
        String closeText = LocalizedStrings.getString((short) 725);

        // onCommand matches this exact instance by identity, so the field must hold the command
        // that was actually set on the form.
        closeCommand = currentForm.createCommand(closeText);

        currentForm.setLeftCommand(closeCommand);
    }

    public final void onStart(IntMap params) {
    }

    public final boolean handleEvent(Envelope event) {
        // Returns false for every envelope, so the screen claims none of them.
        return false;
    }

    public final void onCommand(Command cmd, FormItem item, ItemScreen form) {
        if (cmd == closeCommand) {
            navigator.goBack();
        }
    }

    public final Vector getCommands(FormItem item, ItemScreen form) {
        // Returns null for every item, so the screen adds no item-specific commands.
        return null;
    }

    public final void onItemEvent(FormItem item, int eventType) {
    }

}
