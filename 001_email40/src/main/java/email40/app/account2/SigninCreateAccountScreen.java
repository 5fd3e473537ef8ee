/*
 * Builds a sign-in screen form for the account named by the SigninModel passed in as params. The
 * form holds two localized text blocks, each followed by a fixed-width button, plus a left back
 * command. The constructor looks the account up in MailStore, raises a theme flag for its version,
 * then adds the items in order. Each button offers only its own command through getCommands.
 * onCommand acts on the chosen command: primary navigates on with the model, secondary sets the
 * controller status for the account to false, and back returns to the previous screen.
 */
package email40.app.account2;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import email40.app.account3.AbstractItem;
import email40.app.account3.MailStore;
import email40.app.html.ThemeResources;
import email40.app.html.BaseController;
import email40.app.lang.LocalizedStrings;
import email40.app.message.Envelope;
import email40.app.message.IntMap;
import email40.app.ui.FormItem;
import email40.app.ui.FormItem2;
import email40.app.ui.FormListener;
import email40.app.ui.ItemScreen;
import email40.app.ui.Size;

public final class SigninCreateAccountScreen extends BaseScreen implements FormListener {

    private Command primaryCommand;
    private Command secondaryCommand;
    private Command backCommand10;
    private FormItem2 primaryButton;
    private FormItem2 secondaryButton;

    public SigninCreateAccountScreen(IntMap data, IntMap extraData) {
        super(24, data, extraData);
        // The three commands must exist before the buttons are built below, because
        // createCommandItem receives the command fields; running this after the buttons would hand
        // it null commands.
        computeSize();
        SigninCreateAccountScreen signinCreateAccountScreen;
        signinCreateAccountScreen = this;
        ProfileData signinmodel;
        AbstractItem accountitem;
        // params must be a SigninModel, or this cast throws ClassCastException; its accountId
        // selects the item whose version flag is set next.
        signinmodel = (SigninModel) signinCreateAccountScreen.params;
        accountitem = MailStore.getInstance().findItemById(signinmodel.accountId);
        ThemeResources.getInstance().setFlag(accountitem.version, true);
        signinCreateAccountScreen.currentForm = new ItemScreen(signinCreateAccountScreen, "SigninCreateAccountScreenUI");
        FormItem headerItems[] = FormItem2.splitText(signinCreateAccountScreen.currentForm, LocalizedStrings
                .getString((short) 147), false, true, ItemScreen.itemColor, false, 0, false);
        signinCreateAccountScreen.currentForm.addItems(headerItems);

        signinCreateAccountScreen.primaryButton = FormItem2.createCommandItem(signinCreateAccountScreen.currentForm, signinCreateAccountScreen,
                signinCreateAccountScreen.primaryCommand, FormItem2.NO_ID, LocalizedStrings.getString((short) 12), true);
        ((FormItem) (signinCreateAccountScreen.primaryButton)).setPadding(1);
        ((FormItem) (signinCreateAccountScreen.primaryButton)).setPreferredSize(new Size(80, signinCreateAccountScreen.primaryButton
                .computeSize().height));
        signinCreateAccountScreen.currentForm.addItem(signinCreateAccountScreen.primaryButton);

        signinCreateAccountScreen.currentForm.addItem(FormItem2.createSpacer(signinCreateAccountScreen.currentForm, 10, true));

        FormItem secondHeaderItems[] = FormItem2.splitText(signinCreateAccountScreen.currentForm, LocalizedStrings.getString((short) 146),
                false, true, ItemScreen.itemColor, false, 0, false);
        signinCreateAccountScreen.currentForm.addItems(secondHeaderItems);

        signinCreateAccountScreen.secondaryButton = FormItem2.createCommandItem(signinCreateAccountScreen.currentForm, signinCreateAccountScreen,
                signinCreateAccountScreen.secondaryCommand, FormItem2.NO_ID, LocalizedStrings.getString((short) 11), true);
        ((FormItem) (signinCreateAccountScreen.secondaryButton)).setPadding(1);
        ((FormItem) (signinCreateAccountScreen.secondaryButton)).setPreferredSize(new Size(80, signinCreateAccountScreen.secondaryButton
                .computeSize().height));
        signinCreateAccountScreen.currentForm.addItem(signinCreateAccountScreen.secondaryButton);

        signinCreateAccountScreen.currentForm.setLeftCommand(signinCreateAccountScreen.backCommand10);
    }

    /**
     * Only the button references are released; the three commands are kept.
     */
    protected final void destroy() {
        primaryButton = null;
        secondaryButton = null;
    }

    /**
     * Creates the three commands. The primary and secondary ones share the same label and type, so
     * onCommand and getCommands tell them apart only by object identity.
     */
    public final void computeSize() {
        backCommand10 = new Command(LocalizedStrings.getString((short) 725), 1, 1);
        primaryCommand = new Command(LocalizedStrings.getString((short) 807), 1, 1);
        secondaryCommand = new Command(LocalizedStrings.getString((short) 807), 1, 1);
    }

    public final void onStart(IntMap intmap) {

    }

    public final boolean handleEvent(Envelope messagepacket) {
        return false;
    }

    /**
     * The superclass sees every command first. Identity checks keep the two same-labelled commands
     * apart, and a command matching none of the three is ignored here.
     */
    public final void onCommand(Command cmd, FormItem formitem, ItemScreen formview) {
        super.onCommand(cmd, formitem, formview);
        ProfileData signinmodel;
        signinmodel = (SigninModel) params;
        if (cmd == secondaryCommand)
            BaseController.activeController.setStatus(signinmodel.accountId, false);
        else
        if (cmd == primaryCommand)
            navigator.navigateWithParams(3, signinmodel);
        else
        if (cmd == backCommand10)
            navigator.goBack();
    }

    /**
     * Returns at most one command, the one belonging to the button asked about; the text blocks,
     * the spacer and any other item get an empty vector.
     */
    public final Vector getCommands(FormItem formitem, ItemScreen formview) {
        Vector vector;
        vector = new Vector();
        if (formitem == primaryButton)
            vector.addElement(primaryCommand);
        else
        if (formitem == secondaryButton)
            vector.addElement(secondaryCommand);
        return vector;
    }

    public final void onItemEvent(FormItem formitem, int i) {

    }
}
